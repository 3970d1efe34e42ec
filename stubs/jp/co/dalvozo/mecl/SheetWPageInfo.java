// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls.
package jp.co.dalvozo.mecl;

/**
 * A web page placed on a sheet (1 left, 2 right, 0 the whole sheet; no spreads are composed, so
 * 0). src and src2 name the page, relative to the content folder's Html folder as the viewer
 * restores it (the book path of 0001/Html/html_files.tbl); src2 is the one the viewer loads.
 */
public class SheetWPageInfo {
	int placeWPage;
	String src, src2;

	public int getPlaceWPage() { return placeWPage; }
	public String getpSrcString() { return src; }
	public String getpSrc2String() { return src2; }
}
