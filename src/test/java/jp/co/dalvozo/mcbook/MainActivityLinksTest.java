/*
 * Opens the generated test EPUB and drives the reader's link handling. An internal link is found
 * by scanning the page and then tapped. External, footnote and video anchors are passed straight
 * to the anchor callback. An inline audio player is wired by reflection to the reader's private
 * audio callback. For the video case the test builds SimpleVideoActivity from the intent it
 * started, using Robolectric's media player shadow, and checks that the clip plays and the
 * activity then finishes. tapFirstLink is shared with other tests.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import jp.co.dalvozo.mcbook.ui.AudioPlayer;
import jp.co.dalvozo.mcbook.video.OpenSLESMediaController;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSurfaceView;

/** Links: internal (tapped on the page), external, footnote and video. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLinksTest {

	@Test
	public void anInternalLinkTappedOnThePageJumpsToItsTarget() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		// where the first page shows the link to the next chapter
		tapFirstLink(reader);
		// A head above 0 shows that the page has moved away from the start of the book.
		ReaderShot.run(() -> reader.pageView.getTextPositionHead() > 0);
		// the page shown holds the target, the second chapter's heading
		int target = reader.anchorTable.linkMokujiTable.find("OEBPS/ch2.xhtml_s2").position;
		assertTrue(reader.pageView.getTextPositionHead() <= target && target <= reader.pageView.getTextPositionTail());
		String shown = reader.bookSession.meclWrapper.getTextByPosition(target, reader.pageView.getTextPositionTail(), -1);
		assertTrue(shown, shown.startsWith(TestBooks.CHAPTER2));
	}

	@Test
	public void externalLinkFootnoteAndVideo() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();

		// an external link asks first, then starts a view intent
		reader.anchorCallback.onAnchorTouch(reader.pageView, new AnchorInfo("https://example.org/", 2, 0), 0, 0);
		// The external link first shows a confirmation dialog, and the view intent starts only
		// after its positive button.
		AlertDialog ask = (AlertDialog) MainActivityMenusTest.latest();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderShot.run(() -> true);
		// getNextStartedActivity takes the intent off the queue, so the later check for the video
		// intent sees only that one.
		Intent view = Shadows.shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/", view.getDataString());

		// a footnote opens the note window on the float layer
		String note = reader.anchorTable.noteTable.entries[0].label;
		// The first entry of the note table gives a real footnote label, passed with attribute
		// type 7.
		reader.anchorCallback.onAnchorTouch(reader.pageView, new AnchorInfo(note, 7, 0), 0, 0);
		ViewGroup layer = reader.findViewById(ResourceIds.ViewId.mor_main_float_window_layer);
		ReaderShot.run(() -> layer.getChildCount() > 0);

		// a video link starts SimpleVideoActivity on the file
		reader.anchorCallback.onAnchorTouch(reader.pageView, new AnchorInfo("clip.mp4", 8, 0), 0, 0);
		// A type 8 anchor naming clip.mp4 starts the video activity on that file.
		Intent video = Shadows.shadowOf(reader).getNextStartedActivity();
		assertEquals(SimpleVideoActivity.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getData().getPath().endsWith("/clip.mp4"));
		// which plays the file through to its end and closes
		File clip = new File(video.getData().getPath());
		clip.getParentFile().mkdirs();
		// A small placeholder file is written at the intent's path, and the provider below reports
		// every source as 2000 ms long with no preparation delay.
		Files.write(clip.toPath(), new byte[] {0, 0, 0, 24});
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		SimpleVideoActivity player = Robolectric.buildActivity(SimpleVideoActivity.class, video).setup().get();
		// The content view's first child, then that child's first child, is taken as the video
		// surface.
		View surface = ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		surface = ((ViewGroup) surface).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) surface).getFakeSurfaceHolder();
		// Robolectric creates no real surface, so each registered callback is told by hand that
		// the surface exists.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// After 500 ms of main-looper time the prepared clip should be playing.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(((android.widget.MediaController.MediaPlayerControl) surface).isPlaying());
		// A further 2000 ms carries playback past the reported 2000 ms length, and the activity is
		// then expected to be finishing.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(player.isFinishing());
	}

	@Test
	public void anInlinePlayerThatFailsToLoadShowsTheError() throws Exception {
		File book = TestBooks.writeEpub(new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.epub"));
		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		File sound = new File(reader.getCacheDir(), "broken.mp3");
		// Robolectric's media player throws this IOException when this path is set as the data
		// source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(sound.getPath()), new IOException("unreadable"));
		// an inline audio player reports to the reader's audio callback, as the page wires it
		Field callback = MainActivity.class.getDeclaredField("audioCallback");
		callback.setAccessible(true);
		OpenSLESMediaController audio = new OpenSLESMediaController(reader);
		audio.setMediaEventListener((AudioPlayer.AudioPlayerListener) callback.get(reader));
		// The base path ends in a slash, so the bare file name given to open joins onto it.
		audio.setBasePath(reader.getCacheDir() + "/");
		audio.open(sound.getName(), 0, false, 0);
		ReaderShot.run(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The alert must carry the reader's audio-failed message.
		assertEquals(reader.getString(ResourceIds.StringId.mor_alert_audio_failed),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Taps the first internal link (anchor type 1) found on the page shown, scanning from the top. */
	static void tapFirstLink(MainActivity reader) {
		int sheet = reader.pageView.getCurrentSheetInfo().getSheetNo();
		int x = -1, y = 0;
		// The page is scanned row by row in 4 px steps. Once a link is found the inner loop stops,
		// but the outer loop still adds 4 to y, so the tap goes at y - 4: a hit in row 40 leaves y
		// at 44 and taps at 40.
		for (y = 0; x < 0 && y < reader.pageView.getHeight(); y += 4)
			for (int i = 0; x < 0 && i < reader.pageView.getWidth(); i += 4) {
				AnchorInfo anchor = reader.bookSession.meclWrapper.getAnchorInfo(sheet, i, y);
				if (anchor != null && anchor.getAttrType() == 1)
					x = i;
			}
		MainActivityZoomTest.tap(reader, x, y - 4);
	}
}
