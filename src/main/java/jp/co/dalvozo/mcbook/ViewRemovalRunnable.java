/*
 * Runnable posted after an animation ends; it removes the listener's view from the activity's root
 * FrameLayout.
 */
package jp.co.dalvozo.mcbook;

import android.widget.FrameLayout;

import jp.co.dalvozo.mcbook.ResourceIds.ViewId;

final class ViewRemovalRunnable implements Runnable {
    final ViewRemovalAnimationListener listener;

    ViewRemovalRunnable(ViewRemovalAnimationListener viewRemovalAnimationListener) {
        this.listener = viewRemovalAnimationListener;
    }

    @Override
    public final void run() {
        ((FrameLayout) this.listener.activity.findViewById(ViewId.mor_root_layout)).removeView(this.listener.view);
    }
}
