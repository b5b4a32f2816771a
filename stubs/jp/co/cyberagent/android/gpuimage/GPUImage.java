package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for GPUImage, the OpenGL image filter renderer (jp.co.cyberagent.android.gpuimage).
 * Runs the set filter on the CPU; holds only the members the app calls.
 */
public class GPUImage {

    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** Returns a new bitmap of the same size with the filter applied. */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return filter.apply(bitmap);
    }

    /** Releases the renderer. */
    public void b() {
        filter = new GPUImageFilter();
    }
}
