/*
 * Draws the page lying under a curling page, plus a shadow on it. Each draw copies the four
 * corners of the shared PageFlip back state into a clip path, paints the behind-page bitmap inside
 * that quadrilateral, then fills it with a gradient built from the near-shadow segment. Changes to
 * the PageFlip state or the bitmap show only when this view is redrawn.
 */
package jp.co.dalvozo.mcbook.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;

import jp.co.dalvozo.mcbook.ui.SheetViewCallback;

/**
 * めくられているページの背後にあるページと影を描画するビュー。
 */
final class CurlBackgroundView extends View
{
	private static boolean debugEnabled = false;
	private static String logTag = "CurlBehindPageView";
	
	private final PageFlip curlState;
	private final SheetViewCallback pageSource;
	private final Paint fillPaint = new Paint();
	private final Path clipPath = new Path();
	private final RectF pageRect;
	private final Rect srcRect = new Rect();
	// curlState.backState から取得した四隅の座標
	private final PointF corners[] = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };

	// 四隅で囲まれた領域に描画するページのBitmap
	Bitmap behindBitmap = null;

	public CurlBackgroundView(Context c, RectF pageRect, PageFlip curlState, SheetViewCallback pageSource) {
		super(c);
		this.pageRect = pageRect;
		this.curlState = curlState;
		this.pageSource = pageSource;
	}

	@Override
	protected final void onDraw(final Canvas canvas) {
		if (debugEnabled) Log.d(logTag, "[onDraw]<I>");
		
		super.onDraw(canvas);
		
		// フレームバッファを透明な黒色でクリア
		canvas.drawColor(0);

		// The clip follows these points in this order, so changing the order changes the shape.
		corners[0].set(curlState.backState.iA_Tip.x, curlState.backState.iA_Tip.y);
		corners[1].set(curlState.backState.iB_FoldPoint.x, curlState.backState.iB_FoldPoint.y);
		corners[2].set(curlState.backState.iC_Base.x, curlState.backState.iC_Base.y);
		corners[3].set(curlState.backState.iD_Edge.x, curlState.backState.iD_Edge.y);

		int i = 0;
		final int l = corners.length;

		if (corners != null) {
			// The Path is a reused field, so the previous frame's outline is cleared first;
			// clipping fills the path, which closes it implicitly.
			clipPath.reset();
			for (i = 0; i < l; i++) {
				if (i == 0)
					clipPath.moveTo(corners[i].x, corners[i].y);
				else
					clipPath.lineTo(corners[i].x, corners[i].y);
			}
			canvas.clipPath(clipPath);
		}

		if (behindBitmap != null) {
			// The bitmap doubles as a lock, so drawing does not overlap other code that
			// synchronizes on the same bitmap.
			synchronized (behindBitmap) {
				srcRect.left = 0;
				srcRect.top = 0;
				srcRect.right = (int) pageRect.width();
				srcRect.bottom = (int) pageRect.height();
				// srcRect serves as both source and destination, so the bitmap's top-left
				// pageRect-sized area is drawn unscaled at the view's origin.
				canvas.drawBitmap(behindBitmap, srcRect, srcRect, null);
			}
		}

		float x, y;
		x = curlState.shadowNear.start.x; // Diagonal gradient (x)
		y = curlState.shadowNear.start.y; // Diagonal gradient (y)
		float x2, y2;
		// The far end is the end point mirrored through the start point: start (100, 40) and end
		// (80, 40) give (120, 40). Alpha 80 at the start fades to none at that point, and CLAMP
		// keeps the start color before it and full transparency beyond it.
		x2 = curlState.shadowNear.start.x + (curlState.shadowNear.start.x - curlState.shadowNear.end.x); // Diagonal gradient (x)
		y2 = curlState.shadowNear.start.y + (curlState.shadowNear.start.y - curlState.shadowNear.end.y); // Diagonal gradient (y)
		// 反転表示では白、それ以外では黒の半透明グラデーションで影を描く
		boolean rev;
		if (pageSource != null)
			rev = pageSource.isInvertColors();
		else
			rev = false;
		LinearGradient gradient;
		if (! curlState.doublePage)
			gradient =
				rev
				? new LinearGradient(x, y, x2, y2,
					 Color.argb( 80, 255, 255, 255),
					 Color.argb( 0, 255, 255, 255),
					 Shader.TileMode.CLAMP)
				: new LinearGradient(x, y, x2, y2,
					 Color.argb( 80, 0, 0, 0),
					 Color.argb( 0, 0, 0, 0),
					 Shader.TileMode.CLAMP);
		else
			gradient =
				rev
				? new LinearGradient(x, y, x2, y2,
					 Color.argb( 80, 255, 255, 255),
					 Color.argb( 0, 255, 255, 255),
					 Shader.TileMode.CLAMP)
				: new LinearGradient(x, y, x2, y2,
					 Color.argb( 80, 0, 0, 0),
					 Color.argb( 0, 0, 0, 0),
					 Shader.TileMode.CLAMP);
		fillPaint.setShader(gradient);
		// Filling all of pageRect is enough, because the clip limits the fill to the
		// quadrilateral.
		canvas.drawRect(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom, fillPaint);
		if (debugEnabled) Log.d(logTag, "[onDraw]<O>");
	}
}
