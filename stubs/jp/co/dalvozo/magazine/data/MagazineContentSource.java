// Stand-in for the magazine viewer library, which cannot be had. It behaves as an empty viewer:
// no content, no pages, no hits, no bookmarks; every finish callback is called once.
package jp.co.dalvozo.magazine.data;

/**
 * Content description given to the viewer as JSON.
 */
public class MagazineContentSource {

	private final String json;

	public MagazineContentSource(String json) {
		this.json = json;
	}

	public String getJson() {
		return json;
	}
}
