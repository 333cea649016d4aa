package com.wellelor.clip.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellelor.clip.LogUtils;
import com.wellelor.clip.beans.ClipRecordInterface;
import com.wellelor.clip.beans.LocalClipBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the clipboard records. Every record belongs to one list: the history that the
 * input method fills, the pinned records, or the snippets.
 */
public class ClipDatabase extends SQLiteOpenHelper {

	public static final int CATEGORY_HISTORY = 0;
	public static final int CATEGORY_PINNED = 1;
	public static final int CATEGORY_SNIPPET = 2;

	private static final String DATABASE_NAME = "clip.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE = "clip";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_TEXT = "text";
	private static final String COLUMN_TIMESTAMP = "timestamp";
	private static final String COLUMN_CATEGORY = "category";

	public ClipDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_TEXT + " TEXT NOT NULL, " + COLUMN_TIMESTAMP + " INTEGER NOT NULL, "
				+ COLUMN_CATEGORY + " INTEGER NOT NULL DEFAULT " + CATEGORY_HISTORY + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Adds a copied text to the history and returns the saved record.
	 */
	public synchronized LocalClipBean saveClip(String text) {
		LocalClipBean record = new LocalClipBean(text, System.currentTimeMillis());
		ContentValues values = new ContentValues();
		values.put(COLUMN_TEXT, record.getText());
		values.put(COLUMN_TIMESTAMP, record.getTimestamp());
		values.put(COLUMN_CATEGORY, CATEGORY_HISTORY);
		long id = getWritableDatabase().insert(TABLE, null, values);
		LogUtils.log(this, android.util.Log.DEBUG, "saved clip %d", id);
		return new LocalClipBean(record, id);
	}

	/**
	 * The records of one list, newest first. A non-empty filter keeps the records whose text
	 * contains it, its % and _ taken as plain characters.
	 */
	public synchronized List<ClipRecordInterface> getClips(int category, String filter) {
		List<ClipRecordInterface> records = new ArrayList<ClipRecordInterface>();
		String selection = COLUMN_CATEGORY + " = ?";
		String[] args;
		if (filter != null && filter.length() > 0) {
			selection += " AND " + COLUMN_TEXT + " LIKE ? ESCAPE '\\'";
			String literal = filter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
			args = new String[] { String.valueOf(category), "%" + literal + "%" };
		} else {
			args = new String[] { String.valueOf(category) };
		}
		Cursor cursor = getReadableDatabase().query(TABLE,
				new String[] { COLUMN_ID, COLUMN_TEXT, COLUMN_TIMESTAMP }, selection, args, null, null,
				COLUMN_TIMESTAMP + " DESC, " + COLUMN_ID + " DESC");
		try {
			while (cursor.moveToNext()) {
				records.add(new LocalClipBean(cursor.getLong(0), cursor.getString(1), cursor.getLong(2)));
			}
		} finally {
			cursor.close();
		}
		return records;
	}

	public synchronized void deleteClips(long[] ids) {
		SQLiteDatabase db = getWritableDatabase();
		for (long id : ids) {
			db.delete(TABLE, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
		}
	}

	/**
	 * Moves records into another list.
	 */
	public synchronized void moveClips(long[] ids, int category) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_CATEGORY, category);
		for (long id : ids) {
			db.update(TABLE, values, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
		}
	}

	/**
	 * Deletes every record of one list.
	 */
	public synchronized void clearClips(int category) {
		getWritableDatabase().delete(TABLE, COLUMN_CATEGORY + " = ?", new String[] { String.valueOf(category) });
	}

	public synchronized void shutdown() {
		close();
	}
}
