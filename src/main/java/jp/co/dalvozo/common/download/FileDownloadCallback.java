package jp.co.dalvozo.common.download;

/**
 * Receives the end of a single file download.
 */
public interface FileDownloadCallback {

	/**
	 * Called on the main thread when the download has ended.
	 *
	 * @param error 0 on success, the HTTP status for a server error, or a negative code
	 * @param destFilename absolute path of the saved file, null on failure
	 */
	void onDownloaded(int error, String destFilename);
}
