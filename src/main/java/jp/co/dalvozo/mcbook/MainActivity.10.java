package jp.co.dalvozo.mcbook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.annotation.WebPanel;
import jp.co.dalvozo.mcbook.annotation.ZoomImageView;
import jp.co.dalvozo.mcbook.tts.AudioBookPlayer;
import jp.co.dalvozo.mcbook.contenttable.SectionRange;
import jp.co.dalvozo.mcbook.ui.AudioPlayer;
import jp.co.dalvozo.mcbook.ui.ReaderView;
import jp.co.dalvozo.mcbook.model.Bookmark;
import jp.co.dalvozo.mcbook.database.BookmarkStorage;
import jp.co.dalvozo.mcbook.database.BookmarksTable;
import jp.co.dalvozo.mcbook.database.ContentSettingsTable;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.content.SourceUtils;
import jp.co.dalvozo.mcbook.content.SystemUiController;
import jp.co.dalvozo.mcbook.util.WakeLockHelper;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.SearchPanel;
import jp.co.dalvozo.mecl.MeCL;

/**
 * Reader activity. It reads its options from the launching Intent, opens the content source, plays
 * the splash frames and saves the reading position and settings when paused. When destroyed it
 * tears everything down and ends the whole process with killProcess, after super.onDestroy, so
 * nothing in this process outlives the activity.
 */
public class MainActivity extends Activity implements SheetView.PageUpdateListener, SheetView.PreDrawListener, MenuView.SliderEventListener {
    private static final int requestCodeGrantPermission = 1;

    private AsyncTask<String, String, Integer> asyncTask;

    long startTime;

    boolean isReady = false;

    int resultCode = RESULT_CANCELED;

    /**
     * Book Status Contents
     */
    private SlideshowTask config = null;
    String bookPath = null;
    String bookName = null;
    BookSession bookSession = null;
    MeclWrapper bookData = null;

    ContentSource bookCipher = null;
    private String basePath = null;

    // Passed from caller Activity
    Uri contentUri = null;
    MCBookViewerOptions settings = new MCBookViewerOptions();

    // Themes
    private boolean firstRun = true;
    private ContextThemeWrapper defaultTheme = null;
    private ContextThemeWrapper darkTheme    = null;

    private ContextThemeWrapper darkDialogTheme = null;
    private ContextThemeWrapper configContext = null;
    ContextThemeWrapper activeTheme  = null;
    ContextThemeWrapper themeContext = null;
    ContextThemeWrapper dialogContext  = null;

    // UI Widgets
    SheetView pageView  = null;

    private ReaderView backupManager = null;
    MenuView fontDownloadPanel = null;

    private SearchPanel messageBar = null;
    private ZoomImageView zoomImageView = null;
    private SectionRange imageRange = null;

    AudioPlayer audioMedia = null;
    AudioPlayer audioPlayer = null;
    AudioBookPlayer audioBook = null;

    private FontDownloader fontDownloader = null;

    // Other Objects
    Dialog dialog = null;
    private Dialog    alertDialog2 = null;
    private boolean isDestroyed = false;
    boolean isBusy = false;

    private final SystemUiController idleTimer = new SystemUiController();

    // Handles the finishing status
    private boolean finishing = false;

    /**
     * This reads bookSession each time it is called, not when it is created. It is passed to
     * openSource before bookSession is assigned on the line after, so it must not be called until
     * that assignment has run.
     */
    final ContentSource.Host bookCallback = new ContentSource.Host() {
        @Override
        public final MeclWrapper getSession() {
            return MainActivity.this.bookSession.meclWrapper;
        }
    };

    private ViewerReceiver receiver = null;

    FloatWindowView floatWindow = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();

        defaultTheme  = new ContextThemeWrapper(this, ResourceIds.StyleId.Dalvozo_Theme);
        darkTheme     = new ContextThemeWrapper(this, ResourceIds.StyleId.Dalvozo_Theme_Light);

        darkDialogTheme = new ContextThemeWrapper(this, ResourceIds.StyleId.Dalvozo_Theme_Dialog);
        configContext = new ContextThemeWrapper(this, ResourceIds.StyleId.Dalvozo_Theme_Light_Dialog);

        activeTheme = firstRun ? darkTheme : defaultTheme;
        themeContext = firstRun ? defaultTheme : darkTheme;

        dialogContext = firstRun ? configContext : darkDialogTheme;

        boolean darkwind = firstRun ? true : false;
        // The light status bar colour is only chosen on API 23 and up. Below that flagSTB is
        // always false, whatever darkwind is.
        boolean flagSTB = Build.VERSION.SDK_INT >= 23 ? darkwind : false;
        int bkgColorId = flagSTB ? ResourceIds.ColorId.mor_status_bar_light : ResourceIds.ColorId.mor_status_bar;

        CompatUtils.setStatusBarColorCompat(getWindow(), CompatUtils.getColorCompat(getResources(), bkgColorId, getTheme()));
        idleTimer.setHidden(flagSTB);

        AppUtils.configureActivity(this, true);
        MeCL.setResources(this.getResources());

        // Intent/Bundle/Uri引数の取得
        Intent intent = getIntent();

        this.contentUri = intent.getData();

        settings.contentId      = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID");
        settings.contentVersion = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_VERSION");

        settings.shopId = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.SHOP_ID");

        settings.clearCacheFlag = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_CACHE", false);
        settings.clearUserDataFlag = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_USER_DATA", false);

        // READ_FROM_TOP, SHARE_ENABLED and EXTRA_AUTO_REP_QUOTE default to true when absent. The
        // other flags default to false and the compatibility mode to 0.
        settings.readFromTopFlag = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.READ_FROM_TOP", true);

        // getSerializableExtra gives null when the extra is absent, so openingPosition may be
        // null. A value of another type throws ClassCastException here, and the same holds for the
        // viewer setting below.
        settings.openingPosition = (Integer)intent.getSerializableExtra("jp.co.dalvozo.mcbook.intent.extra.READ_OPENING_POSITION");

        settings.compatibilityMode = intent.getIntExtra("jp.co.dalvozo.mcbook.intent.extra.COMPATIBILITY_MODE", 0);

        settings.spreadWithSmartphone = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.SPREAD_WITH_SMARTPHONE", false);

        settings.shareEnabled = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.SHARE_ENABLED", true);

        settings.useLeftCenterRightTapArea = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.USE_LEFT_CENTER_RIGHT_TAP_AREA", false);
        settings.autoRepQuote = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_AUTO_REP_QUOTE", true);
        settings.useEpubEmbeddedFont = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.USE_EPUB_EMBEDDED_FONT", false);

        settings.fitSpreadCenterImageToScreen = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_FIT_PAGE_SPREAD_CENTER_IMAGE_TO_SCREEN", false);
        settings.updateDrm = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_UPDATE_DRM", false);

        settings.mcbookViewerSetting = (MCBookViewerSetting)intent.getSerializableExtra("jp.co.dalvozo.mcbook.intent.extra.MCBOOK_VIEWER_SETTING");

        String url = null;

        if (this.contentUri != null) {
            url = this.contentUri.toString();
        }
        this.bookCipher = SourceUtils.openSource(url, this.bookCallback);
        this.bookSession = new BookSession(this);

        // All three of the data Uri, the content id and the version are required. If any is
        // missing, no layout is set and only message 101 is posted.
        if (this.contentUri != null && settings.contentId != null && settings.contentVersion != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            // The cutout field is looked up by name through reflection. Any failure to find or set
            // it is swallowed, and setAttributes then reapplies the unchanged attributes.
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

            View foreColorLayer = findViewById(ResourceIds.ViewId.mor_menu_layout);
            // The padded view has to come from the inflated layout, so this must run after
            // setContentView.
            idleTimer.paddedView = foreColorLayer;
            idleTimer.applyPadding();

            updateWindowFlags();

            SplashConfig splash = this.bookSession.splashConfig;
            ArrayList<SplashFrame> frames = new ArrayList<SplashFrame>();

            // Frames play in a fixed order: the viewer splash first, then the publisher splash.
            // With the viewer splash off, the progress shows at once. If the publisher splash is
            // on, the progress is shown again when the slideshow finishes.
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

            // An empty frame list means the viewer splash was off, and the else branch above has
            // already shown the progress. So no slideshow is started.
            if (frames.size() > 0) {
                this.config = new SlideshowTask(this, fl_root_layout);
                this.config.completion = new OnSlideFinishedListener() {
                    @Override
                    public final void onFinished(Bundle bundle) {
                        showProgress();
                    }
                };

                this.config.execute(frames.toArray(new SplashFrame[frames.size()]));
            }

            bookName = settings.contentId;

            File cacheDir = CacheFiles.getCacheDir(this);
            // The cache path is the cache dir plus the content id, e.g. "abc" gives <cache>/abc.
            // bookName stays null on the other branch of the check above, and onDestroy still
            // passes it to getTempDir.
            bookPath = new File(cacheDir, bookName).getAbsolutePath();

            // The null check keeps the receiver from being registered twice. onDestroy unregisters
            // it and clears the field.
            if (this.receiver == null) {
                this.receiver = new ViewerReceiver();

                IntentFilter filter = new IntentFilter();
                filter.addAction("jp.co.dalvozo.mcbook.intent.action.CLOSE_VIEWER");
                filter.addAction("jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_TO_VIEWER");

                registerReceiver(this.receiver, filter);
            }
            // The WebView data directory suffix has to be set before any WebView is created in
            // this process. Otherwise the platform throws IllegalStateException.
            if (Build.VERSION.SDK_INT >= 28) {
                WebView.setDataDirectorySuffix("MCBook");
            }

            // The permission request code 1 doubles as handler message 1.
            this.sendHandlerMessage(requestCodeGrantPermission);
        } else {
            this.postMessage(101);
        }
    }

    /**
     * Dispatches messages to the activity while it is alive and not finishing.
     */
    static final class ActivityHandler extends Handler {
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
            // Both the platform finishing state and this class's own finishing flag stop dispatch.
            if (activity.isFinishing() || activity.finishing) {
                return;
            }

            switch (what) {
                case 1:
                    MainActivity.access$12900(activity);
                    break;

                case 2:
                    MainActivity.access$13000(activity);
                    break;

                case 4:
                    MainActivity.access$13100(activity);
                    break;

                case 5:
                    MainActivity.access$13200(activity);
                    break;

                case 6:
                    MainActivity.access$13300(activity);
                    break;

                case 8:
                    MainActivity.access$13400(activity);
                    break;

                case 9:
                    MainActivity.access$13500(activity);
                    break;

                case 10:
                    MainActivity.access$13600(activity);
                    break;

                case 254:
                    MainActivity.access$13700(activity);
                    break;

                case 255:
                    MainActivity.access$5100(activity, msg.arg1);
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Teardown order: stop broadcasts first, then release players, documents and native state,
     * then delete temporary files, and finally the content source.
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

        if (this.backupManager != null) {
            this.backupManager.refresh();
        }

        if (bookData != null) {
            bookData.releaseDocument();
        }

        // Finalize class
        try {
            // UnsatisfiedLinkError is caught so the file cleanup and source release below still
            // run.
            MeCL.finalizeClass();
        } catch (UnsatisfiedLinkError ex) {
        }

        if (this.fontDownloader != null) {
            FontDownloader.FontDownloadInfo[] infos = this.fontDownloader.fontInfoList;
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    FontDownloader.FontDownloadInfo info = infos[i];
                    // Only fonts marked temporary are deleted. Other downloaded fonts stay on
                    // disk.
                    if (info.temporary) {
                        String path  = this.fontDownloader.getFontPath(info.fileName);
                        File fontDir = new File(path);
                        if (fontDir.exists()) {
                            FileUtils.deleteRecursively(fontDir);
                        }
                    }
                }
            }
        }

        File tmpDir = CacheFiles.getTempDir(this, bookName);
        FileUtils.deleteRecursively(tmpDir);

        if (this.bookCipher != null) {
            this.bookCipher.release();
        }

        // Call superclass method
        super.onDestroy();

        // Finish the process after the activity is destroyed
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Back is consumed on key-down and tracked, so that isTracking is true in onKeyUp, where the
     * real decision is made.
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

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A cancelled key-up is consumed with no action.
        if (event.isCanceled()) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A back key-up without a tracked key-down from this window is ignored.
                if (!event.isTracking()) {
                    return true;
                }

                // Each later step runs only if nothing earlier consumed the press. The search
                // result toggle is the exception and runs regardless, so one press can close the
                // zoom view and also toggle the result panel.
                boolean stayingOnThisActivity = false;

                // close zoom image view
                if (zoomImageView != null && zoomImageView.isShown()) {
                    exitZoomImage();
                    stayingOnThisActivity = true;
                } else if (fontDownloadPanel != null && fontDownloadPanel.isShown()) {
                    dismissMenuIfOpen(true);
                    stayingOnThisActivity = true;
                }

                if (messageBar != null && messageBar.toggleResultPanel()) {
                    stayingOnThisActivity = true;
                }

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

                // Releasing the audio player makes its menu layer visible again.
                if (!stayingOnThisActivity && audioPlayer != null && audioPlayer.isPrepared()) {
                    audioPlayer.release();

                    View audioPlayerLayer = findViewById(ResourceIds.ViewId.mor_audio_menu_layout);
                    if (audioPlayerLayer != null) {
                        audioPlayerLayer.setVisibility(View.VISIBLE);
                    }
                    stayingOnThisActivity = true;
                }

                if (!stayingOnThisActivity && backupManager != null && backupManager.isSearching()) {
                    dismissMenu();
                    stayingOnThisActivity = true;
                }

                if (!stayingOnThisActivity && floatWindow != null && floatWindow.isShown()) {
                    resetOverlays();
                    stayingOnThisActivity = true;
                }

                // go back in a focused web view of the sheet
                if (!stayingOnThisActivity && pageView != null) {
                    WebPanel webPanel = pageView.webPanel;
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

                // The activity finishes only when nothing above consumed the press and it is not
                // busy.
                if (isBusy || stayingOnThisActivity) {
                    return false;
                }

                finishWithResult();
                return true;

            case KeyEvent.KEYCODE_MENU:
                // The menu key is always consumed. It acts only when the menu panel exists,
                // isDestroyed is set and the audio player is not playing.
                if (fontDownloadPanel != null && isDestroyed && (audioPlayer == null || !audioPlayer.isPlaying())) {
                    if (fontDownloadPanel.isShown()) {
                        dismissMenuIfOpen(true);
                    } else {
                        showMenuLayouts();
                    }
                }
                return true;

            case KeyEvent.KEYCODE_SEARCH:
                if (messageBar != null) {
                    if (messageBar.isShown()) {
                        hideSearchView();
                    } else {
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
        // Window flags are recomputed before the superclass call on every multi-window change.
        updateWindowFlags();
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isReady is true while paused and set back to false in onResume.
        isReady = true;

        if (audioPlayer != null) {
            audioPlayer.release();
        }

        // cancel(false) does not interrupt a running background step. This only happens when the
        // activity is finishing.
        if (isFinishing() && asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(false);
        }

        // Position, settings and bookmarks are saved only when the result is still
        // RESULT_CANCELED, a book is named, a document is open and isDestroyed is set.
        if (resultCode == RESULT_CANCELED && bookName != null && bookSession.meclWrapper != null && isDestroyed) {
            if (pageView != null) {
                // The saved position is the midpoint of the visible text, with integer division.
                // Head 1000 and tail 1201 give 1100. A negative midpoint skips the bookmark.
                int position = (pageView.getTextPositionHead() + pageView.getTextPositionTail()) / 2;
                if (position >= 0) {
                    // The action is 0 when a new bookmark is created and 2 when an existing one is
                    // updated. It is passed on in the user data broadcast.
                    int action = 0;

                    Bookmark bookmark = BookmarkStorage.load(this, bookName, basePath);
                    if (bookmark == null) {
                        bookmark = new Bookmark();
                    } else {
                        action = 2;
                    }

                    bookmark.position = position;
                    BookmarkStorage.save(this, bookName, basePath, bookmark);

                    String appVersion    = HeadlineFormatter.formatAppVersion(this);
                    String mcbookVersion = getString(ResourceIds.StringId.mor_viewer_version);
                    String bookVersion   = HeadlineFormatter.formatBookVersion(bookSession.meclWrapper, bookCipher.hasMimeType);

                    MCBookUserdataContainer container = new MCBookUserdataContainer();
                    container.userdata = new MCBookUserdata(1);

                    bookmark.setUserdata(container.userdata);

                    container.userdata.appVersion = appVersion;
                    container.userdata.viewerVersion = mcbookVersion;
                    container.userdata.bookVersion = bookVersion;

                    sendUserDataBroadcast(action, container);
                }
            }

            final String bookId = bookName;

            final BookSession sess = this.bookSession;

            // Settings and bookmarks are written only when the session holds them.
            if (sess.viewerSettings != null) {
                ViewerSettings.readViewerSettings(sess.viewerInfo, sess.viewerSettings);

                final ContentSettingsTable table = ContentSettingsTable.getInstance();
                table.save(this, bookId, sess.viewerSettings);
            }

            if (sess.bookmarks != null) {
                final BookmarksTable table = BookmarksTable.getInstance();
                table.save(this, "", sess.bookmarks);
            }
        }

        // When paused but not finishing, the menu and the search view are closed so they are not
        // still open on return.
        if (!this.isFinishing()) {
            this.dismissMenuIfOpen(true);
            this.hideSearchView();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case requestCodeGrantPermission:
                // An empty result array means the request was interrupted and is treated like a
                // denial, posting 107. On a grant the source is reopened from the same Uri and
                // message 1 is sent again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.bookCipher = SourceUtils.openSource(contentUri != null ? contentUri.toString() : null, bookCallback);
                    sendHandlerMessage(requestCodeGrantPermission);
                } else {
                    postMessage(107);
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isReady = false;

        // The wake lock is renewed on resume and on every user interaction, so the timeout counts
        // from the last touch. Nothing is acquired when no timeout is configured.
        if (Constants.wakeLockTimeout != null) {
            final long timeout = Constants.wakeLockTimeout;
            WakeLockHelper.acquireWakeLock(this, timeout);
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
            WakeLockHelper.acquireWakeLock(this, timeout);
        }
        super.onUserInteraction();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (this.idleTimer != null) {
            SystemUiController controller = this.idleTimer;
            controller.hasFocus = hasFocus;
            // System bars are hidden again each time the window regains focus, for example after a
            // dialog closes.
            if (controller.hideEnabled && controller.hasFocus) {
                if (controller.immersiveMode) {
                    controller.enterImmersiveMode();
                } else {
                    controller.hideSystemUi(0L);
                }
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
            String targetApp  = context.getPackageName();
            String packageApp = intent.getPackage();
            // Only broadcasts explicitly addressed to this package are handled. An implicit
            // broadcast has a null package, does not match and is ignored.
            if (!TextUtils.equals(targetApp, packageApp)) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.equals(action, "jp.co.dalvozo.mcbook.intent.action.CLOSE_VIEWER")) {
                finishWithResult();
            } else if (TextUtils.equals(action, "jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_TO_VIEWER")) {
                String contentUri = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_URI");
                // The notice applies only when both the content Uri and the content id match this
                // book.
                if (TextUtils.equals(contentUri, MainActivity.this.contentUri.toString())) {
                    String contentId = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID");
                    if (TextUtils.equals(contentId, MainActivity.this.settings.contentId)) {
                        int modification = 0;

                        int userDataType = intent.getIntExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_TYPE", 0);
                        boolean showAlert = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.SHOW_ALERT", false);

                        // userDataType is a bit set. 0x1 jumps to the bookmark, while 0x2, 0x4 and
                        // 0x8 reload bookmarks, memos and highlights. Only the last three trigger
                        // a page redraw, so 0x6 reloads two lists and redraws once.
                        if ((userDataType & 0x1) != 0) {
                            gotoBookmark();
                        }

                        if ((userDataType & 0x2) != 0) {
                            loadBookmarks();
                            modification = 1;
                        }

                        if ((userDataType & 0x4) != 0) {
                            loadMemos();
                            modification = 1;
                        }

                        if ((userDataType & 0x8) != 0) {
                            loadHighlights();
                            modification = 1;
                        }

                        if (modification != 0 && pageView != null) {
                            MainActivity.this.pageView.requestPageTurn();
                        }

                        // The alert joins one word per set bit. 0x2|0x4|0x8 gives bookmark, comma,
                        // marker, and, memo. 0x2|0x4 gives bookmark, and, marker. A type of only
                        // 0x1 builds no text and shows no dialog.
                        if (showAlert) {
                            StringBuilder sb = new StringBuilder();
                            if ((userDataType & 0x2) != 0) {
                                String bookmark = MainActivity.this.getString(ResourceIds.StringId.mor_userdata_overwrite_alert_bookmark);
                                sb.append(bookmark);
                            }

                            if ((userDataType & 0x4) != 0) {
                                if (sb.length() > 0) {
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

                            if (sb.length() > 0) {
                                String body = MainActivity.this.getString(ResourceIds.StringId.mor_userdata_overwrite_alert_body);
                                sb.append(body);

                                // Any earlier overwrite alert is dismissed first, so at most one
                                // is shown.
                                if (MainActivity.this.alertDialog2 != null && MainActivity.this.alertDialog2.isShowing()) {
                                    MainActivity.this.alertDialog2.dismiss();
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                                builder.setTitle(ResourceIds.StringId.mor_userdata_overwrite_alert_title);
                                builder.setMessage(sb.toString());
                                builder.setPositiveButton(ResourceIds.StringId.mor_button_ok, null);
                                MainActivity.this.alertDialog2 = builder.create();
                                MainActivity.this.alertDialog2.show();
                            }
                        }
                    }
                }
            }
        }
    }
}
