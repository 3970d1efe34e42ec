/*
 * A popup for an existing marker, with a delete button and a color picker that both report through
 * MarkerMenuListener using the position set by setSelectionInfo. applyStyle switches between the
 * full menu and a bare picker. In the bare form, PopupSelectionMenu drives the highlight during a
 * drag by writing selectedIndex and forwardingColor directly.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import jp.co.dalvozo.mcbook.ResourceIds.AttrId;
import jp.co.dalvozo.mcbook.ResourceIds.DrawableId;
import jp.co.dalvozo.mcbook.ResourceIds.LayoutId;
import jp.co.dalvozo.mcbook.ResourceIds.ViewId;
import jp.co.dalvozo.mcbook.content.AppUtils;

public class PopupMarkerMenu extends PopupLayout implements View.OnClickListener {
    public interface MarkerMenuListener {
        void onMarkerDeleted(int selectionStatus);

        void onMarkerColorChanged(int selectionStatus, int color);
    }

    private MarkerMenuListener listener = null;
    /**
     * Handed back unchanged to both listener callbacks; it is -1 until setSelectionInfo is called.
     */
    private int selectedPosition = -1;

    /**
     * Package-visible so that PopupSelectionMenu's touch handler can track the highlighted picker
     * cell and its color; -1 and null mean nothing is highlighted.
     */
    int selectedIndex = -1;
    Integer forwardingColor = null;

    public PopupMarkerMenu(Context context) {
        this(context, null);
    }

    public PopupMarkerMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PopupMarkerMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, LayoutId.mor_marker_menu, this);

        View button = findViewById(ViewId.mor_marker_menu_delete);
        if (button != null)
            button.setOnClickListener(this);

        ColorPickerView view = (ColorPickerView) findViewById(ViewId.mor_color_picker);
        if (view != null) {
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only ColorIconView cells carry a color, and taps are dropped while no
                    // listener is set.
                    if (listener != null && view instanceof ColorIconView) {
                        int color = ((ColorIconView) view).getColor();
                        listener.onMarkerColorChanged(selectedPosition, color);
                    }
                }
            });
        }
    }

    /**
     * Clears the drag highlight state each time, then shows the title and delete button only in
     * single mode; it expects both views in the inflated layout.
     */
    public final void applyStyle(boolean multi) {
        selectedIndex = -1;
        forwardingColor = null;
        if (multi) {
            setBackgroundResource(DrawableId.mor_roundrect_white);
            findViewById(ViewId.mor_marker_menu_title).setVisibility(View.GONE);
            findViewById(ViewId.mor_marker_menu_delete).setVisibility(View.GONE);
        } else {
            setBackgroundResource(AppUtils.getThemeAttributeResourceId(
                    getContext(), AttrId.mcbookPopupBackground));
            findViewById(ViewId.mor_marker_menu_title).setVisibility(View.VISIBLE);
            findViewById(ViewId.mor_marker_menu_delete).setVisibility(View.VISIBLE);
        }
    }

    public Integer getForwardingCurrentMarkerColor() {
        return forwardingColor;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewId.mor_marker_menu_delete && listener != null)
            listener.onMarkerDeleted(selectedPosition);
    }

    public void setPopupMarkerMenuEventListener(MarkerMenuListener listener) {
        this.listener = listener;
    }

    public void setSelectionInfo(int selectionStatus) {
        selectedPosition = selectionStatus;
    }
}
