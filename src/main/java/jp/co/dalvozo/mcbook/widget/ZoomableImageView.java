/*
 * Shows one bitmap inside ZoomScrollView's pan and zoom handling, with the width stretched by
 * imageRatio and the height left unscaled. setBitmap and setImageScale both go through
 * recalculateScale, which sets the content size and centers the view on it. onDraw maps the whole
 * bitmap onto a rect sized by the current scale and shifted by the scroll position. Touches go to
 * a GestureDetector first; confirmed single taps and transform changes are reported to the
 * optional callback.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * ズーム可能な画像ビュー
 */
public class ZoomableImageView extends ZoomScrollView {
	/**
	 * onViewChanged runs on every transform change. The value returned by onSingleTap decides
	 * whether the touch counts as consumed.
	 */
	public abstract static interface ZoomableImageCallback {
		void onViewChanged();
		boolean onSingleTap();
	}
	
	private final GestureDetector gestureDetector;
	private final Paint paint = new Paint();
	private final Rect bitmapRect = new Rect();
	private final RectF destRect = new RectF();
	private ZoomableImageCallback callback = null;
	private Bitmap bitmap = null;
	private float minScale = 1.0f;
	private float imageRatio = 1.0f;

	/**
	 * Every callback returns false, so these gestures fall through to ZoomScrollView's own touch
	 * handling.
	 */
	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public final boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public final void onShowPress(MotionEvent e) { }

		@Override
		public final boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public final void onLongPress(MotionEvent e) { }

		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}
	};

	private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public final boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		// Fires only after the double-tap timeout passes with no second tap. Without a callback,
		// the tap is left unconsumed.
		@Override
		public final boolean onSingleTapConfirmed(MotionEvent e) {
			if (callback != null) {
				return callback.onSingleTap();
			}
			
			return false;
		}

		@Override
		public final boolean onDoubleTapEvent(MotionEvent e) {
			if (callback != null) {
			}

			return false;
		}
	};

	public ZoomableImageView(Context context) {
		super(context);

		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setOnDoubleTapListener(doubleTapListener);
		
		// Until setImageScale is called, minScale is 1, so the zoom range is 1 to 3 in 4 stages.
		setMaxScaleRate(minScale * 3);
		setMinScaleRate(minScale);
		setScaleStageCount(4);
	}

	/**
	 * Does nothing without a bitmap, so setImageScale called before setBitmap takes effect once
	 * setBitmap runs. For a 1000×1500 bitmap with imageRatio 0.8, the content is 800×1500 and the
	 * view centers on (400, 750).
	 */
	private void recalculateScale() {
		if (bitmap != null) {
			final int imageWidth = bitmap.getWidth();
			final int imageHeight = bitmap.getHeight();

			int contentWidth = Math.round(imageWidth * imageRatio);
			int contentHeight = imageHeight;

			setContentSize(contentWidth, contentHeight);
			centerOn(contentWidth / 2, contentHeight / 2);
		}
	}
	
	/**
	 * originalWidth becomes the minimum scale, with the maximum at three times that. The width
	 * ratio is scaledWidth / originalWidth. For example, (1.5, 2.0) gives a ratio of 0.75 and a
	 * scale range of 2 to 6.
	 */
	public void setImageScale(float scaledWidth, float originalWidth) {
		minScale = originalWidth;
		imageRatio = scaledWidth / originalWidth;
		setMaxScaleRate(minScale * 3);
		setMinScaleRate(minScale);
		recalculateScale();
	}
	
	@Override
	public final void onTransformChanged(
			boolean matrixChanged, float scale, float scrollX, float scrollY) {
		if (callback != null) {
			callback.onViewChanged();
		}
	}
	
	public Bitmap getBitmap() {
		return this.bitmap;
	}
	
	/**
	 * Returns the lower bound of the zoom range set by setImageScale, or 1 before that.
	 */
	public float getDefaultScale() {
		return minScale;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			paint.reset();
			paint.setFilterBitmap(true);
			
			PointF scrollOffset = getScrollPos();
			float scale = getScale();
			int imageWidth = bitmap.getWidth();
			int imageHeight = bitmap.getHeight();

			bitmapRect.set(0, 0, imageWidth, imageHeight);
			// Width is multiplied by both scale and imageRatio, while height uses scale alone,
			// matching the content size from recalculateScale.
			destRect.set(0, 0, imageWidth * scale * imageRatio, imageHeight * scale);
			destRect.offset(-scrollOffset.x, -scrollOffset.y);

			canvas.drawBitmap(bitmap, bitmapRect, destRect, paint);
		}
		super.onDraw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector reports consumption only when the single-tap callback returns true; in
		// every other case the event goes to ZoomScrollView.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		
		return super.onTouchEvent(event);
	}

	/**
	 * Passing null leaves the content size unchanged, and onDraw then draws no image.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		recalculateScale();
	}
	
	public void setImageScrollViewCallback(ZoomableImageCallback callback) {
		this.callback = callback;
	}
}
