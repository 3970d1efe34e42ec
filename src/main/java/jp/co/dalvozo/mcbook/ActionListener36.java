package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class ActionListener36 implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final String text;

    ActionListener36(MainActivity activity, String str) {
        this.activity = activity;
        this.text = str;
    }

    /**
     * Runs a web search for the text captured at construction, whichever button was pressed.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.searchWeb(this.activity, this.text);
    }
}
