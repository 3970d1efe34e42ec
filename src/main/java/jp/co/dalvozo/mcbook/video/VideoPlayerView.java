/*
 * Embeds video playback in a movable view that sits either in a preview rectangle inside a host
 * view or across the whole host. Each load builds a MediaPlayer, waits for the SurfaceView's
 * surface, opens the file and starts playing only once both onPrepared and onVideoSizeChanged have
 * fired. prepare() is the teardown path: it releases the player and detaches the view, so the next
 * load starts from scratch. Touch handling turns swipes into show and hide callbacks, a two-finger
 * spread or pinch into full-screen changes, and a single tap into showing or hiding the
 * controller. A posted runnable refreshes the controller's seek bar and time labels every 250 ms
 * while playing.
 */
package jp.co.dalvozo.mcbook.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.FileInputStream;
import java.io.IOException;

import jp.co.dalvozo.mcbook.Constants;
import jp.co.dalvozo.mcbook.GestureUtil;
import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.ui.AudioPlayer;
import jp.co.dalvozo.mcbook.ui.PanelController;

public class VideoPlayerView extends RelativeLayout implements
MediaPlayer.OnBufferingUpdateListener,
MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener,
MediaPlayer.OnPreparedListener,
MediaPlayer.OnVideoSizeChangedListener,
SurfaceHolder.Callback,
View.OnClickListener,
SeekBar.OnSeekBarChangeListener,
AudioPlayer
{
	public interface VideoListener {
		void onShow();

		void onFullScreenChange(boolean fullscreen);
		
		void onHide();
	}

	/**
	 * Receives error codes through onSeek, both from MediaPlayer errors and from exceptions raised
	 * while opening the file.
	 */
	private AudioPlayerListener        mediaEventListener       = null;
	private PanelController            panelController          = null;
	private VideoPlayerView.VideoListener videoCallback         = null;
	private MediaPlayer                mediaPlayer              = null;
	private SurfaceView                surfaceView              = null;
	private SurfaceHolder              surfaceHolder            = null;
	private LinearLayout               progressView             = null;
	private ViewGroup                  parentView               = null;
	/**
	 * Preview rectangle in the host's coordinates; when it is null and the view is not full
	 * screen, applyLayout tears the player down.
	 */
	private Rect                       bounds                   = null;             //!< 再生領域
	private int                        textNo                   = -1;               //!< 本文ＩＤ
	private String                     basePath                 = "";               //!< 動画ファイルのベースパス
	private String                     mediaPath                = "";               //!< ファイルのパス
	private boolean                    continuous               = false;            //!< 連続再生するか
	private boolean                    touchable                = false;            //!< タッチイベントを処理する、しない
	private boolean                    pinching                 = false;
	/**
	 * Finger spacing in pixels when the second finger touched down; onScroll compares the current
	 * spacing against it.
	 */
	private float                      pinchStartDistance       = 0;
	/**
	 * Pixels per dp, used to turn the 60 dp pinch threshold and the 36 dp progress margin into
	 * pixels.
	 */
	final private float                density;
	/**
	 * Set once load hands a file to the player; the player callbacks ignore events until then, and
	 * the play button loads instead of toggling until then.
	 */
	private boolean                    sourceSet                = false;
	/**
	 * Set by surfaceCreated; load only opens the file once this is true, otherwise it sets
	 * pendingLoad and waits.
	 */
	private boolean                    surfaceReady             = false;
	private boolean                    pendingLoad              = false;
	/**
	 * Set together with videoSizeKnown by the two player callbacks; playback starts when both are
	 * true, whichever callback comes second.
	 */
	private boolean                    playerPrepared           = false;
	private boolean                    videoSizeKnown           = false;
	private int                        videoWidth               = 0;
	private int                        videoHeight              = 0;
	private boolean                    fullScreen               = false;
	/**
	 * True while a full-screen transition runs; flings are ignored during it.
	 */
	private boolean                    animating                = false;
	private final VideoControllerView  controls;

	public VideoPlayerView(final Context context)
	{
		super(context);
		
		density = context.getResources().getDisplayMetrics().density;
		
		// Hidden until load makes it visible; isPrepared reports this visibility.
		setVisibility(GONE);

		/* ジェスチャーを開始する */
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		gestureDetector.setOnDoubleTapListener(doubleTapListener);

		/* コントローラビューを生成する */
		controls = new VideoControllerView(getContext());
		controls.setOnClickListener(this);
		// The controller reports play and full-screen clicks and seek-bar drags back to this view.
		controls.setOnSeekBarChnageListener(this);

		/* コントローラを表示する */
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		addView(controls, lp);
	}

	/**
	 * Builds a 200 ms animation that makes a view laid out at d start out looking like s. When
	 * widths differ, px is the fixed point of the scale, so scaling by sx maps d onto s. Example:
	 * s left 100, width 300, d left 0, width 600 gives sx 0.5 and px 100*600/300 = 200; then 0
	 * maps to 100 and 600 maps to 400, which are s's edges. When sizes are equal there is no
	 * scale, so a plain translation by the offset is used instead.
	 */
	private static Animation createTransition(final Rect s, final Rect d) {
		float sx = (float) s.width() / d.width();
		float sy = (float) s.height() / d.height();
		
		float px;
		float sl;
		if (s.width() != d.width()) {
			sl = 0;
			px = (s.left - d.left) * d.width() / (d.width() - s.width());
		} else {
			sl = s.left - d.left;
			px = d.centerX();
		}
		
		float py;
		float st;
		if (s.height() != d.height()) {
			st = 0;
			py = (s.top - d.top) * d.height() / (d.height() - s.height());
		} else {
			st = s.top - d.top;
			py = d.centerY();
		}
		
		// Offsets are divided by the scale because the translation is applied together with the
		// scale in the set.
		Animation ta = new TranslateAnimation(sl / sx, 0, st / sy, 0);

		Animation sa = new ScaleAnimation(sx, 1.0f, sy, 1.0f, px, py);
		
		// Passing true makes both animations share the set's decelerating interpolator.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(ta);
		set.addAnimation(sa);
		set.setDuration(200);
		set.setInterpolator(new DecelerateInterpolator());
		
		return set;
	}

	/**
	 * レイアウトを更新する
	 *
	 * @param animated アニメーションの有無
	 */
	private void applyLayout(boolean animated)
	{
		// Full-screen mode fills the parent with zero margins and first closes menus, search and
		// popups so they do not sit over the video.
		if (fullScreen) {
			/* フルスクリーンに切り替える */
			if (panelController != null) {
				panelController.hideMenus();
				panelController.onSearchDismiss(true);
				panelController.dismissPopups();
			}
			
			ViewGroup.LayoutParams lp = getLayoutParams();
			
			lp.width = LayoutParams.MATCH_PARENT;
			lp.height = LayoutParams.MATCH_PARENT;

			if (lp instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) lp).leftMargin = 0;
				((ViewGroup.MarginLayoutParams) lp).topMargin = 0;
				((ViewGroup.MarginLayoutParams) lp).rightMargin = 0;
				((ViewGroup.MarginLayoutParams) lp).bottomMargin = 0;
			}

			setLayoutParams(lp);

			// Animates only when the change is visible; setDisplayArea passes false, so its layout
			// changes jump without animating.
			if (animated && getVisibility() == VISIBLE) {
				ViewParent parent = getParent();
				View baseView;
				if (parent instanceof View) {
					baseView = (View) parent;
				} else {
					baseView = this;
				}
	
				Rect fs = new Rect(0, 0, baseView.getWidth(), baseView.getHeight());
	
				// Controls stay hidden while the view grows from the preview rectangle to full
				// size; onAnimationEnd shows them again.
				if (!fs.equals(bounds)) {
					controls.setVisibility(INVISIBLE);
					Animation anim = createTransition(bounds, fs);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							animating = false;
							controls.setVisibility(VISIBLE);
						}
					});
					animating = true;
					startAnimation(anim);
				}
			}
		} else
		if (bounds != null) {
			/* プレビュー状態に切り替える */
			ViewGroup.LayoutParams lp = getLayoutParams();
			
			// Preview mode places the view through margins, so this positioning only works in
			// parents whose layout params support margins.
			lp.width = bounds.width();
			lp.height = bounds.height();

			if (lp instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) lp).leftMargin = bounds.left;
				((ViewGroup.MarginLayoutParams) lp).topMargin = bounds.top;
				((ViewGroup.MarginLayoutParams) lp).rightMargin = 0;
				((ViewGroup.MarginLayoutParams) lp).bottomMargin = 0;
			}

			setLayoutParams(lp);

			if (animated && getVisibility() == VISIBLE) {
				// Current size is still the full-screen size here, because the new params only
				// take effect on the next layout; the view shrinks from it to bounds.
				Rect fs = new Rect(0, 0, getWidth(), getHeight());
	
				if (!fs.equals(bounds)) {
					controls.setVisibility(INVISIBLE);
					Animation anim = createTransition(fs, bounds);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							animating = false;
							controls.setVisibility(VISIBLE);
						}
					});
					animating = true;
					startAnimation(anim);
				}
			}
		} else {
			/* 再生領域が未設定である */
			prepare();		
		}
	}

	/**
	 * Posted from onLayout so the surface is resized after the layout pass, using the new width
	 * and height.
	 */
	private final Runnable layoutUpdater = new Runnable() {
		@Override
		public final void run()
		{
			updateSurfaceSize();
		}
	};

	/**
	 * Fits the surface inside this view while keeping the video's aspect ratio, centred. Each box
	 * side is treated as at least 160 px. Example: view 800x450 with video 1280x720 gives s =
	 * min(0.625, 0.625), so the surface is 800x450. A 100x100 view with 320x240 video uses a
	 * 160x160 box, so s = 0.5 and the surface is 160x120.
	 */
	private void updateSurfaceSize()
	{
		if (surfaceView != null) {
			int w = getWidth();
			int h = getHeight();
			float s = 1.0f;
			
			if (videoWidth > 0 && videoHeight > 0) { 
				int bw = Math.max(w,  160);
				int bh = Math.max(h,  160);

				s = Math.min((float) bw / (float) videoWidth, (float) bh / (float) videoHeight);
			}
			
			// Before the video size is known, videoWidth and videoHeight are 0, so the surface
			// gets 0x0.
			w = Math.round(videoWidth * s);
			h = Math.round(videoHeight * s);

			LayoutParams lp = new LayoutParams(w, h);
			lp.addRule(CENTER_IN_PARENT);

			surfaceView.setLayoutParams(lp);
		}
	}

	/**
	 * フルスクリーン表示に切り替える
	 *
	 * @param fullscreen フルスクリーンにする場合は true を指定する
	 */
	private void setFullScreen(boolean fullscreen)
	{
		// Does nothing before load has created a surface; otherwise it relays out with animation
		// only on a real change, but refreshes the button icon every time.
		if (surfaceView != null) { 
			if (fullScreen != fullscreen) {
				fullScreen = fullscreen;
				applyLayout(true);
				videoCallback.onFullScreenChange(fullScreen);
			}

			if (fullScreen) {
				controls.fullscreenButton.setImageResource(
					AppUtils.getThemeAttributeResourceId(
						controls.getContext(),
						ResourceIds.AttrId.mcbookFullscreenExitIcon
					)
				);
			} else {
				controls.fullscreenButton.setImageResource(
					AppUtils.getThemeAttributeResourceId(
						controls.getContext(),
						ResourceIds.AttrId.mcbookFullscreenIcon
					)
				);
			}
		}
	}

	@Override
	public final void seekTo(int position)
	{
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(position);
		}
	}

	/**
	 * 再生領域を指定する
	 *
	 * parent に既に設定済みの親ビューオブジェクトを指定すると、再生領域のみ更新する
	 *
	 * @param parent 再生領域が収まる親ビューオブジェクト
	 * @param bounds 親ビューオブジェクト上での再生領域
	 */
	@Override
	public void setDisplayArea(View parent, Rect bounds)
	{
		// Moving to a different parent with a new rectangle first tears down the player and
		// detaches from the old parent.
		if (parentView != null && parentView != parent) {
			if (bounds != null) {
				prepare();
			}
		}

		// Attaches to the new parent only if it is a ViewGroup; a new attachment always starts in
		// preview mode.
		if (parentView == null && bounds != null) {
			if (parent instanceof ViewGroup) {
				parentView = (ViewGroup) parent;
				parentView.addView(this);
			}
			fullScreen = false;
		}

		// Passing null bounds for the current parent reaches applyLayout with no rectangle, which
		// releases playback.
		if (parentView == parent) {
			this.bounds = bounds;
			applyLayout(false);
			
			/* 自身を全てのビューの上に表示する */
			bringToFront();
		}
	}

	/**
	 * メディアを設定して再生準備を開始する<br>
	 * 失敗した場合は mediaEventListener に通知する
	 */
	@Override
	public final void open(String mediaPath, int autoRef, boolean isContinuous, int textNo)
	{
		// The path is resolved against basePath set through setBasePath.
		try {
			continuous = isContinuous;
			this.textNo = textNo; /* 本文ＩＤを保存する */
			setMedia(basePath + mediaPath);
			load();
		} catch (IllegalStateException e) {
			if (mediaEventListener != null) {
				mediaEventListener.onSeek(this,
					MediaPlayer.MEDIA_ERROR_UNKNOWN);
			}
		}
	}

	/**
	 * 表示中にフルスクリーン表示であるか否かを調べる
	 *
	 * @return 表示中かつフルスクリーンの場合は true、それ以外は false を返す
	 */
	@Override
	public final boolean isLooping()
	{
		// Returns the full-screen flag, but only while the view is shown; a hidden view always
		// reports false.
		if (isPrepared()) {
			return fullScreen;
		}

		return false;
	}

	/**
	 * 再生を一時停止する
	 */
	@Override
	public final void pause()
	{
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}

			// The controller switches to its paused state even when the player was already
			// stopped.
			controls.setPlaying(false);
		}
	}

	/**
	 * 再生を開始する
	 */
	@Override
	public final void start()
	{
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	/**
	 * 再生を停止する<br>
	 * 再生を停止した場合、Mediaオブジェクトは解放される
	 *
	 * @see #prepare()
	 */
	@Override
	public final void release()
	{
		// Full teardown through prepare(); a later load builds a new player and surface.
		prepare();
	}

	/**
	 * 再生準備が完了しているか否かを調べる
	 *
	 * @return 再生準備済みの場合は true、再生準備中及び再生準備前の場合は false を返す
	 */
	@Override
	public final boolean isPrepared()
	{
		/* 表示中の場合のみ、再生準備が完了しているとする */
		return getVisibility() == VISIBLE;
	}

	/**
	 * 再生中か否かを調べる
	 *
	 * @return 再生中の場合は true、それ以外は false を返す
	 */
	@Override
	public final boolean isPlaying()
	{
		if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}

		return false;
	}

	/**
	 * 再生停止中か否かを調べる
	 *
	 * @return 再生停止中の場合は true、再生中の場合は false を返す
	 */
	@Override
	public final boolean isStopped()
	{
		if (mediaPlayer != null) {
			return !mediaPlayer.isPlaying();
		}

		// With no player this reports false, so isPlaying and isStopped can both be false.
		return false;
	}

	/**
	 * 再生終了したか否かを調べる
	 *
	 * @return 常に false を返す
	 */
	@Override
	public final boolean isCompleted()
	{
		return false;
	}

	@Override
	public final boolean isBuffering()
	{
		return false;
	}

	/**
	 * AudioPlayerのステートをリセットする
	 */
	@Override
	public final void reset()
	{
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
	}

	/**
	 * 再生準備を終了する
	 * <ul>
	 * <li>isPrepared() を false にする</li>
	 * <li>ビューオブジェクトのパラメータを初期化する</li>
	 * </ul>
	 */
	@Override
	public final void prepare()
	{
		// Cleared first so a load still posted from surfaceCreated does not reopen the media after
		// teardown.
		pendingLoad = false;
		
		if (mediaPlayer != null) {
			// Stop, detach the surface and release, in that order, before dropping the reference
			// so no frame is drawn to a surface about to be removed.
			mediaPlayer.stop();
			mediaPlayer.setDisplay(null);
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// Removing the SurfaceView forces the next load to create a new one and wait for
		// surfaceCreated again.
		if (parentView != null) {
			parentView.removeView(this);
			parentView = null;
			removeView(surfaceView);
			surfaceView = null;
			surfaceHolder = null;
		}

		setVisibility(GONE);
	}

	/**
	 * 再生準備を開始する<br>
	 * サーフェスが未作成の場合は、作成後に再度呼び出される
	 */
	public final void load()
	{
		// Drops any running layout transition, which would otherwise keep a stale scale on the
		// view.
		clearAnimation();
		setVisibility(VISIBLE);

		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
		}
		
		if (surfaceView != null) {
			/* サーフェスビューを表示する */
			surfaceView.setVisibility(VISIBLE);
		}

		setBackgroundColor(Color.argb(255, 0, 0, 0));
		
		// A new surface must report surfaceCreated again, and the new media must report its size
		// again, so both flags restart at false.
		if (surfaceView == null) {
			/* サーフェスの状態を初期化する */
			surfaceReady = false;
			videoSizeKnown = false;
	
			/* サーフェスビューを加える */
			surfaceView = new SurfaceView(getContext());
			surfaceView.setId(1);
			
			// Starts as 1x1; updateSurfaceSize gives it its real size once the video size is
			// known.
			LayoutParams lp = new LayoutParams(1, 1);
			addView(surfaceView, lp);
	
			/* サーフェスホルダーを得る */
			surfaceHolder = surfaceView.getHolder();
	
			/* サーフェスコールバックを登録する */
			surfaceHolder.addCallback(this);
	
			/* サーフェスホルダーの動作モードを指定する */
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			/* コントローラを全てのビューの上に表示する */
			controls.bringToFront();
		}

		if (surfaceReady) {
			pendingLoad = false;
			
			/* サーフェスホルダーを設定する */
			if (surfaceHolder != null) {
				mediaPlayer.setDisplay(surfaceHolder);
			}

			/* ソースを設定する */
			sourceSet = true;
			// Returns the player to its idle state so setDataSource is valid even when a file was
			// opened before.
			mediaPlayer.reset();

			try {
				FileInputStream is = new FileInputStream(mediaPath);
				// The stream is closed right after setDataSource returns; the player only needs
				// the descriptor during that call.
				try {
					mediaPlayer.setDataSource(is.getFD());
				} finally {
					is.close();
				}
				if (progressView != null) {
					progressView.setVisibility(GONE);
				}
				// Synchronous prepare; after it returns the duration is available for the
				// controller's seek bar.
				mediaPlayer.prepare();
				
				controls.setDuration(mediaPlayer.getDuration());
			} catch (IllegalStateException e) {
				if (mediaEventListener != null) {
					mediaEventListener.onSeek(this, MediaPlayer.MEDIA_ERROR_UNKNOWN);
				}
			} catch (IOException e) {
				if (mediaEventListener != null) {
					mediaEventListener.onSeek(this, MediaPlayer.MEDIA_ERROR_UNKNOWN);
				}
			}
		} else {
			pendingLoad = true;
			
			if (progressView == null) {
				progressView = (LinearLayout) View.inflate(getContext(), ResourceIds.LayoutId.mor_progress, null);
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(CENTER_IN_PARENT);
				
				/*
				 * プログレスのマージンを指定する
				 */
				int cx = -Math.round(density * 36.0f);
				
				lp.setMargins(cx, cx, cx, cx);
				
				addView(progressView, lp);
			}

			progressView.setVisibility(VISIBLE);
		}
	}

	/**
	 * 再生を開始し、進捗の更新とコントローラの表示を行う
	 */
	public final void play()
	{
		if (mediaPlayer == null) {
			return;
		}

		if (surfaceHolder != null) {
			surfaceHolder.setFixedSize(videoWidth, videoHeight);
		}

		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}

		controls.setPlaying(true);
		postDelayed(progressUpdater, 250L);
		controls.setControllerVisible(true);
	}

	/*
	 * ジェスチャーイベント
	 */
	private GestureDetector gestureDetector = null;

	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener()
	{
		@Override
		public boolean onDown(final MotionEvent e)
		{
			return false;
		}

		@Override	
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
		{
			// Swipes act only in preview mode, outside a transition and with a callback set;
			// direction codes 21 and 22 from GestureUtil map to onShow and onHide, and any other
			// value is not consumed.
			if (e1 != null && e2 != null && !fullScreen && !animating && videoCallback != null) {
				switch (GestureUtil.getSwipeDirection(getContext(), e1, e2, velocityX, velocityY)) {
				case 21:
					videoCallback.onShow();
					return true;

				case 22:
					videoCallback.onHide();
					return true;
				}
			}
			return false;
		}

		@Override
		public void onLongPress(final MotionEvent e)
		{
			return;
		}

		@Override
		public boolean onScroll(final MotionEvent ev1, final MotionEvent ev2, final float distanceX, final float distanceY)
		{
			// Pinch detection: the spacing must change by more than 60 dp from the start. Example
			// at density 2.0: threshold 120 px, start 300 px; above 420 px enters full screen,
			// below 180 px leaves it.
			if (pinching && ev2 != null && ev2.getPointerCount() >= 2) {
				float x = ev2.getX(1) - ev2.getX(0);
				float y = ev2.getY(1) - ev2.getY(0);
				float currentDistance = (float) Math.sqrt(x * x + y * y);
				float threshold = Math.round(density * 60.0f);
				
				if (currentDistance > pinchStartDistance + threshold) {
					setFullScreen(true);
					// Cleared so one pinch toggles at most once; onTouchEvent sets it again on the
					// next second-finger press.
					pinching = false;
				} else
				if (currentDistance < pinchStartDistance - threshold) {
					setFullScreen(false);
					pinching = false;
				}
			}
			
			return false;
		}

		@Override
		public void onShowPress(final MotionEvent e)
		{
			return;
		}

		@Override
		public boolean onSingleTapUp(final MotionEvent e)
		{
			return false;
		}
	};

	/*
	 * ダブルタップ
	 */
	private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e)
        {
            if (!controls.visible) {
                controls.setControllerVisible(true);
            } else {
                controls.setControllerVisible(false);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            return false;
        }
    };

	Thread worker = null;

	/**
	 * Clamps the position to the seek bar's maximum, updates the combined and separate time labels
	 * and the bar, and posts itself again only while playing. The loop ends on pause or
	 * completion, and play() starts it again.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			/*
			 *  再生中でない場合、処理を行わない
			 */
			if (null == mediaPlayer) {
				return;
			}

			int position = mediaPlayer.getCurrentPosition();
			int max = controls.seekBar.getMax();

			if (position > max) {
				position = max;
			}

			controls.compositePositionText.setText(String.format(Constants.japaneseLocale, "%s/%s",
				VideoControllerView.formatTime(position), VideoControllerView.formatTime(max)));
			controls.currentPositionText.setText(VideoControllerView.formatTime(position));
			controls.totalPositionText.setText(VideoControllerView.formatTime(max));
			// This setProgress reaches onProgressChanged with fromUser false, so it never causes a
			// seek.
			controls.seekBar.setProgress(position);

			if (mediaPlayer.isPlaying()) {
				postDelayed(progressUpdater, 250L);
			}
		}
	};

	/* ========== MediaPlayer.OnBufferingUpdateListener implementation ========== */

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
	}

	/* ========== View.OnClickListener implementation ========== */

	@Override
	public void onClick(final View v)
	{
		int id = v.getId();

		/* 一時停止・再生 */
		if (id == ResourceIds.ViewId.mor_video_controller_play) {
			// Posted so the toggle runs after the click dispatch finishes. Before a source has
			// been set, the button loads the media instead of toggling.
			post(new Runnable() {
				@Override
				public final void run()
				{
					if (sourceSet && mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							pause();
							return;
						}
						play();
						return;
					}
					load();
				}
			});
			return;
		}

		/* フルスクリーン切り替え */
		if (id == ResourceIds.ViewId.mor_video_controller_fullscreen) {
			post(new Runnable() {
				@Override
				public final void run()
				{
					setFullScreen(!fullScreen);
				}
			});
		}
	}

	/* ========== MediaPlayer.OnCompletionListener implementation ========== */

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// In continuous mode play() starts the finished media again; otherwise playback stops, the
		// controller is shown and full screen is left.
		if (continuous) {
			play();
			return;
		}

		pause();
		controls.setControllerVisible(true);
		setFullScreen(false);
	}

	/* ========== MediaPlayer.OnErrorListener implementation ========== */

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		boolean handled;

		// Returning true tells MediaPlayer the error was handled, so it does not also call
		// onCompletion.
		if (mediaEventListener != null) {
			mediaEventListener.onSeek(this, what);
			handled = true;
		} else {
			handled = false;
		}

		return handled;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		if (changed) {
			post(layoutUpdater);
		}
	}

	/* ========== MediaPlayer.OnPreparedListener implementation ========== */

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Ignores callbacks from a player that load has not yet given a source.
		if (!sourceSet) {
			return;
		}

		playerPrepared = true;

		if (playerPrepared && videoSizeKnown) {
			play();
		}
	}

	/* ========== SeekBar.OnSeekBarChangeListener implementation ========== */

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (mediaPlayer == null) {
			return;
		}

		// Only user drags seek; updates made by progressUpdater are ignored here.
		if (fromUser) {
			mediaPlayer.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = false;

		// When touchable, every event is consumed and fed to the gesture detector; otherwise it
		// returns false so touches reach the views underneath.
		if (touchable) {
			gestureDetector.onTouchEvent(event);

			int action = event.getAction();

			if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
				// A second finger going down starts a pinch; its spacing is recorded only when two
				// pointers are really present.
				if (action == MotionEvent.ACTION_POINTER_2_DOWN) {
					/* ピンチ開始時の指の間隔を記録する */
					if (event.getPointerCount() >= 2) {
						float x = event.getX(1) - event.getX(0);
						float y = event.getY(1) - event.getY(0);
						pinchStartDistance = (float) Math.sqrt(x * x + y * y);
					}
					pinching = true;
				}
			} else {
				// Lifting the last finger or a cancel ends any pinch in progress.
				pinching = false;
			}

			handled = true;
		}

		return handled;
	}

	/* ========== MediaPlayer.OnVideoSizeChangedListener implementation ========== */

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		if (!sourceSet) {
			return;
		}

		videoSizeKnown = true;
		videoWidth = width;
		videoHeight = height;

		// Resizes the surface to the new aspect ratio before playback may start below.
		updateSurfaceSize();

		if (playerPrepared && videoSizeKnown) {
			play();
		}
	}

	@Override
	public int getCurrentPosition()
	{
		if (mediaPlayer != null) {
			return mediaPlayer.getCurrentPosition();
		}

		// Returns -1 when no player exists, here and in getDuration.
		return -1;
	}

	@Override
	public int getDuration()
	{
		if (mediaPlayer != null) {
			return mediaPlayer.getDuration();
		}

		return -1;
	}

	@Override
	public float getMaxPlaybackRate()
	{
		// The rate is fixed at 1.0; setPlaybackRate does nothing.
		return 1.0f;
	}

	@Override
	public float getMinPlaybackRate()
	{
		return 1.0f;
	}

	@Override
	public String getPath()
	{
		return mediaPath;
	}

	@Override
	public float getPlaybackRate()
	{
		return 1.0f;
	}

	@Override
	public int getTextNo()
	{
		return textNo;
	}

	@Override
	public int getType()
	{
		return 2;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public void setContinuous(boolean continuous)
	{
	}

	public void setMedia(String mediaPath)
	{
		this.mediaPath = mediaPath;
	}

	public void setMediaEventListener(AudioPlayerListener listener)
	{
		mediaEventListener = listener;
	}

	public void setPanelController(PanelController controller)
	{
		panelController = controller;
	}

	@Override
	public void setPlaybackRate(float rate)
	{
	}

	public void setTouchable(boolean touchable)
	{
		this.touchable = touchable;
	}

	public void setVideoMediaViewCallback(VideoPlayerView.VideoListener callback)
	{
		videoCallback = callback;
	}

	/* ========== SurfaceHolder.Callback implementation ========== */

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Marks the surface usable, then resumes a load that was waiting for it. The load is
		// posted, so it runs after this callback returns, and it is skipped if prepare cleared
		// pendingLoad in the meantime.
		surfaceReady = true;

		/* 保留中の再生準備を再開する */
		post(new Runnable() {
			@Override
			public final void run()
			{
				if (pendingLoad) {
					load();
				}
			}
		});
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
