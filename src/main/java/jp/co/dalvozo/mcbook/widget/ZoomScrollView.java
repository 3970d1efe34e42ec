/*
 * An abstract Android View that pans and zooms a content area of contentWidth by contentHeight,
 * draws only fading scrollbars itself, and reports each new position and scale to the subclass
 * through onTransformChanged. The effective scale is fitScale times relativeScale, where fitScale
 * makes the whole content fit the view and targetScale is the relative scale the animation moves
 * toward. onTouchEvent handles dragging and pinching, and the double-tap listener cycles through
 * zoom steps. A posted Runnable then eases zoom toward the target, decays fling velocity, pulls
 * overscrolled positions back and fades the scrollbars, reposting itself every 10 ms while
 * anything still changes. Setters and size changes go through recalculateScale, which keeps the
 * effective scale and rebuilds the zoom steps.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class ZoomScrollView extends View {
	private static final int REDRAW_DELAY			= 10; // ms
	/**
	 * Amount taken off scrollbarHideCountdown per animation step; from 5 * 10 = 50 the bars stay
	 * fully shown for 5 steps without touch before fading.
	 */
	private static final int SCROLL_SPEED_MULTI		= 10; // ms/sec
	
	/**
	 * Converted to pixels with density, so at density 2.0 a finger must move 16 px before a touch
	 * counts as a drag.
	 */
	private static final float FINGER_MOVE_THRESHOLD_DP = 8.0f;
	
	/**
	 * The two factors sum to 1, so each step covers 9% of the remaining distance to the target;
	 * relativeScale 1.0 toward 2.0 gives (2*0.09 + 1*0.91)/1 = 1.09 in one step.
	 */
	private static final float ZOOM_ANIM_POS_FACTOR			= 0.91f;
	private static final float ZOOM_ANIM_POS_CURR_FACTOR	= 0.09f;
	
	/**
	 * Animation steps are counted as elapsed ms divided by this, so motion speed does not depend
	 * on how often the runnable actually runs.
	 */
	private static final int FRAME_TIME_MIN	= REDRAW_DELAY;
	
	/**
	 * Fling velocity is multiplied by 0.96 each step and stops once both axes are below 0.01 px
	 * per step.
	 */
	private static final float FLING_SPEED_MULTI = 0.96f;
	private static final float FLING_STOP_THRESHOLD = 0.01f;
	
	private static final int SCROLLBAR_DEFAULT_COUNTDOWN			= 5 * SCROLL_SPEED_MULTI;
	private static final int SCROLLBAR_DEFAULT_FADE_SPEED_MULTI		= 12;
	private static final int SCROLLBAR_DEFAULT_LENGTH_DP			= 24;
	private static final int SCROLLBAR_DEFAULT_MAX_ALPHA			= 192;
	private static final int SCROLLBAR_DEFAULT_SIZE_DP				= 4;
	private static final int SCROLLBAR_DEFAULT_THICKNESS_DP			= 1;
	
	private final float density;
	
	private GestureDetector gestureDetector = null;
	
	private boolean overScrollableHorizontal = true;
	private boolean overScrollableVertical = true;
	
	public int contentWidth = 1024;
	public int contentHeight = 1024;
	
	/**
	 * Top-left of the view in scaled content pixels; negative when content smaller than the view
	 * is centered.
	 */
	public PointF scrollPos = new PointF();
	public float fitScale = 1.0f;
	/**
	 * Effective scale is fitScale * relativeScale; relativeScale 1.0 means content exactly fits
	 * the view.
	 */
	public float relativeScale = 1.0f;
	
	/**
	 * Bounds on the effective scale; recalculateScale divides them by fitScale into relative
	 * bounds minScale and maxScale.
	 */
	float maxScaleRate = 1.0f;
	float minScaleRate = 0.125f;
	
	private float maxScale = 4.0f;
	private float minScale = 1.0f;
	
	/**
	 * Relative scales for double-tap zooming; recalculateScale overwrites these defaults with a
	 * geometric series from minScale to maxScale.
	 */
	float[] scaleSteps = { 1.0f, 2.0f, 4.0f, 8.0f };
	
	private int animTimeAccum = 0;
	/**
	 * Zero means the animation is idle, so the next run counts exactly one step.
	 */
	private long lastFrameTime = 0;
	
	private PointF touchDownPos = new PointF();
	private float pinchDistance = 0.0f;
	
	private PointF scrollVelocity = new PointF();
	
	private float targetScale = 1.0f;
	/**
	 * Point in scaled content pixels that must stay under the same screen position while zooming;
	 * it is scaled along with the content.
	 */
	private PointF pinchFocus = new PointF();
	
	private boolean dragging = false;
	private boolean doubleTapZooming = false;
	
	private int touchState = 0; // 0: none, 1: drag, 2: pinch
	
	private boolean redrawNeeded = false;
	
	/**
	 * Alpha byte is zero so onDraw can OR the fading alpha into the top byte.
	 */
	private static final int scrollbarColor = Color.argb(0, 0x80, 0x80, 0x80);
	private int scrollbarHideCountdown = 0;
	private int scrollbarAlpha = 0;
	private Paint scrollbarPaint = new Paint();
	private RectF scrollbarRect = new RectF();
	
	// 入力範囲外に座標を収める
	public static float clampToBounds(float pos, int contentLength, int boundsLength) {
		if (contentLength < boundsLength) {
			// 内容物が小さい場合は中央に配置
			pos = contentLength / 2 - boundsLength / 2;
		} else if (pos < 0) {
			pos = 0;
		} else if (pos > contentLength - boundsLength) {
			pos = contentLength - boundsLength;
		}
		return pos;
	}
	
	// 拡大率再計算
	private void recalculateScale() {
		if (getWidth() > 0 && getHeight() > 0 && contentWidth > 0 && contentHeight > 0) {
			float fitScaleHorizontal	= (float)getWidth() / (float)contentWidth;
			float fitScaleVertical		= (float)getHeight() / (float)contentHeight;
			
			targetScale *= fitScale;
			relativeScale *= fitScale;
			
			fitScale = Math.min(fitScaleHorizontal, fitScaleVertical);
			
			targetScale /= fitScale;
			relativeScale /= fitScale;
		}
		
		maxScale = maxScaleRate / fitScale;
		minScale = minScaleRate / fitScale;
		
		float stepMultiplier = maxScale / minScale;
		
		for (int i = 0; i < scaleSteps.length; i++) {
			scaleSteps[i] = minScale * (float)Math.pow(stepMultiplier, scaleSteps.length > 1 ? i / (float)(scaleSteps.length - 1) : 0.0f);
		}
		
		startAnimation();
	}
	
	// 段階ごとの拡大率取得
	public final float getStepScale(int step) {
		if (step < scaleSteps.length) {
			return scaleSteps[step] * fitScale;
		} else {
			return fitScale;
		}
	}
	
	public ZoomScrollView(Context context) {
		super(context);
		
		density = context.getResources().getDisplayMetrics().density;
	}
	
	// アニメーションの開始
	public void startAnimation() {
		// Removing the pending runnable first keeps only one frame chain queued.
		redrawNeeded = true;
		removeCallbacks(animationRunnable);
		post(animationRunnable);
	}
	
	// アニメーションフレーム処理
	private final Runnable animationRunnable = new Runnable() {
		@Override
		public final void run() {
			int		width = getWidth();
			int		height = getHeight();
			
			int		scaledWidth, scaledHeight;
			float	newPosX, newPosY;
			
			long	frameTimeCurrent = System.currentTimeMillis();
			
			// Carrying the remainder means 25 ms elapsed plus 3 ms left over gives 2 steps and
			// leaves 8 ms.
			if (lastFrameTime == 0) {
				animTimeAccum = FRAME_TIME_MIN;
			} else {
				int lastFrameTimeDiff = (int)(frameTimeCurrent - lastFrameTime);
				
				animTimeAccum += lastFrameTimeDiff;
			}
			
			int		animFrameCount = animTimeAccum / FRAME_TIME_MIN;
			
			animTimeAccum = animTimeAccum % FRAME_TIME_MIN;
			lastFrameTime = frameTimeCurrent;
			
			// Starts true when under 10 ms passed so the runnable reposts and tries again;
			// otherwise it only turns true when a step changed something.
			boolean	movedWhileFinished = animFrameCount == 0;
			
			boolean	scaleAnimated = false;
			boolean	posChanged = false;
			
			for (int i = 0; i < animFrameCount; i++) {
				// 拡大率のアニメーション
				if (touchState < 2 && Math.round(contentWidth * ((relativeScale - targetScale) * fitScale)) != 0) {
					float animTickScaleFactor = (targetScale * ZOOM_ANIM_POS_CURR_FACTOR + relativeScale * ZOOM_ANIM_POS_FACTOR) / relativeScale;
					
					// Moving scrollPos by focus*(f-1) while the focus is scaled by f keeps focus
					// minus scrollPos, the focus's screen position, unchanged.
					scrollPos.x += pinchFocus.x * (animTickScaleFactor - 1);
					scrollPos.y += pinchFocus.y * (animTickScaleFactor - 1);
					
					relativeScale *= animTickScaleFactor;
					
					pinchFocus.set(pinchFocus.x * animTickScaleFactor, pinchFocus.y * animTickScaleFactor);
					
					scaleAnimated = true;
					posChanged = true;
				}
				
				// Fling and snap-back run only with no finger down.
				if (touchState <= 0) {
					scaledWidth		= Math.round(fitScale * relativeScale * (float)contentWidth);
					scaledHeight	= Math.round(fitScale * relativeScale * (float)contentHeight);
					
					// 慣性スクロール
					scrollVelocity.x *= FLING_SPEED_MULTI;
					scrollVelocity.y *= FLING_SPEED_MULTI;
					
					if (Math.abs(scrollVelocity.x) >= FLING_STOP_THRESHOLD || Math.abs(scrollVelocity.y) >= FLING_STOP_THRESHOLD) {
						scrollPos.x += scrollVelocity.x;
						scrollPos.y += scrollVelocity.y;
						
						posChanged = true;
						
						// Axes that may not overscroll, or whose content fits the view, are
						// clamped at once during a fling.
						if (!overScrollableHorizontal || scaledWidth <= width) {
							newPosX = clampToBounds(scrollPos.x, scaledWidth, width);
							
							if (scrollPos.x != newPosX) {
								scrollPos.x = newPosX;
							}
						}
						
						if (!overScrollableVertical || scaledHeight <= height) {
							newPosY = clampToBounds(scrollPos.y, scaledHeight, height);
							
							if (scrollPos.y != newPosY) {
								scrollPos.y = newPosY;
							}
						}
					}
					
					// Out-of-bounds positions move 9% of the way back per step, e.g. -100 toward 0
					// becomes -91, or jump straight in when the scale animated this step; velocity
					// on that axis is dropped.
					newPosX	= clampToBounds(scrollPos.x, scaledWidth, width);
					newPosY	= clampToBounds(scrollPos.y, scaledHeight, height);
					
					if ((scrollPos.x != newPosX) && Math.round(newPosX - scrollPos.x) != 0) {
						posChanged		= true;
						
						scrollPos.x		= scaleAnimated ? (newPosX) : (scrollPos.x * ZOOM_ANIM_POS_FACTOR + newPosX * ZOOM_ANIM_POS_CURR_FACTOR);
						scrollVelocity.x = 0.0f;
					}
					
					if ((scrollPos.y != newPosY) && Math.round(newPosY - scrollPos.y) != 0) {
						posChanged		= true;
						
						scrollPos.y		= scaleAnimated ? (newPosY) : (scrollPos.y * ZOOM_ANIM_POS_FACTOR + newPosY * ZOOM_ANIM_POS_CURR_FACTOR);
						scrollVelocity.y = 0.0f;
					}
				}
				
				if (posChanged) {
					onTransformChanged(false, scrollPos.x, scrollPos.y, relativeScale * fitScale);
					
					scrollbarHideCountdown	= SCROLLBAR_DEFAULT_COUNTDOWN;
					redrawNeeded			= true;
					movedWhileFinished		= true;
				}
				
				// Bars fade in by 12 alpha per step while the countdown runs, which only counts
				// down with no touch; then they fade out, 255 to 0 in 22 steps.
				if (scrollbarHideCountdown > 0) {
					if (touchState == 0) {
						scrollbarHideCountdown -= SCROLL_SPEED_MULTI;
					}
					
					if (scrollbarAlpha < 255) {
						scrollbarAlpha += SCROLLBAR_DEFAULT_FADE_SPEED_MULTI;
						
						if (scrollbarAlpha > 255) {
							scrollbarAlpha = 255;
						}
						
						redrawNeeded = true;
					}
					
					movedWhileFinished = true;
				} else if (scrollbarAlpha > 0) {
					scrollbarAlpha -= SCROLLBAR_DEFAULT_FADE_SPEED_MULTI;
					
					if (scrollbarAlpha < 0) {
						scrollbarAlpha = 0;
					}
					
					redrawNeeded = true;
					
					movedWhileFinished = true;
				}
			}
			
			if (redrawNeeded) {
				redrawNeeded = false;
				invalidate();
			}
			
			// Keeps running while anything changed; otherwise resets timing so the next start
			// counts as fresh.
			if (movedWhileFinished) {
				postDelayed(this, REDRAW_DELAY);
			} else {
				animTimeAccum = 0;
				lastFrameTime = 0;
			}
		}
	};
	
	/**
	 * All callbacks do nothing; GestureDetector requires this listener, and only the double-tap
	 * listener acts.
	 */
	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public final boolean onDown(MotionEvent e) {
			return false;
		}
		
		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
		
		@Override
		public final void onLongPress(MotionEvent e) {
		}
		
		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		
		@Override
		public final void onShowPress(MotionEvent e) {
		}
		
		@Override
		public final boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	};
	
	private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public final boolean onDoubleTap(MotionEvent e) {
			return false;
		}
		
		// The second tap's DOWN arms zooming and a drag past the threshold disarms it in
		// onTouchEvent, so only a clean second tap zooms. The runnable posted by onTouchEvent for
		// the same UP runs later and eases toward the new target.
		@Override
		public final boolean onDoubleTapEvent(MotionEvent e) {
			boolean consumed = false;
			
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				doubleTapZooming = true;
				break;
			
			case MotionEvent.ACTION_CANCEL:
				doubleTapZooming = false;
				break;
			
			case MotionEvent.ACTION_UP:
				if (doubleTapZooming) {
					consumed = true;
					
					if (scaleSteps != null) {
						if (scaleSteps.length > 0) {
							float newDestScaleFactor = scaleSteps[0];
							
							// Picks the first step above the current target with 1% tolerance;
							// with steps 0.25, 0.5, 1, 2 a target of 0.5 goes to 1, and a target
							// of 2 finds none and wraps to 0.25.
							for (int i = 1; i < scaleSteps.length; i++) {
								if (targetScale < scaleSteps[i] * 0.99f) {
									newDestScaleFactor = scaleSteps[i];
									break;
								}
							}
							
							if (newDestScaleFactor < minScale) {
								newDestScaleFactor = minScale;
							}
							
							targetScale = newDestScaleFactor;
						}
						
						// Focus is the tap point in scaled content pixels, so zooming centers on
						// where the user tapped.
						pinchFocus.set(e.getX() + scrollPos.x, e.getY() + scrollPos.y);
					}
				}
				
				doubleTapZooming = false;
				break;
			}
			
			return consumed;
		}
		
		@Override
		public final boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
	};
	
	// レイアウト変更イベント
	public abstract void onTransformChanged(boolean immediate, float posX, float posY, float scale);
	
	// 内容物のサイズ変更
	public void setContentSize(int size_w, int size_h) {
		contentWidth	= size_w;
		contentHeight	= size_h;
		
		recalculateScale();
		
		// Clamps against the scaled content size so a smaller content can't leave the view
		// scrolled past its edge.
		scrollPos.x = clampToBounds(scrollPos.x, Math.round(fitScale * relativeScale * (float)contentWidth), getWidth());
		scrollPos.y = clampToBounds(scrollPos.y, Math.round(fitScale * relativeScale * (float)contentHeight), getHeight());
	}
	
	// 中央pos表示
	// 外部から呼び出した場合は即時反映
	public void centerOn(int x, int y) {
		// x and y are unscaled content coordinates; x 500 at scale 0.5 in a 400 px view gives 250
		// - 200 = 50.
		float newPosX = clampToBounds(x * relativeScale * fitScale - getWidth() / 2, Math.round(fitScale * relativeScale * (float)contentWidth), getWidth());
		float newPosY = clampToBounds(y * relativeScale * fitScale - getHeight() / 2, Math.round(fitScale * relativeScale * (float)contentHeight), getHeight());
		
		scrollPos.set(newPosX, newPosY);
		
		scrollbarHideCountdown = SCROLLBAR_DEFAULT_COUNTDOWN;
		
		onTransformChanged(false, scrollPos.x, scrollPos.y, relativeScale * fitScale);
		
		removeCallbacks(animationRunnable);
		post(animationRunnable);
	}
	
	public int getContentHeight() {
		return contentHeight;
	}
	
	public int getContentWidth() {
		return contentWidth;
	}
	
	public float getDestScale() {
		return targetScale * fitScale;
	}
	
	// 現在の拡大率取得
	public float getScale() {
		return relativeScale * fitScale;
	}
	
	// 現在のスクロール位置取得
	public PointF getScrollPos() {
		// Returns the live field, so changing the returned point moves the view without notifying
		// anyone.
		return scrollPos;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		scrollbarPaint.reset();
		
		int width	= getWidth();
		int height	= getHeight();
		
		final int length = Math.round(SCROLLBAR_DEFAULT_LENGTH_DP * density);
		final int size = Math.round(SCROLLBAR_DEFAULT_SIZE_DP * density);
		
		scrollbarPaint.setAntiAlias(true);
		scrollbarPaint.setStrokeWidth(SCROLLBAR_DEFAULT_THICKNESS_DP * density);
		
		if (scrollbarAlpha > 0) {
			if (contentWidth * (relativeScale * fitScale) > width) {
				float rate = scrollPos.x / (contentWidth * (relativeScale * fitScale) - width);
				
				if (rate > 1) {
					rate = 1;
				} else if (rate < 0) {
					rate = 0;
				}
				
				// Bar length shrinks as content grows: width 400 over scaled width 1600 gives 100
				// px, but never below 24 dp.
				int		barRectLength	= Math.round(width * width / (contentWidth * (relativeScale * fitScale)));
				
				if (barRectLength < length) {
					barRectLength = length;
				}
				
				int		barRectPos		= Math.round(rate * (width - barRectLength));
				
				scrollbarRect.set(barRectPos, height - size, barRectPos + barRectLength, height);
				
				scrollbarPaint.setStyle(Paint.Style.FILL);
				// Full scrollbarAlpha 255 maps to alpha 192, the maximum bar opacity.
				scrollbarPaint.setColor((scrollbarAlpha * SCROLLBAR_DEFAULT_MAX_ALPHA / 255 << 24) | scrollbarColor);
				canvas.drawRect(scrollbarRect, scrollbarPaint);
			}
			
			if (contentHeight * (relativeScale * fitScale) > height) {
				float rate = scrollPos.y / (contentHeight * (relativeScale * fitScale) - height);
				
				if (rate > 1) {
					rate = 1;
				} else if (rate < 0) {
					rate = 0;
				}
				
				int		barRectLength	= Math.round(height * height / (contentHeight * (relativeScale * fitScale)));
				
				if (barRectLength < length) {
					barRectLength = length;
				}
				
				int		barRectPos		= Math.round(rate * (height - barRectLength));
				
				scrollbarRect.set(width - size, barRectPos, width, barRectPos + barRectLength);
				
				scrollbarPaint.setStyle(Paint.Style.FILL);
				scrollbarPaint.setColor((scrollbarAlpha * SCROLLBAR_DEFAULT_MAX_ALPHA / 255 << 24) | scrollbarColor);
				canvas.drawRect(scrollbarRect, scrollbarPaint);
			}
		}
		
		super.onDraw(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		recalculateScale();
		
		scrollPos.x += oldw / 2 - w / 2;
		scrollPos.y += oldh / 2 - h / 2;
		
		scrollPos.x = clampToBounds(scrollPos.x, Math.round(fitScale * relativeScale * (float)contentWidth), getWidth());
		scrollPos.y = clampToBounds(scrollPos.y, Math.round(fitScale * relativeScale * (float)contentHeight), getHeight());
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	// 入力
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float newPinchDistance;
		
		PointF newDragDiff;
		
		int		width	= getWidth();
		int		height	= getHeight();
		int		scaledWidth;
		int		scaledHeight;
		float	newPosX;
		float	newPosY;
		
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchState = 1;
			
			scrollVelocity.set(0, 0);
			
			touchDownPos.set(e.getX(), e.getY());
			break;
			
		// 2本目の指
		case MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
			touchState = 2;
			
			scrollVelocity.set(0, 0);
			
			newDragDiff = new PointF(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
			pinchDistance = (float)Math.sqrt(newDragDiff.x * newDragDiff.x + newDragDiff.y * newDragDiff.y);
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (touchState == 2) {
				if (e.getPointerCount() < 2) {
					break;
				}
				
				newDragDiff = new PointF(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
				newPinchDistance = (float)Math.sqrt(newDragDiff.x * newDragDiff.x + newDragDiff.y * newDragDiff.y);
				
				// Ratio of finger distances since the last move: 200 px to 220 px zooms by 1.1.
				float pinchDistanceFactor = newPinchDistance / pinchDistance;
				
				relativeScale *= pinchDistanceFactor;
				// relativeScale is not clamped during the pinch; only targetScale is, so after
				// release the animation eases back into range.
				targetScale = relativeScale;
				
				if (targetScale < minScale) {
					targetScale = minScale;
				} else if (targetScale > maxScale) {
					targetScale = maxScale;
				}
				
				pinchFocus.x = scrollPos.x + (e.getX(0) + e.getX(1)) / 2;
				pinchFocus.y = scrollPos.y + (e.getY(0) + e.getY(1)) / 2;
				
				scrollPos.x += pinchFocus.x * (pinchDistanceFactor - 1);
				scrollPos.y += pinchFocus.y * (pinchDistanceFactor - 1);
				
				pinchFocus.set(pinchFocus.x * pinchDistanceFactor, pinchFocus.y * pinchDistanceFactor);
				
				scrollPos.x = clampToBounds(scrollPos.x, Math.round(fitScale * relativeScale * (float)contentWidth), getWidth());
				scrollPos.y = clampToBounds(scrollPos.y, Math.round(fitScale * relativeScale * (float)contentHeight), getHeight());
				
				pinchDistance = newPinchDistance;
			} else {
				if (touchState != 1) {
					break;
				}
				
				// Difference from the last finger position; moving the finger right by 10 px
				// lowers scrollPos.x by 10, dragging content with it.
				newDragDiff = new PointF(touchDownPos.x - e.getX(), touchDownPos.y - e.getY());
				
				// 指の移動量がしきい値未満ならドラッグ扱いしない
				if (!dragging &&
					Math.abs(newDragDiff.x) < FINGER_MOVE_THRESHOLD_DP * density &&
					Math.abs(newDragDiff.y) < FINGER_MOVE_THRESHOLD_DP * density)
				{
					break;
				}
				
				dragging = true;
				doubleTapZooming = false;
				
				// The last per-event movement becomes the fling velocity applied per step after
				// release.
				scrollVelocity.set(newDragDiff.x, newDragDiff.y);
				
				scrollPos.offset(scrollVelocity.x, scrollVelocity.y);
				
				// Resetting the reference makes later differences incremental; the threshold
				// applies only before dragging begins.
				touchDownPos.set(e.getX(), e.getY());
				
				scaledWidth	= Math.round(fitScale * relativeScale * (float)contentWidth);
				scaledHeight = Math.round(fitScale * relativeScale * (float)contentHeight);
				
				if (!overScrollableHorizontal || scaledWidth <= width) {
					newPosX	= clampToBounds(scrollPos.x, scaledWidth, width);
					
					if (scrollPos.x != newPosX) {
						scrollPos.x = newPosX;
					}
				}
				
				if (!overScrollableVertical || scaledHeight <= height) {
					newPosY	= clampToBounds(scrollPos.y, scaledHeight, height);
					
					if (scrollPos.y != newPosY) {
						scrollPos.y = newPosY;
					}
				}
			}
			
			scrollbarHideCountdown = SCROLLBAR_DEFAULT_COUNTDOWN;
			
			// Reports immediately for every move, then restarts the animation to show the
			// scrollbars.
			onTransformChanged(true, scrollPos.x, scrollPos.y, relativeScale * fitScale);
			
			removeCallbacks(animationRunnable);
			post(animationRunnable);
			
			// 再描画
			redrawNeeded = true;
			break;
			
		case MotionEvent.ACTION_UP:
			touchState = 0;
			
			dragging = false;
			
			removeCallbacks(animationRunnable);
			// Restarts the animation so fling, snap-back and double-tap zoom continue after
			// release.
			post(animationRunnable);
			break;
			
		case MotionEvent.ACTION_CANCEL:
			touchState = 0;
			
			dragging = false;
			doubleTapZooming = false;
			break;
		}
		
		// Created lazily and fed every event after this method's own handling; onTouchEvent
		// returns true for every event so the view receives the whole gesture.
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(), gestureListener);
			gestureDetector.setOnDoubleTapListener(doubleTapListener);
		}
		
		if (gestureDetector.onTouchEvent(e)) {
		}
		
		return true;
	}
	
	// 最大拡大率設定(1を100%として、ページ内に収まる拡大率)
	public void setMaxScaleRate(float factor) {
		maxScaleRate = factor;
		
		recalculateScale();
	}
	
	// 最小拡大率設定(1を100%として、ページ内に収まる拡大率)
	public void setMinScaleRate(float factor) {
		minScaleRate = factor;
		
		recalculateScale();
	}
	
	//左右方向の余白許可設定
	public void setOverScrollableHorizontal(boolean isOverScrollableH) {
		this.overScrollableHorizontal = isOverScrollableH;
	}
	
	//上下方向の余白許可設定
	public void setOverScrollableVertical(boolean isOverScrollableV) {
		this.overScrollableVertical = isOverScrollableV;
	}
	
	// 現在の拡大率設定(100%を基準)
	public void setScale(float scale) {
		targetScale = scale / fitScale;
		
		if (targetScale < minScale) {
			targetScale = minScale;
		} else if (targetScale > maxScale) {
			targetScale = maxScale;
		}
		
		float scaleFactor = targetScale / relativeScale;
		
		scrollPos.x += (scrollPos.x + getWidth() / 2) * (scaleFactor - 1);
		scrollPos.y += (scrollPos.y + getHeight() / 2) * (scaleFactor - 1);
		
		relativeScale = targetScale;
		
		scrollbarHideCountdown = SCROLLBAR_DEFAULT_COUNTDOWN;
		
		onTransformChanged(false, scrollPos.x, scrollPos.y, relativeScale * fitScale);
		
		removeCallbacks(animationRunnable);
		post(animationRunnable);
	}
	
	// 拡大率ステージ数設定
	public void setScaleStageCount(int stageCount) {
		if (stageCount > 0) {
			if (scaleSteps == null || scaleSteps.length != stageCount) {
				scaleSteps = new float[stageCount];
			}
			
			recalculateScale();
		}
	}
}
