package jp.co.dalvozo.epub;

import java.util.List;
import java.util.Map;

/**
 * Per-import conversion context shared by the spine walker and the table writers: the book, its
 * converter and converted content, and the book-wide defaults (layout mode, hyphenation, fonts).
 */
public final class ConvertOptions {
	/** Default layout mode of an import (0 = the import's own layout). */
	public static int layoutMode = 0;
	/** Default logical hyphenation; null leaves the bookform's setting. */
	public static Integer logicHyphen = null;

	public final EpubBook book;
	public final Map<String, Integer> idMap;
	public final EpubBook.SessionOptions options;
	public EpubConverter converter = null;
	public PageData content = null;
	public List<EpubConverter.LinkEntry> anchors = null;

	public ConvertOptions(EpubBook book, Map<String, Integer> idMap, EpubBook.SessionOptions options) {
		this.book = book;
		this.idMap = idMap;
		this.options = options;
	}

	/** A font known to the viewer under this family name; none are known to the import. */
	public static FontEntry findFont(String family) {
		return null;
	}

	/** Called for each style sheet of a page, with its own path; nothing is kept from it here. */
	public final void addStyleSheet(String css, String sourcePath) {
	}

	/** The navigation document's items are already read by NavReader. */
	public final void readNavigation(ContentAnalyzer.Result.Manifest manifest) {
	}

	public final void buildNavigation() {
	}

	/** Hands on the media anchors gathered during the conversion. */
	public final void process() {
		if (converter != null) {
			anchors = converter.anchors;
		}
	}
}
