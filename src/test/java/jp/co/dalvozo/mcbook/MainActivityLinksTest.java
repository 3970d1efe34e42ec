package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;

import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** Job 8 of the reader: links the page reports, by type: external, footnote and video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityLinksTest {

	@Test
	public void externalLinkFootnoteAndVideo() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();

		// an external link asks first, then starts a view intent
		reader.anchorCallback.onAnchorTouch(reader.pageView, new AnchorInfo("https://example.org/", 2, 0), 0, 0);
		AlertDialog ask = (AlertDialog) MainActivityMenusTest.latest();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderShot.run(() -> true);
		Intent view = Shadows.shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/", view.getDataString());

		// a footnote opens the note window on the float layer
		String note = reader.anchorTable.noteTable.entries[0].label;
		reader.anchorCallback.onAnchorTouch(reader.pageView, new AnchorInfo(note, 7, 0), 0, 0);
		ViewGroup layer = reader.findViewById(ResourceIds.ViewId.mor_main_float_window_layer);
		ReaderShot.run(() -> layer.getChildCount() > 0);

		// a video link starts SimpleVideoActivity on the file
		reader.anchorCallback.onAnchorTouch(reader.pageView, new AnchorInfo("clip.mp4", 8, 0), 0, 0);
		Intent video = Shadows.shadowOf(reader).getNextStartedActivity();
		assertEquals(SimpleVideoActivity.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getData().getPath().endsWith("/clip.mp4"));
	}
}
