// Stand-in for the magazine viewer library, which cannot be had. It behaves as an empty viewer:
// no content, no pages, no hits, no bookmarks; every finish callback is called once.
package jp.co.dalvozo.magazine.data;

import jp.co.dalvozo.common.model.Marker;

/**
 * The marks saved for one content.
 */
public class MagazineBookmarkData {

	private final Marker[] markers;

	public MagazineBookmarkData(Marker[] markers) {
		this.markers = markers;
	}

	public Marker[] getMarkers() {
		return markers;
	}
}
