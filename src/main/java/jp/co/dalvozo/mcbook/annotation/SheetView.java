/*
 * A FrameLayout that shows one rendered page from a MeclWrapper at a time, turns pages through a
 * swappable PageAnimator, and routes touch, key and trackball input to selection, fast-forward,
 * pinch-to-font-size, anchor and image handlers. Pages are drawn into bitmaps held by the inner
 * PageCache: each render goes into the work slot, which is then swapped into the current, next or
 * previous slot. After a turn the animator calls back, the cache rotates and the neighbouring
 * pages are prefetched by runnables posted to the view. New settings land in storedParams and
 * reach displayParams only when a reload runs on a worker thread, after which the page is
 * re-rendered and the animator reveals it. Layout recalculation runs as four handler messages in a
 * fixed order, and most entry points check viewState, busy, turning and pageLoading before acting.
 */
package jp.co.dalvozo.mcbook.annotation;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.CacheFiles;
import jp.co.dalvozo.mcbook.GestureUtil;
import jp.co.dalvozo.mcbook.McBookUtils;
import jp.co.dalvozo.mcbook.MeclWrapper;
import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.curl.CurlPageView;
import jp.co.dalvozo.mcbook.curl.PageFlipLayout;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.ui.ActionHandler;
import jp.co.dalvozo.mcbook.ui.AnchorTouchListener;
import jp.co.dalvozo.mcbook.ui.AudioPlayer;
import jp.co.dalvozo.mcbook.ui.BookDataSource;
import jp.co.dalvozo.mcbook.ui.FastForwardController;
import jp.co.dalvozo.mcbook.ui.PageAnimator;
import jp.co.dalvozo.mcbook.ui.PageDrawer;
import jp.co.dalvozo.mcbook.ui.PanelController;
import jp.co.dalvozo.mcbook.ui.PreviewController;
import jp.co.dalvozo.mcbook.ui.SelectionController;
import jp.co.dalvozo.mcbook.ui.SheetController;
import jp.co.dalvozo.mcbook.ui.SheetViewCallback;
import jp.co.dalvozo.mcbook.ui.TextPager;
import jp.co.dalvozo.mcbook.d.Setting;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.RangeColor;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetGaijiInfo;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.SheetVideoInfo;

/**
 * Implements the pager, renderer and callback interfaces itself, so the controllers it holds and
 * the SheetDrawUtils drawing calls can call back into it. The page animator view is inserted at
 * child index 0, beneath the HTML view, overlay and progress view that the constructor adds.
 */
public class SheetView extends FrameLayout implements TextPager, FastForwardController.FastForwardListener,
        PreviewController.PreviewRenderer, SelectionController.SelectionRenderer, SheetViewCallback,
        SheetDrawUtils.SheetDrawCallback {

    /**
     * Fired from updatePageState once a page settles with no further reload pending. savedPosition
     * is the sheet number recorded by the last page move or seek, and topTextNo is 0 when no sheet
     * is loaded.
     */
    public interface OnPageUpdatedListener {
        void onPageUpdated(SheetView view, int sheetNo, int savedPosition, int topTextNo);
    }

    /**
     * Called in the third recalculation step, just before finishRecalculation runs; its boolean
     * result is ignored.
     */
    public interface OnPreDrawListener {
        boolean onPreDraw();
    }

    /**
     * Lifecycle values in increasing order. Recalculation moves through NONE, RECALCULATING,
     * APPLYING and ACTIVE, and refreshPage treats any value below VIEW_STATE_ACTIVE as not ready,
     * so new states must keep this ordering.
     */
    private final static int VIEW_STATE_NONE           = 0;
    private final static int VIEW_STATE_RECALCULATING  = 1;
    private final static int VIEW_STATE_APPLYING       = 3;
    private final static int VIEW_STATE_ACTIVE         = 5;
    /**
     * Only onKeyUp looks at this state; while it holds, the menu and search keys are consumed.
     */
    private final static int VIEW_STATE_LOCKED         = 7;

    /**
     * Values held in TouchState.state. setTouchState runs an exit action for the old value and an
     * entry action for the new one, so these must change only through that method.
     */
    private final static int TOUCH_STATE_IDLE            = 0;
    private final static int TOUCH_STATE_DRAG_SELECTION  = 1;
    private final static int TOUCH_STATE_TAP_SELECTION   = 2;
    private final static int TOUCH_STATE_CHANGE_FONTSIZE = 3;
    private final static int TOUCH_STATE_FAST_FORWARD    = 4;
    private final static int TOUCH_STATE_CURLVIEW        = 5;

    /**
     * Message codes for SheetHandler. Each step posts the next one, so a single recalculate() call
     * walks STEP1 through STEP4 in order.
     */
    private final static int MSG_RECALC_STEP1 = 0;
    private final static int MSG_RECALC_STEP2 = 1;
    private final static int MSG_RECALC_STEP3 = 3;
    private final static int MSG_RECALC_STEP4 = 4;

    /**
     * Kinds stored in animationType. applyPageChange records savedPosition only for CW_ANIM_PAGES
     * and CW_ANIM_UPDATE_SEEK, so a plain reload leaves the saved position unchanged.
     */
    private final static int CW_ANIM_PAGES       = 1;
    private final static int CW_ANIM_UPDATE_SEEK = 4;
    private final static int CW_ANIM_RELOAD      = 5;

    // directions reported by the page animator
    private final static int PAGE_CHANGE_NONE     = 0;
    private final static int PAGE_CHANGE_FORWARD  = 1;
    private final static int PAGE_CHANGE_BACKWARD = 2;
    /**
     * RECALC keeps the same sheet but drops both cached neighbours and prefetches them again.
     */
    private final static int PAGE_CHANGE_RECALC   = 3;

    // actions reported by the tap area
    private final static int CW_ACTION_NEXT = 1;
    private final static int CW_ACTION_PREV = 2;
    /**
     * Only onSingleTapConfirmed reacts to MENU; handleSwipeAction treats it like no action.
     */
    private final static int CW_ACTION_MENU = 3;

    /**
     * Background kinds taken from SheetParams.background. drawSheetContent also substitutes
     * CW_BG_NEGA whenever displayParams.nega is set, whatever background was chosen.
     */
    private final static int CW_BG_COLOR1 = 1;
    private final static int CW_BG_COLOR2 = 2;
    private final static int CW_BG_COLOR3 = 3;
    private final static int CW_BG_NEGA   = 4;
    private final static int CW_BG_CUSTOM = 5;

    /**
     * The pageEffect value that selects PageFlipLayout; every other value selects CurlPageView and
     * is passed to it as its mode.
     */
    private final static int CW_SHEET_EFFECT_SLIDE = 3;

    /**
     * Corner marks drawn by drawPageMarks. Each is decoded on first use and then kept for the life
     * of the view.
     */
    private Bitmap                imageMarkBitmap;
    private Bitmap                imageMarkBitmap2;
    /**
     * At most one of these two animator views is kept. applyPageEffect removes and drops the other
     * whenever the effect mode changes.
     */
    private CurlPageView          popupAnimView;
    private PageFlipLayout        slideAnimView;
    /**
     * The active animator, pointing to whichever animator view is in use. It stays null until
     * applyPageEffect first runs, so callers check it before use.
     */
    PageAnimator                  pageAnimator;
    private View                  progressView;
    /**
     * Compared with the VIEW_STATE constants. Only VIEW_STATE_ACTIVE allows reloads and page-state
     * updates.
     */
    private int                   viewState        = VIEW_STATE_NONE;
    private final TouchState      touchState       = new TouchState();
    private SheetDrawUtils.SheetDrawCallback drawCallback;
    /**
     * The sheet being shown, changed only through setCurrentSheet (which ignores null) and inside
     * synchronized(this) blocks. PageCache keeps its own SheetInfo for each bitmap, and turnPage
     * and the prefetchers read sheet numbers from there rather than from this field.
     */
    SheetInfo                     currentSheet;
    final PageCache               pageCache        = new PageCache();
    private int                   progressGravity  = Gravity.CENTER;
    /**
     * Holds the font size. A pinch reads it when font-size mode starts, and onPreviewSelected
     * writes the chosen size back.
     */
    private Setting<Integer>      valueController;
    private BookDataSource        contentTableCallback;
    private SheetController       sheetEventListener;
    private AnchorTouchListener   anchorEventListener;
    private PanelController       panelController;
    private ActionHandler         sheetTapArea;
    private SelectionController   sheetSelection;
    private PreviewController     sheetPinchFontSize;
    private FastForwardController sheetFastForward;
    private PageDrawer            sheetUserData;
    private TextPositionView      pageSeekBar;
    /**
     * True from reloadSheetAsync until that reload's render callback runs. While set, prefetches
     * skip rendering, turns and refreshes are refused and anchor lookup is skipped.
     */
    boolean                       busy;
    /**
     * Set by applyPageChange when the sheet just moved to has a popup image with a nonzero page
     * index. The next forward or backward change then re-renders both neighbours instead of one.
     */
    private boolean               pendingPageLoad;
    /**
     * The background kind that backgroundBitmap was decoded for. A mismatch in drawSheetContent
     * recycles the bitmap so it is decoded again.
     */
    private int                   backgroundType;
    private Bitmap                backgroundBitmap;
    /**
     * Settings the current rendering uses. Only reloadSheetInBackground copies storedParams into
     * it (pageEffect is also copied early in setDisplayParams), and needsReload compares the two
     * to decide whether a reload is due.
     */
    private final SheetParams     displayParams    = new SheetParams();
    /**
     * Size that pages are rendered at. It is taken from pendingWidth and pendingHeight only during
     * a reload, so a resize reaches the rendered pages through updatePageState and reload.
     */
    private int                   viewWidth;
    private int                   viewHeight;
    private final SheetParams     storedParams     = new SheetParams();
    /**
     * Latest size reported by onSizeChanged, waiting to be applied by the next reload.
     */
    private int                   pendingWidth;
    private int                   pendingHeight;
    /**
     * Shared drawing parameters. renderPage and redrawSelection set and use them while holding
     * their lock.
     */
    SheetDrawUtils.SheetDrawParams drawParams      = new SheetDrawUtils.SheetDrawParams();
    /**
     * Sheet number recorded after a page move or seek and passed to OnPageUpdatedListener.
     */
    private int                   savedPosition;
    /**
     * A requested jump. updatePageState reloads only when pendingTextPos lies outside the current
     * sheet's text range; when pendingTextPosEnd is also >= 0, the range becomes a selection once
     * the page settles.
     */
    private boolean               pendingTextJump;
    private int                   pendingTextPos    = -1;
    private int                   pendingTextPosEnd = -1;
    /**
     * The kind of the last reload, one of the CW_ANIM values. Any forward or backward page change
     * sets it to CW_ANIM_PAGES.
     */
    private int                   animationType;
    private Point                 touchDownPoint;
    /**
     * Selection range requested through setPagePosition, with -1 meaning none. cachedPosX and
     * cachedPosY hold the range the last render used, and redrawSelection keeps redrawing until
     * the two pairs agree.
     */
    private int[]                 pagePosition     = new int[]{-1, -1};
    /**
     * Distances between two fingers at pinch start and at the latest move. pinchFontSize is the
     * font size read when font-size mode began.
     */
    private int                   pinchStart;
    private int                   pinchCurrent;
    private int                   pinchFontSize;
    /**
     * Set by requestReload; updatePageState then performs a full reload whatever else has changed.
     */
    private boolean               pendingPageTurn;
    /**
     * Cleared on ACTION_DOWN when that touch only closed a panel or dropped a selection, so the
     * tap that follows is not also handled as a page tap.
     */
    private boolean               touchAllowed     = true;
    /**
     * When false on a device that McBookUtils does not report as a tablet, the reload disables
     * mihiraki whatever the settings say.
     */
    private boolean               spreadWithSmartphone;
    private boolean               suppressAnimation;
    /**
     * Runs the recalculation steps on the thread that created the view.
     */
    private final Handler         handler          = new SheetHandler(this);
    MeclWrapper                   meclWrapper;
    private String                contentId;
    /**
     * Passed to the content-directory and content-size lookups; -1 until a sub-content is set.
     */
    private int                   subContentIndex  = -1;
    public boolean                popup;
    /**
     * True while a redrawSelection pass or its delayed repeat is pending, so overlapping calls are
     * dropped.
     */
    private boolean               drawScheduled;
    private int                   cachedPosX       = -1;
    private int                   cachedPosY       = -1;
    /**
     * True between the double-tap detector's ACTION_DOWN and its end. While it is set, a drag of
     * more than ten density-scaled pixels in onTouchEvent starts fast forward.
     */
    private boolean               touched;
    private boolean               multiTouch;
    /**
     * Index in currentSheet of the popup or viewmode-2 image that both pinch fingers started on,
     * or -1 for none.
     */
    private int                   pinchImageIndex  = -1;
    /**
     * Position of the last ACTION_DOWN seen by the double-tap listener; fast forward uses it as
     * its starting point.
     */
    private int                   touchDownX;
    private int                   touchDownY;
    /**
     * Time of the last trackball-driven turn, used to allow at most one turn per 500 ms.
     */
    private long                  lastTrackballTime;
    /**
     * Images of the current sheet split by classifyImages: viewmode 1 goes to popupImages and
     * viewmode 0 to inlineImages. Viewmode-2 images are not listed here and are looked up on the
     * sheet directly.
     */
    private ArrayList<SheetPage>  popupImages      = new ArrayList<>();
    private ArrayList<SheetPage>  inlineImages     = new ArrayList<>();
    private OnPageUpdatedListener pageUpdateListener;
    private OnPreDrawListener     preDrawListener;
    /**
     * The pageEffect last applied. applyPageEffect rebuilds the animator only when the mode
     * differs from this value.
     */
    private int                   lastAnimMode;
    /**
     * Set when applyPageEffect seeds a newly attached animator with a turn. The page change that
     * turn reports then returns before any cache or overlay updates.
     */
    private boolean               skipSlide;
    /**
     * Set by refreshPage, so its redraw turn skips the overlay and listener updates in
     * applyPageChange; cleared after one use.
     */
    private boolean               skipPageUpdate;
    /**
     * True from the start of a turn or reload animation until the animator reports the page
     * change. It blocks new turns, scrolls and long presses.
     */
    boolean                       turning;
    /**
     * True while a render or prefetch runnable is queued or running. turnPage and onScroll refuse
     * to start a turn while it is set.
     */
    private boolean               pageLoading;
    /**
     * Optional section bounds in text positions. Both must be >= 0 before length and offset use
     * them.
     */
    private int                   sectionStart     = -1;
    private int                   sectionEnd       = -1;
    private final float           density;
    /**
     * Shows the sheet's HTML pages when the sheet has any. It stays GONE otherwise and is emptied
     * by hideHtmlPages.
     */
    public final SheetWebView     htmlView;
    private final SheetOverlayLayout overlayView;
    /**
     * Receives every touch from onTouchEvent before the view's own touch-state handling.
     */
    private final GestureDetector gestureDetector;

    // ---- Gesture Handlers ---------------------------------

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public final boolean onDown(MotionEvent e) {
            // Returning false leaves ACTION_DOWN unconsumed, so onTouchEvent carries on with its
            // own handling while the detector still tracks the gesture.
            return false;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are ignored during multi-touch and in any touch mode except idle and curl. A
            // recognised swipe maps DPAD_LEFT to turnPageRight and DPAD_RIGHT to turnPageLeft, so
            // a leftward swipe turns right. An unrecognised gesture shorter than 200 ms is treated
            // as a tap at its start point through the tap area.
            if(e1 != null && e2 != null && !multiTouch
                    && (touchState.state == TOUCH_STATE_IDLE || touchState.state == TOUCH_STATE_CURLVIEW)) {
                int dir = GestureUtil.getSwipeDirection(getContext(), e1, e2, velocityX, velocityY);
                if(dir != 0) {
                    switch(dir) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        turnPageRight();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        turnPageLeft();
                        return true;
                    default:
                        break;
                    }
                } else if(e2.getEventTime() - e1.getEventTime() < 200L) {
                    int action = 0;
                    if(sheetTapArea != null)
                        action = sheetTapArea.onAction(SheetView.this, (int)e1.getX(), (int)e1.getY(), viewWidth, viewHeight);
                    return handleSwipeAction(action);
                }
            }
            return false;
        }

        @Override
        public final void onLongPress(MotionEvent e) {
            // Ignored while a double-tap touch, pinch, turn or other touch mode is active. The
            // press starts a fresh selection at its own point and then enters DRAG_SELECTION,
            // whose entry action stores the press as touchDownPoint.
            if(touched || multiTouch || turning || touchState.state != TOUCH_STATE_IDLE)
                return;

            int x = (int)e.getX();
            int y = (int)e.getY();

            if(sheetSelection != null) {
                sheetSelection.clearSelection();
                sheetSelection.selectRange(x, y);
            }

            touchState.setTouchState(TOUCH_STATE_DRAG_SELECTION, e);
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Starts a curl drag only when nothing is loading, turning or reloading and the
            // animator allows a turn. It returns false in every case, so the detector never
            // consumes the scroll and onTouchEvent still sees the moves.
            if(e1 != null && e2 != null && touchState.state == TOUCH_STATE_IDLE && !busy && !turning && !pageLoading
                    && pageAnimator != null && pageAnimator.canTurn()) {
                if(currentSheet == null)
                    return false;

                int sheetNo = currentSheet.getSheetNo();
                boolean forward = true;

                // When getDirection() is 1, a drag starting in the left half goes forward and one
                // in the right half goes back; any other direction swaps the halves. Forward is
                // refused on the last page and back on sheet 1 or lower.
                if(getDirection() == 1) {
                    if(e1.getX() < getWidth() / 2) {
                        if(currentSheet.isLastPage())
                            return false;
                    } else {
                        if(sheetNo <= 1)
                            return false;
                        forward = false;
                    }
                } else if(!(e1.getX() < getWidth() / 2)) {
                    if(currentSheet.isLastPage())
                        return false;
                } else {
                    if(sheetNo <= 1)
                        return false;
                    forward = false;
                }

                // The cached neighbour bitmap goes to the animator only when its info slot is
                // filled; a cleared slot gives a null effect page. CURLVIEW is entered only if the
                // animator accepted the start, and that entry clears the selection and HTML pages.
                if(touchState.state != TOUCH_STATE_CURLVIEW) {
                    Bitmap effectBitmap = null;
                    if(forward) {
                        if(pageCache.getNextInfo() != null)
                            effectBitmap = pageCache.getNextBitmap();
                    } else if(pageCache.getPrevInfo() != null) {
                        effectBitmap = pageCache.getPrevBitmap();
                    }
                    pageAnimator.setEffectPage(effectBitmap);
                    if(pageAnimator.startAnimation(e1.getX(), e1.getY()))
                        touchState.setTouchState(TOUCH_STATE_CURLVIEW, e2);
                }
            }
            return false;
        }

        @Override
        public final void onShowPress(MotionEvent e) {
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    };

    private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public final boolean onDoubleTapEvent(MotionEvent e) {
            // Handles the second tap's events. DOWN records the point and sets touched, other
            // moves return false, and UP and CANCEL both fall through to the hit tests below.
            int action = e.getAction();
            if(action != MotionEvent.ACTION_CANCEL) {
                switch(action) {
                case MotionEvent.ACTION_DOWN:
                    touched = true;
                    touchDownX = (int)e.getX();
                    touchDownY = (int)e.getY();
                    return false;
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    return false;
                }
            }

            touched = false;
            // Hit tests run in order, but not during fast forward. A popup or viewmode-2 image
            // opens as an overlay; then a table cell is offered to sheetEventListener.hitTest,
            // with the text position shifted by the section offset; finally the tap area may turn
            // the page.
            if(currentSheet != null && touchState.state != TOUCH_STATE_FAST_FORWARD) {
                SheetImgInfo img = findImageAt(e.getX(), e.getY());
                if(img != null) {
                    if(sheetSelection != null)
                        sheetSelection.clearSelection();
                    showImageOverlay(new SheetPage(img));
                    return true;
                }
                int[] tableXY = new int[2];
                // getTableTextNos fills tableXY with cell coordinates and returns null when the
                // point is not in a table.
                int[] tableNo = meclWrapper.getTableTextNos(currentSheet.getSheetNo(), (int)e.getX(), (int)e.getY(), tableXY);
                if(tableNo != null) {
                    int textPos = meclWrapper.getTextNoFromPos((int)e.getX(), (int)e.getY());
                    if(sheetEventListener != null && sheetEventListener.hitTest(SheetView.this, tableXY[0], tableXY[1], textPos + getSectionOffset(), tableNo))
                        return true;
                }
                int tapAction = 0;
                if(sheetTapArea != null)
                    tapAction = sheetTapArea.onAction(SheetView.this, (int)e.getX(), (int)e.getY(), viewWidth, viewHeight);
                if(handleSwipeAction(tapAction))
                    return true;
            }
            return false;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            // While a selection exists every single tap is consumed. A tap inside the selection
            // also tells the listener, and a tap outside it was already handled by onTouchEvent.
            if(sheetSelection != null && sheetSelection.hasSelection()) {
                if(sheetSelection.isPositionSelected((int)e.getX(), (int)e.getY()) && sheetEventListener != null)
                    sheetEventListener.isSelectionAt(SheetView.this, sheetSelection);
                return true;
            }

            // False when this touch's ACTION_DOWN only closed a panel or dropped a selection.
            if(!touchAllowed)
                return true;

            // The page drawer may claim the tap before anchors and tap areas are checked.
            if(sheetUserData != null && sheetUserData.onTouchEvent(SheetView.this, e, (int)e.getX(), (int)e.getY()))
                return true;

            // The tap area's action is worked out first, because it decides whether an anchor on a
            // popup image is suppressed and whether the tap turns the page.
            if(viewState == VIEW_STATE_ACTIVE) {
                int action = 0;
                if(sheetTapArea != null)
                    action = sheetTapArea.onAction(SheetView.this, (int)e.getX(), (int)e.getY(), viewWidth, viewHeight);

                int viewmode = -1;
                SheetImgInfo imgInfo = findImageAt(e.getX(), e.getY());
                AnchorInfo anchor = null;
                Rect rect;
                // For an anchored image with no cached draw rect, only the bounds of page 0 are
                // decoded (inJustDecodeBounds) to learn its pixel size. The rect from
                // calculateSheetImageDrawRect is stored on the image, so later taps skip the
                // decode.
                if(imgInfo != null && imgInfo.getAnchorID() >= 0) {
                    viewmode = imgInfo.getViewmode();
                    rect = imgInfo.getDrawRect();
                    if(rect == null) {
                        byte[] imgBytes = null;
                        if(drawCallback != null)
                            imgBytes = drawCallback.getImageByteArray(imgInfo, 0);
                        if(imgBytes != null) {
                            final BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            BitmapUtils.decodeByteArray(imgBytes, 0, imgBytes.length, opts);
                            rect = SheetDrawUtils.calculateSheetImageDrawRect(imgInfo, viewWidth, viewHeight, currentSheet.isMihiraki(), opts.outWidth, opts.outHeight);
                            imgInfo.setDrawRect(rect);
                        }
                    }
                } else {
                    rect = null;
                }

                // Anchor lookup is skipped during a reload, while the wrapper may be moving to
                // another sheet.
                if(!busy && currentSheet != null)
                    anchor = meclWrapper.getAnchorInfo(currentSheet.getSheetNo(), (int)e.getX(), (int)e.getY());

                if(anchor != null) {
                    // The suppression below uses the outer fifth of the view: with width 1000, x
                    // <= 200 or x >= 800. Anchors whose attribute type is 9 are never suppressed.
                    boolean shouldNotify = true;
                    // anchors on popup images near the edges or under page-turn taps are left to the tap action
                    if(viewmode == 1
                            && anchor.getAttrType() != 9
                            && action != 0
                            && (action == CW_ACTION_NEXT
                                || action == CW_ACTION_PREV
                                || (int)e.getX() <= getWidth() * 2 / 10
                                || (int)e.getX() >= getWidth() * 8 / 10
                                || (int)e.getY() <= getHeight() * 2 / 10
                                || (int)e.getY() >= getHeight() * 8 / 10))
                        shouldNotify = false;
                    if(shouldNotify && anchorEventListener != null) {
                        float x = e.getX();
                        float y = e.getY();
                        // For an anchored image with a draw rect, the point is passed as a
                        // fraction of that rect: with left 100 and width 400, x 300 gives 0.5.
                        // Otherwise the raw view coordinates are passed.
                        if(rect != null) {
                            x = (x - rect.left) / rect.width();
                            y = (y - rect.top)  / rect.height();
                        }
                        if(anchorEventListener.onAnchorTouch(SheetView.this, anchor, x, y))
                            return true;
                    }
                }

                // A menu tap is consumed only when the listener reports itself visible. Either way
                // the method returns true, so single taps never reach other handlers.
                if(action == CW_ACTION_MENU) {
                    if(sheetEventListener != null && sheetEventListener.isVisible(SheetView.this))
                        return true;
                } else {
                    // Show Image Overlay
                    if(hasAnyImage() && (int)e.getX() > getWidth() * 8 / 10 &&
                           (int)e.getY() < getHeight() / 5) {
                        // The corner zone is the part right of 80 % of the width and inside the
                        // top fifth. On a 1000×1500 view that means x > 800 and y < 300, and it
                        // applies only when hasAnyImage is true.
                        showImagesOrContent();
                        return true;
                    }

                    handleSwipeAction(action);
                }
            }
            return true;
        }
    };

    private final PageAnimator.PageAnimationListener animationListener = new PageAnimator.PageAnimationListener() {
        @Override
        public final void onAnimationEnd() {
            // Posted, so the overlay is hidden on the view's thread after the animation ends;
            // nothing happens if the book has been closed meanwhile.
            post(new Runnable() {
                @Override
                public final void run() {
                    if(!meclWrapper.isOpen())
                        return;
                    if(overlayView != null)
                        overlayView.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        public final void onPageChanged(int direction) {
            if(!meclWrapper.isOpen())
                return;

            applyPageChange(direction);
        }

        @Override
        public final void onDirectionChanged(final boolean forward) {
            // Only a forward direction shows the overlay here; a backward direction leaves it as
            // it is.
            post(new Runnable() {
                @Override
                public final void run() {
                    if(!meclWrapper.isOpen())
                        return;

                    if(forward && overlayView != null)
                        overlayView.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    // ---- Constructors -------------------------------------

    public SheetView(Context context) {
        // Delegates with no attributes and default style 0.
        this(context, null, 0);
    }

    public SheetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Uses a hardware layer on API 18 and above and a software layer below that.
        if(Build.VERSION.SDK_INT >= 18)
            CompatUtils.setLayerTypeCompat(this, View.LAYER_TYPE_HARDWARE);
        else
            CompatUtils.setLayerTypeCompat(this, View.LAYER_TYPE_SOFTWARE);

        this.density = context.getResources().getDisplayMetrics().density;

        // The HTML view stays GONE until showHtmlPages finds HTML pages on the current sheet.
        htmlView = new SheetWebView(getContext());
        htmlView.setVisibility(View.GONE);
        addView(htmlView);

        overlayView = new SheetOverlayLayout(getContext());
        // The overlay reads sheet data from this view.
        overlayView.sheetData = this;
        addView(overlayView);

        resetProgressView(getContext());

        // Focus is requested so the view receives key and trackball events without a prior touch.
        this.setFocusable(true);
        this.requestFocus();
        this.setFocusableInTouchMode(true);
        this.requestFocusFromTouch();

        gestureDetector = new GestureDetector(getContext(), gestureListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);

        boolean isUnlicensed = true;

        InputStream is = null;
        ByteArrayOutputStream bo = null;
        // A raw resource is decoded through MeCL and compared with a fixed string; only a positive
        // decode result with an exact match clears isUnlicensed. A NoSuchFieldError from the
        // resource id leaves it set, and both streams are closed in finally whatever happens.
        try {
            is = getResources().openRawResource(ResourceIds.RawId.mor_data);
            bo = new ByteArrayOutputStream(16);
            if(MeCL.decodeMcryptStreamToStream(is, bo) > 0 && TextUtils.equals(bo.toString(), "8dMCt4VmRkHorlT~"))
                isUnlicensed = false;
        } catch (NoSuchFieldError e) {
            // no-op
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch(IOException e) {
                }
            }
            if(bo != null) {
                try {
                    bo.close();
                } catch(IOException e) {
                }
            }
        }
        // Otherwise a full-size RelativeLayout with a translucent fixed caption is added on top.
        // At density 2 the caption uses 48 px text, 16 px padding and a 72 px left and 280 px top
        // margin.
        if(isUnlicensed) {
            RelativeLayout layout = new RelativeLayout(getContext());
            addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            TextView t = new TextView(getContext());
            int padding = Math.round(density * 8);
            t.setPadding(padding, padding, padding, padding);
            t.setBackgroundColor(Color.argb(224, 255, 255, 255));
            t.setText("組み込み動作確認用");
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(density * 24));
            t.setTextColor(Color.argb(255, 16, 16, 16));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(Math.round(density * 36), Math.round(density * 140), 0, 0);
            layout.addView(t, params);
        }
    }

    // ---- Image Helpers ------------------------------------

    private boolean hasAnyImage() {
        // True when the sheet has a ref index >= 0 or any inline (viewmode 0) image; popup and
        // viewmode-2 images do not count.
        if(currentSheet != null) {
            if(currentSheet.getRefIndex() >= 0)
                return true;
            int imgCount = currentSheet.getImgCount();
            for(int i = 0; i < imgCount; ++i) {
                if(currentSheet.getImgInfo(i).getViewmode() == 0)
                    return true;
            }
        }
        return false;
    }

    private void showImagesOrContent() {
        // Inline images of this page are shown as a list starting at index 0.
        if(inlineImages.size() > 0) {
            showImageList(inlineImages.toArray(new SheetPage[inlineImages.size()]), 0);
            return;
        }
        // no image on this page, use the images listed for this position in the content table
        BookDataSource.PageData pageData = null;
        // The content table is asked for the entry at the last text position on this page, and
        // each of its images becomes one SheetPage.
        if(contentTableCallback != null)
            pageData = contentTableCallback.getPageData(getTextPositionTail());
        if(pageData != null) {
            SheetPage[] pages = new SheetPage[pageData.imageData.length];
            for(int i = 0; i < pageData.imageData.length; ++i)
                pages[i] = new SheetPage(pageData.imageData[i], pageData.name, pageData.path);
            showImageList(pages, 0);
        }
    }

    /**
     * Viewmode-2 image rects on the sheet are checked first and popup images second, and the first
     * hit wins. Inline images are never returned.
     */
    private SheetImgInfo findImageAt(float x, float y) {
        if(currentSheet != null) {
            int imgCount = currentSheet.getImgCount();
            for(int i = 0; i < imgCount; ++i) {
                SheetImgInfo imgInfo = currentSheet.getImgInfo(i);
                if(imgInfo.getViewmode() == 2 && imgInfo.getImgRect().contains((int)x, (int)y))
                    return imgInfo;
            }
            for(SheetPage page : popupImages) {
                if(page.getRect().contains((int)x, (int)y))
                    return page.sheetImgInfo;
            }
        }
        return null;
    }

    private void showImageOverlay(SheetPage page) {
        // The overlay opens only if the image bytes can be resolved through drawCallback.
        if(page.getImageBytes(drawCallback) != null)
            showImageList(new SheetPage[]{page}, 1);
    }

    /**
     * A draw rect is computed only when the first entry is a non-inline image with bytes, from its
     * decoded bounds; inline lists pass null. Each entry expands into one SheetPage per page, so
     * an entry with pageCount 3 adds three pages to the list.
     */
    private void showImageList(SheetPage[] array, int viewmode) {
        SheetImgInfo imgInfo;
        byte[] bitmapData;
        Rect drawRect;
        if(array.length > 0 && (imgInfo = array[0].sheetImgInfo) != null && imgInfo.getViewmode() != 0
                && (bitmapData = array[0].getImageBytes(drawCallback)) != null) {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapUtils.decodeByteArray(bitmapData, 0, bitmapData.length, opts);
            drawRect = SheetDrawUtils.calculateSheetImageDrawRect(imgInfo, viewWidth, viewHeight, currentSheet.isMihiraki(), opts.outWidth, opts.outHeight);
        } else {
            drawRect = null;
        }

        ArrayList<SheetPage> pages = new ArrayList<>();
        for(int i = 0; i < array.length; ++i) {
            int pageCount = array[i].pageCount;
            for(int j = 0; j < pageCount; ++j)
                pages.add(new SheetPage(array[i].getImageBytesAt(drawCallback, j), array[i].caption, array[i].getCaption()));
        }
        SheetPage[] pagesArray = pages.toArray(new SheetPage[pages.size()]);
        if(sheetEventListener != null)
            sheetEventListener.layoutImages(pagesArray, viewmode, drawRect);
    }

    private void classifyImages(SheetInfo newSheet) {
        // Both lists are cleared first, so a null sheet leaves them empty. Viewmode 2 and any
        // other value are skipped.
        popupImages.clear();
        inlineImages.clear();

        if(newSheet == null)
            return;

        int imgCount = newSheet.getImgCount();
        for(int i = 0; i < imgCount; ++i) {
            SheetImgInfo imgInfo = newSheet.getImgInfo(i);
            switch(imgInfo.getViewmode()) {
            case 0:
                inlineImages.add(new SheetPage(imgInfo));
                break;
            case 1:
                popupImages.add(new SheetPage(imgInfo));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Returns true for next and previous even when turnPage refuses the turn, so the event still
     * counts as consumed.
     */
    private boolean handleSwipeAction(int action) {
        switch(action) {
        case CW_ACTION_NEXT:
            turnPage(true);
            return true;
        case CW_ACTION_PREV:
            turnPage(false);
            return true;
        default:
            return false;
        }
    }

    /**
     * Euclidean distance rounded to an int; (0,0) to (3,4) gives 5. The squared terms stay within
     * int range for differences up to about 46340 pixels.
     */
    private static int distance(int sx, int sy, int ex, int ey) {
        int dx = ex - sx;
        int dy = ey - sy;
        return Math.round((float)Math.sqrt(dx * dx + dy * dy));
    }

    // ---- Rendering ----------------------------------------

    @TargetApi(19)
    private static boolean reconfigureBitmap(Bitmap bitmap, int w, int h, Bitmap.Config config) {
        // On API 19 and above, reconfigure reuses the bitmap's memory. It throws
        // IllegalArgumentException when the new size needs more bytes than the bitmap holds, and
        // false then makes the caller allocate a new one.
        if(Build.VERSION.SDK_INT >= 19) {
            try {
                bitmap.reconfigure(w, h, config);
                return true;
            } catch(IllegalArgumentException e) {
            }
        }
        return false;
    }

    /**
     * A null sheet returns the given bitmap unchanged. A bitmap of the right size is drawn over in
     * place; otherwise it is reconfigured or replaced. Null comes back when the view has zero size
     * or drawing failed.
     */
    private Bitmap renderPage(Bitmap image, SheetInfo sheet) {
        if(sheet == null)
            return image;

        int w = viewWidth;
        int h = viewHeight;
        Bitmap ret = null;
        if(image == null || image.getWidth() != w || image.getHeight() != h) {
            if(w > 0 && h > 0) {
                Bitmap.Config config;
                // ARGB_4444 halves the memory per pixel for popups and when BitmapUtils reports
                // low memory.
                if(popup || BitmapUtils.isLowMemory())
                    config = Bitmap.Config.ARGB_4444;
                else
                    config = Bitmap.Config.ARGB_8888;
                if(image == null || !reconfigureBitmap(image, w, h, config))
                    image = BitmapUtils.createBitmap(w, h, config);
            } else {
                image = null;
            }
        }
        if(image != null) {
            // Locks are taken in the order this, bitmap, drawParams; redrawSelection uses the same
            // order, and it must stay the same in both places.
            synchronized(this) {
                synchronized(image) {
                    Canvas canvas = new Canvas(image);
                    synchronized(drawParams) {
                        drawParams.set(w, h, 0, 0, 1.0f);
                        if(drawSheetContent(canvas, sheet, drawParams))
                            ret = image;
                    }
                }
                // ret is still null when drawSheetContent ran out of memory. The null result tells
                // renderCurrentPage and the prefetchers to free a cached page and try again.
                image = ret;
            }
        }
        return image;
    }

    /**
     * Draws at most one mark, flush with the top-right corner. The inline-image mark wins over the
     * ref mark when a sheet has both.
     */
    private void drawPageMarks(Canvas canvas, SheetInfo sheet) {
        boolean hasMedia = false;
        boolean hasRef = sheet.getRefIndex() != -1;

        int imgCount = sheet.getImgCount();
        for(int i = 0; i < imgCount; ++i) {
            if(sheet.getImgInfo(i).getViewmode() == 0) {
                hasMedia = true;
                break;
            }
        }
        if(!hasMedia && !hasRef)
            return;

        Paint p = new Paint();
        p.setFilterBitmap(true);

        if(hasMedia) {
            if(imageMarkBitmap == null)
                imageMarkBitmap = BitmapUtils.decodeResource(getResources(), ResourceIds.DrawableId.mor_mcbvimgmark);
            if(imageMarkBitmap != null) {
                int x = viewWidth - imageMarkBitmap.getWidth();
                canvas.drawBitmap(imageMarkBitmap, x, 0.0f, p);
            }
        }
        else if(hasRef) {
            if(imageMarkBitmap2 == null)
                imageMarkBitmap2 = BitmapUtils.decodeResource(getResources(), ResourceIds.DrawableId.mor_mcbvimgmark2);
            if(imageMarkBitmap2 != null) {
                int x = viewWidth - imageMarkBitmap2.getWidth();
                canvas.drawBitmap(imageMarkBitmap2, x, 0.0f, p);
            }
        }
    }

    /**
     * Does nothing unless the wrapper reports mihiraki. The centre shadow is drawn only when no
     * image or video on the sheet has spread position 1.
     */
    private void drawSpreadElements(Canvas canvas, SheetInfo sheet, boolean isNega, SheetDrawUtils.SheetDrawParams params) {
        if(!meclWrapper.isMihiraki())
            return;

        boolean imgOnFamilyPage = false;

        int imgCount = sheet.getImgCount();
        for(int i = 0; i < imgCount; ++i) {
            if(sheet.getImgInfo(i).getSpreadPos() == 1) {
                imgOnFamilyPage = true;
                break;
            }
        }

        if(!imgOnFamilyPage) {
            int videoCount = sheet.getVideoCount();
            for(int i = 0; i < videoCount; ++i) {
                if(sheet.getVideoInfo(i).getSpreadPos() == 1) {
                    imgOnFamilyPage = true;
                    break;
                }
            }
        }

        if(!imgOnFamilyPage)
            OverlayDrawUtils.drawCenterShadow(getContext(), canvas, viewWidth, viewHeight, isNega, true, true, params);
    }

    /**
     * Draws in a fixed order: background, background elements, the page drawer's page, foreground
     * text with the selection, spread shadow, the page drawer's overlay, and page marks. An
     * OutOfMemoryError returns false so renderPage reports failure.
     */
    private boolean drawSheetContent(Canvas canvas, SheetInfo sheet, SheetDrawUtils.SheetDrawParams params) {
        boolean isNega = displayParams.nega;
        try {
            RangeColor[] selectionRanges;
            // The selection comes from cachedPosX and cachedPosY; pagePosition is only copied in
            // by syncSelectionRange.
            if(cachedPosX >= 0 && cachedPosY >= 0) {
                selectionRanges = new RangeColor[]{new RangeColor()};
                selectionRanges[0].mStart = cachedPosX;
                selectionRanges[0].mEnd   = cachedPosY;
                selectionRanges[0].mColor = 0xFF4E93E8;
                // The XOR flips the RGB bits and keeps alpha, so 0xFF4E93E8 becomes 0xFFB16C17 on
                // a negative page.
                if(isNega) {
                    for(int i = 0; i <= 0; ++i)
                        selectionRanges[0].mColor ^= 0xFFFFFF;
                }
            } else {
                selectionRanges = null;
            }

            synchronized(canvas) {
                // Popup pages are cleared to transparent instead of filled with a background.
                if(popup) {
                    canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                } else {
                    int bgType = displayParams.background;
                    if(displayParams.nega)
                        bgType = CW_BG_NEGA;
                    // The decoded background is reused while the kind stays the same; a kind
                    // change recycles it so it is decoded again below.
                    if(backgroundBitmap != null && backgroundType != bgType) {
                        backgroundBitmap.recycle();
                        backgroundBitmap = null;
                        backgroundType = bgType;
                    }
                    switch(bgType) {
                    case CW_BG_COLOR1:
                    case CW_BG_COLOR2:
                    case CW_BG_COLOR3:
                    case CW_BG_CUSTOM:
                        if(backgroundBitmap == null) {
                            // Both decode bounds are the larger of the view's width and height; a
                            // 1080×1920 view decodes with bounds of 1920×1920.
                            int bgMax = Math.max(viewWidth, viewHeight);
                            if(bgType != CW_BG_CUSTOM) {
                                int backgroundResId = ResourceIds.DrawableId.mor_mcbvbg1;
                                if(bgType == CW_BG_COLOR2)
                                    backgroundResId = ResourceIds.DrawableId.mor_mcbvbg2;
                                else if(bgType == CW_BG_COLOR3)
                                    backgroundResId = ResourceIds.DrawableId.mor_mcbvbg3;
                                backgroundBitmap = BitmapUtils.decodeScaledResource(getResources(), backgroundResId, bgMax, bgMax);
                            } else {
                                byte[] byteArray = meclWrapper.mecl.getBackgroundImage();
                                if(byteArray != null)
                                    backgroundBitmap = BitmapUtils.decodeScaledByteArray(byteArray, 0, byteArray.length, bgMax, bgMax);
                            }
                        }
                        if(backgroundBitmap != null) {
                            // The whole bitmap is stretched onto the view rectangle mapped through
                            // params, so filtering is turned on for smoother scaling.
                            Rect src = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
                            Rect dst = new Rect(params.getDrawPositionX(0), params.getDrawPositionY(0),
                                    params.getDrawPositionX(viewWidth), params.getDrawPositionY(viewHeight));
                            Paint p = new Paint();
                            p.setFilterBitmap(true);
                            canvas.drawBitmap(backgroundBitmap, src, dst, p);
                            break;
                        }
                        // no bitmap: fall back to white
                        canvas.drawColor(0xFFFFFFFF);
                        break;
                    case CW_BG_NEGA:
                        canvas.drawColor(0xFF000000);
                        break;
                    default:
                        canvas.drawColor(0xFFFFFFFF);
                        break;
                    }
                }

                // This view passes itself as the draw callback, so image, gaiji and video-poster
                // bytes come through its own overrides and on to drawCallback.
                SheetDrawUtils.drawSheetBackgroundElements(canvas, sheet, viewWidth, viewHeight, isNega, params, this);

                if(sheetUserData != null)
                    sheetUserData.drawPage(canvas, sheet, displayParams, params);

                SheetDrawUtils.drawSheetForegroundElements(canvas, sheet, viewWidth, viewHeight, selectionRanges, isNega, params, this);

                drawSpreadElements(canvas, sheet, isNega, params);

                if(sheetUserData != null)
                    sheetUserData.drawOverlay(canvas, sheet, displayParams, params);

                drawPageMarks(canvas, sheet);
                return true;
            }
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }
    }

    // ---- Page Loading -------------------------------------

    private void reloadSheetAsync(final int animType, final Runnable callback) {
        // Runs only in VIEW_STATE_ACTIVE. busy is set and the selection and HTML pages are cleared
        // on the calling thread before the worker thread starts.
        if(viewState != VIEW_STATE_ACTIVE)
            return;

        busy = true;
        clearSelectionAndHtml();
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if(!meclWrapper.isOpen())
                    return;
                reloadSheetInBackground(animType, callback);
            }
        }).start();
    }

    /**
     * Runs on the worker thread. It applies storedParams and any pending size to the wrapper,
     * writes the bookform, moves currentSheet to the sheet holding pendingTextPos, then asks
     * renderCurrentPage to draw it and clear busy.
     */
    private void reloadSheetInBackground(int animType, final Runnable callback) {
        displayParams.copyFrom(storedParams);
        syncSelectionRange();
        // Only the reload applies a new size, so viewWidth and viewHeight match what the wrapper
        // lays out.
        if(isSizeChanged()) {
            viewWidth = pendingWidth;
            viewHeight = pendingHeight;
            meclWrapper.updateDisplaySize(viewWidth, viewHeight);
        }
        // On a device that is not a tablet, mihiraki is forced off unless setSpreadWithSmartphone
        // allowed it.
        if(!spreadWithSmartphone && !McBookUtils.isTablet(getContext()))
            meclWrapper.setMihirakiDisabled(1);
        else
            meclWrapper.setMihirakiDisabled(displayParams.disableMihiraki);

        Bookform bookform = meclWrapper.loadBookform();
        OverlayDrawUtils.copyToBookform(displayParams, bookform);
        // Nombre placement is set to 0 for popup views before the bookform is written back.
        if(popup)
            bookform.setPlaceNombre(0);
        meclWrapper.updateBookform(bookform);

        synchronized(this) {
            // When no sheet contains pendingTextPos, the previous sheet number (1 if none) is
            // looked up again and currentSheet is kept.
            int sheetNo = currentSheet != null ? currentSheet.getSheetNo() : 1;
            SheetInfo sheet = meclWrapper.getSheetInfoByTextNo(pendingTextPos);
            if(sheet != null) {
                setCurrentSheet(sheet);
                classifyImages(sheet);
                if(pageAnimator != null)
                    pageAnimator.setSheetFlag(sheet.isMihiraki());
            } else {
                meclWrapper.getSheetInfoBySheetNo(sheetNo);
            }
        }
        animationType = animType;
        // The render is posted to the view. Its callback clears busy and hides the progress view
        // before the caller's callback runs.
        renderCurrentPage(true, new Runnable() {
            @Override
            public final void run() {
                if(!meclWrapper.isOpen())
                    return;
                busy = false;
                hideProgress();
                if(callback != null)
                    callback.run();
            }
        });
    }

    /**
     * Renders currentSheet on the view's thread into the cache's work bitmap, then swaps it into
     * the current slot and hands it to the animator. The callback is posted only after a
     * successful swap.
     */
    void renderCurrentPage(final boolean retry, final Runnable callback) {
        pageLoading = true;
        post(new Runnable() {
            @Override
            public final void run() {
                if(!meclWrapper.isOpen())
                    return;

                Bitmap targetBitmap = null;
                if(viewWidth > 0 && viewHeight > 0) {
                    synchronized(SheetView.this) {
                        if(currentSheet != null) {
                            // The current sheet number is looked up first, so the wrapper's last
                            // lookup is the sheet about to be drawn.
                            meclWrapper.getSheetInfoBySheetNo(currentSheet.getSheetNo());
                            targetBitmap = renderPage(pageCache.getWorkBitmap(), currentSheet);
                        }
                    }
                    // On failure with retry, one cached page is dropped (previous first, then
                    // next, then current) and the render runs again with fewer bitmaps held.
                    // Without retry loading stops and the callback never runs.
                    if(targetBitmap == null) {
                        if(currentSheet != null && retry) {
                            clearPrefetchedPages(true);
                            renderCurrentPage(retry, callback);
                            return;
                        }
                        pageLoading = false;
                        return;
                    }
                }
                // With a zero view size this point is reached with a null bitmap, so the current
                // slot ends up empty.
                pageCache.setWorkPage(targetBitmap, currentSheet);
                pageCache.swapWorkCurrent();
                if(pageAnimator != null)
                    pageAnimator.setEffectPage(targetBitmap);
                pageLoading = false;
                if(callback != null)
                    post(callback);
            }
        });
    }

    /**
     * Renders the sheet after the cached current page into the work slot and swaps it into the
     * next slot. The runnable runs after success, after skipping the last page, or while busy.
     */
    void prefetchNextPage(final boolean reload, final Runnable runnable) {
        pageLoading = true;
        post(new Runnable() {
            @Override
            public final void run() {
                if(!meclWrapper.isOpen())
                    return;

                // During a reload nothing is rendered, but the continuation still runs so a
                // waiting turn is retried.
                if(busy) {
                    pageLoading = false;
                    if(runnable != null)
                        post(runnable);
                    return;
                }

                Bitmap targetBitmap = null;
                SheetInfo current = pageCache.getCurrentInfo();
                // With no current page cached, loading stops and the runnable is not run.
                if(current == null) {
                    pageLoading = false;
                    return;
                }

                if(viewWidth > 0 && viewHeight > 0 && !current.isLastPage()) {
                    synchronized(SheetView.this) {
                        int sheetNo = current.getSheetNo();
                        SheetInfo newSheet = meclWrapper.getSheetInfoBySheetNo(sheetNo + 1);
                        if(newSheet != null)
                            targetBitmap = renderPage(pageCache.getWorkBitmap(), newSheet);

                        // If rendering failed and reload is set, one cached page is freed and the
                        // prefetch is retried. Otherwise the wrapper goes back to the current
                        // sheet and the runnable runs only when reload is false.
                        if(targetBitmap == null) {
                            if(newSheet != null && reload) {
                                clearPrefetchedPages(false);
                                prefetchNextPage(reload, runnable);
                            } else {
                                meclWrapper.getSheetInfoBySheetNo(sheetNo);
                                pageLoading = false;
                                if(!reload && runnable != null)
                                    post(runnable);
                            }
                            return;
                        }
                        pageCache.setWorkPage(targetBitmap, newSheet);
                        pageCache.swapWorkNext();
                        // The current sheet number is looked up again, so the wrapper's last
                        // lookup is the displayed sheet rather than the prefetched one.
                        meclWrapper.getSheetInfoBySheetNo(sheetNo);
                    }
                }

                pageLoading = false;
                if(runnable != null)
                    post(runnable);
            }
        });
    }

    /**
     * Mirrors prefetchNextPage for the sheet before the current one and does nothing on sheet 1.
     * On a failed render without reload it stops loading and does not post the runnable.
     */
    private void prefetchPrevPage(final boolean reload, final Runnable runnable) {
        pageLoading = true;
        post(new Runnable() {
            @Override
            public final void run() {
                if(!meclWrapper.isOpen())
                    return;

                if(busy) {
                    pageLoading = false;
                    if(runnable != null)
                        post(runnable);
                    return;
                }

                Bitmap targetBitmap = null;
                SheetInfo current = pageCache.getCurrentInfo();
                if(current == null) {
                    pageLoading = false;
                    return;
                }

                int sheetNo = current.getSheetNo();
                if(viewWidth > 0 && viewHeight > 0 && sheetNo > 1) {
                    synchronized(SheetView.this) {
                        SheetInfo newSheet = meclWrapper.getSheetInfoBySheetNo(sheetNo - 1);
                        if(newSheet != null)
                            targetBitmap = renderPage(pageCache.getWorkBitmap(), newSheet);

                        if(targetBitmap == null) {
                            if(newSheet != null && reload) {
                                clearPrefetchedPages(false);
                                prefetchPrevPage(reload, runnable);
                            } else {
                                meclWrapper.getSheetInfoBySheetNo(sheetNo);
                                pageLoading = false;
                            }
                            return;
                        }
                        pageCache.setWorkPage(targetBitmap, newSheet);
                        pageCache.swapWorkPrev();
                        meclWrapper.getSheetInfoBySheetNo(sheetNo);
                    }
                }

                pageLoading = false;
                if(runnable != null)
                    post(runnable);
            }
        });
    }

    /**
     * Frees at most one page per call: previous if present, else next, else the current page when
     * clearCurrent is set. The freed slot is swapped with an emptied work slot and the new work
     * slot is emptied too, so both bitmap references are dropped.
     */
    private void clearPrefetchedPages(boolean clearCurrent) {
        if(pageCache.getPrevBitmap() != null) {
            pageCache.setWorkPage(null, null);
            pageCache.swapWorkPrev();
        } else if(pageCache.getNextBitmap() != null) {
            pageCache.setWorkPage(null, null);
            pageCache.swapWorkNext();
        } else if(clearCurrent) {
            pageCache.setWorkPage(null, null);
            pageCache.swapWorkCurrent();
            pageAnimator.setEffectPage(null);
        }
        pageCache.setWorkPage(null, null);
    }

    /**
     * Returns true only when it started a reload. It checks, in order, a requested reload, a jump
     * outside the page, and changed settings or size. When none applies, the page counts as
     * settled and listeners are told.
     */
    private boolean updatePageState(boolean showProgressView) {
        if(viewState != VIEW_STATE_ACTIVE)
            return false;

        if(!busy && !turning && (pageAnimator == null || !pageAnimator.isAnimating())) {
            if(pendingPageTurn) {
                pendingPageTurn = false;
                reloadSheetWithAnimation(CW_ANIM_RELOAD);
                if(showProgressView)
                    showProgress();
                return true;
            }

            // A jump reloads only when the target lies outside the page: if the sheet covers text
            // 100 to 300, a jump to 250 stays and a jump to 350 reloads.
            if(pendingTextJump && (pendingTextPos < getTextPositionHead() || pendingTextPos > getTextPositionTail())) {
                pendingTextJump = false;
                reloadSheetWithAnimation(CW_ANIM_UPDATE_SEEK);
                if(showProgressView)
                    showProgress();
                return true;
            }

            if(needsReload()) {
                reloadSheetWithAnimation(CW_ANIM_RELOAD);
                if(showProgressView)
                    showProgress();
                return true;
            }

            // A pending range from setSelectionRange becomes the selection once the page holding
            // it is shown.
            if(pendingTextPos >= 0 && pendingTextPosEnd >= 0 && sheetSelection != null) {
                sheetSelection.clearSelection();
                sheetSelection.onSelectionEnd(pendingTextPos, pendingTextPosEnd);
            }

            pendingTextJump = false;
            // The pending position becomes the page's midpoint, so a later settings reload stays
            // on this page: text 100 to 300 gives 200.
            pendingTextPos = getTextPosition();
            pendingTextPosEnd = -1;
            hideProgress();

            if(pageUpdateListener != null) {
                int sheetNo = 1;
                int topTextNo;
                if(currentSheet != null) {
                    sheetNo = currentSheet.getSheetNo();
                    topTextNo = currentSheet.getTopTextNo();
                } else {
                    topTextNo = 0;
                }
                pageUpdateListener.onPageUpdated(this, sheetNo, savedPosition, topTextNo);
            }
        }
        return false;
    }

    /**
     * Rebuilds the animator only when pageEffect changes. The slide effect uses PageFlipLayout,
     * and any other mode uses CurlPageView with that mode; the dropped view is removed and
     * released.
     */
    private void applyPageEffect(SheetParams params) {
        int newMode = params.pageEffect;
        if(pageAnimator != null && lastAnimMode == newMode) {
            if(currentSheet != null)
                pageAnimator.setSheetFlag(currentSheet.isMihiraki());
            return;
        }
        lastAnimMode = newMode;

        ViewGroup animView;
        PageAnimator animator;
        if(newMode == CW_SHEET_EFFECT_SLIDE) {
            if(popupAnimView != null) {
                removeView(popupAnimView);
                popupAnimView = null;
            }
            if(slideAnimView == null)
                slideAnimView = new PageFlipLayout(getContext(), this);
            animView = slideAnimView;
            animator = slideAnimView;
        } else {
            if(slideAnimView != null) {
                removeView(slideAnimView);
                slideAnimView = null;
            }
            if(popupAnimView == null) {
                popupAnimView = new CurlPageView(getContext(), this);
                popupAnimView.setPopup(popup);
            }
            popupAnimView.setMode(lastAnimMode);
            animView = popupAnimView;
            animator = popupAnimView;
        }
        pageAnimator = animator;
        pageAnimator.setPageAnimationListener(animationListener);
        if(currentSheet != null)
            pageAnimator.setSheetFlag(currentSheet.isMihiraki());

        // When the chosen animator view is not yet a child, it is seeded with the current bitmap
        // and turned forward once under skipSlide. Both animator views are then removed and this
        // one is inserted at index 0, under the other children.
        if(indexOfChild(animView) == -1) {
            if(pageCache.getCurrentBitmap() != null) {
                skipSlide = true;
                pageAnimator.setEffectPage(pageCache.getCurrentBitmap());
                pageAnimator.turnPage(true);
            }
            removeView(slideAnimView);
            removeView(popupAnimView);
            addView(animView, 0);
        }
    }

    /**
     * Null is ignored, so a failed sheet lookup keeps the old sheet. The page drawer is told about
     * the new sheet through canHandle, and its result is not used.
     */
    private void setCurrentSheet(SheetInfo newSheet) {
        if(newSheet == null)
            return;

        currentSheet = newSheet;
        if(sheetUserData != null)
            sheetUserData.canHandle(currentSheet, viewWidth);
    }

    /**
     * In the middle of a curl drag, the drag is completed in the requested direction. Otherwise
     * the turn goes ahead only when the cached neighbour is exactly one sheet away; if not, it is
     * prefetched first and turnPage is called again from the prefetch continuation.
     */
    private boolean turnPage(boolean forward) {
        if(currentSheet == null)
            return false;

        boolean turned = false;
        if(touchState.state == TOUCH_STATE_CURLVIEW) {
            if(forward)
                pageAnimator.turnToNext();
            else
                pageAnimator.turnToPrevious();
            touchState.setTouchState(TOUCH_STATE_IDLE, null);
            turned = true;
        } else {
            boolean canTurn = pageAnimator != null && !turning && !pageLoading && !busy;
            if((forward && currentSheet.isLastPage()) || (!forward && currentSheet.getSheetNo() <= 1))
                canTurn = false;

            if(canTurn) {
                clearSelectionAndHtml();

                SheetInfo current = pageCache.getCurrentInfo();
                if(current != null) {
                    int sheetNo = current.getSheetNo();
                    int targetSheetNo;
                    if(forward)
                        targetSheetNo = sheetNo + 1;
                    else
                        targetSheetNo = sheetNo - 1;

                    if(forward) {
                        SheetInfo nextSheet = pageCache.getNextInfo();
                        // A stale or empty next slot, for example one still holding sheet 7 while
                        // current is 5, triggers a prefetch instead of animating the wrong page.
                        if(nextSheet == null || nextSheet.getSheetNo() != targetSheetNo) {
                            prefetchNextPage(true, new Runnable() {
                                @Override
                                public final void run() {
                                    turnPage(true);
                                }
                            });
                        } else {
                            pageAnimator.setEffectPage(pageCache.getNextBitmap());
                            pageAnimator.turnToNext();
                            turned = true;
                        }
                    } else {
                        SheetInfo prevSheet = pageCache.getPrevInfo();
                        if(prevSheet == null || prevSheet.getSheetNo() != targetSheetNo) {
                            prefetchPrevPage(true, new Runnable() {
                                @Override
                                public final void run() {
                                    turnPage(false);
                                }
                            });
                        } else {
                            pageAnimator.setEffectPage(pageCache.getPrevBitmap());
                            pageAnimator.turnToPrevious();
                            turned = true;
                        }
                    }
                }
            }
        }

        // turning and the hidden overlay apply only when an animation actually started. The
        // deferred prefetch path returns false.
        if(turned) {
            turning = true;
            if(overlayView != null)
                overlayView.setVisibility(View.INVISIBLE);
        }
        return turned;
    }

    /**
     * After the reload renders, the animator reveals the new page forward, or backward when fast
     * forward is active. It does nothing if a turn is already running.
     */
    private void reloadSheetWithAnimation(int animType) {
        reloadSheetAsync(animType, new Runnable() {
            @Override
            public final void run() {
                if(!meclWrapper.isOpen())
                    return;
                if(pageAnimator != null && !turning) {
                    turning = true;
                    if(touchState.state == TOUCH_STATE_FAST_FORWARD) {
                        pageAnimator.turnPage(false);
                        return;
                    }
                    pageAnimator.turnPage(true);
                }
            }
        });
    }

    /**
     * Called when the animator finishes. It moves currentSheet by the direction and settles the
     * page state, then updates the overlay, listener, cache slots, seek bar and fast-forward
     * range, and finally prefetches the neighbours.
     */
    private void applyPageChange(int dir) {
        if(!meclWrapper.isOpen())
            return;

        turning = false;
        if(dir == PAGE_CHANGE_FORWARD)
            moveCurrentSheet(1);
        else if(dir == PAGE_CHANGE_BACKWARD)
            moveCurrentSheet(-1);
        else if(dir == PAGE_CHANGE_RECALC)
            moveCurrentSheet(0);

        // A true result means updatePageState started another reload; HTML display and prefetching
        // are then skipped, since the reload renders again.
        boolean updated = updatePageState(false);

        // With no change, only the HTML pages are shown again; the cache and overlay stay as they
        // are.
        if(dir == PAGE_CHANGE_NONE) {
            showHtmlPages();
            return;
        }

        // The seeding turn from applyPageEffect ends here, leaving the cache and the listeners
        // untouched.
        if(skipSlide) {
            skipSlide = false;
            return;
        }

        // flip uses the flag left by the previous change, so it reflects the page just left rather
        // than the new one.
        boolean flip = (dir == PAGE_CHANGE_FORWARD || dir == PAGE_CHANGE_BACKWARD) && pendingPageLoad;

        // multi-page popup images need their neighbouring pages rendered again
        boolean hasPagedImage = false;
        if(popupImages != null) {
            int count = popupImages.size();
            if(count > 0) {
                for(int i = 0; i < count; ++i) {
                    if(popupImages.get(i).pageIndex != 0) {
                        hasPagedImage = true;
                        break;
                    }
                }
            }
        }
        pendingPageLoad = hasPagedImage;

        if(!skipPageUpdate) {
            int sheetNo = currentSheet != null ? currentSheet.getSheetNo() : 1;

            if(dir == PAGE_CHANGE_FORWARD || dir == PAGE_CHANGE_BACKWARD)
                animationType = CW_ANIM_PAGES;
            // Any forward or backward move, or a seek reload, records the new sheet number as the
            // saved position.
            if(animationType == CW_ANIM_PAGES || animationType == CW_ANIM_UPDATE_SEEK)
                savedPosition = sheetNo;

            // The overlay is refreshed only when no reload is running.
            if(!busy && overlayView != null) {
                synchronized(this) {
                    overlayView.setSheet(currentSheet, getDirection(), displayParams.nega, suppressAnimation);
                    overlayView.setVisibility(View.VISIBLE);
                }
            }

            if(sheetEventListener != null)
                sheetEventListener.setSheetInfo(this, currentSheet);
        }
        skipPageUpdate = false;

        // update page cache
        if(dir == PAGE_CHANGE_FORWARD)
            pageCache.advancePages();
        else if(dir == PAGE_CHANGE_BACKWARD)
            pageCache.retreatPages();
        else if(dir == PAGE_CHANGE_RECALC)
            pageCache.clearNextAndPrev();

        if(!updated)
            showHtmlPages();

        // The seek bar is given the direction and displayed position, then faded, unless animation
        // is suppressed.
        if(pageSeekBar != null && !suppressAnimation) {
            TextPositionView seekBar = pageSeekBar;
            int direction = getDirection();
            int displayTextPosition = getDisplayTextPosition();
            seekBar.reversed = direction;
            seekBar.position = displayTextPosition;
            seekBar.startAnimation(seekBar.fadeAnimation);
        }

        // While fast forwarding, the controller's range follows the page that has just been
        // reached.
        if(touchState.state == TOUCH_STATE_FAST_FORWARD && sheetFastForward != null)
            sheetFastForward.setRange(getDisplayTextPosition(), getTextPositionTail(), getSectionLength(), getPageNumber());

        if(updated)
            return;

        // prefetch
        if(dir == PAGE_CHANGE_FORWARD) {
            // With flip, the page just left is rendered again before the next page. For example,
            // going forward from 5 to 6 re-renders 5 into the previous slot and then renders 7.
            if(flip) {
                prefetchPrevPage(false, new Runnable() {
                    @Override
                    public final void run() {
                        prefetchNextPage(false, null);
                    }
                });
                return;
            }
            prefetchNextPage(false, null);
            return;
        }
        if(dir == PAGE_CHANGE_BACKWARD) {
            if(flip) {
                prefetchNextPage(false, new Runnable() {
                    @Override
                    public final void run() {
                        prefetchPrevPage(false, null);
                    }
                });
                return;
            }
            prefetchPrevPage(false, null);
            return;
        }
        // After a recalculation change both neighbours were dropped, so next and then previous are
        // rendered again.
        if(dir == PAGE_CHANGE_RECALC) {
            prefetchNextPage(false, new Runnable() {
                @Override
                public final void run() {
                    prefetchPrevPage(false, null);
                }
            });
        }
    }

    /**
     * A nonzero offset looks up the neighbouring sheet and reclassifies its images. If the lookup
     * returns null, the image lists are cleared while currentSheet stays as it was.
     */
    private void moveCurrentSheet(int offset) {
        if(currentSheet == null)
            return;

        synchronized(this) {
            SheetInfo newSheet;
            if(offset != 0) {
                int sheetNo = currentSheet.getSheetNo();
                newSheet = meclWrapper.getSheetInfoBySheetNo(sheetNo + offset);
                classifyImages(newSheet);
            } else {
                newSheet = currentSheet;
            }
            setCurrentSheet(newSheet);
        }
    }

    /**
     * Midpoint of the sheet's first and last text numbers, or 0 with no sheet.
     */
    private int getTextPosition() {
        if(currentSheet != null)
            return (currentSheet.getTopTextNo() + currentSheet.getLastTextNo()) / 2;
        return 0;
    }

    // ---- Recalculation Steps ------------------------------

    private void beginRecalculation() {
        // First recalculation step. When the wrapper is closed the chain stops here and the view
        // stays in RECALCULATING.
        viewState = VIEW_STATE_RECALCULATING;
        if(meclWrapper.isOpen()) {
            if(pageSeekBar != null)
                pageSeekBar.setLastTextPosition(getSectionLength());
            handler.sendEmptyMessage(MSG_RECALC_STEP2);
        }
        invalidate();
    }

    /**
     * Second step: marks the state as applying and queues the pre-draw step.
     */
    private void applyRecalculation() {
        viewState = VIEW_STATE_APPLYING;
        handler.sendEmptyMessage(MSG_RECALC_STEP3);
    }

    /**
     * Third step: lets the pre-draw listener run before the final step is queued.
     */
    private void notifyPreDraw() {
        if(preDrawListener != null)
            preDrawListener.onPreDraw();
        handler.sendEmptyMessage(MSG_RECALC_STEP4);
    }

    /**
     * Final step: activates the view, forces a jump to pendingTextPos (0 if unset) and applies the
     * stored page effect. It then reloads and reveals the page with a forward turn.
     */
    private void finishRecalculation() {
        viewState = VIEW_STATE_ACTIVE;
        pendingTextJump = true;
        if(pendingTextPos < 0)
            pendingTextPos = 0;
        applyPageEffect(storedParams);
        reloadSheetAsync(CW_ANIM_UPDATE_SEEK, new Runnable() {
            @Override
            public final void run() {
                if(!meclWrapper.isOpen())
                    return;
                if(pageAnimator != null && !turning) {
                    turning = true;
                    pageAnimator.turnPage(true);
                }
            }
        });
    }

    // ---- HTML / Progress / Selection ----------------------

    private void showHtmlPages() {
        // Does nothing unless the current sheet has HTML pages. The content's Html folder is
        // relocated from the cache directory into the temp directory, and the web view loads its
        // pages from there.
        if(currentSheet == null)
            return;

        if(currentSheet.getWPageCount() == 0)
            return;

        File contentFile = CacheFiles.getCacheSubdir(getContext(), contentId);
        File tempFile    = CacheFiles.getTempDir(getContext(), contentId);

        // The folder is resolved per sub-content index, so the index must be set before pages are
        // shown.
        String htmlDir = meclWrapper.mecl.getContentDir(subContentIndex) + "/Html";
        CacheFiles.relocateFiles(meclWrapper, contentFile, tempFile, htmlDir);

        htmlView.basePath = tempFile.getAbsolutePath() + "/" + htmlDir + "/";
        htmlView.setSheetInfo(currentSheet);
        htmlView.sheetController = this;
        htmlView.panelController = panelController;
        htmlView.externalDoubleTapListener = doubleTapListener;
        htmlView.setVisibility(View.VISIBLE);
        htmlView.loadSheetPages();
    }

    /**
     * Hides the web view and removes the children of its three layouts. webViews is then cleared
     * so onFocusChanged no longer forwards focus to it.
     */
    private void hideHtmlPages() {
        if(htmlView.getVisibility() == View.VISIBLE) {
            htmlView.setVisibility(View.GONE);
            SheetWebView webView = htmlView;
            if(webView.webViews != null) {
                View left = webView.findViewById(ResourceIds.ViewId.mor_web_layout_left);
                if(left instanceof ViewGroup)
                    ((ViewGroup)left).removeAllViews();
                View right = webView.findViewById(ResourceIds.ViewId.mor_web_layout_right);
                if(right instanceof ViewGroup)
                    ((ViewGroup)right).removeAllViews();
                View layout = webView.findViewById(ResourceIds.ViewId.mor_web_layout);
                if(layout instanceof ViewGroup)
                    ((ViewGroup)layout).removeAllViews();
                webView.webViews = null;
            }
        }
    }

    /**
     * Repaints the current bitmap with the latest selection, then repeats every 50 ms until the
     * drawn range matches pagePosition. While a turn or reload is running it only invalidates and
     * waits, and with no current page it stops.
     */
    private void redrawSelection() {
        if(drawScheduled)
            return;
        if(cachedPosX == pagePosition[0] && cachedPosY == pagePosition[1])
            return;
        drawScheduled = true;

        Bitmap temp = pageCache.getCurrentBitmap();
        SheetInfo sheet = pageCache.getCurrentInfo();
        if(temp != null && sheet != null) {
            if(!turning && !busy) {
                syncSelectionRange();
                synchronized(this) {
                    synchronized(temp) {
                        Canvas cv = new Canvas(temp);
                        synchronized(drawParams) {
                            drawParams.set(viewWidth, viewHeight, 0, 0, 1.0f);
                            drawSheetContent(cv, sheet, drawParams);
                        }
                    }
                }
            }
            invalidate();
            postDelayed(new Runnable() {
                @Override
                public final void run() {
                    drawScheduled = false;
                    redrawSelection();
                }
            }, 50L);
        } else {
            drawScheduled = false;
        }
    }

    /**
     * Copies the requested range into the values that drawSheetContent reads.
     */
    private void syncSelectionRange() {
        cachedPosX = pagePosition[0];
        cachedPosY = pagePosition[1];
    }

    /**
     * Compares the settings the reload uses; pageEffect is left out because applyPageEffect
     * handles it without a reload. A size change alone is also enough to reload.
     */
    private boolean needsReload() {
        SheetParams sp0 = displayParams;
        SheetParams sp1 = storedParams;
        boolean settingsChanged = sp1 != null
                && (sp0.direction       != sp1.direction       ||
                    sp0.ruby            != sp1.ruby            ||
                    sp0.autoColumn      != sp1.autoColumn      ||
                    sp0.disableMihiraki != sp1.disableMihiraki ||
                    sp0.kanjiFont       != sp1.kanjiFont       ||
                    sp0.kanaFont        != sp1.kanaFont        ||
                    sp0.romanFont       != sp1.romanFont       ||
                    sp0.charactorSize   != sp1.charactorSize   ||
                    sp0.charactorFeed   != sp1.charactorFeed   ||
                    sp0.lineFeed        != sp1.lineFeed        ||
                    sp0.textColor       != sp1.textColor       ||
                    sp0.background      != sp1.background      ||
                    sp0.nega            != sp1.nega);
        return settingsChanged || isSizeChanged();
    }

    /**
     * True while onSizeChanged has reported a size that no reload has applied yet.
     */
    private boolean isSizeChanged() {
        return viewWidth != pendingWidth || viewHeight != pendingHeight;
    }

    private void clearSelectionAndHtml() {
        if(sheetSelection != null)
            sheetSelection.clearSelection();
        hideHtmlPages();
    }

    /**
     * The stored gravity is applied every time, since resetProgressView may have replaced the
     * progress view.
     */
    private void showProgress() {
        if(progressView instanceof LinearLayout)
            ((LinearLayout)progressView).setGravity(progressGravity);
        if(progressView != null)
            progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        if(progressView != null)
            progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * Read by resetProgressView, so a replaced progress view keeps the visibility of the old one.
     */
    private boolean isProgressVisible() {
        return progressView != null && progressView.getVisibility() == View.VISIBLE;
    }

    // ---- Public API ---------------------------------------

    @Override
    public final int getCharAt(int x, int y) {
        // Returns -1 when no book is open or no sheet is loaded.
        return meclWrapper != null && meclWrapper.isOpen() && currentSheet != null ? meclWrapper.getTextNoFromPos(x, y) : -1;
    }

    /**
     * A valid range repaints the selection (if canAnimate) and jumps ahead when its end lies on a
     * later sheet. A range with a negative end clears the highlight by re-rendering the current,
     * next and previous cached pages. Always returns 0.
     */
    public final int setPagePosition(int start, int end, boolean canAnimate) {
        if(pagePosition[0] != start || pagePosition[1] != end) {
            pagePosition[0] = start;
            pagePosition[1] = end;

            if(start >= 0 && end >= 0) {
                if(canAnimate)
                    redrawSelection();

                if(currentSheet.getSheetNo() < meclWrapper.getSheetNoFromTextNo(end))
                    jumpToTextPosition(end, false);
            } else {
                syncSelectionRange();
                synchronized(this) {
                    Bitmap temp = pageCache.getCurrentBitmap();
                    SheetInfo sheet = pageCache.getCurrentInfo();
                    if(temp != null && sheet != null)
                        renderPage(temp, sheet);

                    temp = pageCache.getNextBitmap();
                    sheet = pageCache.getNextInfo();
                    if(temp != null && sheet != null) {
                        // Each neighbour is looked up before rendering and the current sheet
                        // afterwards, so the wrapper's last lookup is the displayed sheet again.
                        meclWrapper.getSheetInfoBySheetNo(sheet.getSheetNo());
                        renderPage(temp, sheet);
                        meclWrapper.getSheetInfoBySheetNo(currentSheet.getSheetNo());
                    }

                    temp = pageCache.getPrevBitmap();
                    sheet = pageCache.getPrevInfo();
                    if(temp != null && sheet != null) {
                        meclWrapper.getSheetInfoBySheetNo(sheet.getSheetNo());
                        renderPage(temp, sheet);
                        meclWrapper.getSheetInfoBySheetNo(currentSheet.getSheetNo());
                    }
                }
                postInvalidate();
            }
        }
        return 0;
    }

    /**
     * Re-renders the current page in place, the same as refreshPage.
     */
    @Override
    public final void reset() {
        refreshPage();
    }

    /**
     * A nonzero status is a sheet offset from the cached current page. The target is clamped to 1
     * at the low end and held at the current sheet when already on the last page; a move jumps to
     * the target's first text position.
     */
    @Override
    public final void onFastForwardStatusChanged(int status) {
        if(!meclWrapper.isOpen())
            return;
        if(currentSheet == null)
            return;
        if(busy)
            return;

        if(status != 0) {
            SheetInfo current = pageCache.getCurrentInfo();
            int sheetNo;
            if(current != null)
                sheetNo = current.getSheetNo();
            else
                sheetNo = 1;

            int targetSheetNo = status + sheetNo;
            if(targetSheetNo <= 0)
                targetSheetNo = 1;
            if(currentSheet.isLastPage() && targetSheetNo > sheetNo)
                targetSheetNo = sheetNo;

            if(targetSheetNo != sheetNo) {
                int textNo = -1;
                synchronized(this) {
                    SheetInfo newSheet = meclWrapper.getSheetInfoBySheetNo(targetSheetNo);
                    if(newSheet == null) {
                        // When the target does not exist, sheets after the current one are probed
                        // until a lookup fails, and the last existing sheet is used: from 10,
                        // asking for 30 with sheets ending at 24 probes 11 to 25 and lands on 24.
                        int count = sheetNo;
                        do {
                            ++count;
                        } while(meclWrapper.getSheetInfoBySheetNo(count) != null);
                        newSheet = meclWrapper.getSheetInfoBySheetNo(count - 1);
                    }
                    if(newSheet != null)
                        textNo = newSheet.getTopTextNo();
                    meclWrapper.getSheetInfoBySheetNo(sheetNo);
                }
                if(textNo >= 0)
                    jumpToTextPosition(textNo, false);
            }
        }
    }

    /**
     * Clears any pending end position, so this moves to the position without selecting. The
     * progress view appears only when canAnimate is set and a reload starts.
     */
    public final void jumpToTextPosition(int position, boolean canAnimate) {
        pendingTextJump = true;
        pendingTextPos = position;
        pendingTextPosEnd = -1;
        updatePageState(canAnimate);
    }

    /**
     * Replaces the progress view with a freshly inflated layout, for example after a context
     * change. It is appended as the last child and keeps the old view's visibility.
     */
    public final void resetProgressView(Context context) {
        boolean visible = isProgressVisible();

        if(progressView != null) {
            ViewParent parent = progressView.getParent();
            if(parent instanceof ViewGroup)
                ((ViewGroup)parent).removeView(progressView);
        }

        progressView = View.inflate(context, ResourceIds.LayoutId.mor_progress, null);
        progressView.setVisibility(View.INVISIBLE);
        addView(progressView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if(visible)
            showProgress();
    }

    /**
     * Rasterizes one character for the font-size preview into the shared buffer and draws it at
     * the given position. The kana font is used unless it is <= 0, in which case the kanji font is
     * used.
     */
    @Override
    public final void drawPreview(Canvas canvas, int charId, int posX, int posY, int width, int height, int style) {
        if(!meclWrapper.isOpen())
            return;

        SheetDrawUtils.SharedBuffer sb = SheetDrawUtils.SharedBuffer.getInstance();
        synchronized(sb) {
            int[] buffer = sb.getRasterizeBuffer(width * height);
            int fontId = displayParams.kanaFont;
            if(fontId <= 0)
                fontId = displayParams.kanjiFont;

            int[] charDimensions = {width, height};
            // The character is rasterized only if the buffer holds width×height ints; otherwise
            // whatever the buffer already contains is drawn.
            if(buffer.length >= charDimensions[0] * charDimensions[1])
                meclWrapper.mecl.rasterizeSingleChar(buffer, width, height, charId, charDimensions, style, fontId);

            canvas.drawBitmap(buffer, 0, width, posX, posY, width, height, true, null);
        }
    }

    @Override
    public final void drawSelection(Canvas canvas, SheetInfo sheet, SheetDrawUtils.SheetDrawParams params) {
        drawSheetContent(canvas, sheet, params);
    }

    /**
     * Builds an AnchorInfo with attribute type 1 at the named anchor's text number and passes it
     * to the anchor listener with coordinates 0.
     */
    @Override
    public final void jumpToAnchor(String name) {
        if(anchorEventListener != null) {
            int textNo = meclWrapper.getAnchorTextNo(name);
            AnchorInfo anchor = new AnchorInfo(null, 1, textNo);
            anchorEventListener.onAnchorTouch(this, anchor, 0.0f, 0.0f);
        }
    }

    /**
     * The page effect is applied at once. All other settings reach the display through
     * updatePageState, which reloads when needsReload sees a difference.
     */
    public final void setDisplayParams(SheetParams params) {
        displayParams.pageEffect = params.pageEffect;
        applyPageEffect(params);
        storedParams.copyFrom(params);
        updatePageState(true);
    }

    /**
     * With apply false the settings are only stored; they are picked up by the next reload or by a
     * later setDisplayParams.
     */
    public void setTargetParams(SheetParams params, boolean apply) {
        storedParams.copyFrom(params);
        if(apply)
            setDisplayParams(params);
    }

    /**
     * Returns null when no book is open or no sheet is loaded.
     */
    @Override
    public final Rect[] getSelectionRects(int startPos, int endPos, int[] realStartEnd) {
        return meclWrapper != null && meclWrapper.isOpen() && currentSheet != null
                ? meclWrapper.getTextRangeAreas(currentSheet.getSheetNo(), startPos, endPos, realStartEnd) : null;
    }

    /**
     * Returns the first non-inline image, of either popup or viewmode 2, whose rect contains the
     * point. Images without a rect are skipped.
     */
    @Override
    public final SheetImgInfo getSheetImage(int x, int y) {
        if(currentSheet != null) {
            int imgCount = currentSheet.getImgCount();
            for(int i = 0; i < imgCount; ++i) {
                SheetImgInfo imgInfo = currentSheet.getImgInfo(i);
                if(imgInfo.getViewmode() != 0) {
                    Rect imgRect = imgInfo.getImgRect();
                    if(imgRect != null && imgRect.contains(x, y))
                        return imgInfo;
                }
            }
        }
        return null;
    }

    /**
     * Writes the font size picked in the preview back to the value controller.
     */
    @Override
    public final void onPreviewSelected(int fontSize) {
        if(!meclWrapper.isOpen())
            return;
        valueController.setValue(Integer.valueOf(fontSize));
    }

    @Override
    public final boolean isMihiraki() {
        if(currentSheet != null)
            return currentSheet.isMihiraki();
        return false;
    }

    @Override
    public final MeCL.FindAlttextResult findAltText(int textNo) {
        return meclWrapper != null && meclWrapper.isOpen() ? meclWrapper.findAlttextAt(textNo) : null;
    }

    /**
     * With direction 1 left means forward; any other direction makes left mean back.
     */
    @Override
    public final boolean turnPageLeft() {
        if(getDirection() == 1)
            return turnPage(true);
        return turnPage(false);
    }

    @Override
    public final int[] getCharIds(int x, int y) {
        return meclWrapper != null && meclWrapper.isOpen() ? meclWrapper.findSentenceRange(x, y) : null;
    }

    /**
     * Both bounds must be >= 0 before section length and offset use them; -1 restores
     * whole-content values.
     */
    public void setSectionRange(int start, int end) {
        this.sectionStart = start;
        this.sectionEnd = end;
    }

    /**
     * Mirror of turnPageLeft: with direction 1 right means back.
     */
    @Override
    public final boolean turnPageRight() {
        if(getDirection() == 1)
            return turnPage(false);
        return turnPage(true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public void drawAlternateImage(Canvas canvas, Rect bounds, SheetDrawUtils.SheetDrawParams params) {
        if(drawCallback != null)
            drawCallback.drawAlternateImage(canvas, bounds, params);
    }

    /**
     * Moves to startPos like a jump and, once the page settles, selects startPos to endPos through
     * the selection controller.
     */
    public final void setSelectionRange(int startPos, int endPos) {
        pendingTextJump = true;
        pendingTextPos = startPos;
        pendingTextPosEnd = endPos;
        updatePageState(true);
    }

    @Override
    public final boolean isPopup() {
        return popup;
    }

    @Override
    public final boolean isInvertColors() {
        return displayParams.nega;
    }

    @Override
    public void finalize() {
    }

    /**
     * Adds a seek bar 6 dp high along the bottom, 18 px at density 3. Each call adds another bar,
     * and applyPageChange updates only the latest one.
     */
    public final void addPageSlider() {
        pageSeekBar = new TextPositionView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(density * 6));
        params.gravity = Gravity.BOTTOM;
        addView(pageSeekBar, params);
    }

    @Override
    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    @Override
    public SheetInfo getCurrentSheetInfo() {
        return currentSheet;
    }

    @Override
    public int getDirection() {
        return displayParams.direction;
    }

    /**
     * Gives the section length on the last page, 0 on sheet 1, and the sheet's last text number
     * elsewhere.
     */
    @Override
    public int getDisplayTextPosition() {
        if(currentSheet != null) {
            if(currentSheet.isLastPage())
                return getSectionLength();
            if(currentSheet.getSheetNo() == 1)
                return 0;
            return currentSheet.getLastTextNo();
        }
        return 0;
    }

    @Override
    public byte[] getGaijiByteArray(SheetGaijiInfo gaijiInfo) {
        return drawCallback != null ? drawCallback.getGaijiByteArray(gaijiInfo) : null;
    }

    /**
     * For a popup image, the page index from its list entry (matched by text number) replaces the
     * one passed in, so multi-page popups draw their current page.
     */
    @Override
    public byte[] getImageByteArray(SheetImgInfo imgInfo, int pageIndex) {
        if(popupImages != null) {
            int size = popupImages.size();
            for(int i = 0; i < size; ++i) {
                SheetPage page = popupImages.get(i);
                if(imgInfo.getTextNo() == page.sheetImgInfo.getTextNo()) {
                    pageIndex = page.pageIndex;
                    break;
                }
            }
        }
        return drawCallback != null ? drawCallback.getImageByteArray(imgInfo, pageIndex) : null;
    }

    /**
     * The sheet from a lookup with -1 supplies the number; afterwards the current sheet (0 if
     * none) is looked up again. Returns -1 when that lookup gives null.
     */
    public int getLastPageNumber() {
        int sheetNo = currentSheet != null ? currentSheet.getSheetNo() : 0;

        SheetInfo sheet;
        synchronized(this) {
            sheet = meclWrapper.getSheetInfoBySheetNo(-1);
            meclWrapper.getSheetInfoBySheetNo(sheetNo);
        }

        if(sheet != null)
            return sheet.getSheetNo();
        return -1;
    }

    /**
     * Size of the content for the current sub-content index; 0 when no wrapper is set.
     */
    @Override
    public int getLastTextPosition() {
        if(meclWrapper == null)
            return 0;
        return meclWrapper.mecl.getContentSize(subContentIndex);
    }

    public OnPageUpdatedListener getOnPageUpdatedListener() {
        return pageUpdateListener;
    }

    public int getPageNumber() {
        if(currentSheet != null)
            return currentSheet.getSheetNo();
        return 0;
    }

    /**
     * Returns a new SheetParams built from the stored settings, so callers can change it without
     * touching the view.
     */
    public SheetParams getParams() {
        return new SheetParams(storedParams);
    }

    /**
     * Uses the default preview character when it occurs in the text or no sheet is loaded.
     * Otherwise it takes the sheet's first character if that is not 1 and >= 0, then its second,
     * and falls back to 1.
     */
    @Override
    public int getPreviewCharCID() {
        if(!meclWrapper.isOpen())
            return 1;

        if(sheetPinchFontSize != null) {
            int temp = sheetPinchFontSize.getDefaultPreviewCID();
            int[] previewRange = new int[2];
            if(meclWrapper.findText(sheetPinchFontSize.getDefaultPreviewCIDString(), 0, previewRange, false, false, true) >= 0 || currentSheet == null)
                return temp;

            temp = currentSheet.getSheetCharCID(0);
            if(temp != 1 && temp >= 0)
                return temp;

            temp = currentSheet.getSheetCharCID(1);
            if(temp >= 0)
                return temp;
        }
        return 1;
    }

    /**
     * With a section range, its length: start 500 and end 1500 give 1000. Otherwise the whole
     * content size.
     */
    public int getSectionLength() {
        if(sectionStart >= 0 && sectionEnd >= 0)
            return sectionEnd - sectionStart;
        return getLastTextPosition();
    }

    /**
     * Added to local text positions before they are reported, as in the table hit test.
     */
    public int getSectionOffset() {
        if(sectionStart >= 0 && sectionEnd >= 0)
            return sectionStart;
        return 0;
    }

    public int getSectionRangeEnd() {
        return sectionEnd;
    }

    public int getSectionRangeStart() {
        return sectionStart;
    }

    /**
     * Returns the live popup list, which classifyImages clears and refills on every sheet change.
     */
    @Override
    public ArrayList<SheetPage> getSheetImages() {
        return popupImages;
    }

    public SelectionController getSheetSelection() {
        return sheetSelection;
    }

    public ActionHandler getSheetTapArea() {
        return sheetTapArea;
    }

    @Override
    public int getTextPositionHead() {
        if(currentSheet != null)
            return currentSheet.getTopTextNo();
        return 0;
    }

    @Override
    public int getTextPositionOffset() {
        return getSectionOffset();
    }

    @Override
    public int getTextPositionTail() {
        if(currentSheet != null)
            return currentSheet.getLastTextNo();
        return 0;
    }

    @Override
    public byte[] getVideoPosterByteArray(SheetVideoInfo videoInfo) {
        return drawCallback != null ? drawCallback.getVideoPosterByteArray(videoInfo) : null;
    }

    @Override
    public View getView() {
        return this;
    }

    public final void updateAudioIcons() {
        if(overlayView != null)
            overlayView.updateAudioIcons();
    }

    /**
     * Starts the four-step recalculation chain through the handler.
     */
    public final void recalculate() {
        handler.sendEmptyMessage(MSG_RECALC_STEP1);
    }

    /**
     * Re-renders the current page and reveals it with a forward turn that skips the page-change
     * notifications. It is ignored before activation, during a reload, and the reveal is skipped
     * while a turn or curl drag is running.
     */
    public final void refreshPage() {
        if(viewState < VIEW_STATE_ACTIVE)
            return;
        if(busy)
            return;

        renderCurrentPage(true, new Runnable() {
            @Override
            public final void run() {
                if(!meclWrapper.isOpen())
                    return;
                if(pageAnimator != null && !turning && touchState.state != TOUCH_STATE_CURLVIEW) {
                    skipPageUpdate = true;
                    turning = true;
                    pageAnimator.turnPage(true);
                }
            }
        });
    }

    /**
     * Passing a null sheet empties the overlay.
     */
    public final void clearOverlay() {
        if(overlayView != null)
            overlayView.setSheet(null, 1, false, suppressAnimation);
    }

    public final void clearSelection() {
        if(sheetSelection != null)
            sheetSelection.clearSelection();
    }

    /**
     * Forces a full reload on the next updatePageState, which runs at once with the progress view
     * shown.
     */
    public final void requestReload() {
        pendingPageTurn = true;
        updatePageState(true);
    }

    /**
     * Also true between a turn's start and the animator's page-change callback.
     */
    @Override
    public final boolean isAnimating() {
        return turning || (pageAnimator != null && pageAnimator.isAnimating());
    }

    @Override
    public final boolean isImageContent() {
        return isImageOnlyPage();
    }

    /**
     * True for a sheet with images but no characters; text selection by dragging is disabled on
     * such pages.
     */
    public final boolean isImageOnlyPage() {
        return currentSheet != null && currentSheet.getCharCount() == 0 && currentSheet.getImgCount() > 0;
    }

    // ---- View Events --------------------------------------

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // When the HTML pages are visible, gained focus is passed to the first web view so key
        // input reaches the HTML content.
        if(gainFocus && htmlView != null && htmlView.getVisibility() == View.VISIBLE) {
            SheetWebView webView = htmlView;
            if(webView.webViews != null && webView.webViews.length > 0) {
                webView.webViews[0].requestFocus();
                webView.webViews[0].requestFocusFromTouch();
            }
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * Key left calls turnPageLeft and key right calls turnPageRight. Any key press ends the current touch
     * state first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        touchState.setTouchState(TOUCH_STATE_IDLE, null);

        switch(keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            turnPageLeft();
            return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            turnPageRight();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key release also ends the current touch mode.
        touchState.setTouchState(TOUCH_STATE_IDLE, null);

        // Menu and search releases are consumed only while the view is locked; every other case
        // goes to the superclass.
        if((keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_SEARCH) || viewState != VIEW_STATE_LOCKED)
            return super.onKeyUp(keyCode, event);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A real size change aborts a curl drag and stores the new size; updatePageState then
        // reloads at that size if the view is active.
        if(w != oldw || h != oldh) {
            if(touchState.state == TOUCH_STATE_CURLVIEW) {
                if(pageAnimator != null)
                    pageAnimator.cancelDrag();
                touchState.setTouchState(TOUCH_STATE_IDLE, null);
            }
            pendingWidth = w;
            pendingHeight = h;
            updatePageState(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs in order: ACTION_DOWN housekeeping for panels and selection, the gesture detector,
        // curl dragging, then the current touch mode, and finally pinch detection when idle. Every
        // path returns true, so the view consumes the whole gesture.
        super.onTouchEvent(event);

        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        int status = 0;

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // A down that closes a popup, menu or search panel is used up by that, so touchAllowed
            // blocks the tap that follows.
            touchAllowed = true;
            if(panelController != null) {
                if(panelController.isPopupMenuShown()) {
                    panelController.dismissPopups();
                    touchAllowed = false;
                }
                if(panelController.isMenuPanelShown()) {
                    panelController.hideMenus();
                    touchAllowed = false;
                }
                if(panelController.isSearchPanelShown()) {
                    panelController.onSearchDismiss(false);
                    touchAllowed = false;
                }
                // The search panel still showing after being dismissed ends the touch here.
                if(panelController.isSearchPanelShown())
                    return true;
            }

            // With a selection present, a touch near either end handle resumes editing it. A touch
            // outside the selection clears it and blocks the tap.
            if(sheetSelection != null && sheetSelection.hasSelection()) {
                boolean pointOnHandle = false;

                if(currentSheet != null && sheetSelection != null && sheetSelection.hasSelection()) {
                    int startPos = sheetSelection.getSelectedStartPosition();
                    int endPos   = sheetSelection.getSelectedEndPosition();

                    Point startPoint = null;
                    Point endPoint = null;

                    Rect[] startRect = meclWrapper.getTextRangeAreas(currentSheet.getSheetNo(), startPos, startPos, null);
                    if(startRect != null && startRect.length > 0)
                        startPoint = new Point(startRect[0].centerX(), startRect[0].centerY());

                    Rect[] endRect = meclWrapper.getTextRangeAreas(currentSheet.getSheetNo(), endPos, endPos, null);
                    if(endRect != null && endRect.length > 0)
                        endPoint = new Point(endRect[0].centerX(), endRect[0].centerY());

                    if(startPoint != null) {
                        int dX = x - startPoint.x;
                        int dY = y - startPoint.y;
                        // The handle radius is 40 density-scaled pixels. At density 2 it is 80 px,
                        // so a touch 50 px right and 60 px below a handle centre (6100 < 6400)
                        // hits it.
                        int thresh = Math.round(density * 40);
                        if(dX * dX + dY * dY < thresh * thresh)
                            pointOnHandle = true;
                    }
                    if(!pointOnHandle && endPoint != null) {
                        int dX = x - endPoint.x;
                        int dY = y - endPoint.y;
                        int thresh = Math.round(density * 40);
                        if(dX * dX + dY * dY < thresh * thresh)
                            pointOnHandle = true;
                    }
                }

                if(pointOnHandle) {
                    touchState.setTouchState(TOUCH_STATE_TAP_SELECTION, event);
                    if(sheetSelection != null) {
                        sheetSelection.selectRange(x, y);
                        sheetSelection.setSelectionRange(x, y);
                    }
                } else if(!sheetSelection.isPositionSelected(x, y)) {
                    clearSelection();
                    touchAllowed = false;
                }
            }
        }

        // Anything the detector consumes ends handling here, including fast-forward start from the
        // double-tap listener's moves.
        if(gestureDetector.onTouchEvent(event))
            return true;

        // During a curl drag, moves drag the page, up releases it and cancel aborts it. A point
        // outside the view also releases the drag; turning is set when the release starts an
        // animation.
        if(touchState.state == TOUCH_STATE_CURLVIEW) {
            switch(event.getAction()) {
            case MotionEvent.ACTION_UP:
                if(pageAnimator != null) {
                    pageAnimator.releaseDrag();
                    if(pageAnimator.isAnimating())
                        turning = true;
                }
                touchState.setTouchState(TOUCH_STATE_IDLE, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if(pageAnimator != null)
                    pageAnimator.dragPage(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                if(pageAnimator != null)
                    pageAnimator.cancelDrag();
                touchState.setTouchState(TOUCH_STATE_IDLE, event);
                break;
            default:
                break;
            }

            if((x < 0 || y < 0 || x > getWidth() || y > getHeight()) && pageAnimator != null) {
                pageAnimator.releaseDrag();
                if(pageAnimator.isAnimating())
                    turning = true;
            }
            return true;
        }

        int action = event.getAction();
        // A second finger going down skips straight to the pinch setup at the end.
        if(action != MotionEvent.ACTION_POINTER_2_DOWN) {
            switch(action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing a pinch that moved less than 10 px while the listener reports a
                // highlight ends the touch without further handling.
                if(touchAllowed && multiTouch && touchState.state == TOUCH_STATE_IDLE && Math.abs(pinchCurrent - pinchStart) < 10
                        && sheetEventListener != null && sheetEventListener.isHighlighted(this)) {
                    touched = false;
                    multiTouch = false;
                    return true;
                }
                touched = false;
                multiTouch = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if(touched) {
                    // A drag after a double-tap down turns into fast forward once it passes ten
                    // density-scaled pixels, 20 px at density 2.
                    if(touchState.state == TOUCH_STATE_IDLE && distance(touchDownX, touchDownY, x, y) > density * 10) {
                        touchState.setTouchState(TOUCH_STATE_FAST_FORWARD, event);
                        return true;
                    }
                    break;
                }
                if(multiTouch) {
                    pinchCurrent = GestureUtil.getPinchDistance(getContext(), event);
                    if(pinchImageIndex >= 0) {
                        // Spreading fingers more than 40 px over the image where the pinch began
                        // opens it as an overlay and ends the pinch.
                        if(pinchCurrent - pinchStart > 40) {
                            int imgCount = currentSheet.getImgCount();
                            if(pinchImageIndex >= 0 && pinchImageIndex < imgCount) {
                                if(sheetSelection != null)
                                    sheetSelection.clearSelection();
                                showImageOverlay(new SheetPage(currentSheet.getImgInfo(pinchImageIndex)));
                                multiTouch = false;
                                return true;
                            }
                        }
                        break;
                    }
                    // Otherwise a distance change of more than 10 px switches to font-size mode.
                    if(touchState.state == TOUCH_STATE_IDLE && Math.abs(pinchCurrent - pinchStart) > 10)
                        touchState.setTouchState(TOUCH_STATE_CHANGE_FONTSIZE, event);
                }
                break;

            default:
                break;
            }

            switch(touchState.state) {
            case TOUCH_STATE_DRAG_SELECTION:
                switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchState.setTouchState(TOUCH_STATE_IDLE, event);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if(sheetSelection != null && !isImageOnlyPage() && touchDownPoint != null) {
                        // Selection starts only after the finger passes the controller's threshold
                        // scaled by density. If a selection then exists and is not still being
                        // made, the mode changes to tap selection.
                        if(distance(touchDownPoint.x, touchDownPoint.y, x, y) > sheetSelection.getSelectionStartDistanceThreshould() * density) {
                            sheetSelection.onSelectionStart(x, y);
                            if(sheetSelection.hasSelection() && !sheetSelection.isSelecting())
                                touchState.setTouchState(TOUCH_STATE_TAP_SELECTION, event);
                        }
                        sheetSelection.setSelectionRange(x, y);
                    }
                    return true;
                default:
                    return true;
                }

            case TOUCH_STATE_TAP_SELECTION:
                switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchState.setTouchState(TOUCH_STATE_IDLE, event);
                    if(sheetSelection != null)
                        sheetSelection.onSelectionStart(x, y);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if(sheetSelection != null) {
                        sheetSelection.onSelectionStart(x, y);
                        sheetSelection.setSelectionRange(x, y);
                    }
                    return true;
                default:
                    return true;
                }

            case TOUCH_STATE_CHANGE_FONTSIZE:
                // The size grows by one for every 20 px of extra finger distance, starting from
                // the size at pinch start and clamped to 5 to 16. From size 10, a 100 px spread
                // gives 15 and a 300 px spread gives 16.
                if(event.getAction() != MotionEvent.ACTION_POINTER_DOWN) {
                    switch(event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touchState.setTouchState(TOUCH_STATE_IDLE, event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(pinchCurrent > 0) {
                            int size = (pinchCurrent - pinchStart) / 20 + pinchFontSize;
                            if(size > 16)
                                size = 16;
                            else if(size < 5)
                                size = 5;
                            if(size != valueController.getValue().intValue() && sheetPinchFontSize != null)
                                sheetPinchFontSize.setPreviewSize(size);
                        }
                        break;
                    default:
                        break;
                    }
                }
                return true;

            // Moves seek the fast-forward controller and redraw the highlight with its status;
            // releasing ends fast forward.
            case TOUCH_STATE_FAST_FORWARD:
                switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchState.setTouchState(TOUCH_STATE_IDLE, event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(sheetFastForward != null) {
                        sheetFastForward.seek(x, y);
                        status = sheetFastForward.getFastForwardStatus();
                    }
                    if(sheetEventListener != null)
                        sheetEventListener.drawHighlight(this, x, y, status);
                    break;
                default:
                    break;
                }
                return true;

            default:
                break;
            }
            return true;
        }

        // When idle, a positive pinch distance starts multi-touch and records which popup or
        // viewmode-2 image contains both fingers.
        if(touchState.state == TOUCH_STATE_IDLE) {
            int pinchDistance = GestureUtil.getPinchDistance(getContext(), event);
            if(pinchDistance > 0) {
                multiTouch = true;
                pinchStart = pinchDistance;
                pinchCurrent = pinchStart;
                pinchImageIndex = -1;
                int tempx1 = Math.round(event.getX(0));
                int tempy1 = Math.round(event.getY(0));
                int tempx2 = Math.round(event.getX(1));
                int tempy2 = Math.round(event.getY(1));

                int imgCount = currentSheet != null ? currentSheet.getImgCount() : 0;
                for(int i = 0; i < imgCount; ++i) {
                    SheetImgInfo imgInfo = currentSheet.getImgInfo(i);
                    if(imgInfo != null && imgInfo.getViewmode() == 1) {
                        Rect imgRect = imgInfo.getImgRect();
                        if(imgRect != null && imgRect.contains(tempx1, tempy1) && imgRect.contains(tempx2, tempy2))
                            pinchImageIndex = i;
                    }
                }

                // Viewmode-2 images are checked after popup images and the last match wins, so a
                // viewmode-2 image under both fingers takes precedence.
                for(int i = 0; i < imgCount; ++i) {
                    SheetImgInfo imgInfo = currentSheet.getImgInfo(i);
                    if(imgInfo != null && imgInfo.getViewmode() == 2) {
                        Rect imgRect = imgInfo.getImgRect();
                        if(imgRect != null && imgRect.contains(tempx1, tempy1) && imgRect.contains(tempx2, tempy2))
                            pinchImageIndex = i;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // A mainly horizontal trackball move turns one page, at most once per 500 ms. Vertical or
        // zero moves turn nothing and do not restart the interval.
        if(ev.getAction() == MotionEvent.ACTION_MOVE && ev.getEventTime() - lastTrackballTime > 500L) {
            float deltaX = ev.getX();
            float deltaY = ev.getY();
            int keyCode = 0;
            if(Math.abs(deltaY) < Math.abs(deltaX)) {
                if(deltaX < 0.0f)
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                else if(deltaX > 0.0f)
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            }
            switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                turnPageLeft();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                turnPageRight();
                break;
            default:
                return true;
            }
            lastTrackballTime = ev.getEventTime();
        }
        return true;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A hidden window ends any touch mode, so exit actions such as hiding the preview still
        // run.
        if(visibility == View.INVISIBLE || visibility == View.GONE)
            touchState.setTouchState(TOUCH_STATE_IDLE, null);
    }

    // ---- Setters ------------------------------------------

    public void setAnchorEventListener(AnchorTouchListener listener) {
        // The listener is shared with the HTML view, so anchors in HTML pages reach it too.
        this.anchorEventListener = listener;
        htmlView.anchorEventListener = listener;
    }

    /**
     * The player goes to both the HTML view and the overlay.
     */
    public void setAudioMedia(AudioPlayer player) {
        htmlView.audioMedia = player;
        if(overlayView != null)
            overlayView.audioPlayer = player;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /**
     * The table is also given to the overlay to resolve its resources.
     */
    public void setContentTableCallback(BookDataSource cb) {
        this.contentTableCallback = cb;
        if(overlayView != null)
            overlayView.resourceResolver = cb;
    }

    /**
     * Most methods call the wrapper without a null check, so it must be set before the view is
     * used.
     */
    public void setMeCLWrapper(MeclWrapper wrapper) {
        this.meclWrapper = wrapper;
    }

    public void setOnPageUpdatedListener(OnPageUpdatedListener listener) {
        this.pageUpdateListener = listener;
    }

    public void setOnPreDrawListener(OnPreDrawListener listener) {
        this.preDrawListener = listener;
    }

    public void setPanelController(PanelController controller) {
        this.panelController = controller;
    }

    /**
     * Read by renderPage (bitmap format), drawSheetContent (transparent clear) and the reload
     * (nombre placement). CurlPageView receives the flag only when it is created.
     */
    public void setPopup(boolean popup) {
        this.popup = popup;
    }

    /**
     * Applied at once when the progress view is a LinearLayout, and again on every showProgress.
     */
    public void setProgressViewGravity(int gravity) {
        progressGravity = gravity;
        if(progressView instanceof LinearLayout)
            ((LinearLayout)progressView).setGravity(progressGravity);
    }

    /**
     * The callback also goes to the overlay. Image, gaiji and poster requests from drawing pass
     * through this view to it.
     */
    public void setSheetDrawCallback(SheetDrawUtils.SheetDrawCallback callback) {
        drawCallback = callback;
        if(overlayView != null)
            overlayView.drawCallback = callback;
    }

    public void setSheetEventListener(SheetController listener) {
        this.sheetEventListener = listener;
    }

    public void setSheetFastForward(FastForwardController controller) {
        this.sheetFastForward = controller;
    }

    public void setSheetPinchFontSize(PreviewController controller) {
        this.sheetPinchFontSize = controller;
    }

    public void setSheetSelection(SelectionController selection) {
        this.sheetSelection = selection;
    }

    public void setSheetTapArea(ActionHandler tapArea) {
        this.sheetTapArea = tapArea;
    }

    public void setSheetUserData(PageDrawer data) {
        this.sheetUserData = data;
    }

    public void setSpreadWithSmartphone(boolean spreadWithSmartphone) {
        this.spreadWithSmartphone = spreadWithSmartphone;
    }

    public void setSubContentIndex(int index) {
        this.subContentIndex = index;
    }

    public void setSuppressAnimation(boolean suppress) {
        this.suppressAnimation = suppress;
    }

    public void setValueControllers(Setting<Integer> controller) {
        this.valueController = controller;
    }

    public void setVideoMedia(AudioPlayer player) {
        if(overlayView != null)
            overlayView.videoPlayer = player;
    }

    public void setVideoParentView(View view) {
        if(overlayView != null)
            overlayView.anchorView = view;
    }

    // ---- Inner Classes ------------------------------------

    final class TouchState {
        /**
         * One of the TOUCH_STATE values; changed only by setTouchState.
         */
        int state = TOUCH_STATE_IDLE;

        /**
         * Clears the listener's state when a selection mode starts from a real event.
         */
        private void notifyTouchUp(MotionEvent e) {
            if(e != null && sheetEventListener != null)
                sheetEventListener.clear();
        }

        /**
         * Leaving drag selection drops the recorded press point and hands the selection to the
         * listener.
         */
        private void endSelectionDrag() {
            touchDownPoint = null;
            if(sheetSelection != null)
                sheetSelection.setPressing(false);
            if(sheetEventListener != null)
                sheetEventListener.applySelection(SheetView.this, sheetSelection);
        }

        /**
         * The press point becomes the selection anchor and is kept as touchDownPoint for the drag
         * threshold in onTouchEvent.
         */
        private void beginSelection(MotionEvent e) {
            if(e != null) {
                touchDownPoint = new Point((int)e.getX(), (int)e.getY());
                if(sheetSelection != null) {
                    sheetSelection.setSelectionRange(touchDownPoint.x, touchDownPoint.y);
                    sheetSelection.setPressing(true);
                }
            }
        }

        /**
         * Leaving tap selection ends the dragging flag and passes the updated selection to the
         * listener.
         */
        private void endDragging() {
            if(sheetSelection != null)
                sheetSelection.setDragging(false);
            if(sheetEventListener != null)
                sheetEventListener.updateSelection(SheetView.this, sheetSelection);
        }

        private void beginDragging(MotionEvent e) {
            if(sheetSelection != null)
                sheetSelection.setDragging(true);
            if(e != null && sheetEventListener != null)
                sheetEventListener.release();
        }

        /**
         * Reads the current font size as the pinch baseline and shows its preview.
         */
        private void applyFontSize() {
            pinchFontSize = valueController.getValue();
            if(sheetPinchFontSize != null)
                sheetPinchFontSize.setPreview(pinchFontSize);
        }

        /**
         * Sets the controller's range from the current page, using touchDownY from the double-tap
         * down as the start, then asks the listener to draw the fast-forward display and
         * highlight.
         */
        private void startFastForward(MotionEvent e) {
            int status;
            if(sheetFastForward != null) {
                sheetFastForward.setRange(
                    getDisplayTextPosition(),
                    getTextPositionTail(),
                    getSectionLength(),
                    getPageNumber());
                sheetFastForward.setStartPosition(touchDownY);
                status = sheetFastForward.getFastForwardStatus();
            } else {
                status = 0;
            }
            if(sheetEventListener != null) {
                sheetEventListener.drawSheet(SheetView.this, touchDownX, touchDownY, status);
                if(e != null)
                    sheetEventListener.drawHighlight(SheetView.this, (int)e.getX(), (int)e.getY(), status);
            }
        }

        private void endPinch() {
            if(sheetPinchFontSize != null)
                sheetPinchFontSize.hidePreview();
        }

        private void endFastForward() {
            if(sheetFastForward != null)
                sheetFastForward.stop();
            if(sheetEventListener != null)
                sheetEventListener.removeSheet(SheetView.this);
        }

        /**
         * Runs the exit action of the old state, then the entry action of the new one, and only
         * then stores it. A no-op when the state does not change.
         */
        public final void setTouchState(int newState, MotionEvent e) {
            if(state == newState)
                return;

            switch(state) {
            case TOUCH_STATE_DRAG_SELECTION:
                endSelectionDrag();
                break;
            case TOUCH_STATE_TAP_SELECTION:
                endDragging();
                break;
            case TOUCH_STATE_CHANGE_FONTSIZE:
                endPinch();
                break;
            case TOUCH_STATE_FAST_FORWARD:
                endFastForward();
                break;
            default:
                break;
            }

            switch(newState) {
            case TOUCH_STATE_DRAG_SELECTION:
                // Moving between the two selection modes skips notifyTouchUp, so the listener
                // state built by the first mode is kept.
                if(state != TOUCH_STATE_TAP_SELECTION)
                    notifyTouchUp(e);
                beginSelection(e);
                break;
            case TOUCH_STATE_TAP_SELECTION:
                if(state != TOUCH_STATE_DRAG_SELECTION)
                    notifyTouchUp(e);
                beginDragging(e);
                break;
            case TOUCH_STATE_CHANGE_FONTSIZE:
                applyFontSize();
                break;
            case TOUCH_STATE_FAST_FORWARD:
                startFastForward(e);
                break;
            case TOUCH_STATE_CURLVIEW:
                clearSelectionAndHtml();
                break;
            default:
                break;
            }
            state = newState;
        }

        @Override
        public final String toString() {
            return "{ mTouchState=" + state + " }";
        }
    }

    // Four rotating buffers: a work buffer that is rendered into, and the current, next and previous pages.
    final class PageCache {
        /**
         * Slot indices always form a permutation of 0 to 3. The swaps exchange indices, not
         * bitmaps, so a render into the work slot costs no copy.
         */
        private Bitmap[] bitmaps = new Bitmap[4];
        private SheetInfo[] infos = new SheetInfo[4];

        private int workIndex    = 0;
        private int currentIndex = 1;
        private int nextIndex    = 2;
        private int prevIndex    = 3;

        /**
         * Each accessor locks the cache, which separates them from each other but not from a
         * caller's read-then-swap sequence.
         */
        public final synchronized Bitmap getWorkBitmap() {
            return bitmaps[workIndex];
        }

        public final synchronized void setWorkPage(Bitmap b, SheetInfo info) {
            bitmaps[workIndex] = b;
            infos[workIndex] = info;
        }

        public final synchronized Bitmap getCurrentBitmap() {
            return bitmaps[currentIndex];
        }

        public final synchronized SheetInfo getCurrentInfo() {
            return infos[currentIndex];
        }

        /**
         * The freshly rendered work slot becomes current, and the old current slot becomes work so
         * its bitmap is reused for the next render.
         */
        public final synchronized void swapWorkCurrent() {
            int temp = currentIndex;
            currentIndex = workIndex;
            workIndex = temp;
        }

        public final synchronized Bitmap getNextBitmap() {
            return bitmaps[nextIndex];
        }

        public final synchronized SheetInfo getNextInfo() {
            return infos[nextIndex];
        }

        public final synchronized void swapWorkNext() {
            int temp = nextIndex;
            nextIndex = workIndex;
            workIndex = temp;
        }

        public final synchronized Bitmap getPrevBitmap() {
            return bitmaps[prevIndex];
        }

        public final synchronized SheetInfo getPrevInfo() {
            return infos[prevIndex];
        }

        public final synchronized void swapWorkPrev() {
            int temp = prevIndex;
            prevIndex = workIndex;
            workIndex = temp;
        }

        /**
         * Starting from work 0, current 1, next 2, prev 3, this gives prev 1, current 2 and next
         * 3. The slot that held the old previous page becomes next, with its info cleared but its
         * bitmap kept for reuse.
         */
        public final synchronized void advancePages() {
            int temp = prevIndex;
            prevIndex = currentIndex;
            currentIndex = nextIndex;
            nextIndex = temp;
            infos[nextIndex] = null;
        }

        /**
         * Mirror of advancePages: the old next slot becomes prev with its info cleared.
         */
        public final synchronized void retreatPages() {
            int temp = nextIndex;
            nextIndex = currentIndex;
            currentIndex = prevIndex;
            prevIndex = temp;
            infos[prevIndex] = null;
        }

        /**
         * Only the infos are cleared; the bitmaps stay as render targets, and turnPage's
         * sheet-number check treats the slots as empty.
         */
        public final synchronized void clearNextAndPrev() {
            infos[nextIndex] = null;
            infos[prevIndex] = null;
        }
    }

    /**
     * Holds the view through a WeakReference, so queued messages do not keep it reachable, and
     * messages arriving after it is collected are dropped.
     */
    static final class SheetHandler extends Handler {
        private WeakReference<SheetView> sheetRef;

        public SheetHandler(SheetView sheetView) {
            sheetRef = new WeakReference<>(sheetView);
        }

        @Override
        public final void handleMessage(Message msg) {
            SheetView sheetView = sheetRef.get();
            if(sheetView == null)
                return;

            switch(msg.what) {
            case MSG_RECALC_STEP1:
                sheetView.beginRecalculation();
                break;
            case MSG_RECALC_STEP2:
                sheetView.applyRecalculation();
                return;
            case MSG_RECALC_STEP3:
                sheetView.notifyPreDraw();
                return;
            case MSG_RECALC_STEP4:
                sheetView.finishRecalculation();
                break;
            default:
                break;
            }
        }
    }
}
