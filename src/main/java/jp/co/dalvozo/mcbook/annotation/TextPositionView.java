/*
 * Draws a small marker on the bottom edge showing how far position is through lastTextPosition,
 * mirrored when reversed is 1. The fields are set from elsewhere in the package. The view starts
 * invisible and holds a delayed fade-out animation that it does not start itself.
 */
package jp.co.dalvozo.mcbook.annotation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class TextPositionView extends View
{
	final Animation fadeAnimation;
	
	private final float density;
	private final Paint paint;
	private final RectF rect = new RectF();
	
	// 用途は、カレント位置/本文全体という比率で小バーを表示させるため
	int position = 0;
	/**
	 * Starts at 1 so that a draw before setLastTextPosition does not divide by zero.
	 */
	private int lastTextPosition = 1;
	
	// 変数の用途は、逆送り方向を処理する時の分岐用
	float reversed = 1.0f;
	
	private static final int TRACK_COLOR = Color.argb(0x80, 0xA0, 0xA0, 0xA0);
	
	public TextPositionView(Context context)
	{
		super(context);
		
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		
		this.density = dm.density;
		
		setVisibility(View.INVISIBLE);
		
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		
		// フェードアウトするアニメーションの設定
		fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		// Waits 800 ms and then fades out over 800 ms.
		fadeAnimation.setStartOffset(800);
		fadeAnimation.setDuration(800);
		
		setDrawingCacheEnabled(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		final int h = Math.round(4 * density);
		final int w = Math.round(16 * density);
		
		final int width = this.getWidth();
		
		// Example: width 400, position 25 and lastTextPosition 100 give x = 100, which reversed ==
		// 1 turns into 300, counting from the right.
		int x = Math.round((float) width * position / lastTextPosition);
		x = reversed == 1.0f ? width - x : x;
		
		paint.setColor(TRACK_COLOR);
		
		// Pins the 16 dp marker to the right edge so it stays inside the view.
		if (x + w > width)
		{
			// 右端に来た時の処理
			rect.set(this.getWidth() - w, this.getHeight() - h, this.getWidth(), this.getHeight());
		}
		else
		{
			rect.set(x, this.getHeight() - h, x + w, this.getHeight());
		}
		
		canvas.drawRect(rect, paint);
	}
	
	public void setLastTextPosition(int position)
	{
		// view自身で保持するテキストの最終ポジションを更新する
		lastTextPosition = position;
	}
}
