package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;

import jp.co.dalvozo.mcbook.ui.SelectionController;
import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 12, jobs 1 to 3: settings changed in the dialog show again when the book is reopened; a
 * pinch sets the character size; a search hit is selected from its start to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityKeptSettingsTest {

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
		int pages = reader.pageView.getLastPageNumber();
		reader.findViewById(ResourceIds.ViewId.mor_menu_list).performClick();
		MainActivityMenusTest.clickable(MainActivityMenusTest.latest().getWindow().getDecorView(), 4).performClick();
		Dialog settings = MainActivityMenusTest.latest();
		SeekBar charSize = (SeekBar) settings.findViewById(2).findViewById(ResourceIds.ViewId.mor_config_item_seekbar);
		Shadows.shadowOf(charSize).getOnSeekBarChangeListener().onProgressChanged(charSize, charSize.getMax(), true);
		MainActivitySettingsTest.choose(settings, 5, -1);
		ReaderShot.run(() -> reader.pageView.getLastPageNumber() > pages);
		int larger = reader.pageView.getLastPageNumber();
		settings.dismiss();
		controller.pause().stop().destroy();

		MainActivity again = ReaderShot.open(book, options("kept")).get();
		assertEquals(160, again.bookSession.sheetParams.charactorSize);
		assertEquals(larger, again.pageView.getLastPageNumber());
		assertEquals(Color.BLACK, MainActivitySettingsTest.background(again));
	}

	/** A two-finger event on the page at y 300, the fingers at x1 and x2. */
	private static void pinch(MainActivity reader, int action, float x1, float x2, long down) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x1 : x2;
			coords[i].y = 300;
		}
		reader.pageView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void aPinchSetsTheCharacterSize() throws Exception {
		MainActivity reader = ReaderShot.open(book(), options("pinched")).get();
		int direction = reader.bookSession.sheetParams.direction;
		assertEquals(100, reader.bookSession.sheetParams.charactorSize);
		long down = SystemClock.uptimeMillis();
		reader.pageView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 300, 0));
		// the fingers move from 80 px apart to 180: five steps up from size 10
		pinch(reader, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 280, down);
		pinch(reader, MotionEvent.ACTION_MOVE, 160, 320, down);
		pinch(reader, MotionEvent.ACTION_MOVE, 150, 330, down);
		pinch(reader, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 330, down);
		reader.pageView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 150, 300, 0));
		ReaderShot.run(() -> reader.bookSession.sheetParams.charactorSize != 100 || reader.bookSession.sheetParams.direction != direction);
		assertEquals(150, reader.bookSession.sheetParams.charactorSize);
		assertEquals(direction, reader.bookSession.sheetParams.direction);
	}

	@Test
	public void aSearchHitIsSelectedFromItsStartToItsEnd() throws Exception {
		MainActivity reader = ReaderShot.open(book(), MainActivityTest.options(true)).get();
		int[] starts = new int[2];
		int[] lengths = new int[2];
		reader.bookSession.meclWrapper.searchFullText("paragraph 6", starts, lengths);

		reader.findViewById(ResourceIds.ViewId.mor_menu_list).performClick();
		MainActivityMenusTest.clickable(MainActivityMenusTest.latest().getWindow().getDecorView(), 1).performClick();
		EditText word = reader.findViewById(ResourceIds.ViewId.mor_search_word);
		word.setText("paragraph 6");
		word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		ReaderShot.run(() -> true);
		reader.findViewById(ResourceIds.ViewId.mor_search_right).performClick();
		SelectionController selection = reader.pageView.getSheetSelection();
		ReaderShot.run(() -> MainActivitySearchTest.shows(reader, starts[0]) && selection.hasSelection());

		assertEquals(starts[0], selection.getSelectedStartPosition());
		assertEquals(starts[0] + lengths[0] - 1, selection.getSelectedEndPosition());
	}
}
