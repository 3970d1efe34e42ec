/*
 * Contract through which view touches, the back key, swipes and long presses reach a gesture
 * handler; each method returns a boolean result.
 */
package jp.co.dalvozo.mcbook.ui;

import android.view.View;

/**
 * ジェスチャー処理の分岐のインターフェイス.
 */
public interface GestureHandler {

	/**
	 * Viewのタッチイベント処理（上下ジェスチャー等).
	 * 
	 * @param v
	 *            View
	 * @param fromTouchLisner
	 *            タッチリスナーからの呼び出しかどうか
	 */
	boolean onViewTouch(View v, boolean fromTouchLisner);

	boolean onBackPressed();

	boolean onSwipe(int touchId, int dx, int dy);

	boolean onLongPress(int touchId, int x, int y);

	boolean isGestureEnabled();
}
