/*
 * Tests two paging cases. PageSelection must keep a remembered item number for each tab even when
 * pages are added after a selection. FontColorPickerFragment must open on the page holding the
 * text's current colour and turn a tap on that page's grid into the colour id at that page's
 * offset.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.co.solnevan.mtl.camerancollage.collage.LabelTextObject;
import jp.co.solnevan.mtl.camerancollage.widget.PageSelection;

@RunWith(RobolectricTestRunner.class)
public class PickerPagesTest {
    @Test
    public void tabsAddedAfterASelectionKeepTheirOwnPage() {
        // The editor keeps one PageSelection while the stamp selector opens again with a new tab.
        PageSelection pages = new PageSelection();
        pages.addPage("standard", 1);
        pages.setSelection("standard", 1);
        pages.setSelectedNumber(2);
        // Adding "standard" again must not reset its remembered number 2, and storing 4 under
        // "brand" must leave it unchanged.
        pages.addPage("standard", 1);
        pages.addPage("brand", 3);
        pages.setSelection("brand", 3);
        pages.setSelectedNumber(4);
        assertEquals(4, pages.getSelectedNumber());
        pages.setSelection("standard", 1);
        assertEquals(2, pages.getSelectedNumber());
    }

    @Test
    public void colorsPastTheFirstPageCanBePicked() {
        // A text whose color is on the second page opens the picker there, and a tap picks it.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LabelTextObject text = new LabelTextObject(0, 0, "a", 0);
        // With 64 colours over 2 pages, 32 to a page, colour 33 lies on the second page, index 1.
        text.setTextColor(33, 0);
        FontColorPickerFragment picker = new FontColorPickerFragment();
        picker.setTextObject(text);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
        // Idling the main looper lets the pager finish its posted work before its page and adapter
        // are read.
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) picker.getView().findViewById(jp.co.solnevan.mtl.camerancollage.R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        GridView grid = (GridView) page.getView().findViewById(jp.co.solnevan.mtl.camerancollage.R.id.gridview);
        // The id is page start plus cell position: 32 + 3 = 35.
        grid.performItemClick(null, 3, 3);
        assertEquals(35, text.getTextColorId());
        // The last of the 64 colors is the last cell of the second page.
        grid.performItemClick(null, 31, 31);
        assertEquals(63, text.getTextColorId());
    }
}
