/*
 * Drives the reader's menus in a Robolectric run. A book written by TestBooks is opened through
 * ReaderShot, and a centre tap shows the top bar. The Menu button opens a drawer dialog whose rows
 * are reached by numeric view ids, and each dialog opened from another is fetched with latest
 * before it is clicked. The static helpers latest and clickable are also called by the search,
 * selection and settings tests. The help test swaps in a WebView shadow so that the help page's
 * HTML and base URL can be read back.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The menu bars, the right drawer's switches, help, book info, about and licence. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMenusTest {

	/**
	 * Hands ReaderShot.run the condition that Robolectric's most recent dialog exists and is
	 * showing, then returns that dialog; callers rely on the dialog their last click opened being
	 * the latest one.
	 */
	static Dialog latest() {
		ReaderShot.run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** The view with the id that takes clicks (a drawer row's frame carries its id too). */
	static View clickable(View view, int id) {
		// Matching on the id alone would return the frame, which this depth-first walk visits
		// before its children; requiring a click listener skips it and returns the first clickable
		// match in child order, or null when none exists.
		if (view.getId() == id && view.hasOnClickListeners())
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = clickable(((android.view.ViewGroup) view).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void menuBarsAndTheDrawer() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		View top = reader.findViewById(ResourceIds.ViewId.mor_menu_top_layout);
		int width = reader.pageView.getWidth();
		// Equal start and end x at half the width is a tap with no movement, which the test
		// expects to show the top bar.
		MainActivityPagesTest.touch(reader, width / 2f, width / 2f);
		ReaderShot.run(() -> top.getVisibility() == View.VISIBLE);

		// the bar fits the phone-sized window: the Menu button lies inside it
		View menu = reader.findViewById(ResourceIds.ViewId.mor_menu_list);
		int[] at = new int[2];
		menu.getLocationInWindow(at);
		// The message shows left plus width; for example, a 120-pixel button at x 600 passes only
		// if the decor view is at least 720 wide.
		assertTrue(at[0] + " + " + menu.getWidth(), menu.getWidth() > 0 && at[0] + menu.getWidth() <= reader.getWindow().getDecorView().getWidth());
		menu.performClick();
		Dialog drawer = latest();
		// Rows are found by numeric id within the drawer dialog, and the row's checkbox is clicked
		// rather than the row; this one is expected to turn on nega.
		drawer.findViewById(3).findViewById(ResourceIds.ViewId.mor_config_item_checkbox).performClick();
		assertTrue("inverted", reader.bookSession.sheetParams.nega);
		drawer.findViewById(2).findViewById(ResourceIds.ViewId.mor_config_item_checkbox).performClick();
		// Checking the row with id 2 is expected to lock the orientation, so any requested value
		// other than unspecified passes.
		assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, reader.getRequestedOrientation());

		// book info shows the title and author; about and licence open from it
		reader.findViewById(ResourceIds.ViewId.mor_menu_list).performClick();
		// The drawer is opened again for each action, and clickable finds the row with id 8, which
		// the test expects to open book info.
		clickable(latest().getWindow().getDecorView(), 8).performClick();
		Dialog info = latest();
		assertEquals(TestBooks.TITLE, ((TextView) info.findViewById(ResourceIds.ViewId.mor_info_title)).getText().toString());
		assertEquals(TestBooks.AUTHOR, ((TextView) info.findViewById(ResourceIds.ViewId.mor_info_author)).getText().toString());
		// About opens from book info and the licence opens from about; each latest call picks up
		// the dialog the preceding click opened.
		info.findViewById(ResourceIds.ViewId.mor_info_about_viewer).performClick();
		Dialog about = latest();
		about.findViewById(ResourceIds.ViewId.mor_info_license).performClick();
		assertNotNull(latest().findViewById(ResourceIds.ViewId.mor_license_freetype));
	}

	/** Robolectric's WebView loads nothing; this one reports every page as loaded, as a device does. */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			// Fires the WebView client's page-load success callbacks, then passes the call on to
			// ShadowWebView, which records it for getLastLoadDataWithBaseURL.
			performSuccessfulPageLoadClientCallbacks();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	@Test
	@Config(shadows = LoadingWebView.class)
	public void helpShowsItsPage() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		reader.findViewById(ResourceIds.ViewId.mor_menu_list).performClick();
		clickable(latest().getWindow().getDecorView(), 7).performClick();
		Dialog help = latest();
		WebView page = help.findViewById(ResourceIds.ViewId.mor_help_webview);
		// The shadow's record of the last loadDataWithBaseURL call gives the HTML and base URL
		// that the help dialog passed in.
		ShadowWebView.LoadDataWithBaseURL loaded = Shadows.shadowOf(page).getLastLoadDataWithBaseURL();
		assertTrue(loaded.data, loaded.data.contains("<h1>Help</h1>"));
		assertTrue(loaded.baseUrl, loaded.baseUrl.endsWith("/Help/"));
	}
}
