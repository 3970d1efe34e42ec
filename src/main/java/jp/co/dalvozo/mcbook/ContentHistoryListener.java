package jp.co.dalvozo.mcbook;

/**
 * Keeps the page view and the reader menu in step with navigation history events.
 */
final class ContentHistoryListener
        implements NavigationHistory.HistoryListener {

    final MainActivity activity;

    ContentHistoryListener(MainActivity activity) {
        super();
        this.activity = activity;
    }


    @Override
    public void onHistoryChanged() {
        // The panel may not exist; then history changes need no other work.
        if (activity.readerMenu == null) {
            return;
        }
        activity.readerMenu.updateHistoryButtons(activity.contentTableController);
    }

    @Override
    public void onNavigate(int textPosition) {
        // The jump comes before the panel check, so the page moves even when there is no panel.
        activity.pageView.jumpToTextPosition(textPosition, true);
        if (activity.readerMenu == null) {
            return;
        }
        // The panel's history buttons are refilled from the content table controller.
        activity.readerMenu.updateHistoryButtons(activity.contentTableController);
    }

    @Override
    public void onPageDiscarded(int textPosition) {
        // Same handling as onNavigate: jump to the position, then rebuild the panel if present.
        activity.pageView.jumpToTextPosition(textPosition, true);
        if (activity.readerMenu == null) {
            return;
        }
        activity.readerMenu.updateHistoryButtons(activity.contentTableController);
    }

}
