package jp.co.dalvozo.mcbook.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dalvozo.testutil.TestBooks;

/**
 * The first page shows the book's first text; a tap in the next-page area, a swipe and the
 * DPAD key each show the next sheet and go back; every page effect completes its turn; the page
 * listener hears each change.
 */
@RunWith(RobolectricTestRunner.class)
public class SheetViewPagingTest {

	@Test
	public void firstPageTurnsByTapSwipeAndKey() throws Exception {
		ReaderPage page = new ReaderPage(0);
		assertEquals(1, page.sheetView.getCurrentSheetInfo().getSheetNo());
		assertEquals(0, page.top());
		String text = page.mecl.contents.getContentSubstring(0, page.sheetView.getCurrentSheetInfo().getLastTextNo() + 1);
		assertTrue(text, text.contains(TestBooks.CHAPTER1));
		assertTrue(hasInk(page.sheetView.pageCache.getCurrentBitmap()));
		// the licence material is an empty placeholder, so the check fails and the banner shows
		assertTrue(hasText(page.sheetView, "組み込み動作確認用"));

		int heard = page.updates.size();
		page.tap(ReaderPage.WIDTH - 10, ReaderPage.HEIGHT / 2);
		int second = page.top();
		assertTrue(second > 0);
		assertEquals(2, page.sheetView.getCurrentSheetInfo().getSheetNo());
		assertEquals("2 " + second, page.updates.get(page.updates.size() - 1));
		assertTrue(page.updates.size() > heard);
		page.tap(10, ReaderPage.HEIGHT / 2);
		assertEquals(0, page.top());

		page.swipe(400, 100);
		assertEquals(second, page.top());
		page.swipe(100, 400);
		assertEquals(0, page.top());

		page.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(second, page.top());
		page.key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, page.top());
		assertEquals("1 0", page.updates.get(page.updates.size() - 1));
	}

	@Test
	public void slideFadeAndCurlCompleteTheTurn() throws Exception {
		for (int effect : new int[] {1, 2, 3}) {
			ReaderPage page = new ReaderPage(effect);
			page.tap(ReaderPage.WIDTH - 10, ReaderPage.HEIGHT / 2);
			assertEquals("effect " + effect, 2, page.sheetView.getCurrentSheetInfo().getSheetNo());
			assertTrue(!page.sheetView.turning && !page.sheetView.pageAnimator.isAnimating());
			page.tap(10, ReaderPage.HEIGHT / 2);
			assertEquals("effect " + effect, 0, page.top());
		}
	}

	@Test
	public void curlDraggedAcrossThePageTurnsIt() throws Exception {
		ReaderPage page = new ReaderPage(3);
		drag(page, 40);
		page.touch(android.view.MotionEvent.ACTION_UP, 40, ReaderPage.HEIGHT - 40, android.os.SystemClock.uptimeMillis());
		// the turn runs to its end; a drag that starts at once, before its last tick is due,
		// runs a single tick loop
		while (page.sheetView.pageAnimator.isAnimating())
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		long end = System.currentTimeMillis() + 20000L;
		while ((page.sheetView.busy || page.sheetView.turning) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(2, page.sheetView.getCurrentSheetInfo().getSheetNo());
		drag(page, ReaderPage.WIDTH / 2);
		assertEquals(1, queuedFlipTicks());
		page.touch(android.view.MotionEvent.ACTION_UP, 40, ReaderPage.HEIGHT - 40, android.os.SystemClock.uptimeMillis());
		page.idle();
		assertEquals(3, page.sheetView.getCurrentSheetInfo().getSheetNo());
	}

	/** Presses near the bottom right corner and drags leftwards to x, the finger kept down. */
	private static void drag(ReaderPage page, int toX) {
		long down = android.os.SystemClock.uptimeMillis();
		float y = ReaderPage.HEIGHT - 40;
		page.touch(android.view.MotionEvent.ACTION_DOWN, ReaderPage.WIDTH - 20, y, down);
		for (int x = ReaderPage.WIDTH - 40; x >= toX; x -= 40)
			page.touch(android.view.MotionEvent.ACTION_MOVE, x, y, down);
	}

	/** Messages in the main queue that run one of the page flip's runnables. */
	private static int queuedFlipTicks() throws Exception {
		java.lang.reflect.Field head = android.os.MessageQueue.class.getDeclaredField("mMessages");
		java.lang.reflect.Field next = android.os.Message.class.getDeclaredField("next");
		head.setAccessible(true);
		next.setAccessible(true);
		int count = 0;
		for (android.os.Message m = (android.os.Message) head.get(Looper.getMainLooper().getQueue()); m != null;
				m = (android.os.Message) next.get(m))
			if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith("jp.co.dalvozo.mcbook.curl.PageFlipView$"))
				count++;
		return count;
	}

	private static boolean hasText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view.isShown();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (hasText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private static boolean hasInk(Bitmap bitmap) {
		assertNotNull(bitmap);
		for (int y = 0; y < bitmap.getHeight(); y += 2)
			for (int x = 0; x < bitmap.getWidth(); x += 2)
				if (Color.red(bitmap.getPixel(x, y)) < 128)
					return true;
		return false;
	}
}
