/*
 * A seek bar for page position that can run right to left. With direction 1 it is mirrored: on API
 * 14 and later by rotating it 180 degrees about the Y axis, and below that by reversing the
 * progress value and marking the drawable state as checked. getPagePosition and setPagePosition
 * translate between page positions and progress.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.content.CompatUtils;

public class PageSelector extends SeekBar
{
	private static final int[] CHECKED_STATE = new int[] { android.R.attr.state_checked };
	// 1 のとき右から左
    private int direction = 0;
	private boolean reversed = false;
	boolean rotated = false;
	
	public PageSelector(Context context)
	{
        this(context, null, android.R.attr.seekBarStyle);
    }

	public PageSelector(Context context, AttributeSet attrs)
	{
        this(context, attrs, android.R.attr.seekBarStyle);
    }

	public PageSelector(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
		if (Build.VERSION.SDK_INT >= 24) CompatUtils.setLayerTypeCompat(this, View.LAYER_TYPE_SOFTWARE);
		// Compatibility...
		if (Build.VERSION.SDK_INT < 14)
		{
			setProgressDrawable(CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_pageselector, context.getTheme()));
		}
    }

	/**
	 * ページ方向を返す
	 */
	public int getDirection()
	{
		return direction;
	}

	public int getPagePosition()
	{
		int position = getProgress();
		// Reversal applies only on APIs below 14: with max 100 and progress 70, the page position
		// is 30, and setPagePosition does the inverse.
		return reversed ? getMax() - getProgress() : position;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
	    // One extra slot is requested so the checked state can be merged in without overflowing
	    // the array.
	    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if (direction == 1) { mergeDrawableStates(drawableState, CHECKED_STATE); }

		return drawableState;
    }

	public void setDirection(int dir)
	{
		direction = dir;
		if (Build.VERSION.SDK_INT >= 14)
		{
			if (direction == 1)
			{
				setRotationY(180.0f);
				rotated = true;
			}
			else
			{
				setRotationY(0.0f);
				rotated = false;
			}
		}
		else
		{
			if (direction == 1) reversed = true; else reversed = false;
			refreshDrawableState();
		}
	}

	// ページポジションを設定
	public void setPagePosition(int position)
	{
		setProgress(reversed ? getMax() - position : position);
	}
}
