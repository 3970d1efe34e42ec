package jp.co.dalvozo.mcbook;

import android.view.View;

final class BookmarkClickListener implements View.OnClickListener {
    final MainActivity activity;
    final int position;

    BookmarkClickListener(MainActivity activity, int i) {
        this.activity = activity;
        this.position = i;
    }

    /**
     * Closes the bookmark dialog, if open, before removing the bookmark whose index was fixed at
     * construction.
     */
    @Override
    public final void onClick(View view) {
        if (this.activity.bookmarkLabelDialog != null) {
            this.activity.bookmarkLabelDialog.dismiss();
        }
        this.activity.annotationListener.removeBookmark(this.position);
    }
}
