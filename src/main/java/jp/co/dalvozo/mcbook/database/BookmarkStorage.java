package jp.co.dalvozo.mcbook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import jp.co.dalvozo.mcbook.userdata.Bookmark;

/**
 * Bookmarks per content and sub-content id. _type 0 rows are the bookmark list, addressed by
 * _uuid; the one _type 1 row per content and sub-content is the last reading position.
 */
public final class BookmarkStorage {
	public static final Uri URI = CursorUtils.buildProviderUri("bookmarks");
	private static final int TYPE_LIST = 0;
	private static final int TYPE_LAST_POSITION = 1;
	// Columns added after the first schema version
	private static final DatabaseManager.ColumnDef[] COLUMNS = {
		new DatabaseManager.ColumnDef("_uuid", "TEXT", null),
		new DatabaseManager.ColumnDef("_version", "INTEGER", "0")
	};

	public static String createTableSql() {
		return "CREATE TABLE IF NOT EXISTS bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT,_version INTEGER,_content_id TEXT,_sub_content_id TEXT,_type INTEGER,_position INTEGER,_label TEXT,_update_date INTEGER,_registration_date INTEGER,_uuid TEXT);";
	}

	public static void createTable(Context context) {
		DatabaseManager.getInstance(context).ensureColumns("bookmarks", COLUMNS);
	}

	private static ContentValues toValues(String contentId, String subContentId, int type, Bookmark bookmark) {
		ContentValues values = new ContentValues();
		values.put("_version", bookmark.version);
		values.put("_content_id", contentId);
		values.put("_sub_content_id", subContentId);
		values.put("_type", type);
		values.put("_position", bookmark.position);
		values.put("_label", bookmark.label);
		values.put("_update_date", bookmark.updateDate);
		values.put("_registration_date", bookmark.registrationDate);
		values.put("_uuid", bookmark.uuid);
		return values;
	}

	private static ArrayList<Bookmark> query(Context context, String contentId, String subContentId, int type) {
		DatabaseManager db = DatabaseManager.getInstance(context);
		Cursor cursor = db.readableDb.query("bookmarks", null, "_content_id = ? AND _sub_content_id = ? AND _type = ?", new String[]{String.valueOf(contentId), String.valueOf(subContentId), String.valueOf(type)}, null, null, "_registration_date");
		if (cursor == null) {
			return null;
		}
		ArrayList<Bookmark> bookmarks = new ArrayList<>();
		while (cursor.moveToNext()) {
			Bookmark bookmark = new Bookmark();
			bookmark.version = CursorUtils.getInt(cursor, "_version");
			bookmark.position = CursorUtils.getInt(cursor, "_position");
			bookmark.label = CursorUtils.getString(cursor, "_label");
			bookmark.updateDate = CursorUtils.getLong(cursor, "_update_date");
			bookmark.registrationDate = CursorUtils.getLong(cursor, "_registration_date");
			bookmark.uuid = CursorUtils.getString(cursor, "_uuid");
			bookmarks.add(bookmark);
		}
		cursor.close();
		// Like markers and memos: null rather than an empty list
		return bookmarks.isEmpty() ? null : bookmarks;
	}

	/**
	 * The bookmark list, oldest registration first; null when there is none.
	 */
	public static ArrayList<Bookmark> getBookmarks(Context context, String contentId, String subContentId) {
		return query(context, contentId, subContentId, TYPE_LIST);
	}

	/**
	 * Adds the bookmark to the list, or updates the one with its uuid. A bookmark without a uuid
	 * gets one. When updateDate is false, its own updateDate is written unchanged.
	 */
	public static boolean saveBookmark(Context context, String contentId, String subContentId, Bookmark bookmark, boolean updateDate) {
		long time = new Date().getTime();
		if (bookmark.uuid == null) {
			bookmark.uuid = UUID.randomUUID().toString();
			if (bookmark.registrationDate == 0) {
				bookmark.registrationDate = time;
			}
		}
		if (updateDate) {
			bookmark.updateDate = time;
		}
		DatabaseManager db = DatabaseManager.getInstance(context);
		ContentValues values = toValues(contentId, subContentId, TYPE_LIST, bookmark);
		String[] args = new String[]{String.valueOf(contentId), String.valueOf(subContentId), String.valueOf(TYPE_LIST), bookmark.uuid};
		if (db.update("bookmarks", values, "_content_id = ? AND _sub_content_id = ? AND _type = ? AND _uuid = ?", args) == 0) {
			return db.insert("bookmarks", values) != -1L;
		}
		return true;
	}

	public static boolean deleteBookmark(Context context, String contentId, String subContentId, Bookmark bookmark) {
		DatabaseManager db = DatabaseManager.getInstance(context);
		return db.delete("bookmarks", "_content_id = ? AND _sub_content_id = ? AND _type = ? AND _uuid = ?", new String[]{String.valueOf(contentId), String.valueOf(subContentId), String.valueOf(TYPE_LIST), String.valueOf(bookmark.uuid)}) != 0;
	}

	/**
	 * Removes the bookmark list of every sub-content of the content, and the last reading
	 * positions too when includeLastPosition is set. Returns the number of rows removed.
	 */
	public static int deleteByContentId(Context context, String contentId, boolean includeLastPosition) {
		DatabaseManager db = DatabaseManager.getInstance(context);
		if (includeLastPosition) {
			return db.delete("bookmarks", "_content_id = ?", new String[]{String.valueOf(contentId)});
		}
		return db.delete("bookmarks", "_content_id = ? AND _type = ?", new String[]{String.valueOf(contentId), String.valueOf(TYPE_LIST)});
	}

	/**
	 * The last reading position, or null when none is stored.
	 */
	public static Bookmark getBookmark(Context context, String contentId, String subContentId) {
		ArrayList<Bookmark> list = query(context, contentId, subContentId, TYPE_LAST_POSITION);
		return list != null ? list.get(list.size() - 1) : null;
	}

	/**
	 * Keeps the bookmark as the last reading position, replacing the one stored before.
	 */
	public static boolean saveBookmark(Context context, String contentId, String subContentId, Bookmark bookmark) {
		long time = new Date().getTime();
		if (bookmark.uuid == null) {
			bookmark.uuid = UUID.randomUUID().toString();
		}
		if (bookmark.registrationDate == 0) {
			bookmark.registrationDate = time;
		}
		bookmark.updateDate = time;
		DatabaseManager db = DatabaseManager.getInstance(context);
		ContentValues values = toValues(contentId, subContentId, TYPE_LAST_POSITION, bookmark);
		String[] args = new String[]{String.valueOf(contentId), String.valueOf(subContentId), String.valueOf(TYPE_LAST_POSITION)};
		if (db.update("bookmarks", values, "_content_id = ? AND _sub_content_id = ? AND _type = ?", args) == 0) {
			return db.insert("bookmarks", values) != -1L;
		}
		return true;
	}

	/**
	 * Removes the last reading positions of every sub-content of the content.
	 */
	public static boolean deleteBookmark(Context context, String contentId) {
		DatabaseManager db = DatabaseManager.getInstance(context);
		return db.delete("bookmarks", "_content_id = ? AND _type = ?", new String[]{String.valueOf(contentId), String.valueOf(TYPE_LAST_POSITION)}) != 0;
	}
}
