/*
 * Opens the inline audio controller and the video view over empty files in the cache directory,
 * with Robolectric's ShadowMediaPlayer reporting 10000 ms media, and drives play, pause and seek
 * through their methods and, for video, the controller's views. One listener turns each callback
 * into a string in events, so the event order is the main thing checked. onSeek records "error "
 * with the position, so any seek callback would break both expected lists.
 */
package jp.co.dalvozo.mcbook.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.ui.AudioPlayer;

/** Inline audio and video controls play, pause and seek through their players. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlsTest {
	private final List<String> events = new ArrayList<>();
	private Activity activity;

	private final AudioPlayer.AudioPlayerListener listener = new AudioPlayer.AudioPlayerListener() {
		public void onPlay(AudioPlayer player) { events.add("play"); }
		public void onPause(AudioPlayer player) { events.add("pause"); }
		public void onStop(AudioPlayer player) { events.add("stop"); }
		public void onSeek(AudioPlayer player, int position) { events.add("error " + position); }
		public void onFinish(AudioPlayer player) { events.add("finish"); }
	};

	@Before
	public void setUp() throws Exception {
		// A set-up Activity gives the context, the theme and the cache directory.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(ResourceIds.StyleId.Dalvozo_Theme_Light);
		// the players' media: 10 s each, prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Empty files so that each media path exists on disk.
		for (String name : new String[] {"sound.mp3", "movie.mp4"})
			new FileOutputStream(new File(activity.getCacheDir(), name)).close();
	}

	@Test
	public void audioPlaysPausesSeeksAndStops() {
		OpenSLESMediaController audio = new OpenSLESMediaController(activity);
		audio.setMediaEventListener(listener);
		audio.setBasePath(activity.getCacheDir() + "/");
		// Opens relative to the base path and starts playing at once; 7 is the text number
		// getTextNo returns.
		audio.open("sound.mp3", 0, false, 7);
		assertTrue(audio.isPlaying());
		assertTrue(audio.isPrepared());
		assertEquals(7, audio.getTextNo());
		assertEquals(10000, audio.getDuration());

		audio.pause();
		assertFalse(audio.isPlaying());
		audio.seekTo(4000);
		// Idle so the seek finishes before the position is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4000, audio.getCurrentPosition());
		audio.start();
		assertTrue(audio.isPlaying());
		audio.release();
		assertFalse(audio.isPlaying());
		// Opening gives the first play, start the second, release the stop; pausing and seeking
		// add only the pause.
		assertEquals("[play, pause, play, stop]", events.toString());
	}

	@Test
	public void videoControlsPlayPauseAndSeek() {
		VideoPlayerView video = new VideoPlayerView(activity);
		video.setMediaEventListener(listener);
		activity.setContentView(video, new ViewGroup.LayoutParams(480, 800));
		video.setBasePath(activity.getCacheDir() + "/");
		video.open("movie.mp4", 0, false, 3);
		// There is no real surface, so the callback is called by hand before idling lets
		// preparation finish.
		video.surfaceCreated(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(video.isPrepared());

		// the controller's play button toggles playback, its seek bar seeks
		video.findViewById(ResourceIds.ViewId.mor_video_controller_play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(video.isPlaying());
		SeekBar seekBar = (SeekBar) video.findViewById(ResourceIds.ViewId.mor_video_controller_seekbar);
		// The seek bar's maximum follows the 10000 ms duration.
		assertEquals(10000, seekBar.getMax());
		// Calls the bar's listener as a user drag to 6000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		shadowOf(Looper.getMainLooper()).idle();
		int position = video.getCurrentPosition();
		// A range rather than exactly 6000 allows for playback time after the seek.
		assertTrue("" + position, position >= 6000 && position < 7000);
		video.findViewById(ResourceIds.ViewId.mor_video_controller_play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(video.isPlaying());
		// Playing, seeking and pausing through the video controller reported nothing to the
		// listener.
		assertTrue(events.isEmpty());
	}
}
