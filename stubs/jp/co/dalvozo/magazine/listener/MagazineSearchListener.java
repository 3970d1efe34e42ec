// Stand-in for the magazine viewer library, which cannot be had. It behaves as an empty viewer:
// no content, no pages, no hits, no bookmarks; every finish callback is called once.
package jp.co.dalvozo.magazine.listener;

import java.util.ArrayList;

import jp.co.dalvozo.magazine.data.MagazineSearchResult;

public interface MagazineSearchListener {
	void onSearchFinished(int errorCode);

	void onSearchResult(String contentId, ArrayList<MagazineSearchResult> matchedPages);
}
