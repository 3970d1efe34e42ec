/*
 * Shows one page at a time and changes it with a slide or a fade instead of a drag-driven curl;
 * the drag methods just return false. Two stacked full-size ImageViews do the work: staticView
 * shows the current page, and curlView shows the incoming bitmap during a transition. Callers set
 * the next bitmap with setEffectPage, then call turnToNext, turnToPrevious or turnPage. When the
 * transition ends, or at once through a posted task if there is no transition, the pending bitmap
 * moves into staticView, curlView is hidden and the listener gets onPageChanged with the turn
 * type.
 */
package jp.co.dalvozo.mcbook.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.ui.PageAnimator;
import jp.co.dalvozo.mcbook.ui.SheetViewCallback;

/**
 * ページ単位で書き換え可能なシンプルなページ。
 * アニメーションは、全画面サイズのImageViewをアニメーションさせて擬似的に行う。
 */
public class CurlPageView extends FrameLayout implements PageAnimator
{
	// 0: アニメーションなし、1: スライド、2: フェード
	private int mode = 0;
	/**
	 * In fade transitions, true also fades the outgoing page out; false leaves it in place under
	 * the incoming fade-in.
	 */
	private boolean popup = false;
	private boolean animating = false;
	
	// 1, 2: ページ送り、3: ページ更新
	private int turnType;
	private final SheetViewCallback pageSource;
	private ImageView staticView = null;
	private ImageView curlView = null;
	/**
	 * Holds the pending next page; each completion path moves it into staticView and then clears
	 * it.
	 */
	private Bitmap effectBitmap = null;
	private PageAnimationListener listener = null;

	// アニメーション
	private final Animation slideInFromLeft;
	private final Animation slideOutToLeft;
	private final Animation slideInFromRight;
	private final Animation slideOutToRight;
	private final Animation fadeIn;
	private final Animation fadeOut;
	
	/**
	 * 設定されたBitmapと同期して描画する全画面用のImageViewを生成する。
	 */
	private ImageView createPageView(Context context)
	{
		// Builds a page view that records the bitmap given to setImageBitmap and holds that
		// bitmap's lock while drawing; when no bitmap is set, it skips drawing the image.
		ImageView view = new ImageView(context)
		{
			private Bitmap drawnBitmap = null;

			@Override
			protected void onDraw(Canvas canvas)
			{
				Bitmap per = drawnBitmap;
				if (per != null)
				{
					synchronized(per)
					{
						super.onDraw(canvas);
					}
				}
			}

			@Override
			public void setImageBitmap(Bitmap bm)
			{
				drawnBitmap = bm;
				super.setImageBitmap(bm);
			}
		};
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setId(0);
		return view;
	}

	private Animation loadAnimation(int id)
	{
		return AnimationUtils.loadAnimation(getContext(), id);
	}
	
	final private Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		@Override
		public final void onAnimationStart(final Animation animation)
		{
			animating = true;
		}

		@Override
		public final void onAnimationRepeat(final Animation animation)
		{
			// 何もしない
		}

		@Override
		public final void onAnimationEnd(final Animation animation)
		{
			animating = false;
			// The listener is detached because the Animation objects are shared fields reused
			// across turns; startTurn attaches it again each time.
			animation.setAnimationListener(null);
			if (effectBitmap != null)
			{
				staticView.setImageBitmap(effectBitmap);
				effectBitmap = null;
			}
			staticView.setVisibility(VISIBLE);
			curlView.setVisibility(INVISIBLE);
			if (listener != null) listener.onPageChanged(turnType);
		}
	};
	
	public CurlPageView(Context context, SheetViewCallback source)
	{
		super(context);
		pageSource = source;

		slideInFromLeft = loadAnimation(R.anim.mor_slide_in_from_left_to_right);
		slideOutToLeft = loadAnimation(R.anim.mor_slide_out_from_left_to_right);
		slideInFromRight = loadAnimation(R.anim.mor_slide_in_from_right_to_left);
		slideOutToRight = loadAnimation(R.anim.mor_slide_out_from_right_to_left);
		fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(180);
		fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setDuration(180);

		staticView = createPageView(context);
		addView(staticView);
		curlView = createPageView(context);
		curlView.setVisibility(INVISIBLE);
		addView(curlView);
	}

	@Override
	public void setPageAnimationListener(PageAnimationListener l)
	{
		listener = l;
	}
	
	/**
	 * 次のページをセット
	 */
	@Override
	public void setEffectPage(Bitmap bitmap)
	{
		effectBitmap = bitmap;
	}

	
	private void startTurn(int turnType)
	{
		Animation curlAnim = null;
		Animation staticAnim = null;
		
		// A refresh (type 3) always fades, whatever mode is set.
		if (turnType == 3)
		{
			staticAnim = fadeIn;
			curlAnim = popup ? fadeOut : null;
		}
		else
		{
			switch (mode)
			{
			case 1:
				{
					int direction = pageSource != null ? pageSource.getDirection() : 0;
					// Direction 0 with a next turn, or direction 1 with a previous turn, uses the
					// right-side pair. For example, direction 1 with turnType 2 gives
					// slideOutToRight and slideInFromRight. A missing pageSource counts as
					// direction 0.
					if (direction == 0 && turnType == 1 || direction == 1 && turnType == 2)
					{
						curlAnim = slideOutToRight;
						staticAnim = slideInFromRight;
					}
					else
					{
						curlAnim = slideOutToLeft;
						staticAnim = slideInFromLeft;
					}
				}
				break;
			case 2:
				staticAnim = fadeIn;
				curlAnim = popup ? fadeOut : null;
				break;
			default:
				break;
			}
		}
		
		this.turnType = turnType;
		// staticAnim is non-null in every case that reaches this branch, so the end listener is
		// always attached, and completion follows the incoming page's animation.
		if (isShown() && (curlAnim != null || staticAnim != null))
		{
			staticAnim.setAnimationListener(animationListener);
			// The outgoing animation runs on staticView and the incoming one on curlView, which is
			// brought to the front so the new page draws above the old one.
			curlView.bringToFront();
			staticView.setVisibility(VISIBLE);
			curlView.setVisibility(VISIBLE);
			// 表示中のページが出ていき、新しいページが入ってくる
			if (curlAnim != null) staticView.startAnimation(curlAnim);
			if (staticAnim != null) curlView.startAnimation(staticAnim);
		}
		else
		{
			// In mode 0 or when the view is hidden, the swap is posted rather than done here, so
			// onPageChanged arrives asynchronously on both paths.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					if (effectBitmap != null)
					{
						staticView.setImageBitmap(effectBitmap);
						effectBitmap = null;
					}
					staticView.setVisibility(VISIBLE);
					curlView.setVisibility(INVISIBLE);
					if (listener != null) listener.onPageChanged(CurlPageView.this.turnType);
				}
			});
		}
	}

	@Override
	public final boolean turnPage(final boolean useAnimation)
	{
		// If there is no pending bitmap, or no animation is wanted, the swap is posted with turn
		// type 3.
		if (effectBitmap != null)
		{
			curlView.setImageBitmap(effectBitmap);
			if (useAnimation) {
				startTurn(3);
				return true;
			}
		}
		// The posted task reads the turnType field when it runs, not the value set here.
		turnType = 3;
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (effectBitmap != null)
				{
					staticView.setImageBitmap(effectBitmap);
					effectBitmap = null;
				}
				staticView.setVisibility(VISIBLE);
				curlView.setVisibility(INVISIBLE);
				if (listener != null) listener.onPageChanged(turnType);
			}
		});
		return true;
	}

	@Override
	public final boolean turnToPrevious()
	{
		curlView.setImageBitmap(effectBitmap);
		startTurn(2);
		return true;
	}

	@Override
	public final boolean turnToNext()
	{
		curlView.setImageBitmap(effectBitmap);
		startTurn(1);
		return true;
	}

	@Override
	public final boolean startAnimation(final float x, final float y)
	{
		return false;
	}

	@Override
	public final boolean dragPage(float x, float y)
	{
		return false;
	}

	@Override
	public final boolean canTurn()
	{
		return false;
	}

	@Override
	public final boolean cancelDrag()
	{
		return false;
	}

	@Override
	public final boolean releaseDrag()
	{
		return false;
	}

	@Override
	public final boolean isAnimating()
	{
		return animating;
	}

	@Override
	public void finalize()
	{
		// 何もしない
	}

	@Override
	public void setSheetFlag(final boolean flag)
	{
		// 何もしない
	}

	public void setPopup(boolean popup)
	{
		this.popup = popup;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
