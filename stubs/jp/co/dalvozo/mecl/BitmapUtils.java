// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls.
package jp.co.dalvozo.mecl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Thin wrappers over BitmapFactory and Bitmap; null means the decode failed or memory ran out.
 */
public final class BitmapUtils {
	private BitmapUtils() {
	}

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		try {
			return Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap createScaledBitmap(Bitmap src, int width, int height) {
		try {
			return Bitmap.createScaledBitmap(src, width, height, true);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
		try {
			return BitmapFactory.decodeByteArray(data, offset, length, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
		return decodeByteArray(data, offset, length, null);
	}

	public static Bitmap decodeResource(Resources res, int id) {
		return decodeResource(res, id, null);
	}

	public static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
		try {
			return BitmapFactory.decodeResource(res, id, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** Decodes with the sample size that keeps the image at least maxW x maxH. */
	public static Bitmap decodeScaledByteArray(byte[] data, int offset, int length, int maxW, int maxH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, offset, length, opts);
		opts.inSampleSize = getBitmapSampleSize(opts.outWidth, opts.outHeight, maxW, maxH);
		opts.inJustDecodeBounds = false;
		return decodeByteArray(data, offset, length, opts);
	}

	public static Bitmap decodeScaledResource(Resources res, int id, int maxW, int maxH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, opts);
		opts.inSampleSize = getBitmapSampleSize(opts.outWidth, opts.outHeight, maxW, maxH);
		opts.inJustDecodeBounds = false;
		return decodeResource(res, id, opts);
	}

	/** The largest power of 2 that keeps width/size >= reqW and height/size >= reqH. */
	public static int getBitmapSampleSize(int width, int height, int reqW, int reqH) {
		int size = 1;
		if (reqW <= 0 || reqH <= 0) {
			return size;
		}
		while (width / (size * 2) >= reqW && height / (size * 2) >= reqH) {
			size *= 2;
		}
		return size;
	}

	/** Less than a quarter of the heap left. */
	public static boolean isLowMemory() {
		Runtime rt = Runtime.getRuntime();
		long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
		return free < rt.maxMemory() / 4;
	}
}
