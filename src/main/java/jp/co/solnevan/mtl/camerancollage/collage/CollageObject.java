/*
 * Models one movable item on a collage canvas. It holds position, size, scale, rotation about a
 * pivot and flip state, and turns them into an on-screen quad, a hit-test region and points for
 * the corner and edge control buttons. Each setter or gesture move that changes position, size,
 * scale, rotation or pivot ends by calling updateRegion, which rebuilds all the derived screen
 * geometry. Touch input goes from the caller through the contain* hit tests into the matching
 * *TouchDown, *TouchMove and *TouchUp handlers; these share press flags and a snapshot of the pose
 * taken before the gesture, and the up handlers push actions onto an optional history. Queued
 * modifiers animate the object one at a time through update.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.collage.history.CollageAction;
import jp.co.solnevan.mtl.camerancollage.collage.history.CollageActionHistory;
import jp.co.solnevan.mtl.camerancollage.collage.modifier.CollageModifier;
import jp.co.solnevan.mtl.camerancollage.app.StateHolder;

/**
 * Collageに配置されているObject
 *
 */
public class CollageObject {

	static final String TAG = CollageObject.class.getSimpleName();
    private static final boolean DEBUG = false;
	protected static final float BOUNDS_OFFSET_LARGE = 16.0f;
	/**
	 * Values stored in mScaleModifiedType: NONE after touch down, a button press or a one-finger
	 * drag, ARROW after a drag of the rotate/scale button, and PINCH during a two-finger gesture.
	 */
	public static final int SCALE_MODIFIED_NONE = 0;
	/** スケールの変更をアクション(2点-Push)により操作 */
	public static final int SCALE_MODIFIED_BY_PINCH = 2;
	/** スケールの変更をアクション(矢印ボタン)により操作 */
	public static final int SCALE_MODIFIED_BY_ARROW = 1;

	/** 選択矩形パスのPaintに渡す色 */
	private final static int SELECT_RECT_PATH_COLOR = 0xFFFF1493;
	/**
	 * Hit radius in pixels (35) around each control button centre, used by the contain* tests;
	 * drawController centres the button bitmaps on the same points.
	 */
	public static final float CONTROL_BUTTON_RADIUS = 3.5f * 10f;
	/**
	 * A click counts as a double click when it comes less than this many milliseconds after the
	 * previous onClick.
	 */
	public static final long DOUBLE_CLICK_DETECT_TIME_MS = 500;
	public static final long CLICK_DETECT_TIME_MS = 40;
	/**
	 * Last single-finger touch point; onTouchMove moves the object by the delta from it, and
	 * two-finger moves reset it to the first finger.
	 */
	private Pos2d mPrevTouch = new Pos2d(0,0);
	/** 画像のタッチ(Target)位置関係 */
	private Pos2d mPrevScaleTouchPos = new Pos2d(0,0);
	/**
	 * Time of the last onTouchDown, used by onTouchUp to report how long the press lasted.
	 */
	protected long mLastTouchDownTime;
	protected float mWidth;
	protected float mHeight;
	/**
	 * Pivot in unscaled local units, the same units as mWidth and mHeight; updateRegion multiplies
	 * it by the scale.
	 */
	protected float mCenterX;
	protected float mCenterY;
    /**
     * Optional undo history; while it is null the touch-up handlers record nothing.
     */
    protected CollageActionHistory mHistory;

	/**
	 * Hit-test region rebuilt by updateRegion from the transformed bounds path; contain() queries
	 * it.
	 */
	private Region mRegion = new Region();
	private Path mBoundsPath = new Path();
	private Paint mDebugPaint = new Paint();
	/** 選択状態の矩形パス */
	private Path mSelectRectPath = new Path();
	private Paint mSelectRectPathPaint = new Paint();
	/**
	 * Scale factors and rotation in degrees, which updateRegion wraps into [0, 360); (mX, mY) is
	 * the screen point where the scaled pivot lands.
	 */
	protected float mScaleX;
	protected float mScaleY;
	protected float mRotation;
	protected float mX;
	protected float mY;
	private long mLastClickTime;
	/** 移動した際の距離の積算値 */
	private float mMoveDistance;
	/** 画像の四隅の座標 */
	private Pos2dSet mImagePoints;
	/**
	 * Finger positions of the current two-finger gesture; null means the next onTouchMoveMulti
	 * starts a new gesture instead of moving the object.
	 */
	private Pos2d[] mMultiTouchPos = null;
	/**
	 * Set once a drag adds up more than 10 px of movement; cleared on touch down and touch up.
	 */
	private boolean mIsMoving;
	/**
	 * Animation scales start at 1 and are only stored and returned; updateRegion does not read
	 * them.
	 */
	protected float mAnimationScaleX;
	protected float mAnimationScaleY;
	/** 拡大・幅の更新ModifierList */
	private List<CollageModifier> mModifiers = new ArrayList<CollageModifier>();
	protected int mZIndex;
	private long mId;
	private boolean mIsDraft;
	/**
	 * Snapshot of the pose taken at the start of each gesture (touch down, rotate/scale button
	 * down, first two-finger move); pinch scaling is computed against it.
	 */
	private Positions mPrevewPosition = new Positions();
	/** 選択可能(移動可能) */
	protected boolean mIsSelectable;
	/** 選択状態(Scale/Del が表示されている状態) */
	protected boolean mIsSelected;
	/** シーケンス更新フラグ */
	protected boolean mIsUpdating;
	protected boolean mIsFlip;
	protected boolean mIsClickable;
	private int mScaleModifiedType;
	private boolean mEnable;
	/**
	 * True once a gesture has changed the pose since it started; each gesture start resets it.
	 */
	private boolean mModefied;
	/** "●"マークのTouch範囲座標 */
	private Pos2d mDeleteBtnPos;
	/**
	 * Touch flags (mIs*BtnTouch) are written by the contain* tests, while press flags
	 * (mIs*ButtonPress) are set by the *TouchDown handlers; only the press flags block dragging.
	 */
	private boolean mIsDeleteBtnTouch;
	/** "Resize"マークのTouch範囲座標 */
	private Pos2d mRotScaleBtnPos;
	private boolean mIsRotScaleBtnTouch;
	/** "Flip"マークのTouch範囲座標 */
	private Pos2d mFlipBtnPos;
	private boolean mIsFlipBtnTouch;
	/** "Horizontal"マークのTouch範囲座標 */
	private Pos2d mHorizontalBtnPos;
	private boolean mIsHorizontalBtnTouch;
	/**
	 * Any set press flag stops onTouchMove and onTouchMoveMulti from moving the object. onTouchUp
	 * clears it, as does setSelected(false) or the matching *TouchUp on a selectable object.
	 */
	private boolean mIsDeleteButtonPress;
	private boolean mIsFlipButtonPress;
	private boolean mIsHorizontalButtonPress;
	private boolean mIsRotScaleButtonPress;
	/**
	 * Down time shared by the delete, flip, horizontal and X/Y scale buttons, so each of their up
	 * handlers measures from the latest of those downs.
	 */
	private long mLastTouchDownTimeDelete;
	/** true:回転を無効, false:移動・拡縮・回転 */
	private boolean mDisableRotation;
	/** true:左右反転可能, false:左右反転不可 */
	protected boolean mEnableFlip;
	protected boolean mEnableHorizontal;
	/** X/Y Scale button */
	private Pos2d mScaleXBtnPos;
	private Pos2d mScaleYBtnPos;
	private boolean mIsScaleXButtonPress;
	private boolean mIsScaleYButtonPress;
	private Pos2d mPrevScaleXTouchPos = new Pos2d(0,0);
	private Pos2d mPrevScaleYTouchPos = new Pos2d(0,0);
	protected boolean mEnableScaleXY;
	/**
	 * Reused for both rotated X/Y scale bitmaps, so drawController creates no matrix per frame.
	 */
	private Matrix mScaleXYMatrix = new Matrix();
	/** マルチタッチ用 2本の指が触れた時はタッチ座標を平均した点を合わせて、その2点の距離で拡大縮小、2点の位置関係から角度を割り出す */
	private Pos2d mMultiTouchOffset;

	/**
	 * Wraps an angle into [0, 360) by whole turns; for example, 370 becomes 10 and -30 becomes
	 * 330.
	 */
	private static float clampDegree(float r) {
		while (r >= 360) {
			r -= 360;
		}
		while (r < 0) {
			r += 360;
		}
		return r;
	}

	/**
	 * コンストラクタ
	 *
	 * @param width  幅
	 * @param height 高さ
	 */
	public CollageObject(float x, float y, float width, float height) {
		// Defaults to unit scale, no rotation and a pivot at the centre of the unscaled size.
		this(x, y, width, height, 1, 1, 0, width / 2, height / 2);
	}

	/**
	 * @param centerX ピボットセンターX
	 * @param centerY ピボットセンターY
	 */
	public CollageObject(float x, float y, float width, float height, float scaleX, float scaleY, float rotate, float centerX, float centerY) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		mScaleX = scaleX;
		mScaleY = scaleY;
		mRotation = rotate;
		mCenterX = centerX;
		mCenterY = centerY;
		// init runs last because it snapshots the pose and calls updateRegion on the fields set
		// above.
		init();
	}

	/**
	 * Rebuilds an object from a getBaseParam string; flip, id, z-index and the flags are not in
	 * that string and keep their defaults.
	 */
	public CollageObject(String arg) {
		setBaseParam(arg);
		init();
	}

	/**
	 * The button points and the four corner points must be allocated before updateRegion writes
	 * into them, so that call has to stay after these allocations.
	 */
	private void init() {
		mIsSelectable = true;
		mDeleteBtnPos = new Pos2d(0, 0);
		mRotScaleBtnPos = new Pos2d(0, 0);
		mFlipBtnPos = new Pos2d(0, 0);
		mHorizontalBtnPos = new Pos2d(0, 0);
		mScaleXBtnPos = new Pos2d(0, 0);
		mScaleYBtnPos = new Pos2d(0, 0);
		// Four entries are needed because updateRegion addresses indices 0 to 3 as top-left,
		// top-right, bottom-right and bottom-left.
		mImagePoints = new Pos2dSet();
		mImagePoints.addPos(new Pos2d(0, 0));
		mImagePoints.addPos(new Pos2d(0, 0));
		mImagePoints.addPos(new Pos2d(0, 0));
		mImagePoints.addPos(new Pos2d(0, 0));
		mEnable = true;
		mModefied = false;
		// Seeds the pre-gesture snapshot with the initial pose.
		mPrevewPosition.mX = mX;
		mPrevewPosition.mY = mY;
		mPrevewPosition.mScaleX = mScaleX;
		mPrevewPosition.mScaleY = mScaleY;
		mPrevewPosition.mRotate = mRotation;
		mPrevewPosition.mIsFlip = mIsFlip;
		mMoveDistance = 0;
		updateRegion();
		mAnimationScaleX = 1.0f;
		mAnimationScaleY = 1.0f;
        // Stroke paint for the selection outline; its colour and width come from the overridable
        // getters.
        mSelectRectPathPaint.setColor(getSelectPathColor());
        mSelectRectPathPaint.setStrokeWidth(getSelectPathStrokeWidth());
        mSelectRectPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mSelectRectPathPaint.setStyle(Paint.Style.STROKE);
        mMultiTouchOffset = new Pos2d(0, 0);
	}

	/**
	 * Body drags and pinches are accepted only on a selected, selectable object with no control
	 * button held, so a button drag never also moves the object.
	 */
	private boolean isTouchableObject() {
		return (mIsSelectable && mIsSelected && (!mIsRotScaleButtonPress) &&
				(!mIsDeleteButtonPress) &&
				(!mIsFlipButtonPress)&&
				(!mIsHorizontalButtonPress)&&
				(!mIsScaleXButtonPress)&&
				(!mIsScaleYButtonPress));
	}

	/**
	 * Zero-size object at the origin with only its id set.
	 */
	public static CollageObject newEmptyObject(long id) {
		CollageObject o = new CollageObject(0, 0, 0, 0);
		o.setId(id);
		return o;
	}

	/**
	 * Reads '|'-separated fields: "x,y", "w,h", "sx,sy", "cx,cy" and rotation, as written by
	 * getBaseParam(). Missing fields or pairs throw ArrayIndexOutOfBoundsException, and non-numeric
	 * text throws NumberFormatException.
	 */
	private void setBaseParam(String arg) {
		// For example, "10.0,20.0|100.0,50.0|1.0,1.0|50.0,25.0|0.0" gives position (10, 20), size
		// 100 x 50, unit scale, pivot (50, 25) and no rotation; the rotation is wrapped later by
		// init's updateRegion.
		String[] args = arg.split("\\|");
		String[] pos = args[0].split(",");
		String[] size = args[1].split(",");
		String[] scale = args[2].split(",");
		String[] center = args[3].split(",");
		String rotate = args[4];

		mX = Float.valueOf(pos[0]);
		mY = Float.valueOf(pos[1]);

		mWidth = Float.valueOf(size[0]);
		mHeight = Float.valueOf(size[1]);

		mScaleX = Float.valueOf(scale[0]);
		mScaleY = Float.valueOf(scale[1]);

		mCenterX = Float.valueOf(center[0]);
		mCenterY = Float.valueOf(center[1]);

		mRotation = Float.valueOf(rotate);
	}

	/**
	 * modifyを追加する. <br/>
	 * 現在再生中のmodifyが完了するのをまつ
	 */
	public void addModifier(CollageModifier modifier) {
		// Modifiers form a queue: update runs only the first one. Adding a modifier does not set
		// mIsUpdating, so setUpdateing(true) is needed to start them.
		mModifiers.add(modifier);
	}

	/**
	 * Coordinates are truncated to int before the region test, so 10.9 is tested as 10.
	 */
	public boolean contain(float x, float y) {
		return mRegion.contains((int)x, (int)y);
	}

	public boolean containDel(float x, float y) {
        // Hit only when selected and within CONTROL_BUTTON_RADIUS of the button centre; the result
        // is also kept in mIsDeleteBtnTouch.
        boolean isTouch = mIsSelected && mDeleteBtnPos.distance(x, y) < CONTROL_BUTTON_RADIUS;
        mIsDeleteBtnTouch = isTouch;
        return mIsDeleteBtnTouch;
	}

	public boolean containFlip(float x, float y) {
        // Also requires mEnableFlip, matching drawController, which draws the flip icon only when
        // flipping is enabled.
        boolean isTouch = mEnableFlip && mIsSelected && mFlipBtnPos.distance(x, y) < CONTROL_BUTTON_RADIUS;
        mIsFlipBtnTouch = isTouch;
        return mIsFlipBtnTouch;
	}

	public boolean containHorizontal(float x, float y) {
        boolean isTouch = mEnableHorizontal && mIsSelected && mHorizontalBtnPos.distance(x, y) < CONTROL_BUTTON_RADIUS;
        mIsHorizontalBtnTouch = isTouch;
        return mIsHorizontalBtnTouch;
	}

	public boolean containScale(float x, float y) {
        boolean isTouch = mIsSelected && mRotScaleBtnPos.distance(x, y) < CONTROL_BUTTON_RADIUS;
        mIsRotScaleBtnTouch = isTouch;
        return mIsRotScaleBtnTouch;
	}

	/**
	 * Unlike the delete, flip, horizontal and rotate/scale tests, the X and Y scale tests store no
	 * touch flag.
	 */
	public boolean containXScale(float x, float y) {
        boolean isTouch = mEnableScaleXY && mIsSelected && mScaleXBtnPos.distance(x, y) < CONTROL_BUTTON_RADIUS;
        return isTouch;
	}

	public boolean containYScale(float x, float y) {
        boolean isTouch = mEnableScaleXY && mIsSelected && mScaleYBtnPos.distance(x, y) < CONTROL_BUTTON_RADIUS;
        return isTouch;
	}

	/**
	 * Only drops the history reference; later touch-ups then push no actions.
	 */
	public void dispose() {
        mHistory = null;
	}

	/**
	 * Draws nothing in this class; drawWithSrc delegates here.
	 */
	public void draw(Canvas canvas) {
	}

    /**
     * Draws nothing unless the object is selected. Otherwise it draws the outline and centres each
     * non-null button bitmap on its button point; the flip, horizontal and X/Y scale bitmaps also
     * need their enable flags.
     */
    public void drawController(Canvas canvas, Bitmap deleteBitmap,  Paint deleteBitmapPaint, Bitmap rotScaleBitmap,  Paint rotscaleBitmapPaint, Bitmap flipBitmap, Paint flipBitmapPaint, Bitmap horzontalBitmap, Paint horzontalBitmapPaint, Bitmap scaleXBitmap,  Paint scaleXBitmapPaint, Bitmap scaleYBitmap, Paint scaleYBitmapPaint) {
        //draw frame
        if(mIsSelected) {
            canvas.drawPath(mSelectRectPath, mSelectRectPathPaint);

            if(deleteBitmap != null) {
                //delete
                canvas.drawBitmap(deleteBitmap, mDeleteBtnPos.getX() - (deleteBitmap.getWidth() * 0.5f), mDeleteBtnPos.getY() - (deleteBitmap.getHeight() * 0.5f), deleteBitmapPaint);                    
            }
            if(rotScaleBitmap != null) {
                //rotate scale
                canvas.drawBitmap(rotScaleBitmap, mRotScaleBtnPos.getX() - (rotScaleBitmap.getWidth() * 0.5f), mRotScaleBtnPos.getY() - (rotScaleBitmap.getHeight() * 0.5f), rotscaleBitmapPaint);                    
            }
            if (mEnableFlip && flipBitmap != null) {
                //flip
                canvas.drawBitmap(flipBitmap, mFlipBtnPos.getX() - (flipBitmap.getWidth() * 0.5f), mFlipBtnPos.getY() - (flipBitmap.getHeight() * 0.5f), flipBitmapPaint);
            }
            if (mEnableHorizontal && horzontalBitmap != null) {
                //horizontal
                canvas.drawBitmap(horzontalBitmap, mHorizontalBtnPos.getX() - (horzontalBitmap.getWidth() * 0.5f), mHorizontalBtnPos.getY() - (horzontalBitmap.getHeight() * 0.5f), horzontalBitmapPaint);                    
            }
            // X/Y Scale button
            if (mEnableScaleXY && scaleXBitmap != null) {
                // The matrix moves the bitmap centre to the origin, rotates by mRotation, then
                // moves it to the button point, since xx + x equals the button X; the X/Y scale
                // icons therefore turn with the object while the other icons stay upright.
                float xx = scaleXBitmap.getWidth() * 0.5f;
                float yy = scaleXBitmap.getHeight() * 0.5f;
                float x = mScaleXBtnPos.getX() - xx;
                float y = mScaleXBtnPos.getY() - yy;
                mScaleXYMatrix.reset();
                mScaleXYMatrix.preTranslate(-xx, -yy);
                mScaleXYMatrix.postRotate(mRotation);
                mScaleXYMatrix.postTranslate(xx + x, yy + y);
                // draw bitmap with rotation by matrix
                canvas.drawBitmap(scaleXBitmap, mScaleXYMatrix, scaleXBitmapPaint);
            }
            if (mEnableScaleXY && scaleYBitmap != null) {
                float xx = scaleYBitmap.getWidth() * 0.5f;
                float yy = scaleYBitmap.getHeight() * 0.5f;
                float x = mScaleYBtnPos.getX() - xx;
                float y = mScaleYBtnPos.getY() - yy;
                mScaleXYMatrix.reset();
                mScaleXYMatrix.preTranslate(-xx, -yy);
                mScaleXYMatrix.postRotate(mRotation);
                mScaleXYMatrix.postTranslate(xx + x, yy + y);
                // draw bitmap with rotation by matrix
                canvas.drawBitmap(scaleYBitmap, mScaleXYMatrix, scaleYBitmapPaint);
            }
        }
    }

	/**
	 * scale and stateHolder are ignored here; this only calls draw.
	 */
	public void drawWithSrc(Canvas canvas, float scale, StateHolder stateHolder) {
		draw(canvas);
	}

	public float getAnimationScaleX() {
		return mAnimationScaleX;
	}

	public float getAnimationScaleY() {
		return mAnimationScaleY;
	}

	/**
	 * Writes "x,y|w,h|sx,sy|cx,cy|rotation" using Float text, the format setBaseParam reads back.
	 */
	public String getBaseParam() {
		StringBuilder sb = new StringBuilder();
		sb.append(mX).append(",").append(mY).append("|");
		sb.append(mWidth).append(",").append(mHeight).append("|");
		sb.append(mScaleX).append(",").append(mScaleY).append("|");
		sb.append(mCenterX).append(",").append(mCenterY).append("|");
		sb.append(mRotation);
		return sb.toString();
	}

	public float getCenterX() {
		return mCenterX;
	}

	public float getCenterY() {
		return mCenterY;
	}

	public float getHeight() {
		return mHeight;
	}

    public CollageActionHistory getHistory() {
        return mHistory;
    }

	public long getId() {
		return mId;
	}

	public Pos2dSet getImagePoints() {
		return mImagePoints;
	}

	public float getMoveDistance() {
		return mMoveDistance;
	}

	/**
	 * Local origin of the bounds rectangle, 0 here; updateRegion adds these offsets to the width
	 * and height to get the far edges.
	 */
	public float getOffsetX() {
		return 0f;
	}

	public float getOffsetY() {
		return 0f;
	}

	public Positions getPreviewPosition() {
		return mPrevewPosition;
	}

	public float getRotation() {
		return mRotation;
	}

	public int getScaleModifiedType() {
		return mScaleModifiedType;
	}

	public float getScaleX() {
		return mScaleX;
	}

	public float getScaleY() {
		return mScaleY;
	}

	/**
	 * Gap in screen pixels between the image corners and the corner buttons; updateRegion divides
	 * it by the scale before scaling, so the gap stays 2 px at any scale.
	 */
	protected float getSelectPathBoundsOffset() {
		return 2.0f;
	}

	protected int getSelectPathColor() {
		return SELECT_RECT_PATH_COLOR;
	}

	protected float getSelectPathStrokeWidth() {
		return 4f;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public int getZIndex() {
        return mZIndex;
    }

	public boolean isClickable() {
		return mIsClickable;
	}

	public boolean isDeleteButtonPress() {
		return mIsDeleteButtonPress;
	}

	public boolean isDisableRotation() {
		return mDisableRotation;
	}

	public boolean isDraft() {
		return mIsDraft;
	}

	public boolean isEnable() {
		return mEnable;
	}

	public boolean isEnableFlip() {
		return mEnableFlip;
	}

	public boolean isEnableHorizontal() {
		return mEnableHorizontal;
	}

	public boolean isEnableScaleXY() {
		return mEnableScaleXY;
	}

	public boolean isFlip() {
		return mIsFlip;
	}

	public boolean isFlipButtonPress() {
		return mIsFlipButtonPress;
	}

	public boolean isHorizontalButtonPress() {
		return mIsHorizontalButtonPress;
	}

	public boolean isModified() {
		return mModefied;
	}

	public boolean isMoving() {
		return mIsMoving;
	}

	public boolean isScaleButtonPress() {
		return mIsRotScaleButtonPress;
	}

	public boolean isScaleXButtonPress() {
		return mIsScaleXButtonPress;
	}

	public boolean isScaleYButtonPress() {
		return mIsScaleYButtonPress;
	}

	public boolean isSelectable() {
		return mIsSelectable;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public boolean isUpdating() {
		return mIsUpdating;
	}

	/**
	 * Only enabled, selectable objects take part in z-ordering.
	 */
	public boolean isZSortEnable() {
		return mEnable && mIsSelectable;
	}

    /**
     * Selects a selectable object and reports a double click when the previous click came less
     * than 500 ms before; clicks at 1000 and 1300 ms give 300 < 500, so true. The first click
     * compares against 0 and is false. Unselectable objects return false and keep their last click
     * time.
     */
    public boolean onClick() {
        boolean isDoubleClick = false;
        if (mIsSelectable) {
            mIsSelected = true;
            long current = System.currentTimeMillis();
            isDoubleClick = current -  mLastClickTime < DOUBLE_CLICK_DETECT_TIME_MS;
            mLastClickTime = current;
        } else {
            isDoubleClick = false;
        }
        return isDoubleClick;
    }

	/**
	 * Marks the delete button held, which also stops body drags until release.
	 */
	public void onDeleteTouchDown(float screenX, float screenY, long touchTime) {
		mLastTouchDownTimeDelete = touchTime;
		mScaleModifiedType = SCALE_MODIFIED_NONE;
		mIsDeleteButtonPress = true;
	}

	/**
	 * Returns how long the button was held, or 0 for an unselectable object, which keeps its press
	 * flag and records no action. Otherwise a removal action is pushed when a history is set.
	 */
	public long onDeleteTouchUp(float screenX, float screenY, long touchTime) {
		long diff;
		if (!mIsSelectable) {
			diff = 0;
		} else {
			diff = touchTime - mLastTouchDownTimeDelete;
			mLastTouchDownTimeDelete = touchTime;
			mIsDeleteButtonPress = false;
			if (mHistory != null) {
                mHistory.push(CollageAction.createRemoveAction(this));
            }
		}
		return diff;
	}

	public void onFlipTouchDown(float screenX, float screenY, long touchTime) {
		mLastTouchDownTimeDelete = touchTime;
		mScaleModifiedType = SCALE_MODIFIED_NONE;
		mIsFlipButtonPress = true;
	}

	public long onFlipTouchUp(float screenX, float screenY, long touchTime) {
		long diff;
		if (!mIsSelectable) {
			diff = 0;
		} else {
			diff = touchTime - mLastTouchDownTimeDelete;
			mLastTouchDownTimeDelete = touchTime;
			mIsFlipButtonPress = false;
			// Copies the current flip flag into the snapshot before the flip action is pushed;
			// this handler does not change mIsFlip itself.
			mPrevewPosition.mIsFlip = mIsFlip;
			if (mHistory != null) {
                mHistory.push(CollageAction.createFlipAction(this));
            }
		}
		return diff;
	}

	public void onHorizontalTouchDown(float screenX, float screenY, long touchTime) {
		mLastTouchDownTimeDelete = touchTime;
		mScaleModifiedType = SCALE_MODIFIED_NONE;
		mIsHorizontalButtonPress = true;
	}

	public long onHorizontalTouchUp(float screenX, float screenY, long touchTime) {
		long diff;
		if (!mIsSelectable) {
			diff = 0;
		} else {
			diff = touchTime - mLastTouchDownTimeDelete;
			mLastTouchDownTimeDelete = touchTime;
			mIsHorizontalButtonPress = false;
			if (mHistory != null) {
                mHistory.push(CollageAction.createHorizontalRotateAction(this));
            }
		}
		return diff;
	}

	/**
	 * Starts a rotate/scale drag: remembers the finger point and snapshots the pose.
	 */
	public void onScaleTouchDown(float x, float y, float pressure) {
		mIsRotScaleButtonPress = true;
		mPrevScaleTouchPos.setPos(x, y);
		mModefied = false;
		mScaleModifiedType = SCALE_MODIFIED_NONE;
		mPrevewPosition.mX = mX;
		mPrevewPosition.mY = mY;
		mPrevewPosition.mScaleX = mScaleX;
		mPrevewPosition.mScaleY = mScaleY;
		mPrevewPosition.mRotate = mRotation;
	}

	/**
	 * Scales by the ratio of the finger's distance from (mX, mY) now and before, and rotates by
	 * the change in its angle around that point. Moving from 100 px to 150 px away multiplies both
	 * scales by 1.5. An angle going from 179 to -179 degrees gives -358, which clampDegree turns
	 * into an effective +2.
	 */
	public void onScaleTouchMove(float x, float y, float pressure) {
		float selfX = mX;
		float selfY = mY;

		float prevTouchX = mPrevScaleTouchPos.getX();
		float prevTouchY = mPrevScaleTouchPos.getY();

		float previousDistance = mPrevScaleTouchPos.distance(selfX, selfY);

		// The stored point is updated between the two distance reads: the first read uses the
		// previous finger position, the second the new one.
		mPrevScaleTouchPos.setPos(x, y);

		float currentDistance = mPrevScaleTouchPos.distance(selfX, selfY);

		float diffScale = currentDistance / previousDistance;

		double currentRad = Math
				.atan2(y - mY, x - mX);
		double previousRad = Math.atan2(prevTouchY - mY, prevTouchX - mX);

		double diffRad = currentRad - previousRad;
		float diffDeg = (float)(diffRad * 180 / Math.PI);

		mScaleX *= diffScale;
		mScaleY *= diffScale;
		// With rotation disabled, only the scale follows the finger.
		if (!mDisableRotation) {
			mRotation += diffDeg;
		}

		mModefied = true;
		mScaleModifiedType = SCALE_MODIFIED_BY_ARROW;
		updateRegion();
	}

	/**
	 * When a history is set, a modify action is pushed on every release, whether or not the drag
	 * changed anything.
	 */
	public void onScaleTouchUp(float x, float y, float pressure) {
		mPrevScaleTouchPos.setPos(0,0);
		mIsRotScaleButtonPress = false;
		mMultiTouchPos = null;
		if (mHistory != null) {
            mHistory.push(CollageAction.createModifyAction(this));
        }
    }

	public void onScaleXTouchDown(float screenX, float screenY, long touchTime) {
		mPrevScaleXTouchPos.setPos(screenX, screenY);
		mLastTouchDownTimeDelete = touchTime;
		mScaleModifiedType = SCALE_MODIFIED_NONE;
		mIsScaleXButtonPress = true;
	}

	/**
	 * Scales X only, by the ratio of the finger's new to old distance from (mX, mY). There is no
	 * rotation, and mScaleModifiedType stays as set at touch down.
	 */
	public void onScaleXTouchMove(float x, float y, float pressure) {
        float px = mX;
        float py = mY;
		float dist = mPrevScaleXTouchPos.distance(px, py);
		mPrevScaleXTouchPos.setPos(x, y);
		float scale = mPrevScaleXTouchPos.distance(px, py) / dist;
		mScaleX *= scale;
		mModefied = true;
		updateRegion();
	}

	/**
	 * Returns the hold time since the last button down, or 0 for an unselectable object, which
	 * keeps its press flag and records no action.
	 */
	public long onScaleXTouchUp(float screenX, float screenY, long touchTime) {
		long diff;
		if (!mIsSelectable) {
			diff = 0;
		} else {
			mPrevScaleXTouchPos.setPos(0,0);
			diff = touchTime - mLastTouchDownTimeDelete;
			mLastTouchDownTimeDelete = touchTime;
			mIsScaleXButtonPress = false;
			if (mHistory != null) {
                mHistory.push(CollageAction.createModifyAction(this));
            }
		}
		return diff;
	}

	public void onScaleYTouchDown(float screenX, float screenY, long touchTime) {
		mPrevScaleYTouchPos.setPos(screenX, screenY);
		mLastTouchDownTimeDelete = touchTime;
		mScaleModifiedType = SCALE_MODIFIED_NONE;
		mIsScaleYButtonPress = true;
	}

	/**
	 * Same ratio rule as onScaleXTouchMove, applied to the Y scale only.
	 */
	public void onScaleYTouchMove(float x, float y, float pressure) {
        float px = mX;
        float py = mY;
		float dist = mPrevScaleYTouchPos.distance(px, py);
		mPrevScaleYTouchPos.setPos(x, y);
		float scale = mPrevScaleYTouchPos.distance(px, py) / dist;
		mScaleY *= scale;
		mModefied = true;
		updateRegion();
	}

	public long onScaleYTouchUp(float screenX, float screenY, long touchTime) {
		long diff;
		if (!mIsSelectable) {
			diff = 0;
		} else {
			mPrevScaleYTouchPos.setPos(0,0);
			diff = touchTime - mLastTouchDownTimeDelete;
			mLastTouchDownTimeDelete = touchTime;
			mIsScaleYButtonPress = false;
			if (mHistory != null) {
                mHistory.push(CollageAction.createModifyAction(this));
            }
		}
		return diff;
	}

	/**
	 * Starts a body gesture: snapshots the pose, resets the drag distance and drops any earlier
	 * two-finger state, so the next pinch starts fresh.
	 */
	public void onTouchDown(float screenX, float screenY, long touchTime) {
		mModefied = false;
		mPrevTouch.setPos(screenX, screenY);
		mLastTouchDownTime = touchTime;
		mMoveDistance = 0;
		mPrevewPosition.mX = mX;
		mPrevewPosition.mY = mY;
		mPrevewPosition.mScaleX = mScaleX;
		mPrevewPosition.mScaleY = mScaleY;
		mPrevewPosition.mRotate = mRotation;
		mScaleModifiedType = SCALE_MODIFIED_NONE;
		mMultiTouchPos = null;
		mIsMoving = false;
	}

    /**
     * Moves by the finger delta and adds its Manhattan length to mMoveDistance; deltas (3, 4) then
     * (4, 0) give 7 then 11, and passing 10 sets mIsMoving.
     */
    public void onTouchMove(float screenX, float screenY) {
        if (isTouchableObject()) {
            mX += (screenX - mPrevTouch.getX());
            mY += (screenY - mPrevTouch.getY());
            mMoveDistance += Math.abs(screenX - mPrevTouch.getX())
                    + Math.abs(screenY - mPrevTouch.getY());
            mPrevTouch.setPos(screenX, screenY);
            mModefied = true;
            mScaleModifiedType = SCALE_MODIFIED_NONE;
            if (!mIsMoving && mMoveDistance > 10.0f) {
                mIsMoving = true;
            }
            updateRegion();
        }
    }

	/**
	 * The first call of a two-finger gesture only records state; later calls set the pose from it.
	 */
	public void onTouchMoveMulti(float a1x, float a1y, float a2x, float a2y) {
		if (isTouchableObject()) {
			if (mMultiTouchPos != null) {
				float p1x = mMultiTouchPos[0].getX();
				float p1y = mMultiTouchPos[0].getY();
				float p2x = mMultiTouchPos[1].getX();
				float p2y = mMultiTouchPos[1].getY();

				mMultiTouchPos[0].setPos(a1x, a1y);
				mMultiTouchPos[1].setPos(a2x, a2y);

				// Scale is absolute against the gesture start: snapshot scale times current over
				// starting finger distance. A distance growing from 200 px to 300 px turns scale 1
				// into 1.5, whatever the steps in between.
				float dx = mMultiTouchPos[0].distance(a2x, a2y);

				float scaleX = mPrevewPosition.mScaleX / mPrevewPosition.mPrevDistance * dx;
				float scaleY = mPrevewPosition.mScaleY / mPrevewPosition.mPrevDistance * dx;

				// currentRad holds the previous finger pair's angle and previousRad the new
				// pair's. Subtracting their difference from mRotation therefore adds the new angle
				// minus the old one, so the object turns with the fingers.
				double currentRad = Math.atan2(p2y - p1y, p2x - p1x);
				double previousRad = Math.atan2(a2y - a1y, a2x - a1x);

				double diffRad = currentRad - previousRad;
				float diffDeg = (float)(diffRad * 180 / Math.PI);

				// The new position is the finger midpoint plus the offset captured at gesture
				// start.
				mX = a1x + (a2x - a1x) * 0.5f + mMultiTouchOffset.getX();
				mY = a1y + (a2y - a1y) * 0.5f + mMultiTouchOffset.getY();
				mScaleX = scaleX;
				mScaleY = scaleY;
				if (!mDisableRotation) {
					mRotation -= diffDeg;
				}
				mModefied = true;
				mScaleModifiedType = SCALE_MODIFIED_BY_PINCH;
				updateRegion();
			} else {
			    // Captures the offset from the finger midpoint to the object, and the starting
			    // finger distance that later scale ratios divide by.
			    mMultiTouchOffset.setPos(mX - (a1x + (a2x - a1x) * 0.5f),
			    		mY - (a1y + (a2y - a1y) * 0.5f));
			    mMultiTouchPos = new Pos2d[2];
				mMultiTouchPos[0] = new Pos2d(a1x, a1y);
				mMultiTouchPos[1] = new Pos2d(a2x, a2y);
				mModefied = false;
				mScaleModifiedType = SCALE_MODIFIED_BY_PINCH;
				mPrevewPosition.mX = mX;
				mPrevewPosition.mY = mY;
				mPrevewPosition.mScaleX = mScaleX;
				mPrevewPosition.mScaleY = mScaleY;
				mPrevewPosition.mRotate = mRotation;
				mPrevewPosition.mPrevDistance = mMultiTouchPos[0].distance(a2x, a2y);

				mMoveDistance = 0;
				// Here mIsMoving is set when the two fingers start more than 10 px apart.
				if (!mIsMoving && mPrevewPosition.mPrevDistance > 10.0f) {
					mIsMoving = true;
				}
			}
            // Keeps the single-finger reference on the first finger, so a later one-finger move
            // continues from there.
            mPrevTouch.setPos(a1x, a1y);
		}
	}

	/**
	 * Ends the current two-finger gesture; the next onTouchMoveMulti takes a new snapshot and
	 * offset.
	 */
	public void onTouchMoveMultiReset() {
		mMultiTouchPos = null;
	}

	/**
	 *
	 * @param screenX
	 * @param screenY
	 * @return 長押しタイム
	 */
	public long onTouchUp(float screenX, float screenY, long touchTime) {
		long time;
		// Objects that are neither selectable nor clickable report 0 and keep their state.
		if (!(mIsSelectable || mIsClickable)) {
			time = 0;
		} else {
			// Releases every control button and any pinch, whichever of them started the gesture.
			mIsRotScaleButtonPress = false;
			mIsDeleteButtonPress = false;
			mIsFlipButtonPress = false;
			mIsHorizontalButtonPress = false;
			mIsScaleXButtonPress = false;
			mIsScaleYButtonPress = false;
			mMultiTouchPos = null;
			time = touchTime - mLastTouchDownTime;
			mLastTouchDownTime = touchTime;
			mIsMoving = false;
			// The last finger delta is added before the check, so a modify action is pushed only
			// when the gesture moved at all.
			mMoveDistance += Math.abs(screenX - mPrevTouch.getX())
					+ Math.abs(screenY - mPrevTouch.getY());
			if (mHistory != null && 0 != mMoveDistance) {
                mHistory.push(CollageAction.createModifyAction(this));
            }
		}
		return time;
	}

	/**
	 * Drops the head of the queue, the modifier that update runs; once the queue is empty,
	 * updating stops.
	 */
	public void removeCurrentModifier() {
		if (mModifiers.size() > 0) {
			mModifiers.remove(0);
		}
		if (mModifiers.size() == 0) {
			mIsUpdating = false;
		}
	}

	/**
	 * Removes the given modifier wherever it sits; updating stops once none remain.
	 */
	public void removeModifier(CollageModifier modifier) {
		if (mModifiers.contains(modifier)) {
			mModifiers.remove(modifier);
		}
		if (mModifiers.size() == 0) {
			mIsUpdating = false;
		}
	}

	public void setAnimationScaleX(float animationScaleX) {
		mAnimationScaleX = animationScaleX;
	}

	public void setAnimationScaleY(float animationScaleY) {
		mAnimationScaleY = animationScaleY;
	}

	/**
	 * Moving the pivot shifts the on-screen placement, since (mX, mY) marks where the scaled pivot
	 * lands.
	 */
	public void setCenterPos(float x, float y) {
		mCenterX = x;
		mCenterY = y;
		updateRegion();
	}

	public void setCenterX(float w) {
		mCenterX = w;
		updateRegion();
	}

	public void setCenterY(float h) {
		mCenterY = h;
		updateRegion();
	}

	public void setClickable(boolean clickable) {
		mIsClickable = clickable;
	}

	/**
	 * true:回転を無効, false:移動・拡縮・回転
	 * @param value
	 */
	public void setDisableRotation(boolean value) {
        mDisableRotation = value;
    }

	public void setDraft(boolean isDraft) {
        mIsDraft = isDraft;
    }

	public void setEnable(boolean isEnabled) {
		mEnable = isEnabled;
	}

	/**
	 * true:左右反転可能, false:左右反転不可
	 * @param value
	 */
	public void setEnableFlip(boolean value) {
		mEnableFlip = value;
	}

	public void setEnableHorizontal(boolean isEnabled) {
		mEnableHorizontal = isEnabled;
	}

	public void setEnableScaleXY(boolean value) {
		mEnableScaleXY = value;
	}

	/**
	 * Also recentres the pivot vertically, unlike setSize, which leaves the pivot where it is.
	 */
	public void setHeight(float h) {
		mHeight = h;
		mCenterY = 0.5f * mHeight;
		updateRegion();
	}

    public void setHistory(CollageActionHistory history) {
        mHistory = history;
    }

	public void setId(long id) {
		mId = id;
	}

	public void setIsFlip(boolean isFlip) {
        mIsFlip = isFlip;
    }

	public void setIsFlipAndSendGAEvent(boolean isFlip) {
		mIsFlip = isFlip;
	}

	public void setPos(float x, float y) {
		mX = x;
		mY = y;
		updateRegion();
	}

	public void setRotation(float rotation) {
		mRotation = rotation;
		updateRegion();
	}

	public void setRotationAndSendGAEvent(float rotation) {
		setRotation(rotation);
	}

	public void setScale(float scaleX, float scaleY) {
		mScaleX = scaleX;
		mScaleY = scaleY;
		updateRegion();
	}

	public void setScaleX(float scaleX) {
		mScaleX = scaleX;
		updateRegion();
	}

	public void setScaleY(float scaleY) {
		mScaleY = scaleY;
		updateRegion();
	}

	public void setSelectable(boolean selectable) {
		mIsSelectable = selectable;
	}

	/**
	 * Deselecting clears all press flags, so a held button cannot block drags after the object is
	 * selected again.
	 */
	public void setSelected(boolean isSelected) {
		mIsSelected = isSelected;
		if (!isSelected) {
			mIsRotScaleButtonPress = false;
			mIsDeleteButtonPress = false;
			mIsFlipButtonPress = false;
			mIsHorizontalButtonPress = false;
			mIsScaleXButtonPress = false;
			mIsScaleYButtonPress = false;
		}
	}

	public void setSize(float width, float height) {
		mWidth = width;
		mHeight = height;
		updateRegion();
	}

	/**
	 * シーケンスが更新されるか.
	 *
	 * @param b シーケンス更新が有効.
	 */
	public void setUpdateing(boolean b) {
		mIsUpdating = b;
	}

	/**
	 * Also recentres the pivot horizontally, unlike setSize.
	 */
	public void setWidth(float width) {
		mWidth = width;
		mCenterX = 0.5f * mWidth;
		updateRegion();
	}

	public void setX(float x) {
		mX = x;
		updateRegion();
	}

	public void setY(float y) {
		mY = y;
		updateRegion();
	}

	public void setZIndex(int z) {
        mZIndex = z;
    }

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("id=")
				.append(mId)
				.append(" draft=")
				.append(mIsDraft)
				.append(" zi=")
				.append(mZIndex)
				.append(" x=")
				.append(mX)
				.append(" y=")
				.append(mY)
				.append(" w=")
				.append(mWidth)
				.append(" h=")
				.append(mHeight)
				.append(" sx=")
				.append(mScaleX)
				.append(" sy=")
				.append(mScaleY)
				.append(" rot=")
				.append(mRotation)
				.append(" cx=")
				.append(mCenterX)
				.append(" cy=")
				.append(mCenterY)
				.append(" update=")
				.append(mIsUpdating)
				.append(" selectable=")
				.append(mIsSelectable)
				.append(" selected=")
				.append(mIsSelected);
		return buf.toString();
	}

	/**
	 * シーケンスの更新.
	 *
	 * @param time
	 */
	public void update(long time) {
		// Runs only the first queued modifier on each tick; when the queue is empty, the flag
		// turns off.
		if (mIsUpdating) {
			if (mModifiers.size() == 0) {
				mIsUpdating = false;
			} else {
				mModifiers.get(0).update(this, time);
			}
		}
	}

	/**
	 * タッチ検知用の領域設定
	 */
	protected void updateRegion() {
		// Rotation is wrapped first, so the transforms below and the stored value use [0, 360).
		mRotation = clampDegree(mRotation);

		float ox = getOffsetX();
		float rw = ox + mWidth;
		float oy = getOffsetY();
		float bh = oy + mHeight;

		// Each point is scaled, shifted by minus this scaled pivot, rotated and then moved to (mX,
		// mY). A 100 x 50 image at scale 2 with pivot (50, 25), placed at (300, 200) with no
		// rotation, has corners (200, 150) and (400, 250).
		float cx = mCenterX * mScaleX;
		float cy = mCenterY * mScaleY;

		mImagePoints.get(0).setPos(ox           , oy);
		mImagePoints.get(1).setPos(rw, oy);
		mImagePoints.get(2).setPos(rw, bh);
		mImagePoints.get(3).setPos(ox           , bh);
		mImagePoints.scale(mScaleX, mScaleY);
		mImagePoints.translate(-cx, -cy);
		mImagePoints.rotate(mRotation);
		mImagePoints.translate(mX, mY);

		mBoundsPath.reset();

		mBoundsPath.moveTo(ox, oy);
		mBoundsPath.lineTo(rw, oy);
		mBoundsPath.lineTo(rw, bh);
		mBoundsPath.lineTo(ox, bh);
		mBoundsPath.close();


		// Same chain as the corner points, built from pre and post calls: the scale applies first,
		// then the pivot shift, the rotation and the move.
		Matrix matrix = new Matrix();
		matrix.preTranslate(-cx, -cy);
		matrix.preScale(mScaleX, mScaleY);
		matrix.postRotate(mRotation);
		matrix.postTranslate(mX, mY);
		mBoundsPath.transform(matrix);

		RectF rect = new RectF();
		mBoundsPath.computeBounds(rect, true);

		mRegion.setEmpty();
		// The clip is the path's bounding box truncated to ints, so the region covers the rotated
		// quad itself rather than its box.
		mRegion.setPath(mBoundsPath, new Region((int)rect.left,
				(int)rect.top, (int)rect.right, (int)rect.bottom));


		/************ del / resize ボタン領域の更新 ************/
		float jx = getSelectPathBoundsOffset() / mScaleX;
		// Dividing by the scale keeps the button gap at the offset in screen pixels: with offset 2
		// and scale 2, jx is 1 local unit, and in the example above the delete button lands at
		// (198, 148).
		float jy = getSelectPathBoundsOffset() / mScaleY;

		// Delete sits off the top-left corner, flip off the top-right, rotate/scale off the
		// bottom-right and horizontal off the bottom-left; the X and Y scale buttons sit at the
		// middles of the right and bottom edges.
		mDeleteBtnPos.setPos(ox - jx, oy - jy);
		mDeleteBtnPos.scale(mScaleX, mScaleY);
		mDeleteBtnPos.translate(-(cx), -(cy));
		mDeleteBtnPos.rotate(mRotation);
		mDeleteBtnPos.translate(mX, mY);

		mRotScaleBtnPos.setPos(rw + jx, bh + jy);
		mRotScaleBtnPos.scale(mScaleX, mScaleY);
		mRotScaleBtnPos.translate(-(cx), -(cy));
		mRotScaleBtnPos.rotate(mRotation);
		mRotScaleBtnPos.translate(mX, mY);

		// flip
		mFlipBtnPos.setPos(rw+jx, oy-jy);
		mFlipBtnPos.scale(mScaleX, mScaleY);
		mFlipBtnPos.translate(-cx, -cy);
		mFlipBtnPos.rotate(mRotation);
		mFlipBtnPos.translate(mX, mY);

		// horizontal
		mHorizontalBtnPos.setPos(ox-jx, bh+jy);
		mHorizontalBtnPos.scale(mScaleX, mScaleY);
		mHorizontalBtnPos.translate(-cx, -cy);
		mHorizontalBtnPos.rotate(mRotation);
		mHorizontalBtnPos.translate(mX, mY);

		// X - Scale button
		mScaleXBtnPos.setPos(rw + jx, oy + (bh - oy) * 0.5f);
		mScaleXBtnPos.scale(mScaleX, mScaleY);
		mScaleXBtnPos.translate(-cx, -cy);
		mScaleXBtnPos.rotate(mRotation);
		mScaleXBtnPos.translate(mX, mY);

		// Y - Scale button
		mScaleYBtnPos.setPos(ox + (rw - ox) * 0.5f, bh + jy);
		mScaleYBtnPos.scale(mScaleX, mScaleY);
		mScaleYBtnPos.translate(-cx, -cy);
		mScaleYBtnPos.rotate(mRotation);
		mScaleYBtnPos.translate(mX, mY);

		// The selection outline joins the four corner buttons, so it runs the offset outside the
		// image.
		mSelectRectPath.reset();
		mSelectRectPath.moveTo(mDeleteBtnPos.getX(), mDeleteBtnPos.getY());
        mSelectRectPath.lineTo(mFlipBtnPos.getX(), mFlipBtnPos.getY());
        mSelectRectPath.lineTo(mRotScaleBtnPos.getX(), mRotScaleBtnPos.getY());
        mSelectRectPath.lineTo(mHorizontalBtnPos.getX(), mHorizontalBtnPos.getY());
        mSelectRectPath.close();
	}

	/**
	 * CollageObjectの情報.
	 *
	 */
	public static class Positions {

		/**
		 * Starting finger distance of a pinch; it has no getter and only the outer class reads it.
		 */
		private float mPrevDistance;
		private float mX;
		private float mY;
		private float mScaleX;
		private float mScaleY;
		private float mRotate;
		private boolean mIsFlip;

		/**
		 * Only CollageObject creates and writes these snapshots; other code reads them through the
		 * getters.
		 */
		private Positions() {
		}

		public float getRotation() {
			return mRotate;
		}

		public float getScaleX() {
			return mScaleX;
		}

		public float getScaleY() {
			return mScaleY;
		}

		public float getX() {
			return mX;
		}

		public float getY() {
			return mY;
		}

		public boolean isFlip() {
			return mIsFlip;
		}
	}
}
