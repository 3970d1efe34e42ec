/*
 * Builds a one-chapter EPUB in the cache directory, opens it in the reader and drives three taps
 * that the engine must answer. The chapter holds a table, an inline video, an image wrapped in an
 * altinfo link, and a second heading. Each test opens the book afresh through ReaderShot. show
 * moves the page to the first sheet holding a video or an image, and find searches the view tree
 * for a shown overlay view. put and table write zip entries and tables in the import's format. The
 * image-map test repacks the imported book directory into an .mcc archive with two extra tables
 * before it opens it.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reader jobs that the engine answers: a double tap on a table opens its window with the cells, a
 * tap on an inline video plays the clip's own file, a tap on an image map's area follows its link.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityEngineLinksTest {
	/**
	 * book() packs exactly these bytes as OEBPS/clip.mp4, and the video test compares the
	 * extracted file against them byte for byte, so both sides stay in step.
	 */
	private static final byte[] CLIP = "clip.mp4 bytes".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void aDoubleTapOnATableShowsItsCellsInTheTableWindow() throws Exception {
		MainActivity reader = ReaderShot.open(book(), MainActivityTest.options(true)).get();
		// searchFullText fills at[0] with the text position of the first hit for Kobe; the second
		// array, for the length, is not read afterwards.
		int[] at = new int[1];
		reader.bookSession.meclWrapper.searchFullText("Kobe", at, new int[1]);
		// getTextRangeAreas for that single position on the current sheet gives the rectangle of
		// the Kobe cell, whose centre the taps aim at.
		Rect cell = reader.bookSession.meclWrapper.getTextRangeAreas(reader.pageView.getCurrentSheetInfo().getSheetNo(), at[0], at[0], null)[0];
		long down = SystemClock.uptimeMillis();
		// Four events 80 ms apart alternate down and up at the same point: down at +0, up at +80,
		// down at +160, up at +240, which gives two quick taps on the cell.
		for (int i = 0; i < 4; i++)
			reader.pageView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 80, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, cell.centerX(), cell.centerY(), 0));
		// The wait ends only once the table window exists and is visible, since floatWindow stays
		// null until then.
		ReaderShot.run(() -> reader.floatWindow != null && reader.floatWindow.getVisibility() == View.VISIBLE);
		SheetInfo table = reader.bookData.getSheetInfoBySheetNo(1);
		// The text from position 0 to the last text number of sheet 1 must be the four cells in
		// row order, joined by single spaces once trimmed.
		assertEquals("Port Ships Kobe 12", reader.bookData.mecl.getTextRangeStr(0, table.getLastTextNo(), false).trim());
	}

	@Test
	public void aTapOnAnInlineVideoPlaysTheClipsFile() throws Exception {
		MainActivity reader = ReaderShot.open(book(), MainActivityTest.options(true)).get();
		show(reader, true);
		// The overlay's VideoView appears only after the video sheet is laid out, so the wait
		// comes before the view is fetched.
		ReaderShot.run(() -> find(reader.pageView, "SheetOverlayLayout$VideoView") != null);
		View video = find(reader.pageView, "SheetOverlayLayout$VideoView");
		long down = SystemClock.uptimeMillis();
		// A down and an up at (5, 5) inside the video view, 50 ms apart, make a single tap.
		video.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// The player's path is set only once the clip has been written out, which is what the wait
		// checks.
		ReaderShot.run(() -> reader.audioPlayer != null && reader.audioPlayer.getPath() != null);
		String path = reader.audioPlayer.getPath();
		// The clip must be extracted under Temporary/0001/Video while keeping its OEBPS path from
		// the archive.
		assertTrue(path, path.endsWith("/Temporary/0001/Video/OEBPS/clip.mp4"));
		assertArrayEquals(CLIP, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void aTapOnAnImageMapAreaFollowsItsLink() throws Exception {
		// the import writes no image-map tables (its SVG filter is off); a converted book carries them
		File dir = TestBooks.importEpub(RuntimeEnvironment.getApplication(), book(), "map");
		// The .mcc goes beside the imported directory, and every regular file of that directory
		// goes in under its path relative to the directory.
		File mcc = new File(dir.getParentFile(), "map.mcc");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mcc))) {
			for (File file : Files.walk(dir.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new))
				put(zip, dir.toPath().relativize(file.toPath()).toString(), Files.readAllBytes(file.toPath()));
			// The link table sends the label 0001, the same label as the altinfo:0001 href in the
			// chapter, to svg0001.tbl.
			put(zip, "0001/Info/link_svg.tbl", table("\u30e9\u30d9\u30eb\u540d\t\u30c6\u30fc\u30d6\u30eb\u540d", "0001\tsvg0001.tbl"));
			// its left half links to the heading "Kobe"
			put(zip, "0001/Info/svg0001.tbl", table("id\t\u30ea\u30f3\u30af\u5148\t\u5f62\u72b6\tx\ty\twidth\theight",
					"1\tOEBPS/ch1.xhtml_s2\trect\t0.000000\t0.000000\t0.500000\t1.000000"));
		}
		// The repacked .mcc archive is opened here, not the EPUB.
		MainActivity reader = ReaderShot.open(mcc, MainActivityTest.options(true)).get();
		Rect image = show(reader, false).getImgInfo(0).getImgRect();
		// A quarter of the width in from the left edge falls inside the area, which covers x from
		// 0 to 0.5 of the image.
		MainActivityZoomTest.tap(reader, image.left + image.width() / 4, image.centerY());
		int target = reader.anchorTable.linkHommonTable.find("OEBPS/ch1.xhtml_s2").position;
		// The jump has worked once the anchor's target position lies between the head and the tail
		// of the text shown.
		ReaderShot.run(() -> reader.pageView.getTextPositionHead() <= target && target <= reader.pageView.getTextPositionTail());
		String shown = reader.bookSession.meclWrapper.getTextByPosition(target, reader.pageView.getTextPositionTail(), -1);
		assertTrue(shown, shown.startsWith("Kobe"));
	}

	/** Shows the first sheet holding a video (or an image) and returns it. */
	private static SheetInfo show(MainActivity reader, boolean video) {
		MeclWrapper mecl = reader.bookSession.meclWrapper;
		SheetInfo sheet = mecl.getSheetInfoBySheetNo(1);
		// The walk starts at sheet 1 and moves on to sheets 2, 3 and so on until a sheet has at
		// least one video, or at least one image when video is false.
		for (int n = 2; (video ? sheet.getVideoCount() : sheet.getImgCount()) == 0; n++)
			sheet = mecl.getSheetInfoBySheetNo(n);
		// top is copied into its own local so the waiting lambda can read it, and the wait ends
		// when the current sheet starts at that text.
		int top = sheet.getTopTextNo();
		reader.pageView.jumpToTextPosition(top, false);
		ReaderShot.run(() -> reader.pageView.getCurrentSheetInfo().getTopTextNo() == top);
		return sheet;
	}

	private static View find(View view, String type) {
		// Classes are matched by name suffix, so a nested overlay type such as
		// SheetOverlayLayout$VideoView is matched through its binary name. A match that is not
		// shown is passed over.
		if (view.getClass().getName().endsWith(type) && view.isShown())
			return view;
		// Putting the instanceof check in the loop condition makes a plain view run no iterations
		// and fall through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** A book of one chapter: a table, an inline video, an image map (an altinfo: link) and a heading. */
	private static File book() throws Exception {
		// The file path is fixed, so each call overwrites the previous archive.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "harbours.epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// The mimetype entry is written first, as the EPUB container layout expects.
			put(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
			put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
			// The manifest lists the nav, the chapter, the clip and the image, but the spine holds
			// only the chapter.
			put(zip, "OEBPS/content.opf", ("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Harbours</dc:title><dc:identifier id=\"uid\">urn:uuid:harbours</dc:identifier>"
					+ "<dc:language>en</dc:language><meta property=\"dcterms:modified\">2020-01-01T00:00:00Z</meta></metadata><manifest>"
					+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
					+ "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"clip\" href=\"clip.mp4\" media-type=\"video/mp4\"/><item id=\"img\" href=\"img.png\" media-type=\"image/png\"/>"
					+ "</manifest><spine><itemref idref=\"ch1\"/></spine></package>").getBytes(StandardCharsets.UTF_8));
			String head = "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>Harbours</title></head><body>";
			put(zip, "OEBPS/nav.xhtml", (head + "<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">Harbours</a></li></ol></nav></body></html>").getBytes(StandardCharsets.UTF_8));
			// The second heading's id s2 is the fragment that the image-map row and the anchor
			// lookup name as OEBPS/ch1.xhtml_s2.
			put(zip, "OEBPS/ch1.xhtml", (head + "<h1>Harbours</h1><p>Ports and their ships.</p>"
					+ "<table><tr><td>Port</td><td>Ships</td></tr><tr><td>Kobe</td><td>12</td></tr></table>"
					+ "<p><video src=\"clip.mp4\" width=\"320\" height=\"240\" controls=\"controls\"/></p>"
					+ "<p><a href=\"altinfo:0001\"><img src=\"img.png\" alt=\"map\"/></a></p>"
					+ "<h1 id=\"s2\">Kobe</h1><p>The port of Kobe.</p></body></html>").getBytes(StandardCharsets.UTF_8));
			put(zip, "OEBPS/clip.mp4", CLIP);
			put(zip, "OEBPS/img.png", TestBooks.png());
		}
		return file;
	}

	/** A table as the import writes them: UTF-16 with a byte-order mark, version and heading lines. */
	private static byte[] table(String heading, String row) {
		// StandardCharsets.UTF_16 encodes big-endian with a byte-order mark. Lines end in CR LF,
		// and the version line comes before the heading line.
		return ("2.0.400.200\r\n" + heading + "\r\n" + row + "\r\n").getBytes(StandardCharsets.UTF_16);
	}

	private static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
		// Each call writes one whole entry and closes it, so the next putNextEntry can start a new
		// one.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}
}
