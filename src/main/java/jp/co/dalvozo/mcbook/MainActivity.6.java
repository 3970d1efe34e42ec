package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.dalvozo.mcbook.annotation.FastForwardView;
import jp.co.dalvozo.mcbook.annotation.PinchFontSizeView;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.annotation.ZoomImageView;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.content.IoUtils;
import jp.co.dalvozo.mcbook.content.SystemUiController;
import jp.co.dalvozo.mcbook.contenttable.ContentInfo;
import jp.co.dalvozo.mcbook.contenttable.ContentMetadata;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.contenttable.NoteTable;
import jp.co.dalvozo.mcbook.contenttable.SectionTable;
import jp.co.dalvozo.mcbook.preference.GeneralPreference;
import jp.co.dalvozo.mcbook.preference.ViewerPreference;
import jp.co.dalvozo.mcbook.ui.BackupManager;
import jp.co.dalvozo.mcbook.ui.SelectionController;
import jp.co.dalvozo.mcbook.widget.AudioMenuView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.GestureGuideView2;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.PopupMarkerMenu;
import jp.co.dalvozo.mcbook.widget.PopupSelectionMenu;
import jp.co.dalvozo.mcbook.widget.RightDrawerMenu;
import jp.co.dalvozo.mcbook.widget.SearchPanel;
import jp.co.dalvozo.mcbook.widget.TapAreaSettingView;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * Most views and dialogs are nullable fields. Null means not built yet or dropped, and the build
 * methods check for it before creating.
 */
public class MainActivity extends Activity implements SheetView.PageUpdateListener, SheetView.PreDrawListener, MenuView.SliderEventListener {

    long startTime;
    long lastResumeTime;
    String contentId = null;
    BookSession bookSession = null;
    int currentPage = -1;
    ContextThemeWrapper activeTheme = null;
    ContextThemeWrapper overlayTheme = null;
    ContextThemeWrapper dialogContext = null;
    SheetView pageView = null;
    private FastForwardView cacheManager = null;
    private PinchFontSizeView bookmarkManager = null;
    private BackupManager backupManager = null;
    MenuView fontDownloadPanel = null;
    private RightDrawerMenu bookmarkPanel = null;
    AudioMenuView audioMenu = null;
    private SearchPanel messageBar = null;
    private ConfigView configView = null;
    private PopupSelectionMenu indexPanel = null;
    PopupMarkerMenu markerMenu = null;
    private ZoomImageView zoomImageView = null;
    private GestureGuideView2 gestureGuideView = null;
    ContentTables anchorTable = null;
    private SectionTable annotationList = null;
    private NoteTable layoutSettings = null;
    NoteTable.Entry firstSpread = null;
    PageHistory contentTableController = null;
    private Dialog configDialog = null;
    Dialog tapAreaDialog = null;
    Dialog alertDialog = null;
    boolean isLandscape = false;
    private boolean contentLoaded = false;
    private boolean isDestroyed = false;
    private final SystemUiController idleTimer = new SystemUiController();
    final Handler handler = new MainHandler(this);
    private View contentView = null;

    static void showTapAreaSetting(final MainActivity activity) {
        final TapAreaSettingView settingView = new TapAreaSettingView(activity);
        settingView.setOnTapAreaSettingEventListener(new TapAreaSettingView.OnTapAreaSettingEventListener() {
            @Override
            public void onClose() {
                if (activity.tapAreaDialog != null) {
                    activity.tapAreaDialog.dismiss();
                }
            }
        });
        settingView.setValueControllers(activity.intBinding);
        final ViewerPreference preference = activity.bookSession.viewerPreference;
        settingView.setTapAreas(preference.tapAreaHorizontal, preference.tapAreaVertical);
        activity.tapAreaDialog = new Dialog(activity, android.R.style.Theme_Translucent);
        // requestWindowFeature has to be called before setContentView, or Android throws.
        activity.tapAreaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.tapAreaDialog.setContentView(settingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        activity.tapAreaDialog.setCancelable(true);
        activity.tapAreaDialog.getWindow().setWindowAnimations(ResourceIds.StyleId.Dalvozo_Animation_Dialog);
        activity.tapAreaDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The dismiss listener nulls the field, so onClose's null check skips a dialog that is
        // already gone.
        activity.tapAreaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearTapAreaDialog(activity);
            }
        });
        activity.tapAreaDialog.show();
    }

    /**
     * Always returns null; callers get no information from the result.
     */
    static ZoomImageView clearZoomImageView(MainActivity activity) {
        activity.zoomImageView = null;
        return null;
    }

    /**
     * Always returns null; it only clears the field.
     */
    static Dialog clearTapAreaDialog(MainActivity activity) {
        activity.tapAreaDialog = null;
        return null;
    }

    static void clearSelections(MainActivity activity) {
        // pageView must already be set; the backup manager is refreshed only if one exists.
        activity.pageView.clearSelection();
        if (activity.backupManager != null) {
            activity.backupManager.refresh();
        }
    }

    static void showLicense(MainActivity activity) {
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
            IoUtils.closeQuietly(freetypeReader);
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
            IoUtils.closeQuietly(htsReader);
        }
        ((TextView) view.findViewById(ResourceIds.ViewId.mor_license_hts)).setText(htsText.toString());

        new AlertDialog.Builder(activity.dialogContext)
                .setView(view)
                .setPositiveButton(ResourceIds.StringId.mor_button_close, null)
                .show();
    }

    static void confirmDial(final MainActivity activity, final String number) {
        // Only the displayed text loses the "tel:" prefix; dial still receives the original
        // string. For example, "tel:123" is shown as "123" and dialled as "tel:123".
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
     * The idle timer is resumed only when asked to and while the search panel is not visible,
     * because an open search panel keeps the timer cancelled. Returns false when the menu panel
     * has not been built.
     */
    private boolean hideMenu(boolean resumeTimer) {
        final boolean hidden = fontDownloadPanel != null ? fontDownloadPanel.hideMenuLayouts(true) : false;
        if ((messageBar == null || messageBar.getVisibility() != View.VISIBLE) && resumeTimer) {
            idleTimer.applyDelayed(400L);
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
        activity.showToast(text, (Integer) null);
    }

    /**
     * Compares against RESULT_CANCELED, which is 0, so 0 passes through as 0. Otherwise 2 gives
     * 104, 3 gives 102, 4 gives 105, and every other value, including 1 and negatives, gives 103.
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
            final GeneralPreference preference = activity.bookSession.generalPreference;
            activity.openUrl(String.format(UrlFormats.SEARCH_URL,
                    GeneralPreference.toSearchParameter(preference.searchSite),
                    URLEncoder.encode(text, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            activity.showToast(activity.getString(ResourceIds.StringId.mor_error_not_searchable), (Integer) null);
        }
    }

    final void sendHandlerMessage(int msg) {
        this.handler.sendEmptyMessage(msg);
    }

    static void shareText(MainActivity activity, String text) {
        final ContentInfo content = ContentManager.getInstance().currentContent;
        ContentMetadata metadata;
        ContentMetadata.Bibliography bibliography;
        // The quote suffix is added only when content, metadata and bibliography are all present;
        // otherwise the text is shared as is.
        if (content != null && (metadata = content.metadata) != null) {
            bibliography = metadata.bibliography;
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
        // Runs only when landscape and content is loaded. The resume time and destroyed flag are
        // reset before the page view is asked to refresh.
        if (this.isLandscape && this.contentLoaded) {
            this.lastResumeTime = System.currentTimeMillis();
            this.isDestroyed = false;
            this.pageView.requestRefresh();
        }
    }

    final void sendPositionMessage(int position) {
        // Message 255 carries the position in arg1; arg2 is always 0.
        this.handler.sendMessage(this.handler.obtainMessage(255, position, 0));
    }

    static void openLink(MainActivity activity, String url) {
        activity.openUrl(url);
    }

    private void updateMenuViews() {
        final RelativeLayout menuLayout = (RelativeLayout)findViewById(ResourceIds.ViewId.mor_menu_layout);
        final ViewerInfo viewerInfo = this.bookSession.meclWrapper.getViewerInfo();

        // This must be read before detachView runs, because afterwards the view has no parent.
        // Progress is shown only when a content view was actually on screen.
        final boolean attached =
                contentView != null &&
                contentView.getParent() instanceof ViewGroup;
        detachView(contentView);
        contentView = null;

        if (attached) {
            showProgress();
        }

        // The menu panel is created only once and rethemed with initViews afterwards. The
        // listeners and history buttons below are reapplied on every call.
        if (fontDownloadPanel == null) {
            fontDownloadPanel = new MenuView(activeTheme);
            fontDownloadPanel.hideMenuLayouts(false);
            fontDownloadPanel.setSheetController(pageView);
            fontDownloadPanel.setValueControllers(intBinding);
            fontDownloadPanel.setOnSliderEventListener(this);
            fontDownloadPanel.setUserDataController(annotationListener);
            fontDownloadPanel.setContentTables(anchorTable);
            menuLayout.addView(fontDownloadPanel, -1, -1);

        } else {
            fontDownloadPanel.initViews(activeTheme);
        }

        fontDownloadPanel.setMenuViewEventListener(drawerListener);
        fontDownloadPanel.setMenuItemOnLongClickListener(menuLongClickListener);
        fontDownloadPanel.updateHistoryButtons(contentTableController);

        if (bookmarkPanel == null) {
            bookmarkPanel = new RightDrawerMenu(this.dialogContext, viewerInfo);
            final RightDrawerMenu drawerMenu = bookmarkPanel;
            drawerMenu.primarySetting = invertedBoolBinding;
            drawerMenu.secondarySetting = boolBinding;
            bookmarkPanel.menuClickListener = menuClickListener;
        } else {
            final RightDrawerMenu drawerMenu = bookmarkPanel;
            drawerMenu.dialogContext = this.dialogContext;
            if (drawerMenu.dialog != null) {
                final Dialog dialog = drawerMenu.dialog;
                final int scrollY = drawerMenu.menuView != null ? drawerMenu.menuView.getScrollY() : 0;
                // The dialog and menu view fields are cleared so that showDialog builds a fresh
                // dialog with the new dialog context. The scroll offset is read first because
                // menuView is gone after this.
                drawerMenu.dialog = null;
                drawerMenu.menuView = null;
                // reopen the drawer with the new context and restore its scroll position
                if (dialog.isShowing()) {
                    dialog.getWindow().setWindowAnimations(ResourceIds.StyleId.Dalvozo_Animation_Dialog_Fade);
                    // Dismissal of the old dialog is posted, so it runs after the replacement
                    // below has been shown in this pass. The fade animation set above applies to
                    // that delayed dismiss.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                    drawerMenu.showDialog(true);
                    // The scroll offset is only restored when showDialog produced a menu view. A
                    // drawer whose old dialog was not showing is simply dropped and not reopened.
                    if (drawerMenu.menuView != null) {
                        drawerMenu.menuView.restoreScrollY(scrollY);
                    }
                }
            }
        }

        // The search panel is created hidden and added only once; later calls just re-inflate it
        // with the current theme.
        if (messageBar == null) {
            messageBar = new SearchPanel(activeTheme);
            messageBar.setVisibility(View.INVISIBLE);
            messageBar.setSearchListener(new SearchPanel.SearchListener() {
                @Override
                public final void onPanelOpened() {
                    idleTimer.cancelScheduled();
                    SelectionController selection = pageView.getSheetSelection();
                    if (selection != null) {
                        selection.setSearching(true);
                    }
                    if (backupManager != null) {
                        backupManager.setFullscreen(true);
                    }
                }
                @Override
                public final void onMatchSelected(int start, int length) {
                    jumpToPosition(start, length, false);
                }
                @Override
                public final void onPanelClosed() {
                    idleTimer.applyDelayed(400L);
                    SelectionController selection = pageView.getSheetSelection();
                    if (selection != null) {
                        selection.setSearching(false);
                    }
                    if (backupManager != null) {
                        backupManager.setFullscreen(false);
                    }
                    // Closing the search pushes the position held before searching onto the page
                    // history. Selections in both the sheet and the backup renderer are then
                    // cleared.
                    selectContentTablePosition(messageBar.getOriginalPosition());
                    pageView.clearSelection();
                    if (backupManager != null) {
                        SheetView renderer = backupManager.getRenderer();
                        if (renderer != null) {
                            renderer.clearSelection();
                        }
                    }
                }
            });
            messageBar.setSearchController(new SearchPanel.SearchController() {
                @Override
                public final int searchCount(String searchString, int[] positions, int[] lengths) {
                    return bookSession.meclWrapper.searchFullText(searchString, positions, lengths);
                }
                @Override
                public final String previewText(int position) {
                    return HeadlineFormatter.format(
                            bookSession.meclWrapper, layoutSettings, annotationList,
                            position, -1, 80);
                }
            });
            messageBar.setSheetController(pageView);
            messageBar.setValueControllers(intBinding);
            messageBar.setContentTables(anchorTable);
            menuLayout.addView(messageBar, -1, -1);

        } else {
            messageBar.inflateViews(activeTheme);
        }

        messageBar.setButtonOnLongClickListener(menuLongClickListener);

        // The index panel and marker menu are detached and nulled here. Unlike the menu and search
        // panels, they are not rebuilt in this method.
        detachView(indexPanel);
        indexPanel = null;

        detachView(markerMenu);
        markerMenu = null;

        // Rebuilding the config dialog loses its state, so the detail expansion and scroll offset
        // are captured first and reapplied afterwards. The menu is shown again only if the old
        // dialog was visible. With no dialog, both fields are reset to null.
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
            showConfigDialog();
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

        if (gestureGuideView != null) {
            gestureGuideView.applyTheme(activeTheme);
        }
    }

    /**
     * Does nothing until a history controller exists; otherwise the position is pushed onto the
     * history.
     */
    final void selectContentTablePosition(int position) {
        if (contentTableController == null) {
            return;
        }
        contentTableController.pushPage(position);
    }

    static void dial(MainActivity activity, String number) {
        // The prefix is added only when it is missing, so "123" and "tel:123" both become
        // "tel:123".
        final String prefix = !number.startsWith("tel:") ? "tel:" : "";
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(prefix + number));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.showToast(activity.getString(ResourceIds.StringId.mor_error_not_supported), (Integer) null);
        }
    }

    private String formatPositionText(int position) {
        // Positions at or after the first note entry show the note title instead of a percentage.
        if (firstSpread != null && position >= firstSpread.startPosition) {
            return getString(ResourceIds.StringId.mor_note_title);
        }

        // The float casts keep the fraction; integer division would give 0 for every position
        // before the end. For example, position 250 with a content size of 1000 gives 0.25, shown
        // as 25.
        final float posCurrent = (float)position / (float)this.bookSession.meclWrapper.getViewerInfo().getContentSize(this.currentPage);
        return getString(ResourceIds.StringId.mor_common_position_value_format, (float)(posCurrent * 100.0f));
    }

    private void setupSheetViews() {
        pageView.inflateProgress(activeTheme);

        // Old overlays are detached before new ones are made, so repeated calls do not stack
        // views. The fast-forward view is added last, so it is drawn above the pinch view.
        detachView(bookmarkManager);
        bookmarkManager = new PinchFontSizeView(activeTheme);
        bookmarkManager.setPinchFontSizeCallback(pageView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        pageView.addView(bookmarkManager, params);
        pageView.setSheetPinchFontSize(bookmarkManager);

        detachView(cacheManager);
        cacheManager = new FastForwardView(activeTheme);
        cacheManager.setSheetViewCallback(pageView);
        cacheManager.setFastForwardCallback(pageView);
        cacheManager.setContentTableCallback(resourceProvider);
        cacheManager.setPopup(false);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        pageView.addView(cacheManager, params2);
        pageView.setSheetFastForward(cacheManager);
    }

    static void composeMail(MainActivity activity, String address) {
        // As with dial, "mailto:" is added only when absent, so a bare address and a prefixed one
        // give the same URI.
        final String prefix = !address.startsWith("mailto:") ? "mailto:" : "";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + address));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.showToast(activity.getString(ResourceIds.StringId.mor_error_not_supported), (Integer) null);
        }
    }

    private String formatPreviewText(int position) {
        String head = HeadlineFormatter.format(
                this.bookSession.meclWrapper, this.layoutSettings, this.annotationList,
                position, -1, 80);
        // A null headline is formatted as an empty string, so the preview format always gets an
        // argument.
        return getString(ResourceIds.StringId.mor_common_preview_format, head != null ? head : "");
    }

    private void showMenuLayouts() {
        if (fontDownloadPanel == null) {
            return;
        }
        // The search panel is closed and the idle timer cancelled before the bars are shown. Each
        // bar animates in only if it was not already visible, so repeated calls do not replay the
        // slide.
        hideSearchView();
        idleTimer.cancelScheduled();
        if (fontDownloadPanel != null) {
            final MenuView menuView = fontDownloadPanel;
            final View topLayout = menuView.rootView.findViewById(ResourceIds.ViewId.mor_menu_top_layout);
            if (topLayout.getVisibility() != View.VISIBLE) {
                topLayout.setVisibility(View.VISIBLE);
                topLayout.startAnimation(AnimationUtils.loadAnimation(menuView.getContext(), ResourceIds.AnimId.mor_menu_slide_in_top));
            }
            final View bottomLayout = menuView.rootView.findViewById(ResourceIds.ViewId.mor_menu_bottom_layout);
            if (bottomLayout.getVisibility() != View.VISIBLE) {
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout.startAnimation(AnimationUtils.loadAnimation(menuView.getContext(), ResourceIds.AnimId.mor_menu_slide_in_bottom));
            }
            menuView.slider.setDirection(menuView.getDirection());
            menuView.slider.setMax(menuView.getSectionLength());
            menuView.slider.setPagePosition(menuView.sheetController.getDisplayTextPosition());
            menuView.updateViews();
        }
    }

    static void showMessageDialog(MainActivity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.dialogContext);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setPositiveButton(ResourceIds.StringId.mor_button_ok, null);
        AlertDialog dialog = builder.create();
        // Only outside touches are blocked; the dialog is still cancelable, so the back key closes
        // it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void hideSearchView() {
        if (messageBar == null) return;
        messageBar.hidePanel();
    }

    final void exitZoomImage() {
        if (zoomImageView != null) {
            // The view is hidden at once but is only removed from its parent, and the field
            // cleared, when the exit animation ends. View mode 0 uses the zoom exit animation; any
            // other mode fades.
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
                    // The guide callback is told about the touch only when there is no backup
                    // manager or it is not searching.
                    if (backupManager == null || !backupManager.isSearching()) {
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
        if (SystemUiController.hasJellyBean()) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (this.idleTimer != null) {
                this.idleTimer.attach(this.getWindow(),
                        !CompatUtils.isInMultiWindowModeCompat(this));
                final boolean immersive = this.idleTimer.immersive;
                final boolean layoutFullScreen = this.idleTimer.layoutFullScreen;
                // A top margin is needed only when layout extends under the status bar without
                // immersive mode. In every other case the margin is reset to 0, so an earlier
                // margin does not linger.
                final boolean stableLayout = (immersive == false && layoutFullScreen == true);
                final View targetView = this.findViewById(ResourceIds.ViewId.mor_sheet_layout);
                if (targetView != null) {
                    final ViewGroup.LayoutParams param = targetView.getLayoutParams();
                    if (param instanceof FrameLayout.LayoutParams) {
                        int margin = 0;
                        if (stableLayout) {
                            // ステータスバー分は空ける
                            margin = McBookUtils.getStatusBarHeight(this);
                            // A status bar height of zero or less falls back to a dimension
                            // resource, with a separate value from Android M on.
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
            // Before Jelly Bean, the window fullscreen flag is used instead of the system UI
            // controller.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

}
