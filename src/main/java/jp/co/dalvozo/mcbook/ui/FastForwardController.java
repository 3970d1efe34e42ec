package jp.co.dalvozo.mcbook.ui;

public interface FastForwardController {

	public interface FastForwardListener {
		/**
		 * ファストフォワード、ファストバック再生状態イベント.
		 * 
		 * @param state
		 *            再生状態
		 */
		void onFastForwardStatusChanged(int state);
	}

	/**
	 * ファストフォワード、ファストバック再生の開始又は再生スピードの変更を指示.
	 * 
	 * @param playStartOffset
	 *            再生開始位置
	 * @param playEndOffset
	 *            再生終了位置
	 */
	public void seek(int playStartOffset, int playEndOffset);

	/**
	 * ファストフォワード、ファストバック再生を開始.
	 * 
	 * @param y
	 *            ジェスチャー開始位置のY座標値（一時停止判定の基準）
	 */
	void setStartPosition(int y);

	/**
	 * ファストフォワード、ファストバック再生のスレッドを終了.
	 */
	public void stop();

	/**
	 * ファストフォワード、ファストバック再生状態を取得.
	 */
	public int getFastForwardStatus();

	/**
	 * The range is given as two CID and offset pairs, start first, then end.
	 */
	public void setRange(int startCid, int startOffset, int endCid, int endOffset);
}
