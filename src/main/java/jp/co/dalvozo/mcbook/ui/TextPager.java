package jp.co.dalvozo.mcbook.ui;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.annotation.SheetPage;

/**
 * Pages through text by position. Head and tail bound the displayed range, while the display and
 * last positions give the start and end of the current page.
 */
public interface TextPager {

	/**
	 * 次のページがあるかどうかを返す.
	 */
	public abstract boolean hasNext();

	/**
	 * 前のページがあるかどうかを返す.
	 */
	public abstract boolean hasPrevious();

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
	 * テキストを設定する.
	 * 
	 * @param text
	 *            テキスト
	 */
	public abstract void setText(String text);

	/**
	 * テキストの最終位置まで表示されたかを判定します.
	 * 
	 * @return true: 最終位置まで表示された
	 */
	public abstract boolean isAtEnd();

	/**
	 * 表示されているシート画像を返す.
	 */
	public abstract ArrayList<SheetPage> getSheetImages();

}
