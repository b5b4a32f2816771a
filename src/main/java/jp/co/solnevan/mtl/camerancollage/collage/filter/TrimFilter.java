/*
 * Cuts a photo bitmap to the shape of a mask bitmap: pixels become transparent where the mask's
 * alpha is 0, opaque pixels take on the mask's partial alpha, and an outline can be drawn along
 * the mask edge. The mask is either supplied as an image or rendered from a TrimPath, and filter
 * resizes it in place to match each input bitmap. After masking, filter writes the bounding box of
 * the visible area back to the PhotoObject as size, centre and offset. For template trims it may
 * also draw a brand-asset frame over the result and enlarge those values to the frame.
 */
package jp.co.solnevan.mtl.camerancollage.collage.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.TrimPath;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;

/**
 * 抜き加工フィルタ
 */
public class TrimFilter implements PhotoObject.Filter {

    /**
     * Negative sentinels stored in mTrimIndex in place of a trim index; filter tests only
     * TRIM_ID_TEMPLATE, and the TrimPath constructor sets TRIM_ID_PATH.
     */
    public static final int TRIM_ID_NONE = -1;
    public static final int TRIM_ID_PATH = -2;
    public static final int TRIM_ID_TEMPLATE = -3;
    private static final int ORDER = 1;
    private int mTrimIndex;
    private String mTrimImageName;
    /**
     * Mask whose alpha decides which pixels survive; filter may swap it for a resized copy, and
     * dispose recycles whichever bitmap is current.
     */
    private Bitmap mMaskImage;
    private TrimPath mTrimPath;
    /**
     * Placement values kept only for getters and positionToParam; filter never reads them, nor
     * mRatio or the two template fields.
     */
    private float mX;
    private float mY;
    private float mScaleX;
    private float mScaleY;
    private float mRotation;
    private float mRatio;
    private int mTemplateTrimIndex;
    private long mTemplateFrameId;

    public TrimFilter() {

    }

    /**
     * Parses position as x, y, scaleX, scaleY, rotation, then optional ratio, template trim index
     * and template frame id, the order positionToParam writes. Fewer than five elements throws
     * ArrayIndexOutOfBoundsException and a non-numeric one throws NumberFormatException;
     * "10.0,20.0,1.5,1.5,90.0" leaves the three optional fields at 0.
     */
    public TrimFilter(Bitmap image, int trimIndex, String trimImageName,
                      String position) {
        String[] elements = position.split(",");
        mTrimIndex = trimIndex;
        mTrimImageName = trimImageName;
        mMaskImage = image;
        mX = Float.valueOf(elements[0]);
        mY = Float.valueOf(elements[1]);
        mScaleX = Float.valueOf(elements[2]);
        mScaleY = Float.valueOf(elements[3]);
        mRotation = Float.valueOf(elements[4]);
        if (elements.length >= 6) {
            mRatio = Float.valueOf(elements[5]);
        }
        if (elements.length >= 7) {
            mTemplateTrimIndex = Integer.valueOf(elements[6]);
        }
        if (elements.length >= 8) {
            mTemplateFrameId = Long.valueOf(elements[7]);
        }
    }

    public TrimFilter(Bitmap image, int trimIndex, String trimImageName,
                      float x, float y, float scaleX, float scaleY, float rotation) {
        mTrimIndex = trimIndex;
        mTrimImageName = trimImageName;
        mMaskImage = image;
        mX = x;
        mY = y;
        mScaleX = scaleX;
        mScaleY = scaleY;
        mRotation = rotation;
    }

    /**
     * Clears a new width x height bitmap to fully transparent, then fills the path in opaque
     * black, so only the path interior has alpha above 0, with partial alpha on anti-aliased
     * edges.
     */
    public TrimFilter(TrimPath path, int width, int height) {
        mTrimIndex = TRIM_ID_PATH;
        mTrimPath = path;
        mTrimImageName = "standard_t00_freehand.png";
        mMaskImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mMaskImage);
        canvas.drawColor(0);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawPath(mTrimPath.toPath(), paint);
    }

    @Override
    public int order() {
        return ORDER;
    }

    @Override
    public void dispose() {
        BitmapUtils.recycleBitmap(mMaskImage);
    }

    @Override
    public Bitmap filter(Bitmap image, PhotoObject object) {
        return filter(image, object, false, 0);
    }

    /**
     * Returns a new ARGB_8888 bitmap and only reads the input. If the mask cannot be resized, the
     * input itself comes back and object is untouched; a null object skips all geometry and frame
     * work.
     */
    public Bitmap filter(Bitmap image, PhotoObject object, boolean outline, int outlineColor) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        int points[] = new int[w * h];
        image.getPixels(points, 0, w, 0, 0, w, h);
        int mw = mMaskImage.getWidth();
        int mh = mMaskImage.getHeight();
        // The loop indexes mask and image with the same x and y, so the mask must match the image
        // size; the resized mask is kept for later calls.
        if (w != mw || h != mh) {
            Bitmap mask = BitmapUtils.resizeBitmap(mMaskImage, w, h, null);
            if (mask == null) {
                return image;
            }
            BitmapUtils.recycleReplaced(mMaskImage, mask);
            mMaskImage = mask;
            mw = mMaskImage.getWidth();
            mh = mMaskImage.getHeight();
        }
        int mask[] = new int[mw * mh];
        mMaskImage.getPixels(mask, 0, mw, 0, 0, mw, mh);
        // Bounding box of visible mask pixels, started inverted so the first hit sets all four
        // sides. With no visible pixel it stays inverted, for example left 100 and right 0 at
        // width 100, and the size below clamps to 1.
        int maskLeft = w;
        int maskRight = 0;
        int maskTop = h;
        int maskBottom = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int maskIndex = y * mw + x;
                int index = y * w + x;
                if (Color.alpha(mask[maskIndex]) == 0) {
                    points[index] = 0;
                } else {
                    // A partially transparent mask pixel passes its alpha to a fully opaque photo
                    // pixel and keeps its RGB: mask alpha 0x80 over 0xFF112233 gives 0x80112233.
                    // Already translucent photo pixels keep their own alpha.
                    if(Color.alpha(mask[maskIndex]) < 0x00ff && Color.alpha(points[index]) == 0x00ff) {
                        int color = points[index];
                        points[index] = Color.argb(Color.alpha(mask[maskIndex]), Color.red(color), Color.green(color), Color.blue(color));
                    }
                    maskLeft = Math.min(maskLeft, x);
                    maskRight = Math.max(maskRight, x);
                    maskTop = Math.min(maskTop, y);
                    maskBottom = Math.max(maskBottom, y);
                }
                // マスクの端に接するピクセルを縁取り色にする
                if (outline && points[index] != 0) {
                    // A visible pixel is a border if it lies on the image edge or if any of its
                    // four neighbours has a mask value of exactly 0, the whole ARGB word and not
                    // just alpha. Neighbours reuse index because the mask now has the image's
                    // width.
                    boolean isBorder = true;
                    if (x > 0) {
                        isBorder = mask[index - 1] == 0;
                    }
                    if (!isBorder) {
                        isBorder = x >= w - 1 || mask[index + 1] == 0;
                    }
                    if (!isBorder) {
                        isBorder = y <= 0 || mask[index - w] == 0;
                    }
                    if (!isBorder) {
                        isBorder = y >= h - 1 || mask[index + w] == 0;
                    }
                    if (isBorder) {
                        points[index] = outlineColor;
                    }
                }
            }
        }
        Bitmap maskedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        maskedBitmap.setPixels(points, 0, w, 0, 0, w, h);
        // 写真のサイズと位置を抜き加工後の画像に合わせる
        if(null != object) {
            // Converts the box to object units with the bitmap scale: left 10, right 50 and scaleX
            // 2 give width 80, centre (10 + 20) * 2 = 60 and offset 20. A single-column or empty
            // mask gives a width of 0 or less, which is clamped to 1.
            float maskW = (maskRight - maskLeft) * object.getBitmapScaleX();
            if(maskW <= 0) {
                maskW = 1;
            }
            float maskH = (maskBottom - maskTop) * object.getBitmapScaleY();
            if(maskH <= 0) {
                maskH = 1;
            }
            float maskCenterX = (float)(maskLeft + (float)(maskRight - maskLeft) * 0.5f) * object.getBitmapScaleX();
            float maskCenterY = (float)(maskTop + (float)(maskBottom - maskTop) * 0.5f) * object.getBitmapScaleY();
            float maskOffsetX = (float)maskLeft * object.getBitmapScaleX();
            float maskOffsetY = (float)maskTop * object.getBitmapScaleY();
            object.setSize(maskW, maskH);
            object.setCenterPos(maskCenterX, maskCenterY);
            object.setOffset(maskOffsetX, maskOffsetY);

            // 枠画像をつけこみ
            if(mTrimIndex == TRIM_ID_TEMPLATE && object.getTemplateV2FrameId() > 0) {
                BrandAsset asset = new BrandAssetDao().findById(object.getTemplateV2FrameId());
                if(null != asset) {

                    // Converts the size just set back to bitmap pixels, rounds up and adds 2:
                    // width 80 at scaleX 2 gives 42.
                    int frameW = (int)Math.ceil(object.getWidth() / object.getBitmapScaleX()) + 2;
                    int frameH = (int)Math.ceil(object.getHeight() / object.getBitmapScaleY()) + 2;
                    Bitmap frameBmp = FrameFilter.createFrameBitmap(asset, frameW, frameH);
                    if (frameBmp != null) {
                        Canvas canvas = new Canvas(maskedBitmap);
                        // Centres the frame on the box: box centre 30 and frameW 42 give frameX 9.
                        // Near an edge this can be negative, and Canvas clips the overflow.
                        float frameX = (float)(maskLeft + (float)(maskRight - maskLeft) * 0.5f) - (float)frameW * 0.5f;
                        float frameY = (float)(maskTop + (float)(maskBottom - maskTop) * 0.5f) - (float)frameH * 0.5f;
                        Paint frameMaskPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
                        canvas.drawBitmap(frameBmp, frameX, frameY, frameMaskPaint);

                        // Replaces size and offset with the frame's in object units, 84 wide and
                        // offset 18 in the example. The centre is kept because the frame shares
                        // the box centre.
                        float frameMaskW = frameW * object.getBitmapScaleX();
                        if(frameMaskW <= 0) {
                            frameMaskW = 1;
                        }
                        float frameMaskH = frameH * object.getBitmapScaleY();
                        if(frameMaskH <= 0) {
                            frameMaskH = 1;
                        }
                        float frameMaskOffsetX = frameX * object.getBitmapScaleX();
                        float frameMaskOffsetY = frameY * object.getBitmapScaleY();
                        object.setSize(frameMaskW, frameMaskH);
                        object.setOffset(frameMaskOffsetX, frameMaskOffsetY);
                    }
                }
            }
        }

        image = maskedBitmap;

        return image;
    }

    public int getTrimIndex() {
        return mTrimIndex;
    }

    public String getTrimImageName() {
        return mTrimImageName;
    }

    public void setMaskImage(Bitmap maskImage) {
        this.mMaskImage = maskImage;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public float getRotation() {
        return mRotation;
    }

    /**
     * Writes all eight values in the order the position constructor reads them, so the output
     * parses back to the same fields.
     */
    public String positionToParam() {
        return mX + "," + mY + "," + mScaleX + "," + mScaleY + "," + mRotation + "," + mRatio + "," + mTemplateTrimIndex + "," + mTemplateFrameId;
    }

    @Override
    public PhotoObject.Filter copy() {
        // The copy gets its own mutable mask bitmap, so each filter's dispose recycles only its
        // own mask; the TrimPath is shared by reference.
        TrimFilter filter = new TrimFilter();
        filter.mTrimIndex = mTrimIndex;
        filter.mTrimImageName = mTrimImageName;
        filter.mTrimPath = mTrimPath;
        Bitmap maskImage = null;
        if(null != mMaskImage) {
            maskImage = mMaskImage.copy(Bitmap.Config.ARGB_8888, true);
        }
        filter.mMaskImage = maskImage;
        filter.mX = mX;
        filter.mY = mY;
        filter.mScaleX = mScaleX;
        filter.mScaleY = mScaleY;
        filter.mRotation = mRotation;
        filter.mRatio = mRatio;
        filter.mTemplateTrimIndex = mTemplateTrimIndex;
        filter.mTemplateFrameId = mTemplateFrameId;
        return filter;
    }

    public void setRatio(float ratio) {
        this.mRatio = ratio;
    }

    public float getRatio() {
        return mRatio;
    }

    public TrimPath getTrimPath() {
        return mTrimPath;
    }

    public int getTemplateTrimIndex() {
        return mTemplateTrimIndex;
    }

    public void setTemplateTrimIndex(int templateTrimIndex) {
        this.mTemplateTrimIndex = templateTrimIndex;
    }

    public long getTemplateFrameId() {
        return mTemplateFrameId;
    }

    public void setTemplateFrameId(long templateFrameId) {
        this.mTemplateFrameId = templateFrameId;
    }
}
