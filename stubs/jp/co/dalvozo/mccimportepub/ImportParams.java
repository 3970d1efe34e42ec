/*
 * Stand-in for the native EPUB import library's open parameters (mccimportepub).
 */
package jp.co.dalvozo.mccimportepub;

public final class ImportParams {
	public boolean verbose;
	public int density;
}
