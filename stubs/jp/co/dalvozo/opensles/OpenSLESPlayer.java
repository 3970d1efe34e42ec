// Stand-in for the maker's native OpenSL ES player; it plays through MediaPlayer like the
// fallback player.
package jp.co.dalvozo.opensles;

public class OpenSLESPlayer extends FallbackSoundPlayer {
	public OpenSLESPlayer() {
	}
}
