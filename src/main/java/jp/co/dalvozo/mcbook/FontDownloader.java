/*
 * Fetches a tab-separated font list from the server address kept in preferences, then, on request,
 * downloads a font's zip archive into the cache directory and unpacks it into its own folder under
 * the app's fonts directory, handing finished fonts to the book engine through addSplitFonts. The
 * constructor starts FontListTask at once, and downloadInfos stays null and isReady false until
 * that task's onPostExecute runs. download starts a DownloadTask, whose success chains to an
 * InstallTask. Each task's onPostExecute or onCancelled clears the info's task field, deletes the
 * archive and reports through callback. An info's state goes to 1 when a download starts, to 2
 * once installed, and back to 0 on failure or cancel.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.dalvozo.mcbook.content.FileUtils;

/**
 * 追加フォントのダウンロード.
 * <br>フォントサーバーの一覧(fontlist.txt)を読み、フォントごとのアーカイブ(ファイル名.zip)をダウンロードして
 * getFontPath(ファイル名) のフォルダに展開する。
 * <br>一覧は1行1フォントのタブ区切り: フォント番号, 表示名, ファイル名, フォント種別, ウェイト, アーカイブのバイト数, MD5, 一時フォント(1/0).
 * <br>サーバーのアドレスは設定(SharedPreferences PREFERENCES_NAME の KEY_SERVER_URL)で、既定はループバック.
 */
public class FontDownloader {

	/**
	 * Both methods are called from AsyncTask progress and result callbacks, which run on the main
	 * thread, and every call site skips them while callback is null.
	 */
	public interface FontDownloadListener {
		/**
		 * @param unzipping true while the archive is being unzipped, false while it is downloaded
		 */
		void onDownloadProgress(FontDownloadInfo fontInfo, boolean unzipping, int progressPercent);

		/**
		 * @param state one of the RESULT_ codes
		 */
		void onDownloadStateChanged(FontDownloadInfo fontInfo, int state);
	}

	public static class FontDownloadInfo extends jp.co.dalvozo.mcbook.download.FontDownloadInfo {
	}

	// 結果コード
	public static final int RESULT_DONE = 0;
	public static final int RESULT_CANCELED = 2;
	public static final int RESULT_NO_STORAGE = 5;
	public static final int RESULT_CONNECTION_FAILED = 6;
	public static final int RESULT_TRANSFER_FAILED = 7;
	/**
	 * Also returned when no MD5 implementation is available, not only when the checksum differs.
	 */
	public static final int RESULT_MD5_MISMATCH = 8;

	// 設定
	public static final String PREFERENCES_NAME = "jp.co.dalvozo.mcbook.fontdownload";
	/**
	 * Read again on every getServerUrl call, so a changed preference applies to the next list or
	 * archive request.
	 */
	public static final String KEY_SERVER_URL = "server_url";
	/**
	 * getServerUrl appends a trailing slash when the stored value lacks one, so file names can be
	 * appended directly.
	 */
	public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/";

	/**
	 * Fetched from the server base address, while archives are fetched as the URL-encoded file
	 * name plus ARCHIVE_SUFFIX and cached under the raw file name plus it.
	 */
	static final String FONT_LIST_NAME = "fontlist.txt";
	static final String ARCHIVE_SUFFIX = ".zip";

	/** 太字フォント番号→対になる標準フォント番号. 初回使用時に作られる. */
	public static SparseIntArray boldToRegularIds = null;
	/** 標準フォント番号→対になる太字フォント番号. 初回使用時に作られる. */
	public static SparseIntArray regularToBoldIds = null;

	private final Context context;
	public final MeclWrapper bookData;
	/**
	 * Only one listener is kept, and every notification is skipped while this is null.
	 */
	public FontDownloadListener callback = null;

	/** サーバーの一覧. 読み込みが終わるまで null. */
	public FontDownloadInfo[] downloadInfos = null;
	/** 未ダウンロードフォントの確認が済んだか */
	public boolean checked = false;
	/** シートで使われているフォント番号ごとの文字数 */
	public int[] usedFontNos = new int[256];
	/** ダウンロード済みのフォントがあるか */
	public boolean hasFonts = false;

	public FontDownloader(Context context, MeclWrapper mecl) {
		this.context = context;
		this.bookData = mecl;

		// Only checks whether the fonts folder has any entry at all; a null list (folder absent)
		// counts as no fonts.
		String[] installed = getFontDir().list();
		hasFonts = installed != null && installed.length > 0;

		// The list loads asynchronously, so right after construction downloadInfos is still null.
		new FontListTask().execute();
	}

	/**
	 * 一覧を読み込み済みか
	 */
	public final boolean isReady() {
		return downloadInfos != null;
	}

	/**
	 * @return the font with that number, or null
	 */
	public final FontDownloadInfo getFontInfo(int fontNo) {
		// Linear scan in which the first match wins when font numbers repeat; returns null before
		// the list has loaded.
		if (downloadInfos != null) {
			for (FontDownloadInfo info : downloadInfos) {
				if (info.fontNo == fontNo) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * フォントの展開先フォルダ
	 */
	public final String getFontPath(String fileName) {
		return new File(getFontDir(), fileName).getPath();
	}

	/**
	 * ダウンロードを開始する. ダウンロード中のフォントは無視する.
	 */
	public final void download(FontDownloadInfo info) {
		// State 1 means a download or install is running, so a second tap does not start another
		// task for the same font; states 0 and 2 both allow a new start.
		if (info == null || info.state == 1) {
			return;
		}
		info.state = 1;
		info.progress = 0;
		DownloadTask task = new DownloadTask(info);
		// Kept on the info so a caller can cancel it; onPostExecute and onCancelled set it back to
		// null.
		info.downloadTask = task;
		task.execute();
	}

	private File getFontDir() {
		// Every font folder path and the containment test in isFontDirSafe are measured against
		// this directory in app-private storage.
		return new File(context.getFilesDir(), "fonts");
	}

	private String getServerUrl() {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String url = preferences.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
		return url.endsWith("/") ? url : url + "/";
	}

	private File getArchiveFile(FontDownloadInfo info) {
		// Every end path of DownloadTask and InstallTask deletes this file, so it exists only
		// while a download or install is in progress.
		return new File(context.getCacheDir(), info.fileName + ARCHIVE_SUFFIX);
	}

	/**
	 * ダウンロード済みのフォントを書籍のエンジンに渡す(ViewerInfo.updateFontInfo で一覧に載る)
	 */
	private void addFont(FontDownloadInfo info) {
		// Skipped when no book is open. FontListTask and InstallTask both call this, so a font is
		// registered only if a book is open at that moment.
		if (bookData != null && bookData.isOpen()) {
			bookData.addSplitFonts(getFontPath(info.fileName), info.name, info.fontType, 0, 0, 0, 0);
		}
	}

	private void notifyState(FontDownloadInfo info, int state) {
		if (callback != null) {
			callback.onDownloadStateChanged(info, state);
		}
	}

	/**
	 * Missing or non-numeric columns read as 0; for example, a three-column line gets fontType,
	 * weight and size 0 and temporary false.
	 */
	private static int parseInt(String[] columns, int index) {
		try {
			return index < columns.length ? Integer.parseInt(columns[index].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * サーバーの一覧を読む
	 */
	private final class FontListTask extends AsyncTask<Void, Void, FontDownloadInfo[]> {
		/**
		 * Built when the task object is created, so the preference is read on the constructing
		 * thread rather than in doInBackground.
		 */
		private final String url = getServerUrl() + FONT_LIST_NAME;

		@Override
		protected FontDownloadInfo[] doInBackground(Void... params) {
			ArrayList<FontDownloadInfo> list = new ArrayList<FontDownloadInfo>();
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				// Any non-200 answer yields null, leaving isReady false for this object's
				// lifetime, since only the constructor starts this task.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// Number, name and file name are required, so lines with fewer than three
					// columns are skipped; a blank line splits into a single column.
					String[] columns = line.split("\t");
					if (columns.length < 3) {
						continue;
					}
					FontDownloadInfo info = new FontDownloadInfo();
					info.fontNo = parseInt(columns, 0);
					info.name = columns[1];
					info.fileName = columns[2];
					info.fontType = parseInt(columns, 3);
					info.weight = parseInt(columns, 4);
					info.size = parseInt(columns, 5);
					// An absent or empty MD5 column turns off the checksum comparison in
					// DownloadTask.
					info.md5 = columns.length > 6 ? columns[6].trim() : null;
					info.temporary = parseInt(columns, 7) == 1;
					list.add(info);
				}
				reader.close();
			} catch (IOException e) {
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return list.toArray(new FontDownloadInfo[list.size()]);
		}

		@Override
		protected void onPostExecute(FontDownloadInfo[] result) {
			if (result != null) {
				// ダウンロード済みのフォント
				for (FontDownloadInfo info : result) {
					// A folder left by an earlier install marks the font as installed and
					// registers it with no download.
					if (new File(getFontPath(info.fileName)).isDirectory()) {
						info.state = 2;
						addFont(info);
					}
				}
			}
			// Assigned last, so isReady becomes true only after installed fonts have been marked.
			downloadInfos = result;
		}
	}

	/**
	 * アーカイブをダウンロードし、終わったら展開を始める
	 */
	private final class DownloadTask extends AsyncTask<Void, Integer, Integer> {
		private final FontDownloadInfo info;
		private final String url;
		private final File archive;

		DownloadTask(FontDownloadInfo info) {
			this.info = info;
			this.archive = getArchiveFile(info);
			String name;
			try {
				// Only the name is encoded, so spaces or non-ASCII characters form a valid path;
				// URLEncoder turns a space into '+'.
				name = URLEncoder.encode(info.fileName, "UTF-8");
			} catch (IOException e) {
				name = info.fileName;
			}
			this.url = getServerUrl() + name + ARCHIVE_SUFFIX;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			HttpURLConnection connection = null;
			InputStream in;
			int total;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return RESULT_CONNECTION_FAILED;
				}
				// getContentLength gives -1 when no length is sent, and the list's size column is
				// used instead; if that is 0 too, progress and the short-read check are skipped.
				total = connection.getContentLength();
				in = connection.getInputStream();
			} catch (IOException e) {
				if (connection != null) {
					connection.disconnect();
				}
				return RESULT_CONNECTION_FAILED;
			}
			if (total <= 0) {
				total = info.size;
			}

			OutputStream out = null;
			try {
				archive.getParentFile().mkdirs();
				try {
					out = new FileOutputStream(archive);
				} catch (IOException e) {
					return RESULT_NO_STORAGE;
				}
				MessageDigest digest = MessageDigest.getInstance("MD5");
				byte[] buffer = new byte[8192];
				int done = 0;
				int n;
				while (true) {
					// Checked before every read, so a cancel stops at the next buffer boundary,
					// and onCancelled then runs instead of onPostExecute.
					if (isCancelled()) {
						return RESULT_CANCELED;
					}
					try {
						n = in.read(buffer);
					} catch (IOException e) {
						return RESULT_TRANSFER_FAILED;
					}
					if (n < 0) {
						break;
					}
					try {
						out.write(buffer, 0, n);
					} catch (IOException e) {
						return RESULT_NO_STORAGE;
					}
					digest.update(buffer, 0, n);
					done += n;
					if (total > 0) {
						// The long multiply avoids int overflow: 30,000,000 bytes times 100
						// exceeds the int range, while 30,000,000 * 100L / 60,000,000 gives 50.
						publishProgress((int) (done * 100L / total));
					}
				}
				// A stream that ends early counts as a failed transfer, for example 4,000 bytes
				// received of 10,000 expected.
				if (total > 0 && done < total) {
					return RESULT_TRANSFER_FAILED;
				}
				// Compared ignoring case, so upper- or lower-case hex in the list matches toHex's
				// lower-case output.
				if (info.md5 != null && info.md5.length() > 0 && !info.md5.equalsIgnoreCase(toHex(digest.digest()))) {
					return RESULT_MD5_MISMATCH;
				}
				return RESULT_DONE;
			} catch (NoSuchAlgorithmException e) {
				return RESULT_MD5_MISMATCH;
			} finally {
				try {
					if (out != null) {
						out.close();
					}
					in.close();
				} catch (IOException ignored) {
				}
				connection.disconnect();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (callback != null) {
				callback.onDownloadProgress(info, false, values[0]);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			info.downloadTask = null;
			// On success the archive is kept for InstallTask, and state stays 1 until the install
			// ends.
			if (result == RESULT_DONE) {
				InstallTask task = new InstallTask(info, archive);
				info.installTask = task;
				task.execute();
			} else {
				// The partial archive is removed and state 0 lets the font be downloaded again.
				archive.delete();
				info.state = 0;
				notifyState(info, result);
			}
		}

		@Override
		protected void onCancelled(Integer result) {
			info.downloadTask = null;
			archive.delete();
			info.state = 0;
			notifyState(info, RESULT_CANCELED);
		}
	}

	/**
	 * ダウンロードしたアーカイブをフォントのフォルダに展開する
	 */
	private final class InstallTask extends AsyncTask<Void, Integer, Integer> {
		private final FontDownloadInfo info;
		private final File archive;
		private final File fontDir;
		/**
		 * Total bytes written, stored in info.size on success in place of the archive size from
		 * the list.
		 */
		private int installedSize = 0;

		InstallTask(FontDownloadInfo info, File archive) {
			this.info = info;
			this.archive = archive;
			this.fontDir = new File(getFontPath(info.fileName));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Refuses a target that does not resolve strictly below the fonts directory, for
				// example a file name of "..".
				if (!isFontDirSafe(fontDir)) {
					return RESULT_NO_STORAGE;
				}
				if (!fontDir.isDirectory() && !fontDir.mkdirs()) {
					return RESULT_NO_STORAGE;
				}
				// The trailing separator keeps the prefix test from accepting sibling folders
				// whose names merely begin with the same text.
				String rootPath = fontDir.getCanonicalPath() + File.separator;
				ZipFile zip = new ZipFile(archive);
				try {
					byte[] buffer = new byte[8192];
					int count = zip.size();
					int done = 0;
					Enumeration<? extends ZipEntry> entries = zip.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						if (isCancelled()) {
							return RESULT_CANCELED;
						}
						done++;
						File file = new File(fontDir, entry.getName());
						// Entries that resolve outside the font folder, for example through "../",
						// are skipped but still counted toward progress.
						if (!file.getCanonicalPath().startsWith(rootPath)) {
							continue;
						}
						if (entry.isDirectory()) {
							file.mkdirs();
							continue;
						}
						// Parent folders are made for each file, since a zip need not list its
						// folder entries before their files.
						file.getParentFile().mkdirs();
						InputStream in = zip.getInputStream(entry);
						OutputStream out = new FileOutputStream(file);
						try {
							int n;
							// The copy loop ends on a read of 0 or -1.
							while ((n = in.read(buffer)) > 0) {
								out.write(buffer, 0, n);
								installedSize += n;
							}
						} finally {
							out.close();
							in.close();
						}
						// Progress counts entries, not bytes: entry 3 of 4 gives 75. count is at
						// least 1 here, because an entry was just read.
						publishProgress(done * 100 / count);
					}
				} finally {
					zip.close();
				}
			} catch (IOException e) {
				// Any I/O error, including an unreadable zip, is reported as RESULT_NO_STORAGE.
				return RESULT_NO_STORAGE;
			}
			return RESULT_DONE;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (callback != null) {
				callback.onDownloadProgress(info, true, values[0]);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			info.installTask = null;
			// The archive is deleted whether the install succeeded or not.
			archive.delete();
			if (result == RESULT_DONE) {
				info.state = 2;
				info.size = installedSize;
				hasFonts = true;
				addFont(info);
			} else {
				// A partly unpacked folder is removed so the next FontListTask does not treat it
				// as installed, but only if it lies below the fonts directory.
				if (isFontDirSafe(fontDir)) {
					FileUtils.deleteRecursively(fontDir);
				}
				info.state = 0;
			}
			notifyState(info, result);
		}

		@Override
		protected void onCancelled(Integer result) {
			info.installTask = null;
			archive.delete();
			if (isFontDirSafe(fontDir)) {
				FileUtils.deleteRecursively(fontDir);
			}
			info.state = 0;
			notifyState(info, RESULT_CANCELED);
		}
	}

	final boolean isFontDirSafe(File dir) {
		try {
			// True only for a path strictly inside the fonts directory after links and ".." are
			// resolved; the fonts directory itself, and any resolution error, give false.
			return dir.getCanonicalPath().startsWith(getFontDir().getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Two lower-case hex digits per byte, with masking so negative bytes do not sign-extend: byte
	 * -1 becomes "ff". An MD5 digest gives 32 characters.
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}
}
