/*
 * Opens a generated EPUB through SourceUtils by its file URI and checks the ContentSource it
 * returns. That source is local and has a mimetype entry, reads entries by path as bytes, and
 * reports a missing entry with false and null rather than an exception. After release its closed
 * field is set.
 */
package jp.co.dalvozo.mcbook.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SourceUtilsTest {

	@Test
	public void opensBookFileAndReadsEntry() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File epub = TestBooks.writeEpub(new File(context.getCacheDir(), "book.epub"));

		// The path goes in as a file URI string, with null as the second argument.
		ContentSource source = SourceUtils.openSource(epub.toURI().toString(), null);

		assertTrue(source.hasMimeType);
		assertFalse(source.isRemote());
		assertEquals("application/epub+zip", new String(source.readBytes("mimetype"), StandardCharsets.US_ASCII));
		assertTrue(new String(source.readBytes("OEBPS/ch1.xhtml"), StandardCharsets.UTF_8).contains(TestBooks.CHAPTER1));
		assertTrue(source.exists("OEBPS/img.png"));
		assertFalse(source.exists("OEBPS/missing.xhtml"));
		// Reading an absent entry returns null rather than throwing.
		assertNull(source.readBytes("OEBPS/missing.xhtml"));
		source.release();
		assertTrue(source.closed);
	}
}
