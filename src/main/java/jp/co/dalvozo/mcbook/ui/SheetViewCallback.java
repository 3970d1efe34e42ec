package jp.co.dalvozo.mcbook.ui;

import android.graphics.Bitmap;
import android.view.View;

import jp.co.dalvozo.mecl.SheetInfo;

/**
 * シート表示Viewの共通インターフェース.
 * <p>
 * 選択、早送り、ページめくり効果、メインのイベント処理から表示中のシートの状態を参照します。
 * </p>
 */
public interface SheetViewCallback {

	/**
	 * 綴じ方向を返します.
	 */
	int getDirection();

	/**
	 * 対象Viewを返します.
	 */
	View getView();

	/**
	 * ネガ（白黒反転）表示かどうかを返します.
	 */
	boolean isInvertColors();

	/**
	 * ポップアップ（サブウィンドウ）表示かどうかを返します.
	 */
	boolean isPopup();

	/**
	 * 背景のBitmapを返します.
	 */
	Bitmap getBackgroundBitmap();

	/**
	 * 表示中のシート情報を返します.
	 */
	SheetInfo getCurrentSheetInfo();

	/**
	 * 表示中のテキスト位置に加えるオフセットを返します.
	 */
	int getTextPositionOffset();

	/**
	 * ページめくりのアニメーション中であれば true を返します.
	 */
	boolean isAnimating();

	/**
	 * 表示中のページが画像だけのページであれば true を返します.
	 */
	boolean isImageContent();
}
