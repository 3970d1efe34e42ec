package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the table of contents: an EPUB 3 navigation document (navType 1: the links of the
 * nav epub:type="toc" and the nav epub:type="landmarks") or an NCX (navType 0: navPoint labels
 * and content src). Targets get the label form of the converted text: the href resolved against
 * the TOC file, then "path" or "path_fragment".
 */
public final class NavReader implements XmlCallback {
	public final EpubBook book;
	public Toc toc = new Toc();

	/** Depth of the open toc / landmarks nav (0 = outside). */
	private int tocNav = 0;
	private int landmarksNav = 0;
	private int depth = 0;
	private Toc.Entry current = null;
	private StringBuilder title = null;
	private boolean inNavLabel = false;

	public NavReader(EpubBook book) {
		this.book = book;
	}

	@Override
	public final boolean onStart(XmlNode node) {
		depth++;
		String name = node.name;
		if (toc.navType == 1) {
			if (name.equalsIgnoreCase("nav")) {
				String type = node.getAttribute("epub:type");
				if (type != null && hasToken(type, "toc")) {
					tocNav = depth;
				} else if (type != null && hasToken(type, "landmarks")) {
					landmarksNav = depth;
				}
			} else if (name.equalsIgnoreCase("a") && node.getAttribute("href") != null) {
				if (tocNav > 0) {
					current = new Toc.Entry();
					current.target = target(node.getAttribute("href"));
					title = new StringBuilder();
				} else if (landmarksNav > 0 && node.getAttribute("epub:type") != null) {
					Toc.Item item = new Toc.Item();
					item.type = node.getAttribute("epub:type");
					item.target = target(node.getAttribute("href"));
					toc.landmarks.add(item);
				}
			}
		} else {
			if (name.equalsIgnoreCase("navPoint")) {
				current = new Toc.Entry();
				toc.entries.put(Integer.valueOf(toc.entries.size()), current);
			} else if (name.equalsIgnoreCase("navLabel") && current != null && current.title == null) {
				inNavLabel = true;
				title = new StringBuilder();
			} else if (name.equalsIgnoreCase("content") && current != null && current.target == null
					&& node.getAttribute("src") != null) {
				current.target = target(node.getAttribute("src"));
			}
		}
		return true;
	}

	@Override
	public final boolean onEnd(XmlNode node) {
		String name = node.name;
		if (toc.navType == 1) {
			if (name.equalsIgnoreCase("a") && current != null) {
				current.title = title.toString().trim();
				toc.entries.put(Integer.valueOf(toc.entries.size()), current);
				current = null;
				title = null;
			} else if (name.equalsIgnoreCase("nav")) {
				if (tocNav == depth) {
					tocNav = 0;
				}
				if (landmarksNav == depth) {
					landmarksNav = 0;
				}
			}
		} else if (name.equalsIgnoreCase("navLabel") && inNavLabel) {
			current.title = title.toString().trim();
			inNavLabel = false;
			title = null;
		}
		depth--;
		return true;
	}

	@Override
	public final boolean onOther(XmlNode node) {
		if (title != null && node.text != null && (node.type == 4 || node.type == 5 || node.type == 6)) {
			title.append(node.text);
		}
		return true;
	}

	private static boolean hasToken(String value, String token) {
		for (String t : value.trim().split("\\s+")) {
			if (t.equals(token)) {
				return true;
			}
		}
		return false;
	}

	private String target(String href) {
		int hash = href.indexOf('#');
		String path = hash < 0 ? href : href.substring(0, hash);
		String fragment = hash < 0 ? null : href.substring(hash + 1);
		path = path.length() == 0 ? toc.navHref : EpubBook.resolvePath(toc.navHref, FileReader.decodePath(path));
		return fragment == null || fragment.length() == 0 ? path : path + "_" + fragment;
	}

	public static final class Toc {
		/** 1 navigation document, 0 NCX. */
		public int navType = 0;
		public String navHref = null;
		/** In document order. */
		public Map<Integer, Entry> entries = new LinkedHashMap<Integer, Entry>();
		public List<Item> landmarks = new ArrayList<Item>();

		public static final class Entry {
			public String target = null;
			public String title = null;
		}

		public static final class Item {
			public String type = null;
			public String target = null;
		}
	}
}
