// Stand-in for the vendor's speech engine voice RYO (a native library in the product). It only
// renders tones through ToneSpeech; the engine data and voice databases are not used.
package kr.co.voiceware;

public final class RYO {
	/** Text mode passed to TextToBuffer. */
	public static int O = 0;

	private static final ToneSpeech engine = new ToneSpeech(220);

	private RYO() {
	}

	public static int LOADTTS(String dataDir, byte[] engineData) {
		return engine.load();
	}

	public static int UNLOADTTS() {
		return engine.unload();
	}

	public static int LOADUserDict(int index, String path) {
		return 0;
	}

	public static int UNLOADUserDict(int index) {
		return 0;
	}

	public static void SetPitchSpeedVolumePause(int pitch, int speed, int volume, int pause) {
		engine.setPitchSpeedVolume(pitch, speed, volume);
	}

	public static void SetCommaPause(int pause) {
	}

	public static byte[] TextToBuffer(int mode, String text, int textMode, int a, int b, int c, int d, int e, int f) {
		return engine.textToBuffer(text, textMode);
	}

	public static int TextToBufferRTN() {
		return engine.lastResult();
	}
}
