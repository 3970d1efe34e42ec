/*
 * Converts a book's cache on a new thread. The steps run in order: unzip into the cache
 * subdirectory with CacheTask; delete the check files and the temp directory; create the
 * conversion file; run MeCL.convertMCC on the directory; zip the directory into the conversion
 * file; copy it over the file at the uri's path; delete the conversion file; record the status.
 * Each failing step reports -1 to the callback and stops, and success reports 0. The static
 * converted flag makes isLegacyCacheVersion return false once a conversion has started in the
 * process. A conversion file left behind by a failed step is what deleteCache looks for before
 * removing the cache directory.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.contenttable.TableUtils;
import jp.co.dalvozo.mecl.MeCL;

/**
 * キャッシュファイルを変換するためのクラス。
 */
public final class CacheConverter {

    /**
     * Set at the start of any conversion and never cleared in this class, so it stays true for the
     * rest of the process.
     */
    private static boolean converted = false;
    
    /**
     * 指定された書籍のキャッシュ変換処理をバックグラウンドで開始する。
     * 変換処理完了時にはonConvertResultを呼び出す。
     * 失敗した場合、引数resultCodeには-1が渡される。
     */
    public static void convertBookInBackground(
            final Context context, final Uri uri, final String bookName,
            final ConvertCallback callback) {
        
        // The callback is invoked on this worker thread, not on the thread that called
        // convertBookInBackground.
        Thread th = new Thread(new Runnable() {
            @Override
            public final void run() {
                // Set before any step runs, so a conversion that fails still turns off the
                // legacy-version check.
                converted = true;
                
                // キャッシュフォルダとそのステータスを取得
                File dir = CacheFiles.getCacheSubdir(context, bookName);
                int status = CacheFiles.readCacheStatus(context, dir);
                // Any nonzero result from unzipping aborts the conversion before any files are
                // deleted.
                int err = CacheTask.unzipBook(context, uri, dir, status, 3, null);
                if (err != 0) {
                    // キャッシュ解凍に失敗
                    callback.onConvertResult(-1);
                    return;
                }
                // チェック用ファイルを削除
                new File(dir, "cachecheck.dat").delete();
                new File(dir, "cachecheck2.dat").delete();
                
                // 一時ファイルを掃除
                FileUtils.deleteRecursively(CacheFiles.getTempDir(context, bookName));
                
                // 変換先ファイルを生成、作成できない場合、エラー
                File conv = CacheFiles.getConvTempDir(context, bookName);
                try {
                    // createNewFile returning false, meaning the file already exists, is not
                    // treated as an error. Only an IOException aborts.
                    conv.createNewFile();
                } catch (IOException e) {
                    conv.delete();
                    callback.onConvertResult(-1);
                    return;
                }
                
                // A nonzero result aborts and leaves the conversion file in place, where
                // deleteCache will find it.
                if (MeCL.convertMCC(dir.getAbsolutePath(), 56827, 43507) != 0) {
                    callback.onConvertResult(-1);
                    return;
                }
                
                // zipファイルとして書き出す
                try {
                    String dest = conv.getAbsolutePath();
                    String src = dir.getAbsolutePath();
                    ZipOutputStream zos = null;
                    try {
                        // The parent directory of the destination is created before the stream is
                        // opened, so opening does not fail for a missing folder.
                        File file = new File(dest).getParentFile();
                        if (file != null && !file.exists()) {
                            file.mkdirs();
                        }
                        File[] files = new File[]{new File(src)};
                        // The whole cache directory is zipped, with src passed as the base path to
                        // addFilesToZip.
                        zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest), 8192));
                        zos.setComment("B");
                        FileUtils.addFilesToZip(zos, files, src);
                    } finally {
                        if (zos != null) {
                            // Closing in finally releases the file on error too. An error during
                            // close is caught by the outer block and reported as -1.
                            zos.close();
                        }
                    }
                } catch (Exception e) {
                    callback.onConvertResult(-1);
                    return;
                }
                // The book is addressed as a local File built from the uri's path.
                File dist = new File(uri.getPath());
                
                // 出力ファイルに書き込み権限がない場合キャンセル(失敗)
                if (!dist.canWrite()) {
                    // 書き込み権限なし
                    callback.onConvertResult(-1);
                    return;
                }
                
                // The original book file is overwritten. The conversion file is deleted only after
                // the copy.
                FileUtils.copyFile(conv, dist);
                conv.delete();
                
                // キャッシュステータスを更新
                CacheFiles.writeCacheStatus(context, dir, 1);
                
                // Status 1 is written to the cache directory, and then the secondary status is
                // written.
                CacheFiles.writeSecondaryStatus(dir);
                
                // 書き込み完了
                callback.onConvertResult(0);
            }
        });
        th.start();
    }
    
    /**
     * キャッシュの変換先ファイルが存在する場合に、
     * キャッシュフォルダと変換先ファイルを削除する。
     * 
     * @return 削除した場合true
     */
    public static boolean deleteCache(Context context, String bookName) {
        boolean result = false;
        File convTemp = CacheFiles.getConvTempDir(context, bookName);
        // The conversion file exists only between its creation and the final delete after a
        // successful copy. Its presence marks an unfinished conversion, and only then are the
        // cache directory and the file removed.
        if (convTemp.exists()) {
            File cacheDir = CacheFiles.getCacheSubdir(context, bookName);
            FileUtils.deleteRecursively(cacheDir);
            convTemp.delete();
            result = true;
        }
        return result;
    }
    
    // バージョン情報を調べる
    static boolean isLegacyCacheVersion(ContentSource source, String dir) {
        // Only local sources without a MIME type are checked, and only while no conversion has
        // started in this process.
        if (!source.hasMimeType && !source.isRemote() && !converted) {
            File path = new File(dir, "versionInfo.txt");
            TableUtils.VersionInfo info = TableUtils.parseVersionInfo(TableUtils.readTextFile(path.getAbsolutePath()));
            if (info != null) {
                // A null parse result, for example when versionInfo.txt is missing or cannot be
                // read, counts as not legacy.
                if (info.mccMajorVersion == 2) {
                    // mcc2系列のデータ
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * キャッシュ処理結果を返すインターフェース。
     * キャッシュ処理がバックグラウンドで動作するため、
     * 処理結果を返す場合にはコールバックで受け取る必要がある。
     */
    public static interface ConvertCallback {
        /**
         * バックグラウンドで走っていたキャッシュ処理の結果を返す。
         * @param resultCode 0=正常完了。0以外は異常終了。
         */
        public abstract void onConvertResult(int resultCode);
    }
}
