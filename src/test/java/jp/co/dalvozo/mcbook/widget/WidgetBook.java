package jp.co.dalvozo.mcbook.widget;

import android.content.Context;

import java.io.File;

import jp.co.dalvozo.mcbook.MeclWrapper;
import jp.co.dalvozo.testutil.TestBooks;

/**
 * The panels' book: the test EPUB imported with the project's CacheTask and opened in the engine
 * the way the reader opens it (document, layout, then the text of the whole book).
 */
final class WidgetBook {
	final File dir;
	final MeclWrapper mecl;

	WidgetBook(Context context) throws Exception {
		File epub = TestBooks.writeEpub(new File(context.getCacheDir(), "widget.epub"));
		dir = TestBooks.importEpub(context, epub, "widget");
		mecl = new MeclWrapper();
		check(mecl.openDocument(dir.getPath(), 480, 800, 160, null));
		check(mecl.initializeDocument());
		check(mecl.openDataSource(mecl.getViewerInfo().getContentDir(0), -1, -1));
	}

	private static void check(int result) {
		if (result != 0) {
			throw new AssertionError("engine returned " + result);
		}
	}
}
