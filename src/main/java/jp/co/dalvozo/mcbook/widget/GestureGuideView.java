/*
 * Draws a round gesture guide in two layers. The outer frame paints a filled disc with an outline,
 * plus an optional description line, before its child draws. The inner child view then draws a
 * quarter arc and a triangular arrowhead for each direction bit that is set, and a label placed by
 * an alignment code. setGuide writes the child's fields and the description, then asks the child
 * to redraw. Both layers share one Paint, Path and RectF, and each drawing step resets the Paint
 * before use. All geometry is centered on the guide width and height dimension resources, not on
 * the measured view size.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.content.AppUtils;

public class GestureGuideView extends FrameLayout {
	private final float density;
	private int accentColor;
	private int disabledColor;
	private int primaryTextColor;
	private int secondaryTextColor;
	private int menuBackgroundColor;

	private Paint arrowPaint = new Paint();
	private Path arrowPath = new Path();
	private RectF arcRect = new RectF();
	private GestureGuideArrows guideArrows = null;
	private String guideText = null;

	/**
	 * Fills its parent and draws over the parent's background. Its package-visible fields are
	 * written directly by setGuide and are read on every onDraw.
	 */
	final class GestureGuideArrows extends View {
		// ビットフラグ: 1=左, 2=上, 4=右, 8=下
		int directions = 0;
		String text = "";
		// 1=左寄せ, 2=中央, 4=右寄せ
		int textAlign = 2;
		
		public GestureGuideArrows(Context context,
				AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		protected final void onDraw(Canvas canvas) {
			// The center comes from dimension resources rather than getWidth/getHeight. If the
			// view is laid out at another size, the drawing stays at these coordinates.
			final int guideWidth = getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_gesture_guide_width);
			final int guideHeight = getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_gesture_guide_height);
			final int centerX = guideWidth / 2;
			final int centerY = guideHeight / 2;
			// The arc radius matches the 64dp background circle in dispatchDraw, so the arcs trace
			// its edge. Arrowhead bases sit at 70dp, just outside that circle. At density 2.0 the
			// radius is 128px, the base is 140px from center and the tip is 162px from center.
			final int paddingSize = Math.round(64.0f * density);
			final int arrowOffset = Math.round(70.0f * density);
			final int arrowWidth = Math.round(22.0f * density);
			final int arrowSize = Math.round(11.0f * density);
			// Although named as padding, this value is used only as the label's text size (15dp).
			final int textPadding = Math.round(15.0f * density);

			// 円弧の描画
			arrowPaint.reset();
			arrowPaint.setAntiAlias(true);
			arrowPaint.setStyle(Paint.Style.STROKE);
			arrowPaint.setStrokeWidth(Math.round(2 * density));
			arrowPaint.setStrokeCap(Paint.Cap.SQUARE);
			arrowPaint.setColor(accentColor);

			// The square is built at the origin and then shifted so its center lands on (centerX,
			// centerY), which makes it the bounding box of the circle.
			arcRect.set(0, 0, paddingSize * 2, paddingSize * 2);
			arcRect.offset(centerX - arcRect.width() / 2, centerY - arcRect.height() / 2);

			// drawArc measures 0° at three o'clock and sweeps clockwise. 135° to 225° is the left
			// quarter, 225° to 315° the top, 315° to 45° the right, and 45° to 135° the bottom.
			if ((directions & 1) != 0) {
				canvas.drawArc(arcRect, 135.0f, 90.0f, false, arrowPaint);
			}
			
			if ((directions & 2) != 0) {
				canvas.drawArc(arcRect, 225.0f, 90.0f, false, arrowPaint);
			}
			
			if ((directions & 4) != 0) {
				canvas.drawArc(arcRect, 315.0f, 90.0f, false, arrowPaint);
			}
			
			if ((directions & 8) != 0) {
				canvas.drawArc(arcRect, 45.0f, 90.0f, false, arrowPaint);
			}
			

			// 矢印部分の描画
			arrowPaint.reset();
			arrowPaint.setAntiAlias(true);
			arrowPaint.setStyle(Paint.Style.FILL);
			arrowPaint.setColor(accentColor);

			// Each arrowhead is a triangle with an arrowWidth base set arrowOffset from center and
			// a tip arrowSize further out. The FILL style closes the open path.
			if ((directions & 1) != 0) {
				arrowPath.reset();
				arrowPath.moveTo(centerX - arrowOffset, centerY - arrowWidth / 2);
				arrowPath.lineTo(centerX - arrowOffset, centerY + arrowWidth / 2);
				arrowPath.lineTo(centerX - arrowOffset - arrowSize, centerY);
				canvas.drawPath(arrowPath, arrowPaint);
			}
			
			if ((directions & 2) != 0) {
				arrowPath.reset();
				arrowPath.moveTo(centerX - arrowWidth / 2, centerY - arrowOffset);
				arrowPath.lineTo(centerX + arrowWidth / 2, centerY - arrowOffset);
				arrowPath.lineTo(centerX, centerY - arrowOffset - arrowSize);
				canvas.drawPath(arrowPath, arrowPaint);
			}
			
			if ((directions & 4) != 0) {
				arrowPath.reset();
				arrowPath.moveTo(centerX + arrowOffset, centerY - arrowWidth / 2);
				arrowPath.lineTo(centerX + arrowOffset, centerY + arrowWidth / 2);
				arrowPath.lineTo(centerX + arrowOffset + arrowSize, centerY);
				canvas.drawPath(arrowPath, arrowPaint);
			}
			
			if ((directions & 8) != 0) {
				arrowPath.reset();
				arrowPath.moveTo(centerX - arrowWidth / 2, centerY + arrowOffset);
				arrowPath.lineTo(centerX + arrowWidth / 2, centerY + arrowOffset);
				arrowPath.lineTo(centerX, centerY + arrowOffset + arrowSize);
				canvas.drawPath(arrowPath, arrowPaint);
			}
			
			// テキストの描画
			if (TextUtils.isEmpty(text) == false) {
				arrowPaint.reset();
				arrowPaint.setAntiAlias(true);
				arrowPaint.setColor(primaryTextColor);
				
				switch (textAlign) {
				case 2:
					arrowPaint.setTextAlign(Paint.Align.CENTER);
					arrowPaint.setTextSize(textPadding);
					Paint.FontMetrics fontMetrics = arrowPaint.getFontMetrics();
					
					// ガイドのテキストが7文字以上の時は描画位置をずらす
					final float textDisplacement;
					// Text of six or fewer characters is lifted 38dp above center; longer text is
					// lifted only 22dp. At density 2.0 that gives -76px or -44px.
					if(text.length()>=7){
						textDisplacement = -22.0f;
					}else{
						textDisplacement = -38.0f;
					}
					
					int dopAdj = Math.round((density * textDisplacement));
					// ascent is negative, so subtracting ascent/2 lowers the baseline by half the
					// ascent and subtracting descent raises it. This roughly centers the glyphs
					// vertically on the target y.
					canvas.drawText(text, centerX, centerY + dopAdj - fontMetrics.ascent / 2 - fontMetrics.descent, arrowPaint);
					break;
					
				case 1: {
					arrowPaint.setTextAlign(Paint.Align.LEFT);
					arrowPaint.setTextSize(textPadding);
					Paint.FontMetrics fontMetrics2 = arrowPaint.getFontMetrics();
					// Left-aligned text starts 50dp left of center; the right-aligned case ends
					// 50dp right of center.
					canvas.drawText(text, centerX + Math.round(-50.0f * density), centerY - fontMetrics2.ascent / 2 - fontMetrics2.descent, arrowPaint);
					break;
				}
				
				case 4: {
					arrowPaint.setTextAlign(Paint.Align.RIGHT);
					arrowPaint.setTextSize(textPadding);
					Paint.FontMetrics fontMetrics3 = arrowPaint.getFontMetrics();
					canvas.drawText(text, centerX + Math.round(50.0f * density), centerY - fontMetrics3.ascent / 2 - fontMetrics3.descent, arrowPaint);
					break;
				}
				
				// Any code other than 1, 2 or 4 draws no label.
				default:
					super.onDraw(canvas);
					return;
				}
			}
			
			super.onDraw(canvas);
		}
	}

	/**
	 * Reads five colors from the given theme. Drawing reads these fields each time, so a later
	 * call shows on the next redraw; this method does not request one itself.
	 */
	public final void applyThemeColors(Context context) {
		accentColor = AppUtils.getThemeColor(context, ResourceIds.AttrId.mcbookAccentColor);
		disabledColor = AppUtils.getThemeColor(context, ResourceIds.AttrId.mcbookDisabledColor);
		primaryTextColor = AppUtils.getThemeColor(context, android.R.attr.textColorPrimary);
		secondaryTextColor = AppUtils.getThemeColor(context, android.R.attr.textColorSecondary);
		menuBackgroundColor = AppUtils.getThemeColor(context, ResourceIds.AttrId.mcbookMenuBackgroundTransparent);
	}

	public GestureGuideView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// density must be set before the child exists, because the child's onDraw reads this outer
		// field.
		density = context.getResources().getDisplayMetrics().density;
		applyThemeColors(context);
		
		guideArrows = new GestureGuideArrows(context, attrs, defStyle);
		// -1 is MATCH_PARENT for both width and height.
		addView(guideArrows, -1, -1);
	}

	/**
	 * guideTextAlign takes the 1/2/4 codes and moveDirection takes the direction bit flags. A null
	 * or empty guideText draws no label.
	 */
	public void setGuide(final String guideText, final int guideTextAlign,
			final int moveDirection, final String guideDescriptionText) {
		guideArrows.text = guideText;
		guideArrows.textAlign = guideTextAlign;
		guideArrows.directions = moveDirection;
		// postInvalidate queues the redraw on the UI thread. The redraw is requested on the child
		// only.
		guideArrows.postInvalidate();
		
		this.guideText = guideDescriptionText;
	}

	/**
	 * Paints the background before super.dispatchDraw so that the child's arcs and text appear on
	 * top.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		final float paddingSize = 64.0f * density;
		final int guideWidth = getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_gesture_guide_width);
		final int guideHeight = getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_gesture_guide_height);
		final int centerX = guideWidth / 2;
		final int centerY = guideHeight / 2;

		// 背景の描画
		arrowPaint.reset();
		arrowPaint.setAntiAlias(true);
		arrowPaint.setStrokeWidth(2 * density);
		// FILL_AND_STROKE with a 2dp stroke makes the disc 1dp wider than the radius. The same
		// circle is then stroked again in the disabled color as an outline.
		arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		arrowPaint.setColor(menuBackgroundColor);
		canvas.drawCircle(centerX, centerY, paddingSize, arrowPaint);
		arrowPaint.setStyle(Paint.Style.STROKE);
		arrowPaint.setColor(disabledColor);
		canvas.drawCircle(centerX, centerY, paddingSize, arrowPaint);
		
		// ガイドの説明文を描画
		if (guideText != null) {
			arrowPaint.reset();
			arrowPaint.setAntiAlias(true);
			arrowPaint.setColor(secondaryTextColor);
			arrowPaint.setTextAlign(Paint.Align.CENTER);
			arrowPaint.setTextSize(9 * density);
			Paint.FontMetrics fontMetrics = arrowPaint.getFontMetrics();
			canvas.drawText(guideText, centerX,
					centerY - (53f * density) - fontMetrics.ascent / 2 - fontMetrics.descent, arrowPaint);
		}
		
		super.dispatchDraw(canvas);
	}
	
	/**
	 * Returns the inner arrow view, which draws in front of this frame's background.
	 */
	public View getForeGroundView() {
		return guideArrows;
	}
}
