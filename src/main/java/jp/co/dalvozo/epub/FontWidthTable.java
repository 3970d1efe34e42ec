/*
 * Four three-int range constants, implicitly public, static and final.
 */
package jp.co.dalvozo.epub;

interface FontWidthTable {
  int[] RANGE_1 = {0, 229, 1};
  int[] RANGE_2 = {230, 623, 9114};
  int[] RANGE_3 = {624, 1367, 14825};
  int[] RANGE_4 = {1368, 110, 18949};
}
