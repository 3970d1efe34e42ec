/*
 * Stand-in for the native SMIL media-overlay importer of the EPUB import library
 * (mccimportepub). Plain Java, no native code.
 *
 * Input. Between nativeStart and nativeEnd (one spine item with a media overlay):
 *   - nativeVisitSMIL gets the overlay's elements. Each <par> pairs its <text src="PATH#ID"> with
 *     its <audio src="NNNNNN.dat" clipBegin=".." clipEnd=".."> (SmilParser has already resolved
 *     the text src to the book path and renamed the audio to its file under Sound/). Clock values
 *     are SMIL's: "h:mm:ss.f", "mm:ss.f", or a number with h, min, s (the default) or ms.
 *   - addElement gets every element of the converted XHTML at its byte offset into aText.txt:
 *     start tags (flags bit 0 set) with their ids as "PATH#ID", end tags without attributes. An
 *     element's text runs from its start tag's offset to its end tag's.
 * nativeCreateTables pairs each par with its element's range; an overlay with at least one
 * paired par is one sync table.
 *
 * Output. Byte offsets into aText.dat, as in the import's other tables (textNo = offset / 2):
 *   Sound/sound.tbl (nativeGetSyncTable): version row, column-name row, then one row per table:
 *     "NNNN.dat<TAB>start<TAB>end", the table's file and the offsets of its first fragment's
 *     start and its last fragment's end.
 *   Sound/NNNN.dat (nativeGetSyncResult, table index i is file i + 1): one record of five
 *     big-endian int32 per fragment, in SMIL order: text start offset, text end offset (the end
 *     tag's, exclusive), audio file number (N of Sound/NNNNNN.dat), clipBegin and clipEnd in
 *     milliseconds (clipEnd -1: to the end of the audio).
 */
package jp.co.dalvozo.mccimportepub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MCCImportSMIL {
	public long handle;

	/** The pars of each overlay: {text src, audio src, clipBegin, clipEnd}. */
	private final ArrayList<ArrayList<String[]>> overlays = new ArrayList<ArrayList<String[]>>();
	private String[] par = null;
	/** "PATH#ID" to the start and end offsets of its element. */
	private final HashMap<String, int[]> ranges = new HashMap<String, int[]>();
	private final ArrayList<String> openIds = new ArrayList<String>();
	private final ArrayList<int[][]> tables = new ArrayList<int[][]>();

	public long nativeOpen(int[] params) {
		nativeClose(1L);
		return 1L;
	}

	public int nativeVisitSMIL(long handle, String name, String[] attrs, int isStart) {
		if (overlays.isEmpty() || name == null) {
			return 1;
		}
		if (name.equalsIgnoreCase("par")) {
			if (isStart != 0) {
				par = new String[4];
			} else if (par != null && par[0] != null && par[1] != null) {
				overlays.get(overlays.size() - 1).add(par);
			}
		} else if (isStart != 0 && par != null && name.equalsIgnoreCase("text")) {
			par[0] = attr(attrs, "src");
		} else if (isStart != 0 && par != null && name.equalsIgnoreCase("audio")) {
			par[1] = attr(attrs, "src");
			par[2] = attr(attrs, "clipBegin");
			par[3] = attr(attrs, "clipEnd");
		}
		return 1;
	}

	public void nativeStart(long handle) {
		overlays.add(new ArrayList<String[]>());
		par = null;
		openIds.clear();
	}

	public void nativeEnd(long handle) {
		par = null;
	}

	public void nativeClose(long handle) {
		overlays.clear();
		ranges.clear();
		openIds.clear();
		tables.clear();
		par = null;
	}

	public void nativeCreateTables(long handle, int[] outCount) {
		tables.clear();
		for (ArrayList<String[]> pars : overlays) {
			ArrayList<int[]> rows = new ArrayList<int[]>();
			for (String[] p : pars) {
				int[] range = ranges.get(p[0]);
				int audio = number(p[1]);
				if (range != null && range[1] >= range[0] && audio > 0) {
					int begin = clock(p[2]);
					rows.add(new int[] {range[0], range[1], audio, begin < 0 ? 0 : begin, clock(p[3])});
				}
			}
			if (!rows.isEmpty()) {
				tables.add(rows.toArray(new int[rows.size()][]));
			}
		}
		outCount[0] = tables.size();
	}

	public void nativeGetSyncTable(long handle, String[] outTable) {
		if (tables.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder("2.0.400.200\r\n"
				+ "\u540c\u671f\u30c6\u30fc\u30d6\u30eb\t\u958b\u59cb\u30c6\u30ad\u30b9\u30c8\u30dd\u30a4\u30f3\u30bf\t"
				+ "\u7d42\u4e86\u30c6\u30ad\u30b9\u30c8\u30dd\u30a4\u30f3\u30bf\r\n");
		for (int i = 0; i < tables.size(); i++) {
			int[][] rows = tables.get(i);
			sb.append(String.format(Locale.ENGLISH, "%04d.dat\t%d\t%d\r\n", i + 1, rows[0][0], rows[rows.length - 1][1]));
		}
		outTable[0] = sb.toString();
	}

	public void nativeGetSyncResult(long handle, byte[][] outResult, int index) {
		if (index < 0 || index >= tables.size()) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int[] row : tables.get(index)) {
				for (int value : row) {
					out.writeInt(value);
				}
			}
		} catch (IOException e) {
			return;
		}
		outResult[0] = bytes.toByteArray();
	}

	public void addElement(Attribute[] attrs, int textPos, int flags) {
		if ((flags & 1) != 0) {
			String id = null;
			for (int i = 0; attrs != null && i < attrs.length; i++) {
				if (attrs[i].name != null && attrs[i].name.equalsIgnoreCase("id")) {
					id = attrs[i].value;
				}
			}
			openIds.add(id);
			if (id != null) {
				// A page converted again (a rescan) gives its ids again; the last pass counts.
				ranges.put(id, new int[] {textPos, -1});
			}
		} else if (!openIds.isEmpty()) {
			String id = openIds.remove(openIds.size() - 1);
			if (id != null && ranges.get(id) != null) {
				ranges.get(id)[1] = textPos;
			}
		}
	}

	private static String attr(String[] attrs, String name) {
		for (int i = 0; attrs != null && i + 1 < attrs.length; i += 2) {
			if (name.equalsIgnoreCase(attrs[i])) {
				return attrs[i + 1];
			}
		}
		return null;
	}

	/** N of "NNNNNN.dat", or 0. */
	private static int number(String name) {
		try {
			return Integer.parseInt(name.substring(0, name.indexOf('.')));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** A SMIL clock value in milliseconds, or -1 when absent or unreadable. */
	private static int clock(String value) {
		if (value == null) {
			return -1;
		}
		String v = value.trim();
		try {
			if (v.indexOf(':') >= 0) {
				double seconds = 0;
				for (String part : v.split(":")) {
					seconds = seconds * 60 + Double.parseDouble(part);
				}
				return (int) Math.round(seconds * 1000);
			}
			double scale = 1000;
			if (v.endsWith("ms")) {
				scale = 1;
				v = v.substring(0, v.length() - 2);
			} else if (v.endsWith("min")) {
				scale = 60000;
				v = v.substring(0, v.length() - 3);
			} else if (v.endsWith("h")) {
				scale = 3600000;
				v = v.substring(0, v.length() - 1);
			} else if (v.endsWith("s")) {
				v = v.substring(0, v.length() - 1);
			}
			return (int) Math.round(Double.parseDouble(v) * scale);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
