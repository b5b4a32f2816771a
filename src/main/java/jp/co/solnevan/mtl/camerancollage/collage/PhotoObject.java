/*
 * A collage photo item built on ImageObject that adds two clipped placement modes and a chain of
 * bitmap filters. In free placement it uses the superclass hit-testing and drawing. Template mode
 * pins the photo to a template rect and clips drawing and hit-testing to a list of rects. Layout
 * mode snapshots the free position into TempPosition, fits the photo into one cell, and can
 * animate it back to full coverage through checkPosition. Filters are sorted by order() and
 * applied either to the display bitmap (updateImage) or to a temporarily swapped-in source bitmap
 * (drawWithSrc), which puts every geometry field back afterwards.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.app.AnalyticsTracker;
import jp.co.solnevan.mtl.camerancollage.app.Logger;
import jp.co.solnevan.mtl.camerancollage.app.StateHolder;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.collage.filter.FrameFilter;
import jp.co.solnevan.mtl.camerancollage.collage.filter.ImageFilter;
import jp.co.solnevan.mtl.camerancollage.collage.filter.TrimFilter;
import jp.co.solnevan.mtl.camerancollage.collage.modifier.ModifierSet;
import jp.co.solnevan.mtl.camerancollage.collage.modifier.ScaleModifier;
import jp.co.solnevan.mtl.camerancollage.collage.modifier.TranslateModifier;

public class PhotoObject extends jp.co.solnevan.mtl.camerancollage.collage.ImageObject{
	/**
	 * A bitmap transform stage: filter returns the replacement bitmap, order() decides its place
	 * after ascending sort, copy gives PhotoObject.copy an independent instance, and dispose runs
	 * when the stage is removed.
	 */
	public interface Filter{
		int order();
		Bitmap filter(Bitmap srcBitmap, PhotoObject obj);
		Filter copy();
		void dispose();
	}

	/**
	 * Free-placement geometry saved by setLayout on the first entry into layout mode and written
	 * back by disableLayout.
	 */
	static class TempPosition{
		float x;
		float y;
		float rotation;
		int zindex;
		float scaleX;
		float scaleY;
	}
	static final String TAG = PhotoObject.class.getSimpleName();
	public static final int DEFAULT_LOAD_SIZE = ScreenInfo.getInstance().isLargeScreen()? 480:240;
	/**
	 * Length of the longer side of the object box that newObject derives from the bitmap's aspect
	 * ratio.
	 */
	public static final int DEFAULT_DISPLAY_SIZE = 320;
	public static final int TYPE = 20;
	private boolean	mIsTemplate;
	/**
	 * Read only in template mode; contain iterates it without a null check, while draw checks for
	 * null first.
	 */
	private List<RectF> mClipRects = null; //テンプレートクリップデータ用
	private boolean mIsTemplateV2;
	private long mTemplateV2FrameId;
	private PointF mTemplateV2Rect = new PointF();
	private int mTemplateV2TrimId;
	private boolean mIsLayout;
	/**
	 * One-shot flag: the next setLayout call stores the rect but keeps the current geometry, then
	 * clears it.
	 */
	private boolean mIsRestoreLayout;
	/**
	 * Layout cell; calcLayoutPosition dereferences it, so checkPosition and updateLayout need it
	 * set.
	 */
	private RectF	mClipRect = null;
	private TempPosition mTempPosition = new TempPosition();
	/**
	 * Origin of the visible region inside the object box, used as the region's top-left in
	 * calcLayoutPosition and reset to zero by removeTrimFilter.
	 */
	private float mOffsetX = 0;
	private float mOffsetY = 0;
	/**
	 * Cached source image loaded at mSrcScale; reloaded when invalid and recycled in dispose.
	 */
	private Bitmap			mDisplaySrcImage;
	private List<Filter> mFilterList = new ArrayList<Filter>();
	/**
	 * Last value passed to addFilter, even null; cleared by removeFrameFilter and
	 * removeImageFilter only.
	 */
	private Filter latestFilter;


	private static class FilterCompalator implements Comparator<Filter>{
		@Override
		public int compare(Filter lhs, Filter rhs) {
			// Ascending by order(): orders 1 and 3 give -2, so the filter with order 1 runs first.
			return lhs.order() - rhs.order();
		}
	}

	private static FilterCompalator COMPALATOR = new FilterCompalator();
	private PhotoObject( float x, float y, float width, float height, Bitmap bitmap, float scale, String path ) {
		super(x, y, width, height, bitmap, scale, path);
	}

	/**
	 * Deep copy of bitmap, clip rect, TemplateV2 data, geometry and each filter; template and
	 * layout flags, clip-rect list, offsets and the cached source are not carried over. Returns
	 * null if newObject rejects the copied bitmap.
	 */
	public static PhotoObject copy(PhotoObject src){
		Bitmap dstBitmap = BitmapUtils.copyBitmap(src.mBitmap,null);
		PhotoObject result = PhotoObject.newObject(src.getX(),src.getY(), dstBitmap ,src.getSrcScale(),src.getSrcPath());
		if(result != null){
			result.setId(src.getId());
			if(src.mClipRect != null){
				result.mClipRect = new RectF(src.mClipRect);
			}
			result.setTemplateV2(src.isTemplateV2());
			result.setTemplateV2Rect(src.getTemplateV2Rect());
			result.setTemplateV2TrimId(src.getTemplateV2TrimId());
			result.setTemplateV2FrameId(src.getTemplateV2FrameId());
			// newObject only takes position, so rotation, scale and z-index are applied here.
			result.setRotation(src.getRotation());
			result.setScale(src.getScaleX(),src.getScaleY());
			result.setZIndex(src.getZIndex());
			for(Filter f : src.getFilters()){
				result.addFilter(f.copy());
			}
		}
		return result;
	}

	/**
	 * Returns null for an invalid bitmap. An immutable input is replaced by a copy and the input
	 * is recycled, so the caller must not use it afterwards; a failed copy also gives null.
	 */
	public static PhotoObject newObject(float x, float y, Bitmap bitmap, float scale, String path){
		if(BitmapUtils.isInvalid(bitmap)){
			return null;
		}
		if(bitmap.isMutable() == false){
			Bitmap oldBitmap = bitmap;
			bitmap = BitmapUtils.copyBitmap(oldBitmap, null);
			BitmapUtils.recycleBitmap(oldBitmap);
			if(BitmapUtils.isInvalid(bitmap)){
				return null;
			}
		}
		float srcWidth = bitmap.getWidth();
		float srcHeight = bitmap.getHeight();
		float width;
		float height;
		// The longer side becomes 320 and the other keeps the ratio: 640x480 gives 320x240,
		// 480x640 gives 240x320, and a square falls to the else branch as 320x320.
		if( srcWidth > srcHeight ){
			width = DEFAULT_DISPLAY_SIZE;
			height = srcHeight * ( width /srcWidth );
		}
		else{
			height = DEFAULT_DISPLAY_SIZE;
			width = srcWidth * ( height / srcHeight );
		}
		

		PhotoObject obj = new PhotoObject(x, y, width, height, bitmap,scale, path);
		obj.setEnableFlip(true);
		obj.setEnableHorizontal(true);
		return obj;
	}

	/**
	 * latestFilter is updated even for null, but null is never added to the chain.
	 */
	public void addFilter(Filter filter){
		latestFilter = filter;
			if(filter != null){
			mFilterList.add(filter);
		}
	}

	/**
	 * Only acts in layout mode. It compares the current position with the fitted one from
	 * calcLayoutPosition and, on any difference, queues animated modifiers (argument 200) instead
	 * of changing mX/mY directly. Returns true when an animation was queued.
	 */
	public boolean checkPosition() {
		boolean ret = false;
		if(mIsLayout){
			float[] xywh = new float[4];
			calcLayoutPosition(xywh);
			float newX = xywh[0];
			float newY = xywh[1];
			float newScaleX = xywh[2];
			float newScaleY = xywh[3];
			if(newX != mX
					|| newY != mY
					|| newScaleX != mScaleX
					|| newScaleY != mScaleY){
				ret = true;
			}
			if(ret){
				ModifierSet modifierSet = new ModifierSet();

				// Only the components that differ get a modifier, so a pure move adds no scale
				// animation.
				if(newX != mX || newY != mY){
					TranslateModifier translateModifier;
					translateModifier = new TranslateModifier(200, mX, mY, newX, newY);
					modifierSet.addModifier(translateModifier);
				}

				if(newScaleX != mScaleX || newScaleY != mScaleY){
					ScaleModifier scaleModifier;
					scaleModifier = new ScaleModifier(200, mScaleX , mScaleY, newScaleX, newScaleY);
					modifierSet.addModifier(scaleModifier);
				}

				addModifier(modifierSet);
				setUpdateing(true);
			}
		}
		return ret;
	}

	@Override
	public boolean contain(float x, float y) {
		// An unselected template photo is hit only inside its clip rects; once selected, the whole
		// superclass region counts so the image can be dragged past the cells.
		if(mIsTemplate && !isSelected() ){
			for(RectF rect : mClipRects){
				if(rect.contains(x, y)){
                    return true;
				}
			}
			return false;
		}
		return super.contain(x, y);
	}

	/**
	 * False whenever no layout cell is set, including after disableLayout.
	 */
	public boolean containLayout(float x, float y){
		if(mClipRect != null){
			return mClipRect.contains(x, y);
		}
		return false;
	}

	/**
	 * No-op outside layout mode; clearing mClipRect makes draw fall back to unclipped drawing.
	 */
	public void disableLayout() {
		if(mIsLayout){
			mIsLayout = false;
			mClipRect = null;
			//データを戻す
			mX = mTempPosition.x;
			mY = mTempPosition.y;
			mRotation = mTempPosition.rotation;
			mScaleX = mTempPosition.scaleX;
			mScaleY = mTempPosition.scaleY;
			mZIndex = mTempPosition.zindex;
			updateRegion();
		}
	}

	@Override
	public void dispose(){
		super.dispose();
		BitmapUtils.recycleBitmap(mDisplaySrcImage);
	}

	@Override
	public void draw(Canvas canvas){
		// Template mode wins over layout mode. Each clip rect gets a full superclass draw limited
		// by its own save/clip/restore, so clips never accumulate.
		if(mIsTemplate && mClipRects != null) {
			for(RectF clipRect : mClipRects){
				canvas.save();
				canvas.clipRect(clipRect);
				canvas.drawColor(0);
				super.draw(canvas);
				canvas.restore();
			}
		} else if(mIsLayout && mClipRect != null){
			canvas.save();
			canvas.clipRect(mClipRect);
			canvas.drawColor(0);
			super.draw(canvas);
			canvas.restore();
		} else {
			super.draw(canvas);
		}

	}

	@Override
	public void drawWithSrc(Canvas canvas, float drawScale,StateHolder stateHolder){
		if(mSrcScale == 1.0f){
			Logger.logDebug(TAG, "drawWithSrc draw displayImage");
			draw(canvas);
			return;
		}
		float scale = mBitmapScaleX * mScaleX * mSrcScale * drawScale;
		if(scale > 1){
			scale = 1;
		}
		Bitmap src = getSrcBitmap(scale,stateHolder);
		if(src == null){
			Logger.logDebug(TAG, "drawWithSrc srcBitmap is null!! draw displayImage");
			draw(canvas);
			return;
		}
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		Logger.logDebug(TAG,"drawWithSrc createScale:" + scale + " srcWidth:" + srcWidth + " srcHeight:" + srcHeight);
		// The method swaps mBitmap and the scale fields so the ordinary draw() renders the source.
		// Filters receive this object, so size and offsets are snapshotted too, and every exit
		// path restores them.
		float oldWidth = mWidth;
		float oldHeight = mHeight;
		float oldOffsetX = mOffsetX;
		float oldOffsetY = mOffsetY;
		float oldBitmapScaleX = mBitmapScaleX;
		float oldBitmapScaleY = mBitmapScaleY;
		float oldScaleX = mScaleX;
		float oldScaleY = mScaleY;
		float oldCenterX = mCenterX;
		float oldCenterY = mCenterY;
		Bitmap original = mBitmap;
		mBitmap = src;
		// At the cap, the bitmap scale grows by mSrcScale; otherwise the bitmap's own pixels carry
		// the scale, the object scale becomes 1/drawScale and the pivot moves to the bitmap's
		// centre.
		if(scale == 1){
			mBitmapScaleX *= mSrcScale;
			mBitmapScaleY *= mSrcScale;
		}
		else{
			mBitmapScaleX = 1.0f;
			mBitmapScaleY = 1.0f;
			mScaleX = 1.0f / drawScale;
			mScaleY = 1.0f / drawScale;
			mCenterX = src.getWidth() * 0.5f;
			mCenterY = src.getHeight() * 0.5f;
		}
		Collections.sort(mFilterList, COMPALATOR);
		boolean isError = false;
		for(Filter filter : mFilterList){
			try {
				Bitmap newBitmap = filter.filter(mBitmap, this);
				// A null result is treated like an OutOfMemoryError: the finally block restores
				// the snapshot, sets state value 4, draws the display bitmap and returns.
				isError = newBitmap == null;
				BitmapUtils.recycleReplaced(mBitmap, newBitmap);
				mBitmap = newBitmap;
			} catch (OutOfMemoryError e) {
				Logger.logError(TAG, "drawWithSrc filter out of memory");
				StateHolder.setValue(stateHolder, 4);

				// Recycles the partly filtered source before going back to the display bitmap.
				BitmapUtils.recycleBitmap(mBitmap);
				mBitmap = original;
				mWidth = oldWidth;
				mHeight = oldHeight;
				mOffsetX = oldOffsetX;
				mOffsetY = oldOffsetY;
				mScaleX = oldScaleX;
				mScaleY = oldScaleY;
				mBitmapScaleX = oldBitmapScaleX;
				mBitmapScaleY = oldBitmapScaleY;
				mCenterX = oldCenterX;
				mCenterY = oldCenterY;
				draw(canvas);
				return;
			}
			finally{
				if(isError){
					Logger.logError(TAG, "drawWithSrc filter out of memory");
					StateHolder.setValue(stateHolder, 4);
					BitmapUtils.recycleBitmap(mBitmap);
					mBitmap = original;
					mWidth = oldWidth;
					mHeight = oldHeight;
					mOffsetX = oldOffsetX;
					mOffsetY = oldOffsetY;
					mScaleX = oldScaleX;
					mScaleY = oldScaleY;
					mBitmapScaleX = oldBitmapScaleX;
					mBitmapScaleY = oldBitmapScaleY;
					mCenterX = oldCenterX;
					mCenterY = oldCenterY;
					draw(canvas);
					return;
				}
			}
		}
		// Draws the filtered source, then recycles it, because it is either the fetched source or
		// a filter's replacement and belongs to no field after the restore.
		draw(canvas);
		BitmapUtils.recycleBitmap(mBitmap);
		mWidth = oldWidth;
		mHeight = oldHeight;
		mOffsetX = oldOffsetX;
		mOffsetY = oldOffsetY;
		mBitmap = original;
		mScaleX = oldScaleX;
		mScaleY = oldScaleY;
		mBitmapScaleX = oldBitmapScaleX;
		mBitmapScaleY = oldBitmapScaleY;
		mCenterX = oldCenterX;
		mCenterY = oldCenterY;
		// Recomputes the region from the restored geometry.
		updateRegion();
	}

	// クリップ領域がBitmap表示領域に収まる位置とスケールを求める
	private void calcLayoutPosition(float[] result){
		Matrix clipInvertMatrix= new Matrix();
		Matrix matrix = new Matrix();
		float clipWidth = mClipRect.right - mClipRect.left;
		float clipHeight = mClipRect.bottom - mClipRect.top;
		float centerX = mClipRect.left + clipWidth * 0.5f;
		float centerY = mClipRect.top + clipHeight * 0.5f;
		float diffX = mX - centerX;
		float diffY = mY - centerY;
		result[0] = mX;
		result[1] = mY;
		float outRot = mRotation;
		result[2] = mScaleX;
		result[3] = mScaleY;
		float pivotX =mCenterX;
		float pivotY = mCenterY;
		float points[] = new float[8]; //クリップ領域4点 
		// Region in unscaled object space, offset by the trim origin.
		RectF region = new RectF(this.getOffsetX(), this.getOffsetY(), this.getOffsetX()+ mWidth, this.getOffsetY() + mHeight); // Bitmap表示領域
		boolean clippingFlg = false;

		//クリッピング領域に収まるようにXYを動かす
		while(true){
			// Corners are inset by one unit from each clip edge.
			points[0] = mClipRect.left +1; 
			points[1] = mClipRect.top  +1;
			points[2] = mClipRect.right-1;
			points[3] = mClipRect.top  +1;
			points[4] = mClipRect.left +1; 
			points[5] = mClipRect.bottom-1; 
			points[6] = mClipRect.right-1; 
			points[7] = mClipRect.bottom-1; 

			matrix.reset();
			// Mirrors the object transform (pivot to origin, scale, rotate, move to the candidate
			// centre). Its inverse carries the clip corners from canvas space into object space,
			// where they can be tested against region.
			matrix.preTranslate(-pivotX,-pivotY);
			matrix.postScale(result[2], result[3]);
			matrix.postRotate(outRot);
			matrix.postTranslate(result[0], result[1]);
			clipInvertMatrix.reset();
			matrix.invert(clipInvertMatrix);

			//マトリックスの逆演算でクリップ領域をBitmap表示サイズに戻す
			clipInvertMatrix.mapPoints(points);

			int containPoints = 0;
			//クリッピング領域がBitmap表示領域に収まっているか。
			for(int i=0;i <4; i++){
				if(region.contains(points[i*2],points[i*2+1])){
					containPoints++;
				} else {
					break;
				}

			}
			if(containPoints == 4)
			{
				clippingFlg = true;
				break;
			}

			//XYを動かす
			if(Math.abs(diffX)< 1 && Math.abs(diffY) < 1 ){
				break;
			}
			// Both axes step on every pass; an axis whose difference is zero steps +1.
			result[0] += (diffX > 0 ? -1: 1);
			result[1] += (diffY > 0 ? -1: 1);
			diffX = result[0] - centerX;
			diffY = result[1] - centerY;
		}

		//ScaleXYを動かす
		while(!clippingFlg)
		{
			points[0] = mClipRect.left +1; 
			points[1] = mClipRect.top  +1;
			points[2] = mClipRect.right-1;
			points[3] = mClipRect.top  +1;
			points[4] = mClipRect.left +1; 
			points[5] = mClipRect.bottom-1; 
			points[6] = mClipRect.right-1; 
			points[7] = mClipRect.bottom-1; 

			matrix.reset();
			matrix.preTranslate(-pivotX,-pivotY);
			matrix.postScale(result[2], result[3]);
			matrix.postRotate(outRot);
			matrix.postTranslate(result[0], result[1]);
			clipInvertMatrix.reset();
			matrix.invert(clipInvertMatrix);

			//マトリックスの逆演算でクリップ領域をBitmap表示サイズに戻す
			clipInvertMatrix.mapPoints(points);

			int containPoints = 0;
			//クリッピング領域がBitmap表示領域に収まっているか。
			for(int i=0;i <4; i++){
				if(region.contains(points[i*2],points[i*2+1])){
					containPoints++;
				} else {
					break;
				}

			}
			if(containPoints == 4)
			{
				break;
			}
			//ScaleXY 0.05分プラス
			result[2]+=0.05f;
			result[3]+=0.05f;
			// The growth loop also stops when both the scaled width exceeds 1280 and the scaled
			// height exceeds 1920.
			if(mWidth * result[2] > 1280 && mHeight * result[3] > 1920){break;}
		}

	}

	/**
	 * Lazily loads the source at mSrcScale and caches it; a null stateHolder is passed by
	 * removeTrimFilter and updateImage.
	 */
	public Bitmap getDisplaySrcImage(StateHolder stateHolder){
		if(BitmapUtils.isInvalid(mDisplaySrcImage)){
			mDisplaySrcImage = getSrcBitmap(mSrcScale,stateHolder);
		}
		return mDisplaySrcImage;
	}

	/**
	 * Returns the live list, so changes by callers affect later filtering.
	 */
	public List<Filter> getFilters(){
		return mFilterList;
	}

	/**
	 * First match in list order, which is order() order after any sort by drawWithSrc or
	 * updateImage.
	 */
	public FrameFilter getFrameFilter() {
		FrameFilter frameFilter = null;

		for(Filter filter : mFilterList){
			if(filter instanceof FrameFilter){
				frameFilter = (FrameFilter)filter;
				break;
			}
		}

		return frameFilter;
	}

	public ImageFilter getImageFilter() {
		ImageFilter imageFilter = null;
		for(Filter filter : mFilterList){
			if(filter instanceof ImageFilter){
				imageFilter = (ImageFilter)filter;
				break;
			}
		}
		return imageFilter;
	}

	public Filter getLatestFilter(){
		return latestFilter;
	}

	@Override
	public float getOffsetX(){
		return mOffsetX;
	}

	@Override
	public float getOffsetY(){
		return mOffsetY;
	}

	public long getTemplateV2FrameId() {
		return mTemplateV2FrameId;
	}

	public PointF getTemplateV2Rect(){
		return mTemplateV2Rect;
	}

	public int getTemplateV2TrimId() {
		return mTemplateV2TrimId;
	}

	public TrimFilter getTrimFilter() {
		TrimFilter trimFilter = null;
		for(Filter filter : mFilterList){
			if(filter instanceof TrimFilter){
				trimFilter = (TrimFilter)filter;
				break;
			}
		}
		return trimFilter;
	}

	public boolean isLayout(){
		return mIsLayout;
	}

	public boolean isTemplate(){
		return mIsTemplate;
	}

	public boolean isTemplateV2(){
		return mIsTemplateV2;
	}

	@Override
	public boolean isZSortEnable() {
		// Template photos keep their slot order and are left out of z-sorting.
		if(mIsTemplate){
			return false;
		}
		return super.isZSortEnable();
	}

	/**
	 * Disposes and clears every filter but leaves latestFilter untouched.
	 */
	public void releaseFilter(){
		for(Filter filter : mFilterList){
			filter.dispose();
		}
		mFilterList.clear();
	}

	public void removeFrameFilter(){
		// Iterates backward so remove(i) doesn't shift entries not yet visited.
		for(int i = mFilterList.size() - 1 ; i >= 0;i--){
			if(mFilterList.get(i) instanceof FrameFilter){
				mFilterList.get(i).dispose();
				mFilterList.remove(i);
			}
		}
		latestFilter = null;
	}

	public void removeImage() {
		BitmapUtils.recycleBitmap(mBitmap);
		mBitmap = null;
	}

	public void removeImageFilter(){
		for(int i = mFilterList.size() - 1 ; i >= 0;i--){
			if(mFilterList.get(i) instanceof ImageFilter){
				mFilterList.get(i).dispose();
				mFilterList.remove(i);
			}
		}
		latestFilter = null;
	}

	/**
	 * When a trim is removed, the box is reset to the full source size times the bitmap scale,
	 * with a centred pivot and zero offsets. mBitmap itself is rebuilt only by a later
	 * updateImage.
	 */
	public void removeTrimFilter() {
		boolean result = false;
		for(int i = mFilterList.size() - 1 ; i >= 0;i--){
			if(mFilterList.get(i) instanceof TrimFilter){
				mFilterList.get(i).dispose();
				mFilterList.remove(i);
				result = true;
			}
		}
		if(result){
			Bitmap displayImage = getDisplaySrcImage(null);
			if(displayImage != null){
				mWidth = displayImage.getWidth() * mBitmapScaleX;
				mHeight = displayImage.getHeight() * mBitmapScaleY;
				mCenterX = mWidth * 0.5f;
				mCenterY = mHeight * 0.5f;
				mOffsetX = 0.0f;
				mOffsetY = 0.0f;
				updateRegion();
			}
		}
	}
	/**
	 * Unlike setTemplate, keeps the current position, scale and rotation and only restores
	 * template clipping.
	 */
	public void restoreTemplate(TemplateLayout.TemplatePhotoLayout photoTemplate){
		mIsTemplate = true;
		mClipRects = photoTemplate.getClipRects();
		updateRegion();
	}

	@Override
	public void setIsFlipAndSendGAEvent(boolean isFlip){
		super.setIsFlipAndSendGAEvent(isFlip);
		String label = isFlip ? "reversal" : "origin";
		AnalyticsTracker.sendEvent("canvas_photo", "push_flip", label, null);
	}

	public void setLayout(RectF rect){
		setLayout(rect,false);
	}

	/**
	 * The snapshot is taken only on first entry, so moving between cells keeps the original free
	 * position for disableLayout. The photo is centred in the cell and scaled to cover it. For a
	 * 300x200 cell and a 320x240 box the scales are 0.9375 and 0.833, so 0.9375 is used: width
	 * fills and the 225 height overflows. Rotation resets to 0 unless isVertical.
	 */
	public void setLayout(RectF rect,boolean isVertical){
		if(mIsLayout == false){
			mTempPosition.x = mX;
			mTempPosition.y = mY;
			mTempPosition.scaleX = mScaleX;
			mTempPosition.scaleY = mScaleY;
			mTempPosition.rotation = mRotation;
			mTempPosition.zindex = mZIndex;
			mIsLayout = true;
		}
		mClipRect = rect;
		if(mIsRestoreLayout){
			mIsRestoreLayout = false;
			return;
		}
		float clipWidth = rect.right - rect.left;
		float clipHeight = rect.bottom - rect.top;
		mX = rect.left + clipWidth * 0.5f;
		mY = rect.top + clipHeight * 0.5f;
		if(!isVertical){
			mRotation = 0;
		}
		float scaleX = clipWidth / mWidth;
		float scaleY = clipHeight / mHeight;
		mScaleX = Math.max(scaleX, scaleY);
		mScaleY = mScaleX;
		updateRegion();
	}

	/**
	 * Moves the visible region inside the box and recomputes the region.
	 */
	public void setOffset(float x,float y){
		mOffsetX = x;
		mOffsetY = y;
		updateRegion();
	}

	public void setRestoreLayout(boolean isRestoreLayout){
		mIsRestoreLayout = isRestoreLayout;
	}

	@Override
	public void setRotationAndSendGAEvent(float rotation){
		super.setRotationAndSendGAEvent(rotation);
		AnalyticsTracker.sendEvent("canvas_photo", "push_horizontal", String.valueOf(rotation), null);
	}

	/**
	 * Cover-fits the template rect with the same max-scale rule as setLayout, but takes its
	 * rotation from the template.
	 */
	public void setTemplate(TemplateLayout.TemplatePhotoLayout photoTemplate){
		mIsTemplate = true;

		RectF rect = photoTemplate.getLayoutRect();

		float width = rect.right - rect.left;
		float height = rect.bottom - rect.top;
		mX = rect.left + width * 0.5f;
		mY = rect.top + height * 0.5f;
		float scaleX = width / mWidth;
		float scaleY = height / mHeight;
		mScaleX = Math.max(scaleX, scaleY);
		mScaleY = mScaleX;
		mRotation = photoTemplate.getLayoutRotation();
		mClipRects = photoTemplate.getClipRects();
		updateRegion();
	}

	public void setTemplateV2(boolean isTemplate){
		mIsTemplateV2 = isTemplate;
	}

	public void setTemplateV2FrameId(long id){
		mTemplateV2FrameId = id;
	}

	/**
	 * Copies the values, so the caller's PointF is not shared.
	 */
	public void setTemplateV2Rect(PointF rect){
		mTemplateV2Rect.set(rect);
	}

	public void setTemplateV2TrimId(int id) {
		mTemplateV2TrimId = id;
	}

	/**
	 * Rebuilds the display bitmap from a copy of the cached source, running the filters in order()
	 * order. If the copy fails mBitmap stays null, and unlike drawWithSrc there is no
	 * OutOfMemoryError handling.
	 */
	public void updateImage(){
		BitmapUtils.recycleBitmap(mBitmap);
		mBitmap = BitmapUtils.copyBitmap(getDisplaySrcImage(null),null);
		if(mBitmap != null){
			Collections.sort(mFilterList, COMPALATOR);
			for(Filter filter : mFilterList){
				Bitmap newBitmap = filter.filter(mBitmap,this);
				BitmapUtils.recycleReplaced(mBitmap,newBitmap);
				mBitmap = newBitmap;
			}
		}
	}
	/**
	 * Unlike setLayout, takes no snapshot and changes no flags or rotation. It sets the cover
	 * scale, lets calcLayoutPosition nudge the current centre into coverage, and applies the
	 * result at once without animation.
	 */
	public void updateLayout(RectF rect){
		mClipRect = rect;
		float width = rect.right - rect.left;
		float height = rect.bottom - rect.top;
		float scaleX = width / mWidth;
		float scaleY = height / mHeight;
		mScaleX = Math.max(scaleX, scaleY);
		mScaleY = mScaleX;
		float[] xywh = new float[4];
		calcLayoutPosition(xywh);
		mX = xywh[0];
		mY = xywh[1];
		mScaleX = xywh[2];
		mScaleY = xywh[3];
		updateRegion();
	}
}
