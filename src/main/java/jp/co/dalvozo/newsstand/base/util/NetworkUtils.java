package jp.co.dalvozo.newsstand.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network helpers of the host app.
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * @return true when a network is connected
	 */
	public static boolean isAvailable(Context context) {
		final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( manager == null ) return false;
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
