/*
 * Defines a two-step GPU filter chain for CCImageBlendFilter, each step handed a bitmap loaded
 * from an imageFilter asset.
 */
package jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.f;
import jp.co.cyberagent.android.gpuimage.j;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;

public class CCImageWineFilter extends CCImageBlendFilter {

	public CCImageWineFilter(Context context) {
		super(context);
	}

	@Override
	protected List<GPUImageFilter> createFilters(Context context) {
		List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
		j filter01 = new j();
		Bitmap tex = BitmapUtils.loadAssetBitmap("imageFilter/warm_filter01.png", null);
		filter01.a(tex);
		filters.add(filter01);
		f filter02 = new f();
		tex = BitmapUtils.loadAssetBitmap("imageFilter/warm_filter02.png", null);
		filter02.a(tex);
		filters.add(filter02);
		return filters;
	}
}
