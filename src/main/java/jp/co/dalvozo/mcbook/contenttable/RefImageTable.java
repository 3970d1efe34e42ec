/*
 * Parses refImage table text into entries in row order. The first column goes through
 * TableUtils.parseTextNo; by the class note, a byte count of 200 becomes text number 100. The
 * other three columns are kept as the raw strings.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * refImage.tbl(組版テキストのバイト数, ファイル名, タイトル, キャプション)の情報を保持するクラス.
 * pageIndex はテキスト番号(バイト数 / 2).
 */
public final class RefImageTable {

	public static final class RefImageEntry {
		/**
		 * Converted with parseTextNo in the same way as LinkTable positions, so the two can be
		 * compared directly.
		 */
		public int		pageIndex	= 0;
		public String	imageName	= null;
		/** タイトル */
		public String	name		= null;
		/** キャプション */
		public String	path		= null;

		@Override
		public final String toString() {
			return "[pageIndex=" + pageIndex + ", imageName=" + imageName + ", name=" + name + ", path=" + path + "]";
		}
	}

	public RefImageEntry[] entries = null;

	public RefImageTable(final String tableText) {
		final ArrayList<RefImageEntry> list = new ArrayList<RefImageEntry>();
		for (String[] columns : TableUtils.splitRows(tableText)) {
			RefImageEntry entry = new RefImageEntry();
			entry.pageIndex = TableUtils.parseTextNo(TableUtils.column(columns, 0));
			entry.imageName = TableUtils.column(columns, 1);
			entry.name = TableUtils.column(columns, 2);
			entry.path = TableUtils.column(columns, 3);
			list.add(entry);
		}
		entries = list.toArray(new RefImageEntry[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mEntries=" + Arrays.toString(entries) + "]";
	}
}
