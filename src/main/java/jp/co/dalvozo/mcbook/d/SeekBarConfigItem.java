/*
 * Shows an integer setting in the range minValue to maxValue as a seek bar, with an optional title
 * and end labels. The bar's progress runs from 0 to maxValue - minValue, and values are shifted by
 * minValue in each direction. Labels and range are fixed in createView, while bindView only moves
 * the thumb.
 */
package jp.co.dalvozo.mcbook.d;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.ResourceIds.LayoutId;
import jp.co.dalvozo.mcbook.ResourceIds.ViewId;

/**
 * スライダーバー
 */
public class SeekBarConfigItem extends ConfigItem implements SeekBar.OnSeekBarChangeListener {
	
	private final String title;
	private final String minLabel;
	private final String maxLabel;
	protected final int minValue;
	protected final int maxValue;
	protected final Setting<Integer> setting;
	/**
	 * Set by createView; bindView and subclasses read it.
	 */
	protected View itemView = null;
	
	/**
	 * コンストラクタ
	 * @param title
	 * @param min_label
	 * @param max_label
	 * @param min_value
	 * @param max_value
	 * @param setting
	 */
	public SeekBarConfigItem(int id, String title, String min_label, String max_label,
			int min_value, int max_value, Setting<Integer> setting) {
		super(id);
		
		this.title = title;
		this.minLabel = min_label;
		this.maxLabel = max_label;
		this.minValue = min_value;
		this.maxValue = max_value;
		this.setting = setting;
	}
	
	@Override
	public View createView(Context context) {
		// レイアウトファイルからView階層を作成
		itemView = View.inflate(context, LayoutId.mor_config_item_seekbar, null);
		
		// A null label leaves its text view as the layout defines it.
		if (itemView != null) {
			//
			// ラベルの設定
			//
			if (title != null) {
				// タイトルを設定
				TextView textView = (TextView)itemView.findViewById(ViewId.mor_config_item_textview);
				textView.setText(title);
				textView.setVisibility(View.VISIBLE);
			}
			
			if (minLabel != null) {
				// 最小値ラベルを設定
				TextView textView = (TextView)itemView.findViewById(ViewId.mor_config_item_textview_min);
				textView.setText(minLabel);
				textView.setVisibility(View.VISIBLE);
			}
			
			if (maxLabel != null) {
				// 最大値ラベルを設定
				TextView textView = (TextView)itemView.findViewById(ViewId.mor_config_item_textview_max);
				textView.setText(maxLabel);
				textView.setVisibility(View.VISIBLE);
			}
			
			//
			// シークバーの設定
			//
			SeekBar seekBar = (SeekBar)itemView.findViewById(ViewId.mor_config_item_seekbar);
			
			// 最大値を設定
			seekBar.setMax(maxValue - minValue);
			
			// リスナを設定
			seekBar.setOnSeekBarChangeListener(this);
		}
		return itemView;
	}
	
	@Override
	public void bindView() {
		if (itemView != null) {
			// 値を設定
			SeekBar seekBar = (SeekBar)itemView.findViewById(ViewId.mor_config_item_seekbar);
			int value = setting.getValue().intValue();
			// With minValue 10 and maxValue 50, the bar's max is 40. A stored 25 gives progress
			// 15, and dragging to 30 stores 40.
			seekBar.setProgress(value - minValue);
		}
	}

	@Override
	public final void release() {
	}
	
	/**
	 * The fromUser check keeps the setProgress calls from bindView, which also arrive here, from
	 * writing back into the setting. Only user changes are stored.
	 */
	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// ユーザ操作による変更の場合のみ
		if (fromUser) {
			// 値を変換して、設定に設定する
			setting.setValue(Integer.valueOf(progress + minValue));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
	}
}
