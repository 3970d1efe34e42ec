/*
 * Turns a parsed EPUB into output files under outputDir. Converted text is encoded as UTF-16LE
 * into pageData.textBuffer and flushed to 0001/Text/aText.txt, while pageData.textSize counts its
 * bytes. During conversion, labels, footnote ranges, media anchors and SMIL elements record byte
 * positions from that count plus textOffset and the raw-text buffer. On the last file, finishText
 * can split the text at the recorded page breaks, optimize each piece through the inherited native
 * converter and move every recorded position with collectOffsets and applyOffsets, which must walk
 * the same sequence, before it builds aText.dat. The write methods then turn pageData and the SMIL
 * parser into tab-separated tables and copy images, fonts, audio, video and HTML pages next to
 * them, and most steps return early once book.cancelled is set.
 */
package jp.co.dalvozo.epub;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.dalvozo.mcbook.McBookUtils;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.SourceUtils;
import jp.co.dalvozo.mccimportepub.Attribute;
import jp.co.dalvozo.mccimportepub.ConvState;
import jp.co.dalvozo.mccimportepub.MCCImportEPUB;
import jp.co.dalvozo.mccimportepub.MCCImportSMIL;
import jp.co.dalvozo.mccimportepub.OptimizeOptions;
import jp.co.dalvozo.mccimportepub.PreProcParams;

/**
 * Native work goes through converterHandle and bookformHandle inherited from MCCImportEPUB;
 * release calls releaseConverter and frees the bookform handle.
 */
public final class EpubConverter extends MCCImportEPUB {

	public final EpubBook book;
	public final String outputDir;
	/**
	 * Shared accumulator for the whole book: the text buffer and its byte count, labels, images,
	 * fonts, audio, video and settings, all read later by the table writers.
	 */
	public final PageData pageData;

	private final Marker marker = null;
	private final File workFile = null;
	/**
	 * Resolves to 0001/Text/aText.tmp under outputDir; writeRaw backs rawText with it, release
	 * deletes it, and finishText uses the same path as the output of text optimization.
	 */
	private final File tmpFile;

	/**
	 * Created on the first writeRaw; its length counts chars, so positions add length * 2 to get
	 * UTF-16 bytes.
	 */
	Utf16FileBuffer rawText = null;
	/**
	 * Byte counts of aText.txt taken by recordPageBreak; optimizeText cuts the text into chunks at
	 * these values.
	 */
	List<Integer> pageBreaks = new ArrayList<>();

	public FootnoteCollector footnoteCollector = null;

	/**
	 * Added to every position computed here (registerId, addMediaAnchor, the SMIL position in
	 * convertTag); nothing in this class changes it.
	 */
	int textOffset = 0;

	public boolean started = false;
	public boolean finished = false;

	/**
	 * Filled by addSvgTable in call order; writeSvgTables writes one table per entry.
	 */
	private final List<SvgHandler.ImageMap> svgTables = new ArrayList<>();

	private ArrayList<String> nameList = null;

	/**
	 * Path of the document being converted; convertTag passes it to addMediaAnchor and prefixes
	 * SMIL ids with it.
	 */
	String currentFile = null;
	/**
	 * Entries whose number is a text position: collectOffsets and applyOffsets move them, and
	 * writeAnchorFile prints them.
	 */
	List<LinkEntry> anchors = null;
	/**
	 * Filled by addMediaAnchor and emptied by clearMediaAnchors.
	 */
	List<LinkEntry> pendingAnchors = null;

	public EpubBook.SessionOptions options = null;

	/**
	 * A null params argument is replaced by default session options; the footnote collector exists
	 * only when enableFootnotes is set, so every later footnote step checks it for null.
	 */
	public EpubConverter(EpubBook book, EpubBook.SessionOptions params) {
		this.book = book;
		this.options = (params != null) ? params : new EpubBook.SessionOptions();
		this.outputDir = book.request.outputPath;
		this.pageData = new PageData();

		String path = SourceUtils.resolvePath(this.outputDir,
				SourceUtils.resolvePath("0001", "Text/aText.tmp"));
		this.tmpFile = new File(FileReader.normalizePath(path));

		if (this.options.enableFootnotes) {
			footnoteCollector = new FootnoteCollector();
		}
	}

	/**
	 * Splits the text file at the recorded page breaks, optimizes each chunk natively
	 * and joins the results, moving the given offsets to their new positions.
	 */
	private int optimizeText(String inPath, String outPath, int[] offsets, OptimizeOptions svgHeightSettings) throws IOException {
		// Holds the last native result; with no page break past the start of the text the loop
		// never runs and 0 is returned.
		int result = 0;
		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			in = new FileInputStream(inPath);
			out = new FileOutputStream(outPath);

			int[] srcOffsets = null;
			if (offsets != null) {
				// Original positions are kept apart because offsets is overwritten with new
				// positions chunk by chunk, while membership in a chunk must be judged on the old
				// values.
				srcOffsets = Arrays.copyOf(offsets, offsets.length);
			}

			List<Integer> indices = new ArrayList<>();
			// copied is the source byte where the current chunk starts, srcTotal the bytes read
			// from in so far, and dstTotal the bytes written to out; the three drift apart as
			// merged chunks shrink or grow.
			int copied = 0;
			int srcTotal = 0;
			int dstTotal = 0;
			boolean first = true;
			int chunkIndex = 0;
			int breakCount = pageBreaks.size();

			while (chunkIndex < breakCount) {
				int boundary = pageBreaks.get(chunkIndex).intValue();
				// Breaks at or before the bytes already read are skipped, so a break at 0, a
				// repeated break or a smaller later one makes no empty chunk; with breaks 0, 100,
				// 100, 300 the chunks are bytes 0 to 100 (index 1) and 100 to 300 (index 3).
				if (boundary <= srcTotal) {
					chunkIndex++;
					continue;
				}

				// Chunk files sit next to the input and output, named with the break index, e.g.
				// aText.txt_0003 and aText.tmp_0003.
				String chunkInPath = String.format("%s_%04d", inPath, Integer.valueOf(chunkIndex));
				String chunkOutPath = String.format("%s_%04d", outPath, Integer.valueOf(chunkIndex));

				FileOutputStream chunkOut = null;
				try {
					chunkOut = new FileOutputStream(chunkInPath);

					// Every chunk but the first gets its own BOM
					if (!first) {
						// FF FE is the UTF-16LE byte order mark; the first chunk instead starts
						// with whatever bytes begin the input file.
						chunkOut.write(new byte[]{(byte)0xFF, (byte)0xFE});
					}

					byte[] buf = new byte[8192];
					while (true) {
						// Copies exactly boundary minus srcTotal bytes in reads of at most 8192;
						// at end of input it stops early, so a break past the file end gives a
						// shorter chunk.
						int left = boundary - srcTotal;
						int want = (left >= 8192) ? 8192 : left;
						if (want <= 0) break;

						int read = in.read(buf, 0, want);
						if (read < 0) break;

						chunkOut.write(buf, 0, read);
						srcTotal += read;
					}
				} finally {
					AppUtils.closeQuietly(chunkOut);
				}

				// Offsets that fall into this chunk, relative to the chunk
				indices.clear();
				// A position belongs to this chunk when copied <= position < boundary, so a
				// position equal to a break goes to the next chunk.
				if (srcOffsets != null) {
					for (int i = 0; i < srcOffsets.length; i++) {
						if (srcOffsets[i] >= copied && srcOffsets[i] < boundary) {
							indices.add(Integer.valueOf(i));
						}
					}
				}

				int[] chunkOffsets = new int[indices.size()];
				for (int i = 0; i < chunkOffsets.length; i++) {
					// Positions become chunk-relative, plus 2 past the BOM written ahead of a
					// continuation chunk; with copied 100, position 130 becomes 32.
					chunkOffsets[i] = srcOffsets[indices.get(i).intValue()] - copied;
					if (!first) {
						chunkOffsets[i] += 2;
					}
				}

				// Options are flattened into ints, booleans as 1 or 0, in the fixed order the
				// native merge reads them.
				int[] svgSettings = new int[] {
					svgHeightSettings.dpi,
					svgHeightSettings.preserveLayout ? 1 : 0,
					svgHeightSettings.mergeLines ? 1 : 0,
					svgHeightSettings.mergeSpaces ? 1 : 0,
					svgHeightSettings.mergeRuns ? 1 : 0,
					svgHeightSettings.mergeRuby ? 1 : 0,
					svgHeightSettings.mergeStyles ? 1 : 0,
					svgHeightSettings.mergeFonts ? 1 : 0,
					svgHeightSettings.mergeColors ? 1 : 0,
					svgHeightSettings.mergeSizes ? 1 : 0,
					svgHeightSettings.keepImages ? 1 : 0,
					svgHeightSettings.keepLinks ? 1 : 0,
					svgHeightSettings.keepNotes ? 1 : 0,
					svgHeightSettings.keepAudio ? 1 : 0,
					svgHeightSettings.keepVideo ? 1 : 0,
					svgHeightSettings.keepSvg ? 1 : 0,
				};

				// The native merge reads chunkInPath, writes chunkOutPath and leaves the new
				// chunk-relative positions in chunkOffsets; a value of 0 or less ends the whole
				// pass, and finishText reads -1 as out of memory.
				result = jni_mergeDat(chunkInPath, chunkOutPath, chunkOffsets, svgSettings);
				if (result <= 0) {
					return result;
				}

				// Write merged output back to main output, with offset adjustments
				for (int n = 0; n < chunkOffsets.length; n++) {
					// The new position is the merged chunk-relative one plus the bytes already in
					// out; for a continuation chunk its 2-byte BOM is dropped and a 4-byte CR LF
					// written first, a net +2. With dstTotal 200 and merged position 32 the byte
					// lands at 200 + 4 + 30 = 234 = 32 + 200 + 2.
					int outIdx = indices.get(n).intValue();
					offsets[outIdx] = chunkOffsets[n] + dstTotal;
					if (!first) {
						offsets[outIdx] += 2;
					}
				}

				FileInputStream chunkIn = null;
				try {
					chunkIn = new FileInputStream(chunkOutPath);

					// Continuation chunks: drop their BOM and separate with a line break
					if (!first) {
						// Skipping the chunk BOM and writing CR LF as UTF-16LE (4 bytes) is what
						// the +2 above relies on; dstTotal must count those 4 bytes before the
						// chunk body.
						chunkIn.skip(2L);
						out.write("\r\n".getBytes("UTF-16LE"));
						dstTotal += 4;
					}

					byte[] buf = new byte[8192];
					while (true) {
						int read = chunkIn.read(buf);
						if (read < 0) break;

						out.write(buf, 0, read);
						dstTotal += read;
					}
				} finally {
					AppUtils.closeQuietly(chunkIn);
				}

				// Delete temp files
				new File(chunkInPath).delete();
				// Both chunk files are removed after each chunk, before the next one is cut.
				new File(chunkOutPath).delete();

				// The next chunk starts at this break, and every later chunk gets a BOM and a
				// separator.
				copied = boundary;
				first = false;
				chunkIndex++;
			}

			// Text after the last break is copied as it is
			McBookUtils.copyStream(in, out, new byte[8192]);

			// Offsets after the last break
			if (srcOffsets != null) {
				// Only positions at or past the last processed break still hold source values;
				// they move by dstTotal - copied. With copied 300 and dstTotal 320, position 350
				// becomes 370; with no chunk processed both are 0 and positions stay as they were.
				for (int i = 0; i < srcOffsets.length; i++) {
					if (srcOffsets[i] >= copied) {
						offsets[i] = offsets[i] - copied + dstTotal;
					}
				}
			}

			return result;
		} finally {
			// Both main streams are closed on every path, including the early return after a
			// failed merge.
			AppUtils.closeQuietly(in);
			AppUtils.closeQuietly(out);
		}
	}

	/**
	 * Reads the array in the order collectOffsets wrote it: labels in map order, the collector's
	 * start and end when it is valid, each footnote's start and end, then each anchor number.
	 * Adding a kind of position means changing both methods the same way, and the label map,
	 * footnote list and anchor list must not change between the two calls.
	 */
	private void applyOffsets(int[] offsets) {
		int index = 0;

		for (Map.Entry<String, Integer> entry : this.pageData.labels.entrySet()) {
			entry.setValue(Integer.valueOf(offsets[index]));
			index++;
		}

		FootnoteCollector fc = this.footnoteCollector;
		if (fc != null) {
			if (fc.isValid()) {
				fc.startOffset = offsets[index];
				index++;
				fc.endOffset = offsets[index];
				index++;
			}

			List<FootnoteCollector.Footnote> fnList = this.footnoteCollector.footnotes;
			if (fnList != null) {
				Iterator<FootnoteCollector.Footnote> it = fnList.iterator();
				while (it.hasNext()) {
					FootnoteCollector.Footnote fn = it.next();
					fn.start = offsets[index];
					index++;
					fn.end = offsets[index];
					index++;
				}
			}
		}

		if (this.anchors != null) {
			for (LinkEntry link : this.anchors) {
				int value = offsets[index];
				index++;
				link.number = value;
			}
		}
	}

	/**
	 * Encodes as UTF-16LE, optionally after an FF FE byte order mark; "A" gives 41 00, or FF FE 41
	 * 00 with the mark.
	 */
	private static byte[] encodeUtf16(String str, boolean withBom) throws UnsupportedEncodingException {
		byte[] utf16 = str.getBytes("UTF-16LE");
		if (withBom) {
			byte[] bom = new byte[utf16.length + 2];
			bom[0] = (byte) 0xFF;
			bom[1] = (byte) 0xFE;
			System.arraycopy(utf16, 0, bom, 2, utf16.length);
			utf16 = bom;
		}
		return utf16;
	}

	/**
	 * Returns null when the book is cancelled or when reading the font bytes throws.
	 */
	private byte[] readFontData(FontReader.Entry fontEntry) {
		if (book.cancelled)
			return null;

		byte[] data = null;

		try {
			data = FileReader.readBytes(book.contentSource, fontEntry.path);
		} catch (Exception ex) {
		}

		return data;
	}

	/**
	 * Copies the node's attributes into Attribute objects in map order; image data adds two
	 * entries for the original width and height after them, e.g. three attributes give five slots
	 * with orgwidth at 3 and orgheight at 4. A node without attributes returns null, even when
	 * image data is given.
	 */
	public static Attribute[] toAttributes(XmlNode node, ImageData imageInfo) {
		Map<String, String> attrs = node.attributes;
		int count = attrs.size();

		Attribute[] result = null;
		if (count > 0) {
			if (imageInfo != null) {
				result = new Attribute[count + 2];
				result[count] = new Attribute("-mor-epub-orgwidth",
						Integer.toString(imageInfo.width));
				// The pre-increment moves count to the last slot, so the height sits right after
				// the width.
				result[++count] = new Attribute("-mor-epub-orgheight",
						Integer.toString(imageInfo.height));
			} else {
				result = new Attribute[count];
			}

			int index = 0;
			String nodeName = node.name;

			for (Map.Entry<String, String> entry : attrs.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();

				// Escape the alt text of img elements
				if (nodeName != null && nodeName.equals("img")) {
					if (key != null && key.equals("alt")) {
						// The backslash is escaped first so backslashes added for > are not
						// doubled again; a straight quote becomes the fullwidth quotation mark
						// U+FF02, so a>"b turns into a\> followed by U+FF02 and b.
						value = value.replace("\\", "\\\\");
						value = value.replace(">", "\\>");
						value = value.replace("\"", "\uFF02");
					}
				}

				result[index++] = new Attribute(key, value);
			}
		}

		return result;
	}

	/**
	 * Builds a fixed 2956-byte table: 1478 positions of two bytes each, low byte first, holding
	 * glyph widths scaled to 1000 units per em. Each position is shifted by its range's offset to
	 * find the glyph entry; without width data it returns null.
	 */
	private static byte[] buildPitchTable(FontReader.Entry entry) {
		int[][] widthInfo = entry.metrics.widths;
		if (widthInfo == null || widthInfo.length <= 0) {
			return null;
		}

		byte[] pitBytes = new byte[2956];
		int unitsPerEm = entry.head.unitsPerEm;

		int outIdx = 0;
		final int glyphCount = 1478;

		for (int i = 0; i < glyphCount; i++) {
			// Each range maps table positions to glyph indices by a fixed shift
			int rangeIdx;
			// Positions outside the first three ranges all use the fourth range's shift, without a
			// bounds check.
			if (i >= FontWidthTable.RANGE_1[0] && i <= FontWidthTable.RANGE_1[1]) {
				rangeIdx = FontWidthTable.RANGE_1[2];
			} else if (i >= FontWidthTable.RANGE_2[0] && i <= FontWidthTable.RANGE_2[1]) {
				rangeIdx = FontWidthTable.RANGE_2[2];
			} else if (i >= FontWidthTable.RANGE_3[0] && i <= FontWidthTable.RANGE_3[1]) {
				rangeIdx = FontWidthTable.RANGE_3[2];
			} else {
				rangeIdx = FontWidthTable.RANGE_4[2];
			}
			int shifted = rangeIdx + i;

			// Past the end of the width list the loop stops, leaving the remaining table bytes
			// zero.
			if (shifted >= widthInfo.length) {
				break;
			}

			int width = widthInfo[shifted][0];
			// Scaling to 1000 units truncates: with unitsPerEm 2048 a width of 1024 becomes 500.
			if (unitsPerEm != 1000) {
				width = (int) ((float) width * (1000.0f / (float) unitsPerEm));
			}

			// Only the low 16 bits of the width are kept.
			pitBytes[outIdx++] = (byte) (width & 0xFF);
			pitBytes[outIdx++] = (byte) ((width & 0xFF00) >> 8);
		}

		return pitBytes;
	}

	/**
	 * Only values starting with # are changed. The rest of the value is looked up as a manifest
	 * href: audio, known by media type or by a case-sensitive .wav or .mp3 suffix, becomes
	 * audio:path, and anything else goes through resolveResource, so a value matching no manifest
	 * href comes back as it was.
	 */
	private String resolveAnchor(String src) {
		String newSrc = null;

		if (src.startsWith("#")) {
			String fileId = src.substring(1);

			BookRequest header = this.book.request;
			ContentAnalyzer.Result.Manifest manifest = header.opf.manifest;

			ContentAnalyzer.Result.ManifestItem resource = manifest.itemsByHref.get(fileId);
			boolean isAudio = (resource != null && resource.mediaType != null &&
					resource.mediaType.startsWith("audio/"));

			if (!isAudio) {
				isAudio = fileId.endsWith(".wav");
			}
			if (!isAudio) {
				isAudio = fileId.endsWith(".mp3");
			}

			if (isAudio) {
				newSrc = "audio:" + fileId;
			} else {
				String resolved = this.resolveResource(fileId);
				newSrc = "#" + resolved;
			}
		} else {
			newSrc = src;
		}

		return newSrc;
	}

	/**
	 * Returns the path unchanged when no manifest item has that href; with keepOriginalPaths it
	 * returns the item's own href, otherwise the href of the item resolveNonSvg gives for it.
	 */
	private String resolveResource(String fileId) {
		BookRequest manifest = this.book.request;
		ContentAnalyzer.Result.Manifest resourceManager = manifest.opf.manifest;

		ContentAnalyzer.Result.ManifestItem resource = resourceManager.itemsByHref.get(fileId);

		if (resource == null) {
			return fileId;
		}

		String targetId;
		if (this.options.keepOriginalPaths) {
			targetId = resource.href;
		} else {
			ContentAnalyzer.Result.ManifestItem resolved = resourceManager.resolveNonSvg(resource);
			targetId = resolved.href;
		}

		return targetId;
	}

	/**
	 * Active only with disableSvg: a value naming a manifest item whose media type is
	 * image/svg+xml, in any letter case, throws with a DISABLE_SVG message; values that are not
	 * manifest hrefs pass.
	 */
	private void checkSvg(String fileId) throws Exception {
		if (!this.options.disableSvg)
			return;

		BookRequest manifest = this.book.request;
		ContentAnalyzer.Result.Manifest resourceManager = manifest.opf.manifest;

		ContentAnalyzer.Result.ManifestItem resource = resourceManager.itemsByHref.get(fileId);

		if (resource == null || resource.mediaType == null) {
			return;
		}

		if (resource.mediaType.equalsIgnoreCase("image/svg+xml")) {
			String errorMsg = ErrorMessage.buildMessage(
					ErrorMessage.ErrorType.DISABLE_SVG,
					ErrorMessage.ErrorDetail.NONE, fileId);
			throw new Exception(errorMsg);
		}
	}

	/**
	 * The array length is the label count, plus 2 when the collector is valid, plus 2 per
	 * footnote, plus the anchor count; optimizeText moves the values and applyOffsets puts them
	 * back.
	 */
	private int[] collectOffsets() {
		List<Integer> offsets = new ArrayList<>();

		for (Map.Entry<String, Integer> entry : this.pageData.labels.entrySet()) {
			Integer value = entry.getValue();
			offsets.add(value);
		}

		if (this.footnoteCollector != null) {
			FootnoteCollector fc = this.footnoteCollector;

			if (fc.isValid()) {
				offsets.add(Integer.valueOf(fc.startOffset));
				offsets.add(Integer.valueOf(fc.endOffset));
			}

			List<FootnoteCollector.Footnote> fnList = fc.footnotes;
			if (fnList != null) {
				Iterator<FootnoteCollector.Footnote> it = fnList.iterator();
				while (it.hasNext()) {
					FootnoteCollector.Footnote fn = it.next();
					offsets.add(Integer.valueOf(fn.start));
					offsets.add(Integer.valueOf(fn.end));
				}
			}
		}

		if (this.anchors != null) {
			for (LinkEntry link : this.anchors) {
				Integer value = Integer.valueOf(link.number);
				offsets.add(value);
			}
		}

		int size = offsets.size();
		int[] result = new int[size];
		for (int i = 0; i < size; i++) {
			result[i] = offsets.get(i).intValue();
		}

		return result;
	}

	/**
	 * text is the base path and element the link. The part before the first # is decoded and
	 * resolved against the base, and the link is rewritten only when a manifest item has exactly
	 * that href; otherwise it is returned unchanged. With no path part, as in #sec, the base
	 * itself is the target, giving #base_sec.
	 */
	public final String resolveLink(String text, String element) {
		String fileIdPart = null;
		String fileIdOnly = null;

		int hashIndex = element.indexOf("#");
		if (hashIndex != -1) {
			fileIdOnly = element.substring(0, hashIndex);
			fileIdPart = element.substring(hashIndex + 1, element.length());
		} else {
			fileIdOnly = element;
		}

		// A link without a path points into the current file
		int resolved = 1;

		if (fileIdOnly.length() != 0) {
			String resourceId = FileReader.decodePath(fileIdOnly);
			resourceId = EpubBook.resolvePath(text, resourceId);
			text = resourceId;
			resolved = 0;

			BookRequest manifest = this.book.request;
			ContentAnalyzer.Result.Manifest resourceManager = manifest.opf.manifest;

			Iterator<Map.Entry<String, ContentAnalyzer.Result.ManifestItem>> it =
					resourceManager.itemsById.entrySet().iterator();

			// A linear scan over all manifest items, comparing each href with the resolved path.
			while (it.hasNext()) {
				ContentAnalyzer.Result.ManifestItem resource = it.next().getValue();
				String cached = resource.href;
				if (cached != null) {
					if (cached.equals(resourceId)) {
						resolved = 1;
						break;
					}
				}
			}
		}

		String result;
		if (resolved == 1) {
			if (fileIdPart != null) {
				// The target uses the same path_fragment form as registerId labels, e.g.
				// ch2.xhtml#p3 resolved to Text/ch2.xhtml gives #Text/ch2.xhtml_p3.
				result = String.format("#%s_%s",
						new Object[] {text, fileIdPart});
			} else {
				result = String.format("#%s",
						new Object[] {text});
			}
		} else {
			result = element;
		}

		return result;
	}

	/**
	 * Passes the tag name, its attributes as strings and the preprocessing parameters to
	 * nativePreProc in one long array; the native side can change the offset in slot 1 and the
	 * skip count in slot 11, which are copied back, so PreProcParams.SIZE must be larger than 11.
	 */
	public final String preprocessTag(XmlNode node, PreProcParams pseudoElementDefinitions, int skipEntities) {
		Attribute[] attrArray = toAttributes(node, null);
		String tagName = node.name;

		long[] iparams = new long[PreProcParams.SIZE];
		iparams[0] = this.bookformHandle;
		iparams[1] = pseudoElementDefinitions.offset;
		iparams[2] = pseudoElementDefinitions.preserveSpace ? 1 : 0;
		iparams[3] = pseudoElementDefinitions.styleIndex;
		iparams[4] = pseudoElementDefinitions.parentIndex;
		iparams[5] = pseudoElementDefinitions.elementIndex;
		iparams[6] = pseudoElementDefinitions.vertical ? 1 : 0;
		iparams[7] = pseudoElementDefinitions.inRuby ? 1 : 0;
		iparams[8] = pseudoElementDefinitions.inLink ? 1 : 0;
		iparams[9] = pseudoElementDefinitions.textStart;
		iparams[10] = pseudoElementDefinitions.textEnd;

		String[] strings = Attribute.toStrings(attrArray);

		String text = this.nativePreProc(this.converterHandle, tagName, strings, iparams, skipEntities);

		// Write back modified fields
		pseudoElementDefinitions.offset = iparams[1];
		pseudoElementDefinitions.skipCount = (int) iparams[11];

		return text;
	}

	/**
	 * Returns null when cancelled or when the node is neither type 2 nor type 3. Type 2 nodes have
	 * their image, video and media attributes read and passed on; type 3 nodes go through with
	 * none. The native call may change the ConvState, and only after it are media registered,
	 * anchors added and the node passed to the SMIL importer.
	 */
	public final String convertTag(XmlNode node, boolean childInPre, ConvState outLinkCategories) {
		if (book.cancelled)
			return null;

		int nodeType = node.type;
		String tagName = node.name;

		boolean isValidNode = false;
		int cellFlag = 0;
		ImageData imageInfo = null;
		String audioId = null;
		String audioSrc = null;
		String videoSrc = null;
		Attribute[] attrArray = null;

		if (nodeType == 2) {
			// Conversion mode for elements
			cellFlag = childInPre ? 3 : 1;

			// cellFlag is 1 for type 2 and 0 for type 3, with 2 added inside pre (3 and 2).
			isValidNode = true;

			// Extract attributes from img/svg/video elements for ImageInfo
			String imageUrl = null;

			// img src and image xlink:href are looked up so toAttributes can add the original
			// width and height.
			if (tagName.equalsIgnoreCase("img")) {
				imageUrl = node.getAttribute("src");
			} else if (tagName.equalsIgnoreCase("image")) {
				imageUrl = node.getAttribute("xlink:href");
			} else if (tagName.equalsIgnoreCase("video")) {
				// A missing video width or height comes from the poster image or defaults to 350
				// by 150; it is set on the node before toAttributes runs below, so the native call
				// sees it.
				String poster = node.getAttribute("poster");
				if (poster != null) {
					imageInfo = this.getImageInfo(poster);
				}

				String widthAttr = node.getAttribute("width");
				String heightAttr = node.getAttribute("height");

				if (widthAttr == null) {
					String width = (imageInfo != null)
							? String.format("%d", Integer.valueOf(imageInfo.width))
							: "350";
					node.setAttribute("width", width);
				}

				if (heightAttr == null) {
					String height = (imageInfo != null)
							? String.format("%d", Integer.valueOf(imageInfo.height))
							: "150";
					node.setAttribute("height", height);
				}
			}

			// A video sets no imageUrl, so its attributes carry no original size even when it has
			// a poster.
			if (imageUrl != null) {
				imageInfo = this.getImageInfo(imageUrl);
				attrArray = toAttributes(node, imageInfo);
			} else {
				attrArray = toAttributes(node, null);
			}

			// Handle the audio: scheme
			String hrefValue = node.getAttribute("href");
			// An href of the form audio:path, as resolveAnchor makes it, registers that audio
			// under the path, resolved against "." for copying.
			if (hrefValue == null) {
				hrefValue = node.getAttribute("xlink:href");
			}
			if (hrefValue != null && hrefValue.startsWith("audio:")) {
				audioId = hrefValue.substring("audio:".length());
				audioSrc = EpubBook.resolvePath(".", audioId);
			}

			// A source element fills both audio and video, so it is registered in both maps.
			if (tagName.equalsIgnoreCase("audio") ||
					tagName.equalsIgnoreCase("source")) {
				audioId = node.getAttribute("src");
				audioSrc = audioId;
			}

			if (tagName.equalsIgnoreCase("video") ||
					tagName.equalsIgnoreCase("source")) {
				videoSrc = node.getAttribute("src");
			}
		} else if (nodeType == 3) {
			isValidNode = true;
			cellFlag = childInPre ? 2 : 0;
		}

		String result = null;
		if (isValidNode) {
			// ConvState travels as 13 ints and is read back after the call, so changes the native
			// side makes, such as hidden, are seen below.
			int[] linkCategoryInts = new int[13];
			outLinkCategories.writeTo(linkCategoryInts);

			String[] attrStrings = Attribute.toStrings(attrArray);

			result = this.nativeConvTag(this.converterHandle, tagName, attrStrings,
					linkCategoryInts, cellFlag);

			outLinkCategories.readFrom(linkCategoryInts);

			// Mark the image as used
			if (imageInfo != null && !outLinkCategories.hidden) {
				imageInfo.used = true;
			}

			// Register audio to be copied
			if (audioSrc != null && audioId != null && !outLinkCategories.hidden) {
				this.pageData.audios.put(audioId, audioSrc);
			}

			// Register video to be copied
			if (videoSrc != null && !outLinkCategories.hidden) {
				this.pageData.videos.put(videoSrc, videoSrc);
			}

			// Add media anchors
			if (result != null && result.length() > 0) {
				// An anchor is added only for nodes that produced output; addMediaAnchor checks
				// anchorFile again itself.
				if (this.options.anchorFile != null) {
					this.addMediaAnchor(this.currentFile, node, 0);
				}
			}

			// Pass the element to the SMIL synchronization
			SmilParser smil = this.book.smilParser;
			// With a SMIL document active, the attributes are copied so attrArray stays as it was,
			// and each id value is prefixed with the current file: id p1 in Text/ch1.xhtml becomes
			// Text/ch1.xhtml#p1, while a null id stays null.
			if (smil.docPath != null) {
				String base = this.currentFile;

				// Prefix id attributes with the current file
				Attribute[] modifiedAttrs = null;
				if (attrArray != null) {
					modifiedAttrs = new Attribute[attrArray.length];
					for (int i = 0; i < attrArray.length; i++) {
						modifiedAttrs[i] = new Attribute(attrArray[i].name, attrArray[i].value);

						String attrId = modifiedAttrs[i].name;
						if (attrId != null) {
							if (attrId.equalsIgnoreCase("id")) {
								String name = modifiedAttrs[i].value;
								String combined = name;
								if (combined != null) {
									combined = base + "#" + name;
								}
								modifiedAttrs[i].value = combined;
							}
						}
					}
				}

				// Position in bytes: textSize plus textOffset plus rawText chars times two, the
				// same sum registerId and addMediaAnchor use.
				int textLength = this.pageData.textSize + this.textOffset;
				if (this.rawText != null) {
					textLength += this.rawText.length * 2;
				}

				int pos = textLength;
				// Bit 0 marks a type 2 node; the top bit is added for the first element after
				// smil.initialized is set, since the flag is cleared right after.
				int flags = 0;
				if (nodeType == 2) {
					flags = 1;
				}

				if (smil.importer != null) {
					if (smil.initialized) {
						flags |= 0x80000000;
					}

					smil.initialized = false;

					if (smil.docPath != null) {
						smil.importer.addElement(modifiedAttrs, pos, flags);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same 13-int ConvState exchange as convertTag; the two booleans go as 1 or 0.
	 */
	public final String effectiveElement(ConvState outLinkCategories,
			boolean imageIsValid, boolean useAltText) {
		int[] intValues = new int[13];
		outLinkCategories.writeTo(intValues);

		String result = this.nativeEffectiveElement(this.converterHandle, intValues,
				imageIsValid ? 1 : 0, useAltText ? 1 : 0);

		outLinkCategories.readFrom(intValues);

		return result;
	}

	/**
	 * Records the byte count of text handed over so far (textSize only, without textOffset or
	 * rawText), which is where the next appended text starts.
	 */
	public final void recordPageBreak() {
		int currentOffset = this.pageData.textSize;
		this.pageBreaks.add(Integer.valueOf(currentOffset));
	}

	/**
	 * Does nothing without raw text. Flushes the writer, ignoring a flush failure, cuts the
	 * backing file to charCount * 2 bytes and sets the char length, so truncateTo(10) leaves 20
	 * bytes; content is reset to an empty string.
	 */
	public final void truncateTo(int charCount) throws IOException {
		if (this.rawText != null) {
			Utf16FileBuffer buffer = this.rawText;

			try {
				buffer.writer.flush();
			} catch (IOException ex) {
			}

			buffer.channel.truncate(charCount * 2);

			buffer.length = charCount;
			buffer.content = "";
		}
	}

	/**
	 * Appends bytes straight to aText.txt rather than through textBuffer and adds their count to
	 * textSize; textWritten makes later flushes append. Bytes still held in textBuffer reach the
	 * file only at the next flush, so they land after this stream.
	 */
	public final void appendStream(InputStream input) throws IOException {
		String textPath = String.format("%s/%s", "0001", "Text/aText.txt");
		String resolvedPath = SourceUtils.resolvePath(this.outputDir, textPath);
		resolvedPath = FileReader.normalizePath(resolvedPath);

		OutputStream output = null;
		int totalBytes = 0;

		try {
			output = new FileOutputStream(resolvedPath, true);
			byte[] buffer = new byte[8192];

			while (true) {
				int bytesRead = input.read(buffer);
				if (bytesRead == -1) {
					break;
				}

				output.write(buffer, 0, bytesRead);
				totalBytes += bytesRead;
			}

			PageData data = this.pageData;
			data.textWritten = true;
			data.textSize += totalBytes;
		} finally {
			AppUtils.closeQuietly(output);
		}
	}

	public final void setCss(String css) {
		if (book.cancelled)
			return;

		// A null style sheet is passed on as an empty string.
		String cssText = (css != null) ? css : "";

		super.nativeSetCSS(this.converterHandle, cssText);
	}

	/**
	 * Overwrites the file rather than appending, with the path taken relative to outputDir; the
	 * caller chooses whether a byte order mark leads the text.
	 */
	public final void writeText(String filename, String content,
			boolean writeBom) throws IOException {
		if (book.cancelled)
			return;

		byte[] data = encodeUtf16(content, writeBom);
		if (data != null) {
			writeBytes(filename, data, false);
		}
	}

	/**
	 * Records a pending anchor at the current byte position plus offset, with the node's line,
	 * column and name; the last argument is node.type == 3, which writeAnchorFile prints as a /
	 * before the name.
	 */
	public final void addMediaAnchor(String base, XmlNode node, int offset) {
		if (this.options.anchorFile == null) {
			return;
		}

		if (this.pendingAnchors == null) {
			this.pendingAnchors = new ArrayList<LinkEntry>();
		}

		int pos = this.pageData.textSize + this.textOffset;
		if (this.rawText != null) {
			pos += this.rawText.length * 2;
		}

		int linkNumber = pos + offset;

		int line = node.line;
		int column = node.column;
		String nodeName = node.name;
		boolean isElement = (node.type == 3);

		LinkEntry link = new LinkEntry(linkNumber, base, line, column, nodeName, isElement);
		this.pendingAnchors.add(link);
	}

	/**
	 * Does nothing when cancelled or when data is null; the path is resolved against outputDir and
	 * normalized before writing.
	 */
	public final void writeBytes(String path, byte[] data, boolean append)
			throws IOException {
		if (book.cancelled)
			return;

		if (data == null)
			return;

		String resolved = SourceUtils.resolvePath(this.outputDir, path);
		resolved = FileReader.normalizePath(resolved);

		FileReader.writeFile(resolved, data, append);
	}

	public final void addSvgTable(SvgHandler.ImageMap table) {
		this.svgTables.add(table);
	}

	/**
	 * Uses the current document's directory from pageData as the base.
	 */
	public final void rewriteLinks(XmlNode node) throws Exception {
		rewriteLinks(node, this.pageData.currentDir());
	}

	/**
	 * Links and sources are resolved against the document they sit in: the XHTML being converted,
	 * or for SMIL elements the SMIL file.
	 */
	public final void rewriteLinks(XmlNode node, String baseDir) throws Exception {
		// Process href attribute
		String href = node.getAttribute("href");

		// href goes through resolveLink then resolveAnchor; with footnotes on, a link whose
		// epub:type is exactly noteref turns #x into note:x. The final value goes to checkSvg, so
		// a link to an SVG item aborts the conversion when SVG is disabled.
		if (href != null) {
			String rewritten = resolveLink(baseDir, href);
			href = resolveAnchor(rewritten);

			if (this.footnoteCollector != null) {
				String type = node.getAttribute("epub:type");
				if (type != null) {
					if (type.equals("noteref")) {
						if (href.startsWith("#")) {
							String fileId = href.substring(1);
							href = "note:" + fileId;
						}
					}
				}
			}

			node.setAttribute("href", href);
			checkSvg(href);
		}

		// Process src attribute
		String src = node.getAttribute("src");

		if (src != null) {
			// src only gets path resolution and resource mapping; no fragment is split off.
			String filename = FileReader.decodePath(src);
			src = EpubBook.resolvePath(baseDir, filename);
			src = resolveResource(src);
			node.setAttribute("src", src);
			checkSvg(src);
		}

		// Process xlink:href attribute (SVG image, SVG a)
		String xlinkHref = node.getAttribute("xlink:href");

		if (xlinkHref != null) {
			String rewritten;
			String nodeName = node.name;

			// On an a element xlink:href is a link and takes the href route; on any other element,
			// such as an SVG image, it is a resource path.
			boolean isSvgA = nodeName.equalsIgnoreCase("a");
			if (isSvgA) {
				String linkProcessed = resolveLink(baseDir, xlinkHref);
				rewritten = resolveAnchor(linkProcessed);
			} else {
				String filename = FileReader.decodePath(xlinkHref);
				rewritten = EpubBook.resolvePath(baseDir, filename);
				rewritten = resolveResource(rewritten);
			}

			node.setAttribute("xlink:href", rewritten);
			checkSvg(rewritten);
		}

		// Process poster attribute (video)
		String poster = node.getAttribute("poster");

		if (poster != null) {
			// The poster is mapped like src but is not passed to checkSvg.
			String filename = FileReader.decodePath(poster);
			poster = EpubBook.resolvePath(baseDir, filename);
			poster = resolveResource(poster);
			node.setAttribute("poster", poster);
		}
	}

	/**
	 * One row per TOC entry whose target is a label key: normalized target, byte position of the
	 * label and title, empty when null. Entries with no label are left out, and cancelling
	 * mid-loop returns without writing link_m.tbl; the file is UTF-16LE with a BOM.
	 */
	public final void writeLinkMTable(NavReader.Toc config) throws IOException {
		if (book.cancelled)
			return;

		Map<Integer, NavReader.Toc.Entry> links = config.entries;
		Map<String, Integer> fileLinks = this.pageData.labels;

		StringBuilder text = new StringBuilder();
		text.append("2.0.400.200");
		text.append("\r\n");
		// Column header line; the rows below follow its three tab-separated columns.
		text.append("\u30e9\u30d9\u30eb\u540d\t\u7d44\u7248\u30c6\u30ad\u30b9\u30c8\u306e\u30d0\u30a4\u30c8\u6570\t\u30bf\u30a4\u30c8\u30eb");
		text.append("\r\n");

		for (Map.Entry<Integer, NavReader.Toc.Entry> entry : links.entrySet()) {
			if (book.cancelled)
				return;

			NavReader.Toc.Entry link = entry.getValue();

			String href = link.target;
			String title = link.title;

			if (title == null) {
				title = "";
			}

			Integer pageOffset = fileLinks.get(href);
			if (pageOffset != null) {
				String fileId = FileReader.normalizePath(href);
				text.append(String.format("%s\t%d\t%s", fileId, pageOffset, title));
				text.append("\r\n");
			}
		}

		String filename = String.format("%s/%s", "0001", "Info/link_m.tbl");
		String content = text.toString();
		this.writeText(filename, content, true);
	}

	/**
	 * Flushes textBuffer to aText.txt, overwriting when append is false. For a file that is not
	 * the last it then empties the buffer and stops; for the last it finishes pageData, optionally
	 * optimizes the text while moving all recorded positions, builds aText.dat from the result and
	 * deletes the text file.
	 */
	public final void finishText(boolean append, boolean isLastFile) throws Exception {
		if (book.cancelled)
			return;

		byte[] data = this.pageData.textBuffer.toByteArray();

		String textPath = String.format("%s/%s", "0001", "Text/aText.txt");
		// An empty buffer writes nothing, so an earlier file is not cut by a non-appending call.
		if (data.length > 0) {
			this.writeBytes(textPath, data, append);
			this.pageData.textWritten = true;
		}

		if (!isLastFile) {
			// The buffer is emptied but textSize is not, so positions keep counting total bytes.
			this.pageData.textBuffer.reset();
			return;
		}

		this.pageData.finish();

		String tmpFile = SourceUtils.resolvePath(this.outputDir,
				SourceUtils.resolvePath("0001", "Text/aText.txt"));
		tmpFile = FileReader.normalizePath(tmpFile);

		String datFile = SourceUtils.resolvePath(this.outputDir,
				SourceUtils.resolvePath("0001", "Text/aText.dat"));
		datFile = FileReader.normalizePath(datFile);

		if (options.fullOptimize || options.optimize) {
			String tmpFile2 = SourceUtils.resolvePath(this.outputDir,
					SourceUtils.resolvePath("0001", "Text/aText.tmp"));
			tmpFile2 = FileReader.normalizePath(tmpFile2);

			// Positions are collected before optimizing and written back only after success, so a
			// failure leaves them as they were.
			int[] offsets = collectOffsets();

			// The dpi is 96 in both modes; optimize clears preserveLayout, and fullOptimize turns
			// on every merge flag except ruby and clears every keep flag.
			OptimizeOptions svgHeightSettings = new OptimizeOptions();
			svgHeightSettings.dpi = 96;
			if (options.optimize) {
				svgHeightSettings.preserveLayout = false;
			}

			if (options.fullOptimize) {
				svgHeightSettings.mergeLines = true;
				svgHeightSettings.mergeSpaces = true;
				svgHeightSettings.mergeRuns = true;
				svgHeightSettings.mergeRuby = false;
				svgHeightSettings.mergeStyles = true;
				svgHeightSettings.mergeFonts = true;
				svgHeightSettings.mergeColors = true;
				svgHeightSettings.mergeSizes = true;

				svgHeightSettings.keepImages = false;
				svgHeightSettings.keepLinks = false;
				svgHeightSettings.keepNotes = false;
				svgHeightSettings.keepAudio = false;
				svgHeightSettings.keepVideo = false;
				svgHeightSettings.keepSvg = false;
			}

			int result = optimizeText(tmpFile, tmpFile2, offsets, svgHeightSettings);
			// -1 is reported as out of memory; any other result of 0 or less is put into the
			// message as a number.
			if (result <= 0) {
				String errorMsg = null;

				if (result != -1) {
					errorMsg = ErrorMessage.buildMessage(
						ErrorMessage.ErrorType.OPTIMIZE_ERROR,
						ErrorMessage.ErrorDetail.NONE,
						String.format("%d", Integer.valueOf(result)));
				} else {
					errorMsg = ErrorMessage.buildMessage(
						ErrorMessage.ErrorType.OPTIMIZE_ERROR,
						ErrorMessage.ErrorDetail.OUT_OF_MEMORY,
						null);
				}

				throw new Exception(errorMsg);
			}

			this.applyOffsets(offsets);

			new File(tmpFile).delete();

			// From here tmpFile names the optimized file, so buildDat reads it and it is the one
			// deleted afterwards.
			tmpFile = tmpFile2;
		}

		File textFileObj = new File(tmpFile);
		// buildDat gets the final text's length in bytes.
		this.buildDat(datFile, tmpFile, (int) textFileObj.length());

		textFileObj.delete();
	}

	/**
	 * Releases the native converter and bookform, zeroing the handle so a repeated call does not
	 * free it again, closes the raw-text writer and deletes the temp file.
	 */
	public final void release() {
		releaseConverter();

		if (this.bookformHandle != 0L) {
			super.nativeReleaseBookform(this.bookformHandle);
			this.bookformHandle = 0L;
		}

		if (this.rawText != null) {
			AppUtils.closeQuietly(this.rawText.writer);
		}

		File tmp = this.tmpFile;
		if (tmp.exists()) {
			this.tmpFile.delete();
		}
	}

	/**
	 * Encodes text as UTF-16LE without a BOM into textBuffer and adds its byte count to textSize;
	 * empty text is ignored.
	 */
	public final void appendUtf16(String text) throws Exception {
		if (book.cancelled) {
			return;
		}

		if (text.length() == 0) {
			return;
		}

		byte[] data = text.getBytes("UTF-16LE");

		PageData data2 = this.pageData;
		ByteArrayOutputStream stream = data2.textBuffer;

		int currentSize = stream.size();
		int totalSize = currentSize + data.length;

		// When the new data would push the buffer past 8192 bytes, the buffer is flushed first and
		// the data is then written whole, so one long string can leave more than 8192 bytes
		// buffered. With 8000 buffered and 400 new, 8400 > 8192: the 8000 go to the file and the
		// 400 stay.
		if (totalSize > 8192) {
			// The first flush overwrites aText.txt because textWritten is still false; later
			// flushes append.
			this.finishText(data2.textWritten, false);
		}

		PageData writeTarget = this.pageData;
		OutputStream out = writeTarget.textBuffer;
		out.write(data);
		writeTarget.textSize += data.length;
	}

	/**
	 * Labels are fileId or fileId_fragment, the form resolveLink targets, and hold the current
	 * byte position; registering the same label again keeps the later position.
	 */
	public final void registerId(String fileId, String fragment) {
		String anchor = null;
		if (fragment != null) {
			anchor = String.format("%s_%s", fileId, fragment);
		} else {
			anchor = fileId;
		}

		int position = this.pageData.textSize + this.textOffset;
		if (this.rawText != null) {
			position += this.rawText.length * 2;
		}

		this.pageData.labels.put(anchor, Integer.valueOf(position));
	}

	/**
	 * Returns chars, not bytes; 0 before the first writeRaw.
	 */
	public final int getTextLength() {
		if (this.rawText != null) {
			return this.rawText.length;
		}

		return 0;
	}

	/**
	 * Opens the buffer on the first call. length grows by chars, content keeps the last non-empty
	 * string, and the same text goes to the footnote collector when there is one.
	 */
	public final void writeRaw(String text) throws IOException {
		if (this.rawText == null) {
			this.rawText = new Utf16FileBuffer(this.tmpFile);
		}

		Utf16FileBuffer buffer = this.rawText;
		buffer.writer.write(text);

		buffer.length += text.length();

		if (text.length() > 0) {
			buffer.content = text;
		}

		if (this.footnoteCollector != null) {
			this.footnoteCollector.appendText(text, true);
		}
	}

	/** Text to put in front of a footnote's own text; none in this converter. */
	public final String getLeadingText() {
		return null;
	}

	/** Text to put after a footnote's own text; none in this converter. */
	public final String getTrailingText() {
		return null;
	}

	/** The cover image (a book path) is written to the image tables like a used image. */
	public final void setCoverImage(String path) {
		// getImageInfo creates and caches the entry when needed; only the used flag is changed
		// here.
		ImageData cover = getImageInfo(path);
		if (cover != null) {
			cover.used = true;
		}
	}

	/**
	 * Returns the last recorded file name; an empty list throws IndexOutOfBoundsException.
	 */
	public final String lastPageId() {
		List<String> list = this.pageData.fileNames;

		int lastIndex = list.size() - 1;

		return list.get(lastIndex);
	}

	/**
	 * Entries are cached per URL, so each image is read once. On a miss the bytes are read and
	 * sniffed as PNG, JPEG or BMP for size and dpi; a failure or a zero side falls back to
	 * DisplayUtil.getImageSize and finally to 320 by 320 at 72 dpi. A URL whose path cannot be
	 * resolved returns null and is not cached.
	 */
	public final ImageData getImageInfo(String imageUrl) {
		ImageData imageInfo = this.pageData.images.get(imageUrl);

		if (imageInfo == null) {
			String resolvedPath;
			try {
				resolvedPath = EpubBook.resolvePath(".", imageUrl);
			} catch (Exception e) {
				return null;
			}

			try {
				byte[] data = null;

				BookRequest manifest = this.book.request;
				ContentAnalyzer.Result.Manifest resourceManager = manifest.opf.manifest;

				ContentAnalyzer.Result.ManifestItem resource = resourceManager.itemsByHref.get(imageUrl);

				// With keepOriginalPaths, an SVG item is read through PngFileReader from the
				// book's directory by its href; every other image is read from the content source.
				if (this.options.keepOriginalPaths && resource != null && resource.mediaType != null &&
						resource.mediaType.equals("image/svg+xml")) {
					String epubDirSource = PngFileReader.getEpubDir(this.book);
					data = PngFileReader.readPng(epubDirSource, resource.href);
				} else {
					data = FileReader.readBytes(this.book.contentSource, resolvedPath);
				}

				if (data != null) {
					new ImageHeaderReader();
					imageInfo = new ImageData();

					imageInfo.path = resolvedPath;

					String format = null;

					byte[] headerBytes = ImageHeaderReader.slice(data, 0L, 8L);

					// Signatures are tried in order: eight bytes for PNG, then two each for JPEG
					// and BMP; any other image is FORMAT_OTHER and gets no size read here.
					if (Arrays.equals(headerBytes, ImageHeaderReader.PNG_SIGNATURE)) {
						format = ImageData.FORMAT_PNG;
					}

					if (format == null) {
						byte[] twoBytes = ImageHeaderReader.slice(data, 0L, 2L);
						if (Arrays.equals(twoBytes, ImageHeaderReader.JPEG_SIGNATURE)) {
							format = ImageData.FORMAT_JPEG;
						}
					}

					if (format == null) {
						byte[] twoBytes = ImageHeaderReader.slice(data, 0L, 2L);
						if (Arrays.equals(twoBytes, ImageHeaderReader.BMP_SIGNATURE)) {
							format = ImageData.FORMAT_BMP;
						}
					}

					if (format == null) {
						format = ImageData.FORMAT_OTHER;
					}

					imageInfo.format = format;

					// Parse pHYs/IHDR for PNG
					if (format.equals(ImageData.FORMAT_PNG)) {
						// Walks the PNG chunks after the eight-byte signature, each being length
						// (4), type (4), data and a 4-byte CRC; it stops once both IHDR and pHYs
						// were read or the offset passes the end of the data.
						byte[] pngHeader = ImageHeaderReader.slice(data, 0L, 8L);
						int dataOffset = 0;
						int basePoint = 0;

						if (Arrays.equals(pngHeader, ImageHeaderReader.PNG_SIGNATURE)) {
							dataOffset += 8;
							int index = basePoint;

							while (index < data.length) {
								int chunkLength = (int)ImageHeaderReader.readInt(data, dataOffset, 4L);
								dataOffset += 4;
								String chunkType;

								byte[] typeBytes = ImageHeaderReader.slice(data, dataOffset, 4L);
								final String charset = "ISO-8859-1";

								if (charset.equalsIgnoreCase("java")) {
									chunkType = new String(typeBytes);
								} else {
									chunkType = new String(typeBytes, charset);
								}

								dataOffset += 4;

								if (chunkType.equalsIgnoreCase(ImageHeaderReader.CHUNK_IHDR)) {
									// IHDR: width(4) + height(4) + ...
									int width = (int)ImageHeaderReader.readInt(data, dataOffset, 4L);
									// IHDR data is 13 bytes, so the five single bytes after width
									// and height are skipped before the CRC.
									dataOffset += 4;
									int height = (int)ImageHeaderReader.readInt(data, dataOffset, 4L);
									imageInfo.width = width;
									imageInfo.height = height;
									dataOffset += 4 + 1 + 1 + 1 + 1 + 1;
									basePoint++;
								} else if (chunkType.equalsIgnoreCase(ImageHeaderReader.CHUNK_PHYS)) {
									// pHYs: x_ppm(4) + y_ppm(4) + unit(1)
									int xDpi = (int)ImageHeaderReader.readInt(data, dataOffset, 4L);
									dataOffset += 4;
									int yDpi = (int)ImageHeaderReader.readInt(data, dataOffset, 4L);
									dataOffset += 4;
									int unitType = (int)ImageHeaderReader.readInt(data, dataOffset, 1L);
									dataOffset += 1;

									// unit: 0=unknown, 1=meter
									if (unitType == 1) {
										// convert px/m to dpi
										float dpiFactor = 39.37008f;
										// 39.37008 is inches per metre, so 2835 pixels per metre
										// becomes 72 dpi; for any other unit the raw values are
										// stored as dpi.
										xDpi = (int)((float)xDpi / dpiFactor);
										yDpi = (int)((float)yDpi / dpiFactor);
									}
									imageInfo.dpiX = xDpi;
									imageInfo.dpiY = yDpi;
									basePoint++;
								} else {
									dataOffset += chunkLength;
								}

								dataOffset += 4;

								if (basePoint == 2) {
									break;
								}

								index = dataOffset;
							}
						}
					} else if (format.equals(ImageData.FORMAT_JPEG)) {
						ImageHeaderReader.readJpeg(data, imageInfo);
					} else if (format.equals(ImageData.FORMAT_BMP)) {
						byte[] bmpHeader = ImageHeaderReader.slice(data, 0L, 2L);
						if (Arrays.equals(bmpHeader, ImageHeaderReader.BMP_SIGNATURE)) {
							// BMP header (little-endian): width and height at 18 and 22, horizontal
							// and vertical pixels per meter at 38 and 42.
							int width = (int)ImageHeaderReader.readIntLE(data, 18L, 4L);
							int height = (int)ImageHeaderReader.readIntLE(data, 22L, 4L);
							int xLpm = (int)ImageHeaderReader.readIntLE(data, 38L, 4L);
							int yLpm = (int)ImageHeaderReader.readIntLE(data, 42L, 4L);

							imageInfo.width = width;
							imageInfo.height = height;

							// lpm to dpi
							float dpiFactor = 39.37008f;
							// Pixels per metre become dpi the same way as for PNG; 3780 gives 96.
							imageInfo.dpiX = (int)((float)xLpm / dpiFactor);
							imageInfo.dpiY = (int)((float)yLpm / dpiFactor);
						}
					}

					// The index is the cache size plus one at creation, so the first image gets 1
					// and is later written as 0001.dat.
					imageInfo.index = this.pageData.images.size() + 1;
					imageInfo.url = imageUrl;

					// A zero width or height drops the parsed result, so the fallback below runs.
					if (imageInfo.width == 0) {
						imageInfo = null;
					} else if (imageInfo.height == 0) {
						imageInfo = null;
					}
				}
			} catch (Exception ex) {
				imageInfo = null;
			}

			// dimension fallback
			if (imageInfo == null) {
				// Fallback sizes come from DisplayUtil.getImageSize; a zero area or an exception
				// drops this entry too.
				try {
					if (imageInfo == null) {
						imageInfo = new ImageData();

						imageInfo.index = this.pageData.images.size() + 1;
						imageInfo.path = resolvedPath;
						imageInfo.url = imageUrl;

						imageInfo.width = 320;
						imageInfo.height = 320;

						imageInfo.dpiX = 72;
						imageInfo.dpiY = 72;
					}

					int[] size = DisplayUtil.getImageSize(this.book.contentSource, resolvedPath);

					imageInfo.width = size[0];
					imageInfo.height = size[1];

					int area = imageInfo.width * imageInfo.height;
					if (area == 0) {
						imageInfo = null;
					}
				} catch (Exception ex) {
					imageInfo = null;
				}
			}

			// final fallback
			if (imageInfo == null) {
				// Last resort, so callers get an entry for any URL whose path resolves.
				imageInfo = new ImageData();

				imageInfo.index = this.pageData.images.size() + 1;
				imageInfo.path = resolvedPath;
				imageInfo.url = imageUrl;

				imageInfo.width = 320;
				imageInfo.height = 320;

				imageInfo.dpiX = 72;
				imageInfo.dpiY = 72;
			}

			// Cached under the URL as given, also when only defaults were set.
			this.pageData.images.put(imageUrl, imageInfo);
		}

		// dimension correction
		if (imageInfo != null && (imageInfo.width == 0 || imageInfo.height == 0)) {
			// A cached entry with a zero side is reset to 320 by 320 and then given DisplayUtil's
			// size if that call succeeds.
			imageInfo.width = 320;
			imageInfo.height = 320;

			try {
				String resolvedPath = EpubBook.resolvePath(".", imageUrl);
				int[] size = DisplayUtil.getImageSize(this.book.contentSource, resolvedPath);

				imageInfo.width = size[0];
				imageInfo.height = size[1];
			} catch (Exception ex) {}
		}

		return imageInfo;
	}

	/**
	 * Writes the settings tables straight under outputDir: viewSetting, formSetting and
	 * compSetting come from the settings archive when readSettingsZip loaded them, otherwise from
	 * pageData text. Paragraph and character styles are written only when not empty, and
	 * versionInfo.txt last, with a BOM.
	 */
	public final void writeTables() throws IOException {
		if (book.cancelled)
			return;

		PageData.Settings settingsData = this.pageData.settings;

		// viewSetting
		String viewSettingText = (settingsData != null && settingsData.viewSetting != null)
				? new String(settingsData.viewSetting, "UTF-16LE") : this.pageData.viewSetting;

		if (options.resetViewSetting) {
			// Replace the first field of the third line with "0"
			StringBuilder sb = new StringBuilder();
			// Every field of the third line gets a tab after it and every line a CR LF, so 5 tab A
			// becomes 0 tab A tab, CR LF; split also drops trailing empty lines.
			String[] lines = viewSettingText.split("\r\n");

			for (int i = 0; i < lines.length; i++) {
				if (i == 2) {
					String[] fields = lines[i].split("\t");
					for (int j = 0; j < fields.length; j++) {
						if (j == 0) {
							sb.append("0");
						} else {
							sb.append(fields[j]);
						}
						sb.append("\t");
					}
				} else {
					sb.append(lines[i]);
				}
				sb.append("\r\n");
			}
			viewSettingText = sb.toString();
		}

		this.writeText("viewSetting.tbl", viewSettingText, false);

		// formSetting
		if (settingsData != null && settingsData.formSetting != null) {
			// Archive bytes are written as they are; text from pageData is encoded as UTF-16LE
			// without a BOM.
			this.writeBytes("formSetting.tbl",
					settingsData.formSetting, false);
		} else {
			String formText = this.pageData.formSetting;
			if (formText != null && formText.length() > 0) {
				this.writeText("formSetting.tbl", formText, false);
			}
		}

		// compSetting
		if (settingsData != null && settingsData.compSetting != null) {
			this.writeBytes("compSetting.tbl",
					settingsData.compSetting, false);
		} else {
			String compText = this.pageData.compSetting;
			if (compText != null && compText.length() > 0) {
				this.writeText("compSetting.tbl", compText, false);
			}
		}

		// paragStyle
		String paragText = this.pageData.paragStyle;
		if (paragText != null && paragText.length() > 0) {
			this.writeText("paragStyle.tbl", paragText, false);
		}

		// charStyle
		String charText = this.pageData.charStyle;
		if (charText != null && charText.length() > 0) {
			this.writeText("charStyle.tbl", charText, false);
		}

		String versionText = "2.0.400";
		this.writeText("versionInfo.txt", versionText, true);
	}

	/**
	 * A null path leaves settings untouched; otherwise settings is replaced by a fresh empty
	 * object before reading, so a failed read leaves empty settings. The archive is read whole
	 * through nativeReadDa2StreamBytes, the content source is disconnected in every case, and the
	 * bytes are unzipped in memory.
	 */
	public final void readSettingsZip(String localPath) {
		if (localPath == null) {
			return;
		}

		PageData.Settings settings = new PageData.Settings();
		this.pageData.settings = settings;

		// Open InputStream via ContentSource
		ContentSource source = this.book.contentSource;
		InputStream zipInput = null;

		byte[] zipData = null;
		try {
			zipInput = source.open(localPath, null);
			if (zipInput != null) {
				zipData = MCCImportEPUB.nativeReadDa2StreamBytes(zipInput);
			}
		} finally {
			if (zipInput != null) {
				try {
					zipInput.close();
				} catch (IOException ex) {
				}
			}
			source.disconnect();
		}

		if (zipData == null) {
			return;
		}

		ZipInputStream zin = null;
		byte[] buffer = new byte[1024];

		try {
			zin = new ZipInputStream(new ByteArrayInputStream(zipData));

			while (true) {
				ZipEntry entry = zin.getNextEntry();
				if (entry == null) {
					break;
				}

				if (entry.isDirectory()) {
					continue;
				}

				// Read entry data
				byte[] entryData = null;
				// An entry that fails to read is stored as null.
				ByteArrayOutputStream entryStream = null;

				try {
					entryStream = new ByteArrayOutputStream();
					int bytesRead = 0;

					while (true) {
						bytesRead = zin.read(buffer);
						if (bytesRead == -1) {
							break;
						}
						entryStream.write(buffer, 0, bytesRead);
					}

					entryData = entryStream.toByteArray();
				} catch (IOException ex) {
					entryData = null;
				} finally {
					if (entryStream != null) {
						try {
							entryStream.close();
						} catch (IOException ex) {
						}
					}
				}

				// Match entry name and store
				String entryName = entry.getName();
				// Names must match exactly, so an entry inside a folder is ignored like any
				// unknown name; a repeated name keeps the last entry.
				if (entryName != null) {
					if (entryName.equals("viewSetting.tbl")) {
						settings.viewSetting = entryData;
					} else if (entryName.equals("compSetting.tbl")) {
						settings.compSetting = entryData;
					} else if (entryName.equals("formSetting.tbl")) {
						settings.formSetting = entryData;
					} else if (entryName.equals("user.dat")) {
						settings.userData = entryData;
					} else if (entryName.equals("tts_param.tbl")) {
						settings.ttsParam = entryData;
					} else if (entryName.equals("tts_userDic.dat")) {
						settings.ttsUserDic = entryData;
					} else if (entryName.equals("vtml_param.tbl")) {
						settings.vtmlParam = entryData;
					} else if (entryName.equals("vtml_userDic.dat")) {
						settings.vtmlUserDic = entryData;
					}
				}
			}
		} catch (IOException ex) {
		} finally {
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Reads the composition settings archive that options.extraSettings names and writes what it
	 * holds over what the import wrote: the settings tables (writeTables takes them from it), the
	 * speech parameters and dictionaries (unless SMIL tables give the sound) and the user data
	 * (as user_org.dat when the host gave its own user data).
	 */
	public final void writeExtra() throws IOException {
		readSettingsZip(options.extraSettings);
		writeTables();
		PageData.Settings settings = this.pageData.settings;
		if (book.cancelled)
			return;
		String[] names = {"tts_param.tbl", "tts_userDic.dat", "vtml_param.tbl", "vtml_userDic.dat"};
		byte[][] data = {settings.ttsParam, settings.ttsUserDic, settings.vtmlParam, settings.vtmlUserDic};
		for (int i = 0; i < names.length; i++) {
			// Speech files go to 0001/Sound only when the SMIL parser produced no tables.
			if (data[i] != null && book.smilParser.tableCount == 0) {
				this.writeBytes(String.format("%s/%s/%s", "0001", "Sound", names[i]), data[i], false);
			}
		}
		if (settings.userData != null) {
			this.writeBytes(options.userData != null ? "user_org.dat" : "user.dat", settings.userData, false);
		}
	}

	/**
	 * One row per label in map order (normalized key, byte position, empty title) under the same
	 * header as link_m.tbl; cancelling mid-loop writes nothing.
	 */
	public final void writeIdLinks() throws IOException {
		if (book.cancelled)
			return;

		Map<String, Integer> fileLinks = this.pageData.labels;

		StringBuilder text = new StringBuilder();
		text.append("2.0.400.200");
		text.append("\r\n");
		text.append("\u30e9\u30d9\u30eb\u540d\t\u7d44\u7248\u30c6\u30ad\u30b9\u30c8\u306e\u30d0\u30a4\u30c8\u6570\t\u30bf\u30a4\u30c8\u30eb");
		text.append("\r\n");

		for (Map.Entry<String, Integer> entry : fileLinks.entrySet()) {
			if (book.cancelled)
				return;

			String href = entry.getKey();
			Integer pageOffset = entry.getValue();
			String title = "";

			String fileId = FileReader.normalizePath(href);
			text.append(String.format("%s\t%d\t%s", fileId, pageOffset, title));
			text.append("\r\n");
		}

		String filename = String.format("%s/%s", "0001", "Info/link_h.tbl");
		String content = text.toString();
		this.writeText(filename, content, true);
	}

	/**
	 * Nothing is written without a collector or without footnotes. Rows give label, start and end
	 * positions (moved by applyOffsets after optimization), title and kind, written to
	 * 0001/Info/note.tbl with a BOM.
	 */
	public final void writeNoteTable() throws IOException {
		FootnoteCollector manager = this.footnoteCollector;
		if (manager == null)
			return;

		// footnote count
		int fnCount = manager.getFootnoteCount();
		if (fnCount <= 0)
			return;

		StringBuilder sb = new StringBuilder();

		// header
		sb.append("2.0.610.210\r\n");
		// Five-column header, after a first line that differs from the other tables'.
		sb.append("\u30e9\u30d9\u30eb\u540d\t\u958b\u59cb\u30c6\u30ad\u30b9\u30c8\u30dd\u30a4\u30f3\u30bf\t\u7d42\u4e86\u30c6\u30ad\u30b9\u30c8\u30dd\u30a4\u30f3\u30bf\t\u30bf\u30a4\u30c8\u30eb\t\u30ea\u30b9\u30c8\u8868\u793a\r\n");

		// footnote data
		for (int i = 0; i < fnCount; i++) {
			String line = null;

			FootnoteCollector.Footnote fn = (i >= 0 || i < manager.footnotes.size())
					? manager.footnotes.get(i)
					: null;

			if (fn != null && fn.text != null) {
				line = String.format("%s\t%d\t%d\t%s\t%d\r\n",
					fn.label,
					Integer.valueOf(fn.start),
					Integer.valueOf(fn.end),
					fn.title,
					Integer.valueOf(fn.kind));
			}

			sb.append(line);
		}

		String filePath = String.format("%s/%s", "0001", "Info/note.tbl");
		String content = sb.toString();
		this.writeText(filePath, content, true);
	}

	/**
	 * A used image is copied as NNNN.dat (index padded to four digits) into 0001/Image and listed
	 * in image.tbl with the smaller of its two dpi values, and in gaiji.tbl with a ../Image path;
	 * an unused one has NNNN.dat and NNNN.dat__ deleted. Index 7 at 72 by 96 dpi gives 0007.dat
	 * with dpi 72.
	 */
	public final void writeImageTables() throws IOException {
		if (book.cancelled)
			return;

		StringBuilder tblSb = new StringBuilder();
		tblSb.append("2.0.400.200");
		tblSb.append("\r\n");
		tblSb.append("MCC\u5185\u306e\u30d5\u30a1\u30a4\u30eb\u540d\t\u5143\u306e\u30d5\u30a1\u30a4\u30eb\u540d\tDPI");
		tblSb.append("\r\n");

		StringBuilder gaijiSb = new StringBuilder();
		gaijiSb.append("2.0.400.200");
		gaijiSb.append("\r\n");
		gaijiSb.append("MCC\u5185\u306e\u30d5\u30a1\u30a4\u30eb\u540d\t\u5143\u306e\u30d5\u30a1\u30a4\u30eb\u540d");
		gaijiSb.append("\r\n");

		for (Map.Entry<String, ImageData> entry : this.pageData.images.entrySet()) {
			ImageData imageInfo = entry.getValue();

			String outputFile = String.format("%04d.dat", Integer.valueOf(imageInfo.index));

			String outputPath = String.format("%s/%s/%s", this.outputDir, "0001",
					String.format("Image/%s", outputFile));

			if (imageInfo.used) {
				// The image itself goes to NNNN.dat, as image.tbl names it.
				FileReader.copyFile(book.contentSource, imageInfo.path, outputPath);
				int dpi = Math.min(imageInfo.dpiX, imageInfo.dpiY);
				tblSb.append(String.format("%s\t%s\t%d",
						outputFile, imageInfo.url, Integer.valueOf(dpi)));
				tblSb.append("\r\n");

				String gaijiFile = String.format("../Image/%s", outputFile);
				gaijiSb.append(String.format("%s\t%s", gaijiFile, imageInfo.url));
				gaijiSb.append("\r\n");
			} else {
				FileReader.deleteFile(outputPath);
				FileReader.deleteFile(outputPath + "__");
			}
		}

		String tblPath = String.format("%s/%s", "0001", "Image/image.tbl");
		String tblContent = tblSb.toString();
		this.writeText(tblPath, tblContent, true);

		String gaijiPath = String.format("%s/%s", "0001", "Gaiji/gaiji.tbl");
		String gaijiContent = gaijiSb.toString();
		this.writeText(gaijiPath, gaijiContent, true);
	}

	/**
	 * Two passes over pageData.fonts: numbers are given first, then embedded fonts are exported
	 * and listed. Non-embedded fonts get no row, and cancelling at any point skips font.tbl.
	 */
	public final void writeFontTable() throws IOException {
		if (book.cancelled)
			return;

		// Build tbl header
		StringBuilder sb = new StringBuilder();
		sb.append("2.0.400.200");
		sb.append("\r\n");
		sb.append("\u30d5\u30a9\u30f3\u30c8\u540d\t\u30d5\u30a9\u30f3\u30c8\u30d5\u30a1\u30a4\u30eb\u30d1\u30b9\t\u6a2a\u7d44\u304b\u306a\u8a70\u3081\u30c6\u30fc\u30d6\u30eb\u30d1\u30b9\t\u7e26\u7d44\u304b\u306a\u8a70\u3081\u30c6\u30fc\u30d6\u30eb\u30d1\u30b9\t\u6b27\u6587\u30d4\u30c3\u30c1\u30c6\u30fc\u30d6\u30eb\u30d1\u30b9\t\u7a2e\u985e\t\u66f8\u4f53\u756a\u53f7");
		sb.append("\r\n");

		Map<?, ?> nameMap = this.pageData.fonts;
		SortedMap<Integer, FontEntry> indexedFonts = this.pageData.fontsByNumber;

		// New numbers continue after the highest key in fontsByNumber; with keys up to 5, two
		// fonts with no number and no known alias get 6 and 7.
		int maxIndex = 0;
		if (indexedFonts != null && indexedFonts.size() > 0) {
			maxIndex = indexedFonts.lastKey().intValue();
		}

		// Assign font numbers to fonts missing one
		for (Map.Entry<?, ?> entry : nameMap.entrySet()) {
			if (book.cancelled)
				return;

			FontEntry font = (FontEntry) entry.getValue();

			// Number 0 means unassigned; the first alias that ConvertOptions.findFont knows lends
			// its number.
			if (font.number == 0 && font.aliases != null) {
				for (String resolvedName : font.aliases) {
					FontEntry resolved = ConvertOptions.findFont(resolvedName);
					if (resolved != null) {
						font.number = resolved.number;
						break;
					}
				}
			}

			if (font.number == 0) {
				maxIndex++;
				font.number = maxIndex;
			}
		}

		// Export embedded fonts and write their table lines
		for (Map.Entry<?, ?> entry : nameMap.entrySet()) {
			if (book.cancelled)
				return;

			FontEntry font = (FontEntry) entry.getValue();
			if (font.embedded) {
				try {
					boolean needWrite;

					if (!book.cancelled) {
						FontReader reader = new FontReader();

						// Type 2 fonts are listed with their fields as they are; other types are
						// read, their data written to Fonts/NNN.dat and their pitch table to
						// Fonts/NNN.pit, named by the number from the first pass, e.g. 006.dat.
						if (font.type != 2) {
							String fontPath = font.path;

							FontReader.Entry fontEntry =
									reader.read(book.contentSource, fontPath, -1);

							if (fontEntry == null || book.cancelled) {
								needWrite = false;
							} else {

								// font data
								String outputRef;
								byte[] data = this.readFontData(fontEntry);
								if (data != null && data.length > 0) {
									FileReader.toTablePath(fontPath).indexOf(".");
									String subPath = String.format("Fonts/%03d.dat", Integer.valueOf(font.number));
									String path = String.format("%s/%s", this.outputDir, subPath);
									FileReader.writeFile(path, data);
									outputRef = FileReader.normalizePath(subPath);
								} else {
									// Without font data the font file column is empty.
									outputRef = "";
								}

								font.fontFile = outputRef;

								if (book.cancelled) {
									needWrite = false;
								} else {
									// Both kana table paths are written empty.
									font.horizontalKanaTable = "";

									if (book.cancelled) {
										needWrite = false;
									} else {
										font.verticalKanaTable = "";

										if (book.cancelled) {
											needWrite = false;
										} else {
											// PIT
											String pitRef;
											byte[] pitData = buildPitchTable(fontEntry);
											if (pitData != null &&
													pitData.length > 0) {
												String outputRefPit =
														String.format("Fonts/%03d.pit", Integer.valueOf(font.number));
												String absPath =
														String.format("%s/%s", this.outputDir,
																outputRefPit);
												FileReader.writeFile(
														absPath, pitData, false);

												// relative path
												pitRef =
														FileReader.normalizePath(outputRefPit);
											} else {
												pitRef = "";
											}

											font.pitchTable = pitRef;

											needWrite = true;
										}
									}
								}

							}
						} else {
							needWrite = true;
						}
					} else {
						needWrite = false;
					}

					if (needWrite) {
						String name = font.path;
						if (font.type != 1 && font.type != 2 && font.type == 3) {
							FileReader.normalizePath(name);
						}

						// Row columns: name, font file, horizontal and vertical kana tables, pitch
						// table, kind and number; an exception while exporting drops only that
						// font's row.
						String line = String.format(
								"%s\t%s\t%s\t%s\t%s\t%d\t%d\r\n",
								font.name,
								FileReader.toTablePath(font.fontFile),
								FileReader.toTablePath(font.horizontalKanaTable),
								FileReader.toTablePath(font.verticalKanaTable),
								FileReader.toTablePath(font.pitchTable),
								Integer.valueOf(font.kind),
								Integer.valueOf(font.number));

						sb.append(line);
					}
				} catch (Exception ex) {}
			}
		}

		// Write font.tbl
		if (book.cancelled)
			return;

		String tblFile = "Fonts/font.tbl";
		String content = sb.toString();
		this.writeText(tblFile, content, true);
	}

	/**
	 * HTML content pages: the spine's scripted pages (EPUB "scripted": their scripts run in the
	 * reader's web view only) and the book files they name are copied to 0001/Html as NNNN.ext.
	 * Html/html.tbl maps each stored name to its book path (the name the viewer restores it under),
	 * and Html/html_files.tbl gives each page's text position (byte offset of its text in aText)
	 * and its book path.
	 */
	public final void writeHtmlTables() throws IOException {
		if (book.cancelled)
			return;

		String header = "2.0.400.200\r\n";
		StringBuilder files = new StringBuilder(header + "MCC\u5185\u306e\u30d5\u30a1\u30a4\u30eb\u540d\t\u5143\u306e\u30d5\u30a1\u30a4\u30eb\u540d\r\n");
		StringBuilder pages = new StringBuilder(header + "\u7d44\u7248\u30c6\u30ad\u30b9\u30c8\u306e\u30d0\u30a4\u30c8\u6570\t\u30d5\u30a1\u30a4\u30eb\u540d\r\n");
		ContentAnalyzer.Result.Manifest manifest = this.book.request.opf.manifest;
		// Insertion order with no duplicates, so a file named by several pages is copied once and
		// numbering follows spine order.
		java.util.Set<String> copied = new java.util.LinkedHashSet<String>();
		for (ContentAnalyzer.Result.Spine.SpineItem ref : this.book.request.opf.spine.itemRefs) {
			ContentAnalyzer.Result.ManifestItem item = manifest.itemsById.get(ref.idRef);
			Integer position = item == null ? null : this.pageData.labels.get(item.href);
			// A spine item is skipped unless its href is a label with a text position and its
			// properties hold scripted as a whole space-separated word in any case: "svg Scripted"
			// matches, "nonscripted" does not.
			if (position == null || item.properties == null
					|| !(" " + item.properties.toLowerCase() + " ").contains(" scripted ")) {
				continue;
			}
			pages.append(String.format("%d\t%s\r\n", position, item.href));
			copied.add(item.href);
			String html = FileReader.readText(book.contentSource, item.href, "UTF-8");
			// The pattern takes src and href values up to a quote, # or ?; each is resolved
			// against the page's href and kept only when it is a manifest href.
			java.util.regex.Matcher named = java.util.regex.Pattern.compile("(?:src|href)\\s*=\\s*[\"']([^\"'#?]+)")
					.matcher(html != null ? html : "");
			while (named.find()) {
				String path = EpubBook.resolvePath(item.href, named.group(1));
				if (manifest.itemsByHref.containsKey(path)) {
					copied.add(path);
				}
			}
		}
		int counter = 1;
		for (String path : copied) {
			// Stored names run 0001, 0002 and on, each with the source file's extension.
			String stored = String.format("%04d.%s", Integer.valueOf(counter++), FileReader.getExtension(path));
			files.append(String.format("%s\t%s\r\n", stored, path));
			FileReader.copyFile(book.contentSource, path, String.format("%s/%s/Html/%s", this.outputDir, "0001", stored));
		}
		this.writeText(String.format("%s/%s", "0001", "Html/html.tbl"), files.toString(), true);
		this.writeText(String.format("%s/%s", "0001", "Html/html_files.tbl"), pages.toString(), true);
	}

	/**
	 * Each audio registered by convertTag is copied into 0001/Audio as NNNN.ext, numbered in map
	 * order; the row gives the new name and the key, while the extension and the copy source come
	 * from the value.
	 */
	public final void writeAudioTable() throws IOException {
		if (book.cancelled)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append("2.0.400.200");
		sb.append("\r\n");
		sb.append("MCC\u5185\u306e\u30d5\u30a1\u30a4\u30eb\u540d\t\u5143\u306e\u30d5\u30a1\u30a4\u30eb\u540d");
		sb.append("\r\n");

		// Counter for file number
		int counter = 1;

		for (Map.Entry<String, String> entry : this.pageData.audios.entrySet()) {
			String audioFile = entry.getKey();
			String anchorText = entry.getValue();

			// Build new filename: %04d.(extension)
			String ext = FileReader.getExtension(anchorText);
			String newFileName = String.format("%04d.%s", Integer.valueOf(counter), ext);
			counter++;

			sb.append(String.format("%s\t%s", newFileName, audioFile));
			sb.append("\r\n");

			// Copy the audio file
			String destPath = String.format("%s/%s/%s", this.outputDir, "0001",
					String.format("Audio/%s", newFileName));
			FileReader.copyFile(book.contentSource, anchorText, destPath);
		}

		String tblPath = String.format("%s/%s", "0001", "Audio/audio.tbl");
		String content = sb.toString();
		this.writeText(tblPath, content, true);
	}

	/**
	 * Same layout as the audio table; convertTag stores each video with its src as both key and
	 * value.
	 */
	public final void writeVideoTable() throws IOException {
		if (book.cancelled)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append("2.0.400.200");
		sb.append("\r\n");
		sb.append("MCC\u5185\u306e\u30d5\u30a1\u30a4\u30eb\u540d\t\u5143\u306e\u30d5\u30a1\u30a4\u30eb\u540d");
		sb.append("\r\n");

		int counter = 1;

		for (Map.Entry<String, String> entry : this.pageData.videos.entrySet()) {
			String resolved = entry.getKey();
			String source = entry.getValue();

			// Generate renamed name: %04d.ext
			String ext = FileReader.getExtension(source);
			String newFileName = String.format("%04d.%s", new Object[] {Integer.valueOf(counter), ext});
			counter++;

			sb.append(String.format("%s\t%s", new Object[] {newFileName, resolved}));
			sb.append("\r\n");

			// Copy the video file to its new path
			String perBook = String.format("Video/%s", new Object[] {newFileName});
			String outputFile = String.format("%s/%s/%s", new Object[] {this.outputDir, "0001", perBook});

			FileReader.copyFile(book.contentSource, source, outputFile);
		}

		// Write video.tbl
		String tblPath = String.format("%s/%s", new Object[] {"0001", "Video/video.tbl"});
		String tblContent = sb.toString();
		this.writeText(tblPath, tblContent, true);
	}

	/**
	 * Fills 0001/Sound: sound.tbl from the native sync table, NNNN.dat (counted from 1) for each
	 * of tableCount sync results, and each file in audioNames split into a header and the rest. A
	 * missing importer, a zero handle or a null result skips that part.
	 */
	public final void writeSoundResources() throws IOException {
		if (book.cancelled)
			return;

		SmilParser context = this.book.smilParser;
		int count = context.tableCount;

		// sound.tbl
		String syncTable;
		if (context.importer == null) {
			syncTable = null;
		} else {
			String[] tables = new String[1];
			MCCImportSMIL importer = context.importer;
			if (importer.handle != 0L) {
				importer.nativeGetSyncTable(importer.handle, tables);
			}
			syncTable = tables[0];
		}
		if (syncTable != null) {
			String path = String.format("%s/%s/%s",
					new Object[] {"0001", "Sound", "sound.tbl"});
			this.writeText(path, syncTable, true);
		}

		// Sync results as numbered .dat files
		for (int i = 0; i < count; i++) {
			byte[] result;
			if (context.importer == null) {
				result = null;
			} else {
				byte[][] results = new byte[1][];
				MCCImportSMIL importer = context.importer;
				if (importer.handle != 0L) {
					importer.nativeGetSyncResult(importer.handle, results, i);
				}
				result = results[0];
			}
			if (result != null) {
				// Locale.ENGLISH keeps the number in ASCII digits.
				String filename = String.format(Locale.ENGLISH, "%04d.dat", Integer.valueOf(i + 1));
				String path = String.format("%s/%s/%s",
						new Object[] {"0001", "Sound", filename});
				path = SourceUtils.resolvePath(this.outputDir, path);
				path = FileReader.normalizePath(path);
				FileReader.writeFile(path, result);
			}
		}

		// Sound files referenced by the sync data
		String soundDir = String.format("%s/%s", new Object[] {"0001", "Sound"});
		soundDir = SourceUtils.resolvePath(this.outputDir, soundDir);
		soundDir = FileReader.normalizePath(soundDir);

		for (Map.Entry<String, String> entry : context.audioNames.entrySet()) {
			String resolved = entry.getValue();

			String path = String.format("%s/%s/%s",
					new Object[] {"0001", "Sound", resolved});
			path = SourceUtils.resolvePath(this.outputDir, path);
			path = FileReader.normalizePath(path);

			// A name that resolves outside the Sound directory, e.g. ../x.mp3, is skipped.
			if (!isWithinDir(soundDir, path)) {
				continue;
			}

			ContentSource contentSource = this.book.contentSource;
			String srcPath = entry.getKey();

			InputStream bis = null;
			OutputStream bos = null;

			try {
				File destFile = new File(path);
				String parentDir = destFile.getParent();

				File parentObj = new File(parentDir);

				if (!parentObj.exists()) {
					parentObj.mkdirs();
				}

				bis = contentSource.open(srcPath, null);

				if (bis == null) {
					// continue inside the try still runs the finally, so the source is
					// disconnected.
					continue;
				}

				bis = new BufferedInputStream(bis);

				// Read the first 128 bytes as the header
				byte[] data = new byte[8192];
				int total = 0;

				while (true) {
					// Reads until 128 bytes or the end; once 128 are in, the requested length is
					// 0, read returns 0 and the loop ends.
					int size = bis.read(data, total, 128 - total);
					if (size <= 0) {
						break;
					}

					total += size;
				}

				// Up to 128 leading bytes go to writeSoundHeader; the rest of the stream is copied
				// to path__.
				this.writeSoundHeader(path, data, total);

				// The rest of the stream goes to a separate file
				String tmp = String.format("%s__", path);

				File file = new File(tmp);
				bos = new FileOutputStream(file);
				int size = 0;

				while (true) {
					size = bis.read(data);

					if (size == -1) {
						break;
					}

					bos.write(data, 0, size);
				}
			} finally {

				if (bis != null) {
					bis.close();
				}

				if (bos != null) {
					bos.close();
				}

				contentSource.disconnect();
			}
		}
	}

	/**
	 * Compares canonical paths, so .. and symbolic links are resolved; the separator added to the
	 * base keeps /out/Sound2 from counting as inside /out/Sound, and the base itself does not
	 * count as inside.
	 */
	private static boolean isWithinDir(String baseDir, String path) throws IOException {
		String basePath = new File(baseDir).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * Writes one svgNNNN.tbl per collected map (number padded to four digits) holding its text,
	 * and link_svg.tbl mapping each map's label text to its table name; nothing when none were
	 * collected.
	 */
	public final void writeSvgTables() throws IOException {
		int count = this.svgTables.size();
		if (count <= 0) {
			return;
		}

		// link_svg.tbl
		StringBuilder linkBuf = new StringBuilder();
		String linkHeader = "2.0.400.200\r\n\u30e9\u30d9\u30eb\u540d\t\u30c6\u30fc\u30d6\u30eb\u540d\r\n";
		linkBuf.append(linkHeader);

		int i = 0;
		while (i < count) {
			SvgHandler.ImageMap imageMap = this.svgTables.get(i);

			String labelText = imageMap.getNumberText();
			String tableName = String.format("svg%04d.tbl", Integer.valueOf(imageMap.number));
			String svgContent = imageMap.toText();

			String linkRow = String.format("%s\t%s\r\n", labelText, tableName);
			linkBuf.append(linkRow);

			// svgxxxx.tbl
			String svgOutputPath = String.format("%s/Info/%s", "0001", tableName);
			String svgContentStr = svgContent;
			this.writeText(svgOutputPath, svgContentStr, true);

			i++;
		}

		// link_svg.tbl
		String linkTblPath = String.format("%s/Info/link_svg.tbl", "0001");
		String linkTblContent = linkBuf.toString();
		this.writeText(linkTblPath, linkTblContent, true);
	}

	/**
	 * One row per fontsByNumber entry: type 1 as alias type 1 with its path and id 0, type 2 as
	 * alias type 0 with its number and no path; other types are left out. The name comes from
	 * fontNames under the same key, empty when absent.
	 */
	public final void writeFontAliases() throws IOException, URISyntaxException {
		if (book.cancelled)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append("2.0.320.200");
		sb.append("\r\n");
		sb.append("\u5143\u66f8\u4f53\u756a\u53f7\t\u30a8\u30a4\u30ea\u30a2\u30b9\u30bf\u30a4\u30d7\t\u66f8\u4f53\u756a\u53f7\tPS\u540d\t\u30d5\u30a9\u30f3\u30c8\u540d");
		sb.append("\r\n");

		Map<Integer, FontEntry> fontTable = this.pageData.fontsByNumber;
		Map<?, ?> nameTable = this.pageData.fontNames;

		for (Map.Entry<Integer, FontEntry> entry : fontTable.entrySet()) {
			if (book.cancelled)
				return;

			Integer idx = entry.getKey();
			FontEntry font = entry.getValue();
			String fontName = (String) nameTable.get(idx);

			int aliasType;
			String pathOrEmpty;
			int fontId;

			if (font.type == 1) {
				aliasType = 1;
				String mtcPath = font.path;
				URI uri = new URI(mtcPath);
				String scheme = uri.getScheme();

				// A path without a URI scheme gets a leading /, e.g. fonts/a.otf becomes
				// /fonts/a.otf; a path java.net.URI cannot parse, such as one with a space, throws
				// URISyntaxException out of the method.
				if (scheme == null) {
					if (!mtcPath.startsWith("/")) {
						mtcPath = "/" + mtcPath;
					}
				}

				pathOrEmpty = mtcPath;
				fontId = 0;
			} else if (font.type == 2) {
				aliasType = 0;
				fontId = font.number;
				pathOrEmpty = "";
			} else {
				// Unsupported type, skip
				continue;
			}

			if (fontName == null) {
				fontName = "";
			}

			String fontRow = String.format("%d\t%d\t%d\t%s\t%s\r\n",
					idx,
					Integer.valueOf(aliasType),
					Integer.valueOf(fontId),
					pathOrEmpty,
					fontName);

			sb.append(fontRow);
		}

		// fontAlias.tbl, UTF-16LE with BOM
		String aliasTblPath = "fontAlias.tbl";
		String aliasContent = sb.toString();
		this.writeText(aliasTblPath, aliasContent, true);
	}

	/**
	 * Only pending anchors are cleared; anchors is left as it is.
	 */
	public final void clearMediaAnchors() {
		if (this.pendingAnchors != null) {
			this.pendingAnchors.clear();
		}
	}

	/**
	 * Appends one UTF-8 line per anchor to options.anchorFile: position, name, line, column and
	 * node name, with / in front when audio is set. Write errors are ignored, and pending anchors
	 * are cleared even when nothing was written.
	 */
	public final void writeAnchorFile() {
		final String format = "%d\t%s\t%d\t%d\t%s\r\n";

		if (this.options.anchorFile == null) {
			return;
		}

		if (this.anchors != null) {
			File anchorFile = new File(this.options.anchorFile);

			FileOutputStream output = null;
			try {
				output = new FileOutputStream(anchorFile, true);

				for (LinkEntry link : this.anchors) {
					String anchorText = String.format(format,
							new Object[] {Integer.valueOf(link.number), link.name,
							Integer.valueOf(link.lineNumber), Integer.valueOf(link.columnNumber),
							(link.audio ? "/" : "") + link.nodeName});

					if (anchorText != null) {
						try {
							byte[] bytes = anchorText.getBytes("UTF-8");
							if (bytes != null) {
								output.write(bytes);
							}
						} catch (Exception e) {
						}
					}
				}
			} catch (IOException e) {
			} finally {
				AppUtils.closeQuietly(output);
			}
		}

		this.clearMediaAnchors();
	}

	/**
	 * One anchor: number is its byte position in the text, moved by applyOffsets after
	 * optimization, kept with the document name and the node's source line and column.
	 */
	public static final class LinkEntry {
		public int number;
		public String name;
		public int lineNumber;
		public int columnNumber;
		public String nodeName;
		public boolean audio;

		public LinkEntry(int number, String name, int line, int column, String nodeName, boolean isAudio) {
			this.number = number;
			this.name = name;
			this.lineNumber = line;
			this.columnNumber = column;
			this.nodeName = nodeName;
			this.audio = isAudio;
		}
	}

	static final class Marker {}
}
