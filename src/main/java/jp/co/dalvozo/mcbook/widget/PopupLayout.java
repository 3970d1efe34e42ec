/*
 * Places a popup panel next to an anchor rectangle inside its parent view, and shows or hides it
 * with enter and exit animations. showAt stores the anchor and an alignment mode, then posts
 * placeRunnable so that placement runs later on the UI message queue rather than inside the
 * caller. The runnable reads the parent's size and its own size, picks x and y for the mode, and
 * applies them as layout margins. It then raises the view and animates it in if it was hidden,
 * while hide cancels any queued placement and animates the view out.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import jp.co.dalvozo.mcbook.ResourceIds.AnimId;
import jp.co.dalvozo.mcbook.ResourceIds.AttrId;
import jp.co.dalvozo.mcbook.ResourceIds.DimenId;
import jp.co.dalvozo.mcbook.content.AppUtils;

public class PopupLayout extends RelativeLayout {
    /**
     * Anchor bounds in the parent's coordinates, kept between calls, so showAt with null bounds
     * reuses the previous rectangle.
     */
    private final Rect anchorRect = new Rect();
    // 0: below or above the anchor, 1: beside the anchor, 2: below or above the anchor, centered on it
    protected int anchorAlignment = 1;

    /**
     * Gap in pixels between anchor and popup, added only when the popup goes below the anchor in
     * mode 0 or to its right in mode 1.
     */
    private final int markSize;
    private final Runnable placeRunnable = new Runnable() {
        @Override
        public final void run() {
            int containerWidth;
            int containerHeight;
            int x;
            int y;

            ViewParent parent = getParent();
            if (parent instanceof View) {
                View view = (View) parent;
                containerWidth = view.getWidth();
                containerHeight = view.getHeight();
            } else {
                containerWidth = getWidth();
                containerHeight = getHeight();
            }

            int viewWidth = getWidth();
            int viewHeight = getHeight();
            Rect r = anchorRect;

            // Each mode tries a preferred side first and falls back when the popup would run past
            // the container's right or bottom edge; every case assigns both x and y.
            switch (anchorAlignment) {
                case 0: {
                    // set when the popup fits neither below nor above and has to cover the anchor
                    boolean overlapping = false;
                    // Below the anchor first, then above it. Example: container 1000x800, view
                    // 300x200, anchor (100,700)-(200,750), markSize 10: y = 760 leaves 40 < 200,
                    // so y = 700 - 200 = 500; then x = centerX 150 fits because 850 >= 300.
                    y = r.bottom + markSize;
                    if ((containerHeight - y) < viewHeight) {
                        y = r.top - viewHeight;
                        if (y < 0) {
                            y = containerHeight - viewHeight;
                            overlapping = true;
                        }
                    }

                    if (overlapping) {
                        x = r.right;
                        if ((containerWidth - x) < viewWidth) {
                            x = r.left - viewWidth;
                            if (x < 0)
                                x = 0;
                        }
                    } else {
                        x = r.centerX();
                        if ((containerWidth - x) < viewWidth)
                            x = containerWidth - viewWidth;
                    }
                    break;
                }
                case 1: {
                    // Left of the anchor first, then right of it plus the gap. Example: anchor
                    // (50,100)-(150,140), view 300 wide: x = -250, so x = 160; with a 1000-wide
                    // container that fits, and y = centerY 120. If neither side fits, x becomes 0
                    // and the popup goes below or above the anchor.
                    x = r.left - viewWidth;
                    if (x < 0) {
                        x = r.right + markSize;
                        if ((containerWidth - x) < viewWidth) {
                            x = 0;
                            y = r.bottom;
                            if ((containerHeight - y) < viewHeight) {
                                y = r.top - viewHeight;
                                if (y < 0)
                                    y = 0;
                            }
                        } else {
                            y = r.centerY();
                            if ((containerHeight - y) < viewHeight) {
                                y = containerHeight - viewHeight;
                            }
                        }
                    } else {
                        y = r.centerY();
                        if ((containerHeight - y) < viewHeight) {
                            y = containerHeight - viewHeight;
                        }
                    }
                    break;
                }
                case 2: {
                    // Centers horizontally on the anchor and clamps into the container; the 0
                    // clamp runs last, so a popup wider than the container stays left-aligned.
                    // Vertically it goes below, then above, then flush with the container bottom.
                    x = r.centerX() - viewWidth / 2;
                    if ((containerWidth - x) < viewWidth) {
                        x = containerWidth - viewWidth;
                    }
                    if (x < 0) {
                        x = 0;
                    }

                    y = r.bottom;
                    if ((containerHeight - y) < viewHeight) {
                        y = r.top - viewHeight;
                        if (y < 0) {
                            y = containerHeight - viewHeight;
                        }
                    }
                    break;
                }
                default: {
                    y = 0;
                    x = 0;
                    break;
                }
            }

            Point result = new Point(x, y);
            LayoutParams params = (LayoutParams) getLayoutParams();
            // The cast needs RelativeLayout params from the parent; setLayoutParams requests a new
            // layout that moves the view to the offset.
            params.setMargins(result.x, result.y, -result.x, -result.y);
            setLayoutParams(params);

            bringToFront();

            // The enter animation plays only when going from hidden to visible, so a repeated
            // showAt just moves the popup.
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
                clearAnimation();
                startAnimation(AnimationUtils.loadAnimation(getContext(), AnimId.mor_popup_enter));
            }
        }
    };

    public PopupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources r = getResources();

        markSize = r.getDimensionPixelSize(DimenId.mor_sheet_selection_mark_size);

        setBackgroundResource(AppUtils.getThemeAttributeResourceId(
                getContext(), AttrId.mcbookPopupBackground));
    }

    /**
     * Dropping the queued placement first stops a pending showAt from making the popup visible
     * again after it is hidden. The exit animation runs only if the view was visible, and
     * INVISIBLE keeps its layout space.
     */
    public final void hide() {
        removeCallbacks(placeRunnable);
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);
            clearAnimation();
            startAnimation(AnimationUtils.loadAnimation(getContext(), AnimId.mor_popup_exit));
        }
    }

    public final void showAt(Rect bounds, int alignment) {
        if (bounds != null)
            anchorRect.set(bounds);
        anchorAlignment = alignment;
        // Removing before posting leaves at most one queued placement, so rapid calls settle on
        // the last anchor and alignment.
        removeCallbacks(placeRunnable);
        post(placeRunnable);
    }

    /**
     * Consumes every touch so that presses on the popup's empty area stop here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }
}
