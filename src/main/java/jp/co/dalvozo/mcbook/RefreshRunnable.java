package jp.co.dalvozo.mcbook;

/**
 * Defers the call to MainActivity.access$2300 on the given activity until run() is invoked.
 */
final class RefreshRunnable implements Runnable {
    final MainActivity activity;

    RefreshRunnable(MainActivity paramMainActivity) {
        this.activity = paramMainActivity;
    }

    public final void run() {
        this.activity.pageView.refreshPage();
    }
}
