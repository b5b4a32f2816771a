/*
 * Builds a small tree under the app's external folder and checks TemplateListActivity's file list:
 * ".." first, then .json files sorted by name, then folders shown with a leading "/", with other
 * files left out. Tapping a folder or ".." replaces the list in place, and tapping a json file
 * finishes with RESULT_OK and that file's absolute path in the "path" extra.
 */
package jp.co.solnevan.mtl.camerancollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;

/** Nothing in the app starts TemplateListActivity; it is started here by its intent, as the manifest allows. */
@RunWith(RobolectricTestRunner.class)
public class TemplateListActivityTest {

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Labels are read through each adapter item's toString.
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    private static void tap(ListView list, String name) {
        // The position comes from the label; no view is passed, only the position, with the
        // position as id too.
        int position = names(list).indexOf(name);
        list.performItemClick(null, position, position);
    }

    @Test
    public void listsJsonFilesFirstOpensFoldersInPlaceAndReturnsTheTappedPath() throws Exception {
        File dir = new File(StorageUtils.getAppExternalDir());
        File sub = new File(dir, "sub");
        // mkdirs returns true only when it creates the folder, so "sub" must not exist yet.
        assertTrue(sub.mkdirs());
        for (File file : new File[]{new File(dir, "b.json"), new File(dir, "a.json"), new File(dir, "note.txt"),
                new File(sub, "inner.json")}) {
            assertTrue(file.createNewFile());
        }

        Activity activity = Robolectric.buildActivity(TemplateListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView_template);
        // note.txt is not listed, and a.json comes before b.json although it was created second.
        assertEquals(Arrays.asList("..", "a.json", "b.json", "/sub"), names(list));

        tap(list, "/sub");
        assertEquals(Arrays.asList("..", "inner.json"), names(list));
        tap(list, "..");
        assertEquals(Arrays.asList("..", "a.json", "b.json", "/sub"), names(list));
        tap(list, "/sub");
        tap(list, "inner.json");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(sub, "inner.json").getAbsolutePath(),
                shadowOf(activity).getResultIntent().getStringExtra("path"));
    }
}
