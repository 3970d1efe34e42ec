/*
 * Handles cache preparation progress codes: any non-negative value means the cache is prepared,
 * while a negative code posts one of two error messages.
 */
package jp.co.dalvozo.mcbook;

final class CacheProgressListener implements CacheFiles.ProgressListener {
    final MainActivity activity;

    CacheProgressListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgress(int i) {
        if (i >= 0) {
            this.activity.onCachePrepared();
            return;
        }
        // -3 and -4 post 103; any other negative code posts 104.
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
