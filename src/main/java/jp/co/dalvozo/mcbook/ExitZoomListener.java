/*
 * Forwards the zoom panel's finish event to the activity, which leaves zoomed-image mode.
 */
package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.annotation.ZoomPanelView;

final class ExitZoomListener implements ZoomPanelView.OnFinishListener {
    final MainActivity activity;

    ExitZoomListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFinish() {
        this.activity.exitZoomImage();
    }
}
