/*
 * Builds placeholder collage images for empty photo slots. createStubBitmap paints an RGB_565 box
 * with a flat fill, a centred add icon shrunk to fit within half the box, and a 1px outline.
 * newObject wraps that bitmap in a PhotoStubObject at the given position. If allocating the box,
 * loading the icon or resizing it fails, the bitmaps made so far are recycled and null comes back
 * out of both factories. The frame and trim IDs are plain values kept for callers; nothing in this
 * class reads them.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;

/**
 * NO IMAGE用のCollage ImageObject
 */
public class PhotoStubObject extends ImageObject
{
    public static final int TYPE = 21;

    // 背景の塗に使う色
    private static final int CANVAS_COLOR = 0xfff4e9d8;

    // 枠線の色
    public static final int BOLDER_COLOR = 0xff47413c;

    // フレームID
    private long mFrameId;

    // トリムID
    private int mTrimId;

    /**
     * constructor
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param bitmap
     */
    public PhotoStubObject(float x, float y, float width, float height, Bitmap bitmap)
    {
        super(x, y, width, height, bitmap, 1.0F, null);
    }

    /**
     * 
     * NO IMAGE用のbitmapを書き出す。
     * 
     * @param width
     * @param height
     * @return bitmap オブジェクト
     */
    public static Bitmap createStubBitmap(int width, int height)
    {
        // 返値
        Bitmap result = null;

        // RGB_565 has no alpha channel, and the opaque drawColor below covers every pixel, so the
        // box's initial contents never show.
        Bitmap boxStubBitmap = BitmapUtils.createBitmap(width, height, Bitmap.Config.RGB_565, null);
        if (boxStubBitmap != null)
        {
            // 追加アイコンを読み込む
            Bitmap stubAddBitmap = BitmapUtils.loadResourceBitmap(R.drawable.add_template, null);
            // Without the icon there is no stub at all, so the box is recycled and result stays
            // null.
            if (stubAddBitmap == null)
            {
                // bitmapを回収
                BitmapUtils.recycleBitmap(boxStubBitmap);
            } else
            {
                int boxWidth = boxStubBitmap.getWidth();
                int boxHeight = boxStubBitmap.getHeight();

                // +の大きさはBoxの1/2サイズ程度で書き出す
                int desidedWidth = boxWidth / 2;
                // Both halves use integer division, so a 301x201 box gives a 150x100 target area
                // for the icon.
                int desidedHeight = boxHeight / 2;

                // +のbitmapの縦横サイズ
                int addWidth = stubAddBitmap.getWidth();
                int addHeight = stubAddBitmap.getHeight();

                Bitmap bitmap = stubAddBitmap;
                Canvas canvas = null;

                float scale = BitmapUtils.computeFitScale(desidedWidth, desidedHeight, addWidth,
                        addHeight);
                // Only a scale below 1 triggers a resize, so an icon already smaller than the
                // target is drawn at its own size and is never enlarged.
                if (scale < 1.0F)
                {
                    // 基準サイズよりBitmapが大きい場合はリサイズする
                    int scaledWidth = (int) (addWidth * scale);
                    // The casts truncate; for example, a 200x200 icon at scale 0.75 becomes
                    // 150x150.
                    int scaledHeight = (int) (addHeight * scale);

                    bitmap = BitmapUtils.resizeBitmap(stubAddBitmap, scaledWidth, scaledHeight,
                            null);
                    BitmapUtils.recycleReplaced(stubAddBitmap, bitmap);

                    if (bitmap == null)
                    {
                        // リサイズに失敗したらNO IMAGEそのものが作れないのでここで終了
                        BitmapUtils.recycleBitmap(boxStubBitmap);
                        return result;
                    }

                    // The resized bitmap's real size is read back so that centring uses the
                    // dimensions that were actually produced.
                    addWidth = bitmap.getWidth();
                    addHeight = bitmap.getHeight();
                }

                // The canvas is made only after every step that can fail, so a failure never
                // leaves a half-painted box behind.
                canvas = new Canvas(boxStubBitmap);

                // 薄いグレーを全体に塗る
                canvas.drawColor(CANVAS_COLOR);

                // +を真ん中に書き込む
                canvas.drawBitmap(bitmap, (boxWidth - addWidth) * 0.5F, (boxHeight - addHeight)
                        * 0.5F, null);
                // The icon's pixels are now copied into the box, and bitmap is not used again
                // after this recycle, whether it is the original or the resized copy.
                BitmapUtils.recycleBitmap(bitmap);

                // 枠線を書いていく
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                paint.setColor(BOLDER_COLOR);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.0F);// 1px分の幅を指定

                Rect rect = null;
                rect = new Rect(0, 0, boxWidth, boxHeight);
                canvas.drawRect(rect, paint);

                // result is set only on this fully successful path; every other path returns null.
                result = boxStubBitmap;
            }

        }
        return result;
    }

    /**
     * NO IMAGE オブジェクトの生成
     * 
     * @param x
     * @param y
     * @param imageWidth
     * @param imageHeight
     * @return
     */
    public static PhotoStubObject newObject(float x, float y, float imageWidth, float imageHeight)
    {
        PhotoStubObject stub = null;

        Bitmap bitmap = null;
        // The float size is truncated for the bitmap; for example, 320.7 gives a 320-pixel-wide
        // bitmap, while the object itself keeps the width 320.7.
        bitmap = createStubBitmap((int) imageWidth, (int) imageHeight);
        if (bitmap != null)
        {
            // stubオブジェクトを生成
            stub = new PhotoStubObject(x, y, imageWidth, imageHeight, bitmap);
            stub.setEnableHorizontal(true);
        }

        return stub;
    }

    /**
     * This only delegates to ImageObject. Unlike StampObject, no analytics event is sent here.
     */
    @Override
    public void setRotationAndSendGAEvent(float rotate)
    {
        super.setRotationAndSendGAEvent(rotate);
    }

    /**
     * フレームIDをセットする
     * 
     * @param frameId
     */
    public void setFrameId(long frameId)
    {
        mFrameId = frameId;
    }

    /**
     * フレームIDを取得する
     * 
     * @return フレームID
     */
    public long getFrameId()
    {
        return mFrameId;
    }

    /**
     * トリムIDをセットする
     * 
     * @param trimId
     */
    public void setTrimId(int trimId)
    {
        mTrimId = trimId;
    }

    /**
     * トリムIDを取得する
     * 
     * @return トリムID
     */
    public int getTrimId()
    {
        return mTrimId;
    }

}
