package jp.co.dalvozo.mcbook.annotation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.MeclWrapper;
import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.ViewerSettings;
import jp.co.dalvozo.mcbook.d.Setting;
import jp.co.dalvozo.mcbook.setting.CommonSetting;
import jp.co.dalvozo.testutil.TestBooks;

/**
 * The reader page of a small imported EPUB, wired as the viewer wires it when it opens content:
 * a SheetView in an activity with its tap area, selection view and font size setting, on a
 * MeclWrapper that opened the imported book.
 */
final class ReaderPage {
	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	final Activity activity;
	final MeclWrapper mecl = new MeclWrapper();
	final SheetView sheetView;
	final SheetSelectionView selectionView;
	final CommonSetting commonSetting = new CommonSetting();
	final SheetParams params = new SheetParams();
	/** Page updates heard: "sheetNo topTextNo". */
	final List<String> updates = new ArrayList<>();
	int fontSize;

	ReaderPage(int pageEffect) throws Exception {
		this(pageEffect, (String[]) null);
	}

	/** With paragraphs, the book is a one-chapter EPUB of them; otherwise the test book. */
	ReaderPage(int pageEffect, String... paragraphs) throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(ResourceIds.StyleId.Dalvozo_Theme_Light);
		File file = new File(activity.getCacheDir(), "book.epub");
		File epub = paragraphs != null ? TestBooks.writeTextEpub(file, paragraphs) : TestBooks.writeEpub(file, 12);
		File bookDir = TestBooks.importEpub(activity, epub, "book");
		if (mecl.openDocument(bookDir.getAbsolutePath(), WIDTH, HEIGHT, 160, null) != 0
				|| mecl.initializeDocument() != 0
				|| mecl.openDataSource(mecl.getViewerInfo().getContentDir(0), -1, -1) != 0)
			throw new AssertionError("book did not open");
		mecl.updateBookform(mecl.loadBookform());

		// right border cells turn forward, left ones back (horizontal books)
		for (int i : new int[] {3, 5, 7, 11})
			commonSetting.horizontalTapArea[i] = 1;
		for (int i : new int[] {0, 4, 6, 8})
			commonSetting.horizontalTapArea[i] = 2;

		FrameLayout layout = new FrameLayout(activity);
		activity.setContentView(layout, new ViewGroup.LayoutParams(WIDTH, HEIGHT));
		sheetView = new SheetView(activity);
		sheetView.setSheetTapArea(new SheetRegionMapper(commonSetting));
		selectionView = new SheetSelectionView(activity);
		selectionView.setSheetViewCallback(sheetView);
		selectionView.setSelectionCallback(sheetView);
		sheetView.addView(selectionView, new FrameLayout.LayoutParams(-1, -1));
		sheetView.setSheetSelection(selectionView);
		sheetView.setValueControllers(new Setting<Integer>() {
			public Integer getValue() { return fontSize; }
			public void setValue(Integer value) {
				// the viewer's font size setting: a level of 5 to 16, 18 size units a level
				fontSize = value;
				params.charactorSize = value * 18;
				sheetView.setDisplayParams(params);
			}
		});
		sheetView.setBackgroundColor(Color.WHITE);
		sheetView.setOnPageUpdatedListener(new SheetView.OnPageUpdatedListener() {
			public void onPageUpdated(SheetView view, int sheetNo, int saved, int topTextNo) {
				updates.add(sheetNo + " " + topTextNo);
			}
		});
		layout.addView(sheetView, new FrameLayout.LayoutParams(WIDTH, HEIGHT));
		ViewerSettings.readViewerSettings(mecl.getViewerInfo(), params);
		params.pageEffect = pageEffect;
		fontSize = params.charactorSize;
		sheetView.setMeCLWrapper(mecl);
		sheetView.setTargetParams(params, false);
		layout.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, WIDTH, HEIGHT);
		sheetView.recalculate();
		idle();
	}

	/**
	 * Runs queued UI work (posts, messages, animations) while the page's loader thread works, until
	 * the page has been quiet (no reload or turn running) for 20 rounds, or at most 20 s.
	 */
	void idle() {
		long end = System.currentTimeMillis() + 20000L;
		int quiet = 0;
		while (quiet < 20 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			quiet = (sheetView.busy || sheetView.turning) ? 0 : quiet + 1;
		}
	}

	int top() {
		return sheetView.getCurrentSheetInfo().getTopTextNo();
	}

	void touch(int action, float x, float y, long down) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		sheetView.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A quick horizontal swipe from x1 to x2 at mid height. */
	void swipe(float x1, float x2) {
		long down = SystemClock.uptimeMillis();
		float y = HEIGHT / 2;
		MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y, 0);
		sheetView.dispatchTouchEvent(e);
		for (int i = 1; i <= 4; i++) {
			e = MotionEvent.obtain(down, down + i * 10, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
					x1 + (x2 - x1) * i / 4, y, 0);
			sheetView.dispatchTouchEvent(e);
		}
		idle();
	}

	void key(int keyCode) {
		sheetView.onKeyDown(keyCode, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		touch(MotionEvent.ACTION_UP, x, y, down);
		idle();
	}
}
