/*
 * Static helpers that resolve theme attributes to resource IDs or colors, strip whitespace from
 * strings, pin or free the screen orientation, close streams while ignoring errors, and keep the
 * screen on. The wake-lock helpers share one static lock, one Handler and releaseTask.
 * acquireWakeLock first checks the WAKE_LOCK permission against hasPermission's cached list of
 * requested permissions. It then takes the lock and posts releaseTask to drop it after the
 * timeout.
 */
package jp.co.dalvozo.mcbook.content;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.PowerManager;
import android.util.TypedValue;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;

public final class AppUtils
{
	/**
	 * Created on the first acquireWakeLock call that finds the permission declared; while it stays
	 * null, both wake-lock methods do nothing.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * Created lazily on the thread of the first acquireWakeLock call, so that thread needs a
	 * Looper; releaseTask runs there.
	 */
	private static Handler handler = null;
	private static final Runnable releaseTask = new Runnable() {
		@Override
		public final void run() {
			releaseWakeLock();
		}
	};
	
	/**
	 * Keys are the manifest's requested permissions, filled once on the first hasPermission call;
	 * values are always null and only the keys are checked.
	 */
	private static HashMap<String, Object> permissions = null;
	
	public static int getThemeAttributeResourceId(Context context, int attrId)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attrId, value, true);
		return value.resourceId;
	}
	
	public static int getThemeColor(Context context, int attrId)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attrId, value, true);
		// A nonzero resourceId means the attribute points at a color resource, which is loaded
		// theme-aware where supported; otherwise data already holds the literal color.
		if (value.resourceId != 0) {
			return CompatUtils.getColorCompat(context.getResources(), value.resourceId, context.getTheme());
		}
		return value.data;
	}
	
	public static String removeLineBreaks(String text)
	{
		// Tabs are removed as well as CR and LF.
		text = text.replace("\t", "");
		text = text.replace("\r", "");
		text = text.replace("\n", "");
		return text;
	}
	
	public static String removeSpaces(String text)
	{
		return text.replace(" ", "");
	}
	
	public static void lockCurrentOrientation(Activity activity)
	{
		int orientation = activity.getResources().getConfiguration().orientation;
		// Only portrait and landscape are pinned; any other value, such as undefined, leaves the
		// requested orientation as it was.
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}
	
	public static void unlockOrientation(Activity activity)
	{
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	public static void acquireWakeLock(Context context, long timeout)
	{
		if (wakeLock == null && hasPermission(context, "android.permission.WAKE_LOCK")) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ExampleReader");
		}
		if (wakeLock != null) {
			// Wake locks count references by default, so checking isHeld keeps a single hold, and
			// one release frees it.
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
			
			if (handler == null) {
				handler = new Handler();
			}
			// Each call restarts the countdown by cancelling any pending release. A negative
			// timeout keeps the lock until releaseWakeLock is called; a timeout of 30000 releases
			// it 30 s after the last call.
			handler.removeCallbacks(releaseTask);
			if (timeout >= 0) {
				handler.postDelayed(releaseTask, timeout);
			}
		}
	}
	
	public static void releaseWakeLock()
	{
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}
	
	public static void closeQuietly(Closeable c)
	{
		if (c != null) {
			try {
				c.close();
			} catch (IOException ex) {}
		}
	}
	
	public static boolean hasPermission(Context context, String permission)
	{
		// The cache is filled only once. If the package requests no permissions, or its info can't
		// be found, the map stays empty, so this call and every later one return false.
		if (permissions == null) {
			permissions = new HashMap<String, Object>();
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
				if (pi != null) {
					if (pi.requestedPermissions == null) return false;
					for (int i = 0; i < pi.requestedPermissions.length; ++i) {
						permissions.put(pi.requestedPermissions[i], null);
					}
				}
			} catch (PackageManager.NameNotFoundException ex) {}
		}
		return permissions.containsKey(permission);
	}
	
}
