package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for one of GPUImage's texture blend filters (jp.co.cyberagent.android.gpuimage.d);
 * blends as k does.
 */
public class d extends k {
}
