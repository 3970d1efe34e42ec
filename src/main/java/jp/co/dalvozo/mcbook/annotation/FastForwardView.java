/*
 * Shows an overlay that turns a drag into continuous fast-forward or rewind steps.
 * setStartPosition resets the step counters, fades the overlay in and starts a ticker that runs
 * every 100 ms. seek maps the touch x to a signed speed and a ring fill, and maps the touch y to a
 * pause state. The ticker turns that speed into whole steps and hands them to the listener until
 * stop fades the overlay out. setRange feeds the percent, page and headline texts, and the inner
 * Indicator plus dispatchDraw paint the ring, arrows and progress bar from the shared fields.
 */
package jp.co.dalvozo.mcbook.annotation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.ui.BookDataSource;
import jp.co.dalvozo.mcbook.ui.FastForwardController;
import jp.co.dalvozo.mcbook.ui.SheetViewCallback;

public class FastForwardView extends LinearLayout implements FastForwardController
{
	/**
	 * Drawing scratch objects shared by every instance and by Indicator; each use resets or
	 * overwrites them before drawing.
	 */
	private static Paint sPaint = new Paint();
	private static RectF sArcRect = new RectF();
	private static Rect sRect = new Rect();
	
	private int accentColor;
	private int disabledColor;
	private int primaryTextColor;
	private float density;
	
	/**
	 * Stroke width in pixels, used for the ring and to pull its radius inward.
	 */
	private int strokeWidth;
	
	/**
	 * Ring fill from -1 to 1, set by seek: negative when the finger is left of centre, positive
	 * when right, 0 in the dead zone; its sign also picks which arrows dispatchDraw shows.
	 */
	private float arcFraction = 0.0f;
	/**
	 * Copy of the status last passed to setState; 2 and 3 dim the ring, hide the arrows and select
	 * the paused text.
	 */
	private int state = 0;
	
	/**
	 * position over maxPosition gives the percent text and the progress bar; topPosition is passed
	 * to the data source for the headline.
	 */
	private int position = 0;
	private int topPosition = 0;
	private int maxPosition = 0;
	private int pageNumber = 0;
	
	/**
	 * When true, setPopup has hidden the text block and bar, and updateText skips filling them.
	 */
	private boolean popup = false;
	
	private SheetViewCallback sheetView = null;
	private FastForwardListener fastForwardCallback = null;
	private BookDataSource contentTableCallback = null;
	
	// 0: 早送り, 1: 巻き戻し, 2/3: 一時停止
	private int fastForwardStatus = 0;
	
	/**
	 * Signed steps per second from seek; its sign follows the touch side and is flipped when the
	 * sheet direction is not 1.
	 */
	private float velocity = 0.0f;
	/**
	 * Fractional steps not yet reported; each tick moves whole steps out of it and keeps the
	 * remainder for the next tick.
	 */
	private float accumulator = 0.0f;
	private long lastTime = 0;
	/**
	 * Holds the y passed to setStartPosition; seek pauses when the finger moves more than 75 dp
	 * above or below it.
	 */
	private int anchorX = 0;

	private final Indicator indicator;
	
	private final Runnable ticker = new Runnable()
	{
		@Override
		public void run()
		{
			long time = System.currentTimeMillis();
			
			if (time != lastTime)
			{
				// Time only adds steps while not paused, but lastTime still advances below, so
				// ending a pause does not release a burst of stored steps.
				if (fastForwardStatus == 0 || fastForwardStatus == 1)
				{
					accumulator += (float) (time - lastTime) * velocity / 1000.0f;
				}
				
				lastTime = time;
			}
			
			// Example: velocity 316 with 100 ms since the last tick adds 31.6, so count becomes 31
			// and 0.6 stays; negative speeds give negative counts the same way.
			int count = 0;
			
			while (accumulator >= 1.0f)
			{
				accumulator -= 1.0f;
				count++;
			}
			
			while (accumulator <= -1.0f) {
				accumulator += 1.0f;
				count--;
			}
			
			// The listener is called on every tick, including with a count of 0.
			if (fastForwardCallback != null) {
				fastForwardCallback.onFastForwardStatusChanged(count);
			}
			
			// Re-posts itself until stop or setStartPosition removes it.
			postDelayed(this, 100);
		}
	};
	
	
	
	public FastForwardView(Context context)
	{
		this(context, null);
	}

	/**
	 * The inflated layout must contain the indicator container. The view starts invisible until
	 * setStartPosition.
	 */
	public FastForwardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		
		this.density = dm.density;
		
		accentColor = AppUtils.getThemeColor(context, ResourceIds.AttrId.mcbookAccentColor);
		this.disabledColor = AppUtils.getThemeColor(context, ResourceIds.AttrId.mcbookDisabledColor);
		this.primaryTextColor = AppUtils.getThemeColor(context, android.R.attr.textColorPrimary);
		this.strokeWidth = getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_fastforward_stroke_width);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(ResourceIds.LayoutId.mor_fast_forward, this);
		
		// The inflated layout must provide the indicator container; the ring is added into it,
		// filling it.
		ViewGroup container = (ViewGroup) v.findViewById(ResourceIds.ViewId.mor_fast_forward_indicator);
		indicator = new Indicator(context);
		container.addView(indicator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Ring that draws the enclosing view's arcFraction and state; it reads the outer fields
	 * directly and is redrawn by updateText.
	 */
	public class Indicator extends View
	{
		private final Paint paint = new Paint();
		private final Rect bounds = new Rect();
		
		private Indicator(Context context)
		{
			super(context, null, 0);
			
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// Paused states draw the ring at half opacity.
			int alpha;
			
			switch (state)
			{
			case 2:
			case 3:
				alpha = 0x80;
				break;
				
			default:
				alpha = 0xFF;
				break;
			}
			
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			
			bounds.set(0, 0, getWidth(), getHeight());
			
			int cx = Math.round(bounds.centerX());
			int cy = Math.round(bounds.centerY());
			// The radius is reduced by half the stroke so the stroke stays inside the view: a 100
			// px square with a 10 px stroke gives r = 45.
			int r = Math.min(bounds.width(), bounds.height()) / 2 - (strokeWidth / 2);
			
			paint.setColor(disabledColor);
			paint.setAlpha(alpha);
			canvas.drawCircle(cx, cy, r, paint);
			
			if (arcFraction != 0)
			{
				paint.setStrokeCap(Paint.Cap.SQUARE);
				paint.setColor(accentColor);
				paint.setAlpha(alpha);
				sArcRect.set(cx - r, cy - r, cx + r, cy + r);
				// Sweeps from the top (270°) by 180° times arcFraction: -1 fills the left half
				// counter-clockwise, 1 the right half clockwise.
				canvas.drawArc(sArcRect, 270, 180 * arcFraction, false, paint);
			}
			
			super.onDraw(canvas);
		}
		
	}
	
	/**
	 * Refreshes the texts from state and the range fields, then asks both this view and the ring
	 * to redraw; setState and setRange call it only when a value changed.
	 */
	private void updateText()
	{
		View view = findViewById(ResourceIds.ViewId.mor_fast_forward_indicator_text);
		
		if (view instanceof TextView)
		{
			int resId;
			
			switch (state)
			{
			case 2:
			case 3:
				resId = ResourceIds.StringId.mor_fast_paused;
				break;
				
			case 0:
				resId = ResourceIds.StringId.mor_fast_forward;
				break;
				
			case 1:
				resId = ResourceIds.StringId.mor_fast_rewind;
				break;
				
			default:
				resId = ResourceIds.StringId.mor_fast_forward;
				break;
			}
			
			((TextView) view).setText(resId);
		}
		
		if (!popup)
		{
			view = findViewById(ResourceIds.ViewId.mor_fast_forward_percent);
			
			if (view instanceof TextView)
			{
				// Float division, so a maxPosition of 0 gives Infinity or NaN rather than an
				// exception.
				float position = (this.position * 100.0f) / this.maxPosition;
				String text;
				
				// Uses the max string once the percent rounds to 100.0 at one decimal; for example
				// 99.96 gives 999.6, which rounds to 1000.
				if (Math.round(position * 10.0f) == 1000)
				{
					text = getResources().getString(ResourceIds.StringId.mor_fast_position_percent_max);
				}
				else
				{
					text = getResources().getString(ResourceIds.StringId.mor_fast_position_percent_format, position);
				}
				
				((TextView) view).setText(text);
			}
			
			view = findViewById(ResourceIds.ViewId.mor_fast_forward_page);
			
			if (view instanceof TextView)
			{
				String text = getResources().getString(ResourceIds.StringId.mor_fast_position_page_format, pageNumber);
				
				((TextView) view).setText(text);
			}
			
			view = findViewById(ResourceIds.ViewId.mor_fast_forward_headline);
			
			if (view instanceof TextView)
			{
				String text = null;
				
				if (contentTableCallback != null) {
					// Both arguments are topPosition; with no data source the headline is cleared
					// with null.
					text = contentTableCallback.getPageText(topPosition, topPosition);
				}
				
				((TextView) view).setText(text);
			}
		}
		
		postInvalidate();
		indicator.postInvalidate();
	}
	
	@Override
	public final void stop()
	{
		// Removing the ticker first means no more step counts reach the listener after stop.
		removeCallbacks(ticker);
		
		if (getVisibility() == View.VISIBLE)
		{
			// Visibility is set first, and the 200 ms fade then plays over the now invisible view.
			setVisibility(View.INVISIBLE);
			
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(200);
			startAnimation(animation);
		}
	}
	
	/**
	 * Stores the ring fill and status, refreshing texts and drawing only when either one changed.
	 */
	public void setState(float arcFraction, int state)
	{
		boolean update = false;
		
		if (this.arcFraction != arcFraction)
		{
			this.arcFraction = arcFraction;
			update = true;
		}
		
		if (this.state != state)
		{
			this.state = state;
			update = true;
		}
		
		if (update) {
			updateText();
		}
	}
	
	@Override
	public final void setStartPosition(int y)
	{
		// Removing any pending ticker before posting a new one keeps a single tick loop running.
		removeCallbacks(ticker);
		
		velocity = 0.0f;
		accumulator = 0.0f;
		// Starting lastTime now makes the first tick add about zero steps.
		lastTime = System.currentTimeMillis();
		
		anchorX = y;
		
		fastForwardStatus = 0;
		// Velocity is 0 here, so the ring starts empty and the status is forward.
		setState(velocity, fastForwardStatus);
		
		if (getVisibility() != View.VISIBLE)
		{
			setVisibility(View.VISIBLE);
			
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(200);
			startAnimation(animation);
		}
		
		post(ticker);
	}
	
	@Override
	public final void seek(int x, int y)
	{
		// Direction 1, which is also the default with no sheet callback, counts as right-to-left.
		final int direction = (sheetView != null) ? sheetView.getDirection() : 1;
		final boolean isRtoL = (direction == 1);
		
		int width = getWidth();
		// A band 10 dp either side of the centre is a dead zone with zero speed.
		int margin = Math.round(10.0f * density);
		
		
		// Left of centre the speed falls on a log scale from 10^2.5 ≈ 316 at x = 0 to 10^0 = 1 at
		// the dead-zone edge. Right of centre mirrors this with a negative sign, reaching -316 at
		// x = width. Touches beyond either edge keep the limit.
		if (x < 0)
		{
			velocity = (float) Math.pow(10.0, 2.5);
		}
		else if (x < (width / 2) - margin)
		{
			velocity = (float) Math.pow(10.0, (1.5 - ((2.5 * x) / ((width / 2) - margin))) + 1.0);
		}
		else if (x > width)
		{
			velocity = -(float) Math.pow(10.0, 2.5);
		}
		else if (x > (width / 2) + margin)
		{
			velocity = -(float) Math.pow(10.0, (-1.0 + ((2.5 * (x - (width / 2) - margin)) / ((width / 2) - margin))) + 1.0);
		}
		else
		{
			velocity = 0.0f;
		}
		
		// Maps the speed back to -1..1: on the left, 316 gives -1 and 1 gives 0; the right side
		// gives 0..1. This is taken before the direction flip, so the arc follows the finger's
		// side.
		float position = 0.0f;
		
		if (velocity > 0.0f) {
			position = -(float) Math.log10(velocity) / 2.5f;
		} else if (velocity < 0.0f) {
			position = (float) Math.log10(-velocity) / 2.5f;
		}
		
		// For books that are not right-to-left the step direction is reversed, so the left side
		// rewinds instead.
		if (!isRtoL) {
			velocity *= -1.0f;
		}
		
		// Vertical moves beyond 75 dp from the start pause (2 above, 3 below) and take priority;
		// otherwise the sign of the speed picks forward or rewind.
		if (y < anchorX - Math.round(75.0f * density))
		{
			fastForwardStatus = 2;
		}
		else if (y > anchorX + Math.round(75.0f * density))
		{
			fastForwardStatus = 3;
		}
		else if (velocity >= 0.0f)
		{
			fastForwardStatus = 0;
		}
		else
		{
			fastForwardStatus = 1;
		}
		
		setState(position, fastForwardStatus);
	}
	
	@Override
	public void setRange(int position, int topPosition, int maxPosition, int pageNumber)
	{
		boolean update = false;
		
		if (this.position != position)
		{
			this.position = position;
			update = true;
		}
		
		if (this.topPosition != topPosition)
		{
			this.topPosition = topPosition;
			update = true;
		}
		
		if (this.maxPosition != maxPosition)
		{
			this.maxPosition = maxPosition;
			update = true;
		}
		
		if (this.pageNumber != pageNumber)
		{
			this.pageNumber = pageNumber;
			update = true;
		}
		
		if (update) {
			updateText();
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		
		// The global origin of this view is subtracted from each mapped child rectangle so it ends
		// up in local coordinates.
		getGlobalVisibleRect(sRect);
		
		int l = sRect.left;
		int t = sRect.top;
		
		View layout = findViewById(ResourceIds.ViewId.mor_fast_forward_indicator_layout);
		View indicator = findViewById(ResourceIds.ViewId.mor_fast_forward_indicator);
		
		sRect.set(indicator.getLeft(), indicator.getTop(), indicator.getRight(), indicator.getBottom());
		getChildVisibleRect(layout, sRect, null);
		sRect.offset(-l, -t);
		
		sPaint.reset();
		sPaint.setAntiAlias(true);
		sPaint.setStyle(Paint.Style.STROKE);
		sPaint.setStrokeWidth(strokeWidth);
		
		// While the finger is left of centre and not paused, two left-pointing arrows sit side by
		// side at the top-left. The next block draws two right-pointing arrows at the top-right of
		// the indicator layout for the right side.
		if (state != 2 && state != 3 && arcFraction < 0)
		{
			float margin = getResources().getDimension(ResourceIds.DimenId.mor_fastforward_indicator_arrow_margin);
			float w = getResources().getDimension(ResourceIds.DimenId.mor_fastforward_indicator_arrow_size);
			
			sArcRect.set(0.0f, 0.0f, w, w);
			sArcRect.offset(margin, margin);
			OverlayDrawUtils.drawLeftArrow(canvas, sArcRect, primaryTextColor);
			sArcRect.offset(w, 0.0f);
			OverlayDrawUtils.drawLeftArrow(canvas, sArcRect, primaryTextColor);
		}
		
		if (state != 2 && state != 3 && arcFraction > 0)
		{
			float margin = getResources().getDimension(ResourceIds.DimenId.mor_fastforward_indicator_arrow_margin);
			float w = getResources().getDimension(ResourceIds.DimenId.mor_fastforward_indicator_arrow_size);
			
			sArcRect.set(0.0f, 0.0f, w, w);
			sArcRect.offset(layout.getWidth() - margin - w, margin);
			
			OverlayDrawUtils.drawRightArrow(canvas, sArcRect, primaryTextColor);
			sArcRect.offset(-w, 0);
			OverlayDrawUtils.drawRightArrow(canvas, sArcRect, primaryTextColor);
		}
		
		layout = findViewById(ResourceIds.ViewId.mor_fast_forward_layout);
		
		// The progress bar is painted only while its layout is shown.
		if (layout.getVisibility() == View.VISIBLE)
		{
			final int direction = (sheetView != null) ? sheetView.getDirection() : 1;
			final boolean isRtoL = (direction == 1);
			
			View bar = findViewById(ResourceIds.ViewId.mor_fast_forward_bar);
			sRect.set(bar.getLeft(), bar.getTop(), bar.getRight(), bar.getBottom());
			getChildVisibleRect(layout, sRect, null);
			sRect.offset(-l, -t);
			
			sPaint.reset();
			sPaint.setAntiAlias(true);
			sPaint.setColor(accentColor);
			
			float position = (this.position * 100.0f) / this.maxPosition;
			
			// Right-to-left fills from the right edge: a 200 px bar at 25% moves its left side by
			// 150, filling the rightmost 50 px; left-to-right keeps the left edge and fills 50 px
			// from it.
			if (isRtoL) {
				sRect.left += (sRect.width() * (1.0f - position / 100.0f));
			} else {
				sRect.right = sRect.left + (int) (sRect.width() * (position / 100.0f));
			}
			
			canvas.drawRect(sRect, sPaint);
		}
	}

	@Override
	public int getFastForwardStatus()
	{
		return fastForwardStatus;
	}

	public void setContentTableCallback(BookDataSource callback)
	{
		this.contentTableCallback = callback;
	}
	
	public void setFastForwardCallback(FastForwardListener callback)
	{
		this.fastForwardCallback = callback;
	}
	
	/**
	 * Popup mode hides the text block and the progress bar and makes updateText skip filling them.
	 */
	public void setPopup(boolean popup)
	{
		this.popup = popup;
		
		int visibility = (!this.popup) ? View.VISIBLE : View.GONE;
		
		View view = findViewById(ResourceIds.ViewId.mor_fast_forward_text_layout);
		
		// instanceof also skips a view that is not found, since it is false for null.
		if (view instanceof View) {
			((View) view).setVisibility(visibility);
		}
		
		view = findViewById(ResourceIds.ViewId.mor_fast_forward_bar);
		
		if (view instanceof View) {
			((View) view).setVisibility(visibility);
		}
	}
	
	public void setSheetViewCallback(SheetViewCallback callback)
	{
		this.sheetView = callback;
	}
}
