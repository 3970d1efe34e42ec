// Stand-in for the maker's sound library: a SoundPlayer on android.media.MediaPlayer.
package jp.co.dalvozo.opensles;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.IOException;

public class FallbackSoundPlayer implements SoundPlayer {
	private final MediaPlayer player = new MediaPlayer();
	private float rate = 1.0f;

	public FallbackSoundPlayer() {
	}

	@Override
	public void setOnCompletionListener(final OnCompletionListener listener) {
		player.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				listener.onCompletion(FallbackSoundPlayer.this);
			}
		});
	}

	@Override
	public void setOnErrorListener(final OnErrorListener listener) {
		player.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return listener.onError(FallbackSoundPlayer.this, what, extra);
			}
		});
	}

	@Override
	public void setDataSource(String path) throws IOException {
		player.setDataSource(path);
	}

	@Override
	public void prepare() throws IOException {
		player.prepare();
	}

	@Override
	public void seekTo(int msec) {
		player.seekTo(msec);
	}

	@Override
	public void start() {
		player.start();
		if (rate != 1.0f)
			player.setPlaybackParams(new PlaybackParams().setSpeed(rate));
	}

	@Override
	public void pause() {
		player.pause();
	}

	@Override
	public void stop() {
		player.stop();
	}

	@Override
	public void reset() {
		player.reset();
	}

	@Override
	public void release() {
		player.release();
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return player.getDuration();
	}

	@Override
	public void setPlaybackRate(float rate) {
		this.rate = rate;
		if (player.isPlaying())
			player.setPlaybackParams(new PlaybackParams().setSpeed(rate));
	}

	@Override
	public float getMinPlaybackRate() {
		return 0.5f;
	}

	@Override
	public float getMaxPlaybackRate() {
		return 2.0f;
	}
}
