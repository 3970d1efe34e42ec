/*
 * Runnable that, when run, asks the activity's current book session wrapper for its alt-text
 * results, holding no state besides the activity.
 */
package jp.co.dalvozo.mcbook;

final class AlttextPrefetchRunnable implements Runnable {
    final MainActivity activity;

    AlttextPrefetchRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        System.currentTimeMillis();
        this.activity.bookSession.meclWrapper.getAlttextResults();
    }
}
