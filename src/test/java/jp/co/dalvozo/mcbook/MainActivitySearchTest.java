/*
 * Exercises full-text search. The hit count and start positions come straight from the wrapper,
 * and the search panel, opened through the menu, is then stepped with its right arrow until each
 * hit lies on the shown page. After back keys leave the search, history back is expected to reach
 * the book's start and history forward the page the search left.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;

import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search panel finds a word's hits, steps through them and jumps; history back returns. */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySearchTest {

	/**
	 * True when the text number falls inside the page's inclusive head-to-tail range; with head
	 * 100 and tail 180, text 180 is shown but 181 is not.
	 */
	static boolean shows(MainActivity reader, int textNo) {
		return reader.pageView.getTextPositionHead() <= textNo && textNo <= reader.pageView.getTextPositionTail();
	}

	@Test
	public void hitsAreSteppedAndHistoryReturns() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		int[] starts = new int[2];
		// The wrapper fills starts with the text numbers of the two hits, which become the
		// positions the panel must bring onto the page.
		assertEquals(2, reader.bookSession.meclWrapper.searchFullText("paragraph 6", starts, new int[2]));

		search(reader, "paragraph 6");

		reader.findViewById(ResourceIds.ViewId.mor_search_right).performClick();
		ReaderShot.run(() -> shows(reader, starts[0]));
		reader.findViewById(ResourceIds.ViewId.mor_search_right).performClick();
		ReaderShot.run(() -> shows(reader, starts[1]));

		// leaving the search keeps the page before it in the history; back returns there
		for (int i = 0; i < 3 && reader.findViewById(ResourceIds.ViewId.mor_search_word).isShown(); i++) {
			KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			reader.dispatchKeyEvent(back);
			reader.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
			ReaderShot.run(() -> true);
		}
		// head is the page left by the search; back is expected to reach text 0, where the book
		// opened, and forward to return to head.
		int head = reader.pageView.getTextPositionHead();
		reader.findViewById(ResourceIds.ViewId.mor_menu_history_back_btn).performClick();
		ReaderShot.run(() -> reader.pageView.getTextPositionHead() == 0);
		reader.findViewById(ResourceIds.ViewId.mor_menu_history_forward_btn).performClick();
		ReaderShot.run(() -> reader.pageView.getTextPositionHead() == head);
	}

	/** Opens the search panel from the menu and enters text. */
	static void search(MainActivity reader, String text) {
		reader.findViewById(ResourceIds.ViewId.mor_menu_list).performClick();
		MainActivityMenusTest.clickable(MainActivityMenusTest.latest().getWindow().getDecorView(), 1).performClick();
		EditText word = reader.findViewById(ResourceIds.ViewId.mor_search_word);
		word.setText(text);
		// Enter is sent to the field itself as a down and up pair to start the search.
		word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		ReaderShot.run(() -> true);
	}
}
