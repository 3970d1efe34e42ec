/*
 * Runs the reader's overlay menu: a top bar and a bottom bar of navigation buttons, plus a page
 * slider whose drag either seeks through the text or, when the finger slides up onto the memo,
 * marker, bookmark or table-of-contents button, snaps to the nearest saved item of that kind.
 * Touch events on the slider set the mode field in onTouch, updateSliderItems redraws the buttons,
 * panels and quick-access scale from that mode, and onStopTrackingTouch reports the chosen text
 * position through SliderEventListener. Slider positions are relative to the first section range
 * set by setContentTables: sectionStart is subtracted for display and added back when a position
 * is reported. The sheet controller, user data controller and listeners all come in through
 * setters.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.NavigationHistory;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.contenttable.LinkTable;
import jp.co.dalvozo.mcbook.contenttable.NoteTable;
import jp.co.dalvozo.mcbook.contenttable.SectionTable;
import jp.co.dalvozo.mcbook.d.Setting;
import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.mcbook.userdata.Marker;
import jp.co.dalvozo.mcbook.userdata.Memo;
import jp.co.dalvozo.mcbook.ui.AnnotationController;
import jp.co.dalvozo.mcbook.ui.TextPager;

/**
 * Acts as its own click, touch and seek-bar listener, so every callback below tells its sources
 * apart by the ids of the views that initViews inflated and wired.
 */
public class MenuView extends FrameLayout implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Receives slider results. Both methods take absolute text positions, because the section
     * offset is added back before each call. The boolean returned by onSliderReleased is not read
     * here, and a null preview is turned into an empty string before it goes into the preview
     * format.
     */
    public interface SliderEventListener {
        boolean onSliderReleased(int position);
        String getPreviewText(int position);
    }

    /**
     * One callback per bar button, dispatched by onClick; when no listener is set, taps on these
     * buttons do nothing.
     */
    public interface MenuViewEventListener {
        void onHome();
        void onAddBookmark();
        void onList();
        void onShowIndex();
        void onHistoryForward();
        void onHistoryBack();
        void onDownloadFont();
    }

    /**
     * Values for mode. SEEK drags through the text. CANCEL is chosen when the finger is over the
     * button strip but not on any button, and releasing there restores the shown position. The
     * last four select the nearest saved item of one kind.
     */
    private static final class SliderMode {
        static final int SEEK = 0;
        static final int CANCEL = 1;
        static final int TOC = 2;
        static final int BOOKMARK = 3;
        static final int MARKER = 4;
        static final int MEMO = 5;
    }

    private Context context = null;

    /**
     * Root view inflated from the menu layout. initViews replaces it with a fresh inflation, so
     * any view reference taken from the old root stops matching the views on screen after a
     * rebuild.
     */
    public ViewGroup menuView = null;

    public TextPager sheetController = null;
    public PageSelector pageSelector = null;
    
    /**
     * Supplies the scale direction passed to the selector and position views; when it is absent,
     * getDirection returns 1.
     */
    private Setting<Integer> valueProvider = null;
    private AnnotationController userDataController = null;
    
    private LinkTable tocTable = null;
    private NoteTable noteTable = null;
    
    private SliderEventListener sliderEventListener = null;
    private MenuViewEventListener menuViewEventListener = null;
    
    /**
     * Recomputed by setContentTables; when false, the table-of-contents button is hidden and the
     * hit test in onTouch skips it.
     */
    private boolean hasToc = false;

    /**
     * mode is set by onTouch and read by updateSliderItems and the seek-bar callbacks.
     * previousMode holds the mode seen by the last updateSliderItems call, so the quick-access
     * scale is rebuilt only when the mode changes.
     */
    private int mode = SliderMode.SEEK;
    private int previousMode = SliderMode.SEEK;
    
    /**
     * Section-relative position of the quick-access selection, or Integer.MIN_VALUE for none.
     */
    private int selectedPosition = Integer.MIN_VALUE;
    /**
     * Bounds of the first section range, or -1 when there is at most one range. Both must be
     * non-negative for section-relative positions to apply; otherwise the offset is 0 and the
     * length is the whole text.
     */
    private int sectionStart = -1;
    private int sectionEnd = -1;
    
    private TextView positionText;
    private PositionMarkView positionMark;
    private TextView positionPopupText;

    private View sliderFunctionLayout;
    private TextView memoButton;
    private TextView markerButton;
    private TextView bookmarkButton;
    private TextView tocButton;
    private TextView cancelButton;

    private TextView quickAccessTitleText;
    private TextView quickAccessLabelText;
    private TextView quickAccessPreviewText;
    private TextView quickAccessPositionText;

    private PositionMarkView quickAccessPositionMark;
    private PositionLineView quickAccessPositionLine;
    private PositionLabelView quickAccessPositionLabel;
    
    /**
     * Pixel sizes read once from resources. popupOffset lifts the popup above the finger, and
     * popupLayoutSize is the box size used to work out the popup's right and bottom margins.
     */
    private final int popupOffset;
    private final int popupLayoutSize;
    
    
    /**
     * Posted by scheduleUpdate. It moves the selector first to one position before the tail and
     * then to the tail, then refreshes the mark and label through updatePosition. It does nothing
     * until both the sheet controller and the selector exist.
     */
    private final Runnable updatePositionRunnable = new Runnable() {
        @Override
        public final void run() {
            if (sheetController != null && pageSelector != null) {
                pageSelector.setPagePosition(sheetController.getTextPositionTail() - 1);
                pageSelector.setPagePosition(sheetController.getTextPositionTail());
                updatePosition();
            }
        }
    };

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set, updatePosition
     * returns early, so it cannot overwrite the thumb position the user is dragging.
     */
    private boolean touchingPageSelector = false;

    /**
     * Theme accent read in initViews; used for the position mark, the active scale item and the
     * default background of the quick-access label.
     */
    private int accentColor;


    public MenuView(Context context) {
        this(context, null, 0);
    }

    /**
     * Turning off child clipping lets child views draw beyond their own bounds.
     */
    public MenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(false);

        popupOffset = getResources().getDimensionPixelOffset(ResourceIds.DimenId.mor_menu_position_popup_offset);
        popupLayoutSize = getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_menu_position_popup_layout_size);
        
        initViews(context);
    }

    
    /**
     * Builds the position string. When useNote is set and the selection is at or past the section
     * length, the selection lies after the main section, so the label of the note entry at the
     * absolute position is shown, or an empty label if there is none. The note branch reads the
     * selectedPosition field rather than textPosition, so callers set that field first. Otherwise
     * the result is a percentage: position 250 of length 1000 gives 25.0, which then goes through
     * the format string.
     */
    private String formatPosition(int textPosition, int textLength, boolean useNote) {
        String positionString;

        if (useNote && selectedPosition >= getSectionLength()) {
            String s = "";
            
            if (noteTable != null) {
                NoteTable.NoteEntry note = noteTable.findEntry(selectedPosition + getSectionOffset());
                if (note != null) {
                    s = note.label;
                }
            }
            
            positionString = getResources().getString(ResourceIds.StringId.mor_menu_quick_access_position_note_format, s);
        }
        else {
            float positionValue = textPosition * 100F / textLength;
            positionString = getContext().getString(ResourceIds.StringId.mor_common_position_value_format, positionValue);
        }

        return positionString;
    }

    /**
     * Writes the same section-relative percentage into both the bar label and the floating popup.
     */
    private void updatePositionText(int textPosition) {
        String s = formatPosition(textPosition, getSectionLength(), false);
        positionText.setText(s);
        positionPopupText.setText(s);
    }
    
    /**
     * Centres the popup on the point that onTouch computes and lifts it by half its height plus
     * popupOffset. Only x is clamped: with width 1080, text width 200 and x 1050, x first becomes
     * 950, which is over the limit of 880, so it ends at 880. The right and bottom margins use
     * popupLayoutSize, not the measured text size. The cast only works while the popup keeps the
     * RelativeLayout params it was given in initViews.
     */
    private void positionPopup(int x, int y) {
        final int width = getWidth();
        final int height = getHeight();

        final int textWidth = positionPopupText.getWidth();
        final int textHeight = positionPopupText.getHeight();

        x += -textWidth / 2;
        y += -textHeight / 2 - popupOffset;

        final int right = width - textWidth;

        if (x > right) {
            x = right;
        }
        if (x < 0) {
            x = 0;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) positionPopupText.getLayoutParams();
        params.setMargins(x, y, width - (x + popupLayoutSize), height - (y + popupLayoutSize));

        positionPopupText.setLayoutParams(params);
    }
    
    /**
     * Returns an empty string when no slider listener is set; otherwise it wraps the listener's
     * preview for the absolute position in the preview format.
     */
    private String buildPreviewText(int textPosition) {
        String s = "";

        if (sliderEventListener != null) {
            String preview = sliderEventListener.getPreviewText(textPosition);
            s = getContext().getString(ResourceIds.StringId.mor_common_preview_format, (preview != null ? preview : ""));
        }

        return s;
    }

    
    /**
     * The fade runs only when visibility actually changes, so calling this on every move event
     * does not restart the animation.
     */
    private void showPositionPopup() {
        if (positionPopupText.getVisibility() != View.VISIBLE) {
            positionPopupText.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_fade_in);
            positionPopupText.startAnimation(anim);
        }
    }
    
    private void hidePositionPopup() {
        if (positionPopupText.getVisibility() == View.VISIBLE) {
            positionPopupText.setVisibility(View.INVISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_fade_out);
            positionPopupText.startAnimation(anim);
        }
    }
    
    /**
     * Uses the same guard as the popup: the usage hint animates only on a real visibility change,
     * and a layout that lacks the hint view is skipped.
     */
    private void showSliderUsage() {
        View v = menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_usage);
        if (v != null) {
            if (v.getVisibility() != VISIBLE) {
                v.setVisibility(VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_fade_in);
                v.startAnimation(anim);
            }
        }
    }

    private void hideSliderUsage() {
        View v = menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_usage);
        if (v != null) {
            if (v.getVisibility() == VISIBLE) {
                v.setVisibility(INVISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_fade_out);
                v.startAnimation(anim);
            }
        }
    }

    
    /*
     * スライダーアイテムの更新
     */
    private void updateSliderItems() {
        // Without a user data controller, all three lists stay null, which hides all three item
        // buttons below. The memo list is filled from getLinks.
        List<Bookmark> bookmarkList = null;
        List<Marker> markerList = null;
        List<Memo> memoList = null;

        if (userDataController != null) {
            bookmarkList = userDataController.getBookmarks();
            markerList = userDataController.getHighlights();
            memoList = userDataController.getLinks();
        }

        // メモボタンの更新
        if (memoList != null && memoList.size() > 0) {
            // Each item button is shown only when it has at least one item, and it is selected
            // only while its mode is active. Hidden buttons are also skipped by the hit test in
            // onTouch.
            memoButton.setVisibility(View.VISIBLE);

            if (mode == SliderMode.MEMO) {
                memoButton.setSelected(true);
            } else {
                memoButton.setSelected(false);
            }
        } else {
            memoButton.setVisibility(View.GONE);
        }

        // マーカーボタンの更新
        if (markerList != null && markerList.size() > 0) {
            markerButton.setVisibility(View.VISIBLE);

            if (mode == SliderMode.MARKER) {
                markerButton.setSelected(true);
            } else {
                markerButton.setSelected(false);
            }
        } else {
            markerButton.setVisibility(View.GONE);
        }

        // ブックマークボタンの更新
        if (bookmarkList != null && bookmarkList.size() > 0) {
            bookmarkButton.setVisibility(View.VISIBLE);

            if (mode == SliderMode.BOOKMARK) {
                bookmarkButton.setSelected(true);
            } else {
                bookmarkButton.setSelected(false);
            }
        } else {
            bookmarkButton.setVisibility(View.GONE);
        }

        // 目次ボタンの更新
        if (hasToc) {
            tocButton.setVisibility(View.VISIBLE);

            if (mode == SliderMode.TOC) {
                tocButton.setSelected(true);
            } else {
                tocButton.setSelected(false);
            }
        } else {
            tocButton.setVisibility(View.GONE);
        }

        
        // This code never changes the cancel button's visibility; only its selected state follows
        // the mode.
        if (mode == SliderMode.CANCEL) {
            cancelButton.setSelected(true);
        }
        else {
            cancelButton.setSelected(false);
        }

        
        // スライダー機能ボタンレイアウトの更新
        View sliderFunction = menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_function_layout);
        // The instanceof test also rejects a null lookup result. The button strip fades in over
        // 200 ms in every mode except SEEK and fades out in SEEK, while the top bar below does the
        // reverse.
        if (sliderFunction instanceof View) {
            if (mode != SliderMode.SEEK) {
                if (sliderFunction.getVisibility() != View.VISIBLE) {
                    sliderFunction.setVisibility(View.VISIBLE);
                    
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(200);
                    
                    sliderFunction.setAnimation(anim);
                }
            } else {
                if (sliderFunction.getVisibility() == View.VISIBLE) {
                    sliderFunction.setVisibility(View.INVISIBLE);
                    
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(200);
                    
                    sliderFunction.setAnimation(anim);
                }
            }
        }

        // トップレイアウトの更新
        View topLayout = menuView.findViewById(ResourceIds.ViewId.mor_menu_top_layout);
        if (topLayout instanceof View) {
            if (mode != SliderMode.SEEK) {
                if (topLayout.getVisibility() == View.VISIBLE) {
                    topLayout.setVisibility(View.INVISIBLE);
                    
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(200);
                    
                    topLayout.setAnimation(anim);
                }
            } else {
                if (topLayout.getVisibility() != View.VISIBLE) {
                    topLayout.setVisibility(View.VISIBLE);
                    
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(200);
                    
                    topLayout.setAnimation(anim);
                }
            }
        }

        // クイックアクセスレイアウトの更新
        View quickAccessLayout = menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_quick_access_layout);
        // The quick-access panel shows only in the four item modes; CANCEL hides it just as SEEK
        // does.
        if (quickAccessLayout instanceof View) {
            if (mode == SliderMode.MEMO || mode == SliderMode.MARKER || mode == SliderMode.BOOKMARK || mode == SliderMode.TOC) {
                if (quickAccessLayout.getVisibility() != View.VISIBLE) {
                    quickAccessLayout.setVisibility(View.VISIBLE);
                    
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(200);
                    
                    quickAccessLayout.setAnimation(anim);
                }
            } else {
                if (quickAccessLayout.getVisibility() == View.VISIBLE) {
                    quickAccessLayout.setVisibility(View.INVISIBLE);

                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(200);
                    
                    quickAccessLayout.setAnimation(anim);
                }
            }
        }

        // The scale is rebuilt only when an item mode is entered from a different mode, because
        // previousMode is updated at the end of this method. ACTION_DOWN sets SEEK, so each new
        // drag rebuilds the scale again.
        if ((mode == SliderMode.MEMO || mode == SliderMode.MARKER || mode == SliderMode.BOOKMARK || mode == SliderMode.TOC) && mode != previousMode) {
            int maxValue;
            int[] separateList;
            
            // TOC uses the main section as its scale. The item modes cover the text from the
            // section start to the end, split at the section end: start 100, end 900 and last
            // position 1200 give a max of 1100 and separators {0, 800, 1100}.
            switch (mode) {
                case SliderMode.TOC:
                    maxValue = getSectionLength();
                    separateList = new int[] { 0, maxValue };
                    break;

                case SliderMode.MEMO:
                case SliderMode.MARKER:
                case SliderMode.BOOKMARK:
                    maxValue = sheetController.getLastTextPosition() - getSectionOffset();
                    
                    if (sectionStart >= 0 && sectionEnd >= 0) {
                        // 本文、後付け領域の分割
                        separateList = new int[] { 0, sectionEnd - getSectionOffset(), sheetController.getLastTextPosition() - getSectionOffset() };
                    }
                    else {
                        separateList = new int[] { 0, maxValue };
                    }
                    break;

                default:
                    maxValue = -1;
                    separateList = null;
                    break;
            }
            
            // valueNum stays 0 when the list or table is missing, which leaves values null for the
            // scale.
            int valueNum = 0;
            
            switch (mode) {
                case SliderMode.MEMO:
                    if (memoList != null) {
                        valueNum = memoList.size();
                    }
                    break;
                    
                case SliderMode.MARKER:
                    if (markerList != null) {
                        valueNum = markerList.size();
                    }
                    break;
                    
                case SliderMode.BOOKMARK:
                    if (bookmarkList != null) {
                        valueNum = bookmarkList.size();
                    }
                    break;

                case SliderMode.TOC:
                    if (tocTable != null && tocTable.entries != null) {
                        valueNum = tocTable.entries.length;
                    }
                    break;
            }
            
            int[] values = null;

            // Each item position is shifted by the section offset to match the scale, so items
            // that sit before the section start get negative values.
            if (valueNum > 0) {
                values = new int[valueNum];
                
                switch (mode) {
                    case SliderMode.MEMO:
                        for (int i = 0; i < valueNum; i++) {
                            Memo memo = memoList.get(i);
                            values[i] = memo.startPosition - getSectionOffset();
                        }
                        break;
                        
                    case SliderMode.MARKER:
                        for (int i = 0; i < valueNum; i++) {
                            Marker marker = markerList.get(i);
                            values[i] = marker.startPosition - getSectionOffset();
                        }
                        break;
                        
                    case SliderMode.BOOKMARK:
                        for (int i = 0; i < valueNum; i++) {
                            Bookmark bookmark = bookmarkList.get(i);
                            values[i] = bookmark.position - getSectionOffset();
                        }
                        break;

                    case SliderMode.TOC:
                        for (int i = 0; i < valueNum; i++) {
                            LinkTable.TocEntry toc = tocTable.entries[i];
                            values[i] = toc.position - getSectionOffset();
                        }
                        break;
                }
            }
            
            // The line, mark and label all receive the same maxValue, so they draw on one shared
            // scale.
            quickAccessPositionLine.setMaxValue(maxValue);
            quickAccessPositionLine.setValueList(values);
            quickAccessPositionLine.setSeparatorList(separateList);

            quickAccessPositionMark.setCurrentValue(sheetController.getDisplayTextPosition());
            quickAccessPositionMark.setMaxValue(maxValue);
            
            quickAccessPositionLabel.setMaxValue(maxValue);
        }
        
        if (mode == SliderMode.MEMO || mode == SliderMode.MARKER || mode == SliderMode.BOOKMARK || mode == SliderMode.TOC) {
            // Direction is applied on every pass in an item mode, not only when the scale is
            // rebuilt.
            final int scaleDirection = getDirection();
            quickAccessPositionLine.setDirection(scaleDirection);
            quickAccessPositionMark.setDirection(scaleDirection);
            quickAccessPositionLabel.setDirection(scaleDirection);

            // textPosition is the selector's section-relative page position; in TOC mode it is
            // compared with the scale values without stretching.
            int textPosition = pageSelector.getPagePosition();
            
            if ((mode == SliderMode.MEMO || mode == SliderMode.MARKER || mode == SliderMode.BOOKMARK) &&
                sectionStart >= 0 && sectionEnd >= 0) {
                // The slider position is section-relative, so it is stretched onto the annotation
                // scale. With page position 400, last position 1200, offset 100 and section length
                // 800, the result is 400 * 1100 / 800 = 550.
                textPosition = (int)((float) textPosition * (sheetController.getLastTextPosition() - getSectionOffset()) / getSectionLength());
            }

            // 現在位置に最も近い項目を選択する
            final int[] sectionList = quickAccessPositionLine.getValueList();
            // Picks the item at the smallest distance, and the strict comparison keeps the first
            // of several equal distances. Values {50, 300, 700} with position 550 give distances
            // 500, 250 and 150, so index 2 is chosen.
            int index = -1;
            int nearestValue = Integer.MAX_VALUE;

            for (int i = 0; i < sectionList.length; i++) {
                final int value = Math.abs(sectionList[i] - textPosition);
                if (value < nearestValue) {
                    index = i;
                    nearestValue = value;
                }
            }

            quickAccessPositionLine.setSelectedIndex(index);

            int labelId = 0;
            String userDataLabel = null;
            String quickAccesspositionText = null;
            String previewText = null;
            int userDataColor = 0;

            // This is reset on every pass. If no entry is selected it stays Integer.MIN_VALUE, and
            // releasing the slider then jumps nowhere.
            selectedPosition = Integer.MIN_VALUE;
            
            // Each case fills the label, position text and preview only when the index lies inside
            // its list or table; otherwise they stay null and selectedPosition stays
            // Integer.MIN_VALUE.
            switch (mode) {
                case SliderMode.MEMO:
                    labelId = ResourceIds.StringId.mor_menu_slider_memo;
                    
                    if (memoList != null && index >= 0 && index < memoList.size()) {
                        Memo memo = memoList.get(index);
                        selectedPosition = memo.startPosition - getSectionOffset();
                        // selectedPosition is assigned before formatPosition is called because the
                        // note branch of formatPosition reads that field.
                        quickAccesspositionText = formatPosition(selectedPosition, getSectionLength(), true);
                        String s = memo.text;
                        userDataLabel = s;
                        previewText = buildPreviewText(selectedPosition + getSectionOffset());
                    }
                    break;
                    
                case SliderMode.MARKER:
                    labelId = ResourceIds.StringId.mor_menu_slider_marker;
                    
                    if (markerList != null && index >= 0 && index < markerList.size()) {
                        Marker marker = markerList.get(index);
                        selectedPosition = marker.startPosition - getSectionOffset();
                        quickAccesspositionText = formatPosition(selectedPosition, getSectionLength(), true);
                        String s = marker.text;
                        // A marker with no text of its own is labelled with the text of its range,
                        // fetched from the controller. Markers are the only items that set
                        // userDataColor.
                        if (TextUtils.isEmpty(s) && userDataController != null) {
                            s = userDataController.getNoteText(marker.startPosition, marker.endPosition);
                        }
                        userDataLabel = s;
                        previewText = buildPreviewText(selectedPosition + getSectionOffset());
                        userDataColor = marker.color;
                    }
                    break;
                    
                case SliderMode.BOOKMARK:
                    labelId = ResourceIds.StringId.mor_menu_slider_bookmark;
                    
                    if (bookmarkList != null && index >= 0 && index < bookmarkList.size()) {
                        Bookmark bookmark = bookmarkList.get(index);
                        selectedPosition = bookmark.position - getSectionOffset();
                        quickAccesspositionText = formatPosition(selectedPosition, getSectionLength(), true);
                        userDataLabel = bookmark.label;
                        previewText = buildPreviewText(selectedPosition + getSectionOffset());
                    }
                    break;

                case SliderMode.TOC:
                    labelId = ResourceIds.StringId.mor_menu_slider_toc;
                    
                    if (tocTable != null && tocTable.entries != null) {
                        if (index >= 0 && index < tocTable.entries.length) {
                            LinkTable.TocEntry toc = tocTable.entries[index];
                            selectedPosition = toc.position - getSectionOffset();
                            // TOC passes false for useNote, so a table-of-contents entry is always
                            // shown as a percentage, even past the section end.
                            quickAccesspositionText = formatPosition(selectedPosition, getSectionLength(), false);
                            userDataLabel = toc.title;
                        }
                    }
                    break;
            }

            quickAccessPositionLabel.setCurrentValue(selectedPosition);
            quickAccessPositionLabel.setLabel(userDataLabel);
            // A colour of zero means the item has no colour, which gives white text on the accent.
            // A marker colour gives black text on that colour.
            quickAccessPositionLabel.setLabelTextColor(userDataColor == 0 ? Color.WHITE : Color.BLACK);
            quickAccessPositionLabel.setLabelBackgroundColor(userDataColor == 0 ? accentColor : userDataColor);
            
            // A zero labelId clears the title rather than passing 0 to setText as a resource id.
            if (labelId != 0) {
                quickAccessTitleText.setText(labelId);
            }
            else {
                quickAccessTitleText.setText(null);
            }
            quickAccessLabelText.setText(userDataLabel);
            quickAccessPreviewText.setText(previewText);
            quickAccessPositionText.setText(quickAccesspositionText);
        }

        // Must stay last, because the rebuild check above compares against the mode of the
        // previous call.
        previousMode = mode;
    }
    
    /**
     * Absolute position of the section start, or 0 unless both bounds are set. It is subtracted
     * when drawing and added back when reporting.
     */
    private int getSectionOffset() {
        if (sectionStart >= 0 && sectionEnd >= 0) {
            return sectionStart;
        }
        
        return 0;
    }

    /**
     * 遅れて更新する
     */
    public final void scheduleUpdate() {
        // Delays the refresh by 50 ms on this view's message queue. Each call posts another run;
        // earlier pending runs are not removed.
        postDelayed(updatePositionRunnable, 50);
    }

    /**
     * Builds the menu, or rebuilds it. On a rebuild, the old state is copied first: the shown
     * state, the position text, and the selector's max, progress and direction. isShown here still
     * reads the old menuView, because the field is reassigned only afterwards.
     */
    public final void initViews(Context context) {
        this.context = context;
        accentColor = AppUtils.getThemeColor(this.context, ResourceIds.AttrId.mcbookAccentColor);

        final ViewGroup oldMenuView = menuView;
        boolean shown = false;
        String positionText = null;
        int pageSelectorMax = 0;
        int pageSelectorProgress = 0;
        int pageSelectorDirection = 1;

        if (menuView != null) {
            shown = isShown();
            
            CharSequence cs = this.positionText.getText();
            
            if (cs != null) {
                positionText = cs.toString();
            }
            
            pageSelectorMax = pageSelector.getMax();
            pageSelectorProgress = pageSelector.getProgress();
            pageSelectorDirection = pageSelector.getDirection();
        }

        // The new menu is added before the old one is removed at the end, so both are children of
        // this view for the rest of the rebuild.
        menuView = (ViewGroup) inflate(this.context, ResourceIds.LayoutId.mor_menu, null);
        addView(menuView);

        // A RelativeLayout rule places the button strip above the bottom bar, so the menu root
        // must be a RelativeLayout.
        View view = inflate(this.context, ResourceIds.LayoutId.mor_menu_slider_function, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ABOVE, ResourceIds.ViewId.mor_menu_bottom_layout);
        menuView.addView(view, lp);

        // The popup starts invisible so that the first showPositionPopup fades it in;
        // positionPopup later replaces its margins.
        positionPopupText = (TextView) inflate(this.context, ResourceIds.LayoutId.mor_menu_position_popup, null);
        positionPopupText.setVisibility(View.INVISIBLE);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        menuView.addView(positionPopupText, lp);

        pageSelector = (PageSelector) menuView.findViewById(ResourceIds.ViewId.mor_menu_page_selector);
        this.positionText = (TextView) menuView.findViewById(ResourceIds.ViewId.mor_menu_position_text);

        positionMark = (PositionMarkView) menuView.findViewById(ResourceIds.ViewId.mor_menu_position_mark);
        positionMark.setMarkColor(accentColor);

        sliderFunctionLayout = menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_function_layout);

        memoButton = (TextView) menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_memo);
        markerButton = (TextView) menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_marker);
        bookmarkButton = (TextView) menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_bookmark);
        tocButton = (TextView) menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_toc);
        cancelButton = (TextView) menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_cancel);
        
        // On Lollipop and later, all five slider buttons get a tint of the accent colour. The
        // empty state set matches every state, so the tint never changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList colorStateList = new ColorStateList(new int[][] { new int[0] }, new int[] { AppUtils.getThemeColor(this.context, ResourceIds.AttrId.mcbookAccentColor) });
            CompatUtils.setBackgroundTintCompat(memoButton, colorStateList);
            CompatUtils.setBackgroundTintCompat(markerButton, colorStateList);
            CompatUtils.setBackgroundTintCompat(bookmarkButton, colorStateList);
            CompatUtils.setBackgroundTintCompat(tocButton, colorStateList);
            CompatUtils.setBackgroundTintCompat(cancelButton, colorStateList);
        }

        quickAccessPositionMark = (PositionMarkView) menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_quick_access_position_mark);
        quickAccessPositionMark.setMarkColor(AppUtils.getThemeColor(this.context, android.R.attr.textColorPrimary));

        quickAccessPositionLine = (PositionLineView) menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_quick_access_position_line);
        quickAccessPositionLine.setItemColor(AppUtils.getThemeColor(this.context, android.R.attr.textColorSecondary));
        quickAccessPositionLine.setActiveItemColor(accentColor);

        quickAccessPositionLabel = (PositionLabelView) menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_quick_access_position_label);
        quickAccessPositionLabel.setLabelTextColor(Color.WHITE);
        
        quickAccessTitleText = (TextView) menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_quick_access_title_text);
        quickAccessLabelText = (TextView) menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_quick_access_label_text);
        quickAccessPreviewText = (TextView) menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_quick_access_preview_text);
        quickAccessPositionText = (TextView) menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_quick_access_position_text);

        menuView.findViewById(ResourceIds.ViewId.mor_menu_show_index_btn).setOnClickListener(this);
        menuView.findViewById(ResourceIds.ViewId.mor_menu_history_back_btn).setOnClickListener(this);
        menuView.findViewById(ResourceIds.ViewId.mor_menu_history_forward_btn).setOnClickListener(this);
        menuView.findViewById(ResourceIds.ViewId.mor_menu_home_btn).setOnClickListener(this);
        menuView.findViewById(ResourceIds.ViewId.mor_menu_add_bookmark_btn).setOnClickListener(this);
        menuView.findViewById(ResourceIds.ViewId.mor_menu_list).setOnClickListener(this);
        menuView.findViewById(ResourceIds.ViewId.mor_menu_download_font_layout).setOnClickListener(this);

        // The selector reports to this view in two ways: as a seek bar, and through onTouch, which
        // runs before the seek bar's own handling of each event.
        pageSelector.setOnSeekBarChangeListener(this);
        pageSelector.setOnTouchListener(this);

        // Touch listeners on the two bars send their touches into onTouch, which returns true for
        // them.
        menuView.findViewById(ResourceIds.ViewId.mor_menu_top_layout).setOnTouchListener(this);
        menuView.findViewById(ResourceIds.ViewId.mor_menu_bottom_layout).setOnTouchListener(this);

        // On the first build nothing was shown yet, so both bars start hidden without animation.
        if (!shown) {
            hideMenuLayouts(false);
        }

        // Restored only when an old selector had a positive max, which skips this step on the
        // first build.
        if (pageSelectorMax > 0) {
            pageSelector.setMax(pageSelectorMax);
            pageSelector.setProgress(pageSelectorProgress);
            pageSelector.setDirection(pageSelectorDirection);
        }

        this.positionText.setText(positionText);

        // The old menu is detached last, after its state has been copied.
        if (oldMenuView != null) {
            final ViewParent parent = oldMenuView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(oldMenuView);
            }
        }
    }

    /**
     * Enables each history button from the history's state and colours it with the accent or the
     * disabled theme colour. Views that are not text views are skipped.
     */
    public final void updateHistoryButtons(NavigationHistory history) {
        final View btn1 = menuView.findViewById(ResourceIds.ViewId.mor_menu_history_back_btn);
        if (btn1 instanceof TextView) {
            boolean enabled = history.canGoBack();
            btn1.setEnabled(enabled);
            ((TextView) btn1).setTextColor(AppUtils.getThemeColor(context, enabled ? ResourceIds.AttrId.mcbookAccentColor : ResourceIds.AttrId.mcbookDisabledColor));
        }

        final View btn2 = menuView.findViewById(ResourceIds.ViewId.mor_menu_history_forward_btn);
        if (btn2 instanceof TextView) {
            boolean enabled = history.canGoForward();
            btn2.setEnabled(enabled);
            ((TextView) btn2).setTextColor(AppUtils.getThemeColor(context, enabled ? ResourceIds.AttrId.mcbookAccentColor : ResourceIds.AttrId.mcbookDisabledColor));
        }
    }

    /**
     * Hides the top and bottom bars, sliding them out when asked to. Returns true if either bar
     * was visible, which tells the caller whether anything was hidden.
     */
    public final boolean hideMenuLayouts(boolean withAnimation) {
        boolean result = false;

        View layout = menuView.findViewById(ResourceIds.ViewId.mor_menu_top_layout);
        if (layout.getVisibility() == View.VISIBLE) {
            layout.setVisibility(View.INVISIBLE);
            
            if (withAnimation) {
                Animation anim = AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_menu_slide_out_top);
                layout.startAnimation(anim);
            }
            
            result = true;
        }

        layout = menuView.findViewById(ResourceIds.ViewId.mor_menu_bottom_layout);
        if (layout.getVisibility() == View.VISIBLE) {
            layout.setVisibility(View.INVISIBLE);
            
            if (withAnimation) {
                Animation anim = AnimationUtils.loadAnimation(getContext(), ResourceIds.AnimId.mor_menu_slide_out_bottom);
                layout.startAnimation(anim);
            }
            
            result = true;
        }

        return result;
    }

    /**
     * Moves the mark, the selector and the label to the current display position. It is skipped
     * while the selector is being dragged.
     */
    public final void updatePosition() {
        if (touchingPageSelector) {
            return;
        }

        if (sheetController != null) {
            int textPositionTail = sheetController.getDisplayTextPosition();
            
            positionMark.setCurrentValue(textPositionTail);
            positionMark.setMaxValue(getSectionLength());
            positionMark.setDirection(getDirection());

            pageSelector.setPagePosition(textPositionTail);
            updatePositionText(textPositionTail);
        }
    }

    /**
     * Direction comes from the injected setting, or 1 when no setting is present.
     */
    public int getDirection() {
        if (valueProvider != null) {
            return valueProvider.getValue();
        }
        else {
            return 1;
        }
    }

    /**
     * Length of the first section when both bounds are set, otherwise the last text position of
     * the whole text, which needs a sheet controller. For example, bounds 100 and 900 give 800.
     */
    public int getSectionLength() {
        if (sectionStart >= 0 && sectionEnd >= 0) {
            return sectionEnd - sectionStart;
        }
        
        return sheetController.getLastTextPosition();
    }
    
    
    /**
     * Replaces View.isShown: returns true when either bar is visible, without checking the
     * visibility of this view or its ancestors.
     */
    @Override
    public boolean isShown() {
        boolean result = false;

        View localView = menuView.findViewById(ResourceIds.ViewId.mor_menu_top_layout);
        if (localView.getVisibility() == View.VISIBLE) {
            result = true;
        }

        localView = menuView.findViewById(ResourceIds.ViewId.mor_menu_bottom_layout);
        if (localView.getVisibility() == View.VISIBLE) {
            result = true;
        }

        return result;
    }

    /**
     * Dispatches by view id to the menu listener; unknown ids and a missing listener do nothing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        
        if (id == ResourceIds.ViewId.mor_menu_add_bookmark_btn) {
            if (menuViewEventListener != null) {
                menuViewEventListener.onAddBookmark();
            }
        }
        else if (id == ResourceIds.ViewId.mor_menu_show_index_btn) {
            if (menuViewEventListener != null) {
                menuViewEventListener.onShowIndex();
            }
        }
        else if (id == ResourceIds.ViewId.mor_menu_list) {
            if (menuViewEventListener != null) {
                menuViewEventListener.onList();
            }
        }
        else if (id == ResourceIds.ViewId.mor_menu_home_btn) {
            if (menuViewEventListener != null) {
                menuViewEventListener.onHome();
            }
        }
        else if (id == ResourceIds.ViewId.mor_menu_history_back_btn) {
            if (menuViewEventListener != null) {
                menuViewEventListener.onHistoryBack();
            }
        }
        else if (id == ResourceIds.ViewId.mor_menu_history_forward_btn) {
            if (menuViewEventListener != null) {
                menuViewEventListener.onHistoryForward();
            }
        }
        else if (id == ResourceIds.ViewId.mor_menu_download_font_layout) {
            if (menuViewEventListener != null) {
                menuViewEventListener.onDownloadFont();
            }
        }
    }

    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label. In SEEK it shows the selector's page position; in
        // every other mode it keeps showing the current reading position.
        if (fromUser) {
            if (mode == SliderMode.SEEK) {
                int textPosition = progress;
                
                if (seekBar instanceof PageSelector) {
                    textPosition = ((PageSelector) seekBar).getPagePosition();
                }
                
                updatePositionText(textPosition);
            } else {
                updatePositionText(sheetController.getDisplayTextPosition());
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The mark is visible only while a drag is in progress.
        positionMark.setVisibility(View.VISIBLE);
        
        setTouchingPageSelector(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The flag is cleared before the switch, so updatePosition in the CANCEL and back-matter
        // cases is not skipped.
        positionMark.setVisibility(View.INVISIBLE);
        
        setTouchingPageSelector(false);

        // SEEK reports the page position plus the section offset. CANCEL only restores the
        // display. The item modes report the selected item if one was found, and refresh the
        // display at once when that item lies past the section end.
        switch (mode) {
            case SliderMode.SEEK:
                int textPosition = seekBar.getProgress();
                if (seekBar instanceof PageSelector) {
                    textPosition = ((PageSelector) seekBar).getPagePosition();
                }

                if (sliderEventListener != null) {
                    sliderEventListener.onSliderReleased(textPosition + getSectionOffset());
                }
                break;
                
            case SliderMode.CANCEL:
                updatePosition();
                break;
                
            case SliderMode.MEMO:
            case SliderMode.MARKER:
            case SliderMode.BOOKMARK:
            case SliderMode.TOC:
                if (selectedPosition != Integer.MIN_VALUE) {
                    if (sliderEventListener != null) {
                        sliderEventListener.onSliderReleased(selectedPosition + getSectionOffset());
                    }
                    
                    if (sectionStart >= 0 && sectionEnd >= 0 && selectedPosition >= getSectionLength()) {
                        updatePosition();
                    }
                }
                break;
        }
    }

    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        
        // Only the selector's events are inspected, and this always returns false for them, so the
        // seek bar still handles the drag. Every other view, here the two bars, gets true.
        if (id == ResourceIds.ViewId.mor_menu_page_selector) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // While the bars are hidden, the touch passes straight to the seek bar with no
                    // popup and no mode change.
                    if (!isShown()) {
                        return false;
                    }

                    int x = Math.round(event.getX());
                    int y = Math.round(event.getY());

                    // A rotated selector has x mirrored: on a selector 600 pixels wide, a touch at
                    // 100 becomes 500. The top-left of the visible rectangle then shifts the point
                    // into screen coordinates.
                    if (v instanceof PageSelector) {
                        PageSelector pageSelector = (PageSelector) v;
                        if (pageSelector.rotated) {
                            x = v.getWidth() - x;
                        }
                    }

                    Rect rect = new Rect();
                    if (v.getGlobalVisibleRect(rect)) {
                        x += rect.left;
                        y += rect.top;
                    }

                    showSliderUsage();
                    positionPopup(x, y);
                    showPositionPopup();
                    
                    // Each new touch starts in SEEK, and the updateSliderItems call also resets
                    // previousMode to SEEK.
                    mode = SliderMode.SEEK;
                    updateSliderItems();
                    break;
                
                case MotionEvent.ACTION_MOVE:
                    if (!isShown()) {
                        return false;
                    }
                    
                    x = Math.round(event.getX());
                    y = Math.round(event.getY());

                    if (v instanceof PageSelector) {
                        PageSelector pageSelector = (PageSelector) v;
                        if (pageSelector.rotated) {
                            x = v.getWidth() - x;
                        }
                    }

                    rect = new Rect();
                    if (v.getGlobalVisibleRect(rect)) {
                        x += rect.left;
                        y += rect.top;
                    }

                    // 指の位置にあるスライダー機能ボタンからモードを決める
                    int newMode = SliderMode.CANCEL;
                    rect = new Rect();
                    sliderFunctionLayout.getGlobalVisibleRect(rect);
                    findMode: {
                        if (y < rect.bottom) {
                            if (memoButton.getVisibility() == View.VISIBLE) {
                                memoButton.getGlobalVisibleRect(rect);
                                if (y >= rect.top && y < rect.bottom) {
                                    newMode = SliderMode.MEMO;
                                    break findMode;
                                }
                            }
                            
                            if (markerButton.getVisibility() == View.VISIBLE) {
                                markerButton.getGlobalVisibleRect(rect);
                                if (y >= rect.top && y < rect.bottom) {
                                    newMode = SliderMode.MARKER;
                                    break findMode;
                                }
                            }
                            
                            if (bookmarkButton.getVisibility() == View.VISIBLE) {
                                bookmarkButton.getGlobalVisibleRect(rect);
                                if (y >= rect.top && y < rect.bottom) {
                                    newMode = SliderMode.BOOKMARK;
                                    break findMode;
                                }
                            }
                            
                            if (tocButton.getVisibility() == View.VISIBLE) {
                                tocButton.getGlobalVisibleRect(rect);
                                if (y >= rect.top && y < rect.bottom) {
                                    newMode = SliderMode.TOC;
                                }
                            }
                        }
                        else {
                            newMode = SliderMode.SEEK;
                        }
                    }
                    mode = newMode;

                    // The popup follows the finger in every mode but is visible only in SEEK; the
                    // usage hint follows the same rule.
                    positionPopup(x, y);
                    
                    if (mode == SliderMode.SEEK) {
                        showSliderUsage();
                        showPositionPopup();
                    }
                    else {
                        hideSliderUsage();
                        hidePositionPopup();
                    }
                    
                    updateSliderItems();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!isShown()) {
                        return false;
                    }

                    // Restores the bars as in SEEK but leaves mode unchanged, because
                    // onStopTrackingTouch, which the seek bar runs afterwards for the same
                    // release, still reads it.
                    hideSliderUsage();
                    hidePositionPopup();

                    View localView = menuView.findViewById(ResourceIds.ViewId.mor_menu_slider_function_layout);
                    if (localView instanceof View && localView.getVisibility() == View.VISIBLE) {
                        localView.setVisibility(View.INVISIBLE);
                        
                        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                        anim.setDuration(200);
                        
                        localView.setAnimation(anim);
                    }
                    
                    localView = menuView.findViewById(ResourceIds.ViewId.mor_menu_top_layout);
                    if (localView instanceof View && localView.getVisibility() != View.VISIBLE) {
                        localView.setVisibility(View.VISIBLE);
                        
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(200);
                        
                        localView.setAnimation(anim);
                    }
                    break;

                default:
                    return false;
            }
            
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Takes the TOC and note tables and the section bounds. Bounds come from the first range only
     * when there are two or more ranges: ranges 100–900 and 900–1200 give start 100 and end 900,
     * while a single range clears them. A null section table leaves the earlier bounds in place.
     * hasToc is recomputed even when contentTables is null, using the table kept from before.
     */
    public void setContentTables(ContentTables contentTables) {
        if (contentTables != null) {
            tocTable = contentTables.linkMokujiTable;
            noteTable = contentTables.noteTable;
            
            SectionTable sectionTable = contentTables.sectionTable;
            if (sectionTable != null && sectionTable.ranges != null) {
                if (sectionTable.ranges.length > 1) {
                    sectionStart = sectionTable.ranges[0].start;
                    sectionEnd = sectionTable.ranges[0].end;
                }
                else {
                    sectionStart = -1;
                    sectionEnd = -1;
                }
            }
        }
        
        hasToc = tocTable != null && tocTable.entries != null && tocTable.entries.length > 0;
    }

    /**
     * Attaches the listener to four buttons of the current menu; buttons inflated by a later
     * initViews do not carry it.
     */
    public void setMenuItemOnLongClickListener(OnLongClickListener listener) {
        menuView.findViewById(ResourceIds.ViewId.mor_menu_show_index_btn).setOnLongClickListener(listener);
        menuView.findViewById(ResourceIds.ViewId.mor_menu_home_btn).setOnLongClickListener(listener);
        
        menuView.findViewById(ResourceIds.ViewId.mor_menu_add_bookmark_btn).setOnLongClickListener(listener);
        menuView.findViewById(ResourceIds.ViewId.mor_menu_list).setOnLongClickListener(listener);
    }

    public void setMenuViewEventListener(MenuViewEventListener listener) {
        menuViewEventListener = listener;
    }

    public void setOnSliderEventListener(SliderEventListener listener) {
        sliderEventListener = listener;
    }

    /**
     * Read by getSectionLength when no bounds are set, and by the item modes of updateSliderItems
     * and onProgressChanged.
     */
    public void setSheetController(TextPager sheetController) {
        this.sheetController = sheetController;
    }

    /**
     * Also called by the tracking callbacks; while it is true, updatePosition does nothing.
     */
    public void setTouchingPageSelector(boolean touching) {
        touchingPageSelector = touching;
    }

    public void setUserDataController(AnnotationController controller) {
        userDataController = controller;
    }

    public void setValueControllers(Setting<Integer> valueProvider) {
        this.valueProvider = valueProvider;
    }
    
}
