/*
 * Reads the host app's settings from the private shared preferences file named by NAME. Each
 * getter returns a default when its key is unset: auto removal off, five kept contents, and the
 * built-in server URL.
 */
package jp.co.dalvozo.newsstand.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The host app's settings.
 */
public final class AppPreferences {

	public static final String NAME = "newsstand";
	public static final String KEY_AUTO_REMOVE = "auto_remove";
	public static final String KEY_MAX_KEPT_CONTENTS = "max_kept_contents";
	/** Base URL of the content server; the catalog's content paths are relative to it. */
	public static final String KEY_SERVER_URL = "server_url";
	public static final String KEY_CREDENTIALS_KEY = "credentials_key";
	public static final String KEY_CREDENTIALS_USER = "credentials_user";
	public static final String KEY_CREDENTIALS_PASSWORD = "credentials_password";

	private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/";
	private static final int DEFAULT_MAX_KEPT_CONTENTS = 5;

	private final SharedPreferences preferences;

	private AppPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * Builds a new wrapper on each call. AppContext must already hold the application context;
	 * otherwise getContext returns null and this call throws.
	 */
	public static AppPreferences getInstance() {
		return new AppPreferences(AppContext.getInstance().getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE));
	}

	public boolean isAutoRemoveEnabled() {
		return preferences.getBoolean(KEY_AUTO_REMOVE, false);
	}

	public int getMaxKeptContents() {
		return preferences.getInt(KEY_MAX_KEPT_CONTENTS, DEFAULT_MAX_KEPT_CONTENTS);
	}

	public String getServerUrl() {
		return preferences.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
	}

	/**
	 * An unset key reads as an empty string, so getCredentials gets an empty key when none was
	 * stored.
	 */
	String getString(String key) {
		return preferences.getString(key, "");
	}
}
