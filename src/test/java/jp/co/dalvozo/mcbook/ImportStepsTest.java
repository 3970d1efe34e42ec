/*
 * Builds small EPUBs with epub(), opens each in the reader through ReaderShot, and checks what the
 * reader shows or wrote into its book folder. The cases are a navigation page, the host's
 * direction, a settings archive, a scripted page and an embedded font. epub() joins the fixed
 * entries with the caller's extra ones and writes them through zip(). zip() stores the mimetype
 * entry first, uncompressed. utf16 makes the BOM-led little-endian tables that the settings
 * archive carries.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.mcbook.contenttable.NoteTable;
import jp.co.dalvozo.mecl.SheetDrawUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Import steps of an EPUB (HTML content pages, embedded fonts, the
 * navigation option, a composition settings archive) seen in the reader that imported the book.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportStepsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * With useNavigation the nav document becomes the book's contents page; its link works.
	 * In a book with a footnote the page ends the body, and the note keeps its text.
	 */
	@Test
	public void navigationDocumentBecomesAContentsPage() throws Exception {
		// The body adds a noteref link to an aside footnote with id n1.
		File book = epub("nav", "", "", "", "<p>Text<a epub:type=\"noteref\" href=\"#n1\">1</a>.</p>"
				+ "<aside epub:type=\"footnote\" id=\"n1\"><p>Note body.</p></aside>");
		MCBookViewerOptions options = MainActivityTest.options(true);
		options.useNavigation = true;
		MainActivity reader = ReaderShot.open(book, options).get();
		// Jumps to the link position whose label is the nav document's path inside the EPUB.
		reader.jumpToPosition(reader.bookSession.meclWrapper.mecl.getLinkPosFromLabel("OEBPS/nav.xhtml"), -1, true);
		// The first condition waits for the page to leave text position 0; after the link tap, the
		// second waits for it to come back to 0.
		ReaderShot.run(() -> reader.pageView.getTextPositionHead() > 0);
		MainActivityLinksTest.tapFirstLink(reader);
		ReaderShot.run(() -> reader.pageView.getTextPositionHead() == 0);
		// The chapter heading's anchor c1 must lie on the page now shown, at or before its tail.
		int target = reader.anchorTable.linkMokujiTable.find("OEBPS/ch1.xhtml_c1").position;
		assertTrue(target <= reader.pageView.getTextPositionTail());
		// This book has one footnote, so entries[0] is the entry for it.
		NoteTable.NoteEntry note = reader.anchorTable.noteTable.entries[0];
		String text = new String(Files.readAllBytes(new File(reader.bookPath, "0001/Text/aText.dat").toPath()),
				StandardCharsets.UTF_16LE);
		assertTrue(text.substring(note.position, note.length).contains("Note body."));
	}

	/** The host's direction reaches the import, and a horizontal EPUB opens vertical. */
	@Test
	public void hostDirectionReachesTheImport() throws Exception {
		MCBookViewerOptions options = MainActivityTest.options(true);
		options.contentId = "vertical"; // no stored settings of another test's "book"
		// Direction 1 is set by the host; the assertion checks that the book's sheet parameters
		// carry this value.
		options.direction = 1;
		MainActivity reader = ReaderShot.open(epub("vertical", "", "", "", "<p>Text.</p>"), options).get();
		assertEquals(1, reader.bookSession.sheetParams.direction);
	}

	/** The settings archive the OPF links reaches tts_param.tbl and user.dat. */
	@Test
	public void settingsArchiveReachesTheReader() throws Exception {
		// The table is a version line, a header row and one data row; speed 1.5 in that row is
		// checked after opening.
		byte[] tts = utf16("2.0.520.210\r\nSpeed\tPitch\tVolume\tEndPause\tUserDic\tSpeakerSetting\tDefaultSpeaker\r\n"
				+ "1.5\t1.0\t1.0\t800\t\t1\t0\r\n");
		byte[] user = "user data".getBytes(StandardCharsets.UTF_8);
		// The OPF metadata link names settings.zip, relative to the OPF, and the extra entry puts
		// an archive of the two files at that path.
		File book = epub("settings", "<link rel=\"mcbook:compositionsetting\" href=\"settings.zip\"/>", "", "", "<p>Text.</p>",
				"OEBPS/settings.zip", zip("tts_param.tbl", tts, "user.dat", user));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		assertEquals(1.5f, reader.bookSession.contentTables.ttsParamTable.item.speed, 0f);
		assertArrayEquals(user, Files.readAllBytes(new File(reader.bookPath, "user.dat").toPath()));
	}

	/** A scripted page of the spine shows in the reader's web view. */
	@Test
	public void scriptedPageShowsInTheWebView() throws Exception {
		// The manifest gives its own ch1 item with the scripted property, so epub() leaves out its
		// default ch1 item.
		File book = epub("html", "", "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\" properties=\"scripted\"/>"
				+ "<item id=\"js\" href=\"app.js\" media-type=\"text/javascript\"/>",
				"<script src=\"app.js\"></script>", "<p>Scripted.</p>", "OEBPS/app.js", "var a;");
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		ReaderShot.run(() -> reader.pageView.htmlView.getVisibility() == android.view.View.VISIBLE);
		String url = Shadows.shadowOf(reader.pageView.htmlView.webViews[0]).getLastLoadedUrl();
		// The web view loads the page from the Temporary/0001/Html folder, under its original
		// OEBPS path.
		assertTrue(url, url.endsWith("/Temporary/0001/Html/OEBPS/ch1.xhtml"));
		assertEquals("var a;", new String(Files.readAllBytes(new File(reader.bookPath, "0001/Html/0002.js").toPath()), StandardCharsets.UTF_8));
	}

	/** A font of the book's @font-face draws the text set in its family. */
	@Test
	public void embeddedFontDrawsItsFamily() throws Exception {
		// Reads a TrueType file from the host's file system; the test needs that path to exist.
		byte[] font = Files.readAllBytes(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath());
		File book = epub("font", "", "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>"
				+ "<item id=\"f\" href=\"fonts/e.ttf\" media-type=\"font/ttf\"/>",
				"<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/>",
				"<p class=\"e\">EEE</p><p>zzz</p>",
				"OEBPS/style.css", "@font-face { font-family: \"Embedded\"; src: url(fonts/e.ttf); } .e { font-family: 'Embedded', serif }",
				"OEBPS/fonts/e.ttf", font);
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		// The font is copied byte for byte to Fonts/001.dat.
		assertArrayEquals(font, Files.readAllBytes(new File(reader.bookPath, "Fonts/001.dat").toPath()));
		Map<String, Set<Typeface>> drawn = new HashMap<>();
		// The canvas only records which typefaces draw each string and draws nothing, so the test
		// can compare faces.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.computeIfAbsent(text, k -> new HashSet<>()).add(paint.getTypeface());
			}
		};
		SheetDrawUtils.SheetDrawParams params = new SheetDrawUtils.SheetDrawParams();
		params.set(480, 800, 0, 0, 1.0f);
		SheetDrawUtils.drawSheetInfoCharacters(canvas, reader.pageView.getCurrentSheetInfo(), null, false, false, params);
		// The E of class e must use exactly one typeface, and that typeface must not be among
		// those used for the unstyled z.
		assertEquals(1, drawn.get("E").size());
		Typeface embedded = drawn.get("E").iterator().next();
		assertTrue(embedded != null && !drawn.get("z").contains(embedded));
	}

	private static byte[] utf16(String text) {
		// The output is a little-endian byte order mark, FF FE, and then the UTF-16LE body. For
		// example, "A" gives FF FE 41 00.
		byte[] body = text.getBytes(StandardCharsets.UTF_16LE);
		byte[] out = new byte[body.length + 2];
		out[0] = (byte) 0xFF;
		out[1] = (byte) 0xFE;
		System.arraycopy(body, 0, out, 2, body.length);
		return out;
	}

	/** A zip of name/content pairs (byte[] or String, UTF-8). */
	private static byte[] zip(Object... entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			// Arguments come in name and content pairs; an odd count runs past the array's end.
			for (int i = 0; i < entries.length; i += 2) {
				// A String is encoded as UTF-8; any other type than byte[] fails the cast.
				byte[] data = entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8)
						: (byte[]) entries[i + 1];
				ZipEntry entry = new ZipEntry((String) entries[i]);
				// A STORED entry needs its size and CRC set before putNextEntry, or
				// ZipOutputStream throws. This is done only for a mimetype entry that comes first.
				if (i == 0 && entries[i].equals("mimetype")) {
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(data.length);
					CRC32 crc = new CRC32();
					crc.update(data);
					entry.setCrc(crc.getValue());
				}
				zip.putNextEntry(entry);
				zip.write(data);
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/**
	 * An EPUB (file name.epub) with one chapter OEBPS/ch1.xhtml (head and body given), a nav
	 * document, the given extra metadata and manifest items, and more entries (name, content).
	 */
	private File epub(String name, String metadata, String manifest, String head, String body, Object... more)
			throws IOException {
		String xhtml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\""
				+ " xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>T</title>";
		Object[] entries = {"mimetype", "application/epub+zip",
				"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
						+ " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile"
						+ " full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
				"OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\""
						+ " version=\"3.0\" unique-identifier=\"uid\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
						+ "<dc:title>Steps</dc:title><dc:identifier id=\"uid\">urn:uuid:" + name + "</dc:identifier>"
						+ "<dc:language>en</dc:language><meta property=\"dcterms:modified\">2020-01-01T00:00:00Z</meta>"
						+ metadata + "</metadata><manifest>"
						+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
						+ (manifest.contains("id=\"ch1\"") ? "" : "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>") + manifest
						+ "</manifest><spine><itemref idref=\"ch1\"/></spine></package>",
				"OEBPS/nav.xhtml", xhtml + "</head><body><nav epub:type=\"toc\" id=\"toc\"><h1>Contents</h1><ol>"
						+ "<li><a href=\"ch1.xhtml#c1\">Chapter</a></li></ol></nav></body></html>",
				"OEBPS/ch1.xhtml", xhtml + head + "</head><body><h1 id=\"c1\">Chapter</h1>" + body + "</body></html>"};
		// The caller's entries go after the fixed ones, so mimetype stays the first entry and is
		// stored uncompressed.
		Object[] all = new Object[entries.length + more.length];
		System.arraycopy(entries, 0, all, 0, entries.length);
		System.arraycopy(more, 0, all, entries.length, more.length);
		// The file name comes from the name argument, so a second call with the same name
		// overwrites the earlier file in the app cache.
		File file = new File(app.getCacheDir(), name + ".epub");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(zip(all));
		}
		return file;
	}
}
