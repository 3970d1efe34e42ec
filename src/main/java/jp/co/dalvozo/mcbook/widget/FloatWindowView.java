/*
 * A full-size overlay that tints what is behind it and holds a centered panel inflated from a
 * layout. The panel has a title bar, a close button and a content frame that callers fill through
 * getContentLayout. show fades the overlay in. hide fades it out and notifies the listener twice:
 * onHiding at once, and onHidden posted after the fade ends. A touch-down on the tinted area or a
 * click on close hides it, while the panel consumes its own touches so they never reach the tinted
 * area.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.content.CompatUtils;

public class FloatWindowView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Alpha 64 of 255 gives a translucent black tint; the light variant is the translucent white
	 * used by setNega(true).
	 */
	private static int dimColor		      = Color.argb(64,  0,  0,  0);
	private static int dimColorLight      = Color.argb(64,255,255,255);
	
	private static int textColorDark      = Color.argb(255,    0,    0,    0);
	private static int textColorLight     = Color.argb(255,255,255,255);
	
	public interface FloatWindowEventListener {
		void onHiding();
		void onHidden();
	}
	
	private final LinearLayout window;
	private FloatWindowEventListener eventListener = null;
	private final float density;
	
	public FloatWindowView(Context context) {
		super(context);
		
		density = context.getResources().getDisplayMetrics().density;
		setBackgroundColor(dimColor);
		
		// Inflated with no root, so the XML layout params are ignored and replaced by windowParams
		// below.
		window = (LinearLayout)View.inflate(context, ResourceIds.LayoutId.mor_floatwindow, null);
		window.setOnTouchListener(this);
		
		RelativeLayout.LayoutParams windowParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, 
			RelativeLayout.LayoutParams.MATCH_PARENT
		);
		// With MATCH_PARENT the panel fills the overlay until setContentSize shrinks it, and
		// centering then takes effect.
		windowParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(window, windowParams);
		
		// The title and content start with white backgrounds and dark title text, which matches
		// setNega(false).
		CompatUtils.setBackgroundCompat(
			window.findViewById(ResourceIds.ViewId.mor_floatwindow_title_layout),
			CompatUtils.getDrawableCompat(getResources(),ResourceIds.DrawableId.mor_roundrect_white, getContext().getTheme())
		);
		{
			View view = window.findViewById(ResourceIds.ViewId.mor_floatwindow_title);
			if (view instanceof TextView) {
				TextView textView = (TextView)view;
				textView.setTextColor(textColorDark);// タイトル文字色黒
			}
		}
		
		window.findViewById(ResourceIds.ViewId.mor_floatwindow_close).setOnClickListener(this);
		
		CompatUtils.setBackgroundCompat(
			window.findViewById(ResourceIds.ViewId.mor_floatwindow_content),
			CompatUtils.getDrawableCompat(getResources(),ResourceIds.DrawableId.mor_roundrect_white, getContext().getTheme())
		);
	}
	
	/**
	 * 表示
	 */
	public final void show() {
		// Animates only on a real change, so repeated calls do not restart the 250 ms fade.
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
			
			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(250);
			startAnimation(alpha);
		}
	}
	/**
	 * Adds the content background's drawable padding so the inner area is exactly width by height
	 * pixels. Example: width 300 with left and right padding of 8 gives 316. With no background,
	 * the padding stays zero.
	 */
	public void setContentSize(int width, int height) {
			final RelativeLayout.LayoutParams params  = (RelativeLayout.LayoutParams)window.getLayoutParams();
		    final Rect			              padding = new Rect(0,0,0,0);
		    																		{
			View        icontent =window.findViewById(ResourceIds.ViewId.mor_floatwindow_content	);	// フロートウィンドウコンテンツ		
			Drawable backg    = icontent != null ? icontent.getBackground() : null;												// 背景
			
			if (backg != null) {
				backg.getPadding(padding);
			}
			}
			
					  params.width                  = width  + padding.left + padding.right;
					  params.height                 = height + padding.top  + padding.bottom;
		
			window.setLayoutParams( params );
	}
	/**
	 * onHiding runs synchronously before the fade. onHidden is posted from onAnimationEnd, so it
	 * runs after the animation callback returns. The listener is read at that moment, so replacing
	 * it during the fade changes which listener gets onHidden.
	 */
	public final void hide() {
		if (getVisibility() == View.VISIBLE) {
			setVisibility(View.INVISIBLE);
			
			if (eventListener != null) {
				eventListener.onHiding();
			}
			
			AlphaAnimation alpha = new AlphaAnimation(1, 0);
			alpha.setDuration(250);
			alpha.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					post(new Runnable() {
						@Override
						public void run() {
						if (eventListener != null) {
							eventListener.onHidden();
						}
						}
					});
				}
			});
			startAnimation(alpha);
		}
	}
	
	public FrameLayout getContentLayout() {
		return (FrameLayout)window.findViewById(ResourceIds.ViewId.mor_floatwindow_content);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceIds.ViewId.mor_floatwindow_close) {
			hide();// 非表示
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// ウィンドウ内のタッチはすべて消費
		return true;
	}
	/**
	 * Reached only for touches not consumed by the panel, that is, on the tinted area. Always
	 * consumes, so nothing behind the overlay receives touches.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			hide();// 非表示
		}
		return true;// イベントを消費
	}
	
	public void setFloatWindowEventListener(FloatWindowEventListener listener) {
		this.eventListener = listener;
	}
	
	/**
	 * true picks the white tint, black panel backgrounds and light title text; false restores the
	 * constructor's scheme.
	 */
	public void setNega(boolean isNegaMode) {
		setBackgroundColor(isNegaMode ? FloatWindowView.dimColorLight : FloatWindowView.dimColor);
		{
			View view;
			
			view = window.findViewById(ResourceIds.ViewId.mor_floatwindow_close);
			if (view instanceof ImageButton) {
				((ImageButton)view).setImageResource(isNegaMode ? ResourceIds.DrawableId.mor_ic_close : ResourceIds.DrawableId.mor_ic_close_light);// アイコン
			}
			
			view = window.findViewById(ResourceIds.ViewId.mor_floatwindow_title_layout);
			if (view instanceof View) {
				view.setBackgroundResource(isNegaMode ? ResourceIds.DrawableId.mor_roundrect_black : ResourceIds.DrawableId.mor_roundrect_white);// 背景
			}
			
			view = window.findViewById(ResourceIds.ViewId.mor_floatwindow_content);
			if (view instanceof View) {
				view.setBackgroundResource(isNegaMode ? ResourceIds.DrawableId.mor_roundrect_black : ResourceIds.DrawableId.mor_roundrect_white);// 背景
			}
			
			view = window.findViewById(ResourceIds.ViewId.mor_floatwindow_title);
			if (view instanceof TextView) {
				if (isNegaMode) {
					((TextView)view).setTextColor(FloatWindowView.textColorLight);// タイトル文字色白
				} else {
					((TextView)view).setTextColor(FloatWindowView.textColorDark) ;// タイトル文字色黒
				}
			}
		}
	}

	public void setTitle(String title) {
		View view = window.findViewById(ResourceIds.ViewId.mor_floatwindow_title);
		if (view instanceof TextView) {
			((TextView)view).setText(title);
		}
	}
}
