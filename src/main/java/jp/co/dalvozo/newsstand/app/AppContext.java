package jp.co.dalvozo.newsstand.app;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 */
public final class AppContext {

	private static final AppContext instance = new AppContext();

	private Context context = null;

	private AppContext() {
	}

	public static AppContext getInstance() {
		return instance;
	}

	public Context getContext() {
		return context;
	}

	void setContext(Context context) {
		this.context = context.getApplicationContext();
	}
}
