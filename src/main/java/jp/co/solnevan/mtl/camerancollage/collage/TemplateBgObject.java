/*
 * Draws the empty background of one template photo slot. It fills every clip rect of its
 * TemplatePhotoLayout with a flat colour and draws the add bitmap centred on the slot. newObject
 * sizes the object to the slot's layout rect and centres it there, and it also sets the layout
 * data and bitmap that draw reads. The object can be clicked but not selected.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * テンプレート用フリーコードオブジェクト
 */
public class TemplateBgObject extends CollageObject
{
    // 背景の塗に使う色
    private static final int CANVAS_COLOR = 0xfff4e9d8;

    private TemplateLayout.TemplatePhotoLayout mLayoutData;

    private Bitmap mAdd;

    private Paint mBgPaint;

    private TemplateBgObject(float x, float y, float width, float height, float rotation)
    {
        super(x, y, width, height);

        mBgPaint = new Paint();
        mIsSelectable = false;
        mIsClickable = true;
        mBgPaint.setColor(CANVAS_COLOR);
    }

    /**
     * レイアウトデータと「＋」ビットマップを元に
     * テンプレートフリーコードオブジェクトを生成する
     * 
     * @param data レイアウトデータ
     * @param add ＋ビットマップ
     * @return
     */
    public static TemplateBgObject newObject(TemplateLayout.TemplatePhotoLayout data, Bitmap add)
    {
        RectF rect = data.getLayoutRect();

        float width = rect.right - rect.left;
        // Derives the size and centre from the layout rect; for example, 48,156-374,482 gives
        // 326x326 centred at (211,319).
        float height = rect.bottom - rect.top;

        float x = rect.left + width * 0.5f;
        float y = rect.top + height * 0.5f;

        float rotation = data.getLayoutRotation();

        TemplateBgObject obj = new TemplateBgObject(x, y, width, height, rotation);
        obj.mLayoutData = data;
        obj.mAdd = add;
        return obj;
    }

    @Override
    public void draw(Canvas canvas)
    {
        // フリーコードの枠に合わせてクリップ領域の背景色を塗る
        List<RectF> clips = mLayoutData.getClipRects();
        // The clip rects are drawn as given, in the template's own coordinates, and are not offset
        // by mX or mY. When clip rects overlap, the shared area is painted twice in the same
        // colour.
        for (RectF rect : clips)
        {
            canvas.drawRect(rect, mBgPaint);
        }

        // bitmapの左上座標と幅と高さ
        float left = mX - mAdd.getWidth() * 0.5f;
        // Centring works out this way: a 100x100 add bitmap with its centre at (211,319) is drawn
        // with its top-left corner at (161,269).
        float top = mY - mAdd.getHeight() * 0.5f;

        // 「+」を書き込む
        canvas.drawBitmap(mAdd, left, top, null);

    }

    /**
     * レイアウトデータを取得する
     * 
     * @return
     */
    public TemplateLayout.TemplatePhotoLayout getTemplatePhotoLayout()
    {
        return mLayoutData;
    }

}
