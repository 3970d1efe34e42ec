/*
 * Parses gaiji.tbl into a single map in which each entry can be found by its in-archive name and
 * by its original name.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.HashMap;

/**
 * gaiji.tbl(MCC内のファイル名, 元のファイル名)の情報を保持するクラス.
 */
public final class GaijiTable {

	public static final class GaijiEntry {
		/** MCC内のファイル名(Gaiji/ からの相対パス) */
		public String	fileName			= null;
		/** 元のファイル名 */
		public String	originalFileName	= null;

		@Override
		public final String toString() {
			return "[fileName=" + fileName + ", originalFileName=" + originalFileName + "]";
		}
	}

	//「ファイル名(MCC内・元の名前)からGaijiEntry」にアクセスするためのマップ
	public HashMap<String, GaijiEntry> entries = new HashMap<String, GaijiEntry>();

	public GaijiTable(final String tableText) {
		for (String[] columns : TableUtils.splitRows(tableText)) {
			GaijiEntry entry = new GaijiEntry();
			entry.fileName = TableUtils.column(columns, 0);
			entry.originalFileName = TableUtils.column(columns, 1);
			// Both kinds of key share one map, so later rows overwrite earlier ones, even when an
			// original name equals another row's in-archive name.
			entries.put(entry.fileName, entry);
			// A row without an original name is reachable only through its in-archive name.
			if (entry.originalFileName != null) {
				entries.put(entry.originalFileName, entry);
			}
		}
	}

	@Override
	public final String toString() {
		return "[mEntries=" + entries + "]";
	}
}
