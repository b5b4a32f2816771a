/*
 * Shows a photo in a logical canvas 640 units wide, with a height that follows the display's
 * aspect ratio, shifted down 160 units. The user can trace a trim outline or adjust a trim object
 * with three scale buttons. In trim mode, touch-downs extend a single outline until resetTrim
 * clears it. While a finger is down, a TrimOverlay copies the area under the finger into a framed
 * window at the top-left corner. Outside trim mode, a touchState machine decides at each fresh
 * touch-down whether the gesture moves the object or drags one of its buttons, and keeps that
 * choice until a pointer lifts.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.TrimObject;
import jp.co.solnevan.mtl.camerancollage.collage.TrimPath;

public class CCPhotoTrimView extends CCView {

    static final String TAG = CCPhotoTrimView.class.getSimpleName();

    /**
     * Dash pattern for the outline: 6 units drawn, 4 skipped.
     */
    private static final float[] DASH_INTERVALS = { 6.0f, 4.0f };
    private boolean trimMode;

    private Bitmap scaleButton;
    private Bitmap scaleXButton;
    private Bitmap scaleYButton;
    private Paint trimPaint;
    private PhotoObject photoObject;
    private RectF trimRect;
    private Path trimDrawPath;
    private TrimPath trimPath;
    private TrimObject trimObject;
    private TrimOverlay overlay;
    private Paint buttonTint;

    /**
     * Gesture target fixed at touch-down: nothing, the trim object itself, or one of its scale
     * buttons.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_OBJECT = 1;
    private static final int TOUCH_BUTTON = 2;
    private int touchState = TOUCH_NONE;

    /**
     * Last clamped trim-mode touch in logical coordinates, read by the overlay in onDraw.
     */
    private PointF touchPoint = new PointF();

    private boolean updating;
    private FrameUpdater updater = new FrameUpdater();

    public int canvasWidth;
    public int canvasHeight;

    private float scale3;
    private boolean touching;

    public CCPhotoTrimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CCPhotoTrimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        canvasWidth = 640;
        // The int product is divided as an int before the float subtraction. A 1080 x 1920 display
        // gives 640 * 1920 / 1080 = 1137, minus 460 = 677.
        canvasHeight = (int) (canvasWidth * metrics.heightPixels / metrics.widthPixels - 460.0f);
        // Logical-to-pixel factor for the 640-unit width, used for drawing and for mapping touches
        // back.
        scale3 = targetWidth * scale / (float) canvasWidth;

        trimPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        trimPaint.setColor(0xffff1493);
        trimPaint.setStyle(Paint.Style.STROKE);
        trimPaint.setStrokeWidth(3);
        trimPaint.setPathEffect(new DashPathEffect(DASH_INTERVALS, 0));
        // The overlay bitmap is sized from the canvas size and scale3, so it must be built after
        // both are computed.
        overlay = new TrimOverlay(canvasWidth, canvasHeight, scale3);

        buttonTint = new Paint();
        int color = getResources().getColor(R.color.press_tint_color);
        // SRC_ATOP tints only the opaque pixels of a button bitmap. This paint is passed for
        // whichever button the object reports as pressed.
        buttonTint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

        loadBitmaps();
    }

    /**
     * Each button is decoded only if missing or invalid according to BitmapUtils, then resized to
     * 70 x 70, with its original passed to recycleReplaced. A failed load leaves that button null.
     */
    private void loadBitmaps() {
        if (BitmapUtils.isInvalid(scaleButton)) {
            Bitmap original = BitmapUtils.loadResourceBitmap(R.drawable.btn_scale, null);
            if (original != null) {
                scaleButton = BitmapUtils.resizeBitmap(original, 70, 70, null);
                BitmapUtils.recycleReplaced(original, scaleButton);
            } else {
                scaleButton = original;
            }
        }
        if (BitmapUtils.isInvalid(scaleXButton)) {
            Bitmap original = BitmapUtils.loadResourceBitmap(R.drawable.btn_scale_x, null);
            if (original != null) {
                scaleXButton = BitmapUtils.resizeBitmap(original, 70, 70, null);
                BitmapUtils.recycleReplaced(original, scaleXButton);
            } else {
                scaleXButton = original;
            }
        }
        if (BitmapUtils.isInvalid(scaleYButton)) {
            Bitmap original = BitmapUtils.loadResourceBitmap(R.drawable.btn_scale_y, null);
            if (original != null) {
                scaleYButton = BitmapUtils.resizeBitmap(original, 70, 70, null);
                BitmapUtils.recycleReplaced(original, scaleYButton);
            } else {
                scaleYButton = original;
            }
        }
    }

    public boolean isTouching() {
        return touching;
    }

    /**
     * Drops both paths and blanks the overlay. The next trim touch-down then starts a fresh
     * outline with moveTo, and the overlay draws the photo again.
     */
    public void resetTrim() {
        if (trimDrawPath != null) {
            trimDrawPath.reset();
            trimDrawPath = null;
        }
        if (trimPath != null) {
            trimPath.reset();
            trimPath = null;
        }
        if (overlay != null) {
            overlay.clear();
        }
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    /**
     * Advances the photo object by 16 and reposts every 16 ms while it reports updating,
     * invalidating on each pass, then clears the updating flag. photoObject must be non-null
     * whenever this runs.
     */
    private class FrameUpdater implements Runnable {

        public void run() {
            boolean update = false;
            if (photoObject.isUpdating()) {
                update = true;
                photoObject.update(16);
            }

            invalidate();

            if (update) {
                postDelayed(this, 16);
            } else {
                updating = false;
            }
        }
    }

    public TrimObject getTrimObject() {
        return trimObject;
    }

    /**
     * Returns the live instance that touch events keep appending to, not a copy.
     */
    public TrimPath getTrimPath() {
        return trimPath;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // Scale is applied before translate, so the 160 offset is in logical units; onTouchEvent
        // divides by scale3 and then subtracts 160.
        canvas.scale(scale3, scale3);
        canvas.translate(0.0f, 160);

        if (photoObject != null) {
            photoObject.draw(canvas);
        }
        if (trimMode) {
            if (trimDrawPath != null) {
                canvas.drawPath(trimDrawPath, trimPaint);
                // The overlay is drawn after the outline and only when a draw path exists; it
                // draws nothing unless active.
                overlay.draw(canvas, touchPoint.x, touchPoint.y, photoObject, trimDrawPath, trimPaint);
            }
        } else if (trimObject != null) {
            trimObject.draw(canvas);
            // Each button is tinted only while the object reports it pressed; every other
            // controller slot is passed null.
            trimObject.drawController(canvas,
                    null, null,
                    scaleButton, (trimObject.isScaleButtonPress() ? buttonTint : null),
                    null, null,
                    null, null,
                    scaleXButton, (trimObject.isScaleXButtonPress() ? buttonTint : null),
                    scaleYButton, (trimObject.isScaleYButtonPress() ? buttonTint : null));
        }

        canvas.restore();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        int count = MotionEventCompat.getPointerCount(event);
        long time = event.getEventTime();

        // Only a first touch-down or a move counts as touching. Pointer down/up, up and cancel all
        // clear the flag, so a second finger going down clears it until the next move.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touching = true;
                break;
            default:
                touching = false;
                break;
        }

        int[] ids = new int[count];
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MotionEventCompat.getPointerId(event, i);
            xs[i] = MotionEventCompat.getX(event, i) / scale3;
            ys[i] = MotionEventCompat.getY(event, i) / scale3 - 160;
        }

        if (trimMode) {
            // Only the first pointer is used, clamped into trimRect, so trimRect must be set
            // whenever trim mode receives touches. The clamped point is also kept in touchPoint
            // for the overlay.
            float x = Math.max(Math.min(trimRect.right, xs[0]), trimRect.left);
            float y = Math.max(Math.min(trimRect.bottom, ys[0]), trimRect.top);
            touchPoint.x = x;
            touchPoint.y = y;
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    if (trimDrawPath == null) {
                        trimDrawPath = new Path();
                    }
                    // With no recorded outline, the stroke starts with moveTo. Otherwise lineTo
                    // joins the new stroke to the end of the previous one, so successive strokes
                    // form one continuous outline until resetTrim.
                    if (trimPath == null) {
                        trimPath = new TrimPath();
                        trimDrawPath.reset();
                        trimDrawPath.moveTo(x, y);
                    } else {
                        trimDrawPath.lineTo(x, y);
                    }
                    // Stored relative to trimRect's top-left corner: with left 40, top 100 and a
                    // touch at (140, 250), the stored point is (100, 150).
                    trimPath.addPos(x - trimRect.left, y - trimRect.top);
                    overlay.setActive(true);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The null checks make a move without a preceding down have no effect.
                    if (trimDrawPath != null) {
                        trimDrawPath.lineTo(x, y);
                    }

                    if (trimPath != null) {
                        trimPath.addPos(x - trimRect.left, y - trimRect.top);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Hides the overlay window; the recorded outline is kept and not closed.
                    overlay.setActive(false);
                    break;
                }
            }
        } else {
            if (trimObject == null) {
                return true;
            }

            CollageObject obj = trimObject;

            float[] tx = new float[count];
            float[] ty = new float[count];
            int touch = 0;

            boolean scaleDown = false;
            boolean scaleXDown = false;
            boolean scaleYDown = false;
            float sx = 0;
            float sy = 0;

            for (int i = 0; i < count; i++) {
                if (obj.contain(xs[i], ys[i])) {
                    tx[touch] = xs[i];
                    ty[touch] = ys[i];
                    touch++;
                }

                // Buttons are hit-tested only before a gesture starts, and only while the object
                // is selected. Each pointer claims at most one button, in priority order: scale,
                // then X, then Y.
                if (touchState == TOUCH_NONE) {
                    if (!scaleDown && obj.isSelected() && obj.containScale(xs[i], ys[i])) {
                        sx = xs[i];
                        sy = ys[i];
                        scaleDown = true;
                    } else if (!scaleXDown && obj.isSelected() && obj.containXScale(xs[i], ys[i])) {
                        sx = xs[i];
                        sy = ys[i];
                        scaleXDown = true;
                    } else if (!scaleYDown && obj.isSelected() && obj.containYScale(xs[i], ys[i])) {
                        sx = xs[i];
                        sy = ys[i];
                        scaleYDown = true;
                    }
                }
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (touchState == TOUCH_NONE) {
                        if (touch > 0) {
                            obj.onTouchDown(tx[0], ty[0], time);
                            // A button hit is assigned after the object hit, so touching a button
                            // that lies inside the object still yields TOUCH_BUTTON.
                            touchState = TOUCH_OBJECT;
                        }
                        if (scaleDown) {
                            obj.onScaleTouchDown(sx, sy, time);
                            touchState = TOUCH_BUTTON;
                        } else if (scaleXDown) {
                            obj.onScaleXTouchDown(sx, sy, time);
                            touchState = TOUCH_BUTTON;
                        } else if (scaleYDown) {
                            obj.onScaleYTouchDown(sx, sy, time);
                            touchState = TOUCH_BUTTON;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchState == TOUCH_OBJECT) {
                        // When two or more pointers are inside the object, the first two raw
                        // pointers go to onTouchMoveMulti. Otherwise the first pointer moves the
                        // object.
                        if (touch > 1) {
                            obj.onTouchMoveMulti(xs[0], ys[0], xs[1], ys[1]);
                        } else {
                            obj.onTouchMove(xs[0], ys[0]);
                        }
                    }

                    if (touchState == TOUCH_BUTTON) {
                        // The object records which button went down, so moves are routed by its
                        // press flags rather than by the flags computed above.
                        if (obj.isScaleButtonPress()) {
                            obj.onScaleTouchMove(xs[0], ys[0], time);
                        } else if (obj.isScaleXButtonPress()) {
                            obj.onScaleXTouchMove(xs[0], ys[0], time);
                        } else if (obj.isScaleYButtonPress()) {
                            obj.onScaleYTouchMove(xs[0], ys[0], time);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (touchState == TOUCH_BUTTON) {
                        if (obj.isScaleButtonPress()) {
                            obj.onScaleTouchUp(xs[0], ys[0], time);
                        } else if (obj.isScaleXButtonPress()) {
                            obj.onScaleXTouchUp(xs[0], ys[0], time);
                        } else if (obj.isScaleYButtonPress()) {
                            obj.onScaleYTouchUp(xs[0], ys[0], time);
                        }
                    }
                    // Any pointer lifting ends the gesture; fingers still down are ignored until
                    // another pointer goes down.
                    touchState = TOUCH_NONE;
                    break;
            }
        }

        invalidate();

        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            loadBitmaps();
        }
    }

    public void setPhotoObject(PhotoObject photoObj) {
        photoObject = photoObj;
    }

    public void setTrimDrawPath(Path path) {
        trimDrawPath = path;
    }

    public void setTrimMode(boolean mode) {
        trimMode = mode;
    }

    /**
     * The view owns the trim object: the previous one is disposed before the new one is stored.
     * These setters do not invalidate.
     */
    public void setTrimObject(TrimObject obj) {
        if (trimObject != null) {
            trimObject.dispose();
            trimObject = null;
        }
        trimObject = obj;
    }

    /**
     * Sets the rectangle that clamps trim-mode touches and anchors the coordinates stored in
     * TrimPath.
     */
    public void setTrimRect(RectF rect) {
        trimRect = rect;
        if (trimPath != null) {
            trimPath.toPath(trimRect.left, trimRect.top);
        }
    }

    /**
     * Keeps an offscreen copy of the photo and outline, rendered at pixel scale with a 75-unit
     * margin on every side. It shows a 150 x 150 unit window of that copy centered on the touch
     * point, framed, placed at the view's top-left corner, with a dot marking the center.
     */
    private static class TrimOverlay {
        private float scale;
        private float inverseScale;
        private Canvas overlayCanvas;
        private BitmapShader shader;
        private Matrix matrix;
        private Paint fillPaint;
        private RectF bounds;
        private Paint borderPaint;
        private Paint dotPaint;
        private boolean active;
        private boolean rendered;

        public TrimOverlay(int width, int height, float scale) {
            // Because of the margin, a window centered on a point at the canvas edge still falls
            // inside the bitmap; the CLAMP tile mode repeats the edge pixels beyond it.
            final int margin = (int) (75.0f * scale);
            final int totalWidth = (int) (width * scale) + margin * 2;
            final int totalHeight = (int) (height * scale) + margin * 2;
            Bitmap bmp = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(bmp);
            // Opaque black shows wherever the photo does not cover the bitmap.
            overlayCanvas.drawColor(0xff000000);
            shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.scale = scale;
            this.inverseScale = 1.0f / this.scale;
            matrix = new Matrix();
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            fillPaint.setShader(shader);
            fillPaint.setStyle(Paint.Style.FILL);
            bounds = new RectF();
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            borderPaint.setColor(0xffffffff);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(3);
            dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            dotPaint.setColor(0xffff1493);
            dotPaint.setStyle(Paint.Style.FILL);
            active = false;
            rendered = false;
        }

        public void clear() {
            overlayCanvas.drawColor(0xff000000);
            rendered = false;
        }

        public void draw(Canvas canvas, float x, float y, PhotoObject photoObject, Path path, Paint paint) {
            if (active && photoObject != null) {
                overlayCanvas.save();
                overlayCanvas.scale(scale, scale);
                overlayCanvas.translate(75.0f, 75.0f);
                // The photo is drawn once per clear. Only the outline is redrawn on each frame,
                // over its earlier copies.
                if (!rendered) {
                    photoObject.draw(overlayCanvas);
                    rendered = true;
                }
                if (path != null) {
                    overlayCanvas.drawPath(path, paint);
                }
                overlayCanvas.restore();

                x += 75;
                y += 75;
                bounds.left = x - 75;
                bounds.top = y - 75;
                bounds.right = x + 75;
                bounds.bottom = y + 75;
                matrix.reset();
                // Maps shader space from bitmap pixels back to logical units, so the copy appears
                // at 1:1 logical size.
                matrix.postScale(inverseScale, inverseScale);
                matrix.postScale(1.0f, 1.0f, x, y);
                shader.setLocalMatrix(matrix);
                canvas.save();
                // Moves the window to 3 units from the top-left corner and cancels onDraw's 160
                // offset. The shader follows the canvas transform, so the window still shows the
                // area around the touch. A touch at (100, 200) gives x = 175, y = 275 and bounds
                // (100, 200)-(250, 350), drawn at (3, 3)-(153, 153) with the dot at (78, 78).
                canvas.translate(-(bounds.left - 3), -(bounds.top - 3));
                canvas.translate(0.0f, -160.0f);
                canvas.drawRoundRect(bounds, 6.0f, 6.0f, fillPaint);
                canvas.drawRoundRect(bounds, 6.0f, 6.0f, borderPaint);
                canvas.drawCircle(x, y, 3.0f, dotPaint);
                canvas.restore();
            }
        }

        public void setActive(boolean flag) {
            active = flag;
        }
    }
}
