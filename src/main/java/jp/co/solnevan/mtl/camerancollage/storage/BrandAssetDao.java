/*
 * Reads and writes rows of the brand_assets SQLite table as BrandAsset objects, and decodes the
 * image a row points to. Every instance method that touches the database holds the monitor of the
 * shared CollageDatabase object and closes its cursor in a finally block. The full-row readers map
 * the same nine columns onto BrandAsset setters, reading presentKeyStr into extra and useCount
 * into timestamp. Several lookups keep only rows whose downloaded flag is 1, while
 * hasNotDownloaded and findNotDownloaded select the rest. save and saveAll write those columns
 * back, a static helper seeds bundled rows through a raw SQLiteDatabase, and decodeBitmap opens
 * either an app asset or a file depending on the row's location.
 */
package jp.co.solnevan.mtl.camerancollage.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.app.BrandManager;
import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.CollageDatabase;

public class BrandAssetDao {

    /**
     * Projection shared by the full-row queries. The readers look each column up by name with
     * getColumnIndexOrThrow, so the order here does not matter, but dropping one of these names
     * makes every full-row read throw IllegalArgumentException.
     */
    private static final String[] columns = new String[]{
            "_id",
            "keyStr",
            "type",
            "location",
            "presentSortKey",
            "name",
            "downloaded",
            "presentKeyStr",
            "useCount",
    };

    /**
     * Application context, used only by decodeBitmap to reach the asset manager and the files
     * directory.
     */
    private Context ctx;

    /**
     * Besides opening the readable or writable database, this object is the monitor every instance
     * method synchronizes on, so reads and writes through DAOs holding the same object run one at
     * a time.
     */
    private CollageDatabase db;

    /**
     * Takes its context from CameranCollage.getAppContext and its database from
     * CollageDatabase.getInstance, so construction needs no caller-supplied context; those
     * accessors must already return usable values when this runs.
     */
    public BrandAssetDao() {
        this.ctx = CameranCollage.getAppContext();
        db = CollageDatabase.getInstance(ctx);
    }

    /**
     * Create builtin assets of STANDARD into the asset database
     */
    public static void insertStandardAssets(SQLiteDatabase db) {

        // Per-type counts of bundled rows to seed: 48 + 16 + 13 + 9 gives 86 rows, each type named
        // from b001 upward.
        final int FRAME = 48;
        final int CUTTER = 16;
        final int BACKGROUND = 13;
        final int STAMP = 9;

        // The three trailing zeros mean no rows of types 5, 6 or 7 are added for this key.
        insertAssets(db, "standard", FRAME, CUTTER, BACKGROUND, STAMP, 0, 0, 0);
    }

    /**
     * Add builtin assets named b001, b002, ... for each asset type
     */
    private static void insertAssets(SQLiteDatabase db, String keyStr,
                                     int frameCount, int cutterCount, int backgroundCount, int stampCount,
                                     int seCount, int effectCount, int toneCount) {

        // Each loop numbers its own type from 1, so a name such as b001 appears once per type, and
        // rows are told apart by keyStr, type and name together. The parameter order fixes the
        // type code: frames get 1, cutters 2, backgrounds 3, stamps 4, then 5, 6 and 7. Every row
        // gets location 1, presentSortKey 0 and downloaded 1, so decodeBitmap opens these under
        // builtin_brands in the app assets.
        for (int i = 1; i <= frameCount; i++) {
            // The name is zero-padded to three digits, so i = 5 gives 'b005', while an i of 1000
            // or more would give four digits. Formatting with Locale.US keeps the digits ASCII
            // whatever the device locale.
            db.execSQL(String.format(Locale.US,
                    "INSERT INTO brand_assets (keyStr,type,location,presentSortKey,name,downloaded)VALUES('%s', %d, 1, 0, 'b%03d', 1);",
                    keyStr, 1, i));
        }

        for (int i = 1; i <= cutterCount; i++) {
            db.execSQL(String.format(Locale.US,
                    "INSERT INTO brand_assets (keyStr,type,location,presentSortKey,name,downloaded)VALUES('%s', %d, 1, 0, 'b%03d', 1);",
                    keyStr, 2, i));
        }

        for (int i = 1; i <= backgroundCount; i++) {
            db.execSQL(String.format(Locale.US,
                    "INSERT INTO brand_assets (keyStr,type,location,presentSortKey,name,downloaded)VALUES('%s', %d, 1, 0, 'b%03d', 1);",
                    keyStr, 3, i));
        }

        for (int i = 1; i <= stampCount; i++) {
            db.execSQL(String.format(Locale.US,
                    "INSERT INTO brand_assets (keyStr,type,location,presentSortKey,name,downloaded)VALUES('%s', %d, 1, 0, 'b%03d', 1);",
                    keyStr, 4, i));
        }

        for (int i = 1; i <= seCount; i++) {
            db.execSQL(String.format(Locale.US,
                    "INSERT INTO brand_assets (keyStr,type,location,presentSortKey,name,downloaded)VALUES('%s', %d, 1, 0, 'b%03d', 1);",
                    keyStr, 5, i));
        }

        for (int i = 1; i <= effectCount; i++) {
            db.execSQL(String.format(Locale.US,
                    "INSERT INTO brand_assets (keyStr,type,location,presentSortKey,name,downloaded)VALUES('%s', %d, 1, 0, 'b%03d', 1);",
                    keyStr, 6, i));
        }

        for (int i = 1; i <= toneCount; i++) {
            db.execSQL(String.format(Locale.US,
                    "INSERT INTO brand_assets (keyStr,type,location,presentSortKey,name,downloaded)VALUES('%s', %d, 1, 0, 'b%03d', 1);",
                    keyStr, 7, i));
        }
    }

    /**
     * Get a downloaded asset and read the bitmap
     * @return the decoded bitmap, null if failed
     */
    public Bitmap loadBitmap(long id) {
        // A missing row makes findById return null, which decodeBitmap turns into null, so callers
        // get the same null for an unknown id, a row not yet downloaded and a failed decode.
        BrandAsset asset = findById(id);
        return decodeBitmap(asset);
    }

    /**
     * Read the bitmap from the file path of the asset
     * @return the decoded bitmap, null if failed
     */
    public Bitmap decodeBitmap(BrandAsset asset) {
        // A row whose downloaded value was not 1 when read has no image to open yet, so nothing is
        // decoded for it.
        if (asset == null || !asset.isDownloaded())
            return null;

        ScreenInfo info = ScreenInfo.getInstance();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Both decode options come from ScreenInfo: its configuration choice sets the pixel
        // format, and its layout mode becomes the sample size. A layout mode of 2 decodes a
        // 1000x800 image as 500x400, and BitmapFactory treats values of 1 or less as 1.
        opts.inPreferredConfig = info.getConfig(true);
        opts.inSampleSize = info.getLayoutMode();

        final int l = asset.getLocation();
        Bitmap b = null;
        // 1: bundled in the app assets, 2: downloaded into the files dir
        if (l == 1) {
            AssetManager am = ctx.getResources().getAssets();
            // Both branches resolve the same getDefaultPath under a different root: builtin_brands
            // inside the app assets, or brands under the app's files directory.
            String path = "builtin_brands/" + asset.getDefaultPath();
            InputStream in = null;
            try {
                in = am.open(path);
                // decodeStream returns null when the data is not a decodable image. An IOException
                // from opening a missing asset and an OutOfMemoryError while decoding are both
                // swallowed, leaving b null.
                b = BitmapFactory.decodeStream(in, null, opts);
            } catch (IOException e) {
            } catch (OutOfMemoryError e) {
            } finally {
                // Closes the stream on every path, including after a decode error.
                FileUtils.closeQuietly(in);
            }
        } else if (l == 2) {
            String file = ctx.getFilesDir().getAbsolutePath() + "/brands/" + asset.getDefaultPath();
            try {
                // decodeFile returns null for a missing or undecodable file instead of throwing,
                // so only memory exhaustion is caught here.
                b = BitmapFactory.decodeFile(file, opts);
            } catch (OutOfMemoryError e) {
            }
        } else {
            // Any location besides 1 and 2 throws IllegalArgumentException. This is the one
            // failure in this method that reaches the caller instead of becoming null.
            throw new IllegalArgumentException("invalid location:" + l);
        }

        return b;
    }

    /**
     * Get the assets which downloaded successfully
     */
    public List<BrandAsset> findDownloaded(String keyStr, int type) {

        List<BrandAsset> result = new ArrayList<BrandAsset>();

        // The lock covers the whole query and cursor walk, so a concurrent save or saveAll on the
        // same database object cannot interleave with the read.
        synchronized (db) {

            Cursor cursor = null;
            SQLiteDatabase sqlDb = null;
            try {
                // keyStr goes in as a bound ? argument, while the int type is written straight
                // into the SQL text.
                String where = "keyStr =?" +
                        " AND type =" + type +
                        " AND downloaded=1";
                // String.valueOf turns a null keyStr into the text "null", so a null key matches
                // rows stored with that literal key rather than rows whose key is SQL NULL.
                String[] whereArgs = { String.valueOf(keyStr) };
                // Higher presentSortKey groups come first and names sort alphabetically inside a
                // group. For rows (2,b003), (0,b001) and (2,b002), the order is (2,b002),
                // (2,b003), (0,b001).
                String orderBy = "presentSortKey DESC, name ASC";
                sqlDb = db.getReadableDatabase();
                cursor = sqlDb.query("brand_assets", columns, where, whereArgs, null, null, orderBy);
                // moveToFirst fails on an empty result, so no matches leave the list empty rather
                // than null.
                if (cursor != null && cursor.moveToFirst()) {
                    // Column indexes are resolved once per query, before the row loop.
                    final int i_id = cursor.getColumnIndexOrThrow("_id");
                    final int i_keyStr = cursor.getColumnIndexOrThrow("keyStr");
                    final int i_type = cursor.getColumnIndexOrThrow("type");
                    final int i_location = cursor.getColumnIndexOrThrow("location");
                    final int i_name = cursor.getColumnIndexOrThrow("name");
                    final int i_downloaded = cursor.getColumnIndexOrThrow("downloaded");
                    final int i_presentSortKey = cursor.getColumnIndexOrThrow("presentSortKey");
                    final int i_presentKeyStr = cursor.getColumnIndexOrThrow("presentKeyStr");
                    final int i_useCount = cursor.getColumnIndexOrThrow("useCount");

                    do {
                        BrandAsset asset = new BrandAsset();
                        asset.setId(cursor.getLong(i_id));
                        asset.setKeyStr(cursor.getString(i_keyStr));
                        asset.setType(cursor.getInt(i_type));
                        asset.setLocation(cursor.getInt(i_location));
                        asset.setName(cursor.getString(i_name));
                        // Any stored value other than 1, including 0, maps to false, which is the
                        // same split the downloaded <> 1 filters use.
                        asset.setDownloaded(cursor.getInt(i_downloaded) == 1 ? true : false);
                        asset.setPresentSort(cursor.getInt(i_presentSortKey));
                        // The presentKeyStr column is carried in the asset's extra field and
                        // useCount in its timestamp. save and saveAll write them back through the
                        // same pairs, so both sides must change together.
                        asset.setExtra(cursor.getString(i_presentKeyStr));
                        asset.setTimestamp(cursor.getLong(i_useCount));

                        result.add(asset);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        // The returned list is a new ArrayList that the caller may modify.
        return result;
    }

    /**
     * Get the downloaded assets of the given sort key, up to limit rows
     */
    public List<BrandAsset> findDownloadedLimited(String keyStr, int type, int sortKey, String limit) {

        List<BrandAsset> result = new ArrayList<BrandAsset>();

        synchronized (db) {

            Cursor cursor = null;
            SQLiteDatabase sqlDb = null;
            try {
                // Uses the same filter as findDownloaded plus an exact presentSortKey match, so
                // the result holds a single sort group.
                String where = "keyStr =?" +
                        " AND type =" + type +
                        " AND downloaded=1" +
                        " AND presentSortKey=" + sortKey;
                String[] whereArgs = { String.valueOf(keyStr) };
                // Within one group only the name orders rows, so a limit of "1" returns the
                // alphabetically first downloaded asset of that group, which findFirstPerSortKey
                // relies on.
                String orderBy = "name ASC";
                sqlDb = db.getReadableDatabase();
                // limit is passed through as SQL LIMIT text, such as "1" or "10", and null leaves
                // the result unlimited.
                cursor = sqlDb.query(
                        /* table */ "brand_assets",
                        /* columns */ columns,
                        /* selection */ where,
                        /* selectionArgs */ whereArgs,
                        /* groupBy */ null,
                        /* having */ null,
                        /* orderBy */ orderBy,
                        /* limit */ limit);
                if (cursor != null && cursor.moveToFirst()) {
                    final int i_id = cursor.getColumnIndexOrThrow("_id");
                    final int i_keyStr = cursor.getColumnIndexOrThrow("keyStr");
                    final int i_type = cursor.getColumnIndexOrThrow("type");
                    final int i_location = cursor.getColumnIndexOrThrow("location");
                    final int i_name = cursor.getColumnIndexOrThrow("name");
                    final int i_downloaded = cursor.getColumnIndexOrThrow("downloaded");
                    final int i_presentSortKey = cursor.getColumnIndexOrThrow("presentSortKey");
                    final int i_presentKeyStr = cursor.getColumnIndexOrThrow("presentKeyStr");
                    final int i_useCount = cursor.getColumnIndexOrThrow("useCount");

                    do {
                        BrandAsset asset = new BrandAsset();
                        asset.setId(cursor.getLong(i_id));
                        asset.setKeyStr(cursor.getString(i_keyStr));
                        asset.setType(cursor.getInt(i_type));
                        asset.setLocation(cursor.getInt(i_location));
                        asset.setName(cursor.getString(i_name));
                        asset.setDownloaded(cursor.getInt(i_downloaded) == 1 ? true : false);
                        asset.setPresentSort(cursor.getInt(i_presentSortKey));
                        asset.setExtra(cursor.getString(i_presentKeyStr));
                        asset.setTimestamp(cursor.getLong(i_useCount));

                        result.add(asset);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        return result;
    }

    /**
     * Find downloaded assets by ids, sorted in the order of the ids
     */
    public List<BrandAsset> findByIds(final long[] ids) {

        List<BrandAsset> result = new ArrayList<BrandAsset>();

        synchronized (db) {

            Cursor cursor = null;
            SQLiteDatabase sqlDb = null;
            try {
                // A null or empty ids array skips the query and the list stays empty. The
                // comparator below never runs on an empty list, so ids is not read there.
                if (ids != null && ids.length != 0) {
                    String where = "_id IN(";
                    String dot = "";
                    int length = ids.length;
                    // Builds a comma-separated IN list, so {9, 3, 5} becomes _id IN(9,3,5). The
                    // longs are written into the SQL text directly, with no bound arguments.
                    for (int i = 0; i < length; i++) {
                        where += dot + String.valueOf(ids[i]);
                        dot = ",";
                    }
                    where += ")";
                    where = where + " AND downloaded=1";

                    sqlDb = db.getReadableDatabase();
                    // No orderBy is given, so SQLite returns rows in an order of its choosing, and
                    // the sort below restores the caller's order. Ids that are missing or not
                    // downloaded produce no row, so the list can be shorter than ids.
                    cursor = sqlDb.query("brand_assets", columns, where, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        final int i_id = cursor.getColumnIndexOrThrow("_id");
                        final int i_keyStr = cursor.getColumnIndexOrThrow("keyStr");
                        final int i_type = cursor.getColumnIndexOrThrow("type");
                        final int i_location = cursor.getColumnIndexOrThrow("location");
                        final int i_name = cursor.getColumnIndexOrThrow("name");
                        final int i_downloaded = cursor.getColumnIndexOrThrow("downloaded");
                        final int i_presentSortKey = cursor.getColumnIndexOrThrow("presentSortKey");
                        final int i_presentKeyStr = cursor.getColumnIndexOrThrow("presentKeyStr");
                        final int i_useCount = cursor.getColumnIndexOrThrow("useCount");

                        do {
                            BrandAsset asset = new BrandAsset();
                            asset.setId(cursor.getLong(i_id));
                            asset.setKeyStr(cursor.getString(i_keyStr));
                            asset.setType(cursor.getInt(i_type));
                            asset.setLocation(cursor.getInt(i_location));
                            asset.setName(cursor.getString(i_name));
                            asset.setDownloaded(cursor.getInt(i_downloaded) == 1 ? true : false);
                            asset.setPresentSort(cursor.getInt(i_presentSortKey));
                            asset.setExtra(cursor.getString(i_presentKeyStr));
                            asset.setTimestamp(cursor.getLong(i_useCount));

                            result.add(asset);
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        // Sorts each asset by its position in ids. For ids {9, 3, 5} and rows returned as 3, 5, 9,
        // the positions are 1, 2, 0, giving 9, 3, 5. Each comparison scans ids linearly, and a
        // repeated id uses its first position.
        Collections.sort(result, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                BrandAsset a = (BrandAsset) lhs;
                BrandAsset b = (BrandAsset) rhs;

                int aIndex = 0;
                for (int i = 0, len = ids.length; i < len; i++) {
                    if (a.getId() == ids[i]) {
                        aIndex = i;
                        break;
                    }
                }
                int bIndex = 0;
                for (int i = 0, len = ids.length; i < len; i++) {
                    if (b.getId() == ids[i]) {
                        bIndex = i;
                        break;
                    }
                }

                // Positions lie between 0 and ids.length - 1, so the subtraction cannot overflow.
                // Every row came from the IN list, so each id is found and the default of 0 is not
                // what decides its place.
                return aIndex - bIndex;
            }
        });
        return result;
    }

    /**
     * Find downloaded assets by keyStrs, those of the first key first
     */
    public List<BrandAsset> findByKeys(String[] keys, int type) {

        List<BrandAsset> result = new ArrayList<BrandAsset>();

        synchronized (db) {

            Cursor cursor = null;
            SQLiteDatabase sqlDb = null;
            try {
                String where = "keyStr IN(";
                String inStr = "";
                String dot = "";
                // keys must be non-null with at least one entry, because its length sizes the
                // placeholders and keys[0] is read after the query. Each key gets its own ?
                // placeholder, so {"x", "a"} yields keyStr IN(?,?).
                int length = keys.length;
                String[] whereArgs = new String[length];
                for (int i = 0; i < length; i++) {
                    inStr += dot + "?";
                    whereArgs[i] = String.valueOf(keys[i]);
                    dot = ",";
                }
                where += inStr + ")";
                where += " AND type = " + type;
                where = where + " AND downloaded=1";
                // SQL orders by key alphabetically, then by higher sort group, then by name. The
                // sort below only pulls the first key's rows ahead and otherwise keeps this order.
                String orderBy = "keyStr ASC, presentSortKey DESC, name ASC";

                sqlDb = db.getReadableDatabase();
                cursor = sqlDb.query("brand_assets", columns, where, whereArgs, null, null, orderBy);
                if (cursor != null && cursor.moveToFirst()) {
                    final int i_id = cursor.getColumnIndexOrThrow("_id");
                    final int i_keyStr = cursor.getColumnIndexOrThrow("keyStr");
                    final int i_type = cursor.getColumnIndexOrThrow("type");
                    final int i_location = cursor.getColumnIndexOrThrow("location");
                    final int i_name = cursor.getColumnIndexOrThrow("name");
                    final int i_downloaded = cursor.getColumnIndexOrThrow("downloaded");
                    final int i_presentSortKey = cursor.getColumnIndexOrThrow("presentSortKey");
                    final int i_presentKeyStr = cursor.getColumnIndexOrThrow("presentKeyStr");
                    final int i_useCount = cursor.getColumnIndexOrThrow("useCount");

                    do {
                        BrandAsset asset = new BrandAsset();
                        asset.setId(cursor.getLong(i_id));
                        asset.setKeyStr(cursor.getString(i_keyStr));
                        asset.setType(cursor.getInt(i_type));
                        asset.setLocation(cursor.getInt(i_location));
                        asset.setName(cursor.getString(i_name));
                        asset.setDownloaded(cursor.getInt(i_downloaded) == 1 ? true : false);
                        asset.setPresentSort(cursor.getInt(i_presentSortKey));
                        asset.setExtra(cursor.getString(i_presentKeyStr));
                        asset.setTimestamp(cursor.getLong(i_useCount));

                        result.add(asset);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        final String firstKey = keys[0];
        // Collections.sort is stable, so giving rows of firstKey -1 and all others 0 moves the
        // first key's rows to the front while every other row keeps its SQL position. For keys
        // {"x", "a"}, SQL returns the a rows before the x rows, and this sort puts the x rows
        // first, each block still in sort-group and name order.
        Collections.sort(result, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                BrandAsset a = (BrandAsset) lhs;
                BrandAsset b = (BrandAsset) rhs;

                int aIndex = firstKey.equals(a.getKeyStr()) ? -1 : 0;
                int bIndex = firstKey.equals(b.getKeyStr()) ? -1 : 0;

                return aIndex - bIndex;
            }
        });
        return result;
    }

    /**
     * Get all of the asset keys for the specific keyStr
     * @return keys formatted as type-name, e.g. 1-001
     */
    public Set<String> getAssetKeys(String keyStr) {

        Set<String> result = new HashSet<String>();

        synchronized (db) {

            Cursor cursor = null;
            SQLiteDatabase sqlDb = null;
            try {
                String[] cols = new String[]{ "type", "name" };
                String where = "keyStr =?";
                String[] whereArgs = { String.valueOf(keyStr) };
                String orderBy = "type ASC, name ASC";
                sqlDb = db.getReadableDatabase();
                cursor = sqlDb.query("brand_assets", cols, where, whereArgs, null, null, orderBy);
                if (cursor != null && cursor.moveToFirst()) {
                    final int i_type = cursor.getColumnIndexOrThrow("type");
                    final int i_name = cursor.getColumnIndexOrThrow("name");

                    do {
                        int type = cursor.getInt(i_type);
                        String name = cursor.getString(i_name);
                        // Only names starting with b are changed, and replace removes every b in
                        // the name, not just the leading one. So b001 becomes 001 and the key
                        // reads 1-001.
                        if (name.startsWith("b"))
                            name = name.replace("b", "");
                        // Because results go into a HashSet, a row named b001 and one named 001 of
                        // the same type collapse into one key, and the query's ordering is not
                        // kept.
                        result.add(String.format(Locale.US, "%d-%s", type, name));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        return result;
    }

    public BrandAsset findAsset(String keyStr, int type, int id) {

        // The id is zero-padded to three digits, so id 7 searches for 007 and, through the
        // fallback, b007. Neither search filters on downloaded, so a pending row is returned too.
        String name = String.format(Locale.US, "%03d", id);
        BrandAsset asset = findByName(keyStr, type, name);
        // fall back to the "b"-prefixed name when the brand is unlocked
        if (asset == null && BrandManager.isBrandUnlocked(keyStr, type, id))
            asset = findByName(keyStr, type, "b" + name);

        return asset;
    }

    public BrandAsset findByName(String keyStr, int type, String name) {

        BrandAsset result = null;

        // Unlike the list lookups, this does not filter on downloaded. decodeBitmap checks
        // isDownloaded itself, so passing a pending row there yields null.
        String where = "keyStr=?"
                + " AND type=" + type
                + " AND name=?";
        String[] whereArgs = { String.valueOf(keyStr), String.valueOf(name) };

        synchronized (db) {

            Cursor cursor = null;
            SQLiteDatabase sqlDb = null;
            try {
                sqlDb = db.getReadableDatabase();
                cursor = sqlDb.query("brand_assets", columns, where, whereArgs, null, null, null);
                // Only the first matching row is read. If several rows share key, type and name,
                // which one comes back depends on SQLite's unordered result. No match leaves
                // result null.
                if (cursor != null && cursor.moveToFirst()) {
                    final int i_id = cursor.getColumnIndexOrThrow("_id");
                    final int i_keyStr = cursor.getColumnIndexOrThrow("keyStr");
                    final int i_type = cursor.getColumnIndexOrThrow("type");
                    final int i_location = cursor.getColumnIndexOrThrow("location");
                    final int i_name = cursor.getColumnIndexOrThrow("name");
                    final int i_downloaded = cursor.getColumnIndexOrThrow("downloaded");
                    final int i_presentSortKey = cursor.getColumnIndexOrThrow("presentSortKey");
                    final int i_presentKeyStr = cursor.getColumnIndexOrThrow("presentKeyStr");
                    final int i_useCount = cursor.getColumnIndexOrThrow("useCount");

                    result = new BrandAsset();
                    result.setId(cursor.getLong(i_id));
                    result.setKeyStr(cursor.getString(i_keyStr));
                    result.setType(cursor.getInt(i_type));
                    result.setLocation(cursor.getInt(i_location));
                    result.setName(cursor.getString(i_name));
                    result.setDownloaded(cursor.getInt(i_downloaded) == 1 ? true : false);
                    result.setPresentSort(cursor.getInt(i_presentSortKey));
                    result.setExtra(cursor.getString(i_presentKeyStr));
                    result.setTimestamp(cursor.getLong(i_useCount));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        return result;
    }

    /**
     * Insert all assets in the list in one transaction
     */
    public void saveAll(List<BrandAsset> assets) {

        // A null or empty list returns before the database is opened.
        if (assets == null || assets.size() == 0)
            return;

        // The ContentValues are built before taking the lock, so the synchronized section covers
        // only the inserts.
        List<ContentValues> values = new ArrayList<ContentValues>();

        for (BrandAsset asset : assets) {
            ContentValues v = new ContentValues();

            v.put("keyStr", asset.getKeyStr());
            v.put("type", asset.getType());
            v.put("location", asset.getLocation());
            v.put("presentSortKey", asset.getPresentSort());
            v.put("name", asset.getName());
            v.put("downloaded", asset.isDownloaded() ? 1 : 0);
            v.put("presentKeyStr", asset.getExtra());
            v.put("useCount", asset.getTimestamp());

            values.add(v);
        }

        synchronized (db) {

            SQLiteDatabase sqlDb = null;
            try {
                sqlDb = db.getWritableDatabase();
                // One transaction commits all inserts together. If any step throws before
                // setTransactionSuccessful, endTransaction in the finally block rolls every insert
                // back. An insert that fails by returning -1 does not throw, so the remaining rows
                // still commit.
                sqlDb.beginTransaction();
                for (ContentValues v : values)
                    sqlDb.insert("brand_assets", null, v);
                sqlDb.setTransactionSuccessful();
            } finally {
                if (sqlDb != null) {
                    // The null check covers getWritableDatabase throwing before any transaction
                    // was begun.
                    sqlDb.endTransaction();
                    sqlDb = null;
                }
            }
        }
    }

    /**
     * Reports whether keyStr has at least one row whose downloaded value is not 1. It uses the
     * same filter as findNotDownloaded but fetches only _id and counts rows instead of mapping
     * them.
     */
    public boolean hasNotDownloaded(String keyStr) {
        synchronized (db) {
            Cursor cursor = null;
            SQLiteDatabase sqlDb = null;
            boolean retVal = false;
            try {
                // get assets
                String where = "keyStr =?"
                        + " AND downloaded <> 1";
                String[] whereArgs = { String.valueOf(keyStr) };
                // This local projection shadows the class-wide columns field; only _id is fetched
                // because only the row count is used.
                String[] columns = { "_id" };

                sqlDb = db.getReadableDatabase();
                cursor = sqlDb.query("brand_assets", columns, where, whereArgs, null, null, null);
                // A key with no rows at all gives false, the same as a key whose rows are all
                // downloaded.
                if (cursor != null) {
                    if (cursor.getCount() > 0)
                        retVal = true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
            return retVal;
        }
    }

    /**
     * Get the assets of keyStr whose downloaded is other than 1
     */
    public List<BrandAsset> findNotDownloaded(String keyStr) {

        List<BrandAsset> result = new ArrayList<BrandAsset>();

        synchronized (db) {

            Cursor cursor = null;
            SQLiteDatabase sqlDb = null;
            try {
                // There is no type filter and no ordering, so rows of every type come back in
                // SQLite's order.
                String where = "keyStr =?"
                        + " AND downloaded <> 1";
                String[] whereArgs = { String.valueOf(keyStr) };
                sqlDb = db.getReadableDatabase();
                cursor = sqlDb.query("brand_assets", columns, where, whereArgs, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    final int i_id = cursor.getColumnIndexOrThrow("_id");
                    final int i_keyStr = cursor.getColumnIndexOrThrow("keyStr");
                    final int i_type = cursor.getColumnIndexOrThrow("type");
                    final int i_location = cursor.getColumnIndexOrThrow("location");
                    final int i_name = cursor.getColumnIndexOrThrow("name");
                    final int i_downloaded = cursor.getColumnIndexOrThrow("downloaded");
                    final int i_presentSortKey = cursor.getColumnIndexOrThrow("presentSortKey");
                    final int i_presentKeyStr = cursor.getColumnIndexOrThrow("presentKeyStr");
                    final int i_useCount = cursor.getColumnIndexOrThrow("useCount");

                    do {
                        BrandAsset asset = new BrandAsset();
                        asset.setId(cursor.getLong(i_id));
                        asset.setKeyStr(cursor.getString(i_keyStr));
                        asset.setType(cursor.getInt(i_type));
                        asset.setLocation(cursor.getInt(i_location));
                        asset.setName(cursor.getString(i_name));
                        asset.setDownloaded(cursor.getInt(i_downloaded) == 1 ? true : false);
                        asset.setPresentSort(cursor.getInt(i_presentSortKey));
                        asset.setExtra(cursor.getString(i_presentKeyStr));
                        asset.setTimestamp(cursor.getLong(i_useCount));

                        result.add(asset);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        return result;
    }

    /**
     * Find the first asset per a sort group
     */
    public List<BrandAsset> findFirstPerSortKey(String keyStr, int type) {

        List<BrandAsset> assets = new ArrayList<BrandAsset>();
        ArrayList<Integer> sorts = new ArrayList<Integer>();
        synchronized (db) {
            Cursor cursor = null;
            SQLiteDatabase sqlDb = null;
            try {
                String where = "keyStr =?"
                        + " AND type =" + type
                        + " AND downloaded=1";
                String[] whereArgs = { String.valueOf(keyStr) };
                String[] columns = { "presentSortKey" };
                // Rows are grouped by presentSortKey and the groups are ordered by total useCount,
                // highest first, with ties going to the higher sort key. Groups 0, 1 and 2 with
                // totals 3, 7 and 3 come out as 1, 2, 0.
                String orderBy = "SUM(useCount) DESC, presentSortKey DESC";
                sqlDb = db.getReadableDatabase();
                // The distinct flag and the groupBy both reduce the result to one row per sort
                // key, so sorts lists each downloaded group of this key and type once.
                cursor = sqlDb.query(true, "brand_assets", columns, where, whereArgs, "presentSortKey", null, orderBy, null);
                if (cursor != null && cursor.moveToFirst()) {
                    final int i_presentSort = cursor.getColumnIndexOrThrow("presentSortKey");

                    do {
                        sorts.add(cursor.getInt(i_presentSort));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        // The lock is released before these per-group queries, and findDownloadedLimited takes it
        // again for each one.
        for (int s : sorts) {
            // A limit of "1" returns the alphabetically first name in the group, so the result
            // holds one representative per group in the usage order computed above. A group with
            // no rows left by the time of this query contributes nothing.
            List<BrandAsset> list = findDownloadedLimited(keyStr, type, s, "1");
            if (list != null) {
                if (list.size() > 0)
                    assets.add(list.get(0));
            }
        }

        return assets;
    }

    /**
     * Returns the row with this id whatever its downloaded flag, or null when none exists; the
     * long id is written into the SQL text.
     */
    public BrandAsset findById(long id) {
        BrandAsset result = null;

        String where = "_id=" + id;
        synchronized (db) {
            Cursor cursor = null;
            SQLiteDatabase sqlDb = null;
            try {
                sqlDb = db.getReadableDatabase();
                cursor = sqlDb.query("brand_assets", columns, where, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    final int i_id = cursor.getColumnIndexOrThrow("_id");
                    final int i_keyStr = cursor.getColumnIndexOrThrow("keyStr");
                    final int i_type = cursor.getColumnIndexOrThrow("type");
                    final int i_location = cursor.getColumnIndexOrThrow("location");
                    final int i_name = cursor.getColumnIndexOrThrow("name");
                    final int i_downloaded = cursor.getColumnIndexOrThrow("downloaded");
                    final int i_presentSortKey = cursor.getColumnIndexOrThrow("presentSortKey");
                    final int i_presentKeyStr = cursor.getColumnIndexOrThrow("presentKeyStr");
                    final int i_useCount = cursor.getColumnIndexOrThrow("useCount");

                    result = new BrandAsset();
                    result.setId(cursor.getLong(i_id));
                    result.setKeyStr(cursor.getString(i_keyStr));
                    result.setType(cursor.getInt(i_type));
                    result.setLocation(cursor.getInt(i_location));
                    result.setName(cursor.getString(i_name));
                    result.setDownloaded(cursor.getInt(i_downloaded) == 1 ? true : false);
                    result.setPresentSort(cursor.getInt(i_presentSortKey));
                    result.setExtra(cursor.getString(i_presentKeyStr));
                    result.setTimestamp(cursor.getLong(i_useCount));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return result;
    }

    /**
     * Update the asset if it has an id, insert it and set the new id otherwise
     */
    public void save(BrandAsset asset) {
        // Uses the same eight columns as saveAll. _id is left out, so SQLite assigns it on insert
        // and an update never changes it.
        ContentValues values = new ContentValues();
        values.put("keyStr", asset.getKeyStr());
        values.put("type", asset.getType());
        values.put("location", asset.getLocation());
        values.put("presentSortKey", asset.getPresentSort());
        values.put("name", asset.getName());
        values.put("downloaded", asset.isDownloaded() ? 1 : 0);
        values.put("presentKeyStr", asset.getExtra());
        values.put("useCount", asset.getTimestamp());

        synchronized (db) {
            SQLiteDatabase sqlDb = db.getWritableDatabase();
            // An id above 0 is treated as an existing row and updated by id. If no row has that
            // id, update changes nothing and no row is inserted.
            if (asset.getId() > 0)
                sqlDb.update("brand_assets", values, "_id=" + asset.getId(), null);
            else {
                // insert returns the new row id, or -1 when the insert fails. That -1 is stored
                // too, and because it is not above 0, a later save tries another insert.
                final long id = sqlDb.insert("brand_assets", null, values);
                asset.setId(id);
            }
        }
    }
}
