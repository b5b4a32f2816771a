/*
 * Wraps a CCImageFilter as a photo filter reporting order 0. It is built either from a numeric id
 * resolved through CCImageFilterGroup or from an existing filter instance. filter() passes the
 * bitmap through apply, copy() duplicates the wrapped filter through CCImageFilterGroup.copy, and
 * dispose releases it.
 */
package jp.co.solnevan.mtl.camerancollage.collage.filter;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter.CCImageFilter;
import jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter.CCImageFilterGroup;

public class ImageFilter implements PhotoObject.Filter {
    private static final int ORDER = 0;

    private Context mContext;
    private CCImageFilter mFilter;

    public ImageFilter(Context context, int filterId) {
        CCImageFilter filter =
                CCImageFilterGroup.createFilterForType(context, CCImageFilterGroup.type(filterId));
        init(context, filter);
    }

    public ImageFilter(Context context, CCImageFilter filter) {
        init(context, filter);
    }

    private void init(Context context, CCImageFilter filter) {
        mContext = context;
        mFilter = filter;
    }

    /**
     * The id is the ordinal of the filter's FilterType. 0 is returned both for the first type and
     * when there is no filter or no matching type, so those cases cannot be told apart.
     */
    public int getFilterId() {
        if (mFilter != null) {
            CCImageFilterGroup.FilterType type = CCImageFilterGroup.type(mFilter);
            if (type != null) {
                return type.ordinal();
            }
        }

        return 0;
    }

    public CCImageFilter getFilter() {
        return mFilter;
    }

    @Override
    public int order() {
        return ORDER;
    }

    @Override
    public PhotoObject.Filter copy() {
        return new ImageFilter(mContext, CCImageFilterGroup.copy(mContext, mFilter));
    }

    @Override
    public Bitmap filter(Bitmap src, PhotoObject photoObject) {
        // Without a wrapped filter the same bitmap instance comes back unchanged.
        if (mFilter != null) {
            return mFilter.apply(src);
        } else {
            return src;
        }
    }

    @Override
    public void dispose() {
        // A null filter makes dispose do nothing.
        if (mFilter != null) {
            mFilter.dispose();
        }
    }

}
