/*
 * Shows the saved collages in two ViewPagers that share one list: a grid pager whose pages hold up
 * to four collages, and a single pager with one collage per page. The list is read from
 * CollageStore once in onCreate, and both adapters read it live, so after any change the visible
 * adapter must be notified. Page views report thumb taps, mode switches, delete and share back
 * through AlbumPageCallback. Delete and share act only while multiMode is false. A delete goes
 * through a ConfirmDialogFragment whose answer returns through ConfirmDialogListener, and the id
 * is kept in pendingDeleteId between the two calls.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.CollageEditActivity;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.ShareActivity;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.app.BrandManager;
import jp.co.solnevan.mtl.camerancollage.photos.BitmapCache;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.state.CollageData;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.widget.AlbumPageView;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.gesture.TouchListener;

public class AlbumFragment extends Fragment implements View.OnClickListener, ConfirmDialogFragment.ConfirmDialogListener, AlbumPageView.AlbumPageCallback {
	public static final String TAG = AlbumFragment.class.getSimpleName();

	private AlbumPagerAdapter singleAdapter;
	private AlbumPagerAdapter multiAdapter;
	private ViewPager singlePager;
	private ViewPager multiPager;

	/**
	 * True while grid paging is in effect; onDelete and onShare do nothing while it is true. It
	 * starts true, which matches onCreateView showing the grid pager and hiding the single one.
	 */
	private boolean multiMode;

	/**
	 * Index into items of the last small thumb chosen, used by onModeChanged(1) to open the single
	 * pager at that collage. It keeps its old value (initially 0) if the chosen id is not in
	 * items.
	 */
	private int selectedIndex;

	private View emptyView;
	private View rootView;

	private CollageStore albumRepository;
	private List<CollageData> items = new ArrayList<>();

	/**
	 * -1 means no delete is waiting. It is set by onDelete and cleared by either dialog answer.
	 */
	private long pendingDeleteId = -1;

	public static AlbumFragment newInstance() {
		return new AlbumFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		albumRepository = new CollageStore();
		items = albumRepository.listCollages();

		// Both adapters use the child fragment manager, so their pages are nested fragments. This
		// lets getParentFragment in AlbumPageFragment and in ConfirmDialogFragment return this
		// fragment as the callback target.
		multiAdapter = new AlbumPagerAdapter(getChildFragmentManager(), true);
		singleAdapter = new AlbumPagerAdapter(getChildFragmentManager(), false);

		multiMode = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_album, container, false);
		v.findViewById(R.id.btn_album_back).setVisibility(View.GONE);
		v.findViewById(R.id.bg_album).setOnTouchListener(new TouchListener());

		this.emptyView = v.findViewById(R.id.bg_album_no_content);
		v.findViewById(R.id.img_album_no_content).setOnClickListener(this);

		multiPager = (ViewPager) v.findViewById(R.id.view_pager_multi);
		multiPager.setAdapter(multiAdapter);

		singlePager = (ViewPager) v.findViewById(R.id.view_pager_single);
		singlePager.setAdapter(singleAdapter);
		singlePager.setVisibility(View.GONE);

		// With no collages the empty view covers the pagers, and tapping its image goes back
		// through onClick.
		this.emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);

		this.rootView = v;

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ClickGuard.release(rootView);
		rootView = null;
		System.gc();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only the single adapter is refreshed here. Because getItemPosition returns
		// POSITION_NONE, every single page is rebuilt from items.
		singleAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored whenever ClickGuard.canClick() returns false.
		if (ClickGuard.canClick()) {
			switch (v.getId()) {
			case R.id.img_album_no_content:
			case R.id.btn_album_back:
				getActivity().onBackPressed();
				break;
			}
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		return null;
	}

	@Override
	public void onDelete(long id) {
		// Ignored in grid mode; in single mode the id waits in pendingDeleteId until the dialog
		// answers.
		if (!multiMode) {
			this.pendingDeleteId = id;
			// The answer comes back as onPositiveClick or onNegativeClick with DIALOG_ID_ALERT,
			// because the dialog is shown on the child manager and finds this fragment as its
			// parent.
			ConfirmDialogFragment.newInstance(
					ConfirmDialogFragment.TYPE_POSITIVE_RIGHT,
					ConfirmDialogFragment.DIALOG_ID_ALERT,
					getString(R.string.confirm_delete),
					getString(R.string.yes),
					getString(R.string.cancel)
			).show(getChildFragmentManager(), ConfirmDialogFragment.TAG);
		}
	}

	@Override
	public void onPositiveClick(int dialogId) {
		switch (dialogId) {
		case ConfirmDialogFragment.DIALOG_ID_ALERT:
		{
			// The collage is removed from the store first, then the first matching entry from the
			// end of items is dropped, so the in-memory list stays in step without being reloaded.
			albumRepository.deleteCollage(pendingDeleteId);
			for (int i = items.size() - 1; i >= 0; i--) {
				if (items.get(i).getId() == pendingDeleteId) {
					items.remove(i);
					break;
				}
			}
			pendingDeleteId = -1;
			// Only the single adapter is notified, since delete is possible only in single mode;
			// the grid adapter is rebuilt when onModeChanged(2) runs.
			singleAdapter.notifyDataSetChanged();
			// Deleting the last collage brings the empty view back.
			emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
		}
			break;
		}
	}

	@Override
	public void onNegativeClick(int dialogId) {
		switch (dialogId) {
		case ConfirmDialogFragment.DIALOG_ID_ALERT:
			pendingDeleteId = -1;
			break;
		}
	}

	/**
	 * Back-key dismissal does nothing here, so pendingDeleteId is not reset on that path.
	 */
	@Override
	public void onDismissRequested(int dialogId) {
	}

	@Override
	public void onShare(long id) {
		// Share is offered only in single mode; ShareActivity receives the collage id under "id"
		// and "album" under "from".
		if (!multiMode) {
			Intent i = new Intent(getActivity(), ShareActivity.class);
			i.putExtra("id", id);
			i.putExtra("from", "album");
			getActivity().startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}

	@Override
	public void onThumbClick(View v, long id) {
		// The collage's name is used as the brand key. If no brand matches, the tap does nothing.
		CollageData collageData = albumRepository.findCollageEntity(id);
		BrandDao brandDao = new BrandDao();
		BrandCatalog brand = brandDao.getBrandByKey(collageData.getName());
		if (brand != null) {
			// The editor opens if the brand is visible or BrandManager reports it locked;
			// otherwise a one-button notice is shown. onPositiveClick has no case for
			// DIALOG_ID_BRAND_NOT_AVAILABLE, so its OK button only closes the dialog.
			if (brand.isVisible() || BrandManager.isLockedBrand(brand.getKeyStr())) {
				Intent intent = new Intent(getActivity(), CollageEditActivity.class);
				intent.putExtra("collage_id", id);
				intent.putExtra("frag", 2);
				getActivity().startActivityForResult(intent, 1);
				getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.no_anim);
			} else {
				ConfirmDialogFragment.newInstance(
						ConfirmDialogFragment.TYPE_POSITIVE_SINGLE,
						ConfirmDialogFragment.DIALOG_ID_BRAND_NOT_AVAILABLE,
						getString(R.string.brand_not_available, brand.getName()),
						getString(R.string.ok), ""
				).show(getChildFragmentManager(), ConfirmDialogFragment.TAG);
			}
		}
	}

	@Override
	public void onSmallThumbSelected(View v, long id) {
		int size = items.size();
		// Linear search by id; the first match wins.
		for (int i = 0; i < size; i++) {
			if (items.get(i).getId() == id) {
				selectedIndex = i;
				break;
			}
		}
	}

	@Override
	public void onModeRequested(int mode) {
		// 1: single view, 2: grid of four
		switch (mode) {
		case 1:
			multiMode = true;
			break;
		case 2:
			multiMode = false;
			break;
		}
	}

	@Override
	public void onModeChanged(int mode) {
		// 1: single view, 2: grid of four
		switch (mode) {
		case 1:
			multiMode = false;
			singleAdapter.notifyDataSetChanged();
			// The jump happens without smooth scrolling, after the rebuild, so the page at
			// selectedIndex exists.
			singlePager.setCurrentItem(selectedIndex, false);
			singlePager.setVisibility(View.VISIBLE);
			multiPager.setVisibility(View.GONE);
			break;
		case 2:
			multiMode = true;
			// Single index to grid page: collage 9 lies on page 9 / 4 = 2, which holds collages 8
			// to 11.
			int page = singlePager.getCurrentItem() / 4;
			multiAdapter.notifyDataSetChanged();
			multiPager.setCurrentItem(page, false);
			multiPager.setVisibility(View.VISIBLE);
			singlePager.setVisibility(View.GONE);
			break;
		}
		emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBack() {
		getActivity().onBackPressed();
	}

	/**
	 * Reads the outer items list directly rather than a copy, so deletes and reloads show up only
	 * after notifyDataSetChanged.
	 */
	private class AlbumPagerAdapter extends FragmentStatePagerAdapter {
		private boolean multiMode;

		/**
		 * @param fm
		 * @param multiStatus
		 *            true:多重表示モード false:単一表示モード
		 */
		public AlbumPagerAdapter(FragmentManager fm, boolean multiStatus) {
			super(fm);
			this.multiMode = multiStatus;
		}

		@Override
		public int getCount() {
			if (multiMode) {
				// Four collages per grid page, rounded up: 9 collages give ceil(2.25) = 3 pages,
				// and 0 collages give 0 pages.
				return (int) Math.ceil(items.size() / 4.0f);
			} else {
				return items.size();
			}

		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;
			int max = getCount();
			// Page numbers handed to pages are 1-based; max is the total page count of this
			// adapter.
			int current = position + 1;
			if (multiMode) {
				int startIdx = position * 4;

				int size = items.size();

				// position < getCount guarantees startIdx < size, so the first slot always exists.
				// Later slots past the end are null; with 9 collages, page 2 gets items[8] and
				// three nulls.
				CollageData c1 = items.get(startIdx);
				CollageData c2 = startIdx + 1 < size ? items.get(startIdx + 1) : null;
				CollageData c3 = startIdx + 2 < size ? items.get(startIdx + 2) : null;
				CollageData c4 = startIdx + 3 < size ? items.get(startIdx + 3) : null;

				f = AlbumPageFragment.newMultiInstance(current, max, c1, c2, c3, c4);
			} else {
				CollageData c1 = items.get(position);
				f = AlbumPageFragment.newSingleInstance(current, max, c1);
			}
			return f;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager destroy and recreate every page on
			// notifyDataSetChanged, which is how deletions and mode switches reach the pages.
			return POSITION_NONE;
		}
	}

	/**
	 * Public and static so the framework can recreate it with its no-argument constructor, which
	 * is why all state travels through the arguments Bundle.
	 */
	public static class AlbumPageFragment extends Fragment {
		AlbumPageView pageView;
		boolean multi;
		int currentPage;
		int maxPage;
		/**
		 * Always four slots; single mode uses only slot 0, and empty grid slots stay null.
		 */
		CollageData[] photos;
		CollageStore albumRepository;

		public static AlbumPageFragment newSingleInstance(int currentPage, int maxPage,
				CollageData c) {
			AlbumPageFragment f = new AlbumPageFragment();
			Bundle b = new Bundle();
			b.putInt("current_page", currentPage);
			b.putInt("max_page", maxPage);
			b.putBoolean("multi", false);
			b.putSerializable("first", c);
			f.setArguments(b);
			return f;
		}

		public static AlbumPageFragment newMultiInstance(int currentPage, int maxPage,
				CollageData c1, CollageData c2, CollageData c3, CollageData c4) {
			AlbumPageFragment f = new AlbumPageFragment();
			Bundle b = new Bundle();
			b.putInt("current_page", currentPage);
			b.putInt("max_page", maxPage);
			b.putBoolean("multi", true);
			b.putSerializable("first", c1);
			b.putSerializable("second", c2);
			b.putSerializable("third", c3);
			b.putSerializable("fourth", c4);
			f.setArguments(b);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			final Bundle arguments = getArguments();

			currentPage = arguments.getInt("current_page");
			maxPage = arguments.getInt("max_page");
			multi = arguments.getBoolean("multi");

			// Absent or null grid entries leave their slot null, which loadMultiPhotos turns into
			// an empty thumb with id 0.
			photos = new CollageData[4];
			photos[0] = (CollageData) arguments.getSerializable("first");
			if (multi) {
				Serializable tmp = arguments.getSerializable("second");
				if (tmp != null) {
					photos[1] = (CollageData) tmp;
				}

				tmp = arguments.getSerializable("third");
				if (tmp != null) {
					photos[2] = (CollageData) tmp;
				}

				tmp = arguments.getSerializable("fourth");
				if (tmp != null) {
					photos[3] = (CollageData) tmp;
				}
			}

			albumRepository = new CollageStore();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			RelativeLayout layout = (RelativeLayout) inflater.inflate(
					R.layout.fragment_album_page, container, false);

			pageView = new AlbumPageView(getActivity().getApplicationContext());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			pageView.setLayoutParams(lp);

			layout.addView(pageView);

			// Page callbacks are wired only when the parent is an AlbumFragment.
			Fragment f = getParentFragment();
			if (f instanceof AlbumFragment) {
				pageView.setCallback((AlbumFragment) f);
			}

			if (multi) {
				loadMultiPhotos();
			} else {
				loadSinglePhoto();
			}

			return layout;
		}

		private void loadMultiPhotos() {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = ScreenInfo.getInstance().getConfig(false);
			// Thumbnails are decoded at reduced resolution to save memory.
			opts.inSampleSize = 3;

			Bitmap[] bmps = new Bitmap[4];
			long[] ids = new long[4];
			for (int i = 0; i < 4; i++) {
				if (photos[i] != null) {
					String imagePath = CollageStore.getCollageJpgPath(photos[i].getId());
					// The cache is keyed by file path, so the same collage shares one bitmap
					// across pages and modes. A failed decode is not cached and is tried again
					// next time.
					Bitmap bmp = BitmapCache.get(imagePath);
					if (bmp == null) {
						bmp = BitmapUtils.decodeFile(imagePath, opts, null);
						if (bmp != null) {
							BitmapCache.put(imagePath, bmp);
						}
					}
					bmps[i] = bmp;
					ids[i] = photos[i].getId();
				} else {
					bmps[i] = null;
					// Empty slots get a null bitmap and id 0.
					ids[i] = 0;
				}
			}

			// grid of four
			pageView.setMode(2);
			pageView.setPageNumber(currentPage, maxPage);
			pageView.setAllThumbs(bmps[0], ids[0], bmps[1], ids[1], bmps[2], ids[2], bmps[3],
					ids[3]);
		}

		private void loadSinglePhoto() {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = ScreenInfo.getInstance().getConfig(false);
			opts.inSampleSize = 3;

			// If slot 0 is null the page view is left unconfigured.
			if (photos[0] != null) {
				String imagePath = CollageStore.getCollageJpgPath(photos[0].getId());
				Bitmap bmp = BitmapCache.get(imagePath);
				if (bmp == null) {
					bmp = BitmapUtils.decodeFile(imagePath, opts, null);
					if (bmp != null) {
						BitmapCache.put(imagePath, bmp);
					}
				}

				// single view
				pageView.setMode(1);
				pageView.setPageNumber(currentPage, maxPage);
				// currentPage is 1-based, so currentPage - 1 is the collage's index in items.
				pageView.setSingleItem(bmp, photos[0].getId(), currentPage - 1);
			}
		}
	}
}
