/*
 * Plain holder for viewer settings shared by all books. The two tap-area arrays start as twelve
 * zeroed slots. The setters store a copy, so later changes to the caller's array do not reach the
 * settings.
 */
package jp.co.dalvozo.mcbook.setting;

/**
 * すべての書籍に共通のビューア設定。BookmarksTable に内容ID "" の行として保存する。
 */
public class CommonSetting {
	public int brightness = 0;
	// タップ領域の幅（画面幅に対する％）
	public int tapArea = 30;
	public int orientation = 0;
	public boolean orientationLocked = false;
	public boolean keepScreenOn = false;
	public int customTextColor = 0;
	public int customBackgroundColor = 0;
	public boolean showStatusbar = false;
	public boolean showGestureGuide = true;
	public boolean showMemoIcon = true;
	public boolean fontAlertEnabled = true;
	/**
	 * 0xffffff00 is opaque yellow in ARGB.
	 */
	public int markerColor = 0xffffff00;
	// 端末が回転しているか（保存しない）
	public boolean rotated = false;
	// 縦書き／横書きそれぞれの12区画のタップ動作
	public int[] verticalTapArea = new int[12];
	public int[] horizontalTapArea = new int[12];

	public void setVerticalTapArea(int[] area) {
		// clone copies every int value; a null argument throws NullPointerException.
		verticalTapArea = area.clone();
	}

	public void setHorizontalTapArea(int[] area) {
		horizontalTapArea = area.clone();
	}
}
