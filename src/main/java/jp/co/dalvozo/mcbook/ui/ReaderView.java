package jp.co.dalvozo.mcbook.ui;

import android.view.ContextThemeWrapper;
import android.view.View;

import jp.co.dalvozo.mcbook.MeclWrapper;
import jp.co.dalvozo.mcbook.annotation.AnnotationOverlay;
import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.contenttable.NoteTable;

/**
 * Reader view contract. Its ReaderViewHost supplies sheets, sheet renderers, the themed context
 * and the host view, and receives the view through attachTo.
 */
public interface ReaderView {
	
	/**
	 * ReaderViewのホスト.
	 */
	public interface ReaderViewHost {
		/**
		 * attachView時に必要な処理を行う.
		 * 
		 * @param v
		 *            対象のReaderView
		 */
		void attachTo(ReaderView v);

		/**
		 * リソースを解放します.
		 */
		void release();

		/**
		 * 対応SheetViewを取得します.
		 */
		SheetView getLayoutInfo();

		/**
		 * シートを作成します.
		 * 
		 * @param txtno
		 *            テキスト番号
		 * @param sheetNo
		 *            シート番号
		 * @param note
		 *            ノート
		 */
		MeclWrapper createSheet(int txtno, int sheetNo, NoteTable.NoteEntry note);

		/**
		 * SheetParamsを取得します.
		 */
		SheetParams getViewState();

		/**
		 * シートスキンを作成して返します.
		 * 
		 * @param noteEntry
		 *            シート
		 * @param context
		 *            ノート
		 */
		AnnotationOverlay createSheetRenderer(MeclWrapper noteEntry, NoteTable.NoteEntry context);

		/**
		 * ThemeContextを取得.
		 */
		ContextThemeWrapper getThemedContext();

		/**
		 * HostViewを取得します.
		 */
		View getHostView();
	}

	/**
	 * 描画更新.
	 */
	void invalidateView();
	/**
	 * 表示 
	 */
	void show();

	/**
	 * 非表示
	 */
	void hide();
	/**
	 * 初期化
	 */
	void updateLayout();

	/**
	 * リソースの解放
	 */
	void recycle();

	/**
	 * 再描画
	 */
	void refresh();

	/**
	 * シートを隠すか
	 * @param fullscreen
	 *            フルスクリーン表示するかどうか
	 */
	void setFullscreen(boolean fullscreen);
	/**
	 * シートを開く.
	 * 
	 * @param txtno
	 *            テキスト番号
	 * @param sheetNo
	 *            シート番号
	 * @param note
	 *            ノート
	 */
	void openSheet(int txtno, int sheetNo, NoteTable.NoteEntry note);

	/**
	 * Takes no arguments, so the searching state is held by the implementation.
	 */
	boolean isSearching();

	/**
	 * SheetViewを取得します.
	 */
	SheetView getRenderer();


}
