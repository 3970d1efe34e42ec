/*
 * Calls the activity's loadTable with the values captured at construction, on whatever thread runs
 * this. Once loading returns, it hands the progress hiding and the float window display to the
 * activity's handler.
 */
package jp.co.dalvozo.mcbook;

final class TableLoadRunnable implements Runnable {
    final MainActivity activity;
    final int start;
    final int end;
    final int textNo;
    final int size;
    final int[] bookformValues;

    /**
     * The constructor takes the array before the size, matching the argument order of
     * loadTable.
     */
    TableLoadRunnable(MainActivity activity, int start, int end, int textNo, int[] bookformValues, int size) {
        this.activity = activity;
        this.start = start;
        this.end = end;
        this.textNo = textNo;
        this.bookformValues = bookformValues;
        this.size = size;
    }

    @Override
    public final void run() {
        this.activity.loadTable(this.start, this.end, this.textNo, this.bookformValues, this.size);
        // Posted only after loadTable returns, so the progress stays up and the float window stays
        // hidden until the table is loaded.
        this.activity.handler.post(new Runnable() {
            @Override
            public final void run() {
                activity.hideProgress();
                activity.floatWindow.show();
            }
        });
    }
}
