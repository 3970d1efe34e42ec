/*
 * Holds the per-book session state. Sheet parameters, common settings and the memo source are
 * created empty at construction, while the book data, content tables and layout wrapper start null
 * and are filled later.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;

import java.io.InputStream;

import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.contenttable.BookData;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.setting.CommonSetting;
import jp.co.dalvozo.mcbook.data.MemoSource;

public final class BookSession {

    private BookData bookData;
    ContentTables contentTables;
    SplashConfig splashConfig;
    final SheetParams sheetParams;
    CommonSetting commonSetting;
    MemoSource memoSource;
    MeclWrapper meclWrapper;

    public BookSession(Context context) {
        bookData = null;
        contentTables = null;
        splashConfig = null;
        sheetParams = new SheetParams();
        commonSetting = new CommonSetting();
        memoSource = new MemoSource();
        meclWrapper = null;

        // The splash configuration is parsed from a raw resource stream, which is passed to
        // SplashConfig and not closed in this constructor.
        InputStream stream = context.getResources().openRawResource(ResourceIds.RawId.mor_config);
        splashConfig = new SplashConfig(stream);
    }
}
