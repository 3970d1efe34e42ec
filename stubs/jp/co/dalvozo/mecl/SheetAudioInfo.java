// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls.
package jp.co.dalvozo.mecl;

/**
 * An audio element placed on a sheet.
 */
public class SheetAudioInfo {
	int posX, posY, width, height, textNo;
	String audio;
	boolean autoplay, controls, loop;

	public int getPosX() { return posX; }
	public int getPosY() { return posY; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getTextNo() { return textNo; }
	public String getpAudio() { return audio; }
	public boolean isbAutoplay() { return autoplay; }
	public boolean isbControls() { return controls; }
	public boolean isbLoop() { return loop; }
}
