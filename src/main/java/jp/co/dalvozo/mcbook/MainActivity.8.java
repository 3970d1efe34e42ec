package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import jp.co.dalvozo.mcbook.annotation.AnnotationOverlay;
import jp.co.dalvozo.mcbook.annotation.SheetSelectionView;
import jp.co.dalvozo.mcbook.annotation.SheetSettings;
import jp.co.dalvozo.mcbook.annotation.SheetTapAreaView;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.annotation.SimpleSheetTapArea;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.content.StreamUtils;
import jp.co.dalvozo.mcbook.contenttable.AudioSyncTable;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.contenttable.LinkSvgFile;
import jp.co.dalvozo.mcbook.contenttable.LinkSvgTable;
import jp.co.dalvozo.mcbook.contenttable.MediaTable;
import jp.co.dalvozo.mcbook.contenttable.NoteTable;
import jp.co.dalvozo.mcbook.contenttable.SectionTable;
import jp.co.dalvozo.mcbook.contenttable.SoundTable;
import jp.co.dalvozo.mcbook.media.AudioMediaView;
import jp.co.dalvozo.mcbook.media.VideoMediaView;
import jp.co.dalvozo.mcbook.settings.UserSettings;
import jp.co.dalvozo.mcbook.tts.AudioBookPlayer;
import jp.co.dalvozo.mcbook.tts.SyncAudioBook;
import jp.co.dalvozo.mcbook.tts.TtsAudioBook;
import jp.co.dalvozo.mcbook.ui.AudioPlayer;
import jp.co.dalvozo.mcbook.ui.ReaderView;
import jp.co.dalvozo.mcbook.ui.SheetTapArea;
import jp.co.dalvozo.mcbook.widget.AudioBookMenuView;
import jp.co.dalvozo.mcbook.widget.AudioMenuView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mcbook.widget.GestureGuideView2;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.SearchPanel;
import jp.co.dalvozo.mcbook.widget.SubReaderView;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.ViewerInfo;

public class MainActivity extends Activity implements SheetView.PageUpdateListener,
        SheetView.PreDrawListener, MenuView.SliderEventListener {
    long startTime;
    int resultCode = 0;

    private SlideshowTask config = null;
    String bookPath = null;
    String bookName = null;
    BookSession bookSession = null;
    MeclWrapper bookData = null;
    ContentSource bookCipher = null;
    int subContentIndex = -1;

    private String basePath = null;
    Uri contentUri = null;

    MCBookViewerOptions settings = new MCBookViewerOptions();

    private ContextThemeWrapper defaultTheme = null;
    private ContextThemeWrapper darkTheme = null;
    ContextThemeWrapper activeTheme = null;
    ContextThemeWrapper themeContext = null;
    ContextThemeWrapper dialogContext = null;

    SheetView pageView = null;
    private AnnotationOverlay pageLoader = null;
    private ReaderView backupManager = null;
    MenuView fontDownloadPanel = null;
    AudioMenuView audioMenuView = null;
    AudioBookMenuView audioBookBar = null;
    private SearchPanel messageBar = null;
    private ConfigView configView = null;
    private GestureGuideView2 gestureGuideView = null;

    ContentTables contentTables = null;
    private NoteTable annotationList = null;
    private SectionTable layoutSettings = null;
    SectionTable.SectionRange firstSpread = null;
    private SectionTable.SectionRange imageRange = null;
    AudioPlayer audioMedia = null;
    AudioPlayer audioPlayer = null;
    AudioBookPlayer audioBook = null;
    private FontDownloader fontDownloader = null;
    NavigationHistory navigationHistory = null;

    private Dialog configDialog = null;
    Dialog dialog = null;

    private boolean contentLoaded = false;
    boolean isBusy = false;
    private boolean finishing = false;

    final Handler handler = new ActivityHandler(this);

    private String lastSearchText = null;
    private LinkSvgFile hitRegion = null;

    FloatWindowView floatWindow = null;

    /**
     * Releases the current content and drops the old sheet view before building a new one. Any
     * error found later is reported through showError.
     */
    static void openContent(MainActivity activity) {
        activity.releaseContent();
        FrameLayout layout = (FrameLayout) activity.findViewById(R.id.mor_sheet_layout);
        removeFromParent(activity.pageView);
        SheetView sheetView = new SheetView(activity.activeTheme);
        sheetView.setContentTableCallback(activity.contentTableCallback);
        sheetView.setSheetEventListener(activity.sheetEventListener);
        sheetView.setAnchorEventListener(activity.anchorEventListener);
        sheetView.setPanelController(activity.panelController);
        SheetTapArea tapArea;
        if (activity.settings.showTapArea) {
            // With showTapArea the tap area is a visible child view. Otherwise a plain tap area
            // uses the same configuration.
            SheetTapAreaView tapAreaView = new SheetTapAreaView(activity, activity.bookSession.tapAreaConfig);
            tapArea = tapAreaView;
            sheetView.addView(tapAreaView);
        } else {
            tapArea = new SimpleSheetTapArea(activity.bookSession.tapAreaConfig);
        }
        sheetView.setSheetTapArea(tapArea);
        SheetSelectionView selectionView = new SheetSelectionView(activity);
        selectionView.setSheetViewCallback(sheetView);
        selectionView.setSelectionCallback(sheetView);
        selectionView.setSheetDrawCallback(activity.sheetDrawCallback);
        // The selection view fills the sheet view, and the sheet view serves as both its view and
        // selection callback.
        sheetView.addView(selectionView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        sheetView.setSheetSelection(selectionView);
        activity.pageView = sheetView;
        activity.pageView.setValueControllers(activity.valueControllers);
        activity.pageView.setBackgroundColor(Color.WHITE);
        activity.pageView.setVisibility(View.INVISIBLE);
        activity.pageView.reset();
        activity.pageView.setSpreadWithSmartphone(activity.settings.spreadWithSmartphone);
        activity.pageView.setVideoParentView(activity.findViewById(R.id.mor_video_layout));
        layout.addView(activity.pageView);
        System.currentTimeMillis();

        MeclWrapper mecl = activity.bookSession.meclWrapper;
        ViewerInfo info = mecl.getViewerInfo();
        boolean fontsReady;
        // Font info is refreshed whenever fonts were downloaded, even if the downloader is not
        // ready yet. In that case opening depends on the font count alone.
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

        int status = mecl.getStatus();
        int errorCode;
        // Order of checks: a non-zero engine status wins. Otherwise content opens only if
        // downloaded fonts are usable or the viewer info already lists fonts. Otherwise error 106
        // is shown.
        if (status != 0) {
            errorCode = toErrorCode(status);
        } else if (fontsReady || info.getFontCount() != 0) {
            if (activity.pageView == null) {
                return;
            }
            activity.pageView.setOnPreDrawListener(activity);
            activity.pageView.setOnPageUpdatedListener(activity);
            activity.pageView.setSheetDrawCallback(activity.sheetDrawCallback);
            SheetSettings sheetSettings = activity.bookSession.sheetSettings;
            ViewerSettings.apply(info, sheetSettings);
            activity.pageView.setMeCLWrapper(mecl);
            activity.pageView.applySettings(sheetSettings, false);
            activity.pageView.setContentId(activity.bookName);
            activity.pageView.setSubContentIndex(activity.subContentIndex);
            // Marks the activity busy and posts a BusyTimeout to run 3000 ms later.
            activity.isBusy = true;
            activity.handler.postDelayed(new BusyTimeout(activity), 3000L);
            activity.navigationHistory = new NavigationHistory();
            activity.navigationHistory.listener = new NavigationHistoryListener(activity);
            String contentDir = info.getContentDir(activity.subContentIndex);
            activity.contentTables = new ContentTables(activity.bookPath, contentDir);
            if (activity.contentTables != null) {
                activity.annotationList = activity.contentTables.noteTable;
            }
            activity.bookSession.contentTables = activity.contentTables;
            activity.layoutSettings = activity.contentTables.sectionTable;
            if (activity.layoutSettings != null) {
                SectionTable.SectionRange[] ranges = activity.layoutSettings.ranges;
                if (ranges != null) {
                    // Section ranges are used only when there are at least two: the first becomes
                    // firstSpread and the second imageRange. A single range clears the section
                    // range to -1/-1. A null array leaves the sheet view's range untouched.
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
            UserSettings userSettings = activity.bookSession.userSettings;
            AudioSyncTable syncTable = activity.contentTables.audioSyncTable;
            SoundTable soundTable = activity.contentTables.soundTable;
            if (syncTable != null) {
                File contentDirFile = ContentStorage.getContentDir(activity, activity.bookName);
                File workDirFile = ContentStorage.getWorkDir(activity, activity.bookName);
                String audioContentDir = audioMecl.getViewerInfo().getContentDir(activity.subContentIndex);
                // Content counts as unpacked when it is a directory or a local file.
                boolean unpacked = activity.bookCipher.isDirectory || activity.bookCipher.isLocalFile;
                activity.audioBook = new SyncAudioBook(activity, audioMecl, contentDirFile, workDirFile,
                        audioContentDir, syncTable, unpacked);
            } else if (soundTable != null) {
                SoundTable.Settings soundSettings = soundTable.settings;
                if (soundSettings != null) {
                    TtsAudioBookCallback callback = new TtsAudioBookCallback(activity);
                    String contentPath = ContentStorage.getContentDir(activity, activity.bookName).getAbsolutePath();
                    String workPath = ContentStorage.getWorkDir(activity, activity.bookName).getAbsolutePath();
                    String soundPath = null;
                    // With no sound file in the sound settings, the media table's sound file is
                    // copied as stored. A sound file named in the settings is decrypted instead.
                    // Either way the result lands under workPath/Sound, and any failure leaves
                    // soundPath null.
                    if (soundSettings.soundFile == null) {
                        MediaTable mediaTable = activity.contentTables.mediaTable;
                        if (mediaTable != null) {
                            MediaTable.Entry entry = mediaTable.entry;
                            if (entry != null && !TextUtils.isEmpty(entry.soundFile)
                                    && isInSoundDir(workPath, entry.soundFile)) {
                                String source = activity.basePath + "/Sound/" + entry.soundFile;
                                soundPath = workPath + "/Sound/" + entry.soundFile;
                                InputStream stream = null;
                                // Copy the sound file into the work directory.
                                try {
                                    // Unpacked directory content is read straight from disk.
                                    // Packed content goes through bookCipher.
                                    if (activity.bookCipher.isDirectory) {
                                        stream = new FileInputStream(contentPath + File.separator + source);
                                    } else {
                                        stream = activity.bookCipher.openStream(source, null);
                                    }
                                    if (stream != null) {
                                        // A failed copy or a missing stream leaves soundPath null,
                                        // so TtsAudioBook is still built, just without that file.
                                        if (!SoundTable.copyToFile(stream, soundPath)) {
                                            soundPath = null;
                                        }
                                    } else {
                                        soundPath = null;
                                    }
                                } catch (FileNotFoundException e) {
                                    soundPath = null;
                                } finally {
                                    StreamUtils.closeQuietly(stream);
                                }
                            }
                        }
                    } else if (isInSoundDir(workPath, soundSettings.soundFile)) {
                        String source = activity.basePath + "/Sound/" + soundSettings.soundFile;
                        soundPath = workPath + "/Sound/" + soundSettings.soundFile;
                        // Prepares the target file before the output stream opens it.
                        FileUtils.prepareFile(new File(soundPath));
                        InputStream stream = null;
                        FileOutputStream out = null;
                        // Decrypt the sound file into the work directory.
                        try {
                            stream = activity.bookCipher.openStream(source, null);
                            if (stream == null) {
                                soundPath = null;
                            } else {
                                out = new FileOutputStream(soundPath);
                                MeCL.decodeMcryptStreamToStream(stream, out);
                            }
                        } catch (FileNotFoundException e) {
                            soundPath = null;
                        } finally {
                            StreamUtils.closeQuietly(stream);
                            StreamUtils.closeQuietly(out);
                        }
                    }
                    // The sub sound file is neither copied nor checked against the sound
                    // directory. It is passed as a path under basePath.
                    String subSoundPath = soundSettings.subSoundFile != null
                            ? activity.basePath + "/Sound/" + soundSettings.subSoundFile : null;
                    TtsAudioBook ttsAudioBook = new TtsAudioBook(activity, workPath, soundPath, subSoundPath, callback);
                    if (ttsAudioBook.isAvailable()) {
                        // Settings hold percentages, so 150 becomes a factor of 1.5 and 100
                        // becomes 1.0.
                        ttsAudioBook.setSpeechRate(soundSettings.speechRate / 100.0);
                        ttsAudioBook.setSpeechPitch(soundSettings.speechPitch / 100.0);
                        ttsAudioBook.setSpeechVolume(soundSettings.speechVolume / 100.0);
                        ttsAudioBook.setVoice(soundSettings.voice);
                        ttsAudioBook.setLanguage(soundSettings.language);
                        ttsAudioBook.setEngine(soundSettings.engine);
                        ttsAudioBook.setReadingSpeed(userSettings.readingSpeed);
                        // Stores back the reading speed the player reports, so the user setting
                        // matches what the player uses.
                        userSettings.readingSpeed = ttsAudioBook.getReadingSpeed();
                        // Limits the text-to-speech reader to the end of the first spread when one
                        // exists.
                        if (activity.firstSpread != null) {
                            ttsAudioBook.sectionEnd = activity.firstSpread.end;
                        }
                        activity.audioBook = ttsAudioBook;
                    }
                }
            }
            // Both the synced and the text-to-speech audio book get the same listener.
            if (activity.audioBook != null) {
                activity.audioBook.setListener(new AudioBookEventListener(activity));
            }

            int start;
            int end;
            if (activity.firstSpread != null) {
                // The range given to mecl.open is the section range shifted by 2, while pageView
                // and AnnotationOverlay get the unshifted values. For example, start 0 and end 5
                // open 2 to 7. Without a first spread, -1/-1 is passed.
                start = activity.firstSpread.start + 2;
                end = activity.firstSpread.end + 2;
            } else {
                end = -1;
                start = -1;
            }
            int openResult = mecl.open(contentDir, start, end);
            // Only a zero result builds the overlays, media views and menus. It then starts the
            // load thread, marks the content loaded and starts reading. The return skips
            // showError.
            if (openResult == 0) {
                activity.gestureGuideView = new GestureGuideView2(activity.activeTheme, null, 0);
                activity.gestureGuideView.setVisibility(View.INVISIBLE);
                ((FrameLayout) activity.findViewById(R.id.mor_root_layout))
                        .addView(activity.gestureGuideView,
                        activity.getResources().getDimensionPixelSize(R.dimen.mor_gesture_guide_width),
                        activity.getResources().getDimensionPixelSize(R.dimen.mor_gesture_guide_height));
                activity.configView = null;
                int firstSection = activity.firstSpread != null ? activity.firstSpread.start : 0;
                activity.pageLoader = new AnnotationOverlay(activity, mecl, firstSection);
                activity.pageLoader.callback = activity.annotationCallback;
                activity.pageLoader.controller = activity.userDataController;
                activity.pageView.setSheetUserData(activity.pageLoader);
                AudioMediaView audioMediaView = new AudioMediaView(activity);
                audioMediaView.setMediaEventListener(activity.mediaEventListener);
                activity.audioMedia = audioMediaView;
                activity.pageView.setAudioMedia(activity.audioMedia);
                VideoMediaView videoMediaView = new VideoMediaView(activity.defaultTheme);
                videoMediaView.setMediaEventListener(activity.mediaEventListener);
                videoMediaView.setPanelController(activity.panelController);
                videoMediaView.setVideoMediaViewCallback(activity.videoMediaViewCallback);
                videoMediaView.setTouchable(true);
                activity.audioPlayer = videoMediaView;
                activity.pageView.setVideoMedia(activity.audioPlayer);
                RelativeLayout menuLayout = (RelativeLayout) activity.findViewById(R.id.mor_audio_menu_layout);
                // Removes the previous menu view first, so reopening content does not stack a
                // second copy in the layout.
                removeFromParent(activity.audioMenuView);
                activity.audioMenuView = new AudioMenuView(activity.darkTheme);
                activity.audioMenuView.setAudioMedia(activity.audioMedia);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                menuLayout.addView(activity.audioMenuView, params);
                if (activity.audioBook != null) {
                    // The audio book bar exists only when an audio book was set up above.
                    removeFromParent(activity.audioBookBar);
                    activity.audioBookBar = new AudioBookMenuView(activity.darkTheme);
                    activity.audioBookBar.setAudioBook(activity.audioBook);
                    activity.audioBookBar.setSheetController(activity.pageView);
                    RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    menuLayout.addView(activity.audioBookBar, barParams);
                }
                // The sub reader view is created only when a second section range exists.
                if (activity.imageRange != null) {
                    SpreadViewListener listener = new SpreadViewListener(activity);
                    activity.backupManager = new SubReaderView(activity, listener);
                    activity.backupManager.setPanelShown(
                            activity.messageBar != null ? activity.messageBar.isShown() : false);
                }
                new Thread(new ContentLoadTask(activity)).start();
                activity.contentLoaded = true;
                activity.startReading();
                return;
            }
            errorCode = toErrorCode(openResult);
        } else {
            errorCode = 106;
        }
        activity.showError(errorCode);
    }

    /**
     * Resolves both paths canonically so that a file name with ".." or a symbolic link cannot land
     * outside workPath/Sound. The trailing separator keeps a sibling such as "Sound2" from passing
     * the prefix test. Any IOException counts as outside.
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

    /**
     * The result code is set before finish so the caller receives it.
     */
    final void finishWithResult() {
        setResult(resultCode);
        finish();
        finishing = true;
    }

    static void finishWithoutResult(MainActivity activity) {
        activity.finish();
        activity.finishing = true;
    }

    /**
     * Does nothing unless openContent created the view for a second section range.
     */
    private void dismissMenu() {
        if (backupManager == null)
            return;

        backupManager.show();
    }

    /**
     * When a content check is needed, the result arrives through ContentCheckCallback and no
     * events are raised here. Otherwise events 9 and then 5 are raised in that order.
     */
    static void verifyContent(MainActivity activity) {
        if (activity.settings.checkContent && ContentVerifier.needsCheck(activity.bookCipher, activity.bookPath)) {
            ContentVerifier.check(activity, activity.contentUri, activity.bookName,
                    new ContentCheckCallback(activity));
            return;
        }
        activity.handleEvent(9);
        activity.handleEvent(5);
    }

    /**
     * With no float window, the popup and marker menus are left as they are.
     */
    private void resetOverlays() {
        if (floatWindow == null)
            return;
        hidePopupMenu();
        hideMarkerMenu();
        floatWindow.hide();
    }

    /**
     * The font status is always refreshed. The panel hides only when no download is in state 1. In
     * that case every selection is reset to -1 and the panel fades out over 400 ms.
     */
    private void hideDownloadFontPanel() {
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

                if (fontDownloadPanel != null) {
                    View view = fontDownloadPanel.contentView.findViewById(R.id.mor_menu_download_font_layout);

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
     * The first 8 characters of the URL are dropped to form the lookup key. A shorter URL throws,
     * and an 8-character one gives an empty key.
     */
    public final LinkSvgFile.HitArea findAreaAt(String url, float x, float y) {
        String key = url.substring(8);
        LinkSvgTable table = (contentTables != null) ? contentTables.linkSvgTable : null;
        LinkSvgFile.HitArea result = null;

        if (table != null) {
            // Clears the cached link file before the key is looked up again.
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
                            hitRegion = item.svgFile;
                            break;
                        }
                    }
                }
            }
            if (hitRegion != null) {
                // Search from the topmost area down.
                LinkSvgFile.HitArea area = null;
                if (hitRegion.areas != null) {
                    // Scans from the last area, which lies on top, so the topmost match wins.
                    // Edges count as inside, and areas with negative size are skipped.
                    for (int i = hitRegion.areas.length - 1; i >= 0; i--) {
                        LinkSvgFile.HitArea candidate = hitRegion.areas[i];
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
        // Null when there is no link table, no item with the key, or no area under the point.
        return result;
    }

    /**
     * Only the config dialog is dismissed; the other dialog field is left alone.
     */
    public final void dismissDialog() {
        if (configDialog != null) {
            configDialog.dismiss();
        }
    }

    /**
     * Pauses the audio book before moving it to the given position, then refreshes the font items
     * in the config view.
     */
    public final void onAudioEvent(int type) {
        if (audioBook != null) {
            audioBook.pause();
            audioBook.setPosition(type);
        }
        if (configView != null) {
            configView.refreshFontItems();
        }
    }
}
