package jp.co.dalvozo.newsstand.app;

import android.app.Application;
import android.util.Log;

import jp.co.dalvozo.newsstand.main.store.ContentCatalog;

/**
 * The host app. Sets up the shared context and the catalog.
 */
public class AppApplication extends Application {

	private static final String TAG = "AppApplication";

	/**
	 * Events the app counts.
	 */
	public enum Event {
		ViewerStart
	}

	/**
	 * Credentials for the content server. They are sent only when a key is set.
	 */
	public static final class Credentials {
		private final String key;
		private final String user;
		private final String password;

		Credentials(String key, String user, String password) {
			this.key = key;
			this.user = user;
			this.password = password;
		}

		public String getKey() {
			return key;
		}

		public String getUser() {
			return user;
		}

		public String getPassword() {
			return password;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.getInstance().setContext(this);
		// A new process starts from the catalog that ships with the app.
		ContentCatalog.reset();
	}

	/**
	 * The credentials as set in the preferences; the key is empty unless one was set.
	 */
	public static Credentials getCredentials() {
		final AppPreferences preferences = AppPreferences.getInstance();
		return new Credentials(
				preferences.getString(AppPreferences.KEY_CREDENTIALS_KEY),
				preferences.getString(AppPreferences.KEY_CREDENTIALS_USER),
				preferences.getString(AppPreferences.KEY_CREDENTIALS_PASSWORD));
	}

	public static void trackEvent(Event event) {
		Log.i(TAG, "event " + event);
	}
}
