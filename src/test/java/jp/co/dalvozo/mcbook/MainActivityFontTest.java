/*
 * Serves a one-font zip archive and its list from a loopback file server, and stores the server's
 * address in the font downloader's preferences. It then opens a book and downloads the font from
 * the config page. The test checks that the row's status reports the download done and that the
 * open page's kanji font list has grown by one. find digs the ConfigView out of the latest
 * dialog's view tree. The server is stopped in finally whether the test passes or not.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.server.LoopbackFileServer;
import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A font offered by the (loopback) font server downloads from the config page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFontTest {

	/**
	 * Depth first; returns the first ConfigView met, or null when the tree holds none.
	 */
	static ConfigView find(android.view.View view) {
		if (view instanceof ConfigView)
			return (ConfigView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				ConfigView found = find(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void aFontDownloadsFromTheConfigPage() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File root = new File(app.getCacheDir(), "fontserver");
		root.mkdirs();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			zip.putNextEntry(new ZipEntry("gothic.ttf"));
			zip.write("a font".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		byte[] archive = zipped.toByteArray();
		StringBuilder md5 = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits. The mask turns it into a value from 0
		// to 255, so for example a byte of -1 prints as ff.
		for (byte b : MessageDigest.getInstance("MD5").digest(archive))
			md5.append(String.format("%02x", b & 0xff));
		Files.write(new File(root, "gothic.zip").toPath(), archive);
		// One tab-separated line: id 9, label Gothic, name gothic, two zeros, then the archive's
		// size and MD5. The id 9 is the key the test later looks up in downloadItemViews.
		Files.write(new File(root, "fontlist.txt").toPath(),
				("9\tGothic\tgothic\t0\t0\t" + archive.length + "\t" + md5 + "\n").getBytes(StandardCharsets.UTF_8));
		LoopbackFileServer server = new LoopbackFileServer(root);
		// start returns the port it bound, which goes into the server URL.
		int port = server.start();
		try {
			// commit writes the preferences at once, so the reader opened next sees this server
			// URL.
			app.getSharedPreferences(FontDownloader.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
					.putString(FontDownloader.KEY_SERVER_URL, "http://127.0.0.1:" + port + "/").commit();
			File book = TestBooks.writeEpub(new File(app.getCacheDir(), "book.epub"));
			MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();

			// the menu's font entry opens the config page's download list, once the server's list is in
			ConfigView[] page = new ConfigView[1];
			// The click is repeated on every retry, because the list from the server arrives
			// asynchronously and entry 9 only appears once it is in. The one-element array carries
			// the page out of the lambda.
			ReaderShot.run(() -> {
				reader.findViewById(ResourceIds.ViewId.mor_menu_download_font_layout).performClick();
				android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				page[0] = dialog == null ? null : find(dialog.getWindow().getDecorView());
				return page[0] != null && page[0].downloadItemViews.get(9) != null;
			});
			// The count is taken before the download so that the growth afterwards can be checked.
			int before = page[0].kanjiFontItem.getItemCount();
			android.view.View row = page[0].downloadItemViews.get(9).itemView;
			row.findViewById(ResourceIds.ViewId.mor_font_item_download).performClick();
			String done = reader.getString(ResourceIds.StringId.mor_config_font_download_done);
			// The download has finished once the row's status text equals the done string.
			ReaderShot.run(() -> done.equals(((android.widget.TextView) row.findViewById(ResourceIds.ViewId.mor_font_item_status)).getText().toString()));
			// the kanji font list of the page still open now offers the downloaded font as well
			assertEquals(before + 1, page[0].kanjiFontItem.getItemCount());
			assertEquals("Gothic", page[0].kanjiFontItem.labelForValue(1));
		} finally {
			server.stop();
		}
	}
}
