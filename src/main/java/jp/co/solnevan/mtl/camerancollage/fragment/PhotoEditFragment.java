/*
 * Edits one PhotoObject's frame, colour filter and trim, with a live preview above a paged picker.
 * The host passes the photo in through setPhotoObject before the view is built. onCreateView then
 * places the photo and builds a paged adapter of frame asset ids, plus one of filter-type ordinals
 * except on pre-ICS devices, and shows one adapter per tab. Picks from the child picker fragments
 * arrive in onFrameSelected and onFilterSelected, which change the photo's filters at once and
 * redraw it. OK hands copies of the filters to the host's EditListener and disposes the photo;
 * finishEditing only reports the close and disposes it.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.CollageEditActivity;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.app.DeviceCompat;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.filter.FrameFilter;
import jp.co.solnevan.mtl.camerancollage.collage.filter.ImageFilter;
import jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter.CCImageFilter;
import jp.co.solnevan.mtl.camerancollage.collage.filter.imagefilter.CCImageFilterGroup;
import jp.co.solnevan.mtl.camerancollage.collage.history.CollageAction;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;
import jp.co.solnevan.mtl.camerancollage.widget.CCPageDots;
import jp.co.solnevan.mtl.camerancollage.widget.CCPhotoEditView;
import jp.co.solnevan.mtl.camerancollage.widget.CCTextView;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class PhotoEditFragment extends Fragment
		implements OnClickListener,
		ConfirmDialogFragment.ConfirmDialogListener,
		PhotoFrameFragment.FrameSelectionListener,
		PhotoFilterPickerFragment.FilterSelectListener {

	/**
	 * Splits a flat id array into fixed-size pages, one child fragment per page, and remembers
	 * which id is selected so it can find that id's page.
	 */
	private static class GroupPagerAdapter extends FragmentStatePagerAdapter {

		private long ids[];
		private long selectedId;
		private int pageSize;

		public GroupPagerAdapter(FragmentManager fm, long[] ids, long selectedId, int pageSize) {
			super(fm);
			this.ids = ids;
			this.selectedId = selectedId;
			this.pageSize = pageSize;
		}

		@Override
		public int getCount() {
			if (ids != null) {
				// Rounds up so a partial last page still counts, e.g. 11 ids with pageSize 4 gives
				// ceil(2.75) = 3 pages.
				return (int) Math.ceil(ids.length / (float) pageSize);
			} else {
				return 0;
			}
		}

		/**
		 * Subclasses override this hook to build the page fragment for one slice of ids.
		 */
		protected Fragment createFragment(long[] ids, long selectedId) {
			return null;
		}

		@Override
		public Fragment getItem(int position) {
			// The last page is cut short: with 11 ids and pageSize 4, position 2 starts at index
			// 8, and 8 + 4 > 11 shrinks size to 3.
			int startIndex = position * pageSize;
			int size = pageSize;
			if (startIndex + size > ids.length) {
				size = ids.length - startIndex;
			}
			long[] tmpIds = new long[size];
			System.arraycopy(ids, startIndex, tmpIds, 0, tmpIds.length);
			return createFragment(tmpIds, selectedId);
		}

		/**
		 * Scans for the selected id and divides its index by the page size, e.g. index 5 with
		 * pageSize 4 is page 1.
		 */
		public int getSelectedPage() {
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					if (selectedId == ids[i]) {
						return i / pageSize;
					}
				}
			}
			// Falls back to the first page when there are no ids or the selected id is not among
			// them.
			return 0;
		}

		public void setSelectedId(long selectedId) {
			this.selectedId = selectedId;
		}

		/**
		 * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so new page
		 * fragments receive the updated selectedId.
		 */
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
	}

	private static class FramePageAdapter extends GroupPagerAdapter {
		public FramePageAdapter(FragmentManager fm, long[] ids, long selectedId) {
			// Frame pickers show four assets per page.
			super(fm, ids, selectedId, 4);
		}

		@Override
		public Fragment createFragment(long[] ids, long selectedId) {
			return PhotoFrameFragment.newInstance(ids, selectedId);
		}
	}

	private static class FilterPageAdapter extends GroupPagerAdapter {
		private Bitmap srcBitmap;
		private long srcId;

		public FilterPageAdapter(FragmentManager fm, long[] ids, long selectedId, Bitmap srcBitmap, long srcId) {
			// Filter pickers show five types per page, and every page gets the same thumbnail
			// bitmap and photo id to render previews.
			super(fm, ids, selectedId, 5);
			this.srcBitmap = srcBitmap;
			this.srcId = srcId;
		}

		@Override
		public Fragment createFragment(long[] ids, long selectedId) {
			return PhotoFilterPickerFragment.newInstance(ids, selectedId, srcBitmap, srcId);
		}
	}

	/**
	 * Callbacks to the host activity; onFiltersApplied receives null rather than an empty array
	 * when the photo has no filters.
	 */
	public interface EditListener {
		void onFiltersApplied(PhotoObject.Filter[] filters);

		void onEditClosed();
	}

	public static final String TAG = PhotoEditFragment.class.getSimpleName();
	private FramePageAdapter frameAdapter;
	private FilterPageAdapter filterAdapter;
	/**
	 * The brand key arrives through the fragment arguments and is read back in onCreate, so it
	 * survives fragment re-creation.
	 */
	private static final String ARG_KEY_STR = "key_str";
	private String keyStr;
	private PhotoObject photoObject;
	private RectF trimRect = null;
	private CCPhotoEditView photoEditView;
	private ViewPager viewPager;
	private CCPageDots pageDots;
	private View touchIgnoreView;
	private View rootView;
	private BrandAssetDao assetRepository;
	private CCTextView frameForwardTab;
	private CCTextView frameBackTab;
	private CCTextView filterForwardTab;
	private CCTextView filterBackTab;

	/**
	 * While true, clicks are ignored and TouchBlocker consumes touches on the overlay view.
	 */
	private boolean loading;

	/**
	 * Placement applied to the photo in onCreateView before the trim rectangle is taken from its
	 * image points.
	 */
	private float photoX = 320;
	private float photoY = 240;
	private float photoScale = 1.3f;

	/**
	 * Returning loading consumes the touch only while heavy setup is running, and lets it pass
	 * through otherwise.
	 */
	class TouchBlocker implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return loading;
		}
	}

	public static PhotoEditFragment newInstance(String keyStr) {
		PhotoEditFragment fragment = new PhotoEditFragment();
		Bundle args = new Bundle();
		args.putString(ARG_KEY_STR, keyStr);
		fragment.setArguments(args);
		return fragment;
	}

	public PhotoEditFragment() {
	}

	/**
	 * Returns null when the fragment is detached or the host does not implement EditListener, and
	 * callers then skip the callback.
	 */
	private EditListener getListener() {
		FragmentActivity activity = getActivity();
		if (activity == null || !(activity instanceof EditListener)) {
			return null;
		}
		return (EditListener) activity;
	}

	/**
	 * Tab 0 is the filter pager and tab 1 the frame pager. The current tab shows its forward tab
	 * and the other tab's back tab; any other position changes nothing after the tabs are hidden.
	 */
	private void showPagerForTab(int position) {
		frameForwardTab.setVisibility(View.GONE);
		frameBackTab.setVisibility(View.GONE);
		filterForwardTab.setVisibility(View.GONE);
		filterBackTab.setVisibility(View.GONE);

		GroupPagerAdapter adapter = null;
		switch (position) {
			case 0:
				filterForwardTab.setVisibility(View.VISIBLE);
				frameBackTab.setVisibility(View.VISIBLE);
				adapter = filterAdapter;
				break;

			case 1:
				frameForwardTab.setVisibility(View.VISIBLE);
				// Pre-ICS devices build no filter adapter, so the way back to the filter tab stays
				// hidden there.
				if (!DeviceCompat.isPreIcs) {
					filterBackTab.setVisibility(View.VISIBLE);
				}
				adapter = frameAdapter;
				break;

			default:
				return;
		}

		// The dots and the pager both open on the page holding the current selection, so that page
		// is computed once and applied to both.
		final int page = adapter.getSelectedPage();

		pageDots.setMaxPage(adapter.getCount());
		pageDots.setCurrentPage(page);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(page);
	}

	/**
	 * Does nothing while loading. Otherwise the host hears of the close first and the photo is
	 * disposed after.
	 */
	public void finishEditing() {
		if (!loading) {
			EditListener listener = getListener();
			if (listener != null) {
				listener.onEditClosed();
			}

			photoObject.dispose();
		}
	}

	@Override
	public void onClick(View v) {
		// ClickGuard throttles repeated taps, and loading blocks clicks during setup.
		if (!ClickGuard.canClick() || loading) {
			return;
		}

		switch (v.getId()) {
			case R.id.btn_collage_edit_ok:
				// Collects frame, image and trim filters in that order, each as a copy, because
				// the photo is disposed just below.
				final List<PhotoObject.Filter> filters = new ArrayList<>();

				if (photoObject.getFrameFilter() != null) {
					filters.add(photoObject.getFrameFilter().copy());
				}

				if (photoObject.getImageFilter() != null) {
					filters.add(photoObject.getImageFilter().copy());
				}

				if (photoObject.getTrimFilter() != null) {
					filters.add(photoObject.getTrimFilter().copy());
				}

				// Stays null when the photo carries no filter at all, so the host receives null.
				PhotoObject.Filter[] res = null;
				if (filters.size() > 0) {
					res = filters.toArray(new PhotoObject.Filter[filters.size()]);
				}
				EditListener listener = getListener();
				if (listener != null) {
					listener.onFiltersApplied(res);
				}

				photoObject.dispose();
				break;

			case R.id.btn_collage_edit_cancel:
				finishEditing();
				break;

			default:
				// A forward tab belongs to the pager already shown, so tapping it only scrolls
				// back to the page holding the selection.
				if (v.equals(frameForwardTab) || v.equals(filterForwardTab)) {
					final GroupPagerAdapter adapter = (GroupPagerAdapter) viewPager.getAdapter();
					final int pos = adapter.getSelectedPage();
					viewPager.setCurrentItem(pos);
					pageDots.setCurrentPage(pos);
				} else if (v.equals(filterBackTab)) {
					showPagerForTab(0);
				} else if (v.equals(frameBackTab)) {
					// Opening frames while a trim is applied first asks to remove the trim;
					// onPositiveClick removes it and then opens the frame tab.
					if(photoObject!=null && photoObject.getTrimFilter() != null) {
                        final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                                2, 0,
                                getString(R.string.confirm_remove_trim),
                                getString(R.string.yes),
                                getString(R.string.cancel)
                        );
                        dialog.setCancelable(false);
                        dialog.show(getChildFragmentManager(), ConfirmDialogFragment.TAG);
                    } else {
                        showPagerForTab(1);
                    }
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The brand key is later used with "standard" to look up frame assets.
		keyStr = getArguments().getString(ARG_KEY_STR);
		assetRepository = new BrandAssetDao();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.fragment_collage_edit_photo_edit, container,
				false);

		// Without a usable photo bitmap the fragment removes itself and returns the bare layout,
		// with no views wired.
		if (photoObject == null || photoObject.getBitmap() == null || photoObject.getBitmap().isRecycled()) {
			getFragmentManager().beginTransaction().remove(this).commit();
			return res;
		}

		// The cancel button is hidden, but onClick still handles it.
		res.findViewById(R.id.btn_collage_edit_cancel).setVisibility(View.INVISIBLE);
		res.findViewById(R.id.btn_collage_edit_ok).setOnClickListener(this);

		// Pre-ICS layouts put frame tabs on the left; otherwise filter tabs are on the left and
		// frame tabs on the right.
		if (DeviceCompat.isPreIcs) {
			frameForwardTab = (CCTextView) res.findViewById(R.id.tab_left_forward);
			frameForwardTab.setOnClickListener(this);
			frameBackTab = (CCTextView) res.findViewById(R.id.tab_left_back);
			frameBackTab.setOnClickListener(this);

			filterForwardTab = (CCTextView) res.findViewById(R.id.tab_right_forward);
			filterForwardTab.setOnClickListener(this);
			filterBackTab = (CCTextView) res.findViewById(R.id.tab_right_back);
			filterBackTab.setOnClickListener(this);
		} else {
			filterForwardTab = (CCTextView) res.findViewById(R.id.tab_left_forward);
			filterForwardTab.setOnClickListener(this);
			filterBackTab = (CCTextView) res.findViewById(R.id.tab_left_back);
			filterBackTab.setOnClickListener(this);

			frameForwardTab = (CCTextView) res.findViewById(R.id.tab_right_forward);
			frameForwardTab.setOnClickListener(this);
			frameBackTab = (CCTextView) res.findViewById(R.id.tab_right_back);
			frameBackTab.setOnClickListener(this);
		}

		frameForwardTab.setText(R.string.frame);
		frameBackTab.setText(R.string.frame);
		filterForwardTab.setText(R.string.filter);
		filterBackTab.setText(R.string.filter);

		photoEditView = (CCPhotoEditView) res.findViewById(R.id.photo_edit_view);

		touchIgnoreView = res.findViewById(R.id.touch_ignore);
		touchIgnoreView.setOnTouchListener(new TouchBlocker());

		// 重い処理を行う間、操作をロックする
		loading = true;

		// Scale and position are set before reading the image points, so the trim rectangle
		// matches the photo as placed in the preview.
		photoEditView.setPhotoObject(photoObject);
		photoObject.setScale(photoScale, photoScale);
		photoObject.setPos(photoX, photoY);
		photoObject.setRotation(0.0f);
		trimRect = photoObject.getImagePoints().toRectF();
		photoEditView.setTrimRect(trimRect);
		photoEditView.invalidate();
		// setup frame page
		String keyStrs[] = new String[]{keyStr, "standard"};
		List<BrandAsset> assets = assetRepository.findByKeys(keyStrs, 2);
		// A synthetic asset with id -1 is put first as the no-frame choice, which onFrameSelected
		// treats as removing the frame.
		BrandAsset noFrameAsset = new BrandAsset();
		noFrameAsset.setId(-1L);
		assets.add(0, noFrameAsset);

		long[] frameIds = new long[assets.size()];
		for (int i = 0; i < frameIds.length; ++i) {
			frameIds[i] = assets.get(i).getId();
		}

		FrameFilter frameFilter = photoObject.getFrameFilter();
		// Stays -1, the no-frame entry, when the photo has no frame.
		long selectedFrameID = -1L;
		if (frameFilter != null) {
			selectedFrameID = frameFilter.getBrandAssetEntity().getId();
		}

		frameAdapter = new FramePageAdapter(getChildFragmentManager(), frameIds, selectedFrameID);

		// setup filter page
		if (!DeviceCompat.isPreIcs) {
			CCImageFilterGroup.FilterType[] types = CCImageFilterGroup.FilterType.values();
			long[] filterIds = new long[types.length];
			for (int i = 0; i < types.length; ++i) {
				// Filter ids are FilterType ordinals, and onFilterSelected turns them back
				// into a type with an int cast, so the two must stay in step.
				filterIds[i] = types[i].ordinal();
			}

			long selectedFilterId = CCImageFilterGroup.FilterType.Normal.ordinal();
			ImageFilter imageFilter = photoObject.getImageFilter();
			if (imageFilter != null) {
				selectedFilterId = CCImageFilterGroup.type(imageFilter.getFilter()).ordinal();
			}
			// The thumbnail scale fits the source image into 130 by 195; if the source size can't
			// be read, 0.1 is used instead.
			final Point imageSize = BitmapUtils.getImageSize(photoObject.getSrcPath());
			final float fitScale = imageSize != null ? BitmapUtils.computeFitScale(130.0f, 195.0f, imageSize.x, imageSize.y) : 0.1f;
			Bitmap bitmap = photoObject.getSrcBitmap(fitScale, null);
			// Without a thumbnail the fragment removes itself, as it does for a missing photo
			// bitmap.
			if (bitmap == null) {
				getFragmentManager().beginTransaction().remove(this).commit();
				return res;
			}

			filterAdapter = new FilterPageAdapter(getChildFragmentManager(), filterIds, selectedFilterId, bitmap, photoObject.getId());
		}

		loading = false;

		viewPager = (ViewPager) res.findViewById(R.id.view_pager);
		pageDots = (CCPageDots) res.findViewById(R.id.pagedots);
		// Pager state is not saved because showPagerForTab swaps adapters and sets the page each
		// time.
		viewPager.setSaveEnabled(false);
		viewPager.setOnPageChangeListener(new CCPageDots.PageChangeListener(viewPager, pageDots));

		photoObject.updateImage();
		// Pre-ICS devices open on the frame tab, since they have no filter adapter.
		showPagerForTab(DeviceCompat.isPreIcs ? 1 : 0);
		rootView = res;
		return res;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the click guard on the root view, drops the reference and asks the VM for a
		// garbage collection.
		ClickGuard.release(rootView);
		rootView = null;
		System.gc();
	}

	public void setPhotoObject(PhotoObject photo) {
		photoObject = photo;
	}

	/**
	 * The only dialog shown asks to remove the trim, so confirming removes it, redraws, and opens
	 * the frame tab the user asked for.
	 */
	@Override
	public void onPositiveClick(int action) {
		this.photoObject.removeTrimFilter();
		this.photoObject.updateImage();
		photoEditView.invalidate();
		showPagerForTab(1);
	}

	/**
	 * On pre-ICS the dialog appears at once on entry and frames are the only tab, so declining the
	 * trim removal closes editing altogether.
	 */
	@Override
	public void onNegativeClick(int action) {
		final ConfirmDialogFragment dialog = (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG);
		if(dialog!=null){
			dialog.dismiss();
		}
		if (DeviceCompat.isPreIcs) {
			finishEditing();
		}
	}

	@Override
	public void onDismissRequested(int action) {
	}

	/**
	 * Updates the selection first so rebuilt picker pages highlight the new frame even if the
	 * asset lookup below finds nothing.
	 */
	@Override
	public void onFrameSelected(long id) {

		frameAdapter.setSelectedId(id);
		frameAdapter.notifyDataSetChanged();

		BrandAsset asset;
		// Removing the frame through the no-frame entry pushes no history action.
		if (id == -1L) {
			photoObject.removeFrameFilter();
			photoObject.updateImage();
			photoEditView.invalidate();
		} else if ((asset = assetRepository.findById(id)) != null) {
			FrameFilter filter = new FrameFilter(getActivity().getApplicationContext(), asset);
			photoObject.removeFrameFilter();
			// The history action is pushed after the old frame is removed and before the new one
			// is added; a photo without history skips this step.
			if (photoObject.getHistory() != null) {
				photoObject.getHistory().push(CollageAction.createFrameFilterAction(photoObject));
			}

			photoObject.addFilter(filter);
			photoObject.updateImage();
			photoEditView.invalidate();
		}
	}

	@Override
	public void onFilterSelected(long id) {
		// Mirrors onFrameSelected, but the id is a FilterType ordinal set up in onCreateView.
		filterAdapter.setSelectedId(id);
		filterAdapter.notifyDataSetChanged();

		CCImageFilterGroup.FilterType type = CCImageFilterGroup.type((int) id);
		// Normal means no filter, so the image filter is removed without a history action.
		if (type == CCImageFilterGroup.FilterType.Normal) {
			photoObject.removeImageFilter();
			photoObject.updateImage();
			photoEditView.invalidate();
		} else {
			CCImageFilter filter = CCImageFilterGroup.createFilterForType(getActivity().getApplicationContext(), type);
			ImageFilter imageFilter = new ImageFilter(getActivity().getApplicationContext(), filter);

			photoObject.removeImageFilter();
			// As with frames, history is pushed between removing the old filter and adding the new
			// one.
			if (photoObject.getHistory() != null) {
				photoObject.getHistory().push(CollageAction.createImageFilterAction(photoObject));
			}
			photoObject.addFilter(imageFilter);
			photoObject.updateImage();
			photoEditView.invalidate();
		}
	}

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pre-ICS devices open straight on the frame pager, so a photo with a trim triggers the
        // removal question as soon as the view exists.
        if (DeviceCompat.isPreIcs && photoObject != null && photoObject.getTrimFilter() != null) {
            final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                    2, 0,
                    getString(R.string.confirm_remove_trim),
                    getString(R.string.yes),
                    getString(R.string.cancel)
            );
            dialog.setCancelable(false);
            dialog.show(getChildFragmentManager(), ConfirmDialogFragment.TAG);
        }
        // The filter tutorial shows only until TutorialManager marks it shown, and only when the
        // host is a CollageEditActivity.
        if (!TutorialManager.isEditFilterShown()) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof CollageEditActivity) {
                TutorialManager.showEditFilter(activity);
            }
        }
    }
}
