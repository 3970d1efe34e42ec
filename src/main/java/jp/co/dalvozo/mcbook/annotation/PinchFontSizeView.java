/*
 * Font-size preview overlay for a pinch gesture. It stays hidden until setPreview fades it in with
 * a starting level. setPreviewSize then moves the pinch level and, 200 ms after the last change,
 * reports it through the callback's onPreviewSelected. dispatchDraw paints over the inflated
 * children: a left area with an arrow between the base-size and pinch-size glyphs, which the
 * callback renders, and a right area with a row of twelve circles for levels 5 to 16. The callback
 * must be set through setPinchFontSizeCallback before any glyph is drawn or any level is reported.
 */
package jp.co.dalvozo.mcbook.annotation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import jp.co.dalvozo.mcbook.McBookUtils;
import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.ui.PreviewController;

public class PinchFontSizeView extends LinearLayout implements PreviewController {
	private final float density;
    private final int baseSize;
    private final int disabledColor;
    private final int accentColor;
    private final int textColor;
    private final int layoutWidth;
    
    private final Paint strokePaint = new Paint();
    private final Rect bounds = new Rect();
    private final RectF circleRect = new RectF();
    
    private PreviewRenderer callback = null;
    private int baseLevel = 0;
    private int pinchLevel = 0;
    /**
     * Starts equal to getDefaultPreviewCID and is replaced by the callback's value on each
     * setPreview.
     */
    private int previewCharCID = 843;

    public PinchFontSizeView(Context context) {
        this(context, null);
    }

    public PinchFontSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        final Resources res = context.getResources();
        density = res.getDisplayMetrics().density;
        // Pixels per 72 level units: a glyph size is baseSize * level / 72.
        baseSize = Math.round(McBookUtils.getDisplayDpi(context));
        accentColor = AppUtils.getThemeColor(context, ResourceIds.AttrId.mcbookAccentColor);
        disabledColor = AppUtils.getThemeColor(context, ResourceIds.AttrId.mcbookDisabledColor);
        textColor = AppUtils.getThemeColor(context, android.R.attr.textColorPrimary);
        layoutWidth = getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_pinchfontsize_layout_width);

        inflate(context, ResourceIds.LayoutId.mor_pinch_font_size, this);
        // Kept invisible so the view shows only once setPreview runs.
        setVisibility(INVISIBLE);
    }

    /**
     * Redraw is requested only when a level actually changed; postInvalidate also works off the UI
     * thread.
     */
    private void updateLevels(int baseLevel, int pinchLevel) {
        boolean invalidated = false;
        if (this.baseLevel != baseLevel) {
            this.baseLevel = baseLevel;
            invalidated = true;
        }
        if (this.pinchLevel != pinchLevel) {
            this.pinchLevel = pinchLevel;
            invalidated = true;
        }
        if (invalidated) postInvalidate();
    }
    
    @Override
    public void hidePreview() {
        // The visibility check stops repeated hide calls from restarting the fade.
        if (getVisibility() == VISIBLE) {
            setVisibility(INVISIBLE);
            AlphaAnimation animation = new AlphaAnimation(1.f, 0.f);
            animation.setDuration(200);
            startAnimation(animation);
        }
    }

    @Override
    public void setPreview(int size) {
        if (callback != null) {
            previewCharCID = callback.getPreviewCharCID();
        }
        // Both levels start equal, so the base and pinch glyphs match when the preview opens.
        updateLevels(size, size);
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0.f, 1.f);
            animation.setDuration(200);
            startAnimation(animation);
        }
    }

    @Override
    public void setPreviewSize(int size) {
        if (size != pinchLevel) {
            updateLevels(baseLevel, size);
            // Cancelling the pending runnable before posting means only the last size within 200
            // ms is reported.
            removeCallbacks(levelRunnable);
            postDelayed(levelRunnable, 200);
        }
    }

    private final Runnable levelRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads pinchLevel when it runs, not the size that was passed when it was posted.
            if (callback != null) callback.onPreviewSelected(pinchLevel);
        }
    };
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();

        int right = 0;

        //
        // レイアウト幅と領域幅が異なる場合、中央揃えをする
        //
        if (viewWidth > layoutWidth) {
            // Despite its name, right is the left offset that centres the layout width. For
            // example, with viewWidth 1000 and layoutWidth 600 the offset is 200 and the drawn
            // width is 600.
            right = viewWidth / 2 - layoutWidth / 2;
            viewWidth = layoutWidth;
        }

        final float percentage = 0.30f;

        //
        // 左エリア
        //
        bounds.set(right, 0, right + Math.round(viewWidth * percentage), viewHeight);

        int width = bounds.width();
        int height = bounds.height();

        // Vertical centre of the left area, shared by the arrow and both glyphs.
        int top = + bounds.top + Math.round(height * .5f);

        float borderRadius = width * 0.14f;
        
        int left;
        int fontSize;

        //
        // 矢印ボタン
        //
        circleRect.set(0, 0, borderRadius, borderRadius);
        // Centres a square arrow box whose side is 14% of the left area width.
        circleRect.offset(bounds.left + width/2 - borderRadius/2.f, top - borderRadius/2.f);
        OverlayDrawUtils.drawRightArrow(canvas, circleRect, accentColor);
        
        //
        // テキスト（基準）
        //
        left = bounds.left + width/2 - Math.round(width * 0.34f);
        // The product is divided as int before Math.round, so the result is truncated. For
        // example, baseSize 320 at level 10 gives 3200 / 72 = 44.
        fontSize = Math.round(baseSize * baseLevel / 72); 
        if (callback != null) {
            // The mask keeps only the RGB bits and drops the alpha byte of the theme colour. The
            // glyph box is centred on (left, top).
            callback.drawPreview(canvas, previewCharCID, left - fontSize/2, top - fontSize/2, fontSize, fontSize, textColor & 0xFFFFFF);
        }

        //
        // テキスト（ピンチ）
        //
        left = bounds.left + width/2 + Math.round(width * 0.34f);
        fontSize = Math.round(baseSize * pinchLevel / 72);
        if (callback != null) {
            callback.drawPreview(canvas, previewCharCID, left - fontSize/2, top - fontSize/2, fontSize, fontSize, textColor & 0xFFFFFF);
        }

        //
        // 右エリア
        //
        bounds.set(right + Math.round(viewWidth * percentage), 0, right + viewWidth, viewHeight);

        width = bounds.width();
        height = bounds.height();

        top = bounds.top + Math.round(height * 0.5f);

        //
        // サイズの目盛り
        //
        strokePaint.reset();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(2 * density);
        
        final float start = 0.14f;
        final float range = 0.72f;
        
        final int steps = 11;
        // For example, a right area 700 px wide gives 700 * 0.225 / 12 = 13.125, which rounds to
        // radius 13.
        borderRadius = Math.round(width * 0.225f / (steps + 1)); 
        
        // i from 0 to 11 draws twelve circles for levels 5 to 16.
        for (int i = 0; i <= steps; ++i) {
            int n = 5 + i;

            // The order matters. The pinch level is filled, the base level is outlined in accent,
            // levels below pinch are filled, and the rest are outlined in the disabled colour. A
            // base level below the pinch level stays outlined.
            if (n == pinchLevel) {
                strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                strokePaint.setColor(accentColor);
            } else if (n == baseLevel) {
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(accentColor);
            } else if (n < pinchLevel) {
                strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                strokePaint.setColor(accentColor);
            } else {
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(disabledColor);
            }
            
            // Circle centres run from 14% (i = 0) to 86% (i = 11) of the right area width.
            int cx = bounds.left + Math.round((start + range * i / steps) * width);

            canvas.drawCircle(cx, top, borderRadius, strokePaint);
        }
    }

    @Override
    public int getDefaultPreviewCID() {
        return 843;
    }
    
    @Override
    public String getDefaultPreviewCIDString() {
        return "あ";
    }

    /**
     * Also enables glyph drawing and level reporting; until it is set, only the arrow and the
     * circles are drawn.
     */
    public void setPinchFontSizeCallback(PreviewRenderer callback) {
        this.callback = callback;
    }
}
