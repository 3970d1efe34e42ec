package jp.co.dalvozo.mcbook.widget;

import android.app.Dialog;

/**
 * Dismisses the dialog passed in at construction when run. The menu field is not used.
 */
public final class RightDrawerMenu$DismissRunnable implements Runnable {
    final Dialog dialog;
    final RightDrawerMenu menu;

    public RightDrawerMenu$DismissRunnable(RightDrawerMenu menu, Dialog dialog) {
        this.menu = menu;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        this.dialog.dismiss();
    }
}
