/*
 * Adapts a SoundPlayer to the AudioPlayer interface while extending MediaController. The
 * constructor picks an OpenSL ES player or a fallback by API level. open() rewires the player's
 * completion and error listeners, applies the stored rate and base path, then prepares, optionally
 * seeks and starts, reporting onPlay or, on failure, onSeek with code 1. Player callbacks go back
 * through the single AudioPlayerListener: completion sets completed, calls release() (which stops
 * and sends onStop) and then sends onFinish. The prepared, paused and completed flags hold state
 * this class reads without asking the player.
 */
package jp.co.dalvozo.mcbook.video;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;

import jp.co.dalvozo.mcbook.ui.AudioPlayer;
import jp.co.dalvozo.opensles.FallbackSoundPlayer;
import jp.co.dalvozo.opensles.OpenSLESPlayer;
import jp.co.dalvozo.opensles.SoundPlayer;

public class OpenSLESMediaController extends MediaController implements AudioPlayer
{
	/**
	 * Receives onPlay, onPause, onStop, onFinish and onSeek; may stay null, and every send checks
	 * for that.
	 */
	private AudioPlayerListener mediaEventListener = null;
	/**
	 * Becomes null after prepare(); the methods that test it for null then do nothing.
	 */
	private SoundPlayer player;
	private String basePath = "";
	private String path = "";
	private boolean continuous = false;
	/**
	 * Set by setContinuous, while isLooping reports continuous, which comes from open().
	 */
	private boolean continuousFlag = false;
	private float playbackRate = 1.0f;
	/**
	 * Gates getCurrentPosition and getDuration, which return -1 while it is false; open() sets it
	 * and reset() clears it.
	 */
	private boolean prepared = false;
	/**
	 * Set by pause() and cleared by open(), start() and release(); isPrepared and isStopped read
	 * it.
	 */
	private boolean paused = false;
	private boolean completed = false;
	/**
	 * Stays -1 until the first open().
	 */
	private int textNo = -1;
	
	/**
	 * completed is set before release(), so a listener called from release() already sees
	 * isCompleted() as true. onFinish follows the onStop that release() sends.
	 */
	private final SoundPlayer.OnCompletionListener completionListener = new SoundPlayer.OnCompletionListener()
	{
		@Override
		public final void onCompletion(final SoundPlayer soundPlayer)
		{
			completed = true;
			release();
			
			if (mediaEventListener != null)
			{
				mediaEventListener.onFinish(OpenSLESMediaController.this);
			}
		}
	};
	
	/**
	 * Passes the player's what code to the listener's onSeek and returns true only when a listener
	 * was there to take it.
	 */
	private final SoundPlayer.OnErrorListener errorListener = new SoundPlayer.OnErrorListener()
	{
		@Override
		public final boolean onError(final SoundPlayer soundPlayer, final int what, final int extra)
		{
			boolean handled = false;
			
			if (mediaEventListener != null)
			{
				mediaEventListener.onSeek(OpenSLESMediaController.this, what);
				handled = true;
			}
			
			return handled;
		}
	};
	
	public OpenSLESMediaController(final Context context)
	{
		super(context);
	
		// OpenSL ES needs API level 9; older devices use the fallback player
		player = (Build.VERSION.SDK_INT >= 9) ? new OpenSLESPlayer() : new FallbackSoundPlayer();
	}
	
	public void setBasePath(final String value)
	{
		basePath = value;
	}
	
	public void setContinuous(final boolean flag)
	{
		continuousFlag = flag;
	}
	
	@Override
	public final void seekTo(final int msec)
	{
		if (player != null)
		{
			player.seekTo(msec);
		}
	}
	
	@Override
	public void setDisplayArea(final View view, final Rect rect)
	{
	}
	
	@Override
	public final void open(final String path, final int begin, final boolean continuous, final int textNo)
	{
		completed = false;
		
		// isPlaying() swallows IllegalStateException, so a player in a bad state reads as not
		// playing and is not stopped.
		if ((player != null) && isPlaying())
		{
			player.stop();
		}
		
		this.textNo = textNo;
		this.path = path;
		this.continuous = continuous;
		
		player.reset();
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		// The rate is applied again on every open, so a rate set earlier through setPlaybackRate
		// carries over to the new file.
		player.setPlaybackRate(playbackRate);
		
		try
		{
			// path is appended to basePath with no separator added, e.g. "/book/" and "a.mp3" give
			// "/book/a.mp3".
			player.setDataSource(basePath + this.path);
			
			// Set before prepare() runs, so it stays true even if prepare() throws, and position
			// and duration queries then go to the player.
			prepared = true;
			player.prepare();
			
			// A begin of 0 or less starts from the beginning without a seek.
			if (begin > 0)
			{
				player.seekTo(begin);
			}
			
			player.start();
			
			if (mediaEventListener != null)
			{
				mediaEventListener.onPlay(this);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			if (mediaEventListener != null)
			{
				mediaEventListener.onSeek(this, 1);
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			
			if (mediaEventListener != null)
			{
				mediaEventListener.onSeek(this, 1);
			}
		}
		
		// Cleared whether or not opening succeeded.
		paused = false;
	}
	
	@Override
	public final boolean isBuffering()
	{
		return false;
	}
	
	@Override
	public final void pause()
	{
		if ((player != null) && isPlaying())
		{
			player.pause();
			
			paused = true;
			
			if (mediaEventListener != null)
			{
				mediaEventListener.onPause(this);
			}
		}
	}
	
	@Override
	public final void start()
	{
		// completed is cleared before starting so isCompleted() is false while playing again;
		// paused is cleared even if start throws.
		completed = false;
		
		if (player != null)
		{
			try
			{
				player.start();
				
				if (mediaEventListener != null)
				{
					mediaEventListener.onPlay(this);
				}
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
		
		paused = false;
	}
	
	@Override
	public final void release()
	{
		// Only stops the player; the player object is kept for the next open().
		if ((player != null) && isPlaying())
		{
			player.stop();
		}
		
		paused = false;
		
		if (mediaEventListener != null)
		{
			mediaEventListener.onStop(this);
		}
	}
	
	@Override
	public final boolean isPrepared()
	{
		// True while playing or after pause(); after completion release() clears paused, so a
		// finished player reads as not prepared.
		return (player != null) && (isPlaying() || paused);
	}
	
	@Override
	public final boolean isPlaying()
	{
		boolean isPlaying = false;
		
		if (player != null)
		{
			try
			{
				isPlaying = player.isPlaying();
			}
			catch (IllegalStateException e)
			{
			}
		}
		
		return isPlaying;
	}
	
	@Override
	public final boolean isStopped()
	{
		// Reports the paused flag, not whether stop() was called.
		return paused;
	}
	
	@Override
	public int getCurrentPosition()
	{
		// -1 when nothing has been opened since construction or reset().
		int position = -1;
		
		if (prepared && (player != null))
		{
			position = player.getCurrentPosition();
		}
		
		return position;
	}
	
	@Override
	public int getDuration()
	{
		int duration = -1;
		
		if (prepared && (player != null))
		{
			duration = player.getDuration();
		}
		
		return duration;
	}
	
	@Override
	public float getMaxPlaybackRate()
	{
		// 1.0 is returned when no player is left to ask.
		float maxRate = 1.0f;
		
		if (player != null)
		{
			maxRate = player.getMaxPlaybackRate();
		}
		
		return maxRate;
	}
	
	@Override
	public float getMinPlaybackRate()
	{
		float minRate = 1.0f;
		
		if (player != null)
		{
			minRate = player.getMinPlaybackRate();
		}
		
		return minRate;
	}
	
	@Override
	public String getPath()
	{
		return path;
	}
	
	@Override
	public float getPlaybackRate()
	{
		return playbackRate;
	}
	
	@Override
	public int getTextNo()
	{
		return textNo;
	}
	
	@Override
	public int getType()
	{
		return 1;
	}
	
	@Override
	public final boolean isLooping()
	{
		return continuous;
	}
	
	@Override
	public final boolean isCompleted()
	{
		return completed;
	}
	
	@Override
	public final void reset()
	{
		if (player != null)
		{
			// prepared is cleared only when a player exists.
			player.reset();
			
			prepared = false;
		}
	}
	
	@Override
	public final void prepare()
	{
		if (player != null)
		{
			// Frees the wrapped player and drops the reference.
			player.release();
			player = null;
		}
	}
	
	public void setMediaEventListener(final AudioPlayerListener listener)
	{
		mediaEventListener = listener;
	}
	
	@Override
	public void setPlaybackRate(final float rate)
	{
		// The rate is kept even without a player, so the next open() applies it.
		playbackRate =  rate;
		
		if (player != null)
		{
			player.setPlaybackRate(playbackRate);
		}
	}
}
