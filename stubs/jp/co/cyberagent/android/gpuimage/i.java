package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's one-value filter (jp.co.cyberagent.android.gpuimage.i): without a
 * shader it copies the image unchanged.
 */
public class i extends GPUImageFilter {

    public void a(float value) {
    }
}
