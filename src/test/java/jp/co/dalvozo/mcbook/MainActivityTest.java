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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Job 1 of the reader: open a book from the host's launcher, resume it, and the start errors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	File book;

	@Before
	public void setUp() throws Exception {
		book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
	}

	static MCBookViewerOptions options(boolean fromTop) {
		MCBookViewerOptions options = new MCBookViewerOptions();
		options.contentId = "book";
		options.contentVersion = "1";
		options.readFromTopFlag = fromTop;
		return options;
	}

	@Test
	public void opensTheFirstPageAndResumesWhereReadingStopped() {
		MainActivity reader = ReaderShot.open(book, options(true));
		assertEquals(0, reader.pageView.getTextPositionHead());
		String text = reader.bookSession.meclWrapper.getTextByPosition(0, 0, reader.pageView.getTextPositionTail());
		assertTrue(text, text.contains(TestBooks.CHAPTER1));
		assertNull("progress gone", reader.findViewById(ResourceIds.ViewId.mor_root_layout).findViewById(ResourceIds.ViewId.mor_progress_layout));

		// turn two pages, then close: the reading position is saved
		reader.pageView.turnPageLeft();
		ReaderShot.run(() -> reader.pageView.getTextPositionHead() > 0);
		int head = reader.pageView.getTextPositionHead();
		reader.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		reader.finish();
		Robolectric.buildActivity(MainActivity.class).get();

		MainActivity again = ReaderShot.open(book, options(false));
		assertTrue(again.pageView.getTextPositionHead() > 0);
		assertEquals(0, ReaderShot.open(book, options(true)).pageView.getTextPositionHead());
	}

	@Test
	public void missingExtrasFinishWith101AfterTheAlert() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setData(Uri.fromFile(book));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		ReaderShot.run(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderShot.run(() -> controller.get().isFinishing());
		assertEquals(101, Shadows.shadowOf(controller.get()).getResultCode());
	}

	@Test
	public void aMissingBookFileIsRefusedByTheLauncher() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(-2L, MCBookViewerLauncher.launchViewer(host, 1, Uri.fromFile(new File(book.getParent(), "none.epub")), options(true)));
		assertNull(Shadows.shadowOf(host).getNextStartedActivity());
	}
}
