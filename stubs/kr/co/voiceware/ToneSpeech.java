// Stand-in for the vendor's speech engine (native library, licensed voice databases), shared by
// the HIKARI and RYO stand-ins. It renders each character of the given text as a short tone in
// 16-bit mono PCM at 16 kHz; it checks no licence and reads no voice database.
package kr.co.voiceware;

final class ToneSpeech {
	/** Samples per character: 60 ms at 16 kHz. */
	private static final int SAMPLES_PER_CHAR = 960;

	private final int baseFrequency;
	private boolean loaded = false;
	private int pitch = 100;
	private int speed = 100;
	private int volume = 100;
	private int result = 0;

	ToneSpeech(int baseFrequency) {
		this.baseFrequency = baseFrequency;
	}

	synchronized int load() {
		loaded = true;
		return 0;
	}

	synchronized int unload() {
		loaded = false;
		return 0;
	}

	synchronized void setPitchSpeedVolume(int pitch, int speed, int volume) {
		this.pitch = pitch;
		this.speed = speed;
		this.volume = volume;
	}

	/**
	 * Mode 0 renders the text as one chunk and marks it last (result 1); mode 1 asks for a further
	 * chunk after the last one and gets none; mode 2 ends the text. Without a loaded engine or text
	 * there is no buffer and the result is -1.
	 */
	synchronized byte[] textToBuffer(String text, int mode) {
		if (!loaded || text == null || mode != 0) {
			result = (loaded && mode != 0) ? 1 : -1;
			return null;
		}
		int perChar = Math.max(1, SAMPLES_PER_CHAR * 100 / Math.max(1, speed));
		int count = text.length() * perChar;
		byte[] pcm = new byte[count * 2];
		double amplitude = 8000.0 * volume / 100.0;
		for (int c = 0; c < text.length(); c++) {
			double freq = baseFrequency * pitch / 100.0 * (1.0 + (text.charAt(c) % 8) / 16.0);
			for (int i = 0; i < perChar; i++) {
				int v = (int) (amplitude * Math.sin(2.0 * Math.PI * freq * i / 16000.0));
				int n = (c * perChar + i) * 2;
				pcm[n] = (byte) v;
				pcm[n + 1] = (byte) (v >> 8);
			}
		}
		result = 1;
		return pcm;
	}

	synchronized int lastResult() {
		return result;
	}
}
