package jp.co.dalvozo.newsstand.feature.search;

import java.util.ArrayList;

/**
 * Receives the hits of a text search in a content.
 */
public interface SearchListener {

	void onSearchResult(String contentId, ArrayList<SearchItem> items);

	/**
	 * Called once when the search has ended.
	 *
	 * @param errorCode 0 on success, otherwise the error code
	 */
	void onSearchFinished(int errorCode);
}
