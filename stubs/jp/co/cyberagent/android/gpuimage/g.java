package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for one of GPUImage's texture blend filters (jp.co.cyberagent.android.gpuimage.g);
 * blends as k does.
 */
public class g extends k {
}
