/*
 * Runs the font download path end to end against a local HTTP server whose font list offers three
 * fonts: one valid archive, one whose archive file is absent, and one whose archive fails its
 * checksum. setUp writes the server files, saves the server URL in the downloader's preferences,
 * builds the book, the FontDownloader and the settings dialog, and wires them so that a click on a
 * download row calls FontDownloader.download. Every state callback refreshes the dialog's rows,
 * and the tests check those rows, the downloader's per-font state and the files it writes. The
 * success test then draws the book's first page to confirm the new font is used.
 */
package jp.co.dalvozo.mcbook.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.mcbook.FontDownloader;
import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.d.Setting;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.ViewerInfo;
import jp.co.dalvozo.server.LoopbackFileServer;

/**
 * Fonts offered by the loopback stand-in of the font server are downloaded from the
 * settings dialog's font page, with progress, to their done state, and the book's page is then
 * drawn with the chosen font; a failed download reports its error.
 */
@RunWith(RobolectricTestRunner.class)
public class FontDownloadTest {
	/**
	 * setUp reads this system font as the archive payload, so Files.readAllBytes throws there and
	 * every test fails where the file is absent.
	 */
	private static final File SOURCE_FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private LoopbackFileServer server;
	private Activity activity;
	private WidgetBook book;
	private FontDownloader downloader;
	private ConfigView configView;
	/**
	 * Each entry is "fontNo resultCode", appended by the listener in call order; the tests wait on
	 * its size.
	 */
	private final List<String> states = new ArrayList<>();
	/**
	 * Each entry is "fontNo download|unzip percent", recording each progress call.
	 */
	private final List<String> progress = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// the server offers a regular font (archive present, checksum given), its bold pair whose
		// archive is missing, and a font whose archive does not match its checksum
		File root = temp.newFolder("server");
		byte[] font = Files.readAllBytes(SOURCE_FONT.toPath());
		// One archive with a single entry gothic.ttf serves both gothic.zip and mincho.zip; no
		// gothic_bold.zip is written.
		byte[] archive = zip("gothic.ttf", font);
		Files.write(new File(root, "gothic.zip").toPath(), archive);
		Files.write(new File(root, "mincho.zip").toPath(), archive);
		// Tab-separated rows, one per font: font number, label, name, two integers, archive length
		// and checksum. Gothic's checksum is the real digest of the archive; Gothic Bold's is
		// empty and its archive is never served; Mincho's literal differs from the archive's
		// digest.
		String list = "2\tGothic\tgothic\t0\t0\t" + archive.length + "\t" + md5(archive) + "\n"
				+ "3\tGothic Bold\tgothic_bold\t2\t2\t1000\t\n"
				+ "6\tMincho\tmincho\t0\t0\t" + archive.length + "\t0123456789abcdef0123456789abcdef\n";
		Files.write(new File(root, "fontlist.txt").toPath(), list.getBytes(StandardCharsets.UTF_8));
		server = new LoopbackFileServer(root);
		// start returns the bound port, which builds the server URL below.
		int port = server.start();

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(ResourceIds.StyleId.Dalvozo_Theme_Light_Dialog);
		// commit writes the URL synchronously and before the downloader is created, so it is
		// already in place when FontDownloader reads its preferences.
		activity.getSharedPreferences(FontDownloader.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString(FontDownloader.KEY_SERVER_URL, "http://127.0.0.1:" + port + "/").commit();

		book = new WidgetBook(activity);
		downloader = new FontDownloader(activity, book.mecl);
		downloader.callback = new FontDownloader.FontDownloadListener() {
			public void onDownloadProgress(FontDownloader.FontDownloadInfo info, boolean unzipping, int percent) {
				progress.add(info.fontNo + (unzipping ? " unzip " : " download ") + percent);
			}

			public void onDownloadStateChanged(FontDownloader.FontDownloadInfo info, int state) {
				states.add(info.fontNo + " " + state);
				// configView is assigned further down; the listener reads the field only when it
				// runs, and it refreshes the rows so the status and button assertions see the new
				// state.
				configView.updateFontDownloadStatus();
			}
		};
		// The downloader must report ready before its downloadInfos list is handed to the dialog
		// below.
		waitFor(downloader::isReady);

		// the settings dialog as the reader builds it, with the downloader's fonts
		configView = new ConfigView(activity, book.mecl.getViewerInfo(), null, null, false);
		// The same Value instances fill every slot, so a write through one integer or boolean slot
		// changes every slot that shares that instance.
		Setting<Integer> intSetting = new Value<>(1);
		Setting<Boolean> boolSetting = new Value<>(false);
		configView.setSettingValues(intSetting, boolSetting, boolSetting, boolSetting, intSetting, intSetting,
				intSetting, intSetting, intSetting, intSetting, intSetting, intSetting, intSetting, intSetting);
		configView.initItems();
		configView.setDownloadFontInfo(downloader.downloadInfos);
		configView.setOnDownloadFontListener(new ConfigView.DownloadFontListener() {
			public void onDownloadFontRequested(int fontNo) {
				downloader.download(downloader.getFontInfo(fontNo));
			}

			public void onDownloadFontCanceled(int fontNo) {
			}

			public void onDeleteFontConfirmed() {
			}

			public void onDeleteFontCanceled() {
			}
		});
		activity.setContentView(configView);
		// The font pages are built after setContentView and after the download infos and listener
		// are in place, so the rows are created with both.
		configView.createFontPage();
		configView.createFontDownloadPage();
		configView.updateFontDownloadStatus();
	}

	@After
	public void tearDown() {
		// Stops the server after each test so the next setUp can start a new one.
		server.stop();
	}

	@Test
	public void offeredFontDownloadsWithProgressToItsDoneState() throws Exception {
		// downloadItemViews is keyed by font number, not by position: get(2) is Gothic, and get(6)
		// is used later although only three fonts are listed.
		View row = configView.downloadItemViews.get(2).itemView;
		assertEquals("Gothic", text(row, ResourceIds.ViewId.mor_font_item_name));
		assertEquals(activity.getString(ResourceIds.StringId.mor_config_font_download_not), text(row, ResourceIds.ViewId.mor_font_item_status));

		row.findViewById(ResourceIds.ViewId.mor_font_item_download).performClick();
		// The state is already 1 right after the click, before the looper runs any callback.
		assertEquals(1, downloader.getFontInfo(2).state);
		// Waits for the first state callback; success and failure each send one.
		waitFor(() -> !states.isEmpty());

		// Exactly one callback, with result code 0, for font 2.
		assertEquals(List.of("2 0"), states);
		assertTrue(progress.toString(), progress.contains("2 download 100"));
		assertTrue(progress.toString(), progress.contains("2 unzip 100"));
		assertEquals(2, downloader.getFontInfo(2).state);
		assertTrue(downloader.hasFonts);
		// The unzipped file sits in the font's directory under the zip entry's name and matches
		// the source bytes exactly.
		assertArrayEquals(Files.readAllBytes(SOURCE_FONT.toPath()),
				Files.readAllBytes(new File(downloader.getFontPath("gothic"), "gothic.ttf").toPath()));
		assertEquals(activity.getString(ResourceIds.StringId.mor_config_font_download_done), text(row, ResourceIds.ViewId.mor_font_item_status));
		assertEquals(View.VISIBLE, row.findViewById(ResourceIds.ViewId.mor_font_item_delete).getVisibility());
		assertEquals(View.GONE, row.findViewById(ResourceIds.ViewId.mor_font_item_download).getVisibility());

		// the book can use it: the reader updates the engine's font list on the done state, the
		// font page offers the font, and choosing it (kanji and roman font, as the reader's font
		// setting does) draws the page's text with the downloaded font instead of the system font
		List<Typeface> system = drawnTypefaces();
		ViewerInfo viewerInfo = book.mecl.getViewerInfo();
		viewerInfo.updateFontInfo();
		// Keeps the font number of the last entry labelled Gothic, or -1 if there is none, which
		// the next assertion rejects.
		int fontNo = -1;
		for (int i = 0; i < viewerInfo.getFontCount(); i++) {
			if ("Gothic".equals(viewerInfo.getFontInfo(i).getFontLabel())) {
				fontNo = viewerInfo.getFontInfo(i).getFontNo();
			}
		}
		assertTrue(fontNo >= 0);
		Bookform form = book.mecl.loadBookform();
		form.setfNoKanji(fontNo);
		form.setfNoRoman(fontNo);
		book.mecl.updateBookform(form);
		List<Typeface> chosen = drawnTypefaces();
		// Both draws produced text, every text call after the change used one typeface, and that
		// typeface differs from every typeface of the system draw.
		assertTrue(!system.isEmpty() && !chosen.isEmpty());
		assertEquals(1, new HashSet<>(chosen).size());
		assertNotNull(chosen.get(0));
		assertTrue(!system.contains(chosen.get(0)));
	}

	/** The typefaces the first page's text is drawn with (a canvas that records drawText). */
	private List<Typeface> drawnTypefaces() {
		List<Typeface> typefaces = new ArrayList<>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				typefaces.add(paint.getTypeface());
			}
		};
		SheetDrawUtils.SheetDrawParams params = new SheetDrawUtils.SheetDrawParams();
		// The 480x800 size matches both the bitmap and the size passed to the draw call below.
		params.set(480, 800, 0, 0, 1.0f);
		SheetDrawUtils.drawSheetForegroundElements(canvas, book.mecl.getSheetInfoBySheetNo(1), 480, 800, null, false, params, null);
		return typefaces;
	}

	@Test
	public void failedDownloadsReportTheirError() throws Exception {
		// missing archive: a network error; wrong checksum: the checksum error
		configView.downloadItemViews.get(3).itemView.findViewById(ResourceIds.ViewId.mor_font_item_download).performClick();
		// Each click waits for its own callback before the next one starts, so the order in states
		// is fixed.
		waitFor(() -> states.size() == 1);
		configView.downloadItemViews.get(6).itemView.findViewById(ResourceIds.ViewId.mor_font_item_download).performClick();
		waitFor(() -> states.size() == 2);

		// The bold font's missing archive gives RESULT_CONNECTION_FAILED, and Mincho's checksum
		// mismatch gives RESULT_MD5_MISMATCH; both fonts fall back to state 0.
		assertEquals(List.of("3 " + FontDownloader.RESULT_CONNECTION_FAILED, "6 " + FontDownloader.RESULT_MD5_MISMATCH), states);
		assertEquals(0, downloader.getFontInfo(3).state);
		assertEquals(0, downloader.getFontInfo(6).state);
		// A failed checksum leaves no font directory for Mincho.
		assertTrue(!new File(downloader.getFontPath("mincho")).exists());
		View row = configView.downloadItemViews.get(6).itemView;
		assertEquals(activity.getString(ResourceIds.StringId.mor_config_font_download_not), text(row, ResourceIds.ViewId.mor_font_item_status));
		assertEquals(View.VISIBLE, row.findViewById(ResourceIds.ViewId.mor_font_item_download).getVisibility());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms and idles the main looper so posted callbacks run, then fails with
		// "timed out" after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static byte[] zip(String name, byte[] data) throws Exception {
		// The archive is built in a temporary file, read back into memory, and the file is then
		// deleted.
		File file = File.createTempFile("font", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(data);
			zip.closeEntry();
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		file.delete();
		return bytes;
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			// Masking turns the byte into 0 to 255, so byte -1 becomes 255 and prints "ff"; each
			// byte gives two lowercase hex digits.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** A setting that just keeps its value (the reader's settings write into the book session). */
	static final class Value<T> implements Setting<T> {
		private T value;

		Value(T value) {
			this.value = value;
		}

		public T getValue() {
			return value;
		}

		public void setValue(T value) {
			this.value = value;
		}
	}
}
