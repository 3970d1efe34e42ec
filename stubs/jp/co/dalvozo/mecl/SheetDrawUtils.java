// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls.
package jp.co.dalvozo.mecl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws a composed sheet onto a Canvas: each character at its box, selection and marker ranges in
 * their colour, images from the bytes the callback hands over.
 */
public final class SheetDrawUtils {
	private SheetDrawUtils() {
	}

	/** Maps sheet coordinates to view coordinates: view = offset + sheet * scalingFactor. */
	public static class SheetDrawParams {
		public int width;
		public int height;
		public int offsetX;
		public int offsetY;
		public float scalingFactor = 1.0f;

		public void set(int width, int height, int offsetX, int offsetY, float scalingFactor) {
			this.width = width;
			this.height = height;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.scalingFactor = scalingFactor;
		}

		public int getDrawPositionX(int x) {
			return Math.round(offsetX + x * scalingFactor);
		}

		public int getDrawPositionY(int y) {
			return Math.round(offsetY + y * scalingFactor);
		}

		public int getDrawSize(int v) {
			return Math.round(v * scalingFactor);
		}

		public float getDrawSize(float v) {
			return v * scalingFactor;
		}
	}

	/** The project hands over the (decoded) bytes of images and draws what is missing. */
	public interface SheetDrawCallback {
		byte[] getGaijiByteArray(SheetGaijiInfo gaiji);
		byte[] getImageByteArray(SheetImgInfo img, int pageIndex);
		byte[] getVideoPosterByteArray(SheetVideoInfo video);
		void drawAlternateImage(Canvas canvas, Rect rect, SheetDrawParams params);
	}

	/** One shared raster buffer for glyph previews; also the lock of its users. */
	public static class SharedBuffer {
		private static final SharedBuffer instance = new SharedBuffer();
		private int[] buffer = new int[0];

		public static SharedBuffer getInstance() {
			return instance;
		}

		public synchronized int[] getRasterizeBuffer(int minLength) {
			if (buffer.length < minLength) {
				buffer = new int[minLength];
			}
			return buffer;
		}
	}

	private static boolean fitPageSpreadCenterImageToScreen = false;

	public static boolean isHonto() {
		return false;
	}

	public static boolean isFitPageSpreadCenterImageToScreen() {
		return fitPageSpreadCenterImageToScreen;
	}

	public static void setFitPageSpreadCenterImageToScreen(boolean fit) {
		fitPageSpreadCenterImageToScreen = fit;
	}

	/** Nothing is drawn behind the text (no ruled lines or frames are composed). */
	public static void drawSheetBackgroundElements(Canvas canvas, SheetInfo sheet, int viewW, int viewH,
			boolean nega, SheetDrawParams params, SheetDrawCallback cb) {
	}

	/** Images, then every character of the sheet. */
	public static void drawSheetForegroundElements(Canvas canvas, SheetInfo sheet, int viewW, int viewH,
			RangeColor[] ranges, boolean nega, SheetDrawParams params, SheetDrawCallback cb) {
		if (sheet == null) {
			return;
		}
		for (SheetImgInfo img : sheet.images) {
			drawImage(canvas, img, cb != null ? cb.getImageByteArray(img, 0) : null, params, cb);
		}
		drawSheetInfoCharacters(canvas, sheet, ranges, false, nega, params);
	}

	/**
	 * Draws the characters of the sheet; those inside a range get the range's colour. With
	 * onlyRanges, only the characters inside a range are drawn (redraw over a selection).
	 */
	public static void drawSheetInfoCharacters(Canvas canvas, SheetInfo sheet, RangeColor[] ranges,
			boolean onlyRanges, boolean nega, SheetDrawParams params) {
		if (sheet == null) {
			return;
		}
		int textColor = nega ? (sheet.charColor ^ 0xFFFFFF) : sheet.charColor;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(params.getDrawSize(sheet.charPx));
		Paint.FontMetrics fm = paint.getFontMetrics();
		for (SheetCharInfo c : sheet.chars) {
			if (c.typeface != paint.getTypeface()) {
				paint.setTypeface(c.typeface);
				fm = paint.getFontMetrics();
			}
			RangeColor range = findRange(ranges, c.textNo);
			if (onlyRanges && range == null) {
				continue;
			}
			paint.setColor(range != null ? range.mColor : textColor);
			float left = params.getDrawPositionX(c.box.left);
			float right = params.getDrawPositionX(c.box.right);
			float top = params.getDrawPositionY(c.box.top);
			float bottom = params.getDrawPositionY(c.box.bottom);
			// baseline so that the glyph's ascent..descent is centred in the box
			float baseline = (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f;
			canvas.drawText(String.valueOf(c.code), (left + right) / 2f, baseline, paint);
		}
	}

	/** No external characters are composed, so there is nothing to draw. */
	public static void drawSheetInfoGaijiImages(Canvas canvas, SheetInfo sheet, RangeColor[] ranges,
			boolean onlyRanges, boolean nega, SheetDrawParams params, SheetDrawCallback cb) {
	}

	/** Images carry no captions here. */
	public static void drawSheetImageCaptionElements(Canvas canvas, SheetInfo sheet, int imgIdx, int viewW, int viewH,
			RangeColor[] ranges, boolean nega, SheetDrawParams params, SheetDrawCallback cb) {
	}

	/** The image fitted into viewW x viewH with its aspect kept, centred. */
	public static Rect calculateSheetImageDrawRect(SheetImgInfo img, int viewW, int viewH, boolean mihiraki,
			int imgW, int imgH) {
		if (imgW <= 0 || imgH <= 0 || viewW <= 0 || viewH <= 0) {
			return new Rect(0, 0, Math.max(viewW, 0), Math.max(viewH, 0));
		}
		int w;
		int h;
		if ((long) imgW * viewH > (long) imgH * viewW) {
			w = viewW;
			h = (int) ((long) imgH * viewW / imgW);
		} else {
			h = viewH;
			w = (int) ((long) imgW * viewH / imgH);
		}
		int left = (viewW - w) / 2;
		int top = (viewH - h) / 2;
		return new Rect(left, top, left + w, top + h);
	}

	private static RangeColor findRange(RangeColor[] ranges, int textNo) {
		if (ranges != null) {
			for (RangeColor r : ranges) {
				if (r != null && textNo >= r.mStart && textNo <= r.mEnd) {
					return r;
				}
			}
		}
		return null;
	}

	private static void drawImage(Canvas canvas, SheetImgInfo img, byte[] bytes, SheetDrawParams params,
			SheetDrawCallback cb) {
		Rect box = img.imgRect;
		Rect dst = new Rect(params.getDrawPositionX(box.left), params.getDrawPositionY(box.top),
				params.getDrawPositionX(box.right), params.getDrawPositionY(box.bottom));
		Bitmap bitmap = bytes != null ? BitmapUtils.decodeByteArray(bytes, 0, bytes.length) : null;
		if (bitmap == null) {
			if (cb != null) {
				cb.drawAlternateImage(canvas, dst, params);
			}
			return;
		}
		Rect fit = calculateSheetImageDrawRect(img, dst.width(), dst.height(), false, bitmap.getWidth(), bitmap.getHeight());
		fit.offset(dst.left, dst.top);
		canvas.drawBitmap(bitmap, null, new RectF(fit), new Paint(Paint.FILTER_BITMAP_FLAG));
	}
}
