package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.model.Bookmark;
import jp.co.dalvozo.mcbook.model.Marker;
import jp.co.dalvozo.mcbook.model.Memo;
import jp.co.dalvozo.mcbook.d.Setting;
import jp.co.dalvozo.mcbook.database.BookmarkStorage;
import jp.co.dalvozo.mcbook.database.MarkersTable;
import jp.co.dalvozo.mcbook.database.MemoStore;
import jp.co.dalvozo.mcbook.ui.AnnotationController;
import jp.co.dalvozo.mcbook.ui.AudioPlayer;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mcbook.widget.MenuView;

public class MainActivity extends Activity
		implements SheetView.PageUpdateListener, SheetView.PreDrawListener, MenuView.SliderEventListener {
	String bookName = null;
	BookSession bookSession = null;
	long startTime;
	private String basePath = null;
	ContextThemeWrapper activeTheme = null;
	ContextThemeWrapper themeContext = null;
	ContextThemeWrapper dialogContext = null;
	SheetView pageView = null;
	private ConfigView configView = null;
	AudioPlayer audioMedia = null;
	private FontDownloader fontDownloader = null;
	ArrayList<Bookmark> bookmarks = null;
	private ArrayList<Marker> markers = null;
	ArrayList<Memo> memos = null;
	Dialog dialog = null;
	/**
	 * This controller works on live lists: the getters return the activity's own lists, which may
	 * be null. Each change updates the list, then storage, then the on-screen annotations, then
	 * shows a notice and broadcasts the item. Broadcast codes are 0 for add, 1 for delete and 2
	 * for change.
	 */
	final AnnotationController annotationListener = new AnnotationController() {
		@Override
		public final List<Bookmark> getBookmarks() {
			return bookmarks;
		}

		@Override
		public final void addBookmark(int position) {
			// A null list means no annotations are loaded, so the call is ignored and nothing is
			// saved.
			if (bookmarks == null) {
				return;
			}

			// Here position is a place in the book, not a list index. A second bookmark at the
			// same place is refused, and the notice names the existing bookmark's label.
			for (Bookmark i : bookmarks) {
				if (position == i.position) {
					showNotice(MainActivity.this,
							getString(R.string.mor_bookmark_resist_duplicate, i.label));
					return;
				}
			}

			Bookmark bookmark = new Bookmark(position, formatBookmarkDate());
			bookmarks.add(bookmark);
			BookmarkStorage.saveBookmark(MainActivity.this, bookName, basePath, bookmark, true);
			refreshAnnotations(MainActivity.this);
			showNotice(MainActivity.this, getString(R.string.mor_bookmark_resist_completed));

			// ユーザーデータの追加を通知する
			MCBookUserdataContainer data = toUserdataContainer(MainActivity.this, bookmark);
			sendUserDataBroadcast(0, data);
		}

		@Override
		public final void setColor(int position, int color) {
			// In the index-based methods position is a list index. An index outside 0..size-1 is
			// ignored without a notice.
			if (markers == null
					|| position < 0
					|| position >= markers.size()) {
				return;
			}

			Marker marker = markers.get(position);
			marker.color = color;
			MarkersTable.updateMarker(MainActivity.this, bookName, basePath, marker);
			refreshAnnotations(MainActivity.this);
			showNotice(MainActivity.this, getString(R.string.mor_change_marker_color));

			// ユーザーデータの変更を通知する
			MCBookUserdataContainer data = toUserdataContainer(MainActivity.this, marker);
			sendUserDataBroadcast(2, data);
		}

		@Override
		public final void addHighlight(int start, int end, int color) {
			if (markers == null) {
				return;
			}

			// The marked text is captured once, when the marker is created, and stored with it.
			String text = bookSession.meclWrapper.getTextByPosition(start, end, -1);
			Marker marker = new Marker(start, end, color, text);
			markers.add(marker);
			MarkersTable.saveMarker(MainActivity.this, bookName, basePath, marker, true);
			refreshAnnotations(MainActivity.this);
			showNotice(MainActivity.this, getString(R.string.mor_regist_marker_completed));

			// ユーザーデータの追加を通知する
			MCBookUserdataContainer data = toUserdataContainer(MainActivity.this, marker);
			sendUserDataBroadcast(0, data);
		}

		@Override
		public final void addMemo(int start, int end, String text, String title, String body) {
			if (memos == null) {
				return;
			}

			Memo memo = new Memo(start, end, text, title, body);
			memos.add(memo);
			MemoStore.saveMemo(MainActivity.this, bookName, basePath, memo, true);
			refreshAnnotations(MainActivity.this);
			showNotice(MainActivity.this, getString(R.string.mor_regist_memo_completed));

			// ユーザーデータの追加を通知する
			MCBookUserdataContainer data = toUserdataContainer(MainActivity.this, memo);
			sendUserDataBroadcast(0, data);
		}

		@Override
		public final void setLabel(int position, String label) {
			if (bookmarks == null
					|| position < 0
					|| position >= bookmarks.size()) {
				return;
			}

			Bookmark bookmark = bookmarks.get(position);
			bookmark.label = label;
			BookmarkStorage.saveBookmark(MainActivity.this, bookName, basePath, bookmark, true);
			refreshAnnotations(MainActivity.this);
			showNotice(MainActivity.this, getString(R.string.mor_bookmark_change));

			// ユーザーデータの変更を通知する
			MCBookUserdataContainer data = toUserdataContainer(MainActivity.this, bookmark);
			sendUserDataBroadcast(2, data);
		}

		@Override
		public final void updateMemo(int position, String title, String body) {
			if (memos == null
					|| (position < 0 || position >= memos.size())) {
				return;
			}

			Memo memo = memos.get(position);
			memo.title = title;
			memo.body = body;
			MemoStore.updateMemo(MainActivity.this, bookName, basePath, memo);
			refreshAnnotations(MainActivity.this);
			showNotice(MainActivity.this, getString(R.string.mor_change_memo));

			// ユーザーデータの変更を通知する
			MCBookUserdataContainer data = toUserdataContainer(MainActivity.this, memo);
			sendUserDataBroadcast(2, data);
		}

		@Override
		public final String getNoteText(int start, int end) {
			return bookSession.meclWrapper.getTextByPosition(start, end, -1);
		}

		@Override
		public final List<Marker> getHighlights() {
			return markers;
		}

		@Override
		public final void removeBookmark(int position) {
			if (bookmarks == null
					|| position < 0
					|| position >= bookmarks.size()) {
				return;
			}

			// The item is fetched before it is removed so that the storage delete and the
			// broadcast still have it.
			Bookmark bookmark = bookmarks.get(position);
			bookmarks.remove(position);
			BookmarkStorage.deleteBookmark(MainActivity.this, bookName, basePath, bookmark);
			refreshAnnotations(MainActivity.this);
			showNotice(MainActivity.this, getString(R.string.mor_remove_bookmark_completed));

			// ユーザーデータの削除を通知する
			MCBookUserdataContainer data = toUserdataContainer(MainActivity.this, bookmark);
			sendUserDataBroadcast(1, data);
		}

		@Override
		public final List<Memo> getMemos() {
			return memos;
		}

		@Override
		public final void removeHighlight(int position) {
			if (markers == null
					|| position < 0
					|| position >= markers.size()) {
				return;
			}

			Marker marker = markers.get(position);
			markers.remove(position);
			MarkersTable.deleteMarker(MainActivity.this, bookName, basePath, marker);
			refreshAnnotations(MainActivity.this);
			showNotice(MainActivity.this, getString(R.string.mor_remove_marker_completed));

			// ユーザーデータの削除を通知する
			MCBookUserdataContainer data = toUserdataContainer(MainActivity.this, marker);
			sendUserDataBroadcast(1, data);
		}

		@Override
		public final void removeMemo(int position) {
			if (memos == null
					|| position < 0
					|| position >= memos.size()) {
				return;
			}

			Memo memo = memos.get(position);
			memos.remove(position);
			MemoStore.deleteMemo(MainActivity.this, bookName, basePath, memo);
			refreshAnnotations(MainActivity.this);
			showNotice(MainActivity.this, getString(R.string.mor_remove_memo_completed));

			// ユーザーデータの削除を通知する
			MCBookUserdataContainer data = toUserdataContainer(MainActivity.this, memo);
			sendUserDataBroadcast(1, data);
		}
	};
	private ImageView imageView = null;
	private View contentView = null;
	FloatWindowView floatWindow = null;

	private final ConfigView.DownloadFontListener fontPanelListener = new ConfigView.DownloadFontListener() {
		@Override
		public final void onDownloadFontRequested(int id) {
			if (fontDownloader == null) {
				return;
			}
			// Weight 0 and 1 count as non-bold, so any other weight makes the selected font bold
			// and its pair is looked up in the bold-to-regular table. Either way the table is
			// tried first and id ∓ 50 is the fallback. For example, id 7 pairs with 6 when bold
			// and with 8 when not, while a bold id 60 with no usable table match falls back to 10.
			final FontDownloader.FontDownloadInfo fontInfo = fontDownloader.getFontInfo(id);
			FontDownloader downloader = fontDownloader;
			FontDownloader.FontDownloadInfo selectedInfo = downloader.getFontInfo(id);
			FontDownloader.FontDownloadInfo pairFontInfo;

			// Weight 0 and 1 are the non-bold fonts; look up the font that pairs with the selected one.
			if (selectedInfo.weight != 0 && selectedInfo.weight != 1) {
				// The pair tables are static and built on first use, so every instance shares them
				// and they are filled only once.
				if (FontDownloader.boldToRegularIds == null) {
					FontDownloader.boldToRegularIds = new SparseIntArray();
					FontDownloader.boldToRegularIds.put(3, 2);
					FontDownloader.boldToRegularIds.put(7, 6);
					FontDownloader.boldToRegularIds.put(8, 7);
				}
				Integer pairId = FontDownloader.boldToRegularIds.get(id);
				if (pairId != null) {
					pairFontInfo = downloader.getFontInfo(pairId);
				} else {
					pairFontInfo = null;
				}
				if (pairFontInfo == null) {
					pairFontInfo = downloader.getFontInfo(id - 50);
				}
			} else {
				if (FontDownloader.regularToBoldIds == null) {
					FontDownloader.regularToBoldIds = new SparseIntArray();
					FontDownloader.regularToBoldIds.put(2, 3);
					FontDownloader.regularToBoldIds.put(6, 7);
					FontDownloader.regularToBoldIds.put(7, 8);
				}
				Integer pairId = FontDownloader.regularToBoldIds.get(id);
				if (pairId != null) {
					pairFontInfo = downloader.getFontInfo(pairId);
				} else {
					pairFontInfo = null;
				}
				if (pairFontInfo == null) {
					pairFontInfo = downloader.getFontInfo(id + 50);
				}
			}

			// With no pair info found, no prompt or notice is shown and only the selected font is
			// downloaded.
			if (pairFontInfo != null) {
				// If the pair has not yet been downloaded.
				if (pairFontInfo.downloadState == 0) {
					final FontDownloader.FontDownloadInfo _pairFontInfo = pairFontInfo;

					final AlertDialog.Builder alertDialog;
					final AlertDialog alert;

					// When the pair is a bold type font.
					if (pairFontInfo.weight != 0 && pairFontInfo.weight != 1) {
						alertDialog = new AlertDialog.Builder(
								MainActivity.this.dialogContext);
						alertDialog.setTitle(fontInfo.name);
						alertDialog
								.setMessage(
										getString(
												R.string.mor_alert_download_font_start_confirm_no_pair_bold_font_format,
												pairFontInfo.name,
												pairFontInfo.name
												)
								);
						alertDialog.setPositiveButton(R.string.mor_button_yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which
									) {
										startFontDownload(MainActivity.this,
												_pairFontInfo);
									}
								}
						);
						alertDialog.setNegativeButton(R.string.mor_button_no,
								null);
						alert = alertDialog.create();
					}
					// When the pair is a non-bold type font.
					else {
						alertDialog = new AlertDialog.Builder(
								MainActivity.this.dialogContext);
						alertDialog.setTitle(fontInfo.name);
						alertDialog
								.setMessage(
										getString(
												R.string.mor_alert_download_font_start_confirm_no_pair_non_bold_font_format,
												pairFontInfo.name,
												pairFontInfo.name
												)
								);
						alertDialog.setPositiveButton(R.string.mor_button_yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which
									) {
										startFontDownload(MainActivity.this,
												_pairFontInfo);
									}
								}
						);
						alertDialog.setNegativeButton(R.string.mor_button_no,
								null);
						alert = alertDialog.create();
						// Only the prompt for a non-bold pair ignores touches outside it, so the
						// user has to press yes or no.
						alert.setCanceledOnTouchOutside(false);
					}

					alert.show();
				}
				// If the pair has already been downloaded and is a non-bold type font.
				else if (pairFontInfo.weight == 0 || pairFontInfo.weight == 1) {
					final Toast toast = Toast.makeText(
							MainActivity.this.activeTheme,
							getString(
									R.string.mor_alert_download_font_start_confirm_bold_font_format,
									pairFontInfo.name),
							Toast.LENGTH_LONG);
					toast.show();
				}
			}

			// This runs on every path, after any prompt or notice for the pair has been shown.
			startFontDownload(MainActivity.this, fontInfo);
		}

		@Override
		public final void onDownloadFontCanceled(int id) {
			final FontDownloader.FontDownloadInfo info = fontDownloader.getFontInfo(id);
			if (info != null) {
				if (info.downloadTask != null) {
					// cancel(false) does not interrupt a task that is already running. It only
					// asks the task to stop, so it may still finish its current step.
					info.downloadTask.cancel(false);
				}

				if (info.installTask != null) {
					info.installTask.cancel(false);
				}

				// Progress is reset so the panel shows the font as not started.
				info.progress = 0;
			}
		}

		@Override
		public final void onDeleteFontConfirmed() {
			// The notice and closing the panel only happen while a font downloader exists.
			if (fontDownloader != null) {
				final String message = getString(R.string.mor_toast_download_font_on_delete);
				showNotice(MainActivity.this, message);

				FontDownloader downloader = fontDownloader;
				hideDownloadFontPanel();
			}
		}

		@Override
		public final void onDeleteFontCanceled() {
			if (fontDownloader != null) {
				FontDownloader downloader = fontDownloader;
				hideDownloadFontPanel();
			}
		}
	};

	private final FontDownloader.FontDownloadListener fontDownloadCallback = new FontDownloader.FontDownloadListener() {
		@Override
		public void onDownloadProgress(FontDownloader.FontDownloadInfo fontInfo, boolean downloading, int progressPercent) {
			MainActivity.this.updateFontProgress(fontInfo, downloading, progressPercent);
		}

		@Override
		public void onDownloadStateChanged(FontDownloader.FontDownloadInfo fontInfo, int state) {
			String message;

			// State 0 is a finished download. 5 is a storage problem, 6 and 7 are network errors,
			// 8 is a checksum mismatch, and 2 passes silently. Any other state is shown as an
			// unknown error with its number.
			switch (state) {
			case 0:
				//	ダウンロード完了後に書籍内状態を更新
				MainActivity.this.bookSession.meclWrapper.getViewerInfo().updateFontInfo();
				// フォント一覧パネルを更新
				if (MainActivity.this.configView != null) {
					ConfigView view = MainActivity.this.configView;
					view.fontItems = view.loadFontItems();
					view.downloadFontItems = view.loadDownloadFontItems();
					view.updateFontList();
				}
				// This redraws the current page so a font that is now available is used right
				// away.
				MainActivity.this.pageView.requestPageTurn();

				message = MainActivity.this.getString(R.string.mor_toast_download_font_done_format, fontInfo.name);
				Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG)
						.show();
				break;

			case 2:
				break;

			case 5:
				MainActivity.showErrorMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_no_storage));
				break;

			case 6:
						/* FALL THROUGH */
			case 7:
				MainActivity.showErrorMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_error_invalid_network));
				break;

			case 8:
				MainActivity.showErrorMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_error_md5));
				break;

			default:
				message = MainActivity.this.getString(R.string.mor_alert_error_unknown_format, state);
				MainActivity.showErrorMessage(MainActivity.this, message);
			}

			// The download panel is closed after every state change, including the silent state 2.
			MainActivity.this.hideDownloadFontPanel();
		}
	};

	/**
	 * These settings write into the session's shared SheetParams and push the whole set to the
	 * page view. While there is no page view, setValue does nothing. getValue reads the session
	 * directly and needs a session.
	 */
	private final Setting<Boolean> negaSetting = new Setting<Boolean>() {
		@Override
		public void setValue(Boolean value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.nega = value;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Boolean getValue() {
			return MainActivity.this.bookSession.sheetParams.nega;
		}
	};

	private final Setting<Boolean> enabledSetting = new Setting<Boolean>() {
		@Override
		public void setValue(Boolean value) {
			if (MainActivity.this.bookSession != null) {
				// The setting is stored inverted, as disabled. Full-screen is toggled even when
				// there is no session.
				MainActivity.this.bookSession.commonSetting.disabled = !value;
			}

			MainActivity.this.toggleFullScreen();
		}

		@Override
		public Boolean getValue() {
			// With no session the setting reads as disabled.
			return MainActivity.this.bookSession != null ? !MainActivity.this.bookSession.commonSetting.disabled : false;
		}
	};

	final Setting<Integer> directionSetting = new Setting<Integer>() {
		@Override
		public void setValue(Integer value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.direction = value;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Integer getValue() {
			return MainActivity.this.bookSession.sheetParams.direction;
		}
	};

	private final Setting<Boolean> disableMihirakiSetting = new Setting<Boolean>() {
		@Override
		public void setValue(Boolean value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				// The display params hold these flags as 1/0, and any nonzero value reads back as
				// true.
				params.disableMihiraki = value ? 1 : 0;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Boolean getValue() {
			return MainActivity.this.bookSession.sheetParams.disableMihiraki != 0;
		}
	};

	private final Setting<Boolean> autoColumnSetting = new Setting<Boolean>() {
		@Override
		public void setValue(Boolean value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.autoColumn = value ? 1 : 0;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Boolean getValue() {
			return MainActivity.this.bookSession.sheetParams.autoColumn != 0;
		}
	};

	private final Setting<Boolean> rubySetting = new Setting<Boolean>() {
		@Override
		public void setValue(Boolean value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.ruby = value ? 1 : 0;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Boolean getValue() {
			return MainActivity.this.bookSession.sheetParams.ruby != 0;
		}
	};

	private final Setting<Integer> kanjiFontSetting = new Setting<Integer>() {
		@Override
		public void setValue(Integer value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.kanjiFont = value;
				// The roman font always follows the kanji font. Setting the kana font alone leaves
				// it unchanged.
				params.romanFont = params.kanjiFont;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Integer getValue() {
			return MainActivity.this.bookSession.sheetParams.kanjiFont;
		}
	};

	private final Setting<Integer> kanaFontSetting = new Setting<Integer>() {
		@Override
		public void setValue(Integer value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				params.kanaFont = value;
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Integer getValue() {
			return MainActivity.this.bookSession.sheetParams.kanaFont;
		}
	};

	// The size is shown in tenths of the stored character size.
	private final Setting<Integer> charactorSizeSetting = new Setting<Integer>() {
		@Override
		public void setValue(Integer value) {
			if (MainActivity.this.pageView != null) {
				final SheetParams params = MainActivity.this.bookSession.sheetParams;
				// A shown size of 12 is stored as 120.
				params.setCharactorSize(value * 10);
				MainActivity.this.pageView.setDisplayParams(params);
			}
		}

		@Override
		public Integer getValue() {
			// Integer division drops the last digit, so a stored 125 reads back as 12.
			return MainActivity.this.bookSession.sheetParams.charactorSize / 10;
		}
	};
}
