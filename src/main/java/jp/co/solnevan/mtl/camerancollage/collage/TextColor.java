/*
 * Reads the font_colors resource array into a plain int array, using opaque 0xFF171717 for any
 * entry that holds no value.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.content.Context;
import android.content.res.TypedArray;

import jp.co.solnevan.mtl.camerancollage.R;

public class TextColor {
    public static int[] getColorList(Context context) {
        TypedArray tp = context.getResources().obtainTypedArray(R.array.font_colors);
        int[] colors = new int[tp.length()];
        for (int i = 0; i < tp.length(); i++) {
            colors[i] = tp.getColor(i, 0xFF171717);
        }
        // Recycling hands the TypedArray back for reuse, so it must not be read after this line.
        tp.recycle();
        return colors;
    }
}
