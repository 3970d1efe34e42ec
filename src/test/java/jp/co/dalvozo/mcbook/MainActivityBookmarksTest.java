package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.widget.IndexDrawerTest;
import jp.co.dalvozo.mcbook.widget.IndexTabView;
import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Bookmarks added, labelled, listed, jumped to and deleted, each
 * change broadcast to the host; the table of contents lists both chapters and jumps; a host's
 * user-data change reloads the bookmarks and its close broadcast closes the viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {IndexDrawerTest.RealTabHost.class, IndexDrawerTest.RealTabSpec.class})
public class MainActivityBookmarksTest {
	final List<String> heard = new ArrayList<>();

	/** The index drawer's list on the tab with the given content id (1 contents, 2 bookmarks). */
	static ListView list(MainActivity reader, int tab) {
		reader.findViewById(ResourceIds.ViewId.mor_menu_show_index_btn).performClick();
		ReaderShot.run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		IndexTabView index = (IndexTabView) ShadowDialog.getLatestDialog().findViewById(android.R.id.tabhost);
		index.setCurrentTab(tab - 1);
		ReaderShot.run(() -> true);
		return (ListView) index.findViewById(tab).findViewById(ResourceIds.ViewId.list);
	}

	@Test
	public void bookmarksAndContents() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MCBookViewerOptions options = MainActivityTest.options(true);
		options.mcbookViewerListener = (uri, id, action, container) -> heard.add(action + " " + container.bookmarks.length);
		MainActivity reader = ReaderShot.open(book, options).get();

		// add one from the menu bar
		reader.findViewById(ResourceIds.ViewId.mor_menu_add_bookmark_btn).performClick();
		ReaderShot.run(() -> !heard.isEmpty());
		assertEquals(1, reader.bookmarks.size());

		// label it: its dialog saves the label when closed
		reader.bookmarkListener.onBookmarkTapped(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(ResourceIds.ViewId.mor_bookmark_dialog_label)).setText("my mark");
		dialog.cancel();
		ReaderShot.run(() -> heard.size() == 2);
		assertEquals("my mark", reader.bookmarks.get(0).label);

		// the contents list both chapters
		ListView contents = list(reader, 1);
		assertTrue(contents.getAdapter().getItem(0).toString().contains(TestBooks.CHAPTER1));
		assertTrue(contents.getAdapter().getItem(1).toString().contains(TestBooks.CHAPTER2));
		ShadowDialog.getLatestDialog().dismiss();
		reader.jumpToPosition(2000, -1, true);
		ReaderShot.run(() -> reader.pageView.getTextPositionHead() > 0);

		// the bookmark is listed; a tap jumps back to it
		ListView marks = list(reader, 2);
		assertEquals(1, marks.getAdapter().getCount());
		marks.performItemClick(null, 0, 0);
		ReaderShot.run(() -> reader.pageView.getTextPositionHead() == 0);

		// delete it from its dialog
		reader.bookmarkListener.onBookmarkTapped(0);
		ShadowDialog.getLatestDialog().findViewById(ResourceIds.ViewId.mor_bookmark_dialog_delete).performClick();
		ReaderShot.run(() -> heard.size() == 3);
		assertEquals(0, reader.bookmarks.size());
		assertEquals("[0 1, 2 1, 1 1]", heard.toString());

		// a host's change of the bookmarks makes the viewer load them again
		reader.bookmarks.add(new jp.co.dalvozo.mcbook.userdata.Bookmark(5, "stale"));
		reader.sendBroadcast(new Intent("jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_TO_VIEWER")
				.setPackage(reader.getPackageName())
				.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_URI", Uri.fromFile(book).toString())
				.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID", "book")
				.putExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_TYPE", 2));
		ReaderShot.run(() -> reader.bookmarks.isEmpty());

		// and its close broadcast closes the viewer with result 0
		reader.sendBroadcast(new Intent("jp.co.dalvozo.mcbook.intent.action.CLOSE_VIEWER").setPackage(reader.getPackageName()));
		ReaderShot.run(() -> reader.isFinishing());
		assertEquals(0, org.robolectric.Shadows.shadowOf(reader).getResultCode());
	}
}
