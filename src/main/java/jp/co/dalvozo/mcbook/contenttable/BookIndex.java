/*
 * Parses image_g.tbl into image groups, each with a name and a folder under Image/; this class
 * only creates the groups and leaves imageTable null.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * image_g.tbl(画像グループ名, フォルダ名)の情報を保持するクラス.
 * 各グループのフォルダ(Image/フォルダ名/)には自分の image.tbl がある.
 */
public final class BookIndex {

	public static final class ImageGroupItem {
		public String		name		= null;
		/** Image/ の下のフォルダ名 */
		public String		dir			= null;
		/** フォルダの image.tbl */
		public ImageTable	imageTable	= null;

		@Override
		public final String toString() {
			return "[name=" + name + ", dir=" + dir + ", imageTable=" + imageTable + "]";
		}
	}

	public ImageGroupItem[] items = null;

	public BookIndex(final String tableText) {
		final ArrayList<ImageGroupItem> list = new ArrayList<ImageGroupItem>();
		for (String[] columns : TableUtils.splitRows(tableText)) {
			ImageGroupItem item = new ImageGroupItem();
			item.name = TableUtils.column(columns, 0);
			item.dir = TableUtils.column(columns, 1);
			// フォルダ名が無い場合はグループ名をフォルダ名とする
			if (item.dir == null || item.dir.length() == 0) {
				item.dir = item.name;
			}
			list.add(item);
		}
		items = list.toArray(new ImageGroupItem[list.size()]);
	}

	/**
	 * 名前の一致する画像グループ. 無い場合は null.
	 */
	public ImageGroupItem findImageGroup(final String name) {
		// Linear scan returning the first match, so a duplicate name resolves to the earlier row;
		// a null argument matches nothing, because equals(null) is false.
		for (ImageGroupItem item : items) {
			if (item.name != null && item.name.equals(name)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + "]";
	}
}
