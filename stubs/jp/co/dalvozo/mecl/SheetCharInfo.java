// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls.
package jp.co.dalvozo.mecl;

import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * One laid-out character: its textNo, its code and its box in sheet coordinates.
 */
public class SheetCharInfo {
	final int textNo;
	final char code;
	final Rect box;
	final int textDir;
	/** The registered font it is drawn with, null = the system font. */
	Typeface typeface;

	SheetCharInfo(int textNo, char code, Rect box, int textDir) {
		this.textNo = textNo;
		this.code = code;
		this.box = box;
		this.textDir = textDir;
	}

	/** 1 for vertical text, 0 for horizontal. */
	public int getTextDir() {
		return textDir;
	}

	/** Selectable text (every laid-out character here). */
	public boolean isNormal() {
		return true;
	}

	public int getTextNo() {
		return textNo;
	}

	public Rect getRect() {
		return new Rect(box);
	}
}
