/*
 * Keeps one row of book metadata per content id in the contents table, with static methods to read
 * it into a BookInfo, write it and delete it. save tries an update by content id first and inserts
 * only when no row matched. As a result, the registration date is written once, on the first save,
 * while the update date is refreshed on every save. Boolean flags are bound as 1 or 0 and read
 * back as true only for 1.
 */
package jp.co.dalvozo.mcbook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

import jp.co.dalvozo.mcbook.data.BookInfo;

public final class ContentsTable {
    public static final Uri URI = CursorUtils.buildProviderUri("contents");

    public static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS contents (_id INTEGER PRIMARY KEY AUTOINCREMENT,_content_id TEXT,_revision TEXT,_title TEXT,_title_ruby TEXT,_author1 TEXT,_author1_ruby TEXT,_author2 TEXT,_author2_ruby TEXT,_publisher TEXT,_publisher_ruby TEXT,_keyword TEXT,_target TEXT,_genre TEXT,_cover INTEGER,_thumbnail INTEGER,_update_date INTEGER,_registration_date INTEGER);";
    }

    /**
     * Returns null when the query gives no cursor or no row matches; if several rows share the id,
     * only the first is read.
     */
    public static BookInfo load(Context context, String contentId) {
        String whereClause = "_content_id = ?";
        DatabaseManager db = DatabaseManager.getInstance(context);
        // The content id is passed as a bound argument, not placed in the SQL text.
        Cursor cursor = db.readableDb.query("contents", null, whereClause, new String[]{contentId}, null, null, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        BookInfo bookInfo = new BookInfo();
        bookInfo.revision = CursorUtils.getString(cursor, "_revision");
        bookInfo.title = CursorUtils.getString(cursor, "_title");
        bookInfo.titleRuby = CursorUtils.getString(cursor, "_title_ruby");
        bookInfo.author1 = CursorUtils.getString(cursor, "_author1");
        bookInfo.author1Ruby = CursorUtils.getString(cursor, "_author1_ruby");
        bookInfo.author2 = CursorUtils.getString(cursor, "_author2");
        bookInfo.author2Ruby = CursorUtils.getString(cursor, "_author2_ruby");
        bookInfo.publisher = CursorUtils.getString(cursor, "_publisher");
        bookInfo.publisherRuby = CursorUtils.getString(cursor, "_publisher_ruby");
        bookInfo.keyword = CursorUtils.getString(cursor, "_keyword");
        bookInfo.target = CursorUtils.getString(cursor, "_target");
        bookInfo.genre = CursorUtils.getString(cursor, "_genre");
        // True only when the column holds 1, matching the 1 or 0 that save binds for these
        // booleans.
        bookInfo.cover = CursorUtils.getInt(cursor, "_cover") == 1;
        bookInfo.thumbnail = CursorUtils.getInt(cursor, "_thumbnail") == 1;
        bookInfo.updateDate = CursorUtils.getLong(cursor, "_update_date");
        bookInfo.registrationDate = CursorUtils.getLong(cursor, "_registration_date");
        cursor.close();
        return bookInfo;
    }

    /**
     * Returns true when the update changed at least one row or the insert succeeded, and false
     * only when the insert returns -1. Example: the first save for an id updates 0 rows, so it
     * inserts with _update_date and _registration_date set to the same time. Later saves match
     * that row and change only _update_date among the dates.
     */
    public static boolean save(Context context, String contentId, BookInfo bookInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_content_id", contentId);
        contentValues.put("_revision", bookInfo.revision);
        contentValues.put("_title", bookInfo.title);
        contentValues.put("_title_ruby", bookInfo.titleRuby);
        contentValues.put("_author1", bookInfo.author1);
        contentValues.put("_author1_ruby", bookInfo.author1Ruby);
        contentValues.put("_author2", bookInfo.author2);
        contentValues.put("_author2_ruby", bookInfo.author2Ruby);
        contentValues.put("_publisher", bookInfo.publisher);
        contentValues.put("_publisher_ruby", bookInfo.publisherRuby);
        contentValues.put("_keyword", bookInfo.keyword);
        contentValues.put("_target", bookInfo.target);
        contentValues.put("_genre", bookInfo.genre);
        contentValues.put("_cover", Boolean.valueOf(bookInfo.cover));
        contentValues.put("_thumbnail", Boolean.valueOf(bookInfo.thumbnail));
        // Milliseconds since the epoch; a new row gets this value in both date columns.
        long time = new Date().getTime();
        contentValues.put("_update_date", Long.valueOf(time));
        DatabaseManager db = DatabaseManager.getInstance(context);
        int updated = db.update("contents", contentValues, "_content_id = ?", new String[]{contentId});
        boolean saved = true;
        if (updated == 0) {
            // No existing row: insert a new one with its registration date
            contentValues.put("_registration_date", Long.valueOf(time));
            if (db.insert("contents", contentValues) == -1L) {
                saved = false;
            }
        }
        return saved;
    }

    public static boolean delete(Context context, String contentId) {
        String whereClause = "_content_id = ?";
        // True when at least one row with the id was removed, false when none existed.
        return DatabaseManager.getInstance(context).delete("contents", whereClause, new String[]{contentId}) != 0;
    }
}
