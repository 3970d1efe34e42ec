package jp.co.dalvozo.mcbook.ui;

import android.graphics.Bitmap;

/**
 * ページアニメーション制御のためのインターフェース.
 */
public interface PageAnimator {

	/**
	 * アニメーションリスナー.
	 */
	interface PageAnimationListener {
		/**
		 * ページ遷移時のイベント.
		 * <p>
		 * アニメーション効果の適用により、見開き単位で処理されるアニメーションにおいて、 リーフベースで設定されているテキスト位置（文字列位置）を遷移させる場合には、
		 * ページの増加（見開き位置の遷移）に基づき、 テキスト位置の更新を行います。
		 * </p>
		 * <p>
		 * あらかじめ設定されたページ遷移量分だけテキスト位置を遷移させるため、その量をこのメソッドで通知します。
		 * </p>
		 * 
		 * @param increase
		 *            ページの増加量。ページ戻りの場合は負数
		 */
		void onPageChanged(int increase);

		/**
		 * アニメーション完了時のイベント.
		 */
		void onAnimationEnd();

		/**
		 * ページアニメーション方向変化イベント.
		 * 
		 * @param backward
		 *            バックの際はtrue, フォワードの際はfalse
		 */
		void onDirectionChanged(boolean backward);
	}

	/**
	 * ページアニメーションの開始を指示.
	 * 
	 * @param x
	 *            X座標値
	 * @param y
	 *            Y座標値
	 */
	public boolean startAnimation(float x, float y);

	/**
	 * ページドラッグによるアニメーションを開始できるかチェック.
	 */
	public boolean canTurn();

	/**
	 * ページドラッグを終了し、めくりを完了させます.
	 */
	public boolean releaseDrag();

	/**
	 * ページドラッグを取り消します.
	 */
	public boolean cancelDrag();

	/**
	 * ページドラッグ数取得.
	 * 
	 * @param x
	 *            X座標値
	 * @param y
	 *            Y座標値
	 */
	public boolean dragPage(float x, float y);

	/**
	 * アニメーション中判定.
	 */
	public boolean isAnimating();

	/**
	 * しおり動作フラグ設定.
	 * 
	 * @param isSheet
	 *            しおり動作フラグ
	 */
	public void setSheetFlag(boolean isSheet);

	/**
	 * 裏面ページとして使用するBitmap を設定.
	 * 
	 * @param bitmap
	 *            裏面ページのBitmap
	 */
	public void setEffectPage(Bitmap bitmap);

	/**
	 * ページ進行方向を変更
	 * 
	 * @param turn
	 *            true であれば、前ページへ
	 */
	public boolean turnPage(boolean turn);

	/**
	 * 次ページへめくるアニメーションを実行します.
	 */
	public boolean turnToNext();

	/**
	 * 前ページへめくるアニメーションを実行します.
	 */
	public boolean turnToPrevious();

	/**
	 * ページ遷移等の際に呼び出されるリスナーを設定します.
	 * 
	 * @param listener
	 *            ページアニメーションリスナー
	 */
	public void setPageAnimationListener(PageAnimationListener listener);
}
