/*
 * Maps rows of the SQLite "brands" table to BrandCatalog objects and back. Three readers (all
 * available brands ordered by sortKey, one brand by _id, one brand by keyStr) each query with the
 * shared COLUMNS projection, resolve the column indexes and copy every column into a new
 * BrandCatalog through its setters and parse methods. saveBrand does the reverse, inserting when
 * the brand's id is 0 and updating the row with that _id otherwise. The instance methods lock the
 * CollageDatabase helper fetched at construction, so work that locks the same helper runs one call
 * at a time. The static markAllUnavailable takes its database as an argument and takes no lock.
 */
package jp.co.solnevan.mtl.camerancollage.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.state.CollageDatabase;

public class BrandDao {

  private static final String LOG_TAG = BrandDao.class.getSimpleName();

  /**
   * Projection shared by the three readers. Each reader also looks every name up with
   * getColumnIndexOrThrow, so dropping an entry here makes those lookups throw
   * IllegalArgumentException instead of returning a partly filled brand.
   */
  private static final String[] COLUMNS = {"_id", "keyStr",
      "sortKey", "name", "url", "stampUrl",
      "stampList", "frameUrl", "frameList",
      "bgUrl", "bgList", "labelUrl",
      "labelList", "templatelUrl",
      "templateList", "templatelV2Url",
      "templateV2List", "templateV3Url",
      "templateV3List", "version", "available",
      "changeAsset", "adsEnable", "adsUrl",
      "adsDonwloaded"};

  /**
   * Lock object and source of the readable and writable databases for every instance method. It is
   * set once in the constructor and never replaced.
   */
  private CollageDatabase dbHelper;

  /**
   * Only fetches the helper from the application context. No database is opened until a read or a
   * save asks for one.
   */
  public BrandDao() {
    dbHelper = CollageDatabase.getInstance(CameranCollage.getAppContext());
  }

  public static void createTable(SQLiteDatabase db) {}

  /**
   * Sets available to 0 on every row, because the where clause is null. After this call
   * getAvailableBrands returns an empty list until saveBrand writes a brand whose isVisible() is
   * true. A null db does nothing. The database is passed in rather than taken from the helper, and
   * no lock is taken here.
   */
  public static void markAllUnavailable(SQLiteDatabase db) {
    if (db != null) {
      ContentValues initialValues = new ContentValues();

      initialValues.put("available", 0);

      // The number of rows changed is ignored, so an empty table is not treated as an error.
      db.update("brands", initialValues, null, null);
    }
  }

  /**
   * Returns every row whose available column is exactly 1, ordered by sortKey ascending, as a new
   * list. When no row matches, the result is an empty list and never null.
   */
  public List<BrandCatalog> getAvailableBrands() {
    List<BrandCatalog> brands = new ArrayList<BrandCatalog>();

    // Holding the helper's monitor for the whole query and cursor walk keeps this read from
    // overlapping saveBrand or the other readers on the same helper.
    synchronized (dbHelper) {
      Cursor cursor = null;
      try {
        // The where text is the literal "available= 1". Rows with any other value, including NULL,
        // are left out.
        cursor =
            dbHelper.getReadableDatabase().query("brands",
                COLUMNS, "available" + "= 1", null, null, null,
                "sortKey" + " ASC");
        if (cursor != null) {
          // moveToFirst is false on an empty result. The index lookups and the loop are then
          // skipped, and the empty list is returned.
          if (cursor.moveToFirst()) {
            // Indexes are resolved once per cursor, not once per row, because they are fixed for
            // the projection. They are needed because the loop reads by position, not by name.
            int colIndexId = cursor.getColumnIndexOrThrow("_id");
            int colIndexKey = cursor.getColumnIndexOrThrow("keyStr");
            int colIndexType = cursor.getColumnIndexOrThrow("sortKey");
            int colIndexName = cursor.getColumnIndexOrThrow("name");
            int colIndexCode = cursor.getColumnIndexOrThrow("url");
            int colIndexStampText =
                cursor.getColumnIndexOrThrow("stampUrl");
            int colIndexStampIds =
                cursor.getColumnIndexOrThrow("stampList");
            int colIndexFrameText =
                cursor.getColumnIndexOrThrow("frameUrl");
            int colIndexFrameIds =
                cursor.getColumnIndexOrThrow("frameList");
            int colIndexBgText =
                cursor.getColumnIndexOrThrow("bgUrl");
            int colIndexBgIds =
                cursor.getColumnIndexOrThrow("bgList");
            int colIndexLabelText =
                cursor.getColumnIndexOrThrow("labelUrl");
            int colIndexLabelIds =
                cursor.getColumnIndexOrThrow("labelList");
            int colIndexTemplateText =
                cursor.getColumnIndexOrThrow("templatelUrl");
            int colIndexTemplateIds =
                cursor.getColumnIndexOrThrow("templateList");
            int colIndexTemplateV2Text =
                cursor.getColumnIndexOrThrow("templatelV2Url");
            int colIndexTemplateV2Ids =
                cursor.getColumnIndexOrThrow("templateV2List");
            int colIndexTemplateV3Text =
                cursor.getColumnIndexOrThrow("templateV3Url");
            int colIndexTemplateV3Ids =
                cursor.getColumnIndexOrThrow("templateV3List");
            int colIndexVer =
                cursor.getColumnIndexOrThrow("version");
            int colIndexVisible =
                cursor.getColumnIndexOrThrow("available");
            int colIndexAvailable =
                cursor.getColumnIndexOrThrow("changeAsset");
            int colIndexAds =
                cursor.getColumnIndexOrThrow("adsEnable");
            int colIndexAdsUrl =
                cursor.getColumnIndexOrThrow("adsUrl");
            int colIndexAdsDowned =
                cursor.getColumnIndexOrThrow("adsDonwloaded");

            // Column-to-field pairing used in all three readers and mirrored in saveBrand: sortKey
            // feeds type, url feeds code, available feeds visible, changeAsset feeds available,
            // adsEnable feeds ready and adsDonwloaded feeds busy. Changing one of these places
            // means changing all four.
            do {
              BrandCatalog brand = new BrandCatalog();
              brand.setId(cursor.getLong(colIndexId));
              brand.setKeyStr(cursor.getString(colIndexKey));
              brand.setType(cursor.getInt(colIndexType));
              brand.setName(cursor.getString(colIndexName));
              brand.setCode(cursor.getString(colIndexCode));
              brand.setStampIdsText(cursor.getString(colIndexStampText));
              // Each List column is handed to BrandCatalog's parser, while the matching Url column
              // is stored as plain text. saveBrand writes getStampIds back into the same column,
              // so whatever that getter yields must be readable again by parseStampIds.
              brand.parseStampIds(cursor.getString(colIndexStampIds));
              brand.setFrameIdsText(cursor.getString(colIndexFrameText));
              brand.parseFrameIds(cursor.getString(colIndexFrameIds));
              brand.setBgIdsText(cursor.getString(colIndexBgText));
              brand.parseBgIds(cursor.getString(colIndexBgIds));
              brand.setLabelIdsText(cursor.getString(colIndexLabelText));
              brand.parseLabelIds(cursor.getString(colIndexLabelIds));
              brand.setTemplateIdsText(cursor.getString(colIndexTemplateText));
              brand.parseTemplateIds(cursor.getString(colIndexTemplateIds));
              brand.setTemplateV2IdsText(cursor.getString(colIndexTemplateV2Text));
              brand.parseTemplateV2Ids(cursor.getString(colIndexTemplateV2Ids));
              brand.setTemplateV3IdsText(cursor.getString(colIndexTemplateV3Text));
              brand.parseTemplateV3Ids(cursor.getString(colIndexTemplateV3Ids));
              brand.setVersion(cursor.getInt(colIndexVer));
              // Flags are true only when the stored integer is exactly 1. A stored 2 or NULL
              // (getInt gives 0 for NULL) reads as false.
              brand.setVisible(cursor.getInt(colIndexVisible) == 1);
              brand.setAvailable(cursor.getInt(colIndexAvailable) == 1);
              brand.setReady(cursor.getInt(colIndexAds) == 1);
              brand.setAdsUrl(cursor.getString(colIndexAdsUrl));
              brand.setBusy(cursor.getInt(colIndexAdsDowned) == 1);

              brands.add(brand);
            } while (cursor.moveToNext());
          }
        }
      } finally {
        // Closing in finally releases the cursor even when a lookup throws or a parse method fails
        // partway through the rows.
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    return brands;
  }

  /**
   * Returns the brand whose _id equals id, or null when no row matches. Only the first row of the
   * cursor is read.
   */
  public BrandCatalog getBrandById(long id) {
    BrandCatalog brand = null;

    synchronized (dbHelper) {
      Cursor cursor = null;
      try {
        // The id is a long, so concatenating it yields plain digits. For example, 42 gives the
        // where text "_id=42".
        String selection = "_id" + "=" + id;
        cursor =
            dbHelper.getReadableDatabase().query("brands",
                COLUMNS, selection, null, null, null, null);
        // The null check and moveToFirst are combined here, so a missing row leaves brand as null
        // rather than producing an empty object.
        if (cursor != null && cursor.moveToFirst()) {
          int colIndexId = cursor.getColumnIndexOrThrow("_id");
          int colIndexKey = cursor.getColumnIndexOrThrow("keyStr");
          int colIndexType = cursor.getColumnIndexOrThrow("sortKey");
          int colIndexName = cursor.getColumnIndexOrThrow("name");
          int colIndexCode = cursor.getColumnIndexOrThrow("url");
          int colIndexStampText =
              cursor.getColumnIndexOrThrow("stampUrl");
          int colIndexStampIds =
              cursor.getColumnIndexOrThrow("stampList");
          int colIndexFrameText =
              cursor.getColumnIndexOrThrow("frameUrl");
          int colIndexFrameIds =
              cursor.getColumnIndexOrThrow("frameList");
          int colIndexBgText =
              cursor.getColumnIndexOrThrow("bgUrl");
          int colIndexBgIds =
              cursor.getColumnIndexOrThrow("bgList");
          int colIndexLabelText =
              cursor.getColumnIndexOrThrow("labelUrl");
          int colIndexLabelIds =
              cursor.getColumnIndexOrThrow("labelList");
          int colIndexTemplateText =
              cursor.getColumnIndexOrThrow("templatelUrl");
          int colIndexTemplateIds =
              cursor.getColumnIndexOrThrow("templateList");
          int colIndexTemplateV2Text =
              cursor.getColumnIndexOrThrow("templatelV2Url");
          int colIndexTemplateV2Ids =
              cursor.getColumnIndexOrThrow("templateV2List");
          int colIndexTemplateV3Text =
              cursor.getColumnIndexOrThrow("templateV3Url");
          int colIndexTemplateV3Ids =
              cursor.getColumnIndexOrThrow("templateV3List");
          int colIndexVer =
              cursor.getColumnIndexOrThrow("version");
          int colIndexVisible =
              cursor.getColumnIndexOrThrow("available");
          int colIndexAvailable =
              cursor.getColumnIndexOrThrow("changeAsset");
          int colIndexAds =
              cursor.getColumnIndexOrThrow("adsEnable");
          int colIndexAdsUrl =
              cursor.getColumnIndexOrThrow("adsUrl");
          int colIndexAdsDowned =
              cursor.getColumnIndexOrThrow("adsDonwloaded");

          // A brand object is created only after a row is found. Callers must therefore check for
          // null.
          brand = new BrandCatalog();
          brand.setId(cursor.getLong(colIndexId));
          brand.setKeyStr(cursor.getString(colIndexKey));
          brand.setType(cursor.getInt(colIndexType));
          brand.setName(cursor.getString(colIndexName));
          brand.setCode(cursor.getString(colIndexCode));
          brand.setStampIdsText(cursor.getString(colIndexStampText));
          brand.parseStampIds(cursor.getString(colIndexStampIds));
          brand.setFrameIdsText(cursor.getString(colIndexFrameText));
          brand.parseFrameIds(cursor.getString(colIndexFrameIds));
          brand.setBgIdsText(cursor.getString(colIndexBgText));
          brand.parseBgIds(cursor.getString(colIndexBgIds));
          brand.setLabelIdsText(cursor.getString(colIndexLabelText));
          brand.parseLabelIds(cursor.getString(colIndexLabelIds));
          brand.setTemplateIdsText(cursor.getString(colIndexTemplateText));
          brand.parseTemplateIds(cursor.getString(colIndexTemplateIds));
          brand.setTemplateV2IdsText(cursor.getString(colIndexTemplateV2Text));
          brand.parseTemplateV2Ids(cursor.getString(colIndexTemplateV2Ids));
          brand.setTemplateV3IdsText(cursor.getString(colIndexTemplateV3Text));
          brand.parseTemplateV3Ids(cursor.getString(colIndexTemplateV3Ids));
          brand.setVersion(cursor.getInt(colIndexVer));
          brand.setVisible(cursor.getInt(colIndexVisible) == 1);
          brand.setAvailable(cursor.getInt(colIndexAvailable) == 1);
          brand.setReady(cursor.getInt(colIndexAds) == 1);
          brand.setAdsUrl(cursor.getString(colIndexAdsUrl));
          brand.setBusy(cursor.getInt(colIndexAdsDowned) == 1);

        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    return brand;
  }

  /**
   * Returns the first row whose keyStr equals key, or null. The query has no ORDER BY, so if
   * several rows share a key, which one comes first is not defined.
   */
  public BrandCatalog getBrandByKey(String key) {
    BrandCatalog brand = null;

    synchronized (dbHelper) {
      Cursor cursor = null;
      try {
        // The key is bound as a parameter rather than concatenated, so quotes or other SQL
        // characters in it are compared literally.
        String selection = "keyStr" + "=?";
        // A null key is looked up as the text "null"
        String[] selectionArgs = {String.valueOf(key)};
        cursor =
            dbHelper.getReadableDatabase().query("brands",
                COLUMNS, selection, selectionArgs, null, null, null);
        // As in getBrandById, only the first matching row is mapped, and a miss returns null.
        if (cursor != null && cursor.moveToFirst()) {
          int colIndexId = cursor.getColumnIndexOrThrow("_id");
          int colIndexKey = cursor.getColumnIndexOrThrow("keyStr");
          int colIndexType = cursor.getColumnIndexOrThrow("sortKey");
          int colIndexName = cursor.getColumnIndexOrThrow("name");
          int colIndexCode = cursor.getColumnIndexOrThrow("url");
          int colIndexStampText =
              cursor.getColumnIndexOrThrow("stampUrl");
          int colIndexStampIds =
              cursor.getColumnIndexOrThrow("stampList");
          int colIndexFrameText =
              cursor.getColumnIndexOrThrow("frameUrl");
          int colIndexFrameIds =
              cursor.getColumnIndexOrThrow("frameList");
          int colIndexBgText =
              cursor.getColumnIndexOrThrow("bgUrl");
          int colIndexBgIds =
              cursor.getColumnIndexOrThrow("bgList");
          int colIndexLabelText =
              cursor.getColumnIndexOrThrow("labelUrl");
          int colIndexLabelIds =
              cursor.getColumnIndexOrThrow("labelList");
          int colIndexTemplateText =
              cursor.getColumnIndexOrThrow("templatelUrl");
          int colIndexTemplateIds =
              cursor.getColumnIndexOrThrow("templateList");
          int colIndexTemplateV2Text =
              cursor.getColumnIndexOrThrow("templatelV2Url");
          int colIndexTemplateV2Ids =
              cursor.getColumnIndexOrThrow("templateV2List");
          int colIndexTemplateV3Text =
              cursor.getColumnIndexOrThrow("templateV3Url");
          int colIndexTemplateV3Ids =
              cursor.getColumnIndexOrThrow("templateV3List");
          int colIndexVer =
              cursor.getColumnIndexOrThrow("version");
          int colIndexVisible =
              cursor.getColumnIndexOrThrow("available");
          int colIndexAvailable =
              cursor.getColumnIndexOrThrow("changeAsset");
          int colIndexAds =
              cursor.getColumnIndexOrThrow("adsEnable");
          int colIndexAdsUrl =
              cursor.getColumnIndexOrThrow("adsUrl");
          int colIndexAdsDowned =
              cursor.getColumnIndexOrThrow("adsDonwloaded");

          brand = new BrandCatalog();
          brand.setId(cursor.getLong(colIndexId));
          brand.setKeyStr(cursor.getString(colIndexKey));
          brand.setType(cursor.getInt(colIndexType));
          brand.setName(cursor.getString(colIndexName));
          brand.setCode(cursor.getString(colIndexCode));
          brand.setStampIdsText(cursor.getString(colIndexStampText));
          brand.parseStampIds(cursor.getString(colIndexStampIds));
          brand.setFrameIdsText(cursor.getString(colIndexFrameText));
          brand.parseFrameIds(cursor.getString(colIndexFrameIds));
          brand.setBgIdsText(cursor.getString(colIndexBgText));
          brand.parseBgIds(cursor.getString(colIndexBgIds));
          brand.setLabelIdsText(cursor.getString(colIndexLabelText));
          brand.parseLabelIds(cursor.getString(colIndexLabelIds));
          brand.setTemplateIdsText(cursor.getString(colIndexTemplateText));
          brand.parseTemplateIds(cursor.getString(colIndexTemplateIds));
          brand.setTemplateV2IdsText(cursor.getString(colIndexTemplateV2Text));
          brand.parseTemplateV2Ids(cursor.getString(colIndexTemplateV2Ids));
          brand.setTemplateV3IdsText(cursor.getString(colIndexTemplateV3Text));
          brand.parseTemplateV3Ids(cursor.getString(colIndexTemplateV3Ids));
          brand.setVersion(cursor.getInt(colIndexVer));
          brand.setVisible(cursor.getInt(colIndexVisible) == 1);
          brand.setAvailable(cursor.getInt(colIndexAvailable) == 1);
          brand.setReady(cursor.getInt(colIndexAds) == 1);
          brand.setAdsUrl(cursor.getString(colIndexAdsUrl));
          brand.setBusy(cursor.getInt(colIndexAdsDowned) == 1);

        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    return brand;
  }

  /**
   * Writes every field except _id. The id decides between inserting a new row and updating an
   * existing one, and on insert it is written back into the passed brand. A null brand throws at
   * the first getter.
   */
  public void saveBrand(BrandCatalog brand) {
    synchronized (dbHelper) {
      // Fetching the writable database inside the lock keeps this write from running alongside the
      // readers on the same helper.
      SQLiteDatabase db = dbHelper.getWritableDatabase();

      ContentValues values = new ContentValues();

      values.put("keyStr", brand.getKeyStr());
      values.put("sortKey", brand.getType());
      values.put("name", brand.getName());
      values.put("url", brand.getCode());
      values.put("stampUrl", brand.getStampIdsText());
      values.put("stampList", brand.getStampIds());
      values.put("frameUrl", brand.getFrameIdsText());
      values.put("frameList", brand.getFrameIds());
      values.put("bgUrl", brand.getBgIdsText());
      values.put("bgList", brand.getBgIds());
      values.put("labelUrl", brand.getLabelIdsText());
      values.put("labelList", brand.getLabelIds());
      values.put("templatelUrl", brand.getTemplateIdsText());
      values.put("templateList", brand.getTemplateIds());
      values.put("templatelV2Url", brand.getTemplateV2IdsText());
      values.put("templateV2List", brand.getTemplateV2Ids());
      values.put("templateV3Url", brand.getTemplateV3IdsText());
      values.put("templateV3List", brand.getTemplateV3Ids());
      values.put("version", brand.getVersion());
      // visible and available are written as 1 or 0 explicitly, because the readers compare them
      // with 1. Any other encoding would read back as false.
      values.put("available", brand.isVisible() ? 1 : 0);
      values.put("changeAsset", brand.isAvailable() ? 1 : 0);
      // ready and busy are put as Booleans. ContentValues binding stores these as 1 or 0, which is
      // the form the readers' comparison with 1 expects.
      values.put("adsEnable", brand.isReady());
      values.put("adsUrl", brand.getAdsUrl());
      values.put("adsDonwloaded", brand.isBusy());

      // A brand without an id is new and gets inserted
      if (brand.getId() == 0) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. That value is
        // stored on the brand either way.
        long id = db.insert("brands", null, values);
        brand.setId(id);
      } else {
        // The where clause matches the row with this _id only. If no such row exists, nothing is
        // written and no insert takes its place.
        db.update("brands", values, "_id" + "=" + brand.getId(), null);
      }
    }
  }

}
