/*
 * Defines a three-step GPU filter chain for CCImageBlendFilter, each step handed a bitmap loaded
 * from an imageFilter asset.
 */
package jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.d;
import jp.co.cyberagent.android.gpuimage.e;
import jp.co.cyberagent.android.gpuimage.f;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;

public class CCImageValenciaFilter extends CCImageBlendFilter {

	public CCImageValenciaFilter(Context context) {
		super(context);
	}

	@Override
	protected List<GPUImageFilter> createFilters(Context context) {
		List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
		d filter01 = new d();
		Bitmap tex = BitmapUtils.loadAssetBitmap("imageFilter/vintage_filter01.png", null);
		filter01.a(tex);
		filters.add(filter01);
		e filter02 = new e();
		tex = BitmapUtils.loadAssetBitmap("imageFilter/vintage_filter02.png", null);
		filter02.a(tex);
		filters.add(filter02);
		f filter03 = new f();
		tex = BitmapUtils.loadAssetBitmap("imageFilter/vintage_filter03.png", null);
		filter03.a(tex);
		filters.add(filter03);
		return filters;
	}

}
