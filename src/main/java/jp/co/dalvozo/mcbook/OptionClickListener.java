/*
 * Applies a speaker choice from a dialog list. The index fixed at construction is stored in the
 * session's memo source and then passed to onAudioEvent.
 */
package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class OptionClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int position;

    OptionClickListener(MainActivity activity, int i) {
        this.activity = activity;
        this.position = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Without a book session the click does nothing. The field is set first, so the session
        // already holds the new value when onAudioEvent runs.
        if (this.activity.bookSession != null) {
            this.activity.bookSession.memoSource.audiobookSpeaker = this.position;
            this.activity.onAudioEvent(this.position);
        }
    }
}
