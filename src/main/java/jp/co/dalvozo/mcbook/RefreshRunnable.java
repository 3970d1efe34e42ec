package jp.co.dalvozo.mcbook;

/**
 * Defers refreshing the given activity's page view until run() is invoked.
 */
final class RefreshRunnable implements Runnable {
    final MainActivity activity;

    RefreshRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.pageView.refreshPage();
    }
}
