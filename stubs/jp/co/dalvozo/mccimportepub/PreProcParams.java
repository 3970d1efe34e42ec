/*
 * Stand-in for the native EPUB import library's pre-processing parameters (mccimportepub): the
 * per-spine state that MCCImportEPUB.nativePreProc reads and writes back.
 */
package jp.co.dalvozo.mccimportepub;

public final class PreProcParams {
	public static final int SIZE = 12;

	public long offset;
	public boolean preserveSpace;
	public boolean vertical;
	public boolean inRuby;
	public boolean inLink;
	public long styleIndex;
	public long parentIndex;
	public long elementIndex;
	public long textStart;
	public long textEnd;
	public int skipCount;

	public int scanMode;
	public int pageSpread;
	public int previousSpread;
	public int languageCode;
	public int compatibility;
	public boolean active;
	public boolean firstItem;
	public boolean defaultDirection;
	public boolean directionOverridden;

	/** 1 = go on; anything else stops the body pass. */
	public int resultCode = 1;
	public boolean changed;
}
