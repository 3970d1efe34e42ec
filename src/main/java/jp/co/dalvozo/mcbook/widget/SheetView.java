/*
 * Shows one sheet of an opened book as a zoomable tiled image and turns touches into text
 * selection, anchor taps and panel dismissal. openBook sizes the content from the paper size and
 * dpi through the MeCL wrapper and takes sheet 1. It then posts a task that sets the zoom and
 * builds a pyramid of tile levels. decodeTile draws each tile by shifting the shared draw params
 * and painting the sheet layers. Touches go first to a gesture detector: a long press seeds a
 * selection, later moves past a 30 dp threshold turn it into a drag, and the lift applies or
 * updates it through the sheet controller. The selection controller calls back here for text
 * rects, images, alt text and char ids.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import jp.co.dalvozo.mcbook.MeclWrapper;
import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.ui.AnchorTouchListener;
import jp.co.dalvozo.mcbook.ui.PageDrawer;
import jp.co.dalvozo.mcbook.ui.PanelController;
import jp.co.dalvozo.mcbook.ui.SelectionController;
import jp.co.dalvozo.mcbook.ui.SheetController;
import jp.co.dalvozo.mcbook.ui.SheetViewCallback;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;

/**
 * シート表示クラス。シートをタイル分割して表示する。
 */
public class SheetView extends TiledImageView
        implements SelectionController.SelectionRenderer, SheetViewCallback {
    /** MeCLラッパークラス */
    public MeclWrapper meclWrapper = null;
    
    /** シート描画時のコールバック */
    public SheetDrawUtils.SheetDrawCallback sheetDrawCallback = null;

    /**
     * Told to update and then release the selection when a drag starts, and to apply it on lift
     * after a drag.
     */
    private SheetController sheetEventListener = null;
    private AnchorTouchListener anchorEventListener = null;
    private PanelController panelController;

    /**
     * Used without a null check in onLongPress and in the move branch of onTouchEvent, so it has
     * to be set before the user long-presses.
     */
    public SelectionController sheetSelection = null;
    /**
     * Draws user page content between the background and foreground passes and an overlay on top,
     * and may consume single taps.
     */
    private PageDrawer sheetUserData = null;

    /**
     * Null until openBook runs; while null, getCharAt returns -1, selection rects are null and
     * anchor lookup is skipped.
     */
    SheetInfo currentSheet = null;
    /**
     * Read on every draw to choose a black or white fill and passed to both SheetDrawUtils passes;
     * isInvertColors reports bookSettings.nega instead.
     */
    private boolean nega = false;

    /**
     * One instance shared by all tile renders; renderTile locks it because set() changes it just
     * before drawSheet reads it.
     */
    private SheetDrawUtils.SheetDrawParams drawParams = new SheetDrawUtils.SheetDrawParams();

    /**
     * Holds openBook's dataSpan, which is subtracted from an absolute text number to get the
     * number inside this sheet.
     */
    private int textPositionOffset = 0;
    private SheetParams bookSettings = null;

    /**
     * Reset to true on each down the detector does not handle, and set false when that down closed
     * a menu or popup, so the tap that follows is swallowed.
     */
    private boolean tapEnabled = true;
    private final float density2;
    /**
     * Set by onLongPress and cleared on lift or cancel; while set, onTouchEvent handles every
     * event itself instead of scrolling.
     */
    private boolean inLongPress = false;
    private boolean dragStarted = false;
    /**
     * Screen point of the long press, measured against the 30 dp threshold before a drag starts.
     */
    private PointF dragOrigin = null;

    public SheetView(Context context) {
        super(context);
        density2 = context.getResources().getDisplayMetrics().density;
        
        // The listener fields are set by their initializers, which run before this constructor
        // body, so they are non-null here.
        gestureDetector2 = new GestureDetector(context, gestureListener3);
        gestureDetector2.setOnDoubleTapListener(doubleTapListener3);
    }

    /**
     * タイルを描画する。
     * 
     * @param key
     * @return
     */
    private Bitmap renderTile(TileKey key) {
        Bitmap tile = null;
        // The rect is in scaled content pixels for the key's level, and the negative left/top
        // shift the sheet so that corner lands at canvas origin; a tile at column 2, row 1 has
        // rect (512,256,768,512) and is offset by (-512,-256).
        Rect cr = key.rect;
        // A tile with zero width or height yields null.
        if (cr.width() > 0 && cr.height() > 0) {
            tile = BitmapUtils.createBitmap(cr.width(), cr.height(),
                    Bitmap.Config.ARGB_4444);
            if (tile != null) {
                Canvas canvas = new Canvas(tile);

                // 表示領域を切り出す
                synchronized (drawParams) {
                    drawParams.set(cr.width(), cr.height(), -cr.left,
                            -cr.top, key.scale);
                    // drawSheet fails only on OutOfMemoryError; the half-drawn bitmap is recycled
                    // and null is returned.
                    if (!drawSheet(canvas, currentSheet, drawParams)) {
                        tile.recycle();
                        tile = null;
                    }
                }
            }
        }
        return tile;
    }

    /**
     * シートを描画する。
     * 
     * @param canvas
     * @param sheetInfo
     * @param params
     */
    private synchronized boolean drawSheet(Canvas canvas, SheetInfo sheetInfo,
            SheetDrawUtils.SheetDrawParams params) {
        // Layers are painted in a fixed order: opaque fill, sheet background, page drawer content,
        // sheet foreground, page drawer overlay. The method is synchronized on the view, so tile
        // renders and selection redraws never overlap.
        boolean result = true;

        // Unscaled content size; the scale and offset come from params.
        int width = getContentWidth();
        int height = getContentHeight();

        try {
            canvas.drawColor(nega ? Color.argb(255, 0, 0, 0) : Color.argb(255,
                    255, 255, 255));

            SheetDrawUtils.drawSheetBackgroundElements(
                    canvas, sheetInfo, width, height, nega, params, sheetDrawCallback);

            if (sheetUserData != null) {
                sheetUserData.drawPage(canvas, sheetInfo, bookSettings, params);
            }

            SheetDrawUtils.drawSheetForegroundElements(
                    canvas, sheetInfo, width, height, null, nega, params, sheetDrawCallback);

            if (sheetUserData != null) {
                sheetUserData.drawOverlay(canvas, sheetInfo, bookSettings, params);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    private final GestureDetector.OnGestureListener gestureListener3 = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning false leaves the down unhandled by the detector, so onTouchEvent still
			// runs its own down handling and passes the event to the superclass.
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			// Do nothing.
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Scroll and fling return false so panning reaches the superclass.
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
        	// Marks the gesture as a long press so onTouchEvent takes over the following moves.
        	inLongPress = true;

            float x = e.getX();
            float y = e.getY();
            int cX = toContentX((int) x);
            int cY = toContentY((int) y);
            // Any earlier selection is dropped, and a new one is started at the pressed point in
            // content coordinates.
            sheetSelection.clearSelection();
            sheetSelection.selectRange(cX, cY);
            dragOrigin = new PointF(x, y);
            // The drag only begins once a later move passes the threshold.
            dragStarted = false;
        }

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
    };
    
    private final GestureDetector.OnDoubleTapListener doubleTapListener3 = new GestureDetector.OnDoubleTapListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
            // Screen coordinates are converted to content coordinates first so every branch below
            // works in sheet space.
            int cX = toContentX((int) e.getX());
            int cY = toContentY((int) e.getY());

            // 単一タップ
            if (!tapEnabled) {
                // A tap whose down closed a menu or popup is consumed with no further effect.
                return true;
            }
            // Every accepted tap clears the selection, even when a panel or anchor then handles
            // it.
            sheetSelection.clearSelection();
            if (panelController != null) {
                if (panelController.isSearchPanelShown()) {
                    // With the search panel open, the tap only closes it.
                    panelController.onSearchDismiss(false);
                    return true;
                }
            }
            // ページ描画用コールバック
            if (sheetUserData != null
                    && sheetUserData.onTouchEvent(
                            SheetView.this, e, cX, cY)) {
                return true;
            }

            // アンカー情報を用意
            AnchorInfo anchor = null;
            if (currentSheet != null) {
                    anchor = meclWrapper.getAnchorInfo(
                            currentSheet.getSheetNo(), cX, cY);
            }

            // アンカーが存在しなければ終了
            if (anchor == null) {
                // No anchor under the point: the tap is reported as not handled.
                return false;
            }

            if (anchorEventListener != null) {
                // The anchor is reported with zero offsets.
                anchorEventListener.onAnchorTouch(SheetView.this, anchor, 0, 0);
            }

            return true;
		}
    };

    @Override
    public int getCharAt(int x, int y) {
        // The point is passed in content coordinates without a sheet number.
        return (currentSheet != null) ? meclWrapper.getTextNoFromPos(x, y) : -1;
    }

    /**
     * タイル画像を生成する。
     * 
     * @param key
     * @return
     */
    @Override
    protected Bitmap decodeTile(TileKey key) {
        // Returns null for an empty rect or when drawing ran out of memory.
        return renderTile(key);
    }

    @Override
    public void drawSelection(Canvas canvas, SheetInfo info, SheetDrawUtils.SheetDrawParams params) {
        // Redraws the whole sheet into the selection's canvas with its params; the success flag is
        // ignored.
        drawSheet(canvas, info, params);
    }

    public void openBook(String dirPath, String dataId,
            int dataSpan, int textNo, Bookform bookForm, SheetParams bookSettings, int dpi) {
        // Sets the offset before the posted task reads it to locate textNo.
        this.textPositionOffset = dataSpan;
        this.bookSettings = new SheetParams(bookSettings);
        
        // ミヒラキは常に無効
        this.bookSettings.disableMihiraki = 1;
        meclWrapper.setMihirakiDisabled(1);

        // 用紙サイズから画面表示横幅,高さを算出
        int width = bookForm.getPaperSizeW() * dpi / 254000 + 1;
        int height = bookForm.getPaperSizeH() * dpi / 254000 + 1;

        // The wrapper is set up in this order: reset document, book form, text source, display
        // size, then page expansion.
        meclWrapper.initializeDocument();
        meclWrapper.updateBookform(bookForm);

        meclWrapper.openDataSourceText(dirPath, dataId);
        meclWrapper.updateDisplaySize(width, height);

        // ドキュメントを作成し、ページ展開幅に合わせました画面表示幅を計算する
        int expandedPaperSize = meclWrapper.expandPaperSize();
        // A negative result keeps the paper-based size; otherwise the expanded length replaces
        // width when textDir is 1 and height in every other case.
        if (expandedPaperSize >= 0) {
            // 開き方別による処理
            int direction = bookForm.getTextDir();
            if (direction == 1) {
                width = (int) ((float) expandedPaperSize * dpi / 254000.0F) + 1;
            } else {
                height = (int) ((float) expandedPaperSize * dpi / 254000.0F) + 1;
            }
        }
        // The content size is set before sheet 1 is read, because canHandle is given
        // getContentWidth.
        setContentSize(width, height);

        currentSheet = meclWrapper.getSheetInfoBySheetNo(1);
        if (sheetUserData != null) {
            sheetUserData.canHandle(currentSheet, getContentWidth());
        }

        // Posted so zoom, centering and tile layout run later on the view's UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                Rect selectionRect = null;

                // A negative textNo means no start position; otherwise a one-character range at
                // textNo minus the offset is looked up and its first rect is the target.
                if (textNo >= 0) {
                    Rect[] selectionRects = meclWrapper
                            .getTextRangeAreas(
                                    currentSheet.getSheetNo(),
                                    (textNo - textPositionOffset),
                                    (textNo - textPositionOffset),
                                    null);
                    if (selectionRects != null && selectionRects.length > 0) {
                        selectionRect = selectionRects[0];
                    }
                }

                // Starts at scale step 2, then centers on the target text, or on the top-right
                // corner when direction is 1 and there is no target.
                setScale(getStepScale(2));
                if (selectionRect != null) {
                    centerOn(selectionRect.centerX(), selectionRect.centerY());
                } else if (SheetView.this.bookSettings.direction == 1) {
                    centerOn(getContentWidth(), 0);
                }

                // タイル構成を作成する
                TiledImageView view = SheetView.this;
                int contentWidth = getContentWidth();
                int contentHeight = getContentHeight();
                view.tileWidth = 256;
                view.tileHeight = 256;
                // The view's own rate fields are passed back through their setters, along with the
                // step count.
                view.setMaxScaleRate(view.maxScaleRate);
                view.setMinScaleRate(view.minScaleRate);
                view.setScaleStageCount(view.scaleSteps.length);
                // Columns and rows cover the content at maximum scale, rounded up to whole
                // 256-pixel tiles; content 1000 wide at scale 2 is 2000 pixels, and (2000 - 1) /
                // 256 + 1 = 8.
                int columns = (Math.round(contentWidth * view.maxScaleRate) - 1) / view.tileWidth + 1;
                int rows = (Math.round(contentHeight * view.maxScaleRate) - 1) / view.tileHeight + 1;

                // 縦横1タイルになるまで半分ずつ縮小した段数を数える(最大4段)
                int restColumns = columns;
                int restRows = rows;
                int levelCount = 0;
                while (true) {
                    levelCount++;
                    if (restColumns <= 1 && restRows <= 1) {
                        break;
                    }
                    restColumns--;
                    restColumns = restColumns / 2 + 1;
                    restRows--;
                    restRows = restRows / 2 + 1;
                }
                if (levelCount > 4) {
                    levelCount = 4;
                }

                // Level 0 is maximum scale, and each later level halves the scale and the grid;
                // for 8 × 5 at scale 2 the levels are 8×5 at 2, 4×3 at 1, 2×2 at 0.5 and 1×1 at
                // 0.25.
                view.tiles = new TiledImageView.Tile[levelCount][];
                view.columnCounts = new int[levelCount];
                view.rowCounts = new int[levelCount];
                view.levelScales = new float[levelCount];
                float scale = view.maxScaleRate;
                for (int level = 0; level < levelCount; level++) {
                    view.tiles[level] = new TiledImageView.Tile[columns * rows];
                    for (int index = 0; index < view.tiles[level].length; index++) {
                        view.tiles[level][index] = new TiledImageView.Tile();
                    }
                    view.columnCounts[level] = columns;
                    view.rowCounts[level] = rows;
                    view.levelScales[level] = scale;
                    columns--;
                    columns = columns / 2 + 1;
                    rows--;
                    rows = rows / 2 + 1;
                    scale /= 2.0F;
                }

                // 各タイルの表示領域を設定する(右端・下端はコンテンツ端まで)
                for (int level = 0; level < view.tiles.length; level++) {
                    for (int index = 0; index < view.tiles[level].length; index++) {
                        int column = index % view.columnCounts[level];
                        int row = index / view.columnCounts[level];
                        int left = view.tileWidth * column;
                        int top = view.tileHeight * row;
                        int right = (column + 1) * view.tileWidth;
                        int bottom = (row + 1) * view.tileHeight;
                        // Edge tiles stop at the scaled content edge; at width 1000 and scale 2,
                        // the last of 8 columns spans 1792 to 2000.
                        if (column == view.columnCounts[level] - 1) {
                            right = Math.round(view.getContentWidth() * view.levelScales[level]);
                        }
                        if (row == view.rowCounts[level] - 1) {
                            bottom = Math.round(view.getContentHeight() * view.levelScales[level]);
                        }
                        view.tiles[level][index].key = new TiledImageView.TileKey(level, column, row,
                                view.levelScales[level], new Rect(left, top, right, bottom));
                    }
                }
            }
        });
    }

    @Override
    public void onTransformChanged(boolean dragging, float curScale, float oldScale, float baseScale) {
        // The selection gets the negated scroll position and the current scale so its handles
        // follow panning and zooming.
        super.onTransformChanged(dragging, curScale, oldScale, baseScale);
        if (sheetSelection != null) {
            sheetSelection.updateDrag(
                    -(int) getScrollPos().x,
                    -(int) getScrollPos().y,
                    getScale());
        }
    }

    /**
     * 選択用[コールバック]
     * 
     * @param start
     * @param end
     * @return
     */
    @Override
    public Rect[] getSelectionRects(int start, int end, int[] dummy) {
        // 領域選択可否判定
        if (meclWrapper == null || !meclWrapper.isOpen()
                || currentSheet == null) {
            return null;
        }
        // 選択テキスト領域取得
        return meclWrapper.getTextRangeAreas(currentSheet.getSheetNo(),
                start, end, dummy);
    }

    /**
     * 選択用[コールバック]
     * @param x
     * @param y
     * @return
     */
    @Override
    public SheetImgInfo getSheetImage(int x, int y) {
        // Scans images in index order, skips those with view mode 0, and returns the first whose
        // rect holds the point, or null.
        SheetImgInfo image = null;
        if (currentSheet != null) {
            int count = currentSheet.getImgCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    SheetImgInfo info = currentSheet.getImgInfo(i);
                    if (info.getViewmode() != 0) {
                        Rect imageRect = info.getImgRect();
                        if (imageRect != null && imageRect.contains(x, y)) {
                            image = info;
                            break;
                        }
                    }
                }
            }
        }
        return image;
    }

    /**
     * 選択用[コールバック]
     * @param textId
     * @return
     */
    @Override
    public MeCL.FindAlttextResult findAltText(int textId) {
        MeCL.FindAlttextResult altInfo = null;
        // Null until a document is open.
        if (meclWrapper != null && meclWrapper.isOpen()) {
            altInfo = meclWrapper.findAlttextAt(textId);
        }
        return altInfo;
    }

	/**
	 * 選択用[コールバック]
	 * @param start
	 * @param end
	 * @return
	 */
    @Override
    public int[] getCharIds(int start, int end) {
        int[] charIds = null;
        // Null until a document is open; otherwise the wrapper gives the sentence range for the
        // span.
        if (meclWrapper != null && meclWrapper.isOpen()) {
            charIds = meclWrapper.findSentenceRange(start, end);
        }
        return charIds;
    }

    /**
     * 選択用[コールバック]
     * @return
     */
    @Override
    public boolean isPopup() {
        return true;
    }
    
    @Override
    public boolean isInvertColors() {
        // False before openBook, when no settings are held.
        return bookSettings != null ? bookSettings.nega : false;
    }

    @Override
    public Bitmap getBackgroundBitmap() {
        return null;
    }

    @Override
    public SheetInfo getCurrentSheetInfo() {
        return currentSheet;
    }

    @Override
    public int getDirection() {
        // Defaults to 1 before openBook.
        return (bookSettings != null) ? bookSettings.direction : 1;
    }

    /** A table sheet has no page turn. */
    @Override
    public boolean isAnimating() {
        return false;
    }

    /** A table sheet is text. */
    @Override
    public boolean isImageContent() {
        return false;
    }

    @Override
    public int getTextPositionOffset() {
        return textPositionOffset;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
    	// Events the detector handles are consumed here; the rest get down handling, then
    	// long-press handling or the superclass.
    	if (gestureDetector2.onTouchEvent(evt)) {
    		// Do nothing.
    	} else {
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            // Each down re-enables taps unless it closes a menu or popup.
            tapEnabled = true;

            if (panelController != null) {
                if (panelController.isMenuPanelShown()) {
                    panelController.hideMenus();
                    tapEnabled = false;
                }

                if (panelController.isPopupMenuShown()) {
                    panelController.dismissPopups();
                    tapEnabled = false;
                }
            }
        }

        // While a long press is active every event is consumed, so the sheet does not scroll under
        // the selection.
        if (inLongPress) {
            switch (evt.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragStarted) {
                    if (dragOrigin == null) {
                        return true;
                    }

                    int mx = (int) (evt.getX() - dragOrigin.x);
                    int my = (int) (evt.getY() - dragOrigin.y);
                    // The threshold is 30 dp in pixels; at density 2 it is 60, so a move of 40 ×
                    // 10 is ignored and one of 70 × 0 starts the drag.
                    int t = Math.round(density2 * 30);
                    if (Math.abs(mx) < t && Math.abs(my) < t) {
                        return true;
                    }

                    // The controller is given the current selection and released before the drag
                    // takes over.
                    if (sheetEventListener != null) {
                        sheetEventListener.updateSelection(SheetView.this, sheetSelection);
                        sheetEventListener.release();
                    }

                    dragStarted = true;

                    int cX = toContentX((int) evt.getX());
                    int cY = toContentY((int) evt.getY());
                    if (sheetSelection != null) {
                        // The selection end is set at the finger and the selection enters dragging
                        // mode.
                        sheetSelection.setSelectionRange(cX, cY);
                        sheetSelection.setDragging(true);
                    }

                    if (panelController != null) {
                        panelController.onSearchDismiss(false);
                    }
                }

                // Runs on every move, the first included, with the current content point.
                sheetSelection.onSelectionStart(
                         toContentX((int) evt.getX()),
                         toContentY((int) evt.getY()));

                // A selection that exists and is not in its selecting state is extended to the
                // finger.
                if (sheetSelection.hasSelection() && !sheetSelection.isSelecting()) {
                    int cX = toContentX((int) evt.getX());
                    int cY = toContentY((int) evt.getY());
                    if (sheetSelection != null) {
                        sheetSelection.setSelectionRange(cX, cY);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the long press and dragging without telling the sheet controller.
                inLongPress = false;
                if (sheetSelection != null) {
                    sheetSelection.setDragging(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a drag the selection is applied; a long press lifted without moving only
                // updates it.
                if (dragStarted) {
                    if (sheetEventListener != null) {
                        sheetEventListener.applySelection(SheetView.this, sheetSelection);
                    }
                } else {
                    if (sheetEventListener != null) {
                        sheetEventListener.updateSelection(SheetView.this, sheetSelection);
                    }
                }

                inLongPress = false;
                if (sheetSelection != null) {
                    sheetSelection.setDragging(false);
                }
                break;
            }
            return true;
        }
        return super.onTouchEvent(evt);
    }
        // Reached when the detector handled the event.
        return true;
    }

    /**
     * 画面上のX座標をコンテンツ座標に変換する。
     *
     * @param x
     * @return
     */
    private int toContentX(int x) {
        // Adds the scroll position and divides by the scale; x 100 with scroll 300 at scale 2
        // gives 200.
        return (int) ((x + getScrollPos().x) / getScale());
    }

    /**
     * 画面上のY座標をコンテンツ座標に変換する。
     *
     * @param y
     * @return
     */
    private int toContentY(int y) {
        return (int) ((y + getScrollPos().y) / getScale());
    }
    
    private final GestureDetector gestureDetector2;

    public void setAnchorEventListener(AnchorTouchListener listener) {
        anchorEventListener = listener;
    }

    public void setMeCLWrapper(MeclWrapper meclWrapper) {
        this.meclWrapper = meclWrapper;
    }

    /**
     * Takes effect on the next draw; existing tiles are not redrawn here.
     */
    public void setNega(boolean nega) {
        this.nega = nega;
    }

    public void setPanelController(PanelController panelController) {
        this.panelController = panelController;
    }

    /**
     * シート描画時のコールバックを登録する。
     * 
     * @param callback
     */
    public void setSheetDrawCallback(SheetDrawUtils.SheetDrawCallback callback) {
    	// The callback is passed to both the background and foreground drawing passes.
    	sheetDrawCallback = callback;
    }

    public void setSheetEventListener(SheetController listener) {
        sheetEventListener = listener;
    }

    public void setSheetSelection(SelectionController selection) {
        sheetSelection = selection;
    }

    /**
     * Must be set before openBook for its canHandle call to run.
     */
    public void setSheetUserData(PageDrawer pageDrawer) {
        sheetUserData = pageDrawer;
    }
}
