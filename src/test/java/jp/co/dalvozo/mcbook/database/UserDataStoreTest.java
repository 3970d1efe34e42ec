/*
 * Checks that bookmarks, markers, memos and settings written through the static store helpers can
 * be read back after DatabaseManager.reset(), and that data saved under one book key never shows
 * up under another. Each test writes first, resets the manager, then reads through the same
 * helpers, so the assertions see stored values rather than objects still held by the test. The
 * bookmark list (saves with a trailing true) and the single last reading position (saves without
 * the flag, read by getBookmark) are kept and cleared separately.
 */
package jp.co.dalvozo.mcbook.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.data.MemoSource;
import jp.co.dalvozo.mcbook.setting.CommonSetting;
import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.mcbook.userdata.Marker;
import jp.co.dalvozo.mcbook.userdata.Memo;

@RunWith(RobolectricTestRunner.class)
public class UserDataStoreTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Reset before each test so the helpers do not reuse whatever the manager held from an
		// earlier test.
		DatabaseManager.reset();
	}

	/** User data of a book is kept, changed and deleted; another book's data stays. */
	@Test
	public void keepsUserDataPerBook() {
		Bookmark bookmark = new Bookmark(120, "ch1");
		Bookmark bookmark2 = new Bookmark(300, "ch2");
		// The trailing true adds the bookmark to the book's list; two list entries exist after
		// these two calls, at positions 120 and 300.
		assertTrue(BookmarkStorage.saveBookmark(context, "book", "0001", bookmark, true));
		assertTrue(BookmarkStorage.saveBookmark(context, "book", "0001", bookmark2, true));
		assertTrue(MarkersTable.insertOrUpdate(context, "book", "0001", new Marker(10, 20, 0xffff0000, "marked"), true));
		assertTrue(MemoStore.saveMemo(context, "book", "0001", new Memo(30, 35, "text", "label", "comment"), true));
		// Saving without the flag stores the last reading position, which getBookmark returns;
		// only the position is set here.
		Bookmark last = new Bookmark();
		last.position = 250;
		assertTrue(BookmarkStorage.saveBookmark(context, "book", "0001", last));
		// the other book
		assertTrue(BookmarkStorage.saveBookmark(context, "other", "0001", new Bookmark(5, "x"), true));
		assertTrue(MarkersTable.insertOrUpdate(context, "other", "0001", new Marker(1, 2, 0xff00ff00, "o"), true));

		// change the bookmark label, the marker colour and the memo comment; delete one bookmark
		bookmark.label = "renamed";
		// Saving the same object again replaces its entry instead of adding one: the list later
		// holds a single bookmark at 120 labelled "renamed".
		assertTrue(BookmarkStorage.saveBookmark(context, "book", "0001", bookmark, true));
		// Edits go through objects read back from the store, then update writes the changed field.
		Marker marker = MarkersTable.getMarkers(context, "book", "0001").get(0);
		marker.color = 0xff0000ff;
		assertTrue(MarkersTable.update(context, "book", "0001", marker));
		Memo memo = MemoStore.loadMemos(context, "book", "0001").get(0);
		memo.comment = "changed";
		assertTrue(MemoStore.updateMemo(context, "book", "0001", memo));
		assertTrue(BookmarkStorage.deleteBookmark(context, "book", "0001", bookmark2));
		// The stored last position (250) is read, moved to 260 and saved, overwriting it rather
		// than adding a second one.
		Bookmark last2 = BookmarkStorage.getBookmark(context, "book", "0001");
		last2.position = 260;
		assertTrue(BookmarkStorage.saveBookmark(context, "book", "0001", last2));

		// Reset again before reading, so every check below goes through the store.
		DatabaseManager.reset();
		ArrayList<Bookmark> bookmarks = BookmarkStorage.getBookmarks(context, "book", "0001");
		// Two list entries minus the deleted one at 300 leaves one, which shows the rename at 120
		// did not create a duplicate.
		assertEquals(1, bookmarks.size());
		assertEquals(120, bookmarks.get(0).position);
		assertEquals("renamed", bookmarks.get(0).label);
		ArrayList<Marker> markers = MarkersTable.getMarkers(context, "book", "0001");
		assertEquals(1, markers.size());
		assertEquals(10, markers.get(0).startPosition);
		assertEquals(20, markers.get(0).endPosition);
		assertEquals(0xff0000ff, markers.get(0).color);
		assertEquals("marked", markers.get(0).text);
		ArrayList<Memo> memos = MemoStore.loadMemos(context, "book", "0001");
		assertEquals(1, memos.size());
		assertEquals("label", memos.get(0).label);
		assertEquals("changed", memos.get(0).comment);
		assertEquals(30, memos.get(0).startPosition);
		assertEquals(260, BookmarkStorage.getBookmark(context, "book", "0001").position);

		assertEquals("x", BookmarkStorage.getBookmarks(context, "other", "0001").get(0).label);
		assertEquals(0xff00ff00, MarkersTable.getMarkers(context, "other", "0001").get(0).color);
		// The other book never got a last position or memos; both reads give null, not an empty
		// result.
		assertNull(BookmarkStorage.getBookmark(context, "other", "0001"));
		assertNull(MemoStore.loadMemos(context, "other", "0001"));
	}

	/** Per-book settings and the common settings are saved and read back. */
	@Test
	public void keepsSettings() {
		MemoSource book = new MemoSource();
		book.fontSize = 140;
		book.direction = 1;
		book.negativeColor = true;
		book.audiobookSpeaker = 2;
		// Per-book settings are keyed by the book name.
		ContentSettingsTable.getInstance().save(context, "book", book);
		CommonSetting common = new CommonSetting();
		common.brightness = 64;
		common.showGestureGuide = false;
		common.markerColor = 0xff123456;
		common.setVerticalTapArea(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
		// Common settings go through BookmarksTable and are loaded back with the same key.
		BookmarksTable.getInstance().save(context, "", common);

		DatabaseManager.reset();
		MemoSource bookRead = new MemoSource();
		assertTrue(ContentSettingsTable.getInstance().load(context, "book", bookRead));
		assertEquals(140, bookRead.fontSize);
		assertEquals(1, bookRead.direction);
		assertTrue(bookRead.negativeColor);
		assertEquals(2, bookRead.audiobookSpeaker);
		// Loading a key that was never saved returns false.
		assertFalse(ContentSettingsTable.getInstance().load(context, "other", new MemoSource()));
		CommonSetting commonRead = new CommonSetting();
		assertTrue(BookmarksTable.getInstance().load(context, "", commonRead));
		assertEquals(64, commonRead.brightness);
		assertFalse(commonRead.showGestureGuide);
		assertEquals(0xff123456, commonRead.markerColor);
		// All twelve tap-area values must round-trip in order.
		assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, commonRead.verticalTapArea);
	}

	/** Clearing a book's bookmark list (as the legacy migration does) keeps its last position. */
	@Test
	public void clearingTheListKeepsTheLastPosition() {
		BookmarkStorage.saveBookmark(context, "book", "0001", new Bookmark(1, "a"), true);
		BookmarkStorage.saveBookmark(context, "book", "0001", new Bookmark(2, "b"));
		// Clearing with false removes the one list entry (return 1) but leaves the last position,
		// so the list reads null while the position stays 2.
		assertEquals(1, BookmarkStorage.deleteByContentId(context, "book", false));
		assertNull(BookmarkStorage.getBookmarks(context, "book", "0001"));
		assertEquals(2, BookmarkStorage.getBookmark(context, "book", "0001").position);
		// Clearing with true also removes the last position; the call again reports 1 and
		// getBookmark then returns null.
		assertEquals(1, BookmarkStorage.deleteByContentId(context, "book", true));
		assertNull(BookmarkStorage.getBookmark(context, "book", "0001"));
	}
}
