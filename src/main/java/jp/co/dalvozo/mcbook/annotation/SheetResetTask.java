/*
 * Resets the sheet view and then runs the optional callback; when the wrapper is closed, neither
 * the reset nor the callback runs.
 */
package jp.co.dalvozo.mcbook.annotation;

final class SheetResetTask implements Runnable {

	final SheetView sheetView;
	final Runnable callback;

	SheetResetTask(SheetView sheetView, Runnable callback) {
		this.sheetView = sheetView;
		this.callback = callback;
	}

	@Override
	public void run() {
		if (!sheetView.meclWrapper.isOpen())
			return;

		sheetView.reset();

		if (callback != null)
			callback.run();
	}
}
