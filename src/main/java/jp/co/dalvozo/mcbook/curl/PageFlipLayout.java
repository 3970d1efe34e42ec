/*
 * Adapts a PageFlipView to the PageAnimator interface: the constructor creates the view, and each
 * interface call either forwards to the view or edits its package-private fields directly. A touch
 * flip is expected to run as startAnimation, then any number of dragPage calls, then releaseDrag
 * or cancelDrag. dragPage only moves the touch point, and the view's 20 ms tick loop started by
 * startAnimation picks it up. turnPage is the path without a curl: it swaps the bitmaps and fades
 * the old page out over the new one.
 */
package jp.co.dalvozo.mcbook.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import jp.co.dalvozo.mcbook.ui.PageAnimator;
import jp.co.dalvozo.mcbook.ui.SheetViewCallback;

public class PageFlipLayout extends RelativeLayout implements PageAnimator {
    private final PageFlipView flipView;

    public PageFlipLayout(Context context, SheetViewCallback callback) {
        super(context);
        // PageFlipView's constructor already adds its curl, background and image views to this
        // layout, so flipView is added last and sits above them until they are brought to front.
        flipView = new PageFlipView(context, this, callback);
        addView(flipView);
    }

    @Override
    public final boolean turnToPrevious() {
        return flipView.animatePrevious();
    }

    @Override
    public final boolean turnPage(boolean animate) {
        PageFlipView view = flipView;
        // A turn requested while a flip is in progress aborts that flip instead. resetFlip reports
        // the close action if a flip was animating, then the overlays are hidden and listeners get
        // code 3. Returning false tells the caller that no page was turned.
        if (view.state != PageFlipView.PageFlipStatus.PageFlipCurrentStateNone) {
            view.flipCompleted = false;
            view.resetFlip();
            view.hideEffects();
            view.refresh();
            view.notifyListener(3);
            return false;
        }

        // With no page queued through setEffectPage there is nothing to turn to, so listeners get
        // code 0.
        if (view.nextPage == null) {
            view.notifyListener(0);
            return false;
        }

        // Rotates the bitmaps: the old current page is kept in previousPage so it can be faded out
        // over the new one. nextPage is cleared, so a second call made without setEffectPage
        // reports code 0.
        view.previousPage = view.currentPage;
        view.currentPage = view.nextPage;
        view.nextPage = null;
        view.refresh();

        // The fade runs only for a shown view. The image view shows the old page fully opaque and
        // fades it to transparent over 120 ms, and animListener then clears it and sends code 3.
        // Otherwise code 3 is sent at once.
        if (view.isShown() && animate) {
            view.imageView.setImageBitmap(view.previousPage);
            view.imageView.bringToFront();
            AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setAnimationListener(view.animListener);
            animation.setDuration(120L);
            view.imageView.startAnimation(animation);
        } else {
            view.notifyListener(3);
        }

        return true;
    }

    @Override
    public final boolean startAnimation(float x, float y) {
        if (flipView.beginDrag(x, y))
            return true;
        else
            return false;
    }

    @Override
    public final boolean turnToNext() {
        return flipView.animateNext();
    }

    @Override
    public final boolean dragPage(float x, float y) {
        PageFlipView view = flipView;
        // Clamping pins x to 0..width and moves any y outside 0..height to the bottom edge; on a
        // 600×800 view, (-20, 900) becomes (0, 800).
        PointF clamped = view.clampToPage(x, y);
        x = clamped.x;
        y = clamped.y;
        boolean animating;
        // Only a flip that startAnimation has already started accepts the point. The tick loop
        // reads touchPoint on its next 20 ms tick, so no redraw is requested here.
        if (view.state == PageFlipView.PageFlipStatus.PageFlipCurrentStateFlipping) {
            view.touchPoint = new PointF(x, y);
            animating = true;
        } else {
            animating = false;
        }

        return animating;
    }

    @Override
    public final boolean canTurn() {
        return true;
    }

    @Override
    public final boolean releaseDrag() {
        if (flipView.completeFlip())
            return true;
        else
            return false;
    }

    @Override
    public final boolean cancelDrag() {
        PageFlipView view = flipView;
        // Unlike releaseDrag, the result is forced to not completed. getEndPoint therefore gets
        // false, the state becomes Cancelled, and listeners get onDirectionChanged(true).
        view.flipCompleted = false;
        view.geometry.updateCorner();
        view.touchPoint = view.geometry.getEndPoint(view.flipCompleted);
        view.state = view.flipCompleted ? PageFlipView.PageFlipStatus.PageFlipCurrentStateCompleted : PageFlipView.PageFlipStatus.PageFlipCurrentStateCancelled;
        if (view.listener != null) {
            view.listener.onDirectionChanged(view.state == PageFlipView.PageFlipStatus.PageFlipCurrentStateCancelled);
        }
        // The flip is torn down at once rather than animated back. When a next page is set,
        // resetFlip's close action restores currentPage from previousPage and reports 0.
        view.resetFlip();
        view.hideEffects();
        view.refresh();

        // flipCompleted was set to false above, so this returns false.
        if (view.flipCompleted)
            return true;
        else
            return false;
    }

    @Override
    public final boolean isAnimating() {
        return flipView.animating;
    }

    public PageAnimator getInterface() {
        return this;
    }

    @Override
    public void setEffectPage(Bitmap bitmap) {
        // Queues the page the next turn shows. turnPage and a completed flip reset it to null, so
        // it must be set again before each turn.
        flipView.nextPage = bitmap;
    }

    @Override
    public void setPageAnimationListener(PageAnimator.PageAnimationListener listener) {
        flipView.listener = listener;
    }

    @Override
    public void setSheetFlag(boolean sheet) {
        // true means single sheet; the view stores the inverse as doublePage and recomputes the
        // spine mode.
        flipView.setSingleSheet(sheet);
    }
}
