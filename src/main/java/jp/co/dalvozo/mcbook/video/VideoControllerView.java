/*
 * Builds a playback control bar from an inflated layout and exposes its seek bar, time labels and
 * buttons to the owner. The bar starts invisible; setControllerVisible fades it in or out over 200
 * ms and records the requested state in visible. After each layout change a posted runnable shows
 * the short or long sub-layout, depending on whether the view is narrower than 200 dp. Click and
 * seek listeners are forwarded to the inner widgets, and formatTime turns milliseconds into mm:ss
 * for the labels.
 */
package jp.co.dalvozo.mcbook.video;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.Constants;
import jp.co.dalvozo.mcbook.ResourceIds;

public class VideoControllerView extends LinearLayout
{
	/**
	 * Package-private so code in the same package can update these widgets directly.
	 */
	final TextView currentPositionText;
	final SeekBar seekBar;
	final ImageButton fullscreenButton;
	final TextView compositePositionText;
	final TextView totalPositionText;
	
	private final LinearLayout controllerLayout;
	private final LinearLayout longLayout;
	private final LinearLayout shortLayout;
	private final ImageButton playButton;
	private final float density;
	
	/**
	 * The last state requested through setControllerVisible; the inner layout's own visibility
	 * decides whether a fade runs.
	 */
	boolean visible = false;
	
	public VideoControllerView(final Context context)
	{
		super(context);
		
		// Converts the 200 dp width threshold in updateLayoutRunnable into pixels.
		density = context.getResources().getDisplayMetrics().density;
		
		// Inflated without a root, so its size comes from the params passed to addView below.
		controllerLayout = (LinearLayout)inflate(context, ResourceIds.LayoutId.mor_video_controller, null);
		// consume touches so they do not reach the views below the controller
		controllerLayout.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public final boolean onTouch(final View view, final MotionEvent event)
			{
				return true;
			}
		});
		// Starts hidden, so the first setControllerVisible(true) passes the visibility check and
		// fades in.
		controllerLayout.setVisibility(INVISIBLE);
		
		longLayout = (LinearLayout)controllerLayout.findViewById(ResourceIds.ViewId.mor_video_controller_switch_layout_long);
		shortLayout = (LinearLayout)controllerLayout.findViewById(ResourceIds.ViewId.mor_video_controller_switch_layout_short);
		playButton = (ImageButton)controllerLayout.findViewById(ResourceIds.ViewId.mor_video_controller_play);
		fullscreenButton = (ImageButton)controllerLayout.findViewById(ResourceIds.ViewId.mor_video_controller_fullscreen);
		currentPositionText = (TextView)controllerLayout.findViewById(ResourceIds.ViewId.mor_video_controller_current_position);
		currentPositionText.setText(formatTime(0));
		seekBar = (SeekBar)controllerLayout.findViewById(ResourceIds.ViewId.mor_video_controller_seekbar);
		totalPositionText = (TextView)controllerLayout.findViewById(ResourceIds.ViewId.mor_video_controller_total_position);
		totalPositionText.setText(formatTime(0));
		compositePositionText = (TextView)controllerLayout.findViewById(ResourceIds.ViewId.mor_video_controller_composite_position);
		// Shows "00:00/00:00" until the owner fills in real times.
		compositePositionText.setText(String.format(Constants.japaneseLocale, "%s/%s", formatTime(0), formatTime(0)));
		
		final RelativeLayout.LayoutParams controllerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		controllerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		addView(controllerLayout, controllerParams);
	}
	
	/**
	 * Negative positions, such as the -1 the player getters return when nothing is prepared, print
	 * as 00:00. Minutes do not roll over into hours: 3,725,000 ms is 3725 s, giving 62 minutes and
	 * 5 seconds, shown as 62:05.
	 */
	static String formatTime(final int position)
	{
		int minutes = 0;
		int seconds = 0;
		
		if (position >= 0)
		{
			int totalSeconds = (position / 1000);
			
			seconds = totalSeconds % 60;
			minutes = totalSeconds / 60;
		}
		
		return String.format(Constants.japaneseLocale, "%02d:%02d", minutes, seconds);
	}
	
	public final void setControllerVisible(boolean visible)
	{
		if (visible)
		{
			this.visible = true;
			
			// A fade runs only on a real change, so repeated calls do not restart it;
			// clearAnimation drops any fade still running from the opposite call.
			if (controllerLayout.getVisibility() != VISIBLE)
			{
				controllerLayout.setVisibility(VISIBLE);
				controllerLayout.clearAnimation();
				
				AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
				fadeIn.setDuration(200);
				
				controllerLayout.startAnimation(fadeIn);
			}
		}
		else
		{
			this.visible = false;
			
			if (controllerLayout.getVisibility() != INVISIBLE)
			{
				controllerLayout.setVisibility(INVISIBLE);
				controllerLayout.clearAnimation();
				
				AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(200);
				
				controllerLayout.startAnimation(fadeOut);
			}
		}
	}
	
	public final void setPlaying(final boolean playing)
	{
		// While playing the button shows the pause icon, otherwise the play icon; both are
		// resolved from the current theme's attributes.
		playButton.setImageResource(playing ? AppUtils.getThemeAttributeResourceId(getContext(), ResourceIds.AttrId.mcbookPauseIcon)
											: AppUtils.getThemeAttributeResourceId(getContext(), ResourceIds.AttrId.mcbookPlayIcon));
	}
	
	// switches between the long and short layout depending on the available width
	private final Runnable updateLayoutRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (controllerLayout != null)
			{
				// With density 2.0 the threshold is 400 px, so a 360 px wide view gets the short
				// layout.
				if (getWidth() < (200 * density))
				{
					longLayout.setVisibility(INVISIBLE);
					shortLayout.setVisibility(VISIBLE);
				}
				else
				{
					longLayout.setVisibility(VISIBLE);
					shortLayout.setVisibility(INVISIBLE);
				}
			}
		}
	};
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		
		if (changed)
		{
			// Posted rather than run in place, so getWidth() is read after the current layout pass
			// finishes.
			post(updateLayoutRunnable);
		}
	}
	
	public void setDuration(int duration)
	{
		// Seek bar progress uses the same unit as the duration passed here.
		seekBar.setMax(duration);
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener listener)
	{
		// One listener serves both buttons and must tell them apart by the view it receives.
		playButton.setOnClickListener(listener);
		fullscreenButton.setOnClickListener(listener);
	}
	
	public void setOnSeekBarChnageListener(SeekBar.OnSeekBarChangeListener listener)
	{
		seekBar.setOnSeekBarChangeListener(listener);
	}
}
