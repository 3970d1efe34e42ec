// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls.
package jp.co.dalvozo.mecl;

/**
 * A text range (inclusive textNos) drawn in one colour (selection, markers).
 */
public class RangeColor {
	public int mStart;
	public int mEnd;
	public int mColor;
}
