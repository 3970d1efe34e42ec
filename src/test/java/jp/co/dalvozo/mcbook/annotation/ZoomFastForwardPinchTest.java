/*
 * Covers three helper views that attach to the reader page's parent layout: the zoom panel, fast
 * forward and the pinch font size preview. Each test builds a ReaderPage with no page effect,
 * wires one helper both ways with the SheetView, drives it with taps or synthetic touch streams
 * and checks the sheet afterwards. pinchOut and pinch build the two-finger event stream, and
 * Listener is the do-nothing SheetController that tests in this package extend, overriding only
 * the calls they watch.
 */
package jp.co.dalvozo.mcbook.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.ui.SelectionController;
import jp.co.dalvozo.mcbook.ui.SheetController;
import jp.co.dalvozo.mcbook.ui.SheetViewCallback;
import jp.co.dalvozo.mecl.SheetInfo;

/**
 * The zoom panel opens on the page's image and closes; a fast-forward drag advances pages;
 * a pinch changes the character size and lays the book out again.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomFastForwardPinchTest {
	/**
	 * Set while the panel is shown. The listener creates it only when it is null, and the panel's
	 * finish listener sets it back to null, which is what the last assertion of the zoom test
	 * checks.
	 */
	private ZoomPanelView zoom;

	@Test
	public void zoomPanelOpensOnThePageImageAndCloses() throws Exception {
		final ReaderPage page = new ReaderPage(0);
		final ViewGroup root = (ViewGroup) page.sheetView.getParent();
		page.sheetView.setSheetEventListener(new Listener() {
			// as the viewer's showZoomImage does
			@Override
			public void layoutImages(SheetPage[] pages, int viewMode, Rect r) {
				// A second layoutImages call while the panel is open returns here instead of
				// stacking another panel.
				if (zoom != null)
					return;
				zoom = new ZoomPanelView(page.activity);
				zoom.setOnFinishListener(new ZoomPanelView.OnFinishListener() {
					public void onFinish() {
						// Removing the view and clearing the field together let a later
						// layoutImages open a fresh panel.
						root.removeView(zoom);
						zoom = null;
					}
				});
				root.addView(zoom);
				zoom.setViewMode(viewMode);
				zoom.setImageSource(pages);
			}
		});
		// the picture is on the second sheet
		page.tap(ReaderPage.WIDTH - 10, ReaderPage.HEIGHT / 2);
		// The page must carry an image, or there would be nothing for the zoom request to show.
		assertTrue(page.sheetView.getCurrentSheetInfo().getImgCount() > 0);
		// A tap near the top right corner of the second sheet is expected to end in layoutImages,
		// which builds the panel.
		page.tap(ReaderPage.WIDTH - 5, 5);
		assertNotNull("zoom panel", zoom);
		assertEquals(root, zoom.getParent());

		zoom.findViewById(ResourceIds.ViewId.mor_zoom_close).performClick();
		// Runs any work posted by the close click before checking that onFinish cleared the field.
		page.idle();
		assertNull(zoom);
	}

	@Test
	public void fastForwardDragAdvancesPages() throws Exception {
		ReaderPage page = new ReaderPage(0);
		FastForwardView fastForward = new FastForwardView(page.activity);
		fastForward.setFastForwardCallback(page.sheetView);
		fastForward.setSheetViewCallback(page.sheetView);
		((ViewGroup) page.sheetView.getParent()).addView(fastForward, ReaderPage.WIDTH, ReaderPage.HEIGHT);
		// The sheet gets the fast forward view only after the view has its callbacks, so events
		// forwarded to it can reach the sheet.
		page.sheetView.setSheetFastForward(fastForward);
		page.idle();

		// a double tap whose second touch drags: fast forward, seeking toward the right edge
		int x = ReaderPage.WIDTH / 2, y = ReaderPage.HEIGHT / 2;
		long down = SystemClock.uptimeMillis();
		page.touch(MotionEvent.ACTION_DOWN, x, y, down);
		page.touch(MotionEvent.ACTION_UP, x, y, down);
		// Fifty ms between the two touches stays well inside Android's default double-tap timeout
		// of 300 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		down = SystemClock.uptimeMillis();
		page.touch(MotionEvent.ACTION_DOWN, x, y, down);
		page.touch(MotionEvent.ACTION_MOVE, x + 40, y, down);
		page.touch(MotionEvent.ACTION_MOVE, ReaderPage.WIDTH - 20, y, down);
		// Idling while the finger is still down gives the seek time to run before the release.
		page.idle();
		page.touch(MotionEvent.ACTION_UP, ReaderPage.WIDTH - 20, y, down);
		page.idle();
		// More than 2 means the drag went past the one sheet a single turn would reach.
		assertTrue(page.sheetView.getCurrentSheetInfo().getSheetNo() > 2);
	}

	@Test
	public void pinchChangesTheCharacterSizeAndLaysOutAgain() throws Exception {
		ReaderPage page = new ReaderPage(0);
		PinchFontSizeView preview = new PinchFontSizeView(page.activity);
		preview.setPinchFontSizeCallback(page.sheetView);
		((ViewGroup) page.sheetView.getParent()).addView(preview);
		page.sheetView.setSheetPinchFontSize(preview);
		// Set directly, not through setValue, so the controller reads level 10 while
		// params.charactorSize keeps its value from the viewer settings.
		page.fontSize = 10;
		int lastBefore = page.sheetView.getCurrentSheetInfo().getLastTextNo();
		int sizeBefore = page.params.charactorSize;

		pinchOut(page.sheetView);
		page.idle();

		// The pinch ends on level 15, and setValue sets params.charactorSize to 15 × 18 = 270.
		assertEquals(15, page.fontSize);
		assertTrue(page.params.charactorSize != sizeBefore);
		// Larger characters fit fewer on the first sheet, so its last text number falls.
		assertTrue(page.sheetView.getCurrentSheetInfo().getLastTextNo() < lastBefore);
	}

	/** On view, two fingers at y 300 go down 80 px apart, spread to 180 px and lift. */
	public static void pinchOut(View view) {
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 300, 0));
		// Bits shifted by ACTION_POINTER_INDEX_SHIFT carry the pointer index into the action, here
		// index 1, the second finger. The fingers start 80 px apart, at 200 and 280.
		pinch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 280, down);
		pinch(view, MotionEvent.ACTION_MOVE, 160, 320, down);
		pinch(view, MotionEvent.ACTION_MOVE, 150, 330, down);
		// By now the fingers are 160 px apart, then 180 px; the second finger lifts at 330.
		pinch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 330, down);
		touch(view, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 150, 300, 0));
	}

	private static void touch(View view, MotionEvent e) {
		view.dispatchTouchEvent(e);
		// Recycling after dispatch returns the event to MotionEvent's pool.
		e.recycle();
	}

	/** A two-finger event at y 300 with the fingers at x1 and x2. */
	private static void pinch(View view, int action, float x1, float x2, long down) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x1 : x2;
			coords[i].y = 300;
		}
		// After the two pointer arrays come metaState 0, buttonState 0, x and y precision 1,
		// deviceId 0, edgeFlags 0, source 0 and flags 0.
		touch(view, MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A sheet listener that does nothing, for the viewer's calls this test does not look at. */
	static class Listener implements SheetController {
		public void clear() {}
		public boolean isVisible(SheetViewCallback view) { return false; }
		public void setSheetInfo(SheetViewCallback view, SheetInfo info) {}
		public void layoutImages(SheetPage[] pages, int textsize, Rect r) {}
		public void drawHighlight(SheetViewCallback view, int x, int y, int w) {}
		public boolean isHighlighted(SheetViewCallback view) { return false; }
		public void updateSelection(SheetViewCallback view, SelectionController sel) {}
		public boolean isSelectionAt(SheetViewCallback view, SelectionController sel) { return false; }
		public void applySelection(SheetViewCallback view, SelectionController sel) {}
		/**
		 * Returns false without writing to out, so the sheet sees no hit.
		 */
		public boolean hitTest(SheetViewCallback v, int x, int y, int a, int[] out) { return false; }
		public void drawSheet(SheetViewCallback view, int x, int y, int w) {}
		public void release() {}
		public void removeSheet(SheetViewCallback view) {}
	}
}
