package jp.co.solnevan.mtl.camerancollage.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        pages.addPage("standard", 1);
        pages.addPage("brand", 3);
        pages.setSelection("brand", 3);
        pages.setSelectedNumber(4);
        assertEquals(4, pages.getSelectedNumber());
        pages.setSelection("standard", 1);
        assertEquals(2, pages.getSelectedNumber());
    }
}
