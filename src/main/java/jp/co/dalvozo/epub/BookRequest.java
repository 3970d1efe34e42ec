package jp.co.dalvozo.epub;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One import run: the book file, where the cache goes, and what the steps found on the way
 * (container, package document, table of contents, converted content).
 */
public final class BookRequest {
	public URI uri = null;
	public String outputPath = null;
	public String workPath = null;
	public boolean useSubdirectory = false;
	public boolean completed = false;
	public ContainerAnalyzer.Result container = null;
	public ContentAnalyzer.Result opf = null;
	public NavReader.Toc toc = null;
	public Map<String, Integer> idMap = new LinkedHashMap<String, Integer>();
	public PageData content = null;
}
