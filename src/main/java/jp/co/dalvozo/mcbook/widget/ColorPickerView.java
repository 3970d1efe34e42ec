/*
 * Shows the palette from Marker.COLORS as a grid of ColorIconView cells. The grid's own selector
 * is made fully transparent, and the inner adapter creates or reuses a cell for each position and
 * sets its color.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.userdata.Marker;

public class ColorPickerView extends GridView
{
	private final int iconSize;

	public ColorPickerView(Context context)
	{
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Read once here and applied as each new cell's minimum width and height.
		iconSize = getResources().getDimensionPixelSize(R.dimen.mor_color_icon_size);
		// A transparent selector keeps the grid from drawing its own press or selection highlight
		// over the cells.
		setSelector(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		setAdapter(new ColorAdapter(getContext(), Marker.COLORS));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}


	public final class ColorAdapter extends BaseAdapter
	{
		private Context context;
		private int[] colors;

		public ColorAdapter(Context context, int[] colors)
		{
			this.context = context;
			// Cloned so that later changes to the caller's array do not change the grid's colors.
			this.colors = colors.clone();
		}

		@Override
		public final int getCount()
		{
			return colors.length;
		}

		@Override
		public final Object getItem(int position)
		{
			// Returns the color boxed as an Integer.
			return colors[position];
		}

		@Override
		public final long getItemId(int position)
		{
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// Only new cells get layout params, the minimum size and the theme's selectable
			// background; recycled cells keep these and just receive the new color.
			if (view == null)
			{
				view = new ColorIconView(context);
				GridView.LayoutParams lp = new GridView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(lp);
				view.setMinimumWidth(iconSize);
				view.setMinimumHeight(iconSize);
				view.setBackgroundResource(AppUtils.getThemeAttributeResourceId(getContext(), R.attr.mcbookSelectableItemBackground));
			}
			if (view instanceof ColorIconView)
			{
				final ColorIconView icon = (ColorIconView)view;
				icon.setColor(colors[position]);
			}
			return view;
		}
	}
}
