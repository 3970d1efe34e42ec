/*
 * Starts the viewer activity, and reads book data for callers without showing the book.
 * launchViewer checks the required options and resolves a directory URI to an .mcc file inside it.
 * It copies the options into intent extras. When a listener is given, launchViewer keeps it in a
 * static field and registers UserDataReceiver on the application context. openBook and openPages
 * share one path: validateContent, copyContentFile into the per-book cache directory,
 * readContentVersion, then a MeclWrapper document opened on that directory and released before
 * returning. Both record their status in the static lastResult.
 */
package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.contenttable.BookData;
import jp.co.dalvozo.mcbook.contenttable.ContentIndex;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.contenttable.NoteTable;
import jp.co.dalvozo.mcbook.contenttable.PackageDocument;
import jp.co.dalvozo.mcbook.contenttable.SectionTable;
import jp.co.dalvozo.mcbook.database.BookmarkStorage;
import jp.co.dalvozo.mcbook.database.DatabaseManager;
import jp.co.dalvozo.mcbook.database.MarkersTable;
import jp.co.dalvozo.mcbook.database.MemoStore;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.SourceUtils;
import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.mcbook.userdata.Marker;
import jp.co.dalvozo.mcbook.userdata.Memo;

// ビューアを起動・管理するモジュール
public class MCBookViewerLauncher {
	// ユーザー設定変更イベントを通知するリスナー
	private static MCBookViewerListener viewerListener;
	// 各種API呼び出しの結果
	private static long lastResult = 0;
	
	// ユーザー設定変更イベントの受信
	private static final UserDataReceiver userDataReceiver = new UserDataReceiver();
	// Before API 33 the receiver takes broadcasts only from senders that hold this signature
	// permission, which the manifest declares
	private static final String USERDATA_PERMISSION = "jp.co.dalvozo.mcbook.permission.USERDATA_CHANGED";
	/**
	 * Receives the viewer's user-data broadcast and hands it to the static viewerListener. The
	 * intent is dropped unless a listener is set and the intent's explicit package equals this
	 * app's package. TextUtils.equals treats a null package as unequal, so an intent with no
	 * package set is dropped. The URI and ID extras must be present, and the container must be an
	 * MCBookUserdataContainer.
	 */
	static final class UserDataReceiver extends BroadcastReceiver {
		// 受信処理
		@Override
		public final void onReceive(Context context, Intent intent) {
			// ブロードキャストインテントの受信
			Log.d("MCBookViewer", "[onReceive] : context="+context+", intent="+intent);
			// リスナーの動作確認
			if (viewerListener == null)
				return;
			// インテントの情報判定
			String action = intent.getAction();
			String pkg = intent.getPackage();
			if (!TextUtils.equals(context.getPackageName(), pkg))
				return;
			if (!TextUtils.equals(action, "jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_FROM_VIEWER"))
				return;
			// インテント情報の取り出し
			String contentUriValue = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_URI");
			String contentId = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID");
			// -1 is the default when the extra is absent, and the check below rejects it along
			// with any other negative value.
			int action_ = intent.getIntExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_ACTION", -1);
			Serializable container_ = intent.getSerializableExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_CONTAINER");
			if (contentUriValue == null || contentId == null || action_ < 0)
				return;
			if (!(container_ instanceof MCBookUserdataContainer))
				return;
			// リスナーの呼び出し
			Uri contentUri = Uri.parse(contentUriValue);
			MCBookUserdataContainer container = (MCBookUserdataContainer)container_;
			viewerListener.onUserDataChanged(contentUri, contentId, action_, container);
		}
	}
	
	// mccファイルを選択するためのフィルタ
	private static FilenameFilter mccFileFilter = new FilenameFilter() {
		@Override
		public final boolean accept(File dir, String filename) {
			// Only regular files count, so a directory named x.mcc is skipped. The suffix test
			// ignores case, so book.MCC passes, and so does a name that is exactly ".mcc" (length
			// 4).
			if (new File(dir, filename).isFile()) {
				int len = filename.length();
				if (len >= 4 && filename.substring(len-4, len).equalsIgnoreCase(".mcc"))
					return true;
			}
			return false;
		}
	};
	
	// ビューア起動
	public static long launchViewer(Context context, int requestCode, Uri contentUri, MCBookViewerOptions options) {
		// 必須オプションの確認
		if (TextUtils.isEmpty(options.contentId) || TextUtils.isEmpty(options.contentVersion))
			return -1L;
		// contentUriがfileスキームの場合はmccファイルを確認
		if (contentUri.getScheme().equals("file")) {
			// パスを取得
			String path = contentUri.getPath();
			// Only file: URIs are checked on disk. A missing path gives -2, and any other scheme
			// goes to the viewer unchecked.
			File file = new File(path);
			// パスの存在を確認
			if (!file.exists())
				return -2L;
			// ディレクトリが指定された場合は、その中にmccファイルを検索
			if (file.isDirectory()) {
				// listFiles returns null on an I/O error, and that case is treated like an empty
				// directory. The listing order is not sorted here, so with several .mcc files the
				// one used is whichever the listing gives first.
				File[] mccFiles = file.listFiles(mccFileFilter);
				if (mccFiles == null || mccFiles.length == 0)
					return -2L;
				// 最初に見つかったファイルを候補とする
				contentUri = Uri.fromFile(mccFiles[0]);
			}
		}
		// インテントの組み立て
		Intent intent = new Intent(context, MainActivity.class);
		// The URI is the intent data, and each option goes in as an extra under a fixed key. Boxed
		// options such as openingPosition, direction and textScale, and the setting object, are
		// stored as Serializable extras, so a null stays null instead of being unboxed.
		intent.setData(contentUri);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID", options.contentId);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_VERSION", options.contentVersion);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.SHOP_ID", options.shopId);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_CACHE", options.clearCacheFlag);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_USER_DATA", options.clearUserDataFlag);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.READ_FROM_TOP", options.readFromTopFlag);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.READ_OPENING_POSITION", options.openingPosition);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.COMPATIBILITY_MODE", options.compatibilityMode);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.SPREAD_WITH_SMARTPHONE", options.spreadWithSmartphone);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.SHARE_ENABLED", options.shareEnabled);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.USE_LEFT_CENTER_RIGHT_TAP_AREA", options.useLeftCenterRightTapArea);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_AUTO_REP_QUOTE", options.autoRepQuote);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.USE_EPUB_EMBEDDED_FONT", options.useEpubEmbeddedFont);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.USE_NAVIGATION", options.useNavigation);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.DIRECTION", options.direction);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.TEXT_SCALE", options.textScale);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_FIT_PAGE_SPREAD_CENTER_IMAGE_TO_SCREEN", options.fitSpreadCenterImageToScreen);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_UPDATE_DRM", options.updateDrm);
		intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.MCBOOK_VIEWER_SETTING", options.mcbookViewerSetting);
		// The listener is replaced on every launch, including by null. A null listener skips
		// registration but leaves an earlier registration in place; the receiver then ignores
		// broadcasts because viewerListener is null.
		viewerListener = options.mcbookViewerListener;
		// ユーザー設定変更イベントの受信を設定
		if (viewerListener != null) {
			// Unregistering first keeps the single static receiver registered once across repeated
			// launches.
			try {
				// 前回の登録を解除
				context.getApplicationContext().unregisterReceiver(userDataReceiver);
			} catch (IllegalArgumentException e) {
				// broadcastReceiverがregisterReceiver() されていない場合、IllegalArgumentException が throwされる
				// なので何もしない
			}
			// 登録を設定
			IntentFilter filter = new IntentFilter();
			filter.addAction("jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_FROM_VIEWER");
			// The flag argument exists from API 33, and RECEIVER_NOT_EXPORTED limits delivery to
			// broadcasts from this app. Earlier versions export the receiver, so there it takes
			// broadcasts only from senders holding the app's signature permission.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.getApplicationContext().registerReceiver(userDataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.getApplicationContext().registerReceiver(userDataReceiver, filter, USERDATA_PERMISSION, null);
			}
		}
		// ビューアを起動
		((Activity)context).startActivityForResult(intent, requestCode);
		// Returns 0 once the activity is started. -1 means contentId or contentVersion was empty,
		// and -2 means the file path was missing or the directory held no .mcc file. context must
		// be an Activity because it is cast here, and the viewer's result returns through that
		// activity with requestCode.
		return 0;
	}
	
	// ビューアキャッシュの削除
	public static long clearContent(Context context, String contentId, boolean clearUserData) {
		// A null context or an empty contentId returns -1 before any storage is touched. Otherwise
		// the cache subdirectory is deleted, and the stored user data too when clearUserData is
		// set.
		if (context == null || TextUtils.isEmpty(contentId))
			return -1L;
		// 書籍ID毎のキャッシュを削除
		McBookUtils.deleteCacheSubdir(context, contentId);
		// ユーザーデータ削除
		if (clearUserData)
			McBookUtils.deleteBookData(context, contentId);
		return 0;
	}
	
	// コンテンツ存在チェック
	// 0:           コンテンツの参照が成功
	// 0 != value:  コンテンツの参照が失敗
	private static long validateContent(Context context, ContentSource contentSource, Uri contentUri, String contentId, String drmKey) {
		// Every failing return releases the source, so callers release it themselves only after a
		// 0 result. Results: -1 empty ID, -3 local path missing, -2 key rejected.
		if (TextUtils.isEmpty(contentId)) {
			if (contentSource != null)
				contentSource.release();
			return -1L;
		}
		// ストレージパス取得
		String path;
		path = (contentUri != null ? contentUri.getPath() : null);
		File cacheDir;
		// Local sources must exist at the URI path or -3 is returned; remote sources skip this
		// check.
		if (!contentSource.isRemote()) {
			// ストレージパス存在チェック
			File storeFile = new File(path);
			if (!storeFile.exists()) {
				contentSource.release();
				return -3L;
			}
		}
		// A source with a MIME type cannot take a drmKey here, so a non-empty key gives -2. Other
		// sources are unpacked into the cache and test-opened below.
		if (contentSource.hasMimeType) {
			// コンテンツパスワード有無チェック
			if (!TextUtils.isEmpty(drmKey)) {
				// ビューア復号不可
				contentSource.release();
				return -2L;
			}
		} else {
			// MCLコンテンツをキャッシュ展開
			copyContentFile(context, contentUri, contentId);
			// MCLコンテンツオープン
			MeclWrapper mecl = new MeclWrapper();
			cacheDir = CacheFiles.getCacheDir(context);
			File bookDir = new File(cacheDir, contentId);
			// The document is opened at a fixed 1920x1080 size and 320 dpi only to check the key,
			// then released at once. Only a result of 3 becomes -2.
			int error = mecl.openDocument(bookDir.getAbsolutePath(), 1920, 1080, 320, drmKey);
			mecl.releaseDocument();
			if (error == 3) {
				// コンテンツパスワード不正
				contentSource.release();
				return -2L;
			}
		}
		return 0;
	}
	
	// コンテンツバージョン取得
	private static String readContentVersion(String contentUri) {
		// コンテンツ設定を解析
		BookData bookData = new BookData(contentUri);
		// The version comes from the first spine entry of the package document. A missing package
		// or spine, or an empty spine, yields null: openBook then falls back, and openPages fails.
		PackageDocument pkg = bookData.packageDocument;
		if (pkg != null && pkg.spine != null && pkg.spine.length > 0) {
			return pkg.spine[0].version;
		}
		return null;
	}
	
	// ユーザーデータ取得
	public static MCBookUserdataContainer openBook(Context context, Uri contentUri, String contentId, String contentVersion, String drmKey, int dataFlags, int previewCount) {
		// MCCキャッシュ領域の初期化
		McBookUtils.loadNativeLibraries(context, false);
		// URIにあるコンテンツの存在確認
		String contentUriValue = contentUri != null ? contentUri.toString() : null;
		// This method owns the source. validateContent releases it on failure; on success it is
		// released near the end, after hasMimeType has been read for the version header.
		ContentSource contentSource = SourceUtils.openSource(contentUriValue, null);
		long validateResult = validateContent(context, contentSource, contentUri, contentId, drmKey);
		// コンテンツオープン（暗号有無）
		if (validateResult != 0) {
			// The validation code is kept in lastResult so the caller can tell why null came back.
			lastResult = validateResult;
			return null;
		}
		// ストレージパス, キャッシュ保存先取得/参照
		String contentUriStr;
		File cacheDir;
		// Tables and the document are read from the cache subdirectory named by contentId, not
		// from contentUri, so the unpack below must come before them.
		cacheDir = CacheFiles.getCacheDir(context);
		File bookDir = new File(cacheDir, contentId);
		contentUriStr = bookDir.getAbsolutePath();
		// コンテンツバージョンを読み込み、取得できない場合は"0001"とする
		String primaryPos = null;
		// This is called again after validateContent. It does nothing for MIME-typed sources, and
		// for others it unpacks only while the cache status reads -1.
		copyContentFile(context, contentUri, contentId);
		// The value kept in primaryPos is the key for the content tables, the bookmark, marker and
		// memo lookups, and openDataSource.
		String writingDirection = readContentVersion(contentUriStr);
		if (writingDirection != null)
			primaryPos = writingDirection;
		else
			primaryPos = "0001";
		// 見開き有無の設定
		ContentTables contentTables = new ContentTables(contentUriStr, primaryPos);
		SectionTable sectionTable = contentTables.sectionTable;
		// Two or more section ranges mark the book as spread. Markers and memos get this through
		// setMultiPage before filling their data.
		boolean isSpread = sectionTable != null && sectionTable.ranges != null && sectionTable.ranges.length >= 2;
		// dataFlags is a bit set: 1 is the current position, 2 the bookmark list, 4 markers and 8
		// memos. For example, 5 loads the position and markers and leaves bookmarks and memos
		// null. A set bit with nothing stored gives an empty array, or a null currentPosition.
		MCBookUserdataContainer container = new MCBookUserdataContainer();
		// DBの初期化
		DatabaseManager.reset();
		// ブックマークを読み込み
		if ((dataFlags&1) != 0) {
			Bookmark bookmark = BookmarkStorage.getBookmark(context, contentId, primaryPos);
			if (bookmark != null) {
				// Each MCBookUserdata is built with the same value as the flag bit that selected
				// it.
				container.currentPosition = new MCBookUserdata(1);
				bookmark.fillUserData(container.currentPosition);
			} else {
				container.currentPosition = null;
			}
		}
		// ブックマーク一覧を読み込み
		if ((dataFlags&2) != 0) {
			ArrayList<Bookmark> bookmarkList = BookmarkStorage.getBookmarks(context, contentId, primaryPos);
			if (bookmarkList != null) {
				container.bookmarks = new MCBookUserdata[bookmarkList.size()];
				for (int i = 0; i < container.bookmarks.length; ++i) {
					container.bookmarks[i] = new MCBookUserdata(2);
					bookmarkList.get(i).fillUserData(container.bookmarks[i]);
				}
			} else {
				container.bookmarks = new MCBookUserdata[0];
			}
		}
		// マーカー一覧を読み込み
		if ((dataFlags&4) != 0) {
			ArrayList<Marker> markerList = MarkersTable.getMarkers(context, contentId, primaryPos);
			if (markerList != null) {
				container.markers = new MCBookUserdata[markerList.size()];
				for (int i = 0; i < container.markers.length; ++i) {
					Marker marker = markerList.get(i);
					marker.setMultiPage(isSpread);
					container.markers[i] = new MCBookUserdata(4);
					marker.fillUserData(container.markers[i]);
				}
			} else {
				container.markers = new MCBookUserdata[0];
			}
		}
		// 付箋一覧を読み込み
		if ((dataFlags&8) != 0) {
			ArrayList<Memo> memoList = MemoStore.loadMemos(context, contentId, primaryPos);
			if (memoList != null) {
				container.memos = new MCBookUserdata[memoList.size()];
				for (int i = 0; i < container.memos.length; ++i) {
					Memo memo = memoList.get(i);
					memo.setMultiPage(isSpread);
					container.memos[i] = new MCBookUserdata(8);
					memo.fillUserData(container.memos[i]);
				}
			} else {
				container.memos = new MCBookUserdata[0];
			}
		}
		// MCL初期化
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		MeclWrapper mecl = new MeclWrapper();
		boolean docOpened;
		// The document opens on the cache directory at the screen's pixel size and dpi. The &&
		// chain stops at the first nonzero result. When docOpened is false, the version headers
		// are still filled, but previews, positions and chapter titles are skipped.
		docOpened = (mecl.openDocument(contentUriStr, metrics.widthPixels, metrics.heightPixels, McBookUtils.getDisplayDpi(context), drmKey) == 0
				&& mecl.initializeDocument() == 0
			&& mecl.openDataSource(primaryPos, -1, -1) == 0);
		// ブックフォーム更新
		if (docOpened) {
			// This runs on the same mecl that fillPageDetails later reads from, so it must come
			// before the per-entry loops.
			mecl.updateBookform(mecl.loadBookform());
			mecl.getSheetInfoByTextNo(0);
		}
		// Userdataを初期化
		String appVersion = HeadlineFormatter.formatAppVersion(context);
		String viewerVersion = context.getString(R.string.mor_viewer_version);
		// This is computed whether or not the document opened, so every loaded entry gets the same
		// three header strings.
		String vertical = HeadlineFormatter.formatBookVersion(mecl, contentSource.hasMimeType);
		if (container.currentPosition != null) {
			fillPageHeader(container.currentPosition, appVersion, viewerVersion, vertical);
			if (docOpened)
				fillPageDetails(container.currentPosition, context, mecl, contentTables, previewCount);
		}
		if (container.bookmarks != null) {
			for (int i = 0; i < container.bookmarks.length; i++) {
				fillPageHeader(container.bookmarks[i], appVersion, viewerVersion, vertical);
				if (docOpened)
					fillPageDetails(container.bookmarks[i], context, mecl, contentTables, previewCount);
			}
		}
		if (container.markers != null) {
			for (int i = 0; i < container.markers.length; i++) {
				fillPageHeader(container.markers[i], appVersion, viewerVersion, vertical);
				if (docOpened)
					fillPageDetails(container.markers[i], context, mecl, contentTables, previewCount);
			}
		}
		if (container.memos != null) {
			for (int i = 0; i < container.memos.length; i++) {
				fillPageHeader(container.memos[i], appVersion, viewerVersion, vertical);
				if (docOpened)
					fillPageDetails(container.memos[i], context, mecl, contentTables, previewCount);
			}
		}
		// The document is released only after all entries are filled, because fillPageDetails
		// reads from mecl.
		mecl.releaseDocument();
		contentSource.release();
		// A successful call sets lastResult to 0 even when the document could not be opened.
		lastResult = 0;
		return container;
	}
	
	// コンテンツ検索
	public static MCBookSearchResult[] openPages(Context context, Uri contentUri, String contentId, String contentVersion, String drmKey, String pattern, int previewCount) {
		// MCCキャッシュ領域の初期化
		McBookUtils.loadNativeLibraries(context, false);
		// コンテンツの存在確認
		String contentUriStr;
		String contentUriValue = contentUri != null ? contentUri.toString() : null;
		ContentSource contentSource = SourceUtils.openSource(contentUriValue, null);
		long validateResult = validateContent(context, contentSource, contentUri, contentId, drmKey);
		if (validateResult != 0) {
			lastResult = validateResult;
			return null;
		}
		// Unlike openBook, the source is released right after validation because nothing later
		// reads it.
		contentSource.release();
		// ストレージパス, キャッシュ保存先取得/参照
		File cacheDir;
		cacheDir = CacheFiles.getCacheDir(context);
		File bookDir = new File(cacheDir, contentId);
		contentUriStr = bookDir.getAbsolutePath();
		// コンテンツバージョンを読み込み、取得できない場合はエラー
		String primaryPos = null;
		copyContentFile(context, contentUri, contentId);
		String writingDirection = readContentVersion(contentUriStr);
		// Without a version the search fails with -4, where openBook would fall back to a default.
		if (writingDirection == null) {
			lastResult = -4L;
			return null;
		} else {
			primaryPos = writingDirection;
		}
		// ファイルオープン
		MeclWrapper mecl = new MeclWrapper();
		DisplayMetrics metrics;
		metrics = context.getResources().getDisplayMetrics();
		boolean docOpened;
		int error;
		SectionTable sectionTable = null;
		ContentIndex contentIndex = null;
		NoteTable noteTable = null;
		error = mecl.openDocument(contentUriStr, metrics.widthPixels, metrics.heightPixels, McBookUtils.getDisplayDpi(context), drmKey);
		// The section table that limits the data source is read from the content directory
		// reported for index 0, so it needs an initialized document.
		docOpened = (error == 0 && mecl.initializeDocument() == 0);
		if (docOpened) {
			// コンテンツディレクトリのテーブルを読み込み
			String contentDir = mecl.getViewerInfo().getContentDir(0);
			ContentTables contentTables = new ContentTables(contentUriStr, contentDir);
			sectionTable = contentTables.sectionTable;
			contentIndex = contentTables.hashiraTable;
			noteTable = contentTables.noteTable;
			// 先頭セクションの範囲（テキスト番号に2を足す）でデータソースを開く
			int textNoBegin = -1, textNoEnd = -1;
			// Only with more than one range is the data source limited to the first section. For
			// example, a first range of 10 to 50 opens 12 to 52. Otherwise -1, -1 is passed, as in
			// openBook.
			if (sectionTable != null && sectionTable.ranges != null && sectionTable.ranges.length > 1) {
				textNoBegin = sectionTable.ranges[0].start + 2;
				textNoEnd = sectionTable.ranges[0].end + 2;
			}
			docOpened = (mecl.openDataSource(primaryPos, textNoBegin, textNoEnd) == 0);
		}
		// ブックフォーム取得
		if (docOpened) {
			mecl.updateBookform(mecl.loadBookform());
			mecl.getSheetInfoByTextNo(0);
		}
		// 全文検索を実行 ---------------------------------------------------
		MCBookSearchResult results[] = null;
		if (docOpened) {
			// 結果件数のみを先に取得 (引数の2番目と3番目がnull)
			int count = mecl.searchFullText(pattern, null, null);
			// 引数の2番目はテキスト番号の配列用
			int textNumbers[] = new int[count];
			// The second call fills both arrays, which are sized from the first call's count. Only
			// textNumbers go into the results.
			int positions[] = new int[count];
			mecl.searchFullText(pattern, textNumbers, positions);
			// 検索結果をまとめる
			results = new MCBookSearchResult[count];
			for (int i = 0; i < count; ++i) {
				results[i] = new MCBookSearchResult();
				results[i].textPosition = textNumbers[i];
				// A previewCount of 0 or less gives an empty string rather than null. The position
				// label and chapter title are computed for every hit.
				if (previewCount > 0) {
					results[i].resultString = HeadlineFormatter.format(mecl, sectionTable, noteTable, results[i].textPosition, -1, previewCount);
				} else {
					results[i].resultString = "";
				}
				results[i].positionLabelString = HeadlineFormatter.formatPosition(context, sectionTable, results[i].textPosition, mecl.getViewerInfo().getContentSize(0));
				results[i].hashiraString = HeadlineFormatter.format(context, contentIndex, noteTable, null, results[i].textPosition, results[i].textPosition);
			}
		}
		// ファイルクローズ
		mecl.releaseDocument();
		// results is null with lastResult 0 when the document did not open. It is null with a
		// nonzero lastResult when validation or the version read failed.
		lastResult = 0;
		return results;
	}
	
	// コンテンツのキャッシュ展開処理
	private static void copyContentFile(Context context, Uri contentUri, String contentId) {
		// Opens its own source, separate from the caller's, and releases it before returning.
		String contentUriStr = contentUri != null ? contentUri.toString() : null;
		ContentSource contentSource = SourceUtils.openSource(contentUriStr, null);
		// EPUB系は不要
		if (!contentSource.hasMimeType) {
			// 展開先
			File tmp = CacheFiles.getCacheSubdir(context, contentId);
			int cacheStatus = CacheFiles.readCacheStatus(context, tmp);
			// キャッシュ状態が-1の場合は展開
			if (cacheStatus == -1) {
				// The book is unpacked only when readCacheStatus returns -1, and that status is
				// passed on to unzipBook.
				CacheTask.unzipBook(context, contentUri, tmp, cacheStatus, 0, null);
			}
		}
		contentSource.release();
	}
	
	// プレビュー文・位置・章タイトルを設定する
	private static void fillPageDetails(MCBookUserdata userdata, Context context, MeclWrapper mecl,
			ContentTables contentTables, int previewCount) {
		// 文書データの読み込み
		SectionTable sectionTable = contentTables.sectionTable;
		NoteTable noteTable = contentTables.noteTable;
		// A null textPositionTail is passed as -1 to the preview formatter.
		ContentIndex contentIndex = contentTables.hashiraTable;
		// 本文書き出し
		userdata.honbunString = HeadlineFormatter.format(mecl, sectionTable, noteTable, userdata.textPosition, userdata.textPositionTail != null ? userdata.textPositionTail : -1, previewCount);
		// 章ページ位置
		userdata.positionLabelString = HeadlineFormatter.formatPosition(context, sectionTable, userdata.textPosition, mecl.getViewerInfo().getContentSize(0));
		// The chapter title is looked up with textPosition as both start and end, so it reflects
		// only where the entry begins.
		userdata.hashiraString = HeadlineFormatter.format(context, contentIndex, noteTable, null, userdata.textPosition, userdata.textPosition);
	}
	
	// 共通のバージョン情報・書籍情報を設定する
	private static void fillPageHeader(MCBookUserdata userdata, String appVersion, String viewerVersion, String bookInfo) {
		// These three strings are the same for every entry of one openBook call.
		userdata.applicationVersion = appVersion;
		userdata.viewerVersion = viewerVersion;
		userdata.mccDataVersion = bookInfo;
	}
}
