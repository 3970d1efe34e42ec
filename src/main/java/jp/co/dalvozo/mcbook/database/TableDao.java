/*
 * Gives subclasses shared save, load and delete logic keyed by _content_id. Each subclass supplies
 * the table name, the mapping between its data object and a row, and a hook that adds columns the
 * table lacks. Column repair runs before every load and after an update that throws during save,
 * so older databases gain newer columns when first used.
 */
package jp.co.dalvozo.mcbook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public abstract class TableDao<T> {
    protected abstract boolean addMissingColumns(Context context, Cursor cursor);

    protected abstract void fillFromCursor(Cursor cursor, T t);

    protected abstract String getTableName();

    protected abstract ContentValues toValues(String contentId, T t);

    // Returns true when columns missing from the table were added
    private boolean migrateColumns(Context context, String contentId) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        String whereClause = "_content_id = ?";
        // Only the result's column names are needed, and they describe the table even when no row
        // matches, so the moveToFirst result is ignored.
        Cursor cursor = db.readableDb.query(getTableName(), null, whereClause, new String[]{contentId}, null, null, null);
        if (cursor == null) {
            return false;
        }
        cursor.moveToFirst();
        boolean added = addMissingColumns(context, cursor);
        cursor.close();
        return added;
    }

    /**
     * If the update throws, for example because the values name a column the table lacks, the
     * columns are repaired and the update retried once. Only an update that matched 0 rows leads
     * to an insert.
     */
    public final void save(Context context, String contentId, T data) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        ContentValues values = toValues(contentId, data);
        String whereClause = "_content_id = ?";
        String[] whereArgs = new String[]{contentId};
        // Starts at -1 so the insert is skipped when both attempts fail or the repair added
        // nothing; only an update that matched 0 rows inserts.
        int updated = -1;
        try {
            updated = db.update(getTableName(), values, whereClause, whereArgs);
        } catch (Exception e) {
            if (migrateColumns(context, contentId)) {
                try {
                    updated = db.update(getTableName(), values, whereClause, whereArgs);
                } catch (Exception e2) {
                }
            }
        }
        if (updated == 0) {
            db.insert(getTableName(), values);
        }
    }

    public final boolean delete(Context context, String contentId) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        String whereClause = "_content_id = ?";
        return db.delete(getTableName(), whereClause, new String[]{contentId}) > 0;
    }

    /**
     * Returns false and leaves data unchanged when no row has the id; otherwise fills data from
     * the first matching row, after columns are repaired so fillFromCursor can read the newer
     * ones.
     */
    public final boolean load(Context context, String contentId, T data) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        migrateColumns(context, contentId);
        String selection = "_content_id = ?";
        Cursor cursor = null;
        try {
            cursor = db.readableDb.query(getTableName(), null, selection, new String[]{contentId}, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return false;
            }
            cursor.moveToFirst();
            fillFromCursor(cursor, data);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }
}
