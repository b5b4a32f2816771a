/*
 * Overlays a brand frame image onto a photo bitmap and reports order 1. The frame is decoded from
 * bundled assets or from the app's files directory, picked by aspect-ratio band and rotated for
 * landscape. It is then resized to the photo's exact size. One frame is cached in mFrameImage
 * between calls. When the brand's filter scale is not 1, the photo is first shrunk by that scale
 * and centred, leaving a border for the frame. dispose recycles the cached frame.
 */
package jp.co.solnevan.mtl.camerancollage.collage.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.app.BrandManager;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;

/**
 * ブランドのフレーム画像を渡します。<br>
 * 自動的に合う倍率でフレームを伸縮させてくれます
 */
public class FrameFilter implements PhotoObject.Filter {

    private static final int ORDER = 1;

    private Context mContext;
    private BrandAsset mBrandAssetData;
    private Bitmap mFrameImage = null;


    public FrameFilter(Context context, BrandAsset brandAssetData) {
        mContext = context;
        mBrandAssetData = brandAssetData;
    }

    /**
     * When a valid cached frame differs in size from the request, it is resized and becomes the
     * new cache. In the other cases a frame is built by createFrameBitmap and stored.
     */
    private Bitmap getFrameImage(int srcWidth, int srcHeight) {
        Bitmap frameImage = null;
        if (!BitmapUtils.isInvalid(mFrameImage)) {
            int orgWidth = mFrameImage.getWidth();
            int orgHeight = mFrameImage.getHeight();

            if (srcWidth != orgWidth || srcHeight != orgHeight) {
                frameImage = BitmapUtils.resizeBitmap(mFrameImage, srcWidth, srcHeight, null);
                // A failed resize returns null and keeps the old cache.
                if (frameImage == null) {
                    return frameImage;
                }
                BitmapUtils.recycleReplaced(mFrameImage, frameImage);
                mFrameImage = frameImage;
                return mFrameImage;
            }
        }

        frameImage = createFrameBitmap(mBrandAssetData, srcWidth, srcHeight);
        mFrameImage = frameImage;

        return mFrameImage;
    }

    public static Bitmap createFrameBitmap(BrandAsset brandAssetData, int srcWidth, int srcHeight) {
        if (brandAssetData == null) {
            return null;
        }

        Bitmap frameBitmap = null;

        // A square source counts as vertical.
        boolean isVertical = srcHeight >= srcWidth;

        float screenWidthRatio;
        // The ratio is always long side over short side, so it is at least 1.
        if (isVertical) {
            screenWidthRatio = (float) srcHeight / (float) srcWidth;
        } else {
            screenWidthRatio = (float) srcWidth / (float) srcHeight;
        }

        String dirName = "";
        // For example 640x1136 gives 1.775, choosing "1136_". 640x960 gives 1.5, choosing "960_".
        // 600x700 gives about 1.17, leaving the prefix empty.
        if (screenWidthRatio > 1.67375f) {
            dirName = "1136_";
        } else if (screenWidthRatio > 1.25f) {
            dirName = "960_";
        }

        String assetName = brandAssetData.buildDefaultPath(dirName);

        final String ASSET_BRAND_PATH = "builtin_brands/";
        Bitmap frameImage = null;
        BitmapFactory.Options option = new BitmapFactory.Options();

        ScreenInfo screenInfo = ScreenInfo.getInstance();

        option.inPreferredConfig = screenInfo.getConfig(true);
        // A layout mode above 1 makes the decoder subsample the frame by that factor.
        option.inSampleSize = screenInfo.getLayoutMode();

        // Location 1 reads bundled assets under builtin_brands/, and 2 reads brands/ in the app's
        // files directory. Any other value leaves frameImage null, so null is returned.
        switch (brandAssetData.getLocation()) {
        case 1:
            frameImage = BitmapUtils.decodeAssetBitmap(ASSET_BRAND_PATH + assetName, option, null);
            break;
        case 2:
            String brandPath = CameranCollage.getAppContext().getFilesDir().getAbsolutePath();
            String framePath = brandPath + "/brands/" + assetName;
            frameImage = BitmapUtils.decodeFile(framePath, option, null);
            break;
        }

        if (frameImage != null) {
            // The decoded frame is treated as portrait, so for landscape sources it is rotated by
            // -90 degrees before being stretched to srcWidth x srcHeight.
            if (!isVertical) {
                Bitmap vertical = BitmapUtils.rotateBitmap(frameImage, -90, null);
                BitmapUtils.recycleReplaced(frameImage, vertical);
                frameImage = vertical;
            }

            frameBitmap = BitmapUtils.resizeBitmap(frameImage, srcWidth, srcHeight, null);
            BitmapUtils.recycleReplaced(frameImage, frameBitmap);
        }

        return frameBitmap;
    }


    @Override
    public int order() {
        return ORDER;
    }

    /**
     * scale値を返します。
     * @return
     */
    private float getFrameRate() {

        return BrandManager.getFilterScale(mBrandAssetData.getKeyStr(), mBrandAssetData.getName());
    }


    @Override
    public PhotoObject.Filter copy() {
        FrameFilter copy = new FrameFilter(mContext, mBrandAssetData);
        if (mFrameImage != null) {
            // The copy gets its own mutable ARGB_8888 frame, so disposing one filter does not
            // recycle the other's cache.
            copy.mFrameImage = mFrameImage.copy(Bitmap.Config.ARGB_8888, true);
        }

        return copy;
    }

    @Override
    public Bitmap filter(Bitmap src, PhotoObject photoObject) {
        float scale = getFrameRate();

        // リサイズ不要な場合はそのまま重ねる
        if (1.0f == scale) {
            Bitmap frameImage = getFrameImage(src.getWidth(), src.getHeight());
            if (frameImage != null) {
                // A Canvas needs a mutable bitmap, so an immutable src is copied and the original
                // is handed to recycleReplaced. If the copy fails, the photo is returned without a
                // frame.
                if (!src.isMutable()) {
                    Bitmap mutable = BitmapUtils.copyBitmap(src, null);
                    if (mutable != null) {
                        BitmapUtils.recycleReplaced(src, mutable);
                        src = mutable;
                    } else {
                        return src;
                    }
                }
                Canvas canvas = new Canvas(src);

                canvas.drawBitmap(frameImage, 0, 0, null);
            } else {
                return src;
            }

            return src;
        }

        int width = src.getWidth();
        int height = src.getHeight();

        // Example: width 1000 with scale 1.25 gives inverseScale 0.8 and diffWidth
        // (1000-800)*0.5=100. endWidth is then 900, so the photo is drawn at 80% size, centred
        // between x=100 and x=900.
        float inverseScale = 1.0f / scale;
        float diffWidth  = (width  - (width  * inverseScale)) * 0.5f;
        float diffHeight = (height - (inverseScale * height)) * 0.5f;
        float endWidth   = width  - diffWidth;
        float endHeight  = height - diffHeight;

        Bitmap frameImage = getFrameImage(width, height);
        if (frameImage != null) {

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            // The result is a new bitmap; the photo is drawn first and the frame over it, and src
            // is not recycled here.
            Bitmap result = Bitmap.createBitmap(width, height, ScreenInfo.getInstance().getConfig(true));
            Canvas canvas = new Canvas(result);

            canvas.drawBitmap(src, new Rect(0, 0, width, height), new RectF(diffWidth, diffHeight, endWidth, endHeight), paint);
            canvas.drawBitmap(frameImage, 0, 0, paint);

            return result;
        } else {
            return src;
        }
    }

    @Override
    public void dispose() {
        BitmapUtils.recycleBitmap(mFrameImage);
    }

    public BrandAsset getBrandAssetEntity() {
        return mBrandAssetData;

    }

}
