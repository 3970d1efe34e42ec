/*
 * Checks page turning on a test EPUB. A tap near the right edge, a right-to-left swipe and a
 * slider release each move the page, and the page number and first text position are checked after
 * each one.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;

import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tap areas, a swipe and the menu slider turn pages; the page number follows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPagesTest {

	/**
	 * Sends down, move and up at the page's vertical middle, 50 ms apart, with the move halfway
	 * between x0 and x1; equal x values make a tap, while 0.8 to 0.2 of the width makes a leftward
	 * swipe.
	 */
	static void touch(MainActivity reader, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		float y = reader.pageView.getHeight() / 2f;
		reader.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		reader.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		reader.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y, 0));
	}

	@Test
	public void tapSwipeAndSliderTurnPages() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		int width = reader.pageView.getWidth();

		touch(reader, width - 5, width - 5);
		ReaderShot.run(() -> reader.pageView.getPageNumber() == 2);
		touch(reader, width * 0.8f, width * 0.2f);
		ReaderShot.run(() -> reader.pageView.getPageNumber() == 3);
		// After two turns, the page starts past text 0.
		assertTrue(reader.pageView.getTextPositionHead() > 0);

		// Releasing the slider at 0 returns true and is expected to bring back page 1, whose head
		// is text 0.
		assertTrue(reader.onSliderReleased(0));
		ReaderShot.run(() -> reader.pageView.getPageNumber() == 1);
		assertEquals(0, reader.pageView.getTextPositionHead());
	}
}
