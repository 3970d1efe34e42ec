// Stand-in for the comic viewer library, which cannot be had. It behaves as an empty viewer:
// no content, no pages, no hits, no bookmarks; every finish callback is called once.
package jp.co.dalvozo.comic.listener;

import java.util.ArrayList;

import jp.co.dalvozo.comic.data.ComicSearchResult;

public interface ComicSearchListener {
	void onSearchFinished(int errorCode);

	void onSearchResult(String contentId, ArrayList<ComicSearchResult> matchedPages);
}
