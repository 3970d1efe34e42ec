/*
 * Tests the host app's ContentManager and LauncherActivity against a catalog JSON written to the
 * cache and a LoopbackFileServer that serves the test EPUB as b1/full.mcc. setUp resets the
 * viewer's database handle, starts the server, stores its port in the server-URL preference and
 * writes a one-record catalog; tearDown stops the server. Helpers copy or import the served book
 * into the content folder at a given version, reload the catalog before each ContentManager is
 * built, and poll the main looper while downloads finish on a background thread. Viewer launches
 * are checked through the intents Robolectric records as started for result.
 */
package jp.co.dalvozo.newsstand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.dalvozo.common.listener.ContentDownloadListener;
import jp.co.dalvozo.common.listener.ViewerListener;
import jp.co.dalvozo.magazine.MagazineViewer;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.contenttable.BookData;
import jp.co.dalvozo.mcbook.database.BookmarkStorage;
import jp.co.dalvozo.mcbook.database.DatabaseManager;
import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.app.StoragePaths;
import jp.co.dalvozo.newsstand.base.model.ContentRecord;
import jp.co.dalvozo.newsstand.content.ContentManager;
import jp.co.dalvozo.newsstand.feature.search.SearchItem;
import jp.co.dalvozo.newsstand.feature.search.SearchListener;
import jp.co.dalvozo.newsstand.helper.ContentHelper;
import jp.co.dalvozo.newsstand.main.LauncherActivity;
import jp.co.dalvozo.newsstand.main.store.ContentCatalog;
import jp.co.dalvozo.server.LoopbackFileServer;
import jp.co.dalvozo.testutil.TestBooks;

/**
 * The host app's jobs through LauncherActivity and ContentManager, with a catalog written here and
 * its books served by the loopback server. McBookUtils is instrumented so that its load of the
 * engine's native library, which the engine stand-in does without, is skipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"jp.co.dalvozo.mcbook.McBookUtils"})
public class ContentManagerTest {
	// Extra keys of the viewer intent that the tests read back.
	private static final String EXTRA_ID = "jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID";
	private static final String EXTRA_POSITION = "jp.co.dalvozo.mcbook.intent.extra.READ_OPENING_POSITION";

	private Context context;
	private File serverRoot;
	private LoopbackFileServer server;
	private File catalogFile;

	/** What a download reported. */
	private static final class Download implements ContentDownloadListener {
		/**
		 * Stays null until onDownloadFinished runs, so waitFor can tell an unfinished download
		 * from one that finished with 0.
		 */
		Integer result = null;
		/**
		 * Set only by onFileReady, so it stays null when a download fails.
		 */
		String path = null;

		@Override
		public void onDownloadFinished(int result) {
			this.result = result;
		}

		@Override
		public void onFileReady(int contentCount, int contentIndex, String path) {
			this.path = path;
		}
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// the viewer's database handle outlives the test's application
		DatabaseManager.reset();
		serverRoot = new File(context.getCacheDir(), "server");
		// The single served book; storeBook copies this file for every content id.
		TestBooks.writeEpub(new File(serverRoot, "b1/full.mcc"));
		server = new LoopbackFileServer(serverRoot);
		// start() returns the port it bound, which goes into the server URL that the content
		// manager downloads from.
		final int port = server.start();
		context.getSharedPreferences(AppPreferences.NAME, Context.MODE_PRIVATE).edit()
				.putString(AppPreferences.KEY_SERVER_URL, "http://127.0.0.1:" + port + "/").commit();
		catalogFile = new File(context.getCacheDir(), "catalog.json");
		// The default catalog holds one purchased MCBook record b1 at version "2", served from
		// b1/full.mcc.
		writeCatalog("MCBook", record("b1", "MCBook", "2", "2024-01-01", "b1/full.mcc"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void openRecordStartsTheViewerOnTheCurrentCopyAndDownloadsAnOlderOneAgain() throws Exception {
		// The local copy has the catalog's version, so the launcher starts the viewer straight
		// away on that file.
		final File local = storeBook("b1", "2");
		Activity activity = launch("b1");
		Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(local), viewer.getData());
		assertEquals("b1", viewer.getStringExtra(EXTRA_ID));

		// With the local version lowered to "1" and a different file served, the launcher
		// downloads again before starting the viewer, so the test waits for the start and then
		// finds the served bytes and version "2" in place.
		ContentHelper.setLocalVersion("b1", "1");
		TestBooks.writeEpub(new File(serverRoot, "b1/full.mcc"), 2);
		activity = launch("b1");
		final Activity launched = activity;
		waitFor(() -> shadowOf(launched).peekNextStartedActivityForResult() != null);
		assertEquals(Uri.fromFile(local), shadowOf(activity).getNextStartedActivityForResult().intent.getData());
		assertArrayEquals(Files.readAllBytes(new File(serverRoot, "b1/full.mcc").toPath()), Files.readAllBytes(local.toPath()));
		assertEquals("2", ContentHelper.getLocalVersion("b1"));
	}

	@Test
	public void aPendingStartPageIsUsedByTheNextOpenOnly() throws Exception {
		storeBook("b1", "2");
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ContentManager manager = manager();
		// Start page 7 is passed as the opening position by the next open only; the second open
		// carries no position.
		manager.setStartPage("b1", 7);
		// Sentinels of -99 show that each open's callback was actually called, here with 0 both
		// times.
		final int[] results = {-99, -99};
		assertEquals(0, manager.openRecord(activity, 1, record("b1"), false, code -> results[0] = code));
		assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().intent.getSerializableExtra(EXTRA_POSITION));
		assertEquals(0, manager.openRecord(activity, 1, record("b1"), false, code -> results[1] = code));
		assertNull(shadowOf(activity).getNextStartedActivityForResult().intent.getSerializableExtra(EXTRA_POSITION));
		assertArrayEquals(new int[] {0, 0}, results);
	}

	@Test
	public void downloadRecordFetchesTheBookIntoTheContentFolder() throws Exception {
		final ContentManager manager = manager();
		final Download download = new Download();
		// downloadRecord returns 0 once the download is under way; the outcome arrives later at
		// the listener.
		assertEquals(0, manager.downloadRecord(record("b1"), false, download));
		waitFor(() -> download.result != null);
		assertEquals(0, download.result.intValue());
		final File local = new File(StoragePaths.getBookDirectory(), "b1/full.mcc");
		assertEquals(local.getAbsolutePath(), download.path);
		assertArrayEquals(Files.readAllBytes(new File(serverRoot, "b1/full.mcc").toPath()), Files.readAllBytes(local.toPath()));
		assertEquals(100, manager.getDownloadProgress("b1"));
		assertTrue(manager.isComplete("b1"));
	}

	@Test
	public void aServerErrorReachesTheListenerAndNoNetworkGivesMinus20212() throws Exception {
		// b2 points at a path the server lacks, so the server's 404 reaches the listener, no file
		// is reported and b2 stays incomplete.
		writeCatalog("MCBook", record("b2", "MCBook", "1", "2024-01-01", "missing/full.mcc"));
		final ContentManager manager = manager();
		final Download download = new Download();
		assertEquals(0, manager.downloadRecord(record("b2"), false, download));
		waitFor(() -> download.result != null);
		assertEquals(404, download.result.intValue());
		assertNull(download.path);
		assertFalse(manager.isComplete("b2"));

		final ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the call fails at once with -20212 instead of starting a
		// download.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(-20212, manager.downloadRecord(record("b2"), false, new Download()));
	}

	@Test
	public void searchContentGivesTheHitsOfAnOwnedBookThenFinishesWith0() throws Exception {
		final File cache = importBook("b1");
		// The imported book's text file, decoded as UTF-16LE, gives the expected distance between
		// the two hits.
		final String text = new String(Files.readAllBytes(new File(cache, "0001/Text/aText.dat").toPath()), StandardCharsets.UTF_16LE);
		final List<SearchItem> hits = new ArrayList<SearchItem>();
		final List<Integer> finished = new ArrayList<Integer>();
		assertEquals(0, manager().searchContent("b1", null, "paragraph 1.", new SearchListener() {
			@Override
			public void onSearchResult(String contentId, ArrayList<SearchItem> items) {
				assertEquals(0, finished.size());
				hits.addAll(items);
			}

			@Override
			public void onSearchFinished(int errorCode) {
				finished.add(errorCode);
			}
		}));
		// Checked right after searchContent returns without waiting, so results and the final code
		// 0 have already been delivered by then; the listener also asserts that no result comes
		// after the finish.
		assertEquals(Arrays.asList(0), finished);
		assertEquals(2, hits.size());
		// each hit's preview starts at the match, and the hits lie as far apart as in the book's text
		assertTrue(hits.get(0).getText(), hits.get(0).getText().startsWith("paragraph 1."));
		assertTrue(hits.get(1).getText(), hits.get(1).getText().startsWith("paragraph 1."));
		// Page indexes differ by the same count as character offsets in the text: matches at 40
		// and 940 would need page indexes 900 apart.
		assertEquals(text.lastIndexOf("paragraph 1.") - text.indexOf("paragraph 1."), hits.get(1).getPageIndex() - hits.get(0).getPageIndex());
	}

	@Test
	public void getBookmarksListsTheViewersBookmarksOfTheBook() throws Exception {
		final File cache = importBook("b1");
		// Saved under the sub-content id the viewer uses, then read back through the host's
		// bookmark type with the same title, page 120 and a date from updateDate.
		final Bookmark saved = new Bookmark(120, "Mark");
		BookmarkStorage.saveBookmark(context, "b1", subContentId(cache), saved, true);
		final List<jp.co.dalvozo.newsstand.feature.bookmark.Bookmark> bookmarks = manager().getBookmarks("Title", "b1");
		assertEquals(1, bookmarks.size());
		assertEquals("b1", bookmarks.get(0).getContentId());
		assertEquals("Mark", bookmarks.get(0).getTitle());
		assertEquals(new Date(saved.updateDate), bookmarks.get(0).getDate());
		assertEquals(120, bookmarks.get(0).getPageIndex());
	}

	@Test
	public void deleteRemoveAndClearTakeFilesCacheAndUserData() throws Exception {
		// Three records dated newest to oldest b1, b2, b3, all served from the same file.
		writeCatalog("MCBook", record("b1", "MCBook", "2", "2024-03-01", "b1/full.mcc"),
				record("b2", "MCBook", "2", "2024-02-01", "b1/full.mcc"), record("b3", "MCBook", "2", "2024-01-01", "b1/full.mcc"));
		final File cache = importBook("b1");
		final String subContentId = subContentId(cache);
		BookmarkStorage.saveBookmark(context, "b1", subContentId, new Bookmark(5, "Mark"), true);
		final ContentManager manager = manager();
		// Deleting a book removes its content folder and imported cache but keeps its bookmarks.
		assertEquals(0, manager.deleteContentById("b1"));
		assertFalse(new File(StoragePaths.getBookDirectory(), "b1").exists());
		assertFalse(cache.exists());
		assertEquals(1, BookmarkStorage.getBookmarks(context, "b1", subContentId).size());

		// newest first: b1 is kept as the one allowed, b3 after it is removed
		context.getSharedPreferences(AppPreferences.NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(AppPreferences.KEY_AUTO_REMOVE, true).putInt(AppPreferences.KEY_MAX_KEPT_CONTENTS, 1).commit();
		// Only b1 and b3 are on disk; with one book allowed, the newest, b1, is kept and b3 is
		// removed.
		final File b1 = storeBook("b1", "2");
		final File b3 = storeBook("b3", "2");
		assertEquals(0, manager.removeAllContents());
		assertTrue(b1.exists());
		assertFalse(b3.exists());

		// The cache is imported again so that clearContents has a cache, files and bookmarks to
		// remove; afterwards the whole book folder is gone and the bookmark lookup gives null.
		TestBooks.importEpub(context, b1, "b1");
		assertEquals(0, manager.clearContents(context, true));
		assertFalse(new File(StoragePaths.getBookDirectory()).exists());
		assertFalse(cache.exists());
		assertNull(BookmarkStorage.getBookmarks(context, "b1", subContentId));
	}

	@Test
	public void preflightOpensAsItsTypeSaysAndNeedsBothKeys() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ContentManager manager = manager();
		// The served book's full URL, built from the server URL stored in setUp.
		final String url = AppPreferences.getInstance().getServerUrl() + "b1/full.mcc";
		final ViewerListener listener = code -> { };
		// A ContentType and a URL are enough: the book is fetched and the viewer opened on
		// preflight/full.mcc with the id "preflight".
		assertEquals(0, manager.preflightContent(activity, 1, new JSONObject().put("ContentType", "MCBook").put("URL", url).toString(), false, listener));
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		final Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("preflight", viewer.getStringExtra(EXTRA_ID));
		assertEquals(Uri.fromFile(new File(StoragePaths.getBookDirectory(), "preflight/full.mcc")), viewer.getData());

		// Without ContentType the call fails at once with -20999.
		assertEquals(-20999, manager.preflightContent(activity, 1, new JSONObject().put("URL", url).toString(), false, listener));
	}

	@Test
	public void magazineAndComicRecordsGoToTheirViewersAndAnUnknownTypeGivesMinus10004() throws Exception {
		// a magazine record in a book catalog goes to the magazine viewer, not the book viewer
		writeCatalog("MCBook", record("m1", "MCMagazine", "1", "2024-01-01", "m1/data"));
		final Activity activity = launch("m1");
		assertTrue(activity.isFinishing());
		assertEquals(MagazineViewer.ERROR_NOT_AVAILABLE, shadowOf(activity).getResultCode());

		writeCatalog("MCComic", record("c1", "MCComic", "1", "2024-01-01", "c1/data"),
				record("x1", "Other", "1", "2024-01-01", "x1/data"));
		final ContentManager manager = manager();
		final Download download = new Download();
		// No waitFor here: the comic download has already reported -1 to the listener when
		// downloadRecord returns 0.
		assertEquals(0, manager.downloadRecord(record("c1"), false, download));
		assertEquals(-1, download.result.intValue());
		// A record of a type the manager does not handle gives -10004 at once.
		assertEquals(-10004, manager.downloadRecord(record("x1"), false, new Download()));
	}

	@Test
	public void theViewersReturnCodeBecomesTheLaunchersResult() throws Exception {
		storeBook("b1", "2");
		Activity activity = launch("b1");
		Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A plain result code from the viewer becomes the launcher's result, and the launcher
		// finishes.
		shadowOf(activity).receiveResult(viewer, 105, null);
		assertTrue(activity.isFinishing());
		assertEquals(105, shadowOf(activity).getResultCode());

		activity = launch("b1");
		viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
		// On RESULT_OK, the RETURN_CODE extra, 3 here, is used as the launcher's result instead.
		shadowOf(activity).receiveResult(viewer, Activity.RESULT_OK,
				new Intent().putExtra("jp.co.dalvozo.library.intent.extra.RETURN_CODE", 3));
		assertEquals(3, shadowOf(activity).getResultCode());
	}

	@Test
	public void getViewerVersionFormatsTheLibrarysVersion() throws Exception {
		final String version = manager().getViewerVersion();
		assertTrue(version, version.contains(context.getString(R.string.mor_viewer_version)));
		// No "%" left shows the version format was filled in.
		assertFalse(version, version.contains("%"));
	}

	private Activity launch(String contentId) {
		final Intent intent = new Intent(context, LauncherActivity.class)
				.putExtra(LauncherActivity.EXTRA_CATALOG, catalogFile.getAbsolutePath())
				.putExtra(LauncherActivity.EXTRA_CONTENT_ID, contentId);
		// setup() runs the launcher through create, start and resume, so whatever it starts
		// synchronously is already recorded.
		return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
	}

	private ContentManager manager() throws Exception {
		// The catalog is reloaded from the file so the manager sees the latest writeCatalog even
		// after other code replaced it.
		ContentCatalog.load(new FileInputStream(catalogFile));
		final ContentManager manager = new ContentManager();
		manager.initialize();
		return manager;
	}

	/** Stores the served book at the catalog's version and imports it as the viewer does on first open. */
	private File importBook(String contentId) throws Exception {
		return TestBooks.importEpub(context, storeBook(contentId, "2"), contentId);
	}

	/** The key the viewer files a book's bookmarks under: the version of its first spine entry. */
	private static String subContentId(File cache) {
		return new BookData(cache.getPath()).packageDocument.spine[0].version;
	}

	private static ContentRecord record(String contentId) {
		// Looks the record up in the loaded catalog, so the catalog must be written or reloaded
		// first; the JSON overload below builds catalog entries instead.
		return ContentCatalog.getInstance().getRecord(contentId);
	}

	/** Puts a copy of the served book into the content folder as the given catalog version. */
	private File storeBook(String contentId, String version) throws Exception {
		final File local = new File(StoragePaths.getBookDirectory(), contentId + "/full.mcc");
		local.getParentFile().mkdirs();
		// Files.copy without options throws if the target exists, so a book must not already be
		// stored under this id.
		Files.copy(new File(serverRoot, "b1/full.mcc").toPath(), local.toPath());
		ContentHelper.setLocalVersion(contentId, version);
		return local;
	}

	private static JSONObject record(String contentId, String type, String version, String date, String path) throws Exception {
		// Every record is purchased and uses the same path for both its data and package URLs.
		return new JSONObject().put("ContentId", contentId).put("ContentType", type).put("Version", version)
				.put("Date", date).put("Purchased", true).put("DataUrl", path).put("PackageUrl", path);
	}

	private void writeCatalog(String defaultType, JSONObject... records) throws Exception {
		final JSONObject catalog = new JSONObject()
				.put("Settings", new JSONObject().put("DefaultContentType", defaultType))
				.put("Records", new JSONArray(Arrays.asList(records)));
		try( FileOutputStream out = new FileOutputStream(catalogFile) ) {
			out.write(catalog.toString().getBytes("UTF-8"));
		}
		// Loaded at once so that record(contentId) finds the new records.
		ContentCatalog.load(new FileInputStream(catalogFile));
	}

	/** Runs the main looper until the condition holds; downloads run on a background thread. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		while( true ) {
			shadowOf(Looper.getMainLooper()).idle();
			if( condition.getAsBoolean() ) return;
			// Gives up after ten seconds; each pass idles the main looper so background results
			// posted to it are delivered.
			if( System.currentTimeMillis() > end ) fail("timed out");
			Thread.sleep(10);
		}
	}
}
