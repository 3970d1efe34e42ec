/*
 * Holds one catalog entry in immutable fields that the constructor sets once. The data, package
 * and trial paths are stored relative and become URLs only when asked for. Each URL is built by
 * prefixing the server URL currently in the preferences, so a changed setting also applies to
 * records that were already built.
 */
package jp.co.dalvozo.newsstand.base.model;

import android.text.TextUtils;

import jp.co.dalvozo.newsstand.app.AppConstants.ContentType;
import jp.co.dalvozo.newsstand.app.AppPreferences;

/**
 * One content of the catalog. The URLs are kept as paths relative to the content server, whose
 * address is a setting.
 */
public class ContentRecord {

	private final String contentId;
	private final ContentType contentType;
	private final String version;
	private final String date;
	private final boolean purchased;
	private final String dataPath;
	private final String packagePath;
	private final String trialPath;

	public ContentRecord(String contentId, ContentType contentType, String version, String date, boolean purchased, String dataPath, String packagePath, String trialPath) {
		this.contentId = contentId;
		this.contentType = contentType;
		this.version = version;
		this.date = date;
		this.purchased = purchased;
		this.dataPath = dataPath;
		this.packagePath = packagePath;
		this.trialPath = trialPath;
	}

	public String getContentId() {
		return contentId;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Release date, yyyy-MM-dd.
	 */
	public String getDate() {
		return date;
	}

	public boolean isPurchased() {
		return purchased;
	}

	/**
	 * A null or empty trial path means the content has no trial.
	 */
	public boolean hasTrial() {
		return !TextUtils.isEmpty(trialPath);
	}

	public String getTrialUrl() {
		return toUrl(trialPath);
	}

	public String getPackageUrl() {
		return toUrl(packagePath);
	}

	public String getDataUrl() {
		return toUrl(dataPath);
	}

	/**
	 * Plain concatenation inserts no separator; for example, the default server URL, which ends in
	 * a slash, followed by books/a.zip gives a URL ending in /books/a.zip.
	 */
	private static String toUrl(String path) {
		return AppPreferences.getInstance().getServerUrl() + path;
	}
}
