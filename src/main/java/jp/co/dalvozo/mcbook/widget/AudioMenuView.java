/*
 * A playback control overlay for an AudioPlayer. The constructor inflates an expanded panel and a
 * collapsed tab, wires the buttons, both seek bars and the touch listeners, and arranges the
 * controls for the current screen. showMenu and hideMenu swap which of the two panels is visible,
 * with slide animations. refreshState updates the label and the play/pause icon and starts
 * progressUpdater, which reschedules itself to keep the position bar and time label in step. The
 * seeking flag, set while the user drags the position bar during playback, makes the UI keep
 * showing the playing state while the player is actually paused.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.ui.AudioPlayer;

public class AudioMenuView extends FrameLayout implements View.OnClickListener {
	/**
	 * May be null. Each handler checks it before use, except syncSeekBar, which is only reached
	 * from paths that have already checked it.
	 */
	public	AudioPlayer audioMedia				= null;
	
	/**
	 * Starts true, so when the first configuration is wide, updateLayout changes nothing and the
	 * layout params from the inflated XML are kept.
	 */
	private	boolean		wideLayout				= true;
	/**
	 * True only from onStartTrackingTouch on a playing player until the matching
	 * onStopTrackingTouch.
	 */
	private	boolean		seeking					= false;
	
	/**
	 * Nothing in this class posts it; showMenu, hideMenu and a touch-down on any control remove it
	 * from the queue.
	 */
	public final Runnable autoHideTask = new Runnable(){
		@Override
		public void run() {
			hideMenu();
		}
	};
	
	public AudioMenuView(Context context) {
		super(context);
		
		View.inflate(getContext(), ResourceIds.LayoutId.mor_audio_menu, this);
		
		updateLayout(getResources().getConfiguration());
		
		findViewById(ResourceIds.ViewId.mor_layout_audio_menu_expand_toggle).setOnClickListener(this);
		findViewById(ResourceIds.ViewId.mor_layout_audio_menu_collapse).setOnClickListener(this);
		findViewById(ResourceIds.ViewId.mor_btn_audio_menu_pause).setOnClickListener(this);
		findViewById(ResourceIds.ViewId.mor_btn_audio_menu_stop).setOnClickListener(this);
		findViewById(ResourceIds.ViewId.mor_btn_audio_menu_three_rewind).setOnClickListener(this);
		
		((SeekBar)findViewById(ResourceIds.ViewId.mor_seekbar_audio_menu_position)).setOnSeekBarChangeListener(positionSeekListener);
		((SeekBar)findViewById(ResourceIds.ViewId.mor_seekbar_audio_menu_rate)).setOnSeekBarChangeListener(rateSeekListener);
		
		// The expanded panel consumes every touch, so taps on its empty space do not fall through
		// to the views beneath it.
		findViewById(ResourceIds.ViewId.mor_layout_audio_menu_expand).setOnTouchListener(consumeTouchListener);
		// These views only cancel a pending auto-hide on touch-down, and they return false so
		// their own click and drag handling still runs.
		findViewById(ResourceIds.ViewId.mor_btn_audio_menu_pause).setOnTouchListener(buttonTouchListener);
		findViewById(ResourceIds.ViewId.mor_btn_audio_menu_stop).setOnTouchListener(buttonTouchListener);
		findViewById(ResourceIds.ViewId.mor_btn_audio_menu_three_rewind).setOnTouchListener(buttonTouchListener);
		findViewById(ResourceIds.ViewId.mor_seekbar_audio_menu_position).setOnTouchListener(buttonTouchListener);
		findViewById(ResourceIds.ViewId.mor_seekbar_audio_menu_rate).setOnTouchListener(buttonTouchListener);
	}
	
	private void updateLayout(Configuration config) {
		// Wide means an xlarge screen or any orientation other than portrait. Example: a phone in
		// portrait gives false and the same phone in landscape gives true.
		boolean nextWideLayout = isWideLayout(config) || config.orientation != Configuration.ORIENTATION_PORTRAIT;
		if (nextWideLayout == wideLayout) {
			return;
		}
		
		View view = null;
		RelativeLayout.LayoutParams params = null;
		
		// Wide places pause, the position bar (between pause and the center view) and stop on one
		// row under the toggle. Narrow puts the position bar full width under the toggle, with
		// pause and stop side by side below it.
		if (nextWideLayout) {
			if ((view = findViewById(ResourceIds.ViewId.mor_btn_audio_menu_pause)) != null) {
				(params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT
				)).addRule(RelativeLayout.ALIGN_PARENT_LEFT		);
				params.addRule(RelativeLayout.BELOW, ResourceIds.ViewId.mor_layout_audio_menu_expand_toggle);
				// Fresh params replace the old ones entirely, so rules from the other arrangement
				// (such as BELOW position) do not linger.
				view.setLayoutParams(params);
			}
			if ((view = findViewById(ResourceIds.ViewId.mor_layout_audio_menu_position)) != null) {
				(params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT
				)).addRule(RelativeLayout.RIGHT_OF, ResourceIds.ViewId.mor_btn_audio_menu_pause);
				params.addRule(RelativeLayout.LEFT_OF , ResourceIds.ViewId.mor_view_audio_menu_center );
				params.addRule(RelativeLayout.ALIGN_TOP, ResourceIds.ViewId.mor_btn_audio_menu_pause);
				view.setLayoutParams(params);
			}
			if ((view = findViewById(ResourceIds.ViewId.mor_btn_audio_menu_stop)) != null) {
				(params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT
				)).addRule(RelativeLayout.ALIGN_TOP  , ResourceIds.ViewId.mor_btn_audio_menu_pause);
				params.addRule(RelativeLayout.RIGHT_OF,     ResourceIds.ViewId.mor_view_audio_menu_center);
				view.setLayoutParams(params);
			}
		} else {
			if ((view = findViewById(ResourceIds.ViewId.mor_btn_audio_menu_pause)) != null) {
				(params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT
				)).addRule(RelativeLayout.ALIGN_PARENT_LEFT	);
				params.addRule(RelativeLayout.BELOW, ResourceIds.ViewId.mor_layout_audio_menu_position);
				view.setLayoutParams(params);
			}
			if ((view = findViewById(ResourceIds.ViewId.mor_layout_audio_menu_position)) != null) {
				(params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT
				)).addRule(RelativeLayout.BELOW, ResourceIds.ViewId.mor_layout_audio_menu_expand_toggle);
				view.setLayoutParams(params);
			}
			if ((view = findViewById(ResourceIds.ViewId.mor_btn_audio_menu_stop)) != null) {
				(params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT
				)).addRule(RelativeLayout.ALIGN_TOP  , ResourceIds.ViewId.mor_btn_audio_menu_pause);
				params.addRule(RelativeLayout.RIGHT_OF,     ResourceIds.ViewId.mor_btn_audio_menu_pause);
				view.setLayoutParams(params);
			}
		}
		
		// Recorded only after the views are rewritten, so the next call compares against the
		// arrangement actually in place.
		wideLayout = nextWideLayout;
	}
	
	/**
	 * On API 11 and above, this calls Configuration.isLayoutSizeAtLeast(XLARGE) by reflection and
	 * caches the Method in the static field. Any exception leaves the result null, which returns
	 * false. Older APIs compare the masked size bits of screenLayout with XLARGE directly.
	 */
	private static boolean isWideLayout(Configuration config) {
		Boolean isWideLayout = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				if (isLayoutSizeAtLeastMethod == null) {
					isLayoutSizeAtLeastMethod = Configuration.class.getMethod("isLayoutSizeAtLeast", int.class);
				}
				if (isLayoutSizeAtLeastMethod != null) {
					isWideLayout = (Boolean)isLayoutSizeAtLeastMethod.invoke(config, Configuration.SCREENLAYOUT_SIZE_XLARGE);
				}
			} catch (Exception e) {
				// 例外は無視
			}
		}
		else {
			isWideLayout = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		}
		
		return isWideLayout != null ? isWideLayout.booleanValue() : false;
	}
	/**
	 * Visibility checks make a repeated call a no-op apart from bringToFront, which lifts this
	 * view above its siblings so the panel draws on top.
	 */
	public final void showMenu() {
		removeCallbacks(autoHideTask);
		
		View expand = findViewById(ResourceIds.ViewId.mor_layout_audio_menu_expand);
		if (expand instanceof View && expand.getVisibility() != View.VISIBLE) {
			expand.setVisibility(View.VISIBLE);
			expand.startAnimation(AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_audio_menu_slide_in_bottom));
		}
		
		View collapse = findViewById(ResourceIds.ViewId.mor_layout_audio_menu_collapse);
		if (collapse instanceof View && collapse.getVisibility() == View.VISIBLE) {
			// INVISIBLE rather than GONE, so the collapsed tab keeps its layout space.
			collapse.setVisibility(View.INVISIBLE);
			collapse.startAnimation(AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_audio_menu_slide_out_top));
		}
		
		bringToFront();
	}
	/**
	 * Mirror of showMenu without bringToFront. The slide-out runs on a view already set INVISIBLE.
	 */
	public final void hideMenu() {
		removeCallbacks(autoHideTask);
		
		View expand = findViewById(ResourceIds.ViewId.mor_layout_audio_menu_expand);
		if (expand instanceof View && expand.getVisibility() == View.VISIBLE) {
			expand.setVisibility(View.INVISIBLE);
			expand.startAnimation(AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_audio_menu_slide_out_bottom));
		}
		
		View collapse = findViewById(ResourceIds.ViewId.mor_layout_audio_menu_collapse);
		if (collapse instanceof View && collapse.getVisibility() != View.VISIBLE) {
			collapse.setVisibility(View.VISIBLE);
			collapse.startAnimation(AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_audio_menu_slide_in_top));
		}
	}
	/**
	 * Checks only the expanded panel, unlike isShown, which also counts the collapsed tab.
	 */
	public final boolean isMenuShown() {
		View expand = findViewById(ResourceIds.ViewId.mor_layout_audio_menu_expand);
		return expand != null && expand.getVisibility() == View.VISIBLE;
	}
	/**
	 * Does nothing while audioMedia is null, including not starting the progress loop. The label
	 * reads paused only when the player is prepared, not playing and not being seeked. The icon
	 * shows play when the player is neither playing nor seeking.
	 */
	public final void refreshState() {
		if (audioMedia != null) {
			boolean playing = audioMedia.isPlaying();
			
			View view = findViewById(ResourceIds.ViewId.mor_text_audio_menu_label);
			if (view instanceof TextView) {
				((TextView)view).setText((!audioMedia.isPrepared() || audioMedia.isPlaying() || seeking)
					? ResourceIds.StringId.mor_menu_audio_label
					: ResourceIds.StringId.mor_menu_audio_label_paused
				);
			}
			
			view = findViewById(ResourceIds.ViewId.mor_btn_audio_menu_pause);
			if (view instanceof ImageButton) {
				((ImageButton)view).setImageResource(
					AppUtils.getThemeAttributeResourceId(getContext(), 
					(!playing && !seeking) ? ResourceIds.AttrId.mcbookPlayIcon : ResourceIds.AttrId.mcbookPauseIcon)
				);
			}
			
			scheduleProgressUpdate();
		}
	}
	
	/**
	 * Replaces View.isShown with a check on the two panels. Both lookups are dereferenced, so both
	 * panels must exist in the layout. scheduleProgressUpdate uses this to keep polling while
	 * paused.
	 */
	@Override
	public boolean isShown() {
		return
			findViewById(ResourceIds.ViewId.mor_layout_audio_menu_expand  ).getVisibility() == View.VISIBLE ||
			findViewById(ResourceIds.ViewId.mor_layout_audio_menu_collapse).getVisibility() == View.VISIBLE
		;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == ResourceIds.ViewId.mor_layout_audio_menu_expand_toggle) {
			hideMenu();
		} else
		if (id == ResourceIds.ViewId.mor_layout_audio_menu_collapse) {
			showMenu();
		} else
		if (id == ResourceIds.ViewId.mor_btn_audio_menu_pause) {
			if (audioMedia != null) {
				// The icon and label are not touched here; they change only when refreshState runs
				// again.
				if (audioMedia.isPlaying()) {
					audioMedia.pause();
				} else {
					audioMedia.start();
				}
			}
		} else
		if (id == ResourceIds.ViewId.mor_btn_audio_menu_stop) {
			if (audioMedia != null) {
				// The field keeps pointing at the released player.
				audioMedia.release();
			}
		} else
		if (id == ResourceIds.ViewId.mor_btn_audio_menu_three_rewind) {
			if (audioMedia != null) {
				// Positions are in milliseconds. Example: 10000 becomes 7000; 2500 becomes -500,
				// which is clamped to 0.
				int position = audioMedia.getCurrentPosition();
				    position -= 3000;
				if (position <= 0) {
					position = 0;
				}
				
				audioMedia.seekTo(position);// シーク
				
				// Moves the bar at once instead of waiting for the next progressUpdater tick.
				syncSeekBar();
			}
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Rearranges the controls before passing the change to the superclass.
		updateLayout(newConfig);
		
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * For a non-null player, its current rate is passed through setPlaybackRate to clamp it and to
	 * set the rate labels and bar. Passing null leaves the views as they were.
	 */
	public void setAudioMedia(AudioPlayer audioMedia) {
		this.audioMedia = audioMedia;
		
		if (this.audioMedia != null) {
			setPlaybackRate(this.audioMedia.getPlaybackRate());// 再生速度を設定
		}
	}
	/**
	 * Clamps the rate into the player's range, applies it, then maps it onto the bar in 0.1 steps
	 * offset from min. Example: min 0.5, max 2.0 and rate 1.0 give bar max 20-5=15 and progress
	 * 10-5=5.
	 */
	public void setPlaybackRate(float rate) {
		if (audioMedia != null) {
			float min = audioMedia.getMinPlaybackRate();
			float max = audioMedia.getMaxPlaybackRate();
			if (rate < min) rate = min;
			if (rate > max) rate = max;
			
			audioMedia.setPlaybackRate(rate);// 再生速度を設定
			
			View view;
			
			view = findViewById(ResourceIds.ViewId.mor_text_audio_menu_rate_min);
			if (view instanceof TextView) {
				((TextView)view).setText(
					getResources().getString(ResourceIds.StringId.mor_menu_audio_speed_value_format,min)
				);
			}
			
			view = findViewById(ResourceIds.ViewId.mor_text_audio_menu_rate_max);
			if (view instanceof TextView) {
				((TextView)view).setText(
					getResources().getString(ResourceIds.StringId.mor_menu_audio_speed_value_format,max)
				);
			}
			
			view = findViewById(ResourceIds.ViewId.mor_text_audio_menu_rate);
			if (view instanceof TextView) {
				((TextView)view).setText(
					getResources().getString(ResourceIds.StringId.mor_menu_audio_speed_value_format,rate)
				);
			}
			
			view = findViewById(ResourceIds.ViewId.mor_seekbar_audio_menu_rate);
			if (view instanceof SeekBar) {
				SeekBar   seekbar = (SeekBar)view;
				
				// Rounding instead of truncating keeps float products such as 0.7*10 from landing
				// one step low.
				int maxProgress   = Math.round(max  * 10);
				int minProgress   = Math.round(min  * 10);
				int OrgProgress   = Math.round(rate * 10);
				
				seekbar.setMax     ( maxProgress - minProgress);
				seekbar.setProgress(OrgProgress - minProgress);
			}
		}
	}
	
	//////////////////////////////////////////////
	
	private final OnTouchListener consumeTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			return true;// イベントを消費
		}
	};
	private final OnTouchListener buttonTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				// 操作中は自動で閉じない
				removeCallbacks(autoHideTask);
			}
			
			// Returns false for Button, ImageButton and SeekBar so they handle the event; any
			// other view consumes it.
			return !(v instanceof Button || v instanceof ImageButton || v instanceof SeekBar);// 操作部品以外はイベントを消費
		}
	};
	
	private final SeekBar.OnSeekBarChangeListener positionSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags seek. Programmatic setProgress from syncSeekBar also arrives here,
			// with fromUser false, and just refreshes the label.
			if (fromUser) {
				if (audioMedia != null) {
					audioMedia.seekTo(progress);// シーク
				}
			}
			
			View view = findViewById(ResourceIds.ViewId.mor_text_audio_menu_position);
			if (view instanceof TextView && audioMedia != null) {
				TextView labelText = (TextView)view;
				
				int currentPosition = audioMedia.getCurrentPosition();
				int duration        = audioMedia.getDuration();
				
				// First half right-aligns the label, second half left-aligns it. Example: with
				// duration 60000, 30000 goes right and 30001 goes left.
				if (currentPosition <= duration / 2) {
					labelText.setGravity(Gravity.RIGHT);
				} else {
					labelText.setGravity(Gravity.LEFT);
				}
				
				// Integer division truncates. Example: 125400 ms becomes 125 s, which shows as 2
				// minutes 5 seconds.
				currentPosition /= 1000;
				duration        /= 1000;
				
				int currentMinites = currentPosition /		   60;
				int currentSeconds = currentPosition % 60;
				int durationMinites = duration /         60;
				int durationSeconds = duration   % 60;
	
				labelText.setText(
					getResources().getString(ResourceIds.StringId.mor_audio_position_format,
						currentMinites,
						currentSeconds,
						durationMinites,
						durationSeconds
					)
				);
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Pauses only a playing player and records that in seeking, so onStopTrackingTouch
			// resumes only what it paused.
			if (audioMedia != null) {
				if (audioMedia.isPlaying()) {
					seeking = true;
					
					audioMedia.pause();// 一時停止
				}
			}
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seeking) {
				if (audioMedia != null) {
					audioMedia.start();// 開始
				}
				
				seeking = false;
			}
		}
	};
	private final SeekBar.OnSeekBarChangeListener rateSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (audioMedia != null) {
					// Inverse of the mapping in setPlaybackRate. Example: min 0.5 and progress 5
					// give 0.5+0.5=1.0.
					setPlaybackRate(audioMedia.getMinPlaybackRate() + progress / 10f);// 再生速度を設定
				}
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
	};
	
	/**
	 * Polls every 50 ms while playing and every 200 ms while paused with a panel visible.
	 * Otherwise the loop stops until refreshState is called again. removeCallbacks first keeps at
	 * most one pending post.
	 */
	private void scheduleProgressUpdate() {
		if (audioMedia != null && audioMedia.isPlaying()) {
			removeCallbacks(progressUpdater);
			postDelayed(progressUpdater, 50);
		} else
		if (isShown()) {
			removeCallbacks(progressUpdater);
			postDelayed(progressUpdater, 200);
		}
	}
	
	/**
	 * The bar range is the duration in milliseconds. A negative position or duration sets max 1
	 * and progress 0.
	 */
	private void syncSeekBar() {
		View view;
		
		view = findViewById(ResourceIds.ViewId.mor_seekbar_audio_menu_position);
		if (view instanceof SeekBar) {
			SeekBar   seekBar = (SeekBar)view;
			
			int currentPosition = audioMedia.getCurrentPosition();
			int duration        = audioMedia.getDuration();
			
			if (currentPosition >= 0 && duration >= 0) {
				seekBar.setMax     (duration);
				seekBar.setProgress(currentPosition);
			} else {
				seekBar.setMax     (1);
				seekBar.setProgress(0);
			}
		}
	}
	/**
	 * Repeats the label logic of onProgressChanged so the time text updates even when the bar
	 * value does not change. It stops for good once audioMedia is null.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioMedia != null) {
				syncSeekBar();
				
				View view;
				
				view = findViewById(ResourceIds.ViewId.mor_text_audio_menu_position);
				if (view instanceof TextView) {
					TextView labelText = (TextView)view;
					
					int currentPosition = audioMedia.getCurrentPosition();
					int duration        = audioMedia.getDuration();
					
					if (currentPosition <= duration / 2) {
						labelText.setGravity(Gravity.RIGHT);
					} else {
						labelText.setGravity(Gravity.LEFT);
					}
					
					currentPosition /= 1000;
					duration        /= 1000;
					
					int currentMinites   = currentPosition /		   60;
					int currentSeconds   = currentPosition % 60;
					int durationMinites  = duration /         60;
					int durationSeconds  = duration   % 60;

					labelText.setText(
						getResources().getString(ResourceIds.StringId.mor_audio_position_format,
							currentMinites,
							currentSeconds,
							durationMinites,
							durationSeconds
						)
					);
				}
				
				// Keeps the loop alive; the delay or stop is decided by scheduleProgressUpdate.
				scheduleProgressUpdate();
			}
		}
	};
	
	//////////////////////////////////////////////
	
	private static Method isLayoutSizeAtLeastMethod = null;
}
