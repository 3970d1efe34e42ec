/*
 * Stand-in for the maker's native EPUB import library (libmccimportepub), which can't be had.
 * Plain Java, no native code: it turns XHTML elements into the small inline command syntax
 * below, and buildDat copies aText.txt to aText.dat unchanged. Nothing is decrypted here.
 *
 * ===== Text syntax of 0001/Text/aText.txt and 0001/Text/aText.dat =====
 *
 * Encoding: UTF-16LE. aText.txt starts with the byte-order mark U+FEFF (bytes FF FE); buildDat
 * copies aText.txt byte for byte, so aText.dat is the same text, BOM included.
 *
 * Text position (textNo): the UTF-16 code-unit index into aText.dat, counting from the BOM
 * (BOM = 0, so the first real character is 1) and counting every unit of commands, escapes
 * and CR/LF too. The tables written by the import (link_m.tbl, link_h.tbl, note.tbl,
 * section.tbl, ...) hold byte offsets into the same file: textNo = byteOffset / 2.
 *
 * Plain text: every character outside a command is text, except:
 *   - "\\" "\<" "\>" are the literal characters \ < > (backslash escape; EpubConverter2 escapes
 *     all text this way);
 *   - CR (U+000D) and LF (U+000A) are not text: they only separate commands and are skipped.
 *     A line break is always the command <BR />.
 *   - U+FEFF (the BOM) is not text.
 *
 * Commands: an unescaped "<" starts a command, which ends at the next unescaped ">".
 *   <NAME attr="value" ... />   an empty command
 *   <NAME attr="value" ...>     opens a span, closed by </NAME>
 * NAME is uppercase ASCII. Attribute values are in double quotes and never contain '"'; inside
 * a value "\\" "\<" "\>" stand for \ < > as in text.
 * Unknown commands are skipped (their content still counts as text).
 *
 * Commands in use:
 *   <BR />                       line break; ends every block (p, div, h1..h6, li, tr, ...) and br
 *   <KP />                       page break (start a new page); written after the main text and
 *                                around each footnote
 *   <HR />                       horizontal rule
 *   <SP width="sp|8e|0mm" nobreak="true" />   a (non-breaking) space of the given width
 *   <HYPHEN kind="soft" />       a soft hyphen (break opportunity, shown as "-" only at a break)
 *   <H level="N">...</H>         heading text of h1..h6 (N = 1..6); followed by <BR />
 *   <HSRT>title</HSRT>           running head (section title) from here on; not shown in the body
 *   <LINK href="TARGET">...</LINK>   a link around its text. TARGET is one of:
 *                                  "#LABEL"  an internal link; LABEL ("path" or "path_id", e.g.
 *                                            "OEBPS/ch1.xhtml_s1") is a label of
 *                                            0001/Info/link_h.tbl, which gives its byte offset
 *                                  "note:LABEL" a footnote reference; LABEL ("path_id") is a
 *                                            label of 0001/Info/note.tbl, which gives the byte
 *                                            range of that note's <NOTE> in the note section
 *                                  anything else: an outside URL
 *   <IMG src="PATH" width="W" height="H" />  an inline/block image; PATH is the book path of
 *                                the image as named in 0001/Image/image.tbl (whose row gives
 *                                the NNNN.dat file under 0001/Image/); W/H in pixels
 *   <RUBY>base<RT>reading</RT></RUBY>   ruby: text outside RT is the base, RT the reading; a
 *                                space right before <RT> or right after </RT> only separates
 *                                (plain-text fallback) and is not shown
 *   <AUDIO src="PATH" />         an audio clip (0001/Audio/audio.tbl)
 *   <VIDEO src="PATH" width="W" height="H" />   a video (0001/Video/video.tbl)
 *   <TABLE>...</TABLE>           a table; each cell is followed by <SP width="sp" nobreak="true" />
 *                                and each row by <BR />; </TABLE> is followed by <BR />
 *   <FONT face="FAMILY">...</FONT>   text set in a font family (the first family of the
 *                                element's style attribute font-family); the book's own fonts
 *                                are rows of Fonts/font.tbl under that name
 *   <NOTE name="ID" title="T" titlekana="K">...</NOTE>   a footnote body (after the main text,
 *                                between <KP />; ID is the element id in its XHTML file). The
 *                                footnote's text also stays at its place in the main text.
 * Sections: 0001/Info/section.tbl gives the byte ranges of the main text and of the notes.
 *
 * Example (a heading, a paragraph with a link and a note reference, an image; as imported):
 *   U+FEFF <H level="1">Chapter One</H><BR />See <LINK href="#OEBPS/ch2.xhtml_s2">the next
 *   chapter</LINK> and a \<b\> note<LINK href="note:OEBPS/ch1.xhtml_n1">1</LINK>.<BR /><IMG
 *   src="OEBPS/img.png" width="3" height="2" /><BR />...<BR /><KP />CRLF<KP />CRLF<NOTE name="n1"
 *   title="" titlekana="">CRLF A footnote body.<BR />CRLF</NOTE>CRLF<KP />CRLF
 *   (link_m.tbl then has "OEBPS/ch1.xhtml_s1<TAB>28<TAB>Chapter One": byte 28 = textNo 14, the
 *   "C" of "Chapter One".)
 *
 * Calls whose answer is fixed by this syntax:
 *   nativeSetCSS keeps only the font-family of each rule with a plain selector (tag, .class,
 *     tag.class): FONT is the one style command of the syntax; an element's style attribute
 *     comes before them.
 *   nativeMCCUtilAnalyzeLangCode answers 0, the code EpubConverter2 keeps when a book names no
 *     language: this conversion treats every language alike (no language-dependent breaking or
 *     spacing), so no other code would be right for its output.
 *   scanIds and scanNotes answer 0: they count the id anchors and note bodies written inline in
 *     a converted page's text (path given), which call for a second pass over the page; this
 *     syntax writes neither inline (ids become link_h.tbl labels through
 *     EpubConverter.registerId, <NOTE> bodies follow the main text), so no page holds one.
 */
package jp.co.dalvozo.mccimportepub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dalvozo.mecl.Bookform;

public class MCCImportEPUB {
	public long converterHandle;
	public long bookformHandle;
	public MCCConvMeCLtoV2 meclConverter = new MCCConvMeCLtoV2();

	private static int linkIds = 0;
	private Bookform bookform = newBookform();

	/** One entry per open element: its closing command, and whether it hides / is pre. */
	private static final class Open {
		String close = "";
		boolean hidden;
		boolean pre;
		/** Ends with a line break when its line holds something. */
		boolean block;
		/** Closed by </FONT> (set in a font family). */
		boolean font;
	}

	private final ArrayList<Open> open = new ArrayList<Open>();
	/** The page's style sheet: font family by plain selector (tag, .class, tag.class). */
	private final HashMap<String, String> cssFamilies = new HashMap<String, String>();
	/** Something visible was written since the last line break. */
	private boolean lineUsed = false;

	public long nativeOpen(int[] params) {
		open.clear();
		lineUsed = false;
		return 1L;
	}

	public long nativeNewBookform() {
		bookform = newBookform();
		return 1L;
	}

	/** A fresh book form: one column (danNum 1), horizontal. */
	private static Bookform newBookform() {
		Bookform form = new Bookform();
		form.setDanNum(1);
		return form;
	}

	public void nativeReleaseBookform(long handle) {
	}

	public void releaseConverter() {
		converterHandle = 0L;
		meclConverter.handle = 0L;
	}

	public Bookform getBookform() {
		return bookform;
	}

	public void applyBookform(Bookform bookform) {
		this.bookform = bookform;
	}

	/** No pre-processing output; slot 11 (skip count) is 0. */
	public String nativePreProc(long handle, String tag, String[] attrs, long[] params, int start) {
		params[11] = 0;
		return null;
	}

	public void nativeSetCSS(long handle, String css) {
		cssFamilies.clear();
		Matcher rule = Pattern.compile("([^{}]+)\\{([^{}]*)\\}").matcher(css.replaceAll("(?s)/\\*.*?\\*/", ""));
		while (rule.find()) {
			String family = fontFamily(rule.group(2));
			for (String selector : rule.group(1).split(",")) {
				if (family != null) {
					cssFamilies.put(selector.trim().toLowerCase(Locale.ENGLISH), family);
				}
			}
		}
	}

	public int nativeMCCUtilAnalyzeLangCode(String language) {
		return 0;
	}

	public static synchronized int getLinkId(String ref) {
		return ++linkIds;
	}

	/** Da2 streams are not decrypted here: the bytes pass through as they are. */
	public static byte[] nativeReadDa2StreamBytes(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}

	/** A line break inside a text run (pre text, long text); the run goes on after it. */
	public String lineBreak(ConvState state) {
		return "<BR />";
	}

	public int scanIds(String path) {
		return 0;
	}

	public int scanNotes(String path) {
		return 0;
	}

	/**
	 * Converts a start (cellFlag 1, or 3 inside pre) or end tag (0 or 2) into the syntax above.
	 * attrs holds name/value pairs; state is ConvState's int[13].
	 */
	public String nativeConvTag(long handle, String tag, String[] attrs, int[] state, int cellFlag) {
		ConvState cs = new ConvState();
		cs.readFrom(state);
		String name = tag == null ? "" : tag.toLowerCase(Locale.ENGLISH);
		String out;
		if ((cellFlag & 1) != 0) {
			Open parent = open.isEmpty() ? null : open.get(open.size() - 1);
			Open o = new Open();
			o.hidden = (parent != null && parent.hidden) || name.equals("head") || name.equals("script")
					|| name.equals("style") || name.equals("template") || name.equals("rp");
			o.pre = (parent != null && parent.pre) || name.equals("pre");
			open.add(o);
			out = o.hidden ? "" : startTag(name, attrs, o);
			String family = o.hidden ? null : fontFamily(attr(attrs, "style"));
			String classes = attr(attrs, "class");
			for (String c : classes == null ? new String[0] : classes.trim().split("\\s+")) {
				String key = "." + c.toLowerCase(Locale.ENGLISH);
				family = family != null ? family : cssFamilies.containsKey(name + key) ? cssFamilies.get(name + key) : cssFamilies.get(key);
			}
			family = family != null || o.hidden ? family : cssFamilies.get(name);
			if (family != null) {
				o.font = true;
				out += "<FONT face=\"" + value(family) + "\">";
			}
			cs.hidden = o.hidden;
			cs.preformatted = o.pre;
		} else {
			Open o = open.isEmpty() ? new Open() : open.remove(open.size() - 1);
			out = o.hidden ? "" : o.block ? endBlock(false) : o.close;
			if (o.font) {
				out = "</FONT>" + out;
			}
			if (out.endsWith("<BR />")) {
				lineUsed = false;
			}
			Open parent = open.isEmpty() ? null : open.get(open.size() - 1);
			cs.hidden = parent != null && parent.hidden;
			cs.preformatted = parent != null && parent.pre;
		}
		cs.lineReset = out.endsWith("<BR />");
		cs.spacing = 1;
		cs.breakable = true;
		// Low bits: horizontalFlags = the text runs horizontally (bookform text direction 0),
		// verticalFlags = no two-page spread (none is composed here).
		cs.horizontalFlags = bookform.getTextDir() == 0 ? 1 : 0;
		cs.verticalFlags = 1;
		cs.writeTo(state);
		return out;
	}

	private String startTag(String name, String[] attrs, Open o) {
		if (name.equals("br")) {
			lineUsed = false;
			return "<BR />";
		}
		if (name.equals("hr")) {
			lineUsed = false;
			return "<HR />";
		}
		if (name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
			o.close = "</H><BR />";
			return endBlock(false) + "<H level=\"" + name.charAt(1) + "\">";
		}
		if (name.equals("a")) {
			String href = attr(attrs, "href");
			if (href == null) {
				href = attr(attrs, "xlink:href");
			}
			if (href != null) {
				o.close = "</LINK>";
				return "<LINK href=\"" + value(href) + "\">";
			}
			return "";
		}
		if (name.equals("img") || name.equals("image")) {
			String src = attr(attrs, "src");
			if (src == null) {
				src = attr(attrs, "xlink:href");
			}
			if (src == null) {
				return "";
			}
			lineUsed = true;
			String width = attr(attrs, "-mor-epub-orgwidth");
			String height = attr(attrs, "-mor-epub-orgheight");
			return "<IMG src=\"" + value(src) + "\" width=\"" + (width == null ? "0" : width)
					+ "\" height=\"" + (height == null ? "0" : height) + "\" />";
		}
		if (name.equals("ruby")) {
			o.close = "</RUBY>";
			return "<RUBY>";
		}
		if (name.equals("rt")) {
			o.close = "</RT>";
			return "<RT>";
		}
		if (name.equals("table")) {
			o.close = "</TABLE><BR />";
			return endBlock(false) + "<TABLE>";
		}
		if (name.equals("tr")) {
			o.close = "<BR />";
			return "";
		}
		if (name.equals("td") || name.equals("th")) {
			o.close = "<SP width=\"sp\" nobreak=\"true\" />";
			return "";
		}
		if (name.equals("audio") || name.equals("video")) {
			String src = attr(attrs, "src");
			if (src == null) {
				return "";
			}
			lineUsed = true;
			if (name.equals("audio")) {
				return "<AUDIO src=\"" + value(src) + "\" />";
			}
			return "<VIDEO src=\"" + value(src) + "\" width=\"" + attr(attrs, "width") + "\" height=\""
					+ attr(attrs, "height") + "\" />";
		}
		if (name.equals("p") || name.equals("div") || name.equals("li") || name.equals("dt")
				|| name.equals("dd") || name.equals("blockquote") || name.equals("section")
				|| name.equals("article") || name.equals("aside") || name.equals("nav")
				|| name.equals("header") || name.equals("footer") || name.equals("figure")
				|| name.equals("figcaption") || name.equals("pre") || name.equals("ul")
				|| name.equals("ol") || name.equals("dl") || name.equals("caption")) {
			o.block = true;
			return endBlock(false);
		}
		return "";
	}

	/** A line break only when the line holds something (or always, when forced). */
	private String endBlock(boolean always) {
		if (always || lineUsed) {
			lineUsed = false;
			return "<BR />";
		}
		return "";
	}

	/** Called around every text run (open = 1 before it, 0 after it). */
	public String nativeEffectiveElement(long handle, int[] state, int open, int rubyEnd) {
		if (open != 0) {
			lineUsed = true;
		}
		return "";
	}

	/** The first family of the font-family in a style attribute, null = none. */
	private static String fontFamily(String style) {
		if (style != null) {
			for (String declaration : style.split(";")) {
				int colon = declaration.indexOf(':');
				if (colon > 0 && declaration.substring(0, colon).trim().equalsIgnoreCase("font-family")) {
					String family = declaration.substring(colon + 1).split(",")[0].replace("\"", "").replace("'", "").trim();
					return family.length() > 0 ? family : null;
				}
			}
		}
		return null;
	}

	private static String attr(String[] attrs, String name) {
		if (attrs != null) {
			for (int i = 0; i + 1 < attrs.length; i += 2) {
				if (name.equalsIgnoreCase(attrs[i])) {
					return attrs[i + 1];
				}
			}
		}
		return null;
	}

	private static String value(String v) {
		return v.replace("\\", "\\\\").replace("<", "\\<").replace(">", "\\>").replace("\"", "\uFF02");
	}

	/** No optimizing here: the chunk is copied as it is; the offsets stay valid. */
	public int jni_mergeDat(String inPath, String outPath, int[] offsets, int[] options) {
		try {
			copy(inPath, outPath, -1);
			return 1;
		} catch (IOException e) {
			return -2;
		}
	}

	/** aText.dat is aText.txt as it is (UTF-16LE, BOM first): the first len bytes are copied. */
	public void buildDat(String datPath, String txtPath, int len) throws IOException {
		copy(txtPath, datPath, len);
	}

	public void writeSoundHeader(String path, byte[] data, int len) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data, 0, len);
		}
	}

	private static void copy(String from, String to, long len) throws IOException {
		File file = new File(to);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			long left = len < 0 ? Long.MAX_VALUE : len;
			int n;
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}
}
