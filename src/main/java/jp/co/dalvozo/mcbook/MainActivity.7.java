package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import java.io.File;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.annotation.AnnotationOverlay;
import jp.co.dalvozo.mcbook.annotation.FastForwardView;
import jp.co.dalvozo.mcbook.annotation.PinchFontSizeView;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.PermissionUtils;
import jp.co.dalvozo.mcbook.content.SystemUiController;
import jp.co.dalvozo.mcbook.contenttable.BookIndex;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.contenttable.PathTable;
import jp.co.dalvozo.mcbook.contenttable.SectionTable;
import jp.co.dalvozo.mcbook.model.BookSetting;
import jp.co.dalvozo.mcbook.model.Bookmark;
import jp.co.dalvozo.mcbook.model.CommonSetting;
import jp.co.dalvozo.mcbook.model.Marker;
import jp.co.dalvozo.mcbook.model.Memo;
import jp.co.dalvozo.mcbook.d.Setting;
import jp.co.dalvozo.mcbook.storage.BookSettingStorage;
import jp.co.dalvozo.mcbook.database.BookmarkStorage;
import jp.co.dalvozo.mcbook.storage.CommonSettingStorage;
import jp.co.dalvozo.mcbook.tts.AudioBookPlayer;
import jp.co.dalvozo.mcbook.ui.ReaderView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * Reader screen. Startup runs as a chain of handler messages. The storage check sends 4 and
 * openBook sends 6. applyViewerSettings sends 8, or holds it back while the slideshow task is
 * running. sendLoadCompleted sends 10.
 */
public class MainActivity extends Activity implements SheetView.PageUpdateListener, SheetView.PreDrawListener, MenuView.SliderEventListener {
    long startTime;

    /** スライドショータスク */
    private SlideshowTask config = null;

    /** 書籍のファイルパス */
    String bookPath = null;

    /** コンテンツキー */
    String bookName = null;

    /** 書籍管理オブジェクト */
    BookSession bookSession = null;

    /** 表示エンジンライブラリのアクセス補助クラス */
    MeclWrapper bookData = null;

    ContentSource bookCipher = null;

    /**
     * Stays -1 until applyViewerSettings sets it to 0.
     */
    int currentPage = -1;

    /** ファイル保存およびファイルアクセス時の基準パス */
    private String basePath = null;

    Uri contentUri = null;

    /** ビューア全体の設定情報 */
    MCBookViewerOptions settings = new MCBookViewerOptions();

    private boolean firstRun = true;
    private ContextThemeWrapper defaultTheme = null;
    private ContextThemeWrapper darkTheme = null;
    private ContextThemeWrapper darkDialogTheme = null;
    private ContextThemeWrapper configContext = null;
    ContextThemeWrapper activeTheme = null;
    ContextThemeWrapper themeContext = null;
    ContextThemeWrapper dialogContext = null;

    SheetView pageView = null;
    private FastForwardView cacheManager = null;
    private PinchFontSizeView bookmarkManager = null;
    private AnnotationOverlay pageLoader = null;
    private ReaderView backupManager = null;
    private ConfigView configView = null;

    ContentTables anchorTable = null;
    SectionTable.SectionRange firstSpread = null;
    private SectionTable.SectionRange imageRange = null;

    AudioBookPlayer audioBook = null;

    private FontDownloader fontDownloader = null;

    ArrayList<Bookmark> bookmarks = null;
    private ArrayList<Marker> fontList = null;
    ArrayList<Memo> memos = null;

    private Dialog configDialog = null;
    Dialog errorDialog = null;
    Dialog dialog = null;

    private final SystemUiController idleTimer = new SystemUiController();

    /**
     * -1 means no message is held back; see resumePendingMessage.
     */
    private int lastAnchorType = -1;

    final Handler handler = new ActivityHandler(this);

    /**
     * コンテンツ読み込み状態のビュー
     */
    private View contentView = null;

    private final Setting<Integer> pageObserver = new PageObserverSetting(this);

    /**
     * Rebuilds the settings dialog each time without showing it. Any dialog still showing is
     * dismissed, and the previous view's pages are released first. Nothing new is built when no
     * book is open.
     */
    private void showConfigDialog() {
        if( configDialog != null && configDialog.isShowing() )
            configDialog.dismiss();

        if( configView != null )
            configView.releasePages();

        MeclWrapper meclWrapper = bookSession.meclWrapper;
        if( meclWrapper == null )
            return;

        AudioBookPlayer.VoiceInfo.SpeakerInfo[] speakerInfo = null;
        // Speakers are queried only when the audio player exists and the TTS parameter table has
        // at least one entry. Otherwise the view receives null.
        if( audioBook != null
                && bookSession.contentTables != null
                && bookSession.contentTables.ttsParamTable != null
                && bookSession.contentTables.ttsParamTable.entry != null
                && bookSession.contentTables.ttsParamTable.entry.count != 0 )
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
        configView.setSettingValues(
                intBinding,
                boolBindingD,
                boolBindingC,
                boolBindingB,
                intBindingE,
                intBindingF,
                tenthsBinding,
                fontSizeSetting,
                lineSpacingSetting,
                nightModeSetting,
                colorSetting,
                brightnessSetting,
                displayLevelSetting,
                pageObserver
        );
        configView.initItems();
        if( fontDownloader != null ) {
            FontDownloader.FontDownloadInfo[] infos = fontDownloader.downloadInfos;
            configView.setDownloadFontInfo(infos);
            configView.setOnDownloadFontListener(fontPanelListener);
        }

        // 設定ダイアログの作成
        configDialog = new Dialog(dialogContext);
        configDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The width given here is replaced below by the mor_config_width dimension on the dialog
        // window.
        configDialog.addContentView(configView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        configDialog.setOnKeyListener(configView);
        configDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if( pageView != null )
                    pageView.setProgressViewGravity(Gravity.LEFT | Gravity.TOP);
                // The idle timer is paused while the dialog is up and restarted with zero delay on
                // dismiss.
                idleTimer.cancelScheduled();
            }
        });
        configDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // When an error dialog is showing, the guide callback, progress gravity and idle
                // timer are left as they are.
                if (errorDialog != null && errorDialog.isShowing())
                    return;
                if( guideCallback != null )
                    guideCallback.onViewTouch(pageView, false);
                if( pageView != null )
                    pageView.setProgressViewGravity(Gravity.CENTER);
                idleTimer.applyDelayed(0L);
            }
        });
        configDialog.setCancelable(true);
        configDialog.setCanceledOnTouchOutside(true);

        // ダイアログのサイズ調整
        configDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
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
            // WRITE is checked first. READ is requested only when WRITE is undeclared or already
            // granted, so each call requests at most one permission, with request code 1. A result
            // of 0 from checkSelfPermission means granted.
            if (PermissionUtils.isDeclared(activity, "android.permission.WRITE_EXTERNAL_STORAGE")
                    && activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                activity.requestPermissions(permissions, 1);
                requested = 1;
            } else if (PermissionUtils.isDeclared(activity, "android.permission.READ_EXTERNAL_STORAGE")
                    && activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != 0) {
                permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                activity.requestPermissions(permissions, 1);
                requested = 1;
            }
        }
        // Only reached when no request was issued: on API levels below 23, or when every declared
        // storage permission is already granted. After a request, this method ends without any
        // cleanup and without sending 4.
        if (requested == 0) {
            System.currentTimeMillis();
            String bookName = activity.bookName;
            String contentVersion = activity.settings.contentVersion;
            boolean forceClear = activity.settings.forceClearUserData;
            boolean clearCache = activity.settings.clearCacheOnOpen;
            // Runs before and independently of the version check, so the saved bookmark is removed
            // even when user data is kept.
            if (!activity.settings.keepLastPosition) {
                BookmarkStorage.deleteBookmark(activity, bookName);
            }
            // 同じ版であれば指定時のみ、異なる版であれば常に利用者データを消去する
            if (McBookUtils.isSameVersion(activity, bookName, contentVersion) ? forceClear : always) {
                McBookUtils.clearUserData(activity, bookName);
            }
            if (clearCache) {
                McBookUtils.clearCache(activity, bookName);
            }
            activity.sendHandlerMessage(4);
        }
    }

    private void gotoBookmark() {
        if( pageView != null ) {
            // Does nothing when there is no page view or no saved bookmark.
            Bookmark bookmark = BookmarkStorage.loadBookmark(MainActivity.this, bookName, basePath);
            if (bookmark != null)
                pageView.jumpToTextPosition(bookmark.textNo, true);
        }
    }

    static void resumePendingMessage(MainActivity activity) {
        // A positive lastAnchorType is a message held back by applyViewerSettings while the
        // slideshow task was running. It is sent once and reset to -1 so it cannot be sent again.
        // With nothing held back, the progress view is shown instead.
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
        BookCache.prepare(activity, activity.bookName);
        activity.startLoading(true, new PreparedCallback(activity));
    }

    /**
     * ファイルからマーカーを読み込む
     */
    private void loadMemos() {
        fontList = McBookUtils.loadMarkers(this, bookName, basePath);
        // The loop needs a non-null list; an empty one leaves nothing to flag. Spread mode follows
        // whether firstSpread is set, so this must run after that field is assigned.
        boolean isSpreadEnabled = (firstSpread != null);
        for( int i = 0, cnt = fontList.size(); i < cnt; i++ ) {
            fontList.get(i).setSpreadEnabled(isSpreadEnabled);
        }
    }

    /**
     * 表示エンジンで書籍を開く
     */
    static void openBook(MainActivity activity) {
        System.currentTimeMillis();
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        MeclWrapper mecl = new MeclWrapper();
        int result = mecl.open(activity.bookPath, displayMetrics.widthPixels, displayMetrics.heightPixels,
                McBookUtils.getWorkDirectory((Context) activity), activity.settings.contentKey);
        // A non-zero result from open is translated by mapRequestCode and posted. In that case
        // nothing is stored in the session or in ViewerState.
        if (result != 0) {
            activity.postMessage(mapRequestCode(result));
            return;
        }
        BookFileManager fileManager = new BookFileManager(activity);
        // Engine calls are made while holding the wrapper's monitor, as in the other engine calls
        // in this method.
        synchronized (mecl) {
            mecl.engine.setContentFileManager(fileManager);
        }
        // Verification is skipped entirely when the content source allows unverified content.
        // Otherwise a negative check posts 103 and stops before the wrapper is stored anywhere.
        if (!activity.bookCipher.allowUnverified && mecl.checkContent() < 0) {
            activity.postMessage(103);
            return;
        }
        // Text books get viewer type 0 and CJK handling. Each of the two steps checks isTextBook
        // on its own.
        if (mecl.isTextBook()) {
            synchronized (mecl) {
                mecl.engine.setViewerType(0);
            }
        }
        if (mecl.isTextBook()) {
            synchronized (mecl) {
                mecl.engine.enableCJK();
            }
        }
        SheetDrawUtils.setFitPageSpreadCenterImageToScreen(activity.settings.fitPageSpreadCenterImage);
        activity.fontDownloader = new FontDownloader(activity, mecl);
        activity.fontDownloader.callback = activity.fontDownloadCallback;
        // The wrapper reaches ViewerState and the session only after open and verification have
        // both succeeded.
        ViewerState.getInstance().meclWrapper = mecl;
        activity.bookSession.meclWrapper = mecl;
        McBookUtils.storeViewerInfo(activity, mecl.getViewerInfo(), activity.bookName, activity.settings.contentVersion);
        activity.sendHandlerMessage(6);
    }

    /**
     * ファイルからメモを読み込む
     */
    private void loadHighlights() {
        memos = McBookUtils.loadMemos(this, bookName, basePath);
        boolean isSpreadEnabled = (firstSpread != null);
        // Same spread rule as for markers, and the same need for a non-null list.
        for( int i = 0, cnt = memos.size(); i < cnt; i++ ) {
            memos.get(i).setSpreadEnabled(isSpreadEnabled);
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
        ViewerPresets presets = activity.settings.presets;
        ViewerState state = ViewerState.getInstance();
        // Requires openBook to have stored the wrapper in the session, because getViewerInfo is
        // called on it without a null check.
        ViewerInfo info = session.meclWrapper.getViewerInfo();
        state.bookIndex = new BookIndex(path);
        File file = new File(path);
        MeclWrapper mecl = session.meclWrapper;
        String name = file.getName();
        String contentDir = info.getContentDir(0);
        // Legacy settings are looked up by the book's file name, not by the content key. When
        // found, they are converted once. The text position is mapped through the engine, and the
        // settings are rewritten under the content key. The legacy file is then deleted, so this
        // branch does not run again.
        Object legacy = McBookUtils.loadLegacySettings(activity, name);
        if (legacy instanceof LegacySettings) {
            LegacySettings legacySettings = (LegacySettings) legacy;
            int[] positions = mecl.convertPositions(new int[]{legacySettings.textNo});
            Bookmark bookmark = new Bookmark();
            bookmark.textNo = positions[0];
            BookmarkStorage.saveBookmark(activity, bookName, contentDir, bookmark);
            CommonSetting migratedCommon = new CommonSetting();
            migratedCommon.brightness = legacySettings.brightness;
            migratedCommon.tapArea = legacySettings.tapArea;
            migratedCommon.orientation = legacySettings.orientation;
            migratedCommon.keepScreenOn = legacySettings.keepScreenOn == 1;
            migratedCommon.setCustomTextColor(legacySettings.customTextColor);
            migratedCommon.setCustomBackgroundColor(legacySettings.customBackgroundColor);
            CommonSettingStorage.getInstance().delete(activity, bookName);
            CommonSettingStorage.getInstance().save(activity, bookName, migratedCommon);
            BookSetting migratedBook = new BookSetting();
            migratedBook.charSize = legacySettings.charSize;
            migratedBook.lineFeed = legacySettings.lineFeed;
            migratedBook.charFeed = legacySettings.charFeed;
            migratedBook.fontId = legacySettings.fontId;
            migratedBook.fontWeight = legacySettings.fontWeight;
            migratedBook.downloadFontId = 0;
            migratedBook.marginLevel = legacySettings.marginLevel;
            migratedBook.direction = legacySettings.direction;
            migratedBook.ruby = legacySettings.ruby;
            migratedBook.multiColumn = legacySettings.multiColumn;
            migratedBook.background = legacySettings.background;
            migratedBook.reverse = legacySettings.reverse == 1;
            migratedBook.pageEffect = legacySettings.pageEffect;
            migratedBook.searchEngine = legacySettings.searchEngine;
            BookSettingStorage.getInstance().delete(activity, bookName);
            BookSettingStorage.getInstance().save(activity, bookName, migratedBook);
            new File(activity.getFilesDir(), name).delete();
        }
        // Bookmark and memo migration runs whether or not legacy settings were found.
        McBookUtils.migrateLegacyBookmarks(activity, mecl, name, bookName, contentDir);
        McBookUtils.migrateLegacyMemos(activity, mecl, name, bookName, contentDir);
        // The default* presets change the engine's ViewerInfo before it is copied into the
        // settings below, so stored user settings still take precedence over them. The presets
        // without that prefix are applied after the stored settings are loaded, so they override
        // them.
        if (presets != null) {
            if (presets.defaultDirection != null) {
                // Any non-zero direction becomes 1.
                info.setDirection(presets.defaultDirection.intValue() != 0 ? 1 : 0);
            }
            if (presets.defaultRuby != null) {
                info.setRuby(presets.defaultRuby.booleanValue() ? 1 : 0);
            }
            if (presets.defaultMultiColumn != null) {
                // true sets DanNum to 1. false resets it to 0 only when it is currently 1, so any
                // other value is kept.
                if (presets.defaultMultiColumn) {
                    info.setDanNum(1);
                } else if (info.getDanNum() == 1) {
                    info.setDanNum(0);
                }
            }
            if (presets.defaultDisableSpread != null) {
                info.setDisableMihiraki(presets.defaultDisableSpread.booleanValue() ? 1 : 0);
            }
            if (presets.defaultBackground != null) {
                // The background is applied only when the engine reports that option as valid.
                // Values outside 0 to 5 are ignored.
                int valid;
                switch (presets.defaultBackground) {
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
                    info.setBackground(presets.defaultBackground);
                }
            }
            if (presets.defaultCharSize != null) {
                int intValue = presets.defaultCharSize;
                // Clamped to 5..16 and stored in tenths: 20 becomes 160 and 3 becomes 50.
                if (intValue < 5) {
                    intValue = 5;
                } else if (intValue > 16) {
                    intValue = 16;
                }
                info.setCharSize(intValue * 10);
            }
            if (presets.defaultLineFeed != null) {
                // Line feed is stored in tenths and clamped to 15..19: 1.7 gives 17 and 2.5 gives
                // 19.
                int round = Math.round(presets.defaultLineFeed.floatValue() * 10.0F);
                if (round < 15) {
                    round = 15;
                } else if (round > 19) {
                    round = 19;
                }
                info.setLineFeed(round);
            }
            if (presets.defaultCharFeed != null) {
                // Character feed is stored in tenths and clamped to 10..14: 1.25 rounds to 13 and
                // 0.8 gives 10.
                int round = Math.round(presets.defaultCharFeed.floatValue() * 10.0F);
                if (round < 10) {
                    round = 10;
                } else if (round > 14) {
                    round = 14;
                }
                info.setCharFeed(round);
            }
            if (presets.defaultPageEffect != null) {
                int intValue = presets.defaultPageEffect;
                // Page effects outside 0..3 are ignored rather than clamped. The search engine
                // likewise accepts only 0 or 1.
                if (intValue >= 0 && intValue <= 3) {
                    info.setPageEffect(intValue);
                }
            }
            if (presets.defaultSearchEngine != null) {
                int intValue = presets.defaultSearchEngine;
                if (intValue >= 0 && intValue <= 1) {
                    info.setSearchEngine(intValue);
                }
            }
            if (presets.defaultDeviceRotation != null) {
                info.setDeviceRotation(presets.defaultDeviceRotation.booleanValue() ? 1 : 0);
            }
            // Validity presets can only switch an option off. A value of true or null leaves the
            // engine's validity unchanged.
            if (presets.directionValidity != null && !presets.directionValidity) {
                info.setDirectionValidity(presets.directionValidity);
            }
            if (presets.rubyValidity != null && !presets.rubyValidity) {
                info.setRubyValidity(presets.rubyValidity);
            }
            if (presets.autoColumnValidity != null && !presets.autoColumnValidity) {
                info.setAutoColumnValidity(presets.autoColumnValidity);
            }
            if (presets.mihirakiValidity != null && !presets.mihirakiValidity) {
                info.setMihirakiValidity(presets.mihirakiValidity);
            }
            if (presets.backgroundValidity != null && !presets.backgroundValidity) {
                info.setBackgroundValidity(presets.backgroundValidity);
            }
            if (presets.fontValidity != null && !presets.fontValidity) {
                info.setFontValidity(presets.fontValidity);
            }
            if (presets.characterSizeValidity != null && !presets.characterSizeValidity) {
                info.setCharacterSizeValidity(presets.characterSizeValidity);
            }
            if (presets.showStatusbarValidity != null && !presets.showStatusbarValidity) {
                info.setShowStatusbarValidity(presets.showStatusbarValidity);
            }
            if (presets.showGestureGuideValidity != null && !presets.showGestureGuideValidity) {
                info.setShowGestureGuideValidity(presets.showGestureGuideValidity);
            }
            if (presets.showMemoIconValidity != null && !presets.showMemoIconValidity) {
                info.setShowMemoIconValidity(presets.showMemoIconValidity);
            }
            if (presets.pageEffectValidity != null && !presets.pageEffectValidity) {
                info.setPageEffectValidity(presets.pageEffectValidity);
            }
            if (presets.searchWebSiteValidity != null && !presets.searchWebSiteValidity) {
                info.setSearchWebSiteValidity(presets.searchWebSiteValidity);
            }
            if (presets.tapAreaValidity != null && !presets.tapAreaValidity) {
                info.setTapAreaValidity(presets.tapAreaValidity);
            }
        }
        // All three settings start from the engine values, which already include the default*
        // presets above.
        SettingUtils.copy(info, session.commonSetting);
        SettingUtils.copy(info, session.bookSetting);
        SettingUtils.copy(info, session.viewSetting);
        // Common settings are loaded under an empty key, so all books share them. Book settings
        // are keyed by content key.
        CommonSettingStorage.getInstance().load(activity, "", session.commonSetting);
        // When a stored book setting exists, it drives the view. Otherwise the engine values in
        // viewSetting are used to seed bookSetting.
        if (BookSettingStorage.getInstance().load(activity, bookName, session.bookSetting)) {
            SettingUtils.copy(session.bookSetting, session.viewSetting);
        } else {
            SettingUtils.copy(session.viewSetting, session.bookSetting);
        }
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
            if (presets.brightness != null) {
                // 0.4〜1.0 の明るさを 0〜128 の値に変換する
                common.brightness = Math.round((presets.brightness.floatValue() - 0.4F) / 0.6F * 128.0F);
            }
            BookSetting book = session.bookSetting;
            if (presets.direction != null) {
                book.direction = presets.direction.intValue() != 0 ? 1 : 0;
            }
            if (presets.ruby != null) {
                book.ruby = presets.ruby.booleanValue() ? 1 : 0;
            }
            if (presets.multiColumn != null) {
                book.multiColumn = presets.multiColumn.booleanValue() ? 1 : 0;
            }
            if (presets.disableSpread != null) {
                book.disableSpread = presets.disableSpread.booleanValue() ? 1 : 0;
            }
            // Uses the same validity check as the default background, with option 4 stored as
            // described below.
            if (presets.background != null) {
                int valid;
                switch (presets.background) {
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
                    // 反転表示は背景 0 と反転フラグで表す
                    if (presets.background.intValue() == 4) {
                        book.background = 0;
                        book.reverse = true;
                    } else {
                        book.background = presets.background;
                        book.reverse = false;
                    }
                }
            }
            if (presets.charSize != null) {
                int intValue = presets.charSize;
                if (intValue < 5) {
                    intValue = 5;
                } else if (intValue > 16) {
                    intValue = 16;
                }
                book.charSize = intValue * 10;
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
            if (presets.charFeed != null) {
                int round = Math.round(presets.charFeed.floatValue() * 10.0F);
                // Same 10..14 clamp as the default character feed: 1.6 gives 14.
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
            if (presets.pageEffect != null) {
                int intValue = presets.pageEffect;
                if (intValue >= 0 && intValue <= 3) {
                    book.pageEffect = intValue;
                }
            }
            if (presets.searchEngine != null) {
                int intValue = presets.searchEngine;
                if (intValue >= 0 && intValue <= 1) {
                    book.searchEngine = intValue;
                }
            }
            // Copies the overridden book settings into the view settings. Without presets, the
            // copy above already did this.
            SettingUtils.copy(session.bookSetting, session.viewSetting);
        }
        activity.bookSession.meclWrapper.getViewerInfo();
        activity.toggleFullScreen();
        // The starting page is reset to 0, and basePath is taken from path-table entry 0. basePath
        // stays null when the index or table is missing or empty. Bookmark, marker and memo
        // loading all use basePath.
        activity.currentPage = 0;
        int index = activity.currentPage;
        String entryPath = null;
        BookIndex bookIndex = ViewerState.getInstance().bookIndex;
        if (bookIndex != null) {
            PathTable pathTable = bookIndex.pathTable;
            if (pathTable != null) {
                PathTable.Entry[] entries = pathTable.entries;
                if (entries != null && index >= 0 && index < entries.length) {
                    entryPath = entries[index].path;
                }
            }
        }
        activity.basePath = entryPath;
        // タスク実行中であれば完了後に送るメッセージとして保持する
        if (activity.config != null && activity.config.getStatus() != AsyncTask.Status.FINISHED) {
            // Held for resumePendingMessage, which sends it and resets the field to -1.
            activity.lastAnchorType = 8;
            return;
        }
        activity.sendHandlerMessage(8);
    }

    private void notifyViewerOpened() {
        if( guideCallback != null )
            guideCallback.onViewTouch(pageView, true);
    }

    static void sendLoadCompleted(MainActivity activity) {
        activity.sendHandlerMessage(10);
    }

    /**
     * コンテンツ読み込み状態のビューを画面に表示する
     */
    private void showProgress() {
        // The progress view is inflated once and reused. Its touch listener consumes every event,
        // so the page beneath cannot be operated while loading.
        if( contentView == null ) {
            contentView = View.inflate(activeTheme, ResourceIds.LayoutId.mor_progress, null);
            contentView.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        // Added only when detached, so repeated calls do not attach it twice. Adding a view that
        // already has a parent throws.
        if( contentView.getParent() == null ) {
            FrameLayout layout = (FrameLayout) findViewById(ResourceIds.ViewId.mor_root_layout);
            layout.addView(contentView);
        }
    }

    static void reloadBook(MainActivity activity) {
        activity.showProgress();
        activity.startLoading(false, new ReloadCallback(activity));
    }

    /**
     * コンテンツロード状態のビューを画面から削除する
     */
    final void hideProgress() {
        // Removal is posted through handler, so it runs on the handler's thread rather than the
        // caller's. It runs after any messages already queued.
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
}
