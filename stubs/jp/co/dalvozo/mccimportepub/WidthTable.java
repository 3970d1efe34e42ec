/*
 * Stand-in for the native EPUB import library's font width table type (mccimportepub); only
 * named as a field type.
 */
package jp.co.dalvozo.mccimportepub;

public final class WidthTable {
}
