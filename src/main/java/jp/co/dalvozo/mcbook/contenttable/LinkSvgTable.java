/*
 * Parses link_svg table text into items of name and fileName, one per row and in row order. The
 * constructor fills only those two fields, so each item's file is still null when it returns.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * link_svg.tbl(ラベル名, テーブル名)の情報を保持するクラス.
 * テーブル名は Info/ にある svgNNNN.tbl で, ContentTables が file に読み込む.
 */
public final class LinkSvgTable {

	public static final class LinkSvgItem {
		public String		name		= null;
		public String		fileName	= null;
		/**
		 * Null until something outside this class assigns it; until then toString prints it as
		 * null.
		 */
		public LinkSvgFile	file		= null;

		@Override
		public final String toString() {
			return "[name=" + name + ", fileName=" + fileName + ", file=" + file + "]";
		}
	}

	public LinkSvgItem[] items = null;

	public LinkSvgTable(final String tableText) {
		final ArrayList<LinkSvgItem> list = new ArrayList<LinkSvgItem>();
		for (String[] columns : TableUtils.splitRows(tableText)) {
			LinkSvgItem item = new LinkSvgItem();
			item.name = TableUtils.column(columns, 0);
			item.fileName = TableUtils.column(columns, 1);
			list.add(item);
		}
		items = list.toArray(new LinkSvgItem[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + "]";
	}
}
