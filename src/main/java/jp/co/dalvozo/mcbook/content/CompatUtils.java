/*
 * Wrappers that call newer Resources, Html, View, Window, ImageView, Activity and WebSettings APIs
 * when Build.VERSION.SDK_INT is high enough. On earlier releases they fall back to the older call,
 * or do nothing. Several also catch NoSuchMethodError, so a framework that lacks the method skips
 * the call instead of crashing. The only state is a reflected Method that setPluginStateCompat
 * caches after its first lookup.
 */
package jp.co.dalvozo.mcbook.content;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.ImageView;

import java.lang.reflect.Method;

public final class CompatUtils
{
	@TargetApi(23)
	public static int getColorCompat(Resources resources, int id, Resources.Theme theme)
	{
		// From API 23 the color is resolved against the given theme; the older overload takes no
		// theme, so the theme argument is ignored there.
		if (Build.VERSION.SDK_INT >= 23) {
			return resources.getColor(id, theme);
		} else {
			return resources.getColor(id);
		}
	}
	
	@TargetApi(24)
	public static Spanned fromHtmlCompat(String text)
	{
		if (Build.VERSION.SDK_INT >= 24) {
			// FROM_HTML_MODE_LEGACY gives the same parsing as the one-argument form used before
			// API 24.
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(text);
		}
	}
	
	@TargetApi(11)
	public static void setSystemUiVisibilityCompat(View v, int flags)
	{
		// Below API 11 nothing is set.
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				v.setSystemUiVisibility(flags);
			} catch (NoSuchMethodError ex) {}
		}
	}
	
	@TargetApi(21)
	public static void setBackgroundTintCompat(View v, ColorStateList tint)
	{
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				v.setBackgroundTintList(tint);
			} catch (NoSuchMethodError ex) {}
		}
	}
	
	@TargetApi(16)
	public static void setBackgroundCompat(View v, Drawable d)
	{
		// setBackground from API 16, setBackgroundDrawable before it; both take the same drawable.
		if (Build.VERSION.SDK_INT >= 16) {
			v.setBackground(d);
		} else {
			v.setBackgroundDrawable(d);
		}
	}
	
	@TargetApi(14)
	public static void setFitsSystemWindowsCompat(View v, boolean insets)
	{
		if (Build.VERSION.SDK_INT >= 14) {
			try {
				v.setFitsSystemWindows(insets);
			} catch (NoSuchMethodError ex) {}
		}
	}
	
	@TargetApi(21)
	public static void setStatusBarColorCompat(Window win, int color)
	{
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				win.setStatusBarColor(color);
			} catch (NoSuchMethodError ex) {}
		}
	}
	
	/**
	 * setPluginsEnabled(boolean), looked up by reflection on first use below API 8 and reused
	 * after that.
	 */
	private static Method setPluginsEnabledMethod = null;
	public static void setPluginStateCompat(WebSettings s, WebSettings.PluginState state)
	{
		if (Build.VERSION.SDK_INT >= 8) {
			try {
				s.setPluginState(state);
			} catch (NoSuchMethodError ex) {}
		} else {
			try {
				if (setPluginsEnabledMethod == null) {
					setPluginsEnabledMethod = WebSettings.class.getMethod("setPluginsEnabled", boolean.class);
				}
				// Any state other than OFF, that is ON or ON_DEMAND, maps to enabled; failures in
				// the lookup or the call are swallowed, and nothing changes.
				setPluginsEnabledMethod.invoke(s, state != WebSettings.PluginState.OFF);
			} catch (Exception ex) {}
		}
	}
	
	@TargetApi(16)
	public static void setImageAlphaCompat(ImageView v, int alpha)
	{
		try {
			if (Build.VERSION.SDK_INT >= 16) {
				v.setImageAlpha(alpha);
			} else {
				v.setAlpha(alpha);
			}
		} catch (NoSuchMethodError ex) {}
	}
	
	@TargetApi(24)
	public static boolean isInMultiWindowModeCompat(Activity activity)
	{
		if (Build.VERSION.SDK_INT >= 24) {
			try {
				return activity.isInMultiWindowMode();
			} catch (NoSuchMethodError ex) {}
		}
		// Below API 24, or when the method is missing, the activity is reported as not in
		// multi-window mode.
		return false;
	}
	
	@TargetApi(21)
	public static Drawable getDrawableCompat(Resources resources, int id, Resources.Theme theme)
	{
		if (Build.VERSION.SDK_INT >= 21) {
			return resources.getDrawable(id, theme);
		} else {
			return resources.getDrawable(id);
		}
	}
	
	@TargetApi(11)
	public static void setLayerTypeCompat(View v, int layerType)
	{
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				// A null paint lets the layer use its default paint.
				v.setLayerType(layerType, null);
			} catch (NoSuchMethodError ex) {}
		}
	}
	
}
