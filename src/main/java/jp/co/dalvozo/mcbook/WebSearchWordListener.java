/*
 * Dialog listener that passes the word fixed at construction to MainActivity.searchWeb, whichever
 * button the dialog reports.
 */
package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class WebSearchWordListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final String text;

    WebSearchWordListener(MainActivity activity, String word) {
        this.activity = activity;
        this.text = word;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.searchWeb(this.activity, this.text);
    }
}
