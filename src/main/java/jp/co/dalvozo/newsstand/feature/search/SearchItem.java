package jp.co.dalvozo.newsstand.feature.search;

import jp.co.dalvozo.comic.data.ComicSearchResult;
import jp.co.dalvozo.magazine.data.MagazineSearchResult;
import jp.co.dalvozo.mcbook.MCBookSearchResult;

/**
 * One hit of a text search: the content and the position of the match. For MCBook content the
 * position is the text position, for magazines and comics the page index.
 */
public class SearchItem {

	private final String contentId;
	private final int pageIndex;
	private final String text;

	public SearchItem(String contentId, MCBookSearchResult result) {
		this.contentId = contentId;
		this.pageIndex = result.textPosition;
		this.text = result.resultString;
	}

	public SearchItem(String contentId, MagazineSearchResult result) {
		this.contentId = contentId;
		this.pageIndex = result.getPageIndex();
		this.text = null;
	}

	public SearchItem(String contentId, ComicSearchResult result) {
		this.contentId = contentId;
		this.pageIndex = result.getPageIndex();
		this.text = null;
	}

	public String getContentId() {
		return contentId;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * The text around the match, null when the viewer gives none.
	 */
	public String getText() {
		return text;
	}
}
