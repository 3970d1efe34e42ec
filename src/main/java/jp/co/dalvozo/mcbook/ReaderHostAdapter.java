/*
 * Supplies ReaderView with what it builds per sheet, all taken from the activity's current state.
 * It provides a SheetView assembled with its overlay children, an AnnotationOverlay renderer over
 * a given MeclWrapper and note entry, and a MeclWrapper document opened for one note entry. The
 * other methods return the host view, the themed context and the session's sheet parameters, and
 * give a release hook that closes the activity's menus.
 */
package jp.co.dalvozo.mcbook;

import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.dalvozo.mcbook.ResourceIds.ViewId;
import jp.co.dalvozo.mcbook.annotation.AnnotationOverlay;
import jp.co.dalvozo.mcbook.annotation.FastForwardView;
import jp.co.dalvozo.mcbook.annotation.PinchFontSizeView;
import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.annotation.SheetRegionMapper;
import jp.co.dalvozo.mcbook.annotation.SheetSelectionView;
import jp.co.dalvozo.mcbook.annotation.SheetTapAreaView;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.contenttable.NoteTable.NoteEntry;
import jp.co.dalvozo.mcbook.ui.ReaderView;
import jp.co.dalvozo.mcbook.ui.ActionHandler;

final class ReaderHostAdapter implements ReaderView.ReaderViewHost {
    final MainActivity activity;

    ReaderHostAdapter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final SheetView createSheetView() {
        // The sheet view is built on the activity's active theme and wired to the activity's
        // content table, sheet, anchor and menu callbacks before any child is added.
        SheetView view = new SheetView(this.activity.activeTheme);
        view.setContentTableCallback(this.activity.resourceProvider);
        view.setSheetEventListener(this.activity.viewerCallback);
        view.setAnchorEventListener(this.activity.anchorCallback);
        view.setPanelController(this.activity.menuCallback);
        ActionHandler sheetTapArea;
        // With the left-center-right setting, the tap area is a child view added to the sheet.
        // Otherwise a SheetRegionMapper maps taps with no view of its own. Both are ActionHandlers
        // built from the session's common setting.
        if (this.activity.settings.useLeftCenterRightTapArea) {
            SheetTapAreaView sheetTapAreaView = new SheetTapAreaView(this.activity, this.activity.bookSession.commonSetting);
            sheetTapArea = sheetTapAreaView;
            view.addView(sheetTapAreaView);
        } else {
            sheetTapArea = new SheetRegionMapper(this.activity.bookSession.commonSetting);
        }
        view.setSheetTapArea(sheetTapArea);
        // The sheet view serves as both the selection view's sheet callback and its selection
        // callback, and the same draw callback goes to the selection view and the sheet view.
        SheetSelectionView sheetSelectionView = new SheetSelectionView(this.activity);
        sheetSelectionView.setSheetViewCallback(view);
        sheetSelectionView.setSelectionCallback(view);
        sheetSelectionView.setSheetDrawCallback(this.activity.sheetDrawCallback);
        // FrameLayout draws children in the order they are added, so the selection layer sits
        // above any tap area view, and the pinch and fast-forward layers sit above it.
        view.addView(sheetSelectionView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.setSheetSelection(sheetSelectionView);
        PinchFontSizeView pinchFontSizeView = new PinchFontSizeView(this.activity.activeTheme);
        pinchFontSizeView.setPinchFontSizeCallback(view);
        // Full width and wrapped height, pinned to the top.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP;
        view.addView(pinchFontSizeView, layoutParams);
        view.setSheetPinchFontSize(pinchFontSizeView);
        // The fast-forward view fills the sheet, is set to popup mode and reads the content table
        // through the same resource provider as the sheet.
        FastForwardView fastForwardView = new FastForwardView(this.activity.activeTheme);
        fastForwardView.setSheetViewCallback(view);
        fastForwardView.setFastForwardCallback(view);
        fastForwardView.setContentTableCallback(this.activity.resourceProvider);
        fastForwardView.setPopup(true);
        view.addView(fastForwardView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.setSheetFastForward(fastForwardView);
        // The video parent is looked up inside the root layout, and the sub-content index is the
        // activity's current page at the time the view is created.
        view.setAudioMedia(this.activity.audioMedia);
        view.setVideoMedia(this.activity.audioPlayer);
        view.setVideoParentView(this.activity.findViewById(ViewId.mor_root_layout).findViewById(ViewId.mor_float_video_layout));
        view.setSheetDrawCallback(this.activity.sheetDrawCallback);
        view.setSubContentIndex(this.activity.currentPage);
        return view;
    }

    @Override
    public final AnnotationOverlay createSheetRenderer(MeclWrapper meclWrapper, NoteEntry noteEntry) {
        // The overlay receives the entry's position minus two, and the activity's bookmark and
        // annotation listeners go into its listener and userData fields.
        AnnotationOverlay annotationOverlay = new AnnotationOverlay(this.activity, meclWrapper, noteEntry.position - 2);
        annotationOverlay.listener = this.activity.bookmarkListener;
        annotationOverlay.userData = this.activity.annotationListener;
        return annotationOverlay;
    }

    @Override
    public final MeclWrapper createSheet(int width, int height, NoteEntry noteEntry) {
        MeclWrapper meclWrapper = new MeclWrapper();
        // Each of the three steps must return 0, and the first non-zero result makes the method
        // return null. Opening uses the activity's book path, the given size, the display dpi and
        // the content key.
        if (meclWrapper.openDocument(this.activity.bookPath, width, height, McBookUtils.getDisplayDpi(this.activity), this.activity.settings.contentKey) != 0) {
            return null;
        }
        if (meclWrapper.initializeDocument() != 0) {
            return null;
        }
        // The data source is opened only after initialization, because its directory comes from
        // the opened document's viewer info for the current page. It spans the note entry's
        // position and length.
        if (meclWrapper.openDataSource(meclWrapper.getViewerInfo().getContentDir(this.activity.currentPage), noteEntry.position, noteEntry.length) != 0) {
            return null;
        }
        return meclWrapper;
    }

    @Override
    public final void attachTo(ReaderView readerView) {
        // The guide callback is optional; when set, it gets the view's renderer together with
        // true.
        if (this.activity.guideCallback != null) {
            this.activity.guideCallback.onViewTouch(readerView.getRenderer(), true);
        }
    }

    @Override
    public final View getHostView() {
        return this.activity.findViewById(ViewId.mor_root_layout);
    }

    @Override
    public final ContextThemeWrapper getThemedContext() {
        return this.activity.activeTheme;
    }

    @Override
    public final SheetParams getViewState() {
        // Returns the session's own SheetParams object, shared with the session rather than
        // copied.
        return this.activity.bookSession.sheetParams;
    }

    @Override
    public final void release() {
        this.activity.hidePopupMenu();
        this.activity.hideMarkerMenu();
    }
}
