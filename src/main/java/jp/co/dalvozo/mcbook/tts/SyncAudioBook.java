package jp.co.dalvozo.mcbook.tts;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.dalvozo.mcbook.MeclWrapper;
import jp.co.dalvozo.mcbook.contenttable.SoundTable;

/**
 * Plays the book's recorded audio in step with its text through the sync tables. Each row of
 * Sound/sound.tbl names a sync table of the content's Sound folder (table file, start and end
 * byte offset); the table holds one record per text fragment: text start and end offset (end
 * exclusive), audio file number (Sound/NNNNNN.dat), clip begin and clip end in ms (-1: to the end
 * of the audio), as five big-endian ints. Offsets are bytes of aText.dat (textNo = offset / 2).
 * The content's files are read through the engine (mecl), which joins a file with its "__"
 * companion; an audio file is written decrypted to the work folder and played from there, each
 * fragment from its clip begin to its clip end. For unpacked (local) content the decrypted copy
 * is kept for later plays; otherwise it is removed when the player lets it go. Fragments play in
 * order from the one holding the start position; the listener hears each fragment's range.
 */
public final class SyncAudioBook implements AudioBookPlayer, MediaPlayer.OnCompletionListener {
	private final MeclWrapper mecl;
	private final File soundDir;
	private final File workSoundDir;
	private final boolean unpacked;
	/** {start textNo, end textNo (inclusive), audio number, clip begin, clip end} per fragment. */
	private final ArrayList<int[]> rows = new ArrayList<int[]>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PlaybackListener listener = null;
	private MediaPlayer player = null;
	private File playing = null;
	private int row = -1;
	private int endTextNo = -1;
	private boolean continuous = false;
	private boolean paused = false;
	private double rate = 1.0;

	/** Ends the fragment when the player reaches its clip end. */
	private final Runnable clipWatch = new Runnable() {
		public final void run() {
			int clipEnd = rows.get(row)[4];
			if (player == null || paused || clipEnd < 0)
				return;
			if (player.getCurrentPosition() >= clipEnd)
				next();
			else
				handler.postDelayed(this, 20);
		}
	};

	public SyncAudioBook(Context context, MeclWrapper mecl, File contentDir, File workDir, String audioContentDir, SoundTable table, boolean unpacked) {
		this.mecl = mecl;
		this.unpacked = unpacked;
		soundDir = new File(new File(contentDir, audioContentDir), "Sound");
		workSoundDir = new File(new File(workDir, audioContentDir), "Sound");
		if (table.rows == null)
			return;
		for (String[] tableRow : table.rows) {
			byte[] data = mecl.mecl != null ? mecl.mecl.getDecryptedBytesFromFile(new File(soundDir, tableRow[0]).getPath()) : null;
			if (data == null)
				continue;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			try {
				for (int i = 0; i + 20 <= data.length; i += 20)
					rows.add(new int[] {in.readInt() / 2, in.readInt() / 2 - 1, in.readInt(), in.readInt(), in.readInt()});
			} catch (IOException e) {
				// a short table keeps the records read
			}
		}
	}

	/** The first fragment that ends at or after textNo, or -1. */
	private int rowAt(int textNo) {
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i)[1] >= textNo)
				return i;
		return -1;
	}

	private void playRow(int i) {
		handler.removeCallbacks(clipWatch);
		row = i;
		int[] fragment = rows.get(i);
		String name = String.format(Locale.ENGLISH, "%06d.dat", fragment[2]);
		File file = new File(workSoundDir, name);
		try {
			if (player == null || !file.equals(playing)) {
				releasePlayer();
				file.getParentFile().mkdirs();
				if (!file.exists() && mecl.writeDecryptedFile(new File(soundDir, name).getPath(), file.getPath()) != 0) {
					file.delete();
					throw new IOException(name);
				}
				playing = file;
				player = new MediaPlayer();
				player.setDataSource(file.getPath());
				player.setOnCompletionListener(this);
				player.prepare();
			}
			player.seekTo(fragment[3]);
			player.start();
			if (rate != 1.0)
				player.setPlaybackParams(new PlaybackParams().setSpeed((float) rate));
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			if (listener != null)
				listener.onPlaybackEnd();
			return;
		}
		paused = false;
		if (listener != null)
			listener.onRangeChanged(fragment[0], fragment[1]);
		handler.post(clipWatch);
	}

	/** The next fragment when the play goes on to it, otherwise the end. */
	private void next() {
		int next = row + 1;
		if (next < rows.size() && (!continuous || rows.get(next)[0] <= endTextNo)) {
			playRow(next);
			return;
		}
		releasePlayer();
		if (listener != null)
			listener.onPlaybackEnd();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == player)
			next();
	}

	/**
	 * Resumes a paused play where it stopped, whatever range is given. Otherwise plays from the
	 * fragment at begin: up to end when continuePlay is set, else on to the last fragment.
	 */
	@Override
	public void play(int begin, int end, boolean continuePlay) {
		if (paused && player != null) {
			player.start();
			player.setPlaybackParams(new PlaybackParams().setSpeed((float) rate));
			paused = false;
			if (listener != null)
				listener.onPlaybackStart();
			handler.post(clipWatch);
			return;
		}
		int i = rowAt(Math.max(begin, 0));
		if (i < 0)
			return;
		endTextNo = end;
		continuous = continuePlay;
		if (listener != null) {
			listener.onPlaybackStart();
			listener.onSheetSelected(rows.get(i)[0], rows.get(i)[0]);
		}
		playRow(i);
	}

	@Override
	public void pause() {
		if (player != null && !paused) {
			handler.removeCallbacks(clipWatch);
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
		handler.removeCallbacks(clipWatch);
		if (player != null) {
			player.release();
			player = null;
		}
		if (playing != null && !unpacked)
			playing.delete();
		playing = null;
		paused = false;
	}

	@Override public boolean isPlaying() { return player != null && !paused; }
	@Override public boolean isPaused() { return player != null && paused; }
	@Override public boolean isStopped() { return player == null; }
	@Override public boolean isActive() { return player != null && !paused; }
	@Override public boolean isPlayable(int begin, int end) { int i = rowAt(begin); return i >= 0 && rows.get(i)[0] <= Math.max(begin, end); }
	@Override public double getCurrentRate() { return rate; }
	@Override public double getMinRate() { return 0.5; }
	@Override public double getMaxRate() { return 2.0; }

	@Override
	public void setRate(double value) {
		rate = Math.max(getMinRate(), Math.min(getMaxRate(), value));
		if (player != null && !paused)
			player.setPlaybackParams(player.getPlaybackParams().setSpeed((float) rate));
	}

	@Override public void setListener(PlaybackListener listener) { this.listener = listener; }
	/** Recorded audio has one voice. */
	@Override public void setVoice(int voiceId) { }
	@Override public VoiceInfo.SpeakerInfo[] getSpeakers() { return null; }
	@Override public void release() { releasePlayer(); }
}
