package jp.co.dalvozo.newsstand.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.base.model.ContentRecord;
import jp.co.dalvozo.newsstand.main.store.ContentCatalog;

/**
 * What the host app knows about its contents besides the catalog: the version of the stored
 * copy and ownership.
 */
public final class ContentHelper {

	private static final String VERSIONS = "newsstand_versions";

	private ContentHelper() {
	}

	/**
	 * @return the catalog version of the copy in the content folder, null when none was recorded
	 */
	public static String getLocalVersion(String contentId) {
		return versions().getString(contentId, null);
	}

	/**
	 * Records the catalog version of the copy now in the content folder; the host does this once
	 * the viewer has started on it.
	 */
	public static void setLocalVersion(String contentId, String version) {
		versions().edit().putString(contentId, version).apply();
	}

	/**
	 * @return true when the catalog lists the content as purchased
	 */
	public static boolean isOwned(String contentId) {
		final ContentRecord record = ContentCatalog.getInstance().getRecord(contentId);
		return record != null && record.isPurchased();
	}

	/**
	 * The catalog's ids, newest release date first.
	 */
	public static List<String> getSortedContentIds() {
		final ContentCatalog catalog = ContentCatalog.getInstance();
		final List<String> contentIds = new ArrayList<String>(catalog.getContentIds());
		Collections.sort(contentIds, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return catalog.getRecord(rhs).getDate().compareTo(catalog.getRecord(lhs).getDate());
			}
		});
		return contentIds;
	}

	private static SharedPreferences versions() {
		return AppContext.getInstance().getContext().getSharedPreferences(VERSIONS, Context.MODE_PRIVATE);
	}
}
