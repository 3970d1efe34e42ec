/*
 * This test builds an overlay EPUB and plays it through the reader. It starts from a plain
 * two-fragment text EPUB, rewrites content.opf to point the chapter at a SMIL file, and adds the
 * SMIL and the audio bytes. Robolectric's ShadowMediaPlayer is given a fixed media info and
 * collects every player created. The reader is opened through ReaderShot, and its audiobook
 * listener is wrapped in a dynamic proxy: the proxy records the text of each onRangeChanged range,
 * then forwards every call to the real bar listener. Advancing main-looper time with idle drives
 * playback, the pause, the resume and the move to the next clip.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.mcbook.tts.AudioBookPlayer;
import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * An EPUB 3 with a media overlay (SMIL pars pairing text fragments with clips of
 * an audio file) imports with its sync tables, and the reader's audiobook bar plays each
 * fragment's clip from the audio's bytes, highlighting the fragment, and resumes after a pause.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaOverlayTest {

	@Test
	public void theAudiobookPlaysEachFragmentsClipAndResumesAfterAPause() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Bytes 0 to 299 give a known pattern, so the extracted copy can be compared byte for
		// byte.
		byte[] audio = new byte[300];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) i;
		File book = overlayBook(new File(context.getCacheDir(), "overlay.epub"), audio);
		// Every source reports 10000 ms, longer than the 2.5 s the clips reach, with no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// The last player created is the one the test inspects.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		MainActivity reader = ReaderShot.open(book, MainActivityTest.options(true)).get();
		assertNotNull("audiobook bar", reader.audioBookBar);
		List<String> read = new ArrayList<>();
		AudioBookPlayer.PlaybackListener bar = new AudioBookPlaybackListener(reader);
		// args[0] and args[1] are the range's start and end textNos. Forwarding every method keeps
		// the bar's own behaviour intact.
		reader.audioBook.setListener((AudioBookPlayer.PlaybackListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AudioBookPlayer.PlaybackListener.class}, (proxy, method, args) -> {
			if (method.getName().equals("onRangeChanged"))
				read.add(reader.bookSession.meclWrapper.getTextByPosition((Integer) args[0], (Integer) args[1], -1));
			return method.invoke(bar, args);
		}));

		// read aloud from the first fragment on: its clip (1 s to 1.5 s) of the audio's bytes
		MainActivitySelectionTest.select(reader, 0);
		reader.findViewById(ResourceIds.ViewId.mor_popup_layout).findViewById(ResourceIds.ViewId.mor_select_menu_audiobook_here).performClick();
		// idle(0) runs the main looper's pending tasks without advancing the clock.
		idle(0);
		assertEquals(List.of("Hello there."), read);
		// The audio is extracted to the book's temp dir under this path, and that file is the
		// player's data source.
		File played = new File(CacheFiles.getTempDir(context, "book"), "0001/Sound/000001.dat");
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(played.getPath()), Shadows.shadowOf(player).getDataSource());
		assertArrayEquals(audio, Files.readAllBytes(played.toPath()));
		// The first clip starts at 1 s, so the position begins at 1000 ms or a little after.
		assertTrue(player.getCurrentPosition() >= 1000 && player.getCurrentPosition() < 1400);

		// the bar's pause, then play, goes on where it stopped
		idle(50);
		reader.audioBookBar.findViewById(ResourceIds.ViewId.mor_btn_audiobook_menu_pause).performClick();
		assertTrue(reader.audioBook.isPaused());
		int stopped = player.getCurrentPosition();
		idle(1000);
		reader.audioBookBar.findViewById(ResourceIds.ViewId.mor_btn_audiobook_menu_pause).performClick();
		assertTrue(reader.audioBook.isPlaying());
		// While paused for 1000 ms the position does not move, and play resumes within 50 ms of
		// where it stopped.
		assertTrue(stopped > 1100 && player.getCurrentPosition() >= stopped && player.getCurrentPosition() < stopped + 50);

		// at the clip's end the next fragment plays its clip (2 s to 2.5 s), then the reading ends
		idle(1500 - stopped + 100);
		assertEquals(List.of("Hello there.", "Good bye."), read);
		assertTrue(player.getCurrentPosition() >= 2000 && player.getCurrentPosition() < 2500);
		// Another 600 ms passes the second clip's 2.5 s end, and with no fragment left the reading
		// stops.
		idle(600);
		assertTrue(reader.audioBook.isStopped());
	}

	private static void idle(long millis) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The one-chapter test book, its two paragraphs read by a SMIL overlay from a.mp3. */
	private static File overlayBook(File file, byte[] audio) throws Exception {
		// The two spans carry the ids f1 and f2 that the SMIL text sources point at.
		File plain = TestBooks.writeTextEpub(new File(file.getParentFile(), "plain.epub"),
				"<span id=\"f1\">Hello there.</span>", "<span id=\"f2\">Good bye.</span>");
		try (ZipFile in = new ZipFile(plain); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();
				byte[] data = in.getInputStream(entry).readAllBytes();
				// The chapter's manifest item gains a media-overlay reference to the smil item,
				// and items for the SMIL and the mp3 follow it.
				if (entry.getName().endsWith("content.opf"))
					data = new String(data, StandardCharsets.UTF_8).replace("media-type=\"application/xhtml+xml\"/>",
							"media-type=\"application/xhtml+xml\" media-overlay=\"smil\"/>"
							+ "<item id=\"smil\" href=\"ch1.smil\" media-type=\"application/smil+xml\"/>"
							+ "<item id=\"a\" href=\"a.mp3\" media-type=\"audio/mpeg\"/>").getBytes(StandardCharsets.UTF_8);
				// STORED entries keep their size and CRC, which ZipOutputStream needs for them;
				// other entries carry over only their name.
				out.putNextEntry(entry.getMethod() == ZipEntry.STORED ? new ZipEntry(entry) : new ZipEntry(entry.getName()));
				out.write(data);
			}
			out.putNextEntry(new ZipEntry("OEBPS/ch1.smil"));
			// The clip times use three forms (seconds, a clock value and milliseconds) for 1 s to
			// 1.5 s and 2 s to 2.5 s, so the import must parse each form.
			out.write(("<smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body>"
					+ "<par><text src=\"ch1.xhtml#f1\"/><audio src=\"a.mp3\" clipBegin=\"1s\" clipEnd=\"0:00:01.5\"/></par>"
					+ "<par><text src=\"ch1.xhtml#f2\"/><audio src=\"a.mp3\" clipBegin=\"2000ms\" clipEnd=\"2.5s\"/></par>"
					+ "</body></smil>").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("OEBPS/a.mp3"));
			out.write(audio);
		}
		return file;
	}
}
