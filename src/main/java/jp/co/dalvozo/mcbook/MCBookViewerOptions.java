/*
 * Holds the launch settings that MCBookViewerLauncher.launchViewer reads. contentId and
 * contentVersion must be non-empty or launch returns -1. Most other fields are copied into intent
 * extras, and mcbookViewerListener is kept in a static field for user-data broadcasts. The
 * defaults here are what the viewer gets when a caller leaves a field alone, and the boxed fields
 * use null for not specified.
 */
package jp.co.dalvozo.mcbook;

/**
 * ビューア起動オプション
 */
public class MCBookViewerOptions {
	/** 書籍ID */
	public String contentId = null;
	/** コンテンツバージョン */
	public String contentVersion = null;
	/** ショップID */
	public String shopId = null;
	/** キャッシュクリア有無 */
	public boolean clearCacheFlag = false;
	/** ユーザーデータ(ブックマークなど)クリア */
	public boolean clearUserDataFlag = false;
	/** 途中から読む有無 */
	public boolean readFromTopFlag = true;
	/** 読み開始位置 */
	public Integer openingPosition = null;
	/** 互換性モード */
	public int compatibilityMode = 0;
	/** スマートフォンでの見開きフラグ */
	public boolean spreadWithSmartphone = false;
	/** シェア有効フラグ */
	public boolean shareEnabled = true;
	/** 予約 (未使用のパラメータ) */
	public boolean reservedFlag = false;
	/** 左・中央・右のタップ領域を使用 */
	public boolean useLeftCenterRightTapArea = true;
	/** 引用符の自動置換有効 */
	public boolean autoRepQuote = true;
	/** EPUBの埋め込みフォント使用 */
	public boolean useEpubEmbeddedFont = false;
	/** 見開きページ中央画像を画面に合わせる */
	public boolean fitSpreadCenterImageToScreen = false;
	/** DRM更新フラグ */
	public boolean updateDrm = false;
	/** 書籍を開く鍵（無い場合は null） */
	public String contentKey = null;
	/** EPUB取り込み時の組方向（null: 本の指定に従う） */
	public Integer direction = null;
	/** EPUB取り込み時の文字倍率（null: 指定なし） */
	public Float textScale = null;
	/** EPUB取り込み時にナビゲーション文書を使う */
	public boolean useNavigation = false;
	/** ビューア設定 */
	public MCBookViewerSetting mcbookViewerSetting = null;
	/** ユーザデータ変更イベントリスナー */
	public MCBookViewerListener mcbookViewerListener = null;
	
	/**
	 * Builds a log string from a subset of the fields. Some labels differ from the field names:
	 * clearCacheFlag shows as clearCacheFlg, clearUserDataFlag as clearPreferenceFlg, and
	 * readFromTopFlag as continueFlg.
	 */
	@Override
	public String toString() {
		return "MCBookViewerOptions ["
				+ "contentId=" + contentId
				+ ", contentVersion=" + contentVersion
				+ ", shopId=" + shopId
				+ ", clearCacheFlg=" + clearCacheFlag
				+ ", clearPreferenceFlg=" + clearUserDataFlag
				+ ", continueFlg=" + readFromTopFlag
				+ ", openingPosition=" + openingPosition
				+ ", compatibilityMode=" + compatibilityMode
				+ ", spreadWithSmartphone=" + spreadWithSmartphone
				+ ", shareEnabled=" + shareEnabled
				+ ", useLeftCenterRightTapArea=" + useLeftCenterRightTapArea
				+ ", autoRepQuote=" + autoRepQuote
				+ ", useEpubEmbeddedFont=" + useEpubEmbeddedFont
				+ ", mcbookViewerSetting=" + mcbookViewerSetting
				+ ", mcbookViewerListener=" + mcbookViewerListener
				+ "]";
	}
}
