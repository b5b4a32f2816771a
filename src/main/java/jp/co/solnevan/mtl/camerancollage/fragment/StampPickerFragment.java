/*
 * Shows a four-column grid of brand assets, loaded by the ids passed to newInstance, and reports a
 * tapped asset to the host activity. The ids travel in the fragment arguments. onCreateView looks
 * them up through BrandAssetDao, and the adapter queues a BrandImageLoader on WorkerPool for each
 * real item. Placeholder entries with id -2 pad the grid; they show as invisible cells and ignore
 * taps.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.async.BrandImageLoader;
import jp.co.solnevan.mtl.camerancollage.async.WorkerPool;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class StampPickerFragment extends Fragment implements AdapterView.OnItemClickListener {

    public interface OnStampPickedListener {
        public void onStampPicked(BrandAsset stamp);
    }

    /**
     * Returns the host activity when it implements OnStampPickedListener, otherwise null, in which
     * case onItemClick drops the pick.
     */
    private OnStampPickedListener getListener() {
        OnStampPickedListener listener = null;
        final FragmentActivity ac = getActivity();
        if (ac instanceof OnStampPickedListener) {
            listener = (OnStampPickedListener)ac;
        }
        return listener;
    }

    public static StampPickerFragment newInstance(long[] brandAssetIds) {
        Bundle args = new Bundle();
        args.putLongArray("brand_asset_ids", brandAssetIds);
        StampPickerFragment fragment = new StampPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private GridView gridView;
    private StampAdapter adapter;
    private BrandAssetDao repository;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the arguments set by newInstance; a fragment built any other way has no
        // arguments here.
        long[] brandAssetIds = getArguments().getLongArray("brand_asset_ids");
        repository = new BrandAssetDao();
        List<BrandAsset> stamps = repository.findByIds(brandAssetIds);
        // Pads the list to at least five entries with id -2 placeholders. For example, two found
        // assets become two real cells and three placeholders, while six stay six. findByIds must
        // return a list that accepts add.
        while (stamps.size() < 5) {
            BrandAsset s = new BrandAsset();
            s.setId(-2L);
            stamps.add(s);
        }
        adapter = new StampAdapter(stamps);
        // gridview
        View view = inflater.inflate(R.layout.fragment_stamp_picker, container, false);
        // Scale factor against a 720 pixel wide screen. On a 1080 pixel screen it is 1.5, giving
        // 225 pixel columns, 30 pixel horizontal spacing, and 13 pixel vertical spacing after
        // truncating 13.5.
        final float density = getResources().getDisplayMetrics().widthPixels / 720.0f;
        gridView = (GridView)view.findViewById(R.id.gridview);
        // constant column width
        gridView.setColumnWidth((int)(density * 150.0f));
        gridView.setHorizontalSpacing((int)(density * 20.0f) );
        gridView.setVerticalSpacing( (int)(density * 9.0f) );
        gridView.setNumColumns(4);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);
        rootView = view;
        return view;
    }

    private View rootView;

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClickGuard.release(rootView);
        rootView = null;
        System.gc();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id comes from getItemId, which returns the asset's own id, so a placeholder arrives
        // here as -2.
        if (id == -2) {
            //placeholder
            return;
        }
        OnStampPickedListener listener = getListener();
        if (null != listener) {
            listener.onStampPicked(adapter.getStamp(position));
        }
    }

    private class StampAdapter extends BaseAdapter {
        private List<BrandAsset> stamps;
        private LayoutInflater inflater;
        public StampAdapter(List<BrandAsset> brandAssets) {
            super();
            stamps = brandAssets;
            inflater = LayoutInflater.from(StampPickerFragment.this.getActivity());
        }
        public BrandAsset getStamp(int index) {
            return stamps.get(index);
        }

        @Override
        public int getCount() {
            return stamps.size();
        }

        @Override
        public Object getItem(int position) {
            return getStamp(position);
        }

        @Override
        public long getItemId(int position) {
            return stamps.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = inflater.inflate(R.layout.grid_item_brand_asset_picker, parent, false);
            ImageView image = (ImageView)v;
            // A real asset queues its image load on WorkerPool and shows the cell. A placeholder
            // stays invisible but still takes its slot in the grid.
            if (getItemId(position) != -2) {
                BrandImageLoader task = new BrandImageLoader(image, stamps.get(position));
                WorkerPool.enqueue(task);
                image.setVisibility(View.VISIBLE);
            }
            else {
                image.setVisibility(View.INVISIBLE);
            }
            return v;
        }
    } // StampAdapter
}
