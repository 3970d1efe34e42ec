/*
 * Static drawing helpers for sheet overlays: a shadow strip across the page centre, filled
 * triangle arrows, copying sheet settings into a Bookform, and a check for a WebChromeClient
 * method. The drawing helpers share one static Paint and Path, and each call resets what it uses
 * before drawing.
 */
package jp.co.dalvozo.mcbook.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.webkit.WebChromeClient;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.SheetDrawUtils.SheetDrawParams;

public final class OverlayDrawUtils {
	private static final Paint paint = new Paint();
	private static final Rect clipRect = new Rect();
	private static final Path path = new Path();
	 
	/**
	 * Computed once, when the class is first loaded.
	 */
	public static final boolean hasVideoPosterApi = hasDefaultVideoPosterMethod();
	
	private static Bitmap bitmap = null;
	
	/**
	 * Fills a strip of the resource width centred on the sheet's middle with a gradient that
	 * darkens toward the centre, or lightens with white when inverse is set. With sheetWidth 800
	 * and a 40-pixel strip, the span is 380 to 420 before mapping; only x goes through
	 * sheetParams. Only one of drawLeft and drawRight keeps just that half, and neither draws
	 * nothing.
	 */
	static void drawCenterShadow(Context context,
			                     Canvas canvas, 
			                     int sheetWidth, int sheetHeight,
			                     boolean inverse,
			                     boolean drawLeft, boolean drawRight,
			                     SheetDrawParams sheetParams) {
		synchronized (paint) {
			if (drawLeft || drawRight) {
				final int w = context.getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_sheet_nodo_width);
				clipRect.set(sheetParams.getDrawPositionX(sheetWidth/2 - w/2), 0, sheetParams.getDrawPositionX(sheetWidth/2 + w/2), sheetHeight);
				
				final LinearGradient gradient;
				
				{
					paint.reset();
					// The gradient runs from the strip's left edge to its centre, and MIRROR
					// repeats it reversed, so both halves get stronger toward the middle.
					gradient = new LinearGradient(clipRect.left, 0, clipRect.centerX(), 0,
							                      inverse ? gradientColorsAlt : gradientColors,
							                      gradientStops,
							                      Shader.TileMode.MIRROR);
					paint.setShader(gradient);
				}

				if (drawLeft && !drawRight) {
					clipRect.right = clipRect.centerX();					
				} else if (drawRight && !drawLeft) {
					clipRect.left = clipRect.centerX();
				}

				canvas.drawRect(clipRect, paint);
			}
		}
	}
	
	/**
	 * Paired by index with gradientStops: alpha reaches only 0x20 at 80 percent of the way, then
	 * rises steeply to 0x80 at the centre.
	 */
	private static final int[] gradientColors = new int[] {
		0x00_00_00_00, 0x20_00_00_00, 0x40_00_00_00, 0x80_00_00_00
    };
	
	private static final int[] gradientColorsAlt = new int[] {
		0x00_ff_ff_ff, 0x20_ff_ff_ff, 0x40_ff_ff_ff, 0x80_ff_ff_ff
    };
	
	private static final float[] gradientStops = new float[] {
		0.0f, 0.8f, 0.95f, 1.0f
    };
	
	/**
	 * A filled triangle pointing left, its tip at the middle of the area's left edge.
	 */
	static void drawLeftArrow(Canvas canvas, RectF area, int color) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		path.reset();
		path.moveTo(area.right, area.top);
		path.lineTo(area.left, area.centerY());
		path.lineTo(area.right, area.bottom);
		canvas.drawPath(path, paint);
	}
	
	static void drawRightArrow(Canvas canvas, RectF area, int color) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		path.reset();
		path.moveTo(area.left, area.top);
		path.lineTo(area.right, area.centerY());
		path.lineTo(area.left, area.bottom);
		canvas.drawPath(path, paint);
	}
	
	/**
	 * Copies text settings field by field; the single character size is used for both height and
	 * width.
	 */
	static void copyToBookform(SheetParams sheetParams,
			Bookform bookform) {
		bookform.setTextDir(sheetParams.direction);
		bookform.setbRuby(sheetParams.ruby);
		bookform.setDanNum(sheetParams.autoColumn);
		bookform.setfNoKanji(sheetParams.kanjiFont);
		bookform.setfNoKana(sheetParams.kanaFont);
		bookform.setfNoRoman(sheetParams.romanFont);
		bookform.setCharSizeH(sheetParams.charactorSize);
		bookform.setCharSizeW(sheetParams.charactorSize);
		bookform.setJiOkuri(sheetParams.charactorFeed);
		bookform.setGyoOkuri(sheetParams.lineFeed);
		bookform.setCharColor(sheetParams.textColor);
	}
	
	/**
	 * getMethod finds public methods, inherited ones included; a missing method or a denied lookup
	 * leaves the result false.
	 */
	private static boolean hasDefaultVideoPosterMethod() {
		boolean result = false;
		try {
			WebChromeClient.class.getMethod("getDefaultVideoPoster");
			result = true;
		} catch (SecurityException e) {
			
		} catch (NoSuchMethodException e) {
			
		}
		return result;
	}
}
