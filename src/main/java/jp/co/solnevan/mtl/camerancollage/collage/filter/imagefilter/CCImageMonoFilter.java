/*
 * Defines a three-step GPU filter chain for CCImageBlendFilter.
 */
package jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.e;
import jp.co.cyberagent.android.gpuimage.f;
import jp.co.cyberagent.android.gpuimage.i;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;

public class CCImageMonoFilter extends CCImageBlendFilter {

	public CCImageMonoFilter(Context context) {
		super(context);
	}

	@Override
	protected List<GPUImageFilter> createFilters(Context context) {
		List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
		i filter01 = new i();
		filter01.a(0.17f);
		filters.add(filter01);

		e filter02 = new e();
		Bitmap tex = BitmapUtils.loadAssetBitmap("imageFilter/monochrome_filter01.png", null);
		filter02.a(tex);
		filters.add(filter02);

		f filter03 = new f();
		tex = BitmapUtils.loadAssetBitmap("imageFilter/monochrome_filter02.png", null);
		filter03.a(tex);
		filters.add(filter03);

		return filters;
	}
}
