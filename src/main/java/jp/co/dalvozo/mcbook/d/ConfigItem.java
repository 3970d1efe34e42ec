package jp.co.dalvozo.mcbook.d;

import android.content.Context;
import android.view.View;

/**
 * 設定画面の項目
 */
public abstract class ConfigItem {
	
	/**
	 * ConfigScrollView also uses this as the id of the item's wrapper layout.
	 */
	protected final int itemId;
	
	protected ConfigItem(int item_id) {
		itemId = item_id;
	}
	
	/**
	 * 項目のViewを作成する
	 * @param context inflate用のコンテキスト
	 * @return 項目のView
	 */
	public abstract View createView(Context context);
	
	/**
	 * 項目のViewの表示を更新する。
	 */
	public abstract void bindView();
	
	/**
	 * 設定画面が解放されるときに呼び出される
	 */
	public abstract void release();
	
	/**
	 * 項目IDを取得する
	 * @return
	 */
	public final int getItemId() {
		return itemId;
	}
}
