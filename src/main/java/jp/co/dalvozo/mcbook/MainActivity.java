/*
 * Runs a book viewer screen: the activity opens a book through a MeclWrapper, lays it out in a
 * SheetView and connects menus, search, annotations, media players and font downloads to it.
 * Startup is a chain of handler messages. Message 1 checks storage permission and clears user
 * data, and 4 prepares the cache; onCachePrepared then runs verifyContent, which queues 9 and 5.
 * Message 5 opens the document, 6 applies viewer settings and 8 builds the page view in
 * openContent. Any failure posts a result code as message 254, which showResultAlert shows before
 * the activity finishes. The page view's pre-draw and page-updated callbacks finish setup: they
 * load user data, build the menus and dismiss the splash on the first page. bookSession carries
 * the shared state (the wrapper, the setting objects and the content tables), and the anonymous
 * listener fields route view events back into the activity's methods.
 */
package jp.co.dalvozo.mcbook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import jp.co.dalvozo.mcbook.annotation.AnnotationOverlay;
import jp.co.dalvozo.mcbook.annotation.FastForwardView;
import jp.co.dalvozo.mcbook.annotation.PinchFontSizeView;
import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.annotation.SheetSelectionView;
import jp.co.dalvozo.mcbook.annotation.SheetTapAreaView;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.content.SourceUtils;
import jp.co.dalvozo.mcbook.content.SystemUiController;
import jp.co.dalvozo.mcbook.contenttable.AudioTable;
import jp.co.dalvozo.mcbook.contenttable.BookData;
import jp.co.dalvozo.mcbook.contenttable.BookIndex;
import jp.co.dalvozo.mcbook.contenttable.BookInfo;
import jp.co.dalvozo.mcbook.contenttable.ContentIndex;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.contenttable.GaijiTable;
import jp.co.dalvozo.mcbook.contenttable.ImageTable;
import jp.co.dalvozo.mcbook.contenttable.LinkSvgFile;
import jp.co.dalvozo.mcbook.contenttable.LinkSvgTable;
import jp.co.dalvozo.mcbook.contenttable.LinkTable;
import jp.co.dalvozo.mcbook.contenttable.NoteTable;
import jp.co.dalvozo.mcbook.contenttable.PackageDocument;
import jp.co.dalvozo.mcbook.contenttable.RefImageTable;
import jp.co.dalvozo.mcbook.contenttable.SectionTable;
import jp.co.dalvozo.mcbook.contenttable.SoundTable;
import jp.co.dalvozo.mcbook.contenttable.TtsParamTable;
import jp.co.dalvozo.mcbook.contenttable.VtmlParamTable;
import jp.co.dalvozo.mcbook.contenttable.VideoTable;
import jp.co.dalvozo.mcbook.d.Setting;
import jp.co.dalvozo.mcbook.database.BookmarkStorage;
import jp.co.dalvozo.mcbook.database.BookmarksTable;
import jp.co.dalvozo.mcbook.database.ContentSettingsTable;
import jp.co.dalvozo.mcbook.database.MarkersTable;
import jp.co.dalvozo.mcbook.database.MemoStore;
import jp.co.dalvozo.mcbook.setting.CommonSetting;
import jp.co.dalvozo.mcbook.data.MemoSource;
import jp.co.dalvozo.mcbook.tts.AudioBookPlayer;
import jp.co.dalvozo.mcbook.ui.AnchorTouchListener;
import jp.co.dalvozo.mcbook.ui.AnnotationController;
import jp.co.dalvozo.mcbook.ui.AudioPlayer;
import jp.co.dalvozo.mcbook.ui.BookDataSource;
import jp.co.dalvozo.mcbook.ui.GestureHandler;
import jp.co.dalvozo.mcbook.ui.PanelController;
import jp.co.dalvozo.mcbook.ui.ReaderView;
import jp.co.dalvozo.mcbook.ui.SelectionController;
import jp.co.dalvozo.mcbook.ui.SheetController;
import jp.co.dalvozo.mcbook.ui.SheetViewCallback;
import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.mcbook.userdata.Marker;
import jp.co.dalvozo.mcbook.userdata.Memo;
import jp.co.dalvozo.mcbook.video.VideoPlayerView;
import jp.co.dalvozo.mcbook.widget.AudioBookMenuView;
import jp.co.dalvozo.mcbook.widget.AudioMenuView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mcbook.widget.CenteredGestureGuideView;
import jp.co.dalvozo.mcbook.widget.IndexTabView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.PopupMarkerMenu;
import jp.co.dalvozo.mcbook.widget.PopupSelectionMenu;
import jp.co.dalvozo.mcbook.widget.RightDrawerMenu;
import jp.co.dalvozo.mcbook.widget.SearchPanel;
import jp.co.dalvozo.mcbook.annotation.SheetPage;
import jp.co.dalvozo.mcbook.annotation.SheetRegionMapper;
import jp.co.dalvozo.mcbook.annotation.ZoomPanelView;
import jp.co.dalvozo.mcbook.ui.ActionHandler;
import jp.co.dalvozo.mcbook.video.OpenSLESMediaController;
import jp.co.dalvozo.mcbook.widget.FloatNoteWidget;
import jp.co.dalvozo.mcbook.widget.TapAreaView;
import jp.co.dalvozo.mcbook.tts.SyncAudioBook;
import jp.co.dalvozo.mcbook.tts.VoiceTextPlayer;
import jp.co.dalvozo.mcbook.annotation.SheetWebView;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetGaijiInfo;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.SheetVideoInfo;
import jp.co.dalvozo.mecl.ViewerInfo;

public class MainActivity extends Activity
    implements SheetView.OnPageUpdatedListener, SheetView.OnPreDrawListener, MenuView.SliderEventListener {

    /**
     * Only read in onConfigurationChanged, where a showing dialog is dismissed and the gesture
     * guide is requested again for the page.
     */
    private AlertDialog alertDialog;

    /**
     * The running cache task from startLoadTask. Its progress callback sets this back to null, and
     * onPause cancels a task still held here when the activity is finishing, without interrupting
     * it.
     */
    private AsyncTask<Void, String, Integer> asyncTask;

    /**
     * Set once in onCreate from the wall clock.
     */
    long startTime;
    /**
     * Stamped by restoreSheet just before it refreshes the page.
     */
    long lastResumeTime;

    /**
     * Set true in onPause and false again in onResume, so it is true only while the activity is
     * paused.
     */
    boolean isReady = false;
    /**
     * Value handed to setResult by finishWithResult. showResultAlert overwrites it with an error
     * code, and onPause saves the reading position only while it is still RESULT_CANCELED, which
     * is 0.
     */
    int resultCode = 0;

    /**
     * Splash animation started in onCreate when at least one splash frame is enabled. While its
     * status is not FINISHED, applyViewerSettings parks message 8 in lastAnchorType. The first
     * onPageUpdated dismisses it and sets this back to null.
     */
    private SlideshowTask slideshowTask = null;

    /**
     * Absolute path of the book's cache directory, the cache root joined with the content id;
     * openBook and loadTable open documents from here.
     */
    String bookPath  = null;
    /**
     * The content id from the intent. It keys bookmark, marker, memo and settings storage as well
     * as the per-book temp and cache directories.
     */
    String bookName  = null;
    /**
     * Shared session state: the open MeclWrapper, the common, per-book and sheet settings, the
     * splash configuration, and the content tables once openContent sets them.
     */
    BookSession bookSession = null;
    /**
     * Separate wrapper opened by loadTable for the table window; onDestroy releases its document.
     */
    MeclWrapper bookData = null;
    /**
     * Reads book files for the engine and the image loaders. It is opened in onCreate and, after a
     * storage permission grant, released and opened again.
     */
    ContentSource contentSource = null;

    /**
     * Content index passed to getContentDir. applyViewerSettings resets it to 0, and the video
     * anchor, formatPositionText and loadTable read it.
     */
    int currentPage  = -1;

    /**
     * Version directory of spine entry 0, set in applyViewerSettings. Every bookmark, marker and
     * memo storage call and every sound and audio path is scoped by it, so it must be set before
     * any of them run.
     */
    private String basePath  = null;

    /**
     * Data URI of the launching intent. The receiver and sendUserDataBroadcast use its string
     * form, so both rely on it being non-null; onCreate registers the receiver only when it is.
     */
    Uri contentUri  = null;

    /**
     * Launch options read from intent extras in onCreate. Boxed fields such as openingPosition,
     * direction and textScale stay null when their extra is absent.
     */
    MCBookViewerOptions settings = new MCBookViewerOptions();

    /**
     * True while the page is drawn with nega off. onPageUpdated compares it with the page
     * parameters and swaps every theme context when it flips.
     */
    private boolean lightUi = true;

    /**
     * Dark and light themes for views, followed by dark and light dialog themes, all built once in
     * onCreate.
     */
    private ContextThemeWrapper defaultTheme = null;
    private ContextThemeWrapper lightTheme = null;
    private ContextThemeWrapper darkDialogTheme = null;
    private ContextThemeWrapper lightDialogTheme = null;
    /**
     * activeTheme follows lightUi directly, while themeContext always holds the other of the two
     * view themes; the popup selection and marker menus are built on themeContext. dialogContext
     * picks the dialog theme that matches lightUi.
     */
    ContextThemeWrapper activeTheme = null;
    ContextThemeWrapper themeContext = null;
    ContextThemeWrapper dialogContext = null;

    /**
     * Main page view, rebuilt by openContent. Many listeners dereference it without a null check,
     * so they must not run before openContent has set it.
     */
    SheetView pageView = null;

    /**
     * Overlay views placed inside pageView by setupSheetViews. Both are detached and rebuilt
     * whenever the theme changes.
     */
    private FastForwardView fastForwardView = null;

    private PinchFontSizeView pinchFontSizeView = null;

    /**
     * User-data overlay for the main page, created in openContent with the first body position as
     * its base.
     */
    private AnnotationOverlay pageOverlay = null;

    /**
     * Floating note reader, created in openContent only when the section table has an image range.
     * The Back, jump and search paths check it for null first.
     */
    private ReaderView noteWidget = null;

    /**
     * User-data overlay for the table window, rebuilt by each loadTable call.
     */
    AnnotationOverlay pageInfo = null;

    /**
     * Page view inside the floating table window. showTableWindow creates it, and loadTable fills
     * it from a worker thread.
     */
    jp.co.dalvozo.mcbook.widget.SheetView searchView = null;

    /**
     * Top and bottom reader menu bars, created by the first updateMenuViews and re-themed by later
     * calls.
     */
    MenuView readerMenu = null;

    /**
     * Right-side drawer with bookmarks and other items; updateMenuViews moves an open drawer onto
     * a new dialog context.
     */
    private RightDrawerMenu bookmarkPanel = null;

    /**
     * Sound playback bar bound to audioMedia. audioCallback shows it when a sound plays and fades
     * it out when the sound ends.
     */
    AudioMenuView audioMenuView = null;

    /**
     * Control bar for the read-aloud player, created only when audioBook exists.
     */
    AudioBookMenuView audioBookBar = null;

    /**
     * Full-text search panel. While it is visible, hideMenu does not restart the system UI timer.
     */
    private SearchPanel searchPanel = null;

    /**
     * Settings view inside configDialog. openContent and updateMenuViews set it to null, so
     * createConfigDialog builds a fresh one on the next showConfigDialog.
     */
    private ConfigView configView = null;

    /**
     * Popup menus created lazily by showSelectionMenu and onMarkerMoved, and dropped by
     * updateMenuViews on a theme change.
     */
    private PopupSelectionMenu selectionMenu = null;

    PopupMarkerMenu markerMenu = null;

    /**
     * Zoomed image view, non-null only while it is on screen. showZoomImage builds it, and the
     * finish listener or the exit animation clears it.
     */
    private ZoomPanelView zoomImageView = null;

    /**
     * Gesture hint view added over the root layout in openContent. Every guideCallback method
     * returns false while it is null.
     */
    private CenteredGestureGuideView gestureGuideView = null;

    /**
     * Content tables for the opened content directory. openContent assigns the same object to
     * contentTables and bookSession.contentTables.
     */
    ContentTables anchorTable = null;

    /**
     * Note table of anchorTable, used for note anchors, note jumps and headline text.
     */
    private NoteTable annotationList = null;

    /**
     * Section table of anchorTable; its ranges decide firstSpread and imageRange.
     */
    private SectionTable layoutSettings = null;

    /**
     * Section range 0, set only when the section table has more than one range. Subtracting its
     * start turns a whole-book position into a body-relative one; when it is null, no offset
     * applies.
     */
    SectionTable.SectionRange firstSpread = null;

    /**
     * Section range 1. jumpToPosition routes positions inside this range to the note widget.
     */
    private SectionTable.SectionRange imageRange = null;

    /**
     * Sound player for audio anchors, reported to audioCallback with type 1.
     */
    AudioPlayer audioMedia = null;

    /**
     * Video player view, reported to audioCallback with type 2. It is released on pause and by
     * Back.
     */
    AudioPlayer audioPlayer = null;
    /**
     * Read-aloud player: a SyncAudioBook when the content has a sound table, otherwise a
     * VoiceTextPlayer when the vtml settings produce a ready track, otherwise null.
     */
    AudioBookPlayer audioBook = null;

    /**
     * Font download state created in openBook. Its downloadInfos drive the font alert, the
     * settings download page and the cleanup of temporary fonts in onDestroy.
     */
    private FontDownloader fontDownloader = null;

    /**
     * The list of bookmarks.
     */
    ArrayList<Bookmark> bookmarks = null;


    /**
     * The list of memos.
     */
    ArrayList<Memo> memos = null;

    /**
     * Back and forward position history. The drawer's history buttons move its index, and its
     * listener performs the jump.
     */
    NavigationHistory contentTableController = null;

    private PageChangeHandler syncState = null;

    /**
     * Memo detail dialog; showMemoDetailDialog does nothing while it is showing.
     */
    Dialog memoDetailDialog = null;

    private Dialog bookmarkDialog = null;

    private Dialog configDialog = null;

    /**
     * Holds the tap-area editor dialog from showTapAreaSetting. configDialog's dismiss listener
     * skips its restore steps while this is showing.
     */
    Dialog errorDialog = null;

    /**
     * Bookmark label dialog; a tap on a bookmark does nothing while it is showing.
     */
    Dialog bookmarkLabelDialog = null;

    /**
     * Index drawer dialog opened from the menu; selectionListener dismisses it after a jump.
     */
    Dialog dialog = null;

    /**
     * Overwrite notice raised by the receiver; a new notice dismisses the previous one first.
     */
    private Dialog overwriteAlertDialog = null;

    /**
     * Last toast from showToast. It is cancelled before the next one is shown, so messages replace
     * each other rather than queue.
     */
    private Toast toast = null;

    /**
     * Set by guideCallback.onViewTouch: true when the page had no sheet info yet, false otherwise.
     * While it is true, setSheetInfo requests the guide again once sheet info exists.
     */
    private boolean isMenuShown = false;

    /**
     * Set by onCacheLoaded once the whole cache has loaded; restoreSheet refreshes the page only
     * after that.
     */
    boolean isLandscape = false;

    /**
     * True once openContent has built everything; releaseContent clears it.
     */
    private boolean contentLoaded = false;

    /**
     * False until the first onPageUpdated, then true. It gates the menu key and the position save
     * in onPause. restoreSheet sets it back to false so that the next page update repeats the
     * first-page steps.
     */
    private boolean isDestroyed = false;

    /**
     * True from openContent until the first page update. While it is set, Back returns false
     * instead of finishing.
     */
    boolean isBusy = false;


    /**
     * Set just after finish(); once it is true the handler drops every message.
     */
    private boolean finishing = false;

    /**
     * Gives the content source the current session wrapper. getSession reads bookSession at call
     * time, so it returns null until openBook has stored a wrapper.
     */
    final ContentSource.Host bookCallback  = new ContentSource.Host() {

        @Override
        public final MeclWrapper getSession() {
            return MainActivity.this.bookSession.meclWrapper;
        }
    };

    /**
     * Registered once in onCreate and unregistered in onDestroy.
     */
    private ViewerReceiver receiver = null;
    /**
     * Handler message deferred while the splash runs; -1 means none is deferred.
     * resumePendingMessage sends it and resets the slot.
     */
    private int lastAnchorType = -1;
    /**
     * Main-thread handler for the startup chain, result alerts (254) and position jumps (255).
     */
    final Handler handler = new ActivityHandler(this);
    /**
     * Key and area file cached by findAreaAt between calls.
     */
    private String lastSearchText = null;
    private LinkSvgFile hitRegion = null;

    /**
     * Page viewer callback (guide display, font download notice, popup menus, selection, taps).
     */
    final SheetController     viewerCallback = new SheetController() {

        // Collapses an open sound menu and an expanded read-aloud bar; nothing else changes.
        @Override
        public final void clear() {

            if (audioMenuView != null) {
                if (audioMenuView.isMenuShown()) {
                    audioMenuView.hideMenu();
                }
            }

            if (audioBookBar != null && audioBookBar.isExpanded()) {
                audioBookBar.hide();
            }
        }

        // Forwards a swipe to the gesture guide at the given point; without a guide callback the
        // call is ignored.
        @Override
        public final void drawSheet(SheetViewCallback page, int x, int y, int flags) {

            if (guideCallback == null) {
                return;
            }

            page.getView();
            guideCallback.onSwipe(x, y, flags);
        }

        // Runs for each new sheet. It first requests the gesture guide again if onViewTouch
        // earlier found no sheet info. Then, with font alerts on, it checks whether the sheet uses
        // downloadable fonts the viewer lacks and offers the first of them.
        @Override
        public final void setSheetInfo(SheetViewCallback page, SheetInfo infos) {

            if (isMenuShown && guideCallback != null) {
                View view = page.getView();
                guideCallback.onViewTouch(view, true);
            }

            CommonSetting param = bookSession.commonSetting;

            if (fontDownloader != null && param.fontAlertEnabled) {
                FontDownloader downloader = fontDownloader;
                List<FontDownloader.FontDownloadInfo> list;

                // checked is set once a pass finds no missing, un-notified font; after that every
                // later sheet skips the scan.
                if (downloader.checked) {
                    list = null;
                } else {
                    list = new ArrayList<>();
                    // Fills usedFontNos for this sheet; the test below reads an entry above 0 as
                    // that font number being used.
                    infos.getUsedFontNoList(downloader.usedFontNos);
                    ViewerInfo viewerInfo = downloader.bookData.getViewerInfo();
                    int fontCount = viewerInfo.getFontCount();
                    FontDownloader.FontDownloadInfo[] fonts = downloader.downloadInfos;
                    // Set when a not yet notified font is missing from the viewer's fonts.
                    boolean missing = false;

                    if (fonts != null) {
                        for (int index = 0; index < fonts.length; index++) {
                            FontDownloader.FontDownloadInfo font = fonts[index];

                            // Only fonts in state 0 that have not been offered yet are examined. A
                            // font counts as installed when its number appears in the viewer's
                            // font list.
                            if (font.state == 0 && !font.notified) {
                                int fontNo = font.fontNo;
                                boolean installed = false;

                                for (int i = 0; i < fontCount; i++) {
                                    if (fontNo == viewerInfo.getFontInfo(i).getFontNo()) {
                                        installed = true;
                                        break;
                                    }
                                }

                                // A missing font is listed only when this sheet uses it, but any
                                // missing font keeps checked false. Example: font 5 is missing and
                                // unused here, so it is not offered now, but later sheets keep
                                // scanning and offer it once a sheet uses it.
                                if (!installed) {
                                    if (fontNo >= 0 && fontNo < downloader.usedFontNos.length
                                            && downloader.usedFontNos[fontNo] > 0) {
                                        list.add(font);
                                    }
                                    missing = true;
                                }
                            }
                        }
                    }

                    if (!missing) {
                        downloader.checked = true;
                    }
                }

                if (list != null) {
                    // Connection state defaults to true, so a SecurityException from the
                    // connectivity service still lets the dialog show; no active network makes it
                    // false.
                    boolean connected = true;
                    
                    try {
                        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo ni = cm.getActiveNetworkInfo();
                        connected = (ni != null)? ni.isConnected(): false;
                    } catch (SecurityException ignored) { ;; }

                    // Only the first font gets a dialog, all of them are marked as notified.
                    boolean shown = false;

                    // When offline, no dialog appears, yet every listed font is still marked
                    // notified, so it is not offered again on later sheets.
                    for (final FontDownloader.FontDownloadInfo fontInfo: list) {
                        fontInfo.notified = true;
                        
                        if (!shown && connected) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                            
                            builder.setTitle(R.string.mor_alert_title_additional_font);
                            
                            View layout = View.inflate(dialogContext, R.layout.mor_checkbox_dialog, null);
                            View field = layout.findViewById(R.id.mor_checkbox_dialog_text);
                            
                            if (field instanceof TextView) {
                                TextView text = (TextView)field;
                                text.setText(getString(R.string.mor_alert_font_is_downloadable_format, fontInfo.name));
                            }

                            field = layout.findViewById(R.id.mor_checkbox_dialog_check);
                            
                            if (field instanceof CheckBox) {
                                CheckBox check = (CheckBox)field;

                                check.setText(getString(R.string.mor_checkbox_dont_show_again));
                                // Checking the box turns fontAlertEnabled off immediately, even if
                                // the dialog is then cancelled.
                                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                    @Override
                                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        bookSession.commonSetting.fontAlertEnabled = !isChecked;
                                    }
                                });
                            }

                            builder.setView(layout);
                            
                            // Download starts the font download and toasts the font's name; cancel
                            // only closes the dialog.
                            builder.setPositiveButton(R.string.mor_button_download, new DialogInterface.OnClickListener() {

                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    startFontDownload(fontInfo);
                                    String message = getString(R.string.mor_toast_download_font_start_format, fontInfo.name);
                                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                            });
                            
                            builder.setNegativeButton(R.string.mor_button_cancel, null);
                            
                            AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            
                            shown = true;
                        }
                    }
                }
            }
        }

        @Override
        public final void layoutImages(SheetPage[] freeAreas, int freeAreaCount, Rect coverRc) {
            // freeAreaCount is passed on as the zoom view's mode, and coverRc as its starting
            // rectangle.
            showZoomImage(freeAreas, freeAreaCount, coverRc);
        }

        // Handles a tap outside a page animation. An expanded sound menu or read-aloud bar is
        // collapsed first, and the tap stops there; only when neither was open are the menu bars
        // shown. Returns false only while the page is animating.
        @Override
        public final boolean isVisible(SheetViewCallback page) {
            if (!page.isAnimating()) {
                if (audioMenuView != null && audioMenuView.isShown()) {
                    if (audioMenuView.isMenuShown()) {
                        audioMenuView.hideMenu();
                        return true;
                    }
                }
                
                if (audioBookBar != null && audioBookBar.isShown()) {
                    if (audioBookBar.isExpanded()) {
                        audioBookBar.hide();
                        return true;
                    }
                }
                
                showMenuLayouts();
                return true;
            }

            return false;
        }

        // Outside a page animation, opens the table window for the tapped table; the four
        // arguments go straight to showTableWindow.
        @Override
        public final boolean hitTest(SheetViewCallback page, int x, int y, int flags, int[] result) {
            if (!page.isAnimating()) {
                showTableWindow(x, y, flags, result);
                return true;
            }

            return false;
        }

        // Shows the selection menu when there is a selection, and always reports the event as
        // handled.
        @Override
        public final boolean isSelectionAt(SheetViewCallback page, SelectionController controller) {
            if (controller.hasSelection()) {
                showSelectionMenu(page, controller);
            }

            return true;
        }

        @Override
        public final void release() {
            // Hides only the selection popup; the marker menu stays as it is.
            hidePopupMenu();
        }

        // Converts view-relative coordinates to screen coordinates before showing the long-press
        // guide. Example: a page view at screen (0,120) and a touch at (50,30) give (50,150). If
        // the view is not visible, the raw values are used.
        @Override
        public final void drawHighlight(SheetViewCallback page, int x, int y, int flags) {
            View pageView = page.getView();

            Rect rect = new Rect();
            if (pageView.getGlobalVisibleRect(rect)) {
                x += rect.left;
                y += rect.top;
            }

            if (guideCallback != null) {
                guideCallback.onLongPress(x, y, flags);
            }
        }

        @Override
        public final void updateSelection(SheetViewCallback page, SelectionController controller) {
            if (controller.hasSelection()) {
                showSelectionMenu(page, controller);
            }
        }

        // Shows the menu bars outside a page animation; returns false while animating.
        @Override
        public final boolean isHighlighted(SheetViewCallback page) {
            if (!page.isAnimating()) {
                showMenuLayouts();
                return true;
            }

            return false;
        }

        // Hides the gesture guide through its back handler; nothing happens without a guide
        // callback.
        @Override
        public final void removeSheet(SheetViewCallback page) {
            if (guideCallback == null) {
                return;
            }

            page.getView();
            guideCallback.onBackPressed();
        }

        @Override
        public final void applySelection(SheetViewCallback page, SelectionController controller) {
            if (controller.hasSelection()) {
                showSelectionMenu(page, controller);
            }
        }
    };

    /**
     * Anchor callback.
     */
    final AnchorTouchListener anchorCallback = new AnchorTouchListener() {

        @Override
        public final boolean onAnchorTouch(View view, AnchorInfo anchor, float x, float y) {
            // Anchor types handled: 1 in-book link, 2 external link, 3 dictionary word, 4 note
            // word, 6 sound, 7 note entry, 8 video, 9 SVG link area. Unknown types and a missed
            // SVG area return false, so the touch is not consumed.
            switch (anchor.getAttrType()) {
                
                // Link inside the book
                case 1: {
                    // The target is looked up in the table-of-contents links first, then in the
                    // body links. With no match, or no tables, the offset stays 0 and the jump
                    // goes to the start. The last argument true records the current position in
                    // the history before jumping.
                    String path = anchor.getAttrText();
                    
                    LinkTable.TocEntry entry = null;
                    int offset = 0;
                    
                    if (path != null) {
                        if (path.startsWith("#")) {
                            path = path.substring(1);
                        }
                    
                        if (anchorTable != null) {
                            LinkTable table = anchorTable.linkMokujiTable;
                            
                            if (table != null) {
                                entry = table.find(path);
                            }
                            
                            if (entry == null) {
                                table = anchorTable.linkHommonTable;
                                
                                if (table != null) {
                                    entry = table.find(path);
                                }
                            }
                            
                            if (entry != null) {
                                offset = entry.position;
                            }
                        }
                    }
                    
                    jumpToPosition(offset, -1, true);
                    
                    return true;
                }
                
                case 2: {
                    String text = anchor.getAttrText();
                    startExternalBrowser(text);
                    return true;
                }
                
                case 3: {
                    String word = anchor.getAttrText();
                    showDictionary(word);
                    return true;
                }
                
                case 4: {
                    String word = anchor.getAttrText();
                    showNotesWith(word);
                    return true;
                }
                
                // Sound playback ("audio:" prefix)
                case 6: {
                    // Only text starting with "audio:" plays. substring(6) drops that prefix, so
                    // "audio:bell" asks the resource provider for "bell". The rate is reset to 1.0
                    // before opening. Text without the prefix is ignored, but the touch is still
                    // consumed.
                    MainActivity activity = MainActivity.this;
                    String text = anchor.getAttrText();
                    
                    if (text.startsWith("audio:") && activity.audioMedia != null) {
                        activity.audioMedia.setPlaybackRate(1.0F);
                        String name = text.substring(6);
                        String path = activity.resourceProvider.getCachedPath(name);
                        activity.audioMedia.open(path, 0, false, -1);
                    }
                    
                    return true;
                }
                
                case 7: {
                    // The anchor text is the key into the note table's item map, and an unknown
                    // key does nothing. jumpTo receives entry.index with no end position.
                    if (annotationList != null) {
                        NoteTable table = annotationList;
                        String key = anchor.getAttrText();
                        NoteTable.NoteEntry entry = table.itemMap.get(key);
                        
                        if (entry != null) {
                            jumpTo(entry.index, entry);
                        }
                    }
                    
                    return true;
                }
                
                // Video playback
                case 8: {
                    // The video URI joins the book's temp dir, the content dir of currentPage and
                    // the anchor text with slashes, e.g. <temp>/<dir>/clip, and is opened in
                    // SimpleVideoActivity.
                    ViewerInfo info = bookSession.meclWrapper.getViewerInfo();
                    String root = CacheFiles.getTempDir(MainActivity.this, bookName).getAbsolutePath();
                    String path = info.getContentDir(currentPage);
                    String name = anchor.getAttrText();
                    String uri = root + "/" + path + "/" + name;
                    
                    Intent intent = new Intent(MainActivity.this, SimpleVideoActivity.class);
                    intent.setData(Uri.parse(uri));
                    
                    startActivity(intent);
                    
                    return true;
                }

                // Link area of an SVG overlay, resolved to another anchor at the touched point
                case 9: {
                    String title = anchor.getAttrText();
                    // findAreaAt looks the title up in the SVG link table and hit-tests the touch
                    // point. A hit is turned into a new AnchorInfo and handled by a recursive call
                    // with zero coordinates.
                    LinkSvgFile.Area found = findAreaAt(title, x, y);

                    if (found != null) {
                        AnchorInfo data = null;
                        switch (found.type) {

                            // An SVG body link must resolve in the body link table; otherwise the
                            // touch is consumed with no action.
                            case 1: {
                                LinkTable.TocEntry hole = null;
                                LinkTable table = anchorTable.linkHommonTable;

                                if (table != null) {
                                    hole = table.find(found.target);
                                }

                                if (hole == null) {
                                    return true;
                                }
                                
                                data = new AnchorInfo(found.target, found.type, hole.position);
                                break;
                            }
                            
                            // These types carry their target as text and need no position. Type 5
                            // and unknown types fall to default and consume the touch without
                            // action.
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                            case 7:
                            case 8:
                                data = new AnchorInfo(found.target, found.type, 0);
                                break;
                                
                            default: return true;
                        }

                        onAnchorTouch(view, data, 0.0f, 0.0f);
                        return true;
                    }

                    // No area lies under the point, so control leaves the switch and the method
                    // returns false.
                    break;
                }
            }

            return false;
        }
    };

    /**
     * Object which is used to control the menu behavior. This is passed to the sub-panels on the
     * menu to communicate with the main activity
     */
    final PanelController menuCallback = new PanelController() {

        @Override
        public final void hideMenus() {
            hideMenu(true);
        }

        // True while either popup, the selection menu or the marker menu, is visible.
        @Override
        public final boolean isPopupMenuShown() {
            return (selectionMenu != null && selectionMenu.isShown()) || 
                    (markerMenu != null && markerMenu.isShown());
        }

        @Override
        public final void onSearchDismiss(boolean visible) {
            // With visible true the whole search panel closes; otherwise only its result panel is
            // toggled.
            if (visible) {
                hideSearchView();
                return;
            }

            if (searchPanel != null) {
                searchPanel.toggleResultPanel();
            }
        }

        @Override
        public final boolean isMenuPanelShown() {
            return (readerMenu != null)? readerMenu.isShown(): false;
        }

        @Override
        public final boolean isSearchPanelShown() {
            return (searchPanel != null)? searchPanel.isShown(): false;
        }

        @Override
        public final void dismissPopups() {
            hidePopupMenu();
            hideMarkerMenu();
        }
    };

    /**
     * Callback that receives the media playback event.
     */
    private final AudioPlayer.AudioPlayerListener audioCallback = new AudioPlayer.AudioPlayerListener() {

        @Override
        public final void onFinish(AudioPlayer player) {
            // Only type 1, the sound player, is handled. A looping sound restarts from 0 and
            // leaves the page overlay alone. Otherwise the player is reset, the auto-hide timer
            // removed, any visible expand or collapse layout of the sound menu fades out, and the
            // page overlay is cleared.
            switch (player.getType()) {

                case 1:
                    if (player.isLooping()) {
                        player.seekTo(0);
                        player.start();
                        break;
                    }
                    
                    player.reset();

                    if (audioMenuView != null) {
                        AudioMenuView menu = audioMenuView;
                        menu.removeCallbacks(menu.autoHideTask);

                        View expand = menu.findViewById(R.id.mor_layout_audio_menu_expand);
                        if (expand != null && expand.getVisibility() == View.VISIBLE) {
                            expand.setVisibility(View.INVISIBLE);
                            expand.startAnimation(AnimationUtils.loadAnimation(menu.getContext(), R.anim.mor_fade_out));
                        }

                        View collapse = menu.findViewById(R.id.mor_layout_audio_menu_collapse);
                        if (collapse != null && collapse.getVisibility() == View.VISIBLE) {
                            collapse.setVisibility(View.INVISIBLE);
                            collapse.startAnimation(AnimationUtils.loadAnimation(menu.getContext(), R.anim.mor_fade_out));
                        }
                    }
                    
                    pageView.clearOverlay();
                    break;
            }
        }

        @Override
        public final void onPlay(AudioPlayer player) {
            // When a sound starts, the sound menu is refreshed, given the current rate and shown
            // with a 3 s auto-hide. The reader menu closes and an expanded read-aloud bar
            // collapses.
            switch (player.getType()) {

                case 1:
                    if (audioMenuView != null) {
                        audioMenuView.refreshState();

                        AudioMenuView menu = audioMenuView;
                        menu.removeCallbacks(menu.autoHideTask);
                        menu.setPlaybackRate(menu.audioMedia.getPlaybackRate());
                        menu.showMenu();
                        menu.postDelayed(menu.autoHideTask, 3000L);

                        hideMenu(true);

                        if (audioBookBar != null && audioBookBar.isShown()) {
                            if (audioBookBar.isExpanded()) {
                                audioBookBar.hide();
                            }
                        }
                    }

                    pageView.clearOverlay();
                    break;
            }
        }

        @Override
        public final void onPause(AudioPlayer player) {
            switch (player.getType()) {

                case 1:
                    if (audioMenuView != null) {
                        audioMenuView.refreshState();
                    }
                    break;
            }
        }

        @Override
        public final void onSeek(AudioPlayer player, int position) {
            // The players report their errors through onSeek, with the error code.
            onError(player, position);
        }

        @Override
        public final void onStop(AudioPlayer player) {
            switch (player.getType()) {

                case 1:
                    if (audioMenuView != null) {
                        audioMenuView.refreshState();
                    }
                    break;
            }
        }

        // Type 1 gets the audio failure alert and type 2 the video one. Type 2 with code -38
        // returns before any alert or release. Other types get no alert, but the player is still
        // released.
        private void onError(AudioPlayer player, int errCode) {
            String message = null;

            switch (player.getType()) {

                case 1:
                    message = getString(R.string.mor_alert_audio_failed);
                    break;
                
                case 2:
                    if (errCode == -38) {
                        return;
                    }
                    
                    message = getString(R.string.mor_alert_video_failed);
                    break;
            }

            if (message != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                builder.setMessage(message).setPositiveButton(R.string.mor_button_ok, null);
                builder.create().show();
            }

            if (player != null) {
                player.release();
            }
        }
    };

    /**
     * Video view callbacks: onShow and onHide turn the main page left or right, and
     * onFullScreenChange hides the sound menu layout while isMoving is true.
     */
    private VideoPlayerView.VideoListener fontCallback = new VideoPlayerView.VideoListener() {

        @Override
        public final void onShow() {

            // While noteWidget is searching, "next" hides it instead of turning the page.
            if (noteWidget != null && noteWidget.isSearching()) {
                noteWidget.hide();
                return;
            }

            if (pageView != null) {
                pageView.turnPageLeft();
            }
        }

        @Override
        public final void onFullScreenChange(boolean isMoving) {
            View view = findViewById(R.id.mor_audio_menu_layout);
            if (view != null) {
                view.setVisibility(isMoving? View.INVISIBLE: View.VISIBLE);
            }
        }

        @Override
        public final void onHide() {

            // While noteWidget is searching, "previous" refreshes its layout instead of turning
            // the page.
            if (noteWidget != null) {
                if (noteWidget.isSearching()) {
                    noteWidget.updateLayout();
                    return;
                }
            }

            if (pageView != null) {
                pageView.turnPageRight();
            }
        }
    };


    /**
     * Request code for the storage permission. The same value is sent as handler message 1 to run
     * checkStoragePermission.
     */
    private static final int requestCodeGrantPermission = 1;

    /**
     * Controls status and navigation bar visibility. Its timer is cancelled while dialogs or
     * panels are open and restarted with applyDelayed.
     */
    private final SystemUiController systemUi = new SystemUiController();

    /**
     * Floating table window. showTableWindow builds it only while this is null, so later table
     * taps only close the popups while it exists.
     */
    FloatWindowView floatWindow = null;

    /**
     * Sets up themes and the status bar colour, loads native libraries and reads intent extras.
     * When the URI, content id and version are all present, it prepares the window, splash, paths
     * and receiver, then starts the startup chain with message 1. Otherwise it posts result 101,
     * which is shown as the invalid-parameter alert.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();

        defaultTheme  = new ContextThemeWrapper(this, ResourceIds.StyleId.Dalvozo_Theme);
        lightTheme    = new ContextThemeWrapper(this, ResourceIds.StyleId.Dalvozo_Theme_Light);

        darkDialogTheme = new ContextThemeWrapper(this, ResourceIds.StyleId.Dalvozo_Theme_Dialog);
        lightDialogTheme = new ContextThemeWrapper(this, ResourceIds.StyleId.Dalvozo_Theme_Light_Dialog);

        // lightUi starts true, so the light view theme and light dialog theme are active and
        // themeContext holds the dark one.
        activeTheme = lightUi ? lightTheme : defaultTheme;
        themeContext = lightUi ? defaultTheme : lightTheme;

        dialogContext = lightUi ? lightDialogTheme : darkDialogTheme;

        boolean lightStatusBar = lightUi ? true : false;
        // The light status bar colour is only chosen on API 23 and up. Below that flagSTB is
        // always false, whatever lightStatusBar is.
        boolean flagSTB = Build.VERSION.SDK_INT >= 23 ? lightStatusBar : false;
        int bkgColorId = flagSTB ? ResourceIds.ColorId.mor_status_bar_light : ResourceIds.ColorId.mor_status_bar;

        CompatUtils.setStatusBarColorCompat(getWindow(), CompatUtils.getColorCompat(getResources(), bkgColorId, getTheme()));
        systemUi.setHidden(flagSTB);

        // Native libraries load before any MeCL call in this activity.
        McBookUtils.loadNativeLibraries(this, true);
        MeCL.setResources(this.getResources());

        // Intent/Bundle/Uri引数の取得
        Intent intent = getIntent();

        this.contentUri = intent.getData();

        // Missing string extras are null; the branch below requires the URI, content id and
        // version.
        settings.contentId      = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID");
        settings.contentVersion = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_VERSION");

        settings.shopId = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.SHOP_ID");

        settings.clearCacheFlag = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_CACHE", false);
        settings.clearUserDataFlag = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_USER_DATA", false);

        // Defaults to true. checkStoragePermission then deletes the saved bookmark, so the book
        // opens at the top.
        settings.readFromTopFlag = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.READ_FROM_TOP", true);

        // getSerializableExtra returns null when the extra is absent, and the Integer cast keeps
        // it null. A null openingPosition means onPreDraw makes no opening jump; direction and
        // textScale below behave the same way.
        settings.openingPosition = (Integer)intent.getSerializableExtra("jp.co.dalvozo.mcbook.intent.extra.READ_OPENING_POSITION");

        settings.compatibilityMode = intent.getIntExtra("jp.co.dalvozo.mcbook.intent.extra.COMPATIBILITY_MODE", 0);

        settings.spreadWithSmartphone = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.SPREAD_WITH_SMARTPHONE", false);

        settings.shareEnabled = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.SHARE_ENABLED", true);

        settings.useLeftCenterRightTapArea = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.USE_LEFT_CENTER_RIGHT_TAP_AREA", false);
        settings.autoRepQuote = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_AUTO_REP_QUOTE", true);
        settings.useEpubEmbeddedFont = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.USE_EPUB_EMBEDDED_FONT", false);
        settings.useNavigation = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.USE_NAVIGATION", false);
        settings.direction = (Integer)intent.getSerializableExtra("jp.co.dalvozo.mcbook.intent.extra.DIRECTION");
        settings.textScale = (Float)intent.getSerializableExtra("jp.co.dalvozo.mcbook.intent.extra.TEXT_SCALE");

        settings.fitSpreadCenterImageToScreen = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_FIT_PAGE_SPREAD_CENTER_IMAGE_TO_SCREEN", false);
        settings.updateDrm = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_UPDATE_DRM", false);

        settings.mcbookViewerSetting = (MCBookViewerSetting)intent.getSerializableExtra("jp.co.dalvozo.mcbook.intent.extra.MCBOOK_VIEWER_SETTING");

        String url = null;

        if (this.contentUri != null) {
            url = this.contentUri.toString();
        }
        // The source is opened even when the URI is null; the else branch then only posts the
        // error.
        this.contentSource = SourceUtils.openSource(url, this.bookCallback);
        this.bookSession = new BookSession(this);

        if (this.contentUri != null && settings.contentId != null && settings.contentVersion != null) {
            // The soft keyboard stays hidden and hardware acceleration is cleared for the window.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            // On API 28 and up, layoutInDisplayCutoutMode is set to 2 through reflection. A
            // reflection failure is ignored, and the attributes are written back unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                try {
                    Class<?> layoutParamsClass = WindowManager.LayoutParams.class;
                    Field layoutInDisplayCutoutMode = layoutParamsClass.getField("layoutInDisplayCutoutMode");
                    layoutInDisplayCutoutMode.setInt(lp, 2);
                } catch (Exception e) {
                }
                getWindow().setAttributes(lp);
            }

            setContentView(ResourceIds.LayoutId.mor_main);
            FrameLayout fl_root_layout = (FrameLayout)findViewById(ResourceIds.ViewId.mor_root_layout);

            // System bar padding is applied to the menu layout so the menus stay clear of the
            // bars.
            View foreColorLayer = findViewById(ResourceIds.ViewId.mor_menu_layout);
            systemUi.paddedView = foreColorLayer;
            systemUi.applyPadding();

            updateWindowFlags();

            SplashConfig splash = this.bookSession.splashConfig;
            ArrayList<SplashFrame> frames = new ArrayList<SplashFrame>();

            // When the first splash is disabled, the progress view is shown instead; the second
            // splash is added independently.
            if (splash.mcbookSplashEnabled) {
                final int color = splash.mcbookSplashColor;
                frames.add(new SplashFrame(ResourceIds.DrawableId.mor_splash_m, color, ResourceIds.AnimId.mor_show_splash_m));
            } else {
                showProgress();
            }

            if (splash.publisherSplashEnabled) {
                final int color = splash.publisherSplashColor;
                frames.add(new SplashFrame(ResourceIds.DrawableId.mor_splash_p, color, ResourceIds.AnimId.mor_show_splash_p));
            }

            // The slideshow runs only when at least one frame was added; SlideshowCompletionCheck
            // is attached as its completion hook.
            if (frames.size() > 0) {
                this.slideshowTask = new SlideshowTask(this, fl_root_layout);
                this.slideshowTask.completion = new SlideshowCompletionCheck(this);

                this.slideshowTask.execute(frames.toArray(new SplashFrame[frames.size()]));
            }

            // Example: content id "book01" gives bookPath <cache root>/book01.
            bookName = settings.contentId;

            File cacheDir = CacheFiles.getCacheDir(this);
            bookPath = new File(cacheDir, bookName).getAbsolutePath();

            // On API 33 and up the receiver is registered as not exported, so only this app's
            // broadcasts reach it.
            if (this.receiver == null) {
                this.receiver = new ViewerReceiver();

                IntentFilter filter = new IntentFilter();
                filter.addAction("jp.co.dalvozo.mcbook.intent.action.CLOSE_VIEWER");
                filter.addAction("jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_TO_VIEWER");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(this.receiver, filter);
                }
            }
            // On API 28 and up, WebView data goes to a directory with the suffix "MCBook".
            if (Build.VERSION.SDK_INT >= 28) {
                WebView.setDataDirectorySuffix("MCBook");
            }

            // Message 1 starts the chain: permission check, then 4, and onward through the
            // handler.
            this.sendHandlerMessage(requestCodeGrantPermission);
        } else {
            this.postMessage(101);
        }
    }

    /**
     * Dispatches messages to the activity while it is alive and not finishing.
     */
    static final class ActivityHandler extends Handler {
        /**
         * A weak reference lets a queued message find the activity gone instead of keeping it
         * alive; such messages are dropped.
         */
        private WeakReference<MainActivity> activityRef;

        /**
         * Initialize Activity Reference
         * @param activity Current main Activity
         */
        public ActivityHandler(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            int what = msg.what;
            // Messages that arrive after finish() are dropped, so a late step of the chain cannot
            // reopen content.
            if (activity.isFinishing() || activity.finishing) {
                return;
            }

            // 1 permission check, 2 replay of a deferred message, 4 cache preparation, 5 document
            // open, 6 settings, 8 content build, 9 forwards to 10, 10 second load task. 254 shows
            // the alert for arg1 and 255 jumps to position arg1. Any other value is ignored.
            switch (what) {
                case 1:
                    checkStoragePermission(activity);
                    break;

                case 2:
                    resumePendingMessage(activity);
                    break;

                case 4:
                    prepareBookCache(activity);
                    break;

                case 5:
                    openBook(activity);
                    break;

                case 6:
                    applyViewerSettings(activity);
                    break;

                case 8:
                    openContent(activity);
                    break;

                case 9:
                    sendLoadCompleted(activity);
                    break;

                case 10:
                    reloadBook(activity);
                    break;

                case 254:
                    activity.showResultAlert(msg.arg1);
                    break;

                case 255:
                    activity.jumpToPosition(msg.arg1, -1, true);
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Tears down in this order: receiver, players, both documents, the engine class, temporary
     * fonts, the per-book temp directory and the content source. The process is killed last.
     */
    @Override
    protected void onDestroy() {
        // Unregister BroadcastReceiver
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        if (audioMedia != null) {
            audioMedia.prepare();
            audioMedia = null;
        }

        if (audioPlayer != null) {
            audioPlayer.prepare();
            audioPlayer = null;
        }

        if (audioBook != null) {
            audioBook.release();
            audioBook = null;
        }

        if (this.bookSession != null && this.bookSession.meclWrapper != null) {
            this.bookSession.meclWrapper.releaseDocument();
        }

        if (this.noteWidget != null) {
            this.noteWidget.refresh();
        }

        if (bookData != null) {
            bookData.releaseDocument();
        }

        // Finalize class
        try {
            // An UnsatisfiedLinkError, as when the native library never loaded, is ignored so
            // teardown continues.
            MeCL.finalizeClass();
        } catch (UnsatisfiedLinkError ex) {
        }

        if (this.fontDownloader != null) {
            FontDownloader.FontDownloadInfo[] infos = this.fontDownloader.downloadInfos;
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    FontDownloader.FontDownloadInfo info = infos[i];
                    // Only fonts flagged temporary are deleted, and only when isFontDirSafe
                    // approves the directory.
                    if (info.temporary) {
                        String path  = this.fontDownloader.getFontPath(info.fileName);
                        File fontDir = new File(path);
                        if (fontDir.exists() && this.fontDownloader.isFontDirSafe(fontDir)) {
                            FileUtils.deleteRecursively(fontDir);
                        }
                    }
                }
            }
        }

        // The temp directory holds decrypted sound files, relocated media and the extracted help,
        // and it is removed on every destroy.
        File tmpDir = CacheFiles.getTempDir(this, bookName);
        FileUtils.deleteRecursively(tmpDir);

        if (this.contentSource != null) {
            this.contentSource.release();
        }

        // Call superclass method
        super.onDestroy();

        // Finish the process after the activity is destroyed
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Back is only tracked here. The action happens in onKeyUp, which ignores an untracked or
     * cancelled release.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                event.startTracking();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back closes layers or stops playback before it ever finishes the activity. Menu and search
     * keys toggle their panels and are always consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.isCanceled()) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!event.isTracking()) {
                    return true;
                }

                // Back handles layers in priority order: zoom or menu, search results, read-aloud,
                // sound, video, note widget, table window, web view history. Each later step runs
                // only if nothing earlier kept the activity open.
                boolean stayingOnThisActivity = false;

                // close zoom image view
                if (zoomImageView != null && zoomImageView.isShown()) {
                    exitZoomImage();
                    stayingOnThisActivity = true;
                } else if (readerMenu != null && readerMenu.isShown()) {
                    hideMenu(true);
                    stayingOnThisActivity = true;
                }

                // The result panel toggle runs even after the zoom or menu step, so a single press
                // can close both.
                if (searchPanel != null && searchPanel.toggleResultPanel()) {
                    stayingOnThisActivity = true;
                }

                // A playing or paused read-aloud is stopped with a toast instead of leaving.
                if (!stayingOnThisActivity && audioBook != null && (audioBook.isPlaying() || audioBook.isPaused())) {
                    audioBook.stop();
                    showToast(getString(ResourceIds.StringId.mor_toast_audiobook_stop), null);
                    stayingOnThisActivity = true;
                }

                if (!stayingOnThisActivity && audioMedia != null && audioMedia.isPrepared()) {
                    audioMedia.release();
                    showToast(getString(ResourceIds.StringId.mor_toast_audio_stop), null);
                    stayingOnThisActivity = true;
                }

                // Releasing the video restores the sound menu layout, which a fullscreen change
                // may have hidden.
                if (!stayingOnThisActivity && audioPlayer != null && audioPlayer.isPrepared()) {
                    audioPlayer.release();

                    View audioPlayerLayer = findViewById(ResourceIds.ViewId.mor_audio_menu_layout);
                    if (audioPlayerLayer != null) {
                        audioPlayerLayer.setVisibility(View.VISIBLE);
                    }
                    stayingOnThisActivity = true;
                }

                if (!stayingOnThisActivity && noteWidget != null && noteWidget.isSearching()) {
                    dismissMenu();
                    stayingOnThisActivity = true;
                }

                if (!stayingOnThisActivity && floatWindow != null && floatWindow.isShown()) {
                    resetOverlays();
                    stayingOnThisActivity = true;
                }

                // go back in a focused web view of the sheet
                if (!stayingOnThisActivity && pageView != null) {
                    // Only a focused web view with back history consumes Back, and the first such
                    // view goes back one page.
                    SheetWebView webPanel = pageView.htmlView;
                    if (webPanel != null && webPanel.getVisibility() == View.VISIBLE && webPanel.webViews != null) {
                        for (int i = 0; i < webPanel.webViews.length; i++) {
                            if (webPanel.webViews[i] != null && webPanel.webViews[i].hasFocus() && webPanel.webViews[i].canGoBack()) {
                                webPanel.webViews[i].goBack();
                                stayingOnThisActivity = true;
                                break;
                            }
                        }
                    }
                }

                // While busy, before the first page is shown, Back is not consumed and the
                // activity stays.
                if (isBusy || stayingOnThisActivity) {
                    return false;
                }

                finishWithResult();
                return true;

            case KeyEvent.KEYCODE_MENU:
                // The menu key acts only after the first page update has set isDestroyed and while
                // no video is playing; it toggles the menu bars.
                if (readerMenu != null && isDestroyed && (audioPlayer == null || !audioPlayer.isPlaying())) {
                    if (readerMenu.isShown()) {
                        hideMenu(true);
                    } else {
                        showMenuLayouts();
                    }
                }
                return true;

            case KeyEvent.KEYCODE_SEARCH:
                if (searchPanel != null) {
                    if (searchPanel.isShown()) {
                        hideSearchView();
                    } else {
                        // showMessage with null text and -1 opens the search panel.
                        showMessage(null, -1);
                    }
                }
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Window flags and the sheet margin are recomputed, since immersive mode is attached only
        // outside multi-window mode.
        updateWindowFlags();
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    /**
     * Releases the video and cancels a cache task if the activity is finishing. While the result
     * is still RESULT_CANCELED and the first page has been shown, it saves the reading position
     * and both settings tables. Menus close unless the activity is finishing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        isReady = true;

        if (audioPlayer != null) {
            audioPlayer.release();
        }

        if (isFinishing() && asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(false);
        }

        if (resultCode == RESULT_CANCELED && bookName != null && bookSession.meclWrapper != null && isDestroyed) {
            if (pageView != null) {
                // The saved position is the middle of the visible text. Example: head 1000 and
                // tail 1400 give 1200; a negative result skips the save.
                int position = (pageView.getTextPositionHead() + pageView.getTextPositionTail()) / 2;
                if (position >= 0) {
                    // Action 0 announces a new position record and 2 an update of an existing one,
                    // matching the actions other callers of sendUserDataBroadcast use.
                    int action = 0;

                    Bookmark bookmark = BookmarkStorage.getBookmark(this, bookName, basePath);
                    if (bookmark == null) {
                        bookmark = new Bookmark();
                    } else {
                        action = 2;
                    }

                    bookmark.position = position;
                    BookmarkStorage.saveBookmark(this, bookName, basePath, bookmark);

                    String appVersion    = HeadlineFormatter.formatAppVersion(this);
                    String mcbookVersion = getString(ResourceIds.StringId.mor_viewer_version);
                    String bookVersion   = HeadlineFormatter.formatBookVersion(bookSession.meclWrapper, contentSource.hasMimeType);

                    MCBookUserdataContainer container = new MCBookUserdataContainer();
                    // Type 1 marks the current position. Bookmark, marker and memo containers use
                    // 2, 4 and 8, the same bits the receiver reads.
                    container.currentPosition = new MCBookUserdata(1);

                    bookmark.fillUserData(container.currentPosition);

                    container.currentPosition.applicationVersion = appVersion;
                    container.currentPosition.viewerVersion = mcbookVersion;
                    container.currentPosition.mccDataVersion = bookVersion;

                    sendUserDataBroadcast(action, container);
                }
            }

            final String bookId = bookName;

            final BookSession sess = this.bookSession;

            if (sess.memoSource != null) {
                // Sheet parameters are folded into memoSource before the per-book row is saved;
                // the common settings are saved under the empty key.
                ViewerSettings.extractSettings(sess.sheetParams, sess.memoSource);

                final ContentSettingsTable table = ContentSettingsTable.getInstance();
                table.save(this, bookId, sess.memoSource);
            }

            if (sess.commonSetting != null) {
                final BookmarksTable table = BookmarksTable.getInstance();
                table.save(this, "", sess.commonSetting);
            }
        }

        // Menus and the search panel close only when the activity is not finishing.
        if (!this.isFinishing()) {
            this.hideMenu(true);
            this.hideSearchView();
        }
    }

    /**
     * On a grant, the content source is released and opened again, and message 1 re-runs the
     * check. On a denial, result 107 shows the permission-denied alert.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case requestCodeGrantPermission:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (this.contentSource != null) {
                        this.contentSource.release();
                    }
                    this.contentSource = SourceUtils.openSource(contentUri != null ? contentUri.toString() : null, bookCallback);
                    sendHandlerMessage(requestCodeGrantPermission);
                } else {
                    postMessage(107);
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Clears isReady and renews the wake lock when a timeout is configured; onUserInteraction
     * renews it on each interaction as well.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isReady = false;

        if (Constants.wakeLockTimeout != null) {
            final long timeout = Constants.wakeLockTimeout;
            AppUtils.acquireWakeLock(this, timeout);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        if (Constants.wakeLockTimeout != null) {
            final long timeout = Constants.wakeLockTimeout;
            AppUtils.acquireWakeLock(this, timeout);
        }
        super.onUserInteraction();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (this.systemUi != null) {
            SystemUiController controller = this.systemUi;
            controller.focused = hasFocus;
            // Immersive mode is reapplied immediately when the window regains focus.
            if (controller.immersive && controller.focused) {
                controller.applyDelayed(0L);
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Receives viewer close requests and user data change notifications.
     */
    final class ViewerReceiver extends BroadcastReceiver {
        private ViewerReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only intents explicitly addressed to this package are handled; an intent without a
            // package gives null and is ignored.
            String targetApp  = context.getPackageName();
            String packageApp = intent.getPackage();
            if (!TextUtils.equals(targetApp, packageApp)) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.equals(action, "jp.co.dalvozo.mcbook.intent.action.CLOSE_VIEWER")) {
                finishWithResult();
            } else if (TextUtils.equals(action, "jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_TO_VIEWER")) {
                String contentUri = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_URI");
                // The notice must name both this viewer's URI and its content id; any mismatch is
                // ignored.
                if (TextUtils.equals(contentUri, MainActivity.this.contentUri.toString())) {
                    String contentId = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID");
                    if (TextUtils.equals(contentId, MainActivity.this.settings.contentId)) {
                        int modification = 0;

                        int userDataType = intent.getIntExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_TYPE", 0);
                        boolean showAlert = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.SHOW_ALERT", false);

                        // userDataType is a bit set. 0x1 jumps to the bookmark, while 0x2, 0x4 and
                        // 0x8 reload bookmarks, markers and memos. Only the last three trigger
                        // a page redraw, so 0x6 reloads two lists and redraws once.
                        if ((userDataType & 0x1) != 0) {
                            gotoBookmark();
                        }

                        if ((userDataType & 0x2) != 0) {
                            loadBookmarks();
                            modification = 1;
                        }

                        if ((userDataType & 0x4) != 0) {
                            loadMarkers();
                            modification = 1;
                        }

                        if ((userDataType & 0x8) != 0) {
                            loadMemos();
                            modification = 1;
                        }

                        if (modification != 0 && pageView != null) {
                            MainActivity.this.pageView.requestReload();
                        }

                        if (showAlert) {
                            StringBuilder sb = new StringBuilder();
                            if ((userDataType & 0x2) != 0) {
                                String bookmark = MainActivity.this.getString(ResourceIds.StringId.mor_userdata_overwrite_alert_bookmark);
                                sb.append(bookmark);
                            }

                            if ((userDataType & 0x4) != 0) {
                                if (sb.length() > 0) {
                                    // The separators depend on which parts follow. Example: 0xE
                                    // gives bookmark, comma, marker, "and", memo; 0x6 gives
                                    // bookmark, "and", marker; 0xC gives marker, "and", memo.
                                    String format = MainActivity.this.getString((userDataType & 0x8) != 0 ? ResourceIds.StringId.mor_userdata_overwrite_alert_comma : ResourceIds.StringId.mor_userdata_overwrite_alert_and);
                                    sb.append(format);
                                }
                                String marker = MainActivity.this.getString(ResourceIds.StringId.mor_userdata_overwrite_alert_marker);
                                sb.append(marker);
                            }

                            if ((userDataType & 0x8) != 0) {
                                if (sb.length() > 0) {
                                    String and = MainActivity.this.getString(ResourceIds.StringId.mor_userdata_overwrite_alert_and);
                                    sb.append(and);
                                }
                                String memo = MainActivity.this.getString(ResourceIds.StringId.mor_userdata_overwrite_alert_memo);
                                sb.append(memo);
                            }

                            // With bit 0x1 alone no text is built, so no alert shows.
                            if (sb.length() > 0) {
                                String body = MainActivity.this.getString(ResourceIds.StringId.mor_userdata_overwrite_alert_body);
                                sb.append(body);

                                if (MainActivity.this.overwriteAlertDialog != null && MainActivity.this.overwriteAlertDialog.isShowing()) {
                                    MainActivity.this.overwriteAlertDialog.dismiss();
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                                builder.setTitle(ResourceIds.StringId.mor_userdata_overwrite_alert_title);
                                builder.setMessage(sb.toString());
                                builder.setPositiveButton(ResourceIds.StringId.mor_button_ok, null);
                                MainActivity.this.overwriteAlertDialog = builder.create();
                                MainActivity.this.overwriteAlertDialog.show();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * コンテンツ読み込み状態のビュー
     */
    private View contentView = null;

    /**
     * Speaker setting handed to the settings view as its last value controller.
     */
    private final Setting<Integer> pageObserver = new SpeakerSetting(this);

    /**
     * Rebuilds the settings dialog from scratch. It dismisses a showing dialog, releases the old
     * view's pages, and returns without building a dialog when no wrapper is open. pageView must
     * exist, since its tap area is read.
     */
    private void createConfigDialog() {
        if( configDialog != null && configDialog.isShowing() )
            configDialog.dismiss();

        if( configView != null )
            configView.releasePages();

        MeclWrapper meclWrapper = bookSession.meclWrapper;
        if( meclWrapper == null )
            return;

        AudioBookPlayer.VoiceInfo.SpeakerInfo[] speakerInfo = null;
        // Speakers are queried only when the audio player exists and the TTS parameter table has
        // an entry whose speaker setting is not 0. Otherwise the view receives null.
        if( audioBook != null
                && bookSession.contentTables != null
                && bookSession.contentTables.ttsParamTable != null
                && bookSession.contentTables.ttsParamTable.item != null
                && bookSession.contentTables.ttsParamTable.item.speakerSetting != 0 )
            speakerInfo = audioBook.getSpeakers();

        /// 設定画面ビューの作成
        configView = new ConfigView(
                dialogContext,
                meclWrapper.getViewerInfo(),
                pageView.getSheetTapArea(),
                speakerInfo,
                settings.spreadWithSmartphone
        );
        configView.setOnConfigViewEventListener(panelListener);
        // The controllers are passed by position, and each reads the SheetParams member its own
        // getter names; for example, fontSizeSetting reads lineFeed and lineSpacingSetting reads
        // charactorFeed.
        configView.setSettingValues(
                directionSetting,
                disableMihirakiSetting,
                autoColumnSetting,
                rubySetting,
                kanjiFontSetting,
                kanaFontSetting,
                charactorSizeSetting,
                fontSizeSetting,
                lineSpacingSetting,
                nightModeSetting,
                colorSetting,
                brightnessSetting,
                displayLevelSetting,
                pageObserver
        );
        configView.initItems();
        // The download list appears only when openBook created a downloader.
        if( fontDownloader != null ) {
            FontDownloader.FontDownloadInfo[] infos = fontDownloader.downloadInfos;
            configView.setDownloadFontInfo(infos);
            configView.setOnDownloadFontListener(fontPanelListener);
        }

        // 設定ダイアログの作成
        configDialog = new Dialog(dialogContext);
        configDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        configDialog.addContentView(configView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        configDialog.setOnKeyListener(configView);
        configDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if( pageView != null )
                    pageView.setProgressViewGravity(Gravity.LEFT | Gravity.TOP);
                // The system UI timer is paused while the dialog is up and restarted with zero delay on
                // dismiss.
                systemUi.cancelScheduled();
            }
        });
        configDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // When an error dialog is showing, the guide callback, progress gravity and system UI
                // timer are left as they are.
                if (errorDialog != null && errorDialog.isShowing())
                    return;
                if( guideCallback != null )
                    guideCallback.onViewTouch(pageView, false);
                if( pageView != null )
                    pageView.setProgressViewGravity(Gravity.CENTER);
                systemUi.applyDelayed(0L);
            }
        });
        configDialog.setCancelable(true);
        configDialog.setCanceledOnTouchOutside(true);

        // ダイアログのサイズ調整
        configDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The dialog does not dim the page; its width comes from mor_config_width and its height
        // wraps the content.
        WindowManager.LayoutParams layout = configDialog.getWindow().getAttributes();
        layout.width = getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_config_width);
        layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
        configDialog.getWindow().setAttributes(layout);
    }

    /**
     * ストレージ権限を確認し、必要なら要求する。権限が揃っていれば利用者データを整理して次の処理へ進む
     */
    static void checkStoragePermission(MainActivity activity) {
        int sdkInt = Build.VERSION.SDK_INT;
        int requested = 0;
        boolean always = true;
        if (sdkInt >= 23) {
            String[] permissions;
            // Only a permission declared in the manifest and not yet granted is requested, write
            // before read and one per call. The answer arrives in onRequestPermissionsResult,
            // which sends message 1 again, so this method runs once more.
            if (PermissionUtils.isDeclared(activity, "android.permission.WRITE_EXTERNAL_STORAGE")
                    && activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                activity.requestPermissions(permissions, requestCodeGrantPermission);
                requested = 1;
            } else if (PermissionUtils.isDeclared(activity, "android.permission.READ_EXTERNAL_STORAGE")
                    && activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                activity.requestPermissions(permissions, requestCodeGrantPermission);
                requested = 1;
            }
        }
        // Reached when nothing was requested, including on every release below API 23.
        if (requested == 0) {
            System.currentTimeMillis();
            String bookName = activity.bookName;
            String contentVersion = activity.settings.contentVersion;
            boolean forceClear = activity.settings.clearUserDataFlag;
            boolean clearCache = activity.settings.clearCacheFlag;
            if (activity.settings.readFromTopFlag) {
                BookmarkStorage.deleteBookmark(activity, bookName);
            }
            // 同じ版であれば指定時のみ、異なる版であれば常に利用者データを消去する
            if (McBookUtils.hasBookInfoValue(activity, bookName, contentVersion) ? forceClear : always) {
                // always is never changed, so user data is deleted when the stored book info is
                // not for this version, or when it is and the clear flag is set.
                McBookUtils.deleteBookData(activity, bookName);
            }
            // The clear-cache flag removes the book's cache subdirectory independently of the user
            // data.
            if (clearCache) {
                McBookUtils.deleteCacheSubdir(activity, bookName);
            }
            activity.sendHandlerMessage(4);
        }
    }

    /**
     * Moves the page to the saved reading position; with no page view or no saved bookmark the
     * page stays where it is.
     */
    private void gotoBookmark() {
        if( pageView != null ) {
            Bookmark bookmark = BookmarkStorage.getBookmark(MainActivity.this, bookName, basePath);
            if (bookmark != null)
                pageView.jumpToTextPosition(bookmark.position, true);
        }
    }

    static void resumePendingMessage(MainActivity activity) {
        // Sends the message parked while the splash ran and resets the slot; with nothing parked
        // it shows the progress view instead.
        if (activity.lastAnchorType > 0) {
            activity.sendHandlerMessage(activity.lastAnchorType);
            activity.lastAnchorType = -1;
            return;
        }
        activity.showProgress();
    }

    /**
     * ファイルからブックマークの読み込み
     */
    private void loadBookmarks() {
        bookmarks = McBookUtils.loadBookmarks(this, bookName, basePath);
    }

    static void prepareBookCache(MainActivity activity) {
        // The book's old cache is removed before a full load task (mode 0) starts;
        // CacheProgressListener receives the result.
        CacheConverter.deleteCache(activity, activity.bookName);
        activity.startLoadTask(true, new CacheProgressListener(activity));
    }

    /**
     * ファイルからマーカーを読み込む
     */
    private void loadMarkers() {
        markers = McBookUtils.loadMarkers(this, bookName, basePath);
        // Markers, like memos, are flagged multi-page when the book has a body range. The loop
        // assumes the loaded list is not null.
        boolean isSpreadEnabled = (firstSpread != null);
        for( int i = 0, cnt = markers.size(); i < cnt; i++ ) {
            markers.get(i).setMultiPage(isSpreadEnabled);
        }
    }

    /**
     * 表示エンジンで書籍を開く
     */
    static void openBook(MainActivity activity) {
        System.currentTimeMillis();
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        MeclWrapper mecl = new MeclWrapper();
        // The document opens at full display size and dpi with the content key; a non-zero code is
        // mapped and posted.
        int result = mecl.openDocument(activity.bookPath, displayMetrics.widthPixels, displayMetrics.heightPixels,
                McBookUtils.getDisplayDpi(activity), activity.settings.contentKey);
        // A non-zero result from open is translated by mapRequestCode and posted. In that case
        // nothing is stored in the session or in SharedStateHolder.
        if (result != 0) {
            activity.postMessage(mapRequestCode(result));
            return;
        }
        ContentFileManagerAdapter fileManager = new ContentFileManagerAdapter(activity);
        synchronized (mecl) {
            mecl.mecl.setContentFileManager(fileManager);
        }
        // A document that cannot be initialised posts 103 and stops before the wrapper is stored
        // anywhere.
        if (mecl.initializeDocument() != 0) {
            activity.postMessage(103);
            return;
        }
        // Unless the source allows unverified content, a negative checkContent result stops the
        // open with 103.
        if (!activity.contentSource.allowUnverified && mecl.checkContent() < 0) {
            activity.postMessage(103);
            return;
        }
        // Text books get viewer type 0 and CJK handling, each call made while holding the
        // wrapper's lock.
        if (mecl.isTextBook()) {
            synchronized (mecl) {
                mecl.mecl.setViewerType(0);
            }
        }
        if (mecl.isTextBook()) {
            synchronized (mecl) {
                mecl.mecl.enableCJK();
            }
        }
        SheetDrawUtils.setFitPageSpreadCenterImageToScreen(activity.settings.fitSpreadCenterImageToScreen);
        // The font downloader is created for the new wrapper and reports through
        // fontDownloadCallback.
        activity.fontDownloader = new FontDownloader(activity, mecl);
        activity.fontDownloader.callback = activity.fontDownloadCallback;
        // The wrapper reaches SharedStateHolder and the session only after open and verification have
        // both succeeded.
        SharedStateHolder.getInstance().session = mecl;
        activity.bookSession.meclWrapper = mecl;
        // Book info is saved with the content version, which checkStoragePermission compares on
        // the next launch.
        McBookUtils.saveBookInfo(activity, mecl.getViewerInfo(), activity.bookName, activity.settings.contentVersion);
        activity.sendHandlerMessage(6);
    }

    /**
     * ファイルからメモを読み込む
     */
    private void loadMemos() {
        memos = McBookUtils.loadMemos(this, bookName, basePath);
        boolean isSpreadEnabled = (firstSpread != null);
        for( int i = 0, cnt = memos.size(); i < cnt; i++ ) {
            memos.get(i).setMultiPage(isSpreadEnabled);
        }
    }

    /**
     * 旧形式の設定を移行し、ビューア設定と利用者設定を初期化する
     */
    static void applyViewerSettings(MainActivity activity) {
        System.currentTimeMillis();
        BookSession session = activity.bookSession;
        String path = activity.bookPath;
        String bookName = activity.bookName;
        MCBookViewerSetting presets = activity.settings.mcbookViewerSetting;
        SharedStateHolder state = SharedStateHolder.getInstance();
        ViewerInfo info = session.meclWrapper.getViewerInfo();
        // The parsed book data goes into SharedStateHolder, where the basePath lookup below,
        // shareText and the book info dialog read it.
        state.library = new BookData(path);
        File file = new File(path);
        MeclWrapper mecl = session.meclWrapper;
        String name = file.getName();
        String contentDir = info.getContentDir(0);
        // Legacy settings are looked up by the book's file name, not by the content key. When
        // found, they are converted once. The text position is mapped through the engine, and the
        // book settings are rewritten under the content key, the common ones under "". The legacy
        // file is then deleted, so this branch does not run again.
        Object legacy = McBookUtils.readObjectFile(activity, name);
        if (legacy instanceof LegacySettings) {
            LegacySettings legacySettings = (LegacySettings) legacy;
            int[] positions = mecl.getV2TextPositions(new int[]{legacySettings.textNo});
            Bookmark bookmark = new Bookmark();
            bookmark.position = positions[0];
            BookmarkStorage.saveBookmark(activity, bookName, contentDir, bookmark);
            CommonSetting migratedCommon = new CommonSetting();
            migratedCommon.brightness = legacySettings.brightness;
            migratedCommon.tapArea = legacySettings.tapArea;
            migratedCommon.orientation = legacySettings.orientation;
            migratedCommon.keepScreenOn = legacySettings.keepScreenOn == 1;
            migratedCommon.customTextColor = legacySettings.customTextColor;
            migratedCommon.customBackgroundColor = legacySettings.customBackgroundColor;
            BookmarksTable.getInstance().delete(activity, "");
            BookmarksTable.getInstance().save(activity, "", migratedCommon);
            MemoSource migratedBook = new MemoSource();
            migratedBook.fontSize = legacySettings.charSize;
            migratedBook.lineFeed = legacySettings.lineFeed;
            migratedBook.charFeed = legacySettings.charFeed;
            migratedBook.kanjiFont = legacySettings.fontId;
            migratedBook.fontWeight = legacySettings.fontWeight;
            migratedBook.downloadFontId = 0;
            migratedBook.marginLevel = legacySettings.marginLevel;
            migratedBook.direction = legacySettings.direction;
            migratedBook.ruby = legacySettings.ruby;
            migratedBook.column = legacySettings.multiColumn;
            migratedBook.background = legacySettings.background;
            migratedBook.negativeColor = legacySettings.reverse == 1;
            migratedBook.pageEffect = legacySettings.pageEffect;
            migratedBook.searchEngine = legacySettings.searchEngine;
            ContentSettingsTable.getInstance().delete(activity, bookName);
            ContentSettingsTable.getInstance().save(activity, bookName, migratedBook);
            new File(activity.getFilesDir(), name).delete();
        }
        // Bookmarks and markers stored under the book file name are restored into the content-key
        // storage.
        McBookUtils.restoreBookmarks(activity, mecl, name, bookName, contentDir);
        McBookUtils.restoreMarkers(activity, mecl, name, bookName, contentDir);
        // Presets work in two passes. default* fields change the viewer's own defaults and menu*
        // fields disable settings items. The plain fields further down change this user's book and
        // common settings.
        if (presets != null) {
            if (presets.defaultCompositionDirection != null) {
                info.setDirection(presets.defaultCompositionDirection.intValue() != 0 ? 1 : 0);
            }
            if (presets.defaultShowRuby != null) {
                info.setRuby(presets.defaultShowRuby.booleanValue() ? 1 : 0);
            }
            if (presets.defaultAutoColumns != null) {
                // true forces the column value to 1; false only clears a value of 1 and leaves
                // other values alone.
                if (presets.defaultAutoColumns) {
                    info.setDanNum(1);
                } else if (info.getDanNum() == 1) {
                    info.setDanNum(0);
                }
            }
            if (presets.defaultNoSpread != null) {
                info.setDisableMihiraki(presets.defaultNoSpread.booleanValue() ? 1 : 0);
            }
            if (presets.defaultBackgroundImageNumber != null) {
                int valid;
                // A background number is used only when the viewer marks that background valid;
                // numbers outside 0..5 fall to default and are ignored.
                switch (presets.defaultBackgroundImageNumber) {
                    case 0:
                        if (info.isBgPlainValidity()) {
                            valid = 1;
                            break;
                        }
                        valid = 0;
                        break;
                    case 1:
                        if (info.isBgImage1Validity()) {
                            valid = 1;
                            break;
                        }
                        valid = 0;
                        break;
                    case 2:
                        if (info.isBgImage2Validity()) {
                            valid = 1;
                            break;
                        }
                        valid = 0;
                        break;
                    case 3:
                        if (info.isBgImage3Validity()) {
                            valid = 1;
                            break;
                        }
                        valid = 0;
                        break;
                    case 4:
                        if (info.isBgReverseValidity()) {
                            valid = 1;
                            break;
                        }
                        valid = 0;
                        break;
                    case 5:
                        if (info.isBgCustomValidity()) {
                            valid = 1;
                            break;
                        }
                        valid = 0;
                        break;
                    default:
                        valid = 0;
                        break;
                }
                if (valid != 0) {
                    info.setBackground(presets.defaultBackgroundImageNumber);
                }
            }
            if (presets.defaultCharacterSize != null) {
                int intValue = presets.defaultCharacterSize;
                // Character size is clamped to 5..16 and stored in tenths. Example: 20 gives 160,
                // and 3 gives 50.
                if (intValue < 5) {
                    intValue = 5;
                } else if (intValue > 16) {
                    intValue = 16;
                }
                info.setCharSize(intValue * 10);
            }
            if (presets.defaultLineFeed != null) {
                // Line feed is rounded to tenths and clamped to 15..19. Example: 1.7 gives 17, 2.5
                // gives 19, and 1.2 gives 15.
                int round = Math.round(presets.defaultLineFeed.floatValue() * 10.0F);
                if (round < 15) {
                    round = 15;
                } else if (round > 19) {
                    round = 19;
                }
                info.setLineFeed(round);
            }
            if (presets.defaultCharacterFeed != null) {
                // Character feed is clamped to 10..14 in the same way. Example: 1.05 rounds to 11.
                int round = Math.round(presets.defaultCharacterFeed.floatValue() * 10.0F);
                if (round < 10) {
                    round = 10;
                } else if (round > 14) {
                    round = 14;
                }
                info.setCharFeed(round);
            }
            if (presets.defaultPageFeedEffectNumber != null) {
                int intValue = presets.defaultPageFeedEffectNumber;
                // Effects outside 0..3 and, below, search sites outside 0..1 are ignored.
                if (intValue >= 0 && intValue <= 3) {
                    info.setPageEffect(intValue);
                }
            }
            if (presets.defaultSearchWebSiteNumber != null) {
                int intValue = presets.defaultSearchWebSiteNumber;
                if (intValue >= 0 && intValue <= 1) {
                    info.setSearchEngine(intValue);
                }
            }
            if (presets.defaultDeviceRotation != null) {
                info.setDeviceRotation(presets.defaultDeviceRotation.booleanValue() ? 1 : 0);
            }
            // A menu flag can only switch an item off: false disables it, while true or null
            // leaves the viewer's validity unchanged.
            if (presets.menuCompositionDirection != null && !presets.menuCompositionDirection) {
                info.setDirectionValidity(presets.menuCompositionDirection);
            }
            if (presets.menuShowRuby != null && !presets.menuShowRuby) {
                info.setRubyValidity(presets.menuShowRuby);
            }
            if (presets.menuAutoColumns != null && !presets.menuAutoColumns) {
                info.setAutoColumnValidity(presets.menuAutoColumns);
            }
            if (presets.menuNoSpread != null && !presets.menuNoSpread) {
                info.setMihirakiValidity(presets.menuNoSpread);
            }
            if (presets.menuBackgroundImageNumber != null && !presets.menuBackgroundImageNumber) {
                info.setBackgroundValidity(presets.menuBackgroundImageNumber);
            }
            if (presets.menuFont != null && !presets.menuFont) {
                info.setFontValidity(presets.menuFont);
            }
            if (presets.menuCharacterSize != null && !presets.menuCharacterSize) {
                info.setCharacterSizeValidity(presets.menuCharacterSize);
            }
            if (presets.menuShowStatusbar != null && !presets.menuShowStatusbar) {
                info.setShowStatusbarValidity(presets.menuShowStatusbar);
            }
            if (presets.menuShowGestureGuide != null && !presets.menuShowGestureGuide) {
                info.setShowGestureGuideValidity(presets.menuShowGestureGuide);
            }
            if (presets.menuShowMemoIcon != null && !presets.menuShowMemoIcon) {
                info.setShowMemoIconValidity(presets.menuShowMemoIcon);
            }
            if (presets.menuPageFeedEffectNumber != null && !presets.menuPageFeedEffectNumber) {
                info.setPageEffectValidity(presets.menuPageFeedEffectNumber);
            }
            if (presets.menuSearchWebSiteNumber != null && !presets.menuSearchWebSiteNumber) {
                info.setSearchWebSiteValidity(presets.menuSearchWebSiteNumber);
            }
            if (presets.menuTapArea != null && !presets.menuTapArea) {
                info.setTapAreaValidity(presets.menuTapArea);
            }
        }
        // The viewer's values seed all three setting objects, and saved common settings then load
        // over them. When a saved per-book row exists it overrides the sheet parameters; otherwise
        // the sheet parameters seed memoSource.
        SettingUtils.copy(info, session.commonSetting);
        SettingUtils.copy(info, session.memoSource);
        SettingUtils.copy(info, session.sheetParams);
        BookmarksTable.getInstance().load(activity, "", session.commonSetting);
        if (ContentSettingsTable.getInstance().load(activity, bookName, session.memoSource)) {
            SettingUtils.copy(session.memoSource, session.sheetParams);
        } else {
            SettingUtils.copy(session.sheetParams, session.memoSource);
        }
        // User presets then overwrite the loaded settings, so they take precedence over anything
        // saved.
        if (presets != null) {
            CommonSetting common = session.commonSetting;
            if (presets.showStatusbar != null) {
                common.showStatusbar = presets.showStatusbar;
            }
            if (presets.showGestureGuide != null) {
                common.showGestureGuide = presets.showGestureGuide;
            }
            if (presets.showMemoIcon != null) {
                common.showMemoIcon = presets.showMemoIcon;
            }
            if (presets.tapArea != null) {
                common.tapArea = presets.tapArea;
            }
            // Example: 0.7 gives round(0.3 / 0.6 x 128) = 64. Values outside 0.4..1.0 are not
            // clamped, so 0.2 gives -43.
            if (presets.brightness != null) {
                // 0.4〜1.0 の明るさを 0〜128 の値に変換する
                common.brightness = Math.round((presets.brightness.floatValue() - 0.4F) / 0.6F * 128.0F);
            }
            MemoSource book = session.memoSource;
            if (presets.compositionDirection != null) {
                book.direction = presets.compositionDirection.intValue() != 0 ? 1 : 0;
            }
            if (presets.showRuby != null) {
                book.ruby = presets.showRuby.booleanValue() ? 1 : 0;
            }
            if (presets.autoColumns != null) {
                book.column = presets.autoColumns.booleanValue() ? 1 : 0;
            }
            if (presets.noSpread != null) {
                book.disableMihiraki = presets.noSpread.booleanValue() ? 1 : 0;
            }
            if (presets.backgroundImageNumber != null) {
                int valid;
                switch (presets.backgroundImageNumber) {
                    case 0:
                        if (info.isBgPlainValidity()) {
                            valid = 1;
                            break;
                        }
                        valid = 0;
                        break;
                    case 1:
                        if (info.isBgImage1Validity()) {
                            valid = 1;
                            break;
                        }
                        valid = 0;
                        break;
                    case 2:
                        if (info.isBgImage2Validity()) {
                            valid = 1;
                            break;
                        }
                        valid = 0;
                        break;
                    case 3:
                        if (info.isBgImage3Validity()) {
                            valid = 1;
                            break;
                        }
                        valid = 0;
                        break;
                    case 4:
                        if (info.isBgReverseValidity()) {
                            valid = 1;
                            break;
                        }
                        valid = 0;
                        break;
                    case 5:
                        if (info.isBgCustomValidity()) {
                            valid = 1;
                            break;
                        }
                        valid = 0;
                        break;
                    default:
                        valid = 0;
                        break;
                }
                // As in the default pass, an invalid background leaves the book settings
                // unchanged.
                if (valid != 0) {
                    // 反転表示は背景 0 と反転フラグで表す
                    if (presets.backgroundImageNumber.intValue() == 4) {
                        book.background = 0;
                        book.negativeColor = true;
                    } else {
                        book.background = presets.backgroundImageNumber;
                        book.negativeColor = false;
                    }
                }
            }
            // The same clamping as the default pass applies here: character size 5..16 stored x10,
            // line feed 15..19, character feed 10..14.
            if (presets.characterSize != null) {
                int intValue = presets.characterSize;
                if (intValue < 5) {
                    intValue = 5;
                } else if (intValue > 16) {
                    intValue = 16;
                }
                book.fontSize = intValue * 10;
            }
            if (presets.lineFeed != null) {
                int round = Math.round(presets.lineFeed.floatValue() * 10.0F);
                if (round < 15) {
                    round = 15;
                } else if (round > 19) {
                    round = 19;
                }
                book.lineFeed = round;
            }
            if (presets.characterFeed != null) {
                int round = Math.round(presets.characterFeed.floatValue() * 10.0F);
                int clamped;
                if (round < 10) {
                    clamped = 10;
                } else {
                    clamped = 14;
                    if (round <= 14) {
                        clamped = round;
                    }
                }
                book.charFeed = clamped;
            }
            if (presets.pageFeedEffectNumber != null) {
                int intValue = presets.pageFeedEffectNumber;
                if (intValue >= 0 && intValue <= 3) {
                    book.pageEffect = intValue;
                }
            }
            if (presets.searchWebSiteNumber != null) {
                int intValue = presets.searchWebSiteNumber;
                if (intValue >= 0 && intValue <= 1) {
                    book.searchEngine = intValue;
                }
            }
            // Copies the preset-adjusted book settings into the sheet parameters.
            SettingUtils.copy(session.memoSource, session.sheetParams);
        }
        activity.bookSession.meclWrapper.getViewerInfo();
        // The orientation lock is applied from the now-final common settings.
        activity.applyOrientationSetting();
        // The starting page is reset to 0, and basePath is taken from path-table entry 0: its
        // directory column, which PackageDocument names version (e.g. "0001"). basePath stays null
        // when the index or table is missing or empty. Bookmark, marker and memo loading all use
        // basePath.
        activity.currentPage = 0;
        int index = activity.currentPage;
        String entryPath = null;
        BookData bookIndex = SharedStateHolder.getInstance().library;
        if (bookIndex != null) {
            PackageDocument pathTable = bookIndex.packageDocument;
            if (pathTable != null) {
                PackageDocument.Entry[] entries = pathTable.spine;
                // Spine entry 0 gives the directory; index is 0 here, since currentPage was just
                // reset.
                if (entries != null && index >= 0 && index < entries.length) {
                    entryPath = entries[index].version;
                }
            }
        }
        activity.basePath = entryPath;
        // タスク実行中であれば完了後に送るメッセージとして保持する
        if (activity.slideshowTask != null && activity.slideshowTask.getStatus() != AsyncTask.Status.FINISHED) {
            activity.lastAnchorType = 8;
            return;
        }
        // Message 8 builds the page view in openContent.
        activity.sendHandlerMessage(8);
    }

    private void notifyViewerOpened() {
        // Forces the gesture guide for the current page, regardless of showGestureGuide.
        if( guideCallback != null )
            guideCallback.onViewTouch(pageView, true);
    }

    static void sendLoadCompleted(MainActivity activity) {
        // Message 9 only forwards to 10. Because verifyContent queued 5 right after 9, message 10
        // lands behind 5 in the queue.
        activity.sendHandlerMessage(10);
    }

    /**
     * コンテンツ読み込み状態のビューを画面に表示する
     */
    private void showProgress() {
        // The progress view is inflated once and swallows every touch so nothing under it reacts.
        // It is attached only when it has no parent, so repeated calls add it once.
        if( contentView == null ) {
            contentView = View.inflate(activeTheme, ResourceIds.LayoutId.mor_progress, null);
            contentView.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        if( contentView.getParent() == null ) {
            FrameLayout layout = (FrameLayout) findViewById(ResourceIds.ViewId.mor_root_layout);
            layout.addView(contentView);
        }
    }

    static void reloadBook(MainActivity activity) {
        // Shows progress and starts a partial load task (mode 2); CacheCompletionListener handles
        // its end.
        activity.showProgress();
        activity.startLoadTask(false, new CacheCompletionListener(activity));
    }

    /**
     * コンテンツロード状態のビューを画面から削除する
     */
    final void hideProgress() {
        // Removal is posted to the handler, so the view is removed on the handler's thread
        // whichever thread calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if( contentView != null ) {
                    ViewParent parent = contentView.getParent();
                    if( parent instanceof ViewGroup )
                        ((ViewGroup) parent).removeView(contentView);
                }
            }
        });
    }

    int subContentIndex = -1;

    ContentTables contentTables = null;
    NavigationHistory navigationHistory = null;

    /**
     * Builds the page view and everything tied to the open content: tables, section ranges,
     * read-aloud player, overlays, media players and menus. Any failure posts a mapped result code
     * instead.
     */
    static void openContent(MainActivity activity) {
        // The previous read-aloud player is released and contentLoaded cleared, and any earlier
        // page view is detached below.
        activity.releaseContent();
        FrameLayout layout = (FrameLayout) activity.findViewById(R.id.mor_sheet_layout);
        detachView(activity.pageView);
        SheetView sheetView = new SheetView(activity.activeTheme);
        sheetView.setContentTableCallback(activity.resourceProvider);
        sheetView.setSheetEventListener(activity.viewerCallback);
        sheetView.setAnchorEventListener(activity.anchorCallback);
        sheetView.setPanelController(activity.menuCallback);
        ActionHandler tapArea;
        if (activity.settings.useLeftCenterRightTapArea) {
            // With useLeftCenterRightTapArea the tap area is a visible child view. Otherwise a plain tap area
            // uses the same configuration.
            SheetTapAreaView tapAreaView = new SheetTapAreaView(activity, activity.bookSession.commonSetting);
            tapArea = tapAreaView;
            sheetView.addView(tapAreaView);
        } else {
            tapArea = new SheetRegionMapper(activity.bookSession.commonSetting);
        }
        sheetView.setSheetTapArea(tapArea);
        // The selection layer covers the whole page and draws through sheetDrawCallback.
        SheetSelectionView selectionView = new SheetSelectionView(activity);
        selectionView.setSheetViewCallback(sheetView);
        selectionView.setSelectionCallback(sheetView);
        selectionView.setSheetDrawCallback(activity.sheetDrawCallback);
        sheetView.addView(selectionView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        sheetView.setSheetSelection(selectionView);
        activity.pageView = sheetView;
        activity.pageView.setValueControllers(activity.charactorSizeSetting);
        activity.pageView.setBackgroundColor(Color.WHITE);
        // The page stays invisible until onPageUpdated shows it after the first update.
        activity.pageView.setVisibility(View.INVISIBLE);
        activity.pageView.reset();
        activity.pageView.setSpreadWithSmartphone(activity.settings.spreadWithSmartphone);
        activity.pageView.setVideoParentView(activity.findViewById(R.id.mor_video_layout));
        layout.addView(activity.pageView);
        System.currentTimeMillis();

        MeclWrapper mecl = activity.bookSession.meclWrapper;
        ViewerInfo info = mecl.getViewerInfo();
        boolean fontsReady;
        // fontsReady needs a downloader that has fonts and reports ready; updateFontInfo still
        // runs whenever it has fonts, ready or not.
        if (activity.fontDownloader != null) {
            fontsReady = activity.fontDownloader.hasFonts;
            if (fontsReady) {
                if (!activity.fontDownloader.isReady()) {
                    fontsReady = false;
                }
                info.updateFontInfo();
            }
        } else {
            fontsReady = false;
        }

        // A non-zero engine status maps to an error. Otherwise content proceeds when fonts are
        // ready or the viewer already knows at least one font; with neither, the error is 106,
        // invalid content.
        int status = mecl.getStatus();
        int errorCode;
        if (status != 0) {
            errorCode = mapRequestCode(status);
        } else if (fontsReady || info.getFontCount() != 0) {
            // A missing page view returns without posting an error.
            if (activity.pageView == null) {
                return;
            }
            activity.pageView.setOnPreDrawListener(activity);
            activity.pageView.setOnPageUpdatedListener(activity);
            activity.pageView.setSheetDrawCallback(activity.sheetDrawCallback);
            SheetParams sheetSettings = activity.bookSession.sheetParams;
            ViewerSettings.apply(info, sheetSettings);
            activity.pageView.setMeCLWrapper(mecl);
            activity.pageView.setTargetParams(sheetSettings, false);
            activity.pageView.setContentId(activity.bookName);
            activity.pageView.setSubContentIndex(activity.subContentIndex);
            // isBusy stays set until the first page update; BusyTimeout is posted to run 3 s
            // later.
            activity.isBusy = true;
            activity.handler.postDelayed(new BusyTimeout(activity), 3000L);
            activity.contentTableController = new NavigationHistory();
            activity.contentTableController.listener = new ContentHistoryListener(activity);
            String contentDir = info.getContentDir(activity.subContentIndex);
            activity.anchorTable = new ContentTables(activity.bookPath, contentDir);
            if (activity.anchorTable != null) {
                activity.annotationList = activity.anchorTable.noteTable;
            }
            activity.bookSession.contentTables = activity.anchorTable;
            activity.contentTables = activity.anchorTable;
            activity.layoutSettings = activity.anchorTable.sectionTable;
            if (activity.layoutSettings != null) {
                SectionTable.SectionRange[] ranges = activity.layoutSettings.ranges;
                if (ranges != null) {
                    // With two or more ranges, range 0 is the body shown on the page and range 1
                    // goes to the note widget. A single range shows everything (-1,-1). A null
                    // range array leaves the page's range untouched.
                    if (ranges.length > 1) {
                        activity.firstSpread = ranges[0];
                        activity.pageView.setSectionRange(activity.firstSpread.start, activity.firstSpread.end);
                        activity.imageRange = ranges[1];
                    } else {
                        activity.pageView.setSectionRange(-1, -1);
                    }
                }
            }

            MeclWrapper audioMecl = activity.bookSession.meclWrapper;
            MemoSource userSettings = activity.bookSession.memoSource;
            SoundTable syncTable = activity.anchorTable.soundTable;
            VtmlParamTable soundTable = activity.anchorTable.vtmlParamTable;
            // A sound table gives a synchronised player, and only without one is the vtml speech
            // path tried.
            if (syncTable != null) {
                File contentDirFile = CacheFiles.getCacheSubdir(activity, activity.bookName);
                File workDirFile = CacheFiles.getTempDir(activity, activity.bookName);
                String audioContentDir = audioMecl.getViewerInfo().getContentDir(activity.subContentIndex);
                // The content counts as unpacked on disk when the source is not remote.
                boolean unpacked = !activity.contentSource.isRemote();
                activity.audioBook = new SyncAudioBook(activity, audioMecl, contentDirFile, workDirFile,
                        audioContentDir, syncTable, unpacked);
            } else if (soundTable != null) {
                VtmlParamTable.VtmlParam soundSettings = soundTable.item;
                if (soundSettings != null) {
                    SpeechCallbackAdapter callback = new SpeechCallbackAdapter(activity);
                    String contentPath = CacheFiles.getCacheSubdir(activity, activity.bookName).getAbsolutePath();
                    String workPath = CacheFiles.getTempDir(activity, activity.bookName).getAbsolutePath();
                    String soundPath = null;
                    // With no user dictionary in the vtml settings, the tts table's dictionary is
                    // converted into one. A dictionary named in the settings is decrypted instead.
                    // Either way the result lands under workPath/Sound, and any failure leaves
                    // soundPath null.
                    if (soundSettings.userDicFileName == null) {
                        TtsParamTable mediaTable = activity.anchorTable.ttsParamTable;
                        if (mediaTable != null) {
                            TtsParamTable.TtsParam entry = mediaTable.item;
                            // isInSoundDir rejects a dictionary name that resolves outside
                            // workPath/Sound, such as "../x.dic", which leaves soundPath null.
                            if (entry != null && !TextUtils.isEmpty(entry.userDic)
                                    && isInSoundDir(workPath, entry.userDic)) {
                                String source = activity.basePath + "/Sound/" + entry.userDic;
                                soundPath = workPath + "/Sound/" + entry.userDic;
                                InputStream stream = null;
                                // Convert the dictionary into the work directory.
                                try {
                                    // An imported book's content is the unpacked cache folder,
                                    // read straight from disk. Other content goes through contentSource.
                                    if (activity.contentSource.hasMimeType) {
                                        stream = new FileInputStream(contentPath + File.separator + source);
                                    } else {
                                        stream = activity.contentSource.open(source, null);
                                    }
                                    if (stream != null) {
                                        // A failed conversion or a missing stream leaves soundPath
                                        // null, so the player is still built, just without that file.
                                        if (!VtmlParamTable.convertAndWrite(stream, soundPath)) {
                                            soundPath = null;
                                        }
                                    } else {
                                        soundPath = null;
                                    }
                                } catch (FileNotFoundException e) {
                                    soundPath = null;
                                } finally {
                                    AppUtils.closeQuietly(stream);
                                }
                            }
                        }
                    } else if (isInSoundDir(workPath, soundSettings.userDicFileName)) {
                        // The named dictionary is read through contentSource from basePath/Sound
                        // and written decrypted under workPath/Sound; its parent directories are
                        // created first.
                        String source = activity.basePath + "/Sound/" + soundSettings.userDicFileName;
                        soundPath = workPath + "/Sound/" + soundSettings.userDicFileName;
                        new File(soundPath).getParentFile().mkdirs();
                        InputStream stream = null;
                        FileOutputStream out = null;
                        // Decrypt the sound file into the work directory.
                        try {
                            stream = activity.contentSource.open(source, null);
                            if (stream == null) {
                                soundPath = null;
                            } else {
                                out = new FileOutputStream(soundPath);
                                MeCL.decodeMcryptStreamToStream(stream, out);
                            }
                        } catch (FileNotFoundException e) {
                            soundPath = null;
                        } finally {
                            AppUtils.closeQuietly(stream);
                            AppUtils.closeQuietly(out);
                        }
                    }
                    // The vtml text file is passed as a path under basePath/Sound, or null when
                    // none is set.
                    String subSoundPath = soundSettings.vtmlTextPtr != null
                            ? activity.basePath + "/Sound/" + soundSettings.vtmlTextPtr : null;
                    VoiceTextPlayer ttsAudioBook = new VoiceTextPlayer(activity, workPath, soundPath, subSoundPath, callback);
                    // The player is kept only when its track is ready; otherwise audioBook stays
                    // null and no read-aloud bar is built.
                    if (ttsAudioBook.isTrackReady()) {
                        // Speed, pitch and volume are stored as percentages. Example: speed 150
                        // gives rate 1.5.
                        ttsAudioBook.setRate(soundSettings.speed / 100.0);
                        ttsAudioBook.setPitch(soundSettings.pitch / 100.0);
                        ttsAudioBook.setVolume(soundSettings.volume / 100.0);
                        // The default speaker is set first, then the user's saved speaker.
                        ttsAudioBook.setVoice(soundSettings.defaultSpeaker);
                        ttsAudioBook.setPauseLength(soundSettings.endPause);
                        ttsAudioBook.setCommaPause(soundSettings.commaPause);
                        ttsAudioBook.setVoice(userSettings.audiobookSpeaker);
                        // Stores back the speaker the player reports, so the user setting
                        // matches what the player uses.
                        userSettings.audiobookSpeaker = ttsAudioBook.getVoiceId();
                        if (activity.firstSpread != null) {
                            // Reading stops at the end of the body range.
                            ttsAudioBook.stopPos = activity.firstSpread.end;
                        }
                        activity.audioBook = ttsAudioBook;
                    }
                }
            }
            if (activity.audioBook != null) {
                // Both player kinds report to the same AudioBookPlaybackListener.
                activity.audioBook.setListener(new AudioBookPlaybackListener(activity));
            }

            int start;
            int end;
            // The range passed to openDataSource is shifted by 2, so body 10..500 becomes 12..502;
            // loadTable subtracts the same 2 when it positions the table. Without a body range,
            // both values are -1.
            if (activity.firstSpread != null) {
                start = activity.firstSpread.start + 2;
                end = activity.firstSpread.end + 2;
            } else {
                end = -1;
                start = -1;
            }
            // Only a result of 0 builds the rest; anything else is mapped and posted.
            int openResult = mecl.openDataSource(contentDir, start, end);
            if (openResult == 0) {
                activity.gestureGuideView = new CenteredGestureGuideView(activity.activeTheme, null, 0);
                activity.gestureGuideView.setVisibility(View.INVISIBLE);
                ((FrameLayout) activity.findViewById(R.id.mor_root_layout))
                        .addView(activity.gestureGuideView,
                        activity.getResources().getDimensionPixelSize(R.dimen.mor_gesture_guide_width),
                        activity.getResources().getDimensionPixelSize(R.dimen.mor_gesture_guide_height));
                activity.configView = null;
                int firstSection = activity.firstSpread != null ? activity.firstSpread.start : 0;
                // The overlay gets the body start so it can map positions, or 0 without a body
                // range.
                activity.pageOverlay = new AnnotationOverlay(activity, mecl, firstSection);
                activity.pageOverlay.listener = activity.bookmarkListener;
                activity.pageOverlay.userData = activity.annotationListener;
                activity.pageView.setSheetUserData(activity.pageOverlay);
                // Sounds and videos share audioCallback, which tells them apart by type 1 and type
                // 2.
                OpenSLESMediaController audioMediaView = new OpenSLESMediaController(activity);
                audioMediaView.setMediaEventListener(activity.audioCallback);
                activity.audioMedia = audioMediaView;
                activity.pageView.setAudioMedia(activity.audioMedia);
                VideoPlayerView videoMediaView = new VideoPlayerView(activity.defaultTheme);
                videoMediaView.setMediaEventListener(activity.audioCallback);
                videoMediaView.setPanelController(activity.menuCallback);
                videoMediaView.setVideoMediaViewCallback(activity.fontCallback);
                videoMediaView.setTouchable(true);
                activity.audioPlayer = videoMediaView;
                activity.pageView.setVideoMedia(activity.audioPlayer);
                RelativeLayout menuLayout = (RelativeLayout) activity.findViewById(R.id.mor_audio_menu_layout);
                // Views from an earlier call are detached before their replacements are added, so
                // a reopen does not stack them.
                detachView(activity.audioMenuView);
                activity.audioMenuView = new AudioMenuView(activity.lightTheme);
                activity.audioMenuView.setAudioMedia(activity.audioMedia);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                menuLayout.addView(activity.audioMenuView, params);
                if (activity.audioBook != null) {
                    detachView(activity.audioBookBar);
                    activity.audioBookBar = new AudioBookMenuView(activity.lightTheme);
                    activity.audioBookBar.setAudioBook(activity.audioBook);
                    activity.audioBookBar.setSheetController(activity.pageView);
                    RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    menuLayout.addView(activity.audioBookBar, barParams);
                }
                // The floating note widget exists only when there is an image range; it starts
                // fullscreen if the search panel is already showing.
                if (activity.imageRange != null) {
                    ReaderHostAdapter listener = new ReaderHostAdapter(activity);
                    activity.noteWidget = new FloatNoteWidget(activity, listener);
                    activity.noteWidget.setFullscreen(
                            activity.searchPanel != null ? activity.searchPanel.isShown() : false);
                }
                // Alt text is prefetched on a separate thread.
                new Thread(new AlttextPrefetchRunnable(activity)).start();
                activity.contentLoaded = true;
                // startReading moves to the saved bookmark and asks the page to lay itself out.
                activity.startReading();
                return;
            }
            errorCode = mapRequestCode(openResult);
        } else {
            errorCode = 106;
        }
        activity.postMessage(errorCode);
    }

    /**
     * Resolves both paths canonically and requires the file to sit under workPath/Sound. The
     * trailing separator keeps a sibling folder such as "SoundX" from matching. Example:
     * "a/../../b.dic" resolves outside and gives false; an IOException also gives false.
     */
    private static boolean isInSoundDir(String workPath, String fileName) {
        File soundDir = new File(workPath + "/Sound");
        try {
            String dirPath = soundDir.getCanonicalPath() + File.separator;
            return new File(workPath + "/Sound/" + fileName).getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    final void finishWithResult() {
        // finishing is set after finish(), so the handler drops any later message.
        setResult(resultCode);
        finish();
        finishing = true;
    }

    static void finishWithoutResult(MainActivity activity) {
        activity.finish();
        activity.finishing = true;
    }

    private void dismissMenu() {
        // Shows the note widget; nothing happens without one.
        if (noteWidget == null)
            return;

        noteWidget.show();
    }

    static void verifyContent(MainActivity activity) {
        // With the DRM update flag set and a legacy cache, the book is converted in the background
        // and ConvertResultCallback takes over. Otherwise 9 and 5 are queued. When the open
        // succeeds, the handler processes 9, 5, 10, 6 and then 8, so the second load task starts
        // between opening the document and applying its settings.
        if (activity.settings.updateDrm && CacheConverter.isLegacyCacheVersion(activity.contentSource, activity.bookPath)) {
            CacheConverter.convertBookInBackground(activity, activity.contentUri, activity.bookName,
                    new ConvertResultCallback(activity));
            return;
        }
        activity.sendHandlerMessage(9);
        activity.sendHandlerMessage(5);
    }

    private void resetOverlays() {
        // Runs only once a table window exists. It closes both popups and hides the window without
        // dropping it.
        if (floatWindow == null)
            return;
        hidePopupMenu();
        hideMarkerMenu();
        floatWindow.hide();
    }

    private void hideDownloadFontPanel() {
        // Refreshes the settings download page. If no font is in state 1, it also clears every
        // font selection and fades out the menu's download bar over 400 ms.
        if (configView != null) {
            configView.updateFontDownloadStatus();
        }

        if (fontDownloader != null && fontDownloader.downloadInfos != null) {
            boolean bExec = false;

            for (int i = 0; i < fontDownloader.downloadInfos.length; i++) {
                if (fontDownloader.downloadInfos[i].state == 1) {
                    bExec = true;
                }
            }

            if (!bExec) {
                if (fontDownloader != null && fontDownloader.downloadInfos != null) {
                    for (int i = 0; i < fontDownloader.downloadInfos.length; i++) {
                        // 選択情報のクリア
                        fontDownloader.downloadInfos[i].selection = -1;
                    }
                }

                if (readerMenu != null) {
                    View view = readerMenu.menuView.findViewById(R.id.mor_menu_download_font_layout);

                    if (view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.GONE);

                        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                        fadeOut.setDuration(400);
                        view.startAnimation(fadeOut);
                    }
                }
            }
        }
    }

    /**
     * The first 8 characters of url are dropped to form the key matched against the SVG table's
     * item names. The matching area file is kept in hitRegion, and the touch point is tested
     * against its rectangles.
     */
    public final LinkSvgFile.Area findAreaAt(String url, float x, float y) {
        String key = url.substring(8);
        LinkSvgTable table = (contentTables != null) ? contentTables.linkSvgTable : null;
        LinkSvgFile.Area result = null;

        if (table != null) {
            if (lastSearchText == null || TextUtils.equals(key, lastSearchText)) {
                lastSearchText = null;
                hitRegion = null;
            }
            if (hitRegion == null) {
                LinkSvgTable.LinkSvgItem[] items = table.items;

                if (items != null) {
                    for (int i = 0; i < items.length; i++) {
                        LinkSvgTable.LinkSvgItem item = items[i];

                        if (TextUtils.equals(key, item.name)) {
                            hitRegion = item.file;
                            break;
                        }
                    }
                }
            }
            if (hitRegion != null) {
                // Search from the topmost area down.
                LinkSvgFile.Area area = null;
                if (hitRegion.areas != null) {
                    for (int i = hitRegion.areas.length - 1; i >= 0; i--) {
                        LinkSvgFile.Area candidate = hitRegion.areas[i];
                        // Areas with negative size never match, and a point on an edge counts as
                        // inside. Example: an area with x 10 and width 20 matches x from 10 to 30.
                        if (candidate != null && candidate.width >= 0.0f && candidate.height >= 0.0f
                                && x >= candidate.x && x <= candidate.x + candidate.width
                                && y >= candidate.y && y <= candidate.y + candidate.height) {
                            area = candidate;
                            break;
                        }
                    }
                }
                if (area != null) {
                    result = area;
                }
            }
        }
        return result;
    }

    public final void dismissDialog() {
        if (configDialog != null) {
            configDialog.dismiss();
        }
    }

    /**
     * Pauses read-aloud before switching its voice to type, then refreshes the font items of the
     * settings view.
     */
    public final void onAudioEvent(int type) {
        if (audioBook != null) {
            audioBook.pause();
            audioBook.setVoice(type);
        }
        if (configView != null) {
            configView.refreshFontItems();
        }
    }

    /**
     * Setting adapters for the settings view. Each getter reads bookSession.sheetParams, and each
     * setter writes it and pushes it to pageView, doing nothing before pageView exists. This one
     * maps to lineFeed.
     */
    private final Setting<Integer> fontSizeSetting = new Setting<Integer>() {
        @Override
        public final Integer getValue() {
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
    /**
     * Maps to charactorFeed.
     */
    private final Setting<Integer> lineSpacingSetting = new Setting<Integer>() {
        @Override
        public final Integer getValue() {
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
    /**
     * Combines the background and the nega flag into one value. Example: background 2 with nega
     * reads as 4; setting 1 gives background 1 without nega; setting 4 keeps background 2 and
     * turns nega on.
     */
    private final Setting<Integer> nightModeSetting = new Setting<Integer>() {
        @Override
        public final Integer getValue() {
            SheetParams sheetParams = bookSession.sheetParams;
            return Integer.valueOf(sheetParams.nega ? 4 : sheetParams.background);
        }

        @Override
        public final void setValue(Integer value) {
            if (pageView != null) {
                SheetParams sheetParams = bookSession.sheetParams;
                int background = sheetParams.background;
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
    /**
     * Maps to pageEffect.
     */
    private final Setting<Integer> colorSetting = new Setting<Integer>() {
        @Override
        public final Integer getValue() {
            SheetParams sheetParams = bookSession.sheetParams;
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
    /**
     * Reads and writes commonSetting.tapArea, returning 30 when there is no session.
     */
    private final Setting<Integer> brightnessSetting = new Setting<Integer>() {
        @Override
        public final Integer getValue() {
            return Integer.valueOf(bookSession != null ? bookSession.commonSetting.tapArea : 30);
        }

        @Override
        public final void setValue(Integer value) {
            if (bookSession != null) {
                bookSession.commonSetting.tapArea = value.intValue();
            }
        }
    };
    /**
     * Reads and writes memoSource.searchEngine, returning 0 when there is no session.
     */
    private final Setting<Integer> displayLevelSetting = new Setting<Integer>() {
        @Override
        public final Integer getValue() {
            return Integer.valueOf(bookSession != null ? bookSession.memoSource.searchEngine : 0);
        }

        @Override
        public final void setValue(Integer value) {
            if (bookSession != null) {
                bookSession.memoSource.searchEngine = value;
            }
        }
    };

    /**
     * Builds a user-data container holding the given bookmark, marker or memo.
     */
    private MCBookUserdataContainer createUserdataContainer(Object userdata) {
        String userId = HeadlineFormatter.formatAppVersion(this);
        String viewerVersion = getString(R.string.mor_viewer_version);
        // The content key is computed before the type check, so bookSession and contentSource must be
        // set even for an unsupported object.
        String contentKey = HeadlineFormatter.formatBookVersion(bookSession.meclWrapper, contentSource.hasMimeType);
        MCBookUserdataContainer container = new MCBookUserdataContainer();
        MCBookUserdata item;
        // The container carries a one-element array of the matching kind (type 2 bookmark, 4
        // marker, 8 memo), stamped with the app and viewer versions and, below, the data version.
        if (userdata instanceof Bookmark) {
            Bookmark bookmark = (Bookmark) userdata;
            container.bookmarks = new MCBookUserdata[1];
            container.bookmarks[0] = new MCBookUserdata(2);
            bookmark.fillUserData(container.bookmarks[0]);
            container.bookmarks[0].applicationVersion = userId;
            container.bookmarks[0].viewerVersion = viewerVersion;
            item = container.bookmarks[0];
        } else if (userdata instanceof Marker) {
            Marker marker = (Marker) userdata;
            container.markers = new MCBookUserdata[1];
            container.markers[0] = new MCBookUserdata(4);
            marker.fillUserData(container.markers[0]);
            container.markers[0].applicationVersion = userId;
            container.markers[0].viewerVersion = viewerVersion;
            item = container.markers[0];
        } else {
            // Any other object returns the container with no array filled.
            if (!(userdata instanceof Memo)) {
                return container;
            }
            Memo memo = (Memo) userdata;
            container.memos = new MCBookUserdata[1];
            container.memos[0] = new MCBookUserdata(8);
            memo.fillUserData(container.memos[0]);
            container.memos[0].applicationVersion = userId;
            container.memos[0].viewerVersion = viewerVersion;
            item = container.memos[0];
        }
        item.mccDataVersion = contentKey;
        return container;
    }

    /**
     * Closes the open audio menus and overlays, then moves the reader to the given position.
     */
    private void jumpTo(int start, int end, NoteTable.NoteEntry link) {
        // Without the note widget nothing happens: the menus stay open and no sheet is opened.
        if (noteWidget == null) {
            return;
        }
        hideMenu(true);
        if (audioMenuView != null && audioMenuView.isShown() && audioMenuView.isMenuShown()) {
            audioMenuView.hideMenu();
        }
        if (audioBookBar != null && audioBookBar.isShown() && audioBookBar.isExpanded()) {
            audioBookBar.hide();
        }
        resetOverlays();
        noteWidget.openSheet(start, end, link);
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
        // The intent is limited to this package. Callers use action 0 for added, 1 for removed and
        // 2 for changed.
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

        // A missing handler or any other failure to start the activity shows the not-supported
        // toast.
        try {
            startActivity(intent);

        } catch (Exception e) {
            showToast(getString(R.string.mor_error_not_supported), null);
        }
    }

    /**
     * Shows the search panel with a fade-in if it is hidden.
     */
    private void showMessage(String message, int duration) {
        // Without a search panel, the call does nothing, and open menus are not dismissed either.
        if (searchPanel == null)
            return;

        hideMenu(false);
        searchPanel.beginSearch(message, duration);
        SearchPanel panel = searchPanel;
        // The fade-in and onShown run only when the panel was hidden, so repeated messages do not
        // restart the animation. The result panel below is shown on every call.
        if (panel.getVisibility() != View.VISIBLE) {
            panel.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(400L);
            panel.startAnimation(animation);
            if (panel.searchListener != null) {
                panel.searchListener.onPanelOpened();
            }
        }
        panel.showResultPanel(true);
    }

    /**
    * @param message - message for dialog
    * @param positiveListener - callback for selection
    */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener) {
        // The dialog can be closed only by its buttons; No just cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setMessage(message);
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
        // Cancelling the previous toast lets a new message replace it at once; a null gravity
        // keeps the toast's default position.
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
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
        // The code is stored and set as the result before the switch, so even an immediate finish
        // returns it. Codes without an alert, such as 105 from mapRequestCode(4), finish at once.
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
                finishWithResult();
                return;
        }
        String message = getResources().getString(messageId);
        // OK closes the viewer, and the alert cannot be dismissed any other way.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                finishWithResult();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.mor_button_ok, listener);
        builder.create().show();
    }

    /**
     * Opens the floating window that shows a table and loads the table on a worker thread.
     */
    private void showTableWindow(final int start, final int end, final int i3, final int[] bookformValues) {
        // Popups close on every call, but the window itself is built only when none exists.
        hidePopupMenu();
        hideMarkerMenu();
        if (floatWindow == null) {
            hideMenu(true);
            // Example: a 1080x1920 screen gives a 972 px square window.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // the window is a square of 90% of the shorter screen side
            final int size = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 9 / 10;
            floatWindow = new FloatWindowView(activeTheme);
            floatWindow.setVisibility(View.INVISIBLE);
            floatWindow.setFloatWindowEventListener(new FloatWindowListener(this));
            floatWindow.setContentSize(size, size);
            ((FrameLayout) findViewById(R.id.mor_main_float_window_layer))
                    .addView(floatWindow, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            floatWindow.setTitle(getResources().getString(R.string.mor_table_title));
            // The table view gets the same draw, sheet, anchor and panel callbacks as the main
            // page, so taps inside the table behave like taps on the page.
            searchView = new jp.co.dalvozo.mcbook.widget.SheetView(this);
            searchView.setSheetDrawCallback(sheetDrawCallback);
            searchView.setSheetEventListener(viewerCallback);
            searchView.setAnchorEventListener(anchorCallback);
            searchView.setPanelController(menuCallback);
            FrameLayout contentLayout = floatWindow.getContentLayout();
            if (contentLayout != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                contentLayout.addView(searchView, params);
                SheetSelectionView selection = new SheetSelectionView(this);
                selection.setSheetViewCallback(searchView);
                selection.setSelectionCallback(searchView);
                contentLayout.addView(selection, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                searchView.setSheetSelection(selection);
            }
            SheetParams sheetParams = bookSession.sheetParams;
            // The window and the table follow the page's nega setting.
            floatWindow.setNega(sheetParams.nega);
            searchView.setNega(sheetParams.nega);
            // The table content loads on a worker thread through TableLoadRunnable, which also
            // receives the window size.
            new Thread(new TableLoadRunnable(this, start, end, i3, bookformValues, size)).start();
        }
    }

    /**
     * Opens a separate MeCL instance for the table and hands the table source to the table view.
     */
    final void loadTable(int start, int end, int i3, int[] bookformValues, int size) {
        // Opens the book again at the window size and replaces bookData, then renders the table
        // slice in the table view. Nothing happens if the document fails to open or no table view
        // exists.
        if (searchView != null) {
            int density = McBookUtils.getDisplayDpi(this);
            MeclWrapper mecl = new MeclWrapper();
            if (mecl.openDocument(bookPath, size, size, density, settings.contentKey) == 0) {
                bookData = mecl;
                Bookform bookform = new Bookform(bookformValues);
                String contentSubstring = bookSession.meclWrapper.contents.getContentSubstring(start, end);
                // The slice from start to end is closed with "</TABLE>"; a null slice renders an
                // empty source.
                String tableSource = contentSubstring != null ? contentSubstring + "</TABLE>" : "";
                String contentDir = mecl.getViewerInfo().getContentDir(currentPage);
                searchView.setMeCLWrapper(bookData);
                // Example: start 40 with body start 100 gives position 138, and without a body
                // range it gives 38. This undoes the +2 that openContent applies.
                int position = (firstSpread != null ? start + firstSpread.start : start) - 2;
                pageInfo = new AnnotationOverlay(this, bookData, position);
                pageInfo.listener = bookmarkListener;
                pageInfo.userData = annotationListener;
                searchView.setSheetUserData(pageInfo);
                searchView.openBook(contentDir, tableSource, position, i3, bookform, bookSession.sheetParams, density);
            }
        }
    }

    private void jumpTo(int position, NoteTable.NoteEntry link) {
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

    /**
     * Starts the download, updates the download panel, then shows progress 0 for the font.
     */
    private void startFontDownload(FontDownloader.FontDownloadInfo fontInfo) {
        if (fontDownloader != null) {
            fontDownloader.download(fontInfo);
        }
        hideDownloadFontPanel();
        if (fontInfo != null) {
            updateFontProgress(fontInfo, false, 0);
        }
    }

    /**
     * Shows the zoom view for the given images; view mode 0 zooms in on a black background,
     * other modes fade in using the reading direction and nega setting.
     */
    private void showZoomImage(SheetPage[] images, int viewMode, Rect rect) {
        // A second call while a zoom view exists does nothing.
        if (zoomImageView == null) {
            zoomImageView = new ZoomPanelView(this);
            zoomImageView.setOnFinishListener(new ZoomPanelView.OnFinishListener() {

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
            // -16777216 is opaque black (0xFF000000) and -1 is white.
            int black = -16777216;
            int animationId;
            // Mode 0 zooms in on black with direction 0. Other modes fade in with the reading
            // direction, on white, or on black when nega is on.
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
        // The settings row is found by fontNo. ready true shows the unzip text with an
        // indeterminate bar and disables cancel; false shows the download percentage with a
        // determinate bar.
        if (configView != null) {
            ConfigView view = configView;
            int id = fontInfo.fontNo;
            ConfigView.DownloadFontItemView item = view.downloadItemViews.get(id);
            if (item != null) {
                if (ready) {
                    ((TextView) item.itemView.findViewById(R.id.mor_font_item_status))
                            .setText(view.getResources()
                            .getString(R.string.mor_config_font_download_unzip_percentage_format, Integer.valueOf(progress)));
                    ((ProgressBar) item.itemView.findViewById(R.id.mor_font_item_progress)).setIndeterminate(true);
                    item.itemView.findViewById(R.id.mor_font_item_cancel).setEnabled(false);
                } else {
                    ((TextView) item.itemView.findViewById(R.id.mor_font_item_status))
                            .setText(view.getResources()
                            .getString(R.string.mor_config_font_download_download_percentage_format, Integer.valueOf(progress)));
                    ((ProgressBar) item.itemView.findViewById(R.id.mor_font_item_progress)).setIndeterminate(false);
                    ((ProgressBar) item.itemView.findViewById(R.id.mor_font_item_progress)).setProgress(progress);
                    item.itemView.findViewById(R.id.mor_font_item_cancel).setEnabled(true);
                }
            }
        }

        // Progress is stored, and the menu's download bar updated, only during download, not
        // during unzip.
        if (!ready) {
            fontInfo.progress = progress;
            if (readerMenu != null) {
                MenuView menu = readerMenu;
                String name = fontInfo.name;
                menu.menuView.findViewById(R.id.mor_menu_download_font_layout).setVisibility(View.VISIBLE);
                String text = menu.getResources()
                        .getString(R.string.mor_menu_download_font_format, name, Integer.valueOf(progress));
                ((TextView) menu.menuView.findViewById(R.id.mor_menu_download_font_text)).setText(text);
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

        // The wrapper clears asyncTask before passing the result on, so onPause no longer sees a
        // finished task.
        CacheFiles.ProgressListener cacheListener = new CacheFiles.ProgressListener() {

            @Override
            public final void onProgress(int resultCode) {
                asyncTask = null;

                if (listener != null) {
                    listener.onProgress(resultCode);
                }
            }
        };

        File subDir = CacheFiles.getCacheSubdir(this, bookName);
        CacheFiles.getTempDir(this, bookName);

        CacheTask task = new CacheTask(this, contentSource, contentUri, subDir, settings, extractAll ? 0 : 2,
                cacheListener);
        asyncTask = task;
        asyncTask.execute();
    }

    /**
     * Clears the current selections in the page, the reader and the table window.
     */
    private void clearSelections() {
        // pageView must be set. The table window's visible area is reset to its whole content
        // before its selection is cleared, and its bookmark, marker and memo rects are dropped.
        pageView.clearSelection();
        if (noteWidget != null && noteWidget.isSearching()) {
            noteWidget.recycle();
        }
        if (pageInfo != null) {
            if (searchView != null) {
                jp.co.dalvozo.mcbook.widget.SheetView table = searchView;
                table.setVisibleRects(new Rect[]{new Rect(0, 0, table.getContentWidth(), table.getContentHeight())});
                table.sheetSelection.clearSelection();
            }
            if (pageInfo != null) {
                AnnotationOverlay overlay = pageInfo;
                overlay.bookmarkRects = null;
                overlay.markerRects = null;
                overlay.memoRects = null;
            }
        }
    }


    static void showTapAreaSetting(final MainActivity activity) {
        // The editor receives the current vertical and horizontal tap areas and the reading
        // direction. It runs in a translucent fullscreen dialog kept in errorDialog.
        final TapAreaView settingView = new TapAreaView(activity);
        settingView.setOnTapAreaSettingEventListener(new TapAreaBackListener(activity));
        settingView.setValueControllers(activity.directionSetting);
        final CommonSetting preference = activity.bookSession.commonSetting;
        settingView.setTapAreas(preference.verticalTapArea, preference.horizontalTapArea);
        activity.errorDialog = new Dialog(activity, android.R.style.Theme_Translucent);
        activity.errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.errorDialog.setContentView(settingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        activity.errorDialog.setCancelable(true);
        activity.errorDialog.getWindow().setWindowAnimations(ResourceIds.StyleId.Dalvozo_Animation_Dialog);
        activity.errorDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The dismiss listener saves the areas and applies them; applyTapAreaChanges clears the
        // field, so onBack's null check skips a dialog that is already gone.
        activity.errorDialog.setOnDismissListener(new TapAreaDismissListener(activity, settingView));
        activity.errorDialog.show();
    }

    static ZoomPanelView clearZoomImageView(MainActivity activity) {
        // Both helpers clear a field and return null.
        activity.zoomImageView = null;
        return null;
    }

    static Dialog clearTapAreaDialog(MainActivity activity) {
        activity.errorDialog = null;
        return null;
    }

    static void clearSelections(MainActivity activity) {
        // pageView must already be set; the note widget is refreshed only if one exists.
        activity.pageView.clearSelection();
        if (activity.noteWidget != null) {
            activity.noteWidget.refresh();
        }
    }

    static void showLicense(MainActivity activity) {
        // The license dialog shows two raw resource texts, each read one character at a time.
        final View view = View.inflate(activity.dialogContext, ResourceIds.LayoutId.mor_license, null);

        final StringBuilder freetypeText = new StringBuilder();
        freetypeText.append(activity.getString(ResourceIds.StringId.mor_license_ftl_header));
        BufferedReader freetypeReader = null;
        try {
            freetypeReader = new BufferedReader(new InputStreamReader(activity.getResources()
                    .openRawResource(ResourceIds.RawId.mor_ftl_license)));
            int read;
            while ((read = freetypeReader.read()) != -1) {
                freetypeText.append((char) read);
            }
        } catch (IOException e) {
            // show what has been read so far
        } finally {
            AppUtils.closeQuietly(freetypeReader);
        }
        ((TextView) view.findViewById(ResourceIds.ViewId.mor_license_freetype)).setText(freetypeText.toString());

        final StringBuilder htsText = new StringBuilder();
        BufferedReader htsReader = null;
        try {
            htsReader = new BufferedReader(new InputStreamReader(activity.getResources()
                    .openRawResource(ResourceIds.RawId.mor_hts_engine_api_copyright)));
            int read;
            while ((read = htsReader.read()) != -1) {
                htsText.append((char) read);
            }
        } catch (IOException e) {
            // show what has been read so far
        } finally {
            AppUtils.closeQuietly(htsReader);
        }
        ((TextView) view.findViewById(ResourceIds.ViewId.mor_license_hts)).setText(htsText.toString());

        new AlertDialog.Builder(activity.dialogContext)
                .setView(view)
                .setPositiveButton(ResourceIds.StringId.mor_button_close, null)
                .show();
    }

    static void confirmDial(final MainActivity activity, final String number) {
        // "tel:" is stripped only for display; dial receives the original number.
        final String displayNumber = number.startsWith("tel:") ? number.substring(4) : number;
        activity.showConfirmDialog(activity.getString(ResourceIds.StringId.mor_alert_dial_the_number, displayNumber),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dial(activity, number);
                    }
                });
    }

    /**
     * The system UI timer is resumed only when asked to and while the search panel is not visible,
     * because an open search panel keeps the timer cancelled. Returns false when the menu panel
     * has not been built.
     */
    private boolean hideMenu(boolean resumeTimer) {
        final boolean hidden = readerMenu != null ? readerMenu.hideMenuLayouts(true) : false;
        if ((searchPanel == null || searchPanel.getVisibility() != View.VISIBLE) && resumeTimer) {
            systemUi.applyDelayed(400L);
        }
        return hidden;
    }

    static void confirmNewMail(final MainActivity activity, final String address) {
        activity.showConfirmDialog(activity.getString(ResourceIds.StringId.mor_alert_create_new_mail),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        composeMail(activity, address);
                    }
                });
    }

    static void toast(MainActivity activity, String text) {
        activity.showToast(text, null);
    }

    /**
     * Maps engine codes to result codes: 0 stays 0, 2 gives 104 (no storage), 3 gives 102, 4 gives
     * 105, and anything else gives 103. Example: an openBook result of 3 posts 102, which is shown
     * as invalid content.
     */
    private static int mapRequestCode(int requestCode) {
        if (requestCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 2:
                    return 104;
                case 3:
                    return 102;
                case 4:
                    return 105;
                default: return 103;
            }
        } else {
            return 0;
        }
    }

    static void searchWeb(MainActivity activity, String text) {
        try {
            // The text is URL-encoded as UTF-8 and inserted, with the search site's parameter,
            // into UrlFormats.SEARCH_URL.
            final MemoSource preference = activity.bookSession.memoSource;
            activity.openUrl(String.format(UrlFormats.SEARCH_URL,
                    UrlFormats.toSearchParameter(preference.searchEngine),
                    URLEncoder.encode(text, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            activity.showToast(activity.getString(ResourceIds.StringId.mor_error_not_searchable), null);
        }
    }

    final void sendHandlerMessage(int msg) {
        this.handler.sendEmptyMessage(msg);
    }

    static void shareText(MainActivity activity, String text) {
        // When the book info has a header, its title and author are appended in the quote format;
        // otherwise the text is shared alone, through a chooser.
        final BookData content = SharedStateHolder.getInstance().library;
        BookInfo metadata;
        BookInfo.Header bibliography;
        if (content != null && (metadata = content.bookInfo) != null) {
            bibliography = metadata.header;
        } else {
            bibliography = null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                bibliography != null
                        ? text + activity.getString(ResourceIds.StringId.mor_share_quote_format, bibliography.title, bibliography.author)
                        : text);
        activity.startActivity(Intent.createChooser(intent,
                activity.getResources().getString(ResourceIds.StringId.mor_select_menu_share)));
    }

    final void restoreSheet() {
        // Refreshes only after the whole cache has loaded and content exists. Clearing isDestroyed
        // makes the next onPageUpdated run the first-page steps again.
        if (this.isLandscape && this.contentLoaded) {
            this.lastResumeTime = System.currentTimeMillis();
            this.isDestroyed = false;
            this.pageView.refreshPage();
        }
    }

    final void sendPositionMessage(int position) {
        // Message 255 carries the position in arg1, and the handler jumps with history recording.
        this.handler.sendMessage(this.handler.obtainMessage(255, position, 0));
    }

    static void openLink(MainActivity activity, String url) {
        activity.openUrl(url);
    }

    /**
     * Builds or re-themes every theme-dependent view: progress view, menu bars, drawer, search
     * panel, popups, settings dialog and gesture guide.
     */
    private void updateMenuViews() {
        final RelativeLayout menuLayout = (RelativeLayout)findViewById(ResourceIds.ViewId.mor_menu_layout);
        final ViewerInfo viewerInfo = this.bookSession.meclWrapper.getViewerInfo();

        // A progress view on screen is replaced by one inflated with the current theme.
        final boolean attached =
                contentView != null &&
                contentView.getParent() instanceof ViewGroup;
        detachView(contentView);
        contentView = null;

        if (attached) {
            showProgress();
        }

        // The first call builds the menu bars; later calls only re-inflate them in the new theme.
        if (readerMenu == null) {
            readerMenu = new MenuView(activeTheme);
            readerMenu.hideMenuLayouts(false);
            readerMenu.setSheetController(pageView);
            readerMenu.setValueControllers(directionSetting);
            readerMenu.setOnSliderEventListener(this);
            readerMenu.setUserDataController(annotationListener);
            readerMenu.setContentTables(anchorTable);
            menuLayout.addView(readerMenu, -1, -1);

        } else {
            readerMenu.initViews(activeTheme);
        }

        readerMenu.setMenuViewEventListener(drawerListener);
        readerMenu.setMenuItemOnLongClickListener(menuLongClickListener);
        readerMenu.updateHistoryButtons(contentTableController);

        if (bookmarkPanel == null) {
            bookmarkPanel = new RightDrawerMenu(this.dialogContext, viewerInfo);
            final RightDrawerMenu drawerMenu = bookmarkPanel;
            drawerMenu.orientationToggle = enabledSetting;
            drawerMenu.invertToggle = negaSetting;
            bookmarkPanel.menuClickListener = menuClickListener;
        } else {
            final RightDrawerMenu drawerMenu = bookmarkPanel;
            drawerMenu.context = this.dialogContext;
            // An open drawer is shown again on a new dialog with the new context, at its old
            // scroll position. The old dialog fades and is dismissed on the next pass of the
            // message loop.
            if (drawerMenu.dialog != null) {
                final Dialog dialog = drawerMenu.dialog;
                final int scrollY = drawerMenu.menuView != null ? drawerMenu.menuView.getScrollY() : 0;
                drawerMenu.dialog = null;
                drawerMenu.menuView = null;
                // reopen the drawer with the new context and restore its scroll position
                if (dialog.isShowing()) {
                    dialog.getWindow().setWindowAnimations(ResourceIds.StyleId.Dalvozo_Animation_Dialog_Fade);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                    drawerMenu.show(true);
                    if (drawerMenu.menuView != null) {
                        drawerMenu.menuView.setScrollTarget(scrollY);
                    }
                }
            }
        }

        if (searchPanel == null) {
            searchPanel = new SearchPanel(activeTheme);
            searchPanel.setVisibility(View.INVISIBLE);
            // Opening the search cancels the system UI timer, puts selection into search mode and
            // makes the note widget fullscreen. Closing undoes these, records the original
            // position in the history and clears the selections.
            searchPanel.setSearchListener(new SearchPanel.SearchListener() {
                @Override
                public final void onPanelOpened() {
                    systemUi.cancelScheduled();
                    SelectionController selection = pageView.getSheetSelection();
                    if (selection != null) {
                        selection.setSearching(true);
                    }
                    if (noteWidget != null) {
                        noteWidget.setFullscreen(true);
                    }
                }
                @Override
                public final void onMatchSelected(int start, int length) {
                    jumpToPosition(start, length, false);
                }
                @Override
                public final void onPanelClosed() {
                    systemUi.applyDelayed(400L);
                    SelectionController selection = pageView.getSheetSelection();
                    if (selection != null) {
                        selection.setSearching(false);
                    }
                    if (noteWidget != null) {
                        noteWidget.setFullscreen(false);
                    }
                    selectContentTablePosition(searchPanel.getOriginalPosition());
                    pageView.clearSelection();
                    if (noteWidget != null) {
                        SheetView renderer = noteWidget.getRenderer();
                        if (renderer != null) {
                            renderer.clearSelection();
                        }
                    }
                }
            });
            searchPanel.setSearchController(new SearchPanel.SearchController() {
                @Override
                public final int searchCount(String searchString, int[] positions, int[] lengths) {
                    // Search hits come from the engine's full-text search, and previews are
                    // headlines taken from each hit position.
                    return bookSession.meclWrapper.searchFullText(searchString, positions, lengths);
                }
                @Override
                public final String previewText(int position) {
                    return HeadlineFormatter.format(
                            bookSession.meclWrapper, layoutSettings, annotationList,
                            position, -1, 80);
                }
            });
            searchPanel.setSheetController(pageView);
            searchPanel.setValueControllers(directionSetting);
            searchPanel.setContentTables(anchorTable);
            menuLayout.addView(searchPanel, -1, -1);

        } else {
            searchPanel.inflateViews(activeTheme);
        }

        searchPanel.setButtonOnLongClickListener(menuLongClickListener);

        // The selection menu and marker menu are detached and nulled here. Unlike the menu and search
        // panels, they are not rebuilt in this method.
        detachView(selectionMenu);
        selectionMenu = null;

        detachView(markerMenu);
        markerMenu = null;

        // An existing settings dialog is rebuilt for the new theme, keeping its detail expansion
        // and scroll, and shown again if it was showing. Otherwise both fields are cleared.
        if (configDialog != null && configView != null) {
            final boolean shown = configDialog.isShowing();
            final boolean detailExpanded;
            final int scrollY;
            if (configView != null) {
                detailExpanded = configView.detailExpanded;
                scrollY = configView.getRootViewScrollY();
            } else {
                detailExpanded = false;
                scrollY = 0;
            }
            createConfigDialog();
            if (configView != null) {
                if (detailExpanded) {
                    configView.expandDetails();
                }
                configView.setRootViewScrollY(scrollY);
            }
            if (shown) {
                showMenu(false);
            }
        } else {
            configDialog = null;
            configView = null;
        }

        // The gesture guide only takes on the new colours.
        if (gestureGuideView != null) {
            gestureGuideView.applyThemeColors(activeTheme);
        }
    }

    final void selectContentTablePosition(int position) {
        // Pushes a position onto the navigation history; nothing happens before openContent
        // creates the history.
        if (contentTableController == null) {
            return;
        }
        contentTableController.pushPage(position);
    }

    static void dial(MainActivity activity, String number) {
        // "tel:" is added when missing; if no dialer is available, the not-supported toast shows.
        final String prefix = !number.startsWith("tel:") ? "tel:" : "";
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(prefix + number));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.showToast(activity.getString(ResourceIds.StringId.mor_error_not_supported), null);
        }
    }

    private String formatPositionText(int position) {
        // Positions at or beyond the body start show the note title; others show a percentage of
        // the content size. Example: position 250 of 1000 gives 25.0.
        if (firstSpread != null && position >= firstSpread.start) {
            return getString(ResourceIds.StringId.mor_note_title);
        }

        final float posCurrent = (float)position / (float)this.bookSession.meclWrapper.getViewerInfo().getContentSize(this.currentPage);
        return getString(ResourceIds.StringId.mor_common_position_value_format, (float)(posCurrent * 100.0f));
    }

    private void setupSheetViews() {
        // Detaches and rebuilds the pinch size view at the top and the fast-forward view over the
        // page, so a theme change does not stack copies.
        pageView.resetProgressView(activeTheme);

        detachView(pinchFontSizeView);
        pinchFontSizeView = new PinchFontSizeView(activeTheme);
        pinchFontSizeView.setPinchFontSizeCallback(pageView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        pageView.addView(pinchFontSizeView, params);
        pageView.setSheetPinchFontSize(pinchFontSizeView);

        detachView(fastForwardView);
        fastForwardView = new FastForwardView(activeTheme);
        fastForwardView.setSheetViewCallback(pageView);
        fastForwardView.setFastForwardCallback(pageView);
        fastForwardView.setContentTableCallback(resourceProvider);
        fastForwardView.setPopup(false);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        pageView.addView(fastForwardView, params2);
        pageView.setSheetFastForward(fastForwardView);
    }

    static void composeMail(MainActivity activity, String address) {
        // "mailto:" is added when missing; a failure to start the mail app shows the not-supported
        // toast.
        final String prefix = !address.startsWith("mailto:") ? "mailto:" : "";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + address));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.showToast(activity.getString(ResourceIds.StringId.mor_error_not_supported), null);
        }
    }

    private String formatPreviewText(int position) {
        String head = HeadlineFormatter.format(
                this.bookSession.meclWrapper, this.layoutSettings, this.annotationList,
                position, -1, 80);
        // A null headline shows as empty text in the preview format.
        return getString(ResourceIds.StringId.mor_common_preview_format, head != null ? head : "");
    }

    private void showMenuLayouts() {
        if (readerMenu == null) {
            return;
        }
        // The search panel is closed and the system UI timer cancelled before the bars are shown. Each
        // bar animates in only if it was not already visible, so repeated calls do not replay the
        // slide.
        hideSearchView();
        systemUi.cancelScheduled();
        if (readerMenu != null) {
            final MenuView menuView = readerMenu;
            final View topLayout = menuView.menuView.findViewById(ResourceIds.ViewId.mor_menu_top_layout);
            if (topLayout.getVisibility() != View.VISIBLE) {
                topLayout.setVisibility(View.VISIBLE);
                topLayout.startAnimation(AnimationUtils.loadAnimation(menuView.getContext(), ResourceIds.AnimId.mor_menu_slide_in_top));
            }
            final View bottomLayout = menuView.menuView.findViewById(ResourceIds.ViewId.mor_menu_bottom_layout);
            if (bottomLayout.getVisibility() != View.VISIBLE) {
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout.startAnimation(AnimationUtils.loadAnimation(menuView.getContext(), ResourceIds.AnimId.mor_menu_slide_in_bottom));
            }
            // The page slider is synced to the current direction, section length and displayed
            // position.
            menuView.pageSelector.setDirection(menuView.getDirection());
            menuView.pageSelector.setMax(menuView.getSectionLength());
            menuView.pageSelector.setPagePosition(menuView.sheetController.getDisplayTextPosition());
            menuView.updatePosition();
        }
    }

    static void showMessageDialog(MainActivity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.dialogContext);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setPositiveButton(ResourceIds.StringId.mor_button_ok, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void hideSearchView() {
        if (searchPanel == null) return;
        searchPanel.hidePanel();
    }

    final void exitZoomImage() {
        if (zoomImageView != null) {
            // The exit animation mirrors the entry one: zoom exit for mode 0, a fade otherwise.
            // When it ends, the view is removed and the field cleared. The gesture guide then
            // shows unless the note widget is searching, and a toast appears at the top left (51
            // is Gravity.TOP | Gravity.LEFT).
            zoomImageView.setVisibility(View.INVISIBLE);

            final int anim = (zoomImageView.getViewMode() == 0) ?
                    ResourceIds.AnimId.mor_zoom_image_exit :
                    ResourceIds.AnimId.mor_fade_out;
            Animation exitAnim = AnimationUtils.loadAnimation(this, anim);
            exitAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    if (zoomImageView != null) {
                        final ViewParent parent = zoomImageView.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup)parent).removeView(zoomImageView);
                        }
                        clearZoomImageView(MainActivity.this);
                    }
                    if (noteWidget == null || !noteWidget.isSearching()) {
                        if (guideCallback != null) {
                            guideCallback.onViewTouch(pageView, false);
                        }
                    }
                    // 拡大モード解除！
                    showToast(getString(ResourceIds.StringId.mor_zoom_mode_end_pop), Integer.valueOf(51));
                }
            });
            zoomImageView.startAnimation(exitAnim);
        }
    }

    private void updateWindowFlags() {
        // From Jelly Bean on, the system UI is attached, immersive only outside multi-window mode.
        // The page layout gets a top margin only when the layout is fullscreen but not immersive.
        // The margin is the status bar height or, when that is 0 or less, a dimension chosen by
        // API level 23.
        if (SystemUiController.hasJellyBean()) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (this.systemUi != null) {
                this.systemUi.attach(this.getWindow(),
                        !CompatUtils.isInMultiWindowModeCompat(this));
                final boolean immersive = this.systemUi.immersive;
                final boolean layoutFullScreen = this.systemUi.layoutFullScreen;
                final boolean stableLayout = (immersive == false && layoutFullScreen == true);
                final View targetView = this.findViewById(ResourceIds.ViewId.mor_sheet_layout);
                if (targetView != null) {
                    final ViewGroup.LayoutParams param = targetView.getLayoutParams();
                    if (param instanceof FrameLayout.LayoutParams) {
                        int margin = 0;
                        if (stableLayout) {
                            // ステータスバー分は空ける
                            margin = McBookUtils.getStatusBarHeight(this);
                            if (margin <= 0) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    margin = getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_sheet_status_bar_margin_material);
                                } else {
                                    margin = getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_sheet_status_bar_margin);
                                }
                            }
                        }
                        ((FrameLayout.LayoutParams)param).setMargins(0, margin, 0, 0);
                    }
                }
            }

        } else {
            // Older releases simply use a fullscreen window.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

	private ArrayList<Marker> markers = null;
	/**
	 * Edits bookmarks, markers and memos. Each change updates the in-memory list, writes storage
	 * under bookName and basePath, reloads the page, shows a toast and broadcasts the change.
	 * Index arguments are positions in the lists; a null list or an out-of-range index does
	 * nothing.
	 */
	final AnnotationController annotationListener = new AnnotationController() {
		@Override
		public final List<Bookmark> getBookmarks() {
			return bookmarks;
		}

		@Override
		public final void addBookmark(int position) {
			if (bookmarks == null) {
				return;
			}

			// If a bookmark already exists at the same position, its label is toasted and nothing
			// is saved. Example: adding at 1200 twice keeps a single bookmark.
			for (Bookmark i : bookmarks) {
				if (position == i.position) {
					toast(MainActivity.this,
							getString(R.string.mor_bookmark_resist_duplicate, i.label));
					return;
				}
			}

			// New bookmarks are labelled with the current date.
			Bookmark bookmark = new Bookmark(position, formatCurrentDate());
			bookmarks.add(bookmark);
			BookmarkStorage.saveBookmark(MainActivity.this, bookName, basePath, bookmark, true);
			pageView.requestReload();
			toast(MainActivity.this, getString(R.string.mor_bookmark_resist_completed));

			// ユーザーデータの追加を通知する
			MCBookUserdataContainer data = createUserdataContainer(bookmark);
			// Action 0 announces an addition, 1 a removal and 2 a change.
			sendUserDataBroadcast(0, data);
		}

		@Override
		public final void setColor(int position, int color) {
			if (markers == null
					|| position < 0
					|| position >= markers.size()) {
				return;
			}

			Marker marker = markers.get(position);
			marker.color = color;
			MarkersTable.update(MainActivity.this, bookName, basePath, marker);
			pageView.requestReload();
			toast(MainActivity.this, getString(R.string.mor_change_marker_color));

			// ユーザーデータの変更を通知する
			MCBookUserdataContainer data = createUserdataContainer(marker);
			sendUserDataBroadcast(2, data);
		}

		@Override
		public final void setHighlight(int start, int end, int color) {
			if (markers == null) {
				return;
			}

			// The marked text is taken from the engine and stored with the marker.
			String text = bookSession.meclWrapper.getTextByPosition(start, end, -1);
			Marker marker = new Marker(start, end, color, text);
			markers.add(marker);
			MarkersTable.insertOrUpdate(MainActivity.this, bookName, basePath, marker, true);
			pageView.requestReload();
			toast(MainActivity.this, getString(R.string.mor_regist_marker_completed));

			// ユーザーデータの追加を通知する
			MCBookUserdataContainer data = createUserdataContainer(marker);
			sendUserDataBroadcast(0, data);
		}

		@Override
		public final void addNote(int start, int end, String text, String title, String body) {
			if (memos == null) {
				return;
			}

			Memo memo = new Memo(start, end, text, title, body);
			memos.add(memo);
			MemoStore.saveMemo(MainActivity.this, bookName, basePath, memo, true);
			pageView.requestReload();
			toast(MainActivity.this, getString(R.string.mor_regist_memo_completed));

			// ユーザーデータの追加を通知する
			MCBookUserdataContainer data = createUserdataContainer(memo);
			sendUserDataBroadcast(0, data);
		}

		@Override
		public final void setLabel(int position, String label) {
			if (bookmarks == null
					|| position < 0
					|| position >= bookmarks.size()) {
				return;
			}

			Bookmark bookmark = bookmarks.get(position);
			bookmark.label = label;
			BookmarkStorage.saveBookmark(MainActivity.this, bookName, basePath, bookmark, true);
			pageView.requestReload();
			toast(MainActivity.this, getString(R.string.mor_bookmark_change));

			// ユーザーデータの変更を通知する
			MCBookUserdataContainer data = createUserdataContainer(bookmark);
			sendUserDataBroadcast(2, data);
		}

		// Edits the memo at this list position, changing only its label and comment.
		@Override
		public final void addMemo(int position, String title, String body) {
			if (memos == null
					|| (position < 0 || position >= memos.size())) {
				return;
			}

			Memo memo = memos.get(position);
			memo.label = title;
			memo.comment = body;
			MemoStore.updateMemo(MainActivity.this, bookName, basePath, memo);
			pageView.requestReload();
			toast(MainActivity.this, getString(R.string.mor_change_memo));

			// ユーザーデータの変更を通知する
			MCBookUserdataContainer data = createUserdataContainer(memo);
			sendUserDataBroadcast(2, data);
		}

		@Override
		public final String getNoteText(int start, int end) {
			return bookSession.meclWrapper.getTextByPosition(start, end, -1);
		}

		@Override
		public final List<Marker> getHighlights() {
			return markers;
		}

		@Override
		public final void removeBookmark(int position) {
			if (bookmarks == null
					|| position < 0
					|| position >= bookmarks.size()) {
				return;
			}

			// The item is read before removal, so the storage delete and the broadcast still have
			// it.
			Bookmark bookmark = bookmarks.get(position);
			bookmarks.remove(position);
			BookmarkStorage.deleteBookmark(MainActivity.this, bookName, basePath, bookmark);
			pageView.requestReload();
			toast(MainActivity.this, getString(R.string.mor_remove_bookmark_completed));

			// ユーザーデータの削除を通知する
			MCBookUserdataContainer data = createUserdataContainer(bookmark);
			sendUserDataBroadcast(1, data);
		}

		@Override
		public final List<Memo> getLinks() {
			return memos;
		}

		@Override
		public final void removeHighlight(int position) {
			if (markers == null
					|| position < 0
					|| position >= markers.size()) {
				return;
			}

			Marker marker = markers.get(position);
			markers.remove(position);
			MarkersTable.delete(MainActivity.this, bookName, basePath, marker);
			pageView.requestReload();
			toast(MainActivity.this, getString(R.string.mor_remove_marker_completed));

			// ユーザーデータの削除を通知する
			MCBookUserdataContainer data = createUserdataContainer(marker);
			sendUserDataBroadcast(1, data);
		}

		@Override
		public final void removeMemo(int position) {
			if (memos == null
					|| position < 0
					|| position >= memos.size()) {
				return;
			}

			Memo memo = memos.get(position);
			memos.remove(position);
			MemoStore.deleteMemo(MainActivity.this, bookName, basePath, memo);
			pageView.requestReload();
			toast(MainActivity.this, getString(R.string.mor_remove_memo_completed));

			// ユーザーデータの削除を通知する
			MCBookUserdataContainer data = createUserdataContainer(memo);
			sendUserDataBroadcast(1, data);
		}
	};
	private ImageView imageView = null;

	/**
	 * Starts a font download from the settings panel and offers the bold or regular partner of the
	 * chosen font.
	 */
	private final ConfigView.DownloadFontListener fontPanelListener = new ConfigView.DownloadFontListener() {
		@Override
		public final void onDownloadFontRequested(int id) {
			if (fontDownloader == null) {
				return;
			}
			final FontDownloader.FontDownloadInfo fontInfo = fontDownloader.getFontInfo(id);
			FontDownloader downloader = fontDownloader;
			FontDownloader.FontDownloadInfo selectedInfo = downloader.getFontInfo(id);
			FontDownloader.FontDownloadInfo pairFontInfo;

			// Weight 0 and 1 are the non-bold fonts; look up the font that pairs with the selected one.
			if (selectedInfo.weight != 0 && selectedInfo.weight != 1) {
				if (FontDownloader.boldToRegularIds == null) {
					FontDownloader.boldToRegularIds = new SparseIntArray();
					FontDownloader.boldToRegularIds.put(3, 2);
					FontDownloader.boldToRegularIds.put(7, 6);
					FontDownloader.boldToRegularIds.put(8, 7);
				}
				// Bold fonts pair through a fixed table (3 to 2, 7 to 6, 8 to 7) and otherwise
				// with id minus 50. Regular fonts pair through 2 to 3, 6 to 7, 7 to 8, and
				// otherwise with id plus 50. Example: regular id 60 has no table entry and pairs
				// with 110.
				Integer pairId = FontDownloader.boldToRegularIds.indexOfKey(id) >= 0
						? FontDownloader.boldToRegularIds.get(id) : null;
				if (pairId != null) {
					pairFontInfo = downloader.getFontInfo(pairId);
				} else {
					pairFontInfo = null;
				}
				if (pairFontInfo == null) {
					pairFontInfo = downloader.getFontInfo(id - 50);
				}
			} else {
				if (FontDownloader.regularToBoldIds == null) {
					FontDownloader.regularToBoldIds = new SparseIntArray();
					FontDownloader.regularToBoldIds.put(2, 3);
					FontDownloader.regularToBoldIds.put(6, 7);
					FontDownloader.regularToBoldIds.put(7, 8);
				}
				Integer pairId = FontDownloader.regularToBoldIds.indexOfKey(id) >= 0
						? FontDownloader.regularToBoldIds.get(id) : null;
				if (pairId != null) {
					pairFontInfo = downloader.getFontInfo(pairId);
				} else {
					pairFontInfo = null;
				}
				if (pairFontInfo == null) {
					pairFontInfo = downloader.getFontInfo(id + 50);
				}
			}

			// A partner that has not been downloaded is offered in a dialog; a downloaded non-bold
			// partner only gets a toast. In every case the chosen font then starts downloading
			// straight away.
			if (pairFontInfo != null) {
				// If the pair has not yet been downloaded.
				if (pairFontInfo.state == 0) {
					final FontDownloader.FontDownloadInfo _pairFontInfo = pairFontInfo;

					final AlertDialog.Builder alertDialog;
					final AlertDialog alert;

					// When the pair is a bold type font.
					if (pairFontInfo.weight != 0 && pairFontInfo.weight != 1) {
						alertDialog = new AlertDialog.Builder(
								MainActivity.this.dialogContext);
						alertDialog.setTitle(fontInfo.name);
						alertDialog
								.setMessage(
										getString(
												R.string.mor_alert_download_font_start_confirm_no_pair_bold_font_format,
												pairFontInfo.name,
												pairFontInfo.name
												)
								);
						alertDialog.setPositiveButton(R.string.mor_button_yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which
									) {
										startFontDownload(_pairFontInfo);
									}
								}
						);
						alertDialog.setNegativeButton(R.string.mor_button_no,
								null);
						alert = alertDialog.create();
					}
					// When the pair is a non-bold type font.
					else {
						alertDialog = new AlertDialog.Builder(
								MainActivity.this.dialogContext);
						alertDialog.setTitle(fontInfo.name);
						alertDialog
								.setMessage(
										getString(
												R.string.mor_alert_download_font_start_confirm_no_pair_non_bold_font_format,
												pairFontInfo.name,
												pairFontInfo.name
												)
								);
						alertDialog.setPositiveButton(R.string.mor_button_yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which
									) {
										startFontDownload(_pairFontInfo);
									}
								}
						);
						alertDialog.setNegativeButton(R.string.mor_button_no,
								null);
						alert = alertDialog.create();
						// Only the non-bold partner dialog ignores taps outside it.
						alert.setCanceledOnTouchOutside(false);
					}

					alert.show();
				}
				// If the pair has already been downloaded and is a non-bold type font.
				else if (pairFontInfo.weight == 0 || pairFontInfo.weight == 1) {
					final Toast toast = Toast.makeText(
							MainActivity.this.activeTheme,
							getString(
									R.string.mor_alert_download_font_start_confirm_bold_font_format,
									pairFontInfo.name),
							Toast.LENGTH_LONG);
					toast.show();
				}
			}

			startFontDownload(fontInfo);
		}

		@Override
		public final void onDownloadFontCanceled(int id) {
			// Cancels the download and install tasks without interrupting them, and resets the
			// progress.
			final FontDownloader.FontDownloadInfo info = fontDownloader.getFontInfo(id);
			if (info != null) {
				if (info.downloadTask != null) {
					info.downloadTask.cancel(false);
				}

				if (info.installTask != null) {
					info.installTask.cancel(false);
				}

				info.progress = 0;
			}
		}

		@Override
		public final void onDeleteFontConfirmed() {
			// Whether a delete is confirmed or cancelled, the download panel is rechecked; a
			// confirmation also shows a toast.
			if (fontDownloader != null) {
				final String message = getString(R.string.mor_toast_download_font_on_delete);
				toast(MainActivity.this, message);

				FontDownloader downloader = fontDownloader;
				hideDownloadFontPanel();
			}
		}

		@Override
		public final void onDeleteFontCanceled() {
			if (fontDownloader != null) {
				FontDownloader downloader = fontDownloader;
				hideDownloadFontPanel();
			}
		}
	};

	/**
	 * Receives download progress and end states from FontDownloader.
	 */
	private final FontDownloader.FontDownloadListener fontDownloadCallback = new FontDownloader.FontDownloadListener() {
		@Override
		public void onDownloadProgress(FontDownloader.FontDownloadInfo fontInfo, boolean downloading, int progressPercent) {
			// The downloading flag is passed as updateFontProgress's ready argument, which selects
			// the unzip display when true.
			MainActivity.this.updateFontProgress(fontInfo, downloading, progressPercent);
		}

		@Override
		public void onDownloadStateChanged(FontDownloader.FontDownloadInfo fontInfo, int state) {
			String message;

			switch (state) {
			// On success the viewer's fonts are reread, the settings font lists rebuilt and the
			// page reloaded. A cancel is silent. Storage, network, MD5 and unknown failures each
			// get a message dialog.
			case FontDownloader.RESULT_DONE:
				//	ダウンロード完了後に書籍内状態を更新
				MainActivity.this.bookSession.meclWrapper.getViewerInfo().updateFontInfo();
				// フォント一覧パネルを更新
				if (MainActivity.this.configView != null) {
					ConfigView view = MainActivity.this.configView;
					// The font lists are built again from the updated viewer info, so the font
					// page offers the downloaded font.
					view.kanjiFontItem = view.createKanjiFontItem();
					view.kanaFontItem = view.createKanaFontItem();
					view.createFontPage();
					view.updateFontDownloadStatus();
					view.refreshFontItems();
				}
				MainActivity.this.pageView.requestReload();

				message = MainActivity.this.getString(R.string.mor_toast_download_font_done_format, fontInfo.name);
				Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG)
						.show();
				break;

			case FontDownloader.RESULT_CANCELED:
				break;

			case FontDownloader.RESULT_NO_STORAGE:
				showMessageDialog(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_no_storage));
				break;

			case FontDownloader.RESULT_CONNECTION_FAILED:
						/* FALL THROUGH */
			case FontDownloader.RESULT_TRANSFER_FAILED:
				showMessageDialog(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_error_invalid_network));
				break;

			case FontDownloader.RESULT_MD5_MISMATCH:
				showMessageDialog(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_error_md5));
				break;

			default:
				message = MainActivity.this.getString(R.string.mor_alert_error_unknown_format, state);
				showMessageDialog(MainActivity.this, message);
			}

			// After any state, the download panel is rechecked and hidden when no download remains
			// active.
			MainActivity.this.hideDownloadFontPanel();
		}
	};

	/**
	 * Toggles the sheet's nega flag; onPageUpdated then switches the themes when the flag changes.
	 */
	private final Setting<Boolean> negaSetting = new Setting<Boolean>() {
		@Override
		public void setValue(Boolean value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.nega = value;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Boolean getValue() {
			return MainActivity.this.bookSession.sheetParams.nega;
		}
	};

	/**
	 * Backs the drawer's orientation toggle.
	 */
	private final Setting<Boolean> enabledSetting = new Setting<Boolean>() {
		@Override
		public void setValue(Boolean value) {
			if (MainActivity.this.bookSession != null) {
				// The setting is stored inverted, as orientationLocked. The orientation setting is
				// applied even when there is no session.
				MainActivity.this.bookSession.commonSetting.orientationLocked = !value;
			}

			MainActivity.this.applyOrientationSetting();
		}

		@Override
		public Boolean getValue() {
			return MainActivity.this.bookSession != null ? !MainActivity.this.bookSession.commonSetting.orientationLocked : false;
		}
	};

	/**
	 * Reading direction. Several views read it: with value 1 the gesture guide sits at the left
	 * edge and the selection menu uses placement 1.
	 */
	final Setting<Integer> directionSetting = new Setting<Integer>() {
		@Override
		public void setValue(Integer value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.direction = value;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Integer getValue() {
			return MainActivity.this.bookSession.sheetParams.direction;
		}
	};

	private final Setting<Boolean> disableMihirakiSetting = new Setting<Boolean>() {
		@Override
		public void setValue(Boolean value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.disableMihiraki = value ? 1 : 0;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Boolean getValue() {
			return MainActivity.this.bookSession.sheetParams.disableMihiraki != 0;
		}
	};

	private final Setting<Boolean> autoColumnSetting = new Setting<Boolean>() {
		@Override
		public void setValue(Boolean value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.autoColumn = value ? 1 : 0;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Boolean getValue() {
			return MainActivity.this.bookSession.sheetParams.autoColumn != 0;
		}
	};

	private final Setting<Boolean> rubySetting = new Setting<Boolean>() {
		@Override
		public void setValue(Boolean value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.ruby = value ? 1 : 0;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Boolean getValue() {
			return MainActivity.this.bookSession.sheetParams.ruby != 0;
		}
	};

	/**
	 * Setting the kanji font sets the roman font to the same value.
	 */
	private final Setting<Integer> kanjiFontSetting = new Setting<Integer>() {
		@Override
		public void setValue(Integer value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.kanjiFont = value;
				params.romanFont = params.kanjiFont;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Integer getValue() {
			return MainActivity.this.bookSession.sheetParams.kanjiFont;
		}
	};

	private final Setting<Integer> kanaFontSetting = new Setting<Integer>() {
		@Override
		public void setValue(Integer value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.kanaFont = value;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Integer getValue() {
			return MainActivity.this.bookSession.sheetParams.kanaFont;
		}
	};

	// The size is shown in tenths of the stored character size.
	private final Setting<Integer> charactorSizeSetting = new Setting<Integer>() {
		// Example: 12 stores 120, and a stored 125 reads back as 12.
		@Override
		public void setValue(Integer value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.setCharactorSize(value * 10);
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Integer getValue() {
			return MainActivity.this.bookSession.sheetParams.charactorSize / 10;
		}
	};

	
	/**
	 * ハイライトメニュー用メニュー項目のクリックに応答するリスナ
	 */
	private final PopupSelectionMenu.SelectionMenuListener markerListener =
		new PopupSelectionMenu.SelectionMenuListener() {
		/**
		 * ブックマークの追加・削除
		 *
		 * @param position  テキストの選択位置
		 */
		@Override
		public final void onBookmark(final int position) {
			// Each action closes both popups first; bookmark and marker actions also close the
			// settings dialog.
			hidePopupMenu();
			hideMarkerMenu();
			dismissDialog();
			annotationListener.addBookmark(position);
		}
		
		/**
		 * Web 検索：選択したテキストを検索する
		 *
		 * @param begin  選択開始位置
		 * @param end    選択終了位置
		 */
		@Override
		public final void onWeb(final int begin, final int end) {
			hidePopupMenu();
			hideMarkerMenu();
			
			String s = bookSession.meclWrapper.getTextByPosition(begin, end, -1);
			final int MAX_SEARCH_STRING_LENGTH = 100;
			// Selections over 100 characters are refused with a toast naming the limit and the
			// length; for example, 150 characters gives 100 and 150.
			if (s.length() > MAX_SEARCH_STRING_LENGTH) {
				// 100文字を超えて選択した場合アラートを表示
				String errMsg = getString(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_error_web_search_length,
										  MAX_SEARCH_STRING_LENGTH,
										  s.length());
				showToast(errMsg, null);
			}
			else {
				searchWeb(MainActivity.this, s);
			}
		}
		
		/**
		 * オーディオブックを再生する
		 *
		 * @param begin  テキストの選択開始位置
		 * @param end    テキストの選択終了位置
		 * @param clearSelected  false を指定するとテキスト選択を解除する
		 */
		@Override
		public final void onAudiobook(final int begin, final int end, boolean clearSelected) {
			if (!clearSelected) {
				pageView.clearSelection();
			}

			hidePopupMenu();
			hideMarkerMenu();
			
			if (audioBook != null) {
				// 本文領域の場合は先頭を０基点としてオフセットを減算する
				int beginPos = begin;
				int endPos = end;
				// Both anchorTable and a body range are needed for the shift. Example: begin 1200
				// with body start 1000 plays from 200.
				if (anchorTable != null && firstSpread != null) {
					beginPos -= firstSpread.start;
					endPos -= firstSpread.start;
				}
				
				// 該当の位置から読み上げを再生する
				audioBook.play(beginPos, endPos, clearSelected);
			}
		}
		
		/**
		 * 選択したテキストの部分にハイライトを設定する
		 *
		 * @param begin  テキストの選択開始位置
		 * @param end    テキストの選択終了位置
		 * @param color  ハイライトを設定する色
		 * @return  常に true を返す
		 */
		@Override
		public final boolean onMarkerColor(final int begin, final int end, final int color) {
			hidePopupMenu();
			hideMarkerMenu();
			dismissDialog();
			annotationListener.setHighlight(begin, end, color);
			return true;
		}
		
		/**
		 * 選択した部分を本文窓に表示する
		 *
		 * @param begin  テキストの選択開始位置
		 * @param end    テキストの選択終了位置
		 */
		@Override
		public final void onHonbun(final int begin, final int end) {
			hidePopupMenu();
			hideMarkerMenu();
			String s = bookSession.meclWrapper.getTextByPosition(begin, end, -1);
			// The selected text goes to showMessage, with begin as its second argument.
			showMessage(s, begin);
		}
		
		/**
		 * 選択した箇所にメモを登録する
		 *
		 * @param begin  テキストの選択開始位置
		 * @param end    テキストの選択終了位置
		 */
		@Override
		public final void onMemo(final int begin, final int end) {
			String s = bookSession.meclWrapper.getTextByPosition(begin, end, -1);
			
			dismissDialog();
			hidePopupMenu();
			hideMarkerMenu();
			
			// オフセット値で重複チェックをして、重複していたら重複メッセージを出す
			final int length = memos.size();
			// Duplicates are detected by start position only. Yes opens the existing memo's detail
			// dialog; No drops the request.
			for (int i = 0; i < length; ++i) {
				if (memos.get(i).startPosition == begin) {
					AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
					builder.setMessage(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_alert_duplicate_memo_position);
					builder.setPositiveButton(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_button_yes,
											  new DuplicateMemoYesListener(i));
					builder.setNegativeButton(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_button_no, null);
					builder.setCancelable(true);
					builder.show();
					return;
				}
			}
			
			// A new memo is labelled with the current date.
			showMemoEditDialog(-1, s, begin, end, formatCurrentDate(), null);
		}
		
		/**
		 * 選択したテキストに対して共有アクションを呼び出す
		 *
		 * @param begin  テキストの選択開始位置
		 * @param end    テキストの選択終了位置
		 */
		@Override
		public final void onShare(final int begin, final int end) {
			hidePopupMenu();
			hideMarkerMenu();
			String s = bookSession.meclWrapper.getTextByPosition(begin, end, -1);
			final int MAX_SHARE_STRING_LENGTH = 100;
			
			if (s.length() > MAX_SHARE_STRING_LENGTH) {
				// 100文字を超えて選択した場合アラートを表示
				String errMsg = getString(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_error_share_length,
										  MAX_SHARE_STRING_LENGTH,
										  s.length());
				showToast(errMsg, null);
			}
			else {
				shareText(MainActivity.this, s);
			}
		}
		
		/** 重複位置のメモを開く */
		private class DuplicateMemoYesListener implements DialogInterface.OnClickListener {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				showMemoDetailDialog(memoIndex);
			}

			DuplicateMemoYesListener(int memoIndex) {
				this.memoIndex = memoIndex;
			}

			private final int memoIndex;
		}
	};
	
	/**
	 * ハイライトのタップによって出現したポップアップメニューに関するタッチイベントと応答
	 */
	final PopupMarkerMenu.MarkerMenuListener popupMenuListener =
	new PopupMarkerMenu.MarkerMenuListener() {
		/**
		 * ハイライトの削除
		 *
		 * @param id  ハイライトID
		 */
		@Override
		public final void onMarkerDeleted(final int id) {
			// Marker ids are indexes into the markers list.
			hidePopupMenu();
			hideMarkerMenu();
			annotationListener.removeHighlight(id);
		}
		
		/**
		 * ハイライトの色を変更
		 *
		 * @param id  ハイライトID
		 * @param color  ハイライトの設定色
		 */
		@Override
		public final void onMarkerColorChanged(final int id, final int color) {
			hidePopupMenu();
			hideMarkerMenu();
			dismissDialog();
			annotationListener.setColor(id, color);
		}
	};
	
	/**
	 * ブックマーク・ハイライト・メモのタップに応答するリスナ
	 */
	final AnnotationOverlay.AnnotationListener bookmarkListener =
	new AnnotationOverlay.AnnotationListener() {
		/**
		 * ブックマークのクリックに反応するリスナ
		 *
		 * @param id  ブックマークのインデックス
		 */
		@Override
		public final void onBookmarkTapped(final int id) {
			// Opens the label editor for the tapped bookmark, limited to 20 characters, at the top
			// of the screen without dimming. Delete goes to BookmarkClickListener, and cancelling
			// hands the edit field and the old label to BookmarkCancelListener.
			if (bookmarkLabelDialog != null && bookmarkLabelDialog.isShowing())
				return;
			
			hidePopupMenu();
			hideMarkerMenu();
			
			final Bookmark bookmark = bookmarks.get(id);
			
			final InputFilter filters[] = new InputFilter[] {
				new InputFilter.LengthFilter(20)
			};
			View v = View.inflate(dialogContext, jp.co.dalvozo.mcbook.ResourceIds.LayoutId.mor_bookmark_dialog, null);
			final EditText label = (EditText)v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_bookmark_dialog_label);
			final String oldLabel = bookmark.label;
			label.setText(oldLabel);
			label.setFilters(filters);
			v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_bookmark_dialog_delete)
				.setOnClickListener(new BookmarkClickListener(MainActivity.this, id));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			builder.setView(v);
			
			bookmarkLabelDialog = builder.show();
			WindowManager.LayoutParams lp = bookmarkLabelDialog.getWindow().getAttributes();
			lp.gravity = Gravity.TOP;
			bookmarkLabelDialog.getWindow().setAttributes(lp);
			bookmarkLabelDialog.setOnCancelListener(new BookmarkCancelListener(MainActivity.this, label, oldLabel, id));
			bookmarkLabelDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			bookmarkLabelDialog.setCanceledOnTouchOutside(true);
		}
		
		/**
		 * ハイライトのタップ時にマーカーメニューを表示する
		 *
		 * @param markerArea  タップされたハイライトの領域
		 * @param selectionId  ハイライトの選択情報
		 */
		@Override
		public final void onMarkerMoved(final Rect markerArea, final int selectionId) {
			hidePopupMenu();
			
			// The marker menu is created once, over the popup layout.
			if (markerMenu == null) {
				markerMenu = new PopupMarkerMenu(themeContext);
				markerMenu.setVisibility(View.INVISIBLE);
				((RelativeLayout)findViewById(ResourceIds.ViewId.mor_popup_layout)).addView(markerMenu);
				markerMenu.setPopupMarkerMenuEventListener(popupMenuListener);
			}
			
			markerMenu.setSelectionInfo(selectionId);
			markerMenu.applyStyle(false);
			// Orientation is 1 when the direction value equals Configuration.ORIENTATION_PORTRAIT
			// (1), and 0 otherwise.
			final int orientation = (directionSetting.getValue() == Configuration.ORIENTATION_PORTRAIT ? 1 : 0);
			markerMenu.showAt(markerArea, orientation);
		}
		
		/**
		 * メモのクリックに反応するリスナ
		 *
		 * @param id  指定されたメモを表示
		 */
		@Override
		public final void onMemoTapped(final int id) {
			showMemoDetailDialog(id);
		}
	};
	
	private final MenuView.MenuViewEventListener drawerListener =
		new MenuView.MenuViewEventListener() {
		/**
		 * ホームに戻る
		 */
		@Override
		public final void onHome() {
			finishWithResult();
		}
		
		/**
		 * ブックマークタグの作成
		 */
		@Override
		public final void onAddBookmark() {
			// The page head is body-relative, so the body start is added. Example: head 30 with
			// body start 1000 bookmarks position 1030.
			int pos = pageView.getTextPositionHead();
			if (firstSpread != null) {
				pos += firstSpread.start;
			}
			
			annotationListener.addBookmark(pos);
			hideMenu(true);
		}
		
		/**
		 * 右側のドロワーメニューを先頭のタブで表示する
		 */
		@Override
		public final void onList() {
			RightDrawerMenu panel = bookmarkPanel;
			// menuView may be null. When present, the drawer always reopens at its first item.
			if (panel.menuView != null) {
				panel.menuView.setScrollTarget(0);
			}
			bookmarkPanel.show(false);
		}
		
		/**
		 * 現在の位置からの目次タブ・索引タブの表示
		 */
		@Override
		public final void onShowIndex() {
			// Only one index drawer at a time: it opens on the left with a fixed width and full
			// height, at the displayed position.
			if (dialog == null || !dialog.isShowing()) {
				final int pos           = pageView.getDisplayTextPosition();
				final int textTotalSize = pageView.getSectionLength();
				
				int style = AppUtils.getThemeAttributeResourceId(dialogContext, ResourceIds.AttrId.mcbookLeftDrawerDialogStyle);
				dialog = new Dialog(dialogContext, style);
				IndexTabView indexView = new IndexTabView(dialogContext, pos, textTotalSize, anchorTable, selectionListener, annotationListener);
				dialog.addContentView(indexView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.width = getResources().getDimensionPixelSize(jp.co.dalvozo.mcbook.ResourceIds.DimenId.mor_index_list_width);
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				lp.gravity = Gravity.LEFT;
				dialog.getWindow().setAttributes(lp);
				dialog.show();
			}
		}
		
		/**
		 * 移動履歴をもとに前へ進む
		 */
		@Override
		public final void onHistoryForward() {
			if (contentTableController != null) {
				final NavigationHistory history = contentTableController;
				final int pos = pageView.getTextPositionHead();
				// Example: history [100, 500, 900] at index 1 with head 520 stores 520 at index 1,
				// moves to index 2 and navigates to 900. At the last entry nothing happens.
				final int next = history.index + 1;
				if (next >= 0 && next < history.history.size()) {
					// 移動前に現在位置を履歴へ保存する
					if (history.index >= 0 && history.index < history.history.size()) {
						history.history.set(history.index, pos);
					}
					history.index = next;
					if (history.listener != null) {
						history.listener.onNavigate(history.history.get(next).intValue());
					}
				}
			}
		}
		
		/**
		 * 移動履歴をもとに前に戻る
		 */
		@Override
		public final void onHistoryBack() {
			if (contentTableController != null) {
				final NavigationHistory history = contentTableController;
				final int pos = pageView.getTextPositionHead();
				// Back mirrors forward: from index 1 it stores the current head at index 1 and
				// navigates to entry 0.
				final int previous = history.index - 1;
				if (previous >= 0 && previous < history.history.size()) {
					// 移動前に現在位置を履歴へ保存する
					if (history.index >= 0 && history.index < history.history.size()) {
						history.history.set(history.index, pos);
					}
					history.index = previous;
					if (history.listener != null) {
						history.listener.onNavigate(history.history.get(previous).intValue());
					}
				}
			}
		}
		
		@Override
		public final void onDownloadFont() {
			// Opens the settings dialog straight on the font download page, building the font
			// pages first if needed.
			hideMenu(true);
			showMenu(true);
			if (configView != null) {
				configView.expandDetails();
				ConfigView view = configView;
				if (view.fontPage == null) {
					view.createFontPage();
				}
				if (view.fontDownloadPage == null) {
					view.createFontDownloadPage();
				}
				view.updateFontDownloadStatus();
				view.showMainPage();
				view.transitionPages(view.mainPage, view.fontDownloadPage, false, true);
			}
		}
	};
	
	/**
	 * その他メニュー用メニュー項目のクリックに応答するリスナ
	 */
	private final View.OnClickListener menuClickListener =
		new View.OnClickListener()
	{
		/**
		 * メニュー項目のクリックへの応答
		 *
		 * @param view  選択されたメニュー項目
		 */
		@Override
		public final void onClick(View view)
		{
			// Menu items are told apart by view ids 1, 4, 5, 6, 7 and 8: 8 book info, 4 settings,
			// 1 search, 7 help. 5 and 6 only close the drawer, and any other id does nothing.
			switch (view.getId())
			{
			default:
				break;
				
			// 書籍情報
			case 8:
				bookmarkPanel.dismiss();
				hideMenu(true);
				
				String colo   = null;
				byte[] cover  = null;
				
				View v = View.inflate(dialogContext, jp.co.dalvozo.mcbook.ResourceIds.LayoutId.mor_book_info, null);
				ViewerInfo viewerInfo = bookSession.meclWrapper.getViewerInfo();
				BookData bookData = SharedStateHolder.getInstance().library;
				final BookInfo.Header header = (bookData != null && bookData.bookInfo != null) ? bookData.bookInfo.header : null;
				
				// The cover is decoded only when the viewer has one; title, author and publisher
				// come from the book header when it exists.
				if ((cover = viewerInfo.getCoverImage()) != null) {
					Bitmap bitmap = BitmapUtils.decodeByteArray(cover, 0, cover.length);
					if (bitmap != null) {
						ImageView imageView = (ImageView)v.findViewById(ResourceIds.ViewId.mor_info_cover);
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);
					}
				}
				
				if (header != null)
					((TextView)v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_info_title)).setText(header.title);
				if (header != null)
					((TextView)v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_info_author)).setText(header.author);
				if (header != null)
					((TextView)v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_info_publisher)).setText(header.publisher);
				if ((colo = viewerInfo.getColophoneText()) != null)
					((TextView)v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_info_colophon)).setText(colo);
				
				v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_info_about_viewer).setOnClickListener(new ViewerInfoClickListener(MainActivity.this));
				
				new AlertDialog.Builder(dialogContext).setTitle(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_menu_info).setPositiveButton(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_button_close, null).setView(v).show();
				break;


			case 4:
				hideMenu(true);
				bookmarkPanel.dismiss();
				showMenu(true);
				break;
			
			case 5:
				bookmarkPanel.dismiss();
				break;
			
			case 6:
				bookmarkPanel.dismiss();
				break;
			
			case 1:
				hideMenu(true);
				bookmarkPanel.dismiss();
				showMessage("", -1);
				break;
				
			// ヘルプ
			case 7: 
				bookmarkPanel.dismiss();
				hideMenu(true);
				
				// Help is a raw ZIP extracted into <temp>/Help. Existing files are kept, and a
				// file that fails to copy is deleted. The index entry is read into memory as UTF-8
				// instead of being written out.
				final File tempRoot = CacheFiles.getTempDir(jp.co.dalvozo.mcbook.MainActivity.this, bookName);
				final File helpRoot = new File(tempRoot, "Help");
				String helpIndexHTML = null;
				ZipInputStream helpStream = null;
				
				// ヘルプの ZIP を展開し、インデックスの HTML だけはメモリに読み込む
				try {
					helpStream = new ZipInputStream(getResources().openRawResource(jp.co.dalvozo.mcbook.ResourceIds.RawId.mor_help));
					ZipEntry entry;
					
					final String helpIndexFilePath = getString(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_help_index_filename);
					// An 8 KB copy buffer is shared by all entries.
					final byte[] buf = new byte[0x2000];
					while ((entry = helpStream.getNextEntry()) != null)
					{
						final File file = new File(helpRoot, entry.getName());
						
						if (entry.isDirectory()) {
							file.mkdirs();
						}
						else {
							if (TextUtils.equals(entry.getName(), helpIndexFilePath)) {
								OutputStream out = null;
								try {
									ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
									out = bufOut;
									McBookUtils.copyStream(helpStream, out, buf);
									helpIndexHTML = bufOut.toString("UTF-8");
								}
								catch (IOException e) {
								}
								finally {
									AppUtils.closeQuietly(out);
								}
							}
							else if (file.exists() == false) {
								OutputStream out = null;
								try {
									out = new FileOutputStream(file);
									McBookUtils.copyStream(helpStream, out, buf);
								}
								catch (IOException e) {
									file.delete();
								}
								finally {
									AppUtils.closeQuietly(out);
								}
							}
						}
					}
				}
				catch (IOException e) {
				}
				finally {
					AppUtils.closeQuietly(helpStream);
				}
				
				final ContextThemeWrapper context = dialogContext;
				View helpView = View.inflate(context, ResourceIds.LayoutId.mor_help, null);
				{
					View helpWebView = helpView.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_help_webview);
					if (helpWebView instanceof WebView) {
						WebView webView = (WebView)helpWebView;
						webView.setBackgroundColor(0);
						// The dialog is not shown here. HelpPageClient shows it when the page
						// has finished loading.
						webView.setWebViewClient(new HelpPageClient(MainActivity.this, helpView));
						// The base URL points at the extracted folder, so relative links in the
						// index resolve to the extracted files; a missing index loads null data.
						webView.loadDataWithBaseURL("file://" + helpRoot.getAbsolutePath() + '/', helpIndexHTML, "text/html", "UTF-8", null);
					}
				}
			}
		}
	};
	
	/**
	 * メニューのロングクリック時に反応するリスナ
	 */
	private final View.OnLongClickListener menuLongClickListener =
	new View.OnLongClickListener() {
		/**
		 * ロングクリックへの応答
		 *
		 * @param view  選択されたメニュー項目
		 *
		 * @return  ロングクリック時には true を返す
		 */
		@Override
		public final boolean onLongClick(View view) {
			// Shows the item's content description as a toast near the item; items without one
			// still consume the long click.
			CharSequence description = view.getContentDescription();
			if (description != null)
			{
				int[] pos = new int[2];
				view.getLocationOnScreen(pos);

				Rect visible = new Rect();
				view.getWindowVisibleDisplayFrame(visible);
				pos[0] -= visible.left;
				pos[1] -= visible.top;

				final int width  = view.getWidth();
				final int height = view.getHeight();

				Toast toast = Toast.makeText(MainActivity.this, description, Toast.LENGTH_SHORT);
				int gravity = 0;
				int x = pos[0] + width / 2;
				int y = pos[1];

				// Left or right gravity follows which half of the frame the item's centre is in,
				// and a right offset is measured from the right edge. In the top quarter the toast
				// goes below the item, elsewhere above it. Example: in a 1080x1920 frame, centre x
				// 900 and y 300 give RIGHT with x 180 and TOP with y 300 plus the item height.
				if (x < visible.width() / 2)
				{
					gravity |= Gravity.LEFT;
				}
				else
				{
					gravity |= Gravity.RIGHT;
					x = visible.width() - x;
				}

				if (y < visible.height() / 4)
				{
					gravity |= Gravity.TOP;
					y += height;
				}
				else
				{
					gravity |= Gravity.BOTTOM;
					y = visible.height() - y;
				}

				toast.setGravity(gravity, x, y);
				toast.show();
			}

			return true;
		}
	};


	// [[[ guideCallback ]]]
	final GestureHandler guideCallback = new GestureHandler() {
		// Gesture guide controller. Every method returns false without a guide view, and all
		// except onViewTouch also return false when showGestureGuide is off; onViewTouch ignores
		// that setting only when force is true.
		@Override
		public final boolean onBackPressed() {
			if (gestureGuideView == null)
				return false;

			final CommonSetting cs = bookSession.commonSetting;
			if (cs != null && !cs.showGestureGuide)
				return false;

			// ジェスチャガイドを消す
			CenteredGestureGuideView guideView = gestureGuideView;
			// A visible guide fades out over 300 ms.
			if (guideView.getVisibility() == View.VISIBLE) {
				guideView.setVisibility(View.INVISIBLE);

				AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(300);
				guideView.startAnimation(anim);
			}
			return true;
		}

		@Override
		public final boolean onSwipe(int x, int y, int size) {
			if (gestureGuideView == null)
				return false;

			final CommonSetting cs = bookSession.commonSetting;
			if (cs != null && !cs.showGestureGuide)
				return false;

			CenteredGestureGuideView guideView = gestureGuideView;
			// The guide moves to the point on every call, but the fade-in runs only if it was
			// hidden.
			guideView.showGuideAt(x, y, size);

			// ジェスチャガイドを表示する
			if (guideView.getVisibility() != View.VISIBLE) {
				guideView.setVisibility(View.VISIBLE);

				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(300);
				guideView.startAnimation(anim);
			}
			return true;
		}

		@Override
		public final boolean onViewTouch(View v, boolean force) {
			if (gestureGuideView == null)
				return false;

			// Non-page views return true without doing anything. A missing sheet info sets
			// isMenuShown, so setSheetInfo can retry later.
			if (v instanceof SheetView) {
				SheetView pv = (SheetView) v;
				SheetInfo si = pv.getCurrentSheetInfo();
				if (si == null) {
					isMenuShown = true;
					return false;
				} else {
					isMenuShown = false;
				}

				// A "next page" hint shows only on image-only pages, or on popup pages that are
				// not the last page.
				if (pv.isImageOnlyPage() || (pv.popup && !si.isLastPage())) {
					Rect anchorRect = new Rect();
					if (!v.getGlobalVisibleRect(anchorRect))
						anchorRect.set(0, 0, v.getWidth(), v.getHeight());

					final CommonSetting cs = bookSession.commonSetting;
					if (!force && cs != null && !cs.showGestureGuide)
						return false;

					CenteredGestureGuideView guideView = gestureGuideView;
					int view_dir = directionSetting.getValue();
					int y = anchorRect.centerY();
					int w = guideView.getWidth();
					int h = guideView.getHeight();

					// 設定値に応じてガイドを左端か右端に置く
					int x;
					int gesture_dir;
					// With direction 1 the guide is centred half its width in from the left edge
					// with gesture 1; otherwise it sits in from the right edge with gesture 4. It
					// fades in over 300 ms and out again 1300 ms later.
					if (view_dir == 1) {
						x = anchorRect.left + (w / 2);
						gesture_dir = 1;
					} else {
						x = anchorRect.right - (w / 2);
						gesture_dir = 4;
					}

					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) guideView.getLayoutParams();
					params.gravity = 0;

					params.setMargins(
							x - (w / 2),
							y - (h / 2),
							guideView.getWidth() - (x + (w / 2)),
							guideView.getHeight() - (y + (h / 2))
					);
					guideView.setGuide(guideView.getResources().getString(ResourceIds.StringId.mor_gesture_guide_next_page),
							gesture_dir, gesture_dir, null);
					guideView.setLayoutParams(params);
					AlphaAnimation anim1 = new AlphaAnimation(0.0f, 1.0f);
					anim1.setDuration(300);
					AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
					anim2.setStartOffset(1300);
					anim2.setDuration(300);
					AnimationSet set = new AnimationSet(true);
					set.addAnimation(anim1);
					set.addAnimation(anim2);
					guideView.startAnimation(set);
				}
			}
			return true;
		}

		@Override
		public final boolean isGestureEnabled() {
			if (gestureGuideView == null)
				return false;

			final CommonSetting cs = bookSession.commonSetting;
			if (cs != null && !cs.showGestureGuide)
				return false;

			// ジェスチャガイドを消す
			CenteredGestureGuideView guideView = gestureGuideView;
			// Hides the guide at once, with no animation; onConfigurationChanged calls this when
			// the orientation changes.
			guideView.setVisibility(View.INVISIBLE);
			guideView.clearAnimation();
			return true;
		}

		@Override
		public final boolean onLongPress(int x, int y, int size) {
			if (gestureGuideView == null)
				return false;

			final CommonSetting cs = bookSession.commonSetting;
			if (cs != null && !cs.showGestureGuide)
				return false;

			CenteredGestureGuideView guideView = gestureGuideView;
			guideView.showGuideAt(x, y, size);
			return true;
		}
	};

	// [[[ InformationProvider ]]]
	final SheetDrawUtils.SheetDrawCallback sheetDrawCallback = new SheetDrawUtils.SheetDrawCallback() {
		// Supplies image bytes to the renderer from the content tables and the source. External
		// characters are found by image file name in the gaiji table; unknown names give null.
		@Override
		public byte[] getGaijiByteArray(SheetGaijiInfo gaiji) {
			ContentSource source = contentSource;
			ContentTables tables = anchorTable;
			String targetName = gaiji.getpImgFile();
			if (tables != null) {
				GaijiTable gaijiTable = tables.gaijiTable;
				if (gaijiTable != null) {
					GaijiTable.GaijiEntry entry = gaijiTable.entries.get(targetName);
					if (entry != null) {
						// An imported book uses the table's stored path as is; otherwise the
						// file name is joined under the content directory + "/Gaiji/".
						String path = source.hasMimeType
								? entry.originalFileName
								: SourceUtils.resolvePath(tables.contentDir + "/Gaiji/", entry.fileName);
						return BookResourceLoader.readBookFile(source, tables.bookPath, path);
					}
				}
			}
			return null;
		}

		@Override
		public byte[] getImageByteArray(SheetImgInfo img, int typeMode) {
			byte[] imageData;

			// Group mode 1 picks the best image from a group, 2 the closest image by name and 3 an
			// indexed image for typeMode. Other modes load by name and fall back to the closest
			// image.
			switch (img.getGroupmode()) {
			case 1: {
				// 表示領域に縦横比と面積が最も近い画像をグループから選ぶ
				Rect imgRect = img.getImgRect();
				ContentSource source = contentSource;
				ContentTables tables = anchorTable;
				String fileName = img.getpImgFile();
				int width = imgRect.width();
				int height = imgRect.height();
				BookIndex.ImageGroupItem group = BookResourceLoader.findIndexEntry(tables, fileName);
				ImageTable.ImageEntry best = null;
				if (group != null && group.imageTable != null) {
					ImageTable imageTable = group.imageTable;
					if (imageTable.items != null) {
						// Each entry is scored by aspect ratio first, as |smaller ratio / larger
						// ratio - 1|, then by area difference. Example: for a 200x100 slot with
						// entries 400x200 and 180x90, both score 0 on aspect, and 180x90 wins with
						// an area difference of 3800 against 60000.
						float aspect = (float) width / height;
						int area = width * height;
						float bestAspectDiff = Float.MAX_VALUE;
						int bestAreaDiff = Integer.MAX_VALUE;
						for (int i = 0; i < imageTable.items.length; i++) {
							ImageTable.ImageEntry entry = imageTable.items[i];
							float aspectDiff;
							int areaDiff;
							if (entry.width > 0 && entry.height > 0) {
								float entryAspect = (float) entry.width / entry.height;
								int entryArea = entry.width * entry.height;
								aspectDiff = Math.abs((entryAspect <= aspect ? entryAspect / aspect : aspect / entryAspect) - 1.0f);
								areaDiff = Math.abs(entryArea - area);
							} else {
								aspectDiff = Float.MAX_VALUE;
								areaDiff = Integer.MAX_VALUE;
							}
							// The first entry becomes best even when its size is zero; ties on
							// both scores keep the earlier entry.
							if (best == null) {
								best = entry;
							} else if (bestAspectDiff == aspectDiff) {
								if (bestAreaDiff <= areaDiff)
									continue;
								best = entry;
							} else {
								if (!(bestAspectDiff > aspectDiff))
									continue;
								best = entry;
							}
							bestAspectDiff = aspectDiff;
							bestAreaDiff = areaDiff;
						}
					}
					// With a group but no items, best stays null and is still passed to the
					// loader.
					return BookResourceLoader.loadImageEntry(source, tables, group.name, best);
				}
				return null;
			}

			case 2:
				break;

			case 3:
				return BookResourceLoader.loadImageByIndex(contentSource, anchorTable, img.getpImgFile(), typeMode);

			default:
				imageData = BookResourceLoader.loadImageByName(contentSource, anchorTable, img.getpImgFile());
				if (imageData == null)
					break;
				return imageData;
			}
			imageData = BookResourceLoader.loadClosestImage(contentSource, anchorTable, img.getpImgFile());
			return imageData;
		}

		@Override
		public byte[] getVideoPosterByteArray(SheetVideoInfo video) {
			byte[] imageData = null;

			String posterName = video.getpPosterFile();
			if (posterName != null) {
				imageData = BookResourceLoader.loadImageByName(contentSource, anchorTable, posterName);
				if (imageData == null)
					imageData = BookResourceLoader.loadClosestImage(contentSource, anchorTable, posterName);
			}
			return imageData;
		}

		@Override
		public void drawAlternateImage(Canvas canvas, Rect boundRect, SheetDrawUtils.SheetDrawParams params) {
		}
	};

	// [[[ ResourceProvider ]]]
	final BookDataSource resourceProvider = new BookDataSource() {
		// Answers page data, SVG rectangles and media paths for the page views.
		@Override
		public final BookDataSource.PageData getPageData(int pageIndex) {
			ContentTables contentsTable = anchorTable;
			BookDataSource.PageData result = null;
			if ((contentsTable != null) && (contentsTable.refImageTable != null)){
				RefImageTable refImgTable = contentsTable.refImageTable;
				RefImageTable.RefImageEntry refImgEntry = null;
				RefImageTable.RefImageEntry[] refImgEntries = refImgTable.entries;
				if (refImgEntries != null){
					// The last entry in array order whose pageIndex is below the requested one is
					// used. Example: with entries at 0, 5 and 9, page 7 gives the entry for 5, and
					// page 5 gives the one for 0.
					for (int i = 0; i < refImgEntries.length; ++i){
						if (refImgEntries[i].pageIndex < pageIndex)
							refImgEntry = refImgEntries[i];
					}
				}
				if (refImgEntry != null){
					// check if it's an image group or simple image.
					BookIndex bookIndex = contentsTable.imageGroupTable;
					BookIndex.ImageGroupItem group = (bookIndex != null)
							? bookIndex.findImageGroup(refImgEntry.imageName)
							: null;
					// A grouped image loads every image of the group by index; otherwise a single
					// image is loaded by name.
					if (group != null){
						// it's an image group. load all images in it.
						ImageTable imageTable = group.imageTable;
						if (imageTable == null)
							return result;

						ImageTable.ImageEntry[] imageEntries = imageTable.items;
						if (imageEntries == null)
							return result;

						result = new BookDataSource.PageData();
						result.imageData = new byte[imageEntries.length][];
						for (int i = 0; i < imageEntries.length; ++i){
							result.imageData[i] = BookResourceLoader.loadImageByIndex(contentSource, contentsTable, group.name, i);
						}
					} else {
						// just simple image, load it.
						result = new BookDataSource.PageData();
						result.imageData = new byte[1][];
						result.imageData[0] = BookResourceLoader.loadImageByName(contentSource, contentsTable, refImgEntry.imageName);
					}
					result.name = refImgEntry.name;
					result.path = refImgEntry.path;
				}
			}
			return result;
		}

		@Override
		public final Rect[] getPageRects(int pageIndex, Rect pointRect) {
			MeclWrapper mecl = bookSession.meclWrapper;
			if (mecl == null)
				return null;

			// The anchor under the centre of pointRect names an SVG link file in its text after
			// the first 8 characters.
			final AnchorInfo anchorInfo = mecl.getAnchorInfo(pageIndex, pointRect.centerX(), pointRect.centerY());
			if (anchorInfo == null || anchorInfo.getAttrText() == null)
				return null;

			final String name = anchorInfo.getAttrText().substring(8);
			final LinkSvgTable table = anchorTable != null ? anchorTable.linkSvgTable : null;
			LinkSvgFile resource = null;
			if (table != null && table.items != null) {
				for (int i = 0; i < table.items.length; ++i) {
					LinkSvgTable.LinkSvgItem item = table.items[i];
					if (TextUtils.equals(name, item.name)) {
						resource = item.file;
						break;
					}
				}
			}
			if (resource != null && resource.areas != null) {
				final LinkSvgFile.Area[] areas = resource.areas;
				final Rect[] results = new Rect[areas.length];
				for (int i = 0; i < results.length; ++i) {
					// Area coordinates are fractions of pointRect. Example: for a rect spanning x
					// 100..500, an area with x 0.25 and width 0.5 gives left 200 and right 400.
					results[i] = new Rect(
						pointRect.left + Math.round(areas[i].x * pointRect.width()),
						pointRect.top + Math.round(areas[i].y * pointRect.height()),
						pointRect.left + Math.round((areas[i].x +
							areas[i].width) * pointRect.width()),
						pointRect.top + Math.round((areas[i].y +
							areas[i].height) * pointRect.height())
					);
				}
				return results;
			}
			return null;
		}

		@Override
		public final String getCachedPath(String name) {
			// Looks the name up in the audio table, relocates the file into the temp dir and
			// returns a temp path built from the requested name. Returns null when the table has
			// no entry; anchorTable must be set.
			final AudioTable table = anchorTable.audioTable;
			String assetName = null;
			String audName = null;
			if (table != null) {
				AudioTable.AudioEntry item = table.entries.get(name);
				if (item != null)
					audName = item.fileName;
			}
			if (audName != null) {
				final File cacheDir = CacheFiles.getCacheSubdir(MainActivity.this, bookName);
				final File cacheDir2 = CacheFiles.getTempDir(MainActivity.this, bookName);
				audName = CacheFiles.audioPath(basePath, audName);
				CacheFiles.relocateFile(bookSession.meclWrapper, cacheDir, cacheDir2, audName);
				assetName = cacheDir2.getAbsolutePath() + "/" + CacheFiles.audioPath(basePath, name);
			} else {
				assetName = null;
			}
			return assetName;
		}

		@Override
		public final String getAlternatePath(String name) {
			// Works like getCachedPath, using the video table's mcc file.
			final VideoTable table = anchorTable.videoTable;
			String assetName = null;
			String mccName = null;
			if (table != null) {
				VideoTable.VideoItem item = table.itemMap.get(name);
				if (item != null)
					mccName = item.mccFileName;
			}
			if (mccName != null) {
				final File cacheDir = CacheFiles.getCacheSubdir(MainActivity.this, bookName);
				final File cacheDir2 = CacheFiles.getTempDir(MainActivity.this, bookName);
				mccName = CacheFiles.videoPath(basePath, mccName);
				CacheFiles.relocateFile(bookSession.meclWrapper, cacheDir, cacheDir2, mccName);
				assetName = cacheDir2.getAbsolutePath() + "/" + CacheFiles.videoPath(basePath, name);
			} else {
				assetName = null;
			}
			return assetName;
		}

		@Override
		public final String getPageText(int What, int pageinfo_type) {
			ContentIndex hashiraTable = null;
			SoundTable soundTable = null;
			if (anchorTable != null) {
				hashiraTable = anchorTable.hashiraTable;
				soundTable = anchorTable.soundTable;
			}
			return HeadlineFormatter.format(MainActivity.this,
				hashiraTable, null, soundTable, What, pageinfo_type);
		}

		@Override
		public final String getResourcePath(String name) {
			// Builds the temp-dir path without checking that the file exists.
			final String cacheDir = CacheFiles.getTempDir(MainActivity.this, bookName).getAbsolutePath() + "/";
			final String fullName = CacheFiles.audioPath(basePath, name);
			return cacheDir + fullName;
		}
	};

	// [[[ panelListener ]]]
	private final ConfigView.ConfigViewListener panelListener = new ConfigView.ConfigViewListener() {
		@Override
		public final void onOpenRequested() { dismissDialog(); }

		@Override
		public final void onTapAreaSelected() {
			dismissDialog();
			showTapAreaSetting(MainActivity.this);
		}

		// Reset restores rotation and search engine from the viewer defaults and reapplies the
		// orientation. It then rereads the display parameters and font numbers and pushes them to
		// the page.
		@Override
		public void onResetRequested() {
			final CommonSetting cs = bookSession.commonSetting;
			final MemoSource ms = bookSession.memoSource;
			final ViewerInfo vi = bookSession.meclWrapper.getViewerInfo();
			ViewerSettings.applyRotation(vi, cs);
			ViewerSettings.applySearchEngine(vi, ms);

			applyOrientationSetting();

			final SheetParams sheetParams = bookSession.sheetParams;
			ViewerSettings.readViewerSettings(vi, sheetParams);
			McBookUtils.findFontNumbers(vi, sheetParams);
			pageView.setDisplayParams(sheetParams);
			if (configView != null)
				configView.refreshFontItems();
		}
	};

	// [[[ selectionListener ]]]
	final IndexTabView.PositionListener selectionListener = new IndexTabView.PositionListener() {
		// openPosition jumps with history recording and closes the index drawer; selectPosition
		// opens a memo's detail dialog by index.
		@Override
		public final void openPosition(int index) {
			jumpToPosition(index, -1, true);
			dialog.dismiss();
		}

		@Override
		public final void selectPosition(int index) {
			showMemoDetailDialog(index);
		}
	};

	private Dialog memoEditDialog = null;
	private ImageView coverImage = null;

	/**
	 * Jumps to a whole-book position. With both body and image ranges, a body position closes the
	 * note widget and overlays and jumps; an image-range position opens its note in the note
	 * widget without moving the page; anything else jumps. Example: with body 1000..5000 and image
	 * 5001..6000, 1200 jumps to 200, 5500 opens a note and 7000 jumps to 6000.
	 */
	public final void jumpToPosition(int position, int endPosition, boolean noJump)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;
		
		SectionTable.SectionRange spread = this.firstSpread;
		int contentOffset = 0;
		boolean requireJump;
		
		if (spread != null && imageRange != null) {
			if (position >= this.firstSpread.start && position <= this.firstSpread.end) {
				dismissMenu();
				resetOverlays();
				requireJump = true;
			} else if (position >= imageRange.start && position < imageRange.end) {
//				注釈範囲内の位置はシートで表示する
				if (annotationList != null) {
					NoteTable.NoteEntry note = annotationList.findEntry(position);
					if (note != null) {
						jumpTo(position, endPosition, note);
					}
				}
				requireJump = false;
			} else {
				requireJump = true;
			}
		} else {
			requireJump = true;
		}
		
		if (requireJump) {
			// With noJump true, the current head is recorded in the history first.
			if (noJump) selectContentTablePosition(pageView.getTextPositionHead());
			
			if (this.firstSpread != null) {
				contentOffset = this.firstSpread.start;
			}
			
			// An end position selects the range instead of jumping.
			if (endPosition >= 0) {
				pageView.setSelectionRange(position - contentOffset, endPosition - contentOffset);
				return;
			}
			pageView.jumpToTextPosition(position - contentOffset, true);
		}
	}

	/**
	 * Edits memo index, or creates a new memo when index is negative; offset is the end position.
	 * Nothing happens while the editor is already open.
	 */
	public final void showMemoEditDialog(final int index, final String content, final int position, final int offset, String label, String comment)
	{
		if ((memoEditDialog != null) && memoEditDialog.isShowing())
			return;
		
		final View view = View.inflate(this.dialogContext, R.layout.mor_memo_edit_dialog, null);
		
		// The title is limited to 20 characters and the comment to 140.
		InputFilter[] labelFilters = { new InputFilter.LengthFilter(20) };
		InputFilter[] commentFilters = { new InputFilter.LengthFilter(140) };
		
		((EditText) view.findViewById(R.id.mor_memo_dialog_label)).setFilters(labelFilters);
		((EditText) view.findViewById(R.id.mor_memo_dialog_comment)).setFilters(commentFilters);
		((TextView) view.findViewById(R.id.mor_memo_dialog_percentage)).setText(formatPositionText(position));
		((TextView) view.findViewById(R.id.mor_memo_dialog_text)).setText(formatPreviewText(position));
		((EditText) view.findViewById(R.id.mor_memo_dialog_label)).setText(label);
		((EditText) view.findViewById(R.id.mor_memo_dialog_comment)).setText(comment);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.dialogContext);
		builder.setTitle((index >= 0) ? R.string.mor_memo_edit_title :
			R.string.mor_memo_regist_title);
		builder.setView(view);
		builder.setPositiveButton(R.string.mor_button_save, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				String label = ((EditText) view.findViewById(R.id.mor_memo_dialog_label)).getText().toString();
				String comment = ((EditText) view.findViewById(R.id.mor_memo_dialog_comment)).getText().toString();
				
				// An empty title or comment shows an alert whose OK reopens the editor, since the
				// save button has already closed it.
				if (TextUtils.isEmpty(label) || TextUtils.isEmpty(comment))
				{
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this.dialogContext);
					
					int messageId = (TextUtils.isEmpty(label)) ? R.string.mor_title_is_empty :
						R.string.mor_memo_contents_is_empty;
					
					alertBuilder.setMessage(messageId);
					
					alertBuilder.setPositiveButton(R.string.mor_button_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							if (MainActivity.this.memoEditDialog != null)
								MainActivity.this.memoEditDialog.show();
						}
					});
					
					alertBuilder.show().setCanceledOnTouchOutside(false);
				}
				else
				{
					// Existing memos are updated in place; new ones are added with the selected
					// text.
					if (index >= 0) MainActivity.this.annotationListener.addMemo(index, label, comment);
					else MainActivity.this.annotationListener.addNote(position, offset, content, label, comment);
				}
			}
		});
		// Only an existing memo gets Delete, which asks first; No reopens the editor.
		if (index >= 0)
		{
			builder.setNeutralButton(R.string.mor_button_delete,
					new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this.dialogContext);
					alertBuilder.setMessage(R.string.mor_alert_confirm_remove_memo);
					alertBuilder.setPositiveButton(R.string.mor_button_yes,
							new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							MainActivity.this.annotationListener.removeMemo(index);
						}
					});
					alertBuilder.setNegativeButton(R.string.mor_button_no,
							new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							if (MainActivity.this.memoEditDialog != null)
								MainActivity.this.memoEditDialog.show();
						}
					});
					alertBuilder.create().show();
				}
			});
		}
		builder.setNegativeButton(R.string.mor_button_cancel, null);
		memoEditDialog = builder.show();
		memoEditDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		memoEditDialog.setCanceledOnTouchOutside(false);
	}

	public final void showSelectionMenu(SheetViewCallback component, SelectionController selection)
	{
		// Selection positions are made absolute by adding the view's text offset, and the anchor
		// rectangle is moved to screen coordinates.
		if (component != null && selection != null && selection.hasSelection()) {
			View view = component.getView();
			int start = selection.getSelectedStartPosition() + component.getTextPositionOffset();
			int end = selection.getSelectedEndPosition() + component.getTextPositionOffset();
			Rect selectionBaseRect = selection.getSelectionBaseRect();
			Rect rect = new Rect();
			if (view.getGlobalVisibleRect(rect)) {
				selectionBaseRect.offset(rect.left, rect.top);
			}
			
			boolean imageContent = component.isImageContent();
			// Read aloud is offered only for text that is not a marker, with a player that is idle
			// and can play the range.
			boolean readAloudEnabled = !imageContent && !selection.isMarkerSelected() && audioBook != null
					&& !audioBook.isPlaying() && !audioBook.isPaused() && audioBook.isPlayable(start, end);
			
			// The selection menu is created once, with the marker menu attached to it.
			if (selectionMenu == null) {
				selectionMenu = new PopupSelectionMenu(themeContext);
				selectionMenu.setVisibility(View.INVISIBLE);
				
				RelativeLayout viewLayout = (RelativeLayout) findViewById(R.id.mor_popup_layout);
				viewLayout.addView(selectionMenu, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				selectionMenu.setPopupSelectionMenuEventListener(markerListener);
				CommonSetting commonSetting = bookSession.commonSetting;
				selectionMenu.setCommonSetting(commonSetting);
				
				if (markerMenu == null) {
					markerMenu = new PopupMarkerMenu(themeContext);
					markerMenu.setVisibility(View.INVISIBLE);
					viewLayout.addView(markerMenu);
					markerMenu.setPopupMarkerMenuEventListener(popupMenuListener);
				}
				
				selectionMenu.setPopupMarkerMenuView(markerMenu);
			}
			
			selectionMenu.setTarget(start, end);
			boolean hasAudioBook = audioBook != null;
			selectionMenu.updateMenuItems(selection.isMarkerSelected(), hasAudioBook, readAloudEnabled, settings.shareEnabled);
			selectionMenu.clearAnimation();
			// Placement 1 is used when the direction value is 1.
			int placement = (directionSetting.getValue().intValue() == 1) ? 1 : 0;
			selectionMenu.showAt(selectionBaseRect, placement);
		}
	}

	/**
	 * Runs after every page update. The first one after start, or after restoreSheet, shows the
	 * page, ends the splash, shows the read-aloud bar for 5 s and starts the system UI timer.
	 */
	@Override
	public final void onPageUpdated(final SheetView sheetView, int state, int page, int unit)
	{
		if (pageView == null)
			return;
		
//		最初のページ表示時の処理
		if (!isDestroyed) {
			pageView.setVisibility(View.VISIBLE);
			if (slideshowTask != null) {
				slideshowTask.dismiss();
				slideshowTask = null;
			}
			if (audioBookBar != null) {
				AudioBookMenuView bar = audioBookBar;
				bar.removeCallbacks(bar.hideTask);
				bar.show();
				bar.postDelayed(bar.hideTask, 5000L);
			}
			systemUi.applyDelayed(0L);
		}
		// Busy ends here, and isDestroyed marks the first page as done.
		isBusy = false;
		isDestroyed = true;
		
		// A visible cover image fades out and is removed once the animation ends.
		if ((this.coverImage != null) && (this.coverImage.getVisibility() == View.VISIBLE)) {
			this.coverImage.setVisibility(View.INVISIBLE);
			final ImageView image = this.coverImage;
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.mor_fade_out);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation anim) { }
				
				@Override
				public void onAnimationEnd(Animation anim)
				{
					image.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (image.getParent() instanceof ViewGroup) {
								((ViewGroup) image.getParent()).removeView(image);
							}
						}
					});
				}
				
				@Override
				public void onAnimationRepeat(Animation anim) { }
			});
			this.coverImage.startAnimation(animation);
			this.coverImage = null;
		}
		
		hideProgress();
		
		if (readerMenu != null) readerMenu.updatePosition();
		
		hidePopupMenu();
		hideMarkerMenu();
		
//		配色の明暗が変わった場合はテーマを切り替える
		boolean isLightUi = !pageView.getParams().nega;
		// The themes switch when nega turns on or off. Example: turning nega on makes lightUi
		// false, which selects the dark view and dialog themes and the dark status bar, then
		// rebuilds the menus and sheet overlays in that theme.
		if (lightUi != isLightUi) {
			lightUi = isLightUi;
			activeTheme  = lightUi ? lightTheme : defaultTheme;
			themeContext = lightUi ? defaultTheme : lightTheme;
			dialogContext = lightUi ? lightDialogTheme : darkDialogTheme;
			
			boolean lightStatusBar = lightUi;
			// The light status bar is used only from API 23.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				lightStatusBar = false;
			}
			CompatUtils.setStatusBarColorCompat(getWindow(), CompatUtils.getColorCompat(
					getResources(), lightStatusBar ? R.color.mor_status_bar_light : R.color.mor_status_bar, getTheme()));
			systemUi.setHidden(lightStatusBar);
			
			updateMenuViews();
			setupSheetViews();
		}
	}

	public final void showConfigDialog(boolean resetScroll)
	{
		// The dialog is built on first use or after being cleared; resetScroll starts it at the
		// top.
		if (configDialog == null || configView == null) {
			createConfigDialog();
		}
		configView.showMainPage();
		if (resetScroll) {
			configView.setRootViewScrollY(0);
		}
		configView.refreshFontItems();
		configDialog.show();
	}

	public final void hidePopupMenu()
	{
		if (selectionMenu != null)
			selectionMenu.hide();
	}

	@Override
	public final boolean onSliderReleased(int position)
	{
		jumpToPosition(position, -1, true);
		return true;
	}

	@Override
	public final String getPreviewText(int position)
	{
		return HeadlineFormatter.format(bookSession.meclWrapper, layoutSettings, annotationList, position, -1, 80);
	}

	public final void hideMarkerMenu()
	{
		if (markerMenu != null)
			markerMenu.hide();
	}

	public final void showMemoDetailDialog(final int index)
	{
		// Shows memo index with its position text, preview, title and comment. Edit opens the
		// editor and closes this dialog; Delete asks first.
		if ((memoDetailDialog != null) && (memoDetailDialog.isShowing()))
			return;
		
		hidePopupMenu();
		hideMarkerMenu();
		
		Memo memo = memos.get(index);
		int memoPosition = memo.startPosition;
		String position = formatPositionText(memoPosition);
		String text = formatPreviewText(memoPosition);
		
		View view = View.inflate(dialogContext, R.layout.mor_memo_dialog, null);
		((TextView) view.findViewById(R.id.mor_memo_dialog_label)).setText(memo.label);
		((TextView) view.findViewById(R.id.mor_memo_dialog_percentage)).setText(position);
		((TextView) view.findViewById(R.id.mor_memo_dialog_text)).setText(text);
		((TextView) view.findViewById(R.id.mor_memo_dialog_comment)).setText(memo.comment);
		
		View titleView = View.inflate(dialogContext, R.layout.mor_memo_dialog_title, null);
		
		titleView.findViewById(R.id.mor_memo_dialog_title_edit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View view)
			{
				MainActivity activity = MainActivity.this;
				activity.hidePopupMenu();
				activity.hideMarkerMenu();
				
				Memo memo = activity.memos.get(index);
				activity.showMemoEditDialog(index, memo.text, memo.startPosition, memo.endPosition, memo.label, memo.comment);
				if (MainActivity.this.memoDetailDialog != null)
					MainActivity.this.memoDetailDialog.dismiss();
			}
		});
		
		titleView.findViewById(R.id.mor_memo_dialog_title_delete).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View view)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.dialogContext);
				builder.setTitle("");
				builder.setMessage(R.string.mor_alert_confirm_remove_memo);
				builder.setPositiveButton(R.string.mor_button_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						if (MainActivity.this.memoDetailDialog != null)
							MainActivity.this.memoDetailDialog.dismiss();
						
						MainActivity.this.annotationListener.removeMemo(index);
					}
				});
				builder.setNegativeButton(R.string.mor_button_no, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
					}
				});
				builder.create().show();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setCustomTitle(titleView);
		builder.setView(view);
		memoDetailDialog = builder.show();
		memoDetailDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		memoDetailDialog.setCanceledOnTouchOutside(true);
	}

	@Override
	public final boolean onPreDraw()
	{
		// Loads user data, shows the gesture guide and jumps to the opening position without
		// recording history, then builds the menus and sheet overlays. Returns false.
		loadBookmarks();
		loadMarkers();
		loadMemos();
		notifyViewerOpened();
		
		if (settings.openingPosition != null && pageView != null) {
			jumpToPosition(settings.openingPosition.intValue(), -1, false);
		}
		
		updateMenuViews();
		setupSheetViews();
		return false;
	}

	public final void applyOrientationSetting()
	{
		CommonSetting commonSetting = bookSession.commonSetting;
		// The current orientation is stored after the lock or unlock.
		if (commonSetting.orientationLocked) {
			AppUtils.lockCurrentOrientation(this);
		} else {
			AppUtils.unlockOrientation(this);
		}
		commonSetting.orientation = getResources().getConfiguration().orientation;
	}

	final String formatCurrentDate()
	{
		// Formats the date with the resource pattern and Constants.japaneseLocale; the result is
		// the default label for bookmarks and memos.
		Date date = new Date();
		String format = getString(R.string.mor_bookmark_date_format);
		return new SimpleDateFormat(format, Constants.japaneseLocale).format(date);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// The comparison runs before updateFrom copies newConfig into the resources, so it
		// compares the old orientation with the new one; a change hides the gesture guide at once.
		if ((newConfig.orientation != getResources().getConfiguration().orientation) &&
			(guideCallback != null))
		{
			guideCallback.isGestureEnabled();
		}
		
		getResources().getConfiguration().updateFrom(newConfig);
		
		if ((alertDialog != null) && (alertDialog.isShowing()))
		{
			alertDialog.dismiss();
			notifyViewerOpened();
		}
	}


	/** Posts a result code; the handler shows its alert (message 254). */
	final void postMessage(int code) {
		handler.sendMessage(handler.obtainMessage(254, code, 0));
	}

	/** Shows the settings dialog (TapAreaDismissListener and the menus call it by this name). */
	final void showMenu(boolean resetScroll) {
		showConfigDialog(resetScroll);
	}

	/** The prepared cache is checked next (CacheProgressListener). */
	final void onCachePrepared() {
		verifyContent(this);
	}

	/** The whole cache is loaded, so restoreSheet may refresh the page (CacheCompletionListener). */
	final void onCacheLoaded() {
		isLandscape = true;
	}

	/** Drops the players of the previous content before openContent builds new ones. */
	private void releaseContent() {
		contentLoaded = false;
		if (audioBook != null) {
			audioBook.release();
			audioBook = null;
		}
	}

	/** Starts reading: the page view lays the book out, at the saved reading position if one is kept. */
	private void startReading() {
		gotoBookmark();
		pageView.recalculate();
	}

	/** The tap-area editor has closed; the areas are in the common setting already. */
	final void applyTapAreaChanges() {
		clearTapAreaDialog(this);
		if (pageView != null)
			pageView.refreshPage();
	}

	/** The content check failed: the viewer closes after the caller has set result 109. */
	final void shutdownServices() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				finishWithoutResult(MainActivity.this);
			}
		});
	}

	/** tel: and mailto: links are dialled or mailed, any other link opens in the browser. */
	private void startExternalBrowser(String url) {
		if (url.startsWith("tel:"))
			confirmDial(this, url);
		else if (url.startsWith("mailto:"))
			confirmNewMail(this, url);
		else
			confirmOpenUrl(url);
	}

	/** A notes/search link searches the book for its word. */
	private void showNotesWith(String word) {
		showMessage(word, -1);
	}

	/** A dictionary link offers its word to read aloud, to search the web for, or to note. */
	private void showDictionary(String word) {
		new AlertDialog.Builder(dialogContext)
				.setTitle(word)
				.setPositiveButton(R.string.mor_select_menu_web, new WebSearchWordListener(this, word))
				.setNeutralButton(R.string.mor_select_menu_memo, new MemoWordListener(this, word))
				.setNegativeButton(R.string.mor_select_menu_audiobook, new ReadAloudWordListener(this, word))
				.show();
	}

	/** Reads aloud from the first place the word stands in the book. */
	final void readAloudSearchResult(String word) {
		int[] positions = new int[1];
		int[] lengths = new int[1];
		// The end is inclusive. Example: a hit at 300 with length 4 plays 300..303. No hit or no
		// player does nothing.
		if (audioBook != null && bookSession.meclWrapper.searchFullText(word, positions, lengths) > 0)
			audioBook.play(positions[0], positions[0] + lengths[0] - 1, true);
	}

	/** Opens the memo editor for the word at the top of the page. */
	final void showAnnotationEditDialog(String word) {
		// Start and end are both the page head, made absolute with the body start, and the label
		// defaults to the current date.
		int position = pageView.getTextPositionHead() + (firstSpread != null ? firstSpread.start : 0);
		showMemoEditDialog(-1, word, position, position, formatCurrentDate(), null);
	}
}
