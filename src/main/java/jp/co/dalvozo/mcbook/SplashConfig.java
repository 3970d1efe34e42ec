/*
 * Reads splash-screen settings from an XML stream with a pull parser and keeps them in
 * package-visible fields. Unknown tags are ignored. A parse or I/O error ends reading quietly,
 * leaving the values parsed so far and defaults for the rest. The publisher color follows the
 * MCBook color unless a publisherSplash color was parsed, whatever order the tags come in.
 */
package jp.co.dalvozo.mcbook;

import android.graphics.Color;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Config for the splash.
 */
public final class SplashConfig {
	private String applicationName = "";
	private String applicationVersion = "";
	boolean mcbookSplashEnabled = true;
	int mcbookSplashColor = Color.WHITE;
	boolean publisherSplashEnabled = false;
	/**
	 * Starts as white, the same default as mcbookSplashColor.
	 */
	int publisherSplashColor = mcbookSplashColor;
	private boolean publisherSplashColorSet = false;
	
	/**
	 * A null stream leaves every default in place.
	 */
	public SplashConfig(InputStream in) {
		if (in != null) {
			parseXml(in);
		}
	}
	
	private void parseXml(InputStream in) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT)  {
				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if ("applicationName".equals(name)) {
						// nextText reads the element's text, and an element with child tags makes
						// it throw, which ends parsing.
						applicationName = parser.nextText();
					} else if ("applicationVersion".equals(name)) {
						applicationVersion = parser.nextText();
					} else if ("mcbookSplash".equals(name)) {
						for (int i = 0, n = parser.getAttributeCount(); i < n; i++) {
							String attributeName = parser.getAttributeName(i);
							// A color Color.parseColor rejects is skipped, and the previous value
							// stays.
							if (attributeName.equals("color")) {
								try {
									mcbookSplashColor = Color.parseColor(parser.getAttributeValue(i));
									// The flag keeps a later mcbookSplash color from overwriting a
									// publisherSplash color already parsed.
									if (!publisherSplashColorSet) {
										publisherSplashColor = mcbookSplashColor;
									}
								} catch (IllegalArgumentException e) {
									// なにもしない
								}
							} else if (attributeName.equals("enabled")) {
								// Boolean.valueOf(String) is true only for "true" in any case, so
								// "yes" or "1" gives false.
								mcbookSplashEnabled = Boolean.valueOf(parser.getAttributeValue(i));
							}
						}
					} else if ("publisherSplash".equals(name)) {
						for (int i = 0, n = parser.getAttributeCount(); i < n; i++) {
							String attributeName = parser.getAttributeName(i);
							if (attributeName.equals("color")) {
								try {
									publisherSplashColor = Color.parseColor(parser.getAttributeValue(i));
									publisherSplashColorSet = true;
								} catch (IllegalArgumentException e) {
									// なにもしない
								}
							} else if (attributeName.equals("enabled")) {
								publisherSplashEnabled = Boolean.valueOf(parser.getAttributeValue(i));
							}
						}
					}
					break;

				default:
					break;
				}
			}
		} catch (XmlPullParserException e) {
			// なにもしない
        } catch (IOException e) {
			// なにもしない
        }
	}
	
	@Override
	public final String toString() {
		StringBuilder buffer = new StringBuilder(512);
		buffer.append("{ ");
		buffer.append("mApplicationName=").append(applicationName);
		buffer.append(", mApplicationVersion=").append(applicationVersion);
		buffer.append(", mMCBookSplashEnabled=").append(mcbookSplashEnabled);
		buffer.append(", mMCBookSplashBackgroundColor=").append(mcbookSplashColor);
		buffer.append(",mPublisherSplashEnabled=").append(publisherSplashEnabled);
		buffer.append(", mPublisherSplashBackgroundColor=").append(publisherSplashColor);
		buffer.append(" }");
		return buffer.toString();
	}
}
