package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed XML node. Attributes keep insertion order, and setting an existing name replaces its
 * value in place.
 */
final class XmlNode {

	int nodeType = 0;
	int nodeDepth = 0;
	String nodeName = null;
	private String nodePrefix = null;
	String nodeValue = null;
	final int lineNumber;
	final int columnNumber;
	Map<String, String> attributes;
	private XmlNode parent;
	private List<XmlNode> children;

	/**
	 * Default node with type 0 at position 0:0.
	 */
	public XmlNode() {
		nodeType = 0;
		nodeDepth = 0;
		nodeName = null;
		nodePrefix = null;
		nodeValue = null;
		lineNumber = 0;
		columnNumber = 0;
		init();
	}
	
	public XmlNode(int nodeType, int nodeDepth, String nodeName, String nodePrefix, String nodeValue, int lineNumber, int columnNumber) {
		this.nodeType = nodeType;
		this.nodeDepth = nodeDepth;
		this.nodeName = nodeName;
		this.nodePrefix = nodePrefix;
		this.nodeValue = nodeValue;
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
		init();
	}

	/**
	 * Both constructors call this, so attributes and children are never null.
	 */
	private void init() {
		attributes = Collections.synchronizedMap(new LinkedHashMap<String, String>());
		parent = null;
		children = Collections.synchronizedList(new ArrayList<XmlNode>());
	}

	public final String getAttribute(String name) {
		return attributes.get(name);
	}

	public final void setAttribute(String name, String value) {
		attributes.put(name, value);
	}
	
	@Override
	public final String toString() {
		return "XMLNode [nodeType=" + nodeType + ", nodeDepth=" + nodeDepth + ", nodeName=" + nodeName + ", nodePrefix=" + nodePrefix + ", nodeValue="
				+ nodeValue + ", lineNumber=" + lineNumber + ", columnNumber=" + columnNumber + ", attrMap=" + attributes + ", parent=" + parent + ", children="
				+ children + "]";
	}

}
