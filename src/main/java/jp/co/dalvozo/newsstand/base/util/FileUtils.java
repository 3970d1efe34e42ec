package jp.co.dalvozo.newsstand.base.util;

import java.io.File;

/**
 * File helpers of the host app.
 */
public final class FileUtils {

	private FileUtils() {
	}

	public static String buildPath(String dir, String name) {
		return new File(dir, name).getPath();
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 *
	 * @return true when nothing is left at the path
	 */
	public static boolean delete(File file) {
		final File[] children = file.listFiles();
		if( children != null ) {
			for( File child : children ) {
				delete(child);
			}
		}
		return file.delete() || !file.exists();
	}
}
