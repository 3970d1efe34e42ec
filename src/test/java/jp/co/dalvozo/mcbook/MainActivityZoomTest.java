/*
 * Checks image zoom. The test walks the book's sheets through the wrapper to the first sheet
 * holding an image, jumps there, taps the page's upper right corner and counts ZoomPanelView
 * children of the popup layout. A back key is then expected to close the zoom without finishing
 * the activity. tap is also used by the settings test for the tap-area editor.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;

import jp.co.dalvozo.mcbook.annotation.ZoomPanelView;
import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A tap on a page with an image opens it zoomed; back closes it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityZoomTest {

	/**
	 * Counts only direct children of the layout, so a zoom panel nested deeper is not counted.
	 */
	static int zoomViews(ViewGroup layout) {
		int count = 0;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof ZoomPanelView)
				count++;
		return count;
	}

	/** A real tap (down, up) on the page, confirmed once the double-tap time has passed. */
	static void tap(MainActivity reader, int x, int y) {
		// Down and up 50 ms apart at one point; the 1000 ms idle that follows lets a caller check
		// the tap's effect right after the call.
		long down = SystemClock.uptimeMillis();
		reader.pageView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		reader.pageView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void anImageOpensZoomedAndBackClosesIt() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		MeclWrapper mecl = reader.bookSession.meclWrapper;
		// Sheets are numbered from 1; the loop stops at the first sheet with an image or when
		// getSheetInfoBySheetNo returns null, and top stays -1 if no sheet holds an image.
		int top = -1;
		for (int n = 1; top < 0 && mecl.getSheetInfoBySheetNo(n) != null; n++)
			if (mecl.getSheetInfoBySheetNo(n).getImgCount() > 0)
				top = mecl.getSheetInfoBySheetNo(n).getTopTextNo();
		// Copied to an effectively final local so the lambdas below can use it.
		int image = top;
		reader.pageView.jumpToTextPosition(image, false);
		ReaderShot.run(() -> reader.pageView.getCurrentSheetInfo().getTopTextNo() == image);

		// a tap on a page with an image, in its upper right corner (the page's image spot), opens it
		tap(reader, reader.pageView.getWidth() - 10, 10);
		ViewGroup popups = reader.findViewById(ResourceIds.ViewId.mor_popup_layout);
		ReaderShot.run(() -> zoomViews(popups) == 1);
		// Opening the zoom leaves the page where it was, at the image sheet's first text.
		assertEquals(image, reader.pageView.getTextPositionHead());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		reader.dispatchKeyEvent(back);
		reader.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		ReaderShot.run(() -> zoomViews(popups) == 0);
		// Back closes only the zoom panel; the activity stays open.
		assertTrue(!reader.isFinishing());
	}
}
