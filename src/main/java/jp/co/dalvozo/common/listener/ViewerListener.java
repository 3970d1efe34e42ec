package jp.co.dalvozo.common.listener;

/**
 * Receives the result of opening a content in a viewer.
 */
public interface ViewerListener {

	/**
	 * @param errorCode 0 when the viewer was started, otherwise the error code
	 */
	void onViewerResult(int errorCode);
}
