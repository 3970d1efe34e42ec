package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.File;

import jp.co.dalvozo.mcbook.annotation.SheetPage;
import jp.co.dalvozo.mcbook.annotation.ZoomPanelView;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 10 of the reader: an image the page reports as tapped opens zoomed; back closes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityZoomTest {

	static int zoomViews(ViewGroup layout) {
		int count = 0;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof ZoomPanelView)
				count++;
		return count;
	}

	@Test
	public void anImageOpensZoomedAndBackClosesIt() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		MeclWrapper mecl = reader.bookSession.meclWrapper;
		int top = -1;
		for (int n = 1; top < 0 && mecl.getSheetInfoBySheetNo(n) != null; n++)
			if (mecl.getSheetInfoBySheetNo(n).getImgCount() > 0)
				top = mecl.getSheetInfoBySheetNo(n).getTopTextNo();
		int image = top;
		reader.pageView.jumpToTextPosition(image, false);
		ReaderShot.run(() -> reader.pageView.getCurrentSheetInfo().getTopTextNo() == image);

		SheetInfo sheet = reader.pageView.getCurrentSheetInfo();
		// the page reports the image it was tapped on
		reader.viewerCallback.layoutImages(new SheetPage[] {new SheetPage(sheet.getImgInfo(0))}, 0, null);
		ViewGroup popups = reader.findViewById(ResourceIds.ViewId.mor_popup_layout);
		ReaderShot.run(() -> zoomViews(popups) == 1);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		reader.dispatchKeyEvent(back);
		reader.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		ReaderShot.run(() -> zoomViews(popups) == 0);
		assertTrue(!reader.isFinishing());
	}
}
