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
		SheetView createSheetView();

		/**
		 * シートを作成します.
		 * 
		 * @param width
		 *            シートの幅
		 * @param height
		 *            シートの高さ
		 * @param note
		 *            ノート
		 */
		MeclWrapper createSheet(int width, int height, NoteTable.NoteEntry note);

		/**
		 * SheetParamsを取得します.
		 */
		SheetParams getViewState();

		/**
		 * シートスキンを作成して返します.
		 * 
		 * @param mecl
		 *            シート
		 * @param note
		 *            ノート
		 */
		AnnotationOverlay createSheetRenderer(MeclWrapper mecl, NoteTable.NoteEntry note);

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
	 * @param start
	 *            開始テキスト位置
	 * @param end
	 *            終了テキスト位置
	 * @param note
	 *            ノート
	 */
	void openSheet(int start, int end, NoteTable.NoteEntry note);

	/**
	 * Takes no arguments, so the searching state is held by the implementation.
	 */
	boolean isSearching();

	/**
	 * SheetViewを取得します.
	 */
	SheetView getRenderer();


}
