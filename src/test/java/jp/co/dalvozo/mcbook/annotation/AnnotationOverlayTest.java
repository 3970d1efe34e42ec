package jp.co.dalvozo.mcbook.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dalvozo.mcbook.ui.AnnotationController;
import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.mcbook.userdata.Marker;
import jp.co.dalvozo.mcbook.userdata.Memo;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetInfo;

/**
 * A saved marker draws in its colour, a bookmark on the page shows its ribbon, a memo shows
 * its icon and a tap on it reaches the memo callback.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationOverlayTest {

	@Test
	public void markerBookmarkAndMemoDrawAndTheMemoAnswersATap() throws Exception {
		ReaderPage page = new ReaderPage(0);
		final List<Marker> markers = new ArrayList<>();
		final List<Bookmark> bookmarks = new ArrayList<>();
		final List<Memo> memos = new ArrayList<>();
		final List<String> heard = new ArrayList<>();
		AnnotationOverlay overlay = new AnnotationOverlay(page.activity, page.mecl, 0);
		// The overlay's annotations come from the three getters, which return the lists filled
		// below; the other methods do nothing.
		overlay.userData = new AnnotationController() {
			public void addBookmark(int cid) {}
			public void setLabel(int cid, String label) {}
			public void addMemo(int cfi, String tag, String memolabel) {}
			public void setColor(int cid, int color) {}
			public void addNote(int cfi, int lutohp, String body, String label, String text) {}
			public void setHighlight(int cid, int start, int length) {}
			public String getNoteText(int cfi, int id) { return null; }
			public void removeBookmark(int cid) {}
			public void removeHighlight(int cid) {}
			public void removeMemo(int cid) {}
			public List<Bookmark> getBookmarks() { return bookmarks; }
			public List<Marker> getHighlights() { return markers; }
			public List<Memo> getLinks() { return memos; }
		};
		overlay.listener = new AnnotationOverlay.AnnotationListener() {
			public void onMarkerMoved(Rect rect, int ptr) { heard.add("marker " + ptr); }
			public void onBookmarkTapped(int index) { heard.add("bookmark " + index); }
			public void onMemoTapped(int index) { heard.add("memo " + index); }
		};
		page.sheetView.setSheetUserData(overlay);
		// on to a page of plain text lines (past the chapter title and the picture)
		SheetInfo sheet = page.sheetView.getCurrentSheetInfo();
		Rect[] lines = page.sheetView.getSelectionRects(sheet.getTopTextNo(), sheet.getLastTextNo(), null);
		// A tap near the right edge turns the page, up to five times, until the sheet has the six
		// line rects the checks use.
		for (int i = 0; i < 5 && (lines == null || lines.length < 6); i++) {
			page.tap(ReaderPage.WIDTH - 10, ReaderPage.HEIGHT / 2);
			sheet = page.sheetView.getCurrentSheetInfo();
			lines = page.sheetView.getSelectionRects(sheet.getTopTextNo(), sheet.getLastTextNo(), null);
		}
		int[] line2 = new int[2];
		page.sheetView.getSelectionRects(
				page.mecl.getTextNoFromPos(lines[2].left + 1, lines[2].centerY()),
				page.mecl.getTextNoFromPos(lines[2].right - 1, lines[2].centerY()), line2);
		int[] line4 = new int[2];
		page.sheetView.getSelectionRects(
				page.mecl.getTextNoFromPos(lines[4].left + 1, lines[4].centerY()),
				page.mecl.getTextNoFromPos(lines[4].right - 1, lines[4].centerY()), line4);

		SheetDrawUtils.SheetDrawParams params = new SheetDrawUtils.SheetDrawParams();
		params.set(ReaderPage.WIDTH, ReaderPage.HEIGHT, 0, 0, 1.0f);
		// Drawn before any annotation exists, this gives the baseline bitmap count for the memo
		// icon check.
		RecordingCanvas before = new RecordingCanvas();
		page.sheetView.drawSelection(before, sheet, params);
		markers.add(new Marker(line2[0], line2[1], 0xFFFF0000, "marked"));
		// The bookmark sits three textNos into the page, so it belongs to this sheet.
		bookmarks.add(new Bookmark(sheet.getTopTextNo() + 3, "mark"));
		memos.add(new Memo(line4[0], line4[1], "text", "label", "comment"));
		page.sheetView.refreshPage();
		page.idle();

		// the page is drawn as SheetView renders it, into a canvas that records the shapes
		RecordingCanvas canvas = new RecordingCanvas();
		page.sheetView.drawSelection(canvas, page.sheetView.getCurrentSheetInfo(), params);
		assertTrue("marker", canvas.drawn(lines[2], 0xFFFF0000));
		assertTrue("marker only on its line", !canvas.drawn(lines[3], 0xFFFF0000));
		// The ribbon is looked for by colour in the 60-pixel square at the top right corner.
		assertTrue("ribbon", canvas.drawn(new Rect(ReaderPage.WIDTH - 60, 0, ReaderPage.WIDTH, 60), 0xCCFF3840));
		// The memo icon shows as extra bitmap draws compared with the page before annotations were
		// added.
		assertTrue("memo icon", canvas.bitmaps > before.bitmaps);

		page.tap(lines[4].centerX(), lines[4].centerY());
		// Tapping the memo's line reaches only onMemoTapped, with index 0 for the single memo.
		assertEquals(Arrays.asList("memo 0"), heard);
	}

	/** Records the round rectangles drawn (with their colour) and counts the bitmaps drawn. */
	private static final class RecordingCanvas extends Canvas {
		final List<RectF> rects = new ArrayList<>();
		final List<Integer> colors = new ArrayList<>();
		int bitmaps;

		RecordingCanvas() {
			super(Bitmap.createBitmap(ReaderPage.WIDTH, ReaderPage.HEIGHT, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
			rects.add(new RectF(rect));
			colors.add(paint.getColor());
		}

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			// Each drawBitmap overload only counts and paints nothing, so an icon is counted
			// whichever overload draws it.
			bitmaps++;
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			bitmaps++;
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
			bitmaps++;
		}

		/**
		 * Returns true if any recorded round rect of exactly this colour intersects the area;
		 * rects of other colours are ignored.
		 */
		boolean drawn(Rect area, int color) {
			for (int i = 0; i < rects.size(); i++)
				if (colors.get(i) == color && RectF.intersects(rects.get(i), new RectF(area)))
					return true;
			return false;
		}
	}
}
