/*
 * Runnable that triggers prefetch of the next page, skipping the call when the wrapper is not
 * open.
 */
package jp.co.dalvozo.mcbook.annotation;

final class SheetPrefetchNextTask implements Runnable {

	final SheetView sheetView;

	SheetPrefetchNextTask(SheetView sheetView) {
		this.sheetView = sheetView;
	}

	@Override
	public void run() {
		if (!sheetView.meclWrapper.isOpen())
			return;

		sheetView.prefetchNextPage(false, null);
	}
}
