package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.dalvozo.mcbook.annotation.AnnotationOverlay;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.contenttable.BookData;
import jp.co.dalvozo.mcbook.contenttable.BookInfo;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.contenttable.SectionTable;
import jp.co.dalvozo.mcbook.note.Bookmark;
import jp.co.dalvozo.mcbook.note.Memo;
import jp.co.dalvozo.mcbook.tts.AudioBookPlayer;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.IndexTabView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.PopupMarkerMenu;
import jp.co.dalvozo.mcbook.widget.PopupSelectionMenu;
import jp.co.dalvozo.mcbook.widget.RightDrawerMenu;
import jp.co.dalvozo.mcbook.widget.SearchPanel;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * ビュアーの画面要素全般の制御
 *
 */
public class MainActivity extends Activity
	implements
		SheetView.PageUpdateListener,
		SheetView.PreDrawListener,
		MenuView.SliderEventListener
{
	
	
	private SlideshowTask    config = null;
	
	// ---------------------------------------------------------------------------------------- //
	// ビュアー設定
	// ---------------------------------------------------------------------------------------- //
	
	/** 書籍名 */
	String bookName = null;
	
	/** 書籍参照オブジェクト */
	BookSession bookSession = null;
	
	/** ビュアー全体のスタイルを取得するためのテーマ参照 */
	ContextThemeWrapper themeContext = null;
	
	/** ダイアログテーマの適用された参照 */
	ContextThemeWrapper dialogContext = null;
	
	// ---------------------------------------------------------------------------------------- //
	// 画面要素
	// ---------------------------------------------------------------------------------------- //
	
	/** ページ表示ビュー */
	SheetView pageView = null;
	
	/** 右側のドロワーメニュー */
	private RightDrawerMenu bookmarkPanel = null;
	
	private SearchPanel messageBar = null;
	
	/** 環境設定項目の表示用 */
	private ConfigView configView = null;
	
	/** 選択情報通知表示メニュー */
	PopupMarkerMenu markerMenu = null;
	
	// ---------------------------------------------------------------------------------------- //
	// 各オーバーレイ表示の参照
	// ---------------------------------------------------------------------------------------- //
	
	/** 目次・索引情報テーブルの参照 */
	ContentTables anchorTable = null;
	
	/** 本文の先頭範囲（テキスト位置のオフセットに使用） */
	SectionTable.SectionRange firstSpread = null;
	
	/** 読み上げ機能の制御オブジェクト */
	AudioBookPlayer audioBook = null;
	
	ArrayList<Bookmark> bookmarks = null;
	ArrayList<Memo> memos = null;
	
	/** 履歴の制御用オブジェクト */
	NavigationHistory contentTableController = null;
	/** ブックマーククリック時のダイアログ */
	Dialog bookmarkDialog2 = null;
	
	/** 目次・索引を表示するダイアログ */
	Dialog dialog = null;
	
	long startTime;
	
	/**
	 * ハイライトメニュー用メニュー項目のクリックに応答するリスナ
	 */
	private final PopupSelectionMenu.SelectionMenuListener markerListener =
		new PopupSelectionMenu.SelectionMenuListener() {
		/**
		 * ブックマークの追加・削除
		 *
		 * @param position  テキストの選択位置
		 */
		@Override
		public final void onBookmark(final int position) {
			hidePopupMenu();
			hideMarkerMenu();
			dismissDialog();
			annotationListener.removeBookmark(position);
		}
		
		/**
		 * Web 検索：選択したテキストを検索する
		 *
		 * @param begin  選択開始位置
		 * @param end    選択終了位置
		 */
		@Override
		public final void onWeb(final int begin, final int end) {
			hidePopupMenu();
			hideMarkerMenu();
			
			String s = bookSession.meclWrapper.getTextByPosition(begin, end, -1);
			final int MAX_SEARCH_STRING_LENGTH = 100;
			// The limit applies to the extracted text length, not to the span end - begin.
			if (s.length() > MAX_SEARCH_STRING_LENGTH) {
				// 100文字を超えて選択した場合アラートを表示
				String errMsg = getString(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_error_web_search_length,
										  MAX_SEARCH_STRING_LENGTH,
										  s.length());
				showToast(errMsg);
			}
			else {
				openUrl(s);
			}
		}
		
		/**
		 * オーディオブックを再生する
		 *
		 * @param begin  テキストの選択開始位置
		 * @param end    テキストの選択終了位置
		 * @param clearSelected  false を指定するとテキスト選択を解除する
		 */
		@Override
		public final void onAudiobook(final int begin, final int end, boolean clearSelected) {
			if (!clearSelected) {
				pageView.clearSelection();
			}

			hidePopupMenu();
			hideMarkerMenu();
			
			if (audioBook != null) {
				// 本文領域の場合は先頭を０基点としてオフセットを減算する
				int beginPos = begin;
				int endPos = end;
				// Converts absolute selection positions to positions relative to the body. For
				// example, begin 150 with a body start of 120 becomes 30. No offset is applied
				// when either table is missing.
				if (anchorTable != null && firstSpread != null) {
					beginPos -= firstSpread.start;
					endPos -= firstSpread.start;
				}
				
				// 該当の位置から読み上げを再生する
				audioBook.jumpToPosition(beginPos, endPos, clearSelected);
			}
		}
		
		/**
		 * 選択したテキストの部分にハイライトを設定する
		 *
		 * @param begin  テキストの選択開始位置
		 * @param end    テキストの選択終了位置
		 * @param color  ハイライトを設定する色
		 * @return  常に true を返す
		 */
		@Override
		public final boolean onMarkerColor(final int begin, final int end, final int color) {
			hidePopupMenu();
			hideMarkerMenu();
			dismissDialog();
			annotationListener.setHighlight(begin, end, color);
			return true;
		}
		
		/**
		 * 選択した部分を本文窓に表示する
		 *
		 * @param begin  テキストの選択開始位置
		 * @param end    テキストの選択終了位置
		 */
		@Override
		public final void onHonbun(final int begin, final int end) {
			hidePopupMenu();
			hideMarkerMenu();
			String s = bookSession.meclWrapper.getTextByPosition(begin, end, -1);
			showMessage(s, begin);
		}
		
		/**
		 * 選択した箇所にメモを登録する
		 *
		 * @param begin  テキストの選択開始位置
		 * @param end    テキストの選択終了位置
		 */
		@Override
		public final void onMemo(final int begin, final int end) {
			String s = bookSession.meclWrapper.getTextByPosition(begin, end, -1);
			
			dismissDialog();
			hidePopupMenu();
			hideMarkerMenu();
			
			// オフセット値で重複チェックをして、重複していたら重複メッセージを出す
			final int length = memos.size();
			for (int i = 0; i < length; ++i) {
				if (memos.get(i).position == begin) {
					AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
					builder.setMessage(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_alert_duplicate_memo_position);
					builder.setPositiveButton(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_button_yes,
											  new DuplicateMemoYesListener(i));
					builder.setNegativeButton(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_button_no, null);
					builder.setCancelable(true);
					builder.show();
					return;
				}
			}
			
			showMemoEditDialog(-1, s, begin, end, formatBookmarkDate(), null);
		}
		
		/**
		 * 選択したテキストに対して共有アクションを呼び出す
		 *
		 * @param begin  テキストの選択開始位置
		 * @param end    テキストの選択終了位置
		 */
		@Override
		public final void onShare(final int begin, final int end) {
			hidePopupMenu();
			hideMarkerMenu();
			String s = bookSession.meclWrapper.getTextByPosition(begin, end, -1);
			final int MAX_SHARE_STRING_LENGTH = 100;
			
			// Same 100-character limit as web search. Longer text only produces a toast.
			if (s.length() > MAX_SHARE_STRING_LENGTH) {
				// 100文字を超えて選択した場合アラートを表示
				String errMsg = getString(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_error_share_length,
										  MAX_SHARE_STRING_LENGTH,
										  s.length());
				showToast(errMsg);
			}
			else {
				shareText(s);
			}
		}
		
		/** 重複位置のメモを開く */
		private class DuplicateMemoYesListener implements DialogInterface.OnClickListener {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				showMemoDetailDialog(memoIndex);
			}

			DuplicateMemoYesListener(int memoIndex) {
				this.memoIndex = memoIndex;
			}

			private final int memoIndex;
		}
	};
	
	/**
	 * ハイライトのタップによって出現したポップアップメニューに関するタッチイベントと応答
	 */
	final PopupMarkerMenu.MarkerMenuListener popupMenuListener =
	new PopupMarkerMenu.MarkerMenuListener() {
		/**
		 * ハイライトの削除
		 *
		 * @param id  ハイライトID
		 */
		@Override
		public final void onMarkerDeleted(final int id) {
			hidePopupMenu();
			hideMarkerMenu();
			annotationListener.removeLink(id);
		}
		
		/**
		 * ハイライトの色を変更
		 *
		 * @param id  ハイライトID
		 * @param color  ハイライトの設定色
		 */
		@Override
		public final void onMarkerColorChanged(final int id, final int color) {
			hidePopupMenu();
			hideMarkerMenu();
			dismissDialog();
			annotationListener.setColor(id, color);
		}
	};
	
	/**
	 * ブックマーク・ハイライト・メモのタップに応答するリスナ
	 */
	final AnnotationOverlay.AnnotationListener bookmarkListener =
	new AnnotationOverlay.AnnotationListener() {
		/**
		 * ブックマークのクリックに反応するリスナ
		 *
		 * @param id  ブックマークのインデックス
		 */
		@Override
		public final void onBookmarkTapped(final int id) {
			// Ignores repeated taps while a bookmark dialog is already open, so dialogs do not
			// stack.
			if (bookmarkDialog2 != null && bookmarkDialog2.isShowing())
				return;
			
			hidePopupMenu();
			hideMarkerMenu();
			
			final Bookmark bookmark = bookmarks.get(id);
			
			// Bookmark labels are limited to 20 characters.
			final InputFilter filters[] = new InputFilter[] {
				new InputFilter.LengthFilter(20)
			};
			View v = View.inflate(dialogContext, jp.co.dalvozo.mcbook.ResourceIds.LayoutId.mor_bookmark_dialog, null);
			final EditText label = (EditText)v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_bookmark_dialog_label);
			final String oldLabel = bookmark.label;
			label.setText(oldLabel);
			label.setFilters(filters);
			v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_bookmark_dialog_delete)
				.setOnClickListener(new BookmarkDeleteClickListener(id));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			builder.setView(v);
			
			bookmarkDialog2 = builder.show();
			// Window attributes are changed after show(): top gravity and no dimming, so the page
			// stays visible under the dialog.
			WindowManager.LayoutParams lp = bookmarkDialog2.getWindow().getAttributes();
			lp.gravity = Gravity.TOP;
			bookmarkDialog2.getWindow().setAttributes(lp);
			// Back key and outside touches cancel the dialog. The cancel listener receives the
			// edit field and the label from before editing.
			bookmarkDialog2.setOnCancelListener(new BookmarkDialogCancelListener(label, oldLabel, id));
			bookmarkDialog2.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			bookmarkDialog2.setCanceledOnTouchOutside(true);
		}
		
		/**
		 * ハイライトのタップ時にマーカーメニューを表示する
		 *
		 * @param markerArea  タップされたハイライトの領域
		 * @param selectionId  ハイライトの選択情報
		 */
		@Override
		public final void onMarkerMoved(final Rect markerArea, final int selectionId) {
			hidePopupMenu();
			
			// The marker menu is created once, added hidden to the popup layout, and reused on
			// later taps. The listener is attached only at creation.
			if (markerMenu == null) {
				markerMenu = new PopupMarkerMenu(themeContext);
				markerMenu.setVisibility(View.INVISIBLE);
				((RelativeLayout)findViewById(ResourceIds.ViewId.mor_popup_layout)).addView(markerMenu);
				markerMenu.setPopupMarkerMenuEventListener(popupMenuListener);
			}
			
			markerMenu.setSelectionInfo(selectionId);
			markerMenu.applyStyle(false);
			// showAt receives 1 for portrait and 0 otherwise.
			final int orientation = (intBinding.getValue() == Configuration.ORIENTATION_PORTRAIT ? 1 : 0);
			markerMenu.showAt(markerArea, orientation);
		}
		
		/**
		 * メモのクリックに反応するリスナ
		 *
		 * @param id  指定されたメモを表示
		 */
		@Override
		public final void onMemoTapped(final int id) {
			showMemoDetailDialog(id);
		}
	};
	
	private final MenuView.MenuViewEventListener drawerListener =
		new MenuView.MenuViewEventListener() {
		/**
		 * ホームに戻る
		 */
		@Override
		public final void onHome() {
			finishWithResult();
		}
		
		/**
		 * ブックマークタグの作成
		 */
		@Override
		public final void onAddBookmark() {
			int pos = pageView.getTextPositionHead();
			// The page head is relative to the body section, while selection positions are
			// absolute. For example, start 120 and head 30 give 150.
			if (firstSpread != null) {
				pos += firstSpread.start;
			}
			
			annotationListener.removeBookmark(pos);
			dismissMenuIfOpen();
		}
		
		/**
		 * 右側のドロワーメニューを先頭のタブで表示する
		 */
		@Override
		public final void onShowDrawer() {
			RightDrawerMenu panel = bookmarkPanel;
			// tabHost may be null. When present, the drawer always reopens on its first tab.
			if (panel.tabHost != null) {
				panel.tabHost.setCurrentTab(0);
			}
			bookmarkPanel.show(false);
		}
		
		/**
		 * 現在の位置からの目次タブ・索引タブの表示
		 */
		@Override
		public final void onShowIndex() {
			// A new dialog is built on each opening, so the tabs start from the current position.
			// It is skipped while one is showing.
			if (dialog == null || !dialog.isShowing()) {
				final int pos           = pageView.getDisplayTextPosition();
				final int textTotalSize = pageView.getSectionLength();
				
				int style = AppUtils.getThemeAttributeResourceId(dialogContext, ResourceIds.AttrId.mcbookLeftDrawerDialogStyle);
				dialog = new Dialog(dialogContext, style);
				IndexTabView indexView = new IndexTabView(dialogContext, pos, textTotalSize, anchorTable, selectionListener, annotationListener);
				dialog.addContentView(indexView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				// Fixed width from resources, full height, anchored left, so the dialog acts as a
				// left drawer.
				lp.width = getResources().getDimensionPixelSize(jp.co.dalvozo.mcbook.ResourceIds.DimenId.mor_index_list_width);
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				lp.gravity = Gravity.LEFT;
				dialog.getWindow().setAttributes(lp);
				dialog.show();
			}
		}
		
		/**
		 * 移動履歴をもとに前へ進む
		 */
		@Override
		public final void onHistoryForward() {
			if (contentTableController != null) {
				final NavigationHistory history = contentTableController;
				final int pos = pageView.getTextPositionHead();
				final int next = history.index + 1;
				// Moves only when the target index lies inside the history list. For example,
				// index 2 with 5 entries moves to 3.
				if (next >= 0 && next < history.positions.size()) {
					// 移動前に現在位置を履歴へ保存する
					if (history.index >= 0 && history.index < history.positions.size()) {
						history.positions.set(history.index, pos);
					}
					history.index = next;
					if (history.listener != null) {
						history.listener.onMoveForward(history.positions.get(next).intValue());
					}
				}
			}
		}
		
		/**
		 * 移動履歴をもとに前に戻る
		 */
		@Override
		public final void onHistoryBack() {
			if (contentTableController != null) {
				final NavigationHistory history = contentTableController;
				final int pos = pageView.getTextPositionHead();
				final int previous = history.index - 1;
				// Same rule as forward: the move happens only when the target index is inside the
				// list.
				if (previous >= 0 && previous < history.positions.size()) {
					// 移動前に現在位置を履歴へ保存する
					if (history.index >= 0 && history.index < history.positions.size()) {
						history.positions.set(history.index, pos);
					}
					history.index = previous;
					if (history.listener != null) {
						history.listener.onMoveBack(history.positions.get(previous).intValue());
					}
				}
			}
		}
		
		@Override
		public final void onDownloadFont() {
			dismissMenuIfOpen();
			showMenu(true);
			if (configView != null) {
				configView.expandDetails();
				ConfigView view = configView;
				// The font list and download page are created lazily before the list is refreshed
				// and shown.
				if (view.fontList == null) {
					view.createFontList();
				}
				if (view.fontDownloadView == null) {
					view.createFontDownloadView();
				}
				view.refreshFontList();
				view.hideAllPages();
				view.switchPage(view.currentPage, view.fontDownloadView, false, true);
			}
		}
	};
	
	/**
	 * その他メニュー用メニュー項目のクリックに応答するリスナ
	 */
	private final View.OnClickListener menuClickListener =
		new View.OnClickListener()
	{
		/**
		 * メニュー項目のクリックへの応答
		 *
		 * @param view  選択されたメニュー項目
		 */
		@Override
		public final void onClick(View view)
		{
			// Menu items are identified by these literal view IDs. Unmatched IDs do nothing.
			switch (view.getId())
			{
			default:
				break;
				
			// 書籍情報
			case 8:
				bookmarkPanel.dismiss();
				dismissMenuIfOpen();
				
				String colo   = null;
				byte[] cover  = null;
				
				View v = View.inflate(dialogContext, jp.co.dalvozo.mcbook.ResourceIds.LayoutId.mor_book_info, null);
				ViewerInfo viewerInfo = bookSession.meclWrapper.getViewerInfo();
				BookData bookData = SharedStateHolder.getInstance().library;
				// header is null when there is no library data or book info. The title, author and
				// publisher views then keep their layout defaults.
				final BookInfo.Header header = (bookData != null && bookData.bookInfo != null) ? bookData.bookInfo.header : null;
				
				// The cover view is made visible only when the bytes decode to a bitmap.
				if ((cover = viewerInfo.getCoverImage()) != null) {
					Bitmap bitmap = BitmapUtils.decodeByteArray(cover, 0, cover.length);
					if (bitmap != null) {
						ImageView imageView = (ImageView)v.findViewById(ResourceIds.ViewId.mor_info_cover);
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);
					}
				}
				
				if (header != null)
					((TextView)v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_info_title)).setText(header.title);
				if (header != null)
					((TextView)v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_info_author)).setText(header.author);
				if (header != null)
					((TextView)v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_info_publisher)).setText(header.publisher);
				if ((colo = viewerInfo.getColophoneText()) != null)
					((TextView)v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_info_colophon)).setText(colo);
				
				v.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_info_about_viewer).setOnClickListener(new AboutViewerClickListener());
				
				new AlertDialog.Builder(dialogContext).setTitle(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_menu_info).setPositiveButton(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_button_close, null).setView(v).show();
				break;


			case 4:
				dismissMenuIfOpen();
				bookmarkPanel.dismiss();
				showMenu(true);
				break;
			
			case 5:
				bookmarkPanel.dismiss();
				break;
			
			case 6:
				bookmarkPanel.dismiss();
				break;
			
			case 1:
				dismissMenuIfOpen();
				bookmarkPanel.dismiss();
				showMessage("", -1);
				break;
				
			// ヘルプ
			case 7: 
				bookmarkPanel.dismiss();
				dismissMenuIfOpen();
				
				// Help is extracted into the temporary directory for this book name.
				final File tempRoot = CacheFiles.getTempDir(jp.co.dalvozo.mcbook.MainActivity.this, bookName);
				final File helpRoot = new File(tempRoot, "Help");
				String helpIndexHTML = null;
				ZipInputStream helpStream = null;
				
				// ヘルプの ZIP を展開し、インデックスの HTML だけはメモリに読み込む
				try {
					helpStream = new ZipInputStream(getResources().openRawResource(jp.co.dalvozo.mcbook.ResourceIds.RawId.mor_help));
					ZipEntry entry;
					
					final String helpIndexFilePath = getString(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_help_index_filename);
					// One 8 KiB buffer is reused for every entry copied from the archive.
					final byte[] buf = new byte[0x2000];
					while ((entry = helpStream.getNextEntry()) != null)
					{
						final File file = new File(helpRoot, entry.getName());
						
						if (entry.isDirectory()) {
							file.mkdirs();
						}
						else {
							// The index page is read into memory and never written to disk. Every
							// other file entry is extracted under helpRoot. If no entry matches
							// the configured name, helpIndexHTML stays null.
							if (TextUtils.equals(entry.getName(), helpIndexFilePath)) {
								OutputStream out = null;
								try {
									ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
									out = bufOut;
									McBookUtils.copyStream(helpStream, out, buf);
									helpIndexHTML = bufOut.toString("UTF-8");
								}
								catch (IOException e) {
								}
								finally {
									AppUtils.closeQuietly(out);
								}
							}
							else if (file.exists() == false) {
								OutputStream out = null;
								try {
									out = new FileOutputStream(file);
									McBookUtils.copyStream(helpStream, out, buf);
								}
								catch (IOException e) {
								}
								finally {
									AppUtils.closeQuietly(out);
								}
							}
						}
					}
				}
				catch (IOException e) {
				}
				finally {
					AppUtils.closeQuietly(helpStream);
				}
				
				final ContextThemeWrapper context = dialogContext;
				View helpView = View.inflate(context, ResourceIds.LayoutId.mor_help, null);
				{
					View helpWebView = helpView.findViewById(jp.co.dalvozo.mcbook.ResourceIds.ViewId.mor_help_webview);
					if (helpWebView instanceof WebView) {
						WebView webView = (WebView)helpWebView;
						// Transparent background, so the dialog theme shows behind the help page.
						webView.setBackgroundColor(0);
						// The dialog is not shown here. HelpWebViewClient shows it when the page
						// has finished loading.
						webView.setWebViewClient(new HelpWebViewClient(helpView));
						// The base URL is the extraction directory with a trailing slash, so
						// relative links and images in the in-memory index page resolve to the
						// files written under helpRoot. Without the slash the parent directory
						// would become the base.
						webView.loadDataWithBaseURL("file://" + helpRoot.getAbsolutePath() + '/', helpIndexHTML, "text/html", "UTF-8", null);
					}
				}
			}
		}
	};
	
	/**
	 * メニューのロングクリック時に反応するリスナ
	 */
	private final View.OnLongClickListener menuLongClickListener =
	new View.OnLongClickListener() {
		/**
		 * ロングクリックへの応答
		 *
		 * @param view  選択されたメニュー項目
		 *
		 * @return  ロングクリック時には true を返す
		 */
		@Override
		public final boolean onLongClick(View view) {
			CharSequence description = view.getContentDescription();
			if (description != null)
			{
				int[] pos = new int[2];
				view.getLocationOnScreen(pos);

				Rect visible = new Rect();
				view.getWindowVisibleDisplayFrame(visible);
				// Converts screen coordinates to coordinates inside the visible window frame,
				// which setGravity offsets are measured from.
				pos[0] -= visible.left;
				pos[1] -= visible.top;

				final int width  = view.getWidth();
				final int height = view.getHeight();

				Toast toast = Toast.makeText(MainActivity.this, description, Toast.LENGTH_SHORT);
				int gravity = 0;
				// x is the horizontal centre of the view. With a frame 1080 wide, a view at x 900
				// and width 100 gives x 950. That is in the right half, so gravity is RIGHT with
				// offset 1080 - 950 = 130.
				int x = pos[0] + width / 2;
				int y = pos[1];

				if (x < visible.width() / 2)
				{
					gravity |= Gravity.LEFT;
				}
				else
				{
					gravity |= Gravity.RIGHT;
					x = visible.width() - x;
				}

				// In the top quarter of the frame the toast goes just below the view. Otherwise it
				// is measured from the bottom edge, so it sits above the view's top.
				if (y < visible.height() / 4)
				{
					gravity |= Gravity.TOP;
					y += height;
				}
				else
				{
					gravity |= Gravity.BOTTOM;
					y = visible.height() - y;
				}

				toast.setGravity(gravity, x, y);
				toast.show();
			}

			// Always returns true, even with no content description, so the long press is consumed
			// and no click follows it.
			return true;
		}
	};
	
	/** ビュアーのヘルプ */
	private final class HelpWebViewClient extends WebViewClient {
		@Override
		public final void onPageFinished(WebView view, String url) {
			// 読み込み完了後にヘルプをダイアログで表示する（表示済みなら何もしない）
			if (v.getParent() == null) {
				new AlertDialog.Builder(dialogContext)
					.setPositiveButton(jp.co.dalvozo.mcbook.ResourceIds.StringId.mor_button_close, null)
					.setView(v)
					.show();
			}
		}
		
		HelpWebViewClient(View v) {
			this.v = v;
		}
		
		private final View v;
	}

}
