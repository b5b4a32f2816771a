/*
 * Shows a bottom panel where the user picks a collage layout for a given photo count, switches
 * between square and rectangular canvases and sets the frame width. The outer fragment keeps the
 * current layout key, the shape and one pager adapter per shape. Each adapter pages through that
 * shape's layout keys four at a time, with an empty key put in front as the "none" choice. A
 * tapped thumbnail in a page fragment calls the parent's selectLayout, which reports the key to
 * the host activity and refreshes the adapter so the pages are rebuilt with the new selection.
 * Results reach the outside only through a host activity that implements LayoutSelectListener.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.List;

import jp.co.solnevan.mtl.camerancollage.CollageEditActivity;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoLayout;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.widget.animation.AnimationEndListener;
import jp.co.solnevan.mtl.camerancollage.widget.CCFrameWidthIndicator;
import jp.co.solnevan.mtl.camerancollage.widget.CCFrameWidthIndicator.WidthUpdateListener;
import jp.co.solnevan.mtl.camerancollage.widget.CCPageDots;
import jp.co.solnevan.mtl.camerancollage.widget.CCPageDots.PageChangeListener;
import jp.co.solnevan.mtl.camerancollage.widget.CCTextView;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class LayoutSelectorFragment extends Fragment implements OnClickListener, WidthUpdateListener {
    public static final String TAG = LayoutSelectorFragment.class.getSimpleName();

    /**
     * Pager adapter for one canvas shape; photoCount and layoutCount are fixed at construction,
     * while selectedKey changes and is handed to each page it creates so that page can mark the
     * selection.
     */
    private static class LayoutPagerAdapter extends FragmentStatePagerAdapter {
        private boolean isSquare;
        private int photoCount;
        private int layoutCount;
        private String selectedKey;

        public LayoutPagerAdapter(FragmentManager fm, boolean isSquare, int photoCount, int layoutCount) {
            super(fm);
            this.isSquare = isSquare;
            this.photoCount = photoCount;
            this.layoutCount = layoutCount;
        }

        /**
         * The key list here does not include the empty "none" entry that pages put in front, so
         * list index i sits at slot i + 1; e.g. i = 3 gives slot 4 and page (3 + 1) / 4 = 1. An
         * empty, null or unknown key leaves the result at page 0, where the "none" slot is.
         */
        int getPageForSelected() {
            int pageCount = 0;
            List<String> layoutList = PhotoLayout.getLayoutKeys(isSquare, photoCount);
            for (int i = 0; i < layoutList.size(); i++) {
                if (layoutList.get(i).equals(selectedKey)) {
                    pageCount = (i + 1) / 4;
                    break;
                }
            }
            return pageCount;
        }

        public void setSelectedKey(String selectedKey) {
            this.selectedKey = selectedKey;
        }

        @Override
        public int getCount() {
            // One extra slot is counted for the "none" entry before rounding up to whole pages of
            // four: 7 layouts give ceil(8 / 4) = 2 pages, 8 layouts give ceil(9 / 4) = 3.
            return (int) Math.ceil(((float) layoutCount + 1.0f) / 4.0f);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as changed makes notifyDataSetChanged drop and recreate all
            // pages, which is how a new selectedKey reaches pages already on screen.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new fragment built from its arguments, so it shows the selected key
            // current when it was created.
            return LayoutBgPickerFragment.newInstance(position, photoCount, selectedKey, isSquare);
        }
    }

    /**
     * Shows up to four layout thumbnails for one page and passes a tapped one to the parent
     * LayoutSelectorFragment. The three view arrays are indexed by slot 0 to 3, and layoutKeys
     * holds a key only for the slots this page actually uses.
     */
    public static class LayoutBgPickerFragment extends Fragment implements OnClickListener {
        private boolean isSquare;
        private ImageView[] pickerImages;
        private View[] checkViews;
        private View[] exchangeViews;
        private String[] layoutKeys;
        private String selectedId;

        /**
         * Values go into the arguments bundle so the fragment manager can recreate the page with
         * them; the keys must match those read in onCreateView.
         */
        public static LayoutBgPickerFragment newInstance(int position, int photoCount, String selectedId, boolean isSquare) {
            LayoutBgPickerFragment f = new LayoutBgPickerFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putInt("phot_count", photoCount);
            args.putString("selectedId", selectedId);
            args.putBoolean("is_square", isSquare);
            f.setArguments(args);
            return f;
        }

        /**
         * Only the chosen slot shows its check mark and image level 1, and its exchange view
         * appears only for a real layout, not the empty "none" key. Positions past the used slots,
         * such as slot 3 on a short last page, are ignored. The key then goes to the parent, whose
         * refresh recreates the pages.
         */
        private void selectPicker(int position) {
            if (position < layoutKeys.length) {
                for (int i = 0; i < 4; i++) {
                    checkViews[i].setVisibility(i == position ? View.VISIBLE : View.GONE);
                }
                for (int i = 0; i < 4; i++) {
                    pickerImages[i].setImageLevel(i == position ? 1 : 0);
                }
                selectedId = layoutKeys[position];
                for (int i = 0; i < 4; i++) {
                    exchangeViews[i].setVisibility(!"".equals(selectedId) && i == position ? View.VISIBLE : View.GONE);
                }
                Fragment layoutSelectorFragment = getParentFragment();
                if (layoutSelectorFragment != null && layoutSelectorFragment instanceof LayoutSelectorFragment) {
                    ((LayoutSelectorFragment) layoutSelectorFragment).selectLayout(selectedId);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // When ClickGuard declines, the tap is dropped without changing the selection.
            if (ClickGuard.canClick()) {
                switch (v.getId()) {
                case R.id.img_picker_item_1:
                    selectPicker(0);
                    break;
                case R.id.img_picker_item_2:
                    selectPicker(1);
                    break;
                case R.id.img_picker_item_3:
                    selectPicker(2);
                    break;
                case R.id.img_picker_item_4:
                    selectPicker(3);
                    break;
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The page is built entirely from its arguments; all check and exchange views start
            // hidden and only the selected slot's are turned on further down.
            Bundle args = getArguments();
            isSquare = args.getBoolean("is_square");
            int position = args.getInt("position");
            int photoCount = args.getInt("phot_count");
            selectedId = args.getString("selectedId");
            View root = inflater.inflate(isSquare ? R.layout.fragment_layout_bg_picker_square
                    : R.layout.fragment_layout_bg_picker, container, false);
            pickerImages = new ImageView[4];
            pickerImages[0] = (ImageView) root.findViewById(R.id.img_picker_item_1);
            pickerImages[1] = (ImageView) root.findViewById(R.id.img_picker_item_2);
            pickerImages[2] = (ImageView) root.findViewById(R.id.img_picker_item_3);
            pickerImages[3] = (ImageView) root.findViewById(R.id.img_picker_item_4);
            for (ImageView imageView : pickerImages) {
                imageView.setOnClickListener(this);
            }

            checkViews = new View[4];
            checkViews[0] = root.findViewById(R.id.check_picker_item_1);
            checkViews[1] = root.findViewById(R.id.check_picker_item_2);
            checkViews[2] = root.findViewById(R.id.check_picker_item_3);
            checkViews[3] = root.findViewById(R.id.check_picker_item_4);
            for (View view : checkViews) {
                view.setVisibility(View.GONE);
            }

            exchangeViews = new View[4];
            exchangeViews[0] = root.findViewById(R.id.check_picker_item_exchange_1);
            exchangeViews[1] = root.findViewById(R.id.check_picker_item_exchange_2);
            exchangeViews[2] = root.findViewById(R.id.check_picker_item_exchange_3);
            exchangeViews[3] = root.findViewById(R.id.check_picker_item_exchange_4);
            for (View view : exchangeViews) {
                view.setVisibility(View.GONE);
            }

            List<String> layoutList = PhotoLayout.getLayoutKeys(isSquare, photoCount);
            // The empty key goes in front so the first slot of page 0 is the "none" thumbnail and
            // every layout shifts one slot right, matching getPageForSelected and getCount.
            layoutList.add(0, "");
            // Slice for this page: with 9 layouts plus "none" the list has 10 entries, page 1
            // covers indices 4 to 7, and page 2 gives min 8, max min(12, 10) = 10, so two
            // thumbnails.
            int min = position * 4;
            int max = Math.min(min + 4, layoutList.size());
            int thumbnailSize = max - min;
            layoutKeys = new String[thumbnailSize];
            for (int i = 0; i < thumbnailSize; i++) {
                layoutKeys[i] = (min < max) ? layoutList.get(min) : "-";
                min++;
            }

            ScreenInfo info = ScreenInfo.getInstance();
            BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
            // The layout mode also serves as the decode sample size, so a mode of 2 decodes
            // bitmaps at half width and height.
            bmpOpts.inSampleSize = info.getLayoutMode();
            bmpOpts.inPreferredConfig = info.getConfig(false);
            // In low mode each layout uses a drawable with an "_lv" suffix set directly, and
            // selection is shown by image level 1; otherwise plain and "_selected" bitmaps are
            // decoded with the options above.
            boolean isModeLow = info.getLayoutMode() == 1;
            String packageName = getActivity().getPackageName();
            for (int i = 0; i < thumbnailSize; i++) {
                if ("".equals(layoutKeys[i])) {
                    // なし
                    if (isModeLow) {
                        pickerImages[i].setImageResource(isSquare ? R.drawable.layout_bg_tpl_square_none : R.drawable.layout_bg_tpl_none);
                    } else {
                        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), isSquare ? R.drawable.layout_bg_tpl_square_none
                                : R.drawable.layout_bg_tpl_none, bmpOpts);
                        pickerImages[i].setImageBitmap(imageBitmap);
                    }
                } else {
                    if (isModeLow) {
                        // Drawable names are built from the layout key; getIdentifier returns 0
                        // when no such drawable exists, and the slot then keeps whatever image the
                        // inflated layout gave it.
                        int resId = getResources().getIdentifier("layout_" + layoutKeys[i] + "_lv", "drawable", packageName);
                        if (resId != 0) {
                            pickerImages[i].setImageResource(resId);
                        }
                    } else {
                        int resId = getResources().getIdentifier("layout_" + layoutKeys[i], "drawable", packageName);
                        if (resId != 0) {
                            Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), resId, bmpOpts);
                            pickerImages[i].setImageBitmap(imageBitmap);
                        }
                    }
                }
                pickerImages[i].setVisibility(View.VISIBLE);
                // The argument key is compared with equals, so a null selectedId never matches and
                // no slot is marked.
                if (layoutKeys[i].equals(selectedId)) {
                    // Selected
                    if (isModeLow) {
                        pickerImages[i].setImageLevel(1);
                    } else {
                        // The selected bitmap replaces the plain one decoded just above; for the
                        // empty key the name looked up is "layout__selected", and if it is absent
                        // the plain "none" image stays.
                        int resId = getResources().getIdentifier("layout_" + layoutKeys[i] + "_selected", "drawable", packageName);
                        if (resId != 0) {
                            Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), resId, bmpOpts);
                            pickerImages[i].setImageBitmap(imageBitmap);
                        }
                    }
                    checkViews[i].setVisibility(View.VISIBLE);
                    if (!"".equals(selectedId)) {
                        exchangeViews[i].setVisibility(View.VISIBLE);
                    }
                }
            }

            return root;
        }
    }

    /**
     * Callbacks the host activity implements to receive the chosen layout key (empty for none),
     * the frame width ratio and canvas shape changes.
     */
    public interface LayoutSelectListener {
        public void onLayoutSelected(String layoutId);
        public void onFrameWidthChanged(float fwr);
        public void onSquareChanged(boolean isSquare);
    }

    /**
     * Current layout key; empty means no layout. It is reset to empty whenever the canvas shape
     * changes.
     */
    private String layoutId;
    private int photoCount;
    private boolean isSquare;
    private float frameWidthRatio;
    /**
     * Number of layouts per shape for photoCount; zero makes refreshView show the not-available
     * message instead of the pager.
     */
    private int squareLayoutCount, rectLayoutCount;

    private ViewPager viewPager;
    /**
     * Both adapters live as long as the fragment; refreshView switches the pager between them.
     */
    private LayoutPagerAdapter squareAdapter, rectAdapter;
    private CCPageDots pageDots;
    private CCFrameWidthIndicator frameWidthIndicator;
    private View noneCheckView;
    private View rootView;

    public static LayoutSelectorFragment newInstance(String id, int photoCount, float fwr, boolean isSquare) {
        LayoutSelectorFragment f = new LayoutSelectorFragment();
        Bundle args = new Bundle();
        args.putString("layout_id", id);
        args.putInt("photo_count", photoCount);
        args.putFloat("frame_width_ratio", fwr);
        args.putBoolean("is_square", isSquare);
        f.setArguments(args);
        return f;
    }

    private LayoutPagerAdapter getCurrentAdapter() {
        return isSquare ? squareAdapter : rectAdapter;
    }

    /**
     * Only the active adapter gets the current key and rebuilds its pages; the other is cleared to
     * the empty key, so a later shape switch starts with "none" selected.
     */
    private void refreshAdapters() {
        if (isSquare) {
            squareAdapter.setSelectedKey(layoutId);
            squareAdapter.notifyDataSetChanged();
            rectAdapter.setSelectedKey("");
        } else {
            rectAdapter.setSelectedKey(layoutId);
            rectAdapter.notifyDataSetChanged();
            squareAdapter.setSelectedKey("");
        }
    }

    private void refreshView() {
        // Applies the current shape to the views: attaches the matching adapter or shows the
        // not-available message, swaps the shape's "none" button, canvas size image and message
        // text, then moves to the selected page. It uses rootView, so it only works after
        // onCreateView.
        int count = (isSquare ? squareLayoutCount : rectLayoutCount);
        if (count > 0) {
            // Setting the adapter again makes the pager build its pages from the adapter's current
            // selected key.
            viewPager.setAdapter(getCurrentAdapter());
            pageDots.setMaxPage(getCurrentAdapter().getCount());
            viewPager.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_not_available_layout).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.layout_not_available_layout).setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
        }
        CCTextView txtLayoutNotAvailable = (CCTextView)rootView.findViewById(R.id.txt_layout_not_available);
        if (isSquare) {
            rootView.findViewById(R.id.img_picker_item_none_square).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.img_picker_item_none_rect).setVisibility(View.GONE);
            rootView.findViewById(R.id.img_layout_canvas_size).setBackgroundResource(R.drawable.btn_layout_canvas_size_square);
            rootView.findViewById(R.id.img_layout_canvas_size).setBackgroundResource(R.drawable.btn_layout_canvas_size_square);
            txtLayoutNotAvailable.setText(R.string.layout_not_available_square);
        } else {
            rootView.findViewById(R.id.img_picker_item_none_square).setVisibility(View.GONE);
            rootView.findViewById(R.id.img_picker_item_none_rect).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.img_layout_canvas_size).setBackgroundResource(R.drawable.btn_layout_canvas_size_rect);
            rootView.findViewById(R.id.img_layout_canvas_size).setBackgroundResource(R.drawable.btn_layout_canvas_size_rect);
            txtLayoutNotAvailable.setText(R.string.layout_not_available);
        }
        updatePageSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both adapters are built once here; they use the child fragment manager because their
        // pages are nested in this fragment, which is what lets each page reach this fragment
        // through getParentFragment.
        Bundle args = getArguments();
        layoutId = args.getString("layout_id");
        photoCount = args.getInt("photo_count");
        isSquare = args.getBoolean("is_square");
        frameWidthRatio = args.getFloat("frame_width_ratio");
        squareLayoutCount = PhotoLayout.getLayoutCount(true, photoCount);
        squareAdapter = new LayoutPagerAdapter(getChildFragmentManager(), true, photoCount, squareLayoutCount);
        rectLayoutCount = PhotoLayout.getLayoutCount(false, photoCount);
        rectAdapter = new LayoutPagerAdapter(getChildFragmentManager(), false, photoCount, rectLayoutCount);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        switch (transit) {
        case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
        case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
            // Open and close transitions slide the panel in from and out to the bottom; other
            // transits use the default.
            final int animId = enter ? R.anim.bottom_in : R.anim.bottom_out;
            anim = AnimationUtils.loadAnimation(getActivity(), animId);
            anim.setAnimationListener(new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only after the panel has finished sliding in, the layout menu tutorial is
                    // shown, just while it has not been shown yet and only inside
                    // CollageEditActivity.
                    if (animId == R.anim.bottom_in) {
                        // Opening animation
                        if (!TutorialManager.isMenuLayoutShown()) {
                            FragmentActivity a = getActivity();
                            if (a != null && a instanceof CollageEditActivity) {
                                TutorialManager.showMenuLayout(a);
                            }
                        }
                    }
                }
            });
            break;
        default:
            anim = super.onCreateAnimation(transit, enter, nextAnim);
            break;
        }
        return anim;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_collage_edit_layout_selector, container, false);
        viewPager = (ViewPager) root.findViewById(R.id.view_pager);
        pageDots = (CCPageDots) root.findViewById(R.id.pagedots);
        // PageChangeListener keeps the page dots in step with swipes.
        viewPager.setOnPageChangeListener(new PageChangeListener(viewPager, pageDots));
        root.findViewById(R.id.img_picker_item_none_rect).setOnClickListener(this);
        root.findViewById(R.id.img_picker_item_none_square).setOnClickListener(this);
        root.findViewById(R.id.btn_layout_canvas_size_square).setOnClickListener(this);
        root.findViewById(R.id.btn_layout_canvas_size_rect).setOnClickListener(this);
        // The label and background get listeners that onClick ignores; registering a click
        // listener makes them clickable, so taps on them are consumed here.
        root.findViewById(R.id.layout_label).setOnClickListener(this);
        root.findViewById(R.id.layout_close).setOnClickListener(this);
        root.findViewById(R.id.layout_bg).setOnClickListener(this);
        frameWidthIndicator = (CCFrameWidthIndicator) root.findViewById(R.id.frame_width_indicator);
        // Width changes from the indicator come back through onWidthChanged; the starting progress
        // comes from the arguments.
        frameWidthIndicator.setWidthUpdateListener(this);
        frameWidthIndicator.setProgress(frameWidthRatio);
        noneCheckView = root.findViewById(R.id.check_picker_none);
        rootView = root;
        // The selected key must be in the adapters before refreshView attaches one and looks up
        // its page.
        refreshAdapters();
        refreshView();
        return root;
    }

    /**
     * Returns the host activity only when it implements LayoutSelectListener, else null; callers
     * then skip notifying.
     */
    private LayoutSelectListener getListener() {
        FragmentActivity a = getActivity();
        if (a != null && a instanceof LayoutSelectListener) {
            return (LayoutSelectListener) a;
        } else {
            return null;
        }
    }

    /**
     * Scrolls the pager and dots to the page holding the current selection, page 0 for "none". The
     * adapters exist from onCreate, but viewPager is set only in onCreateView, so this must run
     * after the view exists.
     */
    public void updatePageSelection() {
        LayoutPagerAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            int page = adapter.getPageForSelected();
            viewPager.setCurrentItem(page);
            pageDots.setCurrentPage(page);
        }
    }

    @Override
    public void onWidthChanged(float frameWidthRatio) {
        LayoutSelectListener l = getListener();
        if (l != null) {
            l.onFrameWidthChanged(frameWidthRatio);
        }
    }

    /*package*/ void selectLayout(String id) {
        // Called by page fragments and by the "none" buttons. The host hears the key first, then
        // the stored key and the adapters are updated so the pages redraw with the new check mark,
        // and the separate "none" check shows only for the empty key.
        LayoutSelectListener l = getListener();
        if (l != null) {
            l.onLayoutSelected(id);
        }
        layoutId = id;
        refreshAdapters();
        if (noneCheckView != null) {
            noneCheckView.setVisibility("".equals(id) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every action here needs the host listener; without it each tap is ignored.
        if (ClickGuard.canClick()) {
            LayoutSelectListener l = getListener();
            if (l != null) {
                switch (v.getId()) {
                case R.id.img_picker_item_none_rect:
                case R.id.img_picker_item_none_square:
                    selectLayout("");
                    break;
                case R.id.btn_layout_canvas_size_square:
                    // Switching shape clears the layout key, since each shape has its own key
                    // list, tells the host, then rebuilds adapters and view for the new shape.
                    // Tapping the shape already active does nothing.
                    if (isSquare == false) {
                        isSquare = true;
                        layoutId = "";
                        l.onSquareChanged(true);
                        refreshAdapters();
                        refreshView();
                    }
                    break;
                case R.id.btn_layout_canvas_size_rect:
                    if (isSquare) {
                        isSquare = false;
                        layoutId = "";
                        l.onSquareChanged(false);
                        refreshAdapters();
                        refreshView();
                    }
                    break;
                case R.id.layout_close:
                    if (getActivity() != null) {
                        // Closing goes through the activity's back handling rather than removing
                        // the fragment here.
                        getActivity().onBackPressed();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The root view is handed to ClickGuard.release before the reference is dropped; System.gc
        // only asks the runtime to collect, it does not force it.
        ClickGuard.release(rootView);
        rootView = null;
        // free memory
        System.gc();
    }
}
