/*
 * Draws the folded-over part of a page. onDraw builds a four-point clip from the current PageFlip
 * curl state, draws curlBitmap inside it and tints that area as the back of the page. The geometry
 * and the bitmap are supplied from outside. When curlState is null, nothing beyond the base view
 * is drawn.
 */
package jp.co.dalvozo.mcbook.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import jp.co.dalvozo.mcbook.ui.SheetViewCallback;

/**
 * めくられている（折り返された）ページ部分を描画するビュー。
 * <p>
 * curlState の四点 (iA..iD) で囲まれた領域に curlBitmap を描き、裏面として色を重ねる。
 * </p>
 */
final class PageCurlView extends View
{
	private final PageFlip geometry;
	private final SheetViewCallback pageSource;
	private final RectF pageRect;
	private final Path clipPath = new Path();
	private final Rect srcRect = new Rect();

	// 折り返し部分に描画するページのBitmap
	Bitmap curlBitmap = null;

	public PageCurlView(Context c, RectF pageRect, PageFlip geometry, SheetViewCallback pageSource) {
		super(c);
		this.pageRect = pageRect;
		this.geometry = geometry;
		this.pageSource = pageSource;
	}

	@Override
	protected final void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		final PageFlip.CurlState s = geometry.curlState;
		if (s == null)
			return;
		clipPath.reset();
		clipPath.moveTo(s.iA_Tip.x, s.iA_Tip.y);
		clipPath.lineTo(s.iB_FoldPoint.x, s.iB_FoldPoint.y);
		clipPath.lineTo(s.iC_Base.x, s.iC_Base.y);
		clipPath.lineTo(s.iD_Edge.x, s.iD_Edge.y);
		clipPath.close();
		// The clip limits both the bitmap and the later drawColor tint to the quadrilateral
		// A-B-C-D.
		canvas.clipPath(clipPath);

		// Read into a local once, so a reassignment of curlBitmap cannot swap the bitmap between
		// the null check and the draw.
		final Bitmap bitmap = curlBitmap;
		if (bitmap != null) {
			// Locks on the bitmap object itself, so code that fills the bitmap must lock the same
			// object to keep it out during drawing.
			synchronized (bitmap) {
				// Source and destination are the same page-sized rectangle at the origin, so the
				// bitmap is drawn unscaled at the top-left. A width of 720.6 truncates to 720.
				srcRect.set(0, 0, (int) pageRect.width(), (int) pageRect.height());
				canvas.drawBitmap(bitmap, srcRect, srcRect, null);
			}
		}
		// 裏面：反転表示では白、それ以外では灰色を重ねる
		boolean rev = pageSource != null && pageSource.isInvertColors();
		// An alpha of 160 out of 255 lets roughly 37% of the page image show through the tint.
		canvas.drawColor(rev ? Color.argb(160, 255, 255, 255) : Color.argb(160, 224, 224, 224));
	}
}
