/*
 * Maps CommonSetting to and from rows of the common_settings table through the TableDao hooks.
 * toValues writes each field, fillFromCursor reads each one back, and addMissingColumns adds any
 * COLUMNS entry that a cursor lacks. COLUMNS also drives createTableSql, so one list defines both
 * a fresh schema and the upgrade path. The class itself is a lazily created singleton.
 */
package jp.co.dalvozo.mcbook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import jp.co.dalvozo.mcbook.setting.CommonSetting;

/**
 * Viewer settings shared by all books, held in a CommonSetting and stored through TableDao. The
 * shared row uses the content id "".
 */
public final class BookmarksTable extends TableDao<CommonSetting> {
	// Every column but _id and _content_id; added when an older table lacks one
	private static final DatabaseManager.ColumnDef[] COLUMNS = {
		new DatabaseManager.ColumnDef("_brightness", "INTEGER", "0"),
		new DatabaseManager.ColumnDef("_tap_area", "INTEGER", "0"),
		new DatabaseManager.ColumnDef("_orientation", "INTEGER", "0"),
		new DatabaseManager.ColumnDef("_orientation_locked", "INTEGER", "0"),
		new DatabaseManager.ColumnDef("_keep_screen_on", "INTEGER", "0"),
		new DatabaseManager.ColumnDef("_custom_text_color", "INTEGER", "0"),
		new DatabaseManager.ColumnDef("_custom_background_color", "INTEGER", "0"),
		new DatabaseManager.ColumnDef("_show_statusbar", "INTEGER", "0"),
		new DatabaseManager.ColumnDef("_show_gesture_guide", "INTEGER", "1"),
		new DatabaseManager.ColumnDef("_show_memo_icon", "INTEGER", "1"),
		new DatabaseManager.ColumnDef("_font_alert_enabled", "INTEGER", "1"),
		new DatabaseManager.ColumnDef("_marker_color", "INTEGER", null),
		new DatabaseManager.ColumnDef("_vertical_tap_area", "BLOB", null),
		new DatabaseManager.ColumnDef("_horizontal_tap_area", "BLOB", null)
	};
	private static BookmarksTable instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static BookmarksTable getInstance() {
		if (instance == null) {
			instance = new BookmarksTable();
		}
		return instance;
	}

	/**
	 * Brings an existing common_settings table up to date by adding, through
	 * DatabaseManager.ensureColumns, any COLUMNS entry it lacks.
	 */
	public static void createTable(Context context) {
		DatabaseManager.getInstance(context).ensureColumns("common_settings", COLUMNS);
	}

	public static String createTableSql() {
		// Built from COLUMNS, giving "...,_content_id TEXT,_brightness
		// INTEGER,...,_horizontal_tap_area BLOB);". The default values in COLUMNS are not written
		// into this statement.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS common_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT,_content_id TEXT");
		for (int i = 0; i < COLUMNS.length; i++) {
			sql.append(',').append(COLUMNS[i].name).append(' ').append(COLUMNS[i].type);
		}
		return sql.append(");").toString();
	}

	@Override
	protected final String getTableName() {
		return "common_settings";
	}

	@Override
	protected final ContentValues toValues(String contentId, CommonSetting setting) {
		ContentValues values = new ContentValues();
		values.put("_content_id", contentId);
		values.put("_brightness", setting.brightness);
		values.put("_tap_area", setting.tapArea);
		values.put("_orientation", setting.orientation);
		// Booleans are put as Java booleans, which are stored as 1 or 0. fillFromCursor reads them
		// back as int and treats only 1 as true.
		values.put("_orientation_locked", setting.orientationLocked);
		values.put("_keep_screen_on", setting.keepScreenOn);
		values.put("_custom_text_color", setting.customTextColor);
		values.put("_custom_background_color", setting.customBackgroundColor);
		values.put("_show_statusbar", setting.showStatusbar);
		values.put("_show_gesture_guide", setting.showGestureGuide);
		values.put("_show_memo_icon", setting.showMemoIcon);
		values.put("_font_alert_enabled", setting.fontAlertEnabled);
		values.put("_marker_color", setting.markerColor);
		// The tap tables are stored as blobs through CursorUtils.toByteArray and read back with
		// toIntArray, so these two conversions must stay paired.
		values.put("_vertical_tap_area", CursorUtils.toByteArray(setting.verticalTapArea));
		values.put("_horizontal_tap_area", CursorUtils.toByteArray(setting.horizontalTapArea));
		return values;
	}

	@Override
	protected final void fillFromCursor(Cursor cursor, CommonSetting setting) {
		setting.brightness = CursorUtils.getInt(cursor, "_brightness");
		setting.tapArea = CursorUtils.getInt(cursor, "_tap_area");
		setting.orientation = CursorUtils.getInt(cursor, "_orientation");
		// Only the value 1 reads as true; 0 or any other integer gives false.
		setting.orientationLocked = CursorUtils.getInt(cursor, "_orientation_locked") == 1;
		setting.keepScreenOn = CursorUtils.getInt(cursor, "_keep_screen_on") == 1;
		setting.customTextColor = CursorUtils.getInt(cursor, "_custom_text_color");
		setting.customBackgroundColor = CursorUtils.getInt(cursor, "_custom_background_color");
		setting.showStatusbar = CursorUtils.getInt(cursor, "_show_statusbar") == 1;
		setting.showGestureGuide = CursorUtils.getInt(cursor, "_show_gesture_guide") == 1;
		setting.showMemoIcon = CursorUtils.getInt(cursor, "_show_memo_icon") == 1;
		setting.fontAlertEnabled = CursorUtils.getInt(cursor, "_font_alert_enabled") == 1;
		// Read as a plain int, so the default ARGB colour 0xffffff00 round-trips through the
		// column as -256.
		setting.markerColor = CursorUtils.getInt(cursor, "_marker_color");
		// A missing or empty blob keeps the current table.
		int[] vertical = CursorUtils.toIntArray(CursorUtils.getBlob(cursor, "_vertical_tap_area"));
		// Keeping the current array lets CommonSetting's twelve-slot default survive a row whose
		// blob column is null.
		if (vertical != null && vertical.length > 0) {
			setting.verticalTapArea = vertical;
		}
		int[] horizontal = CursorUtils.toIntArray(CursorUtils.getBlob(cursor, "_horizontal_tap_area"));
		if (horizontal != null && horizontal.length > 0) {
			setting.horizontalTapArea = horizontal;
		}
	}

	@Override
	protected final boolean addMissingColumns(Context context, Cursor cursor) {
		boolean added = false;
		DatabaseManager db = DatabaseManager.getInstance(context);
		for (int i = 0; i < COLUMNS.length; i++) {
			// getColumnIndex returns -1 for an unknown name, which marks that column as absent.
			if (cursor.getColumnIndex(COLUMNS[i].name) < 0) {
				db.addColumn("common_settings", COLUMNS[i].name, COLUMNS[i].type, COLUMNS[i].defaultValue);
				added = true;
			}
		}
		return added;
	}
}
