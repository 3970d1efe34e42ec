/*
 * Converts the XHTML documents of an EPUB spine into MeCL markup through the book's shared
 * EpubConverter. convertBook sets the book form from OPF metadata and session options, then reads
 * each spine file, optionally measures it for a percentage preview, and calls convertPage.
 * convertPage parses the same content three times: once to collect styles, once with the body text
 * filter, and once with this class as the XmlCallback. It can reparse in a scan mode, and then
 * joins the filter buffer and the converter's raw text file into the output. onStart, onEnd and
 * onOther admit only the html element and the body subtree, and send those nodes to handleElement,
 * which carries TextState, table marks, ruby spacing and audio/video capture from one node to the
 * next; collected footnotes are written after the last page.
 */
package jp.co.dalvozo.epub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mccimportepub.ConvState;
import jp.co.dalvozo.mccimportepub.MCCImportSMIL;
import jp.co.dalvozo.mccimportepub.PreProcParams;
import jp.co.dalvozo.mecl.Bookform;

/**
 * EPUB电子书转换器
 * 将EPUB格式的XHTML内容转换为MeCL格式
 */
public final class EpubConverter2 implements XmlCallback {
	/** 转换会话选项 */
	private EpubBook.SessionOptions config = null;

	/** 遇到html元素标志 */
	private boolean htmlSeen = false;
	
	/** 遇到body元素标志 */
	private boolean bodySeen = false;
	
	/**
	 * Holder with a one-letter-style type; not read by the code below.
	 */
	private Placeholder index = null;

	/** 音频标签处理器 */
	private AudioTag audioTag = null;
	/** 视频标签处理器 */
	private VideoTag videoTag = null;

	/** 延迟输出的HSRT标记 */
	private String pendingId = null;
	/** 表格标记位置 */
	private Integer tableMark = null;
	/** 行标记位置 */
	private Integer rowMark = null;

	/**
	 * 文本状态类
	 * 维护文本处理过程中的状态信息
	 */
	public static final class TextState {
		/**
		 * Despite the name, becomes true once text or a media tag has been written on the current
		 * line, and false again when convertTag reports lineReset; normalizeSpacing uses it to
		 * drop leading spaces before any content.
		 */
		public boolean atLineStart = false;
		/** 是否在换行后 */
		public boolean afterBreak = false;
		/** 是否在空格结束 */
		public boolean spaceEnd = false;
		/** 是否有挂起的空格 */
		public boolean pendingSpace = false;
		/**
		 * Set after a closing tag and cleared after an opening tag or text; passed to
		 * effectiveElement so the wrapper emitted around text can depend on whether an element
		 * just closed.
		 */
		public boolean rubyEnd = false;
		/**
		 * True between an rt opening and closing tag; a leading space in text is then dropped, and
		 * the rt end tag writes a separating space.
		 */
		public boolean afterRubyText = false;
		/**
		 * Set by a ruby opening tag and again after an rt closes; an rt opening tag writes a space
		 * only while this is true, and any text node or media tag clears it.
		 */
		public boolean inRuby = false;
		/** 当前字符计数 */
		public int charCount = 0;
	}
	/** 文本状态实例 */
	private TextState textState = new TextState();

	/**
	 * 页面进度跟踪类
	 * 按百分比限制输出内容时的进度控制
	 */
	static final class PageProgress {
		/** 目标ID */
		private String targetId = null;
		/** 目标位置 */
		private Long targetPos = null;
		/**
		 * Byte size of the spine file being converted; convertBook sets it before each page, and
		 * estimate/refine scale between bytes and text characters with it.
		 */
		long startLength = 0L;
		/**
		 * Number of text characters in the current spine file, as counted by TextLengthCounter; it
		 * pairs with startLength to map bytes to characters.
		 */
		long endLength = 0L;
		/** 当前长度 */
		long currentLength = 0L;
		/** 限制位置 */
		private Long limitPos = null;
		
		/** 文本长度 */
		long textLength = 0L;
		/** 是否应该停止渲染 */
		boolean skipping = false;
		/** 停止渲染后打开的元素列表 */
		ArrayList<String> openElements = new ArrayList<String>();
		
		/** 总大小 */
		private long totalSize = 0L;
		/** 百分比 */
		private float percent = 0.0f;
		
		/**
		 * With no target id, the byte target is fixed at once: every length is still zero, so
		 * targetPos = totalSize * percent / 100 (e.g. 200000 bytes at 10% gives 20000). With a
		 * target id, checkTarget computes the target later, when that page or anchor is reached.
		 */
		public PageProgress(long totalSize, float percent, String targetId) {
			this.totalSize = totalSize;
			this.percent = percent;
			this.targetId = targetId;
			if (this.targetId == null) {
				this.estimate();
				this.refine();
			}
		}
	
		/**
		 * Converts the progress so far into bytes: bytes of earlier files (currentLength -
		 * startLength) plus the share of the current file read so far, startLength * textLength /
		 * endLength. The requested percent is then applied only to what remains. Example: 15000
		 * earlier bytes, a 10000-byte file with 4000 text chars and 1000 read, gives 17500; 10% of
		 * a 200000 total then targets 17500 + 18250 = 35750.
		 */
		private void estimate() {
			long length = this.currentLength - this.startLength;
			if (this.endLength != 0L) {
				length += this.startLength * this.textLength / this.endLength;
			}
			this.targetPos = (long) (length + (this.totalSize - length) * this.percent / 100.0f);
		}
		
		/**
		 * False until refine has set limitPos; textLength counts text characters in the current
		 * file, so the comparison is in characters, not bytes.
		 */
		private boolean isOverLimit() {
			return (this.limitPos != null && this.textLength > this.limitPos);
		}
		
		/**
		 * Only once the cumulative byte count has passed the target does this turn the bytes still
		 * missing inside the current file into a character limit. Example: target 20000,
		 * currentLength 25000, a 10000-byte file: ratio = (20000 - 15000) / 10000 = 0.5, so with
		 * 4000 text chars limitPos = 2000. convertBook calls this after each file's lengths are
		 * updated.
		 */
		final void refine() {
			if (this.startLength > 0L && this.endLength > 0L && this.targetPos != null && this.currentLength > this.targetPos) {
				float ratio = (float) (this.targetPos - (this.currentLength - this.startLength)) / this.startLength;
				this.limitPos = (long) (this.endLength * ratio);
			}
		}
		
		/**
		 * The key is the page id, or "pageId_id" for an element id, compared ignoring case.
		 * Because estimate sets targetPos, the match can happen only once.
		 */
		public final void checkTarget(String pageId, String id) {
			if (this.targetId != null && this.targetPos == null) {
				String key = (id != null) ? String.format("%s_%s", pageId, id) : pageId;
				if (this.targetId.equalsIgnoreCase(key)) {
					this.estimate();
					this.refine();
				}
			}
		}
		
		/**
		 * Stops output only when the character limit is passed and the converter state reports a
		 * breakable point, so an element is not cut in the middle; once skipping is set it stays
		 * set.
		 */
		public final void markDone(ConvState state) {
			if (this.skipping) return;
			if (!this.isOverLimit() || !state.breakable) {
				return;
			}
			this.skipping = true;
		}
		
		public final boolean hasLimit() {
			return (this.limitPos != null);
		}
		
		/**
		 * Parser callback that adds up the lengths of all text nodes in a page, ignoring tags.
		 * convertBook runs it before conversion to fill endLength, and onOther counts text the
		 * same way so textLength and endLength are measured alike.
		 */
		final class TextLengthCounter implements XmlCallback {
			long length = 0L;
			
			private TextLengthCounter() {
				super();
			}
			
			TextLengthCounter(byte unused) {
				this();
			}
			
			@Override
			public final boolean onOther(XmlNode xmlNode) {
				String txt = xmlNode.text;
				if (txt != null) {
					this.length += (long)txt.length();
				}
				return true;
			}
			
			@Override
			public final boolean onStart(XmlNode xmlNode) {
				return true;
			}
			
			@Override
			public final boolean onEnd(XmlNode xmlNode) {
				return true;
			}
		}
	}

	/** 页面进度控制 */
	private PageProgress progress = null;
	
	/**
	 * Per-spine state shared with the body text filter (convertPage makes it the filter's target);
	 * scanMode 0 is the first pass, and 1 or 2 marks a reparse after scanIds or scanNotes found
	 * something.
	 */
	PreProcParams spineState = new PreProcParams();
	/** MCC状态 */
	private ConvState mccState = new ConvState();
	
	final EpubBook book;
	/** 转换选项 */
	private ConvertOptions options;
	private final SvgHandler filter;
	/** 样式表收集器 */
	private StyleSheetCollector elementState;
	/** 最后的样式键值 */
	private String lastKey;
	/** 页面是否打开 */
	private boolean pageOpen;
	/** 注释列表 */
	private final FootnoteCollector noteList;
	
	/** 篇章内容处理器 */
	private BodyTextFilter collector;
	
	/**
	 * Turns no-break space, narrow no-break space, word joiner and soft hyphen into MeCL SP and
	 * HYPHEN tags; it runs after escapeMarkup, so the angle brackets it inserts stay unescaped.
	 */
	private static String escapeSpecial(String text) {
		return text.replace("\u00A0", "<SP width=\"sp\" nobreak=\"true\" />").replace("\u202F", "<SP width=\"8e\" nobreak=\"true\" />").replace("\u2060", "<SP width=\"0mm\" nobreak=\"true\" />").replace("\u00AD", "<HYPHEN kind=\"soft\" />");
	}
	
	/**
	 * Builds an HSRT headline from the table of contents when headlines are enabled. The key is
	 * fileId, or fileId_id when an element id is given, and it must equal an entry target exactly;
	 * the first match in the entries' iteration order wins. For a whole page an empty HSRT is
	 * still returned when nothing matches, but for an element id no match gives null, so only ids
	 * named in the TOC produce headlines.
	 */
	private String rubyAnnotation(String fileId, String id) {
		if (this.config.headlineEnabled) {
			if (id != null) {
				fileId = String.format("%s_%s", fileId, id);
			}
			NavReader.Toc table = this.book.request.toc;
			if (table != null && table.entries != null) {
				Iterator<NavReader.Toc.Entry> iterator = table.entries.values().iterator();
				String title;
				while (true) {
					if (!iterator.hasNext()) {
						title = null;
						break;
					}
					NavReader.Toc.Entry entry = iterator.next();
					if (entry == null || entry.target == null || !fileId.equals(entry.target)) {
						continue;
					}
					title = entry.title;
					if (title != null) {
						title = EpubConverter2.escapeMarkup(title.trim());
					}
					break;
				}
				if (id == null) {
					return String.format("<HSRT>%s</HSRT>\r\n", title == null ? "" : title);
				}
				if (title == null) {
					return null;
				}
				return String.format("<HSRT>%s</HSRT>\r\n", title);
			}
		}
		return null;
	}
	
	/**
	 * Converts one node to MeCL text and updates the line and space state. Opening and closing
	 * tags go through convertTag; text nodes of types 4, 5 and 6 are escaped,
	 * whitespace-normalised and wrapped in the effective element markup. A null result means
	 * nothing is to be written.
	 */
	private static String convertElement(EpubConverter converter, XmlNode node, TextState state, ConvState convertState, EpubBook.SessionOptions config) {
		String name = node.name;
		String result;
		if (node.type == 2) {
			result = converter.convertTag(node, state.atLineStart, convertState);
			// lineReset from the converter begins a new line, so the per-line flags and the
			// 30000-character split counter start over.
			if (convertState.lineReset) {
				state.atLineStart = false;
				state.afterBreak = false;
				state.charCount = 0;
				state.pendingSpace = false;
			}
			if (!convertState.hidden && EpubConverter2.isMediaTag(name)) {
				state.atLineStart = true;
				if (convertState.spacing != 0) {
					state.spaceEnd = false;
				}
			}
			// A trailing space held back from earlier text is emitted before this tag when spacing
			// is on and the line already has content, so the space is not lost when a tag follows
			// the text directly.
			if (convertState.spacing != 0 && state.atLineStart && !state.afterBreak && state.pendingSpace) {
				state.pendingSpace = false;
				StringBuilder builder = new StringBuilder(" ");
				if (result == null) {
					result = "";
				}
				result = builder.append(result).toString();
				state.inRuby = false;
				state.afterRubyText = false;
			}
			// With spacing off, a held-back space is dropped at every opening tag rather than
			// carried past it.
			if (convertState.spacing == 0) {
				state.pendingSpace = false;
			}
			if (!convertState.hidden) {
				if (EpubConverter2.isMediaTag(name)) {
					state.atLineStart = true;
					state.afterBreak = false;
					state.inRuby = false;
					state.afterRubyText = false;
				}
				if (name.equalsIgnoreCase("br")) {
					state.afterBreak = true;
				}
			}
		}
		else if (node.type == 3) {
			result = converter.convertTag(node, state.atLineStart, convertState);
			if (convertState.lineReset) {
				state.atLineStart = false;
				state.afterBreak = false;
				state.charCount = 0;
			}
		}
		else {
			if ((node.type == 4 || node.type == 6 || node.type == 5) && !convertState.hidden) {
				String text = node.text;
				if (text != null && text.length() > 0) {
					String escaped = EpubConverter2.escapeMarkup(text);
					String normalized;
					if (convertState.preformatted) {
						normalized = escaped.replace("\t", "");
					}
					else {
						// Outside preformatted content, tabs and line breaks become spaces and
						// runs of spaces collapse to one, e.g. "a\n\t b" becomes "a b".
						normalized = escaped.replace("\t", " ").replace("\r", " ").replace("\n", " ").replaceAll(" +", " ");
					}
					StringBuilder builder = new StringBuilder();
					// A leading space goes through normalizeSpacing on its own, so the state
					// decides whether it survives before the rest is processed.
					if (normalized.startsWith(" ")) {
						builder.append(EpubConverter2.normalizeSpacing(state, convertState, " "));
						normalized = normalized.substring(1);
						if (normalized.length() > 0) {
							builder.append(EpubConverter2.normalizeSpacing(state, convertState, normalized));
						}
					}
					else {
						builder.append(EpubConverter2.normalizeSpacing(state, convertState, normalized));
					}
					String output = builder.toString();
					if (output != null && output.length() > 0) {
						StringBuilder out = new StringBuilder();
						String openTag = converter.effectiveElement(convertState, true, state.rubyEnd);
						if (openTag != null) {
							out.append(openTag);
						}
						state.rubyEnd = false;
						if (convertState.needsLineBreak) {
							String lineBreak = converter.lineBreak(convertState);
							if (lineBreak != null) {
								out.append(lineBreak);
							}
						}
						// Splits long runs of text: the cut lands at the end of the first run of a
						// sentence-ending mark found from 30000 - charCount onward, or at most at
						// 30500 - charCount. Example: charCount 29000 and a 3000-char output give
						// searchFrom 1000 and splitAt 1500; a mark at 1200 moves the cut to 1201.
						// charCount includes markup already inserted by escapeSpecial.
						if (config.splitLongText) {
							// 过长的文本在句末标点后分行
							while (state.charCount + output.length() > 30000) {
								int splitAt = 30500 - state.charCount;
								if (splitAt < 0) {
									splitAt = 0;
								}
								int searchFrom = 30000 - state.charCount;
								if (searchFrom < 0) {
									searchFrom = 0;
								}
								char[] stops = {'\u3002', '\uff1f', '\uff01'};
								for (int k = 0; k < 3; k++) {
									char stop = stops[k];
									int pos = output.indexOf(stop, searchFrom);
									if (pos >= 0) {
										do {
											pos++;
										} while (pos < output.length() && output.charAt(pos) == stop);
										if (splitAt > pos) {
											splitAt = pos;
										}
									}
								}
								// When the cut would fall past the end of the remaining text, the
								// rest is left for the normal append below.
								if (splitAt > output.length()) {
									break;
								}
								String part = output.substring(0, splitAt);
								if (convertState.preformatted) {
									part = EpubConverter2.convertText(converter, convertState, part);
								}
								out.append(part);
								String lineBreak = converter.lineBreak(convertState);
								if (lineBreak != null) {
									out.append(lineBreak);
								}
								output = output.substring(splitAt);
								state.charCount = 0;
							}
						}
						// Counts what is written on this line so later text nodes continue the
						// split count; only preformatted text has its newlines turned into
						// converter line breaks.
						state.charCount += output.length();
						out.append(convertState.preformatted ? EpubConverter2.convertText(converter, convertState, output) : output);
						String closeTag = converter.effectiveElement(convertState, false, state.rubyEnd);
						if (closeTag != null) {
							out.append(closeTag);
						}
						return out.toString();
					}
				}
			}
			result = null;
		}
		return result;
	}
	
	/**
	 * Normalises CRLF to LF and then replaces each newline with the converter's line-break markup;
	 * when lineBreak returns null, the newlines stay as they are.
	 */
	private static String convertText(EpubConverter converter, ConvState convertState, String text) {
		String result = text.replace("\r\n", "\n");
		if (result.indexOf("\n") != -1) {
			String lineBreak = converter.lineBreak(convertState);
			if (lineBreak != null) {
				result = result.replace("\n", lineBreak);
			}
		}
		return result;
	}
	
	/**
	 * Decides how spaces at either end of a text chunk are kept. A trailing space is stripped and
	 * remembered in pendingSpace, then written in front of the next non-empty chunk. Example: "foo
	 * " then "bar" give "foo" and " bar". A leading space is dropped when no content is on the
	 * line yet, after a br, inside rt, or when a held space will already be written. Preformatted
	 * text keeps all spaces.
	 */
	private static String normalizeSpacing(TextState state, ConvState convertState, String text) {
		StringBuilder builder = new StringBuilder();
		if (text != null && text.length() > 0)
		{
			boolean leadingSpace;
			if (!convertState.preformatted)
			{
				leadingSpace = state.pendingSpace;
				if (text.startsWith(" ")
				&& (!state.atLineStart || state.afterBreak || leadingSpace && text.length() > 1 || state.afterRubyText))
				{
					text = text.substring(1);
				}
				
				if (text.length() <= 0 || !text.endsWith(" "))
				{
					state.spaceEnd = false;
					state.pendingSpace = false;
				}
				else 
				{
					// A lone " " right after a chunk that already ended in a space does not set a
					// new pending space, so consecutive spaces across nodes do not add up.
					if (!state.spaceEnd || text.length() > 1) {
						state.pendingSpace = true;
					}
					state.spaceEnd = true;
					text = text.substring(0, text.length() - 1);
				}
			}
			else
			{
				leadingSpace = false;
			}
			if (text.length() > 0)
			{
				// suppressLineStart leaves the line flags alone, so text written in that mode does
				// not count as line content.
				if (!convertState.suppressLineStart)
				{
					state.atLineStart = true;
					state.afterBreak = false;
				}
				if (leadingSpace)
				{
					builder.append(" ");
				}
				builder.append(EpubConverter2.escapeSpecial(text));
			}
		}
		else {
			state.spaceEnd = false;
		}
		return builder.toString();
	}
	
	/**
	 * Converts one spine file. The loop resets per-page state and repeats the three parses while a
	 * scan finds ids (scanMode 1) or notes (scanMode 2) in the raw text file. Since a second pass
	 * never starts with scanMode 0, there are at most two passes. Afterwards the filter buffer,
	 * optional separators and the raw file are appended as one UTF-16LE stream.
	 */
	private void convertPage(EpubConverter converter, String fileId, String content, int breakType) throws Exception {
		SequenceInputStream stream = null;
		String str;
		File file;
		// 发现ID或注释时按新的模式重新解析
		while (true) {
			if (this.config.anchorFile != null) {
				converter.clearMediaAnchors();
			}
			converter.currentFile = fileId;
			if (converter.footnoteCollector != null) {
				converter.footnoteCollector.baseId = fileId;
			}
			if (converter.rawText != null) {
				AppUtils.closeQuietly(converter.rawText.writer);
				converter.rawText = null;
			}
			converter.textOffset = 0;
			this.pageOpen = true;
			if (this.book.cancelled) {
				return;
			}
			StyleSheetCollector styleSheetCollector = this.elementState;
			// Style sheets are collected again on each pass; the result goes to setCss only when
			// the generated CSS text differs from the last page's, which avoids resetting
			// identical styles.
			if (!styleSheetCollector.context.cancelled) {
				styleSheetCollector.inHead = false;
				styleSheetCollector.inStyle = false;
				styleSheetCollector.stylesheetPaths = Collections.synchronizedSet(new LinkedHashSet<>());
				styleSheetCollector.styleBlocks = Collections.synchronizedList(new ArrayList<>());
				styleSheetCollector.currentStyle = null;
				new HtmlParser(styleSheetCollector).parse(content, "UTF-8");
			}
			String css = this.elementState.toCss();
			if (this.lastKey == null || !this.lastKey.equals(css)) {
				converter.setCss(this.elementState.collectCss(fileId));
				this.lastKey = css;
			}
			BodyTextFilter bodyTextFilter = this.collector;
			bodyTextFilter.target = this.spineState;
			bodyTextFilter.target.active = true;
			bodyTextFilter.basePath = fileId;
			bodyTextFilter.inHtml = false;
			bodyTextFilter.inBody = false;
			bodyTextFilter.buffer = new StringBuilder();
			new HtmlParser(this.collector).parse(content, "UTF-8");
			str = this.collector.buffer != null ? this.collector.buffer.toString() : "";
			// textOffset is in UTF-16LE bytes, two per char, and must match the stream built
			// below: the 36 extra bytes are the leading "<BR /><HR /><BR />" (18 chars) added
			// under the same condition, breakType 2 with scanMode 0.
			int outputCount = str.length() * 2;
			if (breakType == 2 && this.spineState.scanMode == 0) {
				outputCount += 36;
			}
			converter.textOffset = outputCount;
			if (this.config.headlineEnabled) {
				String rubyAnnotation = this.rubyAnnotation(fileId, null);
				if (rubyAnnotation != null) {
					converter.writeRaw(rubyAnnotation);
				}
			}
			// Line, ruby and table state is reset for each pass, so nothing from the previous page
			// or pass leaks into this one.
			TextState textState = this.textState;
			textState.atLineStart = false;
			textState.afterBreak = false;
			textState.spaceEnd = false;
			textState.pendingSpace = false;
			textState.rubyEnd = false;
			textState.afterRubyText = false;
			textState.inRuby = false;
			textState.charCount = 0;
			this.htmlSeen = false;
			this.bodySeen = false;
			this.pendingId = null;
			this.tableMark = null;
			this.rowMark = null;
			new HtmlParser(this).parse(content, "UTF-8");
			if (converter.rawText != null) {
				file = converter.rawText.getFile();
			} else {
				file = null;
			}
			// Only a first pass that produced a raw text file is rescanned; ids are checked before
			// notes, and only one reparse follows.
			if (this.spineState.scanMode != 0 || file == null) {
				break;
			}
			if (converter.scanIds(file.getAbsolutePath()) > 0) {
				this.spineState.scanMode = 1;
				continue;
			}
			if (converter.scanNotes(file.getAbsolutePath()) <= 0) {
				break;
			}
			this.spineState.scanMode = 2;
		}
		// A page whose id was never registered, because no text or image reached the output, is
		// registered here with a null id.
		if (this.pageOpen) {
			this.writeText(null);
			this.pageOpen = false;
		}
		// The stream is closed on failure before the exception is rethrown, and closed again after
		// a normal append.
		try {
			if (this.spineState.scanMode == 0 && breakType == 2) {
				byte[] bytes = "<BR /><HR /><BR />".getBytes("UTF-16LE");
				stream = new SequenceInputStream(new ByteArrayInputStream(str.getBytes("UTF-16LE")), new ByteArrayInputStream(bytes));
				stream = new SequenceInputStream(stream, file != null ? new FileInputStream(file) : new ByteArrayInputStream(new byte[0]));
				stream = new SequenceInputStream(stream, new ByteArrayInputStream(bytes));
			} else {
				stream = new SequenceInputStream(new ByteArrayInputStream(str.getBytes("UTF-16LE")), file != null ? new FileInputStream(file) : new ByteArrayInputStream(new byte[0]));
			}
			converter.appendStream(stream);
		} catch (Throwable th) {
			AppUtils.closeQuietly(stream);
			throw th;
		}
		AppUtils.closeQuietly(stream);
		// Anchors collected during this page are moved into the book-wide list and the pending
		// list is cleared for the next page.
		if (this.config.anchorFile != null && converter.pendingAnchors != null) {
			if (converter.anchors == null) {
				converter.anchors = new ArrayList<>();
			}
			converter.anchors.addAll(converter.pendingAnchors);
			converter.pendingAnchors.clear();
		}
	}
	
	/**
	 * Escapes backslash first so that the backslashes added for < and > are not doubled, e.g. a<b
	 * becomes a\<b.
	 */
	private static String escapeMarkup(String text) {
		return text.replace("\\", "\\\\").replace("<", "\\<").replace(">", "\\>");
	}
	
	/**
	 * Registers the id against the converter's latest page id, and lets the progress tracker see
	 * whether this page or anchor is its bodymatter target.
	 */
	private void writeText(String id) {
		EpubConverter converter = this.book.converter;
		String pageId = converter.lastPageId();
		converter.registerId(pageId, id);
		if (this.progress != null) {
			this.progress.checkTarget(pageId, id);
		}
	}
	
	/**
	 * Routes one node inside html/body. Audio, video and the SVG filter can consume it first;
	 * otherwise it is converted and written. The code keeps ids, headlines, table truncation, ruby
	 * spacing and footnote capture in order around the write. hidden and deferIds are read before
	 * convertTag, which may change them.
	 */
	private void handleElement(XmlNode node) throws IOException {
		String name = node.name;
		EpubConverter converter = this.book.converter;
		if (this.handleAudio(node)) {
			return;
		}
		if (this.handleVideo(node)) {
			return;
		}
		if (this.filter != null && this.filter.handleElement(node, this.spineState.scanMode == 1, this.textState.atLineStart, this.mccState)) {
			return;
		}
		if (this.noteList != null) {
			this.noteList.captureId(node, converter);
		}
		boolean hideFlag = this.mccState.hidden;
		boolean followingFlag = this.mccState.deferIds;
		String text = convertElement(converter, node, this.textState, this.mccState, this.config);
		if (node.type == 2) {
			if (this.config.headlineEnabled) {
				String id = node.getAttribute("id");
				if (id != null) {
					String rubyAnnotation = this.rubyAnnotation(converter.lastPageId(), id);
					if (rubyAnnotation != null) {
						// While ids are deferred, the headline is held in pendingId and written
						// after a later closing tag, once deferIds is off.
						if (followingFlag) {
							this.pendingId = rubyAnnotation;
						} else {
							converter.writeRaw(rubyAnnotation);
						}
					}
				}
			}
			if (!this.mccState.hidden) {
				if (this.noteList != null) {
					this.noteList.beginElement(node);
				}
				// An image counts as page content, so the page id is registered before the image
				// is output.
				if (this.pageOpen && name.equalsIgnoreCase("img")) {
					this.writeText(null);
					this.pageOpen = false;
				}
				// Remembers the output length at each table and row start; a td or th clears both
				// marks, so a row or table that closes with its mark still set had no cells and is
				// truncated away below.
				if (name.equalsIgnoreCase("table")) {
					this.tableMark = converter.getTextLength();
				} else if (name.equalsIgnoreCase("tr")) {
					this.rowMark = converter.getTextLength();
				}
				if ((this.rowMark != null || this.tableMark != null) && (name.equalsIgnoreCase("td") || name.equalsIgnoreCase("th"))) {
					this.rowMark = null;
					this.tableMark = null;
				}
				this.textState.rubyEnd = false;
				if (name.equalsIgnoreCase("ruby")) {
					this.textState.inRuby = true;
				} else if (name.equalsIgnoreCase("rt")) {
					if (this.textState.inRuby) {
						converter.writeRaw(" ");
					}
					this.textState.afterRubyText = true;
					this.textState.pendingSpace = false;
				}
			}
		} else if (node.type == 3) {
			if (!hideFlag) {
				this.textState.rubyEnd = true;
				if (name.equalsIgnoreCase("rt")) {
					this.textState.pendingSpace = false;
					if (this.textState.afterRubyText) {
						converter.writeRaw(" ");
					}
					this.textState.inRuby = true;
					this.textState.afterRubyText = false;
				}
			}	
		} else if ((node.type == 4 || node.type == 6 || node.type == 5) && !this.mccState.hidden && !this.mccState.suppressLineStart && text != null && text.length() > 0) {
			// The low two bits of the horizontal and vertical flags decide whether this visible
			// text sets the converter's started and finished flags.
			if ((this.mccState.horizontalFlags & 3) == 0) {
				converter.started = true;
			}
			if ((this.mccState.verticalFlags & 3) == 0) {
				converter.finished = true;
			}
			// The first visible text registers the page id, and marks the SMIL importer as having
			// seen content.
			if (this.pageOpen) {
				this.writeText(null);
				this.pageOpen = false;
			}
			this.book.smilParser.initialized = true;
			this.textState.inRuby = false;
			this.textState.afterRubyText = false;
		}
		if (text != null) {
			converter.writeRaw(text);
		}
		// The element id is registered only after the tag's output has been written.
		if (node.type == 2) {
			String id2 = node.getAttribute("id");
			if (id2 != null) {
				this.writeText(id2);
			}
			if (this.progress != null && this.progress.hasLimit()) {
				this.progress.markDone(this.mccState);
			}
		} else if (node.type == 3) {
			if (!this.mccState.hidden) {
				if (this.rowMark != null && name.equalsIgnoreCase("tr")) {
					converter.truncateTo(this.rowMark.intValue());
					this.rowMark = null;
				}
				if (this.tableMark != null && name.equalsIgnoreCase("table")) {
					converter.truncateTo(this.tableMark.intValue());
					this.tableMark = null;
				}
			}
			// The headline held back earlier is written at the first visible closing tag after
			// deferIds has been turned off.
			if (!hideFlag && this.pendingId != null && !this.mccState.deferIds) {
				converter.writeRaw(this.pendingId);
				this.pendingId = null;
			}
			if (this.noteList != null) {
				this.noteList.endElement(converter);
			}
			// The limit is checked after both opening and closing tags, so skipping can start at
			// any breakable point once the character limit is passed.
			if (this.progress != null && this.progress.hasLimit()) {
				this.progress.markDone(this.mccState);
			}
		}
	}
	
	/**
	 * Images and audio are the tags that count as line content for spacing.
	 */
	private static boolean isMediaTag(String name) {
		return name.equalsIgnoreCase("img") || name.equalsIgnoreCase("audio");
	}
	
	/**
	 * From an audio opening tag to its closing tag, every node is swallowed (returns true) and
	 * buffered. source children can supply src, and visible text is kept as fallback content. At
	 * the closing tag the element is written either as an "audio:" link with a label or as the
	 * converted element with its text. Without any src nothing is written for the whole element.
	 */
	private boolean handleAudio(XmlNode xmlNode) throws IOException {
		if (this.audioTag == null && xmlNode.type == 2) {
			String nodeName = xmlNode.name;
			if (nodeName != null && nodeName.equalsIgnoreCase("audio")) {
				this.audioTag = new AudioTag(xmlNode);
			}
		}
		if (this.audioTag == null) {
			return false;
		}
		if (xmlNode.type == 2) {
			String nodeName = xmlNode.name;
			if (nodeName != null && nodeName.equalsIgnoreCase("source")) {
				String src = xmlNode.getAttribute("src");
				if (src != null && src.length() > 0) {
					this.audioTag.setSource(src);
				}
			}
		} else if (xmlNode.type == 3) {
			String closeTag = xmlNode.name;
			if (closeTag != null && closeTag.equalsIgnoreCase("audio")) {
				String src2 = this.audioTag.element.getAttribute("src");
				if (src2 != null) {
					EpubConverter epubConverter = this.book.converter;
					if (this.config.audioAsLink) {
						// The link is built from synthetic a opening and closing nodes at the
						// audio element's position, so convertTag handles it like any anchor in
						// the text.
						XmlNode xmlNode2 = new XmlNode(2, xmlNode.depth, "a", null, null, xmlNode.line, xmlNode.column);
						xmlNode2.setAttribute("href", "audio:".concat(String.valueOf(src2)));
						String convertTag = epubConverter.convertTag(xmlNode2, this.textState.atLineStart, this.mccState);
						if (convertTag != null) {
							epubConverter.writeRaw(convertTag);
						}
						if (!this.mccState.hidden) {
							epubConverter.writeRaw("\u266A再生");
						}
						XmlNode xmlNode3 = new XmlNode(3, xmlNode.depth, "a", null, null, xmlNode.line, xmlNode.column);
						String convertTag2 = epubConverter.convertTag(xmlNode3, this.textState.atLineStart, this.mccState);
						if (convertTag2 != null) {
							epubConverter.writeRaw(convertTag2);
						}
					} else {
						String convertTag3 = epubConverter.convertTag(this.audioTag.element, this.textState.atLineStart, this.mccState);
						if (convertTag3 != null) {
							epubConverter.writeRaw(convertTag3);
						}
						this.textState.rubyEnd = false;
						if (this.audioTag.content != null) {
							String effectiveElement = epubConverter.effectiveElement(this.mccState, true, this.textState.rubyEnd);
							if (effectiveElement != null) {
								epubConverter.writeRaw(effectiveElement);
							}
							String escapeMarkup = EpubConverter2.escapeMarkup(AppUtils.removeLineBreaks(this.audioTag.content.toString()));
							epubConverter.writeRaw(escapeMarkup);
							String effectiveElement2 = epubConverter.effectiveElement(this.mccState, false, this.textState.rubyEnd);
							if (effectiveElement2 != null) {
								epubConverter.writeRaw(effectiveElement2);
							}
						}
						String convertTag4 = epubConverter.convertTag(xmlNode, this.textState.atLineStart, this.mccState);
						if (convertTag4 != null) {
							epubConverter.writeRaw(convertTag4);
						}
						// After the element the state looks as if a tag closed and content was
						// written, so following text is spaced as after an image.
						this.textState.rubyEnd = true;
						if (!this.mccState.hidden) {
							this.textState.atLineStart = true;
							this.textState.afterBreak = false;
						}
					}
				}
				this.audioTag = null;
			}
		} else if ((xmlNode.type == 4 || xmlNode.type == 6 || xmlNode.type == 5) && !this.mccState.hidden) {
			String data = xmlNode.text;
			if (data != null) {
				if (this.audioTag.content == null) {
					this.audioTag.content = new StringBuilder();
				}
				this.audioTag.content.append(data);
			}
		}
		return true;
	}
	
	/**
	 * Same capture scheme as handleAudio, but for video: nodes are swallowed until the closing
	 * tag, and the element is written with its buffered text only when a src was found.
	 */
	private boolean handleVideo(XmlNode xmlNode) throws IOException {
		if (this.videoTag == null && xmlNode.type == 2) {
			String name = xmlNode.name;
			if (name != null && name.equalsIgnoreCase("video")) {
				this.videoTag = new VideoTag(xmlNode);
			}
		}
		if (this.videoTag == null) {
			return false;
		}
		if (xmlNode.type == 2) {
			String name = xmlNode.name;
			if (name != null && name.equalsIgnoreCase("source")) {
				String src = xmlNode.getAttribute("src");
				if (src != null && src.length() > 0) {
					this.videoTag.setSource(src);
				}
			}
		} else if (xmlNode.type == 3) {
			String name = xmlNode.name;
			if (name != null && name.equalsIgnoreCase("video")) {
				String src = this.videoTag.element.getAttribute("src");
				if (src != null) {
					EpubConverter epubConverter = this.book.converter;
					String convertTag = epubConverter.convertTag(this.videoTag.element, this.textState.atLineStart, this.mccState);
					if (convertTag != null) {
						epubConverter.writeRaw(convertTag);
					}
					this.textState.rubyEnd = false;
					if (this.videoTag.content != null) {
						String effectiveElement = epubConverter.effectiveElement(this.mccState, true, this.textState.rubyEnd);
						if (effectiveElement != null) {
							epubConverter.writeRaw(effectiveElement);
						}
						String escapeMarkup = EpubConverter2.escapeMarkup(AppUtils.removeLineBreaks(this.videoTag.content.toString()));
						epubConverter.writeRaw(escapeMarkup);
						String effectiveElement2 = epubConverter.effectiveElement(this.mccState, false, this.textState.rubyEnd);
						if (effectiveElement2 != null) {
							epubConverter.writeRaw(effectiveElement2);
						}
					}
					String convertTag2 = epubConverter.convertTag(xmlNode, this.textState.atLineStart, this.mccState);
					if (convertTag2 != null) {
						epubConverter.writeRaw(convertTag2);
					}
					this.textState.rubyEnd = true;
				}
				this.videoTag = null;
			}
		} else if ((xmlNode.type == 4 || xmlNode.type == 6 || xmlNode.type == 5) && !this.mccState.hidden) {
			String data = xmlNode.text;
			if (data != null) {
				if (this.videoTag.content == null) {
					this.videoTag.content = new StringBuilder();
				}
				this.videoTag.content.append(data);
			}
		}
		return true;
	}
	
	/**
	 * Holds an audio element while it is captured. Valueless boolean attributes are given their
	 * own name as value, e.g. autoplay="" becomes autoplay="autoplay".
	 */
	final class AudioTag {
		private boolean started = false;
		StringBuilder content = null;
		final XmlNode element;
	
		public AudioTag(XmlNode xmlNode) {
			this.element = xmlNode;
			this.setSource(this.element.getAttribute("src"));
			if (this.element.getAttribute("autoplay") != null) {
				this.element.setAttribute("autoplay", "autoplay");
			}
			if (this.element.getAttribute("loop") != null) {
				this.element.setAttribute("loop", "loop");
			}
			if (this.element.getAttribute("muted") != null) {
				this.element.setAttribute("muted", "muted");
			}
			if (this.element.getAttribute("controls") != null) {
				this.element.setAttribute("controls", "controls");
			}
		}
	
		/**
		 * Only sources listed in the manifest count. The first one whose media type is WAV or MPEG
		 * audio sets src and locks it, so later sources are ignored; any other manifest source
		 * fills src only while none is set.
		 */
		final void setSource(String str) {
			if (!this.started && str != null) {
				ContentAnalyzer.Result.ManifestItem item = EpubConverter2.this.book.request.opf.manifest.itemsByHref.get(str);
				if (item != null) {
					String mediaType = item.mediaType;
					if (mediaType.equalsIgnoreCase("audio/wav") || mediaType.equalsIgnoreCase("audio/mp3") || mediaType.equalsIgnoreCase("audio/mpeg") || mediaType.equalsIgnoreCase("audio/mpg")) {
						this.started = true;
					}
					if (this.started) {
						this.element.setAttribute("src", str);
					} else if (this.element.getAttribute("src") == null) {
						this.element.setAttribute("src", str);
					}
				}
			}
		}
	}
	
	/**
	 * Holds a video element while it is captured, with the same attribute normalisation as
	 * AudioTag.
	 */
	final class VideoTag {
		private boolean started = false;
		StringBuilder content = null;
		final XmlNode element;
	
		public VideoTag(XmlNode xmlNode) {
			this.element = xmlNode;
			this.setSource(this.element.getAttribute("src"));
			if (this.element.getAttribute("autoplay") != null) {
				this.element.setAttribute("autoplay", "autoplay");
			}
			if (this.element.getAttribute("loop") != null) {
				this.element.setAttribute("loop", "loop");
			}
			if (this.element.getAttribute("muted") != null) {
				this.element.setAttribute("muted", "muted");
			}
			if (this.element.getAttribute("controls") != null) {
				this.element.setAttribute("controls", "controls");
			}
		}
	
		/**
		 * Like AudioTag.setSource: the first manifest source typed video/mp4 or video/3gpp locks
		 * src, and other manifest sources fill src only while none is set.
		 */
		final void setSource(String str) {
			if (!this.started && str != null) {
				ContentAnalyzer.Result.ManifestItem item = EpubConverter2.this.book.request.opf.manifest.itemsByHref.get(str);
				if (item != null) {
					String mediaType = item.mediaType;
					if (mediaType.equalsIgnoreCase("video/mp4") || mediaType.equalsIgnoreCase("video/3gpp")) {
						this.started = true;
					}
					if (this.started) {
						this.element.setAttribute("src", str);
					} else if (this.element.getAttribute("src") == null) {
						this.element.setAttribute("src", str);
					}
				}
			}
		}
	}
	
	/**
	 * A null config is replaced by default session options; footnotes are collected into the
	 * converter's own footnote collector.
	 */
	public EpubConverter2(EpubBook book, ConvertOptions options, EpubBook.SessionOptions config) {
		this.book = book;
		this.options = options;
		this.config = config;
		if (this.config == null) {
			this.config = new EpubBook.SessionOptions();
		}
		this.filter = null;
		this.elementState = new StyleSheetCollector(book, options);
		this.lastKey = null;
		this.pageOpen = false;
		this.noteList = this.book.converter.footnoteCollector;
	}
	
	@Override
	public final boolean onOther(XmlNode xmlNode) throws IOException {
		if (this.progress != null) {
			String textContent = xmlNode.text;
			if (textContent != null) {
				this.progress.textLength += (long) textContent.length();
			}
			if (this.progress.skipping) {
				xmlNode.text = null;
			}
		}
		if (this.bodySeen) {
			this.handleElement(xmlNode);
		}
		return true;
	}
	
	/**
	 * 转换整本EPUB书籍
	 * 这是转换流程的入口方法
	 */
	public final void convertBook() throws Exception {
		if (this.book.cancelled) {
			return;
		}
		EpubConverter converter = this.book.converter;
		Bookform bookform = converter.getBookform();
		bookform.setbNoAdjustBoxline(1);
		bookform.setbAutoRepQuote(this.config.autoReplaceQuote ? 1 : 0);
		if (this.config.kinsoku != null) {
			bookform.setnKinsoku(this.config.kinsoku.intValue());
		}
		this.collector = new BodyTextFilter(converter, this.config);
		ContentAnalyzer.Result opfDoc = this.book.request.opf;
		ContentAnalyzer.Result.Metadata metadata = opfDoc.metadata;
		ContentAnalyzer.Result.Manifest manifest = opfDoc.manifest;
		ContentAnalyzer.Result.Spine spine = opfDoc.spine;
		if (this.config.vertRev != null) {
			bookform.setVertRev(this.config.vertRev.intValue());
		} else if (metadata.mcbookCompatible && metadata.toolVersion != null) {
			// The tool version is read as major*10000 + minor*100 + patch, ignoring parts that are
			// not numbers: "1.1.3" gives 10103 and vertRev 1, while "1.1.2" gives 10102 and
			// vertRev 0.
			int version = 0;
			String[] parts = metadata.toolVersion.split("\\.");
			for (int i = 0; i < parts.length; i++) {
				try {
					int val = Integer.parseInt(parts[i]);
					switch (i) {
						case 0:
							version = version + val * 10000;
							break;
						case 1:
							version = version + val * 100;
							break;
						case 2:
							version = version + val * 1;
							break;
						default:
							break;
					}
				} catch (NumberFormatException e) {
				}
			}
			if (version < 10103) {
				bookform.setVertRev(0);
			} else {
				bookform.setVertRev(1);
			}
		} else {
			bookform.setVertRev(1);
		}
		this.spineState.firstItem = true;
		this.spineState.scanMode = 0;
		this.spineState.pageSpread = 0;
		this.spineState.active = true;
		this.spineState.defaultDirection = false;
		this.spineState.directionOverridden = false;
		this.spineState.languageCode = 0;
		// Compatibility 1 marks MCBook-compatible output and sets the book form accordingly; EBPAJ
		// metadata selects 2, and layoutMode 1 selects 0 for other books.
		if (!metadata.mcbookCompatible) {
			if (metadata.ebpajCompatible) {
				this.spineState.compatibility = 2;
			} else if (this.config.layoutMode == 1) {
				this.spineState.compatibility = 0;
			} else {
				this.spineState.compatibility = 1;
			}
		} else {
			this.spineState.compatibility = 1;
		}
		if (this.spineState.compatibility == 1) {
			bookform.setbCompati_MCBook(2);
		} else {
			bookform.setbCompati_MCBook(0);
		}
		// The spine's page direction fixes text direction and binding side. Without one, the
		// configured direction is used, or 0 with defaultDirection recorded so later code knows it
		// was not declared.
		switch (spine.pageDirection) {
			case 2: {
				bookform.setTextDir(1);
				bookform.setnToji(1);
				break;
			}
			case 1: {
				bookform.setTextDir(0);
				bookform.setnToji(0);
				break;
			}
			default: {
				if (this.config.textDirection != null) {
					bookform.setTextDir(this.config.textDirection.intValue());
					bookform.setnToji(this.config.textDirection.intValue());
					break;
				}
				this.spineState.defaultDirection = true;
				bookform.setTextDir(0);
				bookform.setnToji(0);
				break;
			}
		}
		converter.applyBookform(bookform);
		if (metadata.language != null && metadata.language.length() != 0) {
			int languageCode = converter.nativeMCCUtilAnalyzeLangCode(metadata.language);
			if (languageCode >= 0) {
				this.spineState.languageCode = languageCode;
			}
		}
		// For a percentage preview the total is the sum of the XHTML spine files' byte sizes; when
		// several landmarks are bodymatter, the last one becomes the target from which the
		// percentage is measured.
		if (this.config.fileSizeRatio != null) {
			int totalSize = 0;
			for (ContentAnalyzer.Result.Spine.SpineItem itemRef : spine.itemRefs) {
				ContentAnalyzer.Result.ManifestItem item = manifest.itemsById.get(itemRef.idRef);
				if (item != null) {
					ContentAnalyzer.Result.ManifestItem resolved = manifest.resolveXhtml(item);
					if (resolved.mediaType != null && resolved.mediaType.equalsIgnoreCase("application/xhtml+xml")) {
						totalSize = (int) (totalSize + resolved.fileSize);
					}
				}
			}
			String bodyStart = null;
			NavReader.Toc table = this.book.request.toc;
			if (table != null && table.landmarks != null) {
				List<NavReader.Toc.Item> items = table.landmarks;
				for (int i2 = 0, len = items.size(); i2 < len; i2++) {
					NavReader.Toc.Item item2 = items.get(i2);
					if (item2 != null && item2.type != null) {
						if (!item2.type.equalsIgnoreCase("bodymatter")) continue;
						bodyStart = item2.target;
					}
				}
			}
			this.progress = new PageProgress(totalSize, this.config.fileSizeRatio.floatValue(), bodyStart);
		}
		// Any old anchor file is deleted, then a header line is written to it; errors while
		// writing the header are ignored.
		if (this.config.anchorFile != null && converter.options.anchorFile != null) {
			File file = new File(converter.options.anchorFile);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
			byte[] header = null;
			try {
				header = "2.0.400.200\r\nMeCL\u30C6\u30AD\u30B9\u30C8\u756A\u53F7\txhtml\u30D5\u30A1\u30A4\u30EB\u540D\t\u884C\u756A\u53F7\t\u5217\u756A\u53F7\t\u30BF\u30B0\u540D\r\n".getBytes("UTF-8");
			} catch (Exception e) {
			}
			if (header != null) {
				OutputStream os = null;
				try {
					os = new FileOutputStream(file, true);
					os.write(header);
				} catch (IOException e) {
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		// aText.txt starts with the byte-order mark; it counts in the byte positions (textSize).
		converter.appendUtf16("\uFEFF");
		converter.finishText(false, false);
		SmilParser smil = this.book.smilParser;
		int rbKind = 0;
		// Each spine item must resolve to XHTML, otherwise conversion stops with an OPF error; an
		// item whose id is not in the manifest is skipped.
		Iterator iter = spine.itemRefs.iterator();
		while (iter.hasNext()) {
			ContentAnalyzer.Result.Spine.SpineItem itemRef = (ContentAnalyzer.Result.Spine.SpineItem) iter.next();
			if (this.book.cancelled) {
				return;
			}
			ContentAnalyzer.Result.ManifestItem item2 = manifest.itemsById.get(itemRef.idRef);
			if (item2 != null) {
				ContentAnalyzer.Result.ManifestItem resolved = manifest.resolveXhtml(item2);
				if (resolved.mediaType == null || !resolved.mediaType.equalsIgnoreCase("application/xhtml+xml")) {
					throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.OPF_FILE_ERROR, ErrorMessage.ErrorDetail.SPINE_UNSUPPORTED_MEDIA_TYPE, resolved.mediaType));
				}
				if (resolved.mediaType != null && resolved.mediaType.equalsIgnoreCase("application/xhtml+xml")) {
					String path = resolved.href;
					converter.pageData.fileNames.add(path);
					ContentAnalyzer.Result.ManifestItem overlayItem = null;
					if (resolved.mediaOverlay != null) {
						overlayItem = manifest.itemsById.get(resolved.mediaOverlay);
					}
					// When the item has a media overlay, its SMIL document is started and parsed
					// before the page, and ended after it, so text written in between can be
					// linked to the overlay; SMIL read errors are ignored.
					if (overlayItem != null) {
						String overlayPath = overlayItem.href;
						if (smil.importer != null) {
							smil.docPath = overlayPath;
							smil.initialized = false;
							if (smil.docPath != null) {
								MCCImportSMIL importer = smil.importer;
								if (importer.handle != 0L) {
									importer.nativeStart(importer.handle);
								}
								try {
									String smilData = FileReader.readText(this.book.contentSource, overlayPath, "UTF-8");
									if (smil.importer != null) {
										if (smil.smilDoc == null) {
											smil.smilDoc = new HtmlParser(smil.callback);
										}
										smil.smilDoc.parse(smilData, "UTF-8");
									}
								} catch (Exception ex) {
								}
							}
						}
					}
					switch (itemRef.pageSpread) {
						case 1: {
							this.spineState.pageSpread = 1;
							break;
						}
						case 2: {
							this.spineState.pageSpread = 2;
							break;
						}
						case 3: {
							this.spineState.pageSpread = 3;
							break;
						}
						default: {
							this.spineState.pageSpread = 0;
							break;
						}
					}
					// The previous item's spread is passed on, so the current page can be laid out
					// relative to it.
					PreProcParams vState = this.spineState;
					vState.previousSpread = rbKind;
					rbKind = vState.pageSpread;
					// Only the first spine item decides the opening layout: a left spread in
					// right-to-left direction, or a right spread in left-to-right, selects value
					// 2.
					if (this.spineState.firstItem) {
						Bookform bookform2 = converter.getBookform();
						boolean facing = (this.spineState.pageSpread == 1 && spine.pageDirection == 2) || (this.spineState.pageSpread == 2 && spine.pageDirection == 1);
						if (facing) {
							bookform2.setbMihiraki(2);
						} else {
							bookform2.setbMihiraki(1);
						}
						converter.applyBookform(bookform2);
					}
					String resolvedPath = EpubBook.resolvePath(".", resolved.href);
					String content = FileReader.readText(this.book.contentSource, resolvedPath, "UTF-8");
					if (content == null) {
						throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.EPUB_FILE_ERROR, ErrorMessage.ErrorDetail.FILE_READ_ERROR, resolvedPath));
					}
					// Prepares the tracker for this file: its byte size, its text character count
					// from a separate parse, a fresh character counter, and the running byte
					// total. refine can then set a character limit for this file.
					if (this.progress != null) {
						PageProgress pp = this.progress;
						long fileSize = resolved.fileSize;
						pp.startLength = fileSize;
						PageProgress.TextLengthCounter counter = pp.new TextLengthCounter((byte) 0);
						try {
							new HtmlParser(counter).parse(content, "UTF-8");
						} catch (Exception ex2) {
						}
						pp.endLength = counter.length;
						pp.textLength = 0L;
						pp.currentLength += fileSize;
						pp.refine();
					}
					this.spineState.scanMode = 0;
					this.convertPage(converter, resolved.href, content, itemRef.linear);
					if (this.book.cancelled) {
						return;
					}
					this.spineState.firstItem = false;
					if (overlayItem != null && smil.importer != null) {
						if (smil.docPath != null) {
							MCCImportSMIL importer2 = smil.importer;
							if (importer2.handle != 0L) {
								importer2.nativeEnd(importer2.handle);
							}
						}
						smil.docPath = null;
					}
					// Once a limit is set, this file was the last one: the configured trailer is
					// added and the remaining spine items are skipped.
					if (this.progress != null && this.progress.hasLimit()) {
						if (this.config.previewTrailer != null) {
							converter.appendUtf16("<BR /><BR />");
							converter.appendUtf16(EpubConverter2.escapeMarkup(this.config.previewTrailer));
						}
						converter.recordPageBreak();
						break;
					}
					converter.recordPageBreak();
				}
			}
		}
		converter.appendUtf16("<KP />");
		converter.recordPageBreak();
		// Each footnote is written as a NOTE element between KP separators after all pages. Its
		// start and end are the text sizes before and after its markup, and the collector keeps
		// the offsets of the whole block.
		if (this.noteList != null) {
			int footnoteCount = this.noteList.getFootnoteCount();
			if (footnoteCount > 0) {
				final FootnoteCollector collector = this.noteList;
				collector.startOffset = converter.pageData.textSize;
				converter.appendUtf16("\r\n<KP />\r\n");
				for (int i = 0; i < footnoteCount; i++) {
					String footnoteContent;
					int startPos = converter.pageData.textSize;
					FootnoteCollector notes = this.noteList;
					if (i < 0 && i >= notes.footnotes.size()) {
						footnoteContent = null;
					} else {
						FootnoteCollector.Footnote note = notes.footnotes.get(i);
						if (note == null || note.text == null) {
							footnoteContent = null;
						} else {
							StringBuilder sb = new StringBuilder();
							sb.append("<NOTE");
							if (note.name != null) {
								sb.append(String.format(" name=\"%s\"", new Object[] { note.name }));
							}
							if (note.title != null) {
								sb.append(String.format(" title=\"%s\"", new Object[] { note.title }));
							}
							if (note.titleKana != null) {
								sb.append(String.format(" titlekana=\"%s\"", new Object[] { note.titleKana }));
							}
							sb.append(">\r\n").append(note.text).append("\r\n</NOTE>");
							footnoteContent = sb.toString();
						}
					}
					converter.appendUtf16(footnoteContent);
					int endPos = converter.pageData.textSize;
					FootnoteCollector notes2 = this.noteList;
					if (i >= 0 || i < notes2.footnotes.size()) {
						FootnoteCollector.Footnote note2 = notes2.footnotes.get(i);
						if (note2 != null && note2.text != null) {
							note2.start = startPos;
							note2.end = endPos;
						}
					}
					converter.appendUtf16("\r\n<KP />\r\n");
				}
				final FootnoteCollector collector2 = this.noteList;
				collector2.endOffset = converter.pageData.textSize;
				converter.recordPageBreak();
			}
		}
		Bookform bookform3 = converter.getBookform();
		bookform3.setfNoKjHashira(0);
		bookform3.setfNoKnHashira(0);
		bookform3.setfNoRoHashira(0);
		bookform3.setfNoNombre(0);
		converter.applyBookform(bookform3);
	}
	
	/**
	 * While skipping, opening tags are swallowed and their names pushed so the matching closing
	 * tags can be swallowed too. Otherwise links are rewritten on every node, and only html, body
	 * and the nodes inside body reach handleElement.
	 */
	@Override
	public final boolean onStart(XmlNode xmlNode) throws Exception {
		if (this.progress != null && this.progress.hasLimit()) {
			PageProgress pp = this.progress;
			if (pp.skipping) {
				String nodeName = xmlNode.name;
				if (nodeName != null) {
					pp.openElements.add(nodeName);
				}
				return true;
			}
		}
		this.book.converter.rewriteLinks(xmlNode);
		String nodeName2 = xmlNode.name;
		boolean shouldHandle = false;
		if (!this.bodySeen) {
			if (this.htmlSeen) {
				if (nodeName2.equalsIgnoreCase("body")) {
					this.bodySeen = true;
					// In a scan-mode pass the page id is registered as soon as body opens, rather
					// than waiting for the first content.
					if (this.pageOpen && this.spineState.scanMode != 0) {
						this.writeText(null);
						this.pageOpen = false;
					}
					shouldHandle = true;
				}
			} else if (nodeName2.equalsIgnoreCase("html")) {
				this.htmlSeen = true;
				shouldHandle = true;
			}
		} else {
			shouldHandle = true;
		}
		if (shouldHandle) {
			this.handleElement(xmlNode);
		}
		return true;
	}
	
	/**
	 * While skipping, a closing tag is swallowed only while opening tags recorded after skipping
	 * began remain, and it pops the last one only when the names match. Elements opened before
	 * skipping still get their closing tags converted. Closing body or html ends the gating for
	 * the next page.
	 */
	@Override
	public final boolean onEnd(XmlNode xmlNode) throws IOException {
		if (this.progress != null && this.progress.hasLimit()) {
			PageProgress pp = this.progress;
			if (pp.skipping) {
				String nodeName = xmlNode.name;
				int squashedCount = pp.openElements.size();
				if (squashedCount > 0) {
					if (nodeName != null && nodeName.equalsIgnoreCase(pp.openElements.get(squashedCount - 1))) {
						pp.openElements.remove(squashedCount - 1);
					}
					return true;
				}
			}
		}
		String nodeName2 = xmlNode.name;
		boolean shouldHandle = false;
		if (this.bodySeen) {
			if (nodeName2.equalsIgnoreCase("body")) {
				this.bodySeen = false;
			}
			shouldHandle = true;
		} else if (this.htmlSeen && nodeName2.equalsIgnoreCase("html")) {
			this.htmlSeen = false;
			shouldHandle = true;
		}
		if (shouldHandle) {
			this.handleElement(xmlNode);
		}
		return true;
	}

}
