/*
 * Lets the MeCL engine ask the activity's content source whether a file exists, and have that file
 * written into the book's cache directory. Both answers depend on the activity's fields as read on
 * each call.
 */
package jp.co.dalvozo.mcbook;

import java.io.File;

import jp.co.dalvozo.mecl.MeCL;

final class ContentFileManagerAdapter implements MeCL.IContentFileManager {
    final MainActivity activity;

    ContentFileManagerAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean existsContentFile(String str) {
        // A missing or closed source answers false without calling the source.
        if (this.activity.contentSource == null || this.activity.contentSource.closed) {
            return false;
        }
        return this.activity.contentSource.exists(str);
    }

    @Override
    public final int prepareContentFile(String str) {
        // Returns -1 when there is no source or no anchor table, since the target path comes from
        // anchorTable.bookPath. Otherwise the file named str is written under that path and 0 is
        // returned.
        if (this.activity.contentSource == null || this.activity.anchorTable == null) {
            return -1;
        }
        BookResourceLoader.writeCacheFile(this.activity.contentSource, new File(this.activity.anchorTable.bookPath, str), str);
        return 0;
    }
}
