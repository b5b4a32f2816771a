/*
 * Shows a photo in a logical space 640 units wide, centered vertically by offsetY, and lets the
 * user either trace a trim outline or manipulate a trim object laid over it. In trim mode, each
 * touch-down starts a new freehand stroke clamped to trimRect. The stroke is kept twice: as a Path
 * in logical coordinates for drawing, and as a TrimPath relative to trimRect's top-left corner.
 * Touch-up closes the drawn path. Outside trim mode, touches are hit-tested against the trim
 * object and forwarded to its move and scale-handle callbacks. onDraw and onTouchEvent apply the
 * same transform in opposite directions, so drawing and touches share one coordinate space.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.TrimObject;
import jp.co.solnevan.mtl.camerancollage.collage.TrimPath;

public class CCPhotoEditView extends CCView {

    static final String TAG = CCPhotoEditView.class.getSimpleName();

    /**
     * Dash pattern for the outline: 12 units drawn, 8 units skipped.
     */
    private static final float[] DASH_INTERVALS = { 12.0f, 8.0f };

    private boolean trimMode;

    private Bitmap scaleButton;

    private Paint paint;
    private PhotoObject photoObject;
    private RectF trimRect;
    private Path trimDrawPath;
    private TrimPath trimPath;
    private TrimObject trimObject;

    private boolean updating;
    private FrameUpdater updater = new FrameUpdater();

    /**
     * Logical-to-pixel factor: 640 logical units span targetWidth * scale pixels, so 1280 px gives
     * scale2 = 2.0.
     */
    private float scale2 = targetWidth * scale / 640.0f;
    // 高さ960のキャンバスを縦方向に中央へ寄せるためのオフセット
    private float offsetY = (targetHeight * scale / scale2 - 960.0f) * 0.5f;

    public CCPhotoEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CCPhotoEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint();
        paint.setColor(0xffffb7b9);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setPathEffect(new DashPathEffect(DASH_INTERVALS, 0));

        loadButtonBitmap();
    }

    private void loadButtonBitmap() {
        // Decodes only when the current button is missing or invalid according to BitmapUtils, so
        // the focus handler can call this repeatedly. The image is resized to 70 x 70, and the
        // original is passed to recycleReplaced along with the result. If loading fails, the
        // button stays null and drawController receives null.
        if (BitmapUtils.isInvalid(scaleButton)) {
            Bitmap original = BitmapUtils.loadResourceBitmap(R.drawable.btn_scale, null);
            if (original != null) {
                scaleButton = BitmapUtils.resizeBitmap(original, 70, 70, null);
                BitmapUtils.recycleReplaced(original, scaleButton);
            } else {
                scaleButton = original;
            }
        }
    }

    public TrimObject getTrimObject() {
        return trimObject;
    }

    /**
     * Converts with the no-argument toPath, so unlike trimDrawPath it carries no trimRect offset.
     * Returns null before any outline has been recorded.
     */
    public Path getTrimPath() {
        return trimPath != null ? trimPath.toPath() : null;
    }

    /**
     * While the photo object reports that it is updating, advances it by 16 and reposts itself 16
     * ms later, invalidating on every pass. The first pass that finds no update clears the
     * updating flag and stops. photoObject must be non-null whenever this runs.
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

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        // Scale is applied before translate, so offsetY is in logical units; onTouchEvent undoes
        // the two steps in reverse order.
        canvas.scale(scale2, scale2);
        canvas.translate(0.0f, offsetY);

        if (photoObject != null) {
            photoObject.draw(canvas);
        }
        // Trim mode draws only the dashed outline. Otherwise the trim object and its controller
        // are drawn, with the scale button as the only bitmap passed.
        if (trimMode) {
            if (trimDrawPath != null) {
                canvas.drawPath(trimDrawPath, paint);
            }
        } else if (trimObject != null) {
            trimObject.draw(canvas);
            trimObject.drawController(canvas, null, null, scaleButton, null, null, null, null, null, null, null, null, null);
        }

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        int count = MotionEventCompat.getPointerCount(event);
        long time = event.getEventTime();

        int[] ids = new int[count];
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MotionEventCompat.getPointerId(event, i);
            // Inverse of onDraw's transform: divide by scale2, then subtract offsetY. With scale2
            // = 2 and offsetY = 20, a touch at (300, 500) px maps to (150, 230).
            xs[i] = MotionEventCompat.getX(event, i) / scale2;
            ys[i] = MotionEventCompat.getY(event, i) / scale2 - offsetY;
        }

        if (trimMode) {
            // Only the first pointer is used, clamped into trimRect, so trimRect must be non-null
            // whenever trim mode receives touches. A point past the right edge snaps to
            // trimRect.right.
            float x = Math.max(Math.min(trimRect.right, xs[0]), trimRect.left);
            float y = Math.max(Math.min(trimRect.bottom, ys[0]), trimRect.top);
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // Every touch-down discards the previous outline, so each gesture records a
                    // single stroke.
                    if (trimDrawPath == null) {
                        trimDrawPath = new Path();
                    } else {
                        trimDrawPath.reset();
                    }
                    trimDrawPath.moveTo(x, y);

                    if (trimPath == null) {
                        trimPath = new TrimPath();
                    } else {
                        trimPath.reset();
                    }
                    // TrimPath stores points relative to trimRect's top-left corner, while
                    // trimDrawPath keeps absolute logical coordinates.
                    trimPath.addPos(x - trimRect.left, y - trimRect.top);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Relies on ACTION_DOWN having created both paths first.
                    trimDrawPath.lineTo(x, y);

                    trimPath.addPos(x - trimRect.left, y - trimRect.top);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // close joins the last point back to the first, giving a closed outline.
                    trimDrawPath.close();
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
            float sx = 0;
            float sy = 0;

            // Pointers inside the object are packed in order into tx/ty, and only the first is
            // used. The scale handle is tested only while the object is selected, and the first
            // pointer over it wins.
            for (int i = 0; i < count; i++) {
                if (obj.contain(xs[i], ys[i])) {
                    tx[touch] = xs[i];
                    ty[touch] = ys[i];
                    touch++;
                }

                if (!scaleDown && obj.isSelected() && obj.containScale(xs[i], ys[i])) {
                    sx = xs[i];
                    sy = ys[i];
                    scaleDown = true;
                }
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (touch > 0) {
                        obj.onTouchDown(tx[0], ty[0], time);
                    }
                    if (scaleDown) {
                        obj.onScaleTouchDown(sx, sy, time);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touch > 0) {
                        obj.onTouchMove(tx[0], ty[0]);
                    }

                    if (scaleDown) {
                        obj.onScaleTouchMove(sx, sy, time);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                // Lifting a pointer only ends a scale-handle drag; the object itself gets no up
                // callback here.
                case MotionEvent.ACTION_POINTER_UP:
                    if (scaleDown) {
                        obj.onScaleTouchUp(sx, sy, time);
                    }
                    break;
            }
        }

        // Every event in either mode triggers a redraw and is consumed, even when nothing changed.
        invalidate();

        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            loadButtonBitmap();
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
     * Like the other setters, this does not invalidate, so changes appear on the next redraw.
     */
    public void setTrimObject(TrimObject obj) {
        if (trimObject != null) {
            trimObject.dispose();
            trimObject = null;
        }
        trimObject = obj;
    }

    /**
     * Rebuilds the draw path from the TrimPath shifted by trimRect's top-left corner, so the path
     * must be non-null once a rect is set. setTrimRect does the same rebuild, so either setter may
     * be called first.
     */
    public void setTrimPath(TrimPath path) {
        trimPath = path;
        if (trimRect != null) {
            trimDrawPath = trimPath.toPath(trimRect.left, trimRect.top);
        }
    }

    public void setTrimRect(RectF rect) {
        trimRect = rect;
        if (trimPath != null) {
            trimDrawPath = trimPath.toPath(trimRect.left, trimRect.top);
        }
    }
}
