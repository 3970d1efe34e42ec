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
	 * @param actionId
	 *            アクションID
	 * @param x
	 *            X座標値
	 * @param y
	 *            Y座標値
	 * @param state
	 *            状態
	 * @return 通知
	 */
	int onAction(SheetView view, int actionId, int x, int y, int state);

	/**
	 * レイアウトの状態のリセット.
	 */
	void reset();

	/**
	 * ハンドラの処理対象外エリアに移動したことを通知.
	 */
	void onExit();
}
