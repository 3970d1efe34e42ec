// Stand-in for the comic viewer library, which cannot be had. It behaves as an empty viewer:
// no content, no pages, no hits, no bookmarks; every finish callback is called once.
package jp.co.dalvozo.comic;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import jp.co.dalvozo.common.model.Marker;

import jp.co.dalvozo.comic.data.ComicBookmarkData;
import jp.co.dalvozo.comic.data.ComicContentSource;
import jp.co.dalvozo.comic.data.ComicServerConfig;
import jp.co.dalvozo.comic.listener.ComicDownloadListener;
import jp.co.dalvozo.comic.listener.ComicOpenListener;
import jp.co.dalvozo.comic.listener.ComicSearchListener;
import jp.co.dalvozo.comic.listener.ComicThumbnailListener;

/**
 * The comic viewer. This stand-in holds no content: it opens nothing and answers every request
 * with {@link #ERROR_NOT_AVAILABLE}.
 */
public class ComicViewer {

	/** The viewer library is not available. */
	public static final int ERROR_NOT_AVAILABLE = -1;

	private static ComicViewer instance = null;

	public static synchronized ComicViewer getInstance() {
		if( instance == null ) instance = new ComicViewer();
		return instance;
	}

	public static String getVersion() {
		return "stand-in";
	}

	public int initialize(Context context, String contentDir) {
		return 0;
	}

	public void setAudioControllerEnabled(boolean enabled) {
	}

	public void setPrimarySettings(String settings) {
	}

	public void setSecondarySettings(String settings) {
	}

	public void setLoggingEnabled(boolean enabled) {
	}

	public void setTweetApi(String contentId, String scheme, String authority) {
	}

	public void setCampaign(String id, String name, String image, String link) {
	}

	public void setContentSource(String contentId, ComicContentSource source) {
	}

	public int open(Activity activity, int requestCode, String contentId, ComicServerConfig config, boolean isTrial, ComicOpenListener listener) {
		return ERROR_NOT_AVAILABLE;
	}

	public void download(String contentId, ComicServerConfig config, boolean isTrial, ComicDownloadListener listener) {
		listener.onDownloadFinished(ERROR_NOT_AVAILABLE);
	}

	public void search(String contentId, ComicServerConfig config, String query, ComicSearchListener listener) {
		listener.onSearchFinished(ERROR_NOT_AVAILABLE);
	}

	public void loadThumbnail(String contentId, ComicServerConfig config, String contentIndex, ComicThumbnailListener listener) {
		listener.onThumbnailLoaded(ERROR_NOT_AVAILABLE, null);
	}

	public boolean isReady() {
		return false;
	}

	public int getDownloadProgress(String contentId) {
		return 0;
	}

	public int deleteContent(String contentId, boolean removeFromDatabase) {
		return 0;
	}

	public int clearContents(boolean cacheOnly) {
		return 0;
	}

	public void clearCache(String contentId) {
	}

	public ComicBookmarkData getBookmarks(String contentId) {
		return new ComicBookmarkData(new Marker[0]);
	}

	public Pair<Integer, byte[]> readText(String contentId) {
		return new Pair<Integer, byte[]>(ERROR_NOT_AVAILABLE, null);
	}

	public ArrayList<String> getContentList() {
		return new ArrayList<String>();
	}

	public void cancelTasks() {
	}

	public void release() {
	}
}
