/*
 * Click listener that opens the license screen through MainActivity.showLicense for the activity
 * it holds.
 */
package jp.co.dalvozo.mcbook;

import android.view.View;

final class LicenseClickListener implements View.OnClickListener {
    final MainActivity activity;

    LicenseClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.showLicense(this.activity);
    }
}
