package jp.co.dalvozo.newsstand.feature.bookmark;

import java.util.Date;

/**
 * A bookmark of a content as shown by the host app.
 */
public class Bookmark {

	private final String contentId;
	private final String title;
	private final String note;
	private final Date date;
	private final int pageIndex;

	/**
	 * A bookmark saved by the MCBook viewer.
	 */
	public Bookmark(String contentId, String title, String note, Date date, int pageIndex) {
		this.contentId = contentId;
		this.title = title;
		this.note = note;
		this.date = date;
		this.pageIndex = pageIndex;
	}

	/**
	 * A bookmark saved by the magazine or comic viewer, which keeps no date; the content's title
	 * serves as the title.
	 */
	public Bookmark(String contentId, int pageIndex, String text, String contentTitle) {
		this(contentId, contentTitle, text, null, pageIndex);
	}

	public String getContentId() {
		return contentId;
	}

	public String getTitle() {
		return title;
	}

	public Date getDate() {
		return date;
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
