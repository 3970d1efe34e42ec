package jp.co.dalvozo.mcbook.ui;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetInfo;

/**
 * ページ描画プロバイダー
 * <p>
 * ページ描画時のオーバーレイ処理及び、独自の描画処理を包含したオーバーレイと、メインの描画処理の差し換えを支援するインターフェースです。
 * </p>
 * 
 *
 */
public interface PageDrawer {
	/**
	 * オーバーレイ処理.
	 * 
	 * @param canvas
	 *            書き込むレイヤー
	 * @param sheetInfo
	 *            シートの情報
	 * @param sheetParams
	 *            シートのパラメータ
	 * @param sheetDrawParams
	 *            シートの描画パラメータ
	 */
	void drawOverlay(Canvas canvas, SheetInfo sheetInfo, SheetParams sheetParams,
			SheetDrawUtils.SheetDrawParams sheetDrawParams);

	/**
	 * メイン処理.
	 * 
	 * @param canvas
	 *            書き込みレイヤー
	 * @param sheetInfo
	 *            シートの情報
	 * @param sheetParams
	 *            シートのパラメータ
	 * @param sheetDrawParams
	 *            シートの描画パラメータ
	 */
	void drawPage(Canvas canvas, SheetInfo sheetInfo, SheetParams sheetParams,
			SheetDrawUtils.SheetDrawParams sheetDrawParams);

	/**
	 * ページ描画処理可能かどうか
	 * 
	 * @param sheetInfo
	 *            シートの情報
	 * @param layer
	 *            レイヤー
	 * @return true: 可能
	 */
	boolean canHandle(SheetInfo sheetInfo, int layer);

	/**
	 * Receives the raw MotionEvent together with touch coordinates already converted to ints, and
	 * returns a boolean to the caller.
	 */
	boolean onTouchEvent(View v, MotionEvent me, int touchX, int touchY);
}
