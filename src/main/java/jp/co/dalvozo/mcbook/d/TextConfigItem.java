/*
 * Shows a text row with an optional title, title color, subtitle, image and arrow mark, and an
 * optional click listener for the whole row. bindView applies only the fields that are not null.
 * The setters store a new value and rebind at once; before createView has run, they only store the
 * value.
 */
package jp.co.dalvozo.mcbook.d;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.ResourceIds.LayoutId;
import jp.co.dalvozo.mcbook.ResourceIds.ViewId;

/**
 * テキストを表示するのみの項目
 */
public final class TextConfigItem extends ConfigItem {
	
	private String title = null;
	private Integer titleColor = null;
	private String subtitle = null;
	private Drawable image = null;
	private final boolean showArrow;
	private final View.OnClickListener clickListener;
	private View itemView = null;
	
	/**
	 * コンストラクタ
	 * @param item_id 項目ID
	 * @param title タイトル
	 * @param subtitle サブタイトル
	 * @param image アイコン画像
	 * @param show_arrow ナビゲーションマークを表示する場合はtrue、そうでない場合はfalse
	 * @param click_listener クリックされた場合のリスナ
	 */
	public TextConfigItem(int item_id, String title, String subtitle, Drawable image,
			boolean show_arrow, View.OnClickListener click_listener) {
		super(item_id);
		
		this.title = title;
		this.subtitle = subtitle;
		this.image = image;
		this.showArrow = show_arrow;
		this.clickListener = click_listener;
	}

	@Override
	public final View createView(Context context) {
		// レイアウトファイルからView階層を作成
		itemView = View.inflate(context, LayoutId.mor_config_item_textview, null);
		// The row view gets the same id as the wrapper that ConfigScrollView puts around it.
		itemView.setId(itemId);
		return itemView;
	}

	@Override
	public final void bindView() {
		if (itemView != null) {
			// Null fields are skipped, so setting one back to null leaves whatever the view
			// already shows, such as the earlier title.
			if (title != null) {
				// タイトルを設定
				((TextView)itemView.findViewById(ViewId.mor_config_item_textview1))
				.setText(title);
				((TextView)itemView.findViewById(ViewId.mor_config_item_textview1))
				.setVisibility(View.VISIBLE);
			}
			
			// A null color keeps the text color the view already has.
			if (titleColor != null) {
				((TextView)itemView.findViewById(ViewId.mor_config_item_textview1))
				.setTextColor(titleColor.intValue());
			}
			
			if (subtitle != null) {
				// サブタイトルを設定
				((TextView)itemView.findViewById(ViewId.mor_config_item_textview2))
				.setText(subtitle);
				// 表示に切り替え
				itemView.findViewById(ViewId.mor_config_item_textview2)
				.setVisibility(View.VISIBLE);
			}
			
			if (image != null) {
				// 画像を設定
				((ImageView)itemView.findViewById(ViewId.mor_config_item_imageview))
				.setImageDrawable(image);
				// 表示に切り替え
				itemView.findViewById(ViewId.mor_config_item_imageview)
				.setVisibility(View.VISIBLE);
			}
			
			// The arrow is only ever made visible here, never hidden again.
			if (showArrow) {
				// ナビゲーションマークを表示に
				itemView.findViewById(ViewId.mor_config_item_navigation_next).setVisibility(View.VISIBLE);
			}
			
			// The listener goes on the whole row, not on one text view.
			if (clickListener != null) {
				// リスナを設定
				itemView.setOnClickListener(clickListener);
			}
		}
	}
	
	/**
	 * 項目画像を変更する。
	 * @param image 新しい項目画像
	 */
	public final void setImage(Drawable image) {
		// Rebinding after the assignment updates the shown image; if there is no view yet,
		// bindView does nothing.
		this.image = image;
		// 表示を更新
		bindView();
	}
	
	/**
	 * タイトルの色を設定する
	 * @param color
	 */
	public final void setTitleColor(Integer color) {
		this.titleColor = color;
		// 表示を更新
		bindView();
	}
	
	/**
	 * タイトルを設定する
	 * @param title
	 */
	public final void setTitle(String title) {
		this.title = title;
		// 表示を更新
		bindView();
	}

	@Override
	public final void release() {
	}

	/**
	 * サブタイトルを設定する
	 * @param subtitle
	 */
	public final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		// 表示を更新
		bindView();
	}
}
