package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.testutil.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A book that carries speech settings (Sound/tts_param.tbl) offers read
 * aloud only once the speech engine's licensed data (raw mor_vt) is there; with the empty
 * placeholder the player is refused and the selection menu offers no read aloud.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityReadAloudTest {

	@Test
	public void speechSettingsAreReadButTheEngineWithoutItsDataIsNotOffered() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the EPUB import writes no speech tables; a converted book (.mcc) carries them
		File dir = TestBooks.importEpub(context, TestBooks.writeEpub(new File(context.getCacheDir(), "book.epub")), "tts");
		File mcc = new File(context.getCacheDir(), "speech.mcc");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mcc))) {
			put(zip, dir, dir);
			zip.putNextEntry(new ZipEntry("0001/Sound/tts_param.tbl"));
			zip.write(("2.0.520.210\r\nSpeed\tPitch\tVolume\tEndPause\tUserDic\tSpeakerSetting\tDefaultSpeaker\r\n"
					+ "1.5\t1.0\t1.0\t800\t\t1\t0\r\n").getBytes(StandardCharsets.UTF_16));
			zip.closeEntry();
		}
		MainActivity reader = ReaderShot.open(mcc, MainActivityTest.options(true)).get();
		assertNotNull(reader.bookSession.contentTables.vtmlParamTable.item);
		assertEquals(150, reader.bookSession.contentTables.vtmlParamTable.item.speed);
		assertNull("no player without the engine data", reader.audioBook);

		MainActivitySelectionTest.select(reader, 1);
		View menu = reader.findViewById(ResourceIds.ViewId.mor_popup_layout);
		assertEquals(View.GONE, menu.findViewById(ResourceIds.ViewId.mor_select_menu_audiobook_here_layout).getVisibility());
	}

	private static void put(ZipOutputStream zip, File root, File file) throws Exception {
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				put(zip, root, child);
		} else if (file.exists()) {
			zip.putNextEntry(new ZipEntry(root.toPath().relativize(file.toPath()).toString()));
			zip.write(Files.readAllBytes(file.toPath()));
			zip.closeEntry();
		}
	}
}
