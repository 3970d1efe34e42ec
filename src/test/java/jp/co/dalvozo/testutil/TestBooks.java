/*
 * Builds EPUB files on disk and runs the app's cache import on them by reflection, so tests can
 * check what the import makes of a known book. writeEpub and writeTextEpub write a zip whose first
 * entry is the stored mimetype, followed by the container, the package document, the nav and the
 * chapters. png supplies the image bytes, building each part with chunk. importEpub calls
 * runCacheTask in mode 0 and then cacheDir; both look up the import classes by name at run time,
 * so a book must be written before it is imported.
 */
package jp.co.dalvozo.testutil;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.mcbook.MCBookViewerOptions;

/**
 * Writes a small EPUB for tests and imports it with the project's CacheTask (mode 0).
 *
 * The book: title {@link #TITLE}, author {@link #AUTHOR}; a nav document; two chapters
 * (OEBPS/ch1.xhtml with heading {@link #CHAPTER1} and id "s1", OEBPS/ch2.xhtml with heading
 * {@link #CHAPTER2} and id "s2"), each with several paragraphs; chapter 1 has an internal link to
 * ch2.xhtml#s2, a footnote reference to the footnote "n1" and the PNG image OEBPS/img.png (3 x 2
 * pixels, 96 dpi).
 */
public final class TestBooks {
	public static final String TITLE = "Test Book";
	public static final String AUTHOR = "Test Author";
	public static final String CHAPTER1 = "Chapter One";
	public static final String CHAPTER2 = "Chapter Two";
	/** Text of the footnote body. */
	public static final String NOTE_TEXT = "A footnote body.";
	/** Paragraphs per chapter written by {@link #writeEpub(File)}. */
	public static final int DEFAULT_PARAGRAPHS = 6;

	private TestBooks() {
	}

	/** Writes the book with {@link #DEFAULT_PARAGRAPHS} paragraphs per chapter; returns file. */
	public static File writeEpub(File file) throws IOException {
		return writeEpub(file, DEFAULT_PARAGRAPHS);
	}

	/** Writes the book with the given number of paragraphs per chapter (more text); returns file. */
	public static File writeEpub(File file, int paragraphs) throws IOException {
		// Parent directories are created first because FileOutputStream fails when the folder is
		// missing. The zip is complete only once the try block closes it, which writes the central
		// directory.
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// The mimetype entry must come before every other entry, so this call stays first.
			putMimetypeAndContainer(zip);
			// The manifest lists each entry written below, and the spine puts ch1 before ch2. An
			// item here without its entry, or an entry without an item, changes what the import
			// sees.
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<dc:title>" + TITLE + "</dc:title><dc:creator>" + AUTHOR + "</dc:creator>"
					+ "<dc:publisher>Test Publisher</dc:publisher><dc:identifier id=\"uid\">urn:uuid:test-book-1</dc:identifier>"
					+ "<dc:language>en</dc:language><meta property=\"dcterms:modified\">2020-01-01T00:00:00Z</meta>"
					+ "</metadata><manifest>"
					+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
					+ "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"ch2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"img\" href=\"img.png\" media-type=\"image/png\"/>"
					+ "</manifest><spine page-progression-direction=\"ltr\">"
					+ "<itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>");
			// The nav anchors target the ids s1 and s2 given to the chapter headings, so renaming
			// either side breaks the table of contents.
			put(zip, "OEBPS/nav.xhtml", head("Contents")
					+ "<nav epub:type=\"toc\" id=\"toc\"><ol>"
					+ "<li><a href=\"ch1.xhtml#s1\">" + CHAPTER1 + "</a></li>"
					+ "<li><a href=\"ch2.xhtml#s2\">" + CHAPTER2 + "</a></li>"
					+ "</ol></nav></body></html>");
			StringBuilder ch1 = new StringBuilder(head(CHAPTER1));
			ch1.append("<h1 id=\"s1\">").append(CHAPTER1).append("</h1>");
			// The noteref "#n1" points at the aside with id n1 appended after the paragraphs. The
			// link to ch2.xhtml#s2 matches the h1 id in chapter 2.
			ch1.append("<p>See <a href=\"ch2.xhtml#s2\">the next chapter</a> and the note"
					+ "<a epub:type=\"noteref\" href=\"#n1\">1</a>.</p>");
			// img.png resolves against OEBPS/, so it names the OEBPS/img.png entry written at the
			// end.
			ch1.append("<p><img src=\"img.png\" alt=\"picture\"/></p>");
			paragraphs(ch1, "First", paragraphs);
			ch1.append("<aside epub:type=\"footnote\" id=\"n1\"><p>").append(NOTE_TEXT).append("</p></aside>");
			ch1.append("</body></html>");
			put(zip, "OEBPS/ch1.xhtml", ch1.toString());
			StringBuilder ch2 = new StringBuilder(head(CHAPTER2));
			ch2.append("<h1 id=\"s2\">").append(CHAPTER2).append("</h1>");
			paragraphs(ch2, "Second", paragraphs);
			ch2.append("</body></html>");
			put(zip, "OEBPS/ch2.xhtml", ch2.toString());
			// The binary image bytes bypass put, which would encode a string as UTF-8.
			zip.putNextEntry(new ZipEntry("OEBPS/img.png"));
			zip.write(png());
			zip.closeEntry();
		}
		return file;
	}

	/**
	 * Imports the EPUB with CacheTask (mode 0) into the cache dir of bookId
	 * (filesDir/mor_cache/bookId) and returns that dir. Fails (AssertionError) unless the task
	 * returns 0.
	 */
	public static File importEpub(Context context, File epub, String bookId) throws Exception {
		// Mode 0 is the import mode; any other result code becomes an AssertionError that names
		// it.
		int result = runCacheTask(context, epub, bookId, 0);
		if (result != 0) {
			throw new AssertionError("CacheTask returned " + result);
		}
		return cacheDir(context, bookId);
	}

	/** Runs CacheTask.doInBackground in the given mode on the book file; returns its result. */
	public static int runCacheTask(Context context, File book, String bookId, int mode) throws Exception {
		Class<?> sourceUtils = Class.forName("jp.co.dalvozo.mcbook.content.SourceUtils");
		Class<?> hostType = Class.forName("jp.co.dalvozo.mcbook.content.ContentSource$Host");
		// openSource is static, so invoke gets null as receiver. The book goes in as a file URI
		// string, and the host argument is null.
		Object source = sourceUtils.getMethod("openSource", String.class, hostType)
				.invoke(null, book.toURI().toString(), null);
		Class<?> task = Class.forName("jp.co.dalvozo.mcbook.CacheTask");
		Class<?> listenerType = Class.forName("jp.co.dalvozo.mcbook.CacheFiles$ProgressListener");
		// The listener is a dynamic proxy whose every method returns null, so progress callbacks
		// have no effect.
		Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(),
				new Class<?>[] {listenerType}, (proxy, method, args) -> null);
		// The first declared constructor is taken and given seven arguments in this order. If that
		// constructor's parameter list differs, newInstance throws IllegalArgumentException.
		// setAccessible lets a non-public constructor be called.
		Constructor<?> constructor = task.getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		Object instance = constructor.newInstance(context, source, Uri.fromFile(book),
				cacheDir(context, bookId), new MCBookViewerOptions(), mode, listener);
		// doInBackground takes varargs Void..., which reflection sees as a single Void[]
		// parameter.
		Method run = task.getDeclaredMethod("doInBackground", Void[].class);
		run.setAccessible(true);
		// Casting the empty array to Object passes it as that single argument. Without the cast,
		// invoke would spread it as zero arguments and fail with a wrong argument count.
		return ((Integer) run.invoke(instance, (Object) new Void[0])).intValue();
	}

	/** The cache dir CacheTask uses for bookId: filesDir/mor_cache/bookId. */
	public static File cacheDir(Context context, String bookId) throws Exception {
		Class<?> cacheFiles = Class.forName("jp.co.dalvozo.mcbook.CacheFiles");
		// getCacheSubdir is static and looked up by name, so a change to its signature fails here
		// at run time, not at compile time.
		return (File) cacheFiles.getMethod("getCacheSubdir", Context.class, String.class)
				.invoke(null, context, bookId);
	}

	/**
	 * Returns the XHTML start up to the open body tag; each caller appends its content and closes
	 * with </body></html>. The epub namespace declared here is what the epub:type attributes in
	 * the chapters and nav rely on.
	 */
	private static String head(String title) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
				+ "<head><title>" + title + "</title></head><body>";
	}

	private static void paragraphs(StringBuilder sb, String word, int count) {
		for (int i = 1; i <= count; i++) {
			// Each paragraph is its label, e.g. "First chapter, paragraph 1.", followed by six
			// copies of the fox sentence. A count of zero or less appends nothing.
			sb.append("<p>").append(word).append(" chapter, paragraph ").append(i).append(".");
			for (int j = 0; j < 6; j++) {
				sb.append(" The quick brown fox jumps over the lazy dog.");
			}
			sb.append("</p>");
		}
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		// Text is encoded as UTF-8 to match the encoding named in every XML declaration written
		// here.
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/** A 3 x 2 RGB PNG with a pHYs chunk of 3780 pixels per metre (96 dpi). */
	public static byte[] png() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		// The eight-byte PNG file signature opens the stream, before any chunk.
		data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(ihdr);
		// Width 3 and height 2 are written as big-endian ints. With the five bytes after them, the
		// IHDR body is 13 bytes.
		h.writeInt(3);
		h.writeInt(2);
		h.write(new byte[] {8, 2, 0, 0, 0});
		chunk(data, "IHDR", ihdr.toByteArray());
		ByteArrayOutputStream phys = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(phys);
		// There are 3780 pixels per metre on both axes; 3780 × 0.0254 = 96.01, which gives the 96
		// dpi the image carries.
		p.writeInt(3780);
		p.writeInt(3780);
		p.writeByte(1);
		chunk(data, "pHYs", phys.toByteArray());
		// Each of the 2 rows is 1 filter byte plus 3 pixels of 3 bytes, so raw has 2 × 10 = 20
		// bytes.
		byte[] raw = new byte[2 * (1 + 3 * 3)];
		// The loop starts at 1 and skips indices divisible by 10, so raw[0] and raw[10], the two
		// row filter bytes, stay 0. Every sample byte is 0x80.
		for (int i = 1; i < raw.length; i++) {
			raw[i] = (byte) (i % 10 == 0 ? 0 : 0x80);
		}
		// A default Deflater writes the zlib-wrapped stream that IDAT needs. The 20 input bytes
		// compress to far less than the 256-byte buffer, so the single deflate call after finish
		// returns all of it.
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buf = new byte[256];
		int len = deflater.deflate(buf);
		deflater.end();
		byte[] idat = new byte[len];
		System.arraycopy(buf, 0, idat, 0, len);
		chunk(data, "IDAT", idat);
		// IEND has an empty body and closes the image.
		chunk(data, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
		// Chunk layout is a big-endian body length, the four-byte type, the body, then a CRC-32
		// over type and body only, not the length.
		out.writeInt(body.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		// getValue gives the CRC in the low 32 bits of a long; the int cast keeps those bits, and
		// writeInt stores them big-endian.
		out.writeInt((int) crc.getValue());
	}

	/** The mimetype entry (first and stored, as EPUB asks) and a container naming OEBPS/content.opf. */
	private static void putMimetypeAndContainer(ZipOutputStream zip) throws IOException {
		byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
		ZipEntry entry = new ZipEntry("mimetype");
		// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream throws
		// ZipException. Storing keeps the mimetype bytes uncompressed.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(mimetype.length);
		CRC32 crc = new CRC32();
		crc.update(mimetype);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(mimetype);
		zip.closeEntry();
		// The container's full-path must name OEBPS/content.opf, where both writers put the
		// package document.
		put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
				+ "</rootfiles></container>");
	}

	/** A one-chapter EPUB whose body is the given paragraphs (e.g. Japanese text); returns file. */
	public static File writeTextEpub(File file, String... paragraphs) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			putMimetypeAndContainer(zip);
			// A second identifier and language ja set this book apart from writeEpub's. It has no
			// publisher, image or note.
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<dc:title>" + TITLE + "</dc:title><dc:identifier id=\"uid\">urn:uuid:test-book-2</dc:identifier>"
					+ "<dc:language>ja</dc:language><meta property=\"dcterms:modified\">2020-01-01T00:00:00Z</meta>"
					+ "</metadata><manifest>"
					+ "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
					+ "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "</manifest><spine><itemref idref=\"ch1\"/></spine></package>");
			put(zip, "OEBPS/nav.xhtml", head("Contents")
					+ "<nav epub:type=\"toc\" id=\"toc\"><ol><li><a href=\"ch1.xhtml\">" + CHAPTER1 + "</a></li></ol></nav></body></html>");
			StringBuilder ch1 = new StringBuilder(head(CHAPTER1));
			// Paragraph strings are appended verbatim, so markup characters in them are parsed as
			// XHTML. With no paragraphs, the body is empty and has no heading either.
			for (String paragraph : paragraphs)
				ch1.append("<p>").append(paragraph).append("</p>");
			ch1.append("</body></html>");
			put(zip, "OEBPS/ch1.xhtml", ch1.toString());
		}
		return file;
	}
}
