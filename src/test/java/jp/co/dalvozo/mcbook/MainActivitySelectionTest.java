/*
 * Tests the popup menu shown for a selection. select long-presses near the start of a text line on
 * the current page and returns the selected text, and tap clicks a popup item. The test marks a
 * selection, adds a memo through its dialog, then shares and web-searches a fresh selection,
 * checking the highlight colour, the stored memo and the intents started. select is also called by
 * the read-aloud test.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;

import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A selection gets a marker, a memo, is shared and searched on the web. */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySelectionTest {

	/** A long press at the start of the page's text line selects a word, which shows the popup menu. */
	static String select(MainActivity reader, int line) {
		jp.co.dalvozo.mecl.SheetInfo sheet = reader.pageView.getCurrentSheetInfo();
		android.graphics.Rect box = reader.pageView.getSelectionRects(sheet.getTopTextNo(), sheet.getLastTextNo(), null)[line];
		// Narrowing the box to 4 pixels from its left edge puts its centre on the line's first
		// characters.
		box.right = box.left + 4;
		long down = android.os.SystemClock.uptimeMillis();
		reader.pageView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, box.centerX(), box.centerY(), 0));
		// Idles the main looper for 1000 ms with the finger down, so the press counts as long
		// before the up is sent.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
		reader.pageView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 1000, android.view.MotionEvent.ACTION_UP, box.centerX(), box.centerY(), 0));
		// The share item appearing in the popup layout is the condition taken as the selection
		// menu being shown.
		ReaderShot.run(() -> reader.findViewById(ResourceIds.ViewId.mor_popup_layout).findViewById(ResourceIds.ViewId.mor_select_menu_share) != null);
		jp.co.dalvozo.mcbook.ui.SelectionController selection = reader.pageView.getSheetSelection();
		// Reads the selected span's text from the wrapper, for comparison with what share and web
		// search send.
		return reader.bookSession.meclWrapper.getTextByPosition(selection.getSelectedStartPosition(), selection.getSelectedEndPosition(), -1);
	}

	static void tap(MainActivity reader, int id) {
		reader.findViewById(ResourceIds.ViewId.mor_popup_layout).findViewById(id).performClick();
		ReaderShot.run(() -> true);
	}

	@Test
	public void markerMemoShareAndWebSearch() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		String text = select(reader, 1);
		tap(reader, ResourceIds.ViewId.mor_select_menu_marker);
		// Exactly one highlight, in the marker colour from the common settings.
		assertEquals(1, reader.annotationListener.getHighlights().size());
		assertEquals(reader.bookSession.commonSetting.markerColor, reader.annotationListener.getHighlights().get(0).color);

		select(reader, 2);
		tap(reader, ResourceIds.ViewId.mor_select_menu_memo);
		// The memo item opens an AlertDialog, and its positive button stores the label and comment
		// entered.
		AlertDialog edit = (AlertDialog) MainActivityMenusTest.latest();
		((EditText) edit.findViewById(ResourceIds.ViewId.mor_memo_dialog_label)).setText("label");
		((EditText) edit.findViewById(ResourceIds.ViewId.mor_memo_dialog_comment)).setText("comment");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderShot.run(() -> reader.memos.size() == 1);
		assertEquals("label", reader.memos.get(0).label);
		assertEquals("comment", reader.memos.get(0).comment);

		select(reader, 1);
		tap(reader, ResourceIds.ViewId.mor_select_menu_share);
		// Share starts a chooser wrapping an ACTION_SEND whose text begins with the selected text.
		Intent chooser = Shadows.shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));

		select(reader, 1);
		tap(reader, ResourceIds.ViewId.mor_select_menu_web);
		Intent web = Shadows.shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// Web search starts a VIEW intent whose q query parameter equals the selection exactly.
		assertTrue(web.getData().toString(), web.getData().getQueryParameter("q").equals(text));
	}
}
