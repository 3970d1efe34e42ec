/*
 * Draws vertical tick marks along a horizontal bar. Separators are thick grey lines, each value in
 * valueList is a thin line, and the selected value is a thicker colored line drawn last, on top.
 * valueToOffset places each mark by mapping its share of maxValue onto the padded width, mirrored
 * when direction is 1. The data and direction setters trigger a redraw; the color setters do not.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 簡単な目印を表示する。
 */
public class PositionLineView extends View
{
	private final boolean enabled = false;
	private final String debugName = "PositionLineView";
	
	private final float density;

	private Paint paint = new Paint();
	private int[] valueList = null;
	private int maxValue = -1;
	private int[] separators = null;
	private int selectedIndex = -1;
	// 1 のとき右から左
	private int direction = 1;
	private int itemColor = Color.WHITE;
	private int activeItemColor = Color.RED;
	private int separatorColor = 0x80808080;

	public PositionLineView(Context context)
	{
		this(context, null);
	}

	public PositionLineView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public PositionLineView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		final Resources res = context.getResources();
		density = res.getDisplayMetrics().density;
	}

	/**
	 * With maxValue 200, width 400 and value 50: 25 percent gives 100, or 300 when direction is 1.
	 */
	private float valueToOffset(int value, int width)
	{
		float percentage = 100.0f * value / maxValue;
		float x = percentage * width / 100.0f;
		// 方向が1の場合は右端を起点とする
		if (direction == 1) x = width - x;
		return x;
	}
	
	public int[] getValueList()
	{
		return valueList;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (valueList != null)
		{
			int w = getWidth();
			int h = getHeight();
			int padLeft = getPaddingLeft();
			int padRight = getPaddingRight();
			int w2 = w - padLeft - padRight;
			int space = Math.round(4 * density);
			int spaceS = Math.round(3 * density);

			paint.reset();
			paint.setAntiAlias(true);
			paint.setStrokeCap(Paint.Cap.ROUND);
			
			// セパレータ
			if (separators != null)
			{
				int separatorSpace = Math.round(2 * density);
				paint.setStrokeWidth(3 * density);
				paint.setColor(separatorColor);
				
				for (int i = 0; i < separators.length; i++)
				{
					// Values beyond maxValue are skipped, both here for separators and below for
					// items.
					if (separators[i] > maxValue) continue;
					int x = Math.round(valueToOffset(separators[i], w2));
					canvas.drawLine(padLeft + x, separatorSpace, padLeft + x, h - separatorSpace, paint);
				}
			}

			// 通常の目次
			paint.setStrokeWidth(1 * density);
			paint.setColor(itemColor);

			int x0 = -1;
			for (int i = 0; i < valueList.length; i++)
			{
				if (valueList[i] > maxValue) continue;
				int x = Math.round(valueToOffset(valueList[i], w2));
				// A tick landing on the same pixel as the last drawn tick is skipped; only
				// consecutive entries are compared, so only consecutive duplicates are dropped.
				if (x == x0) continue;
				x0 = x;
				canvas.drawLine(padLeft + x, space, padLeft + x, h - space, paint);
			}

			// 選択状態の目次
			if (selectedIndex >= 0 && selectedIndex < valueList.length)
			{
				paint.setStrokeWidth(2.5f * density);
				paint.setColor(activeItemColor);
				int x = Math.round(valueToOffset(valueList[selectedIndex], w2));
				canvas.drawLine(padLeft + x, spaceS, padLeft + x, h - spaceS, paint);
			}
		}
	}
	
	public void setSeparatorList(int[] list)
	{
		separators = list;
		postInvalidate();
	}

	public void setValueList(int[] list)
	{
		// Stores the array reference as given; getValueList returns that same array.
		valueList = list;
		postInvalidate();
	}

	public void setSelectedIndex(int index)
	{
		selectedIndex = index;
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

	public void setItemColor(int color)
	{
		itemColor = color;
	}

	public void setActiveItemColor(int color)
	{
		activeItemColor = color;
	}
}
