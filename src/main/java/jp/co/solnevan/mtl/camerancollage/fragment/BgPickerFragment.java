/*
 * Shows one page of up to four background thumbnails and passes a tapped one up to the enclosing
 * selector fragment. newInstance packs the ids, the current selection and the square flag into the
 * arguments. onCreateView reads them back, picks the square or rectangular layout and fills each
 * slot: a fixed drawable for the none id, otherwise an asynchronous bitmap load of the matching
 * asset. It also shows a check mark on each slot whose id equals the selection. A tap goes through
 * onClick to selectItem, which hands the id to the parent BgSelectorFragment's selectBg.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.async.BitmapAsyncLoader;
import jp.co.solnevan.mtl.camerancollage.collage.BgObject;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class BgPickerFragment extends Fragment implements View.OnClickListener {

	/**
	 * Both arrays always have four slots, and slot i shows ids[i]. The loop in onCreateView
	 * indexes them by id position, so the ids array must not hold more than four entries.
	 */
	private ImageView[] itemImages;
	private View[] checkViews;

	/**
	 * Ids shown on this page, read from the arguments; the pager adapter fills them in slot order.
	 */
	private long[] ids;
	private long selectedId;

	private View rootView;

	private boolean square;

	public BgPickerFragment() {
	}

	public static BgPickerFragment newInstance(long[] bgIds, long selectedId, boolean isSquare) {
		BgPickerFragment fragment = new BgPickerFragment();

		Bundle bundle = new Bundle();
		bundle.putLongArray("ids", bgIds);
		bundle.putLong("selected_id", selectedId);
		bundle.putBoolean("is_square", isSquare);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Indexes past the end of ids are ignored, so on a page with two ids a tap on the third slot
	 * (index 2) does nothing. selectedId is updated even when the parent is not a
	 * BgSelectorFragment, but then nothing is notified.
	 */
	private void selectItem(int num) {
		if (num < ids.length) {
			selectedId = ids[num];
			Fragment parent = getParentFragment();
			if (parent instanceof BgSelectorFragment) {
				BgSelectorFragment selector = (BgSelectorFragment) parent;
				selector.selectBg(selectedId);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Taps are dropped whenever ClickGuard.canClick reports false.
		if (!ClickGuard.canClick())
			return;

		switch (v.getId()) {
		case R.id.img_picker_item_1:
			selectItem(0);
			break;
		case R.id.img_picker_item_2:
			selectItem(1);
			break;
		case R.id.img_picker_item_3:
			selectItem(2);
			break;
		case R.id.img_picker_item_4:
			selectItem(3);
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		square = bundle.getBoolean("is_square");
		View root;
		if (square) {
			root = inflater.inflate(R.layout.fragment_layout_bg_picker_square, container, false);
		} else {
			root = inflater.inflate(R.layout.fragment_layout_bg_picker, container, false);
		}
		// All four slots are looked up whatever the number of ids. Only slots that get an id are
		// made visible below; the rest keep the visibility the layout gives them.
		itemImages = new ImageView[4];
		itemImages[0] = (ImageView) root.findViewById(R.id.img_picker_item_1);
		itemImages[1] = (ImageView) root.findViewById(R.id.img_picker_item_2);
		itemImages[2] = (ImageView) root.findViewById(R.id.img_picker_item_3);
		itemImages[3] = (ImageView) root.findViewById(R.id.img_picker_item_4);

		for (ImageView imageView : itemImages) {
			imageView.setOnClickListener(this);
		}

		checkViews = new View[4];
		checkViews[0] = root.findViewById(R.id.check_picker_item_1);
		checkViews[1] = root.findViewById(R.id.check_picker_item_2);
		checkViews[2] = root.findViewById(R.id.check_picker_item_3);
		checkViews[3] = root.findViewById(R.id.check_picker_item_4);

		// Check marks start hidden, and the loop below shows only the ones whose id equals
		// selectedId.
		for (View target : checkViews) {
			target.setVisibility(View.GONE);
		}

		ids = bundle.getLongArray("ids");
		selectedId = bundle.getLong("selected_id");
		List<BrandAsset> brandAssets = new BrandAssetDao().findByIds(ids);

		// Puts a placeholder at index 0 so that brandAssets.get(i) below lines up with ids[i] when
		// the first id is the none id. The none slot itself is drawn from a drawable and never
		// reads its entry.
		if (ids[0] == BgObject.BG_ID_NONE) {
			BrandAsset none = new BrandAsset();
			none.setId(BgObject.BG_ID_NONE);
			brandAssets.add(0, none);
		}

		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == BgObject.BG_ID_NONE) {
				if (square) {
					itemImages[i].setImageResource(R.drawable.layout_bg_tpl_square_none);
				} else {
					itemImages[i].setImageResource(R.drawable.layout_bg_tpl_none);
				}
			} else {
				// Relies on findByIds returning assets in the same order as ids.
				BrandAsset brandAsset = brandAssets.get(i);

				// Square pickers load the asset with the "square_" prefix set before the loader
				// starts.
				if (square) {
					brandAsset.setPrefix("square_");
				}
				BitmapAsyncLoader brandImageLoader = new BitmapAsyncLoader(itemImages[i], brandAsset);
				brandImageLoader.loadNow();
			}
			itemImages[i].setVisibility(View.VISIBLE);

			if (ids[i] == selectedId) {
				checkViews[i].setVisibility(View.VISIBLE);
			}
		}
		rootView = root;
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the view from ClickGuard and drops the reference, so the fragment no longer
		// holds the view tree after destruction.
		ClickGuard.release(rootView);
		rootView = null;
		System.gc();
	}
}
