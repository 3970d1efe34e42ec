/*
 * Receives parsed XML nodes: start tags, end tags and all other nodes.
 */
package jp.co.dalvozo.epub;

import java.io.IOException;

public interface XmlCallback {
	boolean onStart(XmlNode node) throws Exception;

	boolean onEnd(XmlNode node) throws IOException;

	boolean onOther(XmlNode node) throws IOException;
}
