/*
 * An ImageObject used as the movable trimming shape. It starts selected, draws its bitmap at half
 * opacity while editing, and uses a grey selection outline with its own offset and stroke width.
 * drawTrimImage renders through the superclass with a temporary full-opacity paint instead.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class TrimObject extends ImageObject {
    public static final int DEFAULT_WIDTH = 120;
    public static final int DEFAULT_HEIGHT = 120;

    private Paint mPaint = new Paint();

    private TrimObject(float centerX, float centerY, int boundWidth, int boundHeight, Bitmap bitmap) {
        super(centerX, centerY, boundWidth, boundHeight, bitmap, 1.0f, "");
        // Alpha 128 out of 255 lets the photo underneath show through the shape while it is being
        // edited.
        mPaint.setAlpha(128);
        mIsSelected = true;
    }

    public static TrimObject createTrimObject(float x, float y, int boundWidth, int boundHeight, Bitmap bitmap) {
        TrimObject object = new TrimObject(x, y, boundWidth, boundHeight, bitmap);
        return object;
    }

    public static TrimObject createTrimObject(float x, float y, Bitmap bitmap) {
        TrimObject object = new TrimObject(x, y, DEFAULT_WIDTH, DEFAULT_HEIGHT, bitmap);
        return object;
    }

    @Override
    public void draw(Canvas canvas) {
        // The centre is converted back to raw bitmap pixels, then moved to the origin. It is
        // scaled, rotated about that point, and finally placed at (mX, mY), because the pre- calls
        // act before the post- calls.
        float cx = mCenterX / mBitmapScaleX;
        float cy = mCenterY / mBitmapScaleY;
        mMatrix.reset();
        mMatrix.preScale(mScaleX * mBitmapScaleX, mScaleY * mBitmapScaleY);
        mMatrix.preTranslate(-cx, -cy);
        mMatrix.postRotate(mRotation);
        mMatrix.postTranslate(mX, mY);
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);

    }

    @Override
    protected float getSelectPathBoundsOffset() {
        return 16.0f;
    }

    @Override
    protected float getSelectPathStrokeWidth() {
        return 4.0f;
    }

    @Override
    protected int getSelectPathColor() {
        return 0xFF999999;
    }

    public void drawTrimImage(Canvas canvas) {
        Paint paint = mPaint;
        // Flags 7 combine anti-alias, bitmap filtering and dither with full alpha, and super.draw
        // sees this paint through mPaint. The half-opacity paint is restored afterwards so later
        // draw calls are unchanged.
        mPaint = new Paint(7);

        super.draw(canvas);

        mPaint = null;
        mPaint = paint;
    }
}
