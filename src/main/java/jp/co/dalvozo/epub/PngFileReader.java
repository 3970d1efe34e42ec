/*
 * Builds the path of the epub working directory and reads a PNG file from it into memory.
 */
package jp.co.dalvozo.epub;

import java.io.FileInputStream;
import java.io.IOException;

public final class PngFileReader {

	private static boolean loaded = false;

	public static String getEpubDir(EpubBook table) {
		String dir = table.request.workPath;
		// A slash is added only when missing, so /tmp/work and /tmp/work/ both yield
		// /tmp/work/epub/.
		if (!dir.endsWith("/")) {
			dir += "/";
		}
		dir += "epub/";
		return dir;
	}

	public static byte[] readPng(String epubDir, String fileName) {
		String dir = epubDir;
		if (!dir.endsWith("/")) {
			dir += "/";
		}
		dir += fileName;
		dir += ".png";

		byte[] ret = null;
		FileInputStream is = null;
		try {
			is = new FileInputStream(dir);
			// Any IOException, including one for a missing file, leaves the result null.
			ret = FileReader.readAll(is);
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return ret;
	}

}
