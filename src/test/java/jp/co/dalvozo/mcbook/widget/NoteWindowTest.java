/*
 * Starts the full reader from a test EPUB through MCBookViewerLauncher, builds the MainActivity
 * from the intent that the launch recorded, and waits for its page sheet to load. The test passes
 * a footnote anchor to the reader's anchor listener, which it reads by reflection, then waits for
 * a FloatWindowView on the float layer. It reads the text of that window's own SheetView by
 * character codes and checks that it contains the note text. A click on the close button must then
 * empty the layer.
 */
package jp.co.dalvozo.mcbook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import jp.co.dalvozo.mcbook.MCBookViewerLauncher;
import jp.co.dalvozo.mcbook.MCBookViewerOptions;
import jp.co.dalvozo.mcbook.MainActivity;
import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.ui.AnchorTouchListener;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.testutil.TestBooks;

/**
 * In the running reader a footnote anchor opens the note window (the reader's
 * FloatNoteWidget through its ReaderHostAdapter); its own small sheet shows the note's text, and
 * the close button takes the window off the float layer.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteWindowTest {

	@Test
	public void footnoteOpensInItsOwnSheetAndCloses() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The test book is written into the host's cache directory and launched from a file Uri.
		File epub = TestBooks.writeEpub(new File(host.getCacheDir(), "note.epub"));
		MCBookViewerOptions options = new MCBookViewerOptions();
		options.contentId = "note";
		options.contentVersion = "1";
		// A return of 0 is the launch result this test expects.
		assertEquals(0, MCBookViewerLauncher.launchViewer(host, 1, Uri.fromFile(epub), options));
		// Robolectric does not start the activity; the shadow keeps the started intent so the
		// reader can be built from it.
		Intent started = Shadows.shadowOf(host).getNextStartedActivity();
		MainActivity reader = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		ViewGroup layer = reader.findViewById(ResourceIds.ViewId.mor_main_float_window_layer);
		// The reader loads asynchronously, so this waits until anchorTable is set and a SheetView
		// exists under the root layout.
		run(() -> field(reader, "anchorTable") != null && find(reader.findViewById(ResourceIds.ViewId.mor_root_layout), SheetView.class) != null);
		SheetView page = find(reader.findViewById(ResourceIds.ViewId.mor_root_layout), SheetView.class);
		run(() -> page.getCurrentSheetInfo() != null);

		// the footnote anchor as the page reports it (the reader's anchor listener, type 7)
		String note = ((ContentTables) field(reader, "anchorTable")).noteTable.entries[0].label;
		((AnchorTouchListener) field(reader, "anchorCallback")).onAnchorTouch(page, new AnchorInfo(note, 7, 0), 0, 0);
		run(() -> layer.getChildCount() > 0);
		FloatWindowView window = (FloatWindowView) layer.getChildAt(0);
		SheetView sheet = find(window.getContentLayout(), SheetView.class);
		assertNotNull(sheet);
		// The note is drawn in a separate SheetView, not in the page view.
		assertTrue(sheet != page);
		run(() -> sheet.getVisibility() == View.VISIBLE && sheet.getCurrentSheetInfo() != null);
		SheetInfo info = sheet.getCurrentSheetInfo();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < info.getCharCount(); i++) {
			// Each character code is cast to char, which keeps its low 16 bits.
			text.append((char) info.getSheetCharCID(i));
		}
		assertTrue(text.toString(), text.toString().contains(TestBooks.NOTE_TEXT));

		window.findViewById(ResourceIds.ViewId.mor_floatwindow_close).performClick();
		// Closing must remove the window from the layer, not only hide it.
		run(() -> layer.getChildCount() == 0);
	}

	/** A member the reader keeps package-private (its note table and anchor listener). */
	private static Object field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the runtime class itself, so a field declared in a
			// superclass throws here and becomes an AssertionError.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static <T> T find(View view, Class<T> type) {
		// A depth-first, pre-order search that returns the first view of the given type, the root
		// included, or null if there is none.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the main looper, letting background tasks work, until done holds (at most 20 s). */
	private static void run(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000L;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not reached in 20 s");
			}
			// idleFor advances the looper clock by 50 ms so delayed posts run, and the sleep gives
			// background threads time; the final idle runs whatever the last step posted.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
