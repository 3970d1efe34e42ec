package jp.co.dalvozo.mcbook.ui;

/**
 * メニュー、ポップアップ、検索パネルの表示制御インターフェース.
 */
public interface PanelController {

	/**
	 * メニューを閉じます.
	 */
	void hideMenus();

	/**
	 * ポップアップメニューが表示されているかどうかを返します.
	 */
	boolean isPopupMenuShown();

	/**
	 * 検索表示を閉じます.
	 *
	 * @param visible
	 *            trueであれば検索表示を閉じ、falseであれば検索結果パネルを切り替えます
	 */
	void onSearchDismiss(boolean visible);

	/**
	 * メニューパネルが表示されているかどうかを返します.
	 */
	boolean isMenuPanelShown();

	/**
	 * 検索パネルが表示されているかどうかを返します.
	 */
	boolean isSearchPanelShown();

	/**
	 * ポップアップを閉じます.
	 */
	void dismissPopups();
}
