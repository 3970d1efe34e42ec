/*
 * Builds the settings view from a WidgetBook's viewer info, binds it to Value holders it reads and
 * writes, shows it in a dialog with the view as key listener, and records its listener requests.
 * Rows on a page are found by their numeric ids; item returns a row's second child, the control,
 * which is clicked, slid through its seek bar listener, or opened as a choice list whose entry is
 * picked from the latest AlertDialog. Each check compares the holder's value after an action with
 * its start value. The last test drives TapAreaView, the editor for twelve tap cells per reading
 * orientation, and follows each cell's value through its cycle.
 */
package jp.co.dalvozo.mcbook.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.d.ConfigScrollView;
import jp.co.dalvozo.mcbook.setting.CommonSetting;
import jp.co.dalvozo.mcbook.widget.FontDownloadTest.Value;

/**
 * The settings dialog, built and shown as the reader builds it over the opened test book,
 * and the tap-area editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigDialogTest {
	/**
	 * Start values differ from what the actions set, so each change is visible; direction 1
	 * becomes 0 below.
	 */
	private final Value<Integer> direction = new Value<>(1);
	private final Value<Boolean> disableSpread = new Value<>(false);
	private final Value<Boolean> autoColumn = new Value<>(false);
	private final Value<Boolean> ruby = new Value<>(false);
	private final Value<Integer> kanjiFont = new Value<>(0);
	private final Value<Integer> kanaFont = new Value<>(0);
	private final Value<Integer> charSize = new Value<>(10);
	private final Value<Integer> lineSpacing = new Value<>(17);
	private final Value<Integer> charSpacing = new Value<>(12);
	private final Value<Integer> background = new Value<>(0);
	private final Value<Integer> pageEffect = new Value<>(0);
	private final Value<Integer> tapArea = new Value<>(20);
	private final Value<Integer> search = new Value<>(0);
	private final Value<Integer> speaker = new Value<>(0);
	/**
	 * Listener requests in call order; empty until the view asks for something.
	 */
	private final List<String> requests = new ArrayList<>();

	private Activity activity;
	private ContextThemeWrapper dialogContext;
	private ConfigView configView;
	private Dialog dialog;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		dialogContext = new ContextThemeWrapper(activity, ResourceIds.StyleId.Dalvozo_Theme_Light_Dialog);
		WidgetBook book = new WidgetBook(activity);

		configView = new ConfigView(dialogContext, book.mecl.getViewerInfo(), null, null, true);
		configView.setOnConfigViewEventListener(new ConfigView.ConfigViewListener() {
			public void onOpenRequested() { requests.add("open"); }
			public void onResetRequested() { requests.add("reset"); }
			public void onTapAreaSelected() { requests.add("taparea"); }
		});
		configView.setSettingValues(direction, disableSpread, autoColumn, ruby, kanjiFont, kanaFont, charSize,
				lineSpacing, charSpacing, background, pageEffect, tapArea, search, speaker);
		configView.initItems();
		dialog = new Dialog(dialogContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.addContentView(configView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// With the view as key listener, the back key reaches ConfigView; the test calls onKey
		// directly.
		dialog.setOnKeyListener(configView);
		dialog.show();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View item(ConfigScrollView page, int id) {
		// Assumes the row is a ViewGroup whose child at index 1 is its control.
		return ((ViewGroup) page.findViewById(id)).getChildAt(1);
	}

	private static void slide(View item, int progress) {
		SeekBar seekBar = (SeekBar) item.findViewById(ResourceIds.ViewId.mor_config_item_seekbar);
		// fromUser true makes the call look like a user drag.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
	}

	/** Opens a choice item's list and picks the entry with that label. */
	private static void choose(View item, String label) {
		item.performClick();
		idle();
		// The list the click just opened is the most recent AlertDialog.
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = choices.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(list.getAdapter().getItem(i).toString())) {
				// Clicks the entry with a view from the adapter; position and id are both i.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		// Fails naming the label when no entry matched.
		throw new AssertionError("no entry " + label);
	}

	@Test
	public void eachSettingChangesTheValueItControls() {
		ConfigScrollView main = configView.mainPage;
		main.findViewById(ResourceIds.ViewId.mor_config_item_radiobutton2).performClick();
		assertEquals(Integer.valueOf(0), direction.getValue());

		// Progress 11 gives a size of 16, so this slider shows progress plus 5.
		slide(item(main, 2), 16 - 5);
		assertEquals(Integer.valueOf(16), charSize.getValue());

		choose(item(main, 4), activity.getString(ResourceIds.StringId.mor_config_pageeffect_curl));
		// Picking the curl entry stores 3 for the page effect.
		assertEquals(Integer.valueOf(3), pageEffect.getValue());

		choose(item(main, 5), activity.getString(ResourceIds.StringId.mor_config_background_nega));
		// Picking the negative background stores 4.
		assertEquals(Integer.valueOf(4), background.getValue());

		// the details: ruby, spread, spacing on its own page
		assertEquals(View.GONE, main.findViewById(10).getVisibility());
		item(main, 7).performClick();
		assertEquals(View.VISIBLE, main.findViewById(10).getVisibility());
		// Each checkbox flips its holder from false to true: row 10 ruby, row 8 spread.
		main.findViewById(10).findViewById(ResourceIds.ViewId.mor_config_item_checkbox).performClick();
		assertEquals(Boolean.TRUE, ruby.getValue());
		main.findViewById(8).findViewById(ResourceIds.ViewId.mor_config_item_checkbox).performClick();
		assertEquals(Boolean.TRUE, disableSpread.getValue());

		item(main, 15).performClick();
		idle();
		// Row 15 opens the spacing page, the second child of the main page's parent, and the bar
		// title changes to character spacing.
		ConfigScrollView spacingPage = (ConfigScrollView) ((ViewGroup) main.getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, spacingPage.getVisibility());
		assertEquals(activity.getString(ResourceIds.StringId.mor_config_char_spacing),
				((TextView) configView.findViewById(ResourceIds.ViewId.mor_config_bar_text)).getText().toString());
		View lineItem = item(spacingPage, 17);
		// Progress 4 gives line spacing 19, so this slider shows progress plus 15, and the value
		// text reads "0.9".
		slide(lineItem, 19 - 15);
		assertEquals(Integer.valueOf(19), lineSpacing.getValue());
		assertEquals("0.9", ((TextView) lineItem.findViewById(ResourceIds.ViewId.mor_config_item_textview_value)).getText().toString());
		// Progress 0 gives character spacing 10, down from 12: that slider's lowest value is 10.
		slide(item(spacingPage, 19), 10 - 10);
		assertEquals(Integer.valueOf(10), charSpacing.getValue());

		// the back key closes the sub-page, not the dialog
		assertTrue(configView.onKey(dialog, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(configView.onKey(dialog, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, main.getVisibility());
		assertEquals(View.GONE, spacingPage.getVisibility());
		// With only the main page showing, back is not consumed, so the dialog would handle it.
		assertFalse(configView.onKey(dialog, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		// refreshing the font status of a book with no downloadable fonts opens no page
		configView.updateFontDownloadStatus();
		// Still unconsumed after the refresh, so no page was opened.
		assertFalse(configView.onKey(dialog, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void defaultAsksBeforeItResets() {
		configView.findViewById(ResourceIds.ViewId.mor_config_default).performClick();
		idle();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		assertEquals(activity.getString(ResourceIds.StringId.mor_config_default_message),
				shadowOf(question).getMessage().toString());
		// The confirmation shows first; no reset is requested before it is answered.
		assertTrue(requests.isEmpty());

		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button sends exactly one reset request.
		assertEquals(List.of("reset"), requests);
	}

	@Test
	public void tapAreaEditorCyclesCellsPerOrientation() {
		CommonSetting common = new CommonSetting();
		// Twelve cells per orientation; the first four are 0 in both, and horizontal swaps
		// vertical's 1 and 2.
		int[] vertical = {0, 0, 0, 0, 1, 2, 1, 2, 1, 1, 2, 2};
		int[] horizontal = {0, 0, 0, 0, 2, 1, 2, 1, 2, 2, 1, 1};
		common.setVerticalTapArea(vertical);
		common.setHorizontalTapArea(horizontal);
		// Direction 1 makes the editor start on the vertical cells, as the checked vertical button
		// confirms.
		direction.setValue(1);

		TapAreaView editor = new TapAreaView(activity);
		// The editor writes the chosen orientation into direction: picking horizontal sets it to
		// 0.
		editor.setValueControllers(direction);
		editor.setTapAreas(common.verticalTapArea, common.horizontalTapArea);
		Dialog tapDialog = new Dialog(activity, android.R.style.Theme_Translucent);
		tapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		tapDialog.setContentView(editor);
		tapDialog.show();
		idle();

		// vertical: cell 01 goes none -> next
		editor.findViewById(ResourceIds.ViewId.mor_tap_area_01_layout).performClick();
		// Vertical cell 01 goes from 0 to 1.
		assertEquals(1, editor.getVerticalTapArea()[0]);
		assertTrue(((android.widget.Checkable) editor.findViewById(ResourceIds.ViewId.mor_tap_area_vertical)).isChecked());

		// horizontal: cell 01 goes none -> next -> previous; cell 05 wraps previous -> none
		editor.findViewById(ResourceIds.ViewId.mor_tap_area_horizontal).performClick();
		assertEquals(Integer.valueOf(0), direction.getValue());
		editor.findViewById(ResourceIds.ViewId.mor_tap_area_01_layout).performClick();
		editor.findViewById(ResourceIds.ViewId.mor_tap_area_01_layout).performClick();
		// Horizontal cell 01 goes 0, 1, 2 over two clicks; cell 05 starts at 2 and one click wraps
		// it to 0.
		editor.findViewById(ResourceIds.ViewId.mor_tap_area_05_layout).performClick();

		// Clones of the start arrays with only the clicked cells changed, so every other cell, and
		// all of vertical but cell 01, must be untouched.
		int[] expectedVertical = vertical.clone();
		expectedVertical[0] = 1;
		int[] expectedHorizontal = horizontal.clone();
		expectedHorizontal[0] = 2;
		expectedHorizontal[4] = 0;
		assertArrayEquals(expectedVertical, editor.getVerticalTapArea());
		assertArrayEquals(expectedHorizontal, editor.getHorizontalTapArea());
		assertTrue(((android.widget.Checkable) editor.findViewById(ResourceIds.ViewId.mor_tap_area_horizontal)).isChecked());
	}
}
