package jp.co.dalvozo.newsstand.app;

import java.io.File;

/**
 * Folders where the downloaded contents are kept.
 */
public final class StoragePaths {

	private StoragePaths() {
	}

	/**
	 * Folder of the MCBook contents, one subfolder per content id.
	 */
	public static String getBookDirectory() {
		return new File(AppContext.getInstance().getContext().getFilesDir(), "books").getAbsolutePath();
	}

	/**
	 * Folder handed to the magazine and comic viewers.
	 */
	public static String getViewerDirectory() {
		return new File(AppContext.getInstance().getContext().getFilesDir(), "viewer").getAbsolutePath();
	}
}
