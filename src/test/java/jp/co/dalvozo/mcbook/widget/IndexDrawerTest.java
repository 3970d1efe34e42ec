/*
 * Opens the index drawer (IndexTabView) in a shown dialog over the test book's content tables,
 * with in-memory lists of bookmarks, markers and memos behind an AnnotationController. Tests
 * choose a tab by its tag, find that tab's ListView inside the tab content, and read rows as maps
 * from the adapter. Removal goes through the row's context menu, which calls the controller's
 * remove methods on the shared lists, so a test checks both the underlying list and the refreshed
 * adapter. Opening a table of contents row is recorded through the PositionListener.
 */
package jp.co.dalvozo.mcbook.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.ui.AnnotationController;
import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.mcbook.userdata.Marker;
import jp.co.dalvozo.mcbook.userdata.Memo;
import jp.co.dalvozo.testutil.TestBooks;

/**
 * The index drawer over the opened test book's tables and saved user data. The user data
 * comes through the AnnotationController as the reader's controller answers it: removeBookmark
 * removes a bookmark, removeHighlight a marker and removeMemo a memo, each by list index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {IndexDrawerTest.RealTabHost.class, IndexDrawerTest.RealTabSpec.class})
public class IndexDrawerTest {
	/** Lets TabHost and its TabSpec run their own code (Robolectric's stock shadow finds tabs only in an activity). */
	@Implements(TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	// With no methods, this shadow leaves TabSpec's own behaviour unchanged, as RealTabHost does
	// for TabHost.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// These lists back the controller below, so removals from the drawer show up here directly.
	private final List<Bookmark> bookmarks = new ArrayList<>();
	private final List<Marker> markers = new ArrayList<>();
	private final List<Memo> memos = new ArrayList<>();
	// Positions passed to openPosition, in call order.
	private final List<Integer> opened = new ArrayList<>();
	private IndexTabView index;

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContextThemeWrapper dialogContext = new ContextThemeWrapper(activity, ResourceIds.StyleId.Dalvozo_Theme_Light_Dialog);
		final WidgetBook book = new WidgetBook(activity);
		// Tables are read from the book's directory and its first content directory.
		ContentTables tables = new ContentTables(book.dir.getPath(), book.mecl.getViewerInfo().getContentDir(0));
		// Each entry has a distinct position and label or text, so the test can tell which one was
		// removed.
		bookmarks.add(new Bookmark(100, "first mark"));
		bookmarks.add(new Bookmark(900, "second mark"));
		markers.add(new Marker(200, 220, Marker.COLORS[1], "marked one"));
		markers.add(new Marker(300, 320, Marker.COLORS[2], "marked two"));
		memos.add(new Memo(400, 410, "memo text", "memo one", "comment one"));
		memos.add(new Memo(500, 510, "memo text", "memo two", "comment two"));
		AnnotationController controller = new AnnotationController() {
			public List<Bookmark> getBookmarks() { return bookmarks; }
			public List<Marker> getHighlights() { return markers; }
			public List<Memo> getLinks() { return memos; }
			public void removeBookmark(int i) { bookmarks.remove(i); }
			public void removeHighlight(int i) { markers.remove(i); }
			public void removeMemo(int i) { memos.remove(i); }
			public String getNoteText(int start, int end) { return book.mecl.getTextByPosition(start, end, -1); }
			// Adding a bookmark fails the test, so the drawer must not add one during these flows.
			public void addBookmark(int position) { throw new AssertionError("adds a bookmark"); }
			public void setLabel(int i, String label) { }
			public void addMemo(int i, String title, String body) { }
			public void setColor(int i, int color) { }
			public void addNote(int start, int end, String text, String title, String body) { }
			public void setHighlight(int start, int end, int color) { }
		};
		IndexTabView.PositionListener listener = new IndexTabView.PositionListener() {
			public void openPosition(int position) { opened.add(position); }
			public void selectPosition(int position) { }
		};

		// The drawer's range runs from 0 to the end of the first section.
		index = new IndexTabView(dialogContext, 0, tables.sectionTable.ranges[0].end, tables, listener, controller);
		Dialog dialog = new Dialog(dialogContext);
		dialog.addContentView(index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The drawer is shown inside a dialog and the looper is idled, so its tabs and lists exist
		// before any test reads them.
		dialog.show();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list(String tab, int page) {
		((TabHost) index).setCurrentTabByTag(tab);
		idle();
		// The page argument is the id of the tab's page view inside tabcontent, and each page
		// holds its own list.
		return (ListView) index.findViewById(android.R.id.tabcontent).findViewById(page).findViewById(ResourceIds.ViewId.list);
	}

	@SuppressWarnings("unchecked")
	private static String row(ListView list, int i, String key) {
		// Each adapter item is a map from a column key such as "label", "title", "text" or
		// "content" to the shown string.
		return ((Map<String, String>) list.getAdapter().getItem(i)).get(key);
	}

	/** Long-press on a row, then "Remove" from its context menu. */
	private static void remove(ListView list, int i) {
		// The context menu opens as an AlertDialog, which becomes the latest shown dialog.
		list.showContextMenuForChild(list.getChildAt(i));
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		ListAdapter adapter = items.getAdapter();
		// Item 1 is clicked through its own adapter view and id, as a tap on that item would do.
		items.performItemClick(adapter.getView(1, null, items), 1, adapter.getItemId(1));
		idle();
	}

	@Test
	public void contentsListShowsBothChaptersAndOpensOne() {
		ListView toc = list("toc", 1);
		assertEquals(TestBooks.CHAPTER1, row(toc, 0, "label"));
		assertEquals(TestBooks.CHAPTER2, row(toc, 1, "label"));
		// Clicking the second chapter row should call openPosition exactly once.
		toc.performItemClick(toc.getChildAt(1), 1, 1);
		assertEquals(1, opened.size());
	}

	@Test
	public void savedItemsAreListedAndTheRightOneIsRemoved() {
		ListView bookmarkList = list("bookmark", 2);
		assertEquals(2, bookmarkList.getAdapter().getCount());
		assertEquals("second mark", row(bookmarkList, 1, "title"));
		// Removing index 0 drops "first mark" from the list and from the adapter, which then shows
		// one row.
		remove(bookmarkList, 0);
		assertEquals(1, bookmarks.size());
		assertEquals("second mark", bookmarks.get(0).label);
		assertEquals(1, bookmarkList.getAdapter().getCount());

		ListView markerList = list("highlighter", 3);
		assertEquals("marked two", row(markerList, 1, "text"));
		// Removing index 1 in the marker tab leaves "marked one".
		remove(markerList, 1);
		assertEquals(1, markers.size());
		assertEquals("marked one", markers.get(0).text);

		ListView memoList = list("memo", 4);
		assertEquals("comment two", row(memoList, 1, "content"));
		remove(memoList, 0);
		assertEquals(1, memos.size());
		assertEquals("memo two", memos.get(0).label);
		// The bookmark and marker lists still hold one item each, so the memo removal touched only
		// memos.
		assertEquals(2, bookmarks.size() + markers.size());
	}
}
