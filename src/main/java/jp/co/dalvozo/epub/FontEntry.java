package jp.co.dalvozo.epub;

import java.util.List;

/**
 * A font of the book (from @font-face): its number in the font table, where it comes from and the
 * files written for it.
 */
public final class FontEntry {
	public int number = 0;
	/** 1 an alias by path, 2 a numbered font. */
	public int type = 0;
	public int kind = 0;
	public boolean embedded = false;
	public String name = null;
	public String path = null;
	public String fontFile = null;
	public String horizontalKanaTable = null;
	public String verticalKanaTable = null;
	public String pitchTable = null;
	public List<String> aliases = null;
}
