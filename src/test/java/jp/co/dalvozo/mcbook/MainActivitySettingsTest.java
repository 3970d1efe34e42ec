package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;

import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The settings dialog changes character size, page effect, background and
 * direction, and the page lays out again; reset restores the defaults; the tap-area editor's change
 * takes effect.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySettingsTest {

	@Test
	public void characterSizeAndReset() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		int size = reader.bookSession.sheetParams.charactorSize;
		int pages = reader.pageView.getLastPageNumber();

		Dialog settings = largestCharacterSize(reader);
		assertEquals(160, reader.bookSession.sheetParams.charactorSize);
		ReaderShot.run(() -> reader.pageView.getLastPageNumber() > pages);

		MainActivityMenusTest.clickable(settings.getWindow().getDecorView(), ResourceIds.ViewId.mor_config_default).performClick();
		((AlertDialog) MainActivityMenusTest.latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderShot.run(() -> reader.pageView.getLastPageNumber() == pages);
		assertEquals(size, reader.bookSession.sheetParams.charactorSize);
		assertTrue(pages > 1);
	}

	/** Picks the entry of a settings choice item (its list dialog). */
	static void choose(Dialog settings, int item, int entry) {
		ViewGroup row = settings.findViewById(item);
		row.getChildAt(row.getChildCount() - 1).performClick();
		AlertDialog list = (AlertDialog) MainActivityMenusTest.latest();
		Shadows.shadowOf(list).clickOnItem(entry < 0 ? list.getListView().getCount() + entry : entry);
		ReaderShot.run(() -> true);
	}

	/** The colour the page view fills its page with, drawn as it renders a page. */
	static int background(MainActivity reader) {
		final int[] fill = {0};
		Canvas canvas = new Canvas(Bitmap.createBitmap(reader.pageView.getWidth(), reader.pageView.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawColor(int color) {
				fill[0] = color;
			}
		};
		SheetDrawUtils.SheetDrawParams params = new SheetDrawUtils.SheetDrawParams();
		params.set(reader.pageView.getWidth(), reader.pageView.getHeight(), 0, 0, 1.0f);
		reader.pageView.drawSelection(canvas, reader.pageView.getCurrentSheetInfo(), params);
		return fill[0];
	}

	@Test
	public void pageEffectBackgroundDirectionAndTapAreaEditor() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MCBookViewerOptions options = MainActivityTest.options(true);
		options.useLeftCenterRightTapArea = false;
		MainActivity reader = ReaderShot.open(book, options).get();
		reader.findViewById(ResourceIds.ViewId.mor_menu_list).performClick();
		MainActivityMenusTest.clickable(MainActivityMenusTest.latest().getWindow().getDecorView(), 4).performClick();
		Dialog settings = MainActivityMenusTest.latest();
		// page effect: slide puts the slide animator under the page, in place of the curl
		assertTrue(reader.pageView.getChildAt(0) instanceof jp.co.dalvozo.mcbook.curl.CurlPageView);
		choose(settings, 4, 3);
		ReaderShot.run(() -> reader.pageView.getChildAt(0) instanceof jp.co.dalvozo.mcbook.curl.PageFlipLayout);
		// background: the last choice, the negative, draws the page dark
		int white = background(reader);
		choose(settings, 5, -1);
		assertEquals(Color.WHITE, white);
		ReaderShot.run(() -> background(reader) == Color.BLACK);
		// direction: vertical lays two characters out one above the other
		int top = reader.pageView.getCurrentSheetInfo().getTopTextNo() + 20;
		Rect two = reader.pageView.getSelectionRects(top, top + 1, null)[0];
		assertTrue(two.toString(), two.width() > two.height());
		settings.findViewById(1).findViewById(ResourceIds.ViewId.mor_config_item_radiobutton1).performClick();
		ReaderShot.run(() -> {
			int first = reader.pageView.getCurrentSheetInfo().getTopTextNo() + 20;
			Rect pair = reader.pageView.getSelectionRects(first, first + 1, null)[0];
			return reader.bookSession.sheetParams.direction == 1 && pair.height() > pair.width();
		});

		// the tap-area editor: the top left cell, idle at first, is made "next page"
		int page = reader.pageView.getPageNumber();
		MainActivityZoomTest.tap(reader, 5, 5);
		assertEquals(page, reader.pageView.getPageNumber());
		MainActivityMenusTest.clickable(settings.getWindow().getDecorView(), 3).performClick();
		Dialog editor = MainActivityMenusTest.latest();
		editor.findViewById(ResourceIds.ViewId.mor_tap_area_01_layout).performClick();
		editor.findViewById(ResourceIds.ViewId.mor_tap_area_back).performClick();
		ReaderShot.run(() -> !editor.isShowing());
		MainActivityZoomTest.tap(reader, 5, 5);
		ReaderShot.run(() -> reader.pageView.getPageNumber() == page + 1);
	}

	/** Opens the settings dialog from the menu and moves its character size to the largest. */
	static Dialog largestCharacterSize(MainActivity reader) {
		reader.findViewById(ResourceIds.ViewId.mor_menu_list).performClick();
		MainActivityMenusTest.clickable(MainActivityMenusTest.latest().getWindow().getDecorView(), 4).performClick();
		Dialog settings = MainActivityMenusTest.latest();
		SeekBar charSize = (SeekBar) settings.findViewById(2).findViewById(ResourceIds.ViewId.mor_config_item_seekbar);
		Shadows.shadowOf(charSize).getOnSeekBarChangeListener().onProgressChanged(charSize, charSize.getMax(), true);
		return settings;
	}
}
