/*
 * Parses link_m or link_h table text into entries in row order. Two linear lookups work over them:
 * find matches an exact label and findEntry matches by position. Both scan the whole entries array
 * on every call.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * link_m.tbl(目次) / link_h.tbl(本文中のアンカー)(ラベル名, 組版テキストのバイト数, タイトル)の情報を保持するクラス.
 * 位置はテキスト番号(バイト数 / 2)で保持する.
 */
public final class LinkTable {

	public static final class TocEntry {
		public String	label		= null;
		public int		position	= 0;
		public String	title		= null;

		@Override
		public final String toString() {
			return "[label=" + label + ", position=" + position + ", title=" + title + "]";
		}
	}

	public TocEntry[] entries = null;

	public LinkTable(final String tableText) {
		final ArrayList<TocEntry> list = new ArrayList<TocEntry>();
		for (String[] columns : TableUtils.splitRows(tableText)) {
			TocEntry entry = new TocEntry();
			entry.label = TableUtils.column(columns, 0);
			entry.position = TableUtils.parseTextNo(TableUtils.column(columns, 1));
			entry.title = TableUtils.column(columns, 2);
			list.add(entry);
		}
		entries = list.toArray(new TocEntry[list.size()]);
	}

	/**
	 * ラベル名が一致する項目. 無い場合は null.
	 */
	public TocEntry find(final String label) {
		// When labels repeat, the first match in row order wins. A null argument never matches,
		// because equals is called on the entry's own label.
		for (TocEntry entry : entries) {
			if (entry.label != null && entry.label.equals(label)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * position 以前で最後の項目. 無い場合は null.
	 */
	public TocEntry findEntry(final int position) {
		TocEntry found = null;
		for (TocEntry entry : entries) {
			// Because of the >=, the later row wins among entries at the same position. For
			// example, with positions 0, 50, 50 and 120 and an argument of 100, the third row is
			// returned. The rows need not be sorted. A position below every entry gives null.
			if (entry.position <= position && (found == null || entry.position >= found.position)) {
				found = entry;
			}
		}
		return found;
	}

	@Override
	public final String toString() {
		return "[mEntries=" + Arrays.toString(entries) + "]";
	}
}
