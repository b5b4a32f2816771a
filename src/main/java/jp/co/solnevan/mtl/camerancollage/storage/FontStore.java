/*
 * Keeps font metadata in the fonts table of CollageDatabase and font files under fonts/ in the
 * app's files directory. Rows are read into FontRecord objects and written back by saveFont, which
 * updates when the record has a positive id and inserts otherwise. copyFontResources copies
 * bundled font resources into the files directory, and insertDefaultFonts seeds the default rows
 * on a database handle the caller passes in. loadTypeface joins the two by building a file name
 * from a record's keyStr and type, so a font loads only when both the row and its file exist.
 * Every query and save here locks the helper object.
 */
package jp.co.solnevan.mtl.camerancollage.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.state.CollageDatabase;
import jp.co.solnevan.mtl.camerancollage.state.FontRecord;

public class FontStore {
	/**
	 * Column list passed to every query. Readers look each column up by name, so the order here
	 * does not matter to them, but a new column must be added here to be returned.
	 */
	public static final String[] columns;
	static {
		String[] cls = {
				"_id", "keyStr", "sortKey", "url", "name", "type", "timestamp", "downloaded", "useCount"
		};
		columns = cls;
	}

	/**
	 * Application context, used to locate the files directory.
	 */
	private Context context;
	/** データベースを管理する */
	private CollageDatabase dbHelper;

	public FontStore() {
		context = CameranCollage.getAppContext();
		dbHelper = CollageDatabase.getInstance(context);
	}

	/**
	 * Returns null both when no row has this id and when the row's file is missing or unreadable.
	 */
	public Typeface loadTypefaceById(long id) {
		FontRecord font = findById(id);
		if (font == null) {
			return null;
		}
		return loadTypeface(font);
	}

	public Typeface loadTypeface(FontRecord font) {
		Typeface tf = null;
		// Example: keyStr kranky and type ttf give files/fonts/kranky.ttf. The file is found only
		// if it was copied under exactly that name.
		File file = new File(context.getFilesDir(), "fonts/" + font.getKeyStr() + "." + font.getType());
		if (file.exists()) {
			try {
				// createFromFile can throw on a corrupt or unsupported file; the catch turns that
				// into a null result instead of an error.
				tf = Typeface.createFromFile(file.getAbsolutePath());
			} catch (Exception e) {
				// 読み込めないフォントは null を返す
			}
		}
		return tf;
	}

	public static void copyFontResources(Context context) {
		// font_files holds resource ids and font_files_name holds the target file names, paired by
		// index. The name array must be at least as long as font_files, or the copy loop throws
		// ArrayIndexOutOfBoundsException.
		TypedArray arr = context.getResources().obtainTypedArray(R.array.font_files);
		int[] resIds = new int[arr.length()];
		String[] nameList = context.getResources().getStringArray(R.array.font_files_name);
		for (int i = 0; i < arr.length(); i++) {
			// getResourceId returns 0 for an entry that is not a resource reference.
			resIds[i] = arr.getResourceId(i, 0);
		}
		// The ids are copied out first because the TypedArray must not be read after recycle().
		arr.recycle();
		for (int i = 0; i < resIds.length; i++) {
			// Each call replaces any file of the same name, so running this again refreshes every
			// bundled font.
			copyResource(context, resIds[i], "fonts/" + nameList[i]);
		}
	}

	/**
	 * Replaces dstName under the files directory with the bytes of the resource. It returns with
	 * nothing copied when the parent directory is missing and cannot be created. An IOException
	 * ends the copy with no error passed to the caller, and the partly written file is deleted.
	 */
	private static void copyResource(Context context, int res, String dstName) {
		InputStream in = null;
		FileOutputStream out = null;

		File dstFile = new File(context.getFilesDir(), dstName);
		File dirFile = dstFile.getParentFile();
		if (!(dirFile.exists() || dirFile.mkdirs())) { return; }

		if (dstFile.exists()) {
			// Removed before writing so the new file starts empty; the result of delete is not
			// checked.
			dstFile.delete();
		}

		try {
			in = context.getResources().openRawResource(res);
			dstFile.createNewFile();
			out = new FileOutputStream(dstFile);
			byte[] buffer = new byte[4096];
			while (true) {
				// read returns -1 at end of stream. Only count bytes are written, so leftover
				// bytes from an earlier, longer read are never copied.
				int count = in.read(buffer);
				if (count == -1) { break; }
				out.write(buffer, 0, count);
			}
		} catch (IOException e1) {
			dstFile.delete();
		} finally {
			// Each stream is closed in its own try, so a failure while closing the input still
			// lets the output close.
			try {
				if (in != null) { in.close(); }
			} catch (IOException e2) {

			}
			try {
				if (out != null) { out.close(); }
			} catch (IOException e2) {

			}
		}

	}

	/**
	 * Returns every row, most used first and then by ascending sortKey. Example: two unused fonts
	 * with sortKey -20 and 1 come in that order, and a font with useCount 3 comes before both. An
	 * empty table gives an empty list, not null.
	 */
	@SuppressWarnings("unused")
	public List<FontRecord> getAllFonts() {
		List<FontRecord> fonts = new ArrayList<FontRecord>();
		synchronized (dbHelper) {
			Cursor cursor = null;
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				cursor = db.query(
						"fonts",
						columns,
						null,
						null,
						null,
						null,
						"useCount DESC, sortKey ASC"
				);

				// moveToFirst is false on an empty result, so the do-while body runs only when at
				// least one row exists.
				if (cursor != null && cursor.moveToFirst()) {
					do {
						FontRecord font = new FontRecord();
						long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						font.setId(id);
						String key = cursor.getString(cursor.getColumnIndexOrThrow("keyStr"));
						font.setKeyStr(key);
						int sortKey = cursor.getInt(cursor.getColumnIndexOrThrow("sortKey"));
						font.setSortKey(sortKey);
						String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
						font.setUrl(url);
						String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
						font.setName(name);
						String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
						font.setType(type);
						String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
						font.setTimestamp(timestamp);
						// Any stored value other than 1 reads as not downloaded.
						boolean downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) == 1;
						font.setDownloaded(downloaded);
						long useCount = cursor.getLong(cursor.getColumnIndexOrThrow("useCount"));
						font.setUseCount(useCount);

						fonts.add(font);
					} while (cursor.moveToNext());
				}
			} finally {
				// Closed in finally so the cursor is released even when a column lookup throws.
				if (cursor != null) { cursor.close(); }
			}

			return fonts;
		}
	}

	public FontRecord findByKey(String key) {
		FontRecord font = null;
		String selection = "keyStr=?";
		// String.valueOf turns a null key into the text null, so a null argument searches for that
		// literal value instead of failing.
		String[] selectionArgs = { String.valueOf(key) };
		synchronized (dbHelper) {
			Cursor cursor = null;
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				cursor = db.query(
						"fonts",
						columns,
						selection,
						selectionArgs,
						null,
						null,
						null
				);

				// Only the first matching row is read; null is returned when none match.
				if (cursor != null && cursor.moveToFirst()) {
					font = new FontRecord();
					long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					font.setId(id);
					key = cursor.getString(cursor.getColumnIndexOrThrow("keyStr"));
					font.setKeyStr(key);
					int sortKey = cursor.getInt(cursor.getColumnIndexOrThrow("sortKey"));
					font.setSortKey(sortKey);
					String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
					font.setUrl(url);
					String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					font.setName(name);
					String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
					font.setType(type);
					String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
					font.setTimestamp(timestamp);
					boolean downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) == 1;
					font.setDownloaded(downloaded);
					long useCount = cursor.getLong(cursor.getColumnIndexOrThrow("useCount"));
					font.setUseCount(useCount);
				}
			} finally {
				if (cursor != null) { cursor.close(); }
			}
		}
		return font;
	}

	public FontRecord findById(long id) {
		FontRecord font = null;
		// id is a long, so putting it directly into the selection needs no quoting or argument
		// binding.
		String selection = "_id="+id;
		synchronized (dbHelper) {
			Cursor cursor = null;
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				cursor = db.query(
						"fonts",
						columns,
						selection,
						null,
						null,
						null,
						null
				);

				if (cursor != null && cursor.moveToFirst()) {
					font = new FontRecord();
					id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					font.setId(id);
					String key = cursor.getString(cursor.getColumnIndexOrThrow("keyStr"));
					font.setKeyStr(key);
					int sortKey = cursor.getInt(cursor.getColumnIndexOrThrow("sortKey"));
					font.setSortKey(sortKey);
					String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
					font.setUrl(url);
					String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					font.setName(name);
					String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
					font.setType(type);
					String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
					font.setTimestamp(timestamp);
					boolean downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) == 1;
					font.setDownloaded(downloaded);
					long useCount = cursor.getLong(cursor.getColumnIndexOrThrow("useCount"));
					font.setUseCount(useCount);
				}
			} finally {
				if (cursor != null) { cursor.close(); }
			}
		}
		return font;
	}

	public void saveFont(FontRecord font) {
		ContentValues values = new ContentValues();
		values.put("keyStr", font.getKeyStr());
		values.put("sortKey", font.getSortKey());
		values.put("url", font.getUrl());
		values.put("name", font.getName());
		values.put("type", font.getType());
		values.put("timestamp", font.getTimestamp());
		values.put("downloaded", font.isDownloaded() ? 1 : 0);
		values.put("useCount", font.getUseCount());

		// データベースに書き込み
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// A positive id means the row is updated in place. Otherwise a new row is inserted and
			// its id is written back into the record.
			if (font.getId() > 0) {
				db.update("fonts", values, "_id="+font.getId(), null);
			} else {
				// insert returns -1 on failure, and that -1 is stored in the record, so a later
				// saveFont call tries to insert again.
				long id = db.insert("fonts", null, values);
				font.setId(id);
			}
		}
	}

	/**
	 * Writes through the handle it is given, without taking the helper lock. When use counts are
	 * equal, getAllFonts lists the negative sortKey fonts before the positive ones. Gaps between
	 * sortKey values do not matter; only their order does.
	 */
	public static void insertDefaultFonts(SQLiteDatabase db) {
		insertFont(db, "anchorjack", -20, "AnchorJack", "ttf");
		insertFont(db, "ariblk", -19, "ArialBlack", "ttf");
		insertFont(db, "blackcasper", -18, "BlackCasper", "ttf");
		insertFont(db, "justmeagaindownhere", -14, "JustMeAgainDownHere", "ttf");
		insertFont(db, "kingthings_typewriter_2", -13, "Kingthings_Typewriter_2", "ttf");
		insertFont(db, "kranky", -12, "Kranky", "ttf");
		insertFont(db, "norican_regular", -11, "Norican-Regular", "ttf");
		insertFont(db, "nothingyoucoulddo", -10, "NothingYouCouldDo", "ttf");
		insertFont(db, "sarina_regular", -9, "Sarina-Regular", "ttf");

		insertFont(db, "apjapanesefont", 1, "APJapaneseFont", "ttf");
		insertFont(db, "american_typewriter", 2, "AmericanTypewriter", "ttc");
		insertFont(db, "chalkduster", 3, "ChalkDuster", "ttf");
		insertFont(db, "copperplate", 4, "Copperplate", "ttc");		
		insertFont(db, "setofont", 6, "せとフォント", "ttf");
		insertFont(db, "cheekfont", 7, "ちーくフォント", "ttf");
		insertFont(db, "meiryo", 8, "meiryo", "ttf");
		insertFont(db, "msgothic", 9, "MSゴシック", "ttf");
		insertFont(db, "msmincho", 10, "MS明朝", "ttf");
		insertFont(db, "kodomo", 11, "こどもフォン", "otf");
		insertFont(db, "kodomolight", 12, "こども細", "otf");
		insertFont(db, "kiloji", 13, "キロ字", "ttf");
		insertFont(db, "hannari", 14, "はんなり明朝", "otf");
		insertFont(db, "miniwaku", 15, "みにワクワク", "otf");
		insertFont(db, "yutaco", 16, "ゆたここ", "ttc");
		insertFont(db, "edwardian", 17, "edwardian", "ttf");
		insertFont(db, "edgein", 18, "EdGein", "otf");
		insertFont(db, "engravers", 19, "Engravers", "ttf");
		insertFont(db, "impactlabel", 20, "ImpactLabel", "ttf");
		insertFont(db, "impactlabelreversed", 21, "ImpactLabelReversed", "ttf");
		insertFont(db, "driftwood", 22, "Driftwood", "otf");
		insertFont(db, "eraser", 23, "Eraser", "ttf");
		insertFont(db, "handygeorge", 24, "HandyGeorge", "ttf");
		insertFont(db, "harabarahand", 25, "HarabaraHand", "ttf");
		insertFont(db, "codelight", 26, "22CODElight", "otf");
		insertFont(db, "cabinsketch", 27, "CabinSketch", "otf");
		insertFont(db, "frederickathegreat", 28, "FrederickatheGreat", "ttf");
		insertFont(db, "grutchshaded", 29, "GrutchShaded", "ttf");
		insertFont(db, "fiveminutes", 30, "FiveMinutes", "otf");
		insertFont(db, "greatvibes", 31, "GreatVibes", "otf");
		insertFont(db, "sacramento", 32, "Sacramento", "ttf");
		insertFont(db, "lavanderia", 33, "Lavanderia", "otf");
		insertFont(db, "rougescript", 34, "RougeScript", "ttf");
		insertFont(db, "wisdomscript", 35, "WisdomScript", "otf");
		insertFont(db, "mensch", 36, "mensch", "ttf");
		insertFont(db, "ewertregular", 37, "EwertRegular", "ttf");
		insertFont(db, "haymaker", 38, "Haymaker", "ttf");
		insertFont(db, "ribbon", 39, "Ribbon", "otf");
		insertFont(db, "sportsworld", 40, "SportsWorld", "otf");
	}

	/**
	 * Each row is added as downloaded, with useCount 0 and an empty url and timestamp. The values
	 * are pasted into the SQL text inside single quotes, so a key, name or type must not contain a
	 * single quote.
	 */
	private static void insertFont(SQLiteDatabase db, String key, int sortKey, String name, String type) {
		db.execSQL("INSERT INTO fonts (keyStr ,sortKey ,url ,name ,type ,timestamp ,downloaded ,useCount)"+
				"VALUES("+
				"   '"+key+"' , " + sortKey + " , ''  , '"+name+"' , '"+type+"' , ''  , 1 , 0" +
				")");
	}
}
