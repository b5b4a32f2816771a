/*
 * Builds and draws the collage background, an image object that cannot be selected and fills the
 * collage view. newObject copies the given bitmap, centre-crops the copy to the view's aspect
 * ratio through clipBgBitmap, and places the result at the view's centre at the view's full size.
 * When the import scale is not 1, drawWithSrc reloads the source file at a resolution capped at
 * the source's own size and crops it the same way. It then draws that bitmap by swapping the
 * inherited bitmap, scale and centre fields for the one call and restoring them afterwards. The
 * background id and name are only stored for callers to read.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.app.StateHolder;

public class BgObject extends ImageObject {
    public static final int TYPE = 8;
    public static long BG_ID_NONE = -1L;
    public static long BG_ID_PHOTO = 0L;
    public static long BG_ID_GALLERY = -2L;

    private long mBgId;
    private String mBgName;
    
    /**
     * コンストラクタ
     * @param x X座標
     * @param y Y座標
     * @param width 幅
     * @param height 高さ
     * @param bitmap 変更するBitmap
     * @param bgId 背景Id
     * @param bgName 背景名
     * @param srcScale 取り込み画像の拡大率
     * @param srcPath 取り込み画像のパス
     */
    private BgObject(float x, float y, float width, float height
            , Bitmap bitmap, long bgId, String bgName
            , float srcScale, String srcPath) {
        super(x, y, width, height, bitmap, srcScale, srcPath);
        // Backgrounds are marked not selectable, unlike other collage objects built on the same
        // base.
        mIsSelectable = false;
        mBgId = bgId;
        mBgName = bgName;
    }
    
    /**
     * 背景Bitmapをコラージュビューのサイズにクリッピングします
     * <blockquote>
     * <p>引数のBitmapは元のまま変更されません。</p>
     * </blockquote>
     * @param bbmp 処理対象のBitmap
     * @param w コラージュビューの幅
     * @param h コラージュビューの高さ
     * @return 処理後のBitmapまたはnull(エラー発生時等)
     */
    private static Bitmap clipBgBitmap(Bitmap bbmp, int w, int h) {
        // An invalid input gives null, which makes newObject return no object and makes
        // drawWithSrc fall back to the held bitmap.
        if (BitmapUtils.isInvalid(bbmp)) {
            return null;
        }
     // 背景画像のクリッピング
        Bitmap bnmp = null;
        // The sizes are kept as floats so that the ratio comparisons below use float division.
        float bmpW = bbmp.getWidth();
        float bmpH = bbmp.getHeight();
     // 縦が横より長い場合
        if (bmpW < bmpH) {
         // コラージュビューのW/Hが元画像より相似する横長の場合
            float cr = (float)(h) / w;
            if (cr > bmpH / bmpW) {
                h = (int)(bmpH / cr);
                bnmp = BitmapUtils.cropBitmap(bbmp
                        , (int)((bmpW - h) / 2f), 0, h, (int)bmpH, null);
                BitmapUtils.recycleReplaced(bbmp, bnmp);
            } else {
             // コラージュビューのW/Hが元画像より相似する縦長の場合
                w = (int)(cr * bmpW);
                bnmp = BitmapUtils.cropBitmap(bbmp, 0, (int)((bmpH - w) / 2f)
                        , (int)bmpW, w, null);
                BitmapUtils.recycleReplaced(bbmp, bnmp);
            }
        } else {
         // 横が縦より長い場合
            float cr = (float)w / h;
            if (cr > bmpW / bmpH) {
                h = (int)(bmpW / cr);
                bnmp = BitmapUtils.cropBitmap(bbmp, 0, (int)((bmpH - h) / 2f)
                        , (int)bmpW, h, null);
            } else {
                h = (int)(cr * bmpH);
                bnmp = BitmapUtils.cropBitmap(bbmp, (int)((bmpW - h) / 2f), 0, h, (int)bmpH, null);
            }
            // The input bitmap is handed to recycleReplaced once the crop exists, which is why
            // newObject passes a fresh copy instead of the caller's bitmap.
            BitmapUtils.recycleReplaced(bbmp, bnmp);
        }
        return bnmp;
    }
    
    /**
     * 背景オブジェクトを生成します
     * <blockquote>
     * <p>引数のBitmapは元のまま変更されません。</p>
     * </blockquote>
     * @param w コラージュビューの幅
     * @param h コラージュビューの高さ
     * @param bbmp 背景Bitmap
     * @param bgId 背景Id
     * @param bgName 背景名
     * @param srcScale 取り込み画像の拡大率
     * @param srcPath 取り込み画像のパス
     */
    public static BgObject newObject(int w, int h
            , Bitmap bbmp, long bgId, String bgName
            , float srcScale, String srcPath) {
        // The copy keeps the caller's bitmap out of the recycling done inside clipBgBitmap.
        Bitmap bmp = BitmapUtils.copyBitmap(bbmp, null);
        bmp = clipBgBitmap(bmp, w, h);
        if (BitmapUtils.isInvalid(bmp)) {
            return null;
        }
        // The position is the centre, half the view size. drawWithSrc relies on this and recovers
        // the view size as twice mX and mY.
        return new BgObject(w * 0.5f, h * 0.5f, w, h, bmp, bgId, bgName, srcScale, srcPath);
    }

    @Override
    public void drawWithSrc(Canvas canvas, float scale, StateHolder sh) {
        // At a source scale of 1 the held bitmap is drawn unchanged and no file is read.
        if (mSrcScale == 1.0f) {
            draw(canvas);
        } else {
            // The product is the display size relative to source pixels, capped at 1 so the file
            // is never decoded above its own size. Example: bitmap scale 0.5, object scale 1,
            // source scale 4 and draw scale 0.25 give 0.5, so the source loads at half size.
            float curScale = mBitmapScaleX * this.mScaleX * mSrcScale * scale;
            if (curScale > 1.0f) {
                curScale = 1.0f;
            }
         // スケーリング後のBitmapを読み込む
            Bitmap bmp = getSrcBitmap(curScale, sh);
            if (bmp != null) {
                // The view size is recovered as twice the centre position set by newObject.
                bmp = clipBgBitmap(bmp, (int)(mX * 2), (int)(mY * 2));
            }
            // If loading or cropping fails, the held bitmap is drawn instead.
            if (bmp == null) {
                 draw(canvas);
             } else {
                 // スケール系のパラメータを一時的に変更
                 float wBkup = mBitmapScaleX;
                 float hBkup = mBitmapScaleY;
                 float scaleXBkup = mScaleX;
                 float scaleYBkup = mScaleY;
                 float cxBkup = mCenterX;
                 float cyBkup = mCenterY;
                 Bitmap org = mBitmap;
                 mBitmap = bmp;
                 if (curScale == 1.0f) {
                     this.mBitmapScaleX *= mSrcScale;
                     this.mBitmapScaleY *= mSrcScale;
                 } else {
                     mBitmapScaleX = 1.0f;
                     mBitmapScaleY = 1.0f;
                     mScaleX = 1.0f/scale;
                     mScaleY = 1.0f/scale;
                     mCenterX = bmp.getWidth() * 0.5f;
                     mCenterY = bmp.getHeight() * 0.5f;
                 }
                 
                 draw(canvas);
                 
                 // The temporary bitmap is recycled only after draw has used it. Every swapped
                 // field is then restored, so the object's lasting state and its held bitmap stay
                 // as they were.
                 BitmapUtils.recycleBitmap(mBitmap);
                 this.mBitmap = org;
                 this.mScaleX = scaleXBkup;
                 this.mScaleY = scaleYBkup;
                 this.mBitmapScaleX = wBkup;
                 this.mBitmapScaleY = hBkup;
                 this.mCenterX = cxBkup;
                 this.mCenterY = cyBkup;
             }
        }
    }

    /**
     * 背景Id
     */
    public long getBgId() {
        return mBgId;
    }

    /**
     * 背景名
     */
    public String getBgName() {
        return mBgName;
    }
}
