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
	 * 再生中に速度を変更.
	 * 
	 * @param rate
	 *            再生速度
	 */
	void setSpeed(int rate);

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
