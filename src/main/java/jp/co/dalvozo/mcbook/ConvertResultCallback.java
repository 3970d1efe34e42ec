/*
 * Reacts to the end of a cache conversion: failure shuts services down and sets result 109, and
 * success opens the content source from the activity's URI.
 */
package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.content.SourceUtils;

final class ConvertResultCallback implements CacheConverter.ConvertCallback {
    final MainActivity activity;

    ConvertResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConvertResult(int result) {
        if (result != 0) {
            this.activity.shutdownServices();
            this.activity.setResult(109);
        } else {
            this.activity.contentSource = SourceUtils.openSource(this.activity.contentUri != null ? this.activity.contentUri.toString() : null, this.activity.bookCallback);
        }
        // Message 4 is sent on both paths, and on success only after contentSource has been set.
        this.activity.sendHandlerMessage(4);
    }
}
