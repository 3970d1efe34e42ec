/*
 * Handles the result code of loading the book cache: zero finishes loading and restores the sheet,
 * and any other code posts an error message to the activity.
 */
package jp.co.dalvozo.mcbook;

final class CacheCompletionListener implements CacheFiles.ProgressListener {
    final MainActivity activity;

    CacheCompletionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgress(int i) {
        if (i == 0) {
            this.activity.onCacheLoaded();
            this.activity.restoreSheet();
            return;
        }
        // Only -3 and -4 post message 103; every other non-zero code, positive ones included,
        // posts 104.
        switch (i) {
            case -4:
            case -3:
                this.activity.postMessage(103);
                return;
            default:
                this.activity.postMessage(104);
                return;
        }
    }
}
