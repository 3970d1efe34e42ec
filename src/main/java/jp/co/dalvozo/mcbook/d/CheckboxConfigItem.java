/*
 * Shows a boolean setting as a checkable text row with a label and a left icon, and writes the new
 * state back to the setting on each tap. createView must run before bindView, because bindView
 * works on the view that createView stored.
 */
package jp.co.dalvozo.mcbook.d;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckedTextView;

import jp.co.dalvozo.mcbook.ResourceIds.LayoutId;
import jp.co.dalvozo.mcbook.ResourceIds.ViewId;

/**
 * ON/OFFを切り替えるチェックボックス
 */
public final class CheckboxConfigItem extends ConfigItem implements View.OnClickListener {
	
	private final String label;
	private final Setting<Boolean> setting;
	private final Drawable icon;
	
	/**
	 * Set by createView; until then bindView does nothing.
	 */
	private View itemView = null;
	
	/**
	 * コンストラクタ
	 * @param item_id
	 * @param label
	 * @param setting
	 */
	public CheckboxConfigItem(int item_id, String label, Drawable icon, Setting<Boolean> setting) {
		super(item_id);
		
		this.label = label;
		this.icon = icon;
		this.setting = setting;
	}

	@Override
	public final View createView(Context context) {
		// レイアウトファイルからView階層を作成
		itemView = View.inflate(context, LayoutId.mor_config_item_checkbox, null);
		return itemView;
	}

	@Override
	public final void bindView() {
		if (itemView != null) {
			CheckedTextView checkBox = (CheckedTextView)itemView.findViewById(ViewId.mor_config_item_checkbox);
			
			// ラベルを設定
			checkBox.setText(label);
			
			// 選択状態を更新
			checkBox.setChecked(setting.getValue());
			
			// リスナを登録
			checkBox.setOnClickListener(this);
			
			// アイコンを設定
			checkBox.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
	}

	@Override
	public final void release() {
	}

	@Override
	public final void onClick(View arg0) {
		CheckedTextView checkBox = (CheckedTextView)arg0;
		
		// トグル状態にして、変更後の値を取得
		checkBox.toggle();
		boolean check = checkBox.isChecked();
		
		// 値を設定
		setting.setValue(Boolean.valueOf(check));
	}
}
