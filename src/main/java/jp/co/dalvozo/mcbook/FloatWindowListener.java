package jp.co.dalvozo.mcbook;

import android.widget.FrameLayout;

import jp.co.dalvozo.mcbook.ResourceIds.ViewId;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;

final class FloatWindowListener implements FloatWindowView.FloatWindowEventListener {
    final MainActivity activity;

    FloatWindowListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onHiding() {
        this.activity.hidePopupMenu();
        this.activity.hideMarkerMenu();
    }

    /**
     * After hiding, removes the window from its layer and drops it and its table view. The
     * table's book data, when there is one, is released and dropped.
     */
    @Override
    public final void onHidden() {
        ((FrameLayout) this.activity.findViewById(ViewId.mor_main_float_window_layer)).removeView(this.activity.floatWindow);
        this.activity.floatWindow = null;
        this.activity.searchView = null;
        if (this.activity.bookData != null) {
            this.activity.bookData.releaseDocument();
            this.activity.bookData = null;
        }
    }
}
