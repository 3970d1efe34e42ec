/*
 * Drives a reader page with no page effect through a long press and then a drag of the selection's
 * end handle, and checks the positions the sheet listener reports. Two points on the sheet's
 * second text line are turned into text numbers by the engine first, so each gesture's result can
 * be compared with the characters actually under the finger.
 */
package jp.co.dalvozo.mcbook.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.ui.SelectionController;
import jp.co.dalvozo.mcbook.ui.SheetViewCallback;
import jp.co.dalvozo.mecl.SheetInfo;

/** A long press and drag selects a range; the listener gets the characters' positions. */
@RunWith(RobolectricTestRunner.class)
public class SheetSelectionTest {

	@Test
	public void longPressAndDragSelectsTheCharactersUnderTheFinger() throws Exception {
		ReaderPage page = new ReaderPage(0);
		final List<int[]> selections = new ArrayList<>();
		// Both callbacks append to the same list, so the size check after the long press counts a
		// report from either one.
		page.sheetView.setSheetEventListener(new ZoomFastForwardPinchTest.Listener() {
			public void updateSelection(SheetViewCallback view, SelectionController sel) {
				selections.add(new int[] {sel.getSelectedStartPosition(), sel.getSelectedEndPosition()});
			}
			public void applySelection(SheetViewCallback view, SelectionController sel) {
				selections.add(new int[] {sel.getSelectedStartPosition(), sel.getSelectedEndPosition()});
			}
		});
		// from the start of the page's second text line, 150 px along it
		SheetInfo sheet = page.sheetView.getCurrentSheetInfo();
		// One rectangle per text line of the whole sheet, from its top to its last text number;
		// the test needs at least two of them.
		Rect[] rects = page.sheetView.getSelectionRects(sheet.getTopTextNo(), sheet.getLastTextNo(), null);
		Rect from = rects[1];
		// Two pixels in from the left edge keeps the point inside the line's first character; the
		// second point lies 150 px further along the same line.
		int x1 = from.left + 2, y1 = from.centerY();
		int x2 = x1 + 150, y2 = y1;
		int start = page.mecl.getTextNoFromPos(x1, y1);
		int end = page.mecl.getTextNoFromPos(x2, y2);
		// The first point must be over a character and the second one later in the text, or the
		// range checks below would not mean anything.
		assertTrue(start >= 0 && end > start);

		// the long press selects the unit (word) under the finger
		long down = SystemClock.uptimeMillis();
		page.touch(MotionEvent.ACTION_DOWN, x1, y1, down);
		// Advancing the main looper's clock by a second while the finger stays down lets the
		// long-press work posted on the down run before the up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		page.touch(MotionEvent.ACTION_UP, x1, y1, down);
		page.idle();
		assertEquals(1, selections.size());
		int[] unit = selections.get(0);
		// The unit holds start but ends before end, so reaching end later can only come from the
		// drag.
		assertTrue(unit[0] <= start && start <= unit[1] && unit[1] < end);
		assertTrue(page.selectionView.hasSelection());

		// dragging the end handle stretches the range to the character under the finger
		Rect handle = page.sheetView.getSelectionRects(unit[1], unit[1], null)[0];
		// The drag starts at the centre of the unit's last character, where the end handle is
		// expected.
		down = SystemClock.uptimeMillis();
		page.touch(MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY(), down);
		page.touch(MotionEvent.ACTION_MOVE, x2, y2, down);
		page.touch(MotionEvent.ACTION_UP, x2, y2, down);
		page.idle();
		// Only the last report is checked: the start stays where the unit began and the end moves
		// to the character under x2.
		int[] range = selections.get(selections.size() - 1);
		assertEquals(unit[0], range[0]);
		assertEquals(end, range[1]);
	}
}
