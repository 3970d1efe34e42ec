package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class ActionListener37 implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final String text;

    ActionListener37(MainActivity activity, String str) {
        this.activity = activity;
        this.text = str;
    }

    /**
     * Opens the annotation editor with the captured text, regardless of which button fired.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.showAnnotationEditDialog(this.text);
    }
}
