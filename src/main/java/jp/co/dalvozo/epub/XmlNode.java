/*
 * A mutable record of one XML parse event: node type, depth, name, prefix, text, source line and
 * column, and an attribute map. Nodes are also built by hand to emit synthetic tags.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class XmlNode {

	int type = 0;
	int depth = 0;
	String name = null;
	private String nodePrefix = null;
	String text = null;
	final int line;
	final int column;
	/**
	 * Insertion-ordered, so attributes keep the order they were set in; setting an existing name
	 * replaces its value without moving it.
	 */
	Map<String, String> attributes;
	private XmlNode parent;
	private List<XmlNode> children;

	public XmlNode() {
		type = 0;
		depth = 0;
		name = null;
		nodePrefix = null;
		text = null;
		line = 0;
		column = 0;
		init();
	}
	
	public XmlNode(int type, int depth, String name, String nodePrefix, String text, int line, int column) {
		this.type = type;
		this.depth = depth;
		this.name = name;
		this.nodePrefix = nodePrefix;
		this.text = text;
		this.line = line;
		this.column = column;
		init();
	}

	/**
	 * Both constructors end here, so the attribute map and the child list always exist.
	 */
	private void init() {
		attributes = Collections.synchronizedMap(new LinkedHashMap<String, String>());
		parent = null;
		children = Collections.synchronizedList(new ArrayList<XmlNode>());
	}

	/**
	 * Returns null when the attribute is absent.
	 */
	public final String getAttribute(String name) {
		return attributes.get(name);
	}

	public final void setAttribute(String name, String value) {
		attributes.put(name, value);
	}
	
	@Override
	public final String toString() {
		return "XMLNode [nodeType=" + type + ", nodeDepth=" + depth + ", nodeName=" + name + ", nodePrefix=" + nodePrefix + ", nodeValue="
				+ text + ", lineNumber=" + line + ", columnNumber=" + column + ", attrMap=" + attributes + ", parent=" + parent + ", children="
				+ children + "]";
	}

}
