package jp.co.dalvozo.mcbook.ui;

import android.view.View;

import jp.co.dalvozo.mecl.AnchorInfo;

/**
 * アンカータッチリスナー.
 */
public interface AnchorTouchListener {

	/**
	 * アンカータッチ時のイベント.
	 * 
	 * @param v
	 *            対象View
	 * @param anchorInfo
	 *            アンカーの情報
	 * @param x
	 *            X座標値
	 * @param y
	 *            Y座標値
	 * @return 処理を消費する場合は<code>true</code>、処理を継続しない場合は<code>false</code>
	 */
	public boolean onAnchorTouch(View v, AnchorInfo anchorInfo, float x, float y);
}
