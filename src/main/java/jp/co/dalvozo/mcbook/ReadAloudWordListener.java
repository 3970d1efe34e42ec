/*
 * Dialog listener that hands the word fixed at construction to readAloudSearchResult, ignoring
 * which button was pressed.
 */
package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class ReadAloudWordListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final String text;

    ReadAloudWordListener(MainActivity activity, String word) {
        this.activity = activity;
        this.text = word;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.readAloudSearchResult(this.text);
    }
}
