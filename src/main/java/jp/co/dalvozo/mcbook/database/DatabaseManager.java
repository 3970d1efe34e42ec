/*
 * Owns the app's single SQLite database, opened through a SQLiteOpenHelper at schema version 3,
 * and hands out one shared manager. Its write calls go to a writable handle and its queries to a
 * readable one. The first getInstance opens both handles and then runs the column checks that add
 * what older schemas lack. reset closes the handles, so the next getInstance repeats all of that.
 */
package jp.co.dalvozo.mcbook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public final class DatabaseManager {
    private static DatabaseManager instance;
    private SQLiteDatabase writableDb = null;
    SQLiteDatabase readableDb = null;

    /**
     * One column that may need adding with ALTER TABLE; a null defaultValue adds the column with
     * no DEFAULT clause.
     */
    static final class ColumnDef {
        public final String name;
        public final String type;
        public final String defaultValue;

        public ColumnDef(String name, String type, String defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * instance is assigned before the handles open and the column checks run, because
     * ContentSettingsTable.createTable and MarkersTable.createTable call getInstance again. The
     * lock is reentrant and instance is already set, so those nested calls get this manager with
     * its handles open.
     */
    static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager();
            OpenHelper openHelper = new OpenHelper(context, "mor_mcbook");
            if (instance.writableDb == null) {
                instance.writableDb = openHelper.getWritableDatabase();
            }
            if (instance.readableDb == null) {
                instance.readableDb = openHelper.getReadableDatabase();
            }
            // Runs only after both handles exist, since ensureColumns queries readableDb and
            // addColumn writes through writableDb.
            ContentSettingsTable.createTable(context);
            BookmarksTable.createTable(context);
            BookmarkStorage.createTable(context);
            MarkersTable.createTable(context);
            MemoStore.addMissingColumns(context);
        }
        return instance;
    }

    /**
     * Closes the handles and drops the reference, so the next getInstance opens the database and
     * repeats the column checks.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance.finalize();
        }
        instance = null;
    }

    final int update(String table, ContentValues values, String where, String[] args) {
        return this.writableDb.update(table, values, where, args);
    }

    final int delete(String table, String where, String[] args) {
        return this.writableDb.delete(table, where, args);
    }

    final long insert(String table, ContentValues values) {
        return this.writableDb.insert(table, null, values);
    }

    final Cursor query(String table, String selection, String sortOrder) {
        return this.readableDb.query(table, null, selection, null, null, null, sortOrder);
    }

    /**
     * Example: ("markers", "_version", "INTEGER", "0") runs ALTER TABLE markers ADD COLUMN
     * _version INTEGER DEFAULT "0". Any exception, such as one for a column that already exists,
     * is discarded, so callers learn nothing of the outcome.
     */
    final void addColumn(String table, String column, String type, String defaultValue) {
        try {
            this.writableDb.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + (defaultValue != null ? " DEFAULT \"" + defaultValue + "\"" : ""));
        } catch (Exception e) {
        }
    }

    // Adds every given column that the table does not have yet
    final void ensureColumns(String tableName, ColumnDef[] columns) {
        Cursor cursor = this.readableDb.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            int nameIdx = cursor.getColumnIndexOrThrow("name");
            boolean[] found = new boolean[columns.length];
            while (cursor.moveToNext()) {
                String col = cursor.getString(nameIdx);
                for (int i = 0; i < columns.length; i++) {
                    if (TextUtils.equals(col, columns[i].name)) {
                        found[i] = true;
                    }
                }
            }
            // Only definitions not marked by the scan are added, so an up-to-date table runs no
            // ALTER TABLE.
            for (int i2 = 0; i2 < columns.length; i2++) {
                if (!found[i2]) {
                    addColumn(tableName, columns[i2].name, columns[i2].type, columns[i2].defaultValue);
                }
            }
        } catch (Exception e) {
        } finally {
            cursor.close();
        }
    }

    @Override
    protected final void finalize() {
        if (this.writableDb != null && this.writableDb.isOpen()) {
            this.writableDb.close();
        }
        if (this.readableDb != null && this.readableDb.isOpen()) {
            this.readableDb.close();
        }
    }

    static final class OpenHelper extends SQLiteOpenHelper {
        private final boolean initialized = true;

        public OpenHelper(Context context, String name) {
            super(context, name, null, 3);
        }

        private static void createAllTables(SQLiteDatabase db) {
            db.execSQL(ContentsTable.createTableSql());
            db.execSQL(BookmarksTable.createTableSql());
            db.execSQL(ContentSettingsTable.createTableSql());
            db.execSQL(BookmarkStorage.createTableSql());
            db.execSQL(MarkersTable.createTableSql());
            db.execSQL(MemoStore.getCreateTableSql());
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            createAllTables(db);
        }

        /**
         * Versions below 3 run createAllTables again. The contents, content_settings and markers
         * statements use IF NOT EXISTS, so those tables and their rows are kept, and columns they
         * lack are left to the checks in getInstance.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 3) {
                createAllTables(db);
            }
        }
    }
}
