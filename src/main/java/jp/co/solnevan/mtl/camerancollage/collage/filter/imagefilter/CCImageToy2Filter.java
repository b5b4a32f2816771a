/*
 * Defines a one-step GPU filter chain for CCImageBlendFilter from a single imageFilter asset
 * bitmap.
 */
package jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.f;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;

public class CCImageToy2Filter extends CCImageBlendFilter {

	public CCImageToy2Filter(Context context) {
		super(context);
	}

	@Override
	protected List<GPUImageFilter> createFilters(Context context) {
		List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
		f filter01 = new f();
		Bitmap tex = BitmapUtils.loadAssetBitmap("imageFilter/toy_filter01.png", null);
		filter01.a(tex);
		filters.add(filter01);
		return filters;
	}
}
