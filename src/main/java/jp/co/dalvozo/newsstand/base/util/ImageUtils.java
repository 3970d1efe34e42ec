package jp.co.dalvozo.newsstand.base.util;

import android.graphics.Bitmap;

/**
 * Image helpers of the host app.
 */
public final class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * Scales a bitmap so that its longer side is size pixels, keeping the aspect ratio.
	 *
	 * @return a new bitmap; the source is left as it is
	 */
	public static Bitmap resize(Bitmap src, int size) {
		final int width = src.getWidth();
		final int height = src.getHeight();
		final float scale = (float)size / Math.max(width, height);
		final int scaledWidth = Math.max(1, Math.round(width * scale));
		final int scaledHeight = Math.max(1, Math.round(height * scale));
		return Bitmap.createScaledBitmap(src, scaledWidth, scaledHeight, true);
	}
}
