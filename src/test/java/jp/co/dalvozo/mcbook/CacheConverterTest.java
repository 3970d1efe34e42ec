/*
 * Checks that background conversion refuses a book file whose only entry is versionInfo.txt. The
 * test starts the conversion, waits on a latch for the callback, and then expects the code -1 and
 * a file whose bytes are unchanged from before the call.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheConverterTest {

	@Test
	public void legacyRepackIsRefusedAndBookKept() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File mcc = new File(context.getCacheDir(), "legacy.mcc");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mcc))) {
			zip.putNextEntry(new ZipEntry("versionInfo.txt"));
			// The version text is encoded in UTF-16LE and begins with a byte order mark character.
			zip.write("\uFEFF2.0.100".getBytes(StandardCharsets.UTF_16LE));
			zip.closeEntry();
		}
		byte[] before = Files.readAllBytes(mcc.toPath());

		CountDownLatch done = new CountDownLatch(1);
		// The value starts at 99, so the -1 check fails unless the callback really set it.
		AtomicInteger result = new AtomicInteger(99);
		CacheConverter.convertBookInBackground(context, Uri.fromFile(mcc), "legacy", code -> {
			result.set(code);
			done.countDown();
		});

		// The wait has a 10 second limit, so a callback that never comes fails the test instead of
		// hanging it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(-1, result.get());
		assertArrayEquals(before, Files.readAllBytes(mcc.toPath()));
	}
}
