/*
 * Dialog listener that opens the memo detail dialog for the position fixed at construction; the
 * dialog's button index is ignored.
 */
package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class MemoDetailClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int position;

    MemoDetailClickListener(MainActivity activity, int i) {
        this.activity = activity;
        this.position = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.showMemoDetailDialog(this.position);
    }
}
