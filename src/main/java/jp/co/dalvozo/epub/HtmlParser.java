package jp.co.dalvozo.epub;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an XML or XHTML document with the platform pull parser (relaxed, no namespace processing)
 * and hands each node to an XmlCallback: start tags to onStart, end tags to onEnd, and text,
 * CDATA, entity references and comments to onOther. Node names are local names (the prefix is
 * kept apart, so "dc:title" is "title"); attribute names stay as written ("epub:type"). A hook
 * that returns false ends the parse.
 */
public final class HtmlParser {
	private final XmlCallback callback;

	public HtmlParser(XmlCallback callback) {
		this.callback = callback;
	}

	public final void parse(String content, String encoding) throws Exception {
		if (content.startsWith("\uFEFF")) {
			content = content.substring(1);
		}
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
		parser.setFeature(DisplayUtil.featureRelaxed, true);
		parser.setInput(new StringReader(content));
		parser.defineEntityReplacementText("nbsp", "\u00A0");
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			boolean goOn = true;
			if (event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG) {
				String qname = parser.getName();
				String prefix = null;
				String name = qname;
				int colon = qname.indexOf(':');
				if (colon >= 0) {
					prefix = qname.substring(0, colon);
					name = qname.substring(colon + 1);
				}
				XmlNode node = new XmlNode(event, parser.getDepth(), name, prefix, null,
						parser.getLineNumber(), parser.getColumnNumber());
				if (event == XmlPullParser.START_TAG) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						node.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					goOn = callback.onStart(node);
				} else {
					goOn = callback.onEnd(node);
				}
			} else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT
					|| event == XmlPullParser.ENTITY_REF || event == XmlPullParser.COMMENT
					|| event == XmlPullParser.IGNORABLE_WHITESPACE) {
				XmlNode node = new XmlNode(event, parser.getDepth(), null, null, parser.getText(),
						parser.getLineNumber(), parser.getColumnNumber());
				goOn = callback.onOther(node);
			}
			if (!goOn) {
				break;
			}
			event = parser.nextToken();
		}
	}
}
