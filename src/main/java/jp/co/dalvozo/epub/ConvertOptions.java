package jp.co.dalvozo.epub;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dalvozo.mcbook.content.SourceUtils;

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

	private static final Pattern FONT_FACE = Pattern.compile("@font-face\\s*\\{([^}]*)\\}", Pattern.CASE_INSENSITIVE);
	/** The fonts of the import under way (its page data's), by family name. */
	private static Map<String, FontEntry> fonts = null;

	/** The book's font of this family name (from an @font-face rule of the import), else null. */
	public static FontEntry findFont(String family) {
		return fonts != null ? fonts.get(family) : null;
	}

	/**
	 * Called for each style sheet of a page, with its own path. Its @font-face rules whose src is
	 * a file of the book become fonts of the page data (the first rule of a family counts); their
	 * local() names are the font's aliases.
	 */
	public final void addStyleSheet(String css, String sourcePath) {
		fonts = book.converter.pageData.fonts;
		Matcher rule = FONT_FACE.matcher(css);
		while (rule.find()) {
			FontFace face = FontFace.parse(rule.group(1));
			if (face == null || fonts.containsKey(face.fontFamily)) {
				continue;
			}
			FontEntry font = new FontEntry();
			font.aliases = new ArrayList<String>();
			for (FontFace.FontSrc src : face.srcList) {
				if (src.local != null) {
					font.aliases.add(src.local);
				}
				if (src.url != null && font.path == null && src.url.indexOf(':') < 0) {
					font.path = EpubBook.resolvePath(sourcePath, src.url);
				}
			}
			if (font.path != null) {
				font.name = face.fontFamily;
				font.embedded = true;
				fonts.put(face.fontFamily, font);
			}
		}
	}

	/** The navigation document to add as the book's contents pages, null = none. */
	private String navigationPath = null;

	/**
	 * Finds the navigation document in the manifest (its nav item); one the spine has converted
	 * already is in the book as it is.
	 */
	public final void readNavigation(ContentAnalyzer.Result.Manifest manifest) {
		if (manifest.tocState == 1 && manifest.tocPath != null && !content.fileNames.contains(manifest.tocPath)) {
			navigationPath = manifest.tocPath;
		}
	}

	/**
	 * Converts the navigation document into the book as its own contents pages at the end of the
	 * body: each toc entry (as NavReader read it) links to its target, and the document's path
	 * labels the pages. The footnote section, when there is one, is taken off and written again
	 * after the pages, its positions moved by their length.
	 */
	public final void buildNavigation() throws Exception {
		NavReader.Toc toc = book.request.toc;
		if (navigationPath == null || toc == null) {
			return;
		}
		FootnoteCollector notes = converter.footnoteCollector;
		int start = notes != null && notes.isValid() ? notes.startOffset : content.textSize;
		String noteSection = cutText(start);
		List<Integer> noteBreaks = new ArrayList<Integer>();
		for (Iterator<Integer> it = converter.pageBreaks.iterator(); it.hasNext();) {
			Integer pageBreak = it.next();
			if (pageBreak.intValue() > start) {
				noteBreaks.add(pageBreak);
				it.remove();
			}
		}
		converter.appendUtf16("<KP />\r\n");
		content.labels.put(navigationPath, Integer.valueOf(content.textSize));
		for (NavReader.Toc.Entry entry : toc.entries.values()) {
			String title = entry.title == null ? "" : entry.title.replace("\\", "\\\\").replace("<", "\\<").replace(">", "\\>");
			converter.appendUtf16("<LINK href=\"#" + entry.target.replace("\"", "\uFF02") + "\">" + title + "</LINK><BR />");
		}
		converter.appendUtf16("<KP />\r\n");
		converter.recordPageBreak();
		if (noteSection.length() > 0) {
			int shift = content.textSize - start;
			converter.appendUtf16(noteSection);
			for (Integer pageBreak : noteBreaks) {
				converter.pageBreaks.add(Integer.valueOf(pageBreak.intValue() + shift));
			}
			notes.startOffset += shift;
			notes.endOffset += shift;
			for (FootnoteCollector.Footnote note : notes.footnotes) {
				if (note != null && note.start >= 0) {
					note.start += shift;
					note.end += shift;
				}
			}
		}
	}

	/** Takes the text from byte position start to the end off the book's text, and returns it. */
	private String cutText(int start) throws Exception {
		if (start >= content.textSize) {
			return "";
		}
		converter.finishText(content.textWritten, false);
		File file = new File(FileReader.normalizePath(SourceUtils.resolvePath(converter.outputDir,
				SourceUtils.resolvePath("0001", "Text/aText.txt"))));
		RandomAccessFile text = new RandomAccessFile(file, "rw");
		try {
			byte[] tail = new byte[(int) (text.length() - start)];
			text.seek(start);
			text.readFully(tail);
			text.setLength(start);
			content.textSize = start;
			return new String(tail, "UTF-16LE");
		} finally {
			text.close();
		}
	}

	/** Hands on the media anchors gathered during the conversion. */
	public final void process() {
		if (converter != null) {
			anchors = converter.anchors;
		}
	}
}
