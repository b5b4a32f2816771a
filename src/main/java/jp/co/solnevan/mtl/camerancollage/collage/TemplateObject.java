/*
 * A full-canvas template image, 640x960 and centred at (320,480), that cannot be selected. It
 * tracks which PhotoObject fills each of its photo slots. setTemplatePhotoLayout must be called
 * before any slot method. It stores the slot list and sizes a parallel PhotoObject array to match,
 * and the slot methods find a slot's array index with indexOf on that list. A photo placed in a
 * slot gets a z-index one below the template's own.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Bitmap;

import java.util.List;

import jp.co.solnevan.mtl.camerancollage.collage.TemplateLayout.TemplatePhotoLayout;

/**
 * テンプレートImageObject
 */
public class TemplateObject extends ImageObject
{
    // DEFAULT_WIDTH x DEFAULT_HEIGHT
    private static final float DEFAULT_WIDTH = 640.0F;

    private static final float DEFAULT_HEIGHT = 960.0F;

    // テンプレートID
    private long mTemplateId;

    // テンプレート名
    private String mTemplateName;

    // TemplateLayout参照用のレイアウトデータ
    private List<TemplatePhotoLayout> mLayoutData;

    // このテンプレートの配置済PhotoObjectたち
    private PhotoObject[] mPhotoObjects;

    private TemplateObject(float x, float y, float width, float height, Bitmap bitmap)
    {
        super(x, y, width, height, bitmap, 1.0f, "");
        mIsSelectable = false;
    }

    /**
     * テンプレートImageObjectを生成する
     * 
     * @param template_id テンプレートID
     * @param template_name テンプレート名
     * @param bitmap ビットマップ
     * @return TemplateObject
     */
    public static TemplateObject newObjecft(long template_id, String template_name, Bitmap bitmap)
    {
        // The centre is half the default size, giving (320,480), so the template covers the area
        // from 0,0 to 640,960.
        float x = DEFAULT_WIDTH * 0.5F;
        float y = DEFAULT_HEIGHT * 0.5F;
        float width = DEFAULT_WIDTH;
        float height = DEFAULT_HEIGHT;

        // The layout data and slot array stay null here until setTemplatePhotoLayout is called.
        TemplateObject obj = new TemplateObject(x, y, width, height, bitmap);
        obj.setTemplateId(template_id);
        obj.setTemplateName(template_name);

        return obj;
    }

    /**
     * テンプレートIDをセットする
     * 
     * @param template_id テンプレートID
     */
    public void setTemplateId(long template_id)
    {
        mTemplateId = template_id;
    }

    /**
     * テンプレートIDを取得する
     * 
     * @return テンプレートID
     */
    public long getTemplateId()
    {
        return mTemplateId;
    }

    /**
     * テンプレート名をセットする
     * 
     * @param template_name テンプレート名
     */
    public void setTemplateName(String template_name)
    {
        mTemplateName = template_name;
    }

    /**
     * テンプレート名を取得する
     * 
     * @return テンプレート名
     */
    public String getTemplateName()
    {
        return mTemplateName;
    }

    /**
     * TemplateLayout情報のセット
     * このobjectにどのようなテンプレート用情報を持っているのかを設定する
     * 
     * @param list
     */
    public void setTemplatePhotoLayout(List<TemplatePhotoLayout> list)
    {
        mLayoutData = list;

        // The array has one entry per slot; for example, layout 06 gives four. Calling this again
        // replaces the array, which drops every earlier photo assignment.
        final int length = list.size();
        mPhotoObjects = new PhotoObject[length];
        for (int i = 0; i < length; ++i)
        {
            mPhotoObjects[i] = null;
        }
    }

    /**
     * TemplateLayout情報の取得
     * 
     * @return
     */
    public List<TemplatePhotoLayout> getTemplatePhotoLayout()
    {
        return mLayoutData;
    }

    /**
     * 任意のTemplateObjectの中にある写真を設定する
     * 配置する箇所と写真を同時に引数に取り、indexに基づいて設定する
     * 
     * @param layout 配置する位置を示す情報
     * @param object 配置するPhotoObject
     */
    public void setPhotoObject(TemplatePhotoLayout layout, PhotoObject object)
    {

        // indexを捕まえる
        int index = mLayoutData.indexOf(layout);

        // indexが有効indexの範囲内に存在すれば、セットする
        if (index >= 0 && index < mPhotoObjects.length)
        {
            // Any PhotoObject already in this slot is overwritten; its z-index is left as it was.
            mPhotoObjects[index] = object;
            // 自分とPhotoObjectを関連付けし、object自身は自分より奥に display 順序を設定
            object.setZIndex(getZIndex() - 1);
        }
    }

    /**
     * 任意のPhotoObjectを削除する
     * 
     * @param object
     */
    public void removePhotoObject(PhotoObject object)
    {
        // 一致したら削除
        for (int i = 0; i < mPhotoObjects.length; ++i)
        {
            // equals is called on the argument, so empty (null) slots are simply skipped. Only the
            // first slot holding the object is cleared.
            if (object.equals(mPhotoObjects[i]))
            {
                mPhotoObjects[i] = null;
                break;
            }
        }
    }

    /**
     * 任意のレイアウトに設定されているPhotoObjectを取得する
     * 
     * @param layout レイアウト情報
     * @return PhotoObject
     */
    public PhotoObject getPhotoObjectByLayout(TemplatePhotoLayout layout)
    {
        // indexを捕まえる
        int index = mLayoutData.indexOf(layout);

        // The result is null when the slot is empty or when the layout is not in this template's
        // list. TemplatePhotoLayout does not override equals, so indexOf matches only the exact
        // instances from the stored list.
        PhotoObject object = null;
        // indexが有効indexの範囲内に存在すれば、オブジェクトを返す
        if (index >= 0 && index < mPhotoObjects.length)
        {
            object = mPhotoObjects[index];
        }
        return object;
    }

    /**
     * すべてのPhotoObjectを取得する
     * 
     * @return
     */
    public PhotoObject[] getAllPhotoObject()
    {
        // Returns the internal array itself. Empty slots are null, and writes made through this
        // array change the template's slots.
        return mPhotoObjects;
    }

    /**
     * インデックスを取得する
     * 
     * @param layout
     * @return
     */
    public int getTemplatePhotoLayoutIndex(TemplatePhotoLayout layout)
    {
        // indexを捕まえる
        int index = mLayoutData.indexOf(layout);
        // Returns -1 when the layout is not one of this template's slot instances.
        return index;
    }
}
