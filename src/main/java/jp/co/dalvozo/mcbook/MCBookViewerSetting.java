/*
 * Carries viewer display settings from the launcher to the viewer as one Serializable intent
 * extra, which launchViewer stores under the MCBOOK_VIEWER_SETTING key. The fields form three
 * groups: current values, default-prefixed values, and menu-prefixed values, which are mostly
 * Boolean. Every field is a boxed type that starts as null, so a caller fills in only the settings
 * it wants changed and null means leave unchanged. Nothing in this class checks ranges, so values
 * such as brightness, documented as 0.4 to 1.0, are passed on exactly as set. The object has no
 * methods other than toString, and callers read and write the public fields directly.
 */
package jp.co.dalvozo.mcbook;

import java.io.Serializable;

/**
 * ビューア設定
 * nullが指定された設定は変更しない
 */
public class MCBookViewerSetting implements Serializable {
	/** 組み方向 */
    public Integer compositionDirection = null;
	/** ルビ表示有無 */
	public Boolean showRuby = null;
	/** 自動段組 */
	public Boolean autoColumns = null;
	/** 見開きなし */
	public Boolean noSpread = null;
	/** 背景画像番号 */
	public Integer backgroundImageNumber = null;
	/** 文字サイズ */
	public Integer characterSize = null;
	/** 行送り */
	public Float lineFeed = null;
	/** 文字送り */
	public Float characterFeed = null;
	/** デフォルトフォント */
	public Boolean defaultFont = null;
	/** デフォルトタップエリア */
	public Boolean defaultTapArea = null;
	/** メニューフォント有効 */
	public Boolean menuFontEnabled = null;
	/** ページ送り効果番号 */
	public Integer pageFeedEffectNumber = null;
	/** Web検索サイト番号 */
	public Integer searchWebSiteNumber = null;
	/** 画面回転設定 */
	public Boolean deviceRotation = null;
	/** メニュー文字送り */
	public Float menuCharacterFeed = null;
	/** デフォルト組み方向 */
	public Integer defaultCompositionDirection = null;
	/** デフォルトルビ表示有無 */
	public Boolean defaultShowRuby = null;
	/** デフォルト自動段組 */
	public Boolean defaultAutoColumns = null;
	/** デフォルト見開きなし */
	public Boolean defaultNoSpread = null;
	/** デフォルト背景画像番号 */
	public Integer defaultBackgroundImageNumber = null;
	/** デフォルト文字サイズ */
	public Integer defaultCharacterSize = null;
	/** デフォルト行送り */
	public Float defaultLineFeed = null;
	/** デフォルト文字送り */
	public Float defaultCharacterFeed = null;
	/** デフォルトページ送り効果番号 */
	public Integer defaultPageFeedEffectNumber = null;
	/** デフォルトWeb検索サイト番号 */
	public Integer defaultSearchWebSiteNumber = null;
	/** デフォルト画面回転設定 */
	public Boolean defaultDeviceRotation = null;
	/** メニュー組み方向設定 */
	public Boolean menuCompositionDirection = null;
	/** メニュールビ表示設定 */
	public Boolean menuShowRuby = null;
	/** メニュー自動段組設定 */
	public Boolean menuAutoColumns = null;
	/** メニュー見開きなし設定 */
	public Boolean menuNoSpread = null;
	/** メニュー背景画像設定 */
	public Boolean menuBackgroundImageNumber = null;
	/** メニューフォント設定 */
	public Boolean menuFont = null;
	/** メニュー文字サイズ設定 */
	public Boolean menuCharacterSize = null;
	/** メニュー画面回転設定 */
	public Boolean menuDeviceRotation = null;
	/** メニュー行送り設定 */
	public Boolean menuLineFeedFlag = null;
	/** メニュータップエリア設定 */
	public Boolean menuTapAreaFlag = null;
	/** メニューページ送り効果設定 */
	public Boolean menuPageFeedEffectNumber = null;
	/** メニューWeb検索サイト設定 */
	public Boolean menuSearchWebSiteNumber = null;
	/** メニュータップエリア */
	public Boolean menuTapArea = null;
	/** ステータスバー表示 */
	public Boolean showStatusbar = null;
	/** ジェスチャーガイド表示 */
	public Boolean showGestureGuide = null;
	/** メモアイコン表示 */
	public Boolean showMemoIcon = null;
	/** タップエリア */
	public Integer tapArea = null;
	/** 明るさ(0.4〜1.0) */
	public Float brightness = null;
	/** メニューステータスバー表示設定 */
	public Boolean menuShowStatusbar = null;
	/** メニュージェスチャーガイド表示設定 */
	public Boolean menuShowGestureGuide = null;
	/** メニューメモアイコン表示設定 */
	public Boolean menuShowMemoIcon = null;
	
	/**
	 * Writes most fields, in declaration order, as name=value pairs for logging.
	 * StringBuilder.append writes the text null for an unset boxed field, so an unchanged setting
	 * reads as name=null. For example, a setting with only showRuby set to true begins
	 * "MCBookViewerSetting { compositionDirection=null, showRuby=true, autoColumns=null". Numeric
	 * values print through their own toString, so a Float lineFeed of 1.5 appears as lineFeed=1.5.
	 * Because every field is appended unconditionally, the output length stays about the same
	 * whether or not settings are filled in.
	 */
	@Override
	public String toString() {
	    // 512 is only the starting capacity; the builder grows if the text is longer. Pairs are
	    // separated by ", ", and the last pair is followed directly by the closing brace.
	    return new StringBuilder(512)
            .append("MCBookViewerSetting { ")
            .append("compositionDirection").append("=").append(compositionDirection).append(", ")
            .append("showRuby").append("=").append(showRuby).append(", ")
            .append("autoColumns").append("=").append(autoColumns).append(", ")
            .append("noSpread").append("=").append(noSpread).append(", ")
            .append("backgroundImageNumber").append("=").append(backgroundImageNumber).append(", ")
            .append("characterSize").append("=").append(characterSize).append(", ")
            .append("lineFeed").append("=").append(lineFeed).append(", ")
            .append("characterFeed").append("=").append(characterFeed).append(", ")
            .append("pageFeedEffectNumber").append("=").append(pageFeedEffectNumber).append(", ")
            .append("searchWebSiteNumber").append("=").append(searchWebSiteNumber).append(", ")
            .append("deviceRotation").append("=").append(deviceRotation).append(", ")
            .append("defaultCompositionDirection").append("=").append(defaultCompositionDirection).append(", ")
            .append("defaultShowRuby").append("=").append(defaultShowRuby).append(", ")
            .append("defaultAutoColumns").append("=").append(defaultAutoColumns).append(", ")
            .append("defaultNoSpread").append("=").append(defaultNoSpread).append(", ")
            .append("defaultBackgroundImageNumber").append("=").append(defaultBackgroundImageNumber).append(", ")
            .append("defaultCharacterSize").append("=").append(defaultCharacterSize).append(", ")
            .append("defaultLineFeed").append("=").append(defaultLineFeed).append(", ")
            .append("defaultCharacterFeed").append("=").append(defaultCharacterFeed).append(", ")
            .append("defaultPageFeedEffectNumber").append("=").append(defaultPageFeedEffectNumber).append(", ")
            .append("defaultSearchWebSiteNumber").append("=").append(defaultSearchWebSiteNumber).append(", ")
            .append("defaultDeviceRotation").append("=").append(defaultDeviceRotation).append(", ")
            .append("menuCompositionDirection").append("=").append(menuCompositionDirection).append(", ")
            .append("menuShowRuby").append("=").append(menuShowRuby).append(", ")
            .append("menuAutoColumns").append("=").append(menuAutoColumns).append(", ")
            .append("menuNoSpread").append("=").append(menuNoSpread).append(", ")
            .append("menuBackgroundImageNumber").append("=").append(menuBackgroundImageNumber).append(", ")
            .append("menuFont").append("=").append(menuFont).append(", ")
            .append("menuCharacterSize").append("=").append(menuCharacterSize).append(", ")
            .append("menuPageFeedEffectNumber").append("=").append(menuPageFeedEffectNumber).append(", ")
            .append("menuSearchWebSiteNumber").append("=").append(menuSearchWebSiteNumber).append(", ")
            .append("menuTapArea").append("=").append(menuTapArea).append(", ")
            .append("showStatusbar").append("=").append(showStatusbar).append(", ")
            .append("showGestureGuide").append("=").append(showGestureGuide).append(", ")
            .append("showMemoIcon").append("=").append(showMemoIcon).append(", ")
            .append("tapArea").append("=").append(tapArea).append(", ")
            .append("brightness").append("=").append(brightness).append(", ")
            .append("menuShowStatusbar").append("=").append(menuShowStatusbar).append(", ")
            .append("menuShowGestureGuide").append("=").append(menuShowGestureGuide).append(", ")
            .append("menuShowMemoIcon").append("=").append(menuShowMemoIcon)
            .append(" }")
            .toString();
    }
}
