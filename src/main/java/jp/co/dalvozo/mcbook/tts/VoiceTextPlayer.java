/*
 * Implements the speech player on two native voice engines, HIKARI and RYO, chosen through
 * VoiceEngine by engineType (1 selects RYO, any other value HIKARI). The constructor probes which
 * engine libraries link, keeps those speakers, loads shared engine data through the callbacks and
 * builds a 16 kHz mono 16-bit streaming AudioTrack. prepare() runs when play starts: if the chosen
 * voice differs from the loaded one it unloads, copies that voice's database from raw resources
 * into dataDir when absent, and loads the engine and optional user dictionary. playText decodes
 * the text from Shift_JIS, synthesizes once to estimate the duration, then synthesizes again and
 * streams the PCM to the track.
 */
package jp.co.dalvozo.mcbook.tts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.ResourceIds;

import kr.co.voiceware.HIKARI;
import kr.co.voiceware.RYO;

public final class VoiceTextPlayer extends BaseSpeechPlayer {
    private final Context context;
    private final String dataDir;
    private final String userDictPath;
    private final VoiceInfo voiceInfo;
    /**
     * Its engineType decides which native library every engine call goes to, so changing it
     * redirects all later calls.
     */
    private final VoiceEngine engine = new VoiceEngine();

    private byte[] engineData = null;
    private int voiceIndex = 0;
    /**
     * Starts at -1 so the first prepare always loads an engine.
     */
    private int loadedVoice = -1;

    private final static int hikariResId = ResourceIds.RawId.mor_vt1;
    private final static int ryoResId = ResourceIds.RawId.mor_vt2;

    public VoiceTextPlayer(Context context, String dataDir, String dictPath, String rangePath, SpeechCallbacks callbacks) {
        super(rangePath, callbacks);

        this.context = context;
        this.dataDir = dataDir;
        this.userDictPath = dictPath;

        voiceInfo = new VoiceInfo();
        voiceInfo.name = "voicetext";
        voiceInfo.speakers = new VoiceInfo.SpeakerInfo[2];
        voiceInfo.speakers[0] = new VoiceInfo.SpeakerInfo(0, "明るい声の女性", "女性");
        voiceInfo.speakers[1] = new VoiceInfo.SpeakerInfo(1, "落ち着いた声の男性", "男性");

        List<VoiceInfo.SpeakerInfo> arrayList = new ArrayList<>();

        // Taken before filtering, so it is the id at index 0 of the full list.
        int savedVoiceId = getVoiceId();

        // keep only the voices whose native library is present
        if (voiceInfo != null && voiceInfo.speakers != null) {
            for (VoiceInfo.SpeakerInfo speaker : voiceInfo.speakers) {
                // Calling unload acts as a probe: an UnsatisfiedLinkError means that speaker's
                // native library is not present and the speaker is dropped.
                engine.engineType = speaker.id;
                try {
                    engine.unloadEngine();
                    arrayList.add(speaker);
                } catch (UnsatisfiedLinkError e) {
                }
            }
        }

        voiceInfo.speakers = arrayList.toArray(new VoiceInfo.SpeakerInfo[arrayList.size()]);

        if (voiceInfo.speakers.length > 0)
            engine.engineType = voiceInfo.speakers[0].id;

        setVoice(savedVoiceId);

        // With no speakers, no engine data is loaded and no track is built, so isTrackInitialized
        // stays false.
        if (voiceInfo.speakers == null || voiceInfo.speakers.length == 0)
            return;

        engineData = loadEngineData();
        if (engineData == null)
            return;

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Keeps the buffer at least 16000 bytes, half a second of 16-bit mono audio.
        if (minBufferSize < sampleRate)
            minBufferSize = sampleRate;

        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

    }

    /**
     * Picks the raw resource and file for the current voice id and copies it only if the file is
     * absent; an unknown id copies nothing and returns 0. A failed copy deletes the partial file
     * and returns -3, which prepare passes on so play does not start.
     */
    private int installVoiceData(String dataDir) {
        File dir = new File(dataDir);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        int resId = 0;
        int savedVoiceId = getVoiceId();
        File dataFile = null;

        switch (savedVoiceId) {
            case 0:
                resId = hikariResId;
                dataFile = new File(dir, "tts_single_db_hikari.vtdb");
                break;

            case 1:
                resId = ryoResId;
                dataFile = new File(dir, "tts_single_db_ryo.vtdb");
                break;

            default:
                break;
        }

        if (dataFile != null && !dataFile.exists()) {
            InputStream in = null;
            OutputStream out = null;

            try {
                in = context.getResources().openRawResource(resId);

                out = new FileOutputStream(dataFile);

                copyStream(in, out);
            } catch (IOException e) {
                // Closed before delete so the partial file can be removed; closing again in
                // finally does no harm.
                closeQuietly(out);
                dataFile.delete();
                return -3;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }
        }

        return 0;
    }

    /**
     * An exception from LOADTTS leaves rc at -1 and the load fails; a failing user dictionary is
     * ignored and the load still succeeds.
     */
    private boolean loadEngine(String dataDir) {
        int rc = -1;
        try {
            rc = (engine.engineType != 1) ? HIKARI.LOADTTS(dataDir, engineData)
                    : RYO.LOADTTS(dataDir, engineData);
        } catch (Exception ignoredException) {
        }

        if (rc != 0)
            return false;

        if (userDictPath != null) {
            try {
                File dictFile = new File(userDictPath);
                String path = dictFile.getAbsolutePath();

                if (engine.engineType != 1) {
                    HIKARI.LOADUserDict(1, path);
                } else {
                    RYO.LOADUserDict(1, path);
                }
            } catch (Exception ignoredException) {
            }
        }

        return true;
    }

    /**
     * Codes 0, 1, -5 and -4 map to 0, so the base moves on to the next sentence; anything else
     * maps to -1 and ends playback. playText therefore returns only 0 or -1, never the base's
     * retry codes.
     */
    private static int mapResult(int result) {
        switch (result) {
            case 0:
            case 1:
            case -5:
            case -4:
                return 0;

            default:
                return -1;
        }
    }

    /**
     * Appends a single 0 byte after the copied data; an empty stream yields null, and the
     * constructor then builds no track.
     */
    private byte[] loadEngineData() {
        if (callbacks == null)
            return null;

        byte[] buffer = null;

        InputStream in = null;
        ByteArrayOutputStream out = null;

        try {
            // the resource field may be missing at runtime
            int resId = ResourceIds.RawId.mor_vt;

            in = context.getResources().openRawResource(resId);

            out = new ByteArrayOutputStream();

            callbacks.transfer(in, out);

            if (out.size() != 0) {
                out.write(0);
                buffer = out.toByteArray();
            }
        } catch (NoSuchFieldError e) {
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }

        return buffer;
    }

    @Override
    protected final int playText(String text, int pause) {
        synchronized (this) {
            byte[] b = null;

            if (callbacks != null) {
                b = callbacks.loadText(text);
            }

            if (b == null)
                return 0;

            String lastResult = null;

            try {
                int len = b.length;

                if (b[b.length - 1] == 0) {
                    len -= 1;
                }

                lastResult = new String(b, 0, len, "Shift_JIS");
            } catch (UnsupportedEncodingException e) {
                return 0;
            }

            synchronized (this) {
                needsRestart = false;

                // Rates become percentages: a speed of 1.5 gives 150 and a volume of 1.0 gives
                // 100.
                int pitchValue = Math.round((float) pitch * 100.0F);
                int speedValue = Math.round((float) speed * 100.0F);
                int volumeValue = Math.round((float) volume * 100.0F);
                if (engine.engineType != 1) {
                    HIKARI.SetPitchSpeedVolumePause(pitchValue, speedValue, volumeValue, pause);
                } else {
                    RYO.SetPitchSpeedVolumePause(pitchValue, speedValue, volumeValue, pause);
                }

                if (engine.engineType != 1) {
                    HIKARI.SetCommaPause(commaPause);
                } else {
                    RYO.SetCommaPause(commaPause);
                }

                int MODE = HIKARI.O;
                byte[] buffer = null;
                int textResult = 0;
                int textMode = 0;
                int estimatedTime = 0;

                // synthesize once to estimate the duration in milliseconds (16-bit mono samples)
                while (textResult != 1) {
                    buffer = engine.textToBuffer(MODE, lastResult, textMode);

                    textResult = engine.getTextToBufferResult();

                    if (buffer == null)
                        return mapResult(textResult);

                    // Converts bytes to milliseconds at 2 bytes per sample: a 32000-byte chunk
                    // adds 32000*1000/32000 = 1000 ms. The first call uses mode 0, later calls
                    // mode 1, until the result is 1.
                    estimatedTime += buffer.length * 1000 / (sampleRate * 2);

                    textMode = 1;
                }

                try {
                    // The requested pause is spent here on the worker, after the estimate and
                    // before any audio is written.
                    Thread.sleep(pause);
                } catch (InterruptedException e) {
                }

                // Publishing the estimate lets getCurrentPosition start interpolating against the
                // headStart the base recorded.
                durationMs = estimatedTime;

                if (durationMs <= 0)
                    return 0;

                int offset = 0;
                int size = 0;
                int playResult = 0;
                int playMode = 0;

                // Writes at most 4000 bytes at a time so the stop, restart and pause flags are
                // checked between writes; once the chunk that returned 1 is fully written, the
                // sentence is done.
                while (!stopped && !needsRestart) {
                    // While paused nothing is written and the flags are checked again every 100
                    // ms.
                    if (paused) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        continue;
                    }

                    if (offset >= size) {
                        if (playResult == 1) {
                            return 0;
                        }

                        buffer = engine.textToBuffer(MODE, lastResult, playMode);
                        playResult = engine.getTextToBufferResult();

                        if (buffer == null)
                            return mapResult(playResult);

                        size = buffer.length;
                        offset = 0;
                    }

                    int count = size - offset;
                    if (count >= 4000)
                        count = 4000;

                    if (isTrackInitialized()) {
                        track.write(buffer, offset, count);
                    }

                    offset += count;
                    playMode = 1;
                }

                // Reached only when stopped or needsRestart ends the loop; the base then breaks on
                // stopped or refetches on needsRestart.
                engine.textToBuffer(MODE, null, 2);
                return 0;
            }
        }
    }

    @Override
    public final void setVoice(int voiceId) {
        if (voiceInfo == null || voiceInfo.speakers == null)
            return;

        for (int i = 0; i < voiceInfo.speakers.length; i++) {
            if (voiceInfo.speakers[i].id == voiceId) {
                voiceIndex = i;
                break;
            }
        }
    }

    @Override
    public final void release() {
        super.release();

        try {
            engine.unloadEngine();
            engine.unloadUserDict();
        } catch (Error e) {
        }
    }

    @Override
    public final VoiceInfo.SpeakerInfo[] getSpeakers() {
        return (voiceInfo != null ? voiceInfo.speakers : null);
    }

    @Override
    protected final int prepare() {
        if (loadedVoice == voiceIndex)
            return 0;

        // Unloading comes before engineType changes, so the engine that was loaded is the one
        // unloaded.
        engine.unloadEngine();
        engine.unloadUserDict();

        loadedVoice = voiceIndex;
        engine.engineType = getVoiceId();

        final int rc;

        rc = installVoiceData(this.dataDir);

        if (rc != 0)
            return rc;

        if (!loadEngine(this.dataDir))
            return -5;

        return 0;
    }

    @Override
    public final int getVoiceId() {
        if (voiceInfo == null || voiceInfo.speakers == null)
            return -1;

        if (voiceIndex < 0 || voiceIndex >= voiceInfo.speakers.length)
            return -1;

        VoiceInfo.SpeakerInfo speaker = voiceInfo.speakers[voiceIndex];
        return speaker.id;
    }

    /**
     * Every method sends its call to RYO when engineType is 1 and to HIKARI otherwise.
     */
    static final class VoiceEngine {
        int engineType = 0;

        public final void unloadEngine() {
            if (engineType != 1) {
                HIKARI.UNLOADTTS();
            } else {
                RYO.UNLOADTTS();
            }
        }

        public final byte[] textToBuffer(int reader, String text, int mode) {
            if (engineType != 1) {
                return HIKARI.TextToBuffer(reader, text, mode, -1, -1, -1, -1, 1, -1);
            } else {
                return RYO.TextToBuffer(reader, text, mode, -1, -1, -1, -1, 1, -1);
            }
        }

        public final int unloadUserDict() {
            if (engineType != 1) {
                return HIKARI.UNLOADUserDict(1);
            } else {
                return RYO.UNLOADUserDict(1);
            }
        }

        public final int getTextToBufferResult() {
            if (engineType != 1) {
                return HIKARI.TextToBufferRTN();
            } else {
                return RYO.TextToBufferRTN();
            }
        }
    }
}
