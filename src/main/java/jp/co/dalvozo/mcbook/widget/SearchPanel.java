/*
 * Runs a word search through a SearchController and keeps the hits as ranges whose end is
 * inclusive. The user steps between hits with the left and right buttons, the seek bar or the
 * result list. runSearch fills matches and may preselect a hit. selectAdjacent, selectPrevious,
 * onProgressChanged and the list click handler each move currentIndex, currentPosition and
 * currentEnd, then call refreshViews, which redraws every view and reports the selection to the
 * SearchListener. Searching does nothing until setSheetController has supplied a TextPager. The
 * result list is built on a worker thread under the panel's lock and installed on the UI thread.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.mcbook.Constants;
import jp.co.dalvozo.mcbook.HeadlineFormatter;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.contenttable.ContentIndex;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.contenttable.NoteTable;
import jp.co.dalvozo.mcbook.contenttable.SectionTable;
import jp.co.dalvozo.mcbook.ui.TextPager;
import jp.co.dalvozo.mcbook.d.Setting;

public class SearchPanel extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    /**
     * One hit with start as its first character position and end as its last, inclusive, as
     * runSearch builds it: start 10 and length 3 give end 12.
     */
    static final class MatchRange {
        public int start;
        public int end;

        public MatchRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * runSearch calls searchCount twice: first with null arrays to learn the number of hits, then
     * with arrays of exactly that size to receive each hit's start and length; previewText is
     * asked for the text around a hit's start.
     */
    public interface SearchController {
        int searchCount(String word, int[] starts, int[] lengths);

        String previewText(int position);
    }

    /**
     * onMatchSelected gets the selected hit's start and inclusive end, or an end of -1 when only a
     * plain text position is selected; hidePanel calls onPanelClosed.
     */
    public interface SearchListener {
        void onMatchSelected(int start, int end);
        void onPanelOpened();
        void onPanelClosed();
    }

    /**
     * Backs the result list; each row is a map whose "index", "position", "headline" and "preview"
     * values are strings filled in by loadResults, and a row is marked current by comparing its
     * position with the panel's currentIndex, so notifyDataSetChanged alone moves the marker.
     */
    final class SearchResultAdapter extends BaseAdapter {
        List<Map<String, Object>> items = null;

        public SearchResultAdapter(List<Map<String, Object>> items) {
            this.items = items;
        }

        @Override
        public final int getCount() {
            if (items != null) return items.size();
            return 0;
        }

        @Override
        public final Object getItem(int position) {
            // Out-of-range positions or a missing list give null instead of throwing.
            if (items == null || position < 0 || position >= items.size()) return null;
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View rowView, ViewGroup parent) {
            // A recycled row is reused as given; only a missing one is inflated.
            if (rowView == null) {
                rowView = View.inflate(context, R.layout.mor_search_result_list_item, null);
            }
            if (items != null && position >= 0 && position < items.size()) {
                boolean selected = (position == currentIndex);

                Map<String, Object> row = items.get(position);

                Object index = row.get("index");
                // Each field is set only when its value is a String, so a recycled row keeps its
                // old text in any field whose value is absent.
                if (index instanceof String) {
                    TextView textView = (TextView) rowView.findViewById(R.id.mor_search_result_list_item_index);
                    textView.setText((String) index);
                }

                Object position_ = row.get("position");
                if (position_ instanceof String) {
                    TextView textView = (TextView) rowView.findViewById(R.id.mor_search_result_list_item_position);
                    textView.setText((String) position_);
                }

                Object headline = row.get("headline");
                if (headline instanceof String) {
                    TextView textView = (TextView) rowView.findViewById(R.id.mor_search_result_list_item_headline);
                    textView.setText((String) headline);
                }

                Object preview = row.get("preview");
                if (preview instanceof String) {
                    TextView textView = (TextView) rowView.findViewById(R.id.mor_search_result_list_item_preview);
                    // The preview is HTML from buildPreview (escaped text plus a font tag), so it
                    // is rendered rather than set as plain text.
                    textView.setText(CompatUtils.fromHtmlCompat((String) preview));
                }

                // The dot and the selected separator show only on the current row, and the plain
                // separator on every other row, so each row shows one of the two separators.
                rowView.findViewById(R.id.mor_search_result_list_item_dot).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                rowView.findViewById(R.id.mor_search_result_list_item_separator_selected).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                rowView.findViewById(R.id.mor_search_result_list_item_separator).setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
            }

            return rowView;
        }

    }

    /**
     * Text position taken when beginSearch ran; the return button jumps back here.
     */
    private int originalPosition = -1;
    /**
     * Word last passed to runSearch; setVisibility puts it back into the edit box.
     */
    private String searchWord = null;
    /**
     * Hits in the order searchCount reported them; null when nothing was searched or nothing was
     * found, and never an empty array, because runSearch builds it only when the count is above
     * zero.
     */
    private MatchRange[] matches = null;
    /**
     * Index into matches of the selected hit, or -1 when no hit is selected; currentPosition can
     * still hold a plain position in that case.
     */
    private int currentIndex = -1;
    /**
     * Start of the selection, or a plain text position when currentIndex is -1.
     */
    private int currentPosition = -1;
    /**
     * Inclusive end of the selected hit.
     */
    private int currentEnd = -1;
    private Context context = null;
    private TextPager sheetController = null;
    private Setting<Integer> valueProvider = null;
    private ContentIndex contentIndex = null;
    private NoteTable pageTable = null;
    private View rootView = null;
    private TextView previewView = null;
    private TextView headlineView = null;
    private TextView hitCountView = null;
    private TextView positionView = null;
    private PositionLineView positionLine = null;
    private PageSelector pageSelector = null;
    private View clearButton = null;
    private EditText searchEdit = null;
    /**
     * True while the result list is stale; loadResults clears it and does nothing while it is
     * false.
     */
    private boolean needsReload = true;

    /**
     * Bounds of the first section from setContentTables; with both at -1, positions are measured
     * over the whole text.
     */
    private int sectionStart = -1;
    private int sectionEnd = -1;

    public SearchListener searchListener = null;
    private SearchController searchController = null;

    public SearchPanel(Context context) {
        super(context);

        inflateViews(context);
    }

    // direction: 0 for the left button, 1 for the right button
    private void selectAdjacent(int direction) {
        // The direction setting decides which button goes backward: with direction 1 the right
        // button calls selectPrevious, otherwise the left one does; the other button falls through
        // to step forward.
        int currentDirection = getDirection();
        if (currentDirection == 1) {
            if (direction != 0) {
                selectPrevious();
                return;
            }
        }
        else {
            if (direction == 0) {
                selectPrevious();
                return;
            }
        }

        if (matches == null) return;

        // With no hit selected, forward picks the first hit starting at or after currentPosition,
        // else hit 0: hits at 5, 20 and 40 with position 21 give index 2.
        if (currentIndex == -1) {
            currentIndex = 0;
            for (int i = 0; i < matches.length; i++) {
                if (currentPosition <= matches[i].start) {
                    currentIndex = i;
                    break;
                }
            }
        }
        else if (currentIndex != matches.length - 1) {
            currentIndex++;
        }
        else {
            currentIndex = 0;
        }
        currentPosition = matches[currentIndex].start;
        currentEnd = matches[currentIndex].end;

        refreshViews(true, true);
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    /**
     * Redraws the panel from currentIndex and currentPosition; notifySheetController reports the
     * selection to the listener, and scrollToSelected centres the list on the current row.
     * runSearch and inflateViews pass false for notifying, so a new search or a rebuild does not
     * move the reader.
     */
    private void refreshViews(boolean notifySheetController, boolean scrollToSelected) {
        previewView.setText(CompatUtils.fromHtmlCompat(buildPreview(currentIndex)));
        // The headline shows only while a hit is selected; null clears it.
        headlineView.setText(
            (currentIndex != -1 ?
            HeadlineFormatter.format(getContext(), contentIndex, pageTable, null, currentPosition, currentPosition) :
            null));
        if (matches != null) {
            if (currentIndex != -1) {
                // Shows the 1-based hit number and the total, e.g. index 2 of 5 hits shows 3 and
                // 5.
                hitCountView.setText(getResources().getString(R.string.mor_menu_search_hit_count_selected_format, currentIndex + 1, matches.length));
                
                positionView.setText(String.format("%s%s", getResources().getString(R.string.mor_common_position_label), positionLabel(currentIndex)));
                positionView.setVisibility(View.VISIBLE);
            }
            else {
                hitCountView.setText(getResources().getString(R.string.mor_menu_search_hit_count_format, matches.length));
                
                positionView.setVisibility(View.GONE);
            }
        }
        else {
            hitCountView.setText(getResources().getString(R.string.mor_menu_search_hit_count_format, 0));

            positionView.setVisibility(View.GONE);
        }
        positionLine.setSelectedIndex(currentIndex);

        updateSelector();

        {
            // Looked up each time because inflateViews can replace the whole view tree; the
            // adapter stays null until loadResults has run.
            ListView list = (ListView) findViewById(R.id.mor_search_result_list);
            SearchResultAdapter adapter = (SearchResultAdapter) list.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (scrollToSelected) {
            scrollToSelected();
        }

        // With no hit selected but a position set (as after the return button), the listener gets
        // that position with end -1.
        if (notifySheetController && sheetController != null && matches != null) {
            if (currentIndex != -1) {
                if (searchListener != null) {
                    searchListener.onMatchSelected(currentPosition, currentEnd);
                }
            }
            else {
                if (currentPosition != -1) {
                    if (searchListener != null) {
                        searchListener.onMatchSelected(currentPosition, -1);
                    }
                }
            }
        }
    }
    
    /**
     * Gets the hit's surrounding text from previewText, puts it into the preview format string and
     * HTML-escapes it; the result is empty when the index is out of range or there is no
     * controller.
     */
    private String buildPreview(int index) {
        String preview = "";
        if (searchController != null && matches != null && index >= 0 && index < matches.length) {
            MatchRange match = matches[index];
            String previewText = searchController.previewText(match.start);
            preview = TextUtils.htmlEncode(getContext().getString(R.string.mor_common_preview_format, previewText != null ? previewText : ""));
        }
        // Only the first occurrence in the escaped text is wrapped: word "ab" in "xaby" gives x,
        // then ab inside a red font tag, then y.
        if (preview != null && searchWord != null) {
            int i = preview.indexOf(searchWord);
            if (i >= 0) {
                int j = i + searchWord.length();
                preview = preview.substring(0, i) + 
                    "<font color=\"#ff0000\">" +
                    preview.substring(i, j) + "</font>" +
                    preview.substring(j);
            }
        }
        return preview;
    }

    private void runSearch(String word, int position) {
        // Holds the same lock the loadResults worker takes while reading matches, so the worker
        // never reads a partly built array.
        synchronized (this) {
            searchWord = word;
            matches = null;
            // currentPosition is left as it was, so when no hit contains the given position the
            // next forward or back step starts from the old position.
            currentIndex = -1;
            if (searchController != null && sheetController != null) {
                // The first call passes null arrays and only returns the count.
                int counts = searchController.searchCount(searchWord, null, null);
                if (counts > 0) {
                    int[] starts = new int[counts];
                    int[] lengths = new int[counts];
                    searchController.searchCount(searchWord, starts, lengths);
                    matches = new MatchRange[counts];
                    for (int i = 0; i < counts; i++) {
                        // Converts the length to an inclusive end: start 100 and length 4 give end
                        // 103.
                        matches[i] = new MatchRange(starts[i], starts[i] + lengths[i] - 1);
                        // With a position given, the hit containing it becomes current; if more
                        // than one contains it, the later one is kept.
                        if (position >= 0) {
                            if (position >= matches[i].start && position <= matches[i].end) {
                                currentIndex = i;
                                currentPosition = matches[currentIndex].start;
                                currentEnd = matches[currentIndex].end;
                            }
                        }
                    }
                }

                // Marks the list stale and rebuilds it now only while the list is showing;
                // otherwise showResultPanel rebuilds it when opened.
                needsReload = true;
                if (findViewById(R.id.mor_search_result_list_show_layout).getVisibility() == View.VISIBLE) {
                    loadResults();
                }
                updatePositionLine();

                refreshViews(false, false);
            }
        }
    }

    /**
     * Gives a hit's place as a percentage of the section, or the note title for hits past the
     * section's length: with section 1000 to 3000, a hit at 1500 gives 500 * 100 / 2000 = 25.0.
     */
    private String positionLabel(int index) {
        String position = "";
        if (searchController != null && matches != null && index >= 0 && index < matches.length) {
            MatchRange match = matches[index];
            if (match.start - getSectionOffset() > getSectionLength()) {
                position = getResources().getString(R.string.mor_note_title);
            }
            else {
                float percent = (float) (((float) (match.start - getSectionOffset()) * 100.0f) / getSectionLength());
                position = getResources().getString(R.string.mor_common_position_value_format, percent);
            }
        }
        return position;
    }

    /**
     * With no hit selected, picks the last hit starting at or before currentPosition, else the
     * last hit: hits at 5, 20 and 40 with position 21 give index 1, and position 3 gives index 2.
     * With a hit selected, it steps back and wraps from 0 to the last hit.
     */
    private void selectPrevious() {
        if (matches == null) return;

        int index = matches.length - 1;
        if (currentIndex == -1) {
            currentIndex = matches.length - 1;
            // find previous
            for (int i = matches.length - 1; i >= 0; i--) {
                if (currentPosition < matches[i].start) continue;
                index = i;
                break;
            }
        }
        else {
            index = (currentIndex == 0 ? matches.length : currentIndex) - 1;
        }
        currentIndex = index;
        currentPosition = matches[currentIndex].start;
        currentEnd = matches[currentIndex].end;

        refreshViews(true, true);
    }

    /**
     * Sets the line's range to the whole text length and puts one marker at each hit start; a null
     * list clears the markers when there are no hits.
     */
    private void updatePositionLine() {
        if (sheetController != null) {
            positionLine.setMaxValue(sheetController.getLastTextPosition());
            int[] values = null;
            if (matches != null) {
                values = new int[matches.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = matches[i].start;
                }
            }
            positionLine.setValueList(values);
        }
    }

    /**
     * Keeps the seek bar in step with the direction, the text length and currentPosition; it does
     * nothing without a sheet controller.
     */
    private void updateSelector() {
        if (sheetController != null) {
            pageSelector.setDirection(getDirection());
            pageSelector.setMax(sheetController.getLastTextPosition());
            pageSelector.setPagePosition(currentPosition);
        }
    }

    /**
     * Uses the first visible row's height as an estimate, so the selected row lands about in the
     * middle of the list.
     */
    private void scrollToSelected() {
        if (currentIndex < 0) return;
        ListView list = (ListView) findViewById(R.id.mor_search_result_list);
        View firstChild = list.getChildAt(0);
        int firstChildHeight = (firstChild != null ? firstChild.getHeight() : 0);
        list.setSelectionFromTop(currentIndex, list.getHeight() / 2 - firstChildHeight / 2);
    }

    /**
     * Collapses the list: the list layout turns invisible at once and slides left by its width
     * minus the toggle button width over 400 ms, while the collapsed layout fades in and slides
     * from that offset back into place; showResultPanel runs the reverse.
     */
    private void animateHideResults() {
        int toggleButtonWidth = getResources().getDimensionPixelSize(R.dimen.mor_search_list_toggle_button_width);
        findViewById(R.id.mor_search_result_list_hide_layout).setVisibility(View.VISIBLE);
        View showLayoutView = findViewById(R.id.mor_search_result_list_show_layout);
        showLayoutView.setVisibility(View.INVISIBLE);
        int translate = showLayoutView.getWidth() - toggleButtonWidth;
        Animation slideIn = new TranslateAnimation(0, -translate, 0, 0);
        slideIn.setDuration(400);
        findViewById(R.id.mor_search_result_list_show_layout).startAnimation(slideIn);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(new AlphaAnimation(0.0F, 1.0F));
        animationSet.addAnimation(new TranslateAnimation(translate, 0, 0, 0));
        animationSet.setDuration(400);
        findViewById(R.id.mor_search_result_list_hide_layout).startAnimation(animationSet);
    }

    /**
     * Defaults to 1 when no settings were given; the other methods test this value against 0 and
     * 1.
     */
    private int getDirection() {
        int direction = 1;
        if (valueProvider != null) {
            direction = valueProvider.getValue();
        }
        return direction;
    }

    /**
     * The fallback of 1 keeps positionLabel's divisor above zero when neither a section nor a
     * pager is set.
     */
    private int getSectionLength() {
        if (sectionStart >= 0 && sectionEnd >= 0) {
            return sectionEnd - sectionStart;
        }
        else if (sheetController != null) {
            return sheetController.getLastTextPosition();
        }
        return 1;
    }

    private int getSectionOffset() {
        if (sectionStart >= 0 && sectionEnd >= 0) {
            return sectionStart;
        }
        return 0;
    }

    /**
     * Builds one row per hit on a new thread while holding the panel lock, then installs the
     * adapter and click handler through post. The flag is cleared first, so further calls before
     * the thread ends start no second build; the next runSearch sets it again.
     */
    private void loadResults() {
        if (!needsReload) return;

        needsReload = false;

        showProgress();

        new Thread(new Runnable() {
            public void run() {
                List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                synchronized (SearchPanel.this) {
                    if (matches != null) {
                        for (int i = 0; i < matches.length; i++) {
                            MatchRange match = matches[i];
                            Map<String, Object> row = new HashMap<String, Object>();
                            row.put("index", String.format(Constants.japaneseLocale, "%d", i + 1));
                            row.put("position", positionLabel(i));
                            row.put("headline", HeadlineFormatter.format(getContext(), contentIndex, pageTable, null, match.start, match.start));
                            row.put("preview", buildPreview(i));
                            items.add(row);
                        }
                    }
                }

                post(new Runnable() {
                    public void run() {
                        findViewById(R.id.mor_search_progress_layout).setVisibility(View.INVISIBLE);
                        ListView list = (ListView) findViewById(R.id.mor_search_result_list);
                        list.setAdapter(new SearchResultAdapter(items));
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public final void onItemClick(AdapterView<?> parent, View view, int clickedPosition, long id) {
                                // Clicking the row already selected does nothing; another row
                                // selects that hit without scrolling, since that row is already in
                                // view.
                                if (matches != null && clickedPosition >= 0 && clickedPosition < matches.length && currentIndex != clickedPosition) {
                                    currentIndex = clickedPosition;
                                    currentPosition = matches[currentIndex].start;
                                    currentEnd = matches[currentIndex].end;
                                    refreshViews(true, false);
                                }
                            }
                        });
                        scrollToSelected();
                    }
                });
            }
        }).start();
    }

    private void showProgress() {
        findViewById(R.id.mor_search_progress_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Replaces any earlier view tree with a fresh one, keeping whether the result list was open,
     * and re-binds every view field and listener. The search state fields are kept, so the final
     * refreshViews redraws the current selection.
     */
    public final void inflateViews(Context context) {
        this.context = context;
        boolean isResultPanelVisible = false;
        // The old tree is detached from its parent before the new one is added.
        if (rootView != null) {
            View listViewLayout = rootView.findViewById(R.id.mor_search_result_list_show_layout);
            isResultPanelVisible = listViewLayout.getVisibility() == View.VISIBLE;
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(rootView);
            }
        }
        rootView = View.inflate(context, R.layout.mor_search, null);
        addView(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        previewView = (TextView) rootView.findViewById(R.id.mor_search_preview);
        headlineView = (TextView) rootView.findViewById(R.id.mor_search_headline);
        hitCountView = (TextView) rootView.findViewById(R.id.mor_search_hit_count);
        positionView = (TextView) rootView.findViewById(R.id.mor_search_current_position);
        positionLine = (PositionLineView) rootView.findViewById(R.id.mor_search_position_line);
        positionLine.setItemColor(AppUtils.getThemeColor(context, android.R.attr.textColorPrimary));

        pageSelector = (PageSelector) rootView.findViewById(R.id.mor_search_distribution);
        if (pageSelector != null) {
            pageSelector.setOnSeekBarChangeListener(this);
        }

        searchEdit = (EditText) rootView.findViewById(R.id.mor_search_word);
        if (searchEdit != null) {
            // Sizes the hint icon at 1.25 times the text size: 32 px text gives a 40 px square.
            double textSize = searchEdit.getTextSize() * 1.25;
            Drawable drawable = CompatUtils.getDrawableCompat(getResources(), R.drawable.mor_search_hint, getContext().getTheme());
            drawable.setBounds(0, 0, (int) textSize, (int) textSize);
            // The hint is three spaces with the icon replacing the middle one, followed by the
            // hint text.
            SpannableStringBuilder hint = new SpannableStringBuilder("   ");
            hint.setSpan(new ImageSpan(drawable), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            hint.append(getResources().getString(R.string.mor_menu_search_hint));
            searchEdit.setHint(hint);
            searchEdit.setOnKeyListener(new OnKeyListener() {
                public final boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Searches on the Enter key's release only, so the key-down event does not
                    // search too; -1 means no position to match, so no hit is preselected.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                        runSearch(searchEdit.getText().toString(), -1);
                        hideKeyboard(searchEdit);
                        return true;
                    }
                    return false;
                }
            });
            searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideKeyboard(v);
                    }
                }
            });
            searchEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
                }

                // The clear button shows only while there is text; clearButton is read when the
                // text changes, so assigning it after this listener is added still takes effect.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (clearButton != null) {
                        clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                    }
                }
            });
        }

        clearButton = rootView.findViewById(R.id.mor_search_clear);

        rootView.findViewById(R.id.mor_search_left).setOnClickListener(this);
        rootView.findViewById(R.id.mor_search_right).setOnClickListener(this);
        rootView.findViewById(R.id.mor_search_return).setOnClickListener(this);
        clearButton.setOnClickListener(this);

        rootView.findViewById(R.id.mor_search_result_list_show).setOnClickListener(this);

        ((ListView) rootView.findViewById(R.id.mor_search_result_list)).setScrollingCacheEnabled(false);

        // onTouch returns true, so touches on these areas are consumed and do not reach views
        // behind the panel.
        rootView.findViewById(R.id.mor_top_search_panel).setOnTouchListener(this);
        rootView.findViewById(R.id.mor_bottom_search_panel).setOnTouchListener(this);
        rootView.findViewById(R.id.mor_search_result_list_show_layout).setOnTouchListener(this);

        // The new list has no adapter yet, so it is marked stale.
        needsReload = true;
        updatePositionLine();

        refreshViews(false, true);

        // Reopens the list without animation if it was open before the rebuild.
        if (isResultPanelVisible) {
            showResultPanel(false);
        }
    }

    /**
     * Starts a session at the pager's head position plus the section offset, kept as the return
     * point. Button descriptions swap with direction: any nonzero direction makes the left button
     * "next". A non-empty word runs a search that preselects the hit containing textPosition.
     */
    public final void beginSearch(String word, int textPosition) {
        if (sheetController != null) {
            int direction = getDirection();
            pageSelector.setDirection(direction);
            positionLine.setDirection(direction);

            String leftContentDescription = getResources().getString(
                direction != 0 ?
                R.string.mor_content_description_search_next :
                R.string.mor_content_description_search_previous
            );
            String rightContentDescription = getResources().getString(
                direction != 0 ?
                R.string.mor_content_description_search_previous :
                R.string.mor_content_description_search_next
            );
            findViewById(R.id.mor_search_left).setContentDescription(leftContentDescription);
            findViewById(R.id.mor_search_right).setContentDescription(rightContentDescription);

            currentIndex = -1;
            currentPosition = sheetController.getTextPositionHead() + getSectionOffset();
            originalPosition = currentPosition;

            if (word != null && word.length() > 0) {
                runSearch(word, textPosition);
            }
            else {
                refreshViews(false, false);
            }
        }
    }

    public final void showResultPanel(boolean animate) {
        int toggleButtonWidth = getResources().getDimensionPixelSize(R.dimen.mor_search_list_toggle_button_width);
        findViewById(R.id.mor_search_result_list_hide_layout).setVisibility(View.INVISIBLE);
        View listViewLayout = findViewById(R.id.mor_search_result_list_show_layout);
        listViewLayout.setVisibility(View.VISIBLE);

        // The width is read after the layout turns visible and before the slide starts.
        int translate = listViewLayout.getWidth() - toggleButtonWidth;

        // The list is loaded before the animation starts, so the progress view shows while the
        // list slides in.
        loadResults();
        if (animate) {
            Animation slideIn = new TranslateAnimation(-translate, 0, 0, 0);
            slideIn.setDuration(400);
            findViewById(R.id.mor_search_result_list_show_layout).startAnimation(slideIn);

            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(new AlphaAnimation(1.0F, 0.0F));
            animationSet.addAnimation(new TranslateAnimation(0, translate, 0, 0));
            animationSet.setDuration(400);
            findViewById(R.id.mor_search_result_list_hide_layout).startAnimation(animationSet);
        }
    }

    /**
     * While the panel is visible, it collapses the open list, or else hides the whole panel, and
     * returns true; it returns false when the panel was not visible.
     */
    public final boolean toggleResultPanel() {
        boolean opened = false;
        if (getVisibility() == View.VISIBLE) {
            if (findViewById(R.id.mor_search_result_list_show_layout).getVisibility() == View.VISIBLE) {
                animateHideResults();
            }
            else {
                hidePanel();
            }
            opened = true;
        }
        return opened;
    }

    public final void hidePanel() {
        // The listener is told only when the panel was visible, so repeated calls report the close
        // once.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);

            AlphaAnimation slideOut = new AlphaAnimation(1.0F, 0.0F);
            slideOut.setDuration(400);
            startAnimation(slideOut);

            if (searchListener != null) {
                searchListener.onPanelClosed();
            }
        }
    }

    public int getOriginalPosition() {
        return originalPosition;
    }

    @Override
    public boolean isShown() {
        // Checks only this view's own visibility, not that of its ancestors.
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View view) {
        // Clicks on views that are not shown are ignored.
        if (!view.isShown()) return;
        int id = view.getId();
        if (id == R.id.mor_search_left) {
            selectAdjacent(0);
            hideKeyboard(searchEdit);
        }
        else if (id == R.id.mor_search_right) {
            selectAdjacent(1);
            hideKeyboard(searchEdit);
        }
        else if (id == R.id.mor_search_return) {
            // Goes back to the position from beginSearch with no hit selected; refreshViews then
            // reports it with end -1.
            currentPosition = originalPosition;
            currentIndex = -1;
            refreshViews(true, true);
            hideKeyboard(searchEdit);
        }
        else if (id == R.id.mor_search_clear) {
            if (searchEdit != null) {
                searchEdit.setText("");
            }
        }
        else if (id == R.id.mor_search_result_list_show) {
            showResultPanel(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes not made by the user, or with no hits, only resync the selector.
        if (!fromUser || matches == null) {
            updateSelector();
            return;
        }

        if (seekBar instanceof PageSelector) {
            // A PageSelector reports its page position, which is used in place of the raw
            // progress.
            progress = ((PageSelector) seekBar).getPagePosition();
        }
        // Picks the first hit starting after the position, else the last hit: hits at 5, 20 and 40
        // with position 20 give index 2, as does position 50.
        int index = matches.length - 1;
        for (int i = 0; i < matches.length; i++) {
            if (progress < matches[i].start) {
                index = i;
                break;
            }
        }
        // Changes the selection only when the hit changes, so dragging within one hit does not
        // report to the listener again.
        if (currentIndex != index) {
            currentIndex = index;
            currentPosition = matches[currentIndex].start;
            currentEnd = matches[currentIndex].end;
            refreshViews(true, true);
        }
        else {
            updateSelector();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Gives the same long-click listener to the four navigation buttons; the clear button does not
     * get it.
     */
    public void setButtonOnLongClickListener(OnLongClickListener l) {
        findViewById(R.id.mor_search_left).setOnLongClickListener(l);
        findViewById(R.id.mor_search_right).setOnLongClickListener(l);
        findViewById(R.id.mor_search_return).setOnLongClickListener(l);
        findViewById(R.id.mor_search_result_list_show).setOnLongClickListener(l);
    }

    /**
     * Takes the first section's bounds only when there is more than one section; with one section
     * or none, both bounds reset to -1 so positions cover the whole text. A null section table or
     * range array keeps the earlier bounds.
     */
    public void setContentTables(ContentTables tables) {
        if (tables != null) {
            contentIndex = tables.hashiraTable;
            pageTable = tables.noteTable;

            SectionTable sectionTable = tables.sectionTable;
            if (sectionTable != null) {
                SectionTable.SectionRange[] ranges = sectionTable.ranges;
                if (ranges != null) {
                    if (ranges.length > 1) {
                        SectionTable.SectionRange sectionRange = ranges[0];
                        sectionStart = sectionRange.start;
                        sectionEnd = sectionRange.end;
                    }
                    else {
                        sectionStart = -1;
                        sectionEnd = -1;
                    }
                }
            }
        }
    }

    public void setSearchController(SearchController controller) {
        searchController = controller;
    }
    
    public void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    /**
     * Runs beginSearch with no word, resetting to the pager's current position.
     */
    public void setSheetController(TextPager controller) {
        sheetController = controller;
        beginSearch(null, -1);
    }

    public void setValueControllers(Setting<Integer> settings) {
        valueProvider = settings;
    }

    @Override
    public void setVisibility(int visibility) {
        // Showing the panel focuses the edit box and puts back the last searched word with the
        // cursor at its end, unless the box already holds that word.
        if (visibility == View.VISIBLE && searchEdit != null) {
            searchEdit.requestFocus();
            if (searchWord != null && searchWord.length() > 0) {
                if (!searchEdit.getText().toString().equals(searchWord)) {
                    searchEdit.setText(searchWord);
                    searchEdit.setSelection(searchWord.length());
                }
            }
        }
        super.setVisibility(visibility);
    }

}
