package jp.co.solnevan.mtl.camerancollage.photos;

import android.widget.BaseAdapter;

/**
 * Contract for photo pickers that track selected photos by file path, implemented by
 * GalleryAdapter.
 */
public interface Selectable {

    /**
     * get adapter of this instance
     */
    public BaseAdapter getAdapter();

    /**
     * select or unselect the photo
     */
    public void toggleSelection(String element);

    /**
     * get selected photo's path array
     * @return paths of selected photo
     */
    public String[] getSelectedPaths();

    /**
     * close the Cursor
     */
    public void closeCursor();

    /**
     * get the selected photo count
     */
    public int getSelectedCount();

}
