/*
 * Stand-in for the native EPUB import library's text optimizer options (mccimportepub).
 */
package jp.co.dalvozo.mccimportepub;

public final class OptimizeOptions {
	public int dpi;
	public boolean preserveLayout, mergeLines, mergeSpaces, mergeRuns, mergeRuby, mergeStyles,
			mergeFonts, mergeColors, mergeSizes, keepImages, keepLinks, keepNotes, keepAudio,
			keepVideo, keepSvg;
}
