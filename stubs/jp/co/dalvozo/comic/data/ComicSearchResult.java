// Stand-in for the comic viewer library, which cannot be had. It behaves as an empty viewer:
// no content, no pages, no hits, no bookmarks; every finish callback is called once.
package jp.co.dalvozo.comic.data;

/**
 * One page that matched a search.
 */
public class ComicSearchResult {

	private final int pageIndex;

	public ComicSearchResult(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
