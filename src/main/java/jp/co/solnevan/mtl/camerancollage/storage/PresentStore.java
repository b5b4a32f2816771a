/*
 * Reads and writes present rows in the presents table of CollageDatabase, mapping each row to a
 * PresentRecord. findByKey returns the first row whose keyStr matches. savePresent updates the row
 * when the record has a positive id, or inserts a new row and stores the returned id. Flags are
 * kept as 1 or 0, and both methods lock the helper object.
 */
package jp.co.solnevan.mtl.camerancollage.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.state.CollageDatabase;
import jp.co.solnevan.mtl.camerancollage.state.PresentRecord;

public class PresentStore {

	/**
	 * Column names used in every query, with complated spelled as it is throughout this class;
	 * readers look each one up by name.
	 */
	public static final String[] columns;
	static {
		String[] cls = {
				"_id", "keyStr", "downloaded",
				"complated", "seen", "status",
				"name", "iconUrl",
				"seenStamp", "seenBg"
		};
		columns = cls;
	}

	/** データベースを管理する */
	private CollageDatabase dbHelper;

	public PresentStore() {
		dbHelper = CollageDatabase.getInstance(CameranCollage.getAppContext());
	}

	public PresentRecord findByKey(String key) {
		PresentRecord present = null;
		String selection = "keyStr=?";
		// String.valueOf turns a null key into the text null, so a null argument searches for that
		// literal value.
		String[] selectionArgs = { String.valueOf(key) };
		synchronized (dbHelper) {
			Cursor cursor = null;
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				cursor = db.query(
						"presents",
						columns,
						selection,
						selectionArgs,
						null,
						null,
						null
				);

				// Only the first matching row is read; null is returned when none match.
				if (cursor != null && cursor.moveToFirst()) {
					present = new PresentRecord();
					long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					present.setId(id);
					key = cursor.getString(cursor.getColumnIndexOrThrow("keyStr"));
					present.setKeyStr(key);
					boolean downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) == 1;
					present.setDownloaded(downloaded);
					// In every flag column, any value other than 1 reads as false.
					boolean complated = cursor.getInt(cursor.getColumnIndexOrThrow("complated")) == 1;
					present.setComplated(complated);
					boolean seen = cursor.getInt(cursor.getColumnIndexOrThrow("seen")) == 1;
					present.setSeen(seen);
					int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
					present.setStatus(status);
					String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					present.setName(name);
					String iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("iconUrl"));
					present.setIconUrl(iconUrl);
					boolean seenStamp = cursor.getInt(cursor.getColumnIndexOrThrow("seenStamp")) == 1;
					present.setSeenStamp(seenStamp);
					boolean seenBg = cursor.getInt(cursor.getColumnIndexOrThrow("seenBg")) == 1;
					present.setSeenBg(seenBg);
				}
			} finally {
				if (cursor != null) { cursor.close(); }
			}
		}
		return present;
	}

	public void savePresent(PresentRecord present) {
		ContentValues values = new ContentValues();
		values.put("keyStr", present.getKeyStr());
		values.put("downloaded", present.isDownloaded() ? 1 : 0);
		values.put("complated", present.isComplated() ? 1 : 0);
		values.put("seen", present.isSeen() ? 1 : 0);
		values.put("status", present.getStatus());
		values.put("name", present.getName());
		values.put("iconUrl", present.getIconUrl());
		values.put("seenStamp", present.isSeenStamp() ? 1 : 0);
		values.put("seenBg", present.isSeenBg() ? 1 : 0);

		// データベースに書き込み
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// A positive id updates that row. Otherwise the insert result, which is -1 on failure,
			// becomes the record's id.
			if (present.getId() > 0) {
				db.update("presents", values, "_id="+present.getId(), null);
			} else {
				long id = db.insert("presents", null, values);
				present.setId(id);
			}
		}
	}
}
