/*
 * Feeds the nodes of a SMIL document to a native MCCImportSMIL importer through the XmlCallback
 * held in callback. Each start and end tag goes to nativeVisitSMIL with its attributes, after its
 * links are rewritten relative to docPath and any audio source is renamed. close releases the
 * native handle.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.dalvozo.mccimportepub.Attribute;
import jp.co.dalvozo.mccimportepub.MCCImportSMIL;

public final class SmilParser {
	
	public final MCCImportSMIL importer = new MCCImportSMIL();

	HtmlParser smilDoc = null;
	String docPath = null;
	/**
	 * Maps each original audio src to its generated file name, so a repeated source shares one
	 * name.
	 */
	Map<String, String> audioNames = new HashMap<String, String>();
	boolean initialized = false;
	public int currentIndex = -1;
	/** Number of sync tables the importer built (nativeCreateTables). */
	public int tableCount = 0;
	
	final EpubConverter parser;
	private ArrayList<String> pendingFiles = null;

	final XmlCallback callback = new XmlCallback() {

		@Override
		public boolean onStart(XmlNode node) {
			
			// A failure while rewriting links is ignored, so the node still reaches the importer.
			try {
				parser.rewriteLinks(node, docPath);
			} catch (Exception e) {
				// NOP
			}

			String nodeName = node.name;
			if (nodeName != null && nodeName.equalsIgnoreCase("audio")) {
				String src = node.getAttribute("src");
				if (src != null) {
					String convSrc = audioNames.get(src);
					// New sources are numbered in order of first appearance: the first gets
					// 000001.dat and the second 000002.dat.
					if (convSrc == null) {
						int count = audioNames.size();
						convSrc = String.format(Locale.ENGLISH, "%06d.dat", count + 1);
						audioNames.put(src, convSrc);
					}
					node.setAttribute("src", convSrc);
				}
			}
			
			boolean result = false;
			Attribute[] attributes = EpubConverter.toAttributes(node, null);
			
			int errNo = 0;
			if (importer != null) {
				if (docPath != null) {
					String[] attr = null;
					if (attributes != null) {
						// Attributes are flattened into name, value pairs, so two attributes give
						// an array of four; when toAttributes returns null, null is passed.
						attr = new String[attributes.length * 2];
						for (int i = 0; i < attributes.length; i++) {
							attr[i * 2 + 0] = attributes[i].name;
							attr[i * 2 + 1] = attributes[i].value;
						}
					}
					// The last argument is 1 for a start tag and onEnd passes 0. Only a return of
					// 1 counts as success, and nothing is sent while docPath is null.
					errNo = importer.nativeVisitSMIL(importer.handle, nodeName, attr, 1);
					result = errNo == 1;
				}
			}
			
			return result;
		}

		@Override
		public boolean onEnd(XmlNode node) {
			
			String nodeName = node.name;
			
			boolean result = false;
			Attribute[] attributes = EpubConverter.toAttributes(node, null);
			
			int errNo = 0;
			if (importer != null) {
				if (docPath != null) {
					String[] attr = null;
					if (attributes != null) {
						attr = new String[attributes.length * 2];
						for (int i = 0; i < attributes.length; i++) {
							attr[i * 2 + 0] = attributes[i].name;
							attr[i * 2 + 1] = attributes[i].value;
						}
					}
					errNo = importer.nativeVisitSMIL(importer.handle, nodeName, attr, 0);
					result = errNo == 1;
				}
			}
			
			return result;
		}

		@Override
		public boolean onOther(XmlNode node) {
			return true;
		}
	};
	
	public SmilParser(EpubConverter parser) {
		this.parser = parser;
	}

	public final void close() {
		if (importer == null) {
			return;
		}
		// The handle is zeroed after closing, so a second close does nothing.
		if (importer.handle != 0L) {
			importer.nativeClose(importer.handle);
			importer.handle = 0L;
		}
	}

}
