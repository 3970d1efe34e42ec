package jp.co.dalvozo.mcbook.tts;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import jp.co.dalvozo.mcbook.MeclWrapper;
import jp.co.dalvozo.mcbook.contenttable.SoundTable;

/**
 * Plays the book's recorded audio in step with its text through the sync table (Sound/sound.tbl):
 * a row names an audio file of the content's Sound folder and the text range it reads (file,
 * start textNo, end textNo). Rows play in order from the one holding the start position; the
 * listener hears each row's sheet and range.
 */
public final class SyncAudioBook implements AudioBookPlayer, MediaPlayer.OnCompletionListener {
	private final File soundDir;
	private final String[][] rows;
	private PlaybackListener listener = null;
	private MediaPlayer player = null;
	private int row = -1;
	private int endTextNo = -1;
	private boolean continuous = false;
	private boolean paused = false;
	private double rate = 1.0;

	public SyncAudioBook(Context context, MeclWrapper mecl, File contentDir, File workDir, String audioContentDir, SoundTable table, boolean unpacked) {
		soundDir = new File(new File(contentDir, audioContentDir), "Sound");
		rows = (table.rows != null) ? table.rows : new String[0][];
	}

	private int start(int i) { return Integer.parseInt(rows[i][1].trim()); }
	private int end(int i) { return Integer.parseInt(rows[i][2].trim()); }

	/** The first row that ends at or after textNo, or -1. */
	private int rowAt(int textNo) {
		for (int i = 0; i < rows.length; i++)
			if (rows[i].length > 2 && end(i) >= textNo)
				return i;
		return -1;
	}

	private void playRow(int i) {
		releasePlayer();
		row = i;
		try {
			player = new MediaPlayer();
			player.setDataSource(new File(soundDir, rows[i][0]).getPath());
			player.setOnCompletionListener(this);
			player.prepare();
			player.start();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			if (listener != null)
				listener.onPlaybackEnd();
			return;
		}
		paused = false;
		if (listener != null) {
			listener.onSheetSelected(start(i), start(i));
			listener.onRangeChanged(start(i), end(i));
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		int next = row + 1;
		if (continuous && next < rows.length && rows[next].length > 2 && (endTextNo < 0 || start(next) <= endTextNo)) {
			playRow(next);
			return;
		}
		releasePlayer();
		if (listener != null)
			listener.onPlaybackEnd();
	}

	@Override
	public void play(int begin, int end, boolean continuePlay) {
		if (paused && player != null && begin < 0) {
			player.start();
			paused = false;
			if (listener != null)
				listener.onPlaybackStart();
			return;
		}
		int i = rowAt(Math.max(begin, 0));
		if (i < 0)
			return;
		endTextNo = end;
		continuous = continuePlay;
		if (listener != null)
			listener.onPlaybackStart();
		playRow(i);
	}

	@Override
	public void pause() {
		if (player != null && !paused) {
			player.pause();
			paused = true;
			if (listener != null)
				listener.onPlaybackStop();
		}
	}

	@Override
	public void stop() {
		if (player != null) {
			releasePlayer();
			if (listener != null)
				listener.onPlaybackStop();
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		paused = false;
	}

	@Override public boolean isPlaying() { return player != null && !paused; }
	@Override public boolean isPaused() { return player != null && paused; }
	@Override public boolean isStopped() { return player == null; }
	@Override public boolean isActive() { return player != null && !paused; }
	@Override public boolean isPlayable(int begin, int end) { int i = rowAt(begin); return i >= 0 && start(i) <= Math.max(begin, end); }
	@Override public double getCurrentRate() { return rate; }
	@Override public double getMinRate() { return 0.5; }
	@Override public double getMaxRate() { return 2.0; }

	@Override
	public void setRate(double value) {
		rate = Math.max(getMinRate(), Math.min(getMaxRate(), value));
		if (player != null)
			player.setPlaybackParams(player.getPlaybackParams().setSpeed((float) rate));
	}

	@Override public void setListener(PlaybackListener listener) { this.listener = listener; }
	/** Recorded audio has one voice. */
	@Override public void setVoice(int voiceId) { }
	@Override public VoiceInfo.SpeakerInfo[] getSpeakers() { return null; }
	@Override public void release() { releasePlayer(); }
}
