package jp.co.dalvozo.mcbook.annotation;

import jp.co.dalvozo.mcbook.MeclWrapper;

/** Opens a reader page for tests in other packages (e.g. the read-aloud player's). */
public final class ReaderPages {
	private ReaderPages() {
	}

	/** The page of a one-chapter book of the given paragraphs, on its first sheet. */
	public static SheetView open(String... paragraphs) throws Exception {
		return new ReaderPage(0, paragraphs).sheetView;
	}

	public static MeclWrapper mecl(SheetView view) {
		return view.meclWrapper;
	}
}
