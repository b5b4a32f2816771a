package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/**
 * Stand-in for GPUImage's base filter (jp.co.cyberagent.android.gpuimage): without a shader it
 * returns a copy of the image.
 */
public class GPUImageFilter {

    Bitmap apply(Bitmap src) {
        return src.copy(Bitmap.Config.ARGB_8888, true);
    }
}
