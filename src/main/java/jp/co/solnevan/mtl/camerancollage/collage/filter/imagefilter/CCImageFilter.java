package jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A photo effect: apply returns the filtered bitmap; dispose releases what the filter holds.
 */
public abstract class CCImageFilter {

	public CCImageFilter(Context context) {
	}

	public abstract Bitmap apply(Bitmap bmp);

	public abstract void dispose();
}
