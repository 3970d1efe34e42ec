/*
 * A back event from the tap area setting view dismisses the activity's errorDialog when one is
 * set, and does nothing otherwise.
 */
package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.widget.TapAreaView;

final class TapAreaBackListener implements TapAreaView.TapAreaSettingListener {
    final MainActivity activity;

    TapAreaBackListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBack() {
        if (this.activity.errorDialog != null) {
            this.activity.errorDialog.dismiss();
        }
    }
}
