// Stand-in for the comic viewer library, which cannot be had. It behaves as an empty viewer:
// no content, no pages, no hits, no bookmarks; every finish callback is called once.
package jp.co.dalvozo.comic.data;

/**
 * Content description given to the viewer as JSON.
 */
public class ComicContentSource {

	private final String json;

	public ComicContentSource(String json) {
		this.json = json;
	}

	public String getJson() {
		return json;
	}
}
