/*
 * Creates stamp images for the collage at a fixed width of 320, with the height scaled to keep the
 * source bitmap's aspect ratio, and records which stamp each one came from. Rotation and flip
 * changes go through ImageObject first and then send an analytics event in the canvas_stamp
 * category.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Bitmap;

import jp.co.solnevan.mtl.camerancollage.app.AnalyticsTracker;

/**
 * スタンプ用Object
 */
public class StampObject extends ImageObject {
    public static final int TYPE = 4;

    public static final int DEFAULT_WIDTH = 320;

    private long mStampId;

    private String mStampName;

    private StampObject(float x, float y, float width, float height,
            Bitmap bitmap, long stampId, String stampName) {
        super(x, y, width, height, bitmap, 1.0f, "");

        mStampId = stampId;
        mStampName = stampName;
    }

    /**
     * スタンプオブジェクトを生成する
     * 
     * @param x 中心のx座標
     * @param y 中心のy座標
     * @param bitmap スタンプ画像
     * @param stampId スタンプID
     * @param stampName スタンプ名
     * @return
     */
    public static StampObject newObject(float x, float y, Bitmap bitmap,
            long stampId, String stampName) {
        float width = DEFAULT_WIDTH;
        float height;
        // The ratio maps the bitmap's width onto 320; for example, a 640x480 bitmap gives a ratio
        // of 0.5 and a height of 240.
        float ratio = width / (float) bitmap.getWidth();
        height = bitmap.getHeight() * ratio;

        StampObject obj = new StampObject(x, y, width, height, bitmap, stampId,
                stampName);
        obj.setEnableFlip(true);
        obj.setEnableHorizontal(true);
        return obj;
    }

    public String getStampName() {
        return mStampName;
    }

    public long getStampId() {
        return mStampId;
    }

    @Override
    public void setRotationAndSendGAEvent(float rotate) {
        super.setRotationAndSendGAEvent(rotate);
        // The label is the float rendered as text; for example, a rotation of 90 is sent as
        // "90.0".
        AnalyticsTracker.sendEvent("canvas_stamp", "push_horizontal", String.valueOf(rotate), null);
    }

    @Override
    public void setIsFlipAndSendGAEvent(boolean isFlip) {
        super.setIsFlipAndSendGAEvent(isFlip);
        String category = "canvas_stamp";
        String action = "push_flip";
        String label;
        // The label records the new state: "reversal" when the stamp is now flipped, "origin" when
        // it is back to normal.
        if (isFlip) {
            label = "reversal";
        } else {
            label = "origin";
        }
        AnalyticsTracker.sendEvent(category, action, label, null);
    }
}
