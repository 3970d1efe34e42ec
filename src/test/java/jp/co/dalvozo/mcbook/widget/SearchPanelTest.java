/*
 * Drives a SearchPanel in Robolectric over the book that WidgetBook imports and opens, with a
 * search controller that forwards to the engine's full-text search and a listener that records
 * every selected match as "start+end" in jumps. setUp places a SheetView and the panel in one
 * layout, hands both the same direction value, and idles the main looper so the panel is ready
 * before any test runs. Tests type a word and press Enter through search(), press the panel's
 * buttons through click(), and compare the panel's texts with strings built from the same
 * resources and from the engine's own hit positions.
 */
package jp.co.dalvozo.mcbook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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
import jp.co.dalvozo.mcbook.contenttable.SectionTable;
import jp.co.dalvozo.mcbook.widget.FontDownloadTest.Value;

/**
 * The search panel over the opened test book, searching through the engine as the reader
 * wires it. "paragraph 6" is in each of the two chapters once.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPanelTest {
	private static final String WORD = "paragraph 6";
	/**
	 * Each onMatchSelected call appends one "start+end" entry, so the tests compare whole lists in
	 * click order; it is cleared only where a test needs a fresh record.
	 */
	private final List<String> jumps = new ArrayList<>();
	private Activity activity;
	private WidgetBook book;
	private ContentTables tables;
	private SearchPanel panel;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(ResourceIds.StyleId.Dalvozo_Theme_Light);
		book = new WidgetBook(activity);
		// Built from the imported book folder and the first content directory; previewText and
		// positionLabel both read their section table from it.
		tables = new ContentTables(book.dir.getPath(), book.mecl.getViewerInfo().getContentDir(0));
		// One value object shared by the sheet view and the panel, starting at 0, so both read the
		// same direction.
		Value<Integer> direction = new Value<>(0);

		RelativeLayout menuLayout = new RelativeLayout(activity);
		activity.setContentView(menuLayout);
		SheetView pageView = new SheetView(activity);
		pageView.setValueControllers(direction);
		pageView.setMeCLWrapper(book.mecl);
		pageView.setTargetParams(new SheetParams(), false);
		menuLayout.addView(pageView, -1, -1);

		panel = new SearchPanel(activity);
		// The panel is added while invisible and turned visible only after every controller is set
		// and it sits in the layout; the idle() that follows runs whatever that queued on the main
		// looper.
		panel.setVisibility(View.INVISIBLE);
		panel.setSearchListener(new SearchPanel.SearchListener() {
			public void onMatchSelected(int start, int end) {
				jumps.add(start + "+" + end);
			}

			public void onPanelOpened() {
			}

			public void onPanelClosed() {
			}
		});
		panel.setSearchController(new SearchPanel.SearchController() {
			public int searchCount(String word, int[] positions, int[] lengths) {
				// Returns the hit count and fills the two arrays; the test calls this same engine
				// method directly to get the expected hit starts.
				return book.mecl.searchFullText(word, positions, lengths);
			}

			public String previewText(int position) {
				return HeadlineFormatter.format(book.mecl, tables.sectionTable, tables.noteTable, position, -1, 80);
			}
		});
		panel.setSheetController(pageView);
		panel.setValueControllers(direction);
		panel.setContentTables(tables);
		menuLayout.addView(panel, -1, -1);
		panel.setVisibility(View.VISIBLE);
		idle();
	}

	private static void idle() {
		// Robolectric's main looper holds posted work until idled, so every step that should
		// update the panel is followed by this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void search(String word) {
		EditText edit = (EditText) panel.findViewById(ResourceIds.ViewId.mor_search_word);
		edit.setText(word);
		// A full down and up pair of Enter is sent, since the panel's editor reacts to key events
		// rather than to the text change alone.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	/** "Position nn.n%" of a hit: its share of the body section (the first of the book's sections). */
	private String positionLabel(int start) {
		SectionTable.SectionRange body = tables.sectionTable.ranges[0];
		// The value is start * 100 / body length; for example a hit at 300 in a body running from
		// 0 to 1200 gives 25.0 to the format string.
		return activity.getString(ResourceIds.StringId.mor_common_position_label)
				+ activity.getString(ResourceIds.StringId.mor_common_position_value_format, start * 100.0f / (body.end - body.start));
	}

	private String text(int id) {
		return ((TextView) panel.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		panel.findViewById(id).performClick();
		idle();
	}

	@Test
	public void twoHitsAreSteppedListedAndLeft() throws Exception {
		int[] starts = new int[2];
		int[] lengths = new int[2];
		// Arrays of two are enough because the book holds the word exactly twice; starts[0] and
		// starts[1] are the expected hit positions in order.
		assertEquals(2, book.mecl.searchFullText(WORD, starts, lengths));

		search(WORD);
		assertEquals(activity.getString(ResourceIds.StringId.mor_menu_search_hit_count_format, 2), text(ResourceIds.ViewId.mor_search_hit_count));
		// Searching only counts and lists hits; nothing is selected until the panel is stepped.
		assertTrue(jumps.isEmpty());

		// horizontal book: right is next, left is previous
		click(ResourceIds.ViewId.mor_search_right);
		assertEquals("1 / 2", text(ResourceIds.ViewId.mor_search_hit_count));
		assertTrue(text(ResourceIds.ViewId.mor_search_preview).contains(WORD + ". The quick"));
		assertEquals(positionLabel(starts[0]), text(ResourceIds.ViewId.mor_search_current_position));
		click(ResourceIds.ViewId.mor_search_right);
		assertEquals("2 / 2", text(ResourceIds.ViewId.mor_search_hit_count));
		assertEquals(positionLabel(starts[1]), text(ResourceIds.ViewId.mor_search_current_position));
		click(ResourceIds.ViewId.mor_search_left);
		assertEquals("1 / 2", text(ResourceIds.ViewId.mor_search_hit_count));
		// The end reported for a hit is its last character, so for the 11-character word a hit at
		// 100 is recorded as "100+110".
		int last = WORD.length() - 1;
		assertEquals(List.of(starts[0] + "+" + (starts[0] + last), starts[1] + "+" + (starts[1] + last), starts[0] + "+" + (starts[0] + last)), jumps);

		// the results list shows both hits
		click(ResourceIds.ViewId.mor_search_result_list_show);
		ListView list = (ListView) panel.findViewById(ResourceIds.ViewId.mor_search_result_list);
		// The result list's adapter is set asynchronously, so this polls for up to ten seconds,
		// idling the looper between short sleeps.
		long end = System.currentTimeMillis() + 10000;
		while (list.getAdapter() == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("2", ((TextView) row.findViewById(ResourceIds.ViewId.mor_search_result_list_item_index)).getText().toString());
		// List rows show only the value part of the position label, so the label prefix is cut off
		// the expected text.
		assertEquals(positionLabel(starts[1]).substring(activity.getString(ResourceIds.StringId.mor_common_position_label).length()),
				((TextView) row.findViewById(ResourceIds.ViewId.mor_search_result_list_item_position)).getText().toString());

		// return goes back to where the search began
		jumps.clear();
		click(ResourceIds.ViewId.mor_search_return);
		// Return selects the position the search began from, reported with an end of -1, and the
		// count goes back to the total.
		assertEquals(List.of(panel.getOriginalPosition() + "+-1"), jumps);
		assertEquals(activity.getString(ResourceIds.StringId.mor_menu_search_hit_count_format, 2), text(ResourceIds.ViewId.mor_search_hit_count));
	}

	@Test
	public void emptyWordFindsNothingAndSaysSo() {
		search("");
		assertEquals(activity.getString(ResourceIds.StringId.mor_menu_search_hit_count_format, 0), text(ResourceIds.ViewId.mor_search_hit_count));
		click(ResourceIds.ViewId.mor_search_right);
		assertTrue(jumps.isEmpty());
	}
}
