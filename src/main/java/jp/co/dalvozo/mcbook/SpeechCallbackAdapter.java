/*
 * Bridges the speech player to the open book. Position mapping, sentence search and text
 * extraction go through the session's MeCL wrapper, decoding and range data go through MeCL and
 * the book loader, and reset shows a notice dialog. Wrapper-based calls read bookSession at call
 * time and give -1 or null while the document is closed.
 */
package jp.co.dalvozo.mcbook;

import android.app.AlertDialog;

import java.io.InputStream;
import java.io.OutputStream;

import jp.co.dalvozo.mcbook.ResourceIds.StringId;
import jp.co.dalvozo.mcbook.tts.BaseSpeechPlayer;
import jp.co.dalvozo.mecl.MeCL;

final class SpeechCallbackAdapter implements BaseSpeechPlayer.SpeechCallbacks {
    final MainActivity activity;

    SpeechCallbackAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int mapPosition(int sheetNo, int charPos) {
        MeclWrapper clWrapper = this.activity.bookSession.meclWrapper;
        return clWrapper.isOpen() ? clWrapper.getCharPos(sheetNo, charPos) : -1;
    }

    @Override
    public final int transfer(InputStream inputStream, OutputStream outputStream) {
        // Stream decoding is done wholly by MeCL, and its return code is passed back unchanged.
        return MeCL.decodeMcryptStreamToStream(inputStream, outputStream);
    }

    @Override
    public final int findSentenceEnd(String str, int sheetNo, int[] outTextNo) {
        MeclWrapper clWrapper = this.activity.bookSession.meclWrapper;
        // Searches for str from sheetNo with the flags true, true, false, and passes outTextNo
        // through for the wrapper to fill; -1 marks a closed document.
        return clWrapper.isOpen() ? clWrapper.findText(str, sheetNo, outTextNo, true, true, false) : -1;
    }

    @Override
    public final String getText(int startTextNo, int endTextNo, boolean includeRuby, int[] outArr) {
        MeclWrapper clWrapper = this.activity.bookSession.meclWrapper;
        if (clWrapper.isOpen() && clWrapper.isOpen()) {
            // The readable text between the two text numbers is read straight from the wrapped
            // MeCL object, with includeRuby and outArr passed through.
            return clWrapper.mecl.getReadableText(startTextNo, endTextNo, includeRuby, outArr);
        }
        return null;
    }

    @Override
    public final void reset() {
        // Shows an OK-only dialog about the selected read-aloud area; an outside tap does not
        // close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.dialogContext);
        builder.setTitle(this.activity.getString(StringId.mor_read_aloud_dialog_title));
        builder.setMessage(this.activity.getString(StringId.mor_read_aloud_selected_area_dialog_text));
        builder.setPositiveButton(this.activity.getString(StringId.mor_button_ok), null);
        AlertDialog create = builder.create();
        create.setCanceledOnTouchOutside(false);
        create.show();
    }

    @Override
    public final byte[] loadText(String fileName) {
        // The name string itself is converted with MeCL.unicodeToSJIS, and those bytes are
        // returned.
        return MeCL.unicodeToSJIS(fileName);
    }

    @Override
    public final byte[] loadRangeData(String fileName) {
        // Reads the named file from the activity's content source, relative to the anchor table's
        // book path.
        return BookResourceLoader.readBookFile(this.activity.contentSource, this.activity.anchorTable.bookPath, fileName);
    }
}
