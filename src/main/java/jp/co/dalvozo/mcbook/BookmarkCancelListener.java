/*
 * When the bookmark label dialog is cancelled, commits the typed label for the bookmark at the
 * index fixed at construction, or shows a toast when the field is blank.
 */
package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import jp.co.dalvozo.mcbook.ResourceIds.StringId;

final class BookmarkCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;
    final EditText editText;
    final int index;
    final String originalName;

    BookmarkCancelListener(MainActivity activity, EditText editText, String originalName, int index) {
        this.activity = activity;
        this.editText = editText;
        this.originalName = originalName;
        this.index = index;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        String name = this.editText.getText().toString();
        // TextUtils.isEmpty treats null and the empty string alike, so a blank label is never
        // saved. A label equal to the original is also skipped, so setLabel is called only on a
        // real change.
        if (TextUtils.isEmpty(name)) {
            MainActivity.toast(this.activity, this.activity.getString(StringId.mor_bookmark_empty_title));
        } else if (!TextUtils.equals(name, this.originalName)) {
            this.activity.annotationListener.setLabel(this.index, name);
        }
    }
}
