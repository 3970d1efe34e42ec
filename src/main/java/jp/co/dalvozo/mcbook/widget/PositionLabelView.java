/*
 * Draws a text label in a rounded, shadowed bubble at currentValue's share of maxValue across the
 * padded width. The label is drawn only when a label is set and currentValue lies in 0..maxValue;
 * both values start at -1, so nothing shows until they are set. Direction 1 measures from the
 * right edge.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PositionLabelView extends View
{
	private final boolean enabled = false;
	private final String debugName = "PositionLineView";

	private final float density;

	private Paint paint = new Paint();
	private RectF labelRect = new RectF();
	private int currentValue = -1;
	private int maxValue = -1;
	private String label = null;
	// 1 のとき右から左
	private int direction = 1;
	private int textColor = Color.WHITE;
	private int backgroundColor = Color.argb(180, 0, 128, 255);
	private static final int shadowColor = Color.argb(64, 0, 0, 0);

	public PositionLabelView(Context context)
	{
		this(context, null);
	}

	public PositionLabelView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public PositionLabelView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		final Resources res = context.getResources();
		density = res.getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (label != null && currentValue >= 0 && currentValue <= maxValue)
		{
			int w = getWidth();
			int padLeft = getPaddingLeft();
			int padRight = getPaddingRight();

			int radius = Math.round(2 * density);
			int padding = Math.round(1 * density);
			int w2 = w - padLeft - padRight;
			
			paint.reset();
			paint.setAntiAlias(true);
			paint.setTextSize(14 * density);
			float[] widths = new float[label.length()];
			paint.getTextWidths(label, widths);
			float sum = 0.0f;
			for (int i = 0; i < widths.length; i++)
			{
				sum += widths[i];
			}
			int lw = Math.round(sum);
			int lw2 = lw / 2;

			// With width 300, padding 10 on each side and value 25 of 100: w2 is 280 and dx is 70;
			// with direction 1, dx becomes 210, so the bubble is centered at x 220.
			float percentage = 100.0f * currentValue / maxValue;
			float dx = percentage * w2 / 100.0f;
			if (direction == 1) dx = w2 - dx;
			// The bubble is the text width plus padding on each side, and the text height plus
			// padding at top and bottom.
			labelRect.set(padLeft + dx - lw2 - padding, 0, padLeft + dx + lw2 + padding, paint.descent() - paint.ascent() + padding * 2);
			// ビューの幅に収まるように位置を補正
			if (labelRect.right > w) labelRect.offset(w - labelRect.right, 0);
			// This runs after the right-edge shift, so for a label wider than the view, the left
			// edge wins.
			if (labelRect.left <= 0) labelRect.offset(-labelRect.left, 0);

			paint.setColor(backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			paint.setShadowLayer(2 * density, 2 * density, 2 * density, shadowColor);
			canvas.drawRoundRect(labelRect, radius, radius, paint);

			// The reset drops the shadow and fill color, so the text is drawn plain.
			paint.reset();
			paint.clearShadowLayer();
			paint.setAntiAlias(true);
			paint.setTextSize(14 * density);
			paint.setColor(textColor);
			// ascent is negative, so subtracting it places the top of the text one padding below
			// the top of the bubble.
			canvas.drawText(label, labelRect.left + padding, labelRect.top + padding - paint.ascent(), paint);
		}
	}

	public void setCurrentValue(int value)
	{
		currentValue = value;
		postInvalidate();
	}

	public void setMaxValue(int value)
	{
		maxValue = value;
		postInvalidate();
	}

	public void setDirection(int dir)
	{
		direction = dir;
		postInvalidate();
	}

	public void setLabel(String str)
	{
		// Unlike the value setters, the label and color setters do not invalidate; their changes
		// show on the next redraw.
		label = str;
	}

	public void setLabelTextColor(int color)
	{
		textColor = color;
	}

	public void setLabelBackgroundColor(int color)
	{
		backgroundColor = color;
	}
}
