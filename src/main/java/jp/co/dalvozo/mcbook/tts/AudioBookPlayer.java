/*
 * Contract for a read-aloud player. Callers start a range with play and control it with pause and
 * stop, and with setRate within the bounds given by getMinRate and getMaxRate. They receive
 * progress through the PlaybackListener passed to setListener. Voices are chosen by id with
 * setVoice, and getSpeakers lists SpeakerInfo entries.
 */
package jp.co.dalvozo.mcbook.tts;

/**
 * オーディオブック（読み上げ）プレイヤーのインターフェース.
 */
public interface AudioBookPlayer {

	/**
	 * 音声（話者）の情報.
	 */
	public static class VoiceInfo {
		public String name;
		public SpeakerInfo[] speakers;

		/**
		 * 話者の情報.
		 */
		public static class SpeakerInfo {
			/**
			 * The fields are final and set only by the constructor, so a SpeakerInfo cannot change
			 * once made.
			 */
			public final int id;
			public final String name;
			public final String gender;

			public SpeakerInfo(int id, String name, String gender) {
				this.id = id;
				this.name = name;
				this.gender = gender;
			}
		}
	}

	/**
	 * 再生状態のリスナー.
	 */
	public interface PlaybackListener {
		/**
		 * シート（同期音声の位置）が選ばれた時に呼び出されます.
		 */
		void onSheetSelected(int position, int textNo);

		/**
		 * 読み上げ中の範囲が変わった時に呼び出されます.
		 */
		void onRangeChanged(int start, int end);

		/**
		 * 再生開始（再開）時に呼び出されます.
		 */
		void onPlaybackStart();

		/**
		 * 再生停止（一時停止）時に呼び出されます.
		 */
		void onPlaybackStop();

		/**
		 * 再生終了時に呼び出されます.
		 */
		void onPlaybackEnd();
	}

	/**
	 * 指定範囲を再生します.
	 */
	void play(int begin, int end, boolean continuePlay);

	void pause();

	void stop();

	boolean isPlaying();

	boolean isPaused();

	boolean isStopped();

	/**
	 * 一時停止できる再生中かどうかを返します.
	 */
	boolean isActive();

	/**
	 * 指定範囲が再生できるかどうかを返します.
	 */
	boolean isPlayable(int begin, int end);

	double getCurrentRate();

	double getMinRate();

	double getMaxRate();

	void setRate(double rate);

	void setListener(PlaybackListener listener);

	void setVoice(int voiceId);

	VoiceInfo.SpeakerInfo[] getSpeakers();

	void release();
}
