package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;

import java.io.File;

import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's preset for a shared setting (the tap area) reaches the reader. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityHostPresetTest {

	@Test
	public void theHostsTapAreaPresetSetsThePageTurnStrips() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MCBookViewerOptions options = MainActivityTest.options(true);
		options.mcbookViewerSetting = new MCBookViewerSetting();
		options.mcbookViewerSetting.tapArea = 10;
		MainActivity reader = ReaderShot.open(book, options).get();
		int width = reader.pageView.getWidth();
		int y = reader.pageView.getHeight() - 10;
		MainActivityZoomTest.tap(reader, width - 5, y);
		ReaderShot.run(() -> reader.pageView.getPageNumber() == 2);
		// a fifth in from the edge is in the default 30 % strip, but not in the host's 10 %
		MainActivityZoomTest.tap(reader, width - width / 5, y);
		ReaderShot.run(() -> true);
		assertEquals(2, reader.pageView.getPageNumber());
	}
}
