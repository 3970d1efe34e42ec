/*
 * Runnable that, while the sheet view's wrapper is open and an animator exists, starts an animated
 * page turn.
 */
package jp.co.dalvozo.mcbook.annotation;

final class SheetPageEffectTask implements Runnable {

	final SheetView sheetView;

	SheetPageEffectTask(SheetView sheetView) {
		this.sheetView = sheetView;
	}

	@Override
	public void run() {
		if (!sheetView.meclWrapper.isOpen())
			return;

		if (sheetView.pageAnimator != null) {
			// The page is refreshed first, and the effect page is the cache's current bitmap read
			// after that call.
			sheetView.refreshPage();
			sheetView.pageAnimator.setEffectPage(sheetView.pageCache.getCurrentBitmap());
			sheetView.pageAnimator.turnPage(true);
		}
	}
}
