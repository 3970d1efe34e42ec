/*
 * Builds both bottom bars as the reader places them in a RelativeLayout: AudioMenuView over an
 * OpenSLESMediaController backed by ShadowMediaPlayer with 65000 ms media, and AudioBookMenuView
 * over a VoiceTextPlayer reading a ReaderPages page. Buttons are pressed with performClick and the
 * rate seek bars are driven through their change listeners as if dragged by the user. Each test
 * checks that the control reached the player, then that the bar collapses to its tab, reopens from
 * it and collapses again when its posted hide task runs on the advanced looper clock. setUp opens
 * the audio player so the audio test starts with it already playing.
 */
package jp.co.dalvozo.mcbook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.MeclWrapper;
import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.annotation.ReaderPages;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.tts.BaseSpeechPlayer;
import jp.co.dalvozo.mcbook.tts.VoiceTextPlayer;
import jp.co.dalvozo.mcbook.ui.AudioPlayer;
import jp.co.dalvozo.mcbook.video.OpenSLESMediaController;
import jp.co.dalvozo.mecl.MeCL;

/**
 * The audio bar over the reader's audio player (the sound library stand-in on
 * MediaPlayer) and the read-aloud bar over its speech player, created and placed as the reader
 * places them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioBarsTest {
	/**
	 * Filled by the audio player's listener; the order of entries is checked after stop.
	 */
	private final List<String> events = new ArrayList<>();
	private OpenSLESMediaController player;
	private AudioMenuView bar;

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContextThemeWrapper theme = new ContextThemeWrapper(activity, ResourceIds.StyleId.Dalvozo_Theme_Light);
		File sound = new File(activity.getCacheDir(), "sound.mp3");
		sound.createNewFile();
		// The 65000 ms duration is registered for this exact path only, so open must be given a
		// base path and name resolving to it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));

		player = new OpenSLESMediaController(activity);
		player.setBasePath(activity.getCacheDir().getPath() + "/");
		player.setMediaEventListener(new AudioPlayer.AudioPlayerListener() {
			public void onPlay(AudioPlayer p) { events.add("play"); }
			public void onPause(AudioPlayer p) { events.add("pause"); }
			public void onStop(AudioPlayer p) { events.add("stop"); }
			public void onSeek(AudioPlayer p, int position) { events.add("seek " + position); }
			public void onFinish(AudioPlayer p) { events.add("finish"); }
		});

		RelativeLayout menuLayout = new RelativeLayout(activity);
		// The layout becomes the content view so the bar added to it is attached to the window.
		activity.setContentView(menuLayout);
		// The themed context lets the bar's styled views resolve.
		bar = new AudioMenuView(theme);
		// The player is attached before opening and showing, so refreshState can read its playing
		// state.
		bar.setAudioMedia(player);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		menuLayout.addView(bar, params);

		// Opening starts playback, which records the first "play"; 10 is the text number.
		player.open("sound.mp3", 0, false, 10);
		bar.showMenu();
		// refreshState brings the buttons in line with the now playing player, and idle runs what
		// it posted.
		bar.refreshState();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		// Idle after each click so posted work finishes before the next assertion.
		bar.findViewById(id).performClick();
		idle();
	}

	@Test
	public void controlsReachThePlayerAndTheBarCollapsesAndHides() {
		assertTrue(player.isPlaying());
		assertTrue(bar.isMenuShown());

		// One button both pauses and resumes, giving "pause" then "play".
		click(ResourceIds.ViewId.mor_btn_audio_menu_pause);
		assertFalse(player.isPlaying());
		click(ResourceIds.ViewId.mor_btn_audio_menu_pause);
		assertTrue(player.isPlaying());

		// the speed slider counts tenths above the slowest rate
		SeekBar rate = (SeekBar) bar.findViewById(ResourceIds.ViewId.mor_seekbar_audio_menu_rate);
		shadowOf(rate).getOnSeekBarChangeListener().onProgressChanged(rate, 10, true);
		// Progress 10 at one tenth per step is 1.0 above the minimum rate.
		assertEquals(player.getMinPlaybackRate() + 1.0f, player.getPlaybackRate(), 0.001f);
		// The label is the resource format filled with the player's rate, so both must agree.
		assertEquals(bar.getResources().getString(ResourceIds.StringId.mor_menu_audio_speed_value_format, player.getPlaybackRate()),
				((TextView) bar.findViewById(ResourceIds.ViewId.mor_text_audio_menu_rate)).getText().toString());

		click(ResourceIds.ViewId.mor_btn_audio_menu_stop);
		assertFalse(player.isPlaying());
		// Stop adds "stop"; the rate change added no event.
		assertEquals(List.of("play", "pause", "play", "stop"), events);

		// the toggle collapses the bar to its tab, the tab opens it again, the timer hides it
		click(ResourceIds.ViewId.mor_layout_audio_menu_expand_toggle);
		assertFalse(bar.isMenuShown());
		assertEquals(View.VISIBLE, bar.findViewById(ResourceIds.ViewId.mor_layout_audio_menu_collapse).getVisibility());
		click(ResourceIds.ViewId.mor_layout_audio_menu_collapse);
		assertTrue(bar.isMenuShown());
		// The hide task is posted by hand with a 5000 ms delay; idling 6 s moves the clock past it
		// so it runs.
		bar.postDelayed(bar.autoHideTask, 5000);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		assertFalse(bar.isMenuShown());
	}

	/**
	 * The read-aloud bar as the reader builds it over its speech player and page, the reading
	 * started from a selection (a bounded range, play(begin, end, false)).
	 */
	@Test
	public void readAloudControlsReachThePlayerAndTheBarCollapsesAndHides() throws Exception {
		String[] paragraphs = new String[10];
		// Ten copies of the two sentences give the page text to read.
		java.util.Arrays.fill(paragraphs, "これは読み上げの試験の文です。次の文もあります。");
		SheetView page = ReaderPages.open(paragraphs);
		MeclWrapper mecl = ReaderPages.mecl(page);
		// The same speech callbacks the viewer gives the player: text to bytes through MeCL,
		// sentence ends and readable text through the page's MeclWrapper.
		VoiceTextPlayer speech = new VoiceTextPlayer(page.getContext(), page.getContext().getFilesDir() + "/tts", null, null,
				new BaseSpeechPlayer.SpeechCallbacks() {
			public byte[] loadText(String text) { return MeCL.unicodeToSJIS(text); }
			public byte[] loadRangeData(String rangePath) { return null; }
			public int findSentenceEnd(String text, int start, int[] range) { return mecl.findText(text, start, range, true, true, false); }
			public int transfer(InputStream in, OutputStream out) { return MeCL.decodeMcryptStreamToStream(in, out); }
			public String getText(int start, int end, boolean first, int[] length) { return mecl.mecl.getReadableText(start, end, first, length); }
			public int mapPosition(int position, int length) { return mecl.getCharPos(position, length); }
			public void reset() {}
		});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout menuLayout = new RelativeLayout(activity);
		activity.setContentView(menuLayout);
		AudioBookMenuView readAloud = new AudioBookMenuView(new ContextThemeWrapper(activity, ResourceIds.StyleId.Dalvozo_Theme_Light));
		// The bar gets both the speech player and the page it controls.
		readAloud.setAudioBook(speech);
		readAloud.setSheetController(page);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		menuLayout.addView(readAloud, params);
		// A bounded reading of the page's text from its head to its tail position.
		speech.play(page.getTextPositionHead(), page.getTextPositionTail(), false);
		readAloud.show();
		assertTrue(speech.isPlaying());

		readAloud.findViewById(ResourceIds.ViewId.mor_btn_audiobook_menu_pause).performClick();
		// Pausing leaves the player paused, not stopped and not playing.
		assertTrue(speech.isPaused());
		assertFalse(speech.isPlaying());
		// speed: tenths above the slowest rate
		SeekBar rate = (SeekBar) readAloud.findViewById(ResourceIds.ViewId.mor_seekbar_audiobook_menu_rate);
		shadowOf(rate).getOnSeekBarChangeListener().onProgressChanged(rate, 5, true);
		// Progress 5 at one tenth per step is 0.5 above the minimum rate.
		assertEquals(speech.getMinRate() + 0.5, speech.getCurrentRate(), 0.001);
		readAloud.findViewById(ResourceIds.ViewId.mor_btn_audiobook_menu_stop).performClick();
		assertTrue(speech.isStopped());
		// The controls are refreshed by hand after stop; only then is the pause button disabled.
		readAloud.updateControls();
		assertFalse(readAloud.findViewById(ResourceIds.ViewId.mor_btn_audiobook_menu_pause).isEnabled());

		// the toggle collapses it to its tab, the tab opens it, the reader's timer collapses it
		readAloud.findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_expand_toggle).performClick();
		assertFalse(readAloud.isExpanded());
		assertEquals(View.VISIBLE, readAloud.findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_collapse).getVisibility());
		readAloud.findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_collapse).performClick();
		assertTrue(readAloud.isExpanded());
		// As with the audio bar, the hide task runs once the clock passes 5000 ms, and it
		// collapses the bar.
		readAloud.postDelayed(readAloud.hideTask, 5000);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		assertFalse(readAloud.isExpanded());
		// Release the speech player so nothing keeps running after the test.
		speech.release();
	}
}
