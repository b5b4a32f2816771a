/*
 * Bottom sheet for choosing a collage background. A horizontal tab strip (a gallery entry, then
 * the brand's collections, then standard ones) sits above a ViewPager of BgPickerFragment pages of
 * four backgrounds each. Tapping a group tab runs selectTab, which reloads the pager with that
 * group's downloaded backgrounds, restores the page last shown through PageSelection and marks its
 * present record as seen. Tapping the gallery tab or a picker item goes through selectBg, which
 * stores the id, rebuilds the pages so the check mark moves, and notifies the activity if it
 * implements BgSelectionListener. restoreSelection moves tab and page to wherever the current
 * background lives, so it needs the views and pageIndexStore that onCreateView sets up first.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.async.BrandImageLoader;
import jp.co.solnevan.mtl.camerancollage.async.WorkerPool;
import jp.co.solnevan.mtl.camerancollage.collage.BgObject;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.state.PresentRecord;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.PresentStore;
import jp.co.solnevan.mtl.camerancollage.widget.CCPageDots;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.PageSelection;

public class BgSelectorFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = BgSelectorFragment.class.getSimpleName();

	private TextView labelView;

	/**
	 * Current background id; besides real asset ids it may hold the special values BG_ID_NONE,
	 * BG_ID_GALLERY or BG_ID_PHOTO.
	 */
	private long selectedBgId;

	private BrandAssetDao bgRepository;

	private RecyclerView tabList;
	private ViewPager pager;
	private CCPageDots pageDots;
	private BgPagerAdapter pagerAdapter;

	/**
	 * Display name of the brand, used as the label for every tab whose key is not "standard".
	 */
	private String brandName;
	/**
	 * Remembers, per tab key and present sort, the pager page last settled on, and which tab group
	 * is selected.
	 */
	private PageSelection pageIndexStore;

	private View rootView;
	
	public BgSelectorFragment() {
	}

	public static BgSelectorFragment newInstance(long brandId, long bgId, boolean isSquare) {
		BgSelectorFragment fragment = new BgSelectorFragment();

		Bundle bundle = new Bundle();
		bundle.putLong("brand_id", brandId);
		bundle.putLong("bg_id", bgId);
		bundle.putBoolean("is_square", isSquare);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Each tab is a BrandAsset standing for a group of backgrounds (its key and present sort); the
	 * gallery entry at position 0 is a synthetic asset.
	 */
	private static class TabAdapter extends RecyclerView.Adapter {

		private List<BrandAsset> tabs = new ArrayList<>();

		PresentStore tagRepository;

		private View.OnClickListener clickListener;

		/**
		 * -1 means no tab is highlighted yet.
		 */
		private int selectedPosition = -1;

		public TabAdapter() {
			tagRepository = new PresentStore();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vp, int position) {
			return createTab(vp, position);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int id) {
			bindTab((TabViewHolder) vh, id);
		}

		@Override
		public int getItemCount() {
			return tabs == null ? 0 : tabs.size();
		}

		public void setClickListener(View.OnClickListener listener) {
			clickListener = listener;
		}

		public void setTabs(List<BrandAsset> brandAssets) {
			tabs = brandAssets;
		}

		public void bindTab(TabViewHolder tab, int position) {
			BrandAsset brandAsset = tabs.get(position);

			String name = brandAsset.getExtra();
			long bgId = brandAsset.getId();

			// Holders are recycled, so the badge is reset first; otherwise a row would keep a
			// badge shown for an earlier item.
			tab.newBadge.setVisibility(View.GONE);
			if (bgId == BgObject.BG_ID_NONE) {
				tab.thumbnail.setImageResource(R.drawable.layout_bg_tpl_square_none);
			} else if (bgId == BgObject.BG_ID_GALLERY) {
				tab.thumbnail.setImageResource(R.drawable.img_bg_add_gallery_square);
			} else {
				// The badge shows only when the tab has a non-empty extra, a present record exists
				// under that key, and its background has not been seen yet.
				if (!TextUtils.isEmpty(name)) {
					PresentRecord tag = tagRepository.findByKey(brandAsset.getExtra());
					if (tag != null && !tag.isSeenBg()) {
						tab.newBadge.setVisibility(View.VISIBLE);
					}
				}

				// Thumbnails are loaded on the worker pool with the square prefix; onStop clears
				// that queue.
				brandAsset.setPrefix("square_");
				WorkerPool.enqueue(new BrandImageLoader(tab.thumbnail, brandAsset));
			}

			// Selection and background are set on every bind for the same recycling reason; only
			// the "standard" key gets the standard background, and the gallery entry gets the
			// brand one.
			tab.itemView.setSelected(selectedPosition == position);
			int tabBg = "standard".equals(brandAsset.getKeyStr()) ? R.drawable.tab_standard_background : R.drawable.tab_brand_background;
			tab.tabBackground.setBackgroundResource(tabBg);
		}

		public TabViewHolder createTab(ViewGroup viewGroup, int i) {
			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
			View view = inflater.inflate(R.layout.list_item_tab, viewGroup, false);
			// Every tab shares the fragment's listener, which works out which tab was hit from the
			// view's adapter position.
			view.setOnClickListener(clickListener);
			return new TabViewHolder(view);
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		/**
		 * Both the old and the new row are rebound so only one shows as selected; moving from 2 to
		 * 5 rebinds rows 2 and 5.
		 */
		public void setSelectedPosition(int position) {
			notifyItemChanged(this.selectedPosition);
			notifyItemChanged(position);
			selectedPosition = position;
		}

		public List<BrandAsset> getTabs() {
			return tabs;
		}

		public BrandAsset getTab(int position) {
			return tabs.get(position);
		}

		public static final class TabViewHolder extends RecyclerView.ViewHolder {
			ImageView thumbnail;
			View newBadge;
			View tabBackground;

			public TabViewHolder(View view) {
				super(view);
				thumbnail = (ImageView) view.findViewById(R.id.img_tab_item);
				tabBackground = view.findViewById(R.id.tab_bg);
				newBadge = view.findViewById(R.id.img_tab_new);
			}
		}
	}

	/**
	 * Splits the background list into pages of four; after setBgs the list always starts with a
	 * none entry.
	 */
	private static class BgPagerAdapter extends FragmentStatePagerAdapter {

		private List<BrandAsset> bgs = new ArrayList<BrandAsset>();
		private long selectedBgId;
		private boolean square;

		public BgPagerAdapter(FragmentManager fm, boolean square) {
			super(fm);
			this.square = square;
		}

		/**
		 * Returns the page holding the selected id; an id at index 9 gives page 2 (9 / 4), and an
		 * id not in the list gives page 0.
		 */
		int getSelectedPage() {
			int selectedPage = 0;
			for (int i =0; i < bgs.size(); i++) {
				if (selectedBgId == bgs.get(i).getId()) {
					selectedPage = i / 4;
					break;
				}
			}
			return selectedPage;
		}
		public void setSelectedBgId(long bgId) {
			selectedBgId = bgId;
		}

		/**
		 * Puts the none entry first, so seven results give eight entries and two pages. The result
		 * list must not be null, because addAll dereferences it.
		 */
		public void setBgs(List<BrandAsset> result) {
			bgs.clear();

			BrandAsset none = new BrandAsset();
			none.setId(BgObject.BG_ID_NONE);
			bgs.add(none);
			bgs.addAll(result);
		}

		@Override
		public int getCount() {
			// Rounds up over float division; five entries give 1.25, so two pages. Before the
			// first setBgs the list is empty and there are no pages.
			return (int) Math.ceil(bgs.size() / 4.0f);
		}

		@Override
		public Fragment getItem(int position) {
			List<Long> selected = new ArrayList<Long>();
			// Page p covers indexes 4p to 4p+3, cut off at the end of the list; with six entries
			// page 1 gets indexes 4 and 5.
			for (int i = position * 4; i < position * 4 + 4 && i < bgs.size(); i++) {
				selected.add(bgs.get(i).getId());
			}
			long[] ids = new long[selected.size()];
			for (int i = 0; i < selected.size(); i++) {
				ids[i] = selected.get(i);
			}
			// Every page gets the current selectedBgId so it can draw its own check mark.
			return BgPickerFragment.newInstance(ids, selectedBgId, square);
		}

		/**
		 * Returning POSITION_NONE makes notifyDataSetChanged recreate every page, which is how a
		 * new list or a new selected id reaches pages already built.
		 */
		@Override
		public int getItemPosition(Object object) {
			// Page変更を伝える
			return POSITION_NONE;
		}
	}

	/**
	 * Tapping the tab that is already selected only jumps back to the first page; any other tab
	 * reloads the pager.
	 */
	private void selectTab(int position) {
		TabAdapter tabAdapter = (TabAdapter) tabList.getAdapter();

		if (tabAdapter == null) {
			return;
		}

		if (tabAdapter.getItemCount() < position) {
			return;
		}

		if (tabAdapter.getSelectedPosition() == position) {
			pageDots.setCurrentPage(0);
			pager.setCurrentItem(0);
		} else {
			tabAdapter.setSelectedPosition(position);
			BrandAsset tab = tabAdapter.getTab(position);
			String brandName = tab.getKeyStr();

			// The arguments are the tab's key, the value 3 (the type BrandLoadingFragment gives
			// background assets) and the tab's present sort.
			pagerAdapter.setBgs(bgRepository.findDownloadedLimited(brandName, 3, tab.getPresentSort(), null));

			// The dots are resized to the new page count before the pager is told its data
			// changed.
			pageDots.setMaxPage(pagerAdapter.getCount());
			pagerAdapter.notifyDataSetChanged();

			// Looks up the page last shown for this tab. It is applied only when it is below the
			// page count.
			pageIndexStore.setSelection(brandName, tab.getPresentSort());
			int editPageNumber = pageIndexStore.getSelectedNumber();

			if (pagerAdapter.getCount() > editPageNumber) {
				pageDots.setCurrentPage(editPageNumber);
				pager.setCurrentItem(editPageNumber, false);
			}

			// Marks the group's present record as seen and saves it, so bindTab stops showing its
			// new badge.
			String tagName = tab.getExtra();
			PresentStore tagDao = new PresentStore();
			PresentRecord presentRecord = null;
			if (!TextUtils.isEmpty(tagName)) {
				presentRecord = tagDao.findByKey(tagName);
			}

			if (presentRecord != null && !presentRecord.isSeenBg()) {
				presentRecord.setSeenBg(true);
				tagDao.savePresent(presentRecord);
			}

			// The local brandName here is the tab key, while this.brandName is the brand's display
			// name. A standard tab prefers its present record's name over the plain standard
			// string.
			String tabName;
			if (!"standard".equals(brandName)) {
				tabName = this.brandName;
			} else {
				tabName = getString(R.string.standard);
				if (presentRecord != null && !TextUtils.isEmpty(presentRecord.getName())) {
					tabName = presentRecord.getName();
				}
			}
			labelView.setText(tabName);
		}
	}

	/**
	 * Returns null when the fragment is detached or the activity does not implement the interface.
	 */
	private BgSelectionListener getSelectionListener() {
		FragmentActivity activity = getActivity();
		BgSelectionListener listener = null;
		if (activity != null && activity instanceof BgSelectionListener) {
			listener = (BgSelectionListener) activity;
		}
		return listener;
	}

	/**
	 * Gallery and photo ids fall back to selectItem(1), the same starting selection onCreateView
	 * sets. Any other real id selects the key and present sort of its asset, and the none id keeps
	 * the previous selection.
	 */
	public void restoreSelection() {
		if (selectedBgId == BgObject.BG_ID_GALLERY || selectedBgId == BgObject.BG_ID_PHOTO) {
			pageIndexStore.selectItem(1);
		} else if (selectedBgId != BgObject.BG_ID_NONE) {
			BrandAsset brandAsset = bgRepository.findById(selectedBgId);
			pageIndexStore.setSelection(brandAsset.getKeyStr(), brandAsset.getPresentSort());
		}

		TabAdapter adapter = (TabAdapter) tabList.getAdapter();
		if (adapter != null) {
			int selectedTabNumber = adapter.getSelectedPosition();
			int editTabNumber = pageIndexStore.indexOfSelected(adapter.getTabs());

			// selectTab runs only when the tab actually changes, so the pager keeps its pages when
			// the tab is unchanged.
			if (selectedTabNumber != editTabNumber) {
				selectTab(editTabNumber);
			}

			// Positions above 4 are scrolled to directly and the rest scroll the strip back to its
			// start; tab 3 scrolls to 0 and tab 7 to 7.
			int tabListNumber = editTabNumber > 4 ? editTabNumber : 0;
			tabList.scrollToPosition(tabListNumber);

			int pageNumber = pagerAdapter.getSelectedPage();
			pager.setCurrentItem(pageNumber);
			pageDots.setCurrentPage(pageNumber);
		}
	}

	/**
	 * Reached from a picker page through selectItem and from the gallery tab. Rebuilding the pages
	 * is what moves the check mark to the new id.
	 */
	public void selectBg(long bgId) {
		selectedBgId = bgId;

		pagerAdapter.setSelectedBgId(selectedBgId);
		pagerAdapter.notifyDataSetChanged();

		BgSelectionListener listener = getSelectionListener();
		if (listener != null) {
			listener.onBgSelected(bgId);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_tab:
			// Position 0 is always the gallery entry built in onCreateView. It selects
			// BG_ID_GALLERY instead of switching the pager.
			int pos = tabList.getChildAdapterPosition(v);
			if (pos == 0) {
				selectedBgId = BgObject.BG_ID_GALLERY;
				selectBg(selectedBgId);
			} else {
				selectTab(pos);
			}
			break;
		// Tapping the label jumps back to the tab and page that hold the current background.
		case R.id.bg_label:
			TabAdapter tabAdapter = (TabAdapter) tabList.getAdapter();
			if (tabAdapter != null) {
				restoreSelection();
			}
			return;
		case R.id.bg_close:
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Open and close transitions slide in from and out to the bottom; other transitions use
		// the default.
		switch (transit) {
			case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
			case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
				int res = enter ? R.anim.bottom_in : R.anim.bottom_out;
				return AnimationUtils.loadAnimation(getActivity(), res);
			default:
				break;
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		selectedBgId = bundle.getLong("bg_id");
		BrandCatalog brand = new BrandDao().getBrandById(bundle.getLong("brand_id"));
		View root = inflater.inflate(R.layout.fragment_collage_edit_bg_selector, container, false);

		// Without a brand the fragment asks the activity to go back and returns the bare layout,
		// with no listeners or adapters set.
		if (brand == null) {
			getActivity().onBackPressed();
		} else {
			boolean square = bundle.getBoolean("is_square");

			View anchor = root.findViewById(R.id.anchorTop);
			// Aligns the top anchor with the square or rectangular anchor view so the sheet's top
			// fits the canvas shape.
			RelativeLayout.LayoutParams anchorParams = new RelativeLayout.LayoutParams(anchor.getLayoutParams());
			anchorParams.addRule(RelativeLayout.ALIGN_TOP, square ? R.id.anchorTopSquare : R.id.anchorTopRect);
			anchor.setLayoutParams(anchorParams);

			brandName = brand.getName();
			bgRepository = new BrandAssetDao();

			labelView = (TextView) root.findViewById(R.id.bg_label);
			labelView.setOnClickListener(this);
			labelView.setText(brandName);

			View close = root.findViewById(R.id.bg_close);
			close.setOnClickListener(this);

			tabList = (RecyclerView) root.findViewById(R.id.tab);
			LinearLayoutManager layoutManager = new LinearLayoutManager(CameranCollage.getAppContext());
			layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			layoutManager.scrollToPosition(0);
			tabList.setLayoutManager(layoutManager);
			tabList.setHasFixedSize(true);

			TabAdapter tabAdapter = new TabAdapter();
			tabAdapter.setClickListener(this);


			// Tabs in order: the gallery entry, then the brand's groups, then the standard groups,
			// both fetched with findFirstPerSortKey and the value 3.
			List<BrandAsset> collections = bgRepository.findFirstPerSortKey(brand.getKeyStr(), 3);
			List<BrandAsset> standards = bgRepository.findFirstPerSortKey("standard", 3);

			List<BrandAsset> tabs = new ArrayList<>();

			BrandAsset add = new BrandAsset();
			add.setId(BgObject.BG_ID_GALLERY);
			add.setKeyStr("add_by_gallery");

			tabs.add(add);

			if (collections != null && collections.size() > 0) {
				tabs.addAll(collections);
			}
			if (standards != null && standards.size() > 0) {
				tabs.addAll(standards);
			}

			tabAdapter.setTabs(tabs);
			tabList.setAdapter(tabAdapter);

			pageIndexStore = new PageSelection();

			// Every tab's key and sort is registered in tab order, so indexOfSelected in
			// restoreSelection can map a selection back to a tab position.
			for (BrandAsset imageInfo : tabs) {
				pageIndexStore.addPage(imageInfo.getKeyStr(), imageInfo.getPresentSort());
			}
			pageIndexStore.selectItem(1);

			// Uses the child fragment manager so the picker pages belong to this fragment and can
			// reach it through getParentFragment.
			pagerAdapter = new BgPagerAdapter(getChildFragmentManager(), square);
			pagerAdapter.setSelectedBgId(selectedBgId);

			pager = (ViewPager) root.findViewById(R.id.view_pager);

			pager.setAdapter(pagerAdapter);
			pageDots = (CCPageDots) root.findViewById(R.id.pagedots);

			pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {
					// While settling, the current item is already the target page. Recording it
					// here lets selectTab restore that page the next time this tab is chosen.
					if (state == ViewPager.SCROLL_STATE_SETTLING) {
						int selected = pager.getCurrentItem();
						pageDots.setCurrentPage(selected);
						pageIndexStore.setSelectedNumber(selected);
					}
				}
			});

			// Runs last, because it reads tabList, pagerAdapter, pager, pageDots and
			// pageIndexStore.
			restoreSelection();
			rootView = root;
		}

		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ClickGuard.release(rootView);
		rootView = null;
		System.gc();
	}

	/**
	 * Clears the worker pool queue that bindTab fills with thumbnail loads.
	 */
	@Override
	public void onStop() {
		super.onStop();
		WorkerPool.clearQueue();
	}

	public interface BgSelectionListener {

		/**
		 * The host activity implements this to receive each background id chosen in this sheet.
		 */
		void onBgSelected(long id);

	}
}
