/*
 * Draws the current page bitmap and drives a page-curl animation over it, using a PageFlip object
 * for the geometry and two overlay views for the curling sheet and for the page revealed behind
 * it. A flip starts in beginDrag, which picks the corner under the touch and starts a 20 ms tick
 * that calls updateFlip until animating is cleared; the first step binds bitmaps to the overlays.
 * completeFlip or a cancel sets an end state and an end point. Once the geometry stops moving in
 * one of those states, updateFlip resets the flip, which rotates currentPage, previousPage and
 * nextPage and sends a page-change code to the listener. The direction from the SheetViewCallback
 * (0 or any other value) decides which side pages close from and where programmatic turns start.
 */
package jp.co.dalvozo.mcbook.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.dalvozo.mcbook.ui.PageAnimator;
import jp.co.dalvozo.mcbook.ui.SheetViewCallback;

final class PageFlipView extends View {
    /**
     * Lifecycle of one flip: None when idle, Begin until the first update binds the overlays,
     * Flipping while following the touch, then Cancelled or Completed after release until the
     * geometry finishes.
     */
    public enum PageFlipStatus {
        PageFlipCurrentStateNone,
        PageFlipCurrentStateBegin,
        PageFlipCurrentStateFlipping,
        PageFlipCurrentStateCancelled,
        PageFlipCurrentStateCompleted,
        PageFlipCurrentStateReady
    }

    /**
     * Derived from getDirection: 0 gives LeftCloseType and any other value gives RightCloseType.
     * It selects which corner group counts as the close side and where programmatic turns start.
     */
    enum PageCloseType {
        LeftCloseType,
        RightCloseType
    }

    PageAnimator.PageAnimationListener listener;
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    private final Paint paint = new Paint();
    private final RectF pageBounds = new RectF();
    /**
     * Outcome of the last release, read by resolveCloseAction to decide whether nextPage replaces
     * currentPage.
     */
    boolean flipCompleted = false;
    /**
     * currentPage is what onDraw paints. previousPage holds it during a flip or a fade so that a
     * cancelled flip can restore it. nextPage is the page to turn to and is set from outside.
     */
    Bitmap currentPage = null;
    Bitmap previousPage = null;
    Bitmap nextPage = null;
    /**
     * Point the geometry follows: set by beginDrag, dragPage and completeFlip, and shifted by
     * animateNext and animatePrevious.
     */
    PointF touchPoint = null;
    PageFlipStatus state;
    final PageFlip geometry;
    private boolean doublePage = false;
    private final PageCurlView curlView;
    private final CurlBackgroundView backView;
    final ImageView imageView;
    private final RelativeLayout parentLayout;
    private final SheetViewCallback directionSource;

    public PageFlipView(Context context, RelativeLayout parent, SheetViewCallback direction) {
        super(context);
        parentLayout = parent;
        directionSource = direction;

        // This runs before geometry is assigned, so updateGeometry skips its work here; it only
        // makes doublePage true, which is then passed to the PageFlip constructor.
        setSingleSheet(false);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The initial bounds are the full display size; onSizeChanged replaces them with the
        // view's real size once it is laid out.
        RectF bounds = new RectF(0.0F, 0.0F, metrics.widthPixels, metrics.heightPixels);

        setPageBounds(bounds);
        geometry = new PageFlip(bounds, doublePage);

        state = PageFlipStatus.PageFlipCurrentStateNone;

        // Both overlays start hidden and fill the parent layout; beginFlip shows them and
        // hideEffects hides them again.
        curlView = new PageCurlView(getContext(), pageBounds, geometry, directionSource);
        curlView.setVisibility(INVISIBLE);
        parentLayout.addView(curlView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        backView = new CurlBackgroundView(getContext(), pageBounds, geometry, directionSource);
        backView.setVisibility(INVISIBLE);
        parentLayout.addView(backView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Used only by turnPage's fade. FIT_XY stretches the old page over the whole layout, as
        // onDraw stretches the current page.
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setVisibility(INVISIBLE);
        parentLayout.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void setPageBounds(RectF bounds) {
        pageBounds.set(bounds);
        updateGeometry();
    }

    /**
     * Copies doublePage and the bounds into the geometry, then recomputes the spine, so
     * setSingleSheet and size changes both leave the geometry consistent.
     */
    private void updateGeometry() {
        if (geometry != null) {
            geometry.doublePage = doublePage;
            geometry.setBounds(pageBounds);
            updateSpine();
        }
    }

    /**
     * Double-page mode fixes the spine on the left for direction 0 and on the right otherwise;
     * single-page mode leaves it free. When the fixed spine is on the same side as the geometry's
     * flip direction, the corner is set to PageFlipFromRight or PageFlipFromLeft for that side.
     */
    private void updateSpine() {
        int direction = 0;
        if (directionSource != null)
            direction = directionSource.getDirection();

        if (geometry.doublePage) {
            geometry.spineMode = (direction == 0) ? PageFlip.SpineMode.MCBVPageFlipFixedSpineLeft : PageFlip.SpineMode.MCBVPageFlipFixedSpineRight;
        } else {
            geometry.spineMode = PageFlip.SpineMode.MCBVPageFlipFixedSpineFree;
        }

        if (geometry.spineMode == PageFlip.SpineMode.MCBVPageFlipFixedSpineRight && geometry.getFlipDirection() == PageFlip.FlipCorner.PageFlipFromRight) {
            geometry.corner = PageFlip.FlipCorner.PageFlipFromRight;
        }

        if (geometry.spineMode == PageFlip.SpineMode.MCBVPageFlipFixedSpineLeft && geometry.getFlipDirection() == PageFlip.FlipCorner.PageFlipFromLeft) {
            geometry.corner = PageFlip.FlipCorner.PageFlipFromLeft;
        }
    }

    /**
     * Applies the end of a flip. A completed flip promotes nextPage to currentPage and clears the
     * other two; a cancelled one restores currentPage from previousPage. It returns 1 on
     * completion and 0 otherwise, and does nothing when nextPage is null.
     */
    private int advancePages() {
        if (nextPage != null) {
            if (flipCompleted) {
                previousPage = null;
                currentPage = nextPage;
                nextPage = null;
                return 1;
            } else {
                currentPage = previousPage;
                previousPage = null;
                return 0;
            }
        }

        return 0;
    }

    /**
     * Same page rotation as advancePages, but a completion is reported as 2 instead of 1.
     */
    private int advancePagesAlt() {
        if (nextPage != null) {
            if (flipCompleted) {
                previousPage = null;
                currentPage = nextPage;
                nextPage = null;
                return 2;
            } else {
                currentPage = previousPage;
                previousPage = null;
                return 0;
            }
        }

        return 0;
    }

    /**
     * Picks the code sent to listeners when a flip ends. A flip from a corner on the close side
     * (right corners for a nonzero direction, left corners for 0) goes through advancePagesAlt and
     * reports 2 on completion; any other corner reports 1. Cancelled flips, or a missing next
     * page, give 0. Example: direction 1, corner PageFlipFromRightBottom, completed, gives 2.
     */
    private int resolveCloseAction() {
        int direction = 0;
        if (directionSource != null)
            direction = directionSource.getDirection();

        PageCloseType closeType = PageCloseType.LeftCloseType;
        if (direction == 0)
            closeType = PageCloseType.LeftCloseType;
        else
            closeType = PageCloseType.RightCloseType;

        if (!geometry.doublePage) {
            if (PageCloseType.RightCloseType == closeType) {
                if (geometry.corner == PageFlip.FlipCorner.PageFlipFromRightTop ||
                        geometry.corner == PageFlip.FlipCorner.PageFlipFromRight ||
                        geometry.corner == PageFlip.FlipCorner.PageFlipFromRightBottom)
                    return advancePagesAlt();
                else
                    return advancePages();
            } else {
                if (geometry.corner == PageFlip.FlipCorner.PageFlipFromLeftTop ||
                        geometry.corner == PageFlip.FlipCorner.PageFlipFromLeft ||
                        geometry.corner == PageFlip.FlipCorner.PageFlipFromLeftBottom)
                    return advancePagesAlt();
                else
                    return advancePages();
            }
        } else {
            if (PageCloseType.RightCloseType == closeType) {
                if (geometry.corner == PageFlip.FlipCorner.PageFlipFromRightTop ||
                        geometry.corner == PageFlip.FlipCorner.PageFlipFromRight ||
                        geometry.corner == PageFlip.FlipCorner.PageFlipFromRightBottom)
                    return advancePagesAlt();
                else
                    return advancePages();
            } else {
                if (geometry.corner == PageFlip.FlipCorner.PageFlipFromLeftTop ||
                        geometry.corner == PageFlip.FlipCorner.PageFlipFromLeft ||
                        geometry.corner == PageFlip.FlipCorner.PageFlipFromLeftBottom)
                    return advancePagesAlt();
                else
                    return advancePages();
            }
        }
    }

    /**
     * A flip still running is ended first, which reports its result to listeners. The 20 ms tick
     * is scheduled only when none is running, and a tick still queued from an ended flip is
     * removed first, so only one tick loop exists.
     */
    private void startFlipAnimation() {
        if (animating) {
            resetFlip();
        }

        // Begin makes the first updateFlip bind the overlays; listeners get onAnimationEnd here,
        // when the flip starts.
        state = PageFlipStatus.PageFlipCurrentStateBegin;
        if (listener != null)
            listener.onAnimationEnd();
        // The first step runs synchronously, so the overlays appear before the first tick 20 ms
        // later.
        updateFlip();
        if (!animating) {
            animating = true;
            removeCallbacks(tickRunnable);
            postDelayed(tickRunnable, 20L);
        }
    }

    /**
     * One animation step. If the geometry reports no further motion after a release (Completed or
     * Cancelled), the flip is torn down and the step ends. Otherwise a Begin state binds the
     * overlays and becomes Flipping, and the curl is recomputed and redrawn.
     */
    private void updateFlip() {
        if (!geometry.animateTouch(touchPoint, state == PageFlipStatus.PageFlipCurrentStateFlipping)) {
            if (state == PageFlipStatus.PageFlipCurrentStateCompleted || state == PageFlipStatus.PageFlipCurrentStateCancelled) {
                // resetFlip clears animating, which makes the tick loop stop at its next run, and
                // it reports the close action.
                resetFlip();
                hideEffects();
                refresh();
                return;
            }
        }

        if (state == PageFlipStatus.PageFlipCurrentStateBegin) {
            beginFlip();
            state = PageFlipStatus.PageFlipCurrentStateFlipping;
        }

        advanceFlip();
    }

    /**
     * Either branch sets both the curling sheet and the page behind it to nextPage.
     */
    private void bindRightStaticPage() {
        if (geometry.corner == PageFlip.FlipCorner.PageFlipFromRightTop ||
                geometry.corner == PageFlip.FlipCorner.PageFlipFromRight ||
                geometry.corner == PageFlip.FlipCorner.PageFlipFromRightBottom)
            bindNextPageAlt();
        else
            bindNextPage();
    }

    private void bindLeftStaticPage() {
        if (geometry.corner == PageFlip.FlipCorner.PageFlipFromLeftTop ||
                geometry.corner == PageFlip.FlipCorner.PageFlipFromLeft ||
                geometry.corner == PageFlip.FlipCorner.PageFlipFromLeftBottom)
            bindNextPageAlt();
        else
            bindNextPage();
    }

    private void bindNextPage() {
        this.curlView.curlBitmap = this.nextPage;
        this.backView.behindBitmap = this.nextPage;
    }

    private void bindNextPageAlt() {
        this.curlView.curlBitmap = this.nextPage;
        this.backView.behindBitmap = this.nextPage;
    }

    /**
     * In double-page mode, a flip from a right corner curls nextPage over the current page and
     * makes nextPage current at once. From any other corner, the current page curls away to reveal
     * nextPage. Nothing is bound when nextPage is null.
     */
    private void bindRightPages() {
        if (geometry.corner == PageFlip.FlipCorner.PageFlipFromRightTop ||
                geometry.corner == PageFlip.FlipCorner.PageFlipFromRight ||
                geometry.corner == PageFlip.FlipCorner.PageFlipFromRightBottom) {
            if (nextPage != null)
                swapPages();
        } else {
            if (nextPage != null)
                bindPreviousPage();
        }
    }

    /**
     * Mirror of bindRightPages for the left-side corners.
     */
    private void bindLeftPages() {
        if (geometry.corner == PageFlip.FlipCorner.PageFlipFromLeftTop ||
                geometry.corner == PageFlip.FlipCorner.PageFlipFromLeft ||
                geometry.corner == PageFlip.FlipCorner.PageFlipFromLeftBottom) {
            if (nextPage != null)
                swapPages();
        } else {
            if (nextPage != null)
                bindPreviousPage();
        }
    }

    private void bindPreviousPage() {
        this.curlView.curlBitmap = this.currentPage;
        this.backView.behindBitmap = this.nextPage;
    }

    /**
     * currentPage changes before the flip ends, so a cancel restores the value that beginFlip
     * saved in previousPage.
     */
    private void swapPages() {
        this.curlView.curlBitmap = this.nextPage;
        this.backView.behindBitmap = this.currentPage;
        currentPage = nextPage;
    }

    private void beginFlip() {
        hideEffects();

        // Saved before binding, because swapPages overwrites currentPage; advancePages restores it
        // when the flip is cancelled.
        previousPage = currentPage;

        int direction = 0;
        if (directionSource != null)
            direction = directionSource.getDirection();

        PageCloseType closeType = PageCloseType.LeftCloseType;
        if (direction == 0)
            closeType = PageCloseType.LeftCloseType;
        else
            closeType = PageCloseType.RightCloseType;

        if (!geometry.doublePage) {
            if (PageCloseType.RightCloseType == closeType) {
                bindRightStaticPage();
            } else if (PageCloseType.LeftCloseType == closeType) {
                bindLeftStaticPage();
            }
        } else {
            if (PageCloseType.RightCloseType == closeType) {
                bindRightPages();
            } else if (PageCloseType.LeftCloseType == closeType) {
                bindLeftPages();
            }
        }

        // Order matters: the background is brought to front first and the curl view second, so the
        // curling sheet draws above the revealed page and both draw above this view.
        backView.setVisibility(VISIBLE);
        backView.bringToFront();
        curlView.setVisibility(VISIBLE);
        curlView.bringToFront();
    }

    private void advanceFlip() {
        geometry.updateCurl();
        refresh();
    }

    /**
     * Redraws this view and both overlays; postInvalidate queues each redraw on the UI thread.
     */
    final void refresh() {
        postInvalidate();
        if (curlView != null)
            curlView.postInvalidate();
        if (backView != null)
            backView.postInvalidate();
    }

    /**
     * Codes sent in these files: 0 for no next page or a cancelled flip, 1 or 2 from
     * resolveCloseAction, and 3 after turnPage or an aborted flip.
     */
    final void notifyListener(int param) {
        if (listener != null)
            listener.onPageChanged(param);
    }

    public final void setSingleSheet(boolean sheet) {
        doublePage = !sheet;
        updateGeometry();
    }

    /**
     * Starts a flip only when both currentPage and nextPage are set and the clamped point lies on
     * a corner the geometry recognises. A press away from any corner during a flip cancels that
     * flip and returns false.
     */
    public final boolean beginDrag(float x, float y) {
        PointF clamped = clampToPage(x, y);
        x = clamped.x;
        y = clamped.y;

        boolean ret = false;

        if (currentPage != null && nextPage != null) {
            PointF point = new PointF(x, y);
            PageFlip.FlipCorner corner = geometry.getCornerAt(point);

            if (state == PageFlipStatus.PageFlipCurrentStateFlipping && corner == PageFlip.FlipCorner.PageFlipFromNowhere) {
                flipCompleted = false;
                resetFlip();
                hideEffects();
                refresh();
                return ret;
            }

            if (corner == PageFlip.FlipCorner.PageFlipFromNowhere)
                return ret;

            touchPoint = point;
            // Any running flip is ended before the corner is replaced, so its close action is
            // resolved with the old corner.
            resetFlip();
            geometry.corner = corner;
            // In double-page mode updateSpine may replace the chosen corner with the middle corner
            // of the spine's side.
            updateSpine();
            geometry.resetPoints(touchPoint);
            geometry.animateTouch(touchPoint, state == PageFlipStatus.PageFlipCurrentStateFlipping);
            startFlipAnimation();
            ret = true;
        }

        return ret;
    }

    /**
     * Returns a new point with x clamped to 0..width; on a 600×800 view, (-5, 300) becomes (0,
     * 300).
     */
    final PointF clampToPage(float x, float y) {
        PointF clamped = new PointF(x, y);

        if (0.0F > x)
            clamped.x = 0.0F;
        else if (getWidth() < x)
            clamped.x = getWidth();

        // A y outside the view snaps to the bottom edge.
        if (0.0F > y || getHeight() < y)
            clamped.y = getHeight();

        return clamped;
    }

    /**
     * Decides the release outcome from the geometry, then aims touchPoint at the end point for
     * that outcome. The tick loop animates toward it, and updateFlip tears the flip down once the
     * geometry stops. Listeners get onDirectionChanged(true) for a cancel, and the return value is
     * whether the flip will complete.
     */
    public final boolean completeFlip() {
        boolean ret = false;

        flipCompleted = geometry.isFlipReady();
        geometry.updateCorner();
        touchPoint = geometry.getEndPoint(flipCompleted);
        state = flipCompleted ? PageFlipStatus.PageFlipCurrentStateCompleted : PageFlipStatus.PageFlipCurrentStateCancelled;

        if (listener != null) {
            listener.onDirectionChanged(state == PageFlipStatus.PageFlipCurrentStateCancelled);
        }

        ret = flipCompleted;

        return ret;
    }

    /**
     * Keeps the 20 ms tick loop running while true; set by startFlipAnimation and cleared only by
     * resetFlip.
     */
    boolean animating = false;

    /**
     * The state always returns to None, but the redraw and the listener code are sent only when a
     * flip was animating, so repeated calls report once.
     */
    final void resetFlip() {
        state = PageFlipStatus.PageFlipCurrentStateNone;
        if (animating) {
            animating = false;
            refresh();
            notifyListener(resolveCloseAction());
        }
    }

    /**
     * Hides both overlays and drops their bitmaps. It leaves the page fields alone, so the page
     * that onDraw paints is unchanged.
     */
    final void hideEffects() {
        this.curlView.setVisibility(INVISIBLE);
        this.curlView.curlBitmap = null;
        this.backView.setVisibility(INVISIBLE);
        this.backView.behindBitmap = null;
        invalidate();
    }

    /**
     * Ends turnPage's fade: clearing the image releases the old page from the image view before
     * code 3 is sent.
     */
    final Animation.AnimationListener animListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            if (imageView != null) {
                imageView.setImageBitmap(null);
                notifyListener(3);
            }
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Simulates a quick drag. It starts at the centre of a corner-sized square at the bottom of
     * the close side, moves the touch a quarter page width toward the other side and releases at
     * once. Example: pageWidth 1000, pageHeight 1600, cornerRatio 0.1, bounds right and bottom at
     * 1000 and 1600, direction 0: it starts at (950, 1520) and moves to (700, 1519).
     */
    public final boolean animateNext() {
        if (nextPage == null) {
            notifyListener(0);
            return false;
        }

        int direction = 0;
        if (directionSource != null)
            direction = directionSource.getDirection();

        PageCloseType closeType = PageCloseType.LeftCloseType;
        if (direction == 0)
            closeType = PageCloseType.LeftCloseType;
        else
            closeType = PageCloseType.RightCloseType;

        float width = geometry.pageWidth * geometry.cornerRatio;
        float height = geometry.pageHeight * geometry.cornerRatio;
        float offset = geometry.pageWidth / 4.0F;

        PointF point = new PointF();

        if (PageCloseType.LeftCloseType == closeType)
            point.x = pageBounds.right - width / 2.0F;
        else
            point.x = pageBounds.left + width / 2.0F;

        point.y = pageBounds.bottom - height / 2.0F;

        try {
            // During a running flip its touch point is moved further; otherwise beginDrag starts a
            // new flip at the computed corner.
            if (!animating)
                beginDrag(point.x, point.y);

            if (PageCloseType.LeftCloseType == closeType)
                touchPoint.x -= offset;
            else
                touchPoint.x += offset;

            touchPoint.y -= 1.0F;
            updateFlip();
            completeFlip();

        } catch (Exception e) {
            // On any failure the flip is still released and torn down, so the state returns to
            // None.
            e.printStackTrace();
            completeFlip();
            resetFlip();
        }

        // Returns true whenever nextPage was set, even if no flip could start.
        return true;
    }

    /**
     * Mirror of animateNext: it starts from the opposite bottom corner and moves the other way,
     * and it also needs nextPage, the page the flip turns to.
     */
    public final boolean animatePrevious() {
        if (nextPage == null) {
            notifyListener(0);
            return false;
        }

        int direction = 0;
        if (directionSource != null)
            direction = directionSource.getDirection();

        PageCloseType closeType = PageCloseType.LeftCloseType;
        if (direction == 0)
            closeType = PageCloseType.LeftCloseType;
        else
            closeType = PageCloseType.RightCloseType;

        float width = geometry.pageWidth * geometry.cornerRatio;
        float height = geometry.pageHeight * geometry.cornerRatio;
        float offset = geometry.pageWidth / 4.0F;

        PointF point = new PointF();

        if (PageCloseType.LeftCloseType == closeType)
            point.x = pageBounds.left + width / 2.0F;
        else
            point.x = pageBounds.right - width / 2.0F;

        point.y = pageBounds.bottom - height / 2.0F;

        try {
            if (!animating)
                beginDrag(point.x, point.y);

            if (PageCloseType.LeftCloseType == closeType)
                touchPoint.x += offset;
            else
                touchPoint.x -= offset;

            touchPoint.y -= 1.0F;
            updateFlip();
            completeFlip();

        } catch (Exception e) {
            e.printStackTrace();
            completeFlip();
            resetFlip();
        }

        return true;
    }

    /**
     * Reschedules itself every 20 ms while animating; once resetFlip clears the flag, the next run
     * stops the loop.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public final void run() {
            if (animating) {
                updateFlip();
                postDelayed(tickRunnable, 20L);
            }
        }
    };

    /**
     * Paints currentPage stretched over the whole view with bitmap filtering, holding the bitmap's
     * lock so other code that synchronizes on the same bitmap is excluded during the draw.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentPage != null) {
            synchronized (currentPage) {
                srcRect.set(0, 0, currentPage.getWidth(), currentPage.getHeight());
                dstRect.set(0, 0, getWidth(), getHeight());
                paint.reset();
                paint.setFilterBitmap(true);
                canvas.drawBitmap(currentPage, srcRect, dstRect, paint);
            }
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Keeps the page bounds and geometry equal to the laid-out size instead of the display
        // size used in the constructor.
        setPageBounds(new RectF(0.0F, 0.0F, w, h));
    }
}
