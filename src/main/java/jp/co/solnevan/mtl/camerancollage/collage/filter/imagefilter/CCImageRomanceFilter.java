/*
 * Defines a four-step GPU filter chain for CCImageBlendFilter, each step handed a bitmap loaded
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
import jp.co.cyberagent.android.gpuimage.g;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;

public class CCImageRomanceFilter extends CCImageBlendFilter {

	public CCImageRomanceFilter(Context context) {
		super(context);
	}

	@Override
	protected List<GPUImageFilter> createFilters(Context context) {
		List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
		e filter01 = new e();
		Bitmap tex = BitmapUtils.loadAssetBitmap("imageFilter/romance_filter01.png", null);
		filter01.a(tex);
		filters.add(filter01);

		d filter02 = new d();
		tex = BitmapUtils.loadAssetBitmap("imageFilter/romance_filter02.png", null);
		filter02.a(tex);
		filters.add(filter02);

		g filter03 = new g();
		tex = BitmapUtils.loadAssetBitmap("imageFilter/romance_filter03.png", null);
		filter03.a(tex);
		filters.add(filter03);

		f filter04 = new f();
		tex = BitmapUtils.loadAssetBitmap("imageFilter/romance_filter04.png", null);
		filter04.a(tex);
		filters.add(filter04);

		return filters;
	}
}
