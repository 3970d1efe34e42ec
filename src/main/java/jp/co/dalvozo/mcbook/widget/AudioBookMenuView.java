/*
 * Implements an audiobook control overlay with two children that take turns being visible: an
 * expanded panel with pause/play, stop and a speed seek bar, and a collapsed strip that reopens
 * it. show() and hide() swap the two with slide animations, and onClick routes taps either to
 * those methods or to the AudioBookPlayer. Callers pass a player via setAudioBook and a TextPager
 * via setSheetController, then call updateControls to refresh the buttons from the player state.
 * Speed flows both ways through setPlaybackRate, which clamps the rate, applies it and mirrors it
 * in the labels and the seek bar in steps of 0.1.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.tts.AudioBookPlayer;
import jp.co.dalvozo.mcbook.ui.TextPager;

public class AudioBookMenuView extends FrameLayout implements View.OnClickListener
{
	/**
	 * Null until setAudioBook is called; every method that reads it checks for null first, so the
	 * menu does nothing without a player.
	 */
	private AudioBookPlayer audioBook = null;
	private TextPager sheetController;
	/**
	 * Non-null exactly while the pause button is blinking, so updateControls starts the animation
	 * once rather than restarting it on every refresh.
	 */
	private Animation blinkAnimation = null;

	/**
	 * Collapses the menu; show, hide and any ACTION_DOWN on a control remove pending posts of it
	 * from this view's queue.
	 */
	public final Runnable hideTask = new Runnable() {
		public final void run() {
			hide();
		}
	};

	/**
	 * Set on the expanded panel so touches on its empty area are consumed and do not reach views
	 * beneath the overlay.
	 */
	private final View.OnTouchListener consumeTouchListener = new View.OnTouchListener()  {
		public final boolean onTouch(View view, MotionEvent event) {
			return true;
		}
	};

	// disable auto collapse
	private final View.OnTouchListener buttonTouchListener = new View.OnTouchListener()  {
		// ACTION_DOWN cancels a pending hideTask so the menu stays open while the user touches a
		// control.
		public final boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					removeCallbacks(hideTask);
					break;
			}
			// Returns false for buttons and the seek bar so their own click and drag handling
			// still runs; any other view's touch is consumed here.
			return !(view instanceof Button ||
					view instanceof ImageButton ||
					view instanceof SeekBar);
		}
	};

	private final SeekBar.OnSeekBarChangeListener rateSeekBarListener = new SeekBar.OnSeekBarChangeListener()  {
		// Only user drags apply a rate; progress is in tenths above the minimum, e.g. min 0.5 and
		// progress 7 gives 1.2. Programmatic setProgress calls arrive with fromUser false, so
		// setPlaybackRate does not re-enter itself.
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && audioBook != null) {
				setPlaybackRate((float)audioBook.getMinRate() + progress / 10.0f);
			}
		}

		public final void onStartTrackingTouch(SeekBar seekBar) {
			// nop
		}

		public final void onStopTrackingTouch(SeekBar seekBar) {
			// nop
		}
	};

	public AudioBookMenuView(Context context)
	{
		super(context);
		// Inflates the layout into this FrameLayout, so every findViewById below looks up a child
		// of that layout.
		inflate(getContext(), ResourceIds.LayoutId.mor_audiobook_menu, this);

		findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_expand_toggle).setOnClickListener(this);
		findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_collapse).setOnClickListener(this);
		findViewById(ResourceIds.ViewId.mor_btn_audiobook_menu_pause).setOnClickListener(this);
		findViewById(ResourceIds.ViewId.mor_btn_audiobook_menu_stop).setOnClickListener(this);
		((SeekBar)findViewById(ResourceIds.ViewId.mor_seekbar_audiobook_menu_rate)).setOnSeekBarChangeListener(rateSeekBarListener);

		findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_expand).setOnTouchListener(consumeTouchListener);
		findViewById(ResourceIds.ViewId.mor_btn_audiobook_menu_pause).setOnTouchListener(buttonTouchListener);
		findViewById(ResourceIds.ViewId.mor_btn_audiobook_menu_stop).setOnTouchListener(buttonTouchListener);
		findViewById(ResourceIds.ViewId.mor_seekbar_audiobook_menu_rate).setOnTouchListener(buttonTouchListener);
	}

	public final void show()
	{
		removeCallbacks(hideTask);

		View view;
		view = findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_expand);
		// The instanceof test also rejects null, so a layout lacking this view is skipped.
		if (view instanceof View && view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.startAnimation(AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_audio_menu_slide_in_bottom));
		}
		view = findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_collapse);
		if (view instanceof View && view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.INVISIBLE);
			view.startAnimation(AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_audio_menu_slide_out_top));
		}

		// Raises this overlay above its siblings in the parent so the expanded panel is drawn on
		// top.
		bringToFront();
	}

	public final void hide()
	{
		removeCallbacks(hideTask);

		View view;
		view = findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_expand);
		if (view instanceof View && view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.INVISIBLE);
			view.startAnimation(AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_audio_menu_slide_out_bottom));
		}
		view = findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_collapse);
		if (view instanceof View && view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.startAnimation(AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_audio_menu_slide_in_top));
		}
	}

	public final boolean isExpanded()
	{
		View view = findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_expand);
		return view != null && view.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Picks the pause button state from the player: stopped gives a disabled play icon at half
	 * alpha; not active gives a full play icon that blinks when paused; active and playing gives a
	 * pause icon; active but not playing gives a half-alpha play icon.
	 */
	public final void updateControls()
	{
		View view;

		if (audioBook != null) {
			view = findViewById(ResourceIds.ViewId.mor_text_audiobook_menu_label);
			if (view instanceof TextView) {
				((TextView)view).setText(audioBook.isPaused() ? ResourceIds.StringId.mor_menu_audiobook_label_paused : ResourceIds.StringId.mor_menu_audiobook_label);
			}
			ImageButton btnPause = (ImageButton)findViewById(ResourceIds.ViewId.mor_btn_audiobook_menu_pause);
			if (btnPause != null) {
				boolean blinking;
				if (audioBook.isStopped()) {
					btnPause.setEnabled(false);
					btnPause.setImageResource(AppUtils.getThemeAttributeResourceId(getContext(), ResourceIds.AttrId.mcbookPlayIcon));
					CompatUtils.setImageAlphaCompat(btnPause, 128);
					blinking = false;
				}
				else {
					btnPause.setEnabled(true);
					if (!audioBook.isActive()) {
						btnPause.setImageResource(AppUtils.getThemeAttributeResourceId(getContext(), ResourceIds.AttrId.mcbookPlayIcon));
						CompatUtils.setImageAlphaCompat(btnPause, 255);
						blinking = audioBook.isPaused();
					}
					else {
						if (audioBook.isPlaying()) {
							btnPause.setImageResource(AppUtils.getThemeAttributeResourceId(getContext(), ResourceIds.AttrId.mcbookPauseIcon));
							CompatUtils.setImageAlphaCompat(btnPause, 255);
						}
						else {
							btnPause.setImageResource(AppUtils.getThemeAttributeResourceId(getContext(), ResourceIds.AttrId.mcbookPlayIcon));
							CompatUtils.setImageAlphaCompat(btnPause, 128);
						}
						blinking = false;
					}
				}
				if (blinking) {
					if (blinkAnimation == null) {
						// Fades between full and quarter opacity over one second, reversing
						// forever, until clearAnimation in the non-blinking branch.
						blinkAnimation = new AlphaAnimation(1, 0.25f);
						blinkAnimation.setInterpolator(new AccelerateInterpolator());
						blinkAnimation.setDuration(1000);
						blinkAnimation.setRepeatCount(Animation.INFINITE);
						blinkAnimation.setRepeatMode(Animation.REVERSE);
						btnPause.startAnimation(blinkAnimation);
					}
				}
				else {
					if (blinkAnimation != null) {
						blinkAnimation = null;
						btnPause.clearAnimation();
					}
				}
			}
			ImageButton btnStop = (ImageButton)findViewById(ResourceIds.ViewId.mor_btn_audiobook_menu_stop);
			if (btnStop != null) {
				if (audioBook.isStopped()) {
					btnStop.setEnabled(false);
					CompatUtils.setImageAlphaCompat(btnStop, 128);
				}
				else {
					btnStop.setEnabled(true);
					CompatUtils.setImageAlphaCompat(btnStop, 255);
				}
			}
			// With a fixed rate the speed row and its label are set to GONE, since the seek bar
			// would have a range of zero.
			if (audioBook.getMinRate() == audioBook.getMaxRate()) {
				findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_rate).setVisibility(View.GONE);
				findViewById(ResourceIds.ViewId.mor_text_audiobook_menu_rate).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Unlike View.isShown, this looks only at the two children, so it is true while either the
	 * expanded panel or the collapsed strip is visible.
	 */
	@Override
	public boolean isShown()
	{
		return (findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_expand).getVisibility() == View.VISIBLE
				|| findViewById(ResourceIds.ViewId.mor_layout_audiobook_menu_collapse).getVisibility() == View.VISIBLE);
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == ResourceIds.ViewId.mor_layout_audiobook_menu_expand_toggle) {
			hide();
		}
		else if (id == ResourceIds.ViewId.mor_layout_audiobook_menu_collapse) {
			show();
		}
		else if (id == ResourceIds.ViewId.mor_btn_audiobook_menu_pause) {
			// Needs both the player and the pager; when the player is not active, playback starts
			// over the text range from the pager's head to tail positions.
			if (audioBook != null && sheetController != null) {
				if (audioBook.isActive()) {
					audioBook.pause();
				}
				else {
					audioBook.play(sheetController.getTextPositionHead(), sheetController.getTextPositionTail(), false);
				}
			}
		}
		else if (id == ResourceIds.ViewId.mor_btn_audiobook_menu_stop) {
			if (audioBook != null) {
				audioBook.stop();
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public void setAudioBook(AudioBookPlayer audioBook)
	{
		this.audioBook = audioBook;
		if (this.audioBook != null) {
			// Syncs the seek bar and labels to the player's current rate; setPlaybackRate also
			// writes that clamped rate back to the player.
			setPlaybackRate((float)this.audioBook.getCurrentRate());
		}
	}

	/**
	 * The rate is clamped to the player's range before use. The seek bar works in tenths: min 0.5,
	 * max 3.0 and rate 1.2 give a seek bar max of 30 - 5 = 25 and progress 12 - 5 = 7.
	 */
	public void setPlaybackRate(float rate)
	{
		if (audioBook != null) {
			View view;
			float min = (float)audioBook.getMinRate();
			float max = (float)audioBook.getMaxRate();

			if (rate < min) {
				rate = min;
			}
			if (rate > max) {
				rate = max;
			}
			audioBook.setRate(rate);

			view = findViewById(ResourceIds.ViewId.mor_text_audiobook_menu_rate_min);
			if (view instanceof TextView) {
				((TextView)view).setText(getResources().getString(ResourceIds.StringId.mor_menu_audio_speed_value_format, min));
			}
			view = findViewById(ResourceIds.ViewId.mor_text_audiobook_menu_rate_max);
			if (view instanceof TextView) {
				((TextView)view).setText(getResources().getString(ResourceIds.StringId.mor_menu_audio_speed_value_format, max));
			}
			view = findViewById(ResourceIds.ViewId.mor_text_audiobook_menu_rate);
			if (view instanceof TextView) {
				((TextView)view).setText(getResources().getString(ResourceIds.StringId.mor_menu_audio_speed_value_format, rate));
			}
			view = findViewById(ResourceIds.ViewId.mor_seekbar_audiobook_menu_rate);
			if (view instanceof SeekBar) {
				SeekBar seekBar = (SeekBar)view;
				final int scale_max = Math.round(max * 10);
				final int scale_min = Math.round(min * 10);
				final int scale = Math.round(rate * 10);
				seekBar.setMax(scale_max - scale_min);
				seekBar.setProgress(scale - scale_min);
			}
		}
	}

	public void setSheetController(TextPager sheetController)
	{
		this.sheetController = sheetController;
	}
}
