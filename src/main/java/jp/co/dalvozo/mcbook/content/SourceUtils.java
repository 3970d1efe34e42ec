/*
 * Path handling and source creation for book content. openSource picks the ContentSource subclass
 * from the asset string's URI scheme, then probes the new source for marker entries. resolvePath
 * joins a root and a relative path into one normalized slash-separated path.
 */
package jp.co.dalvozo.mcbook.content;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

public final class SourceUtils
{
	public static String resolvePath(String root, String path)
	{
		// Backslashes become slashes, so both separators split the same way.
		if (root.indexOf('\\') >= 0) {
			root = root.replaceAll("\\\\", "/");
		}
		if (path.indexOf('\\') >= 0) {
			path = path.replaceAll("\\\\", "/");
		}
		
		List<String> in = new LinkedList<String>();
		List<String> out = new LinkedList<String>();
		
		if (!root.isEmpty()) {
			// A limit of 0 drops the root's trailing empty segments, while -1 keeps the path's, so
			// a trailing slash on the path survives. A leading "/" leaves an empty first segment,
			// so "/a" stays rooted. For "OEBPS/text/" and "../img/a.png" the result is
			// "OEBPS/img/a.png".
			String[] entries = root.split("/", 0);
			for (String str : entries) {
				in.add(str);
			}
		}
		if (!path.isEmpty()) {
			String[] entries = path.split("/", -1);
			for (String str : entries) {
				in.add(str);
			}
		}
		for (String str : in) {
			if (str.equals("."))
				continue;
			if (str.equals("..")) {
				// A ".." with nothing left to remove is dropped, so "../x" with an empty root
				// gives "x".
				if (out.size() > 0) {
					out.remove(out.size() - 1);
				}
			} else {
				out.add(str);
			}
		}
		
		StringBuilder builder = new StringBuilder();
		int count = 0;
		for (String str : out) {
			if (count > 0) {
				builder.append("/");
			}
			builder.append(str);
			++count;
		}
		
		return builder.toString();
	}
	
	public static ContentSource openSource(final String asset, final ContentSource.Host host)
	{
		URI uri = null;
		if (asset != null) {
			try {
				uri = new URI(asset);
			} catch (URISyntaxException ex) {}
		}
		if (uri == null) {
			return null;
		}
		
		ContentSource source = null;
		String scheme = uri.getScheme();
		// Only a lowercase "http" scheme gets HttpSource; any other scheme, or none, goes to
		// ZipSource, which opens the URI's path as a local archive.
		if (scheme != null && scheme.equals("http")) {
			try {
				source = new HttpSource(host, uri);
			} catch (Exception ex) {
				return null;
			}
		} else {
			source = new ZipSource(host, uri);
		}
		
		// Each probe reads the whole entry through readBytes; epubCompatibility.tbl is checked
		// only when there is no mimetype.
		if (source.readBytes("mimetype") != null) {
			source.hasMimeType = true;
		}
		if (!source.hasMimeType) {
			if (source.readBytes("epubCompatibility.tbl") != null) {
				source.hasEpubCompatibility = true;
			}
		}
		
		return source;
	}
	
}
