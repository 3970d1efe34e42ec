/*
 * Parses contents table text into the spine array, one name and version pair per row, in row
 * order. version keeps the directory-name column as text, so a value like "0001" keeps its leading
 * zeros.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * contents.tbl(コンテンツ名, ディレクトリ名)の情報を保持するクラス.
 * ディレクトリ名("0001" など)がコンテンツのバージョン.
 */
public final class PackageDocument {

	public static final class Entry {
		public String	name	= null;
		public String	version	= null;

		@Override
		public final String toString() {
			return "[name=" + name + ", version=" + version + "]";
		}
	}

	public Entry[] spine = null;

	public PackageDocument(final String tableText) {
		final ArrayList<Entry> list = new ArrayList<Entry>();
		for (String[] columns : TableUtils.splitRows(tableText)) {
			Entry entry = new Entry();
			entry.name = TableUtils.column(columns, 0);
			entry.version = TableUtils.column(columns, 1);
			list.add(entry);
		}
		spine = list.toArray(new Entry[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mSpine=" + Arrays.toString(spine) + "]";
	}
}
