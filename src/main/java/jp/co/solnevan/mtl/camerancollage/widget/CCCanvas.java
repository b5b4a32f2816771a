/*
 * Draws a collage from a CollageObjectManager in a fixed logical space (640 by 960 by default),
 * scaled to the view's width and centred vertically, and turns touches and gestures into calls on
 * the collage objects. onTouchEvent passes every event to a GestureHandler, which reports taps,
 * long presses and double taps back here, and to a PointerTracker that keeps finger positions in
 * canvas coordinates. The down, move and up handlers hit-test the selected object's control
 * buttons first, then the topmost enabled object, and report results through CanvasCallback. Three
 * runnables (object update, delete-point animation, rotation) post themselves on the view's queue
 * and share the busy flag, which blocks touch handling while they run. Touch and gesture handling
 * expect setCollageData to have been called first; only onDraw checks for a missing collage.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.collage.BgObject;
import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;
import jp.co.solnevan.mtl.camerancollage.collage.LayoutInfo;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.TemplateBgObject;
import jp.co.solnevan.mtl.camerancollage.collage.TemplateObject;
import jp.co.solnevan.mtl.camerancollage.state.CollageObjectManager;
import jp.co.solnevan.mtl.camerancollage.widget.gesture.GestureHandler;

public class CCCanvas extends CCView implements GestureHandler.GestureListener {
	static final String TAG = CCCanvas.class.getSimpleName();

	private CollageObjectManager collageData;

	private Bitmap trashBitmap;
	private Bitmap scaleBitmap;
	private Bitmap flipBitmap;
	private Bitmap horizontalBitmap;
	private Bitmap deleteAnimBitmap;

	private Paint tintPaint;

	/**
	 * True only while PointsRunnable is playing; onDraw draws the delete sprites only while it is
	 * set.
	 */
	private boolean pointsAnimating;
	private PointsRunnable pointsAnimator = new PointsRunnable();
	private RectF tmpRect = new RectF();

	/**
	 * Set while any of the three runnables is running and cleared by whichever one finishes. While
	 * it is set, touch-down, touch-move, gestures and the other animations' start methods return
	 * early.
	 */
	private boolean busy;

	/**
	 * Set by startPendingCallback and cleared when the listener fires, either at once for an empty
	 * collage or after the points animation ends.
	 */
	private boolean hasPendingCallback;
	private OnCompleteListener pendingCallback;

	private CanvasCallback callback;

	private Paint letterboxPaint = new Paint();
	private Rect topLetterbox = new Rect();
	private Rect bottomLetterbox = new Rect();

	private Paint outlinePaint = new Paint();
	private Path outlinePath = new Path();

	private UpdateRunnable updater = new UpdateRunnable();

	/**
	 * Logical canvas size in collage units; objects, pointers and letterbox rectangles all use
	 * these coordinates, not view pixels.
	 */
	private int canvasWidth = 640;
	private int canvasHeight = 960;

	private RotationRunnable rotator = new RotationRunnable();
	private boolean rotating = false;

	private GestureHandler touchHelper;

	/**
	 * One finger on the screen, with its position already in canvas coordinates.
	 */
	private static class PointerState {
		public int pointerId;
		public float x;
		public float y;
		public long eventTime;

		/**
		 * The object this finger grabbed on touch-down, or null if it grabbed nothing;
		 * getPressedPointer treats a non-null target as the finger driving the current drag.
		 */
		public CollageObject target;

		public PointerState(int pointerId, float x, float y, long eventTime) {
			this.pointerId = pointerId;
			this.x = x;
			this.y = y;
			this.eventTime = eventTime;

			this.target = null;
		}

		@Override
		public String toString() {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("id:" + pointerId + ", ");
			strBuilder.append("x:" + x + ", ");
			strBuilder.append("y:" + y + ", ");
			strBuilder.append("obj:" + (target == null ? "null" : target.getId()));
			return strBuilder.toString();
		}
	}

	/**
	 * Keeps active fingers in the order they went down and maps raw event positions into canvas
	 * space using the same scale and offset as onDraw.
	 */
	private static class PointerTracker {
		private LinkedList<PointerState> pointers;
		private float scale = 1;
		private float offsetY = 0;

		public PointerTracker() {
			pointers = new LinkedList<PointerState>();
		}

		public int getPointerCount() {
			return pointers.size();
		}

		/**
		 * Matches by pointer id first. If no entry has that id, it falls back to the action index
		 * when it is in range, and otherwise to the last entry. It returns null only when the list
		 * is empty or the action index is negative.
		 */
		public PointerState removePointer(MotionEvent event) {
			PointerState removed = null;

			if (pointers.size() > 0) {
				int index = event.getActionIndex();
				if (index >= 0) {
					int id = MotionEventCompat.getPointerId(event, index);

					for (PointerState next : pointers) {
						if (next.pointerId == id) {
							removed = next;
							break;
						}
					}

					if (removed != null) {
						pointers.remove(removed);
					} else if (index < pointers.size()) {
						removed = pointers.remove(index);
					} else {
						removed = pointers.removeLast();
					}
				}
			}

			return removed;
		}

		public void setScaleAndOffset(float canvasScale, float canvasOffsetY) {
			this.scale = canvasScale;
			this.offsetY = canvasOffsetY;
		}

		/**
		 * Returns the live list, so callers see and change the tracker's own PointerState objects.
		 */
		public LinkedList<PointerState> getPointers() {
			return pointers;
		}

		public void addPointer(MotionEvent event) {
			int index = event.getActionIndex();
			if (index >= 0) {
				int id = MotionEventCompat.getPointerId(event, index);
				float x = MotionEventCompat.getX(event, index) / scale;
				// Inverts onDraw's scale then translate. For example, with scale 1.6875 and offset
				// 88.89, a raw y of 150 maps to 150 / 1.6875 - 88.89 = 0, the top edge of the
				// canvas.
				float y = MotionEventCompat.getY(event, index) / scale - offsetY;
				long eventTime = event.getEventTime();

				PointerState newState = new PointerState(id, x, y, eventTime);
				pointers.offer(newState);
			}
		}

		/**
		 * Returns the earliest-added finger that holds a target, so with several grabbing fingers
		 * the first one to go down leads the drag.
		 */
		public PointerState getPressedPointer() {
			for (PointerState next : pointers) {
				if (next.target != null) {
					return next;
				}
			}
			return null;
		}

		/**
		 * Ids not found in the list are skipped, so a move event never adds fingers; every updated
		 * entry gets the same event time.
		 */
		public void updatePointers(MotionEvent event) {
			int pointerCount = event.getPointerCount();
			long eventTime = event.getEventTime();

			for (int i = 0; i < pointerCount; i++) {
				int id = MotionEventCompat.getPointerId(event, i);
				float x = MotionEventCompat.getX(event, i) / scale;
				float y = MotionEventCompat.getY(event, i) / scale - offsetY;

				for (PointerState next : pointers) {
					if (next.pointerId == id) {
						next.x = x;
						next.y = y;
						next.eventTime = eventTime;
						break;
					}
				}
			}
		}

		public void clearPointers() {
			pointers.clear();
		}

		@Override
		public String toString() {
			StringBuilder strBuilder = new StringBuilder();
			int size = pointers.size();

			strBuilder.append("size:" + size + " ");

			PointerState next;

			for (int i = 0; i < size; i++) {
				next = pointers.get(i);
				strBuilder.append("[index:" + i + " ");
				strBuilder.append(next.toString() + "]");
			}

			return strBuilder.toString();
		}
	}

	private PointerTracker pointers;

	public CCCanvas(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CCCanvas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Button and delete animation bitmaps
		loadButtonBitmaps();

		// Tint paint for pressed buttons
		tintPaint = new Paint();
		int pressColor = getResources().getColor(R.color.press_tint_color);
		ColorFilter colFilter = new PorterDuffColorFilter(pressColor, PorterDuff.Mode.SRC_ATOP);
		tintPaint.setColorFilter(colFilter);

		// Initialize paint for letterbox
		letterboxPaint.setColor(Color.GRAY);
		letterboxPaint.setAlpha(128);

		// Initialize stroke utility for border of Canvas
		outlinePaint = new Paint();
		outlinePaint.setColor(0xFFFFB7B9);
		outlinePaint.setStyle(Style.STROKE);
		outlinePaint.setStrokeWidth(5f);
		outlinePaint.setPathEffect(new DashPathEffect(new float[] {
				15, 15
		}, 0));
		outlinePath = new Path();

		this.touchHelper = new GestureHandler(context, this);

		this.pointers = new PointerTracker();

		// Field initializers run after the superclass constructor and before this body, so
		// canvasScale and canvasOffsetY already hold their values here even though they are
		// declared below.
		this.pointers.setScaleAndOffset(this.canvasScale, this.canvasOffsetY);
	}

	/**
	 * Fits the logical width to the view width. For example, if scale times targetWidth is 1080,
	 * then 1080 / 640 = 1.6875.
	 */
	private float canvasScale =
			scale * targetWidth / canvasWidth;

	/**
	 * Half of the spare logical height, used to centre the canvas vertically. For example, with a
	 * view height of 1920 and a scale of 1.6875, the visible height is 1137.78, so (1137.78 - 960)
	 * / 2 = 88.89 units above and below. The value is negative when the view is shorter than the
	 * canvas.
	 */
	private float canvasOffsetY =
			((targetHeight * scale / canvasScale) - canvasHeight) * 0.5f;

	public boolean isSquare() {
		return (canvasWidth == canvasHeight);
	}

	public boolean hasPressedPointer() {
		return (pointers.getPressedPointer() != null);
	}

	public int getCanvasHeight() {
		return canvasHeight;
	}

	public float getCanvasOffsetY() {
		return canvasOffsetY;
	}

	public float getCanvasScale() {
		return canvasScale;
	}

	public int getCanvasWidth() {
		return canvasWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (collageData == null) {
			return;
		}

		// Everything up to restore is drawn in canvas units; the tracker divides and subtracts by
		// the same scale and offset so that touches line up with drawing.
		canvas.save();
		canvas.scale(canvasScale, canvasScale);
		canvas.translate(0, canvasOffsetY);

		boolean firstPhotoFound = false;

		BgObject background = collageData.getBackground();
		if (background != null) {
			background.draw(canvas);
		}

		// Draw layout rect
		LayoutInfo layoutInfo = collageData.getLayoutInfo();
		if (layoutInfo != null) {
			layoutInfo.draw(canvas);
		}

		// List order is paint order, so later objects are drawn on top; findObjectAt walks the
		// list backwards to match this.
		final List<CollageObject> objects = collageData.getObjects();

		for (CollageObject next : objects) {
			if (firstPhotoObject != null && next instanceof PhotoObject && next.equals(firstPhotoObject)) {
				firstPhotoFound = true;
			}

			if (next instanceof BgObject) {
				continue;
			}

			if (!next.isEnable()) {
				continue;
			}

			next.draw(canvas);
		}

		// Controls are drawn in a second pass so that the handles of a selected object stay above
		// every object drawn in the first pass.
		for (CollageObject next : objects) {
			if (!next.isEnable()) {
				continue;
			} else if (!next.isSelected()) {
				continue;
			}

			// Passing null for a button bitmap hides that button. While the object moves, every
			// button is hidden; while its scale handle is held, only the scale button stays
			// visible. The tint paint marks the button being pressed.
			boolean isUpdating = next.isMoving();

			next.drawController(
					canvas,
					(next.isScaleButtonPress() || isUpdating) ? null : trashBitmap,
					next.isDeleteButtonPress() ? tintPaint : null,
					isUpdating ? null : scaleBitmap,
					next.isScaleButtonPress() ? tintPaint : null,
					(next.isScaleButtonPress() || isUpdating) ? null : flipBitmap,
					next.isFlipButtonPress() ? tintPaint : null,
					(next.isScaleButtonPress() || isUpdating) ? null : horizontalBitmap,
					next.isHorizontalButtonPress() ? tintPaint : null,
					null,
					null,
					null,
					null);
		}

		// Each queued point gets the current 101-pixel sprite row, drawn into a 100 by 100 square
		// centred on the point.
		if (pointsAnimating) {
			for (PointF next : pointsAnimator.points) {
				tmpRect.set(
						next.x - 50,
						next.y - 50,
						next.x + 50,
						next.y + 50);
				canvas.drawBitmap(
						deleteAnimBitmap,
						pointsAnimator.bounds,
						tmpRect,
						null);
			}
		}

		// The letterbox bands lie outside the 0 to canvasHeight range and are drawn only when the
		// view has spare height around the canvas.
		if (canvasOffsetY > 0) {
			canvas.drawRect(topLetterbox, letterboxPaint);
			canvas.drawRect(bottomLetterbox, letterboxPaint);
			canvas.drawPath(outlinePath, outlinePaint);
		}

		canvas.restore();

		// The callback runs after restore, and the field is cleared so the notification is sent
		// once per setFirstPhotoObject call.
		if (firstPhotoFound) {
			callback.onFirstPhotoDrawn(firstPhotoObject);
			firstPhotoObject = null;
		}
	}

	/**
	 * Only bitmaps that BitmapUtils reports as invalid are reloaded. The four button images are
	 * resized to 70 by 70 and the source bitmap is handed to recycleReplaced together with the
	 * resized copy. The delete sprite sheet is kept at its loaded size.
	 */
	private void loadButtonBitmaps() {
		if (BitmapUtils.isInvalid(trashBitmap)) {
			Bitmap bmp = BitmapUtils.loadResourceBitmap(R.drawable.btn_trash, null);

			if (bmp != null) {
				Bitmap resized = BitmapUtils.resizeBitmap(bmp, 70, 70, null);
				BitmapUtils.recycleReplaced(bmp, resized);
				bmp = resized;
			}

			trashBitmap = bmp;
		}

		if (BitmapUtils.isInvalid(scaleBitmap)) {
			Bitmap bmp = BitmapUtils.loadResourceBitmap(R.drawable.btn_scale, null);

			if (bmp != null) {
				Bitmap resized = BitmapUtils.resizeBitmap(bmp, 70, 70, null);
				BitmapUtils.recycleReplaced(bmp, resized);
				bmp = resized;
			}

			scaleBitmap = bmp;
		}

		if (BitmapUtils.isInvalid(flipBitmap)) {
			Bitmap bmp = BitmapUtils.loadResourceBitmap(R.drawable.btn_flip, null);

			if (bmp != null) {
				Bitmap resized = BitmapUtils.resizeBitmap(bmp, 70, 70, null);
				BitmapUtils.recycleReplaced(bmp, resized);
				bmp = resized;
			}

			flipBitmap = bmp;
		}

		if (BitmapUtils.isInvalid(horizontalBitmap)) {
			Bitmap bmp = BitmapUtils.loadResourceBitmap(R.drawable.btn_horizontal, null);

			if (bmp != null) {
				Bitmap resized = BitmapUtils.resizeBitmap(bmp, 70, 70, null);
				BitmapUtils.recycleReplaced(bmp, resized);
				bmp = resized;
			}

			horizontalBitmap = bmp;
		}

		if (BitmapUtils.isInvalid(deleteAnimBitmap)) {
			deleteAnimBitmap = BitmapUtils.loadResourceBitmap(R.drawable.ic_delete_animation, null);
		}
	}

	/**
	 * Only rebuilds the shapes when there is spare height; otherwise the old rectangles stay but
	 * onDraw does not draw them.
	 */
	private void updateLetterbox() {
		if (canvasOffsetY > 0) {
			topLetterbox.left = 0;
			// In canvas units the top band spans from -offset to 0 and the bottom band from
			// canvasHeight to canvasHeight + offset, so both fill the space onDraw's translate
			// leaves. The offset is truncated to an int.
			topLetterbox.top = (int) -canvasOffsetY;
			topLetterbox.right = canvasWidth;
			topLetterbox.bottom = 0;

			bottomLetterbox.left = 0;
			bottomLetterbox.top = canvasHeight;
			bottomLetterbox.right = topLetterbox.right;
			bottomLetterbox.bottom = bottomLetterbox.top + (int) canvasOffsetY;

			// reset places the path start at the origin, so the dashed outline runs (0,0), right
			// edge, bottom edge, back along the left, framing the canvas area; width - 1 keeps the
			// right stroke inside.
			outlinePath.reset();
			outlinePath.lineTo(topLetterbox.left, topLetterbox.bottom);
			outlinePath.lineTo(topLetterbox.right - 1, topLetterbox.bottom);
			outlinePath.lineTo(bottomLetterbox.right - 1, bottomLetterbox.top);
			outlinePath.lineTo(bottomLetterbox.left, bottomLetterbox.top);
			outlinePath.close();
		}
	}

	public void startUpdate() {
		updater.startAnimation();
	}

	/**
	 * If an animation is already running, the point joins the current list and is drawn by that
	 * run. If the canvas is busy for another reason, the point waits in the list until the next
	 * run starts.
	 */
	public void addTouchPoint(float x, float y) {
		pointsAnimator.points.add(new PointF(x, y));
		pointsAnimator.startPointsAnimation();
	}

	/**
	 * Recomputes the same scale and offset as the field initializers, pushes them to the tracker
	 * so touches stay aligned, and rebuilds the letterbox.
	 */
	public void setCanvasSize(int width, int height) {
		canvasWidth = width;
		canvasHeight = height;

		canvasScale =
				scale * targetWidth / canvasWidth;

		canvasOffsetY =
				((targetHeight * scale / canvasScale) - canvasHeight) * 0.5f;

		pointers.setScaleAndOffset(canvasScale, canvasOffsetY);

		updateLetterbox();
	}

	/**
	 * The gesture handler sees each event before the pointer bookkeeping below. Returning true
	 * keeps the whole event stream coming to this view, and every event requests a redraw.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchHelper != null) {
			touchHelper.handleTouch(event);
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			pointers.addPointer(event);
			handleTouchDown(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			handleTouchUp(pointers.removePointer(event));
			break;
		case MotionEvent.ACTION_CANCEL:
			// The grabbing finger is read before the list is cleared, so handleTouchUp sees no
			// remaining pointers and treats the cancel as everything going up on that finger.
			PointerState lastPoint = pointers.getPressedPointer();
			pointers.clearPointers();
			handleTouchUp(lastPoint);
			break;
		case MotionEvent.ACTION_MOVE:
			pointers.updatePointers(event);
			handleTouchMove();
			break;
		}

		invalidate();

		return true;
	}

	private void handleTouchUp(PointerState upPointer) {
		// Read after the finger was removed, so it is true when this was the last finger.
		boolean allUp = (pointers.getPointerCount() <= 0);

		float x = (upPointer == null) ? 0 : upPointer.x;
		float y = (upPointer == null) ? 0 : upPointer.y;
		long eventTime = (upPointer == null) ? 0 : upPointer.eventTime;

		CollageObject selObj = collageData.getSelectedObject();

		CollageObject targetObj = null;
		if (upPointer != null && upPointer.target != null) {
			targetObj = upPointer.target;
		}
		// When the last finger lifts without a grabbed object, the selected object still receives
		// the up event so it can finish any press state.
		if (allUp && targetObj == null) {
			targetObj = selObj;
		}

		if (targetObj != null) {
			if (targetObj.isDeleteButtonPress()) {
				targetObj.onDeleteTouchUp(x, y, eventTime);
				if (targetObj.containDel(x, y)) {
					// A true return means the deletion was accepted; the finger's grab is then
					// cleared.
					if (callback != null && callback.onObjectDelete(targetObj)) {
						upPointer.target = null;
					}
				}
			} else if (targetObj.isFlipButtonPress()) {
				targetObj.onFlipTouchUp(x, y, eventTime);
				if (targetObj.containFlip(x, y)) {
					final boolean isFlip = !targetObj.isFlip();
					targetObj.setIsFlipAndSendGAEvent(isFlip);
				}
			} else if (targetObj.isHorizontalButtonPress()) {
				targetObj.onHorizontalTouchUp(x, y, eventTime);
				if (targetObj.containHorizontal(x, y)) {
					final float currentRotation = targetObj.getRotation();
					// Step a right angle forward, or snap an in-between angle to the nearest right angle
					final float targetRotation = currentRotation == 0f ? 90f
							: currentRotation == 90f ? 180f : currentRotation == 180f ? 270f
									: currentRotation == 270f ? 360f : currentRotation < 45f ? 0f
									: currentRotation >= 315f ? 360f : currentRotation >= 45f && currentRotation < 135f ? 90f
									: currentRotation >= 135f && currentRotation < 225f ? 180f : 270f;
					// The rotating flag makes onSingleTap ignore a tap on the selected object
					// while it is set; the next touch-down clears it. The rotator then turns the
					// object in 5 degree steps. For example, 270 goes to 360 in 18 steps and is
					// stored as 0, and 30 snaps back to 0 in 6 steps.
					rotating = true;
					rotator.startRotation(targetObj, targetRotation);
				}
			} else if (targetObj.isScaleButtonPress()) {
				targetObj.onScaleTouchUp(x, y, eventTime);
			} else {
				targetObj.onTouchUp(x, y, eventTime);
			}
		}

		// Reports the object that was selected before this up was handled, not the finger's
		// target.
		if (callback != null) {
			callback.onObjectTouchUp(selObj);
		}

		// Remaining fingers are hit-tested again without deselecting, so another finger can take
		// over the object.
		if (pointers.getPointerCount() > 0) {
			handleTouchDown(false);
		}
	}

	/**
	 * log is true only for a real down event; re-runs from up and move pass false so an empty hit
	 * does not clear the selection.
	 */
	private void handleTouchDown(boolean log) {
		if (busy) {
			return;
		}

		rotating = false;

		PointerState downPointer = pointers.getPressedPointer();

		// With no grabbing finger yet, every finger is tested against the selected object's
		// delete, scale, flip and horizontal buttons and then its body, in that order. The first
		// match grabs and the method returns.
		if (downPointer == null || downPointer.target == null) {
			CollageObject selObj = collageData.getSelectedObject();

			search: {
				if (selObj == null) {
					break search;
				}

				for (PointerState next : pointers.getPointers()) {
					if (selObj.containDel(next.x, next.y)) {
						selObj.onDeleteTouchDown(next.x, next.y, next.eventTime);
						next.target = selObj;

						if (this.callback != null) {
							this.callback.onObjectTouchDown(next.target);
						}
						return;
					}

					if (selObj.containScale(next.x, next.y)) {
						selObj.onScaleTouchDown(next.x, next.y, next.eventTime);
						next.target = selObj;

						if (this.callback != null) {
							this.callback.onObjectTouchDown(next.target);
						}
						return;
					}

					if (selObj.containFlip(next.x, next.y)) {
						selObj.onFlipTouchDown(next.x, next.y, next.eventTime);
						next.target = selObj;

						if (this.callback != null) {
							this.callback.onObjectTouchDown(next.target);
						}
						return;
					}

					if (selObj.containHorizontal(next.x, next.y)) {
						selObj.onHorizontalTouchDown(next.x, next.y, next.eventTime);
						next.target = selObj;

						if (this.callback != null) {
							this.callback.onObjectTouchDown(next.target);
						}
						return;
					}

					if (selObj.contain(next.x, next.y)) {
						selObj.onTouchDown(next.x, next.y, next.eventTime);
						next.target = selObj;

						if (this.callback != null) {
							this.callback.onObjectTouchDown(next.target);
						}
						return;
					}
				}
			}

			// Falls back to the topmost enabled object under any finger, ignoring backgrounds,
			// templates and template backgrounds (flags 0x07).
			for (PointerState next : pointers.getPointers()) {
				selObj = findObjectAt(next.x, next.y, 0x07);

				if (selObj != null) {
					selObj.onTouchDown(next.x, next.y, next.eventTime);
					next.target = selObj;

					if (this.callback != null) {
						this.callback.onObjectTouchDown(next.target);
					}
					return;
				}
			}

			// A real touch-down on empty space clears the selection, and the callback is then told
			// about a null object.
			if (log) {
				collageData.deselectAll();
			}

			if (this.callback != null) {
				this.callback.onObjectTouchDown(null);
			}
		} else {
			// A finger already holds an object, so a newly added finger only resets the two-finger
			// baseline instead of grabbing something else.
			downPointer.target.onTouchMoveMultiReset();

			if (this.callback != null) {
				this.callback.onObjectTouchDown(downPointer.target);
			}
		}
	}

	private void handleTouchMove() {
		if (busy) {
			return;
		}

		// Coordinates in the tracker are already updated by updatePointers before this runs.
		PointerState activePointer = pointers.getPressedPointer();

		if (activePointer != null && activePointer.target != null) {
			CollageObject draggedObj = activePointer.target;

			// Delete, flip and horizontal presses act on finger-up only, so moves are ignored
			// while they are held; the scale handle is the one button that tracks movement.
			if (draggedObj.isDeleteButtonPress()) {
				return;
			}

			if (draggedObj.isFlipButtonPress()) {
				return;
			}

			if (draggedObj.isHorizontalButtonPress()) {
				return;
			}

			if (draggedObj.isScaleButtonPress()) {
				draggedObj.onScaleTouchMove(
						activePointer.x, activePointer.y,
						activePointer.eventTime);
				return;
			}

			boolean done = false;

			// With two or more fingers, the object is moved using the grabbing finger and the
			// first other eligible finger; otherwise it is dragged with one finger.
			if (pointers.getPointerCount() >= 2) {
				LinkedList<PointerState> allPointers = pointers.getPointers();
				boolean isFirst = true;

				for (PointerState next : allPointers) {
					if (isFirst) {
						isFirst = false;
						// An untargeted first pointer is not used as the second touch point
						if (next.target == null) {
							continue;
						}
					}
					if (activePointer.equals(next)) {
						continue;
					}

					draggedObj.onTouchMoveMulti(
							activePointer.x, activePointer.y,
							next.x, next.y);
					done = true;
					break;
				}
			}

			if (!done) {
				draggedObj.onTouchMove(activePointer.x, activePointer.y);
			}
		} else {
			// A finger that went down on empty space can pick up an object once it slides onto
			// one, because each move re-runs hit-testing.
			handleTouchDown(false);
		}
	}

	/**
	 * While busy, the listener is neither stored nor called.
	 */
	public void startPendingCallback(OnCompleteListener listener) {
		if (busy) {
			return;
		}

		hasPendingCallback = true;
		pendingCallback = listener;

		int objCount = collageData.getObjectCount();
		// With no objects there is nothing to animate, so the listener fires at once.
		if (objCount == 0) {
			hasPendingCallback = false;
			if (pendingCallback != null) {
				pendingCallback.onComplete();
				pendingCallback = null;
			}
			return;
		}

		// A delete sprite is queued at each object's position, iterating from the topmost object
		// down, and then all objects are disposed. The listener runs when PointsRunnable reaches
		// its last frame.
		for (int i = objCount - 1; i >= 0; i--) {
			CollageObject next = collageData.getObjectAt(i);
			pointsAnimator.points.add(new PointF(next.getX(), next.getY()));
		}

		collageData.disposeAll();
		pointsAnimator.startPointsAnimation();
	}

	public boolean hasPendingCallback() {
		return hasPendingCallback;
	}

	/**
	 * Positions come from pointer 0 and are converted the same way as in PointerTracker. Taps on
	 * the selected object's buttons are ignored, and the selected object wins over objects drawn
	 * above it. Otherwise the topmost enabled object other than backgrounds and templates is used
	 * (flags 0x03, so template backgrounds stay tappable). The callback may receive null.
	 */
	@Override
	public void onSingleTap(MotionEvent ev) {
		if (busy) {
			return;
		}

		float x = MotionEventCompat.getX(ev, 0) / this.canvasScale;
		float y = MotionEventCompat.getY(ev, 0) / this.canvasScale - this.canvasOffsetY;

		CollageObject selObj = collageData.getSelectedObject();
		CollageObject targetObj = null;

		if (selObj != null) {
			// Swallows the tap that belongs to the horizontal button's rotation, clearing the flag
			// in the process.
			if (rotating) {
				rotating = false;
				return;
			}

			if (selObj.containDel(x, y)) {
				return;
			}

			if (selObj.containScale(x, y)) {
				return;
			}

			if (selObj.containFlip(x, y)) {
				return;
			}

			if (selObj.containHorizontal(x, y)) {
				return;
			}

			if (selObj.contain(x, y)) {
				targetObj = selObj;
			}
		}

		if (targetObj == null) {
			targetObj = findObjectAt(x, y, 0x03);
		}

		if (this.callback != null) {
			this.callback.onObjectTap(targetObj);
		}
	}

	/**
	 * Resolves the target exactly like onSingleTap, without the rotating check, and reports it as
	 * a long press; the callback may receive null.
	 */
	@Override
	public void onLongPressed(MotionEvent ev) {
		if (busy) {
			return;
		}

		float x = MotionEventCompat.getX(ev, 0) / this.canvasScale;
		float y = MotionEventCompat.getY(ev, 0) / this.canvasScale - this.canvasOffsetY;

		CollageObject selObj = collageData.getSelectedObject();
		CollageObject targetObj = null;

		if (selObj != null) {
			if (selObj.containDel(x, y)) {
				return;
			}

			if (selObj.containScale(x, y)) {
				return;
			}

			if (selObj.containFlip(x, y)) {
				return;
			}

			if (selObj.containHorizontal(x, y)) {
				return;
			}

			if (selObj.contain(x, y)) {
				targetObj = selObj;
			}
		}

		if (targetObj == null) {
			targetObj = findObjectAt(x, y, 0x03);
		}

		if (this.callback != null) {
			this.callback.onObjectLongPress(targetObj);
		}
	}

	/**
	 * Resolves the target exactly like onLongPressed and reports it as a double tap; the callback
	 * may receive null.
	 */
	@Override
	public void onDoubleTapped(MotionEvent ev) {
		if (busy) {
			return;
		}

		float x = MotionEventCompat.getX(ev, 0) / this.canvasScale;
		float y = MotionEventCompat.getY(ev, 0) / this.canvasScale - this.canvasOffsetY;

		CollageObject selObj = collageData.getSelectedObject();
		CollageObject targetObj = null;

		if (selObj != null) {
			if (selObj.containDel(x, y)) {
				return;
			}

			if (selObj.containScale(x, y)) {
				return;
			}

			if (selObj.containFlip(x, y)) {
				return;
			}

			if (selObj.containHorizontal(x, y)) {
				return;
			}

			if (selObj.contain(x, y)) {
				targetObj = selObj;
			}
		}

		if (targetObj == null) {
			targetObj = findObjectAt(x, y, 0x03);
		}

		if (callback != null) {
			callback.onObjectDoubleTap(targetObj);
		}
	}

	/**
	 * Bit 0x01 skips BgObject, 0x02 skips TemplateObject and 0x04 skips TemplateBgObject. For
	 * example, 0x03 skips the first two but still matches TemplateBgObject.
	 */
	private CollageObject findObjectAt(float x, float y, int flags) {
		boolean ignoreBg = ((flags & 0x01) == 0x01);
		boolean ignoreFrame = ((flags & 0x02) == 0x02);
		boolean ignoreAddButton = ((flags & 0x04) == 0x04);

		// Walks from the end of the list because later objects are painted on top, so the first
		// hit is the visible one.
		for (int i = collageData.getObjectCount() - 1; i >= 0; i--) {
			CollageObject next = collageData.getObjectAt(i);
			if (!next.isEnable()) {
				continue;
			}

			if (ignoreBg && (next instanceof BgObject)) {
				continue;
			} else if (ignoreFrame && (next instanceof TemplateObject)) {
				continue;
			} else if (ignoreAddButton && (next instanceof TemplateBgObject)) {
				continue;
			}

			boolean contain;

			// A photo placed in a layout is hit-tested against its layout region instead of its
			// own bounds.
			if (next instanceof PhotoObject && ((PhotoObject) next).isLayout()) {
				contain = ((PhotoObject) next).containLayout(x, y);
			} else {
				contain = next.contain(x, y);
			}

			if (contain) {
				return next;
			}
		}

		return null;
	}

	/**
	 * Any button bitmap that has become invalid is loaded again whenever the window regains focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			loadButtonBitmaps();
		}
	}

	/**
	 * Steps every updating object by 16 ms per pass, reposting every 16 ms until none is updating,
	 * then clears busy.
	 */
	private class UpdateRunnable implements Runnable {

		@Override
		public void run() {
			boolean isUpdating = false;
			// A copy: a finishing modifier may restack (sort) the live list, as a long press does.
			List<CollageObject> objects = new ArrayList<CollageObject>(collageData.getObjects());
			for (CollageObject next : objects) {
				if (next.isUpdating()) {
					next.update(16L);
					isUpdating = true;
				}
			}

			invalidate();

			if (isUpdating) {
				postDelayed(this, 16L);
			} else {
				busy = false;
			}
		}

		/**
		 * Does nothing while busy, so it will not start during a points or rotation animation.
		 */
		public void startAnimation() {
			if (!busy) {
				busy = true;
				post(this);
			}
		}

	}

	/**
	 * Plays the delete sprite sheet at every queued point: rows 0 through 4, each 101 pixels tall,
	 * shown for 100 ms each.
	 */
	private class PointsRunnable implements Runnable {

		public List<PointF> points;
		public Rect bounds;

		private int frame;

		public PointsRunnable() {
			points = new ArrayList<PointF>();
			bounds = new Rect();
		}

		@Override
		public void run() {
			frame++;
			// Moves the source rectangle down one row per frame; the row set on frame 5 is never
			// drawn because the animation ends in the same pass.
			bounds.top = 101 * frame;
			bounds.bottom = bounds.top + 101;

			invalidate();

			// At the end, the points are dropped, busy is released and any pending completion
			// listener fires once.
			if (frame >= 5) {
				pointsAnimating = false;
				busy = false;
				points.clear();

				if (hasPendingCallback && pendingCallback != null) {
					pendingCallback.onComplete();
					pendingCallback = null;
					hasPendingCallback = false;
				}
			} else {
				postDelayed(this, 100l);
			}
		}

		/**
		 * Returns early while busy, already animating or with no points, so queued points wait for
		 * a later start.
		 */
		public void startPointsAnimation() {
			if (busy || pointsAnimating || points.size() == 0) {
				return;
			}

			busy = true;
			pointsAnimating = true;

			frame = 0;
			bounds.set(0, 0, 101, 101);

			postDelayed(this, 100l);
		}

	}

	/**
	 * Turns the target object to a set angle in 5 degree steps, one step per posted message,
	 * holding busy for the whole turn.
	 */
	private class RotationRunnable implements Runnable {

		private CollageObject target;
		private float targetRotation;
		private float currentRotation;
		private float rotationStep;

		public void startRotation(CollageObject target, float targetRotation) {
			if (busy) {
				return;
			}

			busy = true;

			this.target = target;
			this.targetRotation = targetRotation;
			this.currentRotation = this.target.getRotation();

			// The direction follows the sign of the difference. For example, going from 30 to 0
			// uses -5 per step.
			if (this.currentRotation > targetRotation) {
				rotationStep = -5f;
			} else {
				rotationStep = 5f;
			}

			postDelayed(this, 0);
		}

		@Override
		public void run() {
			currentRotation += rotationStep;

			// The angle is clamped so the last step lands exactly on the target and the equality
			// test below ends the loop.
			if (rotationStep > 0f) {
				if (currentRotation > targetRotation) {
					currentRotation = targetRotation;
				}
			} else {
				if (currentRotation < targetRotation) {
					currentRotation = targetRotation;
				}
			}

			if (target != null) {
				if (currentRotation == targetRotation) {
					// Only the final angle goes through setRotationAndSendGAEvent; the
					// intermediate steps use setRotation. A full turn of 360 is stored as 0.
					target.setRotationAndSendGAEvent((currentRotation == 360f) ? 0f : currentRotation);
					busy = false;
					target = null;
				} else {
					target.setRotation((currentRotation == 360f) ? 0f : currentRotation);
					postDelayed(this, 0);
				}
				invalidate();
			}
		}

	}

	/**
	 * Photo whose first appearance in onDraw triggers onFirstPhotoDrawn; it is matched with equals
	 * against the drawn objects.
	 */
	private PhotoObject firstPhotoObject;

	public void setFirstPhotoObject(PhotoObject object) {
		firstPhotoObject = object;
	}

	public void setCallback(CanvasCallback callback) {
		this.callback = callback;
	}

	/**
	 * Registers a listener so any change in the manager triggers a redraw.
	 */
	public void setCollageData(CollageObjectManager newCollage) {
		collageData = newCollage;
		collageData.setListener(new CollageObjectManager.ChangeListener() {

			@Override
			public void onChanged() {
				invalidate();
			}
		});
	}

	public interface OnCompleteListener {
		public void onComplete();
	}

	/**
	 * Receives the results of touch handling; the object argument is null when a touch or gesture
	 * hit nothing.
	 */
	public interface CanvasCallback {
		public void onObjectTouchDown(CollageObject object);

		public void onObjectTouchUp(CollageObject object);

		public void onObjectTap(CollageObject object);

		public void onObjectLongPress(CollageObject object);

		public void onObjectDoubleTap(CollageObject object);

		/**
		 * Return true to accept the deletion, which releases the finger's grab on the object.
		 */
		public boolean onObjectDelete(CollageObject object);

		public void onFirstPhotoDrawn(CollageObject object);
	}

}
