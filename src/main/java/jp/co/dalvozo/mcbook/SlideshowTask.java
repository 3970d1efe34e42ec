/*
 * Plays a sequence of SplashFrame images in an ImageFlipLayout placed in a container. onPreExecute
 * adds the layout on the UI thread. doInBackground decodes each frame's image, publishes it as a
 * Slide, then sleeps for the frame's animation length plus its duration. onProgressUpdate loads
 * each Slide into the next page view and flips to it. onPostExecute removes the layout, depending
 * on the optional completion check.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import jp.co.dalvozo.mecl.BitmapUtils;

final class SlideshowTask extends AsyncTask<SplashFrame, SlideshowTask.Slide, Void> {
	static final class Slide {
		Bitmap bitmap;
		int background;
		Animation animation;
		
		public Slide(final Bitmap bitmap, final int background, final Animation animation) {
			this.bitmap = bitmap;
			this.background = background;
			this.animation = animation;
		}
	}
	
	public interface CompletionCheck {
		boolean isDone();
	}
	
	/**
	 * An alpha animation from 1 to 1 keeps the outgoing view fully visible while the incoming view
	 * runs its own animation on top.
	 */
	private static final Animation HOLD_ANIMATION = new AlphaAnimation(1.0f, 1.0f);

	private Context context;
	private ViewGroup container;
	/**
	 * Optional, and null by default. It is read only in onPostExecute.
	 */
	CompletionCheck completion;
	private ImageFlipLayout slideshow;
	
	public SlideshowTask(final Context context, final ViewGroup container) {
		this.completion = null;
		
		this.context = context;
		this.container = container;
	}
	
	/**
	 * Blocks the background thread on this task's monitor for up to the given milliseconds. An
	 * interrupt is printed and ends the wait early.
	 */
	private synchronized void pause(long waitMilliseconds) {
		try {
			wait(waitMilliseconds);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public final void dismiss() {
		if (container != null) {
			container.removeView(slideshow);
			slideshow.recycleBitmaps();
			slideshow = null;
		}
	}
	
	@Override
	protected final Void doInBackground(final SplashFrame... params) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Both target dimensions use the longer screen side, so a 1080x1920 display decodes toward
		// 1920x1920.
		final int size = Math.max(metrics.widthPixels, metrics.heightPixels);
		
		for (int i = 0; i < params.length; i++) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// The first decode reads only the image bounds, which gives outWidth and outHeight for
			// the sample size on the second pass.
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			
			BitmapUtils.decodeResource(context.getResources(), params[i].imageResId, options);
			
			options.inJustDecodeBounds = false;
			options.inSampleSize = BitmapUtils.getBitmapSampleSize(options.outWidth, options.outHeight, size, size);
			
			Bitmap bitmap = BitmapUtils.decodeResource(context.getResources(), params[i].imageResId, options);
			// A failed decode is replaced by the mor_ng drawable, so each frame still publishes a
			// bitmap.
			if (bitmap == null) {
				bitmap = BitmapUtils.decodeResource(context.getResources(), ResourceIds.DrawableId.mor_ng);
			}
			
			final int background = params[i].color;
			final Animation animation = AnimationUtils.loadAnimation(context, params[i].animResId);
			
			publishProgress(new Slide(bitmap, background, animation));
			
			// The frame stays up for the animation time plus its own duration. For example, a 400
			// ms animation plus the default 300 ms waits 700 ms.
			pause(animation.getDuration() + params[i].duration);
		}
		
		return null;
	}
	
	@Override
	protected final void onPostExecute(final Void result) {
		super.onPostExecute(result);
		
		boolean done;

		// The view is dismissed when no check is set or when isDone returns false.
		if (completion != null) {
			done = !completion.isDone();
		} else {
			done = true;
		}

		if (done) {
			dismiss();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		
		// Every page view is set to FIT_CENTER, so images of any aspect ratio fit inside the
		// container.
		if (container != null) {
			slideshow = new ImageFlipLayout(context);
			final ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
			for (int i = 0; i < slideshow.pageViews.length; i++) {
				slideshow.pageViews[i].setScaleType(scaleType);
			}
			container.addView(slideshow);
		}
	}
	
	@Override
	protected final void onProgressUpdate(final Slide... values) {
		super.onProgressUpdate(values);
		
		if (slideshow != null) {
			final Bitmap bitmap = values[0].bitmap;
			final int id = slideshow.nextViewId();
			// Recycles the old bitmap in the target slot before replacing it. The published bitmap
			// is then copied and recycled, so the slot owns the only live copy.
			if (slideshow.pageBitmaps[id] != null) {
				slideshow.pageBitmaps[id].recycle();
				slideshow.pageBitmaps[id] = null;
			}
			slideshow.pageBitmaps[id] = bitmap.copy(Bitmap.Config.RGB_565, false);
			slideshow.pageViews[id].setImageBitmap(slideshow.pageBitmaps[id]);
			bitmap.recycle();
			
			slideshow.pageViews[slideshow.nextViewId()].setBackgroundColor(values[0].background);
			
			slideshow.animator.setInAnimation(values[0].animation);
			slideshow.animator.setOutAnimation(HOLD_ANIMATION);
			
			// When showing the last child, move the first child to the end so the flipper never wraps around
			final int lastIndex = slideshow.animator.getChildCount() - 1;
			if (slideshow.animator.getDisplayedChild() >= lastIndex) {
				final View firstChild = slideshow.animator.getChildAt(0);
				slideshow.animator.removeViewAt(0);
				slideshow.animator.addView(firstChild);
			}
			slideshow.animator.showNext();
		}
	}
}
