/*
 * Reads contents.tbl and bookInfo.tbl from the book folder and parses each into PackageDocument or
 * BookInfo only when its text was read.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.io.File;

/**
 * 書籍のベースディレクトリにある contents.tbl と bookInfo.tbl を読み込み保持するクラス.
 * ファイルが無い/読めない場合, 対応するフィールドは null.
 */
public final class BookData {

	public PackageDocument	packageDocument	= null;
	public BookInfo			bookInfo		= null;

	public BookData(final String bookPath) {
		// The two files are read independently, so a missing contents.tbl still leaves bookInfo
		// loaded.
		String str = TableUtils.readTextFile(new File(bookPath, "contents.tbl").getPath());
		if (str != null) {
			packageDocument = new PackageDocument(str);
		}
		str = TableUtils.readTextFile(new File(bookPath, "bookInfo.tbl").getPath());
		if (str != null) {
			bookInfo = new BookInfo(str);
		}
	}

	@Override
	public final String toString() {
		return "[mPackageDocument=" + packageDocument + ", mBookInfo=" + bookInfo + "]";
	}
}
