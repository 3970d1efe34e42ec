package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.data.MemoSource;
import jp.co.dalvozo.mcbook.setting.CommonSetting;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * Copies viewer settings between the engine's ViewerInfo, the shared common setting, the per-book
 * setting (MemoSource) and the page view's SheetParams, through ViewerSettings.
 */
final class SettingUtils {
    private SettingUtils() {
    }

    static void copy(ViewerInfo info, CommonSetting common) {
        ViewerSettings.applyRotation(info, common);
    }

    static void copy(ViewerInfo info, MemoSource book) {
        SheetParams params = new SheetParams();
        ViewerSettings.readViewerSettings(info, params);
        ViewerSettings.extractSettings(params, book);
        ViewerSettings.applySearchEngine(info, book);
    }

    static void copy(ViewerInfo info, SheetParams view) {
        ViewerSettings.readViewerSettings(info, view);
    }

    static void copy(MemoSource book, SheetParams view) {
        ViewerSettings.applySettings(book, view);
    }

    static void copy(SheetParams view, MemoSource book) {
        ViewerSettings.extractSettings(view, book);
    }
}
