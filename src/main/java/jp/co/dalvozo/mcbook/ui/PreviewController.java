package jp.co.dalvozo.mcbook.ui;

import android.graphics.Canvas;

/**
 * The default preview CID is offered both as an int and as a string. setPreview and setPreviewSize
 * change what is shown.
 */
public interface PreviewController {

	/**
	 * プレビュー用のCID取得.
	 * <p>
	 * プレビュー用のキャッシュとして整理番号を返却
	 * </p>
	 */
	int getDefaultPreviewCID();

	/**
	 * プレビュー用のCID文字列取得.
	 * <p>
	 * プレビュー用のキャッシュとして文字列を返却
	 * </p>
	 */
	String getDefaultPreviewCIDString();

	/**
	 * プレビューのCIDを設定.
	 * 
	 * @param cid
	 *            CID
	 */
	void setPreview(int cid);

	/**
	 * プレビューのサイズを設定.
	 * 
	 * @param defaultPageSize
	 *            サイズ
	 */
	void setPreviewSize(int defaultPageSize);

	/**
	 * プレビューを隠します.
	 */
	void hidePreview();

	/**
	 * プレビューレンダラ.
	 *
	 */
	public interface PreviewRenderer {
		/**
		 * プレビュー選択時に呼び出します.
		 */
		void onPreviewSelected(int previewCid);

		/**
		 * プレビューキャッシュの文字CIDを返す.
		 */
		int getPreviewCharCID();

		/**
		 * プレビュー表示.
		 * 
		 * @param screenCanvasLayer
		 *            描画先のCanvas
		 * @param previewPageCid
		 *            プレビューページのCID
		 * @param previewLeftPosition
		 *            左位置
		 * @param previewTopPosition
		 *            上位置
		 * @param viewWidth
		 *            幅
		 * @param viewHeight
		 *            高さ
		 * @param charsize
		 *            文字サイズ
		 */
		void drawPreview(Canvas screenCanvasLayer, int previewPageCid, int previewLeftPosition,
				int previewTopPosition, int viewWidth, int viewHeight,
				int charsize);
	}
}
