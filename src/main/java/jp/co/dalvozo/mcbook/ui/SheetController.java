/*
 * Contract for per-view sheet handling: most methods take a SheetViewCallback naming the view to
 * draw, highlight, select or hit-test, and selection state comes from a SelectionController passed
 * on each call.
 */
package jp.co.dalvozo.mcbook.ui;

import android.graphics.Rect;

import jp.co.dalvozo.mcbook.annotation.SheetPage;
import jp.co.dalvozo.mecl.SheetInfo;

public interface SheetController {

	void clear();

	boolean isVisible(SheetViewCallback view);

	// 描画系
	void setSheetInfo(SheetViewCallback view, SheetInfo info);

	void layoutImages(SheetPage[] pages, int textsize, Rect r);

	void drawHighlight(SheetViewCallback view, int viewX, int viewY, int width);

	boolean isHighlighted(SheetViewCallback view);

	void updateSelection(SheetViewCallback view, SelectionController selectionController);

	boolean isSelectionAt(SheetViewCallback view, SelectionController selectionController);

	void applySelection(SheetViewCallback view, SelectionController selectionController);

	/**
	 * Besides the boolean, results are written into the caller's out array.
	 */
	boolean hitTest(SheetViewCallback pageBase, int x, int y, int hitArea, int[] out);

	void drawSheet(SheetViewCallback view, int x, int y, int width);

	void release();

	void removeSheet(SheetViewCallback pageBase);

}
