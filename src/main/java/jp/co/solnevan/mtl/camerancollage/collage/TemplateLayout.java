/*
 * A fixed table of template layouts, built once in the static initialiser and looked up by
 * template code. Each layout is an ordered list of photo slots. Each slot holds a layout rect, a
 * rotation value and a list of clip rects, and the union of those clip rects is the area painted
 * for the slot. getTemplateLayout strips 'b' characters from the code, parses the rest as a
 * number, maps it onto the table with (n - 1) % MAX_COUNT and returns that layout's list. It
 * returns null when the code is not numeric or points past the end of the table. Every lookup
 * returns the same list objects, so callers can match slots by identity.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * テンプレートの写真の配置を「記録」するだけのクラス
 * このクラスからテンプレートのレイアウトを取り出して使う。
 * 矩形で扱うので注意が必要。基本は直接取り扱わないようにすべき。
 */
public class TemplateLayout {
    /**
     * Codes wrap every 50 numbers, so codes 1 and 51 both map to table index 0. With 11 layouts in
     * the table, indices 11 to 49 find nothing.
     */
    private static final int MAX_COUNT = 50;

    /**
     * 写真を配置する四角形の領域を集めたもの
     * */
    public static class TemplatePhotoLayout {
        /**
         * TemplateBgObject takes this rect's centre and size as the slot's position and extent. It
         * need not match the clip rects and can reach past them.
         */
        private RectF mLayoutRect;

        private float mLayoutRotation;

        /**
         * The clip rects may overlap one another. They are painted with a single paint, so their
         * order does not change the result.
         */
        private List<RectF> mClipRects;

        /**
         * Only the static block below creates instances. The rect and the list are stored by
         * reference, not copied.
         */
        private TemplatePhotoLayout(RectF rect, float rotation,
                List<RectF> clipRects) {
            mLayoutRect = rect;
            mLayoutRotation = rotation;
            mClipRects = clipRects;
        }

        /**
         * Returns the stored list itself, so any change made through it shows up in every later
         * lookup.
         */
        public List<RectF> getClipRects() {
            return mClipRects;
        }

        public RectF getLayoutRect() {
            return mLayoutRect;
        }

        public float getLayoutRotation() {
            return mLayoutRotation;
        }
    }

    /**
     * Template用写真配置データ
     */
    private static final ArrayList<List<TemplatePhotoLayout>> sTemplatePhotoLayout;
    static {
        // The table's position is the layout number minus one, so the blocks must be added in
        // their numbered order, because getTemplateLayout indexes by position.
        sTemplatePhotoLayout = new ArrayList<List<TemplatePhotoLayout>>();

        // 01 レイアウト
        {
            // Layout 01 has three slots, each with a non-zero rotation value.
            List<TemplatePhotoLayout> list = new ArrayList<TemplatePhotoLayout>();
            // 写真1枚目
            List<RectF> clips = new ArrayList<RectF>();
            RectF rect = new RectF(0.0f, 0.0f, 375.0f, 285.0f);
            clips.add(rect);
            // The first slot's area is an L shape: a band 375 wide with a strip 260 wide stacked
            // below it.
            RectF rect1 = new RectF(0.0f, 285.0f, 260.0f, 319.0f);
            clips.add(rect1);
            TemplatePhotoLayout photo = new TemplatePhotoLayout(
                    new RectF(6.0f, 34.0f, 372.0f, 320.0f), 2.6f, clips);
            list.add(photo);
            // 写真2枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(268.0f, 277.0f, 640.0f, 573.0f));
            // The second slot's layout rect ends at x 670, past its clip rect's right edge at 640.
            photo = new TemplatePhotoLayout(new RectF(270.0f, 276.0f, 670.0f,
                    576.0f), -2.8f, clips);
            list.add(photo);
            // 写真3枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(6.0f, 603.0f, 379.0f, 904.0f));
            photo = new TemplatePhotoLayout(new RectF(8.0f, 604.0f, 374.0f,
                    894.0f), 2.0f, clips);
            list.add(photo);
            sTemplatePhotoLayout.add(list);
        }

        // 02 レイアウト
        {
            // Layout 02 has three slots, all with rotation 0. For slots two and three the layout
            // rect is exactly the clip rect; for slot one it is a little larger.
            List<TemplatePhotoLayout> list = new ArrayList<TemplatePhotoLayout>();
            // 写真1枚目
            List<RectF> clips = new ArrayList<RectF>();
            clips.add(new RectF(49.0f, 157.0f, 372.0f, 476.0f));
            TemplatePhotoLayout photo = new TemplatePhotoLayout(new RectF(
                    48.0f, 156.0f, 374.0f, 482.0f), 0f, clips);
            list.add(photo);
            // 写真2枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(396.0f, 200.0f, 634.0f, 494.0f));
            photo = new TemplatePhotoLayout(new RectF(396.0f, 200.0f, 634.0f,
                    494.0f), 0f, clips);
            list.add(photo);
            // 写真3枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(256.0f, 550.0f, 592.0f, 882.0f));
            photo = new TemplatePhotoLayout(new RectF(256.0f, 550.0f, 592.0f,
                    882.0f), 0f, clips);
            list.add(photo);
            sTemplatePhotoLayout.add(list);
        }

        // 03 レイアウト
        {
            // Layout 03 has three tilted slots. Slot one's layout rect starts at x -18, left of
            // its clip rect.
            List<TemplatePhotoLayout> list = new ArrayList<TemplatePhotoLayout>();
            // 写真1枚目
            List<RectF> clips = new ArrayList<RectF>();
            clips.add(new RectF(0.0f, 22.0f, 343.0f, 334.0f));
            TemplatePhotoLayout photo = new TemplatePhotoLayout(new RectF(
                    -18.0f, 34.0f, 340.0f, 320.0f), -4.6f, clips);
            list.add(photo);
            // 写真2枚目
            clips = new ArrayList<RectF>();
            // Slot two's area is two stacked rects, a narrower one above a wider one.
            clips.add(new RectF(0.0f, 653.0f, 271.0f, 730.0f));
            clips.add(new RectF(0.0f, 730.0f, 318.0f, 923.0f));
            photo = new TemplatePhotoLayout(new RectF(0.0f, 662.0f, 310.0f,
                    914.0f), -5.2f, clips);
            list.add(photo);
            // 写真3枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(271.0f, 378.0f, 626.0f, 678.0f));
            photo = new TemplatePhotoLayout(new RectF(278.0f, 386.0f, 618.0f,
                    666.0f), 3.2f, clips);
            list.add(photo);
            sTemplatePhotoLayout.add(list);
        }

        // 04 レイアウト
        {
            // Layout 04 has three tilted slots. Slot one's layout rect reaches x 658, beyond its
            // clip's 640.
            List<TemplatePhotoLayout> list = new ArrayList<TemplatePhotoLayout>();
            // 写真1枚目
            List<RectF> clips = new ArrayList<RectF>();
            clips.add(new RectF(273.0f, 0.0f, 640.0f, 324.0f));
            TemplatePhotoLayout photo = new TemplatePhotoLayout(new RectF(
                    290.0f, 16.0f, 658.0f, 302.0f), -8.4f, clips);
            list.add(photo);
            // 写真2枚目
            clips = new ArrayList<RectF>();
            // These two clip rects overlap between y 396 and 588, and the slot's layout rect
            // starts at x -8.
            clips.add(new RectF(0.0f, 341.0f, 396.0f, 588.0f));
            clips.add(new RectF(0.0f, 396.0f, 270.0f, 672.0f));
            photo = new TemplatePhotoLayout(new RectF(-8.0f, 354.0f, 392.0f,
                    658.0f), -4.6f, clips);
            list.add(photo);
            // 写真3枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(268.0f, 590.0f, 640.0f, 713.0f));
            clips.add(new RectF(247.0f, 713.0f, 640.0f, 920.0f));
            photo = new TemplatePhotoLayout(new RectF(260.0f, 612.0f, 626.0f,
                    902.0f), 6.0f, clips);
            list.add(photo);
            sTemplatePhotoLayout.add(list);
        }

        // 05 レイアウト
        {
            // Layout 05 has three slots, each clipped by a single rect. The first has rotation 0
            // and the other two are tilted in opposite directions.
            List<TemplatePhotoLayout> list = new ArrayList<TemplatePhotoLayout>();
            // 写真1枚目
            List<RectF> clips = new ArrayList<RectF>();
            clips.add(new RectF(64.0f, 30.0f, 605.0f, 528.0f));
            TemplatePhotoLayout photo = new TemplatePhotoLayout(new RectF(
                    66.0f, 30.0f, 608.0f, 532.0f), 0f, clips);
            list.add(photo);
            // 写真2枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(36.0f, 562.0f, 346.0f, 911.0f));
            photo = new TemplatePhotoLayout(new RectF(56.0f, 576.0f, 326.0f,
                    896.0f), -8.0f, clips);
            list.add(photo);
            // 写真3枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(351.0f, 597.0f, 640.0f, 954.0f));
            photo = new TemplatePhotoLayout(new RectF(360.0f, 606.0f, 628.0f,
                    948.0f), 5.0f, clips);
            list.add(photo);
            sTemplatePhotoLayout.add(list);
        }

        // 06 レイアウト
        {
            // Layout 06 has four slots, all with rotation 0. The first three are each an L shape
            // made of two stacked clip rects, and the fourth is a single rect.
            List<TemplatePhotoLayout> list = new ArrayList<TemplatePhotoLayout>();
            // 写真1枚目
            List<RectF> clips = new ArrayList<RectF>();
            clips.add(new RectF(16.0f, 62.0f, 356.0f, 251.0f));
            clips.add(new RectF(16.0f, 251.0f, 289.0f, 390.0f));
            TemplatePhotoLayout photo = new TemplatePhotoLayout(new RectF(
                    16.0f, 62.0f, 358.0f, 390.0f), 0f, clips);
            list.add(photo);
            // 写真2枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(291.0f, 254.0f, 614.0f, 440.0f));
            clips.add(new RectF(371.0f, 440.0f, 614.0f, 564.0f));
            photo = new TemplatePhotoLayout(new RectF(292.0f, 254.0f, 614.0f,
                    566.0f), 0f, clips);
            list.add(photo);
            // 写真3枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(49.0f, 442.0f, 372.0f, 592.0f));
            clips.add(new RectF(49.0f, 592.0f, 301.0f, 752.0f));
            photo = new TemplatePhotoLayout(new RectF(50.0f, 442.0f, 374.0f,
                    754.0f), 0f, clips);
            list.add(photo);
            // 写真4枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(302.0f, 592.0f, 623.0f, 905.0f));
            photo = new TemplatePhotoLayout(new RectF(302.0f, 592.0f, 626.0f,
                    904.0f), 0f, clips);
            list.add(photo);
            sTemplatePhotoLayout.add(list);
        }

        // 07 レイアウト
        {
            // Layout 07 has two slots. Each slot's area is three stacked clip rects of different
            // widths.
            List<TemplatePhotoLayout> list = new ArrayList<TemplatePhotoLayout>();
            // 写真1枚目
            List<RectF> clips = new ArrayList<RectF>();
            clips.add(new RectF(0.0f, 21.0f, 330.0f, 354.0f));
            clips.add(new RectF(0.0f, 354.0f, 226.0f, 482.0f));
            clips.add(new RectF(0.0f, 482.0f, 218.0f, 513.0f));
            TemplatePhotoLayout photo = new TemplatePhotoLayout(new RectF(
                    6.0f, 40.0f, 318.0f, 498.0f), -6.9f, clips);
            list.add(photo);
            // 写真2枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(226.0f, 357.0f, 632.0f, 463.0f));
            clips.add(new RectF(221.0f, 463.0f, 632.0f, 566.0f));
            clips.add(new RectF(197.0f, 566.0f, 632.0f, 935.0f));
            photo = new TemplatePhotoLayout(new RectF(214.0f, 366.0f, 620.0f,
                    926.0f), 3.4f, clips);
            list.add(photo);
            sTemplatePhotoLayout.add(list);
        }

        // 08 レイアウト
        {
            // Layout 08 has three tilted slots.
            List<TemplatePhotoLayout> list = new ArrayList<TemplatePhotoLayout>();
            // 写真1枚目
            List<RectF> clips = new ArrayList<RectF>();
            clips.add(new RectF(0.0f, 50.0f, 319.0f, 431.0f));
            clips.add(new RectF(0.0f, 431.0f, 311.0f, 542.0f));
            // This third clip rect is a small 24x15 patch just to the right of the slot's other
            // two rects.
            clips.add(new RectF(311.0f, 506.0f, 335.0f, 521.0f));
            TemplatePhotoLayout photo = new TemplatePhotoLayout(new RectF(
                    6.0f, 56.0f, 320.0f, 530.0f), -4.8f, clips);
            list.add(photo);
            // 写真2枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(322.0f, 205.0f, 632.0f, 404.0f));
            clips.add(new RectF(313.0f, 404.0f, 632.0f, 505.0f));
            clips.add(new RectF(400.0f, 505.0f, 632.0f, 522.0f));
            photo = new TemplatePhotoLayout(new RectF(324.0f, 216.0f, 624.0f,
                    512.0f), 5.3f, clips);
            list.add(photo);
            // 写真3枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(80.0f, 550.0f, 595.0f, 923.0f));
            photo = new TemplatePhotoLayout(new RectF(96.0f, 576.0f, 580.0f,
                    900.0f), 6.8f, clips);
            list.add(photo);
            sTemplatePhotoLayout.add(list);
        }

        // 09 レイアウト
        {
            // Layout 09 has four slots. Three of them use two or three stacked clip rects, and the
            // last uses one.
            List<TemplatePhotoLayout> list = new ArrayList<TemplatePhotoLayout>();
            // 写真1枚目
            List<RectF> clips = new ArrayList<RectF>();
            clips.add(new RectF(7.0f, 168.0f, 320.0f, 421.0f));
            clips.add(new RectF(7.0f, 421.0f, 316.0f, 515.0f));
            TemplatePhotoLayout photo = new TemplatePhotoLayout(new RectF(
                    18.0f, 180.0f, 318.0f, 510.0f), -4.8f, clips);
            list.add(photo);
            // 写真2枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(322.0f, 164.0f, 639.0f, 418.0f));
            clips.add(new RectF(318.0f, 418.0f, 639.0f, 458.0f));
            clips.add(new RectF(314.0f, 458.0f, 639.0f, 519.0f));
            photo = new TemplatePhotoLayout(new RectF(330.0f, 180.0f, 630.0f,
                    510.0f), 5.2f, clips);
            list.add(photo);
            // 写真3枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(321.0f, 545.0f, 633.0f, 835.0f));
            clips.add(new RectF(325.0f, 835.0f, 633.0f, 900.0f));
            photo = new TemplatePhotoLayout(new RectF(320.0f, 558.0f, 620.0f,
                    888.0f), 5.0f, clips);
            list.add(photo);
            // 写真4枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(16.0f, 550.0f, 323.0f, 884.0f));
            photo = new TemplatePhotoLayout(new RectF(18.0f, 554.0f, 318.0f,
                    884.0f), -2.0f, clips);
            list.add(photo);
            sTemplatePhotoLayout.add(list);
        }

        // 10 レイアウト
        {
            // Layout 10 has two slots, and the first slot's layout rect shares its right edge at
            // 640 with its clip rect.
            List<TemplatePhotoLayout> list = new ArrayList<TemplatePhotoLayout>();
            // 写真1枚目
            List<RectF> clips = new ArrayList<RectF>();
            clips.add(new RectF(160.0f, 0f, 640.0f, 480.0f));
            TemplatePhotoLayout photo = new TemplatePhotoLayout(new RectF(
                    188.0f, 22.0f, 640.0f, 478.0f), -4.1f, clips);
            list.add(photo);
            // 写真2枚目
            clips = new ArrayList<RectF>();
            // A thin strip 21 high sits above the second slot's main clip rect.
            clips.add(new RectF(0f, 460.0f, 185.0f, 481.0f));
            clips.add(new RectF(0f, 481.0f, 500.0f, 960.0f));
            photo = new TemplatePhotoLayout(new RectF(22.0f, 482.0f, 488.0f,
                    948.0f), 3.4f, clips);
            list.add(photo);
            sTemplatePhotoLayout.add(list);
        }

        // 11 レイアウト
        {
            // Layout 11 has two slots with rotation 0, and each slot's layout rect is exactly its
            // clip rect.
            List<TemplatePhotoLayout> list = new ArrayList<TemplatePhotoLayout>();
            // 写真1枚目
            List<RectF> clips = new ArrayList<RectF>();
            clips.add(new RectF(43.0f, 51.0f, 522.0f, 516.0f));
            TemplatePhotoLayout photo = new TemplatePhotoLayout(new RectF(
                    43.0f, 51.0f, 522.0f, 516.0f), 0f, clips);
            list.add(photo);
            // 写真2枚目
            clips = new ArrayList<RectF>();
            clips.add(new RectF(285.0f, 583.0f, 614.0f, 903.0f));
            photo = new TemplatePhotoLayout(new RectF(285.0f, 583.0f, 614.0f,
                    903.0f), 0f, clips);
            list.add(photo);
            sTemplatePhotoLayout.add(list);
        }
    }

    /**
     * 上記sTemplatePhotoLayoutデータから対応するレイアウトデータを取り出す
     * 
     * @param data
     * @return
     */
    public static List<TemplatePhotoLayout> getTemplateLayout(String data) {
        List<TemplatePhotoLayout> result = null;
        // replace removes every 'b', not just the leading one, so "b12" becomes "12" and "b1b"
        // becomes "1". A code such as "1b" is left as it is and then fails to parse.
        if (data.startsWith("b")) {
            data = data.replace("b", "");
        }

        try {
            // Integer.valueOf throws NumberFormatException for empty or non-numeric text, and the
            // catch below turns that into a null result.
            int num = Integer.valueOf(data);
            // Trace: "b03" gives 3, then index 2, which is layout 03. "53" gives 52, which also
            // maps to index 2.
            num = (num - 1) % MAX_COUNT;

            // 該当するレイアウトデータが無ければnullのまま
            if (num < sTemplatePhotoLayout.size()) {
                result = sTemplatePhotoLayout.get(num);
            }
        } catch (NumberFormatException e) {
            // 数値に変換できなかった。。
        }
        // The result is null for codes with no matching layout. Otherwise it is the shared list
        // from the table.
        return result;
    }
}
