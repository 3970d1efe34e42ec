/*
 * Relays audiobook player events to the reader. A selected sheet moves the table of contents and
 * the page, and a range change moves the page position. Start, stop and end refresh the audio bar.
 * Each callback reads the activity's fields at call time, so audioBookBar may be null and is
 * checked first.
 */
package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.tts.AudioBookPlayer;
import jp.co.dalvozo.mecl.SheetInfo;

final class AudioBookPlaybackListener implements AudioBookPlayer.PlaybackListener {
    final MainActivity activity;

    AudioBookPlaybackListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSheetSelected(int position, int textNo) {
        MeclWrapper clWrapper = this.activity.bookSession.meclWrapper;
        int sheetNo = clWrapper.getSheetNoFromTextNo(textNo);
        // A text number past the last text number of the sheet it maps to moves onto the next
        // sheet: if textNo 121 maps to sheet 3, whose last text number is 120, the jump goes to
        // sheet 4's top text.
        SheetInfo sheetInfoBySheetNo = clWrapper.getSheetInfoBySheetNo(textNo > clWrapper.getSheetInfoBySheetNo(sheetNo).getLastTextNo() ? sheetNo + 1 : sheetNo);
        this.activity.selectContentTablePosition(position);
        this.activity.pageView.jumpToTextPosition(sheetInfoBySheetNo.getTopTextNo(), true);
    }

    @Override
    public final void onRangeChanged(int sheetNo, int charPos) {
        // The third argument is true only while the activity is not yet ready.
        this.activity.pageView.setPagePosition(sheetNo, charPos, !this.activity.isReady);
    }

    @Override
    public final void onPlaybackStart() {
        if (this.activity.audioBookBar != null) {
            // An open audio menu is hidden before the bar is shown, so the two are not on screen
            // together.
            if (this.activity.audioMenuView != null && this.activity.audioMenuView.isShown() && this.activity.audioMenuView.isMenuShown()) {
                this.activity.audioMenuView.hideMenu();
            }
            this.activity.audioBookBar.show();
            this.activity.audioBookBar.updateControls();
        }
    }

    @Override
    public final void onPlaybackStop() {
        if (this.activity.audioBookBar != null) {
            this.activity.audioBookBar.updateControls();
        }
    }

    @Override
    public final void onPlaybackEnd() {
        if (this.activity.audioBookBar != null) {
            this.activity.audioBookBar.updateControls();
        }
        this.activity.pageView.setPagePosition(-1, -1, true);
    }
}
