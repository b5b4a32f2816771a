/*
 * Lets the user pick a text color for one BaseTextObject from a paged grid of ColorPickerFragment
 * children. The host calls setTextObject first, which seeds selectedColorId. The pager derives its
 * start page from that value, and each page reads it as the checked color. Pages call
 * onColorSelected, which records an undo step, applies the color, rebuilds the pages so their
 * check marks follow, and tells the parent through FontColorChangeListener.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.collage.BaseTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.TextColor;
import jp.co.solnevan.mtl.camerancollage.collage.history.CollageAction;
import jp.co.solnevan.mtl.camerancollage.widget.CCPageDots;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

/** フォントカラー選択Fragment */
public class FontColorPickerFragment extends Fragment implements ColorPickerFragment.ColorSelectionListener {

	public static interface FontColorChangeListener {
		void onColorChanged();
	}

	private FontColorChangeListener getListener() {
		{
			Fragment parent = getParentFragment();
			if (parent != null && parent instanceof FontColorChangeListener) {
				return (FontColorChangeListener) parent;
			}
		}
		return null;
	}

	private class FontColorPagerAdapter extends FragmentStatePagerAdapter {

		public FontColorPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		int getCurrentPage() {
			// Returns the page holding the selection; for example, index 37 with 32 colors per
			// page is on page 1.
			return selectedColorId / ColorPickerFragment.COLORS_PER_PAGE;
		}

		@Override
		public int getCount() {
			// Integer division: 64 colors make 2 pages, and any remainder below 32 adds no page.
			return colors.length/ColorPickerFragment.COLORS_PER_PAGE;
		}

		@Override
		public Fragment getItem(int position) {
			// Each new page gets the selection current at its creation; later changes reach it
			// through setMenuVisibility or a rebuild.
			return ColorPickerFragment.newInstance(position, selectedColorId);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged discard and recreate every page, which is
			// how the checked cell moves after a selection.
			return POSITION_NONE;
		};

	};

	// カラーリスト
	private int[] colors;

	// 選択カラー
	private int selectedColorId;

	// ///////////////////////////////////////////////////////////////
	// views

	private View rootView;
	private BaseTextObject textObject;
	private ViewPager viewPager;
	private CCPageDots pageDots;

	// ///////////////////////////////////////////////////////////////
	// TextObject情報や選択カラーの変更を受け付けるメソッド群

	public void setTextObject(BaseTextObject textObject) {
		this.textObject = textObject;
		// Must be called before onColorSelected, which dereferences textObject, and before
		// onCreateView so that syncPager opens on the right page.
		selectedColorId = textObject.getTextColorId();
	}

	public void syncPager() {
		// Needs viewPager and pageDots, so it is only valid after onCreateView.
		int currentPage = pagerAdapter.getCurrentPage();
		viewPager.setCurrentItem(currentPage);
		pageDots.setCurrentPage(currentPage);
	}

	// ///////////////////////////////////////////////////////////////
	// onCreate

	private FontColorPagerAdapter pagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		colors = TextColor.getColorList(getActivity().getApplicationContext());
		pagerAdapter = new FontColorPagerAdapter(getChildFragmentManager());
	}

	// ///////////////////////////////////////////////////////////////
	// onCreateView/onDestroy

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_font_color_picker, container, false);

		viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);
		// Pager state is not saved, so its position always comes from syncPager rather than from
		// restored state.
		viewPager.setSaveEnabled(false);

		pageDots = (CCPageDots)rootView.findViewById(R.id.pagedots);
		pageDots.setMaxPage(pagerAdapter.getCount());
		// Reset to 0 here, then corrected by syncPager below once the pager has its adapter.
		pageDots.setCurrentPage(0);

		viewPager.setOnPageChangeListener(new CCPageDots.PageChangeListener(viewPager, pageDots));

		syncPager();

		this.rootView = rootView;

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		ClickGuard.release(rootView);

		rootView = null;

		System.gc();
	}

	// ///////////////////////////////////////////////////////////////
	// implements ColorSelectionListener

	@Override
	public void onColorSelected(int colorId) {
		selectedColorId = colorId;
		if (textObject.getHistory() != null) {
			// The history action is built before setTextColor, from the object's state at that
			// moment. colorId must index colors, whose entry is passed alongside it.
			textObject.getHistory().push(CollageAction.createTextColorAction(textObject));
		}
		textObject.setTextColor(colorId, colors[colorId]);

		pagerAdapter.notifyDataSetChanged();

		FontColorChangeListener listener = getListener();
		if (listener != null) {
			listener.onColorChanged();
		}
	}

	@Override
	public int getSelectedColor() {
		return selectedColorId;
	}

}
