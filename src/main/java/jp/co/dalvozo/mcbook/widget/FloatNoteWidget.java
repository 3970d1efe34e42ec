/*
 * Shows a note section of the book in a floating window laid over the host view, and forwards
 * page, selection and refresh calls from the ReaderView interface to the sheet inside it.
 * openSheet builds the window, wrapper, sheet view and renderer on first use, then selects or
 * jumps to a text position. A request for another section, or one made while the window is not
 * visible, is parked in the pending fields and the window is hidden first. The hide listener
 * clears all sheet state and replays the parked request, so each window is built for exactly one
 * section.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.dalvozo.mcbook.MeclWrapper;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.annotation.AnnotationOverlay;
import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.d.Setting;
import jp.co.dalvozo.mcbook.contenttable.NoteTable;
import jp.co.dalvozo.mcbook.ui.ReaderView;
import jp.co.dalvozo.mcbook.ui.SelectionController;

public final class FloatNoteWidget implements ReaderView {
    private final Context context;
    final ReaderView.ReaderViewHost host;

    /**
     * Sheet state for the open window: set in openSheet when a window is created, cleared in
     * onHidden.
     */
    MeclWrapper wrapper = null;
    SheetView sheetView = null;
    AnnotationOverlay sheetUserData = null;
    /**
     * Character size chosen through the value controller, in the sheet's units (the setting's
     * value times 10). onHidden does not clear it, so the next new sheet starts with it instead of
     * the host's size.
     */
    Integer savedValue = null;

    FloatWindowView floatWindow = null;
    /**
     * A deferred openSheet request, stored while the current window hides and replayed by
     * onHidden; a pendingStart of -1 or a null range means nothing is waiting.
     */
    int pendingStart = -1;
    int pendingEnd = -1;
    NoteTable.NoteEntry pendingRange = null;
    /**
     * Last flag passed to setFullscreen, applied to each new sheet's selection controller.
     */
    boolean searching = false;

    public FloatNoteWidget(Context context, ReaderView.ReaderViewHost host) {
        this.context = context;
        this.host = host;
    }

    @Override
    public final void refresh() {
        // Releases the wrapper's document but keeps the wrapper itself; the reference is dropped
        // only in onHidden.
        if (wrapper != null) {
            wrapper.releaseDocument();
        }
    }

    @Override
    public final void openSheet(int start, int end, final NoteTable.NoteEntry range) {
        // Any earlier parked request is discarded, so only the latest call can be replayed.
        pendingStart = -1;
        pendingEnd = -1;
        pendingRange = null;

        boolean newWindow = false;

        if (floatWindow != null) {
            // Reuse needs a visible window already showing the same section, compared with the
            // same offset of 2 used when the section was set. Otherwise the request is parked,
            // show() hides the window, and onHidden reopens it. range must not be null here or in
            // the code below.
            if (sheetView == null || floatWindow.getVisibility() != View.VISIBLE
                    || range.position - 2 != sheetView.getSectionRangeStart()
                    || range.length - 2 != sheetView.getSectionRangeEnd()) {
                pendingStart = start;
                pendingEnd = end;
                pendingRange = range;

                show();
                return;
            }
        } else {
            newWindow = true;
        }

        if (newWindow) {
            floatWindow = new FloatWindowView(host.getThemedContext());
            floatWindow.setVisibility(View.INVISIBLE);
            floatWindow.setFloatWindowEventListener(new FloatWindowView.FloatWindowEventListener() {
                @Override
                public void onHiding() {
                    // When hiding starts, the host releases what it holds for this widget and the
                    // overlay is cleared.
                    host.release();

                    if (sheetView != null) {
                        sheetView.clearOverlay();
                    }
                }

                @Override
                public void onHidden() {
                    if (sheetView != null) {
                        sheetView.clearOverlay();
                    }

                    // The window is removed from the layer it was added to, and every sheet field
                    // is reset so the next openSheet builds a fresh window.
                    FrameLayout layer = (FrameLayout) host.getHostView().findViewById(R.id.mor_main_float_window_layer);
                    layer.removeView(floatWindow);
                    floatWindow = null;

                    if (sheetView != null) {
                        sheetView = null;
                    }
                    sheetUserData = null;

                    if (wrapper != null) {
                        wrapper.releaseDocument();
                        wrapper = null;
                    }

                    // Replays a parked request through the new-window path, since floatWindow is
                    // null by now; a request with a negative start is dropped.
                    if (pendingStart >= 0 && pendingRange != null) {
                        openSheet(pendingStart, pendingEnd, pendingRange);
                    }
                }
            });

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // The content is a square of 90% of the shorter screen side: 1080x1920 gives 1080*9/10
            // = 972 px. The wrapper is created with the same size.
            int size = Math.min(metrics.widthPixels, metrics.heightPixels) * 9 / 10;

            floatWindow.setContentSize(size, size);

            FrameLayout layer = (FrameLayout) host.getHostView().findViewById(R.id.mor_main_float_window_layer);
            layer.addView(floatWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Falls back to the default note title when the entry has none.
            if (TextUtils.isEmpty(range.title)) {
                floatWindow.setTitle(context.getString(R.string.mor_note_title));
            } else {
                floatWindow.setTitle(range.title);
            }

            wrapper = host.createSheet(size, size, range);
            sheetView = host.createSheetView();

            SelectionController sheetSelection = sheetView.getSheetSelection();
            if (sheetSelection != null) {
                sheetSelection.setSearching(searching);
            }

            // Exposes the character size to a setting as a tenth of the sheet's value: a size of
            // 40 reads as 4, and writing 4 stores 40. With no sheet it reads 5.
            sheetView.setValueControllers(new Setting<Integer>() {
                @Override
                public Integer getValue() {
                    return (sheetView != null ? sheetView.getParams().charactorSize / 10 : 5);
                }

                @Override
                public void setValue(Integer value) {
                    Integer intValue = value;

                    if (sheetView != null) {
                        SheetParams params = sheetView.getParams();
                        params.setCharactorSize(intValue * 10);

                        sheetView.setDisplayParams(params);
                    }

                    // Kept even when there is no sheet, so the next window opens at this size.
                    savedValue = intValue * 10;
                }
            });

            FrameLayout contentLayout = floatWindow.getContentLayout();

            if (contentLayout != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                contentLayout.addView(this.sheetView, params);
            }

            sheetView.addPageSlider();
            sheetView.setPopup(true);
            // The sheet stays hidden until its first page update, which also attaches this widget
            // to the host.
            sheetView.setVisibility(View.INVISIBLE);
            sheetView.setOnPageUpdatedListener(new SheetView.OnPageUpdatedListener() {
                @Override
                public void onPageUpdated(SheetView view, int from, int to, int max) {
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                        host.attachTo(FloatNoteWidget.this);
                    }
                }
            });

            // Section start and end are both shifted down by 2; the reuse check above and the base
            // below rely on the same shift.
            sheetView.setSectionRange(range.position - 2, range.length - 2);
            sheetView.setMeCLWrapper(wrapper);

            // The renderer is built from the same wrapper and entry as the sheet.
            sheetUserData = host.createSheetRenderer(wrapper, range);
            sheetView.setSheetUserData(sheetUserData);
            // A new sheet starts its layout as the reader's page does (its first page follows).
            sheetView.recalculate();

            {
                // The character size comes from the host's view state unless one was chosen
                // earlier through the value controller. The disableMihiraki flag is set both in
                // the params and on the wrapper.
                SheetParams params = new SheetParams();
                params.setCharactorSize(host.getViewState().charactorSize);
                if (savedValue != null) {
                    params.setCharactorSize(savedValue);
                }

                params.pageEffect = 0;
                params.disableMihiraki = 1;

                wrapper.setMihirakiDisabled(1);

                floatWindow.setNega(params.nega);
                sheetView.setTargetParams(params, true);
            }
        }

        if (sheetView != null) {
            // Positions are rebased by the same offset of 2. With sectionStart 5, start 7 becomes
            // 4. A non-negative end selects start..end; otherwise the sheet jumps to start.
            int base = range.position - 2;
            if (end >= 0) {
                sheetView.setSelectionRange(start - base, end - base);
            } else {
                sheetView.jumpToTextPosition(start - base, true);
            }
        }

        // Reached for a new window and for a reused one that already shows the same section.
        floatWindow.show();
    }

    @Override
    public final void setFullscreen(boolean fullscreen) {
        // Stored so that sheets created later get the same flag.
        searching = fullscreen;
        if (sheetView != null) {
            SelectionController sheetSelection = sheetView.getSheetSelection();
            if (sheetSelection != null) {
                sheetSelection.setSearching(searching);
            }
        }
    }

    @Override
    public final void show() {
        // Hides the window if there is one; a parked openSheet request waits for onHidden.
        if (floatWindow == null) {
            return;
        }

        floatWindow.hide();
    }

    @Override
    public final boolean isSearching() {
        // True only while a window exists and is shown.
        if (floatWindow != null) {
            return floatWindow.isShown();
        }

        return false;
    }

    @Override
    public final void hide() {
        if (sheetView != null) {
            // Each of these forwarding methods is a no-op when no sheet is open.
            sheetView.turnPageLeft();
        }
    }

    @Override
    public final void updateLayout() {
        if (sheetView != null) {
            sheetView.turnPageRight();
        }
    }

    @Override
    public final void invalidateView() {
        if (sheetView != null) {
            sheetView.refreshPage();
        }
    }

    @Override
    public final void recycle() {
        if (sheetView != null) {
            sheetView.clearSelection();
        }
    }

    @Override
    public final SheetView getRenderer() {
        return sheetView;
    }
}
