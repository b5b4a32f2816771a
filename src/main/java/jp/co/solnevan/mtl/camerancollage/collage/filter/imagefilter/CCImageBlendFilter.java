/*
 * Base for filters built as a chain of GPUImage filters. The constructor asks the subclass for the
 * chain once, and apply runs the bitmap through each filter in list order, feeding each output
 * into the next. dispose tears the chain down, after which apply returns its input unchanged.
 */
package jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.k;

public abstract class CCImageBlendFilter extends CCImageFilter{

	private Context mContext;
	private GPUImage mGPUImage;
	List<GPUImageFilter> mFilters;

	public CCImageBlendFilter(Context context) {
		super(context);
		mContext = context;
		mGPUImage = new GPUImage(mContext);
		// The subclass hook runs inside this constructor, so subclass fields are not yet set when
		// createFilters executes.
		mFilters = this.createFilters(mContext);
	}

	protected abstract List<GPUImageFilter> createFilters(Context context);

	@Override
	public Bitmap apply(Bitmap bmp) {
		// A null or empty chain returns the input bitmap itself.
		if(mFilters != null && mGPUImage != null) {
			Iterator<GPUImageFilter> i = mFilters.iterator();
			while(i.hasNext()) {
				GPUImageFilter filter = i.next();
				mGPUImage.setFilter(filter);
				bmp = mGPUImage.getBitmapWithFilterApplied(bmp);
			}
		}
		return bmp;
	}

	@Override
	public void dispose() {
		if(mGPUImage != null) {
			mGPUImage.b();
			mGPUImage = null;
		}
		if(mFilters != null) {
			Iterator<GPUImageFilter> i = mFilters.iterator();
			while(i.hasNext()) {
				GPUImageFilter filter = i.next();
				if (filter instanceof k) {
					((k)filter).i();
					((k)filter).a(null);
				}
			}
			mFilters.clear();
			mFilters = null;
		}

	}

}
