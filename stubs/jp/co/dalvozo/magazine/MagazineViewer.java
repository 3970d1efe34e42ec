// Stand-in for the magazine viewer library, which cannot be had. It behaves as an empty viewer:
// no content, no pages, no hits, no bookmarks; every finish callback is called once.
package jp.co.dalvozo.magazine;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import jp.co.dalvozo.common.model.Marker;

import jp.co.dalvozo.magazine.data.MagazineBookmarkData;
import jp.co.dalvozo.magazine.data.MagazineContentSource;
import jp.co.dalvozo.magazine.data.MagazineServerConfig;
import jp.co.dalvozo.magazine.listener.MagazineDownloadListener;
import jp.co.dalvozo.magazine.listener.MagazineOpenListener;
import jp.co.dalvozo.magazine.listener.MagazineSearchListener;
import jp.co.dalvozo.magazine.listener.MagazineThumbnailListener;

/**
 * The magazine viewer. This stand-in holds no content: it opens nothing and answers every request
 * with {@link #ERROR_NOT_AVAILABLE}.
 */
public class MagazineViewer {

	/** The viewer library is not available. */
	public static final int ERROR_NOT_AVAILABLE = -1;

	private static MagazineViewer instance = null;

	public static synchronized MagazineViewer getInstance() {
		if( instance == null ) instance = new MagazineViewer();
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

	public void setContentSource(String contentId, MagazineContentSource source) {
	}

	public int open(Activity activity, int requestCode, String contentId, MagazineServerConfig config, boolean isTrial, MagazineOpenListener listener) {
		return ERROR_NOT_AVAILABLE;
	}

	public void download(String contentId, MagazineServerConfig config, boolean isTrial, MagazineDownloadListener listener) {
		listener.onDownloadFinished(ERROR_NOT_AVAILABLE);
	}

	public void search(String contentId, MagazineServerConfig config, String query, MagazineSearchListener listener) {
		listener.onSearchFinished(ERROR_NOT_AVAILABLE);
	}

	public void loadThumbnail(String contentId, MagazineServerConfig config, String contentIndex, MagazineThumbnailListener listener) {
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

	public MagazineBookmarkData getBookmarks(String contentId) {
		return new MagazineBookmarkData(new Marker[0]);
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
