/*
 * Parses note table text into entries in row order and also stores each one in itemMap under its
 * label. findEntry treats each entry as a half-open range: from position up to, but not including,
 * the value held in length. It scans the entries in row order.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * note.tbl(ラベル名, 開始テキストポインタ, 終了テキストポインタ, タイトル, リスト表示)の情報を保持するクラス.
 */
public final class NoteTable {

	public static final class NoteEntry {
		/** 行番号 */
		public int		index		= 0;
		public String	label		= null;
		/** 開始テキストポインタ */
		public int		position	= 0;
		/** 終了テキストポインタ */
		public int		length		= 0;
		public String	title		= null;
		public int		listDisplay	= 0;

		@Override
		public final String toString() {
			return "[label=" + label + ", position=" + position + ", length=" + length + ", title=" + title + "]";
		}
	}

	public NoteEntry[] entries = null;

	//「ラベル名からNoteEntry」にアクセスするためのマップ
	public HashMap<String, NoteEntry> itemMap = new HashMap<String, NoteEntry>();

	public NoteTable(final String tableText) {
		final ArrayList<NoteEntry> list = new ArrayList<NoteEntry>();
		for (String[] columns : TableUtils.splitRows(tableText)) {
			NoteEntry entry = new NoteEntry();
			// The zero-based row order is read before add, so the first row gets 0.
			entry.index = list.size();
			entry.label = TableUtils.column(columns, 0);
			entry.position = TableUtils.parseTextNo(TableUtils.column(columns, 1));
			entry.length = TableUtils.parseTextNo(TableUtils.column(columns, 2));
			entry.title = TableUtils.column(columns, 3);
			entry.listDisplay = TableUtils.parseIntOr(TableUtils.column(columns, 4), 0);
			list.add(entry);
			// With duplicate labels, itemMap keeps only the last row while entries keeps every
			// row. A null label is stored as a key too, since HashMap accepts null.
			itemMap.put(entry.label, entry);
		}
		entries = list.toArray(new NoteEntry[list.size()]);
	}

	/**
	 * position を含む注釈. 無い場合は null.
	 */
	public NoteEntry findEntry(final int position) {
		for (NoteEntry entry : entries) {
			// length is compared as an end pointer, not as a span. For position 100 and length
			// 140, positions 100 through 139 match and 140 does not. When notes overlap, the first
			// row wins.
			if (entry.position <= position && position < entry.length) {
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
