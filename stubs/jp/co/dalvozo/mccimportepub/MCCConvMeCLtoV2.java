/*
 * Stand-in for the native MeCL-to-V2 settings converter of the EPUB import library
 * (mccimportepub). Plain Java: it returns small fixed setting tables.
 */
package jp.co.dalvozo.mccimportepub;

public class MCCConvMeCLtoV2 {
	public long handle;

	public long nativeOpen() {
		return 1L;
	}

	/** viewSetting.tbl body: layout (0 single, 2 columns), vertical and spread flags. */
	public String nativeConvViewSetting(long handle, long bookform, int layout, int vertical, int spread) {
		return "2.0.400.200\r\nLayout\tVertical\tSpread\r\n" + layout + "\t" + vertical + "\t" + spread + "\r\n";
	}

	public String nativeConvFormSetting(long handle, long bookform) {
		return "2.0.400.200\r\n";
	}

	public String nativeConvCompSetting(long handle, long bookform) {
		return "2.0.400.200\r\n";
	}

	public String nativeConvParagStyle(long handle, long importHandle, long bookform) {
		return "2.0.400.200\r\n";
	}

	public String nativeConvCharStyle(long handle, long importHandle, long bookform) {
		return "2.0.400.200\r\n";
	}
}
