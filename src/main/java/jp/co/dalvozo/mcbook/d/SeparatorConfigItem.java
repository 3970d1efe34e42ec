/*
 * Adds a section heading row: createView inflates the separator layout and bindView writes the
 * title into its text view. ConfigScrollView gives this type no divider, and every instance has
 * item id 0.
 */
package jp.co.dalvozo.mcbook.d;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.ResourceIds.LayoutId;
import jp.co.dalvozo.mcbook.ResourceIds.ViewId;

/**
 * セクション区切り
 */
public final class SeparatorConfigItem extends ConfigItem {
	
	private String title;
	
	private View itemView;

	@Override
	public final View createView(Context context) {
		// レイアウトファイルからView階層を作成
		itemView = View.inflate(context, LayoutId.mor_config_item_separator, null);
		return itemView;
	}

	@Override
	public final void bindView() {
		if (itemView != null) {
			// タイトルを設定
			((TextView)itemView.findViewById(ViewId.mor_config_item_textview)).setText(title);
		}
	}

	@Override
	public final void release() {
	}

	protected SeparatorConfigItem() {
		super(0);
	}

}
