/*
 * Stores text markers (start and end positions, a color, text and dates) in the markers table,
 * each identified by content id, sub-content id and uuid. Updates go through updateRow, which adds
 * the newer _uuid and _version columns and retries once if the first update throws. insertOrUpdate
 * inserts only when the update matched no row. getMarkers reads the markers of one content and
 * sub-content pair in registration order. It gives any marker without a uuid a new random one and
 * saves it, so later updates and deletes by uuid can find the row.
 */
package jp.co.dalvozo.mcbook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import jp.co.dalvozo.mcbook.Constants;
import jp.co.dalvozo.mcbook.userdata.Marker;

public final class MarkersTable {
    public static final Uri URI = CursorUtils.buildProviderUri("markers");
    // Columns added after the first schema version
    private static final DatabaseManager.ColumnDef[] COLUMNS = {
        new DatabaseManager.ColumnDef("_uuid", "TEXT", null),
        new DatabaseManager.ColumnDef("_version", "INTEGER", "0")
    };

    /**
     * Returns the number of rows removed, across every sub-content id of the content.
     */
    public static int deleteByContentId(Context context, String contentId) {
        String whereClause = "_content_id = ?";
        DatabaseManager db = DatabaseManager.getInstance(context);
        return db.delete("markers", whereClause, new String[]{contentId});
    }

    private static int updateRow(Context context, String table, ContentValues values, String whereClause) {
        return updateRow(context, table, values, whereClause, null);
    }

    /**
     * On an exception, the newer columns are added and the update is retried once. The result is -1
     * when the retry also fails.
     */
    private static int updateRow(Context context, String table, ContentValues values, String whereClause, String[] whereArgs) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        try {
            // Returns the matched row count; an exception here, for example from a column the
            // table lacks, leads to the repair path.
            return db.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            return repairColumnsAndRetry(db, table, values, whereClause, whereArgs);
        }
    }

    // Adds the newer columns, then retries the update once
    private static int repairColumnsAndRetry(DatabaseManager db, String table, ContentValues values, String whereClause) {
        return repairColumnsAndRetry(db, table, values, whereClause, null);
    }

    /**
     * The columns are added to markers whatever table is named. addColumn discards the failure for
     * a column that already exists, so repeating this changes nothing for an up-to-date table. -1
     * lets callers tell a failed write from an update that matched 0 rows.
     */
    private static int repairColumnsAndRetry(DatabaseManager db, String table, ContentValues values, String whereClause, String[] whereArgs) {
        for (int i = 0; i < COLUMNS.length; i++) {
            db.addColumn("markers", COLUMNS[i].name, COLUMNS[i].type, COLUMNS[i].defaultValue);
        }
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Puts every stored column except _id, so an update rewrites the whole row, including writing
     * NULL for a null uuid.
     */
    private static ContentValues toValues(String contentId, String subContentId, Marker marker) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_version", Integer.valueOf(marker.version));
        contentValues.put("_content_id", contentId);
        contentValues.put("_sub_content_id", subContentId);
        contentValues.put("_start_position", Integer.valueOf(marker.startPosition));
        contentValues.put("_end_position", Integer.valueOf(marker.endPosition));
        contentValues.put("_color", Integer.valueOf(marker.color));
        contentValues.put("_text", marker.text);
        contentValues.put("_update_date", Long.valueOf(marker.updateDate));
        contentValues.put("_registration_date", Long.valueOf(marker.registrationDate));
        contentValues.put("_uuid", marker.uuid);
        return contentValues;
    }

    public static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS markers (_id INTEGER PRIMARY KEY AUTOINCREMENT,_version INTEGER,_content_id TEXT,_sub_content_id TEXT,_start_position INTEGER,_end_position INTEGER,_color INTEGER,_text TEXT,_update_date INTEGER,_registration_date INTEGER,_uuid TEXT);";
    }

    public static ArrayList<Marker> getMarkers(Context context, String contentId, String subContentId) {
        String whereClause = "_content_id = ? AND _sub_content_id = ?";
        DatabaseManager db = DatabaseManager.getInstance(context);
        // String.valueOf turns a null id into the text "null", which matches only rows holding
        // that text; rows come back by ascending _registration_date.
        Cursor cursor = db.readableDb.query("markers", null, whereClause, new String[]{String.valueOf(contentId), String.valueOf(subContentId)}, null, null, "_registration_date");
        // Returns null rather than an empty list when nothing matches.
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        ArrayList<Marker> markers = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            Marker marker = new Marker();
            marker.version = CursorUtils.getInt(cursor, "_version");
            marker.startPosition = CursorUtils.getInt(cursor, "_start_position");
            marker.endPosition = CursorUtils.getInt(cursor, "_end_position");
            marker.color = CursorUtils.getInt(cursor, "_color");
            marker.text = CursorUtils.getString(cursor, "_text");
            marker.updateDate = CursorUtils.getLong(cursor, "_update_date");
            marker.registrationDate = CursorUtils.getLong(cursor, "_registration_date");
            marker.uuid = CursorUtils.getString(cursor, "_uuid");
            markers.add(marker);
            cursor.moveToNext();
        }
        cursor.close();
        // Markers stored before UUIDs existed get one assigned and saved
        int count = markers.size();
        // Rows without a uuid are found by registration date, formatted into the clause with a
        // fixed locale. Example: a marker registered at 1000 is updated where _content_id = ? AND
        // _sub_content_id = ? AND _registration_date = 1000, receiving its new uuid and update
        // date. The update result is not checked, so the new uuid is returned even if the write
        // failed.
        for (int i = 0; i < count; i++) {
            if (markers.get(i).uuid == null) {
                Marker marker2 = markers.get(i);
                marker2.updateDate = new Date().getTime();
                marker2.uuid = UUID.randomUUID().toString();
                updateRow(context, "markers", toValues(contentId, subContentId, marker2), String.format(Constants.japaneseLocale, "%s = ? AND %s = ? AND %s = %d", "_content_id", "_sub_content_id", "_registration_date", Long.valueOf(marker2.registrationDate)), new String[]{String.valueOf(contentId), String.valueOf(subContentId)});
            }
        }
        return markers;
    }

    public static void createTable(Context context) {
        DatabaseManager.getInstance(context).ensureColumns("markers", COLUMNS);
    }

    /**
     * Sets updateDate to now first and returns true only when a row with the marker's uuid
     * changed; a failed retry (-1) and no matching row (0) both return false and nothing is
     * inserted.
     */
    public static boolean update(Context context, String contentId, String subContentId, Marker marker) {
        marker.updateDate = new Date().getTime();
        int updated = updateRow(context, "markers", toValues(contentId, subContentId, marker), buildWhereClause(contentId, subContentId, marker), buildWhereArgs(contentId, subContentId, marker));
        return updated > 0;
    }

    /**
     * When updateTimestamp is false, the marker's own updateDate is written unchanged. Inserts
     * when no row with the uuid matched, and returns false when the update or that insert fails.
     */
    public static boolean insertOrUpdate(Context context, String contentId, String subContentId, Marker marker, boolean updateTimestamp) {
        String whereClause = buildWhereClause(contentId, subContentId, marker);
        long time = new Date().getTime();
        if (updateTimestamp) {
            marker.updateDate = time;
        }
        ContentValues contentValues = toValues(contentId, subContentId, marker);
        DatabaseManager db = DatabaseManager.getInstance(context);
        int updated = updateRow(context, "markers", contentValues, whereClause, buildWhereArgs(contentId, subContentId, marker));
        // updated is -1 when the retried update also failed; that keeps saved false and skips the
        // insert, so only 0 leads to an insert.
        boolean saved = updated > 0;
        if (updated == 0) {
            saved = db.insert("markers", contentValues) != -1L;
        }
        return saved;
    }

    /**
     * The parameters are unused; the clause is fixed and its three placeholders are filled by
     * buildWhereArgs in the same order.
     */
    private static String buildWhereClause(String contentId, String subContentId, Marker marker) {
        return "_content_id = ? AND _sub_content_id = ? AND _uuid = ?";
    }

    /**
     * A null uuid becomes the text "null", which never equals a NULL _uuid, so such a marker
     * matches no row and insertOrUpdate inserts it.
     */
    private static String[] buildWhereArgs(String contentId, String subContentId, Marker marker) {
        return new String[]{String.valueOf(contentId), String.valueOf(subContentId), String.valueOf(marker.uuid)};
    }

    public static boolean delete(Context context, String contentId, String subContentId, Marker marker) {
        String whereClause = buildWhereClause(contentId, subContentId, marker);
        DatabaseManager db = DatabaseManager.getInstance(context);
        return db.delete("markers", whereClause, buildWhereArgs(contentId, subContentId, marker)) != 0;
    }
}
