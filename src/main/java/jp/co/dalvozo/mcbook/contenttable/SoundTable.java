/*
 * Keeps every row of the sound table as its raw column array, in row order, with no parsing;
 * toString prints only the row count.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;

/**
 * sound.tbl(音声と本文の同期テーブル)の行を列に分けて保持するクラス.
 */
public final class SoundTable {

	public String[][] rows = null;

	public SoundTable(final String tableText) {
		final ArrayList<String[]> list = TableUtils.splitRows(tableText);
		rows = list.toArray(new String[list.size()][]);
	}

	@Override
	public final String toString() {
		return "[mRows=" + rows.length + "]";
	}
}
