/*
 * Parses image.tbl rows into an array in file order and a map that finds each entry by its
 * in-archive name or by its original path.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * image.tbl(MCC内のファイル名, 元のファイル名, DPI)の情報を保持するクラス.
 */
public final class ImageTable {

	public static final class ImageEntry {
		/** MCC内のファイル名 */
		public String	fileName	= null;
		/** 元のファイル名 */
		public String	path		= null;
		/** DPI */
		public int		size		= 0;
		/**
		 * Width and height are read from the fourth and fifth columns with a fallback of 0.
		 */
		public int		width		= 0;
		public int		height		= 0;

		@Override
		public final String toString() {
			return "[fileName=" + fileName + ", path=" + path + ", size=" + size + "]";
		}
	}

	public ImageEntry[] items = null;

	//「ファイル名(MCC内・元の名前)からImageEntry」にアクセスするためのマップ
	public HashMap<String, ImageEntry> itemMap = new HashMap<String, ImageEntry>();

	public ImageTable(final String tableText) {
		final ArrayList<ImageEntry> list = new ArrayList<ImageEntry>();
		for (String[] columns : TableUtils.splitRows(tableText)) {
			ImageEntry entry = new ImageEntry();
			entry.fileName = TableUtils.column(columns, 0);
			entry.path = TableUtils.column(columns, 1);
			entry.size = TableUtils.parseIntOr(TableUtils.column(columns, 2), 0);
			entry.width = TableUtils.parseIntOr(TableUtils.column(columns, 3), 0);
			entry.height = TableUtils.parseIntOr(TableUtils.column(columns, 4), 0);
			list.add(entry);
			// Both kinds of key share one map, so later rows overwrite earlier ones, even when a
			// path equals another row's file name.
			itemMap.put(entry.fileName, entry);
			if (entry.path != null) {
				itemMap.put(entry.path, entry);
			}
		}
		items = list.toArray(new ImageEntry[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + "]";
	}
}
