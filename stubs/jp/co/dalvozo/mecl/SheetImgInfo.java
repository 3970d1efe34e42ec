// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls.
package jp.co.dalvozo.mecl;

import android.graphics.Rect;

/**
 * An image placed on a sheet. imgRect is in sheet coordinates; drawRect is the caller's cache.
 */
public class SheetImgInfo {
	final int textNo;
	final String imgFile;
	final Rect imgRect;
	final int anchorID;
	private Rect drawRect;

	SheetImgInfo(int textNo, String imgFile, Rect imgRect, int anchorID) {
		this.textNo = textNo;
		this.imgFile = imgFile;
		this.imgRect = imgRect;
		this.anchorID = anchorID;
	}

	public Rect getImgRect() { return new Rect(imgRect); }
	public Rect getDrawRect() { return drawRect; }
	public void setDrawRect(Rect rect) { drawRect = rect; }
	public int getTextNo() { return textNo; }
	/**
	 * 0: shown inline in the page; 1 (a popup image) for an image map (an altinfo: link, type 9),
	 * whose taps the reader takes in fractions of its drawn rect.
	 */
	public int getViewmode() { return anchorID == 9 ? 1 : 0; }
	/** 0: a single image, looked up by name (1 image group, 2 closest image, 3 frames). */
	public int getGroupmode() { return 0; }
	public int getTransitionNum() { return 0; }
	/** Link type of the image (AnchorInfo types), 0 = none. */
	public int getAnchorID() { return anchorID; }
	public int getViewPosition() { return 0; }
	public int getSpreadPos() { return 0; }
	/** The image's book path, as named in 0001/Image/image.tbl. */
	public String getpImgFile() { return imgFile; }
	/** No caption. */
	public String getCapString() { return null; }
	public int getCapPosX() { return 0; }
	public int getCapPosY() { return 0; }
	public int getCapHeight() { return 0; }
}
