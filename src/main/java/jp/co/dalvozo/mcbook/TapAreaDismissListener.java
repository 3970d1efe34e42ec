/*
 * When the tap area dialog closes, copies the view's vertical and horizontal tap areas into the
 * session's common setting, hides the menu, and applies the new tap areas.
 */
package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

import jp.co.dalvozo.mcbook.setting.CommonSetting;
import jp.co.dalvozo.mcbook.widget.TapAreaView;

final class TapAreaDismissListener implements DialogInterface.OnDismissListener {
    final MainActivity activity;
    final TapAreaView tapAreaView;

    TapAreaDismissListener(MainActivity mainActivity, TapAreaView tapAreaView) {
        this.activity = mainActivity;
        this.tapAreaView = tapAreaView;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        CommonSetting commonSetting = this.activity.bookSession.commonSetting;
        // Both settings are written before applyTapAreaChanges runs, so the values are already
        // stored when they are applied.
        commonSetting.setVerticalTapArea(this.tapAreaView.getVerticalTapArea());
        commonSetting.setHorizontalTapArea(this.tapAreaView.getHorizontalTapArea());
        this.activity.showMenu(false);
        this.activity.applyTapAreaChanges();
    }
}
