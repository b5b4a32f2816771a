/*
 * Round-trips a collage through CollageStore under Robolectric. It registers a downloaded brand
 * asset and writes its stamp image, then builds a 640x640 brand collage with two layout photos, a
 * rotated two-line label and a half-scale stamp. It saves and renders that collage and loads it
 * back by id. The loaded copy must report no load errors and the same object count, and each id
 * must match in class, position, scale and rotation. The label's text, alignment and colour, the
 * stamp's asset id, and the layout's photo order must also survive.
 */
package jp.co.solnevan.mtl.camerancollage.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.solnevan.mtl.camerancollage.CollageEditActivity;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;
import jp.co.solnevan.mtl.camerancollage.collage.LabelTextObject;
import jp.co.solnevan.mtl.camerancollage.collage.LayoutInfo;
import jp.co.solnevan.mtl.camerancollage.collage.PhotoObject;
import jp.co.solnevan.mtl.camerancollage.collage.StampObject;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.CollageObjectManager;

@RunWith(RobolectricTestRunner.class)
public class CollageStoreTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Runs before each test, so every test sees ScreenInfo initialised against the Robolectric
        // application context.
        ScreenInfo.getInstance().init(ctx, 720);
    }

    /**
     * Returns a solid-colour ARGB_8888 bitmap, since eraseColor fills every pixel with the given
     * colour.
     */
    private Bitmap bitmap(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Writes a 64x48 solid PNG into the app's files directory and returns its absolute path, so
     * each photo has a real source file on disk.
     */
    private String photoFile(String name, int color) {
        String path = new File(ctx.getFilesDir(), name).getAbsolutePath();
        BitmapUtils.saveBitmap(bitmap(64, 48, color), path, Bitmap.CompressFormat.PNG);
        return path;
    }

    @Test
    public void savedCollageLoadsBackWithTheSameItems() {
        // The asset's key "standard" is the same brand key passed to createBrandCollage below, and
        // the asset is marked downloaded before it is saved.
        BrandAsset asset = new BrandAsset();
        asset.setKeyStr("standard");
        asset.setType(1);
        asset.setLocation(2);
        asset.setName("b001");
        asset.setDownloaded(true);
        BrandAssetDao assetDao = new BrandAssetDao();
        assetDao.save(asset);
        // The stamp's PNG goes under files/brands at the asset's default path, and mkdirs creates
        // that folder tree before the write.
        File stampFile = new File(ctx.getFilesDir(), "brands/" + asset.getDefaultPath());
        stampFile.getParentFile().mkdirs();
        BitmapUtils.saveBitmap(bitmap(40, 20, 0xFF00FF00), stampFile.getAbsolutePath(), Bitmap.CompressFormat.PNG);

        CollageStore store = new CollageStore();
        CollageObjectManager manager = store.createBrandCollage("standard");
        manager.setCanvasWidth(640);
        manager.setCanvasHeight(640);
        long collageId = manager.getCollageId();

        LayoutInfo layout = new LayoutInfo();
        layout.setLayoutId("s2_2");
        manager.setLayoutInfo(layout);
        PhotoObject[] photos = new PhotoObject[2];
        for (int i = 0; i < 2; i++) {
            // Photo i sits at x = 100 + i * 300, which puts the two photos at (100, 200) and (400,
            // 200). Each photo gets an item id from the store before it is added to both the
            // manager and the layout.
            photos[i] = PhotoObject.newObject(100 + i * 300, 200, bitmap(64, 48, 0xFF0000FF),
                    1.0f, photoFile("p" + i + ".png", 0xFF0000FF));
            photos[i].setId(store.insertCollageItem(collageId, 20));
            manager.addObject(photos[i]);
            layout.addPhotoObject(photos[i]);
        }
        layout.nextPosition(true);

        LabelTextObject label = new LabelTextObject(320, 500, "Hello\nWorld", 1);
        label.setId(store.insertCollageItem(collageId, 11));
        label.setTextColor(0, 0xFF171717);
        label.setRotation(30);
        manager.addObject(label);

        // The stamp's bitmap is read back through the DAO by asset id, and that same asset id is
        // what the loaded stamp must report as its stamp id.
        StampObject stamp = StampObject.newObject(300, 300, assetDao.loadBitmap(asset.getId()),
                asset.getId(), asset.getFileName());
        stamp.setId(store.insertCollageItem(collageId, 4));
        stamp.setScale(0.5f, 0.5f);
        manager.addObject(stamp);

        assertTrue(store.saveCollage(manager));
        // Renders to the collage's JPG path at the 640x640 canvas size before the collage is
        // loaded back.
        assertTrue(store.renderCollageToFile(manager, CollageStore.getCollageJpgPath(collageId), 640, 640, null));
        CollageEditActivity.LoadCounter counter = new CollageEditActivity.LoadCounter();
        CollageObjectManager loaded = store.loadCollage(collageId, counter);

        assertEquals(0, counter.errors);
        assertEquals(manager.getObjectCount(), loaded.getObjectCount());
        // Loaded objects are indexed by id, so the comparison below does not depend on the order
        // in which loadCollage returns them.
        Map<Long, CollageObject> byId = new HashMap<Long, CollageObject>();
        for (CollageObject o : loaded.getObjects()) {
            byId.put(o.getId(), o);
        }
        for (CollageObject o : manager.getObjects()) {
            CollageObject l = byId.get(o.getId());
            assertSame(o.getClass(), l.getClass());
            assertEquals(o.getX(), l.getX(), 0.01f);
            assertEquals(o.getY(), l.getY(), 0.01f);
            assertEquals(o.getScaleX(), l.getScaleX(), 0.001f);
            assertEquals(o.getRotation(), l.getRotation(), 0.01f);
        }
        LabelTextObject loadedLabel = (LabelTextObject) byId.get(label.getId());
        assertEquals("Hello\nWorld", loadedLabel.getText());
        assertEquals(1, loadedLabel.getAlign());
        assertEquals(0xFF171717, loadedLabel.getTextColor());
        assertEquals(asset.getId(), ((StampObject) byId.get(stamp.getId())).getStampId());

        LayoutInfo loadedLayout = loaded.getLayoutInfo();
        assertNotNull(loadedLayout);
        assertEquals("s2_2", loadedLayout.getLayoutId());
        assertEquals(2, loadedLayout.getPhotoObjectsCount());
        // Layout photos must come back in insertion order, and each must still be flagged as a
        // layout photo.
        for (int i = 0; i < 2; i++) {
            assertEquals(photos[i].getId(), loadedLayout.getPhotoObjectAt(i).getId());
            assertTrue(loadedLayout.getPhotoObjectAt(i).isLayout());
        }
    }
}
