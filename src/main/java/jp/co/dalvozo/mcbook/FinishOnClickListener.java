/*
 * Dialog button listener that ends the activity through finishWithResult, whichever button index
 * the dialog reports.
 */
package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    FinishOnClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        this.activity.finishWithResult();
    }
}
