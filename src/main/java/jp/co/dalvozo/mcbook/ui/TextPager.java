/*
 * Contract for paging through laid-out text: turning left or right, reporting displayed text
 * positions, resetting, jumping to a named anchor and returning the SheetPage images currently
 * shown.
 */
package jp.co.dalvozo.mcbook.ui;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.annotation.SheetPage;

/**
 * The turn methods report a boolean result, and the position getters return text positions as
 * ints.
 */
public interface TextPager {

	/**
	 * 見開き表示かどうかを返す.
	 */
	public abstract boolean isMihiraki();

	/**
	 * 左方向へページをめくる.
	 */
	public abstract boolean turnPageLeft();

	/**
	 * 右方向へページをめくる.
	 */
	public abstract boolean turnPageRight();

	/**
	 * 表示テキストの先頭位置を返却します.
	 * 
	 * @return 表示しているテキストの先頭位置
	 */
	public abstract int getDisplayTextPosition();

	/**
	 * 表示したテキストの最終位置を返す.
	 */
	public abstract int getLastTextPosition();

	/**
	 * 表示したテキストの最小位置を返す.
	 */
	public abstract int getTextPositionHead();

	/**
	 * 表示したテキストの最大位置を返す.
	 */
	public abstract int getTextPositionTail();

	/**
	 * テキストのリセット.
	 * 
	 */
	public abstract void reset();

	/**
	 * アンカー位置へジャンプする.
	 * 
	 * @param name
	 *            アンカー名
	 */
	public abstract void jumpToAnchor(String name);

	/**
	 * 表示されているシート画像を返す.
	 */
	public abstract ArrayList<SheetPage> getSheetImages();

}
