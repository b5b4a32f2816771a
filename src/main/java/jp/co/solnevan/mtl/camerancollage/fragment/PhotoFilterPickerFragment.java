/*
 * Shows up to five filter previews of one photo, each labelled with its filter type's name and
 * checked when its id equals the selected id. onCreateView reads the ids, the selected id, a
 * source thumbnail and a photo id from the arguments bundle. For each filter other than Normal it
 * looks up a filtered bitmap in BitmapCache. On a miss it shows the unfiltered thumbnail and
 * starts a FilterThumbTask, which renders the filtered bitmap off the UI thread, caches it and
 * swaps it into the slot. A tap stores that slot's id in selectedId, moves the check mark and
 * reports the id to a parent fragment implementing FilterSelectListener.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter.CCImageFilter;
import jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter.CCImageFilterGroup;
import jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter.CCImageFilterGroup.FilterType;
import jp.co.solnevan.mtl.camerancollage.photos.BitmapCache;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class PhotoFilterPickerFragment extends Fragment implements View.OnClickListener {
    public static interface FilterSelectListener {
        void onFilterSelected(long id);
    }
    /**
     * Equals Normal's ordinal, so its value follows FilterType's declaration order; onCreateView
     * turns each id back into a type with CCImageFilterGroup.type((int) id).
     */
    public static final long NORMAL_FILTER_ID = FilterType.Normal.ordinal();

    private long[]     ids;
    private long       selectedId;
    /**
     * Slot i in each of these three arrays belongs to ids[i], so a picker shows at most five
     * filters.
     */
    private ImageView  thumbViews[] = new ImageView[5];
    private View       checkViews[] = new View[5];
    private TextView   nameViews[] = new TextView[5];
    private View rootView;
    private Bitmap thumbBitmap;

    /**
     * Selections go only to the parent fragment, and only if it implements FilterSelectListener;
     * otherwise this returns null and taps update just the check marks.
     */
    private FilterSelectListener getListener() {
        Fragment f = getParentFragment();
        if (f == null || !(f instanceof FilterSelectListener)) {
            return null;
        }
        return (FilterSelectListener) f;
    }

    public static PhotoFilterPickerFragment newInstance(long[] ids, long selectedId, Bitmap thumb, long photoId) {
        PhotoFilterPickerFragment f = new PhotoFilterPickerFragment();
        Bundle args = new Bundle();
        args.putLongArray("ids", ids);
        args.putLong("selected_id", selectedId);
        args.putParcelable("thumb_image", thumb);
        args.putLong("photo_id", photoId);
        f.setArguments(args);
        return f;
    }

    /**
     * Hides every check mark first so at most one stays visible, then shows the one for the tapped
     * view; an unknown id leaves all hidden. It reports the selectedId field, so callers must
     * assign it before calling.
     */
    private void selectItem(int id) {
        for (View v: checkViews) v.setVisibility(View.INVISIBLE);
        switch (id) {
        case R.id.img_filter_item_1:
            checkViews[0].setVisibility(View.VISIBLE);
            break;
        case R.id.img_filter_item_2:
            checkViews[1].setVisibility(View.VISIBLE);
            break;
        case R.id.img_filter_item_3:
            checkViews[2].setVisibility(View.VISIBLE);
            break;
        case R.id.img_filter_item_4:
            checkViews[3].setVisibility(View.VISIBLE);
            break;
        case R.id.img_filter_item_5:
            checkViews[4].setVisibility(View.VISIBLE);
            break;
        }
        FilterSelectListener listener = getListener();
        if (null != listener)
            listener.onFilterSelected(selectedId);
    }

    @Override
    public void onClick(View v) {
        // Taps are handled only when ClickGuard.canClick() returns true.
        if (ClickGuard.canClick()) {
            switch (v.getId()) {
            case R.id.img_filter_item_1:
                selectedId = ids[0];
                selectItem(v.getId());
                break;
            case R.id.img_filter_item_2:
                selectedId = ids[1];
                selectItem(v.getId());
                break;
            case R.id.img_filter_item_3:
                selectedId = ids[2];
                selectItem(v.getId());
                break;
            case R.id.img_filter_item_4:
                selectedId = ids[3];
                selectItem(v.getId());
                break;
            case R.id.img_filter_item_5:
                selectedId = ids[4];
                selectItem(v.getId());
                break;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo_filter_picker, container, false);

        thumbViews[0] = (ImageView) rootView.findViewById(R.id.img_filter_item_1);
        thumbViews[1] = (ImageView) rootView.findViewById(R.id.img_filter_item_2);
        thumbViews[2] = (ImageView) rootView.findViewById(R.id.img_filter_item_3);
        thumbViews[3] = (ImageView) rootView.findViewById(R.id.img_filter_item_4);
        thumbViews[4] = (ImageView) rootView.findViewById(R.id.img_filter_item_5);
        // Every slot starts hidden, and the loop below reveals only slots that have an id, so with
        // three ids slots four and five stay invisible.
        for (ImageView img: thumbViews) {
            img.setVisibility(View.INVISIBLE);
            img.setOnClickListener(this);
        }

        checkViews[0] = rootView.findViewById(R.id.check_filter_item_1);
        checkViews[1] = rootView.findViewById(R.id.check_filter_item_2);
        checkViews[2] = rootView.findViewById(R.id.check_filter_item_3);
        checkViews[3] = rootView.findViewById(R.id.check_filter_item_4);
        checkViews[4] = rootView.findViewById(R.id.check_filter_item_5);
        for (View v: checkViews) v.setVisibility(View.INVISIBLE);

        nameViews[0] = (TextView) rootView.findViewById(R.id.text_filter_item_1);
        nameViews[1] = (TextView) rootView.findViewById(R.id.text_filter_item_2);
        nameViews[2] = (TextView) rootView.findViewById(R.id.text_filter_item_3);
        nameViews[3] = (TextView) rootView.findViewById(R.id.text_filter_item_4);
        nameViews[4] = (TextView) rootView.findViewById(R.id.text_filter_item_5);
        for (TextView tv: nameViews) tv.setVisibility(View.INVISIBLE);

        Bundle args = getArguments();
        ids = args.getLongArray("ids");
        selectedId = args.getLong("selected_id");
        thumbBitmap = (Bitmap) args.getParcelable("thumb_image");
        long photoId = args.getLong("photo_id");
        // ids.length must not exceed five, because it indexes the view arrays.
        for (int i = 0; i < ids.length; i++) {
            FilterType filterType = CCImageFilterGroup.type((int) ids[i]);
            Bitmap thumb = thumbBitmap;
            if (filterType != FilterType.Normal) {
                // Photo id followed by the filter type's string, giving each photo and filter pair
                // its own cache entry, for example photo 42 yields "42" plus the type string.
                String cacheKey = photoId + filterType.toString();
                thumb = BitmapCache.get(cacheKey);
                if (BitmapUtils.isInvalid(thumb)) {
                    // Below API 11 execute() is used; from 11 on the thread pool executor lets
                    // several thumbnails render in parallel, which is why onCreateView carries
                    // @SuppressLint("NewApi").
                    if (Build.VERSION.SDK_INT < 11) {
                        new FilterThumbTask(thumbViews[i], filterType, thumbBitmap, cacheKey).execute();
                    } else {
                        new FilterThumbTask(thumbViews[i], filterType, thumbBitmap, cacheKey)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    // Until the task finishes, the slot shows the unfiltered thumbnail as a
                    // placeholder.
                    thumb = thumbBitmap;
                }
            }
            nameViews[i].setText(filterType.toString());
            thumbViews[i].setImageBitmap(thumb);
            thumbViews[i].setVisibility(View.VISIBLE);
            nameViews[i].setVisibility(View.VISIBLE);
            if (ids[i] == selectedId) {
                checkViews[i].setVisibility(View.VISIBLE);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ClickGuard state tied to this view tree before the reference is dropped.
        ClickGuard.release(rootView);
        rootView = null;
        System.gc();
    }

    /**
     * Static, and holding the ImageView only weakly, so a pending task does not keep a destroyed
     * view alive.
     */
    private static class FilterThumbTask extends AsyncTask<Void, Void, Bitmap> {
        private WeakReference<ImageView> thumbRef;
        private FilterType  filterType;
        private Bitmap sourceBitmap;
        private String cacheKey;
        public FilterThumbTask(ImageView thumbView, FilterType filterType, Bitmap source, String cacheKey) {
            thumbRef = new WeakReference<ImageView>(thumbView);
            this.filterType = filterType;
            this.sourceBitmap = source;
            this.cacheKey = cacheKey;
        }
        @Override
        protected Bitmap doInBackground(Void... params) {
            // Checks the cache again on the worker thread, since another task may have filled this
            // key since onCreateView looked. It filters only when the source is valid and the
            // cache misses; otherwise it returns whatever the cache held.
            Bitmap filteredBitmap = BitmapCache.get(cacheKey);
            if (!BitmapUtils.isInvalid(sourceBitmap) && BitmapUtils.isInvalid(filteredBitmap)) {
                CCImageFilter filter = CCImageFilterGroup.createFilterForType(
                        CameranCollage.getAppContext(),
                        filterType);
                filteredBitmap = filter.apply(sourceBitmap);
                // Each task creates its own filter and disposes of it right after one use.
                filter.dispose();
                BitmapCache.put(cacheKey, filteredBitmap);
            }
            return filteredBitmap;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            // The view may have been collected while the task ran; then the result stays only in
            // the cache.
            ImageView thumbView = thumbRef.get();
            if (thumbView != null) {
                thumbView.setImageBitmap(result);
            }
        }
    }
}
