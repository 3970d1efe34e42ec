/*
 * Shows an integer setting as a title row with the label of its current value, and on tap opens a
 * single-choice dialog built from the parallel values and labels arrays. Picking an entry stores
 * the matching value, closes the dialog and rebinds the row so the new label shows. The open
 * dialog is kept so release() can close it.
 */
package jp.co.dalvozo.mcbook.d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.ResourceIds.LayoutId;
import jp.co.dalvozo.mcbook.ResourceIds.StringId;
import jp.co.dalvozo.mcbook.ResourceIds.ViewId;

/**
 * ダイアログで値を選択させる項目
 *
 */
public final class ChoiceConfigItem extends ConfigItem implements DialogInterface.OnClickListener, View.OnClickListener {
	
	private final String title;
	private final Integer[] values;
	private final String[] labels;
	private final Setting<Integer> setting;
	private View itemView = null;
	/**
	 * The most recently created dialog, replaced each time the row is tapped.
	 */
	private Dialog dialog = null;
	
	/**
	 * コンストラクタ
	 * @param item_id
	 * @param title
	 * @param values
	 * @param labels
	 * @param setting
	 */
	public ChoiceConfigItem(int item_id, String title,
			Integer[] values, String[] labels, Setting<Integer> setting) {
		super(item_id);
		
		this.title = title;
		this.values = values;
		this.labels = labels;
		this.setting = setting;
	}

	@Override
	public final View createView(Context context) {
		// レイアウトファイルからView階層を作成
		itemView = View.inflate(context, LayoutId.mor_config_item_textview, null);
		return itemView;
	}
	
	/**
	 * 現在の値に対応するラベル文字列を取得する。
	 * @param value
	 * @return
	 */
	public final String labelForValue(int value) {
		String label = "";
		// Scans only as far as the shorter array. With values {10, 20} and labels {"Low", "High"},
		// 20 gives "High", and a value not in values keeps the empty starting label.
		for (int i = 0; i < values.length && i < labels.length; i++) {
			if (value == values[i]) {
				label = labels[i];
				break;
			}
		}
		return label;
	}

	@Override
	public final void bindView() {
		if (itemView != null) {
			// タイトルを設定
			((TextView)itemView.findViewById(ViewId.mor_config_item_textview1))
			.setText(title);
			itemView.findViewById(ViewId.mor_config_item_textview1)
			.setVisibility(View.VISIBLE);
			
			// 現在の値に対応するラベルを取得
			String subTitle = labelForValue(setting.getValue().intValue());
			
			// 値を表示
			((TextView)itemView.findViewById(ViewId.mor_config_item_textview2))
			.setText(subTitle);
			// The label comes from labelForValue, so a stored value missing from values leaves
			// this line empty.
			itemView.findViewById(ViewId.mor_config_item_textview2)
			.setVisibility(View.VISIBLE);
			
			itemView.setOnClickListener(this);
		}
	}

	@Override
	public final void release() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * 項目数を取得する
	 * @return
	 */
	public final int getItemCount() {
		return Math.min(values.length, labels.length);
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// ダイアログを閉じる
		if (dialog != null) {
			dialog.dismiss();
		}
		
		// 選択された項目にしたがって設定
		if (which >= 0 && which < values.length) {
			// 選択された項目の値を取得し、設定する
			final int choice = values[which];
			// which is the index of the tapped entry. With values {10, 20}, picking the second
			// entry gives 1 and stores 20. The bound check above ignores any index outside values,
			// and the cancel button has a null listener, so it never reaches this method.
			setting.setValue(choice);
			// 設定に合わせて表示を更新する
			bindView();
		}
	}

	@Override
	public final void onClick(View v) {
		Context context = v.getContext();
		
		// チェック位置を取得
		int checkedItem = 0;
		// checkedItem stays 0 when the stored value is not in values, so the dialog then
		// preselects the first entry.
		final int value = setting.getValue().intValue();
		for (int i = 0; i < values.length; i++) {
			if (value == values[i]) {
				checkedItem = i;
				break;
			}
		}
		
		// 選択ダイアログを作成、表示
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// タイトルを設定
		builder.setTitle(title);
		
		// ラベルを設定
		builder.setSingleChoiceItems(labels, checkedItem, this);
		
		// キャンセルボタンを設定
		builder.setNegativeButton(StringId.mor_button_cancel, null);
		
		// インスタンスを保持
		dialog = builder.create();
		
		// 画面外をタッチしたときにキャンセルにする
		dialog.setCanceledOnTouchOutside(true);
		
		// 表示
		dialog.show();
	}
}
