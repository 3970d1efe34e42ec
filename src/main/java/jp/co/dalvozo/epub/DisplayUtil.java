/*
 * Supplies display and image measurements for the conversion: the device's screen density, and the
 * pixel size of an image read from a ContentSource without decoding its pixels. setContext must
 * run before getDensityDpi, which reads the stored Context.
 */
package jp.co.dalvozo.epub;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.dalvozo.mcbook.content.ContentSource;

public final class DisplayUtil {

	static final String featureRelaxed = Xml.FEATURE_RELAXED;

	public static synchronized int getDensityDpi() {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int dpi = displayMetrics.densityDpi;
		// A non-positive density is replaced by 160, so the result is always positive.
		if (dpi <= 0) {
			dpi = 160;
		}
		return dpi;
	}

	private static Context context = null;
	
	public static void setContext(Context context) {
		DisplayUtil.context = context;
	}
	
	static synchronized int[] getImageSize(ContentSource content, String filePath) {
		// Stays {0, 0} when the file cannot be opened, when decoding throws or runs out of memory,
		// or when either bound is reported as zero.
		int[] imageSize = { 0, 0 };
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			is = content.open(filePath, null);
			if (is != null) {
				is = new BufferedInputStream(is);
				BitmapFactory.decodeStream(is, null, options);
				if (options.outWidth != 0 && options.outHeight != 0) {
					imageSize[0] = options.outWidth;
					imageSize[1] = options.outHeight;
				}
			}
		}
		catch (Exception e) {
			// NOP
		}
		catch (OutOfMemoryError e) {
			// NOP
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
				}
			}
			// Runs on every path, after the stream has been closed.
			content.disconnect();
		}

		return imageSize;
	}

}
