/*
 * Lets the user pick a trim mask for one photo and then turns it into a TrimFilter. The choices
 * are none, a template mask, a hand-drawn path, or a preset mask bitmap. setPhotoObject must be
 * called before onCreateView. onCreateView strips the photo's trim and frame filters, fits the
 * photo into CCPhotoTrimView, and stores its on-screen rectangle in trimRect. It restores any
 * earlier filter by mapping its source-pixel values back to the screen, then fills a pager with
 * four thumbnails per page. Picker pages report choices through onTrimIndexSelected. On OK, the
 * on-screen trim is mapped back to source pixels and the filter goes to the host activity through
 * TrimFilterListener.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

import jp.co.solnevan.mtl.camerancollage.CollageEditActivity;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.TrimImages;
import jp.co.solnevan.mtl.camerancollage.collage.TrimObject;
import jp.co.solnevan.mtl.camerancollage.collage.TrimPath;
import jp.co.solnevan.mtl.camerancollage.collage.filter.FrameFilter;
import jp.co.solnevan.mtl.camerancollage.collage.filter.TrimFilter;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.widget.CCPageDots;
import jp.co.solnevan.mtl.camerancollage.widget.CCPhotoTrimView;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.animation.AnimationEndListener;

/**
 * Implements TrimIndexListener so the picker pages can report taps. The trim index -1 means none,
 * -2 hand draw, -3 template, and a positive value is a preset mask.
 */
public class CollageEditTrimFragment extends Fragment implements View.OnClickListener, PhotoTrimPickerFragment.TrimIndexListener {
	
	public static final String TAG = CollageEditTrimFragment.class.getSimpleName();
	
	public static CollageEditTrimFragment newInstance() {
		return new CollageEditTrimFragment();
	}
	
	private ViewPager viewPager;
	private CCPageDots pageDots;
	private TrimPagerAdapter pagerAdapter;
	
	private CCPhotoTrimView trimView;
	private View touchIgnoreView;
	private PhotoObject photoObject;
	/**
	 * centerX and centerY are half the trim canvas size. They are where the photo and every new
	 * TrimObject start.
	 */
	private float centerX;
	private float centerY;
	/**
	 * Position in the adapter's thumbnail list, not a trim index. getTrimIndexAt maps it to a trim
	 * index, and toPageIndex maps it to a pager page.
	 */
	private int currentIndex;
	/**
	 * Height over width of the template rectangle, or the ratio stored in a restored template
	 * filter. It selects the template mask in buildTrimObject.
	 */
	private float ratio;
	/**
	 * On-screen rectangle of the fitted photo. It is null until onCreateView sets it, and
	 * buildTrimObject, onTrimIndexSelected and the OK handler all read it.
	 */
	private RectF trimRect = null;
	private View clearPathButton;
	/**
	 * True when the photo had a trim filter on entry. Choosing none then yields a null filter,
	 * which removes the old trim instead of just closing.
	 */
	private boolean hasTrimFilter;
	
	private boolean animatingIn;
	/**
	 * True while onCreateView rebuilds state. During that time onClick does nothing and the
	 * touch-ignore overlay consumes touches.
	 */
	private boolean loading;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Builds the template trim. A template v2 trim id above zero selects that mask image.
	 * Otherwise the ratio-based template mask is used, with any template frame painted over it.
	 * The result is scaled uniformly to trimRect with rotation locked.
	 */
	private TrimObject buildTrimObject() {
		TrimObject trimObject;
		int trimIndex = photoObject.getTemplateV2TrimId();
		if (trimIndex > 0) {
			// テンプレートv2の切り抜きを使う
			Bitmap bmp = TrimImages.getTrimMaskImage(trimIndex);
			trimObject = TrimObject.createTrimObject(centerX, centerY, bmp);
			
		} else {
			// テンプレートの切り抜きを使う
			Bitmap trimImage = TrimImages.getTemplateTrimMaskImage(ratio);
			
			long frameId = photoObject.getTemplateV2FrameId();
			if (frameId > 0) {
				// フレームを付ける
				BrandAssetDao dao = new BrandAssetDao();
				BrandAsset frame = dao.findById(frameId);
				if (frame != null) {
					// The frame is rendered at the mask's size and drawn stretched over the mask
					// bitmap itself. It is then recycled because only its pixels were needed.
					Bitmap fr = FrameFilter.createFrameBitmap(frame, trimImage.getWidth(), trimImage.getHeight());
					if (fr != null) {
						Canvas c = new Canvas(trimImage);
						Rect srcRect = new Rect(0, 0, fr.getWidth(), fr.getHeight());
						Rect dstRect = new Rect(0, 0, trimImage.getWidth(), trimImage.getHeight());
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
						c.drawBitmap(fr, srcRect, dstRect, paint);
						
						BitmapUtils.recycleBitmap(fr);
					}
				}
			}
			
			trimObject = TrimObject.createTrimObject(centerX, centerY, 
					trimImage.getWidth(), trimImage.getHeight(), trimImage);
			
		}
		
		// One computeFitScale value is used for both axes, so the mask keeps its aspect ratio
		// while being sized to the photo's screen rectangle.
		float targetWidth = trimRect.right - trimRect.left;
		float targetHeight = trimRect.bottom - trimRect.top;
		float scale = BitmapUtils.computeFitScale(targetWidth, targetHeight, 
				trimObject.getWidth(), trimObject.getHeight());
		trimObject.setScale(scale, scale);
		
		trimObject.setDisableRotation(true);
		
		return trimObject;
	}
	
	/**
	 * Returns null when the fragment is detached or the activity does not implement the listener,
	 * so every caller checks for null.
	 */
	private TrimFilterListener getListener() {
		FragmentActivity act = getActivity();
		if (act != null && act instanceof TrimFilterListener) {
			return (TrimFilterListener)act;
		} else {
			return null;
		}
	}

	@Override
	public void onTrimIndexSelected(int index) {
		currentIndex = index;
		int trimIndex = pagerAdapter.getTrimIndexAt(currentIndex);
		pagerAdapter.notifyDataSetChanged();
		// Only hand draw shows the clear button and turns on path mode. The other choices swap the
		// trim object.
		if (trimIndex == -1) {
			// none
			clearPathButton.setVisibility(View.GONE);
			trimView.setTrimMode(false);
			trimView.setTrimObject(null);
			trimView.invalidate();
		} else if (trimIndex == -3) {
			// template
			clearPathButton.setVisibility(View.GONE);
			trimView.setTrimMode(false);
			trimView.setTrimObject(buildTrimObject());
			trimView.invalidate();
		} else if (trimIndex == -2) {
			// hand draw
			clearPathButton.setVisibility(View.VISIBLE);
			trimView.setTrimMode(true);
			trimView.setTrimObject(null);
			trimView.invalidate();
		} else {
			// others
			clearPathButton.setVisibility(View.GONE);
			trimView.setTrimMode(false);
			Bitmap bmp = TrimImages.getTrimMaskImage(trimIndex);
			// When no mask bitmap exists for this index, trim mode is still turned off but the
			// view keeps whatever trim object it already had.
			if (bmp != null) {
				TrimObject trimObject = TrimObject.createTrimObject(centerX, centerY, bmp);
				// Unlike the template mask, preset masks may be scaled on each axis separately.
				trimObject.setEnableScaleXY(true);
				
				float targetWidth = trimRect.right - trimRect.left;
				float targetHeight = trimRect.bottom - trimRect.top;
				float scale = BitmapUtils.computeFitScale(targetWidth, targetHeight, 
						trimObject.getWidth(), trimObject.getHeight());
				trimObject.setScale(scale, scale);
				
				trimView.setTrimObject(trimObject);
				trimView.invalidate();
			}
		}
	}

	public void setPhotoObject(PhotoObject photoObject) {
		this.photoObject = photoObject;
	}
	
	/**
	 * Does nothing while loading. Otherwise it notifies the host and then disposes photoObject, so
	 * the photo must not be used afterwards.
	 */
	public void finishEditing() {
		if (!loading) {
			TrimFilterListener listener = getListener();
			if (listener != null) {
				listener.onTrimEditFinished();
			}
			photoObject.dispose();
		}
	}

	@Override
	public void onClick(View view) {
		// A click counts only when ClickGuard allows it and setup has finished.
		if (ClickGuard.canClick() && !loading) {
			switch(view.getId()) {
			case R.id.btn_collage_edit_cancel:
				finishEditing();
				break;
				
			case R.id.btn_collage_edit_ok:
				// OK is ignored while a finger is on the trim view, so the trim is never read in
				// the middle of a gesture.
				if (trimView.isTouching()) {
					return;
				}
				
				int trimIndex = pagerAdapter.getTrimIndexAt(currentIndex);
				TrimFilter filter = null;
				// With none selected, a previously trimmed photo or a template v2 photo falls
				// through with a null filter to clear the trim. Any other photo simply closes.
				if (trimIndex == -1) {
					// none
					if (hasTrimFilter || photoObject.isTemplateV2()) {
						// no trim
					} else {
						finishEditing();
						return;
					}
				} else if (trimIndex == -3) {
					// template trim
					Bitmap image = photoObject.getDisplaySrcImage(null);
					if (image == null) {
						finishEditing();
						return;
					}
					
					int w = image.getWidth();
					int h = image.getHeight();
					
					// Converts screen space to source pixels. Example: trimRect.left 10, rw 500,
					// image width 1000, object x 260 gives (260-10)*(1000/500)=500, and the
					// object's scale is multiplied by 2.
					float rw = trimRect.right - trimRect.left;
					float rh = trimRect.bottom - trimRect.top;
					
					TrimObject trimObject = trimView.getTrimObject();
					float trimX = (trimObject.getX() - trimRect.left) * (w / rw);
					float trimY = (trimObject.getY() - trimRect.top) * (h / rh);
					trimObject.setPos(trimX, trimY);
					trimObject.setScale(trimObject.getScaleX() * w / rw, trimObject.getScaleY() * h / rh);
					
					// draw trim
					Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bmp);
					trimObject.drawTrimImage(canvas);
					
					filter = new TrimFilter(bmp, -3, "standard_t00_trim_template.png", 
							trimObject.getX(), trimObject.getY(), trimObject.getScaleX(), trimObject.getScaleY(),
							trimObject.getRotation());
					// Ratio and template ids are saved with the filter so a later edit picks the
					// same template mask.
					filter.setRatio(ratio);
					filter.setTemplateTrimIndex(photoObject.getTemplateV2TrimId());
					filter.setTemplateFrameId(photoObject.getTemplateV2FrameId());
					
				} else if (trimIndex == -2) {
					// hand draw
					Bitmap image = photoObject.getDisplaySrcImage(null);
					if (image == null) {
						finishEditing();
						return;
					}
					
					int w = image.getWidth();
					int h = image.getHeight();
					
					float rw = trimRect.right - trimRect.left;
					float rh = trimRect.bottom - trimRect.top;
					
					TrimPath trimPath = trimView.getTrimPath();
					if (trimPath != null) {
						// draw trim
						trimPath.scale(w / rw, h / rh);
						filter = new TrimFilter(trimPath, w, h);
					} else {
						// With no path drawn, a template v2 photo gets a null filter and any other
						// photo just closes.
						if (photoObject.isTemplateV2()) {
							// No trim
						} else {
							finishEditing();
							return;
						}
					}
					
				} else {
					// preset bitmap
					Bitmap image = photoObject.getDisplaySrcImage(null);
					if (image == null) {
						finishEditing();
						return;
					}
					
					int w = image.getWidth();
					int h = image.getHeight();
					
					float rw = trimRect.right - trimRect.left;
					float rh = trimRect.bottom - trimRect.top;
					
					TrimObject trimObject = trimView.getTrimObject();
					float trimX = (trimObject.getX() - trimRect.left) * (w / rw);
					float trimY = (trimObject.getY() - trimRect.top) * (h / rh);
					trimObject.setPos(trimX, trimY);
					trimObject.setScale(trimObject.getScaleX() * w / rw, trimObject.getScaleY() * h / rh);
					
					// draw trim
					Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bmp);
					trimObject.drawTrimImage(canvas);
					
					// The asset name from TrimImages records which preset was used. The mapping
					// below is the same as for the template.
					String imageName = TrimImages.getTrimImageName(trimIndex);
					
					filter = new TrimFilter(bmp, trimIndex, imageName, 
							trimObject.getX(), trimObject.getY(), trimObject.getScaleX(), trimObject.getScaleY(),
							trimObject.getRotation());
				}
				
				// The filter, which may be null, goes to the host. photoObject is then disposed,
				// as in finishEditing.
				trimView.setVisibility(View.GONE);
				TrimFilterListener listener = getListener();
				if (listener != null) {
					listener.onFilterReady(filter);
				}
				photoObject.dispose();
				
				break;
				
			case R.id.tab_left_forward:
				// Moves the pager back to the page holding the current choice. With four per page,
				// position 5 is page 1.
				int pageIndex = pagerAdapter.toPageIndex(currentIndex);
				viewPager.setCurrentItem(pageIndex);
				pageDots.setCurrentPage(pageIndex);
				break;
				
			case R.id.btn_clear_path:
				// Clears the drawn path. Only reachable in hand-draw mode, where the button is
				// visible.
				trimView.resetTrim();
				trimView.invalidate();
				break;
			}
		}
	}
	
	/**
	 * Returning true consumes the touch, so the overlay blocks input only while loading is set.
	 */
	class TouchIgnoreListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return loading;
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_collage_edit_photo_trim, container, false);
		// When there is no usable bitmap, the fragment removes itself and returns the inflated
		// view with nothing wired up.
		if (photoObject == null || photoObject.getBitmap() == null || photoObject.getBitmap().isRecycled()) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			return view;
		}
		
		// Cancel is hidden and gets no listener, so OK is the only button that ends editing.
		view.findViewById(R.id.btn_collage_edit_cancel).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.btn_collage_edit_ok).setOnClickListener(this);
		
		view.findViewById(R.id.tab_left_forward).setOnClickListener(this);
		
		clearPathButton = view.findViewById(R.id.btn_clear_path);
		clearPathButton.setOnClickListener(this);
		
		trimView = (CCPhotoTrimView)view.findViewById(R.id.photo_trim_view);
		centerX = trimView.getCanvasWidth() / 2;
		centerY = trimView.getCanvasHeight() / 2;
		
		touchIgnoreView = view.findViewById(R.id.touch_ignore);
		touchIgnoreView.setOnTouchListener(new TouchIgnoreListener());
		
		// loading is set before any photo state changes, so clicks and touches are blocked until
		// the restore finishes.
		loading = true;
		
		hasTrimFilter = false;
		// Only the local trimFilter keeps the old filter once the photo's filters are removed
		// below. updateImage then rebuilds the display image without them.
		TrimFilter trimFilter = photoObject.getTrimFilter();
		if (trimFilter != null) {
			hasTrimFilter = true;
		}
		photoObject.removeTrimFilter();
		photoObject.removeFrameFilter();
		
		photoObject.updateImage();
		
		// The fit area is 20 narrower than the canvas. The fit goes into the bitmap scale while
		// object scale and rotation are reset. A 0.5 fit on a 1400x1000 bitmap gives a 700x500
		// photo, centred.
		float w = trimView.getCanvasWidth() - 20.0F;
		float h = trimView.getCanvasHeight();
		Bitmap bmp = photoObject.getDisplaySrcImage(null);
		if (bmp == null) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			return view;
		}
		float bw = bmp.getWidth();
		float bh = bmp.getHeight();
		float scale = BitmapUtils.computeFitScale(w, h, bw, bh);
		photoObject.setWidth(bw * scale);
		photoObject.setHeight(bh * scale);
		photoObject.setScale(1, 1);
		photoObject.setBitmapScale(scale, scale);
		photoObject.setPos(centerX, centerY);
		photoObject.setRotation(0);
		
		trimView.setPhotoObject(photoObject);
		
		// trimRect comes from the fitted photo's corner points and is shared with the view, which
		// uses it for the trim.
		trimRect = photoObject.getImagePoints().toRectF();
		trimView.setTrimRect(trimRect);
		
		// big decides whether the template option exists. It does for template v2 photos and for a
		// photo whose previous filter was a template trim.
		boolean big = photoObject.isTemplateV2();
		if (trimFilter != null && trimFilter.getTrimIndex() == -3) {
			big = true;
		}
		if (photoObject.isTemplateV2()) {
			PointF rc = photoObject.getTemplateV2Rect();
			ratio = rc.y / rc.x;
		}
		
		int index = -1;
		// With no earlier filter, the template trim starts selected when available; otherwise hand
		// draw does.
		if (trimFilter == null) {
			// trimFilterがない場合の初期表示
			if (big) {
				TrimObject trimObject = buildTrimObject();
				trimView.setTrimObject(trimObject);
				clearPathButton.setVisibility(View.GONE);
				trimView.setTrimMode(false);
				index = -3;
			} else {
				clearPathButton.setVisibility(View.VISIBLE);
				trimView.setTrimMode(true);
				index = -2;
			}
		} else if (trimFilter.getTrimIndex() == -3) {
			// The stored ratio is read before buildTrimObject because the ratio selects the mask.
			// The mapping inverts the OK handler: stored x 500 with bmp width 1000, rw 500 and
			// left 10 gives 500*0.5+10=260.
			ratio = trimFilter.getRatio();
			clearPathButton.setVisibility(View.GONE);
			trimView.setTrimMode(false);
			TrimObject trimObject = buildTrimObject();
			
			w = trimRect.right - trimRect.left;
			h = trimRect.bottom - trimRect.top;
			float sw = w / bmp.getWidth();
			float sh = h / bmp.getHeight();
			
			trimObject.setPos(trimFilter.getX() * sw + trimRect.left, trimFilter.getY() * sh + trimRect.top);
			trimObject.setScale(w / bmp.getWidth() * trimFilter.getScaleX(), h / bmp.getHeight() * trimFilter.getScaleY());
			trimObject.setRotation(trimFilter.getRotation());
			trimView.setTrimObject(trimObject);
			index = -3;
		} else if (trimFilter.getTrimIndex() == -2) {
			clearPathButton.setVisibility(View.VISIBLE);
			trimView.setTrimMode(true);
			// The stored path is in source pixels. The matrix scales it to the screen rectangle
			// and then moves it to trimRect's top-left corner.
			Matrix matrix = new Matrix();
			TrimPath trimPath = trimFilter.getTrimPath();
			
			w = bmp.getWidth();
			h = bmp.getHeight();
			matrix.setScale((trimRect.right - trimRect.left) / w, (trimRect.bottom - trimRect.top) / h);
			matrix.postTranslate(trimRect.left, trimRect.top);
			
			Path path = trimPath.toPath();
			path.transform(matrix);
			
			trimView.setTrimDrawPath(path);
			
			index = -2;
		} else if (trimFilter.getTrimIndex() > 0) {
			// preset-trim
			index = trimFilter.getTrimIndex();
			clearPathButton.setVisibility(View.GONE);
			trimView.setTrimMode(false);
			Bitmap maskBmp = TrimImages.getTrimMaskImage(trimFilter.getTrimIndex());
			if (maskBmp != null) {
				TrimObject trimObject = TrimObject.createTrimObject(centerX, centerY, maskBmp);
				trimObject.setEnableScaleXY(true);
				w = trimRect.right - trimRect.left;
				h = trimRect.bottom - trimRect.top;
				float sx = w / bmp.getWidth();
				float sy = h / bmp.getHeight();

				trimObject.setPos(trimFilter.getX() * sx + trimRect.left, trimFilter.getY() * sy + trimRect.top);
				trimObject.setScale(w / bmp.getWidth() * trimFilter.getScaleX(), h / bmp.getHeight() * trimFilter.getScaleY());
				trimObject.setRotation(trimFilter.getRotation());
				
				trimView.setTrimObject(trimObject);
			}
		}
		
		trimView.invalidate();
		
		loading = false;
		
		viewPager = (ViewPager)view.findViewById(R.id.view_pager);
		pageDots = (CCPageDots)view.findViewById(R.id.pagedots);
		pagerAdapter = new TrimPagerAdapter(getChildFragmentManager());
		
		// Thumbnails run: none, template (only when big), hand draw, then presets. Entry 0 of the
		// resource array is skipped so each preset's trim index equals its array position.
		ArrayList<TrimThumb> thumbs = new ArrayList<TrimThumb>();
		thumbs.add(new TrimThumb(TrimImages.getTrimImageName(-1), -1));
		if (big) {
			thumbs.add(new TrimThumb(TrimImages.getTrimImageName(-3), -3));
		}
		thumbs.add(new TrimThumb(TrimImages.getTrimImageName(-2), -2));
		String[] thumbList = getResources().getStringArray(R.array.trim_thumb_list);
		int idx = 0;
		for (String thumb : thumbList) {
			if (idx > 0) {
				thumbs.add(new TrimThumb(thumb, idx));
			}
			idx++;
		}
		pagerAdapter.setThumbs(thumbs);
		
		// Saving is disabled so the pager never restores old pages over the fresh thumbnail list.
		viewPager.setSaveEnabled(false);
		pageDots.setMaxPage(pagerAdapter.getCount());
		viewPager.setOnPageChangeListener(new CCPageDots.PageChangeListener(viewPager, pageDots));
		viewPager.setAdapter(pagerAdapter);
		
		// A trim index not in the list falls back to position 0, which is none.
		currentIndex = pagerAdapter.indexOfTrimIndex(index);
		int pageIndex = pagerAdapter.toPageIndex(currentIndex);
		
		viewPager.setCurrentItem(pageIndex);
		pageDots.setCurrentPage(pageIndex);
		
		rootView = view;
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// rootView is only set when onCreateView finished normally.
		ClickGuard.release(rootView);
		rootView = null;
		System.gc();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// With no open animation the edit tutorial shows here. Otherwise the template-trim
		// tutorial shows when the open animation ends.
		if (!animatingIn) {
			if (!TutorialManager.isEditTrimShown()) {
				FragmentActivity act = getActivity();
				if (act != null && act instanceof CollageEditActivity) {
					TutorialManager.showEditTrim(act);
				}
			}
		}
		
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter,
			int nextAnim) {
		Animation animation;
		switch(transit) {
		case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
			// Records the slide-in, so the close transition slides out with bottom_out instead of
			// using the default.
			animatingIn = true;
			animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_in);
			animation.setAnimationListener(new AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (!TutorialManager.isEditTemplateTrimShown()) {
						FragmentActivity act = getActivity();
						if (act != null && act instanceof CollageEditActivity) {
							TutorialManager.showEditTemplateTrim(act);
						}
					}
				}
			});
			break;
			
		case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
			if (animatingIn) {
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_out);
			} else {
				animation = super.onCreateAnimation(transit, enter, nextAnim);
			}
			break;
			
		default:
			animation = super.onCreateAnimation(transit, enter, nextAnim);
			break;
		}
		return animation;
	}

	/**
	 * The host activity implements this interface. onFilterReady may receive null, which means the
	 * trim should be removed.
	 */
	public interface TrimFilterListener {
		void onFilterReady(TrimFilter filter);
		void onTrimEditFinished();
	}
	
	private static class TrimThumb {
		String name;
		int trimIndex;
		
		public TrimThumb(String name, int trimIndex) {
			this.name = name;
			this.trimIndex = trimIndex;
		}
	}
	
	/**
	 * Groups the thumbnails into pages of four, and each page is a PhotoTrimPickerFragment.
	 */
	private class TrimPagerAdapter extends FragmentStatePagerAdapter {
		
		ArrayList<TrimThumb> thumbs = new ArrayList<TrimThumb>();
		
		public TrimPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Rounds up, so 10 thumbnails make 3 pages.
			return (int)Math.ceil(thumbs.size() / 4f);
		}

		@Override
		public Fragment getItem(int position) {
			ArrayList<String> assets = new ArrayList<String>();
			// Page 2 covers thumbnails 8 to 11. The start index and the current selection go to
			// the picker with the names.
			int start = position * 4;
			for (int i = start; i < start + 4 && i < thumbs.size(); i++) {
				assets.add(thumbs.get(i).name);
			}
			return PhotoTrimPickerFragment.newInstance(start, currentIndex, assets);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged rebuild the pages, which is how a new
			// selection reaches them.
			return POSITION_NONE;
		}
		
		public int getTrimIndexAt(int position) {
			// A position past the end reads as -1, which is none.
			return position < thumbs.size() ? thumbs.get(position).trimIndex : -1;
		}
		
		public void setThumbs(ArrayList<TrimThumb> thumbs) {
			this.thumbs = thumbs;
		}
		
		public int indexOfTrimIndex(int trimIndex) {
			int idx = 0;
			for (TrimThumb thumb : thumbs) {
				if (thumb.trimIndex == trimIndex) {
					return idx;
				}
				idx++;
			}
			// An unknown trim index maps to position 0, which is none.
			return 0;
		}
		
		public int toPageIndex(int position) {
			return position / 4;
		}
		
	}

}
