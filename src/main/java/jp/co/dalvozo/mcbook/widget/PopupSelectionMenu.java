/*
 * A text-selection popup whose action buttons forward to a SelectionMenuListener with the range
 * stored by setTarget. updateMenuItems chooses which actions appear and arranges them in a
 * three-column grid. The marker button also takes a press-and-drag gesture: a long press or early
 * drag opens the attached PopupMarkerMenu as a color picker, and moving over it highlights a
 * color. Lifting the finger applies that color, stores it in the CommonSetting and repaints the
 * small dot shown in the marker button's wrapper.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.ResourceIds.DimenId;
import jp.co.dalvozo.mcbook.ResourceIds.LayoutId;
import jp.co.dalvozo.mcbook.ResourceIds.ViewId;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.setting.CommonSetting;
import jp.co.dalvozo.mcbook.userdata.Marker;

public class PopupSelectionMenu extends PopupLayout implements View.OnClickListener {
    public interface SelectionMenuListener {
        void onBookmark(int selectionStatus);

        void onWeb(int startPage, int endPage);

        void onAudiobook(int startPage, int endPage, boolean playhead);

        boolean onMarkerColor(int startPage, int endPage, int color);

        void onHonbun(int startPage, int endPage);

        void onMemo(int startPage, int endPage);

        void onShare(int startPage, int endPage);
    }

    private SelectionMenuListener listener = null;
    private PopupMarkerMenu markerMenu = null;
    private CommonSetting commonSetting = null;
    /**
     * Start and end of the current selection from setTarget; every listener call receives both,
     * except bookmark, which gets only the start.
     */
    private int targetId = -1;
    private int targetPosition = -1;

    private final MarkerColorDot colorDot;

    /**
     * Every item container that updateMenuItems may show; all of them are hidden at the start of
     * each rebuild.
     */
    private final int[] menuItemIds = {
            ViewId.mor_select_menu_bookmark_layout, ViewId.mor_select_menu_marker_layout,
            ViewId.mor_select_menu_memo_layout, ViewId.mor_select_menu_honbun_layout,
            ViewId.mor_select_menu_web_layout, ViewId.mor_select_menu_audiobook_layout,
            ViewId.mor_select_menu_audiobook_here_layout, ViewId.mor_select_menu_share_layout
    };

    public PopupSelectionMenu(Context context) {
        this(context, null);
    }

    public PopupSelectionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PopupSelectionMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, LayoutId.mor_select_menu, this);

        findViewById(ViewId.mor_select_menu_bookmark).setOnClickListener(this);
        findViewById(ViewId.mor_select_menu_marker).setOnClickListener(this);
        findViewById(ViewId.mor_select_menu_memo).setOnClickListener(this);
        findViewById(ViewId.mor_select_menu_honbun).setOnClickListener(this);
        findViewById(ViewId.mor_select_menu_web).setOnClickListener(this);
        findViewById(ViewId.mor_select_menu_audiobook).setOnClickListener(this);
        findViewById(ViewId.mor_select_menu_audiobook_here).setOnClickListener(this);
        findViewById(ViewId.mor_select_menu_share).setOnClickListener(this);
        // The marker button gets both a click listener and this gesture listener; onTouch returns
        // false on most events, so ordinary taps still reach onClick.
        findViewById(ViewId.mor_select_menu_marker).setOnTouchListener(new MenuTouchListener());

        colorDot = new MarkerColorDot(context);
        // The wrapper must be a ViewGroup in the inflated layout; the dot measures itself through
        // MarkerColorDot.onMeasure.
        View view = findViewById(ViewId.mor_select_menu_marker_wrapper);
        ((ViewGroup) view).addView(colorDot, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setTarget(int start, int end) {
        targetId = start;
        targetPosition = end;
    }

    public final void updateMenuItems(boolean mediaOverlayHidden, boolean hasMediaOverlay, boolean mediaOverlayPlayable, boolean enableSharing) {
        // hide every item, then lay out the shown ones in rows of three
        for (int id : menuItemIds) {
            findViewById(id).setVisibility(View.GONE);
        }

        ArrayList<Integer> displayedItems = new ArrayList<Integer>();
        // A hidden media overlay cuts the menu to bookmark and memo. Otherwise five base items
        // show, plus both audiobook items when a media overlay exists, and share when sharing is
        // enabled.
        if (mediaOverlayHidden) {
            displayedItems.add(ViewId.mor_select_menu_bookmark_layout);
            displayedItems.add(ViewId.mor_select_menu_memo_layout);
        } else {
            displayedItems.add(ViewId.mor_select_menu_bookmark_layout);
            displayedItems.add(ViewId.mor_select_menu_marker_layout);
            displayedItems.add(ViewId.mor_select_menu_memo_layout);
            displayedItems.add(ViewId.mor_select_menu_honbun_layout);
            displayedItems.add(ViewId.mor_select_menu_web_layout);
            if (hasMediaOverlay) {
                displayedItems.add(ViewId.mor_select_menu_audiobook_layout);
                displayedItems.add(ViewId.mor_select_menu_audiobook_here_layout);
            }
            if (enableSharing)
                displayedItems.add(ViewId.mor_select_menu_share_layout);
        }
        final int COLUMN_COUNT = 3;
        final int width = getResources().getDimensionPixelSize(DimenId.mor_selectmenu_layout_width);
        // Items are chained with RelativeLayout rules to earlier items. Example with six items
        // (bookmark, marker, memo, honbun, web, share): honbun at index 3 is column 0, row 1, so
        // ALIGN_PARENT_LEFT and BELOW bookmark; web at index 4 is column 1, so RIGHT_OF and
        // ALIGN_TOP honbun.
        for (int index = 0, count = displayedItems.size(); index < count; index++) {
            View view = findViewById(displayedItems.get(index));

            view.setVisibility(View.VISIBLE);

            // New params for each item discard rules left from an earlier arrangement of the same
            // view.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
            int column = index % COLUMN_COUNT;
            if (column == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, displayedItems.get(index - 1));
            }

            int row = index / COLUMN_COUNT;
            if (row == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (column == 0) {
                params.addRule(RelativeLayout.BELOW, displayedItems.get(index - COLUMN_COUNT));
            } else {
                params.addRule(RelativeLayout.ALIGN_TOP, displayedItems.get(index - 1));
            }

            view.setLayoutParams(params);
        }

        // When playback is not possible, both audiobook buttons stay visible but are disabled at
        // half image alpha, 128 of 255.
        ImageButton view = (ImageButton) findViewById(ViewId.mor_select_menu_audiobook_here);
        if (mediaOverlayPlayable) {
            view.setEnabled(true);
            CompatUtils.setImageAlphaCompat(view, 255);
        } else {
            view.setEnabled(false);
            CompatUtils.setImageAlphaCompat(view, 128);
        }

        view = (ImageButton) findViewById(ViewId.mor_select_menu_audiobook);
        if (mediaOverlayPlayable) {
            view.setEnabled(true);
            CompatUtils.setImageAlphaCompat(view, 255);
        } else {
            view.setEnabled(false);
            CompatUtils.setImageAlphaCompat(view, 128);
        }

        findViewById(ViewId.mor_select_menu_audiobook_here_layout);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewId.mor_select_menu_bookmark) {
            if (listener != null)
                listener.onBookmark(targetId);
        } else if (id == ViewId.mor_select_menu_marker) {
            // A marker tap needs an attached marker menu as well as a listener; the color is the
            // stored setting, or the first entry of Marker.COLORS when no setting is set.
            if (markerMenu != null && listener != null) {
                int color = Marker.COLORS[0];
                if (commonSetting != null) {
                    color = commonSetting.markerColor;
                }
                listener.onMarkerColor(targetId, targetPosition, color);
            }
        } else if (id == ViewId.mor_select_menu_memo) {
            if (listener != null)
                listener.onMemo(targetId, targetPosition);
        } else if (id == ViewId.mor_select_menu_honbun) {
            if (listener != null)
                listener.onHonbun(targetId, targetPosition);
        } else if (id == ViewId.mor_select_menu_web) {
            if (listener != null)
                listener.onWeb(targetId, targetPosition);
        } else if (id == ViewId.mor_select_menu_audiobook) {
            // The third argument is true for the audiobook button and false for the "here" button.
            if (listener != null)
                listener.onAudiobook(targetId, targetPosition, true);
        } else if (id == ViewId.mor_select_menu_audiobook_here) {
            if (listener != null)
                listener.onAudiobook(targetId, targetPosition, false);
        } else if (id == ViewId.mor_select_menu_share) {
            if (listener != null)
                listener.onShare(targetId, targetPosition);
        }
    }

    /**
     * Syncs the dot with the stored marker color; a null setting leaves the dot as it was and
     * makes marker taps use the default color.
     */
    public void setCommonSetting(CommonSetting setting) {
        commonSetting = setting;
        if (commonSetting != null) {
            colorDot.setDotColor(commonSetting.markerColor);
        }
    }

    /**
     * Without a marker menu, marker taps do nothing and the long-press picker never appears.
     */
    public void setPopupMarkerMenuView(PopupMarkerMenu menu) {
        markerMenu = menu;
    }

    public void setPopupSelectionMenuEventListener(SelectionMenuListener listener) {
        this.listener = listener;
    }

    /**
     * longPressHandled marks that the picker gesture has started; it is cleared on each down event
     * through onDown, and after an up or cancel once the picker was open.
     */
    final class MenuTouchListener implements GestureDetector.OnGestureListener, View.OnTouchListener {
        private boolean longPressHandled = false;
        private final GestureDetector gestureDetector;

        public MenuTouchListener() {
            gestureDetector = new GestureDetector(getContext(), this);
        }

        /**
         * Returning false leaves the down event unconsumed, so onTouch falls through and the
         * button gets its normal press.
         */
        public final boolean onDown(MotionEvent e) {
            longPressHandled = false;
            return false;
        }

        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        /**
         * Opens the picker in bare style, centered below or above the marker button's global
         * visible rectangle (mode 2); the flag is set either way, so this happens once per press.
         */
        public final void onLongPress(MotionEvent e) {
            if (!longPressHandled) {
                if (markerMenu != null) {
                    Rect rect = new Rect();
                    findViewById(ViewId.mor_select_menu_marker).getGlobalVisibleRect(rect);
                    markerMenu.applyStyle(true);
                    markerMenu.showAt(rect, 2);
                }
                longPressHandled = true;
            }
        }

        /**
         * A drag before the long-press timeout opens the picker the same way; only that first
         * scroll returns true, so onTouch consumes just that one event.
         */
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!longPressHandled) {
                if (markerMenu != null) {
                    Rect rect = new Rect();
                    findViewById(ViewId.mor_select_menu_marker).getGlobalVisibleRect(rect);

                    markerMenu.applyStyle(true);
                    markerMenu.showAt(rect, 2);
                }
                longPressHandled = true;
                return true;
            } else {
                return false;
            }
        }

        public final void onShowPress(MotionEvent e) {
        }

        public final boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /**
         * Events the detector consumes stop here. Otherwise, once the picker is open, a move
         * updates the highlight, an up applies it and a cancel discards it; all of these return
         * false, so the button's own handling still runs.
         */
        public final boolean onTouch(View view, MotionEvent ev) {
            if (gestureDetector.onTouchEvent(ev))
                return true;

            if (longPressHandled) {
                switch (ev.getAction()) {
                    default:
                        return false;
                    case MotionEvent.ACTION_MOVE: {
                        if (markerMenu != null) {
                            Rect rect = new Rect();
                            view.getGlobalVisibleRect(rect);

                            // Converts the touch from button-local to global coordinates, then
                            // below to picker-local ones. Example: a touch at (30,40) on a button
                            // at global (500,900) becomes (530,940); with the picker at (400,600),
                            // pointToPosition gets (130,340).
                            int touchX = (int) ev.getX() + rect.left;
                            int touchY = (int) ev.getY() + rect.top;

                            // highlight the color under the finger in the marker menu
                            PopupMarkerMenu menu = markerMenu;
                            ColorPickerView picker = (ColorPickerView) menu.findViewById(ViewId.mor_color_picker);
                            Rect pickerRect = new Rect();
                            picker.getGlobalVisibleRect(pickerRect);
                            int position = picker.pointToPosition(touchX - pickerRect.left, touchY - pickerRect.top);
                            // Acts only when the cell changes. It unselects the old child, resets
                            // the state, then selects the new cell if it is a ColorIconView; a
                            // point outside every cell leaves nothing selected.
                            if (position != menu.selectedIndex) {
                                if (menu.selectedIndex != -1) {
                                    View child = picker.getChildAt(menu.selectedIndex);
                                    if (child instanceof ColorIconView) {
                                        child.setSelected(false);
                                    }
                                }
                                menu.selectedIndex = -1;
                                menu.forwardingColor = null;
                                if (position != -1) {
                                    View child = picker.getChildAt(position);
                                    if (child instanceof ColorIconView) {
                                        child.setSelected(true);
                                        menu.selectedIndex = position;
                                        menu.forwardingColor = ((ColorIconView) child).getColor();
                                    }
                                }
                            }

                            // The dot previews the highlighted color, or goes back to the stored
                            // color once the finger leaves every cell.
                            Integer color = markerMenu.getForwardingCurrentMarkerColor();
                            if (color != null) {
                                colorDot.setDotColor(color);
                                return false;
                            } else if (commonSetting != null) {
                                colorDot.setDotColor(commonSetting.markerColor);
                                return false;
                            }
                            return false;
                        } else
                            return false;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (markerMenu == null) {
                            return false;
                        } else {
                            // Lifting over a color reports it, shows it on the dot and saves it as
                            // the new default marker color; lifting elsewhere changes nothing.
                            // Either way the picker closes.
                            Integer color = markerMenu.getForwardingCurrentMarkerColor();
                            if (color != null) {
                                if (listener != null) {
                                    listener.onMarkerColor(targetId, targetPosition, color);
                                }

                                colorDot.setDotColor(color);
                                if (commonSetting != null)
                                    commonSetting.markerColor = color;
                            }

                            longPressHandled = false;
                            markerMenu.hide();

                            return false;
                        }
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        if (markerMenu == null) {
                            return false;
                        } else {
                            // Cancel closes the picker without applying the highlighted color.
                            longPressHandled = false;
                            markerMenu.hide();

                            return false;
                        }
                    }
                }
            } else {
                return false;
            }
        }
    }

    /**
     * A fixed 22dp square with an 8dp filled circle; the 7dp offset plus a 4dp radius puts the
     * circle's center at 11dp, the middle of the square.
     */
    static final class MarkerColorDot extends View {
        private final Paint paint;
        private final RectF dotBounds;
        private final float density;

        public MarkerColorDot(Context context) {
            super(context);

            dotBounds = new RectF();

            Resources res = context.getResources();
            density = res.getDisplayMetrics().density;

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Redraws only on a real color change, and postInvalidate may be called from any thread.
         */
        public final void setDotColor(int color) {
            if (color != paint.getColor()) {
                paint.setColor(color);
                postInvalidate();
            }
        }

        protected final void onDraw(Canvas canvas) {
            int offset = Math.round(7f * density);
            int size = Math.round(8f * density);

            int x = offset;
            int y = offset;
            dotBounds.set(x, y, x + size, y + size);
            canvas.drawOval(dotBounds, paint);
        }

        /**
         * Ignores the parent's constraints and always measures a 22dp square; at density 2.0 that
         * is 44 pixels, with a 16-pixel dot.
         */
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = Math.round(22f * density);
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        }
    }
}
