/*
 * Extends WebView so that a horizontal drag the page itself can no longer scroll is handed to
 * swipeListener as a copied event whose coordinates are the offset from the press point. When the
 * listener returns true, the WebView does not see that move.
 */
package jp.co.dalvozo.mcbook.annotation;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * HTMLページ表示用のWebView.
 * <p>
 * 横方向にそれ以上スクロールできない位置でのドラッグを、押下位置からの移動量を座標に持つ
 * MotionEvent として swipeListener に渡します。
 * </p>
 */
public class ContentWebView extends WebView {

	/**
	 * スワイプのリスナー.
	 */
	public interface SwipeListener {
		/**
		 * @param event
		 *            押下位置からの移動量を座標に持つイベント
		 */
		boolean onSwipe(MotionEvent event);
	}

	SwipeListener swipeListener = null;

	/** ページの上に重ねて表示するView（無い場合はnull）. */
	View overlayView = null;

	/**
	 * Set on each ACTION_DOWN, and every later move is measured from it.
	 */
	private float downX;
	private float downY;

	public ContentWebView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float dx = event.getX() - downX;
			final float dy = event.getY() - downY;
			// ページ内で横スクロールできる間はWebViewが処理する
			if (swipeListener != null && dx != 0 && !canScrollHorizontally(dx < 0 ? 1 : -1)) {
				MotionEvent swipe = MotionEvent.obtain(event);
				swipe.setLocation(dx, dy);
				boolean handled = swipeListener.onSwipe(swipe);
				// The copy from obtain is recycled here; the original event still reaches super
				// when not handled.
				swipe.recycle();
				if (handled)
					return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
}
