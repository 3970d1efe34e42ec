// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls.
package jp.co.dalvozo.mecl;

/**
 * A video element placed on a sheet.
 */
public class SheetVideoInfo {
	int posX, posY, width, height, textNo, spreadPos;
	String videoFile, posterFile;
	boolean autoplay, controls, loop;

	public int getPosX() { return posX; }
	public int getPosY() { return posY; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getTextNo() { return textNo; }
	public int getSpreadPos() { return spreadPos; }
	public String getpVideoFile() { return videoFile; }
	public String getpPosterFile() { return posterFile; }
	public boolean isbAutoplay() { return autoplay; }
	public boolean isbControls() { return controls; }
	public boolean isbLoop() { return loop; }
}
