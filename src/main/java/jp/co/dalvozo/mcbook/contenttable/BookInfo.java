/*
 * Reads only the first row of bookInfo.tbl and assigns its columns, in a fixed order, to the
 * Header fields through a running index.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;

/**
 * bookInfo.tbl(書籍名, 書籍名よみがな, 著者名1, 著者名1よみがな, 著者名2, 著者名2よみがな, 出版社名,
 * 出版社名よみがな, キーワード, ターゲット, ジャンル, 表紙画像ファイル名, サムネイル画像ファイル名)の
 * 情報を保持するクラス. 行が無い場合 header は null.
 */
public final class BookInfo {

	public static final class Header {
		public String	title			= null;
		public String	titleRuby		= null;
		public String	author			= null;
		public String	authorRuby		= null;
		public String	author2			= null;
		public String	author2Ruby		= null;
		public String	publisher		= null;
		public String	publisherRuby	= null;
		public String	keyword			= null;
		public String	target			= null;
		public String	genre			= null;
		public String	coverFile		= null;
		public String	thumbnailFile	= null;

		@Override
		public final String toString() {
			// Only title, author and publisher are shown; the other fields are left out of the
			// string.
			return "[title=" + title + ", author=" + author + ", publisher=" + publisher + "]";
		}
	}

	public Header header = null;

	public BookInfo(final String tableText) {
		// Empty text, or text with no rows, leaves header null, so callers must check header
		// before using it.
		final ArrayList<String[]> rows = TableUtils.splitRows(tableText);
		if (rows.isEmpty()) {
			return;
		}
		final String[] columns = rows.get(0);
		header = new Header();
		// j moves up one per field, so these assignments must stay in the file's column order;
		// inserting a field here shifts every later column by one.
		int j = 0;
		header.title = TableUtils.column(columns, j++);
		header.titleRuby = TableUtils.column(columns, j++);
		header.author = TableUtils.column(columns, j++);
		header.authorRuby = TableUtils.column(columns, j++);
		header.author2 = TableUtils.column(columns, j++);
		header.author2Ruby = TableUtils.column(columns, j++);
		header.publisher = TableUtils.column(columns, j++);
		header.publisherRuby = TableUtils.column(columns, j++);
		header.keyword = TableUtils.column(columns, j++);
		header.target = TableUtils.column(columns, j++);
		header.genre = TableUtils.column(columns, j++);
		header.coverFile = TableUtils.column(columns, j++);
		header.thumbnailFile = TableUtils.column(columns, j++);
	}

	@Override
	public final String toString() {
		return "[mHeader=" + header + "]";
	}
}
