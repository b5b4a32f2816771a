/*
 * Forms the base for collage objects drawn from a bitmap. It holds the display bitmap, its
 * per-axis scale to the object's width and height, and the path and scale of the imported source
 * file. draw rebuilds one matrix on every call: it moves the centre pivot to the origin,
 * optionally mirrors, scales by the object, bitmap and animation factors, rotates, then translates
 * to the object position. getSrcBitmap reloads the source file at a chosen resolution and corrects
 * its orientation. Subclasses such as the background can temporarily swap these fields around draw
 * to paint a different bitmap.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.app.Logger;
import jp.co.solnevan.mtl.camerancollage.app.StateHolder;

public abstract class ImageObject extends CollageObject {
    final static String TAG = ImageObject.class.getSimpleName();

    /** 画像のビットマップの拡大率 */
    protected float mBitmapScaleX;
    /** 画像のビットマップの拡大率 */
    protected float mBitmapScaleY;
    /** 画像のビットマップ */
    protected Bitmap mBitmap;

    /** マトリクス */
    protected Matrix mMatrix;

    protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
            | Paint.FILTER_BITMAP_FLAG);

    /** ビットマップのオリジナルからの拡大率 */
    protected float mSrcScale = 1.0f;
    /** オリジナルのビットマップのパス */
    protected String mSrcPath = "";

    /**
     * コンストラクタ
     * 
     * @param x X座標
     * @param y Y座標
     * @param w 幅
     * @param h 高さ
     * @param bitmap ビットマップ
     * @param srcScale 取り込み画像の拡大率
     * @param srcPath 取り込み画像のパス
     */
    public ImageObject(float x, float y, float w, float h, Bitmap bitmap, float srcScale,
            String srcPath) {
        super(x, y, w, h);
        mBitmap = bitmap;
        // 表示倍率を算出
        mBitmapScaleX = w / bitmap.getWidth();
        mBitmapScaleY = h / bitmap.getHeight();
        mMatrix = new Matrix();
        mSrcScale = srcScale;
        mSrcPath = srcPath;
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void draw(Canvas canvas) {
        // The centre is in object units. Dividing by the bitmap scale gives the pivot in bitmap
        // pixels, so a centre of 150 at scale 0.5 becomes 300.
        float px = this.mCenterX / mBitmapScaleX;
        float py = this.mCenterY / mBitmapScaleY;
        mMatrix.reset();
        if (mIsFlip) {
            // Because it is pre-concatenated, the mirror acts on points after the pivot
            // translation below, so the bitmap flips around its centre.
            mMatrix.preScale(-1.0f, 1.0f);
        }
        mMatrix.preTranslate(-px, -py);
        // The post operations apply in order: scale, rotate about the origin (the pivot), then
        // move the pivot to mX, mY.
        mMatrix.postScale(mScaleX * mBitmapScaleX * mAnimationScaleX, mScaleY
                * mBitmapScaleY * mAnimationScaleY);
        mMatrix.postRotate(mRotation);
        mMatrix.postTranslate(mX, mY);

        // A missing or recycled bitmap is only logged and nothing is drawn.
        if ((mBitmap != null) && !mBitmap.isRecycled()) {
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        } else {
            Logger.logInfo(TAG, "draw recycled bitmap!!");
        }
    }

    /**
     * Bitmapを参照します
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * 画像のビットマップのX方向拡大率を返す
     */
    public float getBitmapScaleX() {
        return mBitmapScaleX;
    }

    /**
     * 画像のビットマップのY方向拡大率を返す
     */
    public float getBitmapScaleY() {
        return mBitmapScaleY;
    }

    /**
     * オリジナル画像のBitmapを読み込みます
     * @param scale 縮小率
     * @param sh 状態変数ホルダー又はnull
     */
    public Bitmap getSrcBitmap(float scale, StateHolder sh) {
        Bitmap bmp;
        // At scale 1 the full file is decoded. Otherwise the size is requested at the scaled
        // dimensions, so a 4000x3000 source at 0.25 asks for 1000x750.
        if (scale == 1.0f) {
            bmp = BitmapUtils.decodeFile(mSrcPath, null, sh);
        } else {
            Point p = BitmapUtils.getImageSize(mSrcPath);
            if (p != null) {
                bmp = BitmapUtils.loadSampledBitmap(mSrcPath
                        , (int)(p.x * scale), (int)(p.y * scale), sh);
            } else {
                // When the image size cannot be read, the holder is set and null is returned.
                StateHolder.setValue(sh, 1);
                bmp = null;
            }
        }
        if (bmp != null) {
         // 画像の回転を補正
            int rotate = BitmapUtils.getImageOrientation(mSrcPath);
            // Rotation is only applied for a positive orientation. The unrotated bitmap is passed
            // to recycleReplaced along with its replacement.
            if (rotate > 0) {
                Bitmap b = BitmapUtils.rotateBitmap(bmp, rotate, sh);
                BitmapUtils.recycleReplaced(bmp, b);
                bmp = b;
            }
        }
        return bmp;
    }

    /** 取り込み画像のパスを返します */
    public String getSrcPath() {
        return mSrcPath;
    }
    /** 取り込み画像の拡大率を返します */
    public float getSrcScale() {
        return mSrcScale;
    }

    /**
     * Bitmapを開放します
     */
    public void releaseBitmap() {
        // The reference is kept after recycling, so later draw calls log instead of drawing.
        BitmapUtils.recycleBitmap(mBitmap);
    }

    /**
     * mBitmapを設定します
     * 
     * @param bmp 設定する{@link Bitmap}
     */
    public void setBitmap(Bitmap bmp) {
        // The bitmap scale is not recomputed here; use setBitmapScale when the new bitmap's size
        // differs.
        mBitmap = bmp;
    }

    /**
     * mBitmapScaleX,mBitmapScaleYを設定します
     * 
     * @param sx mBitmapScaleX
     * @param sy mBitmapScaleY
     */
    public void setBitmapScale(float sx, float sy) {
        mBitmapScaleX = sx;
        mBitmapScaleY = sy;
    }

    /** 取り込み画像のパスを設定します */
    public void setSrcPath(String srcPath) {
        mSrcPath = srcPath;
    }

    /** 取り込み画像の拡大率を設定します */
    public void setSrcScale(float srcScale) {
        mSrcScale = srcScale;
    }
}
