// Stand-in for the marker type of the magazine and comic viewer libraries, which cannot be had.
// It carries only what the host reads from a viewer's bookmark data.
package jp.co.dalvozo.common.model;

/**
 * A mark in a magazine or comic content: a bookmark or another kind of marker at a page.
 */
public class Marker {

	/**
	 * Where a marker sits: the content and its page.
	 */
	public static class Location {
		private final String contentId;
		private final int pageIndex;

		public Location(String contentId, int pageIndex) {
			this.contentId = contentId;
			this.pageIndex = pageIndex;
		}

		public String getContentId() {
			return contentId;
		}

		public int getPageIndex() {
			return pageIndex;
		}
	}

	private final boolean bookmark;
	private final Location location;
	private final String text;

	public Marker(boolean bookmark, Location location, String text) {
		this.bookmark = bookmark;
		this.location = location;
		this.text = text;
	}

	public boolean isBookmark() {
		return bookmark;
	}

	public Location getLocation() {
		return location;
	}

	public String getText() {
		return text;
	}
}
