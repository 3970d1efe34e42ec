/*
 * Removes a view from the root layout once its animation ends, by posting a ViewRemovalRunnable.
 */
package jp.co.dalvozo.mcbook;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

final class ViewRemovalAnimationListener implements Animation.AnimationListener {
    final MainActivity activity;
    final View view;

    ViewRemovalAnimationListener(MainActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // A Handler made here posts to the current thread's looper, so the removal runs after this
        // callback returns rather than during animation dispatch.
        new Handler().post(new ViewRemovalRunnable(this));
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
