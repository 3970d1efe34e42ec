/*
 * Draws a color swatch as a filled circle, with a rounded selection highlight behind it while the
 * view is selected. setColor stores the color and redraws; padding and corner radius are read once
 * from dimension resources in the constructor.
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

import jp.co.dalvozo.mcbook.R;

public class ColorIconView extends View
{
	private static final int selectionColor = Color.argb(180, 0, 128, 255);
	private final Paint paint = new Paint();
	private final RectF bounds = new RectF();
	private int color = Color.TRANSPARENT;
	private final int padding;
	private final int radius;

	public ColorIconView(Context context)
	{
		this(context, null);
	}

	public ColorIconView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ColorIconView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		Resources res = getResources();
		padding = res.getDimensionPixelSize(R.dimen.mor_color_icon_padding);
		radius = res.getDimensionPixelSize(R.dimen.mor_selectable_roundrect_radius);

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(3.0f);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		// The highlight covers the whole view and is drawn first, so the circle sits on top of it.
		if (isSelected())
		{
			bounds.set(0.0f, 0.0f, width, height);
			paint.setColor(selectionColor);
			canvas.drawRoundRect(bounds, radius, radius, paint);
		}

		// The diameter is the shorter side minus padding on both sides, centered: for 48x40 with
		// padding 4, size is 32 and the oval spans x 8 to 40 and y 4 to 36.
		int size = Math.min(width, height) - padding * 2;
		int cx = width / 2;
		int cy = height / 2;
		int x = cx - size / 2;
		int y = cy - size / 2;
		bounds.set(x, y, x + size, y + size);
		paint.setColor(color);
		canvas.drawOval(bounds, paint);
	}

	public void setColor(int color)
	{
		this.color = color;
		invalidate();
	}

	public int getColor()
	{
		return color;
	}
}
