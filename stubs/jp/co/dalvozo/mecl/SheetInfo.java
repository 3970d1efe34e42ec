// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls.
package jp.co.dalvozo.mecl;

import java.util.ArrayList;

/**
 * One composed page: its number (from 1), its inclusive textNo range, and what is laid on it.
 * Two-page spreads are not composed (isMihiraki is always false).
 */
public class SheetInfo {
	final int sheetNo;
	int topTextNo;
	int lastTextNo;
	boolean lastPage;
	final int textDir;
	final int charColor;
	final float charPx;
	final ArrayList<SheetCharInfo> chars = new ArrayList<SheetCharInfo>();
	final ArrayList<SheetImgInfo> images = new ArrayList<SheetImgInfo>();
	final ArrayList<SheetAudioInfo> audios = new ArrayList<SheetAudioInfo>();
	final ArrayList<SheetVideoInfo> videos = new ArrayList<SheetVideoInfo>();
	final ArrayList<SheetWPageInfo> wPages = new ArrayList<SheetWPageInfo>();

	SheetInfo(int sheetNo, int textDir, int charColor, float charPx) {
		this.sheetNo = sheetNo;
		this.textDir = textDir;
		this.charColor = charColor;
		this.charPx = charPx;
	}

	public int getSheetNo() { return sheetNo; }
	public int getTopTextNo() { return topTextNo; }
	public int getLastTextNo() { return lastTextNo; }
	public boolean isLastPage() { return lastPage; }
	public boolean isMihiraki() { return false; }
	public int getCharCount() { return chars.size(); }
	/** Adds each character's font number to counts; nothing is counted: the system font has no number, and a registered font's number (its order) is not the font server's. */
	public void getUsedFontNoList(int[] counts) { }

	/** Character code of the idx-th character on the sheet, -1 = none. */
	public int getSheetCharCID(int idx) {
		return (idx >= 0 && idx < chars.size()) ? chars.get(idx).code : -1;
	}

	/** The character laid at textNo, null when it is not on this sheet. */
	public SheetCharInfo getCharInfoByTextNo(int textNo) {
		for (SheetCharInfo c : chars) {
			if (c.textNo == textNo) {
				return c;
			}
		}
		return null;
	}

	/** No external characters are composed. */
	public SheetGaijiInfo getGaijiInfoByTextNo(int textNo) { return null; }
	public int getImgCount() { return images.size(); }
	public SheetImgInfo getImgInfo(int idx) { return images.get(idx); }
	public int getCaptionHeight(int imgIdx) { return 0; }
	public int getAudioCount() { return audios.size(); }
	public SheetAudioInfo getAudioInfo(int idx) { return audios.get(idx); }
	public int getVideoCount() { return videos.size(); }
	public SheetVideoInfo getVideoInfo(int idx) { return videos.get(idx); }
	/** HTML content pages whose text starts on this sheet. */
	public int getWPageCount() { return wPages.size(); }
	public SheetWPageInfo getWPageInfo(int idx) { return wPages.get(idx); }
	/** -1: no reference image. */
	public int getRefIndex() { return -1; }
}
