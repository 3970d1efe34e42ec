package jp.co.dalvozo.mcbook.widget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.dalvozo.mcbook.MeclWrapper;
import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.annotation.SheetSelectionView;
import jp.co.dalvozo.testutil.TestBooks;

/**
 * A part of the opened test book shown in the table window the way the reader
 * builds it: a float window holding the tiled sheet view and its selection view, the sheet opened
 * in a second engine instance, its text handed over as the table source (numbered from the start
 * minus 2, as the reader passes it).
 */
@RunWith(RobolectricTestRunner.class)
public class TableViewTest {

	@Test
	public void tableSheetIsDrawnInTilesAndZooms() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContextThemeWrapper theme = new ContextThemeWrapper(activity, ResourceIds.StyleId.Dalvozo_Theme_Light);
		WidgetBook book = new WidgetBook(activity);
		FrameLayout layer = new FrameLayout(activity);
		activity.setContentView(layer);

		int size = 300;
		FloatWindowView window = new FloatWindowView(theme);
		window.setContentSize(size, size);
		layer.addView(window, new FrameLayout.LayoutParams(-1, -1));
		SheetView table = new SheetView(activity);
		FrameLayout content = window.getContentLayout();
		content.addView(table, new FrameLayout.LayoutParams(-1, -1));
		SheetSelectionView selection = new SheetSelectionView(activity);
		selection.setSheetViewCallback(table);
		selection.setSelectionCallback(table);
		content.addView(selection, new FrameLayout.LayoutParams(-1, -1));
		table.setSheetSelection(selection);

		// drawing before the sheet is opened must not fail (no tiles yet)
		Canvas canvas = new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
		table.draw(canvas);

		MeclWrapper mecl = new MeclWrapper();
		assertTrue(mecl.openDocument(book.dir.getPath(), size, size, 160, null) == 0);
		String source = book.mecl.contents.getContentSubstring(0, 400) + "</TABLE>";
		table.setMeCLWrapper(mecl);
		table.openBook(mecl.getViewerInfo().getContentDir(0), source, -2, -1, mecl.loadBookform(), new SheetParams(), 160);
		window.show();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(table.tiles);
		// the table's own engine lays out the table source it was handed
		String laidOut = mecl.mecl.getTextRangeStr(0, mecl.mecl.compositeBySheetNo(1).getLastTextNo(), false);
		assertTrue(laidOut, laidOut.contains(TestBooks.CHAPTER1));
		table.draw(canvas);

		// tiles of the current level are decoded on the loader thread and fade in
		waitForTile(table);
		float scale = table.getScale();
		table.setScale(table.getStepScale(3));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(table.getScale() > scale);
		table.draw(canvas);
		waitForTile(table);
		table.draw(canvas);
	}

	/** Waits until a tile of the table has been decoded. */
	private static void waitForTile(SheetView table) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
			synchronized (table.tiles) {
				for (TiledImageView.Tile[] level : table.tiles) {
					for (TiledImageView.Tile tile : level) {
						if (tile.bitmap != null) {
							return;
						}
					}
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no tile was drawn");
	}
}
