/*
 * Runnable that asks the sheet view to prefetch the next page, doing nothing once the wrapper is
 * closed.
 */
package jp.co.dalvozo.mcbook.annotation;

final class SheetPrefetchNextRetryTask implements Runnable {

	final SheetView sheetView;

	SheetPrefetchNextRetryTask(SheetView sheetView) {
		this.sheetView = sheetView;
	}

	@Override
	public void run() {
		if (!sheetView.meclWrapper.isOpen())
			return;

		sheetView.prefetchNextPage(false, null);
	}
}
