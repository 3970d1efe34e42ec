// Stand-in for the comic viewer library, which cannot be had. It behaves as an empty viewer:
// no content, no pages, no hits, no bookmarks; every finish callback is called once.
package jp.co.dalvozo.comic.data;

import jp.co.dalvozo.common.model.Marker;

/**
 * The marks saved for one content.
 */
public class ComicBookmarkData {

	private final Marker[] markers;

	public ComicBookmarkData(Marker[] markers) {
		this.markers = markers;
	}

	public Marker[] getMarkers() {
		return markers;
	}
}
