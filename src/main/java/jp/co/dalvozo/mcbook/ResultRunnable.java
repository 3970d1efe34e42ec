package jp.co.dalvozo.mcbook;

final class ResultRunnable implements Runnable {
    final MainActivity activity;
    final int first;
    final int second;
    final int third;
    final int fourth;
    final int[] array;

    /**
     * The constructor takes the array before the fourth int, matching the argument order of
     * showSearchResult.
     */
    ResultRunnable(MainActivity activity, int i, int i2, int i3, int[] iArr, int i4) {
        this.activity = activity;
        this.first = i;
        this.second = i2;
        this.third = i3;
        this.array = iArr;
        this.fourth = i4;
    }

    @Override
    public final void run() {
        this.activity.loadTable(this.first, this.second, this.third, this.array, this.fourth);
        // Hiding progress and showing the float window are posted, so they run after the results
        // are shown.
        this.activity.handler.post(new Runnable() {
            @Override
            public final void run() {
                activity.hideProgress();
                activity.floatWindow.show();
            }
        });
    }
}
