// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls. It reads the
// book cache as the import stand-in writes it (syntax at the top of
// stubs/jp/co/dalvozo/mccimportepub/MCCImportEPUB.java) and lays the text on a plain grid.
// Nothing is decrypted and no key is accepted.
// Link kinds 3 (a dictionary word) and 4 (a notes search word), which the reader handles, are
// never given: the import writes no link form for them (only "#label", "note:", "audio:",
// "altinfo:" and outside URLs).
package jp.co.dalvozo.mecl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One open document: the book cache folder, its text, and the sheets composed from it.
 */
public class MeCL {

	/** The program's access to content files the engine wants (registered by the viewer). */
	public interface IContentFileManager {
		boolean existsContentFile(String name);
		int prepareContentFile(String name);
	}

	/** A gaiji or image command carrying alt text: the command's range and the alt text's range. */
	public static class FindAlttextResult {
		public static final int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_GAIJI = 1;
		public static final int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_IMG = 2;
		public int targetCommandType;
		public int targetCommandBeginTextNo;
		public int targetCommandEndTextNo;
		public int alttextBeginTextNo;
		public int alttextEndTextNo;
	}

	// element kinds of the laid-out stream
	private static final int EL_CHAR = 0;
	private static final int EL_BR = 1;
	private static final int EL_KP = 2;
	private static final int EL_IMG = 3;
	private static final int EL_AUDIO = 4;
	private static final int EL_VIDEO = 5;

	/**
	 * One laid-out element: a character (SP gives a space), a line or page break, a block image,
	 * an audio clip (a control in one character cell) or a video (a block like an image).
	 */
	private static final class Element {
		int kind;
		int textNo;
		int endNo;
		char ch;
		String src;
		int width;
		int height;
		/** The font family the character is set in (FONT), null = the form's font. */
		String face;
	}

	/** A LINK span: its commands' range and its target. */
	private static final class Link {
		int begin;
		int end;
		String href;
	}

	private static final Pattern ATTR = Pattern.compile("([A-Za-z_][A-Za-z0-9_-]*)=\"([^\"]*)\"");

	private static Resources resources;

	private final File bookDir;
	private final String contentDir;
	private IContentFileManager fileManager;
	private int platformMedia;
	private int viewerType;
	private boolean cjk;
	private int disableMihiraki;

	private boolean initialized;
	private int baseWidth, baseHeight, density;
	private int displayWidth, displayHeight;
	private int[] bookform;

	// data source
	private boolean ready;
	private int sourceBegin, sourceEnd;
	/** Text position of a unit = its index in aText.dat minus textBase (see loadText). */
	private int textBase;
	private final ArrayList<Element> elements = new ArrayList<Element>();
	private final ArrayList<Link> links = new ArrayList<Link>();
	/** The TABLE spans: the textNos of each table's <TABLE> and </TABLE>. */
	private final ArrayList<int[]> tables = new ArrayList<int[]>();
	private final HashMap<String, Integer> noteNames = new HashMap<String, Integer>();
	private StringBuilder visibleText = new StringBuilder();
	private int[] visibleTextNo = new int[0];

	// fonts handed over by the program (addStorageSplitFonts); font number = index + 1
	final ArrayList<ViewerInfo.ViewerFontInfo> addedFonts = new ArrayList<ViewerInfo.ViewerFontInfo>();
	private final ArrayList<Typeface> addedTypefaces = new ArrayList<Typeface>();

	// layout
	private boolean laidOut;
	private final ArrayList<SheetInfo> sheets = new ArrayList<SheetInfo>();
	private SheetInfo currentSheet;

	/**
	 * Opens the book cache folder at path. Its text must be at &lt;contentDir&gt;/Text/aText.dat.
	 * A content key is never accepted: this engine decrypts nothing.
	 */
	public MeCL(String path, IContentFileManager fm, int baseW, int baseH, int baseDensity, String key)
			throws InvalidKeyException, IOException, UnsupportedVersionException {
		this.fileManager = fm;
		if (path == null) {
			throw new FileNotFoundException("no book path");
		}
		bookDir = new File(path);
		if (!bookDir.isDirectory()) {
			throw new FileNotFoundException(path);
		}
		String version = firstLine(readTable(new File(bookDir, "versionInfo.txt")));
		if (version != null && version.length() > 0 && !version.startsWith("2.")) {
			throw new UnsupportedVersionException(version);
		}
		String dir = "0001";
		ArrayList<String[]> rows = tableRows(readTable(new File(bookDir, "contents.tbl")));
		if (!rows.isEmpty() && rows.get(0).length > 1 && rows.get(0)[1].length() > 0) {
			dir = rows.get(0)[1];
		}
		contentDir = dir;
		if (!prepareFile(contentDir + "/Text/aText.dat").isFile()) {
			throw new FileNotFoundException(contentDir + "/Text/aText.dat");
		}
		if (key != null) {
			throw new InvalidKeyException("content key not accepted");
		}
		// the book's own fonts (Fonts/font.tbl: name, font file, ..., kind) are registered as the
		// program registers downloaded ones
		for (String[] row : tableRows(readTable(new File(bookDir, "Fonts/font.tbl")))) {
			if (row.length > 5 && row[1].length() > 0) {
				addStorageSplitFonts(prepareFile(row[1]).getPath(), row[0], parseInt(row[5], 0), 0, 0, 0, 0, 0, 0, 0, 0);
			}
		}
		baseWidth = baseW;
		baseHeight = baseH;
		density = baseDensity;
		displayWidth = baseW;
		displayHeight = baseH;
	}

	public static void setResources(Resources res) {
		resources = res;
	}

	public static void finalizeClass() {
		resources = null;
	}

	public void setContentFileManager(IContentFileManager fm) {
		fileManager = fm;
	}

	public void setViewerType(int type) {
		viewerType = type;
	}

	public void enableCJK() {
		cjk = true;
	}

	public void setPlatformMedia(int media) {
		platformMedia = media;
	}

	public int initializeDoc(int w, int h, int dens) throws IOException {
		if (w <= 0 || h <= 0) {
			return 1;
		}
		baseWidth = w;
		baseHeight = h;
		density = dens > 0 ? dens : 160;
		if (displayWidth <= 0 || displayHeight <= 0) {
			displayWidth = w;
			displayHeight = h;
		}
		initialized = true;
		laidOut = false;
		return 0;
	}

	/**
	 * The text of the content folder path (relative to the book or absolute); begin..end is an
	 * inclusive range of aText.dat units, -1,-1 the whole text; an end below begin is a length.
	 * The textNos of a range count from two units before its begin (see loadText).
	 */
	public void setDataSource(String path, int begin, int end) throws FileNotFoundException {
		requireInitialized();
		File dir = new File(path != null ? path : contentDir);
		File file = dir.isAbsolute() ? new File(dir, "Text/aText.dat")
				: prepareFile((path != null ? path : contentDir) + "/Text/aText.dat");
		String raw = readWholeText(file);
		// A data source range is numbered from two units before its begin: the reader passes a
		// section's range shifted by 2 and gives its page view and overlays the unshifted section
		// start, which they subtract from stored positions (textNo 0 = the section's start).
		loadText(raw, begin, end, begin >= 0 ? Math.max(0, Math.min(begin, raw.length()) - 2) : 0);
	}

	/**
	 * Text given directly (commands included, e.g. a table cut from the book's text) in the content
	 * folder dirPath. Like a range of the book it is numbered from two units before its first unit:
	 * the table window subtracts its start minus 2 from the book's positions.
	 */
	public void setDataSourceText(String dirPath, String text) throws FileNotFoundException {
		requireInitialized();
		loadText(text, -1, -1, -2);
	}

	public void updateDisplaySize(int w, int h) {
		if (w != displayWidth || h != displayHeight) {
			displayWidth = w;
			displayHeight = h;
			laidOut = false;
		}
	}

	public void updateBookform(Bookform form) {
		int[] values = form != null ? form.toArray() : null;
		if (values != null && (bookform == null || !java.util.Arrays.equals(values, bookform))) {
			bookform = values;
			laidOut = false;
		}
	}

	/** The book's own form: direction and columns from viewSetting.tbl, paper = display size. */
	public int[] loadMccBookform() {
		Bookform form = new Bookform();
		HashMap<String, String> view = settingRow(readTable(new File(bookDir, "viewSetting.tbl")));
		form.setTextDir(parseInt(view.get("Vertical"), 0) != 0 ? 1 : 0);
		form.setDanNum(parseInt(view.get("Layout"), 0) == 2 ? 2 : 1);
		form.setCharSizeH(100);
		form.setCharSizeW(100);
		form.setGyoOkuri(15);
		form.setJiOkuri(10);
		form.setCharColor(0xFF000000);
		int dens = density > 0 ? density : 160;
		form.setPaperSizeW(displayWidth * 254000 / dens);
		form.setPaperSizeH(displayHeight * 254000 / dens);
		return form.toArray();
	}

	public void setDisableMihiraki(int disable) {
		disableMihiraki = disable;
	}

	/** Two-page spreads are not composed. */
	public boolean isMihiraki() {
		return false;
	}

	/** Below 0: the paper size stays. */
	public int expandPaperSize() {
		return -1;
	}

	/** Sheet n (from 1), -1 = the last; null past the end. The result becomes the current sheet. */
	public SheetInfo compositeBySheetNo(int sheetNo) {
		layout();
		SheetInfo sheet = null;
		if (sheetNo == -1) {
			sheet = sheets.get(sheets.size() - 1);
		} else if (sheetNo >= 1 && sheetNo <= sheets.size()) {
			sheet = sheets.get(sheetNo - 1);
		}
		if (sheet != null) {
			currentSheet = sheet;
		}
		return sheet;
	}

	/** The sheet holding textNo (it becomes the current sheet); null when textNo is outside. */
	public SheetInfo compositeByTextNo(int textNo) {
		layout();
		int n = getSheetNoFromTextNo(textNo);
		return n > 0 ? compositeBySheetNo(n) : null;
	}

	public int getSheetNoFromTextNo(int textNo) {
		layout();
		int lo = 0;
		int hi = sheets.size() - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			SheetInfo s = sheets.get(mid);
			if (textNo < s.topTextNo) {
				hi = mid - 1;
			} else if (textNo > s.lastTextNo) {
				lo = mid + 1;
			} else {
				return s.sheetNo;
			}
		}
		return -1;
	}

	/** The textNo of the character whose box on the current sheet holds the point, else -1. */
	public int getTextNoFromPos(int x, int y) {
		layout();
		SheetCharInfo c = charAt(currentSheet, x, y);
		return c != null ? c.textNo : -1;
	}

	/** The link under the point on the sheet, or null. */
	public AnchorInfo getAnchorInfo(int sheetNo, int x, int y) {
		SheetInfo sheet = sheetOrCurrent(sheetNo);
		SheetCharInfo c = charAt(sheet, x, y);
		if (c != null) {
			return linkAt(c.textNo);
		}
		if (sheet != null) {
			for (SheetImgInfo img : sheet.images) {
				if (img.imgRect.contains(x, y)) {
					return linkAt(img.textNo);
				}
			}
		}
		return null;
	}

	/**
	 * The link around textNo (the innermost LINK span): "#label" type 1, "note:ID" type 7 (the
	 * note key), "audio:name" type 6, "altinfo:NNNN" type 9 (an image map, named in
	 * Info/link_svg.tbl), anything else an outside URL, type 2. null = none.
	 */
	private AnchorInfo linkAt(int textNo) {
		Link found = null;
		for (Link link : links) {
			if (textNo >= link.begin && textNo <= link.end && (found == null || link.begin >= found.begin)) {
				found = link;
			}
		}
		if (found == null || found.href == null) {
			return null;
		}
		String href = found.href;
		if (href.startsWith("#")) {
			return new AnchorInfo(href, 1, textNo);
		}
		if (href.startsWith("note:")) {
			return new AnchorInfo(href.substring(5), 7, textNo);
		}
		if (href.startsWith("audio:")) {
			return new AnchorInfo(href, 6, textNo);
		}
		if (href.startsWith("altinfo:")) {
			return new AnchorInfo(href, 9, textNo);
		}
		return new AnchorInfo(href, 2, textNo);
	}

	/**
	 * The table (a TABLE span) whose drawn area on the sheet (the box around its characters there)
	 * holds the point: outXY gets the textNos of its &lt;TABLE&gt; and its &lt;/TABLE&gt; (the table
	 * window shows the text between them) and the form to lay it out by is returned; null = none.
	 */
	public int[] getTableTextNoFromPos(int sheetNo, int x, int y, int[] outXY) {
		SheetInfo sheet = sheetOrCurrent(sheetNo);
		for (int[] table : tables) {
			Rect area = null;
			for (SheetCharInfo c : sheet.chars) {
				if (c.textNo > table[0] && c.textNo < table[1]) {
					if (area == null) {
						area = new Rect(c.box);
					} else {
						area.union(c.box);
					}
				}
			}
			if (area != null && area.contains(x, y)) {
				outXY[0] = table[0];
				outXY[1] = table[1];
				return currentBookform().clone();
			}
		}
		return null;
	}

	/**
	 * The boxes of begin..end (inclusive) on the sheet, one per line run; out gets the clipped
	 * first and last textNo. null when nothing of the range is on the sheet.
	 */
	public Rect[] getTextRangeArea(int sheetNo, int begin, int end, int[] out, int[] unused) {
		if (begin > end) {
			// the range may come in either order (a selection dragged back past its anchor)
			int t = begin;
			begin = end;
			end = t;
		}
		SheetInfo sheet = sheetOrCurrent(sheetNo);
		if (sheet == null) {
			return null;
		}
		ArrayList<Rect> rects = new ArrayList<Rect>();
		Rect run = null;
		int first = -1;
		int last = -1;
		for (SheetCharInfo c : sheet.chars) {
			if (c.textNo < begin || c.textNo > end) {
				run = null;
				continue;
			}
			if (first < 0) {
				first = c.textNo;
			}
			last = c.textNo;
			boolean sameLine = run != null && (sheet.textDir == 1 ? run.left == c.box.left : run.top == c.box.top);
			if (sameLine) {
				run.union(c.box);
			} else {
				run = new Rect(c.box);
				rects.add(run);
			}
		}
		if (rects.isEmpty()) {
			return null;
		}
		if (out != null && out.length >= 2) {
			out[0] = first;
			out[1] = last;
		}
		return rects.toArray(new Rect[rects.size()]);
	}

	/** The text of begin..end (inclusive), commands removed. */
	public String getTextByTextPosition(int begin, int end, int unused, boolean flag) {
		return textOf(begin, end);
	}

	public String getTextRangeStr(int start, int end, boolean flag) {
		return textOf(start, end);
	}

	/** Text to read aloud: the text of start..end, commands removed; length[0] gets its length. */
	public String getReadableText(int start, int end, boolean includeRuby, int[] length) {
		String text = textOf(start, end);
		if (text == null) {
			text = "";
		}
		if (length != null && length.length > 0) {
			length[0] = text.length();
		}
		return text;
	}

	/**
	 * Finds keyword from startPos (inclusive) in the text without commands. On a hit posSize gets
	 * the first and last textNo (inclusive) and the position after the hit is returned; -1 = none.
	 */
	public int findText(String keyword, int startPos, int[] posSize, boolean halfMatch, boolean matchCase,
			boolean kanaMatch) {
		requireReady();
		if (keyword == null || keyword.length() == 0) {
			return -1;
		}
		String hay = fold(visibleText, halfMatch, matchCase, kanaMatch);
		String needle = fold(keyword, halfMatch, matchCase, kanaMatch);
		int from = firstVisibleAtOrAfter(startPos);
		int at = from < 0 ? -1 : hay.indexOf(needle, from);
		if (at < 0) {
			return -1;
		}
		int first = visibleTextNo[at];
		int last = visibleTextNo[at + needle.length() - 1];
		if (posSize != null && posSize.length >= 2) {
			posSize[0] = first;
			posSize[1] = last;
		}
		return last + 1;
	}

	/**
	 * Counts the hits of keyword in the whole data source; when the arrays are given they get each
	 * hit's first textNo and its length in textNos, in document order.
	 */
	public int searchFullText(String keyword, int[] textNos, int[] lengths, boolean matchCase) {
		requireReady();
		if (keyword == null || keyword.length() == 0) {
			return 0;
		}
		String hay = fold(visibleText, false, matchCase, false);
		String needle = fold(keyword, false, matchCase, false);
		int count = 0;
		int at = hay.indexOf(needle);
		while (at >= 0) {
			int first = visibleTextNo[at];
			int last = visibleTextNo[at + needle.length() - 1];
			if (textNos != null && count < textNos.length) {
				textNos[count] = first;
			}
			if (lengths != null && count < lengths.length) {
				lengths[count] = last - first + 1;
			}
			count++;
			at = hay.indexOf(needle, at + needle.length());
		}
		return count;
	}

	/**
	 * mode 2: the textNo of the next character after textNo; mode 1: the previous one; other
	 * modes: the character at or after textNo. Past the text: the position after its end.
	 */
	public int getCharPos(int textNo, int mode) {
		requireReady();
		int i;
		if (mode == 2) {
			i = firstVisibleAtOrAfter(textNo + 1);
		} else if (mode == 1) {
			i = firstVisibleAtOrAfter(textNo) - 1;
			if (i < 0 && visibleTextNo.length > 0 && textNo > visibleTextNo[visibleTextNo.length - 1]) {
				i = visibleTextNo.length - 1;
			}
		} else {
			i = firstVisibleAtOrAfter(textNo);
		}
		if (i >= 0 && i < visibleTextNo.length) {
			return visibleTextNo[i];
		}
		return mode == 1 ? -1 : sourceEnd + 1;
	}

	/** The number of text characters (not commands) from from (inclusive) to to (exclusive). */
	public int getStripCommandLength(int from, int to) {
		requireReady();
		int count = 0;
		for (int tn : visibleTextNo) {
			if (tn >= from && tn < to) {
				count++;
			}
		}
		return count;
	}

	/** The import writes no gaiji and no image alt text, so there is none. */
	public FindAlttextResult[] findAllAlttext(boolean flag) {
		requireReady();
		return new FindAlttextResult[0];
	}

	/**
	 * The textNo of a label: a row of 0001/Info/link_h.tbl or link_m.tbl (byte offset / 2), or a
	 * NOTE name. -1 = unknown.
	 */
	public int getLinkPosFromLabel(String label) {
		requireReady();
		if (label == null) {
			return -1;
		}
		if (label.startsWith("#")) {
			label = label.substring(1);
		}
		for (String table : new String[] {"link_h.tbl", "link_m.tbl"}) {
			for (String[] row : tableRows(readTable(new File(new File(bookDir, contentDir), "Info/" + table)))) {
				if (row.length > 1 && row[0].equals(label)) {
					int bytes = parseInt(row[1], -1);
					if (bytes >= 0) {
						return bytes / 2;
					}
				}
			}
		}
		Integer note = noteNames.get(label);
		return note != null ? note : -1;
	}

	/** Saved positions are already textNos. */
	public int[] getV2TextPositionArray(int[] positions) {
		return positions != null ? positions.clone() : null;
	}

	/** Draws one character into buf (ARGB, w x h). dims (if given) gets w and h. */
	public void rasterizeSingleChar(int[] buf, int w, int h, int charId, int[] dims, int style, int fontId) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF000000);
		paint.setTextSize(h * 0.8f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(String.valueOf((char) charId), w / 2f, h * 0.8f, paint);
		bitmap.getPixels(buf, 0, w, 0, 0, w, h);
		bitmap.recycle();
		if (dims != null && dims.length >= 2) {
			dims[0] = w;
			dims[1] = h;
		}
	}

	/**
	 * Registers a font on storage: path is a font file or a folder holding it (the first .ttf, .otf
	 * or .ttc file in name order); type 0 kanji, 1 kana (2, 3 their bold). It gets the next font
	 * number (from 1) and is listed by ViewerInfo after updateFontInfo. Characters whose form font
	 * number is a registered font's are drawn with it, all others with the system font. A file
	 * that is no font is not registered; a path registered before is kept as it is.
	 */
	public void addStorageSplitFonts(String path, String name, int type, int min, int max, int rs, int re,
			int a, int b, int c, int d) {
		File file = new File(path);
		if (file.isDirectory()) {
			String[] names = file.list();
			File found = null;
			if (names != null) {
				java.util.Arrays.sort(names);
				for (String n : names) {
					String lower = n.toLowerCase(java.util.Locale.ROOT);
					if (lower.endsWith(".ttf") || lower.endsWith(".otf") || lower.endsWith(".ttc")) {
						found = new File(file, n);
						break;
					}
				}
			}
			file = found;
		}
		if (file == null || !file.isFile()) {
			return;
		}
		synchronized (addedFonts) {
			for (ViewerInfo.ViewerFontInfo font : addedFonts) {
				if (font.path.equals(file.getPath())) {
					return;
				}
			}
			Typeface typeface;
			try {
				typeface = Typeface.createFromFile(file);
			} catch (RuntimeException e) {
				return;
			}
			if (typeface == null) {
				return;
			}
			ViewerInfo.ViewerFontInfo font = new ViewerInfo.ViewerFontInfo();
			font.fontNo = addedFonts.size() + 1;
			font.fontType = type;
			font.fontLabel = name;
			font.path = file.getPath();
			addedFonts.add(font);
			addedTypefaces.add(typeface);
		}
		laidOut = false;
	}

	/** The typeface of the registered font of this name, null = none. */
	private Typeface typefaceNamed(String name) {
		synchronized (addedFonts) {
			for (int i = 0; i < addedFonts.size(); i++) {
				if (addedFonts.get(i).fontLabel.equals(name)) {
					return addedTypefaces.get(i);
				}
			}
		}
		return null;
	}

	/** The typeface of a registered font number, null = the system font. */
	private Typeface typefaceOf(int fontNo) {
		synchronized (addedFonts) {
			return fontNo >= 1 && fontNo <= addedTypefaces.size() ? addedTypefaces.get(fontNo - 1) : null;
		}
	}

	/** No fonts are loaded: refused. */
	public int addRawFont(String path, int[] data, int type, int min, int max, int a, int b, int rs, int re,
			int c, int d) {
		return -1;
	}

	/**
	 * The content check of the opened book. Nothing is decrypted, so content is valid (0) when its
	 * text can be read as stored, and refused (-1) when it can't.
	 */
	public int checkContent() {
		requireInitialized();
		File file = prepareFile(contentDir + "/Text/aText.dat");
		return file.isFile() && file.canRead() ? 0 : -1;
	}

	/** No user is known to this engine. */
	public int getUserId() {
		return -1;
	}

	/** Nothing is decrypted: a plain file is copied through (0), a missing one refused (-1). */
	public int writeDecryptedFileFromFile(String src, String out) {
		byte[] bytes = getDecryptedBytesFromFile(src);
		if (bytes == null) {
			return -1;
		}
		try (FileOutputStream os = new FileOutputStream(out)) {
			os.write(bytes);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Nothing is decrypted: the file's bytes unchanged, followed by those of its companion
	 * "<path>__" when there is one (the import writes a file's first 128 bytes to the file and the
	 * rest to the companion); null when unreadable.
	 */
	public byte[] getDecryptedBytesFromFile(String absPath) {
		try (InputStream in = new FileInputStream(absPath)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			if (new File(absPath + "__").isFile()) {
				try (InputStream rest = new FileInputStream(absPath + "__")) {
					copy(rest, out);
				}
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** Nothing is decrypted: the bytes are copied through; the count, or -1 on a read error. */
	public static int decodeMcryptStreamToStream(InputStream in, OutputStream out) {
		try {
			return copy(in, out);
		} catch (IOException e) {
			return -1;
		}
	}

	public static byte[] unicodeToSJIS(String s) {
		return s != null ? s.getBytes(Charset.forName("Shift_JIS")) : null;
	}

	/** No custom background image. */
	public byte[] getBackgroundImage() {
		return null;
	}

	/** The content folder, relative to the book folder. */
	public String getContentDir(int idx) {
		return contentDir;
	}

	/** Text positions of the data source (at least 1). */
	public int getContentSize(int idx) {
		return ready ? Math.max(1, sourceEnd + 1) : 1;
	}

	public void release() {
		ready = false;
		initialized = false;
		elements.clear();
		links.clear();
		sheets.clear();
		currentSheet = null;
	}

	/**
	 * The repack of a legacy (.mcc) cache needs the maker's converter and keys, which can't be
	 * had: always refused with -1, and nothing is touched.
	 */
	public static int convertMCC(String bookDir, int key1, int key2) {
		return -1;
	}

	/**
	 * Maps a stored file name of the book's folder section/date (e.g. 0001/Video, 0001/Audio) to its
	 * book path through that folder's own table (Video/video.tbl, Audio/audio.tbl: stored name,
	 * original name), e.g. 0001.mp4 to OEBPS/clip.mp4; null when the table names no such file.
	 */
	public static String getOriginalName(String bookDir, String section, String date, String fileName) {
		File table = new File(new File(new File(bookDir, section), date), date.toLowerCase(java.util.Locale.ENGLISH) + ".tbl");
		for (String[] row : tableRows(readTable(table))) {
			if (row.length > 1 && row[0].equals(fileName)) {
				return row[1];
			}
		}
		return null;
	}

	// ---- package helpers (ViewerInfo) ----

	File getBookDir() {
		return bookDir;
	}

	int[] currentBookform() {
		return bookform != null ? bookform : loadMccBookform();
	}

	static String readTable(File file) {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			byte[] b = out.toByteArray();
			if (b.length >= 2 && ((b[0] == (byte) 0xFF && b[1] == (byte) 0xFE) || (b[0] == (byte) 0xFE && b[1] == (byte) 0xFF))) {
				return new String(b, StandardCharsets.UTF_16);
			}
			if (b.length >= 2 && b[0] != 0 && b[1] == 0) {
				// UTF-16LE written without a byte-order mark
				return new String(b, StandardCharsets.UTF_16LE);
			}
			return new String(b, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** Rows of a table (first line version, second line headings). */
	static ArrayList<String[]> tableRows(String text) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		if (text != null) {
			String[] lines = text.split("(\r\n|\r|\n)");
			for (int i = 2; i < lines.length; i++) {
				if (lines[i].length() > 0) {
					rows.add(lines[i].split("\t", -1));
				}
			}
		}
		return rows;
	}

	/** The first row of a table keyed by its headings. */
	static HashMap<String, String> settingRow(String text) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (text != null) {
			String[] lines = text.split("(\r\n|\r|\n)");
			if (lines.length > 2) {
				String[] names = lines[1].split("\t", -1);
				String[] values = lines[2].split("\t", -1);
				for (int i = 0; i < names.length && i < values.length; i++) {
					map.put(names[i], values[i]);
				}
			}
		}
		return map;
	}

	static int parseInt(String s, int def) {
		try {
			return s != null ? Integer.parseInt(s.trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// ---- private ----

	private static String firstLine(String text) {
		if (text == null) {
			return null;
		}
		String[] lines = text.split("(\r\n|\r|\n)", 2);
		return lines[0].trim();
	}

	private static int copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int total = 0;
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			total += n;
		}
		return total;
	}

	/** A file of the book; asks the content file manager for it when it is not on disk yet. */
	private File prepareFile(String relPath) {
		File file = new File(bookDir, relPath);
		if (!file.exists() && fileManager != null && fileManager.existsContentFile(relPath)) {
			fileManager.prepareContentFile(relPath);
		}
		return file;
	}

	private static String readWholeText(File file) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return new String(out.toByteArray(), StandardCharsets.UTF_16LE);
		} catch (IOException e) {
			throw new FileNotFoundException(file.getPath() + ": " + e.getMessage());
		}
	}

	private void requireInitialized() {
		if (!initialized) {
			throw new IllegalStateException("document not initialized");
		}
	}

	private void requireReady() {
		if (!initialized || !ready) {
			throw new IllegalStateException("no data source");
		}
	}

	/**
	 * Parses the text into the element stream, links and the text without commands; a unit's
	 * textNo is its index in raw minus base.
	 */
	private void loadText(String raw, int begin, int end, int base) {
		int rb = 0;
		int re = raw.length() - 1;
		if (begin >= 0) {
			rb = Math.min(begin, raw.length());
			if (end >= 0) {
				// an end below the begin is a length (note pop-ups pass position, length)
				re = end >= begin ? Math.min(end, raw.length() - 1) : Math.min(begin + end - 1, raw.length() - 1);
			}
		}
		elements.clear();
		links.clear();
		tables.clear();
		noteNames.clear();
		StringBuilder text = new StringBuilder();
		ArrayList<Integer> textNos = new ArrayList<Integer>();
		ArrayList<Link> open = new ArrayList<Link>();
		ArrayList<Integer> openTables = new ArrayList<Integer>();
		ArrayList<String> faces = new ArrayList<String>();
		int hidden = 0;
		int i = 0;
		int n = raw.length();
		while (i < n) {
			char c = raw.charAt(i);
			if (c == '<') {
				int close = i + 1;
				while (close < n && raw.charAt(close) != '>') {
					close += raw.charAt(close) == '\\' ? 2 : 1;
				}
				close = Math.min(close, n - 1);
				String cmd = raw.substring(i + 1, close);
				boolean ending = cmd.startsWith("/");
				boolean empty = cmd.endsWith("/");
				String name = cmd.replaceFirst("^/", "").replaceFirst("/$", "").trim().split("[\\s]+", 2)[0];
				boolean inRange = i >= rb && i <= re;
				if (name.equals("HSRT") || name.equals("RT")) {
					hidden += ending ? -1 : (empty ? 0 : 1);
				} else if (name.equals("LINK")) {
					if (!ending) {
						Link link = new Link();
						link.begin = i;
						link.end = close;
						link.href = attr(cmd, "href");
						open.add(link);
					} else if (!open.isEmpty()) {
						Link link = open.remove(open.size() - 1);
						link.end = close;
						links.add(link);
					}
				} else if (name.equals("TABLE")) {
					if (!ending) {
						openTables.add(i);
					} else if (!openTables.isEmpty()) {
						tables.add(new int[] {openTables.remove(openTables.size() - 1) - base, i - base});
					}
				} else if (name.equals("FONT")) {
					if (!ending) {
						faces.add(attr(cmd, "face"));
					} else if (!faces.isEmpty()) {
						faces.remove(faces.size() - 1);
					}
				} else if (name.equals("NOTE") && !ending) {
					String noteName = attr(cmd, "name");
					if (noteName != null) {
						noteNames.put(noteName, i);
					}
				} else if (hidden == 0 && inRange && !ending) {
					Element el = null;
					if (name.equals("BR") || name.equals("HR")) {
						el = element(EL_BR, i, close);
					} else if (name.equals("KP")) {
						el = element(EL_KP, i, close);
					} else if (name.equals("IMG") || name.equals("VIDEO")) {
						el = element(name.equals("IMG") ? EL_IMG : EL_VIDEO, i, close);
						el.src = attr(cmd, "src");
						el.width = parseInt(attr(cmd, "width"), 0);
						el.height = parseInt(attr(cmd, "height"), 0);
					} else if (name.equals("AUDIO")) {
						el = element(EL_AUDIO, i, close);
						el.src = attr(cmd, "src");
					} else if (name.equals("SP")) {
						el = element(EL_CHAR, i, close);
						el.ch = ' ';
					}
					if (el != null) {
						elements.add(el);
						if (el.kind == EL_CHAR) {
							text.append(el.ch);
							textNos.add(el.textNo);
						}
					}
				}
				i = close + 1;
				continue;
			}
			int at = i;
			if (c == '\\' && i + 1 < n) {
				at = i + 1;
				c = raw.charAt(at);
			} else if (c == '\r' || c == '\n' || c == '\uFEFF') {
				i++;
				continue;
			}
			if (hidden == 0 && at >= rb && at <= re) {
				Element el = element(EL_CHAR, at, at);
				el.ch = c;
				el.face = faces.isEmpty() ? null : faces.get(faces.size() - 1);
				elements.add(el);
				text.append(c);
				textNos.add(at);
			}
			i = at + 1;
		}
		links.addAll(open);
		for (Element el : elements) {
			el.textNo -= base;
			el.endNo -= base;
		}
		for (Link link : links) {
			link.begin -= base;
			link.end -= base;
		}
		for (java.util.Map.Entry<String, Integer> note : noteNames.entrySet()) {
			note.setValue(note.getValue() - base);
		}
		visibleText = text;
		visibleTextNo = new int[textNos.size()];
		for (int k = 0; k < visibleTextNo.length; k++) {
			visibleTextNo[k] = textNos.get(k) - base;
		}
		sourceBegin = 0;
		sourceEnd = Math.max(re, rb) - base;
		textBase = base;
		ready = true;
		laidOut = false;
		currentSheet = null;
	}

	private static Element element(int kind, int textNo, int endNo) {
		Element el = new Element();
		el.kind = kind;
		el.textNo = textNo;
		el.endNo = endNo;
		return el;
	}

	private static String attr(String cmd, String name) {
		Matcher m = ATTR.matcher(cmd);
		while (m.find()) {
			if (m.group(1).equals(name)) {
				return m.group(2);
			}
		}
		return null;
	}

	/** Character size in pixels: the bookform's size in 1/10 point at the density. */
	private float charPixels(int[] form) {
		Bookform f = new Bookform(form);
		int size = f.getCharSizeH() > 0 ? f.getCharSizeH() : 100;
		return Math.max(4f, size * (density > 0 ? density : 160) / 720f);
	}

	/**
	 * Lays the elements on a grid: horizontal text in lines top to bottom, vertical text
	 * (TextDir 1) in columns right to left. A line break starts a line, a page break or a full
	 * page a sheet, and a block image takes a sheet of its own.
	 */
	private void layout() {
		requireReady();
		if (laidOut) {
			return;
		}
		int[] form = currentBookform();
		Bookform f = new Bookform(form);
		boolean vertical = f.getTextDir() == 1;
		float charPx = charPixels(form);
		// character and line pitch in tenths of the character size (10 = touching)
		int cell = Math.round(charPx * Math.max(10, f.getJiOkuri()) / 10f);
		int pitch = Math.round(charPx * Math.max(10, f.getGyoOkuri()) / 10f);
		int size = Math.round(charPx);
		int margin = size;
		int w = Math.max(1, displayWidth);
		int h = Math.max(1, displayHeight);
		int perLine = Math.max(1, ((vertical ? h : w) - 2 * margin) / Math.max(1, cell));
		int lines = Math.max(1, ((vertical ? w : h) - 2 * margin) / Math.max(1, pitch));
		// the form's colour is RGB; the text is drawn opaque
		int color = f.getCharColor() | 0xFF000000;

		sheets.clear();
		SheetInfo page = null;
		int lastPlaced = sourceBegin - 1;
		int line = 0;
		int col = 0;
		boolean newPage = true;
		for (Element el : elements) {
			if (el.kind == EL_BR) {
				if (page != null && !newPage) {
					line++;
					col = 0;
					if (line >= lines) {
						newPage = true;
					}
				}
				continue;
			}
			if (el.kind == EL_KP) {
				newPage = true;
				continue;
			}
			if ((el.kind == EL_CHAR || el.kind == EL_AUDIO) && col >= perLine) {
				line++;
				col = 0;
				if (line >= lines) {
					newPage = true;
				}
			}
			if (newPage || page == null || el.kind == EL_IMG || el.kind == EL_VIDEO) {
				if (page != null) {
					page.lastTextNo = lastPlaced;
				}
				page = new SheetInfo(sheets.size() + 1, vertical ? 1 : 0, color, charPx);
				page.topTextNo = lastPlaced + 1;
				sheets.add(page);
				line = 0;
				col = 0;
				newPage = false;
			}
			if (el.kind == EL_IMG) {
				Rect area = new Rect(margin, margin, w - margin, h - margin);
				AnchorInfo link = linkAt(el.textNo);
				page.images.add(new SheetImgInfo(el.textNo, el.src, area, link != null ? link.getAttrType() : 0));
				lastPlaced = el.endNo;
				newPage = true;
				continue;
			}
			if (el.kind == EL_VIDEO) {
				Rect area = SheetDrawUtils.calculateSheetImageDrawRect(null, w - 2 * margin, h - 2 * margin, false,
						el.width, el.height);
				area.offset(margin, margin);
				SheetVideoInfo video = new SheetVideoInfo();
				video.posX = area.left;
				video.posY = area.top;
				video.width = area.width();
				video.height = area.height();
				video.textNo = el.textNo;
				video.videoFile = el.src;
				video.controls = true;
				page.videos.add(video);
				lastPlaced = el.endNo;
				newPage = true;
				continue;
			}
			Rect box;
			if (vertical) {
				int right = w - margin - line * pitch;
				int top = margin + col * cell;
				box = new Rect(right - size, top, right, top + size);
			} else {
				int left = margin + col * cell;
				int top = margin + line * pitch;
				box = new Rect(left, top, left + size, top + size);
			}
			if (el.kind == EL_AUDIO) {
				SheetAudioInfo audio = new SheetAudioInfo();
				audio.posX = box.left;
				audio.posY = box.top;
				audio.width = box.width();
				audio.height = box.height();
				audio.textNo = el.textNo;
				audio.audio = el.src;
				audio.controls = true;
				page.audios.add(audio);
			} else {
				SheetCharInfo ci = new SheetCharInfo(el.textNo, el.ch, box, vertical ? 1 : 0);
				// kana, other CJK (kanji) and the rest (roman) each use the form's font number
				boolean kana = el.ch >= '\u3040' && el.ch <= '\u30FF';
				ci.typeface = typefaceOf(kana ? f.getfNoKana() : el.ch >= '\u2E80' ? f.getfNoKanji() : f.getfNoRoman());
				if (el.face != null && typefaceNamed(el.face) != null) {
					ci.typeface = typefaceNamed(el.face);
				}
				page.chars.add(ci);
			}
			lastPlaced = el.endNo;
			col++;
		}
		if (page == null) {
			page = new SheetInfo(1, vertical ? 1 : 0, color, charPx);
			page.topTextNo = sourceBegin;
			sheets.add(page);
		}
		page.lastTextNo = sourceEnd;
		page.lastPage = true;
		// HTML content pages (Html/html_files.tbl: the byte offset of the page's text, its book
		// path) show on the sheet where their text starts
		for (String[] row : tableRows(readTable(new File(new File(bookDir, contentDir), "Html/html_files.tbl")))) {
			int textNo = parseInt(row[0], -1) / 2 - textBase;
			for (SheetInfo sheet : sheets) {
				if (row.length > 1 && textNo >= sheet.topTextNo && textNo <= sheet.lastTextNo) {
					SheetWPageInfo wPage = new SheetWPageInfo();
					wPage.src = row[1];
					wPage.src2 = row[1];
					sheet.wPages.add(wPage);
					break;
				}
			}
		}
		laidOut = true;
		if (currentSheet != null) {
			int keep = getSheetNoFromTextNo(currentSheet.topTextNo);
			currentSheet = keep > 0 ? sheets.get(keep - 1) : sheets.get(0);
		} else {
			currentSheet = sheets.get(0);
		}
	}

	private SheetInfo sheetOrCurrent(int sheetNo) {
		layout();
		if (sheetNo >= 1 && sheetNo <= sheets.size()) {
			return sheets.get(sheetNo - 1);
		}
		return currentSheet;
	}

	private static SheetCharInfo charAt(SheetInfo sheet, int x, int y) {
		if (sheet != null) {
			for (SheetCharInfo c : sheet.chars) {
				if (c.box.contains(x, y)) {
					return c;
				}
			}
		}
		return null;
	}

	/** Index into the text without commands of the first character at or after textNo, -1 = none. */
	private int firstVisibleAtOrAfter(int textNo) {
		int lo = 0;
		int hi = visibleTextNo.length;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (visibleTextNo[mid] < textNo) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo < visibleTextNo.length ? lo : -1;
	}

	private String textOf(int begin, int end) {
		requireReady();
		if (end < begin) {
			return null;
		}
		int from = firstVisibleAtOrAfter(begin);
		StringBuilder sb = new StringBuilder();
		if (from >= 0) {
			for (int k = from; k < visibleTextNo.length && visibleTextNo[k] <= end; k++) {
				sb.append(visibleText.charAt(k));
			}
		}
		return sb.toString();
	}

	/** Folds characters for matching, one for one (lengths stay equal). */
	private static String fold(CharSequence s, boolean halfMatch, boolean matchCase, boolean kanaMatch) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if (halfMatch) {
				if (c >= '\uFF01' && c <= '\uFF5E') {
					c = (char) (c - 0xFEE0);
				} else if (c == '\u3000') {
					c = ' ';
				}
			}
			if (kanaMatch && c >= '\u30A1' && c <= '\u30F6') {
				c = (char) (c - 0x60);
			}
			if (!matchCase) {
				c = Character.toLowerCase(c);
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
