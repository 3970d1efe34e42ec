// Stand-in for the magazine viewer library, which cannot be had. It behaves as an empty viewer:
// no content, no pages, no hits, no bookmarks; every finish callback is called once.
package jp.co.dalvozo.magazine.listener;

public interface MagazineDownloadListener {
	void onDownloadFinished(int errorCode);

	void onFileReady(int contentCount, int contentIndex, String desc);
}
