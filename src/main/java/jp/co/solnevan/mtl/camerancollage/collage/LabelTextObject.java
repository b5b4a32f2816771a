/*
 * Draws text that can sit on a label image. When the label id is not LABEL_ID_NONE and a bitmap is
 * set, setDrawRect grows the object to the bitmap's proportions at 1.3 times the scale
 * computeFillScale gives for the text rectangle. draw then paints the bitmap under the text,
 * rotated about its centre and fitted to the object's scaled size. setLable stores the label and
 * reruns setDrawRect, so the label's size takes effect only through that call.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;

public class LabelTextObject extends BaseTextObject {

    public static final int TYPE = 11;
    public static final long LABEL_ID_NONE = -1L;

    /**
     * Enlarges the label beyond the text fit. If computeFillScale gives 0.5 for a 200x100 bitmap,
     * the scale becomes 0.65 and the object 130x65.
     */
    private static final float LABEL_SCALE_OFFSET = 1.3f;

    /** ラベルのビットマップの拡大率 */
    protected float mBitmapScaleX;
    /** ラベルのビットマップの拡大率 */
    protected float mBitmapScaleY;
    /** マトリクス */
    protected Matrix mMatrix;
    /** ラベルビットマップ */
    protected Bitmap mLabelBitmap;
    /** ラベルID */
    private long mLabelId = LABEL_ID_NONE;
    /** ラベル名 */
    private String mLabelName = "";

    /**
     * コンストラクタ
     * @param x X座標
     * @param y Y座標
     * @param text 描画するテキスト
     * @param alpha 透明度
     */
    public LabelTextObject(float x, float y, String text, int alpha) {
        super(x, y, text, alpha);
        setEnableHorizontal(true);
        mMatrix = new Matrix();
    }

    /**
     * コンストラクタ
     * @param x X座標
     * @param y Y座標
     * @param text 描画するテキスト
     * @param alpha 透明度
     * @param labelId ラベルID
     * @param labelName ラベル名
     * @param labelBitmap ラベルビットマップ
     */
    public static LabelTextObject newObject(float x, float y
            , String text, int alpha, long labelId, String labelName, Bitmap labelBitmap) {
        LabelTextObject object = new LabelTextObject(x, y, text, alpha);
        object.setLable(labelId, labelName, labelBitmap);
        return object;
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void draw(Canvas canvas) {
        update();

        // The label is painted before the inherited text drawing, so the text lands on top.
        if (mLabelId != LABEL_ID_NONE && mLabelBitmap != null) {
            float bitmapWidth = mLabelBitmap.getWidth();
            float bitmapHeight = mLabelBitmap.getHeight();
            float alterScale = BitmapUtils.computeFillScale(
                    mWidth * mScaleX, mHeight * mScaleY, bitmapWidth, bitmapHeight);

            mMatrix.reset();
            // The bitmap centre is moved to the origin so the rotation turns it about its middle.
            // The uniform scale after rotating keeps the proportions, then the bitmap is placed at
            // mX, mY.
            mMatrix.preTranslate(-bitmapWidth/2.0f, -bitmapHeight/2.0f);
            mMatrix.postRotate(mRotation);
            mMatrix.postScale(alterScale, alterScale);
            mMatrix.postTranslate(mX, mY);

            // A recycled label bitmap is skipped silently while the text is still drawn.
            if (mLabelBitmap != null && !mLabelBitmap.isRecycled()) {
                canvas.drawBitmap(mLabelBitmap, mMatrix, null);
            }
        }

        super.draw(canvas);
    }

    /**
     * Bitmapを参照します
     */
    public Bitmap getLabelBitmap() {
        return mLabelBitmap;
    }

    /**
     * ラベルIDを返します
     */
    public long getLabelId() {
        return mLabelId;
    }

    /**
     * ラベル名を返します
     */
    public String getLabelName() {
        return mLabelName;
    }

    @Override
    protected float getSelectPathBoundsOffset() {
        return 16.0f;
    }

    /**
     * Bitmapを開放します
     */
    public void releaseBitmap() {
        BitmapUtils.recycleBitmap(mLabelBitmap);
    }

    @Override
    protected void setDrawRect(float w, float h) {
        // The inherited call sets the text rectangle first. Width, height and centre are then
        // replaced by the label's scaled size, and updateRegion follows so the region matches the
        // new size.
        super.setDrawRect(w, h);
        if (mLabelId != LABEL_ID_NONE && mLabelBitmap != null) {
            float bitmapWidth = mLabelBitmap.getWidth();
            float bitmapHeight = mLabelBitmap.getHeight();
            float alterScale = BitmapUtils.computeFillScale(
                    mDrawTextRectWidth, mDrawTextRectHeight, bitmapWidth, bitmapHeight);
            alterScale *= LABEL_SCALE_OFFSET;
            mWidth = bitmapWidth * alterScale;
            mHeight = bitmapHeight * alterScale;
            mCenterX = mWidth * 0.5f;
            mCenterY = mHeight * 0.5f;
            updateRegion();
        }
    }

    /**
     * ラベルの設定
     */
    public void setLable(long labelId, String labelName, Bitmap labelBitmap) {
        mLabelId = labelId;
        mLabelName = labelName;
        mLabelBitmap = labelBitmap;
        if (mLabelId != LABEL_ID_NONE) {
            if (!BitmapUtils.isInvalid(labelBitmap)) {
                mBitmapScaleX = 1.0f;
                mBitmapScaleY = 1.0f;
            }
        }
        // Recomputes the size so that a new, changed or removed label takes effect right away.
        this.setDrawRect(getDrawTextWidth() / mScaleX, getDrawTextHeight() / mScaleY);
    }

    @Override
    public void setRotationAndSendGAEvent(float rotation) {
        super.setRotationAndSendGAEvent(rotation);
    }
}
