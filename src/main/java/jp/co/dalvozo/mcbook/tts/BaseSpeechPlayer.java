/*
 * Speaks a text range sentence by sentence on a worker thread. play() calls the subclass
 * prepare(), records the range and starts playbackTask. That task asks the SpeechCallbacks for
 * each sentence end and its text, widens the range over any loaded skip ranges, and hands the text
 * to the subclass playText(), whose result code picks the next step: advance, retry a shorter
 * range, or fall back to raw text. The worker and the Handler share the started, paused, stopped
 * and needsRestart flags and the current position fields; progressTask polls getCurrentPosition to
 * report progress, and the end-of-playback reset runs on the Handler's thread.
 */
package jp.co.dalvozo.mcbook.tts;

import android.media.AudioTrack;
import android.os.Handler;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseSpeechPlayer implements AudioBookPlayer {
    PlaybackListener listener = null;

    protected SpeechCallbacks callbacks = null;

    protected double speed = 1.0;
    protected double pitch = 1.0;
    protected double volume = 1.0;

    /**
     * Default pause passed to playText before each sentence that is not a retry; setPauseLength
     * keeps it within 0..5000.
     */
    protected int pauseLength = 650 + 150;
    protected int commaPause = 300;

    /**
     * Regions loaded by loadRanges that a sentence's bounds are snapped outward to, so a sentence
     * never starts or ends inside one; null when no range data was loaded.
     */
    TextRange[] skipRanges = null;

    protected AudioTrack track = null;

    boolean started = false;
    protected boolean paused = false;
    protected boolean stopped = false;
    protected boolean needsRestart = false;

    /**
     * Set by play(): endPos is the caller's end plus 2, and continuous makes the fetch loop stop
     * once the next sentence start passes endPos.
     */
    int startPos = -1;
    int endPos = -1;
    boolean continuous = false;

    /**
     * Start and text length of the sentence being spoken; getCurrentPosition interpolates within
     * this sentence.
     */
    protected int currentPos = -1;
    protected int currentLen = -1;

    /**
     * headStart is the track's playback head when the current sentence began; durationMs is set by
     * the subclass's playText and stays -1 until the sentence's length in time is known.
     */
    int headStart = -1;
    protected int durationMs = -1;

    /**
     * Shared by the subclass's AudioTrack and by the frame-to-millisecond conversion in
     * getCurrentPosition.
     */
    final int sampleRate = 16000;

    private Thread thread = null;

    /**
     * Bound to the Looper of the thread that constructs the player, so progress polling and the
     * end-of-playback reset run on that thread; a thread without a Looper cannot construct one.
     */
    Handler handler = new Handler();

    public BaseSpeechPlayer(String rangePath, SpeechCallbacks callbacks) {
        this.callbacks = callbacks;

        loadRanges(rangePath);
    }

    private final Runnable playbackTask = new Runnable() {
        @Override
        public final void run() {
            // Flushing first drops audio left from an earlier run before the track restarts.
            if (isTrackInitialized()) {
                track.flush();
                track.play();
            }

            // begin is the current sentence start and nextBegin the following one; retry is set
            // after playText returns 1, rawRange after it returns 2, and first tells getText that
            // the text starts a fresh run.
            int begin = startPos;
            int[] range = new int[2];
            int[] length = new int[1];
            int nextBegin = -1;
            boolean retry = false;
            boolean rawRange = false;
            boolean first = true;
            int posEnd = 0;

            String text = null;
            int textLen = 0;

            for (;;) {
                fetch:
                if ((!continuous || nextBegin <= endPos) && begin >= 0) {
                    if (retry) {
                        // shorten the previous range and try again
                        int step = (posEnd - begin) / 2 / 2 * 2;
                        if (step < 2)
                            step = 2;

                        posEnd -= step;
                        nextBegin = posEnd;
                    } else {
                        range[0] = -1;
                        range[1] = -1;

                        // findSentenceEnd fills range with the sentence bounds and returns the
                        // next sentence start; with no callbacks this is -1, which ends playback
                        // after the current text.
                        nextBegin = (callbacks != null ? callbacks.findSentenceEnd("。", begin, range) : -1);
                        posEnd = range[1];

                        if (continuous && (posEnd < 0 || posEnd > endPos))
                            posEnd = endPos;

                        // Leaving the fetch block here leaves text null, so the loop breaks before
                        // anything at or past stopPos is spoken.
                        if (stopPos >= 0 && posEnd >= stopPos)
                            break fetch;
                    }

                    // Normal mode asks getText for the snapped range and its length; raw mode uses
                    // begin..posEnd unchanged and takes the length from the string.
                    if (!rawRange) {
                        range[0] = begin;
                        range[1] = posEnd;

                        if (skipRanges != null) {
                            for (int i = 0; i < skipRanges.length; i++) {
                                // With a skip range of 10..20, a range of 15..30 becomes 10..30
                                // and one of 5..18 becomes 5..20.
                                if (range[0] >= skipRanges[i].start && range[0] <= skipRanges[i].end)
                                    range[0] = skipRanges[i].start;

                                if (range[1] > skipRanges[i].start && range[1] <= skipRanges[i].end)
                                    range[1] = skipRanges[i].end;
                            }
                        }

                        // A start moved back by snapping is treated as the start of a fresh run.
                        if (begin != range[0])
                            first = true;

                        // Keeps the next sentence at least 2 past the widened end so a skipped
                        // region is not read twice: an end of 20 with nextBegin 18 gives 22.
                        if (nextBegin >= 0 && nextBegin < range[1] + 2)
                            nextBegin = range[1] + 2;

                        if (callbacks != null) {
                            text = callbacks.getText(range[0], range[1], first, length);
                        } else {
                            text = null;
                        }
                        textLen = length[0];
                    } else {
                        if (callbacks != null) {
                            text = callbacks.getText(begin, posEnd, first, null);
                        } else {
                            text = null;
                        }
                        textLen = (text != null ? text.length() : 0);
                    }

                    // Empty text is stepped over without playing; if nextBegin is -1 the fetch
                    // condition fails on the next pass and playback ends.
                    if (TextUtils.isEmpty(text)) {
                        begin = nextBegin;
                        first = false;
                        text = null;
                        continue;
                    }

                    first = false;
                }

                if (text == null)
                    break;

                // Published before playText so progress polling maps positions inside this
                // sentence.
                currentPos = begin;
                currentLen = textLen;

                if (isTrackInitialized())
                    headStart = track.getPlaybackHeadPosition();

                // Until playText sets the real duration, getCurrentPosition falls back to the
                // sentence start.
                durationMs = -1;

                // A retried range is played with no leading pause.
                int rc = playText(text, (retry ? 0 : pauseLength));

                if (stopped)
                    break;

                text = null;
                textLen = 0;

                // Set by setRate: resume from the position reached, with a fresh fetch at the new
                // speed.
                if (needsRestart) {
                    needsRestart = false;
                    begin = getCurrentPosition();
                    retry = false;
                    rawRange = false;
                    first = true;
                    nextBegin = begin;
                    continue;
                }

                boolean continuePlay;
                // Result 0 moves on to nextBegin; 1 replays from the same begin with a shorter
                // range; 2 replays the same begin once in raw mode; any other value ends playback.
                switch (rc) {
                    case 0:
                        retry = false;
                        rawRange = false;
                        continuePlay = true;
                        break;

                    case 1:
                        nextBegin = begin;
                        retry = true;
                        first = true;
                        continuePlay = true;
                        break;

                    case 2:
                        if (!rawRange) {
                            nextBegin = begin;
                            rawRange = true;
                            first = true;
                        }
                        continuePlay = true;
                        break;

                    default:
                        continuePlay = false;
                        break;
                }

                if (!continuePlay)
                    break;

                begin = nextBegin;
            }

            if (isTrackInitialized()) {
                track.flush();
                track.stop();
            }

            // The reset and onPlaybackEnd are posted to the Handler's thread, so stopped is
            // cleared only after the worker has finished and stopped the track; until then play()
            // and stop() ignore calls.
            handler.post(new Runnable() {
                public final void run() {
                    headStart = -1;
                    durationMs = -1;

                    started = false;
                    paused = false;
                    stopped = false;

                    BaseSpeechPlayer.this.stopProgress(true);

                    if (listener != null)
                        listener.onPlaybackEnd();
                }
            });
        }
    };

    final class TextRange {
        public int start;
        public int end;
    }

    /**
     * Reads the callbacks' range data as 8-byte records of two little-endian 32-bit ints, start
     * then end; the loop needs all 8 bytes, so 20 bytes give two ranges and the last 4 bytes are
     * ignored.
     */
    private void loadRanges(String rangePath) {
        if (TextUtils.isEmpty(rangePath))
            return;

        List<TextRange> ranges = new ArrayList<TextRange>();
        byte[] data = null;

        if (callbacks != null)
            data = callbacks.loadRangeData(rangePath);

        if (data == null)
            return;

        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i + 8 - 1 < data.length; i += 8) {
            TextRange range = new TextRange();

            ((Buffer) buf).clear();
            range.start = ((ByteBuffer) ((Buffer) buf.put(data, i, 4)).flip()).getInt();

            ((Buffer) buf).clear();
            range.end = ((ByteBuffer) ((Buffer) buf.put(data, i + 4, 4)).flip()).getInt();

            ranges.add(range);
        }

        if (ranges.size() > 0)
            skipRanges = ranges.toArray(new TextRange[ranges.size()]);
    }

    @Override
    public final void play(int begin, int end, boolean continuePlay) {
        if (stopped)
            return;

        if (started) {
            if (paused) {
                paused = false;

                scheduleProgress();
            }
        } else {
            // A nonzero prepare result leaves the player not started and starts no thread.
            if (prepare() != 0)
                return;

            startPos = begin;
            endPos = end + 2;
            continuous = continuePlay;

            currentPos = begin;

            started = true;
            paused = false;

            scheduleProgress();

            thread = new Thread(playbackTask);
            thread.start();
        }
    }

    @Override
    public final void pause() {
        if (stopped)
            return;

        if (started) {
            if (isActive()) {
                if (!paused) {
                    paused = true;

                    stopPlayback();
                }
            } else {
                if (callbacks != null)
                    callbacks.reset();
            }
        }
    }

    @Override
    public final void stop() {
        if (stopped)
            return;

        if (started) {
            stopped = true;

            stopPlayback();
        }
    }

    /**
     * Reports the range from startPos to the current position and reposts itself every 200 ms
     * while progressEnabled stays true.
     */
    Runnable progressTask = new Runnable() {
        public final void run() {
            if (listener != null) {
                int pos = getCurrentPosition();
                if (pos >= 0)
                    listener.onRangeChanged(startPos, pos);
            }

            if (progressEnabled)
                handler.postDelayed(progressTask, 200);
        }
    };

    boolean progressEnabled = false;

    /**
     * Progress is polled only in non-continuous mode; removing pending runs first keeps a single
     * polling chain when play resumes.
     */
    private void scheduleProgress() {
        if (listener != null)
            listener.onPlaybackStart();

        if (!continuous) {
            progressEnabled = true;

            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        }
    }

    /**
     * Without bForce one pending run may still fire, but it will not repost itself.
     */
    void stopProgress(boolean bForce) {
        progressEnabled = false;

        if (bForce)
            handler.removeCallbacks(progressTask);
    }

    private void stopPlayback() {
        stopProgress(false);

        if (listener != null)
            listener.onPlaybackStop();
    }

    public final boolean isTrackReady() {
        return isTrackInitialized();
    }

    @Override
    public final boolean isPlayable(int begin, int end) {
        return true;
    }

    @Override
    public final boolean isActive() {
        // Non-continuous playback counts as active; pause and setRate act on the audio only in
        // this mode.
        return !continuous;
    }

    @Override
    public final boolean isStopped() {
        return stopped;
    }

    @Override
    public final boolean isPlaying() {
        return (started && !paused);
    }

    @Override
    public final boolean isPaused() {
        return paused;
    }

    @Override
    public final double getCurrentRate() {
        return speed;
    }

    @Override
    public final double getMinRate() {
        return 0.5;
    }

    @Override
    public final double getMaxRate() {
        return 4.0;
    }

    @Override
    public final void setRate(double value) {
        if (value != speed) {
            speed = value;
            needsRestart = true;

            if (isActive() && started && !paused) {
                paused = true;

                stopPlayback();
            }
        }
    }

    @Override
    public final void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVoice(int voiceId) {
    }

    @Override
    public VoiceInfo.SpeakerInfo[] getSpeakers() {
        return null;
    }

    @Override
    public void release() {
        if (track != null) {
            track.release();
            track = null;
        }
    }

    protected abstract int prepare();

    /**
     * Before the duration is known this returns the sentence start minus 2, or -1 if that falls
     * before startPos. Otherwise the head advance gives elapsed time plus 100 ms: 8000 frames give
     * 8000*1000/16000+100 = 600 ms; with durationMs 1200 and currentLen 30 that is offset 15,
     * which mapPosition turns into a text position.
     */
    protected final int getCurrentPosition() {
        if (durationMs < 0)
            return (currentPos - 2 >= startPos) ? currentPos - 2 : -1;

        long elapsedMs = 0;
        if (isTrackInitialized() && headStart != -1 && track.getPlaybackHeadPosition() != headStart) {
            elapsedMs = ((track.getPlaybackHeadPosition() - headStart) * 1000) / sampleRate + 100;
        }

        if (elapsedMs < 0)
            elapsedMs = 0;

        int pos = 0;
        if (durationMs > 0) {
            pos = elapsedMs < durationMs ? (int) (currentLen * elapsedMs / durationMs) : currentLen;
        }

        int resultPos = currentPos;

        if (pos > 0) {
            if (callbacks != null)
                resultPos = callbacks.mapPosition(currentPos, pos);
        }

        return resultPos;
    }

    public final void setPitch(double value) {
        pitch = value;
    }

    /**
     * Clamped so -10 becomes 0 and 9000 becomes 5000.
     */
    public final void setPauseLength(int length) {
        pauseLength = length;

        if (pauseLength < 0) {
            pauseLength = 0;
        } else if (pauseLength > 5000) {
            pauseLength = 5000;
        }
    }

    public final void setVolume(double value) {
        volume = value;
    }

    public final void setCommaPause(int length) {
        commaPause = length;
    }

    /**
     * When 0 or more, fetching stops before any sentence whose end reaches this position.
     */
    public int stopPos = -1;

    public int getVoiceId() {
        return 0;
    }

    protected static void closeQuietly(Closeable object) {
        if (object != null) {
            try {
                object.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1; neither stream is closed here.
     */
    protected static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf, 0, buf.length)) >= 0) {
            out.write(buf, 0, len);
        }
    }

    protected final boolean isTrackInitialized() {
        return (track != null && track.getState() != AudioTrack.STATE_UNINITIALIZED);
    }

    /**
     * Speaks one text after pause; the returned code is read by the worker loop as described
     * there.
     */
    protected abstract int playText(String text, int pause);

    /**
     * Supplies text and data to the players: the base uses loadRangeData, findSentenceEnd,
     * getText, mapPosition and reset, while the subclass uses loadText and transfer.
     */
    public interface SpeechCallbacks {
        byte[] loadText(String textPath);

        byte[] loadRangeData(String rangePath);

        int findSentenceEnd(String text, int start, int[] range);

        int transfer(InputStream in, OutputStream out);

        String getText(int start, int end, boolean first, int[] length);

        int mapPosition(int position, int length);

        void reset();
    }
}
