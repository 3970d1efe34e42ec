package jp.co.dalvozo.mcbook.ui;

import android.graphics.Rect;

/**
 * テキスト、コンテンツデータアクセスインターフェース.
 * 
 */
public interface BookDataSource {

	/**
	 * ページ変換済みデータ.
	 */
	public static final class PageData {
		/** 画像データ. */
		public byte[][] imageData = null;
		/** 拡張子. */
		public String name = null;
		/** パス */
        public String path = null;
	}

	/**
	 * 指定されたCIDのテキストを取得.
	 * 
	 * @param cid
	 *            CID
	 * @param length
	 *            長さ
	 */
	String getPageText(int cid, int length);

	/**
	 * 指定されたテキストの位置に対するコンテンツURIを取得.
	 * 
	 * @param uri
	 *            URI
	 */
	String getResourcePath(String uri);

	/**
	 * 指定されたCIDのページデータを、画像として取得.
	 * 
	 * @param cid
	 *            CID
	 */
	PageData getPageData(int cid);

	String getAlternatePath(String path);

	String getCachedPath(String path);

	/**
	 * Takes the page rectangle for a CID and returns an array; what a CID with no rectangles
	 * yields is up to the implementation.
	 */
	Rect[] getPageRects(int cid, Rect pageRect);
}
