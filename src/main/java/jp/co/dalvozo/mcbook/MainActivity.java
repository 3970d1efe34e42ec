package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.annotation.AnnotationOverlay;
import jp.co.dalvozo.mcbook.annotation.FastForwardView;
import jp.co.dalvozo.mcbook.annotation.FreeArea;
import jp.co.dalvozo.mcbook.annotation.PinchFontSizeView;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.annotation.ZoomImageView;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.SystemUiController;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.contenttable.LinkSvgFile;
import jp.co.dalvozo.mcbook.contenttable.LinkTable;
import jp.co.dalvozo.mcbook.contenttable.NoteTable;
import jp.co.dalvozo.mcbook.contenttable.SectionTable;
import jp.co.dalvozo.mcbook.tts.AudioBookPlayer;
import jp.co.dalvozo.mcbook.ui.AnchorTouchListener;
import jp.co.dalvozo.mcbook.ui.AudioPlayer;
import jp.co.dalvozo.mcbook.ui.PanelController;
import jp.co.dalvozo.mcbook.ui.ReaderView;
import jp.co.dalvozo.mcbook.ui.SelectionController;
import jp.co.dalvozo.mcbook.ui.SheetController;
import jp.co.dalvozo.mcbook.ui.SheetViewCallback;
import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.mcbook.userdata.CommonSetting;
import jp.co.dalvozo.mcbook.userdata.Marker;
import jp.co.dalvozo.mcbook.userdata.Memo;
import jp.co.dalvozo.mcbook.video.VideoPlayerView;
import jp.co.dalvozo.mcbook.widget.AudioBookMenuView;
import jp.co.dalvozo.mcbook.widget.AudioMenuView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.GestureGuideView2;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.PopupMarkerMenu;
import jp.co.dalvozo.mcbook.widget.PopupSelectionMenu;
import jp.co.dalvozo.mcbook.widget.RightDrawerMenu;
import jp.co.dalvozo.mcbook.widget.SearchPanel;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * Reader activity that takes page updates, pre-draw notices and menu slider events. Most fields
 * start null and are expected to be assigned before the callbacks below use them.
 */
public class MainActivity extends Activity
    implements SheetView.PageUpdateListener, SheetView.PreDrawListener, MenuView.SliderEventListener {

    private AlertDialog alertDialog;

    private AsyncTask<String, String, Integer> asyncTask;

    long startTime;
    long lastResumeTime;

    boolean isReady = false;
    int resultCode = 0;

    private SlideshowTask config = null;

    String bookPath  = null;
    String bookName  = null;
    BookSession bookSession = null;
    MeclWrapper bookData = null;
    ContentSource bookCipher = null;

    int currentPage  = -1;

    private String basePath  = null;

    Uri contentUri  = null;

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

    AnnotationOverlay pageInfo = null;

    jp.co.dalvozo.mcbook.widget.SheetView searchView = null;

    MenuView fontDownloadPanel = null;

    private RightDrawerMenu bookmarkPanel = null;

    AudioMenuView audioMenuView = null;

    AudioBookMenuView audioBookBar = null;

    private SearchPanel messageBar = null;

    private ConfigView configView = null;

    private PopupSelectionMenu indexPanel = null;

    PopupMarkerMenu markerMenu = null;

    private ZoomImageView zoomImageView = null;

    private GestureGuideView2 gestureGuideView = null;

    ContentTables anchorTable = null;

    private NoteTable annotationList = null;

    private SectionTable layoutSettings = null;

    SectionTable.SectionRange firstSpread = null;

    private SectionTable.SectionRange imageRange = null;

    AudioPlayer audioMedia = null;

    AudioPlayer audioPlayer = null;
    AudioBookPlayer audioBook = null;

    private FontDownloader fontDownloader = null;

    /**
     * The list of bookmarks.
     */
    ArrayList<Bookmark> bookmarks = null;

    private ArrayList<Marker> fontList = null;

    /**
     * The list of memos.
     */
    ArrayList<Memo> memos = null;

    NavigationHistory contentTableController = null;

    private PageChangeHandler syncState = null;

    Dialog memoDetailDialog = null;

    private Dialog bookmarkDialog = null;

    private Dialog configDialog = null;

    private Dialog errorDialog = null;

    Dialog bookmarkDialog2 = null;

    Dialog dialog = null;

    private Dialog alertDialog2 = null;

    private Toast toast = null;

    private boolean isMenuShown = false;

    boolean isLandscape = false;

    private boolean contentLoaded = false;

    private boolean isDestroyed = false;

    boolean isBusy = false;

    private final SystemUiController systemUiController = new SystemUiController();

    private boolean finishing = false;

    /**
     * Returns bookSession.mecl, so bookSession has to be assigned before the content source calls
     * back.
     */
    final ContentSource.Host bookCallback  = new ContentSource.Host() {

        @Override
        public final MeclWrapper getSession() {
            return bookSession.mecl;
        }
    };

    private ViewerReceiver receiver = null;
    private int lastAnchorType = -1;
    final Handler handler = new ActivityHandler(this);
    private String lastSearchText = null;
    private LinkSvgFile hitRegion = null;

    /**
     * Page viewer callback (guide display, font download notice, popup menus, selection, taps).
     */
    final SheetController     viewerCallback = new SheetController() {

        // Collapses any open audio menu and expanded audiobook bar.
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

        @Override
        public final void drawSheet(SheetViewCallback page, int x, int y, int flags) {

            // Without a guide callback the swipe is dropped.
            if (guideCallback == null) {
                return;
            }

            page.getView();
            guideCallback.onSwipe(x, y, flags);
        }

        @Override
        public final void setSheetInfo(SheetViewCallback page, SheetInfo infos) {

            // The touch is forwarded to the guide only while the menu layouts are shown.
            if (isMenuShown && guideCallback != null) {
                View view = page.getView();
                guideCallback.onViewTouch(view, true);
            }

            CommonSetting param = bookSession.commonSetting;

            // The missing-font check runs only when a downloader exists and the font alert is
            // turned on.
            if (fontDownloader != null && param.fontAlertEnabled) {
                FontDownloader downloader = fontDownloader;
                List<FontDownloader.FontDownloadInfo> list;

                // A null list means no dialog is offered for this sheet.
                if (downloader.checked) {
                    list = null;
                } else {
                    list = new ArrayList<>();
                    // Fills usedFontNos for this sheet; a count above zero at index fontNo means
                    // that font is drawn here.
                    infos.getUsedFontNoList(downloader.usedFontNos);
                    ViewerInfo viewerInfo = downloader.bookData.getViewerInfo();
                    int fontCount = viewerInfo.getFontCount();
                    FontDownloader.FontDownloadInfo[] fonts = downloader.fonts;
                    // Set when a not yet notified font is missing from the viewer's fonts.
                    boolean missing = false;

                    if (fonts != null) {
                        for (int index = 0; index < fonts.length; index++) {
                            FontDownloader.FontDownloadInfo font = fonts[index];

                            // Only fonts in state 0 that have not been offered yet are checked.
                            if (font.state == 0 && !font.notified) {
                                int fontNo = font.fontNo;
                                boolean installed = false;

                                // Linear search of the viewer's installed fonts by number.
                                for (int i = 0; i < fontCount; i++) {
                                    if (fontNo == viewerInfo.getFontInfo(i).getFontNo()) {
                                        installed = true;
                                        break;
                                    }
                                }

                                if (!installed) {
                                    // The bounds check keeps a negative or too large fontNo from
                                    // indexing outside usedFontNos; such fonts still count as
                                    // missing.
                                    if (fontNo >= 0 && fontNo < downloader.usedFontNos.length
                                            && downloader.usedFontNos[fontNo] > 0) {
                                        list.add(font);
                                    }
                                    // Set even when the font is not used on this sheet, so the
                                    // scan runs again on later sheets where it may be used.
                                    missing = true;
                                }
                            }
                        }
                    }

                    // Once a scan finds no un-notified missing font, checked stays true and later
                    // sheets skip the scan and list building entirely.
                    if (!missing) {
                        downloader.checked = true;
                    }
                }

                if (list != null) {
                    boolean connected = true;
                    
                    // Without permission to read the network state a SecurityException is thrown;
                    // connected then stays true and the offer is still made.
                    try {
                        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo ni = cm.getActiveNetworkInfo();
                        // A null NetworkInfo means there is no active network.
                        connected = (ni != null)? ni.isConnected(): false;
                    } catch (SecurityException ignored) { ;; }

                    // Only the first font gets a dialog, all of them are marked as notified.
                    boolean shown = false;

                    for (final FontDownloader.FontDownloadInfo fontInfo: list) {
                        // Marked even when offline or when another font already got the dialog, so
                        // none of these fonts is offered again.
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
                                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                    @Override
                                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        // Ticking "don't show again" turns the font alert off for
                                        // the common setting; unticking turns it back on.
                                        bookSession.commonSetting.fontAlertEnabled = !isChecked;
                                    }
                                });
                            }

                            builder.setView(layout);
                            
                            builder.setPositiveButton(R.string.mor_button_download, new DialogInterface.OnClickListener() {

                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    downloadFont(fontInfo);
                                    String message = getString(R.string.mor_toast_download_font_start_format, fontInfo.name);
                                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                            });
                            
                            builder.setNegativeButton(R.string.mor_button_cancel, null);
                            
                            AlertDialog dialog = builder.create();
                            // The dialog closes only through its buttons, not by a touch outside
                            // it.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            
                            shown = true;
                        }
                    }
                }
            }
        }

        @Override
        public final void layoutImages(FreeArea[] freeAreas, int freeAreaCount, Rect coverRc) {
            recalculateImages(freeAreas, freeAreaCount, coverRc);
        }

        @Override
        public final boolean isVisible(SheetViewCallback page) {
            // While the page animates the tap is not consumed and false is returned.
            if (!page.isAnimating()) {
                // An open audio menu or audiobook bar is collapsed by the first tap instead of
                // showing the menu layouts.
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

        @Override
        public final boolean hitTest(SheetViewCallback page, int x, int y, int flags, int[] result) {
            if (!page.isAnimating()) {
                handlePageTap(x, y, flags, result);
                return true;
            }

            return false;
        }

        @Override
        public final boolean isSelectionAt(SheetViewCallback page, SelectionController controller) {
            // The popup appears only when something is selected; the call is reported as handled
            // either way.
            if (controller.hasSelection()) {
                showSelectionPopup(page, controller);
            }

            return true;
        }

        @Override
        public final void release() {
            hidePopupMenu();
        }

        @Override
        public final void drawHighlight(SheetViewCallback page, int x, int y, int flags) {
            View pageView = page.getView();

            Rect rect = new Rect();
            // Page-local coordinates become screen coordinates by adding the view's visible
            // offset; a page at visible offset (100, 40) turns (10, 20) into (110, 60). If the
            // view is not visible the values pass on unchanged.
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
                showSelectionPopup(page, controller);
            }
        }

        @Override
        public final boolean isHighlighted(SheetViewCallback page) {
            if (!page.isAnimating()) {
                showMenuLayouts();
                return true;
            }

            return false;
        }

        @Override
        public final void removeSheet(SheetViewCallback page) {
            // Without a guide callback the back notice is dropped.
            if (guideCallback == null) {
                return;
            }

            page.getView();
            guideCallback.onBackPressed();
        }

        @Override
        public final void applySelection(SheetViewCallback page, SelectionController controller) {
            if (controller.hasSelection()) {
                showSelectionPopup(page, controller);
            }
        }
    };

    /**
     * Anchor callback.
     */
    final AnchorTouchListener anchorCallback = new AnchorTouchListener() {

        @Override
        public final boolean onAnchorTouch(View view, AnchorInfo anchor, float x, float y) {
            switch (anchor.getAttrType()) {
                
                // Link inside the book
                case 1: {
                    String path = anchor.getAttrText();
                    
                    LinkTable.TocEntry entry = null;
                    int offset = 0;
                    
                    if (path != null) {
                        // A leading '#' is dropped before lookup, so "#ch2" is looked up as "ch2".
                        if (path.startsWith("#")) {
                            path = path.substring(1);
                        }
                    
                        // linkMokujiTable is searched first, and linkHommonTable only when that
                        // gives no entry.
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
                    
                    // When the path is null or found in neither table, offset stays 0 and the jump
                    // goes to position 0.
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
                    MainActivity activity = MainActivity.this;
                    String text = anchor.getAttrText();
                    
                    // "audio:" is 6 characters, so "audio:bell.mp3" plays the file named
                    // "bell.mp3". The rate is reset to normal speed before each play. Without
                    // audioMedia the touch is still reported as handled.
                    if (text.startsWith("audio:") && activity.audioMedia != null) {
                        activity.audioMedia.setPlaybackRate(1.0F);
                        String name = text.substring(6);
                        String path = activity.mediaFiles.getFilePath(name);
                        activity.audioMedia.play(path, 0, false, -1);
                    }
                    
                    return true;
                }
                
                case 7: {
                    if (annotationList != null) {
                        NoteTable table = annotationList;
                        String key = anchor.getAttrText();
                        // A key with no entry in the note table shows nothing.
                        NoteTable.Entry entry = table.entries.get(key);
                        
                        if (entry != null) {
                            showNote(entry.index, entry);
                        }
                    }
                    
                    return true;
                }
                
                // Video playback
                case 8: {
                    ViewerInfo info = bookSession.mecl.getViewerInfo();
                    String root = CacheFiles.getTempDir(MainActivity.this, bookName).getAbsolutePath();
                    String path = info.getContentDir(currentPage);
                    String name = anchor.getAttrText();
                    // The file path is the temp directory, then the current page's content
                    // directory, then the anchor text, joined with '/'.
                    String uri = root + "/" + path + "/" + name;
                    
                    Intent intent = new Intent(MainActivity.this, SimpleVideoActivity.class);
                    intent.setData(Uri.parse(uri));
                    
                    startActivity(intent);
                    
                    return true;
                }

                // Link area of an SVG overlay, resolved to another anchor at the touched point
                case 9: {
                    String title = anchor.getAttrText();
                    // Finds the link area under the touch point in the SVG named by the anchor
                    // text.
                    LinkSvgFile.LinkArea found = findAreaAt(title, x, y);

                    if (found != null) {
                        AnchorInfo data = null;
                        switch (found.type) {

                            // Internal links from an SVG area are looked up only in
                            // linkHommonTable; an unknown target consumes the touch without a
                            // jump.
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
                            
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                            case 7:
                            case 8:
                                // Other supported types carry position 0.
                                data = new AnchorInfo(found.target, found.type, 0);
                                break;
                                
                            // Unsupported area types consume the touch and do nothing.
                            default: return true;
                        }

                        // Re-dispatches the resolved anchor. Type 9 is never produced here, so
                        // this recurses at most once. The coordinates are 0 because the resolved
                        // anchor has no SVG to search.
                        onAnchorTouch(view, data, 0.0f, 0.0f);
                        return true;
                    }

                    // No area under the touch point: falls through and returns false, so the touch
                    // is not consumed.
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
            hideMenuLayouts();
        }

        @Override
        public final boolean isPopupMenuShown() {
            // True when either the selection popup or the marker popup is on screen.
            return (indexPanel != null && indexPanel.isShown()) || 
                    (markerMenu != null && markerMenu.isShown());
        }

        @Override
        public final void onSearchDismiss(boolean visible) {
            // A visible search view is closed outright; otherwise only the search result panel is
            // toggled.
            if (visible) {
                hideSearchView();
                return;
            }

            if (messageBar != null) {
                messageBar.toggleResultPanel();
            }
        }

        @Override
        public final boolean isMenuPanelShown() {
            return (fontDownloadPanel != null)? fontDownloadPanel.isShown(): false;
        }

        @Override
        public final boolean isSearchPanelShown() {
            return (messageBar != null)? messageBar.isShown(): false;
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
        public final void onCompletion(AudioPlayer player) {
            // Only type 1 players drive the audio menu; completions from other types are ignored.
            switch (player.getType()) {

                case 1:
                    // A looping player that can repeat starts over; otherwise it is reset and the
                    // audio menu fades out.
                    if (player.isLoop() && player.canRepeat()) {
                        player.repeat();
                        break;
                    }
                    
                    player.reset();

                    if (audioMenuView != null) {
                        AudioMenuView menu = audioMenuView;
                        // Drops the pending auto-hide so it cannot run after the menu has already
                        // faded.
                        menu.removeCallbacks(menu.hideRunnable);

                        View expand = menu.findViewById(R.id.mor_layout_audio_menu_expand);
                        // Only visible layouts are faded, so a hidden layout is not animated
                        // again.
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
        public final void onStarted(AudioPlayer player) {
            switch (player.getType()) {

                case 1:
                    if (audioMenuView != null) {
                        audioMenuView.refreshState();

                        AudioMenuView menu = audioMenuView;
                        menu.removeCallbacks(menu.hideRunnable);
                        // The menu's rate display follows the player's current rate.
                        menu.setPlaybackRate(menu.player.getPlaybackRate());
                        menu.showMenu();
                        // The menu hides itself 3000 ms after playback starts. Removing earlier
                        // callbacks first keeps a single pending hide.
                        menu.postDelayed(menu.hideRunnable, 3000L);

                        hideMenuLayouts();

                        // Playback collapses an expanded audiobook bar so it does not cover the
                        // audio menu.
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
        public final void onPaused(AudioPlayer player) {
            switch (player.getType()) {

                case 1:
                    if (audioMenuView != null) {
                        audioMenuView.refreshState();
                    }
                    break;
            }
        }

        @Override
        public final void onStopped(AudioPlayer player) {
            switch (player.getType()) {

                case 1:
                    if (audioMenuView != null) {
                        audioMenuView.refreshState();
                    }
                    break;
            }
        }

        @Override
        public final void onError(AudioPlayer player, int errCode) {
            String message = null;

            switch (player.getType()) {

                case 1:
                    message = getString(R.string.mor_alert_audio_failed);
                    break;
                
                case 2:
                    // With a type 2 player and errCode -38, the method returns with no dialog and
                    // skips the release below.
                    if (errCode == -38) {
                        return;
                    }
                    
                    message = getString(R.string.mor_alert_video_failed);
                    break;
            }

            // Players of any other type show no message but are still released.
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

    private VideoPlayerView.VideoListener fontCallback = new VideoPlayerView.VideoListener() {

        @Override
        public final void onNext() {

            // While backupManager is searching, "next" hides it instead of turning the page.
            if (backupManager != null && backupManager.isSearching()) {
                backupManager.hide();
                return;
            }

            if (pageView != null) {
                pageView.goNext();
            }
        }

        @Override
        public final void onMoving(boolean isMoving) {
            // The audio menu layout is hidden while the video view reports movement and shown
            // again afterwards.
            View view = findViewById(R.id.mor_audio_menu_layout);
            if (view != null) {
                view.setVisibility(isMoving? View.INVISIBLE: View.VISIBLE);
            }
        }

        @Override
        public final void onPrevious() {

            // While backupManager is searching, "previous" refreshes its layout instead of turning
            // the page.
            if (backupManager != null) {
                if (backupManager.isSearching()) {
                    backupManager.updateLayout();
                    return;
                }
            }

            if (pageView != null) {
                pageView.goPrevious();
            }
        }
    };
}
