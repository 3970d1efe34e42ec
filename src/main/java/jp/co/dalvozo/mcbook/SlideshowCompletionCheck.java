/*
 * Completion check that posts handler message 2 to the activity on each call and always reports
 * the slideshow as done.
 */
package jp.co.dalvozo.mcbook;

final class SlideshowCompletionCheck implements SlideshowTask.CompletionCheck {
    final MainActivity activity;

    SlideshowCompletionCheck(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean isDone() {
        this.activity.sendHandlerMessage(2);
        return true;
    }
}
