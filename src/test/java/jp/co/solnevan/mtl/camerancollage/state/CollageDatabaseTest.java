/*
 * Checks CollageDatabase creation and upgrade. The first test opens the singleton helper, lists
 * its tables from sqlite_master, and checks the seeded built-in brand, its downloaded assets by
 * type and the stored bundle version. The second builds a fresh in-memory schema, swaps brands for
 * an older layout holding two rows, runs onUpgrade from version 2, and checks that the rows, their
 * versions and the new template column come through.
 */
package jp.co.solnevan.mtl.camerancollage.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.app.BrandManager;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;

@RunWith(RobolectricTestRunner.class)
public class CollageDatabaseTest {

    @Test
    public void appStartCreatesTheTablesAndSeedsTheBuiltInBrand() {
        List<String> tables = new ArrayList<>();
        // Opening the readable database creates and seeds it on first use.
        Cursor c = CollageDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        // containsAll lets SQLite's own tables, such as sqlite_sequence, appear without failing
        // the check.
        assertTrue(tables.toString(), tables.containsAll(java.util.Arrays.asList("brands", "presents",
                "brand_assets", "fonts", "collage", "collage_items", "collage_counts", "collage_items_temp")));

        BrandCatalog brand = new BrandDao().getBrandByKey("default");
        assertEquals("cameran collage", brand.getName());
        BrandAssetDao assets = new BrandAssetDao();
        // Expected counts for the seeded brands by type; the "standard" brand also has 16 of type
        // 2.
        assertEquals(24, assets.findDownloaded("default", 1).size());
        assertEquals(8, assets.findDownloaded("default", 3).size());
        assertEquals(2, assets.findFirstPerSortKey("default", 6).size());
        assertEquals(16, assets.findDownloaded("standard", 2).size());
        // No seeded asset of the default brand may be left waiting for download.
        assertTrue(assets.findNotDownloaded("default").isEmpty());
        assertEquals(6, AppSettings.getInstance().getBundleVersion());
    }

    /** A file from before version 3 keeps its brands, and their stored versions, through the rebuild. */
    @Test
    public void upgradeFromVersion2KeepsTheBrands() {
        CollageDatabase helper = CollageDatabase.getInstance(RuntimeEnvironment.getApplication());
        // A null path gives an in-memory database, apart from the helper's own file.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        helper.onCreate(db);
        db.execSQL("DROP TABLE brands");
        db.execSQL("DROP TABLE collage_items_temp");
        // brands is rebuilt with only five columns and collage_items_temp is removed, so onUpgrade
        // has to add what is missing.
        db.execSQL("CREATE TABLE brands (_id INTEGER PRIMARY KEY AUTOINCREMENT, keyStr TEXT, name TEXT, sortKey INTEGER, version INTEGER)");
        for (String key : new String[] {"default", "shop"}) {
            ContentValues row = new ContentValues();
            row.put("keyStr", key);
            row.put("name", key);
            row.put("sortKey", 1);
            row.put("version", 7);
            db.insert("brands", null, row);
        }
        // Upgrades from version 2 to 16 on this database, not the helper's.
        helper.onUpgrade(db, 2, 16);
        Cursor c = db.rawQuery("SELECT keyStr, version, templateV2List FROM brands ORDER BY keyStr", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("default", c.getString(0));
        assertEquals(7, c.getInt(1));
        // Ordered by key, "default" comes first, keeps its version 7, and has templateV2List
        // filled with BrandManager's built-in V2 ids.
        assertEquals(BrandManager.getBrandModel("default").getTemplateV2Ids(), c.getString(2));
        c.close();
        db.close();
    }
}
