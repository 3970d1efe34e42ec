/*
 * Robolectric tests of the step that fills a book's cache folder. They cover a full EPUB import
 * through TestBooks, an EPUB 2 with an NCX table of contents, the mode-0 unzip of an already
 * converted book file, and three broken inputs. For the broken inputs, each run must return -3 and
 * leave the cache status at -1. The tables are read back through utf16 and compared as text.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTaskTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * UTF_16 decoding uses a leading byte order mark to choose the byte order and drops it, so the
	 * comparisons below see only the table text.
	 */
	private static String utf16(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16);
	}

	@Test
	public void importsEpubIntoCache() throws Exception {
		File epub = TestBooks.writeEpub(new File(context.getCacheDir(), "book.epub"));
		File dir = TestBooks.importEpub(context, epub, "b1");

		// A full EPUB import gives status 2; the mode-0 unzip below gives 0, and a failed import
		// gives -1.
		assertEquals(2, CacheFiles.readCacheStatus(context, dir));
		assertTrue(utf16(new File(dir, "contents.tbl")).contains(TestBooks.TITLE + "\t0001\r\n"));
		assertTrue(utf16(new File(dir, "bookInfo.tbl")).contains(TestBooks.TITLE + "\t" + TestBooks.TITLE + "\t" + TestBooks.AUTHOR));
		assertEquals("2.0.400", utf16(new File(dir, "versionInfo.txt")));
		assertTrue(utf16(new File(dir, "0001/Info/section.tbl")).contains("\u6ce8\u91c8\t"));
		assertTrue(utf16(new File(dir, "0001/Info/note.tbl")).contains("OEBPS/ch1.xhtml_n1\t"));
		assertTrue(utf16(new File(dir, "0001/Image/image.tbl")).contains("0001.dat\tOEBPS/img.png\t96"));
		assertArrayEquals(TestBooks.png(), Files.readAllBytes(new File(dir, "0001/Image/0001.dat").toPath()));
		// Only aText.dat may remain; the .txt and .tmp intermediate files must be gone after the
		// import.
		assertFalse(new File(dir, "0001/Text/aText.txt").exists());
		assertFalse(new File(dir, "0001/Text/aText.tmp").exists());

		// The text holds both chapters, and each link_m.tbl byte offset points at its heading.
		String text = new String(Files.readAllBytes(new File(dir, "0001/Text/aText.dat").toPath()), StandardCharsets.UTF_16LE);
		// Unlike UTF_16, UTF_16LE keeps the byte order mark, so it stays in the text as character
		// 0.
		assertEquals('\uFEFF', text.charAt(0));
		assertTrue(text.contains("First chapter, paragraph 6.") && text.contains("Second chapter, paragraph 6."));
		String linkM = utf16(new File(dir, "0001/Info/link_m.tbl"));
		for (String[] heading : new String[][] {{"OEBPS/ch1.xhtml_s1", TestBooks.CHAPTER1}, {"OEBPS/ch2.xhtml_s2", TestBooks.CHAPTER2}}) {
			int at = linkM.indexOf(heading[0] + "\t");
			assertTrue(heading[0], at >= 0);
			// Each link_m.tbl row is label, byte offset, heading text, cut at the row's CRLF.
			String[] row = linkM.substring(at, linkM.indexOf("\r\n", at)).split("\t");
			assertEquals(heading[1], row[2]);
			// The offset counts bytes of the UTF-16LE file, mark included; halving it gives the
			// char index. For example, offset 2 becomes index 1, the first character after the
			// mark.
			assertTrue(text.startsWith(heading[1], Integer.parseInt(row[1]) / 2));
		}
	}

	@Test
	public void importsEpub2WithNcxAndEmptyPage() throws Exception {
		// EPUB 2: the TOC is an NCX named by spine toc=, and the second page has no body (no output).
		File epub = new File(context.getCacheDir(), "ncx.epub");
		// The prefix stops after the head so each page adds its own body; b.xhtml gets only the
		// closing tag, so it has no body.
		String xhtml = "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head>";
		String[][] entries = {
				{"mimetype", "application/epub+zip"},
				{"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
				{"content.opf", "<package unique-identifier=\"id\"><metadata><dc:title>Old</dc:title><dc:identifier id=\"id\">x</dc:identifier></metadata>"
						+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
						+ "<item id=\"a\" href=\"text/a.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "<item id=\"b\" href=\"text/b.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
						+ "<spine toc=\"ncx\"><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>"},
				{"toc.ncx", "<ncx><navMap><navPoint id=\"p1\"><navLabel><text>Part A</text></navLabel><content src=\"text/a.xhtml#top\"/></navPoint>"
						+ "<navPoint id=\"p2\"><navLabel><text>Part B</text></navLabel><content src=\"text/b.xhtml\"/></navPoint></navMap></ncx>"},
				{"text/a.xhtml", xhtml + "<body><p id=\"top\">Alpha text.</p></body></html>"},
				{"text/b.xhtml", xhtml + "</html>"},
		};
		writeZip(epub, entries);

		File dir = TestBooks.importEpub(context, epub, "n1");

		String linkM = utf16(new File(dir, "0001/Info/link_m.tbl"));
		// The label is the href path, an underscore and the fragment; offset 2 is the first
		// character after the 2-byte mark.
		assertTrue(linkM, linkM.contains("text/a.xhtml_top\t2\tPart A\r\n"));
		// The second entry has no fragment, so its label is the bare path; its offset is not fixed
		// because the empty page adds no text, so only the label and the title are checked.
		assertTrue(linkM, linkM.contains("text/b.xhtml\t"));
		assertTrue(linkM, linkM.contains("\tPart B\r\n"));
	}

	@Test
	public void unzipsConvertedBookIntoCache() throws Exception {
		File mcc = new File(context.getCacheDir(), "book.mcc");
		// The two binary entries are compared byte for byte below; the first two hold UTF-16 text.
		byte[][] files = {"versionInfo".getBytes(StandardCharsets.UTF_16), "compat".getBytes(StandardCharsets.UTF_16),
				{1, 2, 3, 4, (byte) 0xFE}, {9, 9}};
		String[] names = {"versionInfo.txt", "epubCompatibility.tbl", "0001/Text/aText.dat", "0001/Image/0001.dat"};
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mcc))) {
			for (int i = 0; i < names.length; i++) {
				zip.putNextEntry(new ZipEntry(names[i]));
				zip.write(files[i]);
				zip.closeEntry();
			}
		}

		// In mode 0, runCacheTask returns 0 on success.
		assertEquals(0, TestBooks.runCacheTask(context, mcc, "m1", 0));

		File dir = TestBooks.cacheDir(context, "m1");
		// Mode 0 extracts the tables and the text (status 0); images are left in the book file.
		assertEquals(0, CacheFiles.readCacheStatus(context, dir));
		// The first three entries are the tables and the text; the fourth, the image, must not be
		// extracted.
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(names[i], files[i], Files.readAllBytes(new File(dir, names[i]).toPath()));
		}
		assertFalse(new File(dir, names[3]).exists());
	}

	@Test
	public void failedImportLeavesNoReadyCache() throws Exception {
		// A zip whose mimetype is not EPUB
		File notEpub = new File(context.getCacheDir(), "other.epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(notEpub))) {
			zip.putNextEntry(new ZipEntry("mimetype"));
			zip.write("application/zip".getBytes(StandardCharsets.US_ASCII));
			zip.closeEntry();
		}
		// A mimetype other than EPUB makes the task return -3, and no ready cache is left behind.
		assertEquals(-3, TestBooks.runCacheTask(context, notEpub, "e1", 0));
		assertEquals(-1, CacheFiles.readCacheStatus(context, TestBooks.cacheDir(context, "e1")));

		// An EPUB whose container.xml names no rootfile
		File noRoot = new File(context.getCacheDir(), "noroot.epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noRoot))) {
			zip.putNextEntry(new ZipEntry("mimetype"));
			zip.write("application/epub+zip".getBytes(StandardCharsets.US_ASCII));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
			zip.write("<container><rootfiles></rootfiles></container>".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		assertEquals(-3, TestBooks.runCacheTask(context, noRoot, "e2", 0));
		assertEquals(-1, CacheFiles.readCacheStatus(context, TestBooks.cacheDir(context, "e2")));

		// An EPUB whose spine item falls back through a cycle that never returns to it and holds no
		// XHTML item: the import ends with an error instead of following the cycle for ever
		File cycle = new File(context.getCacheDir(), "cycle.epub");
		writeZip(cycle, new String[][] {
				{"mimetype", "application/epub+zip"},
				{"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
				{"content.opf", "<package unique-identifier=\"id\"><metadata><dc:title>Loop</dc:title><dc:identifier id=\"id\">y</dc:identifier></metadata>"
						+ "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
						+ "<item id=\"a\" href=\"a.png\" media-type=\"image/png\" fallback=\"b\"/>"
						+ "<item id=\"b\" href=\"b.png\" media-type=\"image/png\" fallback=\"c\"/>"
						+ "<item id=\"c\" href=\"c.png\" media-type=\"image/png\" fallback=\"b\"/></manifest>"
						+ "<spine><itemref idref=\"a\"/></spine></package>"},
				{"nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><nav id=\"toc\"><ol></ol></nav></body></html>"}});
		// A one-element array lets the lambda hand its result back to the test thread.
		int[] result = {0};
		Thread importer = new Thread(() -> {
			try {
				result[0] = TestBooks.runCacheTask(context, cycle, "e3", 0);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// As a daemon thread, an import that hangs cannot keep the JVM alive after the join below
		// gives up.
		importer.setDaemon(true);
		importer.start();
		// The join waits at most 20 seconds; isAlive then shows whether the import is still
		// running.
		importer.join(20000);
		assertFalse("the import does not end", importer.isAlive());
		// If the thread threw, the result keeps its first value, 0, so this check fails.
		assertEquals(-3, result[0]);
		assertEquals(-1, CacheFiles.readCacheStatus(context, TestBooks.cacheDir(context, "e3")));
	}

	/**
	 * Writes each name and UTF-8 text pair as an entry, in the given order and with default
	 * compression.
	 */
	private static void writeZip(File file, String[][] entries) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String[] entry : entries) {
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}
}
