/*
 * Lets the user browse folders for .json template files, starting in the app's external directory.
 * It returns the chosen file's path in the "path" extra with RESULT_OK. loadDirectory rebuilds the
 * list for one folder each time a directory row, including "..", is tapped.
 */
package jp.co.solnevan.mtl.camerancollage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;

public class TemplateListActivity extends BaseActivity {

    private ListView listView;

    /**
     * List row. toString supplies the text that ArrayAdapter shows, so directories display with a
     * leading slash and files by their bare name.
     */
    class  FileItem {
        String name;
        String path;
        boolean isDirectory;

        public FileItem(String name, String path, boolean isDirectory) {
            this.name = name;
            this.path = path;
            this.isDirectory = isDirectory;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Lists the subdirectories and .json files of path and skips other files. A missing or
     * unreadable folder, where listFiles returns null, gives a list holding only the ".." row, or
     * nothing at the root.
     */
    private void loadDirectory(String path) {
        ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
        final File curDir = new File(path);
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    String name = "/" + child.getName();
                    fileItems.add(new FileItem(name, curDir.getAbsolutePath() + name, true));
                }
                else if (child.getName().endsWith(".json")) {
                    String name = "/" + child.getName();
                    // Both branches build the full path from the folder's absolute path, "/" and
                    // the child name: /a with x.json gives /a/x.json.
                    fileItems.add(new FileItem(child.getName(), curDir.getAbsolutePath() + name, false));
                }
            }
        }
        // Files first, then directories; each group by name
        Collections.sort(fileItems, new Comparator<FileItem>() {
            public int compareItems(FileItem lhs, FileItem rhs) {
                // A file against a directory gives 0 - 1 = -1. Items of the same kind fall back to
                // String.compareTo, which is case-sensitive and puts uppercase before lowercase.
                int result = (lhs.isDirectory ? 1 : 0) - (rhs.isDirectory ? 1 : 0);
                if (result == 0) {
                    result = lhs.name.compareTo(rhs.name);
                }
                return result;
            }

            @Override
            public int compare(FileItem lhs, FileItem rhs) {
                return compareItems(lhs, rhs);
            }
        });
        // ".." is inserted after sorting so it always stays on top; it is left out only when path
        // is exactly "/".
        if (! path.equals("/")) {
            fileItems.add(0, new FileItem("..", curDir.getParent(), true));
        }
        ArrayAdapter<FileItem> gridViewAdapter = new ArrayAdapter<FileItem>(this,
                android.R.layout.simple_list_item_1, fileItems);
        listView.setAdapter(gridViewAdapter);
        listView.scrollTo(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_list);
        listView = (ListView) findViewById(R.id.listView_template);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Directories, ".." included, reload the list in place; a file ends the activity
                // and returns its path.
                FileItem item = (FileItem) listView.getAdapter().getItem(position);
                if (item.isDirectory) {
                    loadDirectory(item.path);
                }
                else {
                    Intent intent = new Intent();
                    intent.putExtra("path", item.path);
                    setResult(RESULT_OK, intent);
                    TemplateListActivity.this.finish();
                }
            }
        });
        loadDirectory(StorageUtils.getAppExternalDir());
    }

}
