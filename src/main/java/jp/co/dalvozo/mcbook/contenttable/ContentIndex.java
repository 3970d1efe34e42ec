/*
 * Parses hashira.tbl rows into running-head entries, each with a name and a half-open text range,
 * and finds the entry that covers a given position.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * hashira.tbl(柱名, 開始テキストポインタ, 終了テキストポインタ)の情報を保持するクラス.
 */
public final class ContentIndex {

	public static final class Entry {
		public String	name	= null;
		public int		start	= 0;
		public int		end		= 0;

		@Override
		public final String toString() {
			return "[name=" + name + ", start=" + start + ", end=" + end + "]";
		}
	}

	public Entry[] entries = null;

	public ContentIndex(final String tableText) {
		final ArrayList<Entry> list = new ArrayList<Entry>();
		for (String[] columns : TableUtils.splitRows(tableText)) {
			Entry entry = new Entry();
			entry.name = TableUtils.column(columns, 0);
			// Both positions are converted with TableUtils.parseTextNo before being stored.
			entry.start = TableUtils.parseTextNo(TableUtils.column(columns, 1));
			entry.end = TableUtils.parseTextNo(TableUtils.column(columns, 2));
			list.add(entry);
		}
		entries = list.toArray(new Entry[list.size()]);
	}

	/**
	 * position を含む柱. 無い場合は null.
	 */
	public Entry find(final int position) {
		for (Entry entry : entries) {
			// Start is inclusive and end exclusive, so an entry from 100 to 200 covers 199 but not
			// 200; when entries overlap, the earliest row wins.
			if (entry.start <= position && position < entry.end) {
				return entry;
			}
		}
		return null;
	}

	@Override
	public final String toString() {
		return "[mEntries=" + Arrays.toString(entries) + "]";
	}
}
