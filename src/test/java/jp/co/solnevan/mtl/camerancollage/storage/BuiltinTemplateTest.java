/*
 * Imports each built-in type-6 template of the default brand through CollageStore and reopens it.
 * Each must have a png that decodes and a json that imports, load with no counted errors, give one
 * object per json item, keep as many trims, frames and labels as the json asks for, and give every
 * text a typeface. Screen size, the brand version check and font copying run before any template
 * is read.
 */
package jp.co.solnevan.mtl.camerancollage.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.solnevan.mtl.camerancollage.CollageEditActivity;
import jp.co.solnevan.mtl.camerancollage.app.BrandManager;
import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.collage.BaseTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;
import jp.co.solnevan.mtl.camerancollage.collage.LabelTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoStubObject;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.CollageObjectManager;

@RunWith(RobolectricTestRunner.class)
public class BuiltinTemplateTest {

    @Test
    public void everyBuiltinTemplateImportsAndOpensWithAllItsFiles() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Screen info is set up with a width of 720 before anything is loaded.
        ScreenInfo.getInstance().init(ctx, 720);
        BrandManager.checkBrandVersion();
        FontStore.copyFontResources(ctx);
        CollageStore store = new CollageStore();

        List<BrandAsset> templates = new BrandAssetDao().findDownloaded("default", 6);
        assertEquals(8, templates.size());
        for (BrandAsset template : templates) {
            // The png and json share one location prefix and name, built with an empty first
            // argument and differing only in extension.
            String path = template.getLocationPrefix() + template.buildPath("", "json");
            assertNotNull(path, BitmapUtils.loadAssetBitmap(template.getLocationPrefix() + template.buildPath("", "png"), null));
            String json = FileUtils.readAssetFile(path);
            long collageId = store.importTemplateJson(json);
            // An import that fails returns -1.
            assertNotEquals(path, -1, collageId);

            CollageEditActivity.LoadCounter counter = new CollageEditActivity.LoadCounter();
            CollageObjectManager loaded = store.loadCollageFromEntity(collageId, counter, store.findCollageEntity(collageId));
            // LoadCounter counts files that failed during loading, and the count must stay at 0.
            assertEquals(path, 0, counter.errors);
            JSONArray items = new JSONObject(json).getJSONArray("items");
            assertEquals(path, items.length(), loaded.getObjectCount());

            // A stub keeps its trim or frame, and a text its label, only when that file decoded.
            int[] wanted = new int[3], found = new int[3];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // optInt gives 0 for a missing key, so an item without that id adds nothing.
                wanted[0] += item.optInt("trimId") > 0 ? 1 : 0;
                wanted[1] += item.optInt("frameId") > 0 ? 1 : 0;
                wanted[2] += item.optInt("label") > 0 ? 1 : 0;
            }
            for (CollageObject object : loaded.getObjects()) {
                if (object instanceof PhotoStubObject) {
                    found[0] += ((PhotoStubObject) object).getTrimId() > 0 ? 1 : 0;
                    found[1] += ((PhotoStubObject) object).getFrameId() > 0 ? 1 : 0;
                } else if (object instanceof BaseTextObject) {
                    assertNotNull(path, ((BaseTextObject) object).getTypeface());
                    // Only a LabelTextObject can add to the label count, but every text object
                    // must have a typeface.
                    found[2] += object instanceof LabelTextObject && ((LabelTextObject) object).getLabelId() > 0 ? 1 : 0;
                }
            }
            assertArrayEquals(path, wanted, found);
        }
    }
}
