/*
 * Plain holder for one book's bibliographic data, with no behaviour of its own. Every field starts
 * as null, false or 0 until a reader fills it. The two long date fields hold numeric timestamps.
 */
package jp.co.dalvozo.mcbook.data;

/**
 * 書籍の書誌情報と版。ContentsTable の一行。
 */
public class BookInfo {
	// 内容の版
	public String revision = null;
	public String title = null;
	public String titleRuby = null;
	public String author1 = null;
	public String author1Ruby = null;
	public String author2 = null;
	public String author2Ruby = null;
	public String publisher = null;
	public String publisherRuby = null;
	public String keyword = null;
	public String target = null;
	public String genre = null;
	public boolean cover = false;
	public boolean thumbnail = false;
	public long updateDate = 0;
	public long registrationDate = 0;
}
