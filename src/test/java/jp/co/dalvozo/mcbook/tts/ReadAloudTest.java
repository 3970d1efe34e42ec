/*
 * Drives VoiceTextPlayer over a page opened by ReaderPages, its speech callbacks wired to the
 * page's MeclWrapper and to MeCL, and records the reading through a playback listener. Each
 * highlighted range appends the view's current sheet number to heard when it differs from the last
 * entry, and the end of playback appends "end" and sets ended. Because playback runs partly off
 * the main thread, idle both advances the main looper clock and sleeps, and every wait loop is
 * capped at 600 rounds. JUnit creates a new instance per test, so heard and ended start empty each
 * time.
 */
package jp.co.dalvozo.mcbook.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dalvozo.mcbook.MeclWrapper;
import jp.co.dalvozo.mcbook.annotation.ReaderPages;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.SheetInfo;

/**
 * Reading aloud from a position highlights each range read, follows to the next page and
 * stops; a range outside the text is refused without a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
	/**
	 * Holds entries such as "sheet 1", "sheet 2", "end"; consecutive ranges on one sheet add a
	 * single entry.
	 */
	private final List<String> heard = new ArrayList<>();
	private boolean ended;

	@Test
	public void playHighlightsEachRangeFollowsThePageAndStops() throws Exception {
		String[] paragraphs = new String[40];
		// Forty copies of the same two sentences give enough text for a second sheet to exist.
		Arrays.fill(paragraphs, "これは読み上げの試験の文です。次の文もあります。");
		SheetView view = ReaderPages.open(paragraphs);
		MeclWrapper mecl = ReaderPages.mecl(view);
		VoiceTextPlayer player = player(view, mecl);
		assertTrue(player.getSpeakers().length > 0);

		SheetInfo first = view.getCurrentSheetInfo();
		// Starting 30 positions before the top of sheet 2 with a 60-position range makes the
		// reading cross into sheet 2; for a top at 500 it reads 470 to 530.
		int from = mecl.getSheetInfoBySheetNo(2).getTopTextNo() - 30;
		mecl.getSheetInfoBySheetNo(first.getSheetNo());
		player.play(from, from + 60, false);
		// Keep idling until the highlight has reached sheet 2 or the 600-round cap is hit.
		for (int i = 0; i < 600 && !heard.contains("sheet 2"); i++)
			idle();
		// Still playing at that point, so stop below interrupts a running reading.
		assertTrue(player.isPlaying());
		player.stop();
		waitForEnd();

		// At least the starting sheet and sheet 2 must be recorded; the message prints heard on
		// failure.
		assertTrue(heard.toString(), heard.size() >= 2);
		assertTrue(heard.contains("sheet 2"));
		assertEquals("end", heard.get(heard.size() - 1));
		assertFalse(player.isPlaying());
		player.release();
	}

	@Test
	public void aRangeOutsideTheTextIsRefused() throws Exception {
		SheetView view = ReaderPages.open("短い本です。");
		VoiceTextPlayer player = player(view, ReaderPages.mecl(view));
		// Positions far past the end of a one-sentence book: nothing is highlighted, only "end" is
		// recorded and the view stays on sheet 1.
		player.play(100000, 100020, false);
		waitForEnd();
		assertEquals(Arrays.asList("end"), heard);
		assertEquals(1, view.getCurrentSheetInfo().getSheetNo());
	}

	/** The player with the speech callbacks the viewer gives it (SpeechCallbackAdapter's calls). */
	private VoiceTextPlayer player(final SheetView view, final MeclWrapper mecl) {
		// The speech files go under the app's files directory in "tts".
		VoiceTextPlayer player = new VoiceTextPlayer(view.getContext(),
				view.getContext().getFilesDir() + "/tts", null, null, new BaseSpeechPlayer.SpeechCallbacks() {
			public byte[] loadText(String text) { return MeCL.unicodeToSJIS(text); }
			public byte[] loadRangeData(String rangePath) { return null; }
			public int findSentenceEnd(String text, int start, int[] range) {
				// Sentence ends are found with mecl.findText and three fixed flags.
				return mecl.findText(text, start, range, true, true, false);
			}
			public int transfer(InputStream in, OutputStream out) { return MeCL.decodeMcryptStreamToStream(in, out); }
			public String getText(int start, int end, boolean first, int[] length) {
				return mecl.mecl.getReadableText(start, end, first, length);
			}
			public int mapPosition(int position, int length) { return mecl.getCharPos(position, length); }
			public void reset() {}
		});
		player.setPauseLength(300);
		// as AudioBookPlaybackListener: highlight what is read, clear it at the end
		player.setListener(new AudioBookPlayer.PlaybackListener() {
			public void onSheetSelected(int position, int textNo) {}
			// Moves the view's highlight to the range being read, which can turn the page, then
			// records the sheet the view ended up on.
			public void onRangeChanged(int start, int end) {
				view.setPagePosition(start, end, true);
				String sheet = "sheet " + view.getCurrentSheetInfo().getSheetNo();
				if (heard.isEmpty() || !heard.get(heard.size() - 1).equals(sheet))
					heard.add(sheet);
			}
			public void onPlaybackStart() {}
			public void onPlaybackStop() {}
			public void onPlaybackEnd() {
				// -1, -1 clears the highlight; ended is what waitForEnd polls.
				view.setPagePosition(-1, -1, true);
				heard.add("end");
				ended = true;
			}
		});
		return player;
	}

	private void waitForEnd() throws InterruptedException {
		// Up to 600 rounds of idle; fails with "playback ended" if onPlaybackEnd never ran.
		for (int i = 0; i < 600 && !ended; i++)
			idle();
		assertTrue("playback ended", ended);
	}

	private static void idle() throws InterruptedException {
		// idleFor moves the main looper's clock 100 ms and runs what falls due; the real sleep
		// gives the player's other threads time to post their callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(20);
	}
}
