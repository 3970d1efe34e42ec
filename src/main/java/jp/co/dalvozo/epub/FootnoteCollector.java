/*
 * Collects footnotes while a document is walked element by element. beginElement opens a Footnote
 * at an element whose epub:type is footnote and which has an id, appendText adds text while it is
 * open, and endElement stores it when that element ends. When captureId runs for the element
 * before beginElement, the leading text it took from the parser starts the footnote text. Only one
 * footnote is open at a time.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.List;

public final class FootnoteCollector {
	public static final class Footnote {

		public Footnote(String label, String name, String title, String titleKana) {
			this.label = label;
			this.name = name;
			this.title = title;
			this.titleKana = titleKana;
			this.kind = 1;
		}

		public final int kind;
		public final String label;
		public final String name;
		public final String title;
		public final String titleKana;
		public String text = null;
		public int start = -1;
		public int end = -1;

		@Override
		public final String toString() {
			return "[label=" + label + ", name=" + name + ", title=" + title + ", titlekana=" + titleKana + ", text="
					+ text + ", start=" + start + ", end=" + end + "]";
		}

	}

	List<Footnote> footnotes = new ArrayList<Footnote>();
	public int startOffset = -1;
	public int endOffset = -1;

	String baseId = null;
	private Footnote current = null;
	private StringBuilder textBuffer = null;
	private String pendingId = null;
	private boolean seenText = false;
	private int depth = 0;

	/**
	 * True once both offsets have been given non-negative values; they start at -1.
	 */
	public final boolean isValid() {
		return startOffset >= 0 && endOffset >= 0;
	}
	
	public final int getFootnoteCount() {
		return footnotes.size();
	}
	
	public final void appendText(String text, boolean isWarichu) {
		if (textBuffer != null) {
			if (isWarichu) {
				// Only the first warichu text of a footnote has its <BR /> markers removed, and
				// later warichu text keeps them.
				if (!seenText) {
					text = text.replace("<BR />", "");
				}
				seenText = true;
			}
			textBuffer.append(text);
		}
	}
	
	public final void beginElement(XmlNode node) {
		if (current == null) {
			String epubType = node.getAttribute("epub:type");
			if (epubType != null && epubType.equals("footnote")) {
				String origId = node.getAttribute("id");
				if (origId != null) {
					// The label joins baseId and the element id, so ch1 and n3 give ch1_n3.
					String id = String.format("%s_%s", baseId, origId);
					current = new Footnote(id, origId, "", "");
					textBuffer = new StringBuilder();
					seenText = false;
					depth = 0;
					if (pendingId != null) {
						appendText(pendingId, false);
						pendingId = null;
					}
				}
			}
		}
		if (current != null) {
			depth++;
		}
	}
	
	public final void captureId(XmlNode node, EpubConverter parser) {
		pendingId = null;
		if (current == null) {
			String epubType = node.getAttribute("epub:type");
			if (epubType != null && epubType.equals("footnote")) {
				String origId = node.getAttribute("id");
				if (origId != null) {
					pendingId = parser.getLeadingText();
				}
			}
		}
	}

	public final void endElement(EpubConverter parser) {
		if (current != null) {
			// depth counts the open elements, the footnote's own element included: for
			// <aside><p/></aside> it goes 1, 2, 1, 0. At 0 the trailing text is appended and the
			// footnote is stored.
			if (--depth <= 0) {
				String key = parser.getTrailingText();
				if (key != null) {
					appendText(key, false);
				}
				current.text = textBuffer.toString();
				footnotes.add(current);
				current = null;
				textBuffer = null;
			}
		}
	}
}
