/*
 * Stand-in for the native EPUB import library's conversion state (mccimportepub): the flags that
 * travel to MCCImportEPUB.nativeConvTag and back as an int[13].
 */
package jp.co.dalvozo.mccimportepub;

public final class ConvState {
	/** Inside an element whose content is not shown (head, script, style, ...). */
	public boolean hidden;
	public boolean lineReset;
	public boolean preformatted;
	public boolean needsLineBreak;
	public boolean suppressLineStart;
	public boolean deferIds;
	public boolean breakable;
	public int spacing;
	/** Low bits set: the text runs horizontally. */
	public int horizontalFlags;
	/** Low bits set: no two-page spread. */
	public int verticalFlags;

	public void writeTo(int[] v) {
		v[0] = hidden ? 1 : 0;
		v[1] = lineReset ? 1 : 0;
		v[2] = preformatted ? 1 : 0;
		v[3] = needsLineBreak ? 1 : 0;
		v[4] = suppressLineStart ? 1 : 0;
		v[5] = deferIds ? 1 : 0;
		v[6] = breakable ? 1 : 0;
		v[7] = spacing;
		v[8] = horizontalFlags;
		v[9] = verticalFlags;
	}

	public void readFrom(int[] v) {
		hidden = v[0] != 0;
		lineReset = v[1] != 0;
		preformatted = v[2] != 0;
		needsLineBreak = v[3] != 0;
		suppressLineStart = v[4] != 0;
		deferIds = v[5] != 0;
		breakable = v[6] != 0;
		spacing = v[7];
		horizontalFlags = v[8];
		verticalFlags = v[9];
	}
}
