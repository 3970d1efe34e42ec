/*
 * Stand-in for the native SMIL media-overlay importer of the EPUB import library
 * (mccimportepub). Plain Java: it accepts the SMIL elements and the text positions but builds no
 * sync tables (nativeCreateTables reports 0 tables), so no Sound tables are written.
 */
package jp.co.dalvozo.mccimportepub;

public class MCCImportSMIL {
	public long handle;

	public long nativeOpen(int[] params) {
		return 1L;
	}

	public int nativeVisitSMIL(long handle, String name, String[] attrs, int isStart) {
		return 1;
	}

	public void nativeStart(long handle) {
	}

	public void nativeEnd(long handle) {
	}

	public void nativeClose(long handle) {
	}

	public void nativeCreateTables(long handle, int[] outCount) {
		outCount[0] = 0;
	}

	public void nativeGetSyncTable(long handle, String[] outTable) {
	}

	public void nativeGetSyncResult(long handle, byte[][] outResult, int index) {
	}

	public void addElement(Attribute[] attrs, int textPos, int flags) {
	}
}
