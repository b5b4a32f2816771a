/*
 * Keeps a list of distinct pages, each keyed by a path string and a pageId and carrying a number,
 * plus a separate selected key. setSelection and selectItem move the selection, while
 * getSelectedNumber and setSelectedNumber read and write the number of the entry that matches it.
 * indexOfSelected finds the selection's position in a list of BrandAsset objects instead. Lookups
 * return 0 when nothing matches, which cannot be told apart from a real 0.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;

public class PageSelection {

    ArrayList<PageEntry> pages = new ArrayList<PageEntry>();

    static class PageEntry {
        String path;
        int pageId;
        int number;
    }

    /**
     * Holds only a key; its number field is not used. path is null until a selection is made, so
     * no entry matches before then.
     */
    PageEntry selected = new PageEntry();

    public int getSelectedNumber() {
        for (PageEntry page : pages) {
            if (page.path.equals(selected.path) && page.pageId == selected.pageId) {
                return page.number;
            }
        }
        return 0;
    }
    
    public int indexOfSelected(List<BrandAsset> assets) {
        int num = 0;
        for (BrandAsset asset : assets) {
            if (asset.getKeyStr().equals(selected.path) && asset.getPresentSort() == selected.pageId) {
                return num;
            }
            num++;
        }
        return 0;
    }

    /**
     * Copies the key of the entry at idx. An idx at or past the end is ignored, and a negative one
     * makes get throw.
     */
    public void selectItem(int idx) {
        if (idx < pages.size()) {
            selected.path = pages.get(idx).path;
            selected.pageId = pages.get(idx).pageId;
        }
    }

    /**
     * Adds an entry only if no entry with the same path and pageId exists. New entries start with
     * number 0.
     */
    public void addPage(String key, int pageId) {
        for (PageEntry page : pages) {
            if (page.path.equals(key) && page.pageId == pageId) {
                return;
            }
        }
        PageEntry page = new PageEntry();
        page.path = key;
        page.pageId = pageId;
        pages.add(page);
    }

    /**
     * Does nothing when the selection matches no entry.
     */
    public void setSelectedNumber(int number) {
        for (PageEntry page : pages) {
            if (page.path.equals(selected.path) && page.pageId == selected.pageId) {
                page.number = number;
                return;
            }
        }
    }

    /**
     * The key is stored even if no page with it has been added.
     */
    public void setSelection(String key, int pageId) {
        selected.path = key;
        selected.pageId = pageId;
    }

}
