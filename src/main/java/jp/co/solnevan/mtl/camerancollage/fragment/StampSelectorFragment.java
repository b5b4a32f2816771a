/*
 * Shows a bottom panel for picking stamps: a horizontal tab strip of sets on top and a pager
 * beneath, with up to eight stamps on each page. On view creation it reads the brand id from the
 * arguments, builds tabs from the brand's sets followed by the standard sets, registers every tab
 * with the PageSelection listener and selects the tab the listener reports. Selecting a tab
 * reloads the pager, restores the page the listener recorded, marks any linked present as seen and
 * updates the title. The listener must be passed to newInstance before the view is created;
 * without it, or when the brand is not found, the fragment backs out. Every click first checks
 * free memory.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.async.BitmapFileLoader;
import jp.co.solnevan.mtl.camerancollage.async.BrandImageLoader;
import jp.co.solnevan.mtl.camerancollage.async.WorkerPool;
import jp.co.solnevan.mtl.camerancollage.util.DeviceUtils;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.state.PresentRecord;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.PresentStore;
import jp.co.solnevan.mtl.camerancollage.widget.CCPageDots;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.PageSelection;

public class StampSelectorFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = StampSelectorFragment.class.getSimpleName();
    
    private ViewPager viewPager;
    
    /**
     * Tab strip adapter: each row shows the set's icon, a "new" badge while its linked present
     * record is unseen, and a background chosen by whether the set key is "standard".
     * selectedPosition starts at -1, so no row is highlighted until selectTab runs.
     */
    private static class StampTabAdapter extends RecyclerView.Adapter {
        
        private List<BrandAsset> items = new ArrayList<>();
        private View.OnClickListener itemClickListener;
        PresentStore stampStore = new PresentStore();
        
        public void setOnItemClickListener(View.OnClickListener clickListener) {
            itemClickListener = clickListener;
        }
        
        /**
         * Binds one tab row. The icon comes from the present's own icon URL, cached under the
         * "present" path, when a present record has one; otherwise the set's image is queued on
         * the worker pool.
         */
        public void bindItem(TabViewHolder holder, int position) {
            
            BrandAsset item = items.get(position);

            PresentRecord p = null;
            String key = item.getExtra();
            
            // Rows are recycled, so the badge is hidden first; otherwise a reused row could keep
            // the badge of the set it showed before.
            holder.newBadgeView.setVisibility(View.GONE);
            
            if (!TextUtils.isEmpty(key)) {
                p = stampStore.findByKey(key);
                if (p != null && !p.isSeenStamp()) {
                    holder.newBadgeView.setVisibility(View.VISIBLE);
                }
            }
            
            if (p != null && !TextUtils.isEmpty(p.getIconUrl())) {
                BitmapFileLoader l = new BitmapFileLoader(holder.iconView, p.getIconUrl(),
                        StorageUtils.getCachePath("present",
                        BitmapFileLoader.buildFileName(p.getKeyStr(), p.getIconUrl(), "image")));
                l.execute();
            } else {
                WorkerPool.enqueue(new BrandImageLoader(holder.iconView, item));
            }
            
            // The highlight depends only on selectedPosition, which setSelectedPosition keeps
            // current.
            holder.itemView.setSelected(selectedPosition == position);
            
            int background = "standard".equals(item.getKeyStr()) ? R.drawable.tab_standard_background
                    : R.drawable.tab_brand_background;
            
            holder.backgroundView.setBackgroundResource(background);
        }
        
        public TabViewHolder createItemView(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_tab, parent, false);
            v.setOnClickListener(itemClickListener);
            return new TabViewHolder(v);
        }
    
        public static final class TabViewHolder extends RecyclerView.ViewHolder {
    
            ImageView iconView;
            View backgroundView;
            View newBadgeView;
    
            public TabViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.img_tab_item);
                backgroundView = itemView.findViewById(R.id.tab_bg);
                newBadgeView = itemView.findViewById(R.id.img_tab_new);
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createItemView(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((TabViewHolder) holder, position);
        }

        private int selectedPosition = -1;

        public int getSelectedPosition() {
            return selectedPosition;
        }
        
        /**
         * Both the old and the new row are notified, so the old one loses its highlight and the
         * new one gains it. The rebinds run on a later layout pass, so they see the new value even
         * though it is assigned after the notifications.
         */
        public void setSelectedPosition(int selected) {
            notifyItemChanged(selectedPosition);
            notifyItemChanged(selected);
            selectedPosition = selected;
        }

        /**
         * Keeps the given list reference and sends no change notice, so it has to run before
         * setAdapter, as onCreateView does.
         */
        public void setItems(List<BrandAsset> items) {
            this.items = items;
        }
        
        public BrandAsset getItem(int position) {
            return items.get(position);
        }

    }
    private StampPagerAdapter pagerAdapter;
    
    /**
     * Splits the current set's stamps into pages of eight. Because getItemPosition always returns
     * POSITION_NONE, notifyDataSetChanged rebuilds every page, so switching tabs does not leave
     * stale pages behind.
     */
    private static class StampPagerAdapter extends FragmentStatePagerAdapter {
        
        private List<BrandAsset>items = new ArrayList<>();

        public void clearItems() {
            items.clear();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public StampPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Copies the elements into the adapter's own list, replacing the previous tab's stamps.
         */
        public void setItems(List<BrandAsset> items2) {
            clearItems();
            for (BrandAsset i : items2) {
                items.add(i);
            }
        }

        @Override
        public int getCount() {
            // Rounds up so a partly filled last page still counts: 17 stamps give ceil(2.125) = 3
            // pages, and 0 stamps give 0 pages.
            return (int) Math.ceil(items.size() / 8.0f);
        }
        
        @Override
        public Fragment getItem(int arg0) {
            
            List<Long> allKeys = new ArrayList<>();
            // Page arg0 covers indices 8*arg0 to 8*arg0+7. With 17 stamps, page 2 gets only index
            // 16 because of the bounds check.
            for (int i = 8 * arg0; i < 8 * arg0 + 8; i++) {
                if (i < items.size()) {
                    BrandAsset s = items.get(i);
                    allKeys.add(s.getId());
                }
            }
            
            // Unboxes the ids into a primitive array for StampPickerFragment.newInstance.
            long arr[] = new long[allKeys.size()];
            for (int j = 0; j < allKeys.size(); j++) {
                arr[j] = allKeys.get(j);
            }
            
            return StampPickerFragment.newInstance(arr);
            
        }
    }

	private PageSelection listener;
    private RecyclerView tabList;
    private CCPageDots pageDots;
    private BrandAssetDao stampStore;
    private String brandName;
    
    /**
     * The brand id goes into the arguments, but the listener is kept only in a field.
     */
    public static StampSelectorFragment newInstance(long brand_id, PageSelection listener) {
    	StampSelectorFragment f = new StampSelectorFragment();
    	Bundle args = new Bundle();
    	args.putLong("brand_id", brand_id);
    	f.setArguments(args);
    	f.setListener(listener);
    	return f;
    }
    
    private TextView titleView;
    
    /**
     * Tapping the tab that is already selected only returns to page 0. Any other tab reloads the
     * pager with that set's stamps, restores its saved page, marks its present as seen and
     * retitles the panel.
     */
    private void selectTab(int position) {
        StampTabAdapter tabAdapter = (StampTabAdapter) tabList.getAdapter();
        if (tabAdapter != null && tabAdapter.getItemCount() >= position) {
            if (tabAdapter.getSelectedPosition() == position) {
                pageDots.setCurrentPage(0);
                viewPager.setCurrentItem(0);
            } else {
                tabAdapter.setSelectedPosition(position);
                BrandAsset brandAsset = tabAdapter.getItem(position);
                String brandKey = brandAsset.getKeyStr();
                pagerAdapter.setItems(
                        stampStore.findDownloadedLimited(brandKey, 1, brandAsset.getPresentSort(), null));
                
                // The page dots get the new page count before the pager is told to rebuild.
                pageDots.setMaxPage(pagerAdapter.getCount());
                pagerAdapter.notifyDataSetChanged();
                // The listener records the new selection and then reports the page number stored
                // for it. That page is applied only when it exists in the new page count;
                // otherwise the current page is left as it is.
                listener.setSelection(brandKey, brandAsset.getPresentSort());
                int pageSelected = listener.getSelectedNumber();
                if (pagerAdapter.getCount() > pageSelected) {
                    pageDots.setCurrentPage(pageSelected);
                    viewPager.setCurrentItem(pageSelected, false);
                }
                
                // mark the present as seen:
                String key = brandAsset.getExtra();
                PresentStore presentStore = new PresentStore();
                PresentRecord p = null;
                if (!TextUtils.isEmpty(key)) {
                    p = presentStore.findByKey(key);
                }
                // Saves only when the seen flag actually changes. The rebind scheduled by
                // setSelectedPosition runs after this save, so the tab's badge disappears.
                if (p != null && !p.isSeenStamp()) {
                    p.setSeenStamp(true);
                    presentStore.savePresent(p);
                }
                
                // Title rule: a non-standard set shows the brand name; a standard set shows the
                // present's name when one exists, else the localized "standard" string.
                String label = getString(R.string.standard);
                if (!"standard".equals(brandKey)) {
                    label = brandName;
                } else if (p != null && !TextUtils.isEmpty(p.getName())) {
                    label = p.getName();
                }
                titleView.setText(label);
            }
        }
    }
    
    public void setListener(PageSelection listener) {
		this.listener = listener;
	}

    /**
     * A tab click selects the row at the clicked view's adapter position. A title click scrolls
     * the strip back to the selected tab. Close is handled like a back press.
     */
    @Override
	public void onClick(View v) {
        if (!hasEnoughSpace()) {
            return;
        }
    	switch (v.getId()) {
    	case R.id.layout_tab:
    	    int position = tabList.getChildAdapterPosition(v);
    	    selectTab(position);
    	    break;
        case R.id.stamp_label:
            StampTabAdapter tabAdapter = (StampTabAdapter) tabList.getAdapter();
            if (tabAdapter != null) {
                int selectedTab = tabAdapter.getSelectedPosition();
                tabList.scrollToPosition(selectedTab);
            }
            break;
    	case R.id.stamp_close:
    		Activity a = getActivity();
    		if (a != null)
    			a.onBackPressed();
    		break;
    	}
    }//onClick

    /**
     * Opening and closing slide the panel in and out from the bottom; other transitions use the
     * default.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;

        switch (transit) {
            case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
            case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE: {
                int animRes = enter ? R.anim.bottom_in : R.anim.bottom_out;
                anim = AnimationUtils.loadAnimation(getActivity(), animRes);
                break;
            }
            default:
                anim = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return anim;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		long brand_id = args.getLong("brand_id");
		BrandCatalog brand = new BrandDao().getBrandById(brand_id);
    	
    	View v = inflater.inflate(R.layout.fragment_collage_edit_stamp_selector, container, false);
		
		// Both the brand record and the listener are required; without either, the else branch
		// backs out.
		if (brand != null && listener != null) {

	        brandName = brand.getName();
	        stampStore = new BrandAssetDao();

            titleView = (TextView) v.findViewById(R.id.stamp_label);
            titleView.setOnClickListener(this);
	        titleView.setText(brandName);
	        View closeButton = v.findViewById(R.id.stamp_close);
	        closeButton.setOnClickListener(this);
	        
	        tabList = (RecyclerView) v.findViewById(R.id.tab);
	        LinearLayoutManager manager = new LinearLayoutManager(CameranCollage.getAppContext());
	        // 0 is LinearLayoutManager.HORIZONTAL, which gives a sideways tab strip.
	        manager.setOrientation(0);
	        manager.scrollToPosition(0);
	        tabList.setLayoutManager(manager);
	        tabList.setHasFixedSize(true);
	        StampTabAdapter adapter = new StampTabAdapter();
	        adapter.setOnItemClickListener(this);
	        
	        // Brand sets are added before standard sets, so standard tabs always follow the
	        // brand's tabs.
	        List<BrandAsset> brandSet = stampStore.findFirstPerSortKey(brand.getKeyStr(), 1);
            List<BrandAsset> standardSet = stampStore.findFirstPerSortKey("standard", 1);
	        
	        List<BrandAsset>tabs = new ArrayList<>();
	        if(brandSet != null && brandSet.size() > 0) {
                tabs.addAll(brandSet);
	        }
            if(standardSet != null && standardSet.size() > 0) {
                tabs.addAll(standardSet);
            }
            
            adapter.setItems(tabs);
            tabList.setAdapter(adapter);
	        
	        pagerAdapter =  new StampPagerAdapter(getChildFragmentManager());
	        viewPager = (ViewPager) v.findViewById(R.id.view_pager);
	        viewPager.setAdapter(pagerAdapter);
	        pageDots = (CCPageDots) v.findViewById(R.id.pagedots);
	        // When the pager starts settling, getCurrentItem already holds the target page, so the
	        // dots and the listener's stored page are updated once per swipe.
	        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	            @Override
	            public void onPageScrollStateChanged(int state) {
	                if (state == ViewPager.SCROLL_STATE_SETTLING) {
	                    int pageSelected = viewPager.getCurrentItem();
	                    pageDots.setCurrentPage(pageSelected);
	                    listener.setSelectedNumber(pageSelected);
	                }
	            };
	        });
	        
            // register a page entry for every tab
	        for (BrandAsset brandAsset : tabs) {
                // Every tab must be registered before indexOfSelected is asked which one to
                // select.
                listener.addPage(brandAsset.getKeyStr(), brandAsset.getPresentSort());
            }
            
	        int idx = listener.indexOfSelected(tabs);
            selectTab(idx);
            
            // For indexes 0 to 4 the strip stays at its start; later indexes are scrolled into
            // view.
            if (idx > 4) {
                tabList.scrollToPosition(idx);
            }
	        // rootView is set only on this path; onDestroy passes it to ClickGuard.release either
	        // way.
	        rootView = v;
		} else {
			// The inflated view is still returned even though the fragment is backing out.
			getActivity().onBackPressed();
		}
		
		return v;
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
    public void onStop() {
        super.onStop();
        // Drops queued icon loads so they do not run after the fragment stops.
        WorkerPool.clearQueue();
    }
    
    /**
     * Refuses the action, and shows a toast when attached, if getAvailableMemory reports less than
     * 1048576.
     */
    private boolean hasEnoughSpace() {
        if (DeviceUtils.getAvailableMemory() < 1048576L) {
            Activity a = getActivity();
            if (a != null) {
                DeviceUtils.showToast(a.getApplicationContext(), R.string.coudnt_add_item);
            }
            return false;
        }
        return true;
    }
}
