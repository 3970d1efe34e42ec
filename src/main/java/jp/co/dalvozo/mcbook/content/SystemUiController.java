/*
 * Tracks and applies system UI visibility flags for a window's decor view. attach must run first:
 * it stores the decor view, maps the requested mode to immersive (API 16+) and layoutFullScreen
 * (API 19+), builds a layout-only flag set in visibilityFlags and a bar-hiding set in
 * currentFlags, and applies one of them. applyDelayed posts a runnable on the Handler that applies
 * currentFlags, while cancelScheduled removes it and applies visibilityFlags; both act only while
 * visible and focused. The scheduled field decides which set setHidden and later attach calls
 * apply.
 */
package jp.co.dalvozo.mcbook.content;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;

/**
 * システムUIの表示・非表示を操作するコントローラ.
 */
public final class SystemUiController {

	/**
	 * Set only by attach; setHidden skips applying flags while it is null.
	 */
	View decorView;
	/**
	 * Optional view whose padding and fitsSystemWindows follow visible in applyPadding.
	 */
	public View paddedView;
	public boolean immersive = false;
	public boolean layoutFullScreen = false;
	private boolean hidden = false;
	private boolean initialized = false;
	/**
	 * True only when attach took the immersive or layout-fullscreen branch.
	 */
	public boolean visible = false;
	/**
	 * True after cancelScheduled and false after applyDelayed or the runnable; when true,
	 * setHidden and later attach calls apply visibilityFlags instead of currentFlags.
	 */
	public boolean scheduled = false;
	public boolean focused = false;
	private int visibilityFlags = 0;
	int currentFlags = 0;

	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that builds this
	 * controller.
	 */
	final Handler handler = new Handler();
	final Runnable applyRunnable = new Runnable() {
		@Override
		public final void run() {
			scheduled = false;

			if (visible && focused) {
				int flags = currentFlags;

				CompatUtils.setSystemUiVisibilityCompat(decorView, flags);
			}

			handler.removeCallbacks(applyRunnable);
		}
	};

	/**
	 * Jelly Bean (API Level 16) 以上であるか否かを取得する。
	 *
	 * @return API Level 16以上であればtrue
	 */
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Kitkat (API Level 19) 以上であるか否かを取得する。
	 *
	 * @return API Level 19以上であればtrue
	 */
	private static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * フラグ管理用.
	 */
	private void updateFlags() {
		// Only the light-status-bar bit changes, in both sets, following the hidden field rather
		// than attach's parameter.
		if (hidden) {
			visibilityFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			currentFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			visibilityFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			currentFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
	}

	/**
	 * Applies the scheduled visibility flags after a given delay.
	 *
	 * @param delayMillis
	 *            The delay in milliseconds
	 */
	public final void applyDelayed(long delayMillis) {
		scheduled = false;

		// Removing first means repeated calls restart the delay: applyDelayed(3000) called twice
		// one second apart applies once, three seconds after the second call.
		handler.removeCallbacks(applyRunnable);
		handler.postDelayed(applyRunnable, delayMillis);
	}

	/**
	 * コントローラのアタッチ.
	 *
	 * @param window
	 *            対象のWindow
	 * @param hidden
	 *            immersiveに設定する値
	 */
	public final void attach(Window window, boolean hidden) {
		decorView = window.getDecorView();
		immersive = hidden;

		if (!hasJellyBean()) {
			// JellyBeanより低い場合は未サポート
			this.immersive = false;
		}

		// layoutFullScreen follows hidden, so immersive and layoutFullScreen decide which branch runs below.
		layoutFullScreen = hidden;

		if (!hasKitKat()) {
			// Kitkatより低い場合は未サポート
			this.layoutFullScreen = false;
		}

		// Neither mode is available: the flags hold at most the light-status-bar bit and visible
		// is false, so the runnable and cancelScheduled never apply flags afterwards.
		if (!this.immersive && !this.layoutFullScreen) {
			// 全ての機能が未対応
			visibilityFlags = 0;
			currentFlags = 0;

			updateFlags();

			// システムUIを表示（以降で制御しない）
			CompatUtils.setSystemUiVisibilityCompat(decorView, visibilityFlags);

			initialized = true;
			visible = false;

		} else {

			// With both modes on: STABLE, LAYOUT_FULLSCREEN and LAYOUT_HIDE_NAVIGATION here, while
			// currentFlags adds FULLSCREEN, HIDE_NAVIGATION and IMMERSIVE_STICKY.
			visibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

			if (this.immersive) {
				visibilityFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			}

			if (this.layoutFullScreen) {
				visibilityFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			}

			currentFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

			if (this.immersive) {
				currentFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
			}

			if (this.layoutFullScreen) {
				currentFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}

			updateFlags();

			// The first attach applies visibilityFlags, so the bars stay shown until a delayed
			// apply.
			if (!initialized) {
				// 初回はvisibilityFlagsで設定
				CompatUtils.setSystemUiVisibilityCompat(decorView, visibilityFlags);

				initialized = true;
			} else {
				if (scheduled) {
					CompatUtils.setSystemUiVisibilityCompat(decorView, visibilityFlags);
				} else {
					CompatUtils.setSystemUiVisibilityCompat(decorView, currentFlags);
				}
			}

			visible = true;
		}

		applyPadding();
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;

		updateFlags();

		// Before attach, only the stored flags change.
		if (decorView != null) {
			if (scheduled) {
				CompatUtils.setSystemUiVisibilityCompat(decorView, visibilityFlags);
			} else {
				CompatUtils.setSystemUiVisibilityCompat(decorView, currentFlags);
			}
		}
	}

	public final void applyPadding() {
		if (paddedView != null) {
			paddedView.setPadding(0, 0, 0, 0);

			if (visible) {

				CompatUtils.setFitsSystemWindowsCompat(paddedView, true);
			} else {
				CompatUtils.setFitsSystemWindowsCompat(paddedView, false);
			}
		}
	}

	/**
	 * 予約済みのシステムUIを操作を中止.
	 */
	public final void cancelScheduled() {
		scheduled = true;

		if (visible && focused) {
			CompatUtils.setSystemUiVisibilityCompat(decorView, visibilityFlags);
		}

		handler.removeCallbacks(applyRunnable);
	}
}
