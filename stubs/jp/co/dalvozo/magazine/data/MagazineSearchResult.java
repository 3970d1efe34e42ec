// Stand-in for the magazine viewer library, which cannot be had. It behaves as an empty viewer:
// no content, no pages, no hits, no bookmarks; every finish callback is called once.
package jp.co.dalvozo.magazine.data;

/**
 * One page that matched a search.
 */
public class MagazineSearchResult {

	private final int pageIndex;

	public MagazineSearchResult(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
