package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.annotation.AnnotationEditor;

/**
 * Leaves the zoomed image view when the annotation editor reports exit.
 */
final class ExitZoomListener implements AnnotationEditor.Callback {
    final MainActivity activity;

    ExitZoomListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onExit() {
        this.activity.exitZoomImage();
    }
}
