/*
 * Parses section table text into ranges, one per row and in row order. Both pointers are converted
 * through TableUtils.parseTextNo. Nothing here checks that start is below end, or that the ranges
 * are sorted or do not overlap.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * section.tbl(セクション名, 開始テキストポインタ, 終了テキストポインタ)の情報を保持するクラス.
 * 2つ以上の範囲があれば本文と注釈に分かれている.
 */
public final class SectionTable {

	public static final class SectionRange {
		public String	name	= null;
		public int		start	= 0;
		public int		end		= 0;

		@Override
		public final String toString() {
			return "[name=" + name + ", start=" + start + ", end=" + end + "]";
		}
	}

	public SectionRange[] ranges = null;

	public SectionTable(final String tableText) {
		final ArrayList<SectionRange> list = new ArrayList<SectionRange>();
		for (String[] columns : TableUtils.splitRows(tableText)) {
			SectionRange range = new SectionRange();
			range.name = TableUtils.column(columns, 0);
			range.start = TableUtils.parseTextNo(TableUtils.column(columns, 1));
			range.end = TableUtils.parseTextNo(TableUtils.column(columns, 2));
			list.add(range);
		}
		ranges = list.toArray(new SectionRange[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mRanges=" + Arrays.toString(ranges) + "]";
	}
}
