package jp.co.dalvozo.mcbook.download;

import android.os.AsyncTask;

/**
 * 追加フォント1件の情報とダウンロード状態.
 * <br>state: 0 = 未ダウンロード, 1 = ダウンロード中, 2 = ダウンロード済み, 3 = 一覧に表示しない.
 * <br>fontType: 0 = 漢字, 1 = かな, 2 = 漢字(太字), 3 = かな(太字).
 * <br>weight: 0 と 1 は太字でないフォント.
 */
public class FontDownloadInfo {
	/** フォント番号(ViewerInfo のフォント番号と同じ) */
	public int			fontNo		= 0;
	/** 表示名 */
	public String		name		= null;
	/** サーバー上のアーカイブ名と展開先フォルダ名 */
	public String		fileName	= null;
	public int			fontType	= 0;
	public int			weight		= 0;
	/** アーカイブのバイト数. 展開後は展開したファイルの合計バイト数. */
	public int			size		= 0;
	/** アーカイブの MD5 (16進). 空ならば照合しない. */
	public String		md5			= null;
	/** 閲覧終了時に削除するフォント */
	public boolean		temporary	= false;

	public int			state		= 0;
	/** ダウンロードの進捗(%) */
	public int			progress	= 0;
	/** 未ダウンロードの通知を出したか */
	public boolean		notified	= false;
	public boolean		deletionScheduled = false;
	public int			selection	= -1;

	public AsyncTask<?, ?, ?>	downloadTask	= null;
	public AsyncTask<?, ?, ?>	installTask		= null;
}
