/*
 * Stand-in for the MeCL layout engine's Bookform (the maker's native engine, which can't be had):
 * the book-wide layout settings. Plain Java holder shared by the EPUB import and the engine
 * stand-in; as an int[] (loadMccBookform, new Bookform(int[])) the values are in the order of
 * toArray().
 */
package jp.co.dalvozo.mecl;

public class Bookform {
	private int danNum;
	private int textDir;
	private int vertRev;
	private int nToji;
	private int nKinsoku;
	private int bMihiraki;
	private int bLogicHyphen;
	private int bAutoRepQuote;
	private int bNoAdjustBoxline;
	private int bCompatiMCBook;
	private int fNoKjHashira;
	private int fNoKnHashira;
	private int fNoRoHashira;
	private int fNoNombre;
	private int charColor = 0xFF000000;
	private int charSizeH;
	private int charSizeW;
	private int gyoOkuri;
	private int jiOkuri;
	private int bRuby;
	private int fNoKanji;
	private int fNoKana;
	private int fNoRoman;
	private int placeNombre;
	private int paperSizeW;
	private int paperSizeH;

	/** Number of values in toArray(). */
	public static final int SIZE = 26;

	public Bookform() {
	}

	/** Values in the order of toArray(); missing trailing values stay 0. */
	public Bookform(int[] v) {
		int[] a = new int[SIZE];
		if (v != null) {
			System.arraycopy(v, 0, a, 0, Math.min(v.length, SIZE));
		}
		danNum = a[0]; textDir = a[1]; vertRev = a[2]; nToji = a[3]; nKinsoku = a[4];
		bMihiraki = a[5]; bLogicHyphen = a[6]; bAutoRepQuote = a[7]; bNoAdjustBoxline = a[8];
		bCompatiMCBook = a[9]; fNoKjHashira = a[10]; fNoKnHashira = a[11]; fNoRoHashira = a[12];
		fNoNombre = a[13]; charColor = a[14]; charSizeH = a[15]; charSizeW = a[16]; gyoOkuri = a[17];
		jiOkuri = a[18]; bRuby = a[19]; fNoKanji = a[20]; fNoKana = a[21]; fNoRoman = a[22];
		placeNombre = a[23]; paperSizeW = a[24]; paperSizeH = a[25];
	}

	public int[] toArray() {
		return new int[] {danNum, textDir, vertRev, nToji, nKinsoku, bMihiraki, bLogicHyphen,
				bAutoRepQuote, bNoAdjustBoxline, bCompatiMCBook, fNoKjHashira, fNoKnHashira,
				fNoRoHashira, fNoNombre, charColor, charSizeH, charSizeW, gyoOkuri, jiOkuri, bRuby,
				fNoKanji, fNoKana, fNoRoman, placeNombre, paperSizeW, paperSizeH};
	}

	public int getCharColor() { return charColor; }
	public void setCharColor(int v) { charColor = v; }
	public int getCharSizeH() { return charSizeH; }
	public void setCharSizeH(int v) { charSizeH = v; }
	public void setCharSizeW(int v) { charSizeW = v; }
	/** Line pitch in tenths of the character size (15 = 1.5). */
	public int getGyoOkuri() { return gyoOkuri; }
	public void setGyoOkuri(int v) { gyoOkuri = v; }
	/** Character pitch in tenths of the character size (10 = touching). */
	public int getJiOkuri() { return jiOkuri; }
	public void setJiOkuri(int v) { jiOkuri = v; }
	public int getbRuby() { return bRuby; }
	public void setbRuby(int v) { bRuby = v; }
	public int getfNoKanji() { return fNoKanji; }
	public void setfNoKanji(int v) { fNoKanji = v; }
	public int getfNoKana() { return fNoKana; }
	public void setfNoKana(int v) { fNoKana = v; }
	public int getfNoRoman() { return fNoRoman; }
	public void setfNoRoman(int v) { fNoRoman = v; }
	public void setPlaceNombre(int v) { placeNombre = v; }
	/** Paper size in 1/254000 inch. */
	public int getPaperSizeW() { return paperSizeW; }
	public void setPaperSizeW(int v) { paperSizeW = v; }
	public int getPaperSizeH() { return paperSizeH; }
	public void setPaperSizeH(int v) { paperSizeH = v; }

	public int getDanNum() { return danNum; }
	public void setDanNum(int v) { danNum = v; }
	public int getTextDir() { return textDir; }
	public void setTextDir(int v) { textDir = v; }
	public void setVertRev(int v) { vertRev = v; }
	public void setnToji(int v) { nToji = v; }
	public void setnKinsoku(int v) { nKinsoku = v; }
	public void setbMihiraki(int v) { bMihiraki = v; }
	public void setbLogicHyphen(int v) { bLogicHyphen = v; }
	public void setbAutoRepQuote(int v) { bAutoRepQuote = v; }
	public void setbNoAdjustBoxline(int v) { bNoAdjustBoxline = v; }
	public void setbCompati_MCBook(int v) { bCompatiMCBook = v; }
	public void setfNoKjHashira(int v) { fNoKjHashira = v; }
	public void setfNoKnHashira(int v) { fNoKnHashira = v; }
	public void setfNoRoHashira(int v) { fNoRoHashira = v; }
	public void setfNoNombre(int v) { fNoNombre = v; }
}
