// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls.
package jp.co.dalvozo.mecl;

/**
 * A link found under a point: attrType 1 internal "#label", 2 URL, 3 dictionary word,
 * 4 notes search word, 6 "audio:name", 7 note key, 8 video file, 9 SVG link-area name.
 */
public class AnchorInfo {
	private final String attrText;
	private final int attrType;
	private final int textNo;

	public AnchorInfo(String attrText, int attrType, int textNo) {
		this.attrText = attrText;
		this.attrType = attrType;
		this.textNo = textNo;
	}

	public int getAttrType() {
		return attrType;
	}

	public String getAttrText() {
		return attrText;
	}

	public int getTextNo() {
		return textNo;
	}
}
