// Stand-in for the comic viewer library, which cannot be had. It behaves as an empty viewer:
// no content, no pages, no hits, no bookmarks; every finish callback is called once.
package jp.co.dalvozo.comic.listener;

import android.graphics.Bitmap;

public interface ComicThumbnailListener {
	void onThumbnailLoaded(int errorCode, Bitmap bitmap);
}
