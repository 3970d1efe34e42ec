/*
 * Tests MCBookViewerLauncher's static calls. openBook and openPages are run against a book
 * imported by TestBooks. clearContent is run against a hand-made cache folder. launchViewer is
 * checked for its argument checks and the intent it starts, and a user-data broadcast must reach
 * the host's listener. DatabaseManager.reset() runs before every test, and the tests share content
 * id "book".
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;

import jp.co.dalvozo.mcbook.database.BookmarkStorage;
import jp.co.dalvozo.mcbook.database.DatabaseManager;
import jp.co.dalvozo.mcbook.database.MarkersTable;
import jp.co.dalvozo.mcbook.database.MemoStore;
import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.mcbook.userdata.Marker;
import jp.co.dalvozo.mcbook.userdata.Memo;
import jp.co.dalvozo.testutil.TestBooks;

/**
 * The launcher's host calls. McBookUtils is instrumented so that loading the engine's native
 * library is a no-op under Robolectric (the engine itself is the stand-in in stubs/).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"jp.co.dalvozo.mcbook.McBookUtils"})
public class MCBookViewerLauncherTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		DatabaseManager.reset();
	}

	// Writes the TestBooks EPUB as id.epub, imports it under the same id, and returns the EPUB
	// file, not the cache folder.
	private File importBook(String id) throws Exception {
		File epub = TestBooks.writeEpub(new File(context.getCacheDir(), id + ".epub"));
		TestBooks.importEpub(context, epub, id);
		return epub;
	}

	/** openBook gives the saved user data with previews of the asked length. */
	@Test
	public void openBookReturnsUserData() throws Exception {
		File epub = importBook("book");
		// two places in the text, found through the launcher's own search
		MCBookSearchResult[] found = MCBookViewerLauncher.openPages(context, Uri.fromFile(epub), "book", "1", null, "paragraph 2.", 0);
		int p1 = found[0].textPosition;
		int p2 = found[1].textPosition;
		Bookmark last = new Bookmark();
		last.position = p1;
		// The three-argument save records the last reading place, which openBook returns as
		// currentPosition; the titled save with true is the one entry found in bookmarks.
		BookmarkStorage.saveBookmark(context, "book", "0001", last);
		BookmarkStorage.saveBookmark(context, "book", "0001", new Bookmark(p2, "mark"), true);
		// Color 0xff102030 splits into red 0x10, green 0x20 and blue 0x30; red and blue are
		// checked below.
		MarkersTable.insertOrUpdate(context, "book", "0001", new Marker(p1, p1 + 8, 0xff102030, "marked"), true);
		MemoStore.saveMemo(context, "book", "0001", new Memo(p2, p2 + 3, "text", "label", "comment"), true);

		// Flags 1|2|4|8 equal 15, the value used in the two null cases at the end, and previews
		// are cut to 10 characters.
		MCBookUserdataContainer container = MCBookViewerLauncher.openBook(context, Uri.fromFile(epub), "book", "1", null, 1 | 2 | 4 | 8, 10);
		assertEquals(Integer.valueOf(p1), container.currentPosition.textPosition);
		// the preview is cut to the asked length
		assertEquals(10, container.currentPosition.honbunString.length());
		assertTrue(container.currentPosition.honbunString.contains("paragra"));
		assertEquals(1, container.bookmarks.length);
		assertEquals("mark", container.bookmarks[0].title);
		assertEquals(Integer.valueOf(p2), container.bookmarks[0].textPosition);
		assertEquals(1, container.markers.length);
		assertEquals(Integer.valueOf(p1), container.markers[0].textPosition);
		assertEquals(Integer.valueOf(p1 + 8), container.markers[0].textPositionTail);
		assertEquals(Integer.valueOf(0x10), container.markers[0].colorRed);
		assertEquals(Integer.valueOf(0x30), container.markers[0].colorBlue);
		assertEquals("marked", container.markers[0].comment);
		assertEquals(1, container.memos.length);
		assertEquals("label", container.memos[0].title);
		assertEquals("comment", container.memos[0].comment);
		// the memo's preview ends at its range
		String memoPreview = container.memos[0].honbunString;
		// The memo covers only three positions, so its preview stays under the 10-character limit.
		assertTrue(memoPreview.length() > 0 && memoPreview.length() < 10);

		// An empty content id and a book file that does not exist both make openBook return null.
		assertNull(MCBookViewerLauncher.openBook(context, Uri.fromFile(epub), "", "1", null, 15, 10));
		assertNull(MCBookViewerLauncher.openBook(context, Uri.fromFile(new File(context.getCacheDir(), "missing.epub")), "book", "1", null, 15, 10));
	}

	/** A word found twice gives two results; an absent word none. */
	@Test
	public void openPagesSearchesTheBook() throws Exception {
		File epub = importBook("book");
		MCBookSearchResult[] results = MCBookViewerLauncher.openPages(context, Uri.fromFile(epub), "book", "1", null, "paragraph 3.", 20);
		assertEquals(2, results.length);
		// each position is where the word is: the preview read from it starts with the word
		assertTrue(results[0].textPosition < results[1].textPosition);
		assertTrue(results[0].resultString.startsWith("paragraph 3."));
		assertTrue(results[1].resultString.startsWith("paragraph 3."));
		// The preview is cut to exactly the asked 20 characters.
		assertEquals(20, results[1].resultString.length());
		assertEquals(0, MCBookViewerLauncher.openPages(context, Uri.fromFile(epub), "book", "1", null, "absent-word", 20).length);
		// only the body is searched: the footnote's text where it stands in the body, not in the notes
		MCBookSearchResult[] note = MCBookViewerLauncher.openPages(context, Uri.fromFile(epub), "book", "1", null, TestBooks.NOTE_TEXT, 20);
		assertEquals(1, note.length);
		// The single match is the note text where it stands in the body, so the preview begins
		// with it.
		assertEquals(TestBooks.NOTE_TEXT, note[0].resultString.substring(0, TestBooks.NOTE_TEXT.length()));
	}

	/** clearContent removes the cache, and with the flag the user data. */
	@Test
	public void clearContentRemovesCacheAndUserData() throws Exception {
		File cache = TestBooks.cacheDir(context, "book");
		// A cache folder holding one file and a bookmark are set up by hand, with no import.
		new File(cache, "0001").mkdirs();
		new File(cache, "0001/a.dat").createNewFile();
		BookmarkStorage.saveBookmark(context, "book", "0001", new Bookmark(1, "a"), true);

		// With the flag false, the cache goes and the bookmarks stay; with it true, they are gone
		// too, and an empty id returns -1.
		assertEquals(0, MCBookViewerLauncher.clearContent(context, "book", false));
		assertFalse(cache.exists());
		assertNotNull(BookmarkStorage.getBookmarks(context, "book", "0001"));
		assertEquals(0, MCBookViewerLauncher.clearContent(context, "book", true));
		assertNull(BookmarkStorage.getBookmarks(context, "book", "0001"));
		assertEquals(-1, MCBookViewerLauncher.clearContent(context, "", true));
	}

	/** launchViewer checks its input and starts MainActivity with the extras. */
	@Test
	public void launchViewerChecksAndStartsViewer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MCBookViewerOptions options = new MCBookViewerOptions();
		File dir = new File(context.getCacheDir(), "books");
		dir.mkdirs();
		Uri dirUri = Uri.fromFile(dir);
		// A missing content id or version returns -1; a missing .mcc file, or a folder without
		// contentId.mcc, returns -2.
		assertEquals(-1, MCBookViewerLauncher.launchViewer(activity, 1, dirUri, options));
		options.contentId = "book";
		assertEquals(-1, MCBookViewerLauncher.launchViewer(activity, 1, dirUri, options));
		options.contentVersion = "1";
		assertEquals(-2, MCBookViewerLauncher.launchViewer(activity, 1, Uri.fromFile(new File(dir, "none.mcc")), options));
		assertEquals(-2, MCBookViewerLauncher.launchViewer(activity, 1, dirUri, options));
		// None of the failed calls started an activity.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		File mcc = new File(dir, "book.mcc");
		mcc.createNewFile();
		options.openingPosition = 123;
		// A folder URI is resolved to the folder's contentId.mcc, as the intent data below shows.
		assertEquals(0, MCBookViewerLauncher.launchViewer(activity, 7, dirUri, options));
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7, started.requestCode);
		Intent intent = started.intent;
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(mcc), intent.getData());
		assertEquals("book", intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID"));
		assertEquals("1", intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_VERSION"));
		// This compares as objects, so the extra must be an Integer equal to 123, not a Long.
		assertEquals(123, intent.getSerializableExtra("jp.co.dalvozo.mcbook.intent.extra.READ_OPENING_POSITION"));
		assertTrue(intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.READ_FROM_TOP", false));
	}

	/** The viewer's user-data broadcast reaches the host's listener; a foreign one does not. */
	@Test
	public void userDataBroadcastReachesListener() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Holds the four listener arguments in order: URI, content id, action and container.
		final Object[] received = new Object[4];
		MCBookViewerOptions options = new MCBookViewerOptions();
		options.contentId = "book";
		options.contentVersion = "1";
		options.mcbookViewerListener = new MCBookViewerListener() {
			@Override
			public void onUserDataChanged(Uri contentUri, String contentId, int dataAction, MCBookUserdataContainer userdata) {
				received[0] = contentUri;
				received[1] = contentId;
				received[2] = dataAction;
				received[3] = userdata;
			}
		};
		// A content URI is accepted, and this launch is what the broadcast checks below rely on.
		assertEquals(0, MCBookViewerLauncher.launchViewer(activity, 1, Uri.parse("content://books/book"), options));

		MCBookUserdataContainer container = new MCBookUserdataContainer();
		container.bookmarks = new MCBookUserdata[]{new MCBookUserdata(2)};
		// from another package, or without the content id: ignored
		Intent foreign = userDataIntent(container).setPackage("com.example.other");
		activity.sendBroadcast(foreign);
		Intent incomplete = userDataIntent(container).setPackage(activity.getPackageName());
		incomplete.removeExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID");
		activity.sendBroadcast(incomplete);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(received[3]);

		// the viewer's own broadcast
		MainActivity viewer = Robolectric.buildActivity(MainActivity.class).get();
		viewer.contentUri = Uri.parse("content://books/book");
		viewer.settings.contentId = "book";
		// sendUserDataBroadcast is private, so it is reached by reflection on an activity that was
		// built but never created.
		Method send = MainActivity.class.getDeclaredMethod("sendUserDataBroadcast", int.class, MCBookUserdataContainer.class);
		send.setAccessible(true);
		send.invoke(viewer, 2, container);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("content://books/book"), received[0]);
		assertEquals("book", received[1]);
		assertEquals(2, received[2]);
		// assertSame requires the very container object that was sent, not an equal copy.
		assertSame(container, received[3]);
	}

	// Builds an intent with every extra the listener path reads; callers then set the package or
	// remove an extra.
	private static Intent userDataIntent(MCBookUserdataContainer container) {
		Intent intent = new Intent("jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_FROM_VIEWER");
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_URI", "content://books/book");
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID", "book");
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_ACTION", 2);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_CONTAINER", container);
		return intent;
	}
}
