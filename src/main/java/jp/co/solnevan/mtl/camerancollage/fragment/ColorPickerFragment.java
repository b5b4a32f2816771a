/*
 * Shows one page of a paged color grid and reports the tapped color to the parent fragment. The
 * parent passes a page number and the current selection through arguments, and onCreate reads them
 * and builds the adapter. The adapter maps each cell to the global index page * COLORS_PER_PAGE +
 * position, draws that color's image, and checks the cell that matches the selection. A tap stores
 * the new index and hands it to the parent. Each time the page becomes the visible menu page, it
 * re-reads the selection from the parent and redraws.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.widget.CCCheckableImageView;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/** 色選択Fragment */
public class ColorPickerFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Implemented by the parent fragment: onColorSelected receives the global color index of a
	 * tap, and getSelectedColor supplies the index this page shows as checked.
	 */
	public static interface ColorSelectionListener {
		void onColorSelected(int colorId);
		int getSelectedColor();
	}

	/**
	 * Only the parent fragment is consulted; with no parent, or one that does not implement the
	 * interface, this returns null and callers skip the call.
	 */
	private ColorSelectionListener getListener() {
		{
			Fragment parent = getParentFragment();
			if (parent != null && parent instanceof ColorSelectionListener) {
				return (ColorSelectionListener) parent;
			}
		}
		return null;
	}

	private class ColorGridAdapter extends BaseAdapter {
		LayoutInflater inflater;
		int[] colorResIds;

		// カラー数
		int colorCount;

		public ColorGridAdapter() {
			// Resource ids are copied out before recycle(), so the TypedArray is released here
			// while getView keeps decoding from colorResIds.
			TypedArray typedArray = getResources().obtainTypedArray(R.array.font_color_images);
			colorCount = typedArray.length();
			colorResIds = new int[typedArray.length()];

			for (int i = 0; i < typedArray.length(); i++) {
				int resId = typedArray.getResourceId(i, 0);
				colorResIds[i] = resId;
			}

			typedArray.recycle();

			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			// Every page reports a full 32 cells; cells whose global index is at or past
			// colorCount get no image, so a page that runs past the end of the list shows blank
			// cells.
			return COLORS_PER_PAGE;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CCCheckableImageView view = (CCCheckableImageView) inflater.inflate(R.layout.grid_item_color_picker, parent, false);

			// This is a global color index, not a resource id: on page 1, position 5 gives 1 * 32
			// + 5 = 37, which indexes colorResIds and is compared with selectedId.
			int resId = page * COLORS_PER_PAGE + position;
			if (resId < colorCount) {
				ScreenInfo info = ScreenInfo.getInstance();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize is taken straight from ScreenInfo's layout mode, and the bitmap
				// config also comes from ScreenInfo.
				options.inSampleSize = info.getLayoutMode();
				options.inPreferredConfig = info.getConfig(true);
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), colorResIds[resId], options);

				view.setImageBitmap(bmp);

				if (resId == selectedId) {
					view.setChecked(true);
				}
			}

			return view;
		}

	}

	public static int COLORS_PER_PAGE = 32;

	private static String KEY_PAGE = "page";
	private static String KEY_SELECTED_ID = "selectedId";

	// ページ
	private int page;

	// 選択カラー
	private int selectedId;

	// ///////////////////////////////////////////////////////////////
	// views

	private View rootView;
	private GridView gridView;

	private ColorGridAdapter adapter;

	// ///////////////////////////////////////////////////////////////
	// constructor/onCreate/newInstance/etc

	public ColorPickerFragment() {
	}

	/**
	 * Page and selection travel in the argument Bundle, so they are read back in onCreate even
	 * when the fragment is re-created; the visible hint starts false.
	 */
	public static ColorPickerFragment newInstance(int page, int selectedId) {
		Bundle args = new Bundle();
		args.putInt(KEY_PAGE, page);
		args.putInt(KEY_SELECTED_ID, selectedId);
		ColorPickerFragment fragment = new ColorPickerFragment();
		fragment.setArguments(args);
		fragment.setUserVisibleHint(false);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		page = bundle.getInt(KEY_PAGE);
		selectedId = bundle.getInt(KEY_SELECTED_ID);

		adapter = new ColorGridAdapter();
	}

	// ///////////////////////////////////////////////////////////////
	// onCreateView/onDestroy

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_color_picker, container, false);
		gridView = (GridView) rootView.findViewById(R.id.gridview);

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		this.rootView = rootView;
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// rootView is the view stored at the end of onCreateView; it is released through
		// ClickGuard and then dropped.
		ClickGuard.release(rootView);

		rootView = null;

		System.gc();
	}

	// ///////////////////////////////////////////////////////////////
	// implements OnItemClickListener

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This uses the same index formula as getView. Only the parent is notified here and the
		// grid is not redrawn locally, so the new check mark appears when the parent rebuilds its
		// pages or this page becomes visible again.
		selectedId = page * COLORS_PER_PAGE + position;
		ColorSelectionListener listener = getListener();
		if (listener != null) {
			listener.onColorSelected(selectedId);
		}
	}

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // FragmentStatePagerAdapter calls setMenuVisibility(true) on the page it makes current.
        // The selection is therefore refreshed whenever this page comes into view, which picks up
        // a choice made on another page.
        if (menuVisible) {
        	// 表示時に選択カラーを取得し直す
			ColorSelectionListener listener = getListener();
			if (listener != null) {
				selectedId = listener.getSelectedColor();
			}
        	// adapter is created in onCreate, and this callback can arrive before that, so the
        	// redraw is skipped until then.
        	if (adapter != null) {
        		adapter.notifyDataSetChanged();
        	}
        }
    }

}
