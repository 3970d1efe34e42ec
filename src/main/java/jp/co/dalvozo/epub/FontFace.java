/*
 * Parses the body of a CSS @font-face rule into a FontFace: a family name, a list of sources each
 * holding url, local and format values, a numeric weight and a style code. parse splits the text
 * on semicolons into property: value pairs and reads only font-family, src, font-weight and
 * font-style, skipping every other property. FontSrc.extractFuncName pulls the argument of a
 * function such as url(...) out of one src entry.
 */
package jp.co.dalvozo.epub;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jp.co.dalvozo.mcbook.content.AppUtils;

public final class FontFace {

	public static final class FontSrc {

		/**
		 * Finds the first occurrence of funcName, then takes the text between the next '(' and the
		 * ')' after it. A double-quoted argument wins, then a single-quoted one, and otherwise the
		 * whole argument with spaces removed is used. Returns null when the name or either
		 * parenthesis is missing; for format("woff") with funcName format the result is woff.
		 */
		static String extractFuncName(String inText, String funcName) {
			String value = null;
			int pos = inText.indexOf(funcName);
			if (pos >= 0) {
				pos = inText.indexOf("(", pos + funcName.length());
				if (pos >= 0) {
					pos++;
					int pos2 = inText.indexOf(")", pos);
					if (pos2 >= 0) {
						String inner = inText.substring(pos, pos2);
						String[] values = inner.split("\"");
						if (values.length > 1) {
							value = values[1];
						} else {
							values = inner.split("'");
							if (values.length > 1) {
								value = values[1];
							} else {
								value = AppUtils.removeSpaces(inner);
							}
						}
					}
				}
			}
			return value;
		}

		public String url = null;
		public String format = null;
		public String local = null;

		@Override
		public final String toString() {
			return "Src [url=" + url + ", format=" + format + ", local=" + local + "]";
		}

	}

	/**
	 * These are CSS numeric weights: normal is 400 and bold is 700.
	 */
	public static int fontWeightNormal = 400;
	public static int fontWeightBold = 700;

	public static int fontStyleNormal = 0;
	public static int fontStyleItalic = 1;
	public static int fontStyleOblique = 2;

	public String cssPath = null;
	public String fontFamily = null;
	public List<FontSrc> srcList = null;
	public int fontWeight = fontWeightNormal;
	public int fontStyle = fontStyleNormal;

	public static FontFace parse(String data) {
		
		FontFace ret = null;
		
		if (data == null || data.length() <= 0) {
			return ret;
		}
		
		String fontFamily = null;
		List<FontSrc> srcList = Collections.synchronizedList(new LinkedList<FontSrc>());
		int fontWeight = fontWeightNormal;
		int fontStyle = fontStyleNormal;
		
		// Line breaks are removed first so that a declaration split over several lines still
		// parses as one.
		data = AppUtils.removeLineBreaks(data);
		String[] lines = data.split(";");
		for (String line : lines) {
			int tokenIndex;
			String token;

			// Pieces without a colon are skipped, such as the empty text after the final
			// semicolon.
			tokenIndex = line.indexOf(":");
			if (tokenIndex < 0) {
				continue;
			}
			
			token = line.substring(0, tokenIndex).trim();
			String param = line.substring(tokenIndex + 1, line.length()).trim();
			if (token.equals("font-family")) {
				// For font-family: "My Font", splitting on the double quote gives an empty string
				// and My Font, so index 1 is taken.
				String[] values = param.split("\"");
				String value = null;
				if (values.length > 1) {
					value = values[1];
				} else {
					values = param.split("'");
					if (values.length > 1) {
						value = values[1];
					} else {
						value = AppUtils.removeSpaces(param);
					}
				}
				if (value != null && value.length() > 0) {
					fontFamily = value.trim();
					if (fontFamily.startsWith("\"") || fontFamily.startsWith("'")) {
						fontFamily = fontFamily.substring(1, fontFamily.length());
					}
					if (fontFamily.endsWith("\"") || fontFamily.endsWith("'")) {
						fontFamily = fontFamily.substring(0, fontFamily.length() - 1);
					}
				}
			} else if (token.equals("src")) {
				// Each comma-separated entry becomes one FontSrc. For url("a.woff") format("woff")
				// the url is a.woff and the format is woff, while an entry that matches none of
				// the three functions is dropped.
				String[] srces = param.split(",");
				if (srces.length > 0) {
					for (int i = 0; i < srces.length; i++) {
						String src = srces[i];
						FontSrc cssSrc = new FontSrc();
						String value;
						value = FontSrc.extractFuncName(src, "url");
						if (value != null) {
							cssSrc.url = value;
						}
						value = FontSrc.extractFuncName(src, "local");
						if (value != null) {
							cssSrc.local = value;
						}
						value = FontSrc.extractFuncName(src, "format");
						if (value != null) {
							cssSrc.format = value;
						}
						if (cssSrc.url == null && cssSrc.local == null && cssSrc.format == null) {
							cssSrc = null;
						}
						if (cssSrc != null) {
							srcList.add(cssSrc);
						}
					}
				}
			} else if (token.equals("font-weight")) {
				// Keywords and numbers must match exactly, so "Bold", bolder, lighter and any
				// other value keep the weight set so far.
				if (param.equals("normal")) {
					fontWeight = fontWeightNormal;
				} else if (param.equals("bold")) {
					fontWeight = fontWeightBold;
				} else if (param.equals("bolder")) {
				} else if (param.equals("lighter")) {
				} else if (param.equals("100")) {
					fontWeight = 100;
				} else if (param.equals("200")) {
					fontWeight = 200;
				} else if (param.equals("300")) {
					fontWeight = 300;
				} else if (param.equals("400")) {
					fontWeight = 400;
				} else if (param.equals("500")) {
					fontWeight = 500;
				} else if (param.equals("600")) {
					fontWeight = 600;
				} else if (param.equals("700")) {
					fontWeight = 700;
				} else if (param.equals("800")) {
					fontWeight = 800;
				} else if (param.equals("900")) {
					fontWeight = 900;
				}
			} else if (token.equals("font-style")) {
				if (param.equals("normal")) {
					fontStyle = fontStyleNormal;
				} else if (param.equals("italic")) {
					fontStyle = fontStyleItalic;
				} else if (param.equals("oblique")) {
					fontStyle = fontStyleOblique;
				}
			}
		}

		// srcList is never null here, so a FontFace is returned only when a font-family value was
		// found; parse leaves cssPath null.
		if (fontFamily != null && srcList != null) {
			ret = new FontFace();
			ret.fontFamily = fontFamily;
			ret.srcList = srcList;
			ret.fontWeight = fontWeight;
			ret.fontStyle = fontStyle;
		}

		return ret;
	}

	@Override
	public final String toString() {
		return "CSSFontFace [cssPath=" + cssPath + ", fontFamily=" + fontFamily + ", srcList=" + srcList
				+ ", fontWeight=" + fontWeight + ", fontStyle=" + fontStyle + "]";
	}

}
