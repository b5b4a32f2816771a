/*
 * Owns the app's SQLite schema through one shared SQLiteOpenHelper. onCreate builds every table at
 * the current layout and seeds standard brand assets and default fonts, while onUpgrade replays
 * each step newer than the stored version in ascending order. Most steps add columns only when
 * columnExists reports them missing, so running a step against a table that already has the column
 * changes nothing. The brand and font steps instead copy all rows into memory, drop and recreate
 * the table, then reinsert them. New installs never pass through onUpgrade, so onCreate must
 * already contain everything the steps add.
 */
package jp.co.solnevan.mtl.camerancollage.state;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.solnevan.mtl.camerancollage.app.BrandManager;
import jp.co.solnevan.mtl.camerancollage.app.Logger;
import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.storage.FontStore;

public class CollageDatabase extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new step
	 * needs a matching oldVersion check there and its result written into onCreate.
	 */
	private static final int DATABASE_VERSION = 16;
	private static final String TAG = CollageDatabase.class.getSimpleName();

	/**
	 * Lazily created on the first getInstance call and shared afterwards.
	 */
	private static CollageDatabase instance;

	private CollageDatabase(Context context) {
		super(context, "ccdata.db", null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so two threads cannot both see null and build separate helpers; a Context
	 * passed after the first call is ignored.
	 */
	public static synchronized CollageDatabase getInstance(Context context) {
		if (instance == null)
			instance = new CollageDatabase(context);
		return instance;
	}

	/**
	 * Step for databases older than version 2: existing collage rows get the column defaults 640
	 * and 960 as their canvas size.
	 */
	private void addCanvasSizeColumns(SQLiteDatabase db) {
		if (!columnExists(db, "collage", "canvasWidth")) {
			db.execSQL("ALTER TABLE collage ADD COLUMN canvasWidth INTEGER DEFAULT 640");
		}
		if (!columnExists(db, "collage", "canvasHeight")) {
			db.execSQL("ALTER TABLE collage ADD COLUMN canvasHeight INTEGER DEFAULT 960");
		}

		// Mark non-standard brand assets of type 3 as not downloaded
		ContentValues values = new ContentValues();
		values.put("downloaded", 0);
		db.update("brand_assets", values, "keyStr<>'standard' AND type=3",
				null);
	}

	/**
	 * A LIMIT 0 query returns no rows, but the cursor still carries the table's column names, so
	 * getColumnIndex tells whether the column exists without reading data.
	 */
	private static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
		Cursor c = null;
		boolean exists = false;
		try {
			c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
			exists = (c.getColumnIndex(columnName) != -1);
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		Logger.logDebug(TAG, "existsColumnInTable table:"+tableName+" column:"+columnName+" ret:"+exists);
		return exists;
	}

	/**
	 * Step for versions below 3: rebuilds brands with the full column set while keeping each row's
	 * version.
	 */
	private void migrateBrands(SQLiteDatabase db) {
		ArrayList<BrandCatalog> models = new ArrayList<BrandCatalog>();
		Cursor c = db.query("brands", new String[] {
				"keyStr",
				"name",
				"sortKey",
				"version"
		}, null, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				int cNum = c.getColumnIndexOrThrow("keyStr");
				int cName = c.getColumnIndexOrThrow("name");
				int cSort = c.getColumnIndexOrThrow("sortKey");
				int cVer = c.getColumnIndexOrThrow("version");
				do {
					String keyStr = c.getString(cNum);
					String name = c.getString(cName);
					int sort = c.getInt(cSort);
					int ver = c.getInt(cVer);
					// For keys BrandManager knows, the stored row is replaced by the model
					// BrandManager supplies, keeping only the stored version; a known key whose
					// model comes back null is dropped.
					if (BrandManager.isBrandKnown(keyStr)) {
						BrandCatalog newItem = BrandManager.getBrandModel(keyStr);
						if (newItem != null) {
							newItem.setVersion(ver);
							models.add(newItem);
						}
					} else {
						// Unknown keys are rebuilt from the stored values, with sortKey reused as
						// the type and both visible and available set to true.
						BrandCatalog model = new BrandCatalog();
						model.setKeyStr(keyStr);
						model.setName(name);
						model.setType(sort);
						model.setVisible(true);
						model.setVersion(ver);
						model.setAvailable(true);
						models.add(model);
					}

				} while (c.moveToNext());
			}
			c.close();
		}
		// Between this drop and the inserts, the rows live only in the models list;
		// SQLiteOpenHelper runs onUpgrade inside one transaction, so a failure here rolls the
		// whole upgrade back.
		db.execSQL("DROP TABLE IF EXISTS brands");
		db.execSQL("CREATE TABLE brands ("+
				"_id INTEGER PRIMARY KEY AUTOINCREMENT  ," +
					"keyStr TEXT NOT NULL  ," +
					"sortKey INTEGER  ," +
					"name TEXT NOT NULL  ," +
					"url TEXT NOT NULL  ," +
					"stampUrl TEXT NOT NULL  ," +
					"stampList TEXT NOT NULL  ," +
					"frameUrl TEXT NOT NULL  ," +
					"frameList TEXT NOT NULL  ," +
					"bgUrl TEXT NOT NULL  ," +
					"bgList TEXT NOT NULL  ," +
					"labelUrl TEXT NOT NULL  ," +
					"labelList TEXT NOT NULL  ," +
					"templatelUrl TEXT NOT NULL  ," +
					"templateList TEXT NOT NULL  ," +
					"templatelV2Url TEXT NOT NULL  ," +
					"templateV2List TEXT NOT NULL  ," +
					"templateV3Url TEXT NOT NULL  ," +
					"templateV3List TEXT NOT NULL  ," +
					"version INTEGER  ," +
					"available INTEGER  ," +
					"changeAsset INTEGER  ," +
					"adsEnable INTEGER  ," +
					"adsUrl TEXT  ," +
					"adsDonwloaded INTEGER )");
		for (BrandCatalog model : models) {
			ContentValues values = new ContentValues();
			values.put("keyStr", model.getKeyStr());
			values.put("sortKey", model.getType());
			values.put("name", model.getName());
			values.put("url", model.getCode());
			values.put("stampUrl", model.getStampIdsText());
			values.put("stampList", model.getStampIds());
			values.put("frameUrl", model.getFrameIdsText());
			values.put("frameList", model.getFrameIds());
			values.put("bgUrl", model.getBgIdsText());
			values.put("bgList", model.getBgIds());
			values.put("labelUrl", model.getLabelIdsText());
			values.put("labelList", model.getLabelIds());
			values.put("templatelUrl", model.getTemplateIdsText());
			values.put("templateList", model.getTemplateIds());
			values.put("templatelV2Url", model.getTemplateV2IdsText());
			values.put("templateV2List", model.getTemplateV2Ids());
			values.put("templateV3Url", model.getTemplateV3IdsText());
			values.put("templateV3List", model.getTemplateV3Ids());
			values.put("version", model.getVersion());
			values.put("available", model.isVisible() ? 1 : 0);
			values.put("changeAsset", model.isAvailable() ? 1 : 0);
			db.insert("brands", null, values);
		}

		// collage_items also gains imageFilterId in this step, with existing items reading 0.
		if (!columnExists(db, "collage_items", "imageFilterId")) {
			db.execSQL("ALTER TABLE collage_items ADD COLUMN imageFilterId INTEGER DEFAULT 0");
		}
	}

	/**
	 * Step for versions below 4: adds srcScale, where existing items read 1.0, plus srcPath, then
	 * fills srcPath for every item from its collage directory.
	 */
	private void migrateItemPaths(SQLiteDatabase db) {
		if (!columnExists(db, "collage_items", "srcScale")) {
			db.execSQL("ALTER TABLE collage_items ADD COLUMN srcScale REAL DEFAULT 1.0");
		}
		if (!columnExists(db, "collage_items", "srcPath")) {
			// SQLite accepts a column with no declared type; onCreate declares it TEXT for new
			// installs, and the later untyped ALTERs in this class work the same way.
			db.execSQL("ALTER TABLE collage_items ADD COLUMN srcPath");
		}

		Cursor cIt = db.query("collage_items", null, null, null, null, null, null);
		if (cIt != null) {
			if (cIt.moveToFirst()) {
				int idId = cIt.getColumnIndexOrThrow("_id");
				int idType = cIt.getColumnIndexOrThrow("type");
				int idCol = cIt.getColumnIndexOrThrow("collageId");
				do {
					long itemId = cIt.getLong(idId);
					long collageId = cIt.getLong(idCol);
					int type = cIt.getInt(idType);
					String srcPath;
					// Items of type 8 use the plain file name, all others the "s"-prefixed one
					if (type == 8) {
						srcPath = CollageStore.getCollageDirPath(collageId)+"/"+itemId+".jpg";
					} else {
						srcPath = CollageStore.getCollageDirPath(collageId)+"/s"+itemId+".jpg";
					}
					ContentValues values = new ContentValues();
					values.put("srcPath", srcPath);
					// Each row is updated by its _id while the cursor is still open; only srcPath
					// changes, so the cursor's id, type and collageId values stay valid.
					db.update("collage_items", values, "_id="+itemId, null);
				} while (cIt.moveToNext());
			}
			cIt.close();
		}
	}

	/**
	 * Step for versions below 5; existing fonts start with a useCount of 0, which migrateFonts
	 * later relies on when it reads that column.
	 */
	private void addFontUseCount(SQLiteDatabase db) {
		if (!columnExists(db, "fonts", "useCount")) {
			db.execSQL("ALTER TABLE fonts ADD COLUMN useCount INTEGER DEFAULT 0");
		}
	}

	/**
	 * Step for versions below 6; existing presents get status 0.
	 */
	private void addPresentStatus(SQLiteDatabase db) {
		if (!columnExists(db, "presents", "status")) {
			db.execSQL("ALTER TABLE presents ADD COLUMN status INTEGER DEFAULT 0");
		}
	}

	/**
	 * Step for versions below 7: adds textAlign, defaulting to 0, and creates collage_items_temp
	 * with the full current item layout, flip included.
	 */
	private void addTextAlignColumn(SQLiteDatabase db) {
		if (!columnExists(db, "collage_items", "textAlign")) {
			db.execSQL("ALTER TABLE collage_items ADD COLUMN textAlign INTEGER DEFAULT 0");
		}
		db.execSQL("CREATE TABLE collage_items_temp (_id INTEGER PRIMARY KEY AUTOINCREMENT  ,collageId INTEGER  ,version INTEGER  ,draft INTEGER  ,type INTEGER  ,zindex INTEGER  ,x REAL  ,y REAL  ,offsetX REAL  ,offsetY REAL  ,centerX REAL  ,centerY REAL  ,width REAL  ,height REAL  ,scaleX REAL  ,scaleY REAL  ,rotation REAL  ,brandId INTEGER  ,textData TEXT  ,fontId INTEGER  ,colorId INTEGER  ,frameId INTEGER  ,trimId INTEGER  ,trimPath TEXT  ,imageFilterId INTEGER  ,srcScale REAL  ,srcPath TEXT  ,textAlign INTEGER  ,flip INTEGER )");
	}

	/**
	 * Step for versions below 8: adds the three ads columns untyped; existing brands read them as
	 * NULL.
	 */
	private void addBrandAdsColumns(SQLiteDatabase db) {
		if (!columnExists(db, "brands", "adsEnable")) {
			db.execSQL("ALTER TABLE brands ADD COLUMN adsEnable");
		}
		if (!columnExists(db, "brands", "adsUrl")) {
			db.execSQL("ALTER TABLE brands ADD COLUMN adsUrl");
		}
		if (!columnExists(db, "brands", "adsDonwloaded")) {
			db.execSQL("ALTER TABLE brands ADD COLUMN adsDonwloaded");
		}
	}

	/**
	 * Step for versions below 9: copies every font row through FontRecord, then drops and
	 * recreates fonts with NOT NULL constraints.
	 */
	private void migrateFonts(SQLiteDatabase db) {
		ArrayList<FontRecord> list = new ArrayList<>();
		// getColumnIndexOrThrow below throws if a projected column is absent, so useCount must
		// already exist; step 5 runs earlier in onUpgrade and adds it.
		String[] columns = FontStore.columns;
		Cursor cursor = db.query("fonts", columns, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					FontRecord font = new FontRecord();
					font.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
					font.setKeyStr(cursor.getString(cursor.getColumnIndexOrThrow("keyStr")));
					font.setSortKey(cursor.getInt(cursor.getColumnIndexOrThrow("sortKey")));
					font.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
					font.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
					font.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
					font.setTimestamp(cursor.getString(cursor.getColumnIndexOrThrow("timestamp")));
					font.setDownloaded(cursor.getInt(cursor.getColumnIndexOrThrow("downloaded"))==1);
					font.setUseCount(cursor.getLong(cursor.getColumnIndexOrThrow("useCount")));
					list.add(font);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.execSQL("DROP TABLE IF EXISTS fonts");
		db.execSQL("CREATE TABLE fonts (_id INTEGER PRIMARY KEY AUTOINCREMENT  ,keyStr TEXT NOT NULL  ,sortKey INTEGER  ,url TEXT NOT NULL  ,name TEXT NOT NULL  ,type TEXT NOT NULL  ,timestamp TEXT NOT NULL  ,downloaded INTEGER  ,useCount INTEGER )");
		// _id is read but not written back, so reinserted fonts receive fresh AUTOINCREMENT ids in
		// list order.
		for (FontRecord font : list) {
			ContentValues values = new ContentValues();
			values.put("keyStr", font.getKeyStr());
			values.put("sortKey", font.getSortKey());
			values.put("url", font.getUrl());
			values.put("name", font.getName());
			values.put("type", font.getType());
			values.put("timestamp", font.getTimestamp());
			values.put("downloaded", font.isDownloaded() ? 1 : 0);
			values.put("useCount", font.getUseCount());
			db.insert("fonts", null, values);
		}
	}

	/**
	 * Step for versions below 10; when step 7 ran in the same upgrade, collage_items_temp already
	 * has flip and only collage_items is altered.
	 */
	private void addFlipColumns(SQLiteDatabase db) {
		if (!columnExists(db, "collage_items", "flip")) {
			db.execSQL("ALTER TABLE collage_items ADD COLUMN flip");
		}
		if (!columnExists(db, "collage_items_temp", "flip")) {
			db.execSQL("ALTER TABLE collage_items_temp ADD COLUMN flip");
		}
	}

	/**
	 * Step for versions below 11: extends both brand_assets and presents in one step.
	 */
	private void addBrandAssetColumns(SQLiteDatabase db) {
		if (!columnExists(db, "brand_assets", "presentKeyStr")) {
			db.execSQL("ALTER TABLE brand_assets ADD COLUMN presentKeyStr");
		}
		if (!columnExists(db, "brand_assets", "useCount")) {
			db.execSQL("ALTER TABLE brand_assets ADD COLUMN useCount");
		}

		if (!columnExists(db, "presents", "name")) {
			db.execSQL("ALTER TABLE presents ADD COLUMN name");
		}
		if (!columnExists(db, "presents", "iconUrl")) {
			db.execSQL("ALTER TABLE presents ADD COLUMN iconUrl");
		}
	}

	/**
	 * Step for versions below 12; the column names must match onCreate's exactly, otherwise
	 * databases upgraded from an old version and fresh installs end up with different columns.
	 */
	private void addBrandTemplateV2Columns(SQLiteDatabase db) {
		if (!columnExists(db, "brands", "templatelV2Url")) {
			db.execSQL("ALTER TABLE brands ADD COLUMN templatelV2Url");
		}
		if (!columnExists(db, "brands", "templateV2List")) {
			db.execSQL("ALTER TABLE brands ADD COLUMN templateV2List");
		}

	}

	/**
	 * Step for versions below 13; the backfill runs only when the column is newly added, so
	 * presents already downloaded get seenStamp 1 and all others keep NULL.
	 */
	private void addPresentSeenStamp(SQLiteDatabase db) {
		if (!columnExists(db, "presents", "seenStamp")) {
			db.execSQL("ALTER TABLE presents ADD COLUMN seenStamp");

			ContentValues values = new ContentValues();
			values.put("seenStamp", 1);
			db.update("presents", values, "downloaded=1",
					null);
		}
	}

	/**
	 * Step for versions below 14: adds the V3 template columns to brands.
	 */
	private void addBrandTemplateV3Columns(SQLiteDatabase db) {
		if (!columnExists(db, "brands", "templateV3Url")) {
			db.execSQL("ALTER TABLE brands ADD COLUMN templateV3Url");
		}
		if (!columnExists(db, "brands", "templateV3List")) {
			db.execSQL("ALTER TABLE brands ADD COLUMN templateV3List");
		}
	}

	/**
	 * Step for versions below 15; same pattern as addPresentSeenStamp, marking presents already
	 * downloaded with seenBg 1.
	 */
	private void addPresentSeenBg(SQLiteDatabase db) {
		if (!columnExists(db, "presents", "seenBg")) {
			db.execSQL("ALTER TABLE presents ADD COLUMN seenBg");

			ContentValues values = new ContentValues();
			values.put("seenBg", 1);
			db.update("presents", values, "downloaded=1",
					null);
		}
	}

	/**
	 * Step for versions below 16: resets the catalogue instead of changing the schema.
	 */
	private void resetCatalog(SQLiteDatabase db) {
		// Drop previously existing questant data
		db.execSQL("DROP TABLE IF EXISTS questant;");

		// Deleting rows does not reset the AUTOINCREMENT sequence, so the default fonts inserted
		// next get ids above the highest old one, and earlier downloaded and useCount values are
		// lost.
		db.execSQL("DELETE FROM fonts");
		FontStore.insertDefaultFonts(db);

		BrandDao.markAllUnavailable(db);
	}

	/**
	 * Builds every table at version 16 in one pass; each seeding call runs after the CREATE
	 * statements before it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.logDebug(TAG, "onCreate");
		db.execSQL("CREATE TABLE brands (_id INTEGER PRIMARY KEY AUTOINCREMENT  ,keyStr TEXT NOT NULL  ,sortKey INTEGER  ,name TEXT NOT NULL  ,url TEXT NOT NULL  ,stampUrl TEXT NOT NULL  ,stampList TEXT NOT NULL  ,frameUrl TEXT NOT NULL  ,frameList TEXT NOT NULL  ,bgUrl TEXT NOT NULL  ,bgList TEXT NOT NULL  ,labelUrl TEXT NOT NULL  ,labelList TEXT NOT NULL  ,templatelUrl TEXT NOT NULL  ,templateList TEXT NOT NULL  ,templatelV2Url TEXT NOT NULL  ,templateV2List TEXT NOT NULL  ,templateV3Url TEXT NOT NULL  ,templateV3List TEXT NOT NULL  ,version INTEGER  ,available INTEGER  ,changeAsset INTEGER  ,adsEnable INTEGER  ,adsUrl TEXT  ,adsDonwloaded INTEGER )");
		BrandDao.createTable(db);
		db.execSQL("CREATE TABLE presents (_id INTEGER PRIMARY KEY AUTOINCREMENT  ,keyStr TEXT NOT NULL  ,downloaded INTEGER  ,complated INTEGER  ,seen INTEGER  ,status INTEGER  ,name TEXT  ,iconUrl TEXT  ,seenStamp INTEGER  ,seenBg INTEGER )");
		db.execSQL("CREATE TABLE brand_assets (_id INTEGER PRIMARY KEY AUTOINCREMENT  ,keyStr TEXT NOT NULL  ,type INTEGER  ,location INTEGER  ,presentSortKey INTEGER  ,name TEXT NOT NULL  ,downloaded INTEGER  ,presentKeyStr TEXT  ,useCount INTEGER )");
		BrandAssetDao.insertStandardAssets(db);
		db.execSQL("CREATE TABLE fonts (_id INTEGER PRIMARY KEY AUTOINCREMENT  ,keyStr TEXT NOT NULL  ,sortKey INTEGER  ,url TEXT NOT NULL  ,name TEXT NOT NULL  ,type TEXT NOT NULL  ,timestamp TEXT NOT NULL  ,downloaded INTEGER  ,useCount INTEGER )");
		FontStore.insertDefaultFonts(db);

		db.execSQL("CREATE TABLE collage (_id INTEGER PRIMARY KEY AUTOINCREMENT  ,keyStr TEXT NOT NULL  ,version INTEGER  ,draft INTEGER  ,layoutId INTEGER  ,layoutFrameRatio REAL  ,templateId INTEGER  ,photoIds TEXT  ,canvasWidth INTEGER  ,canvasHeight INTEGER )");
		db.execSQL("CREATE TABLE collage_items (_id INTEGER PRIMARY KEY AUTOINCREMENT  ,collageId INTEGER  ,version INTEGER  ,draft INTEGER  ,type INTEGER  ,zindex INTEGER  ,x REAL  ,y REAL  ,offsetX REAL  ,offsetY REAL  ,centerX REAL  ,centerY REAL  ,width REAL  ,height REAL  ,scaleX REAL  ,scaleY REAL  ,rotation REAL  ,brandId INTEGER  ,textData TEXT  ,fontId INTEGER  ,colorId INTEGER  ,frameId INTEGER  ,trimId INTEGER  ,trimPath TEXT  ,imageFilterId INTEGER  ,srcScale REAL  ,srcPath TEXT  ,textAlign INTEGER  ,flip INTEGER )");
		db.execSQL("CREATE TABLE collage_counts (keyStr TEXT PRIMARY KEY  ,makeCount INTEGER  ,shareCount INTEGER )");
		db.execSQL("CREATE TABLE collage_items_temp (_id INTEGER PRIMARY KEY AUTOINCREMENT  ,collageId INTEGER  ,version INTEGER  ,draft INTEGER  ,type INTEGER  ,zindex INTEGER  ,x REAL  ,y REAL  ,offsetX REAL  ,offsetY REAL  ,centerX REAL  ,centerY REAL  ,width REAL  ,height REAL  ,scaleX REAL  ,scaleY REAL  ,rotation REAL  ,brandId INTEGER  ,textData TEXT  ,fontId INTEGER  ,colorId INTEGER  ,frameId INTEGER  ,trimId INTEGER  ,trimPath TEXT  ,imageFilterId INTEGER  ,srcScale REAL  ,srcPath TEXT  ,textAlign INTEGER  ,flip INTEGER )");
	}

	/**
	 * The checks are separate ifs, not else-ifs, so every step above the stored version runs in
	 * ascending order: from version 12 the upgrade runs addPresentSeenStamp,
	 * addBrandTemplateV3Columns, addPresentSeenBg, then resetCatalog. newVersion is only logged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.logDebug(TAG, "onUpgrade old:"+oldVersion+" new:"+newVersion);
		if (oldVersion < 2) {
			addCanvasSizeColumns(db);
		}
		if (oldVersion < 3) {
			migrateBrands(db);
		}
		if (oldVersion < 4) {
			migrateItemPaths(db);
		}
		if (oldVersion < 5) {
			addFontUseCount(db);
		}
		if (oldVersion < 6) {
			addPresentStatus(db);
		}
		if (oldVersion < 7) {
			addTextAlignColumn(db);
		}
		if (oldVersion < 8) {
			addBrandAdsColumns(db);
		}
		if (oldVersion < 9) {
			migrateFonts(db);
		}
		if (oldVersion < 10) {
			addFlipColumns(db);
		}
		if (oldVersion < 11) {
			addBrandAssetColumns(db);
		}
		if (oldVersion < 12) {
			addBrandTemplateV2Columns(db);
		}
		if (oldVersion < 13) {
			addPresentSeenStamp(db);
		}
		if (oldVersion < 14) {
			addBrandTemplateV3Columns(db);
		}
		if (oldVersion < 15) {
			addPresentSeenBg(db);
		}
		if (oldVersion < 16) {
			resetCatalog(db);
		}
	}
}
