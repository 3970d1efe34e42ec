// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls.
package jp.co.dalvozo.mecl;

/**
 * An external character (gaiji) image on a sheet.
 */
public class SheetGaijiInfo {
	final int textNo;
	final String imgFile;

	SheetGaijiInfo(int textNo, String imgFile) {
		this.textNo = textNo;
		this.imgFile = imgFile;
	}

	public String getpImgFile() {
		return imgFile;
	}

	public int getTextNo() {
		return textNo;
	}
}
