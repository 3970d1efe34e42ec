/*
 * Creates a PopupSelectionMenu and a PopupMarkerMenu in a single RelativeLayout popup layer and
 * links them, with listeners that log each callback as a string in calls. The first two tests
 * select the range 10 to 20 and show the selection menu: one clicks each action button, and the
 * other drags the marker button onto the third palette cell. The third test shows the marker menu
 * alone for marker id 3 and checks that it recolours and deletes. Assertions compare the whole
 * calls list, so both the order and the count of callbacks matter.
 */
package jp.co.dalvozo.mcbook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.setting.CommonSetting;
import jp.co.dalvozo.mcbook.userdata.Marker;

/**
 * The selection popup and the marker popup, created and linked as the reader creates them
 * (both in the popup layer, the marker menu handed to the selection menu).
 */
@RunWith(RobolectricTestRunner.class)
public class PopupMenusTest {
	/**
	 * Each entry names the callback and its arguments; colours are written in hex.
	 */
	private final List<String> calls = new ArrayList<>();
	private Activity activity;
	private PopupSelectionMenu selectionMenu;
	private PopupMarkerMenu markerMenu;
	private CommonSetting commonSetting;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(ResourceIds.StyleId.Dalvozo_Theme_Light);
		RelativeLayout popupLayer = new RelativeLayout(activity);
		activity.setContentView(popupLayer, new ViewGroup.LayoutParams(-1, -1));

		selectionMenu = new PopupSelectionMenu(activity);
		// Both popups start INVISIBLE, so a later VISIBLE comes from the menu's own show logic.
		selectionMenu.setVisibility(View.INVISIBLE);
		popupLayer.addView(selectionMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		selectionMenu.setPopupSelectionMenuEventListener(new PopupSelectionMenu.SelectionMenuListener() {
			public void onBookmark(int start) { calls.add("bookmark " + start); }
			public void onWeb(int start, int end) { calls.add("web " + start + "-" + end); }
			public void onAudiobook(int start, int end, boolean playhead) { calls.add("audiobook"); }
			public boolean onMarkerColor(int start, int end, int color) {
				calls.add("marker " + start + "-" + end + " " + Integer.toHexString(color));
				return true;
			}
			public void onHonbun(int start, int end) { calls.add("honbun " + start + "-" + end); }
			public void onMemo(int start, int end) { calls.add("memo " + start + "-" + end); }
			public void onShare(int start, int end) { calls.add("share " + start + "-" + end); }
		});
		commonSetting = new CommonSetting();
		// The same CommonSetting is kept here so the tests can read the marker colour the menu
		// saves.
		selectionMenu.setCommonSetting(commonSetting);

		markerMenu = new PopupMarkerMenu(activity);
		markerMenu.setVisibility(View.INVISIBLE);
		popupLayer.addView(markerMenu);
		markerMenu.setPopupMarkerMenuEventListener(new PopupMarkerMenu.MarkerMenuListener() {
			public void onMarkerDeleted(int id) { calls.add("deleted " + id); }
			public void onMarkerColorChanged(int id, int color) { calls.add("recolour " + id + " " + Integer.toHexString(color)); }
		});
		// The selection menu's marker button opens this marker menu as its palette.
		selectionMenu.setPopupMarkerMenuView(markerMenu);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The decor view is measured and laid out at an exact 1080x1920, so getGlobalVisibleRect
		// returns real coordinates; the looper is idled before and after.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void showSelection() {
		// Every range callback should report 10 and 20.
		selectionMenu.setTarget(10, 20);
		selectionMenu.updateMenuItems(false, false, false, true);
		selectionMenu.showAt(new Rect(100, 300, 400, 360), 0);
		idle();
	}

	@Test
	public void selectionActionsReachTheirCallbacksWithTheRange() {
		showSelection();
		assertEquals(View.VISIBLE, selectionMenu.getVisibility());

		selectionMenu.findViewById(ResourceIds.ViewId.mor_select_menu_bookmark).performClick();
		selectionMenu.findViewById(ResourceIds.ViewId.mor_select_menu_memo).performClick();
		selectionMenu.findViewById(ResourceIds.ViewId.mor_select_menu_share).performClick();
		selectionMenu.findViewById(ResourceIds.ViewId.mor_select_menu_web).performClick();
		// a tap on the marker button applies the saved colour
		selectionMenu.findViewById(ResourceIds.ViewId.mor_select_menu_marker).performClick();

		// A bookmark reports only the start, and the plain marker tap uses
		// commonSetting.markerColor.
		assertEquals(List.of("bookmark 10", "memo 10-20", "share 10-20", "web 10-20",
				"marker 10-20 " + Integer.toHexString(commonSetting.markerColor)), calls);
	}

	@Test
	public void markerDraggedOntoThePickerTakesThatColourAndKeepsIt() {
		showSelection();
		View marker = selectionMenu.findViewById(ResourceIds.ViewId.mor_select_menu_marker);
		Rect button = new Rect();
		marker.getGlobalVisibleRect(button);
		long t = SystemClock.uptimeMillis();
		// Touch coordinates are local to the marker button; a move down to y 60 opens the palette.
		marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// a drag opens the palette below the button
		marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5, 60, 0));
		idle();
		assertEquals(View.VISIBLE, markerMenu.getVisibility());
		// When opened from a selection, the palette hides its delete button.
		assertEquals(View.GONE, markerMenu.findViewById(ResourceIds.ViewId.mor_marker_menu_delete).getVisibility());

		ColorPickerView picker = (ColorPickerView) markerMenu.findViewById(ResourceIds.ViewId.mor_color_picker);
		View third = picker.getChildAt(2);
		Rect cell = new Rect();
		third.getGlobalVisibleRect(cell);
		// The cell's global centre is turned into button-local coordinates; for example, a cell
		// centre at x 300 with the button's left at 250 gives x = 50.
		float x = cell.centerX() - button.left;
		float y = cell.centerY() - button.top;
		marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
		marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		idle();

		// Releasing over the third cell applies COLORS[2] once, saves it as the marker colour and
		// hides the palette.
		assertEquals(List.of("marker 10-20 " + Integer.toHexString(Marker.COLORS[2])), calls);
		assertEquals(Marker.COLORS[2], commonSetting.markerColor);
		assertEquals(View.INVISIBLE, markerMenu.getVisibility());
	}

	@Test
	public void markerPopupRecoloursOrDeletesItsMarker() {
		// Id 3 is reported back to both marker callbacks.
		markerMenu.setSelectionInfo(3);
		markerMenu.applyStyle(false);
		markerMenu.showAt(new Rect(500, 800, 600, 840), 1);
		idle();
		assertTrue(markerMenu.isShown());

		ColorPickerView picker = (ColorPickerView) markerMenu.findViewById(ResourceIds.ViewId.mor_color_picker);
		// The palette offers one cell for each entry in Marker.COLORS.
		assertEquals(Marker.COLORS.length, picker.getAdapter().getCount());
		picker.performItemClick(picker.getChildAt(1), 1, 1);
		markerMenu.findViewById(ResourceIds.ViewId.mor_marker_menu_delete).performClick();

		// A click on palette item 1 recolours marker 3 with COLORS[1], then the delete button
		// deletes it, in that order.
		assertEquals(List.of("recolour 3 " + Integer.toHexString(Marker.COLORS[1]), "deleted 3"), calls);
	}
}
