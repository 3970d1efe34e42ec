/*
 * Stand-in for the native SMIL importer's open parameters (mccimportepub).
 */
package jp.co.dalvozo.mccimportepub;

public final class SmilOpenParams {
	public int type;
	public int flags;
}
