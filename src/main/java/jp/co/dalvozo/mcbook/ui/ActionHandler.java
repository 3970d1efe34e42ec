package jp.co.dalvozo.mcbook.ui;

import jp.co.dalvozo.mcbook.annotation.SheetView;

/**
 * レイアウトオペレーションのインターフェイス.
 *
 */
public interface ActionHandler {

	/**
	 * ハンドラ取得.
	 */
	int getType();

	/**
	 * ハンドラの処理対象のエリアに入ったことを通知.
	 */
	void onEnter();

	/**
	 * アクション処理.
	 *
	 * @param view　レイアウトの状態
	 * @param x
	 *            X座標値
	 * @param y
	 *            Y座標値
	 * @param width
	 *            表示領域の幅
	 * @param height
	 *            表示領域の高さ
	 * @return アクション (1: 次ページ, 2: 前ページ, 3: メニュー, 0: なし)
	 */
	int onAction(SheetView view, int x, int y, int width, int height);

	/**
	 * レイアウトの状態のリセット.
	 */
	void reset();

	/**
	 * ハンドラの処理対象外エリアに移動したことを通知.
	 */
	void onExit();
}
