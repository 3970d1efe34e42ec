/*
 * Plays a local video file on a SurfaceView with a MediaPlayer, implementing MediaPlayerControl so
 * a MediaController can drive it. currentState holds what the player has reached and targetState
 * holds what callers asked for. A start() or seekTo() issued before preparation is therefore
 * applied when the prepared callback or a matching surface size arrives. openVideo needs both a
 * file URI and a surface holder, so setVideoUri and surfaceCreated each try it; surfaceDestroyed
 * releases the player, and the next surface opens the file again. Measuring keeps the video's
 * aspect ratio, and touch, trackball and key events toggle or drive the attached controller.
 */
package jp.co.dalvozo.mcbook.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl
{
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; while null, openVideo returns without
	 * doing anything.
	 */
	SurfaceHolder holder;
	MediaPlayer mediaPlayer;
	/**
	 * The state the player has actually reached.
	 */
	int currentState = STATE_IDLE;
	/**
	 * The state callers asked for; the callbacks compare it with currentState to decide whether to
	 * start.
	 */
	int targetState = STATE_IDLE;
	
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private MediaPlayer.OnErrorListener onErrorListener;
	private MediaPlayer.OnPreparedListener onPreparedListener;
	
	/**
	 * 0 until the player reports a size; onMeasure and the auto-start checks use these.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Last size from surfaceChanged, compared with the video size before starting automatically.
	 */
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	
	private Uri videoUri;
	/**
	 * Cached player duration; -1 means it is not known yet.
	 */
	private int duration;
	private int bufferPercentage;
	/**
	 * A seek requested while not in playback state; 0 means none pending, so a request for 0 ms
	 * while preparing just starts at the beginning.
	 */
	private int seekWhenReady;
	
	private MediaController mediaController;
	
	/**
	 * isInPlaybackState treats ERROR, IDLE and PREPARING as not ready for player calls.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;
	private static final int STATE_SUSPEND = 6;
	private static final int STATE_RESUME = 7;
	private static final int STATE_SUSPEND_UNSUPPORTED = 8;
	
	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener()
	{
		@Override
		public final void onBufferingUpdate(final MediaPlayer mediaPlayer, final int percent)
		{
			bufferPercentage = percent;
		}
	};
	
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public final void onCompletion(final MediaPlayer mediaPlayer)
		{
			// Both states are set, so a later surfaceChanged does not restart playback because
			// targetState is no longer PLAYING.
			currentState = STATE_PLAYBACK_COMPLETED;
			targetState = STATE_PLAYBACK_COMPLETED;
			
			if (mediaController != null)
			{
				mediaController.hide();
			}
			
			if (onCompletionListener != null)
			{
				onCompletionListener.onCompletion(VideoView.this.mediaPlayer);
			}
		}
	};
	
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public final boolean onError(final MediaPlayer mediaPlayer, final int framework_err, final int impl_err)
		{
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			
			if (mediaController != null)
			{
				mediaController.hide();
			}
			
			// The wrapped listener's return value is not used; this callback returns true in every
			// case.
			if ((onErrorListener == null) || !onErrorListener.onError(VideoView.this.mediaPlayer, framework_err, impl_err))
			{
			}
			
			return true;
		}
	};
	
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public final void onPrepared(final MediaPlayer mediaPlayer)
		{
			// Only currentState changes, so a start() requested while preparing still takes effect
			// below.
			currentState = STATE_PREPARED;
			
			if (onPreparedListener != null)
			{
				onPreparedListener.onPrepared(VideoView.this.mediaPlayer);
			}
			
			if (mediaController != null)
			{
				mediaController.setEnabled(true);
			}
			
			videoWidth = mediaPlayer.getVideoWidth();
			videoHeight = mediaPlayer.getVideoHeight();
			
			// seekTo now runs on the player and clears seekWhenReady.
			final int seekToPosition = seekWhenReady;
			
			if (seekToPosition != 0)
			{
				seekTo(seekToPosition);
			}
			
			// With a known size, the holder is fixed to it and playback starts here only if the
			// surface already matches; otherwise surfaceChanged starts it once the resized surface
			// arrives. Media with 0 width or height starts at once.
			if ((videoWidth != 0) && (videoHeight != 0))
			{
				getHolder().setFixedSize(videoWidth, videoHeight);
				
				// start only once the surface already has the video's size
				if ((surfaceWidth == videoWidth) && (surfaceHeight == videoHeight))
				{
					if (targetState == STATE_PLAYING)
					{
						start();
						
						if (mediaController != null)
						{
							mediaController.show();
						}
					}
					else if (!isPlaying() && ((seekToPosition != 0) || (getCurrentPosition() > 0)))
					{
						if (mediaController != null)
						{
							mediaController.show(0);
						}
					}
				}
			}
			else if (targetState == STATE_PLAYING)
			{
				start();
			}
		}
	};
	
	private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener()
	{
		@Override
		public final void onVideoSizeChanged(final MediaPlayer mediaPlayer, final int videoWidth, final int videoHeight)
		{
			VideoView.this.videoWidth = mediaPlayer.getVideoWidth();
			VideoView.this.videoHeight = mediaPlayer.getVideoHeight();
			
			if ((VideoView.this.videoWidth != 0) && (VideoView.this.videoHeight != 0))
			{
				getHolder().setFixedSize(VideoView.this.videoWidth, VideoView.this.videoHeight);
			}
		}
	};
	
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		@Override
		public final void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height)
		{
			surfaceWidth = width;
			surfaceHeight = height;
			
			// Auto-start needs a requested play and a surface already resized to the video, e.g. a
			// 640x360 video on a 640x360 surface.
			final boolean isValidState = (targetState == STATE_PLAYING);
			final boolean hasValidSize = ((videoWidth == width) && (videoHeight == height));
			
			if ((mediaPlayer != null) && isValidState && hasValidSize)
			{
				// A seek requested before preparation is applied just before starting.
				if (seekWhenReady != 0)
				{
					seekTo(seekWhenReady);
				}
				
				start();
				
				if (mediaController != null)
				{
					mediaController.show();
				}
			}
		}
		
		@Override
		public final void surfaceCreated(final SurfaceHolder surfaceHolder)
		{
			holder = surfaceHolder;
			
			// a suspended player waiting to resume only gets the new surface; otherwise the video is reopened
			if ((mediaPlayer != null) && (currentState == STATE_SUSPEND) && (targetState == STATE_RESUME))
			{
				mediaPlayer.setDisplay(holder);
				
				if ((holder == null) && (currentState == STATE_SUSPEND))
				{
					targetState = STATE_RESUME;
				}
				else if (((mediaPlayer == null) || (currentState != STATE_SUSPEND)) && (currentState == STATE_SUSPEND_UNSUPPORTED))
				{
					openVideo();
				}
			}
			else
			{
				openVideo();
			}
		}
		
		@Override
		public final void surfaceDestroyed(final SurfaceHolder surfaceholder)
		{
			// The player is stopped and released; the next surfaceCreated reopens the file.
			if (isInPlaybackState())
			{
				mediaPlayer.stop();
			}
			
			if (mediaPlayer != null)
			{
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
				currentState = STATE_IDLE;
			}
			
			holder = null;
		}
	};
	
	public VideoView(final Context context)
	{
		// No attributes and a default style of 0.
		this(context, null, 0);
	}
	
	public VideoView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		
		videoWidth = 0;
		videoHeight = 0;
		
		getHolder().addCallback(surfaceCallback);
		// Older Android versions need push-buffer surfaces for MediaPlayer output; later versions
		// set this automatically.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		// Focus lets onKeyDown receive media keys.
		requestFocus();
		
		currentState = STATE_IDLE;
		targetState = STATE_IDLE;
	}
	
	private void attachMediaController()
	{
		if ((mediaPlayer != null) && (mediaController != null))
		{
			mediaController.setMediaPlayer(this);
			
			// Anchors the controller to the parent when there is one, so it is positioned against
			// the container.
			final View anchorView = this.getParent() instanceof View ? (View)this.getParent() : this;
			
			mediaController.setAnchorView(anchorView);
			// Stays disabled until playback state is reached; preparedListener enables it later.
			mediaController.setEnabled(isInPlaybackState());
		}
	}
	
	private void toggleMediaControllerVisibility()
	{
		if (mediaController == null)
		{
			return;
		}
		
		if (mediaController.isShowing())
		{
			mediaController.hide();
		}
		else
		{
			mediaController.show();
		}
	}
	
	@Override
	public boolean canPause()
	{
		return true;
	}
	
	@Override
	public boolean canSeekBackward()
	{
		return true;
	}
	
	@Override
	public boolean canSeekForward()
	{
		return true;
	}
	
	@Override
	public int getAudioSessionId()
	{
		return 0;
	}
	
	@Override
	public int getBufferPercentage()
	{
		if (mediaPlayer != null)
		{
			// Reset to 0 by openVideo and updated by bufferingUpdateListener.
			return bufferPercentage;
		}
		
		return 0;
	}
	
	@Override
	public int getCurrentPosition()
	{
		if (isInPlaybackState())
		{
			return mediaPlayer.getCurrentPosition();
		}
		
		return 0;
	}
	
	@Override
	public int getDuration()
	{
		// Read from the player once and cached until openVideo resets it to -1; outside playback
		// state it is reset to -1 as well.
		if (isInPlaybackState())
		{
			if (duration > 0)
			{
				return duration;
			}
			
			duration = mediaPlayer.getDuration();
			return duration;
		}
		
		duration = -1;
		return duration;
	}
	
	private boolean isInPlaybackState()
	{
		// PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count as ready for player calls.
		return (mediaPlayer != null) && (currentState != STATE_ERROR) && (currentState != STATE_IDLE) && (currentState != STATE_PREPARING);
	}
	
	@Override
	public boolean isPlaying()
	{
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event)
	{
		// System keys such as back, volume, menu and call keys are not handled here.
		boolean processFlag = (keyCode != KeyEvent.KEYCODE_BACK) 
						   && (keyCode != KeyEvent.KEYCODE_VOLUME_UP)
						   && (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) 
						   && (keyCode != KeyEvent.KEYCODE_MENU) 
						   && (keyCode != KeyEvent.KEYCODE_CALL) 
						   && (keyCode != KeyEvent.KEYCODE_ENDCALL);
		
		if (isInPlaybackState() && processFlag && (mediaController != null))
		{
			// The headset hook and play/pause keys toggle playback and are consumed.
			if ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
			{
				if (mediaPlayer.isPlaying())
				{
					pause();
					mediaController.show();
				}
				else
				{
					start();
					mediaController.hide();
				}
				
				return true;
			}
			else if ((keyCode != KeyEvent.KEYCODE_MEDIA_STOP) || !mediaPlayer.isPlaying())
			{
				toggleMediaControllerVisibility();
			}
			else
			{
				pause();
				mediaController.show();
			}
		}
		
		// Keys other than play/pause still fall through to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// getDefaultSize uses the video size only for an UNSPECIFIED spec and otherwise takes the
		// spec's size.
		int measureWidth = getDefaultSize(videoWidth, widthMeasureSpec);
		int measureHeight = getDefaultSize(videoHeight, heightMeasureSpec);
		
		// keep the video's aspect ratio within the measured bounds
		if ((videoWidth > 0) && (videoHeight > 0))
		{
			// For a 1280x720 video in 1000x1000 bounds, 1280*1000 > 720*1000, so the height
			// becomes 720*1000/1280 = 562.
			if ((videoWidth * measureHeight) > (videoHeight * measureWidth))
			{
				measureHeight = videoHeight * measureWidth / videoWidth;
			}
			else if ((videoWidth * measureHeight) < (videoHeight * measureWidth))
			{
				measureWidth = videoWidth * measureHeight / videoHeight;
			}
		}
		
		setMeasuredDimension(measureWidth, measureHeight);
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Hiding and showing again lays the controller out for the new size.
		if ((mediaController != null) && mediaController.isShowing())
		{
			mediaController.hide();
			mediaController.show();
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		if (isInPlaybackState())
		{
			toggleMediaControllerVisibility();
		}
		
		// Returns false so the touch is not consumed.
		return false;
	}
	
	@Override
	public boolean onTrackballEvent(final MotionEvent event)
	{
		if (isInPlaybackState())
		{
			toggleMediaControllerVisibility();
		}
		
		return false;
	}
	
	final void openVideo()
	{
		if ((videoUri == null) || (holder == null))
		{
			return;
		}
		
		// Any previous player is released before a new one is created.
		if (mediaPlayer != null)
		{
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = STATE_IDLE;
		}
		
		try
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
			
			bufferPercentage = 0;
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
			// Set to -1 so getDuration reads the new file's duration.
			duration = -1;
			
			// Only the URI's path is used, opened as a local file. The player keeps its own copy
			// of the descriptor, so the stream is closed once setDataSource returns.
			final FileInputStream inputStream = new FileInputStream(videoUri.getPath());
			
			try
			{
				mediaPlayer.setDataSource(inputStream.getFD());
			}
			finally
			{
				inputStream.close();
			}
			mediaPlayer.setDisplay(holder);
			
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			// Preparation finishes in preparedListener, which applies any pending seek and start.
			mediaPlayer.prepareAsync();
			
			currentState = STATE_PREPARING;
			
			attachMediaController();
		}
		catch (IllegalArgumentException ex)
		{
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		catch (IOException ex)
		{
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}
	
	@Override
	public void pause()
	{
		if (isInPlaybackState() && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
			currentState = STATE_PAUSED;
		}
		
		// Set even when not playing, so a pause before preparation cancels a pending auto-start.
		targetState = STATE_PAUSED;
	}
	
	@Override
	public void seekTo(final int msec)
	{
		if (isInPlaybackState())
		{
			mediaPlayer.seekTo(msec);
			seekWhenReady = 0;
		}
		else
		{
			// Stored until the player reaches playback state; preparedListener and surfaceChanged
			// apply it.
			seekWhenReady = msec;
		}
	}
	
	public void setMediaController(final MediaController controller)
	{
		if (mediaController != null)
		{
			// The old controller is hidden before it is replaced.
			mediaController.hide();
		}
		
		mediaController = controller;
		
		attachMediaController();
	}
	
	public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener)
	{
		onCompletionListener = listener;
	}
	
	public void setOnErrorListener(final MediaPlayer.OnErrorListener listener)
	{
		onErrorListener = listener;
	}
	
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener)
	{
		onPreparedListener = listener;
	}
	
	public void setVideoFile(final File file)
	{
		setVideoUri(Uri.fromFile(file));
	}
	
	public void setVideoPath(final String path)
	{
		setVideoFile(new File(path));
	}
	
	public void setVideoUri(final Uri uri)
	{
		// Stored before the scheme check; only file URIs are accepted, because openVideo reads the
		// path as a local file.
		videoUri = uri;
		
		if (!uri.getScheme().equals("file"))
		{
			throw new IllegalArgumentException("uri is not file.");
		}
		
		// Clears any seek left pending from the previous file.
		seekWhenReady = 0;
		
		// Returns early if there is no surface yet; surfaceCreated then opens the file.
		openVideo();
		requestLayout();
		invalidate();
	}
	
	@Override
	public void start()
	{
		if (isInPlaybackState())
		{
			mediaPlayer.start();
			currentState = STATE_PLAYING;
		}
		
		// Recorded even before preparation, so preparedListener or surfaceChanged starts playback
		// later.
		targetState = STATE_PLAYING;
	}
}
