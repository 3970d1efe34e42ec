/*
 * Content source over HTTP. Each entry path is resolved against the book's base URI and fetched
 * with a new GET. openStream keeps the latest connection in a field so that disconnect can close
 * it. It also turns the Set-Cookie headers of the first response that has them into a cookie
 * string, which later requests send. Until a cookie is held, the base URI's query string is
 * appended to each resolved path. Content-Length is reported through the length array unless the
 * body is gzip-decompressed.
 */
package jp.co.dalvozo.mcbook.content;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

final class HttpSource extends ContentSource
{
	/**
	 * Replaced on every open and cleared by disconnect; only the most recent connection is kept.
	 */
	private HttpURLConnection connection = null;
	private URI uri = null;
	/**
	 * Name=value pairs joined by ";". Headers are scanned for cookies only while this is null, so
	 * the first cookie string found is kept.
	 */
	private String cookies = null;
	
	public HttpSource(Host host, URI uri) {
		super(host);
		this.uri = uri;
	}
	
	private InputStream openStream(URI uri, int[] length)
	{
		InputStream in = null;
		try {
			URL url = uri.toURL();
			boolean opened = false;
			try {
				connection = (HttpURLConnection) url.openConnection();
				if (cookies != null && cookies.length() > 0) {
					connection.setRequestProperty("Cookie", cookies);
				}
				// Asks the server not to compress the body; the gzip check below still handles a
				// server that does.
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.setRequestMethod("GET");
				// Only the connect timeout is set; reads use the default.
				connection.setConnectTimeout(60000);	// 60 sec.
				in = connection.getInputStream();
				opened = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// On failure in stays null, but the response headers are still scanned, so an
				// error response can set the cookies and report a length.
				if (!opened) {
					// A failed request still takes the cookies and the length from the response headers.
					connection.getContentEncoding();
					if (cookies == null || length != null) {
						try {
							String cookieString = null;
							List<String> cookieList = null;
							Map<String, List<String>> headerFields = connection.getHeaderFields();
							Set<Map.Entry<String, List<String>>> entries = headerFields.entrySet();
							Iterator<Map.Entry<String, List<String>>> iter = entries.iterator();
							for (; iter.hasNext();) {
								Map.Entry<String, List<String>> entry = iter.next();
								String headerName = entry.getKey();
								if (headerName != null) {
									if (cookies == null && headerName.equalsIgnoreCase("set-cookie")) {
										cookieList = entry.getValue();
									} else if (length != null && headerName.equalsIgnoreCase("content-length")) {
										List<String> header = entry.getValue();
										int n = header.size();
										if (n > 0) {
											try {
												length[0] = Integer.parseInt(header.get(0)); 
											} catch (NumberFormatException ex) {}
										}
									}
								}
							}
							if (cookieList != null) {
								StringBuilder cookieBuilder = new StringBuilder();
								// Each Set-Cookie value is cut at its first ";", which drops
								// attributes; "sid=abc; Path=/" and "lang=ja" become
								// "sid=abc;lang=ja".
								for (String headerValue : cookieList) {
									int begin = 0;
									int end = headerValue.indexOf(";");
									if (cookieBuilder.length() > 0) {
										cookieBuilder.append(";");
									}
									if (end >= begin) {
										cookieBuilder.append(headerValue.substring(begin, end).trim());
									} else {
										cookieBuilder.append(headerValue.trim());
									}
								}
								cookieString = cookieBuilder.toString();
							}
							if (cookieString != null) {
								cookies = cookieString;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			// A failed request returns null once its headers have been read.
			if (!opened) {
				return in;
			}
			
			String encoding = connection.getContentEncoding();
			// A substring test, so any encoding value containing "gzip" counts.
			boolean gzipped = encoding != null && encoding.contains("gzip");
			if (gzipped && in != null) {
				in = new GZIPInputStream(in);
			}
			// The content-length of a compressed body is not the length of the decompressed data.
			gzipped = in instanceof GZIPInputStream;
			if (cookies == null || length != null) {
				try {
					String cookieString = null;
					List<String> cookieList = null;
					Map<String, List<String>> headerFields = connection.getHeaderFields();
					Set<Map.Entry<String, List<String>>> entries = headerFields.entrySet();
					Iterator<Map.Entry<String, List<String>>> iter = entries.iterator();
					for (; iter.hasNext();) {
						Map.Entry<String, List<String>> entry = iter.next();
						String headerName = entry.getKey();
						if (headerName != null) {
							if (cookies == null && headerName.equalsIgnoreCase("set-cookie")) {
								cookieList = entry.getValue();
							} else if (length != null && !gzipped && headerName.equalsIgnoreCase("content-length")) {
								List<String> header = entry.getValue();
								int n = header.size();
								if (n > 0) {
									try {
										length[0] = Integer.parseInt(header.get(0)); 
									} catch (NumberFormatException ex) {}
								}
							}
						}
					}
					if (cookieList != null) {
						StringBuilder cookieBuilder = new StringBuilder();
						for (String headerValue : cookieList) {
							int begin = 0;
							int end = headerValue.indexOf(";");
							if (cookieBuilder.length() > 0) {
								cookieBuilder.append(";");
							}
							if (end >= begin) {
								cookieBuilder.append(headerValue.substring(begin, end).trim());
							} else {
								cookieBuilder.append(headerValue.trim());
							}
						}
						cookieString = cookieBuilder.toString();
					}
					if (cookieString != null) {
						cookies = cookieString;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return in;
	}
	
	@Override
	public final InputStream open(String path, int[] length)
	{
		URI uri = null;
		// While no cookie is held, the base query is carried over: with a base ending in
		// book/index?t=1, the path "OEBPS/a.xhtml" resolves to book/OEBPS/a.xhtml?t=1. Once a
		// cookie is set, the query is left off.
		if (cookies == null || cookies.length() <= 0) {
			String query = this.uri.getQuery();
			if (query != null) {
				// クエリが指定されていれば、相対アドレスの計算時にも付加しておく。
				uri = this.uri.resolve(path + "?" + query);
			} else {
				uri = this.uri.resolve(path);
			}
		} else {
			// クエリは不要
			uri = this.uri.resolve(path);
		}
		
		return openStream(uri, length);
	}
	
	@Override
	public final boolean isRemote()
	{
		return true;
	}
	
	@Override
	public final boolean exists(String path)
	{
		// Runs a full GET with no length; a non-null stream means the request succeeded.
		InputStream in = open(path, null);
		if (in != null) {
			AppUtils.closeQuietly(in);
			return true;
		}
		return false;
	}
	
	@Override
	public final void disconnect()
	{
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
	
	@Override
	public final void release() {
		// Only marks the source closed; the connection is closed by disconnect.
		closed = true;
	}
	
}
