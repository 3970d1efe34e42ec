package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * VideoTableクラス(動画情報格納クラス)
 * 
 * video.tblの情報を保持するクラス.
 * 
 * <p>
 * 本クラス	 -- VideoItem -- String mccFileName
 *                      -- String originalFileName
 * </p>
 */
public final class VideoTable {

	// コンポーネントアイテムクラス
	public static final class VideoItem {

		/** .mcc2ファイル名 */
		public String 	mccFileName 		= null;
		/** 動画ファイル名 */
		public String 	originalFileName 	= null;

		/**
		 * toString Override(トレース)
		 * @return String
		 */
		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder();

			sb.append("[");
			sb.append("mccFileName="); sb.append(mccFileName);
			sb.append(", originalFileName="); sb.append(originalFileName);
			sb.append("]");

			return sb.toString();
		}
	}

	//VideoItem配列
	private VideoItem[] 		items 				= null;
	
	//「ファイル名からVideoItem」にアクセスするためのマップ
	public HashMap<String, VideoItem> itemMap 	= new HashMap<String, VideoItem>();

	
	/**
	 * VideoTableコンストラクタ
	 * 
	 * <br><hr>
	 * <br>概要：
	 * <br>　　　動画ファイル(video.tbl)をパースし保持する.
	 * <br>
	 * <br>詳細：
	 * <br>　　　フォルダ：/(book_path)/(content_dir)/
	 * <br>　　　　　　　　/Video/video.tbl
	 * <br>　　を読み込み,パースし保持する.
	 * <br>
	 * <br>
	 * 
	 * @param tableText 動画ファイルテキストデータ(video.tbl)
	 * 
	 */
	public VideoTable(final String tableText)
	{
		// パース
		final ArrayList<VideoItem> itemList = new ArrayList<VideoItem>();

		final String lines[] = tableText.split("(\r\n|\r|\n)");

		if (lines != null) {
			// The first two lines are header rows, so data starts at index 2. A file with two
			// lines or fewer gives an empty table.
			for (int i = 2; i < lines.length; i++) {

				// A limit of -1 keeps trailing empty columns, so an empty last column yields ""
				// instead of a missing index.
				final String columns[] = lines[i].split("\t", -1);
				VideoItem item = new VideoItem();

				// A row with no tab stops at the first field. originalFileName then stays null,
				// but the item is still added.
				try {
					int j = 0;

					item.mccFileName = columns[j++];
					item.originalFileName = columns[j++];
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				}

				itemList.add(item);

				// The map is keyed by originalFileName. A later row with the same name replaces
				// the earlier one, and a row without that column is stored under the null key.
				itemMap.put(item.originalFileName, item);
			}
		}

		items = itemList.toArray(new VideoItem[itemList.size()]);
	}


	/**
	 * toString Override(トレース)
	 * @return String
	 */
	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append("[");
		sb.append("mItems=");   sb.append(Arrays.toString(items));
		sb.append(", mItemMap="); sb.append(itemMap);
		sb.append("]");

		return sb.toString();
	}

}
