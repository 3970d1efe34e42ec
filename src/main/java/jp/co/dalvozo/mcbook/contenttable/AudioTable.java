/*
 * Parses audio.tbl rows through TableUtils, in a single constructor pass, into an array in file
 * order and a map keyed by original file name.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * audio.tbl(MCC内のファイル名, 元のファイル名)の情報を保持するクラス.
 */
public final class AudioTable {

	public static final class AudioEntry {
		/** MCC内のファイル名 */
		public String	fileName			= null;
		/** 元のファイル名 */
		public String	originalFileName	= null;

		@Override
		public final String toString() {
			return "[fileName=" + fileName + ", originalFileName=" + originalFileName + "]";
		}
	}

	/**
	 * Keeps every row in file order, including rows whose original name repeats.
	 */
	public AudioEntry[] items = null;

	//「元のファイル名からAudioEntry」にアクセスするためのマップ
	public HashMap<String, AudioEntry> entries = new HashMap<String, AudioEntry>();

	public AudioTable(final String tableText) {
		final ArrayList<AudioEntry> list = new ArrayList<AudioEntry>();
		for (String[] columns : TableUtils.splitRows(tableText)) {
			AudioEntry entry = new AudioEntry();
			entry.fileName = TableUtils.column(columns, 0);
			entry.originalFileName = TableUtils.column(columns, 1);
			list.add(entry);
			// When an original file name repeats, the map keeps the last row; a null original name
			// becomes a null key, which HashMap allows.
			entries.put(entry.originalFileName, entry);
		}
		items = list.toArray(new AudioEntry[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + "]";
	}
}
