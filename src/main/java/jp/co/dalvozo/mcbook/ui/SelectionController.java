package jp.co.dalvozo.mcbook.ui;

import android.graphics.Canvas;
import android.graphics.Rect;

import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;

/**
 * テキスト選択インターフェイス.
 *
 */
public interface SelectionController {

	/**
	 * Supplies character lookup and drawing for a selection. Positions are the text ids that
	 * getCharAt returns for a touch point.
	 */
	public interface SelectionRenderer {

		/**
		 * 選択位置のテキストIDを取得します.
		 *
		 * @param touchX
		 *            X座標値
		 * @param touchY
		 *            Y座標値
		 */
		int getCharAt(int touchX, int touchY);

		/**
		 * 選択位置のSheetImgInfo取得.
		 *
		 * @param cid
		 *            CID
		 * @param textOffset
		 *            テキスト位置
		 */
		SheetImgInfo getSheetImage(int cid, int textOffset);

		/**
		 * 辞書引き用にテキストIDの配列を取得.
		 * @param start
		 *            開始位置
		 * @param end
		 *            終了位置
		 */
		int[] getCharIds(int start, int end);
		/**
		 * 選択範囲を描画
		 */
		void drawSelection(Canvas canvas, SheetInfo sheetInfo, SheetDrawUtils.SheetDrawParams sheetParams);

		/**
		 * Returns the rectangles for the range start to end. The int[] out receives extra results
		 * and must be allocated by the caller.
		 */
		Rect[] getSelectionRects(int start, int end, int[] out);

		/**
		 * Looks up alternative text for the character at currentHitCid.
		 */
		MeCL.FindAlttextResult findAltText(int currentHitCid);

		/**
		 * Returns the sheet currently held by the renderer.
		 */
		SheetInfo getCurrentSheetInfo();

	}

	/**
	 * 選択しているかどうかを返します.
	 *
	 * @return 選択されていればtrue
	 */
	public boolean isSelecting();

	/**
	 * 選択範囲があるかどうかを返します.
	 *
	 * @return 選択範囲があればtrue
	 */
	public boolean hasSelection();

	/**
	 * 選択中の範囲が画像の選択であれば true を返します.
	 */
	public boolean isMarkerSelected();

	/**
	 * 選択した範囲の始まりを返します.
	 *
	 * @return テキスト位置
	 */
	public int getSelectedStartPosition();

	/**
	 * 選択した範囲の終わりを返します.
	 *
	 * @return テキスト位置
	 */
	public int getSelectedEndPosition();

	/**
	 * ドラッグ中にセットされます.
	 */
	public void setDragging(boolean dragging);



	/**
	 * 選択開始フラグを立てます.
	 *
	 * @param pressing
	 *            選択開始フラグ
	 */
	public void setPressing(boolean pressing);


	/**
	 * 検索処理時に呼び出す.
	 *
	 * @param searching
	 *            検索中かどうか
	 */
	public void setSearching(boolean searching);

	/**
	 * 選択開始します.
	 *
	 * @param touchX
	 *            X座標値
	 * @param touchY
	 *            Y座標値
	 */
	public void onSelectionStart(int touchX, int touchY);

	/**
	 * 選択範囲をテキスト位置で確定します. 両端の順序は問いません.
	 *
	 * @param startTextNo
	 *            開始テキスト位置
	 * @param endTextNo
	 *            終了テキスト位置
	 */
	public void onSelectionEnd(int startTextNo, int endTextNo);

	/**
	 * 選択されたテキスト位置を返す.
	 *
	 * @param textNo
	 *            テキスト番号
	 * @param offset
	 *            テキスト位置
	 */
	public boolean isPositionSelected(int textNo, int offset);

	/**
	 * 選択範囲を指定.
	 *
	 * @param start
	 *            開始位置
	 * @param end
	 *            終了位置
	 */
	public void selectRange(int start, int end);

	/**
	 * 選択範囲を解除.
	 */
	public void clearSelection();


	/**
	 * ユーザーの選択開始をタッチするまでの距離閾値取得.
	 */
	public int getSelectionStartDistanceThreshould();

	/**
	 * 選択範囲の基本大きさを返す.
	 *
	 * @return 選択基本大きさ(px)
	 */
	public Rect getSelectionBaseRect();

	/**
	 * ドラッグ中の座標から選択範囲を計算
	 *
	 * @param dragX
	 *            X座標値
	 * @param dragY
	 *            Y座標値
	 * @param rate
	 *            倍率
	 */
	public void updateDrag(int dragX, int dragY, float rate);

	/**
	 * 選択範囲を設定します.
	 *
	 * @param start
	 *            開始位置
	 * @param end
	 *            終了位置
	 */
	public void setSelectionRange(int start, int end);

}
