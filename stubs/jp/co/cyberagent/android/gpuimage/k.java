package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/**
 * Stand-in for GPUImage's two-input (texture) blend filter (jp.co.cyberagent.android.gpuimage.k):
 * multiplies the image by the texture, stretched to the image's size, weighted by the texture's
 * alpha.
 */
public class k extends GPUImageFilter {

    private Bitmap texture;

    /** Sets the texture; null clears it, and the filter then copies the image unchanged. */
    public void a(Bitmap bitmap) {
        texture = bitmap;
    }

    /** Releases the filter's resources. */
    public void i() {
        texture = null;
    }

    @Override
    Bitmap apply(Bitmap src) {
        Bitmap out = super.apply(src);
        if (texture == null) {
            return out;
        }
        int w = out.getWidth(), h = out.getHeight(), tw = texture.getWidth(), th = texture.getHeight();
        int[] px = new int[w * h];
        int[] tx = new int[tw * th];
        out.getPixels(px, 0, w, 0, 0, w, h);
        texture.getPixels(tx, 0, tw, 0, 0, tw, th);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int s = px[y * w + x];
                int t = tx[(y * th / h) * tw + x * tw / w];
                int ta = t >>> 24;
                int r = 0xFF000000 & s;
                for (int shift = 0; shift < 24; shift += 8) {
                    int sc = (s >> shift) & 0xFF;
                    int mul = sc * ((t >> shift) & 0xFF) / 255;
                    r |= (sc + (mul - sc) * ta / 255) << shift;
                }
                px[y * w + x] = r;
            }
        }
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }
}
