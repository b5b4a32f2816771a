/*
 * Singleton that holds the list of photo sources offered for picking: a gallery entry, one entry
 * per folder that contains images, and an other-apps entry last. init fills the resolver and a
 * two-item default list, and getInstance calls it once on first access. loadSourcesAsync then
 * rebuilds the list on a background thread and swaps it in through setSources. getSources and
 * setSources share the instance lock, so readers get either the old list or the complete new one.
 */
package jp.co.solnevan.mtl.camerancollage.photos;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.app.Logger;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;
import jp.co.solnevan.mtl.camerancollage.fragment.PhotoSourceFragment.PhotoSourceItem;

public class PhotoSourceLoader {

    private static PhotoSourceLoader instance = null;
    private static final String TAG = PhotoSourceLoader.class.getSimpleName();
    private ArrayList<PhotoSourceItem> sources;
    private ContentResolver resolver;

    /**
     * Evaluated when the class loads; each child directory of these paths becomes a candidate
     * source.
     */
    static final String[] roots = { StorageUtils.getPicturesDirPath(), StorageUtils.getExternalStorageRootPath() };

    private PhotoSourceLoader(){
    }

    /**
     * Creation and init run under the class lock, so concurrent first calls build a single
     * instance.
     */
    public synchronized static PhotoSourceLoader getInstance(){
        if(instance == null){
            instance = new PhotoSourceLoader();
            instance.init();
        }
        return instance;
    }

    private synchronized void setSources(ArrayList<PhotoSourceItem> _sources){
        sources = _sources;
    }

    /**
     * Must run before loadSourcesAsync, whose queries use the resolver set here.
     */
    public void init(){
        Logger.logDebug(TAG, "init");
        Context context = CameranCollage.getAppContext();
        resolver = context.getContentResolver();
        sources = new ArrayList<PhotoSourceItem>();
        sources.add(new PhotoSourceItem(1, R.drawable.ic_gallery_none, context.getString(R.string.gallery), null));
        sources.add(new PhotoSourceItem(3, R.drawable.ic_other_apps, context.getString(R.string.from_other_apps), null));
    }

    public synchronized ArrayList<PhotoSourceItem> getSources(){
        return sources;
    }


    /**
     * Returns at once, and callers that read getSources before the thread finishes still see the
     * previous list.
     */
    public void loadSourcesAsync(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] PROJECTION_IDS = {MediaStore.Images.ImageColumns._ID};
                Context context = CameranCollage.getAppContext();
                ArrayList<PhotoSourceItem> appContextList = new ArrayList<PhotoSourceItem>();
                appContextList.add(new PhotoSourceItem(1, R.drawable.ic_gallery_none, context.getString(R.string.gallery), null));

                ArrayList<PhotoSourceItem> dynamicAddList = new ArrayList<PhotoSourceItem>();
                for(String root : roots){
                    File top = new File(root);
                    File[] tempFiles = top.listFiles();
                    if(tempFiles != null ){
                        for(File temp : tempFiles ){
                            if(temp.isDirectory()){
                                String name = temp.getName();
                                // The trailing slash stops the prefix match below from also
                                // matching sibling folders whose names begin the same way.
                                String folderPath = root+name+"/";
                                dynamicAddList.add(new PhotoSourceItem(10, R.drawable.ic_gallery_none, name, folderPath));
                            }
                        }
                    }else{
                        Logger.logDebug(TAG, "files is null");
                    }
                }

                // Candidate folders are sorted by label, ignoring case, before filtering, so the
                // final list keeps that order between the gallery and other-apps entries.
                Collections.sort(dynamicAddList, new Comparator() {
                    public int compare(Object o1, Object o2)  {
                        PhotoSourceItem c1 = (PhotoSourceItem)o1;
                        PhotoSourceItem c2 = (PhotoSourceItem)o2;
                        return c1.getLabel().compareToIgnoreCase(c2.getLabel());
                    }
                });

                for(PhotoSourceItem item : dynamicAddList){

                    Cursor cursor = null;
                    try {
                        // the folder path is passed as an argument so quotes in folder names are safe
                        cursor = resolver.query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                PROJECTION_IDS,
                                MediaStore.Images.ImageColumns.DATA + " LIKE ?",
                                new String[]{ item.getData() + "%" },
                                "RANDOM() LIMIT 1");

                        // The sort clause limits the query to one row, so it only tests whether
                        // any image path starts with the folder path; folders with none, or whose
                        // query throws, are left out.
                        if (cursor != null && cursor.moveToFirst()) {
                            appContextList.add(new PhotoSourceItem(10, R.drawable.ic_gallery_none, item.getLabel(), item.getData()));
                        }

                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                // Added after all folders so the other-apps entry always closes the list.
                appContextList.add(new PhotoSourceItem(3, R.drawable.ic_other_apps, context.getString(R.string.from_other_apps), null));

                setSources(appContextList);

            }
        }).start();


    }
}
