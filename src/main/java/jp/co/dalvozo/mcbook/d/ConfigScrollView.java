/*
 * Stacks config items vertically inside a scroll view. Each item's view goes into its own vertical
 * wrapper whose id is the item's id, with a divider above every non-separator item. Dividers are
 * then hidden where the entry just before has no divider or is not visible. Scroll requests are
 * stored and applied in the next onLayout, and a bottom spacer added last keeps room below the
 * items.
 */
package jp.co.dalvozo.mcbook.d;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import jp.co.dalvozo.mcbook.ResourceIds.LayoutId;

/**
 * 設定項目を並べるスクロールビュー
 */
public class ConfigScrollView extends ScrollView {
	
	private final LinearLayout container;
	private final View bottomSpacer;
	
	private ConfigItem[] configItems = null;
	private View footer = null;
	private LinearLayout.LayoutParams footerParams = null;
	/**
	 * Pending scroll offset, or null when none is pending; onLayout consumes it and clears it.
	 */
	private Integer scrollTarget = null;
	private boolean smoothScroll = false;
	
	public ConfigScrollView(Context context) {
		super(context);
		
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		addView(container);
		
		bottomSpacer = new View(context);
	}
	
	/**
	 * 区切り線を調整する
	 */
	private void updateDividerVisibility() {
		int N = container.getChildCount();
		boolean visibleFlag = false;
		// A wrapper with two children has its divider at index 0, while a separator wrapper has
		// one child and resets the flag. For [separator, A, B], A's divider is hidden and B's is
		// shown. An item that follows a hidden item also loses its divider.
		for (int i = 0; i < N; i++) {
			View view = container.getChildAt(i);
			if (view instanceof LinearLayout) {
				LinearLayout ll = (LinearLayout)view;
				if (ll.getChildCount() == 2) {
					// 区切り線を切り替え
					View dividerView = ll.getChildAt(0);
					dividerView.setVisibility(visibleFlag ? View.VISIBLE : View.GONE);
					// 区切り線の表示フラグを更新
					if (ll.getVisibility() == View.VISIBLE) {
						visibleFlag = true;
					}
					else {
						visibleFlag = false;
					}
				}
				else {
					visibleFlag = false;
				}
			}
		}
	}
	
	/**
	 * 各項目の表示を更新する
	 */
	public final void refreshItems() {
		if (configItems != null) {
			for (int i = 0; i < configItems.length; i++) {
				ConfigItem configItem = configItems[i];
				configItem.bindView();
			}
		}
	}
	
	/**
	 * スクロール位置を指定する
	 * @param value
	 */
	public final void setScrollTarget(int value) {
		// Applied without animation at the next layout, which requestLayout forces.
		scrollTarget = value;
		smoothScroll = false;
		requestLayout();
	}
	
	/**
	 * 指定の項目の表示状態を変更する
	 * @param id
	 * @param visibility
	 */
	public void setItemVisibility(int id, int visibility) {
		// 項目の配置を変更
		View ll = container.findViewById(id);
		if (ll != null) {
			ll.setVisibility(visibility);
		}
		
		// 区切り線を調整
		updateDividerVisibility();
	}
	
	/**
	 * 配置オブジェクトを解放する
	 */
	public final void releaseItems() {
		if (configItems != null) {
			for (int i = 0; i < configItems.length; i++) {
				ConfigItem configItem = configItems[i];
				configItem.release();
			}
		}
	}
	
	/**
	 * 指定の項目までスクロールさせる
	 * @param id
	 */
	public final void scrollToItem(int id) {
		View target = container.findViewById(id);
		if (target != null) {
			// スクロールオフセットを取得
			Rect rect = new Rect();
			// Both rects are put into this view's coordinates, so their difference is the target's
			// offset within the container, and adding the current scroll gives an absolute
			// position. With target top 500, container top 100 and scrollY 200, the target is 600.
			target.getLocalVisibleRect(rect);
			getChildVisibleRect(target, rect, null);
			scrollTarget = rect.top;
			
			container.getLocalVisibleRect(rect);
			getChildVisibleRect(container, rect, null);
			scrollTarget -= rect.top;
			
			scrollTarget = scrollTarget + getScrollY();
			smoothScroll = true;
			
			requestLayout();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Scrolling after super.onLayout uses the laid-out content height. Clearing the target
		// keeps later layouts from scrolling again.
		if (scrollTarget != null) {
			if (smoothScroll) {
				// スクロールオフセットを設定
				smoothScrollTo(0, scrollTarget);
			}
			else {
				// スクロールオフセットを設定
				scrollTo(0, scrollTarget);
			}
			
			scrollTarget = null;
			smoothScroll = false;
		}
	}
	
	/**
	 * スクロール領域のマージン設定
	 * @param margin
	 */
	public void setBottomMargin(int margin) {
		ViewGroup.LayoutParams params = bottomSpacer.getLayoutParams();
		// Reuses the spacer's existing params when present, so the margin can be changed after the
		// spacer is attached.
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin);
		}
		else {
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = margin;
		}
		bottomSpacer.setLayoutParams(params);
	}
	
	/**
	 * 設定項目を設定
	 * @param items
	 */
	public void setConfigItems(ConfigItem[] items) {
		// コンテナ内部の配置を削除
		container.removeAllViews();
		
		// The removal above also detached the spacer, so it can be added again below, since a view
		// that still has a parent cannot be added. A null array leaves the container empty.
		configItems = items;
		if (configItems != null) {
			// 各項目をコンテナに追加
			for (int i = 0; i < configItems.length; i++) {
				// 項目用のレイアウトを作成
				LinearLayout ll = new LinearLayout(getContext());
				// The wrapper's id is set to the item's id so setItemVisibility and scrollToItem
				// can find it.
				ll.setOrientation(LinearLayout.VERTICAL);
				
				// IDを設定
				ll.setId(items[i].getItemId());
				
				// 区切り線を挿入
				if (!(configItems[i] instanceof SeparatorConfigItem)) {
					View divider = View.inflate(getContext(), LayoutId.mor_config_divider, null);
					ll.addView(divider);
				}
				
				// 項目のViewを作成
				View itemView = items[i].createView(getContext());
				
				// コンテナに追加
				ll.addView(itemView);
				// Each item is bound right after being added, so its view shows the setting at
				// once.
				container.addView(ll);
				
				// 項目のViewを設定
				configItems[i].bindView();
			}
			// 区切り線を調整
			updateDividerVisibility();
			
			// フッタがある場合
			if (footer != null) {
				if (footerParams != null) {
					// LayoutParamsを設定
					container.addView(footer, footerParams);
				}
				else {
					// LayoutParamsなしで追加
					container.addView(footer);
				}
			}
			
			// 余白Viewを追加
			container.addView(bottomSpacer);
		}
	}
}
