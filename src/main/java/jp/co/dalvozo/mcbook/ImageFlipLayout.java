/*
 * Displays pages in a FrameLayout that holds one ViewAnimator with two FIT_XY ImageViews. Each
 * view's id equals its array index, and nextViewId uses that id to choose the other view.
 * pageBitmaps holds one bitmap per slot, and recycleBitmaps frees those bitmaps and empties the
 * slots.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewAnimator;

/**
 * 2枚のImageViewをViewAnimatorで切り替えるページ表示レイアウト
 */
class ImageFlipLayout extends FrameLayout {
	
	// Animator reference.
	ViewAnimator animator;
	
	// Image reference of page views.
	ImageView[] pageViews = new ImageView[2];
	Bitmap[]    pageBitmaps = new Bitmap[2];
	
	public ImageFlipLayout(Context context) {
		this(context, null, 0);
	}

	public ImageFlipLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The same attrs go to the animator and to each ImageView, so a layout attribute applies
		// to all three views.
		animator = new ViewAnimator(context, attrs);
		for (int i = 0; i < pageViews.length; ++i) {
			pageViews[i] = new ImageView(context, attrs, 0);
			pageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
			pageViews[i].setId(i);
			animator.addView(pageViews[i]);
		}
		addView(animator);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/**
	 * 現時点のカレントビューが保持するIDを用いて次のViewIdを返す。
	 * 最後のViewの場合は0に戻る。
	 */
	final int nextViewId() {
		// The current view's id is its index. With two views, id 0 gives 1 and id 1 wraps to 0.
		// The ++ changes only the local variable, not the view.
		int amountBuffered = animator.getCurrentView().getId();
		return amountBuffered < (pageViews.length-1) ? ++amountBuffered : 0;
	}
	
	/**
	 * このイメージフリップレイアウトが保持する、全Viewの内部ビットマップを解放
	 */
	public final void recycleBitmaps() {
		// A recycled slot is set to null, so a second call skips it.
		if (pageBitmaps != null) {
			int j = 0; for (j = 0; j < pageBitmaps.length; ++j) {
				if (pageBitmaps[j] != null) {
					pageBitmaps[j].recycle();
					pageBitmaps[j] = null;
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void finalize() {
	}
}
