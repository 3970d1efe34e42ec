/*
 * Draws a bitmap stretched to the drawable's bounds with filtering. At the first draw with
 * non-empty bounds, it replaces the bitmap once with a copy scaled to the bounds if the bitmap is
 * more than twice as large in both dimensions.
 */
package jp.co.dalvozo.mcbook.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import jp.co.dalvozo.mecl.BitmapUtils;

public final class ScaledBitmapDrawable extends Drawable {
    private Bitmap bitmap;
    private final Rect bounds = new Rect();
    private final Paint paint = new Paint();
    private boolean scaled = false;

    public ScaledBitmapDrawable(Bitmap bitmap) {
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        this.bitmap = bitmap;
    }

    @Override
    public final void draw(Canvas canvas) {
        copyBounds(bounds);

        // The check runs once; later bound changes reuse the chosen bitmap. A 2000x1200 bitmap in
        // 800x500 bounds gives 1000 > 800 and 600 > 500, so it is scaled to 800x500; in 800x700
        // bounds, 600 is not > 700, so the original is kept.
        if (scaled == false && bounds.width() > 0 && bounds.height() > 0) {
            if (bitmap.getWidth() / 2 > bounds.width() && bitmap.getHeight() / 2 > bounds.height()) {
                bitmap = BitmapUtils.createScaledBitmap(bitmap, bounds.width(), bounds.height());
            }

            scaled = true;
        }

        // Nothing is drawn until bounds have been non-empty at least once.
        if (scaled) {
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }
    }

    @Override
    public final int getOpacity() {
        // Opacity is reported as unknown, and the alpha and colour filter setters below ignore
        // their arguments.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public final void setAlpha(int alpha) {
        // nothing to do
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
        // nothing to do
    }
}
