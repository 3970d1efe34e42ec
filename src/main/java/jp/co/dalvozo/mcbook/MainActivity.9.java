package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.content.SystemUiController;
import jp.co.dalvozo.mcbook.contenttable.NoteTable;
import jp.co.dalvozo.mcbook.contenttable.SectionTable;
import jp.co.dalvozo.mcbook.data.CommonSetting;
import jp.co.dalvozo.mcbook.data.Memo;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.tts.AudioBookPlayer;
import jp.co.dalvozo.mcbook.ui.PageComponent;
import jp.co.dalvozo.mcbook.ui.SelectionController;
import jp.co.dalvozo.mcbook.widget.AudioBookBar;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.FontDownloadPanel;
import jp.co.dalvozo.mcbook.widget.PopupMarkerMenu;
import jp.co.dalvozo.mcbook.widget.PopupSelectionMenu;

public class MainActivity extends Activity implements SheetView.PageListener, SheetView.TextListener, FontDownloadPanel.Callback
{
	private AlertDialog alertDialog;
	private StartupTask config = null;
	String bookPath = null;
	String bookName = null;
	BookInfo bookInfo = null;
	ViewerSession session = null;
	LaunchParams launchParams = new LaunchParams();
	private boolean firstRun = true;
	private ContextThemeWrapper defaultTheme = null;
	private ContextThemeWrapper darkTheme = null;
	private ContextThemeWrapper darkDialogTheme = null;
	private ContextThemeWrapper configContext = null;
	ContextThemeWrapper activeTheme = null;
	ContextThemeWrapper themeContext = null;
	ContextThemeWrapper dialogContext = null;
	SheetView pageView = null;
	FontDownloadPanel fontDownloadPanel = null;
	AudioBookBar audioBookBar = null;
	private ConfigView configView = null;
	private PopupSelectionMenu indexPanel = null;
	PopupMarkerMenu markerMenu = null;
	private NoteTable annotationList = null;
	private SectionTable contentTable = null;
	SectionTable.Range firstSpread = null;
	private SectionTable.Range imageRange = null;
	AudioBookPlayer audioBook = null;
	ArrayList<Memo> memos = null;
	private Dialog memoDetailDialog = null;
	private Dialog memoEditDialog = null;
	private Dialog configDialog = null;
	private boolean isDestroyed = false;
	boolean isBusy = false;
	private final SystemUiController idleTimer = new SystemUiController();
	private ImageView coverImage = null;

	public final void jumpToPosition(int position, int endPosition, boolean noJump)
	{
		// Negative positions are ignored, so -1 can mean "no position".
		if (position < 0)
			return;
		
		SectionTable.Range spread = this.firstSpread;
		int contentOffset = 0;
		boolean requireJump;
		
		// Either range missing means there is no annotation area to route to, so every position is
		// handled as a normal page jump.
		if (spread != null && imageRange != null) {
			// The first spread's end is inclusive, while the annotation range below excludes its
			// end.
			if (position >= this.firstSpread.start && position <= this.firstSpread.end) {
				dismissMenu();
				resetOverlays();
				requireJump = true;
			} else if (position >= imageRange.start && position < imageRange.end) {
//				注釈範囲内の位置はシートで表示する
				if (annotationList != null) {
					NoteTable.Entry note = annotationList.getEntry(position);
					if (note != null) {
						showSheet(position, endPosition, note);
					}
				}
				requireJump = false;
			} else {
				requireJump = true;
			}
		} else {
			requireJump = true;
		}
		
		if (requireJump) {
			// The content table is synced to the page head as it was before the jump.
			if (noJump) selectContentTablePosition(pageView.getTextPositionHead());
			
			if (this.firstSpread != null) {
				contentOffset = this.firstSpread.start;
			}
			
			// Positions are whole-book; the page view counts from the first spread's start, e.g.
			// start 100 and position 150 give page offset 50. A non-negative end selects that
			// range instead of jumping.
			if (endPosition >= 0) {
				pageView.setSelectionRange(position - contentOffset, endPosition - contentOffset);
				return;
			}
			pageView.jumpToTextPosition(position - contentOffset, true);
		}
	}

	public final void showMemoEditDialog(final int index, final String content, final int position, final int offset, String label, String comment)
	{
		// An edit dialog already on screen is not opened a second time.
		if ((memoEditDialog != null) && memoEditDialog.isShowing())
			return;
		
		final View view = View.inflate(this.dialogContext, R.layout.mor_memo_edit_dialog, null);
		
		// Labels are limited to 20 characters and comments to 140.
		InputFilter[] labelFilters = { new InputFilter.LengthFilter(20) };
		InputFilter[] commentFilters = { new InputFilter.LengthFilter(140) };
		
		((EditText) view.findViewById(R.id.mor_memo_dialog_label)).setFilters(labelFilters);
		((EditText) view.findViewById(R.id.mor_memo_dialog_comment)).setFilters(commentFilters);
		((TextView) view.findViewById(R.id.mor_memo_dialog_percentage)).setText(formatPositionText(position));
		((TextView) view.findViewById(R.id.mor_memo_dialog_text)).setText(formatPreviewText(position));
		((EditText) view.findViewById(R.id.mor_memo_dialog_label)).setText(label);
		((EditText) view.findViewById(R.id.mor_memo_dialog_comment)).setText(comment);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.dialogContext);
		builder.setTitle((index >= 0) ? R.string.mor_memo_edit_title :
			R.string.mor_memo_regist_title);
		builder.setView(view);
		builder.setPositiveButton(R.string.mor_button_save, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				String label = ((EditText) view.findViewById(R.id.mor_memo_dialog_label)).getText().toString();
				String comment = ((EditText) view.findViewById(R.id.mor_memo_dialog_comment)).getText().toString();
				
				if (TextUtils.isEmpty(label) || TextUtils.isEmpty(comment))
				{
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this.dialogContext);
					
					// An empty label is reported first when both fields are empty.
					int messageId = (TextUtils.isEmpty(label)) ? R.string.mor_title_is_empty :
						R.string.mor_memo_contents_is_empty;
					
					alertBuilder.setMessage(messageId);
					
					alertBuilder.setPositiveButton(R.string.mor_button_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Saving dismisses the edit dialog, so after the empty-field warning
							// it is shown again with the typed text still in it.
							if (MainActivity.this.memoEditDialog != null)
								MainActivity.this.memoEditDialog.show();
						}
					});
					
					// Not cancellable by touching outside, so the edit dialog only comes back
					// through OK.
					alertBuilder.show().setCanceledOnTouchOutside(false);
				}
				else
				{
					// A non-negative index edits the existing memo; otherwise a new note is made
					// at position and offset with the selected content.
					if (index >= 0) MainActivity.this.annotationListener.addMemo(index, label, comment);
					else MainActivity.this.annotationListener.addNote(position, offset, content, label, comment);
				}
			}
		});
		// Delete is offered only for an existing memo.
		if (index >= 0)
		{
			builder.setNeutralButton(R.string.mor_button_delete,
					new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this.dialogContext);
					alertBuilder.setMessage(R.string.mor_alert_confirm_remove_memo);
					alertBuilder.setPositiveButton(R.string.mor_button_yes,
							new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							MainActivity.this.annotationListener.removeNote(index);
						}
					});
					alertBuilder.setNegativeButton(R.string.mor_button_no,
							new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Answering No brings back the edit dialog that the delete button
							// closed.
							if (MainActivity.this.memoEditDialog != null)
								MainActivity.this.memoEditDialog.show();
						}
					});
					alertBuilder.create().show();
				}
			});
		}
		builder.setNegativeButton(R.string.mor_button_cancel, null);
		memoEditDialog = builder.show();
		// Without the dim the page stays fully visible behind the dialog.
		memoEditDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		memoEditDialog.setCanceledOnTouchOutside(false);
	}

	public final void showSelectionMenu(PageComponent component, SelectionController selection)
	{
		if (component != null && selection != null && selection.hasSelection()) {
			View view = component.getView();
			// Selection positions are relative to the component; adding its offset gives
			// whole-book positions.
			int start = selection.getSelectedStartPosition() + component.getTextPositionOffset();
			int end = selection.getSelectedEndPosition() + component.getTextPositionOffset();
			Rect selectionBaseRect = selection.getSelectionBaseRect();
			Rect rect = new Rect();
			// Moves the base rect into screen coordinates; if the view is not visible on screen it
			// stays unshifted.
			if (view.getGlobalVisibleRect(rect)) {
				selectionBaseRect.offset(rect.left, rect.top);
			}
			
			boolean imageContent = component.isImageContent();
			// Read-aloud is offered only for text, non-marker selections while the player is idle
			// and can play the range.
			boolean readAloudEnabled = !imageContent && !selection.isMarkerSelected() && audioBook != null
					&& !audioBook.isPlaying() && !audioBook.isPaused() && audioBook.isPlayable(start, end);
			
			// Both popups are created on first use and kept; the marker menu is linked to the
			// selection menu.
			if (indexPanel == null) {
				indexPanel = new PopupSelectionMenu(themeContext);
				indexPanel.setVisibility(View.INVISIBLE);
				
				RelativeLayout viewLayout = (RelativeLayout) findViewById(R.id.mor_popup_layout);
				viewLayout.addView(indexPanel, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				indexPanel.setPopupSelectionMenuEventListener(selectionMenuListener);
				CommonSetting commonSetting = bookInfo.commonSetting;
				indexPanel.setCommonSetting(commonSetting);
				
				if (markerMenu == null) {
					markerMenu = new PopupMarkerMenu(themeContext);
					markerMenu.setVisibility(View.INVISIBLE);
					viewLayout.addView(markerMenu);
					markerMenu.setPopupMarkerMenuEventListener(markerMenuListener);
				}
				
				indexPanel.setPopupMarkerMenuView(markerMenu);
			}
			
			indexPanel.setSelectedRange(start, end);
			boolean hasAudioBook = audioBook != null;
			indexPanel.setMenuItems(selection.isMarkerSelected(), hasAudioBook, readAloudEnabled, launchParams.extraMenuEnabled);
			indexPanel.clearAnimation();
			// Only 1 is passed through as a placement; any other setting becomes 0.
			int placement = (menuPlacement.get().intValue() == 1) ? 1 : 0;
			indexPanel.show(selectionBaseRect, placement);
		}
	}

	@Override
	public final void onPageUpdated(final SheetView sheetView, int state, int page, int unit)
	{
		if (pageView == null)
			return;
		
//		最初のページ表示時の処理
		if (!isDestroyed) {
			pageView.setVisibility(View.VISIBLE);
			if (config != null) {
				config.cancel();
				config = null;
			}
			if (audioBookBar != null) {
				AudioBookBar bar = audioBookBar;
				// Removing the pending hide first keeps repeated updates from stacking hides; the
				// bar stays for 5000 ms after the last update.
				bar.removeCallbacks(bar.hideRunnable);
				bar.show();
				bar.postDelayed(bar.hideRunnable, 5000L);
			}
			idleTimer.count(0L);
		}
		isBusy = false;
		isDestroyed = true;
		
		if ((this.coverImage != null) && (this.coverImage.getVisibility() == View.VISIBLE)) {
			// Hidden at once so the view stays invisible after the fade ends.
			this.coverImage.setVisibility(View.INVISIBLE);
			final ImageView image = this.coverImage;
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.mor_fade_out);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation anim) { }
				
				@Override
				public void onAnimationEnd(Animation anim)
				{
					// Removal is posted so the view is not detached while its animation callback
					// runs.
					image.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (image.getParent() instanceof ViewGroup) {
								((ViewGroup) image.getParent()).removeView(image);
							}
						}
					});
				}
				
				@Override
				public void onAnimationRepeat(Animation anim) { }
			});
			this.coverImage.startAnimation(animation);
			// Cleared so the fade runs only once.
			this.coverImage = null;
		}
		
		hideProgress();
		
		if (fontDownloadPanel != null) fontDownloadPanel.updatePosition();
		
		hidePopupMenu();
		hideMarkerMenu();
		
//		配色の明暗が変わった場合はテーマを切り替える
		boolean isDarkUI = !pageView.getParams().invertColors;
		if (firstRun != isDarkUI) {
			firstRun = isDarkUI;
			activeTheme  = firstRun ? darkTheme : defaultTheme;
			themeContext = firstRun ? defaultTheme : darkTheme;
			dialogContext = firstRun ? configContext : darkDialogTheme;
			
			boolean lightStatusBar = firstRun;
			// A light status bar is used only from Android M on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				lightStatusBar = false;
			}
			CompatUtils.setStatusBarColorCompat(getWindow(), CompatUtils.getColorCompat(
					getResources(), lightStatusBar ? R.color.mor_status_bar_light : R.color.mor_status_bar, getTheme()));
			idleTimer.setHidden(lightStatusBar);
			
			updateMenuViews();
			setupSheetViews();
		}
	}

	public final void showConfigDialog(boolean resetScroll)
	{
		// Dialog and view are created together, so a missing one rebuilds both.
		if (configDialog == null || configView == null) {
			createConfigDialog();
		}
		configView.reload();
		if (resetScroll) {
			// The view is reloaded before resetting scroll and refreshing, so the scroll applies
			// to fresh content.
			configView.setRootViewScrollY(0);
		}
		configView.updateViews();
		configDialog.show();
	}

	public final void hidePopupMenu()
	{
		if (indexPanel != null)
			indexPanel.hide();
	}

	@Override
	public final boolean onJumpToPosition(int position)
	{
		// -1 means no selection; the content table is synced before jumping. Returning true marks
		// the request handled.
		jumpToPosition(position, -1, true);
		return true;
	}

	@Override
	public final String getPreviewText(int position)
	{
		return PreviewTextBuilder.build(bookInfo.contents, contentTable, annotationList, position, -1, 80);
	}

	public final void hideMarkerMenu()
	{
		if (markerMenu != null)
			markerMenu.hide();
	}

	public final void showMemoDetailDialog(final int index)
	{
		if ((memoDetailDialog != null) && (memoDetailDialog.isShowing()))
			return;
		
		hidePopupMenu();
		hideMarkerMenu();
		
		// The index must be within the memo list.
		Memo memo = memos.get(index);
		int memoPosition = memo.position;
		String position = formatPositionText(memoPosition);
		String text = formatPreviewText(memoPosition);
		
		View view = View.inflate(dialogContext, R.layout.mor_memo_dialog, null);
		((TextView) view.findViewById(R.id.mor_memo_dialog_label)).setText(memo.label);
		((TextView) view.findViewById(R.id.mor_memo_dialog_percentage)).setText(position);
		((TextView) view.findViewById(R.id.mor_memo_dialog_text)).setText(text);
		((TextView) view.findViewById(R.id.mor_memo_dialog_comment)).setText(memo.comment);
		
		View titleView = View.inflate(dialogContext, R.layout.mor_memo_dialog_title, null);
		
		titleView.findViewById(R.id.mor_memo_dialog_title_edit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View view)
			{
				MainActivity activity = MainActivity.this;
				activity.hidePopupMenu();
				activity.hideMarkerMenu();
				
				// The memo is read again at click time, not taken from when the dialog was built.
				Memo memo = activity.memos.get(index);
				activity.showMemoEditDialog(index, memo.contentText, memo.position, memo.offset, memo.label, memo.comment);
				if (MainActivity.this.memoDetailDialog != null)
					MainActivity.this.memoDetailDialog.dismiss();
			}
		});
		
		titleView.findViewById(R.id.mor_memo_dialog_title_delete).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View view)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.dialogContext);
				builder.setTitle("");
				builder.setMessage(R.string.mor_alert_confirm_remove_memo);
				builder.setPositiveButton(R.string.mor_button_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// The detail dialog is closed before the memo is removed.
						if (MainActivity.this.memoDetailDialog != null)
							MainActivity.this.memoDetailDialog.dismiss();
						
						MainActivity.this.annotationListener.removeNote(index);
					}
				});
				builder.setNegativeButton(R.string.mor_button_no, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
					}
				});
				builder.create().show();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setCustomTitle(titleView);
		builder.setView(view);
		memoDetailDialog = builder.show();
		memoDetailDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Unlike the edit dialog, touching outside closes this one.
		memoDetailDialog.setCanceledOnTouchOutside(true);
	}

	@Override
	public final boolean onInitialLayout()
	{
		// Stored bookmarks, memos, highlights and markers are loaded before jumping to the start
		// position.
		loadBookmarks();
		loadMemos();
		loadHighlights();
		loadMarkers();
		notifyViewerOpened();
		
		if (launchParams.initialPosition != null && pageView != null) {
			// A launch position is jumped to without syncing the content table first.
			jumpToPosition(launchParams.initialPosition.intValue(), -1, false);
		}
		
		updateMenuViews();
		setupSheetViews();
		return false;
	}

	public final void applyOrientationSetting()
	{
		CommonSetting commonSetting = bookInfo.commonSetting;
		if (commonSetting.orientationLocked) {
			AppUtils.lockOrientation(this);
		} else {
			AppUtils.unlockOrientation(this);
		}
		// The setting records the orientation the activity is currently in.
		commonSetting.orientation = getResources().getConfiguration().orientation;
	}

	final String formatCurrentDate()
	{
		Date date = new Date();
		String format = getString(R.string.mor_bookmark_date_format);
		// A new formatter is built on each call, so no instance is shared.
		return new SimpleDateFormat(format, Locales.DEFAULT).format(date);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Compared before the update below, since afterwards both orientations would be equal.
		if ((newConfig.orientation != getResources().getConfiguration().orientation) &&
			(guideCallback != null))
		{
			guideCallback.onOrientationChanged();
		}
		
		getResources().getConfiguration().updateFrom(newConfig);
		
		// A showing alert is closed on rotation, and the viewer-opened notice is sent again.
		if ((alertDialog != null) && (alertDialog.isShowing()))
		{
			alertDialog.dismiss();
			notifyViewerOpened();
		}
	}
}
