/*
 * These tests drive the layout engine through MeclWrapper on EPUBs that TestBooks writes and
 * imports into a book directory. The imported text is read back from 0001/Text/aText.dat, so
 * engine positions (textNos) can be checked against plain String indexes. The open helper repeats
 * one fixed call order and asserts each 0 return: openDocument, initializeDocument, openDataSource
 * on the first content dir, loading and applying the bookform, then asking for the sheet at textNo
 * 0. Each test then checks one area: paging, jumps, section-relative numbering, drawing through
 * SheetDrawUtils onto a recording canvas, search, sentence ranges, text and link lookup, and
 * refused opens.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.RangeColor;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetGaijiInfo;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.SheetVideoInfo;
import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader's use of the layout engine through MeclWrapper, on books imported by CacheTask.
 */
@RunWith(RobolectricTestRunner.class)
public class MeclWrapperTest {
	/**
	 * Display width in pixels for every layout here unless a test scales it; the draw helper makes
	 * its bitmap this size too, so drawn coordinates and engine boxes share one space.
	 */
	private static final int W = 320;
	private static final int H = 470;
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each id gets its own EPUB file and import, so a test can hold two books (b1 and b2) side by
	 * side.
	 */
	private File importBook(String id, int paragraphs) throws Exception {
		File epub = TestBooks.writeEpub(new File(context.getCacheDir(), id + ".epub"), paragraphs);
		return TestBooks.importEpub(context, epub, id);
	}

	/** Opens the book the way the launcher does. */
	private static MeclWrapper open(File dir, int w, int h) {
		MeclWrapper mecl = new MeclWrapper();
		// A null key opens the book normally; refusesKeyAndMissingBook shows that a non-empty key
		// gives 3 on this book.
		assertEquals(0, mecl.openDocument(dir.getPath(), w, h, 160, null));
		assertEquals(0, mecl.initializeDocument());
		// Passing -1 for both bounds opens the whole content dir, unlike the shifted section range
		// used in numbersASectionRangeFromTheSectionStart.
		assertEquals(0, mecl.openDataSource(mecl.getViewerInfo().getContentDir(0), -1, -1));
		mecl.updateBookform(mecl.loadBookform());
		// The sheet for textNo 0 is requested and thrown away, so every wrapper returned here has
		// already been asked for its first page.
		mecl.getSheetInfoByTextNo(0);
		return mecl;
	}

	private static String text(File dir) throws Exception {
		// The text is decoded as UTF-16LE, one char per textNo, so indexOf on this string gives
		// the textNo the engine uses.
		return new String(Files.readAllBytes(new File(dir, "0001/Text/aText.dat").toPath()), StandardCharsets.UTF_16LE);
	}

	private static int pages(MeclWrapper mecl) {
		// Sheet number -1 asks for the last sheet, and that sheet's number is the page count.
		return mecl.getSheetInfoBySheetNo(-1).getSheetNo();
	}

	@Test
	public void opensBookAndCountsPages() throws Exception {
		File dir = importBook("b1", TestBooks.DEFAULT_PARAGRAPHS);
		MeclWrapper mecl = open(dir, W, H);

		SheetInfo last = mecl.getSheetInfoBySheetNo(-1);
		assertEquals(0, mecl.getSheetInfoBySheetNo(1).getTopTextNo());
		// textNos are zero-based and inclusive, so the last page ends at length - 1 and covers the
		// whole text.
		assertEquals(text(dir).length() - 1, last.getLastTextNo());
		assertTrue(last.isLastPage());
		assertTrue(last.getSheetNo() >= 3);
		assertEquals(text(dir).length(), mecl.getViewerInfo().getContentSize(0));

		// At three quarters of the size (240 by 352, because integer division drops the half
		// pixel) the same book needs more pages.
		int smaller = pages(open(dir, W * 3 / 4, H * 3 / 4));
		assertTrue(smaller > last.getSheetNo());
		assertTrue(pages(open(importBook("b2", TestBooks.DEFAULT_PARAGRAPHS * 2), W, H)) > last.getSheetNo());
		// a new display size lays the open book out again
		mecl.updateDisplaySize(W * 3 / 4, H * 3 / 4);
		assertEquals(smaller, pages(mecl));
	}

	@Test
	public void turnsPagesAndJumps() throws Exception {
		File dir = importBook("b1", TestBooks.DEFAULT_PARAGRAPHS);
		String text = text(dir);
		MeclWrapper mecl = open(dir, W, H);

		SheetInfo first = mecl.getSheetInfoBySheetNo(1);
		SheetInfo next = mecl.getSheetInfoBySheetNo(first.getSheetNo() + 1);
		// Sheets are numbered from 1, so the sheet after the first is number 2.
		assertEquals(2, next.getSheetNo());
		// Consecutive pages neither overlap nor skip a character: each starts one textNo after the
		// previous one ends.
		assertEquals(first.getLastTextNo() + 1, next.getTopTextNo());
		assertFalse(first.isLastPage());
		assertEquals(first.getTopTextNo(), mecl.getSheetInfoBySheetNo(next.getSheetNo() - 1).getTopTextNo());
		// Asking for a sheet past the last gives null rather than a clamped page; so does a textNo
		// past the end of the text below.
		assertNull(mecl.getSheetInfoBySheetNo(pages(mecl) + 1));

		int target = text.indexOf("Second chapter, paragraph 3.");
		SheetInfo at = mecl.getSheetInfoByTextNo(target);
		assertTrue(at.getTopTextNo() <= target && target <= at.getLastTextNo());
		assertNotNull(at.getCharInfoByTextNo(target));
		// getSheetNoFromTextNo agrees with the sheet found by textNo, so a jump can use either
		// call.
		assertEquals(at.getSheetNo(), mecl.getSheetNoFromTextNo(target));
		assertNull(mecl.getSheetInfoByTextNo(text.length() + 10));
	}

	@Test
	public void numbersASectionRangeFromTheSectionStart() throws Exception {
		File dir = importBook("b1", TestBooks.DEFAULT_PARAGRAPHS);
		String text = text(dir);
		int start = text.indexOf("First chapter, paragraph 1.");
		MeclWrapper mecl = new MeclWrapper();
		mecl.openDocument(dir.getPath(), W, H, 160, null);
		mecl.initializeDocument();

		// the reader opens a section as its range shifted by 2 and subtracts the section start
		// from stored positions: textNo 0 is the section start, the first page starts there
		assertEquals(0, mecl.openDataSource("0001", start + 2, text.length() + 2));
		assertEquals(0, mecl.getSheetInfoByTextNo(0).getTopTextNo());
		// Four slots leave room, but only one hit is expected inside the section.
		int[] hits = new int[4];
		assertEquals(1, mecl.searchFullText("First chapter, paragraph 2.", hits, null));
		// Search hits come back section-relative as well: the file index minus start.
		assertEquals(text.indexOf("First chapter, paragraph 2.") - start, hits[0]);
		// Passing null for both arrays still returns the hit count.
		assertEquals(0, mecl.searchFullText("Chapter One", null, null));
	}

	/** A canvas that keeps what is drawn on it: text as {x, y, colour}, bitmaps as their rect. */
	private static final class RecordingCanvas extends Canvas {
		/**
		 * The colour is stored as a float next to the coordinates and cast back to an int when
		 * read.
		 */
		final List<float[]> texts = new ArrayList<float[]>();
		final List<RectF> bitmaps = new ArrayList<RectF>();

		RecordingCanvas(Bitmap bitmap) {
			super(bitmap);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// The call is recorded and then still passed to super, so the bitmap gets real output.
			texts.add(new float[] {x, y, paint.getColor()});
			super.drawText(text, x, y, paint);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
			// The rect is copied so that later changes to the caller's RectF do not alter the
			// record.
			bitmaps.add(new RectF(dst));
			super.drawBitmap(bitmap, src, dst, paint);
		}
	}

	private static RecordingCanvas draw(SheetInfo sheet, RangeColor[] ranges, SheetDrawUtils.SheetDrawCallback cb) {
		// A fresh bitmap is used for each call, so each RecordingCanvas holds only one page's
		// draws.
		RecordingCanvas canvas = new RecordingCanvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
		SheetDrawUtils.SheetDrawParams params = new SheetDrawUtils.SheetDrawParams();
		params.set(W, H, 0, 0, 1.0f);
		// Passing null ranges draws with no selection, and a null callback supplies no image
		// bytes; drawsPage passes a callback only for the image page.
		SheetDrawUtils.drawSheetForegroundElements(canvas, sheet, W, H, ranges, false, params, cb);
		return canvas;
	}

	@Test
	public void drawsPage() throws Exception {
		File dir = importBook("b1", TestBooks.DEFAULT_PARAGRAPHS);
		MeclWrapper mecl = open(dir, W, H);
		SheetInfo sheet = mecl.getSheetInfoBySheetNo(1);

		RecordingCanvas plain = draw(sheet, null, null);
		// Each character on the sheet is drawn with exactly one drawText call.
		assertEquals(sheet.getCharCount(), plain.texts.size());
		int i = 0;
		// Only textNos that have char info are drawn, so the i-th recorded draw pairs with the
		// i-th such textNo in order.
		for (int t = sheet.getTopTextNo(); t <= sheet.getLastTextNo(); t++) {
			if (sheet.getCharInfoByTextNo(t) != null) {
				Rect box = mecl.getTextRangeAreas(1, t, t, null)[0];
				float[] ink = plain.texts.get(i++);
				// The engine's box for a single character must contain that character's draw
				// point.
				assertTrue(box + " " + ink[0] + "," + ink[1], box.contains((int) ink[0], (int) ink[1]));
				assertEquals(0xFF000000, (int) ink[2]);
			}
		}

		// a selection over the first three characters draws them in its colour
		RangeColor selection = new RangeColor();
		selection.mStart = sheet.getTopTextNo();
		int[] clipped = new int[2];
		// With an int[2], getTextRangeAreas writes the part of the range that lies on the sheet;
		// clipped[0] is the first textNo actually shown.
		mecl.getTextRangeAreas(1, sheet.getTopTextNo(), sheet.getLastTextNo(), clipped);
		// The end is inclusive: for clipped[0] = 10 the end is 12, which colours textNos 10, 11
		// and 12.
		selection.mEnd = clipped[0] + 2;
		selection.mColor = 0xFF4E93E8;
		RecordingCanvas selected = draw(sheet, new RangeColor[] {selection}, null);
		int coloured = 0;
		for (float[] ink : selected.texts) {
			coloured += (int) ink[2] == 0xFF4E93E8 ? 1 : 0;
		}
		assertEquals(3, coloured);
		// A selection changes only colours; the number of glyph draws stays the same.
		assertEquals(plain.texts.size(), selected.texts.size());

		// the block image takes a sheet of its own: no text, the image fitted with its aspect
		SheetInfo imagePage = null;
		// Scans from sheet 1 up to the first sheet with an image; the default book holds one, so
		// the scan stops before it passes the last page.
		for (int n = 1; imagePage == null; n++) {
			SheetInfo s = mecl.getSheetInfoBySheetNo(n);
			imagePage = s.getImgCount() > 0 ? s : null;
		}
		final byte[] png = TestBooks.png();
		// Only the image bytes are supplied; gaiji and poster lookups return null and no alternate
		// image is drawn.
		RecordingCanvas image = draw(imagePage, null, new SheetDrawUtils.SheetDrawCallback() {
			public byte[] getGaijiByteArray(SheetGaijiInfo gaiji) { return null; }
			public byte[] getImageByteArray(SheetImgInfo img, int pageIndex) { return png; }
			public byte[] getVideoPosterByteArray(SheetVideoInfo video) { return null; }
			public void drawAlternateImage(Canvas canvas, Rect rect, SheetDrawUtils.SheetDrawParams params) { }
		});
		assertEquals(0, imagePage.getCharCount());
		assertTrue(image.texts.isEmpty());
		assertEquals(1, image.bitmaps.size());
		RectF fitted = image.bitmaps.get(0);
		// The fitted rect keeps a width-to-height ratio of 1.5 (within 0.05) and lies inside the
		// image rect the engine gave.
		assertEquals(1.5f, fitted.width() / fitted.height(), 0.05f);
		assertTrue(new RectF(imagePage.getImgInfo(0).getImgRect()).contains(fitted));
	}

	@Test
	public void searches() throws Exception {
		File dir = importBook("b1", TestBooks.DEFAULT_PARAGRAPHS);
		String text = text(dir);
		MeclWrapper mecl = open(dir, W, H);

		int[] starts = new int[4];
		int[] lengths = new int[4];
		// The phrase occurs once per chapter; starts come back in text order, and lengths give the
		// matched length.
		assertEquals(2, mecl.searchFullText("paragraph 1.", starts, lengths));
		assertEquals(text.indexOf("paragraph 1."), starts[0]);
		assertEquals(text.lastIndexOf("paragraph 1."), starts[1]);
		assertEquals("paragraph 1.".length(), lengths[0]);
		assertEquals(0, mecl.searchFullText("zebra", null, null));

		// a hit across a link's commands: inclusive range of textNos, the return is the position after it
		int[] hit = new int[2];
		// The fifth argument is match case, as the two uppercase searches below show.
		int after = mecl.findText("See the next", 0, hit, true, true, false);
		assertEquals(text.indexOf("See "), hit[0]);
		// hit[1] is inclusive and lies past the query's own length from hit[0], because the link's
		// commands sit between "See " and "the next" in the text.
		assertEquals(text.indexOf("the next chapter") + "the next".length() - 1, hit[1]);
		// The return value is one past the last matched textNo, so it can be passed straight in as
		// the next start.
		assertEquals(hit[1] + 1, after);
		assertEquals(-1, mecl.findText("zebra", 0, hit, true, true, false));
		// match case is honoured; searching on from a hit finds the next one
		assertEquals(-1, mecl.findText("FIRST CHAPTER", 0, hit, true, true, false));
		assertTrue(mecl.findText("FIRST CHAPTER", 0, hit, true, false, false) > 0);
		assertEquals(text.indexOf("First chapter"), hit[0]);
		// Starting from the first hit's return value finds the second occurrence and not the first
		// again.
		mecl.findText("lazy dog", mecl.findText("lazy dog", 0, hit, true, true, false), hit, true, true, false);
		assertEquals(text.indexOf("lazy dog", text.indexOf("lazy dog") + 1), hit[0]);
	}

	@Test
	public void findsSentenceRange() throws Exception {
		// The paragraph is added to the second chapter before import, so the book holds sentences
		// with no spaces between them.
		File epub = addParagraph(TestBooks.writeEpub(new File(context.getCacheDir(), "jp.epub")),
				"\u3053\u308c\u306f\u4e00\u3064\u76ee\u306e\u6587\u3067\u3059\u3002"
				+ "\u732b\u304c\u5bdd\u3066\u3044\u308b\u3002\u72ac\u304c\u8d70\u308b\u3002");
		File dir = TestBooks.importEpub(context, epub, "jp");
		String text = text(dir);
		final MeclWrapper mecl = open(dir, W, H);

		// The position of a character inside the added paragraph, taken from the imported text.
		final int cat = text.indexOf("\u732b");
		// findSentenceRange searches sentence by sentence; it must end (an engine whose search
		// does not move forward keeps it looping)
		final int[][] result = new int[1][];
		// Runs on a daemon thread joined for 20 s, so a search that never ends fails the test
		// instead of hanging it, and cannot keep the JVM alive. The one-slot array lets the lambda
		// hand back its result.
		Thread search = new Thread(() -> result[0] = mecl.findSentenceRange(cat, 0));
		search.setDaemon(true);
		search.start();
		search.join(20000);
		assertFalse("findSentenceRange does not end", search.isAlive());
		int[] range = result[0];
		assertNotNull(range);
		assertTrue(range[0] <= cat && cat <= range[1]);
		// The returned range, read back as text, must lie inside the sentence that holds the
		// character.
		assertTrue("\u732b\u304c\u5bdd\u3066\u3044\u308b".contains(mecl.getTextByPosition(range[0], range[1], -1)));
	}

	/** Adds a paragraph at the end of OEBPS/ch2.xhtml of the EPUB. */
	private static File addParagraph(File epub, String paragraph) throws Exception {
		File out = new File(epub.getPath() + ".new");
		// Every entry is copied into a new file at the same path plus ".new", so the source EPUB
		// stays unchanged.
		try (ZipFile zip = new ZipFile(epub); ZipOutputStream dst = new ZipOutputStream(new FileOutputStream(out))) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = zip.getInputStream(entry)) {
					bytes.write(in.readAllBytes());
				}
				byte[] body = bytes.toByteArray();
				if (entry.getName().equals("OEBPS/ch2.xhtml")) {
					// Only the second chapter is rewritten: the paragraph goes in just before its
					// closing body tag.
					body = new String(body, StandardCharsets.UTF_8).replace("</body>", "<p>" + paragraph + "</p></body>")
							.getBytes(StandardCharsets.UTF_8);
				}
				ZipEntry copy = new ZipEntry(entry.getName());
				// ZipOutputStream needs size and CRC set before putNextEntry for a STORED entry,
				// so they are copied from the source. Other entries get only the name and are
				// compressed again.
				if (entry.getMethod() == ZipEntry.STORED) {
					copy.setMethod(ZipEntry.STORED);
					copy.setSize(entry.getSize());
					copy.setCrc(entry.getCrc());
				}
				dst.putNextEntry(copy);
				dst.write(body);
				dst.closeEntry();
			}
		}
		return out;
	}

	@Test
	public void givesTextAndFollowsLinks() throws Exception {
		File dir = importBook("b1", TestBooks.DEFAULT_PARAGRAPHS);
		String text = text(dir);
		MeclWrapper mecl = open(dir, W, H);

		int see = text.indexOf("See ");
		// The end index points at the "." before the break markup and is inclusive. The result is
		// the plain text, with the link's commands left out.
		assertEquals("See the next chapter and the note1.",
				mecl.getTextByPosition(see, text.indexOf(".<BR />", see), -1));

		// Offset 4 lands on the "n" of "next", inside the link's text.
		int linkChar = text.indexOf("the next chapter") + 4;
		SheetInfo sheet = mecl.getSheetInfoByTextNo(linkChar);
		Rect box = mecl.getTextRangeAreas(sheet.getSheetNo(), linkChar, linkChar, null)[0];
		// Hit-testing the centre of a character's box returns that same textNo.
		assertEquals(linkChar, mecl.getTextNoFromPos(box.centerX(), box.centerY()));
		AnchorInfo anchor = mecl.getAnchorInfo(sheet.getSheetNo(), box.centerX(), box.centerY());
		assertEquals(1, anchor.getAttrType());
		assertEquals("#OEBPS/ch2.xhtml_s2", anchor.getAttrText());
		// The anchor's fragment resolves to the textNo where the second chapter's text begins.
		assertTrue(text.startsWith(TestBooks.CHAPTER2, mecl.getAnchorTextNo(anchor.getAttrText())));
		// plain text carries no link; a range off the sheet has no boxes
		Rect plain = mecl.getTextRangeAreas(sheet.getSheetNo(), see, see, null)[0];
		assertNull(mecl.getAnchorInfo(sheet.getSheetNo(), plain.centerX(), plain.centerY()));
		// The last 20 characters are not on this sheet, so no boxes come back at all.
		assertNull(mecl.getTextRangeAreas(sheet.getSheetNo(), text.length() - 20, text.length() - 1, null));
	}

	@Test
	public void refusesKeyAndMissingBook() throws Exception {
		File dir = importBook("b1", TestBooks.DEFAULT_PARAGRAPHS);

		// A non-empty key on this book returns 3, while a wrong path returns 2. Even the book's
		// own content dir 0001 is not a book root.
		assertEquals(3, new MeclWrapper().openDocument(dir.getPath(), W, H, 160, "secret"));
		assertEquals(2, new MeclWrapper().openDocument(new File(dir, "missing").getPath(), W, H, 160, null));
		assertEquals(2, new MeclWrapper().openDocument(new File(dir, "0001").getPath(), W, H, 160, null));
		// an empty key is no key; before a data source is set the engine answers nothing
		MeclWrapper mecl = new MeclWrapper();
		assertEquals(0, mecl.openDocument(dir.getPath(), W, H, 160, ""));
		// Without openDataSource, a search returns -1 and sheet lookups return null.
		assertEquals(-1, mecl.findText("fox", 0, new int[2], true, true, false));
		assertNull(mecl.getSheetInfoBySheetNo(1));
		// Without initializeDocument, opening the same content dir that succeeds elsewhere returns
		// 1.
		assertEquals(1, mecl.openDataSource("0001", -1, -1));
	}
}
