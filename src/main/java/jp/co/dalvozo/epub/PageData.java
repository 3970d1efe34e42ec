package jp.co.dalvozo.epub;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * What the conversion produced so far: the text buffer and its size in bytes, the labels (ids)
 * with their byte positions, the images, media and fonts met, and the settings tables.
 */
public final class PageData {
	/** "path" or "path_id" to the byte position in aText.txt. */
	public LinkedHashMap<String, Integer> labels = new LinkedHashMap<String, Integer>();
	/** Bytes of text handed to aText.txt so far (BOM included). */
	public int textSize = 0;
	public ByteArrayOutputStream textBuffer = new ByteArrayOutputStream();
	public boolean textWritten = false;
	/** Book paths of the converted XHTML files, in spine order. */
	public List<String> fileNames = new ArrayList<String>();
	public LinkedHashMap<String, ImageData> images = new LinkedHashMap<String, ImageData>();
	public LinkedHashMap<String, String> audios = new LinkedHashMap<String, String>();
	public LinkedHashMap<String, String> videos = new LinkedHashMap<String, String>();
	public Map<String, FontEntry> fonts = new LinkedHashMap<String, FontEntry>();
	public SortedMap<Integer, FontEntry> fontsByNumber = new TreeMap<Integer, FontEntry>();
	public Map<Integer, String> fontNames = new HashMap<Integer, String>();
	public Settings settings = null;
	public String viewSetting = "";
	public String formSetting = null;
	public String compSetting = null;
	public String paragStyle = null;
	public String charStyle = null;
	public List<EpubConverter.LinkEntry> anchors = null;

	/** The file being converted (relative links resolve against its directory). */
	public final String currentDir() {
		return fileNames.isEmpty() ? "" : fileNames.get(fileNames.size() - 1);
	}

	/** After the last text is written: the buffer, whose bytes are in aText.txt now, is emptied. */
	public final void finish() {
		textBuffer.reset();
	}

	/** Settings read from a composition settings archive, as stored bytes. */
	public static final class Settings {
		public byte[] viewSetting = null;
		public byte[] formSetting = null;
		public byte[] compSetting = null;
		public byte[] userData = null;
		public byte[] ttsParam = null;
		public byte[] ttsUserDic = null;
		public byte[] vtmlParam = null;
		public byte[] vtmlUserDic = null;
	}
}
