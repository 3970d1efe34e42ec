// Stand-in for the maker's native OpenSL ES sound library: the player interface the viewer's
// audio controller uses. Both stand-in players play through android.media.MediaPlayer.
package jp.co.dalvozo.opensles;

import java.io.IOException;

public interface SoundPlayer {

	interface OnCompletionListener {
		void onCompletion(SoundPlayer player);
	}

	interface OnErrorListener {
		boolean onError(SoundPlayer player, int what, int extra);
	}

	void setOnCompletionListener(OnCompletionListener listener);

	void setOnErrorListener(OnErrorListener listener);

	void setDataSource(String path) throws IOException;

	void prepare() throws IOException;

	void seekTo(int msec);

	void start();

	void pause();

	void stop();

	void reset();

	void release();

	boolean isPlaying();

	int getCurrentPosition();

	int getDuration();

	void setPlaybackRate(float rate);

	float getMinPlaybackRate();

	float getMaxPlaybackRate();
}
