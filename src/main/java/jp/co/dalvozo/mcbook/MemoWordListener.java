/*
 * Dialog listener that passes the word given at construction to showAnnotationEditDialog; which
 * button was pressed does not matter.
 */
package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class MemoWordListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final String text;

    MemoWordListener(MainActivity activity, String word) {
        this.activity = activity;
        this.text = word;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.showAnnotationEditDialog(this.text);
    }
}
