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
     * After hiding, removes the window from its layer and destroys the popup. Book data is closed
     * and audio downloads start only when book data exists.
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
