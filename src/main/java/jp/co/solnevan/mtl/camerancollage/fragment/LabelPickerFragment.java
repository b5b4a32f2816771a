/*
 * Lets the user choose a label image for a LabelTextObject from pages of nine thumbnails shown in
 * a ViewPager. onCreate collects the label ids: a -1 entry meaning "no label", followed by assets
 * found for the argument key and "standard". The inner adapter slices these ids into pages of nine
 * and creates a LabelPageFragment for each page. A tap on a page calls setSelectedLabel on the
 * parent picker, which applies the label, recreates the pages and notifies the parent fragment
 * through OnLabelChangedListener. setTextObject must be called before pages are created or
 * anything is selected, since both read its state.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.async.BitmapAsyncLoader;
import jp.co.solnevan.mtl.camerancollage.collage.LabelTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.history.CollageAction;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.widget.CCPageDots;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class LabelPickerFragment extends Fragment {

    public interface OnLabelChangedListener {

        void onLabelChanged();
    }

    public static LabelPickerFragment newInstance(String key) {
        LabelPickerFragment f = new LabelPickerFragment();
        Bundle args = new Bundle();
        args.putString("key_str", key);
        f.setArguments(args);
        return f;
    }

    private OnLabelChangedListener getListener() {
        Fragment parent = this.getParentFragment();
        if (parent != null && parent instanceof OnLabelChangedListener) {
            return (OnLabelChangedListener) parent;
        }
        return null;
    }

    private ViewPager viewPager;
    private LabelPagerAdapter pagerAdapter;
    private CCPageDots pageDots;
    /**
     * Position i in this array belongs to page i / 9, slot i % 9. Entry 0 is always -1, the "no
     * label" choice.
     */
    private long[] labelIds;
    /**
     * Passed to each newly created page so that page can show the check mark on the matching slot.
     */
    private long selectedLabelId;
    private LabelTextObject textObject;
    private String key;
    private BrandAssetDao labelLoader;
    private View rootView;

    /**
     * Moves both the pager and the dots to the page holding selectedLabelId; this is page 0 when
     * the id is not in the list.
     */
    public void selectCurrentPage() {
        int page = pagerAdapter.getSelectedPage();
        viewPager.setCurrentItem(page);
        pageDots.setCurrentPage(page);
    }

    void setSelectedLabel(long labelId) {
        selectedLabelId = labelId;
        // Refreshes the pager first. Because getItemPosition returns POSITION_NONE, every page is
        // rebuilt with the new selectedLabelId.
        pagerAdapter.notifyDataSetChanged();
        // -1 removes the label: the text object gets an empty file name and no bitmap.
        if (labelId == -1L) {
            if (textObject.getHistory() != null) {
                textObject.getHistory().push(CollageAction.createChangeLabelAction(textObject));
            }
            textObject.setLable(-1L, "", null);
        }
        else {
            BrandAsset asset = labelLoader.findById(labelId);
            Bitmap labelBitmap = labelLoader.loadBitmap(labelId);
            // If the bitmap cannot be loaded, the text object is left as it was. selectedLabelId
            // has already been updated and the listener below is still called.
            if (labelBitmap != null) {
                if (textObject.getHistory() != null) {
                    // The history entry is taken before setLable, so it records the label in use
                    // before the change.
                    textObject.getHistory().push(CollageAction.createChangeLabelAction(textObject));
                }
                textObject.setLable(labelId, asset.getFileName(), labelBitmap);
            }
        }
        OnLabelChangedListener l = getListener();
        if (l != null) {
            l.onLabelChanged();
        }
    }

    public void setTextObject(LabelTextObject obj) {
        textObject = obj;
        // Reads the object's current label at once, so obj must not be null. This is the id the
        // first pages open on.
        selectedLabelId = textObject.getLabelId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The "key_str" argument from newInstance is required; without arguments this line throws.
        key = args.getString("key_str");

        labelLoader = new BrandAssetDao();
        // The returned list is changed in place by add(0, ...) below, so findByKeys must return a
        // modifiable list.
        List<BrandAsset> assets = labelLoader.findByKeys(new String[] {
                key, "standard"
        }, 4);
        BrandAsset none = new BrandAsset();
        none.setId(-1L);
        // Puts the "no label" entry first, so it appears in the first slot of the first page.
        assets.add(0, none);
        int size = assets.size();
        labelIds = new long[size];
        for (int i = 0; i < size; i++) {
            labelIds[i] = assets.get(i).getId();
        }

        pagerAdapter = new LabelPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_collage_edit_label_picker, container, false);

        viewPager = (ViewPager) root.findViewById(R.id.view_pager);
        pageDots = (CCPageDots) root.findViewById(R.id.pagedots);

        // The dots are sized to the same page count the adapter reports.
        pageDots.setMaxPage(pagerAdapter.getCount());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new CCPageDots.PageChangeListener(viewPager, pageDots));

        // Opens the pager on the page that holds the current label.
        selectCurrentPage();
        rootView = root;
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClickGuard.release(rootView);
        rootView = null;
        System.gc();
    }

    private class LabelPagerAdapter extends FragmentStatePagerAdapter {

        public LabelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        int getSelectedPage() {
            int page = 0;
            for (int i = 0; i < labelIds.length; i++) {
                if (selectedLabelId == labelIds[i]) {
                    // The index is turned into a page number by integer division. For example,
                    // index 12 gives 12 / 9 = 1, the second page.
                    page = i / 9;
                    break;
                }
            }
            return page;
        }

        @Override
        public int getCount() {
            // Rounds up so that a partial last page is counted: 20 ids give ceil(20 / 9.0) = 3
            // pages.
            return (int) Math.ceil((float) labelIds.length
                    / (float) 9);
        }

        @Override
        public Fragment getItem(int position) {
            // Copies up to nine ids for this page. With 20 ids, position 2 starts at 18; 18 + 9 =
            // 27 exceeds 20, so count becomes 2.
            int start = position * 9;
            int count = 9;
            int total = start + count;
            if (total > labelIds.length) {
                count = labelIds.length - start;
            }
            long[] ids = new long[count];
            System.arraycopy(labelIds, start, ids, 0, count);
            LabelPageFragment frag = LabelPageFragment.newInstance(ids, selectedLabelId);
            return frag;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as changed makes notifyDataSetChanged recreate all pages, so
            // check marks follow selectedLabelId.
            return POSITION_NONE;
        }
    }

    public static class LabelPageFragment extends Fragment implements OnClickListener {

        private long[] ids;
        private long selectedId;
        /**
         * Fixed at nine slots to match the layout. Only the first ids.length slots are filled and
         * can be tapped to any effect.
         */
        private ImageView[] itemViews = new ImageView[9];
        private View[] checkViews = new View[9];

        public static LabelPageFragment newInstance(long[] ids, long selectedId) {
            LabelPageFragment f = new LabelPageFragment();
            Bundle args = new Bundle();
            args.putLongArray("ids", ids);
            args.putLong("selected_id", selectedId);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onClick(View v) {
            if (!ClickGuard.canClick()) {
                return;
            }
            int size = ids.length;
            for (int i = 0; i < size; i++) {
                // Matches the tapped view against the filled slots; taps on other views fall
                // through and do nothing.
                if (itemViews[i] == v) {
                    selectedId = ids[i];
                    // Shows the check on the tapped slot and hides it on the other filled slots.
                    // The parent's refresh then rebuilds the pages anyway.
                    for (int j = 0; j < size; j++) {
                        checkViews[j].setVisibility(i == j ? View.VISIBLE : View.INVISIBLE);
                    }
                    Fragment parent = this.getParentFragment();
                    if (parent != null && parent instanceof LabelPickerFragment) {
                        LabelPickerFragment picker = (LabelPickerFragment) parent;
                        picker.setSelectedLabel(selectedId);
                    }
                    return;
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_label_picker, container, false);
            String packageName = getActivity().getPackageName();
            for (int i = 0; i < 9; i++) {

                // Slot views are looked up by resource name, img_label_item_1 to _9 and
                // check_label_item_1 to _9. The layout must define all eighteen ids, or
                // findViewById returns null and the next line throws.
                int id = getResources().getIdentifier("img_label_item_" + (i + 1), "id",
                        packageName);

                itemViews[i] = (ImageView) root.findViewById(id);
                itemViews[i].setOnClickListener(this);

                id = getResources().getIdentifier("check_label_item_" + (i + 1), "id", packageName);
                checkViews[i] = root.findViewById(id);
                // All nine checks start hidden; only the slot matching selectedId is shown again
                // below.
                checkViews[i].setVisibility(View.INVISIBLE);
            }

            Bundle args = getArguments();
            ids = args.getLongArray("ids");
            selectedId = args.getLong("selected_id");

            BrandAssetDao loader = new BrandAssetDao();
            List<BrandAsset> assets = loader.findByIds(ids);
            int size = ids.length;
            // Only the first page can start with -1, since that entry sits at index 0 of labelIds.
            // A blank asset is inserted so that assets.get(i) lines up with ids[i].
            if (ids[0] == -1L) {
                // 取得したデータに「無し」分のデータを追加
                assets.add(0, new BrandAsset());
            }
            for (int i = 0; i < size; i++) {
                if (ids[i] != -1L) {
                    // Relies on findByIds returning one asset per real id, in the same order as
                    // ids.
                    BitmapAsyncLoader labelBitmapLoader = new BitmapAsyncLoader(itemViews[i],
                            assets.get(i));
                    labelBitmapLoader.loadNow();
                }
                else {
                    // The "no label" slot shows a fixed drawable instead of loading an asset
                    // bitmap.
                    itemViews[i].setImageResource(R.drawable.label_none);
                }
                // Only the filled slots are made visible; slots past ids.length keep their layout
                // visibility.
                itemViews[i].setVisibility(View.VISIBLE);
                if (ids[i] == selectedId) {
                    checkViews[i].setVisibility(View.VISIBLE);
                }
            }
            return root;
        }
    }
}
