/*
 * Runnable that renders the sheet view's current page, unless the wrapper is no longer open.
 */
package jp.co.dalvozo.mcbook.annotation;

final class SheetRenderTask implements Runnable {

	final SheetView sheetView;

	SheetRenderTask(SheetView sheetView) {
		this.sheetView = sheetView;
	}

	@Override
	public void run() {
		if (!sheetView.meclWrapper.isOpen())
			return;

		sheetView.renderCurrentPage(false, null);
	}
}
