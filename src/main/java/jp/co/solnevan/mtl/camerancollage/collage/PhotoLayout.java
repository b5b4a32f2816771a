/*
 * Turns a layout key into one Rect per photo: findSpec checks the key against the table, and
 * getLayoutRect splits the spec into rows or columns and cuts the canvas with integer math. The
 * same table serves square and tall keys; only the height differs.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * 写真レイアウトの表. キーは "s"(正方形 640x640) または "r"(長方形 640x960)、写真の枚数、"_" と番号
 * (例 "s3_2"). 各レイアウトは行ごとの写真の数で書き、"c" で始まるものは列ごとの数. 行(列)は同じ高さ
 * (幅)に、その中の写真は同じ幅(高さ)に分ける. 矩形はキャンバスの px.
 */
public class PhotoLayout {

    /** 写真選択で一度に選べる最大数 */
    private static final int MAX_PHOTO_COUNT = 10;
    private static final int CANVAS_WIDTH = 640;
    private static final int SQUARE_HEIGHT = 640;
    private static final int RECT_HEIGHT = 960;

    /** 写真の枚数 - 1 ごとのレイアウト */
    private static final String[][] LAYOUTS = {
            {"1"},
            {"1,1", "c1,1"},
            {"1,2", "2,1", "c1,2"},
            {"2,2", "1,3", "c1,3"},
            {"2,3", "3,2"},
            {"2,2,2", "3,3"},
            {"2,3,2", "3,4"},
            {"2,2,2,2", "3,2,3"},
            {"3,3,3"},
            {"2,2,2,2,2", "3,4,3"},
    };

    public static List<String> getLayoutKeys(boolean square, int photoCount) {
        List<String> keys = new ArrayList<String>();
        for (int i = 1; i <= getLayoutCount(square, photoCount); i++) {
            keys.add((square ? "s" : "r") + photoCount + "_" + i);
        }
        return keys;
    }

    public static int getLayoutCount(boolean square, int photoCount) {
        // Counts outside 1 to 10 have no layouts; square is not read.
        return (photoCount < 1 || photoCount > MAX_PHOTO_COUNT) ? 0 : LAYOUTS[photoCount - 1].length;
    }

    /**
     * @return 写真ごとの矩形. 表にないキー("" を含む)は null
     */
    public static List<Rect> getLayoutRect(String id) {
        String spec = findSpec(id);
        if (spec == null) {
            return null;
        }
        boolean columns = spec.startsWith("c");
        String[] groups = (columns ? spec.substring(1) : spec).split(",");
        int width = getLayoutMaxWidth(id);
        int height = getLayoutMaxHeight(id);
        List<Rect> rects = new ArrayList<Rect>();
        for (int g = 0; g < groups.length; g++) {
            int count = Integer.parseInt(groups[g]);
            for (int i = 0; i < count; i++) {
                if (columns) {
                    // Bounds use integer division with the same formula on both sides of a shared
                    // edge, so cells meet without gaps: three groups on 640 give bounds 0, 213,
                    // 426 and 640. For "c1,2" on a 960 tall canvas (r3_3) the cells are
                    // (0,0,320,960), (320,0,640,480) and (320,480,640,960).
                    rects.add(new Rect(width * g / groups.length, height * i / count,
                            width * (g + 1) / groups.length, height * (i + 1) / count));
                } else {
                    // For "s3_2", spec "2,1", the rows give (0,0,320,320), (320,0,640,320) and
                    // (0,320,640,640).
                    rects.add(new Rect(width * i / count, height * g / groups.length,
                            width * (i + 1) / count, height * (g + 1) / groups.length));
                }
            }
        }
        return rects;
    }

    public static int getLayoutMaxWidth(String id) {
        return CANVAS_WIDTH;
    }

    /** 長方形のキーは 960、それ以外("" を含む)は 640 */
    public static int getLayoutMaxHeight(String id) {
        return (id != null && id.startsWith("r")) ? RECT_HEIGHT : SQUARE_HEIGHT;
    }

    private static String findSpec(String id) {
        // The whole key must match, so "s2_1x" and "" give null.
        if (id == null || !id.matches("[sr]\\d+_\\d+")) {
            return null;
        }
        String[] parts = id.substring(1).split("_");
        int count = Integer.parseInt(parts[0]);
        int index = Integer.parseInt(parts[1]);
        // The count check inside getLayoutCount also keeps the index into LAYOUTS in range.
        if (index < 1 || index > getLayoutCount(true, count)) {
            return null;
        }
        return LAYOUTS[count - 1][index - 1];
    }
}
