package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;

import jp.co.dalvozo.mcbook.annotation.AnnotationOverlay;
import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.annotation.SheetSelection;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.annotation.ZoomImageSource;
import jp.co.dalvozo.mcbook.annotation.ZoomImageView;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.contenttable.LinkTable;
import jp.co.dalvozo.mcbook.contenttable.SectionTable;
import jp.co.dalvozo.mcbook.d.Setting;
import jp.co.dalvozo.mcbook.ui.ReaderView;
import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.mcbook.userdata.Marker;
import jp.co.dalvozo.mcbook.userdata.Memo;
import jp.co.dalvozo.mcbook.widget.AudioBookMenuView;
import jp.co.dalvozo.mcbook.widget.AudioMenuView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.SearchPanel;
import jp.co.dalvozo.mcbook.widget.TableSheetView;
import jp.co.dalvozo.mecl.Bookform;

/**
 * Reader activity. It receives page updates, pre-draw events and menu slider events for the book
 * being shown.
 */
public class MainActivity extends Activity implements SheetView.PageUpdateListener, SheetView.PreDrawListener, MenuView.SliderEventListener {
    private AsyncTask<String, String, Integer> asyncTask;
    long startTime;
    int resultCode = 0;
    private SlideshowTask config = null;
    String bookPath = null;
    String bookName = null;
    BookSession bookSession = null;
    MeclWrapper bookData = null;
    ContentSource bookCipher = null;
    int currentPage = -1;
    Uri contentUri = null;
    MCBookViewerOptions settings = new MCBookViewerOptions();
    ContextThemeWrapper activeTheme = null;
    ContextThemeWrapper themeContext = null;
    ContextThemeWrapper dialogContext = null;
    SheetView pageView = null;
    private ReaderView backupManager = null;
    AnnotationOverlay pageInfo = null;
    TableSheetView searchView = null;
    MenuView fontDownloadPanel = null;
    AudioMenuView audioMenuView = null;
    AudioBookMenuView audioBookBar = null;
    private SearchPanel messageBar = null;
    private ConfigView configView = null;
    private ZoomImageView zoomImageView = null;
    SectionTable.SectionRange firstSpread = null;
    private FontDownloader fontDownloader = null;
    Dialog dialog = null;
    private Toast toast = null;
    boolean isLandscape = false;
    boolean isBusy = false;
    FloatWindowView floatWindow = null;
    private final Setting<Integer> fontSizeSetting = new Setting<Integer>() {
        @Override
        public final Integer getValue() {
            // This setting reads and writes the line feed value. Reads need bookSession; writes
            // are dropped until pageView exists.
            SheetParams sheetParams = bookSession.sheetParams;
            return sheetParams.lineFeed;
        }

        @Override
        public final void setValue(Integer value) {
            if (pageView != null) {
                SheetParams sheetParams = bookSession.sheetParams;
                sheetParams.setLineFeed(value);
                pageView.setDisplayParams(sheetParams);
            }
        }
    };
    private final Setting<Integer> lineSpacingSetting = new Setting<Integer>() {
        @Override
        public final Integer getValue() {
            // This setting reads and writes the character feed value. Reads need bookSession;
            // writes are dropped until pageView exists.
            SheetParams sheetParams = bookSession.sheetParams;
            return sheetParams.charactorFeed;
        }

        @Override
        public final void setValue(Integer value) {
            if (pageView != null) {
                SheetParams sheetParams = bookSession.sheetParams;
                sheetParams.setCharactorFeed(value);
                pageView.setDisplayParams(sheetParams);
            }
        }
    };
    private final Setting<Integer> nightModeSetting = new Setting<Integer>() {
        @Override
        public final Integer getValue() {
            SheetParams sheetParams = bookSession.sheetParams;
            // Negative mode is reported as 4 in place of the background, so background values are
            // assumed never to be 4. For example, nega true with background 2 reads as 4, and
            // writing 4 back keeps background 2.
            return Integer.valueOf(sheetParams.nega ? 4 : sheetParams.background);
        }

        @Override
        public final void setValue(Integer value) {
            if (pageView != null) {
                SheetParams sheetParams = bookSession.sheetParams;
                int background = sheetParams.background;
                // Nega starts false, so any value other than 4 turns negative mode off and becomes
                // the background.
                boolean nega = false;
                // 4 selects the negative display and keeps the current background
                if (value.intValue() == 4) {
                    nega = true;
                } else {
                    background = value;
                }
                sheetParams.nega = nega;
                sheetParams.background = background;
                pageView.setDisplayParams(sheetParams);
            }
        }
    };
    private final Setting<Integer> colorSetting = new Setting<Integer>() {
        @Override
        public final Integer getValue() {
            SheetParams sheetParams = bookSession.sheetParams;
            // This setting reads and writes the page effect value; writes are dropped until
            // pageView exists.
            return sheetParams.pageEffect;
        }

        @Override
        public final void setValue(Integer value) {
            if (pageView != null) {
                SheetParams sheetParams = bookSession.sheetParams;
                sheetParams.pageEffect = value;
                pageView.setDisplayParams(sheetParams);
            }
        }
    };
    private final Setting<Integer> brightnessSetting = new Setting<Integer>() {
        @Override
        public final Integer getValue() {
            // Without a session, reads give 30 and writes are dropped.
            return Integer.valueOf(bookSession != null ? bookSession.screenSettings.brightness : 30);
        }

        @Override
        public final void setValue(Integer value) {
            if (bookSession != null) {
                bookSession.screenSettings.setBrightness(value.intValue());
            }
        }
    };
    private final Setting<Integer> displayLevelSetting = new Setting<Integer>() {
        @Override
        public final Integer getValue() {
            // Without a session, reads give 0 and writes are dropped.
            return Integer.valueOf(bookSession != null ? bookSession.readerSettings.displayLevel : 0);
        }

        @Override
        public final void setValue(Integer value) {
            if (bookSession != null) {
                bookSession.readerSettings.displayLevel = value;
            }
        }
    };
    private final Setting<Integer> pageObserver = new Setting<Integer>() {
        @Override
        public final Integer getValue() {
            // This reads as 1 when the observer is enabled. Writing 1 enables it; any other value
            // disables it.
            return Integer.valueOf(pageView != null && pageView.isObserverEnabled() ? 1 : 0);
        }

        @Override
        public final void setValue(Integer value) {
            if (pageView != null) {
                pageView.setObserverEnabled(value.intValue() == 1);
            }
        }
    };

    /**
     * Builds a user-data container holding the given bookmark, marker or memo.
     */
    private MCBookUserdataContainer createUserdataContainer(Object userdata) {
        String userId = UserdataUtils.getUserId(this);
        String viewerVersion = getString(R.string.mor_viewer_version);
        // The content key is computed before the type check, so bookSession and bookCipher must be
        // set even for an unsupported object.
        String contentKey = UserdataUtils.getContentKey(bookSession.meclWrapper, bookCipher.identifier);
        MCBookUserdataContainer container = new MCBookUserdataContainer();
        MCBookUserdata item;
        if (userdata instanceof Bookmark) {
            Bookmark bookmark = (Bookmark) userdata;
            container.bookmarks = new MCBookUserdata[1];
            container.bookmarks[0] = new MCBookUserdata(2);
            bookmark.writeTo(container.bookmarks[0]);
            container.bookmarks[0].userId = userId;
            container.bookmarks[0].viewerVersion = viewerVersion;
            item = container.bookmarks[0];
        } else if (userdata instanceof Marker) {
            Marker marker = (Marker) userdata;
            container.markers = new MCBookUserdata[1];
            container.markers[0] = new MCBookUserdata(4);
            marker.writeTo(container.markers[0]);
            container.markers[0].userId = userId;
            container.markers[0].viewerVersion = viewerVersion;
            item = container.markers[0];
        } else {
            // Any object other than a bookmark, marker or memo returns an empty container with no
            // content key.
            if (!(userdata instanceof Memo)) {
                return container;
            }
            Memo memo = (Memo) userdata;
            container.memos = new MCBookUserdata[1];
            container.memos[0] = new MCBookUserdata(8);
            memo.writeTo(container.memos[0]);
            container.memos[0].userId = userId;
            container.memos[0].viewerVersion = viewerVersion;
            item = container.memos[0];
        }
        // Each container holds exactly one item, in the array matching its type, which is created
        // with code 2, 4 or 8.
        item.contentKey = contentKey;
        return container;
    }

    /**
     * Closes the open audio menus and overlays, then moves the reader to the given position.
     */
    private void jumpTo(int position, int length, LinkTable.Link link) {
        // Without a reader, nothing is closed or reset.
        if (backupManager == null) {
            return;
        }
        dismissMenuIfOpen(true);
        if (audioMenuView != null && audioMenuView.isShown() && audioMenuView.isOpen()) {
            audioMenuView.close();
        }
        if (audioBookBar != null && audioBookBar.isShown() && audioBookBar.isOpen()) {
            audioBookBar.close();
        }
        // Overlays are reset before the jump so none stays over the new position.
        resetOverlays();
        backupManager.jumpTo(position, length, link);
    }

    /**
     * sends user-data broadcast
     */
    private void sendUserDataBroadcast(int action, MCBookUserdataContainer container) {

        final String ACTION_USERDATA_CHANGED_FROM_VIEWER = "jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_FROM_VIEWER";
        final String EXTRA_CONTENT_URI = "jp.co.dalvozo.mcbook.intent.extra.CONTENT_URI";
        final String EXTRA_CONTENT_ID = "jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID";
        final String EXTRA_USERDATA_ACTION = "jp.co.dalvozo.mcbook.intent.extra.USERDATA_ACTION";
        final String EXTRA_USERDATA_CONTAINER = "jp.co.dalvozo.mcbook.intent.extra.USERDATA_CONTAINER";

        Intent intent = new Intent(ACTION_USERDATA_CHANGED_FROM_VIEWER);
        // Limiting the intent to this package keeps the broadcast inside the app. contentUri must
        // be non-null here.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CONTENT_URI, contentUri.toString());
        intent.putExtra(EXTRA_CONTENT_ID, settings.contentId);
        intent.putExtra(EXTRA_USERDATA_ACTION, action);
        intent.putExtra(EXTRA_USERDATA_CONTAINER, container);
        sendBroadcast(intent);
    }

    /**
     * removes provided view from it's parent viewgroup, if parent(container) exists
     */
    private static void detachView(View view) {
        // A null view, or one whose parent is not a ViewGroup, is left as is.
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    /**
     * opens external web browser
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // startActivity throws when no app can handle the URL; the user gets a toast instead of a
        // crash.
        try {
            startActivity(intent);

        } catch (Exception e) {
            showToast(getString(R.string.mor_error_not_supported), (Integer) null);
        }
    }

    /**
     * Shows the message bar with a fade-in if it is hidden.
     */
    private void showMessage(String message, int duration) {
        // Without a message bar, the call does nothing, and open menus are not dismissed either.
        if (messageBar == null)
            return;

        dismissMenuIfOpen(false);
        messageBar.beginSearch(message, duration);
        SearchPanel panel = messageBar;
        // The fade-in and onShown run only when the bar was hidden, so repeated messages do not
        // restart the animation. The result panel below is shown on every call.
        if (panel.getVisibility() != View.VISIBLE) {
            panel.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(400L);
            panel.startAnimation(animation);
            if (panel.eventListener != null) {
                panel.eventListener.onShown();
            }
        }
        panel.showResultPanel(true);
    }

    /**
    * @param message - message for dialog
    * @param positiveListener - callback for selection
    */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setMessage(message);
        // Back and outside touches are blocked, so only the two buttons close the dialog.
        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.yes, positiveListener);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
    * @param message - message for toast
    * @param gravity - argument for setGravity function
    */
    private void showToast(String message, Integer gravity) {
        // The previous toast is cancelled so rapid messages replace each other instead of
        // queueing.
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        // A null gravity keeps the platform's default toast position.
        if (gravity != null) {
            toast.setGravity(gravity, 0, 0);
        }

        toast.show();
    }

    /**
     * Stores the result code and shows the matching error alert, or closes the viewer
     * when there is no alert for the code.
     */
    private void showResultAlert(int resultCode) {
        // The code is recorded and passed to setResult before any alert, so it is reported even if
        // the viewer closes right away.
        this.resultCode = resultCode;
        setResult(resultCode);
        int messageId;
        switch (resultCode) {
            case 101:
                messageId = R.string.mor_alert_invalid_param;
                break;
            case 102:
            case 103:
            case 106:
                messageId = R.string.mor_alert_invalid_content;
                break;
            case 104:
                messageId = R.string.mor_alert_no_storage;
                break;
            case 107:
                messageId = R.string.mor_alert_storage_permission_denied;
                break;
            default:
                // Codes without a message close the viewer with no alert.
                closeViewer();
                return;
        }
        String message = getResources().getString(messageId);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                closeViewer();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setMessage(message);
        // The dialog cannot be cancelled, so OK, which closes the viewer, is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.mor_button_ok, listener);
        builder.create().show();
    }

    /**
     * Opens the floating window that shows a table and loads the table on a worker thread.
     */
    private void showTableWindow(final int start, final int end, final int i3, final int[] bookformValues) {
        dismissPopups();
        // Only one table window exists at a time. While one is open, this call only dismisses
        // popups, and onClose clears the fields so the next call builds a new window.
        if (floatWindow == null) {
            hideMenu();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // the window is a square of 90% of the shorter screen side
            final int size = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 9 / 10;
            floatWindow = new FloatWindowView(activeTheme);
            floatWindow.setVisibility(View.INVISIBLE);
            floatWindow.setFloatWindowEventListener(new FloatWindowView.FloatWindowEventListener() {

                @Override
                public final void onClose() {
                    detachView(floatWindow);
                    floatWindow = null;
                    searchView = null;
                    bookData = null;
                }
            });
            floatWindow.setWindowSize(size, size);
            ((FrameLayout) findViewById(R.id.mor_main_float_window_layer))
                    .addView(floatWindow, new RelativeLayout.LayoutParams(-1, -1));
            floatWindow.setTitle(getResources().getString(R.string.mor_table_title));
            searchView = new TableSheetView(this);
            searchView.setSheetDrawCallback(sheetDrawCallback);
            searchView.setSheetEventListener(sheetEventListener);
            searchView.setAnchorEventListener(anchorEventListener);
            searchView.setPanelController(panelController);
            FrameLayout contentLayout = floatWindow.getContentLayout();
            if (contentLayout != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                contentLayout.addView(searchView, params);
                SheetSelection selection = new SheetSelection(this);
                selection.setSheetViewCallback(searchView);
                selection.setSelectionCallback(searchView);
                // The selection view is added after the table view so it is drawn above it in the
                // frame layout.
                contentLayout.addView(selection, new FrameLayout.LayoutParams(-1, -1));
                searchView.setSheetSelection(selection);
            }
            SheetParams sheetParams = bookSession.sheetParams;
            floatWindow.setNega(sheetParams.nega);
            searchView.setNega(sheetParams.nega);
            new Thread(new Runnable() {

                @Override
                public final void run() {
                    loadTable(start, end, i3, bookformValues, size);
                }
            }).start();
        }
    }

    /**
     * Opens a separate MeCL instance for the table and hands the table source to the table view.
     */
    private void loadTable(int start, int end, int i3, int[] bookformValues, int size) {
        // The window may have been closed before this worker thread ran, since onClose clears
        // searchView.
        if (searchView != null) {
            int density = DisplayUtils.getDensity(this);
            MeclWrapper mecl = new MeclWrapper();
            // Everything below runs only if open returns 0; on any other result, bookData,
            // pageInfo and the table view stay unloaded.
            if (mecl.open(bookPath, size, size, density, settings.cipherKey) == 0) {
                bookData = mecl;
                Bookform bookform = new Bookform(bookformValues);
                String contentSubstring = bookSession.meclWrapper.contents.getContentSubstring(start, end);
                // The substring is closed with a table end tag; a null substring yields an empty
                // source.
                String tableSource = contentSubstring != null ? contentSubstring + "</TABLE>" : "";
                String contentDir = mecl.getContentInfo().getContentDir(currentPage);
                searchView.setMeCLWrapper(bookData);
                // The position is the table start shifted by the first spread's offset, minus 2.
                // For example, start 100 with offset 50 gives 148; with no first spread it gives
                // 98.
                int position = (firstSpread != null ? start + firstSpread.offset : start) - 2;
                pageInfo = new AnnotationOverlay(this, bookData, position);
                pageInfo.listener = annotationListener;
                pageInfo.handler = annotationHandler;
                searchView.setSheetUserData(pageInfo);
                searchView.load(contentDir, tableSource, position, i3, bookform, bookSession.sheetParams, density);
            }
        }
    }

    /**
     * A length of -1 is passed when no length is given.
     */
    private void jumpTo(int position, LinkTable.Link link) {
        jumpTo(position, -1, link);
    }

    /**
     * Asks before opening the given site in the browser.
     */
    private void confirmOpenUrl(final String url) {
        showConfirmDialog(getString(R.string.mor_alert_connect_to_site, url), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                openUrl(url);
            }
        });
    }

    private void startFontDownload(FontDownloader.FontDownloadInfo fontInfo) {
        if (fontDownloader != null) {
            fontDownloader.download(fontInfo);
        }
        // The font menu is refreshed even when there is no downloader or no font. Progress is
        // reset to 0 only for a given font.
        updateFontMenu();
        if (fontInfo != null) {
            updateFontProgress(fontInfo, false, 0);
        }
    }

    /**
     * Shows the zoom view for the given images; view mode 0 zooms in on a black background,
     * other modes fade in using the reading direction and nega setting.
     */
    private void showZoomImage(ZoomImageSource[] images, int viewMode, Rect rect) {
        // A second call while the zoom view is open is ignored; onFinish clears the field so a
        // later call creates a new view.
        if (zoomImageView == null) {
            zoomImageView = new ZoomImageView(this);
            zoomImageView.setOnFinishListener(new ZoomImageView.OnFinishListener() {

                @Override
                public final void onFinish() {
                    detachView(zoomImageView);
                    zoomImageView = null;
                }
            });
            zoomImageView.setSheetDrawCallback(sheetDrawCallback);
            ((ViewGroup) findViewById(R.id.mor_popup_layout)).addView(zoomImageView);
            zoomImageView.setViewMode(viewMode);
            MeclWrapper mecl = bookSession.meclWrapper;
            zoomImageView.setMihiraki(mecl.isMihiraki());
            zoomImageView.setImageSource(images);
            if (rect != null) {
                zoomImageView.setDefaultRect(rect);
            }
            // Color ints are ARGB, so this is opaque black; -1 is opaque white.
            int black = -16777216;
            int animationId;
            // Mode 0 always uses direction 0 and a black background. Other modes follow the
            // reading direction and use black only in negative mode.
            if (viewMode == 0) {
                zoomImageView.setDirection(0);
                zoomImageView.setBackgroundColor(-16777216);
                animationId = R.anim.mor_zoom_image_enter;
            } else {
                zoomImageView.setDirection(directionSetting.getValue().intValue());
                zoomImageView.setBackgroundColor(!negaSetting.getValue().booleanValue() ? -1 : black);
                animationId = R.anim.mor_fade_in;
            }
            Animation animation = AnimationUtils.loadAnimation(this, animationId);
            zoomImageView.startAnimation(animation);
            zoomImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * update progress for font downloading
     *
     * @param fontInfo summary of currently downloading font item
     * @param ready true while the downloaded font is being unzipped
     * @param progress in percentage(0-to-100)
     */
    private void updateFontProgress(FontDownloader.FontDownloadInfo fontInfo, boolean ready, int progress) {
        // fontInfo must be non-null whenever the config view exists or ready is false.
        if (configView != null) {
            ConfigView view = configView;
            int id = fontInfo.id;
            ConfigView.FontItem item = view.fontItems.get(id);
            if (item != null) {
                // During unzipping the bar is indeterminate and cancel is disabled. Only download
                // progress is stored on fontInfo and shown in the menu.
                if (ready) {
                    ((TextView) item.view.findViewById(R.id.mor_font_item_status))
                            .setText(view.getResources()
                            .getString(R.string.mor_config_font_download_unzip_percentage_format, Integer.valueOf(progress)));
                    ((ProgressBar) item.view.findViewById(R.id.mor_font_item_progress)).setIndeterminate(true);
                    item.view.findViewById(R.id.mor_font_item_cancel).setEnabled(false);
                } else {
                    ((TextView) item.view.findViewById(R.id.mor_font_item_status))
                            .setText(view.getResources()
                            .getString(R.string.mor_config_font_download_download_percentage_format, Integer.valueOf(progress)));
                    ((ProgressBar) item.view.findViewById(R.id.mor_font_item_progress)).setIndeterminate(false);
                    ((ProgressBar) item.view.findViewById(R.id.mor_font_item_progress)).setProgress(progress);
                    item.view.findViewById(R.id.mor_font_item_cancel).setEnabled(true);
                }
            }
        }

        if (!ready) {
            fontInfo.progress = progress;
            if (fontDownloadPanel != null) {
                MenuView menu = fontDownloadPanel;
                String name = fontInfo.name;
                menu.contentView.findViewById(R.id.mor_menu_download_font_layout).setVisibility(View.VISIBLE);
                String text = menu.getResources()
                        .getString(R.string.mor_menu_download_font_format, name, Integer.valueOf(progress));
                ((TextView) menu.contentView.findViewById(R.id.mor_menu_download_font_text)).setText(text);
            }
        }
    }

    /**
     * Starts the task that caches the book content.
     *
     * @param extractAll selects mode 0 when true, mode 2 otherwise
     * @param listener callback run when the task has finished
     */
    private void startLoadTask(boolean extractAll, final CacheFiles.ProgressListener listener) {
        long t = System.currentTimeMillis();

        CacheFiles.ProgressListener cacheListener = new CacheFiles.ProgressListener() {

            @Override
            public final void onProgress(int resultCode) {
                // The field is cleared before the caller's listener runs, so a null asyncTask
                // means no load task is pending, even inside that callback.
                asyncTask = null;

                if (listener != null) {
                    listener.onProgress(resultCode);
                }
            }
        };

        File subDir = CacheFiles.getCacheSubdir(this, bookName);
        CacheFiles.getTempDir(this, bookName);

        // True selects mode 0, false selects mode 2.
        CacheTask task = new CacheTask(this, bookCipher, contentUri, subDir, settings, extractAll ? 0 : 2,
                cacheListener);
        asyncTask = task;
        asyncTask.execute(new String[]{""});
    }

    /**
     * Clears the current selections in the page, the reader and the table window.
     */
    private void clearSelections() {
        // pageView must be set; the other views are checked.
        pageView.clearSelection();
        if (backupManager != null && backupManager.isSelecting()) {
            backupManager.cancelSelection();
        }
        // The table selection and overlay fields are reset only while an overlay exists.
        if (pageInfo != null) {
            if (searchView != null) {
                TableSheetView table = searchView;
                // The whole table content is redrawn before its selection is cleared.
                table.redraw(new Rect[]{new Rect(0, 0, table.getContentWidth(), table.getContentHeight())});
                table.selection.clear();
            }
            if (pageInfo != null) {
                AnnotationOverlay overlay = pageInfo;
                overlay.selection = null;
                overlay.selectionRects = null;
                overlay.selectedText = null;
            }
        }
    }
}
