/*
 * Three reader tests, each on a freshly written EPUB. The first changes settings in the dialog,
 * destroys the activity and reopens it under the same content id to find them applied. The second
 * pinches to set the character size. The third checks that a search hit is selected over its whole
 * length. The options helper gives tests their own content ids, so settings stored by one test do
 * not change another test's starting state.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.graphics.Color;

import java.io.File;

import jp.co.dalvozo.mcbook.annotation.ZoomFastForwardPinchTest;
import jp.co.dalvozo.mcbook.ui.SelectionController;
import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Settings changed in the dialog show again when the book is reopened; a
 * pinch sets the character size; a search hit is selected from its start to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityKeptSettingsTest {

	/**
	 * The same cache path is rewritten on every call.
	 */
	private static File book() throws Exception {
		return TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
	}

	/** Options under a content id of the test's own, as the stored settings outlive a test. */
	private static MCBookViewerOptions options(String contentId) {
		MCBookViewerOptions options = MainActivityTest.options(true);
		options.contentId = contentId;
		return options;
	}

	@Test
	public void settingsChangedInTheDialogShowOnReopening() throws Exception {
		File book = book();
		ActivityController<MainActivity> controller = ReaderShot.open(book, options("kept"));
		MainActivity reader = controller.get();
		// The page count before the change is kept, so the wait can tell when the relayout at the
		// new size has finished.
		int pages = reader.pageView.getLastPageNumber();
		Dialog settings = MainActivitySettingsTest.largestCharacterSize(reader);
		MainActivitySettingsTest.choose(settings, 5, -1);
		ReaderShot.run(() -> reader.pageView.getLastPageNumber() > pages);
		int larger = reader.pageView.getLastPageNumber();
		settings.dismiss();
		// Pausing, stopping and destroying runs the whole shutdown before the same content id is
		// opened again.
		controller.pause().stop().destroy();

		MainActivity again = ReaderShot.open(book, options("kept")).get();
		assertEquals(160, again.bookSession.sheetParams.charactorSize);
		// The reopened book must have the enlarged page count straight away, so the stored size is
		// already applied to its first layout.
		assertEquals(larger, again.pageView.getLastPageNumber());
		assertEquals(Color.BLACK, MainActivitySettingsTest.background(again));
	}

	@Test
	public void aPinchSetsTheCharacterSize() throws Exception {
		MainActivity reader = ReaderShot.open(book(), options("pinched")).get();
		int direction = reader.bookSession.sheetParams.direction;
		assertEquals(100, reader.bookSession.sheetParams.charactorSize);
		// the fingers move from 80 px apart to 180: five steps up from size 10
		ZoomFastForwardPinchTest.pinchOut(reader.pageView);
		// The wait also ends on a change of direction, so a pinch that flips direction ends the
		// wait at once and fails on the direction check below.
		ReaderShot.run(() -> reader.bookSession.sheetParams.charactorSize != 100 || reader.bookSession.sheetParams.direction != direction);
		assertEquals(150, reader.bookSession.sheetParams.charactorSize);
		assertEquals(direction, reader.bookSession.sheetParams.direction);
	}

	@Test
	public void aSearchHitIsSelectedFromItsStartToItsEnd() throws Exception {
		MainActivity reader = ReaderShot.open(book(), MainActivityTest.options(true)).get();
		// Only the first hit's start and length are used.
		int[] starts = new int[2];
		int[] lengths = new int[2];
		reader.bookSession.meclWrapper.searchFullText("paragraph 6", starts, lengths);

		MainActivitySearchTest.search(reader, "paragraph 6");
		reader.findViewById(ResourceIds.ViewId.mor_search_right).performClick();
		SelectionController selection = reader.pageView.getSheetSelection();
		ReaderShot.run(() -> MainActivitySearchTest.shows(reader, starts[0]) && selection.hasSelection());

		assertEquals(starts[0], selection.getSelectedStartPosition());
		// The selection's end is inclusive; for example a start of 300 and a length of 11 give an
		// end of 310.
		assertEquals(starts[0] + lengths[0] - 1, selection.getSelectedEndPosition());
	}
}
