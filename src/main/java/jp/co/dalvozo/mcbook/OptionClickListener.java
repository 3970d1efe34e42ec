package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class OptionClickListener implements DialogInterface.OnClickListener {
    final MainActivity$72 parent;
    final int position;

    OptionClickListener(MainActivity$72 mainActivity72, int i) {
        this.parent = mainActivity72;
        this.position = i;
    }

    /**
     * Ignored when no session exists. Otherwise stores the chosen index before passing it to
     * onAudioEvent.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (this.parent.activity.bookSession != null) {
            this.parent.activity.bookSession.playbackSetting.selectedIndex = this.position;
            this.parent.activity.onAudioEvent(this.position);
        }
    }
}
