/*
 * Lets the user assign, for each cell of a tap grid, one of three actions (nothing, next page,
 * previous page), keeping one 12-slot map for vertical reading and one for horizontal. Taps on a
 * cell step its value in the map of the current direction and redraw the grid through
 * refreshTapAreas; the direction buttons and the reset button also end in a redraw. The direction
 * lives in an external Setting, so call setValueControllers before relying on the direction
 * buttons. Callers read the live arrays through the getters and are told to leave through the back
 * listener.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.dalvozo.mcbook.ResourceIds.DrawableId;
import jp.co.dalvozo.mcbook.ResourceIds.LayoutId;
import jp.co.dalvozo.mcbook.ResourceIds.ViewId;
import jp.co.dalvozo.mcbook.d.Setting;

/*
 *  Direction: 1 = vertical, 0 = horizontal.
 *  Tap area value: 0 = none, 1 = next page, 2 = previous page.
 */
public class TapAreaView extends LinearLayout implements View.OnClickListener {
    /*
     *  Types
     */
    public interface TapAreaSettingListener {
        /**
         * Only callback; fired when the back control is tapped, and skipped when no listener is
         * set.
         */
        public abstract void onBack();
    };

    /**
     * Holds the reading direction; while it is null, getDirection reports vertical (1) and
     * setDirection does nothing.
     */
    private Setting<Integer> directionController;
    /**
     * Slot i belongs to the cell whose layout id ends in i+1; slot 3 has no cell, so it keeps its
     * value and is never drawn or cycled.
     */
    private int[] verticalTapArea = new int[12];
    private int[] horizontalTapArea = new int[12];
    /**
     * Public and also set through setOnTapAreaSettingEventListener; both paths write the same
     * field.
     */
    public TapAreaSettingListener listener;

    public TapAreaView(Context context) {
        super(context);

        directionController = null;
        listener = null;

        // The layout must be inflated into this view first, since every findViewById below looks
        // inside it.
        inflate(context, LayoutId.mor_tap_area, this);

        // Cell 04 is not wired here, matching the missing slot 3 in refreshTapAreas and onClick.
        findViewById(ViewId.mor_tap_area_01_layout).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_02_layout).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_03_layout).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_05_layout).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_06_layout).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_07_layout).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_08_layout).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_09_layout).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_10_layout).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_11_layout).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_12_layout).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_help).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_help_image).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_initialize).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_vertical).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_horizontal).setOnClickListener(this);
        findViewById(ViewId.mor_tap_area_back).setOnClickListener(this);

        // -1 differs from both 0 and 1, so both maps get their defaults; nothing is drawn until a
        // later refresh, such as setTapAreas.
        resetTapAreas(-1);
    }

    /**
     * Redraws the direction toggles and every cell from the map of the current direction; callers
     * run it after any change to a map or to the direction.
     */
    private void refreshTapAreas() {
        int[] tapArea;
        View layout;
        ImageView image;

        int orientation = getDirection();
        if (orientation == 1) {
            tapArea = verticalTapArea;
            ((Checkable)findViewById(ViewId.mor_tap_area_vertical)).setChecked(true);
            ((Checkable)findViewById(ViewId.mor_tap_area_horizontal)).setChecked(false);
        } else {
            tapArea = horizontalTapArea;
            ((Checkable)findViewById(ViewId.mor_tap_area_vertical)).setChecked(false);
            ((Checkable)findViewById(ViewId.mor_tap_area_horizontal)).setChecked(true);
        }

        // Walks all 12 slots; slots without a matching view are skipped by the null check below.
        for (int i = 0; i < tapArea.length; i++) {
            int layoutId = -1;
            int imageId = -1;
            // No case 3: both ids stay -1, findViewById returns null for that id, and the loop
            // moves on.
            switch (i) {
                case 0: layoutId = ViewId.mor_tap_area_01_layout;
                        imageId = ViewId.mor_tap_area_01_image;
                        break;
                case 1: layoutId = ViewId.mor_tap_area_02_layout;
                        imageId = ViewId.mor_tap_area_02_image;
                        break;
                case 2: layoutId = ViewId.mor_tap_area_03_layout;
                        imageId = ViewId.mor_tap_area_03_image;
                        break;
                case 4: layoutId = ViewId.mor_tap_area_05_layout;
                        imageId = ViewId.mor_tap_area_05_image;
                        break;
                case 5: layoutId = ViewId.mor_tap_area_06_layout;
                		imageId = ViewId.mor_tap_area_06_image;
                        break;
                case 6: layoutId = ViewId.mor_tap_area_07_layout;
                        imageId = ViewId.mor_tap_area_07_image;
                        break;
                case 7: layoutId = ViewId.mor_tap_area_08_layout;
                        imageId = ViewId.mor_tap_area_08_image;
                        break;
                case 8: layoutId = ViewId.mor_tap_area_09_layout;
                        imageId = ViewId.mor_tap_area_09_image;
                        break;
                case 9: layoutId = ViewId.mor_tap_area_10_layout;
                        imageId = ViewId.mor_tap_area_10_image;
                        break;
                case 10: layoutId = ViewId.mor_tap_area_11_layout;
                        imageId = ViewId.mor_tap_area_11_image;
                        break;
                case 11: layoutId = ViewId.mor_tap_area_12_layout;
                        imageId = ViewId.mor_tap_area_12_image;
                        break;
            }

            layout = findViewById(layoutId);
            image = (ImageView)findViewById(imageId);

            if (layout == null || image == null) {
                continue;
            }

            int drawableId;
            // Values other than 1 and 2, such as a 7 copied in by setTapAreas, fall to default and
            // show as "none".
            switch (tapArea[i]) {
                case 1:
                    if (orientation == 1) {
                        image.setImageResource(DrawableId.mor_tap_area_arrow_left_black);
                        // The arrow image must sit in a FrameLayout, or this cast fails; gravity
                        // puts the arrow in the top corner that points the way the page turns.
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)image.getLayoutParams();
                        lp.gravity = Gravity.TOP | Gravity.LEFT;
                        image.setLayoutParams(lp);
                    } else {
                        // Horizontal mirrors vertical: "next" points right here, while the
                        // vertical branch points left.
                        image.setImageResource(DrawableId.mor_tap_area_arrow_right_black);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)image.getLayoutParams();
                        lp.gravity = Gravity.TOP | Gravity.RIGHT;
                        image.setLayoutParams(lp);
                    }
                    drawableId = DrawableId.mor_tap_area_next;
                    break;
                case 2:
                    if (orientation == 1) {
                        image.setImageResource(DrawableId.mor_tap_area_arrow_right_white);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)image.getLayoutParams();
                        lp.gravity = Gravity.TOP | Gravity.RIGHT;
                        image.setLayoutParams(lp);
                    } else {
                        image.setImageResource(DrawableId.mor_tap_area_arrow_left_white);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)image.getLayoutParams();
                        lp.gravity = Gravity.TOP | Gravity.LEFT;
                        image.setLayoutParams(lp);
                    }
                    drawableId = DrawableId.mor_tap_area_previous;
                    break;
                default:
                    // Clears any arrow left from an earlier value, since the same ImageView is
                    // reused on every refresh.
                    image.setImageDrawable(null);
                    drawableId = DrawableId.mor_tap_area_none;
                    break;
            }

            // The cell background gets the action's drawable in every branch, so a redraw always
            // replaces the previous look.
            layout.setBackgroundResource(drawableId);
        }
    }

    /**
     * direction 1 resets only the vertical map, 0 only the horizontal map, and any other value
     * (the constructor passes -1) resets both; the caller must refresh afterwards.
     */
    private void resetTapAreas(int direction) {
        if (direction != 0) {
            // The top four vertical slots start at "none"; the other eight alternate next and
            // previous.
            verticalTapArea[0] = 0;
            verticalTapArea[1] = 0;
            verticalTapArea[2] = 0;
            verticalTapArea[3] = 0;
            verticalTapArea[4] = 1;
            verticalTapArea[5] = 2;
            verticalTapArea[6] = 1;
            verticalTapArea[7] = 2;
            verticalTapArea[8] = 1;
            verticalTapArea[9] = 1;
            verticalTapArea[10] = 2;
            verticalTapArea[11] = 2;
        }
        if (direction != 1) {
            // The horizontal defaults swap every 1 and 2 of the vertical ones, e.g. slot 4 is 1
            // vertically and 2 here.
            horizontalTapArea[0] = 0;
            horizontalTapArea[1] = 0;
            horizontalTapArea[2] = 0;
            horizontalTapArea[3] = 0;
            horizontalTapArea[4] = 2;
            horizontalTapArea[5] = 1;
            horizontalTapArea[6] = 2;
            horizontalTapArea[7] = 1;
            horizontalTapArea[8] = 2;
            horizontalTapArea[9] = 2;
            horizontalTapArea[10] = 1;
            horizontalTapArea[11] = 1;
        }
    }

    /**
     * INVISIBLE becomes VISIBLE and VISIBLE becomes INVISIBLE; a GONE image also becomes VISIBLE.
     */
    private void toggleHelp() {
        View helpImage = findViewById(ViewId.mor_tap_area_help_image);
        helpImage.setVisibility(helpImage.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Steps a slot 0 → 1 → 2 → 0 in the map of the current direction, then redraws; a value
     * already above 2 resets to 0.
     */
    private void cycleTapArea(int index) {
        if (getDirection() == 1) {
            verticalTapArea[index]++;
            if (verticalTapArea[index] > 2) {
                verticalTapArea[index] = 0;
            }
        } else {
            horizontalTapArea[index]++;
            if (horizontalTapArea[index] > 2) {
                horizontalTapArea[index] = 0;
            }
        }
        refreshTapAreas();
    }

    private int getDirection() {
        // Falls back to 1, so without a controller the view always shows and edits the vertical
        // map.
        return (directionController != null) ? directionController.getValue() : 1;
    }

    private void setDirection(int value) {
        if (directionController != null) {
            directionController.setValue(value);
        }
    }

    /**
     * Copies both maps and redraws; a null for either argument leaves both maps and the display
     * untouched.
     */
    public void setTapAreas(int[] vertical, int[] horizontal) {
        if (vertical == null || horizontal == null) {
            return;
        }

        // Copies at most 12 entries; a shorter input, e.g. length 8, replaces slots 0–7 and keeps
        // slots 8–11.
        System.arraycopy(vertical, 0, verticalTapArea, 0, Math.min(vertical.length, verticalTapArea.length));
        System.arraycopy(horizontal, 0, horizontalTapArea, 0, Math.min(horizontal.length, horizontalTapArea.length));
        refreshTapAreas();
    }

    /**
     * Returns the live array, so the caller's writes change this view's state without triggering a
     * redraw.
     */
    public int[] getHorizontalTapArea() {
        return horizontalTapArea;
    }

    public int[] getVerticalTapArea() {
        return verticalTapArea;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Each cell id maps to its slot index (cell 01 → 0, cell 12 → 11); there is no branch for
        // slot 3.
        if ( id == ViewId.mor_tap_area_01_layout ) {
            cycleTapArea(0);
        } else if ( id == ViewId.mor_tap_area_02_layout ) {
            cycleTapArea(1);
        } else if ( id == ViewId.mor_tap_area_03_layout ) {
            cycleTapArea(2);
        } else if ( id == ViewId.mor_tap_area_05_layout ) {
            cycleTapArea(4);
        } else if ( id == ViewId.mor_tap_area_06_layout ) {
            cycleTapArea(5);
        } else if ( id == ViewId.mor_tap_area_07_layout ) {
            cycleTapArea(6);
        } else if ( id == ViewId.mor_tap_area_08_layout ) {
            cycleTapArea(7);
        } else if ( id == ViewId.mor_tap_area_09_layout ) {
            cycleTapArea(8);
        } else if ( id == ViewId.mor_tap_area_10_layout ) {
            cycleTapArea(9);
        } else if ( id == ViewId.mor_tap_area_11_layout ) {
            cycleTapArea(10);
        } else if ( id == ViewId.mor_tap_area_12_layout ) {
            cycleTapArea(11);
        } else if ( id == ViewId.mor_tap_area_help ) {
            toggleHelp();
        } else if ( id == ViewId.mor_tap_area_help_image ) {
            toggleHelp();
        } else if (id == ViewId.mor_tap_area_initialize) {
            // Resets only the map of the shown direction, e.g. direction 1 restores the vertical
            // defaults and keeps the horizontal ones.
            resetTapAreas(getDirection());
            refreshTapAreas();
        } else if (id == ViewId.mor_tap_area_vertical) {
            // The redraw reads the direction back from the controller, so without a controller it
            // stays vertical.
            setDirection(1);
            refreshTapAreas();
        } else if (id == ViewId.mor_tap_area_horizontal) {
            setDirection(0);
            refreshTapAreas();
        } else if (id == ViewId.mor_tap_area_back) {
            if (listener != null) {
                listener.onBack();
            }
        }
    }

    /**
     * Returning true claims every touch, so touches on empty parts of this panel do not reach the
     * views below it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        return true;
    }

    /**
     * Replaces any earlier listener; passing null turns the back callback off.
     */
    public void setOnTapAreaSettingEventListener(
            TapAreaSettingListener listener
    ) {
        this.listener = listener;
    }

    /**
     * Keeps the Setting itself; later direction changes are written to and read from it.
     */
    public void setValueControllers(Setting<Integer> direction) {
        directionController = direction;
    }
}
