package jp.co.dalvozo.common.listener;

/**
 * Receives the progress of a content download.
 */
public interface ContentDownloadListener {

	/**
	 * Called once when the download has ended.
	 *
	 * @param result 0 on success, otherwise the error code
	 */
	void onDownloadFinished(int result);

	/**
	 * Called when a file of the content has been saved.
	 *
	 * @param contentCount number of files of the content
	 * @param contentIndex index of the saved file
	 * @param path path of the saved file
	 */
	void onFileReady(int contentCount, int contentIndex, String path);
}
