package jp.co.dalvozo.mcbook;

/**
 * Ends the busy state that openContent sets while the first page is laid out.
 */
final class BusyTimeout implements Runnable {
    final MainActivity activity;

    BusyTimeout(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.isBusy = false;
    }
}
