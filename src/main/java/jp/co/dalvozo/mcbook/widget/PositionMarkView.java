/*
 * Draws a downward-pointing filled triangle whose tip marks currentValue as a fraction of maxValue
 * across the padded width of the view. Nothing is drawn while currentValue is negative or greater
 * than maxValue, and both start at -1. The setters for the value, the maximum and the direction
 * each request a redraw through postInvalidate, so they may be called from a background thread.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PositionMarkView extends View
{
	private final boolean enabledFlag = false;	
	private final String tag = "PositionLineView";
	private Paint paint = new Paint();
	private Path path = new Path();
	private int currentValue = -1;
	private int maxValue = -1;
	/**
	 * 1, the default, measures the position from the right edge; any other value measures it from
	 * the left.
	 */
	private int direction = 1;
	private int markColor = -1;
	
	public PositionMarkView(Context context)
	{
		super(context);
	}

	public PositionMarkView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public PositionMarkView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (0 > currentValue ) return;
		if (currentValue > maxValue) return;

		final int width = getWidth();
		final int height = getHeight();
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int lineWidth = width - paddingLeft - paddingRight;
		
		// half width of an equilateral triangle of the view's height
		final float dh = (float)height / (float)Math.sqrt(3);
		// For example, height 30 gives dh = 30 / 1.732 = 17.32 and h = 17, so the triangle's base
		// is 34 pixels wide.
		final int h = Math.round(dh);
		
		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(markColor);
		
		// For example, currentValue 25, maxValue 100 and lineWidth 200 give x = 50, which becomes
		// 150 when direction is 1; paddingLeft is then added.
		final float percent = currentValue * 100.0f / maxValue;  //  maxValue → 100%
		float x = lineWidth * percent / 100;
		if (direction == 1)
		{	// Right to Left
			x = lineWidth - x;
		}
		
		path.reset();
		// The base runs along the top edge and the tip touches the bottom, so half of the triangle
		// can extend past the padding at either end.
		path.moveTo(x + paddingLeft - h, 0);
		path.lineTo(x + paddingLeft + h, 0);
		path.lineTo(x + paddingLeft, height);
		
		canvas.drawPath(path, paint);		
	}

	public void setCurrentValue(int value)
	{
		currentValue = value;
		postInvalidate();	
	}
	
	public void setDirection(int value)
	{
		direction = value;
		postInvalidate();
	}
	
	public void setMarkColor(int color)
	{
		markColor = color;
	}
	
	public void setMaxValue(int value)
	{
		maxValue = value;
		postInvalidate();
	}	
}
