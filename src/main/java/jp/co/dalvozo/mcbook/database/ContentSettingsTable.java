/*
 * Maps a per-content reading settings object to and from one row of the content_settings table,
 * keyed by the content id. TableDao drives save, load and delete, and this class supplies the
 * table name and three hooks: toValues writes the row and fillFromCursor reads it back under the
 * same column names. Databases made by older schemas can lack four columns. COLUMNS lists them,
 * and both createTable (run when the database manager first opens) and addMissingColumns (run by
 * TableDao before each load and after an update that throws) add whichever are absent.
 */
package jp.co.dalvozo.mcbook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.co.dalvozo.mcbook.data.MemoSource;

public final class ContentSettingsTable extends TableDao<MemoSource> {
    public static final Uri URI = CursorUtils.buildProviderUri("content_settings");
    // Columns added after the first schema version; created on demand when missing
    private static final DatabaseManager.ColumnDef[] COLUMNS = {
        new DatabaseManager.ColumnDef("_roman_font", "INTEGER", "0"),
        new DatabaseManager.ColumnDef("_disable_mihiraki", "INTEGER", "0"),
        new DatabaseManager.ColumnDef("_audiobook_speaker", "INTEGER", "-1"),
        new DatabaseManager.ColumnDef("_audiobook_speed", "INTEGER", "0")
    };
    /**
     * Created lazily by getInstance; the class has no instance fields, so every caller shares one
     * stateless mapper.
     */
    private static ContentSettingsTable instance = null;

    public static ContentSettingsTable getInstance() {
        if (instance == null) {
            instance = new ContentSettingsTable();
        }
        return instance;
    }

    public static void createTable(Context context) {
        DatabaseManager.getInstance(context).ensureColumns("content_settings", COLUMNS);
    }

    /**
     * A table created from this statement already has all four COLUMNS entries, so the later
     * column checks add nothing to it.
     */
    public static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS content_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT,_content_id TEXT,_font_size INTEGER,_line_feed INTEGER,_char_feed INTEGER,_kanji_font INTEGER,_kana_font INTEGER,_roman_font INTEGER,_text_color INTEGER,_direction INTEGER,_ruby INTEGER,_column INTEGER,_disable_mihiraki INTEGER,_background INTEGER,_negative_color INTEGER,_page_effect INTEGER,_search_engine INTEGER,_audiobook_speaker INTEGER,_audiobook_speed INTEGER);";
    }

    @Override
    protected final String getTableName() {
        return "content_settings";
    }

    @Override
    public final ContentValues toValues(String contentId, MemoSource memoSource) {
        ContentValues contentValues = new ContentValues();
        // _content_id is the key TableDao matches in save, load and delete, so it must be the same
        // id passed there.
        contentValues.put("_content_id", contentId);
        contentValues.put("_font_size", Integer.valueOf(memoSource.fontSize));
        contentValues.put("_line_feed", Integer.valueOf(memoSource.lineFeed));
        contentValues.put("_char_feed", Integer.valueOf(memoSource.charFeed));
        contentValues.put("_kanji_font", Integer.valueOf(memoSource.kanjiFont));
        contentValues.put("_kana_font", Integer.valueOf(memoSource.kanaFont));
        contentValues.put("_roman_font", Integer.valueOf(memoSource.romanFont));
        contentValues.put("_text_color", Integer.valueOf(memoSource.textColor));
        contentValues.put("_direction", Integer.valueOf(memoSource.direction));
        contentValues.put("_ruby", Integer.valueOf(memoSource.ruby));
        contentValues.put("_column", Integer.valueOf(memoSource.column));
        contentValues.put("_disable_mihiraki", Integer.valueOf(memoSource.disableMihiraki));
        contentValues.put("_background", Integer.valueOf(memoSource.background));
        // The boolean is bound as 1 or 0, which is why fillFromCursor treats only 1 as true.
        contentValues.put("_negative_color", Boolean.valueOf(memoSource.negativeColor));
        contentValues.put("_page_effect", Integer.valueOf(memoSource.pageEffect));
        contentValues.put("_search_engine", Integer.valueOf(memoSource.searchEngine));
        contentValues.put("_audiobook_speaker", Integer.valueOf(memoSource.audiobookSpeaker));
        contentValues.put("_audiobook_speed", Integer.valueOf(memoSource.audiobookSpeed));
        return contentValues;
    }

    @Override
    protected final void fillFromCursor(Cursor cursor, MemoSource memoSource) {
        memoSource.fontSize = CursorUtils.getInt(cursor, "_font_size");
        memoSource.lineFeed = CursorUtils.getInt(cursor, "_line_feed");
        memoSource.charFeed = CursorUtils.getInt(cursor, "_char_feed");
        memoSource.kanjiFont = CursorUtils.getInt(cursor, "_kanji_font");
        memoSource.kanaFont = CursorUtils.getInt(cursor, "_kana_font");
        // This column and _disable_mihiraki, _audiobook_speaker and _audiobook_speed can be absent
        // on old databases; TableDao.load adds them before this method runs.
        memoSource.romanFont = CursorUtils.getInt(cursor, "_roman_font");
        memoSource.textColor = CursorUtils.getInt(cursor, "_text_color");
        memoSource.direction = CursorUtils.getInt(cursor, "_direction");
        memoSource.ruby = CursorUtils.getInt(cursor, "_ruby");
        memoSource.column = CursorUtils.getInt(cursor, "_column");
        memoSource.disableMihiraki = CursorUtils.getInt(cursor, "_disable_mihiraki");
        memoSource.background = CursorUtils.getInt(cursor, "_background");
        memoSource.negativeColor = CursorUtils.getInt(cursor, "_negative_color") == 1;
        memoSource.pageEffect = CursorUtils.getInt(cursor, "_page_effect");
        memoSource.searchEngine = CursorUtils.getInt(cursor, "_search_engine");
        memoSource.audiobookSpeaker = CursorUtils.getInt(cursor, "_audiobook_speaker");
        memoSource.audiobookSpeed = CursorUtils.getInt(cursor, "_audiobook_speed");
    }

    @Override
    protected final boolean addMissingColumns(Context context, Cursor cursor) {
        boolean added = false;
        DatabaseManager db = DatabaseManager.getInstance(context);
        for (int i = 0; i < COLUMNS.length; i++) {
            if (cursor.getColumnIndex(COLUMNS[i].name) < 0) {
                db.addColumn("content_settings", COLUMNS[i].name, COLUMNS[i].type, COLUMNS[i].defaultValue);
                added = true;
            }
        }
        return added;
    }
}
