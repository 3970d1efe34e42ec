/*
 * Shows an integer setting as two radio buttons, using only the first two entries of values and
 * labels, so both arrays need at least two. Checking a button stores the matching value, and
 * bindView moves the check to match the setting.
 */
package jp.co.dalvozo.mcbook.d;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.dalvozo.mcbook.ResourceIds.LayoutId;
import jp.co.dalvozo.mcbook.ResourceIds.ViewId;

/**
 * ラジオボタングループ
 */
public final class RadioConfigItem extends ConfigItem implements RadioGroup.OnCheckedChangeListener {
	
	private final Integer[] values;
	private final String[] labels;
	private final Setting<Integer> setting;
	private View itemView = null;
	
	/**
	 * コンストラクタ
	 * @param values
	 * @param labels
	 * @param setting
	 */
	public RadioConfigItem(Integer[] values, String[] labels, Setting<Integer> setting) {
		// Every instance gets item id 1.
		super(1);
		
		this.values = values;
		this.labels = labels;
		this.setting = setting;
	}

	@Override
	public final View createView(Context context) {
		// レイアウトファイルからView階層を作成
		itemView = View.inflate(context, LayoutId.mor_config_item_radiobutton, null);
		return itemView;
	}

	@Override
	public final void bindView() {
		if (itemView != null) {
			// テキストラベルの設定
			((RadioButton)itemView.findViewById(ViewId.mor_config_item_radiobutton1))
			.setText(labels[0]);
			((RadioButton)itemView.findViewById(ViewId.mor_config_item_radiobutton2))
			.setText(labels[1]);
			
			// ラジオグループの設定
			RadioGroup group = (RadioGroup)itemView.findViewById(ViewId.mor_config_item_radiogroup);
			
			// リスナを一時解除
			group.setOnCheckedChangeListener(null);
			
			// 値に応じてチェック状態にする
			int checkedId;
			// The listener was removed above so that group.check does not call onCheckedChanged
			// and write the value back; it is restored afterwards. A value that matches neither
			// entry leaves the current check as it is.
			int value = setting.getValue().intValue();
			// With values {0, 1} and a stored 1, the second button is checked.
			if (value == values[0]) {
				checkedId = ViewId.mor_config_item_radiobutton1;
				group.check(checkedId);
			}
			else if (value == values[1]) {
				checkedId = ViewId.mor_config_item_radiobutton2;
				group.check(checkedId);
			}
			
			// リスナを再設定
			group.setOnCheckedChangeListener(this);
		}
	}

	@Override
	public final void release() {
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		// チェック状態に応じて値を設定
		if (checkedId == ViewId.mor_config_item_radiobutton1) {
			// 値を変更
			setting.setValue(values[0]);
		}
		else if (checkedId == ViewId.mor_config_item_radiobutton2) {
			// 値を変更
			setting.setValue(values[1]);
		}
	}
}
