package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Job 3 of the reader: the menu bars, the right drawer's switches, book info, about and licence. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityMenusTest {

	static Dialog latest() {
		ReaderShot.run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** The view with the id that takes clicks (a drawer row's frame carries its id too). */
	static View clickable(View view, int id) {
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
		MainActivityPagesTest.touch(reader, width / 2f, width / 2f);
		ReaderShot.run(() -> top.getVisibility() == View.VISIBLE);

		reader.findViewById(ResourceIds.ViewId.mor_menu_list).performClick();
		Dialog drawer = latest();
		drawer.findViewById(3).findViewById(ResourceIds.ViewId.mor_config_item_checkbox).performClick();
		assertTrue("inverted", reader.bookSession.sheetParams.nega);
		drawer.findViewById(2).findViewById(ResourceIds.ViewId.mor_config_item_checkbox).performClick();
		assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, reader.getRequestedOrientation());

		// book info shows the title and author; about and licence open from it
		reader.findViewById(ResourceIds.ViewId.mor_menu_list).performClick();
		clickable(latest().getWindow().getDecorView(), 8).performClick();
		Dialog info = latest();
		assertEquals(TestBooks.TITLE, ((TextView) info.findViewById(ResourceIds.ViewId.mor_info_title)).getText().toString());
		assertEquals(TestBooks.AUTHOR, ((TextView) info.findViewById(ResourceIds.ViewId.mor_info_author)).getText().toString());
		info.findViewById(ResourceIds.ViewId.mor_info_about_viewer).performClick();
		Dialog about = latest();
		about.findViewById(ResourceIds.ViewId.mor_info_license).performClick();
		assertNotNull(latest().findViewById(ResourceIds.ViewId.mor_license_freetype));
	}
}
