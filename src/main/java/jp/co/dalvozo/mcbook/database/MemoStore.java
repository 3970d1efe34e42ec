/*
 * Stores per-book memos in the memos table through DatabaseManager. Rows are selected by content
 * id and sub-content id, and a single memo by its uuid as well. saveMemo upserts by trying an
 * update first and inserting when no row matched. Writes go through updateRepairingColumns, which
 * adds the _uuid and _version columns to older tables and retries when the first update throws.
 * loadMemos also gives a uuid to any row that lacks one and writes it back before returning.
 */
package jp.co.dalvozo.mcbook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import jp.co.dalvozo.mcbook.Constants;
import jp.co.dalvozo.mcbook.userdata.Memo;

public final class MemoStore
{
	public static final Uri URI = CursorUtils.buildProviderUri("memos");
	
	//==============================================================================
	// 不足している場合に追加する列の定義
	//==============================================================================
	
	private static final DatabaseManager.ColumnDef COLUMNS[] = 
	{ new DatabaseManager.ColumnDef("_uuid",		"TEXT",		null),
	  new DatabaseManager.ColumnDef("_version",	"INTEGER",	"0"),
	};
	
	/**
	 * Adds whichever COLUMNS entries the memos table lacks; tables built from getCreateTableSql
	 * already have both.
	 */
	public static void addMissingColumns(Context context)
	{
		DatabaseManager mgr = DatabaseManager.getInstance(context);
		
		mgr.ensureColumns("memos", COLUMNS);
	}
	//==============================================================================
	
	// 更新に失敗した場合は列を追加してから再試行する
	private static int updateRepairingColumns(Context context, String tableName, ContentValues values, String whereClause)
	{
		// Any exception from the first update is taken to mean missing columns: every entry in
		// COLUMNS is added and the update is retried once.
		DatabaseManager mgr = DatabaseManager.getInstance(context);
		
		try {
			return mgr.update(tableName, values, whereClause, null);
		} catch (Exception e)
		{	
		}
		
		for (int i = 0; i < COLUMNS.length; i++)
		{
			// Columns are added to memos whatever tableName is; every caller here passes memos.
			mgr.addColumn("memos", COLUMNS[i].name, COLUMNS[i].type, COLUMNS[i].defaultValue);
		}
		
		try
		{
			return mgr.update(tableName, values, whereClause, null);
		} catch (Exception e) {}
		
		// Returns -1 when the retry also fails, so callers can tell this apart from "no row
		// matched".
		return -1;
	}
	

	//==============================================================================
	
	public static String getCreateTableSql()
	{
		// Creates the table only when absent; the id autoincrements and dates are stored as
		// INTEGER.
		return "CREATE TABLE IF NOT EXISTS " + "memos" + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "_version INTEGER,"
				+ "_content_id TEXT,"
				+ "_sub_content_id TEXT,"
				+ "_start_position INTEGER,"
				+ "_end_position INTEGER,"
				+ "_text TEXT,"
				+ "_label TEXT,"
				+ "_comment TEXT,"
				+ "_update_date INTEGER,"
				+ "_registration_date INTEGER,"
				+ "_uuid TEXT"
				+ ");";
	}
	
	
	public static ArrayList<Memo> loadMemos(Context context, String contentId, String subContentId)
	{
		// Both ids go through quote, so they are escaped and wrapped as SQL string literals.
		String selection = String.format(Constants.japaneseLocale, "%s = %s AND %s = %s",
				 	"_content_id", quote(contentId), "_sub_content_id", quote(subContentId));
		
		DatabaseManager mgr = DatabaseManager.getInstance(context);
		
		Cursor c = mgr.query("memos", selection, "_registration_date");
		
		// Returns null, not an empty list, both when the query fails and when no memo matches.
		if (c == null) {
			return null;
		} else if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		c.moveToFirst();
		
		ArrayList<Memo> memos = new ArrayList<Memo>(); 
		Memo memo;
		
		while (!c.isAfterLast())
		{
			memo = new Memo();
			// Missing columns read as -1 or null through CursorUtils, so a table without _uuid
			// yields null uuids that the loop below fills.
			memo.version = CursorUtils.getInt(c, "_version");
			memo.startPosition = CursorUtils.getInt(c, "_start_position");
			memo.endPosition = CursorUtils.getInt(c, "_end_position");
			memo.text = CursorUtils.getString(c, "_text");
			memo.label = CursorUtils.getString(c, "_label");
			memo.comment = CursorUtils.getString(c, "_comment");
			memo.updateDate = CursorUtils.getLong(c, "_update_date");
			memo.registrationDate = CursorUtils.getLong(c, "_registration_date");
			memo.uuid = CursorUtils.getString(c, "_uuid");
			
			memos.add(memo);
			
			c.moveToNext();
		}
		
		c.close();
		
		int count = memos.size();
		
		for (int i = 0; i < count; i++)
		{
			// A row without a uuid gets a random one and a fresh updateDate; with no uuid to
			// match, the row is found by the ids plus registration date. The result is ignored, so
			// the returned memo keeps its new uuid even if the write failed.
			if (memos.get(i).uuid == null)
			{
				// uuid 未設定時の設定処理を実行
				Memo tempMemo = memos.get(i);
				tempMemo.updateDate = new Date().getTime();
				tempMemo.uuid = UUID.randomUUID().toString();
				ContentValues values = toContentValues(contentId, subContentId, tempMemo);
				String whereClause = String.format(Constants.japaneseLocale, "%s = %s AND %s = %s AND %s = %d",
						"_content_id", quote(contentId),
						"_sub_content_id", quote(subContentId),
						"_registration_date", tempMemo.registrationDate);
				updateRepairingColumns(context, "memos", values, whereClause);
			}
		}
		
		return memos;
	}
	
	private static ContentValues toContentValues(String contentId, String subContentId, Memo memo)
	{
		ContentValues values = new ContentValues();
		values.put("_version", memo.version);
		values.put("_content_id", contentId);
		values.put("_sub_content_id", subContentId);
		values.put("_start_position", memo.startPosition);
		values.put("_end_position", memo.endPosition);
		values.put("_text", memo.text);
		values.put("_label", memo.label);
		values.put("_comment", memo.comment);
		values.put("_update_date", memo.updateDate);
		values.put("_registration_date", memo.registrationDate);
		values.put("_uuid", memo.uuid);
		
		return values;
	}
	
	/**
	 * Stamps updateDate on the passed memo and updates the row with the same uuid; Math.max folds
	 * the -1 failure into 0, so both failure and no match return false.
	 */
	public static boolean updateMemo(Context context, String contentId, String subContentId, Memo memo)
	{
		long date = new Date().getTime();
		memo.updateDate = date;
		ContentValues values = toContentValues(contentId, subContentId, memo);
		String selection = buildUuidWhere(contentId, subContentId, memo);
		int result = Math.max(0, updateRepairingColumns(context, "memos", values, selection));
		
		return (result != 0);
	}
	
	/**
	 * Upsert: updates the row with this uuid and inserts only when no row matched. updateDate is
	 * refreshed only when the flag is true. Returns false when the repaired update still fails or
	 * the insert returns -1.
	 */
	public static boolean saveMemo(Context context, String contentId, String subContentId, Memo memo, boolean updateDate)
	{
		long date = new Date().getTime();
		if(updateDate)
		{
			memo.updateDate = date;
		}
		ContentValues values = toContentValues(contentId, subContentId, memo);
		String selection = buildUuidWhere(contentId, subContentId, memo);
		
		DatabaseManager mgr = DatabaseManager.getInstance(context);
		int result = updateRepairingColumns(context, "memos", values, selection);
		
		if (result < 0)
		{
			return false;
		}
		
		if (result == 0)
		{
			long rowId = mgr.insert("memos", values);
			
			if (rowId == -1)
			{
				return false;
			}
		}
		
		return true;
	}
	
	private static String buildUuidWhere(String contentId, String subContentId, Memo memo)
	{
		String selection = String.format(Constants.japaneseLocale, "%s = %s AND %s = %s AND %s = %s",
				"_content_id", quote(contentId),
				"_sub_content_id", quote(subContentId),
				"_uuid", quote(memo.uuid));
		
		return selection;
	}
	
	private static String quote(String value)
	{
		// String.valueOf turns null into the text null before quoting; sqlEscapeString doubles
		// embedded single quotes and wraps the value, so O'Neil becomes 'O''Neil'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Deletes every memo of the content across all sub-contents and returns the number of rows
	 * removed.
	 */
	public static int deleteByContentId(Context context, String contentId)
	{
		String selection = String.format(Constants.japaneseLocale, "%s = %s",
				"_content_id", quote(contentId));
		
		return DatabaseManager.getInstance(context).delete("memos", selection, null);
	}
	
	/**
	 * True when at least one row with this uuid was deleted.
	 */
	public static boolean deleteMemo(Context context, String contentId, String subContentId, Memo memo)
	{
		String selection = buildUuidWhere(contentId, subContentId, memo);
		
		int result = DatabaseManager.getInstance(context).delete("memos", selection, null);
		
		return (result != 0);
	}
}
