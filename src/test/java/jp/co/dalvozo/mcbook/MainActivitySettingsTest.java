package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.SeekBar;

import java.io.File;

import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** Job 9 of the reader: the settings dialog changes the character size and lays out again; reset restores it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivitySettingsTest {

	@Test
	public void characterSizeAndReset() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		int size = reader.bookSession.sheetParams.charactorSize;
		int pages = reader.pageView.getLastPageNumber();

		reader.findViewById(ResourceIds.ViewId.mor_menu_list).performClick();
		MainActivityMenusTest.clickable(MainActivityMenusTest.latest().getWindow().getDecorView(), 4).performClick();
		Dialog settings = MainActivityMenusTest.latest();
		SeekBar charSize = (SeekBar) settings.findViewById(2).findViewById(ResourceIds.ViewId.mor_config_item_seekbar);
		Shadows.shadowOf(charSize).getOnSeekBarChangeListener().onProgressChanged(charSize, charSize.getMax(), true);
		assertEquals(160, reader.bookSession.sheetParams.charactorSize);
		ReaderShot.run(() -> reader.pageView.getLastPageNumber() > pages);

		MainActivityMenusTest.clickable(settings.getWindow().getDecorView(), ResourceIds.ViewId.mor_config_default).performClick();
		((AlertDialog) MainActivityMenusTest.latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderShot.run(() -> reader.pageView.getLastPageNumber() == pages);
		assertEquals(size, reader.bookSession.sheetParams.charactorSize);
		assertTrue(pages > 1);
	}
}
