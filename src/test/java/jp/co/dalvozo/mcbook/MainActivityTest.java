/*
 * Covers starting the viewer. ReaderShot.open launches MainActivity on a book with the options
 * built here, and the tests check the first page, hidden system bars, back with result 0, and the
 * reading position kept between runs. Two start errors are covered: an intent without option
 * extras shows an alert and finishes with 101, and a missing file is refused by
 * MCBookViewerLauncher with -2 and nothing started. options and shown are used by the other reader
 * tests.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Open a book from the host's launcher, resume it, and the start errors. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Written afresh into the app's cache directory before each test.
	 */
	File book;

	@Before
	public void setUp() throws Exception {
		book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
	}

	/**
	 * Sets a fixed content id and version; fromTop true is expected to open at text 0, and false
	 * at the saved position, as the resume test checks.
	 */
	static MCBookViewerOptions options(boolean fromTop) {
		MCBookViewerOptions options = new MCBookViewerOptions();
		options.contentId = "book";
		options.contentVersion = "1";
		options.readFromTopFlag = fromTop;
		return options;
	}

	@Test
	public void opensTheFirstPageAndResumesWhereReadingStopped() {
		ActivityController<MainActivity> controller = ReaderShot.open(book, options(true));
		MainActivity reader = controller.get();
		assertEquals(0, reader.pageView.getTextPositionHead());
		String text = reader.bookSession.meclWrapper.getTextByPosition(0, reader.pageView.getTextPositionTail(), -1);
		assertTrue(text, text.contains(TestBooks.CHAPTER1));
		View window = reader.getWindow().getDecorView();
		// Zero shown ProgressBar and ImageFlipLayout views is taken as loading having finished.
		assertEquals("progress and splash gone", 0, shown(window, android.widget.ProgressBar.class) + shown(window, ImageFlipLayout.class));
		// once the window has focus, the system bars hide, the navigation bar too
		reader.onWindowFocusChanged(true);
		ReaderShot.run(() -> (window.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

		// read on, then back closes the viewer with result 0 and keeps the reading position
		reader.jumpToPosition(1200, -1, true);
		// Jumping to position 1200 is expected to move the head past 0; that head is the position
		// the reopen must restore.
		ReaderShot.run(() -> reader.pageView.getTextPositionHead() > 0);
		int head = reader.pageView.getTextPositionHead();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		reader.dispatchKeyEvent(back);
		reader.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		// Back finishes the activity at once, with result code 0.
		assertTrue(reader.isFinishing());
		assertEquals(0, Shadows.shadowOf(reader).getResultCode());
		// The controller is taken through destroy so that the next open creates a new activity.
		controller.pause().stop().destroy();

		// options(false) resumes at the stored head, while options(true) opens at 0 regardless.
		assertEquals(head, ReaderShot.open(book, options(false)).get().pageView.getTextPositionHead());
		assertEquals(0, ReaderShot.open(book, options(true)).get().pageView.getTextPositionHead());
	}

	/** How many views of the type are shown in the tree. */
	static int shown(View view, Class<?> type) {
		// Counts a view only if it matches the type and isShown, which also requires its ancestors
		// to be visible; children are added recursively.
		int count = (type.isInstance(view) && view.isShown()) ? 1 : 0;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				count += shown(((android.view.ViewGroup) view).getChildAt(i), type);
		return count;
	}

	@Test
	public void missingExtrasFinishWith101AfterTheAlert() {
		// The intent carries only the book's file URI, with no viewer options.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setData(Uri.fromFile(book));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		ReaderShot.run(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderShot.run(() -> controller.get().isFinishing());
		// The result code set after the alert's positive button is clicked is 101.
		assertEquals(101, Shadows.shadowOf(controller.get()).getResultCode());
	}

	@Test
	public void aMissingBookFileIsRefusedByTheLauncher() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// launchViewer returns -2 for a file that does not exist, and no activity is started.
		assertEquals(-2L, MCBookViewerLauncher.launchViewer(host, 1, Uri.fromFile(new File(book.getParent(), "none.epub")), options(true)));
		assertNull(Shadows.shadowOf(host).getNextStartedActivity());
	}
}
