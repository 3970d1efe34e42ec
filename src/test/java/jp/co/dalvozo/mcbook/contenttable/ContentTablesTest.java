package jp.co.dalvozo.mcbook.contenttable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.co.dalvozo.mcbook.HeadlineFormatter;
import jp.co.dalvozo.mcbook.MeclWrapper;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.testutil.TestBooks;

@RunWith(RobolectricTestRunner.class)
public class ContentTablesTest {

	/** The tables of an imported book give the contents, sections, note and image. */
	@Test
	public void readsImportedBookTables() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File epub = TestBooks.writeEpub(new File(context.getCacheDir(), "book.epub"));
		File bookDir = TestBooks.importEpub(context, epub, "book");

		BookData bookData = new BookData(bookDir.getPath());
		assertEquals("0001", bookData.packageDocument.spine[0].version);
		assertEquals(TestBooks.TITLE, bookData.bookInfo.header.title);
		assertEquals(TestBooks.AUTHOR, bookData.bookInfo.header.author);

		ContentTables tables = new ContentTables(bookDir.getPath(), "0001");
		// body and notes
		SectionTable.SectionRange[] ranges = tables.sectionTable.ranges;
		assertEquals(2, ranges.length);
		assertEquals(0, ranges[0].start);
		assertEquals(ranges[0].end, ranges[1].start);
		assertTrue(ranges[1].end > ranges[1].start);
		// table of contents: both chapters in order inside the body
		LinkTable.TocEntry[] toc = tables.linkMokujiTable.entries;
		assertEquals(2, toc.length);
		assertEquals(TestBooks.CHAPTER1, toc[0].title);
		assertEquals(TestBooks.CHAPTER2, toc[1].title);
		assertTrue(toc[0].position < toc[1].position);
		assertTrue(toc[1].position < ranges[0].end);
		assertSame(toc[1], tables.linkMokujiTable.findEntry(toc[1].position + 1));
		assertSame(toc[0], tables.linkMokujiTable.find(toc[0].label));
		// the note lies in the notes section
		NoteTable.NoteEntry note = tables.noteTable.entries[0];
		assertEquals(1, tables.noteTable.entries.length);
		assertTrue(note.position >= ranges[1].start && note.length <= ranges[1].end);
		assertSame(note, tables.noteTable.itemMap.get(note.label));
		assertSame(note, tables.noteTable.findEntry(note.position));
		// the image
		assertEquals(1, tables.imageTable.items.length);
		ImageTable.ImageEntry image = tables.imageTable.items[0];
		assertTrue(image.path.endsWith("img.png"));
		assertEquals(96, image.size);
		assertTrue(new File(bookDir, "0001/Image/" + image.fileName).isFile());
		assertNotNull(tables.imageTable.itemMap.get(image.path));
	}

	/**
	 * Table positions are the engine's text numbers: the contents lead to the chapter headings in
	 * the body opened as the reader opens it, the sections lie inside the text, and a note's range
	 * opened as the note window opens it gives the note.
	 */
	@Test
	public void tablePositionsAreEngineTextNumbers() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File epub = TestBooks.writeEpub(new File(context.getCacheDir(), "book.epub"));
		File bookDir = TestBooks.importEpub(context, epub, "book");
		ContentTables tables = new ContentTables(bookDir.getPath(), "0001");
		SectionTable.SectionRange[] ranges = tables.sectionTable.ranges;
		assertTrue(ranges[0].end <= ranges[1].start);
		assertTrue(ranges[1].end <= new File(bookDir, "0001/Text/aText.dat").length() / 2);

		// the body, opened with the section range shifted by 2 (MainActivity, launcher)
		MeclWrapper body = open(bookDir, ranges[0].start + 2, ranges[0].end + 2);
		int toc0 = tables.linkMokujiTable.entries[0].position;
		for (LinkTable.TocEntry entry : tables.linkMokujiTable.entries) {
			assertEquals(entry.title, body.getTextByPosition(entry.position, entry.position + entry.title.length() - 1, -1));
			SheetInfo sheet = body.getSheetInfoByTextNo(entry.position);
			assertTrue(sheet.getTopTextNo() <= entry.position && entry.position <= sheet.getLastTextNo());
		}
		// a preview stops at the end of the note holding its start (note.tbl: start, end)
		NoteTable chapter = new NoteTable("2.0.610.210\r\nh\r\nn\t" + (toc0 * 2) + "\t" + (toc0 * 2 + 10) + "\tT\t1\r\n");
		assertEquals("Chapt", HeadlineFormatter.format(body, null, chapter, toc0, -1, 80));
		body.releaseDocument();

		// the note, opened with its range (ReaderHostAdapter); the sheet numbers from position - 2
		NoteTable.NoteEntry note = tables.noteTable.entries[0];
		MeclWrapper window = open(bookDir, note.position, note.length);
		assertEquals(TestBooks.NOTE_TEXT, window.getTextByPosition(0, note.length - (note.position - 2), -1));
		window.releaseDocument();
	}

	private static MeclWrapper open(File bookDir, int begin, int end) {
		MeclWrapper mecl = new MeclWrapper();
		assertEquals(0, mecl.openDocument(bookDir.getPath(), 320, 470, 160, null));
		assertEquals(0, mecl.initializeDocument());
		assertEquals(0, mecl.openDataSource(mecl.getViewerInfo().getContentDir(0), begin, end));
		mecl.updateBookform(mecl.loadBookform());
		return mecl;
	}

	/** Rows shorter than the header, decimals written with a comma, positions outside every entry. */
	@Test
	public void readsShortRowsAndCommaDecimals() {
		// positions: byte offsets in the table, text numbers (bytes / 2) once read
		NoteTable notes = new NoteTable("2.0.610.210\r\nh\r\nn1\t10\r\nn2\t40\t60\tTwo\t1\r\n");
		assertEquals(2, notes.entries.length);
		assertEquals(null, notes.entries[0].title);
		assertSame(notes.entries[1], notes.findEntry(25));
		assertEquals(null, notes.findEntry(30));
		TtsParamTable tts = new TtsParamTable("2.0.520.210\r\nh\r\n1,5\t0.8\t1,0\t300\tdic\t1\t2\r\n");
		assertEquals(1.5f, tts.item.speed, 0.001f);
		assertEquals(0.8f, tts.item.pitch, 0.001f);
		assertEquals(2, tts.item.defaultSpeaker);
		LinkTable links = new LinkTable("2.0.400.200\r\nh\r\na\t200\tA\r\nb\t400\tB\r\n");
		assertEquals(null, links.findEntry(99));
		assertEquals("A", links.findEntry(199).title);
	}
}
