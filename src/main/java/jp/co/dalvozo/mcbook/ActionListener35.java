package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class ActionListener35 implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final String text;

    ActionListener35(MainActivity activity, String str) {
        this.activity = activity;
        this.text = str;
    }

    /**
     * Reads aloud the text captured when the dialog was built; the button index is ignored.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.readAloudSearchResult(this.text);
    }
}
