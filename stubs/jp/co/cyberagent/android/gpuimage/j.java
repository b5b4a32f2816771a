package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for one of GPUImage's texture blend filters (jp.co.cyberagent.android.gpuimage.j);
 * blends as k does.
 */
public class j extends k {
}
