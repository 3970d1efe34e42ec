package jp.co.dalvozo.epub;

import java.io.IOException;

import org.apache.fontbox.ttf.HorizontalMetricsTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

import jp.co.dalvozo.mcbook.content.ContentSource;

/**
 * Reads the metrics of an embedded TrueType/OpenType font of the book (with FontBox): units per
 * em and the advance width of each glyph.
 */
public final class FontReader {

	public static final class Entry {
		public String path;
		public Metrics metrics;
		public Head head;
	}

	public static final class Metrics {
		/** [glyph][0] is the advance width in font units. */
		public int[][] widths;
	}

	public static final class Head {
		public int unitsPerEm;
	}

	/** null when the entry is missing or is no readable font. index is unused (-1). */
	public Entry read(ContentSource source, String path, int index) {
		TrueTypeFont font = null;
		try {
			byte[] data = FileReader.readBytes(source, path);
			if (data == null) {
				return null;
			}
			boolean otf = data.length >= 4 && data[0] == 'O' && data[1] == 'T' && data[2] == 'T' && data[3] == 'O';
			font = (otf ? new OTFParser() : new TTFParser()).parse(new RandomAccessReadBuffer(data));
			Entry entry = new Entry();
			entry.path = path;
			entry.head = new Head();
			entry.head.unitsPerEm = font.getUnitsPerEm();
			entry.metrics = new Metrics();
			HorizontalMetricsTable hmtx = font.getHorizontalMetrics();
			int count = font.getNumberOfGlyphs();
			entry.metrics.widths = new int[hmtx == null ? 0 : count][1];
			for (int i = 0; i < entry.metrics.widths.length; i++) {
				entry.metrics.widths[i][0] = hmtx.getAdvanceWidth(i);
			}
			return entry;
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			if (font != null) {
				try {
					font.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
