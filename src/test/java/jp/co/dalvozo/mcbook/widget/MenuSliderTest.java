/*
 * Places a SheetView page and a MenuView over it in one RelativeLayout, sharing one direction
 * value, with a slider listener that records released positions and builds preview text from the
 * book's tables. The test makes the bars visible the way the reader does, drags the page slider to
 * its middle, and checks the position label, the usage hint and the released position. It then
 * checks that hiding the bars reports a change only once.
 */
package jp.co.dalvozo.mcbook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.HeadlineFormatter;
import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.widget.FontDownloadTest.Value;

/**
 * The menu over the page of the opened test book, wired to the page view, the book's
 * tables and the slider listener as the reader wires it.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuSliderTest {
	/**
	 * Positions received by onSliderReleased, in call order.
	 */
	private final List<Integer> released = new ArrayList<>();
	private Activity activity;
	private MenuView menu;
	private SheetView pageView;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(ResourceIds.StyleId.Dalvozo_Theme_Light);
		final WidgetBook book = new WidgetBook(activity);
		final ContentTables tables = new ContentTables(book.dir.getPath(), book.mecl.getViewerInfo().getContentDir(0));
		// The page view and the menu share this one Value, so a direction set through either is
		// seen by both.
		Value<Integer> direction = new Value<>(0);

		RelativeLayout menuLayout = new RelativeLayout(activity);
		activity.setContentView(menuLayout);
		pageView = new SheetView(activity);
		pageView.setValueControllers(direction);
		pageView.setMeCLWrapper(book.mecl);
		pageView.setTargetParams(new SheetParams(), false);
		// A size of -1 is MATCH_PARENT, so the page fills the layout; the menu is added over it
		// the same way.
		menuLayout.addView(pageView, -1, -1);

		menu = new MenuView(activity);
		menu.hideMenuLayouts(false);
		menu.setSheetController(pageView);
		menu.setValueControllers(direction);
		menu.setOnSliderEventListener(new MenuView.SliderEventListener() {
			public boolean onSliderReleased(int position) {
				released.add(position);
				// Returning true accepts the release.
				return true;
			}

			public String getPreviewText(int position) {
				return HeadlineFormatter.format(book.mecl, tables.sectionTable, tables.noteTable, position, -1, 80);
			}
		});
		menu.setContentTables(tables);
		menuLayout.addView(menu, -1, -1);
		layout();
	}

	private static void layout() {
		// Only idles the main looper, which runs the layout passes the views have posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void showBars() {
		// as the reader shows the menu: both bars visible, the slider set to the section
		menu.menuView.findViewById(ResourceIds.ViewId.mor_menu_top_layout).setVisibility(View.VISIBLE);
		menu.menuView.findViewById(ResourceIds.ViewId.mor_menu_bottom_layout).setVisibility(View.VISIBLE);
		menu.pageSelector.setDirection(menu.getDirection());
		// The slider's maximum is the current section length, so its positions run from 0 to that
		// length.
		menu.pageSelector.setMax(menu.getSectionLength());
		menu.updatePosition();
		layout();
	}

	@Test
	public void barsShowAndHideAndTheSliderJumpsWhereItIsReleased() {
		assertFalse(menu.isShown());
		showBars();
		assertTrue(menu.isShown());
		int length = menu.getSectionLength();
		TextView positionText = (TextView) menu.menuView.findViewById(ResourceIds.ViewId.mor_menu_position_text);
		// Before any drag, the position text is the format applied to 0.
		assertEquals(activity.getString(ResourceIds.StringId.mor_common_position_value_format, 0f), positionText.getText().toString());

		// drag the thumb to the middle of the slider and let go
		PageSelector slider = menu.pageSelector;
		float y = slider.getHeight() / 2f;
		// The horizontal middle of the track inside its padding; for example, width 500 with 20 px
		// padding on each side gives 20 + 460 / 2 = 250.
		float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) / 2f;
		long t = SystemClock.uptimeMillis();
		// All events share down time t; the drag starts 40 px left of the middle and moves to it.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 40, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
		int position = slider.getPagePosition();
		assertTrue(position > 0 && position < length);
		// The label shows the percentage through the section; for example, position 50 of length
		// 200 shows 25.0.
		String shown = activity.getString(ResourceIds.StringId.mor_common_position_value_format, position * 100F / length);
		assertEquals(shown, positionText.getText().toString());
		// The usage hint shows while the thumb is held and turns INVISIBLE after release.
		assertEquals(View.VISIBLE, menu.menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_usage).getVisibility());
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		layout();

		// The release reports exactly the position seen during the move, and reports it once.
		assertEquals(List.of(position), released);
		assertEquals(View.INVISIBLE, menu.menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_usage).getVisibility());

		assertTrue(menu.hideMenuLayouts(true));
		assertFalse(menu.isShown());
		// A second hide returns false because the bars are already hidden.
		assertFalse(menu.hideMenuLayouts(true));
	}
}
