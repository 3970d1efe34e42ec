// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls.
package jp.co.dalvozo.mecl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings and book information of an open document: the form the engine lays out with, the book
 * information of bookInfo.tbl, and the content folder and size. Every setting may be changed.
 */
public class ViewerInfo {

	/** One font the reader may choose: the system font or one the program registered. */
	public static class ViewerFontInfo {
		int fontNo;
		int fontType;
		String fontLabel;
		String path;

		public int getFontNo() { return fontNo; }
		/** 0 kanji, 1 kana. */
		public int getFontType() { return fontType; }
		public String getFontLabel() { return fontLabel; }
	}

	private final MeCL mecl;
	private int direction, ruby, danNum, fontIdKanji, fontIdKana, fontIdRoman, charSize, charFeed,
			lineFeed, charColor, disableMihiraki, background, pageEffect, deviceRotation, searchEngine;
	private final String[] bookInfo = new String[13];

	public ViewerInfo(MeCL mecl) {
		this.mecl = mecl;
		Bookform form = new Bookform(mecl.currentBookform());
		direction = form.getTextDir();
		ruby = form.getbRuby();
		danNum = form.getDanNum();
		fontIdKanji = form.getfNoKanji();
		fontIdKana = form.getfNoKana();
		fontIdRoman = form.getfNoRoman();
		charSize = form.getCharSizeH();
		charFeed = form.getJiOkuri();
		lineFeed = form.getGyoOkuri();
		charColor = form.getCharColor();
		ArrayList<String[]> rows = MeCL.tableRows(MeCL.readTable(new File(mecl.getBookDir(), "bookInfo.tbl")));
		if (!rows.isEmpty()) {
			String[] row = rows.get(0);
			for (int i = 0; i < bookInfo.length && i < row.length; i++) {
				bookInfo[i] = row[i].length() > 0 ? row[i] : null;
			}
		}
	}

	public int getDirection() { return direction; }
	public int getRuby() { return ruby; }
	public int getDanNum() { return danNum; }
	public int getFontIdKanji() { return fontIdKanji; }
	public int getFontIdKana() { return fontIdKana; }
	public int getFontIdRoman() { return fontIdRoman; }
	public int getCharSize() { return charSize; }
	public int getCharFeed() { return charFeed; }
	public int getLineFeed() { return lineFeed; }
	public int getCharColor() { return charColor; }
	public int getDisableMihiraki() { return disableMihiraki; }
	public int getBackground() { return background; }
	public int getPageEffect() { return pageEffect; }
	public int getDeviceRotation() { return deviceRotation; }
	public int getSearchEngine() { return searchEngine; }
	/** No user is known to this engine. */
	public int getUserId() { return -1; }

	public void setDirection(int v) { direction = v; }
	public void setRuby(int v) { ruby = v; }
	public void setDanNum(int v) { danNum = v; }
	public void setDisableMihiraki(int v) { disableMihiraki = v; }
	public void setCharSize(int v) { charSize = v; }
	public void setLineFeed(int v) { lineFeed = v; }
	public void setCharFeed(int v) { charFeed = v; }
	public void setPageEffect(int v) { pageEffect = v; }
	public void setSearchEngine(int v) { searchEngine = v; }
	public void setDeviceRotation(int v) { deviceRotation = v; }
	public void setBackground(int v) { background = v; }

	// book information (bookInfo.tbl columns), null = not given
	public String getBIContentName() { return bookInfo[0]; }
	public String getBIContentKana() { return bookInfo[1]; }
	public String getBIAuthor1() { return bookInfo[2]; }
	public String getBIAuthorKana1() { return bookInfo[3]; }
	public String getBIAuthor2() { return bookInfo[4]; }
	public String getBIAuthorKana2() { return bookInfo[5]; }
	public String getBIPublisher() { return bookInfo[6]; }
	public String getBIPublisherKana() { return bookInfo[7]; }
	public String getBIKeyWord() { return bookInfo[8]; }
	public String getBITarget() { return bookInfo[9]; }
	public String getBIGenre() { return bookInfo[10]; }
	public String getBICover() { return bookInfo[11]; }
	public String getBICoverThumbnail() { return bookInfo[12]; }

	/** The cover file named in bookInfo.tbl (relative to the book folder), null when none. */
	public byte[] getCoverImage() {
		String cover = getBICover();
		return cover != null ? mecl.getDecryptedBytesFromFile(new File(mecl.getBookDir(), cover).getPath()) : null;
	}

	/** No colophon is composed. */
	public String getColophoneText() { return null; }

	public String getContentDir(int subContent) { return mecl.getContentDir(subContent); }
	public int getContentSize(int subContent) { return mecl.getContentSize(subContent); }

	/** Fonts registered with the engine, as of the last updateFontInfo. */
	private final ArrayList<ViewerFontInfo> addedFonts = new ArrayList<ViewerFontInfo>();

	/**
	 * The system font is offered as the kanji (0) and the kana (1) font, under the form's font
	 * numbers; then the fonts registered with the engine (addStorageSplitFonts) up to the last
	 * updateFontInfo.
	 */
	public int getFontCount() { return 2 + addedFonts.size(); }
	public ViewerFontInfo getFontInfo(int i) {
		if (i >= 2 && i < getFontCount()) return addedFonts.get(i - 2);
		if (i < 0 || i > 1) return null;
		ViewerFontInfo info = new ViewerFontInfo();
		info.fontType = i;
		info.fontNo = (i == 0) ? fontIdKanji : fontIdKana;
		info.fontLabel = "System";
		return info;
	}
	/** Takes over the fonts registered with the engine since. */
	public void updateFontInfo() {
		synchronized (mecl.addedFonts) {
			addedFonts.clear();
			addedFonts.addAll(mecl.addedFonts);
		}
	}

	// every setting may be changed by the reader
	private boolean autoColumnValidity = true;
	public boolean isAutoColumnValidity() { return autoColumnValidity; }
	public void setAutoColumnValidity(boolean v) { autoColumnValidity = v; }
	private boolean backgroundValidity = true;
	public boolean isBackgroundValidity() { return backgroundValidity; }
	public void setBackgroundValidity(boolean v) { backgroundValidity = v; }
	public boolean isBgCustomValidity() { return true; }
	public boolean isBgImage1Validity() { return true; }
	public boolean isBgImage2Validity() { return true; }
	public boolean isBgImage3Validity() { return true; }
	public boolean isBgPlainValidity() { return true; }
	public boolean isBgReverseValidity() { return true; }
	private boolean characterSizeValidity = true;
	public boolean isCharacterSizeValidity() { return characterSizeValidity; }
	public void setCharacterSizeValidity(boolean v) { characterSizeValidity = v; }
	private boolean directionValidity = true;
	public boolean isDirectionValidity() { return directionValidity; }
	public void setDirectionValidity(boolean v) { directionValidity = v; }
	private boolean fontValidity = true;
	public boolean isFontValidity() { return fontValidity; }
	public void setFontValidity(boolean v) { fontValidity = v; }
	public boolean isGyookuriValidity() { return true; }
	public boolean isJiokuriValidity() { return true; }
	private boolean mihirakiValidity = true;
	public boolean isMihirakiValidity() { return mihirakiValidity; }
	public void setMihirakiValidity(boolean v) { mihirakiValidity = v; }
	public boolean isOrientationValidity() { return true; }
	private boolean pageEffectValidity = true;
	public boolean isPageEffectValidity() { return pageEffectValidity; }
	public void setPageEffectValidity(boolean v) { pageEffectValidity = v; }
	private boolean rubyValidity = true;
	public boolean isRubyValidity() { return rubyValidity; }
	public void setRubyValidity(boolean v) { rubyValidity = v; }
	private boolean searchWebSiteValidity = true;
	public boolean isSearchWebSiteValidity() { return searchWebSiteValidity; }
	public void setSearchWebSiteValidity(boolean v) { searchWebSiteValidity = v; }
	private boolean showStatusbarValidity = true;
	public void setShowStatusbarValidity(boolean v) { showStatusbarValidity = v; }
	private boolean showGestureGuideValidity = true;
	public void setShowGestureGuideValidity(boolean v) { showGestureGuideValidity = v; }
	private boolean showMemoIconValidity = true;
	public void setShowMemoIconValidity(boolean v) { showMemoIconValidity = v; }
	private boolean tapAreaValidity = true;
	public boolean isTapAreaValidity() { return tapAreaValidity; }
	public void setTapAreaValidity(boolean v) { tapAreaValidity = v; }
}
