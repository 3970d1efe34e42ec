/*
 * Builds a tabbed index panel with up to four tabs: contents with notes, bookmarks, markers and
 * memos. The constructor inflates the tab layout and builds each tab's content view. Each content
 * view gets a numeric id from 1 to 4, which the tab spec, showTab and the remove handlers use to
 * find it. Row clicks and the context-menu open action read the controller's lists again at click
 * time and pass a position to PositionListener. The remove action deletes through the controller
 * and refills that tab's list. The selected tab tag is kept in a static field, so a later instance
 * reopens the same tab.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.mcbook.HeadlineFormatter;
import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.contenttable.LinkTable;
import jp.co.dalvozo.mcbook.contenttable.LinkTable.TocEntry;
import jp.co.dalvozo.mcbook.contenttable.NoteTable;
import jp.co.dalvozo.mcbook.contenttable.NoteTable.NoteEntry;
import jp.co.dalvozo.mcbook.ui.AnnotationController;
import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.mcbook.userdata.Marker;
import jp.co.dalvozo.mcbook.userdata.Memo;

public class IndexTabView extends TabHost {
	/**
	 * Receives navigation requests. openPosition gets a book position from the chosen entry, and
	 * selectPosition gets a memo's list index after it is opened.
	 */
	public static interface PositionListener {
		public void openPosition(int position);
		public void selectPosition(int position);
	}

	/**
	 * Static, so the last chosen tab outlives this instance. It is written on every tab change and
	 * read back in the constructor.
	 */
	private static String currentTabTag;

	private final PositionListener positionListener;
	private final AnnotationController userDataProvider;

	/**
	 * Positions below currentBoundary are formatted as body positions. Positions at or past it are
	 * labelled as notes through getNoteLabel.
	 */
	private int currentPage = -1;
	private int currentBoundary = -1;
	/**
	 * Both tables stay null when no ContentTables is given, and every reader checks them before
	 * use.
	 */
	private LinkTable tocData = null;
	private NoteTable noteData = null;

	/**
	 * Content views in the order their tabs were added; showTab compares their ids with the id
	 * mapped from the selected tag.
	 */
	private List<View> tabViews = new ArrayList<>();

	// -------------------------------------------------------------------------

	public IndexTabView(Context context, int page, int boundary, ContentTables tables,
						PositionListener listener, AnnotationController controller) {
		// Null attributes mean the view is set up only in code.
		super(context, null);

		currentPage = page;
		currentBoundary = boundary;
		positionListener = listener;
		userDataProvider = controller;
		if (tables != null) {
			tocData = tables.linkMokujiTable;
			noteData = tables.noteTable;
		}

		// The layout is inflated into this view, which is then given the framework tabhost id.
		// setup() must run before addTab, because it looks up the tab widget and the tabcontent
		// frame.
		TabHost tabHost = (TabHost)inflate(context, ResourceIds.LayoutId.mor_index_list_tab, this);
		tabHost.setId(android.R.id.tabhost);
		tabHost.setup();

		FrameLayout tabContent = (FrameLayout)tabHost.findViewById(android.R.id.tabcontent);

		// toc
		View tocView = buildTocView();
		if (tocView != null) {
			tabContent.addView(tocView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			TabSpec tabSpec = tabHost.newTabSpec("toc");
			tabSpec.setIndicator(getResources().getString(ResourceIds.StringId.mor_index_tab_toc), null);
			// setContent by id looks up view id 1 in the tabcontent frame, so the view must be
			// added to the frame first, as it is above.
			tabSpec.setContent(1);
			tabHost.addTab(tabSpec);
			tabViews.add(tocView);
		}

		// bookmark
		View bookmarkView = inflate(getContext(), ResourceIds.LayoutId.mor_index_list, null);
		ListView bookmarkList = (ListView)bookmarkView.findViewById(ResourceIds.ViewId.list);
		bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list is fetched at click time, and the size check skips a tapped index that
				// the current list no longer has.
				if (positionListener != null && userDataProvider != null) {
					List<Bookmark> bookmarks = userDataProvider.getBookmarks();
					if (bookmarks != null && position < bookmarks.size()) {
						positionListener.openPosition(bookmarks.get(position).position);
					}
				}
			}
		});
		bookmarkList.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(ResourceIds.StringId.mor_bookmark_context_title);
				MenuItem.OnMenuItemClickListener listener = new BookmarkMenuListener();
				menu.add(0, 0, 0, ResourceIds.StringId.mor_userdata_action_open).setOnMenuItemClickListener(listener);
				menu.add(0, 1, 0, ResourceIds.StringId.mor_userdata_action_remove).setOnMenuItemClickListener(listener);
			}
		});
		TextView emptyText = (TextView)bookmarkView.findViewById(ResourceIds.ViewId.text);
		emptyText.setText(getResources().getString(ResourceIds.StringId.mor_bookmark_isnot_exist));
		// Id 2 ties this view to its tab spec, to showTab's "bookmark" case and to the lookup in
		// BookmarkMenuListener.
		bookmarkView.setId(2);
		// Filled before it is added, so the list or the empty text already shows when the tab
		// first appears.
		fillBookmarkList(bookmarkView);

		if (bookmarkView != null) {
			tabContent.addView(bookmarkView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			TabSpec tabSpec = tabHost.newTabSpec("bookmark");
			tabSpec.setIndicator(getResources().getString(ResourceIds.StringId.mor_index_tab_bookmark), null);
			tabSpec.setContent(2);
			tabHost.addTab(tabSpec);
			tabViews.add(bookmarkView);
		}

		// marker
		View markerView = inflate(getContext(), ResourceIds.LayoutId.mor_index_list, null);
		ListView markerList = (ListView)markerView.findViewById(ResourceIds.ViewId.list);
		markerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (positionListener != null && userDataProvider != null) {
					List<Marker> highlights = userDataProvider.getHighlights();
					if (highlights != null && position < highlights.size()) {
						positionListener.openPosition(highlights.get(position).startPosition);
					}
				}
			}
		});
		markerList.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(ResourceIds.StringId.mor_marker_context_title);
				MenuItem.OnMenuItemClickListener listener = new MarkerMenuListener();
				menu.add(0, 0, 0, ResourceIds.StringId.mor_userdata_action_open).setOnMenuItemClickListener(listener);
				menu.add(0, 1, 0, ResourceIds.StringId.mor_userdata_action_remove).setOnMenuItemClickListener(listener);
			}
		});
		emptyText = (TextView)markerView.findViewById(ResourceIds.ViewId.text);
		emptyText.setText(getResources().getString(ResourceIds.StringId.mor_marker_isnot_exist));
		markerView.setId(3);
		fillMarkerList(markerView);

		if (markerView != null) {
			tabContent.addView(markerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			TabSpec tabSpec = tabHost.newTabSpec("highlighter");
			tabSpec.setIndicator(getResources().getString(ResourceIds.StringId.mor_index_tab_marker), null);
			tabSpec.setContent(3);
			tabHost.addTab(tabSpec);
			tabViews.add(markerView);
		}

		// memo
		View memoView = inflate(getContext(), ResourceIds.LayoutId.mor_index_list, null);
		ListView memoList = (ListView)memoView.findViewById(ResourceIds.ViewId.list);
		memoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (positionListener != null && userDataProvider != null) {
					List<Memo> links = userDataProvider.getLinks();
					if (links != null && position < links.size()) {
						positionListener.openPosition(links.get(position).startPosition);
						// Memos also report their list index once the position is opened.
						positionListener.selectPosition(position);
					}
				}
			}
		});
		memoList.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(ResourceIds.StringId.mor_memo_context_title);
				MenuItem.OnMenuItemClickListener listener = new MemoMenuListener();
				menu.add(0, 0, 0, ResourceIds.StringId.mor_userdata_action_open).setOnMenuItemClickListener(listener);
				menu.add(0, 1, 0, ResourceIds.StringId.mor_userdata_action_remove).setOnMenuItemClickListener(listener);
			}
		});
		emptyText = (TextView)memoView.findViewById(ResourceIds.ViewId.text);
		emptyText.setText(getResources().getString(ResourceIds.StringId.mor_memo_isnot_exist));
		memoView.setId(4);
		fillMemoList(memoView);

		if (memoView != null) {
			tabContent.addView(memoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			TabSpec tabSpec = tabHost.newTabSpec("memo");
			tabSpec.setIndicator(getResources().getString(ResourceIds.StringId.mor_index_tab_memo), null);
			tabSpec.setContent(4);
			tabHost.addTab(tabSpec);
			tabViews.add(memoView);
		}

		// set tab title
		TabWidget tabWidget = tabHost.getTabWidget();
		// Stretches each tab indicator to the widget's height, then moves its title from the
		// bottom to the centre.
		for (int i = 0, count = tabWidget.getTabCount(); i < count; i++) {
			View tabIndicator = tabWidget.getChildTabViewAt(i);
			if (tabIndicator != null) {
				ViewGroup.LayoutParams tabLayoutParams = tabIndicator.getLayoutParams();
				tabLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;	// タブの高さを親に合わせる
				tabIndicator.setLayoutParams(tabLayoutParams);
			}
			View tabTextView = tabIndicator.findViewById(android.R.id.title);
			if (tabTextView != null && tabTextView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tabTextView.getLayoutParams();	// タブテキストを中央寄せ
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				tabTextView.setLayoutParams(layoutParams);
			}
			if (tabTextView instanceof TextView) {
				TextView tabTitle = (TextView)tabTextView;
				tabTitle.setMaxLines(1);
				tabTitle.setSingleLine();
				// Long titles stay on one line and are truncated with a marquee instead of
				// wrapping.
				tabTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			}
		}

		// The saved tab is restored before the change listener is attached, so this switch does
		// not rewrite currentTabTag.
		if (currentTabTag != null) {
			tabHost.setCurrentTabByTag(currentTabTag);
		}
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public final void onTabChanged(String tabId) {
				currentTabTag = tabId;
				showTab(tabId);
			}
		});
		// Called directly because the listener only fires on later changes. This leaves only the
		// current tab's view visible.
		showTab(tabHost.getCurrentTabTag());
	}

	// -------------------------------------------------------------------------

	private View buildTocView() {
		// Each row map holds a label and a position text. The row covering the current page also
		// gets a "now" text. Note rows follow the toc rows.
		List<Map<String, String>> list = new ArrayList<>();
		// Index of the current toc row. It stays -1 until a row matches and is later used to
		// scroll the list.
		int position = -1;
		if (tocData != null && tocData.entries != null && tocData.entries.length > 0) {
			String nowString = HeadlineFormatter.formatPosition(getContext(), null, currentPage, currentBoundary);
			TocEntry[] entries = tocData.entries;
			for (int i = 0; i < entries.length; i++) {
				Map<String, String> map = new HashMap<>();
				map.put("label", new String(entries[i].title != null ? entries[i].title : ""));
				map.put("position", HeadlineFormatter.formatPosition(getContext(), null, entries[i].position, currentBoundary));
				// A row is current when it starts at or before the page and the next entry starts
				// after the page. The last row is current if it starts at or before the page.
				// Example: with starts 1, 10 and 20, page 15 marks row 1 and page 25 marks row 2.
				// If the page is below the first start, no row is marked.
				if (position == -1 && entries[0].position <= currentPage) {
					if (i + 1 >= entries.length) {
						if (entries[i].position <= currentPage) {
							map.put("now", getResources().getString(ResourceIds.StringId.mor_toc_current_position_format, nowString));
							position = i;
						}
					}
					else if (entries[i].position <= currentPage && entries[i + 1].position > currentPage) {
						map.put("now", getResources().getString(ResourceIds.StringId.mor_toc_current_position_format, nowString));
						position = i;
					}
				}
				list.add(map);
			}
		}

		// Note rows show the note label, and their position column shows the generic note title
		// string.
		if (noteData != null && noteData.entries != null) {
			NoteEntry[] entries = noteData.entries;
			for (int i = 0; i < entries.length; i++) {
				NoteEntry entry = entries[i];
				Map<String, String> map = new HashMap<>();
				map.put("label", entry.label != null ? entry.label : "");
				map.put("position", getResources().getString(ResourceIds.StringId.mor_note_title));
				list.add(map);
			}
		}

		View view = null;
		if (list.size() > 0) {
			view = inflate(getContext(), ResourceIds.LayoutId.mor_index_list, null);	// インデックス一覧
			ListView listView = (ListView)view.findViewById(ResourceIds.ViewId.list);
			ListAdapter adapter = new SimpleAdapter(getContext(), list, ResourceIds.LayoutId.mor_index_list_item_toc,
					new String[] {"label", "position", "now"},
					new int[] {ResourceIds.ViewId.mor_contents_item_label, ResourceIds.ViewId.mor_contents_item_position, ResourceIds.ViewId.mor_contents_item_now});
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (positionListener == null) {
						return;
					}
					TocEntry[] tocEntries = tocData != null ? tocData.entries : null;
					int tocCount = tocEntries != null ? tocEntries.length : 0;
					// The list index maps back to the source arrays. Indices below the toc count
					// are toc entries, and the rest are note entries after subtracting that count.
					// Example: with 5 toc entries, row 6 opens note 1.
					if (position < tocCount) {
						positionListener.openPosition(tocEntries[position].position);
					} else {
						// notes follow the toc entries in the list
						position -= tocCount;
						if (noteData != null && noteData.entries != null) {
							NoteEntry[] noteEntries = noteData.entries;
							if (position < noteEntries.length) {
								NoteEntry entry = noteEntries[position];
								positionListener.openPosition(entry.position);
							}
						}
					}
				}
			});

			// scroll
			if (position >= 0) {
				// Puts the current row at the top of the list when it opens.
				listView.setSelectionFromTop(position, 0);
			}

			// Id 1 is what setContent(1) and showTab's "toc" case look up.
			view.setId(1);
		}
		return view;
	}

	/**
	 * Labels a position at or past the boundary. If no note entry or label is found there, it
	 * returns the generic note title; otherwise it returns the label inside the note format
	 * string.
	 */
	private String getNoteLabel(int position) {
		String noteTitle = "";
		if (noteData != null) {
			NoteEntry noteEntry = noteData.findEntry(position);
			if (noteEntry != null && noteEntry.label != null) {
				noteTitle = noteEntry.label;
			}
		}
		String label = "";
		if (TextUtils.isEmpty(noteTitle)) {
			label = getResources().getString(ResourceIds.StringId.mor_note_title);
		} else {
			label = getResources().getString(ResourceIds.StringId.mor_userdata_position_note_format, noteTitle);
		}

		return label;
	}

	/**
	 * Shows the empty text instead of the list when there are no bookmarks; otherwise it rebuilds
	 * the adapter from the controller's current list. It is called at construction and again after
	 * each removal.
	 */
	private void fillBookmarkList(View page) {
		ListView listView = (ListView)page.findViewById(ResourceIds.ViewId.list);
		TextView textView = (TextView)page.findViewById(ResourceIds.ViewId.text);
		List<Bookmark> bookmarks = userDataProvider != null ? userDataProvider.getBookmarks() : null;
		if (bookmarks == null || bookmarks.isEmpty()) {
			listView.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.VISIBLE);
		}
		else {
			// list view displacement
			int displacePosition = 0;
			int displaceOffset = 0;
			if (listView.getChildCount() > 0) {
				displacePosition = listView.getFirstVisiblePosition();
				View firstView = listView.getChildAt(0);
				displaceOffset = firstView.getTop();
			}

			List<Map<String, String>> list = new ArrayList<>();
			for (Bookmark bookmark : bookmarks) {
				HashMap<String, String> map = new HashMap<>();
				map.put("title", bookmark.label);
				String label = "";
				// Body bookmarks get the formatted position plus the title of the toc entry found
				// for that position. Note bookmarks get a note label and an empty text.
				if (bookmark.position < currentBoundary) {
					label = HeadlineFormatter.formatPosition(getContext(), null, bookmark.position, currentBoundary);
					// position text
					String sectionTitle = "";
					if (tocData != null) {
						TocEntry entry = tocData.findEntry(bookmark.position);
						if (entry != null && entry.title != null) {
							sectionTitle = entry.title;
						}
					}
					map.put("text", sectionTitle);
				}
				else {
					label = getNoteLabel(bookmark.position);
					map.put("text", "");
				}
				// position label
				map.put("position", label);

				list.add(map);
			}

			ListAdapter adapter = new SimpleAdapter(getContext(), list, ResourceIds.LayoutId.mor_index_list_item_bookmark,
					new String[] {"title", "position", "text"},
					new int[] {ResourceIds.ViewId.mor_bookmark_item_title, ResourceIds.ViewId.mor_bookmark_item_position, ResourceIds.ViewId.mor_bookmark_item_text});
			listView.setAdapter(adapter);

			listView.setSelectionFromTop(displacePosition, displaceOffset);

			listView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.INVISIBLE);
		}
	}

	private void fillMarkerList(View page) {
		ListView listView = (ListView)page.findViewById(ResourceIds.ViewId.list);
		TextView textView = (TextView)page.findViewById(ResourceIds.ViewId.text);
		List<Marker> highlights = userDataProvider != null ? userDataProvider.getHighlights() : null;
		if (highlights == null || highlights.isEmpty()) {
			listView.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.VISIBLE);
		}
		else {
			// list view displacement
			int displacePosition = 0;
			int displaceOffset = 0;
			if (listView.getChildCount() > 0) {
				displacePosition = listView.getFirstVisiblePosition();
				View firstView = listView.getChildAt(0);
				displaceOffset = firstView.getTop();
			}

			// Values are Objects because the colour is stored as an Integer for the view binder.
			List<Map<String, Object>> list = new ArrayList<>();
			for (Marker marker : highlights) {
				HashMap<String, Object> map = new HashMap<>();
				// marker color
				map.put("color", marker.color);
				// marker text
				String text = marker.text;
				// A marker with no stored text falls back to the text the controller returns for
				// its start and end range.
				if (TextUtils.isEmpty(text) && userDataProvider != null) {
					text = userDataProvider.getNoteText(marker.startPosition, marker.endPosition);
				}
				map.put("text", text);
				// position label
				String label = "";
				if (marker.startPosition < currentBoundary) {
					label = HeadlineFormatter.formatPosition(getContext(), null, marker.startPosition, currentBoundary);
				}
				else {
					label = getNoteLabel(marker.startPosition);
				}
				map.put("position", label);

				list.add(map);
			}

			SimpleAdapter adapter = new SimpleAdapter(getContext(), list, ResourceIds.LayoutId.mor_index_list_item_marker,
					new String[] {"color", "text", "position"},
					new int[] {ResourceIds.ViewId.mor_marker_item_color, ResourceIds.ViewId.mor_marker_item_text, ResourceIds.ViewId.mor_marker_item_position});
			// Only the colour view is handled here. Returning true for it stops SimpleAdapter from
			// applying its default binding to that view. Every other id returns false and is bound
			// by default as text.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				public final boolean setViewValue(View view, Object data, String textValue) {
					boolean result = false;
					if (view.getId() == ResourceIds.ViewId.mor_marker_item_color) {
						if (data instanceof Integer && view instanceof ColorIconView) {
							((ColorIconView)view).setColor((Integer)data);
						}
						result = true;
					}
					return result;
				}
			});
			listView.setAdapter(adapter);

			listView.setSelectionFromTop(displacePosition, displaceOffset);

			listView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Follows the same flow as fillBookmarkList, with title, comment, position label and text per
	 * memo. Note positions are labelled through getNoteLabel.
	 */
	private void fillMemoList(View page) {
		ListView listView = (ListView)page.findViewById(ResourceIds.ViewId.list);
		TextView textView = (TextView)page.findViewById(ResourceIds.ViewId.text);
		List<Memo> links = userDataProvider != null ? userDataProvider.getLinks() : null;
		if (links == null || links.isEmpty()) {
			listView.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.VISIBLE);
		}
		else {
			// list view displacement
			int displacePosition = 0;
			int displaceOffset = 0;
			if (listView.getChildCount() > 0) {
				displacePosition = listView.getFirstVisiblePosition();
				View firstView = listView.getChildAt(0);
				displaceOffset = firstView.getTop();
			}

			List<Map<String, String>> list = new ArrayList<>();
			for (Memo link : links) {
				HashMap<String, String> map = new HashMap<>();
				map.put("title", link.label);
				map.put("content", link.comment);
				String label = "";
				if (link.startPosition < currentBoundary) {
					label = HeadlineFormatter.formatPosition(getContext(), null, link.startPosition, currentBoundary);
				}
				else {
					label = getNoteLabel(link.startPosition);
				}
				map.put("position", label);
				map.put("text", link.text);
				list.add(map);
			}

			ListAdapter adapter = new SimpleAdapter(getContext(), list, ResourceIds.LayoutId.mor_index_list_item_memo,
					new String[] {"title", "content", "position", "text"},
					new int[] {ResourceIds.ViewId.mor_memo_item_title, ResourceIds.ViewId.mor_memo_item_content, ResourceIds.ViewId.mor_memo_item_position, ResourceIds.ViewId.mor_memo_item_text});
			listView.setAdapter(adapter);

			listView.setSelectionFromTop(displacePosition, displaceOffset);

			listView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * An unknown tag leaves viewId at 0, which hides every tab view.
	 */
	private void showTab(String tag) {
		int viewId = 0;
		if (tag.equals("toc")) {
			viewId = 1;
		}
		else if (tag.equals("bookmark")) {
			viewId = 2;
		}
		else if (tag.equals("highlighter")) {
			viewId = 3;
		}
		else if (tag.equals("memo")) {
			viewId = 4;
		}

		// All tab views share one frame, so every view not matching the id is hidden explicitly.
		for (View v : tabViews) {
			if (v.getId() == viewId) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.INVISIBLE);
			}
		}
	}

	// -------------------------------------------------------------------------

	final class BookmarkMenuListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public final boolean onMenuItemClick(MenuItem item) {
			// The menu info gives the long-pressed row index. That index matches the controller's
			// bookmark list because the rows were built from it in the same order.
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			switch (item.getItemId()) {
			// open
			case 0:
				if (positionListener != null && userDataProvider != null) {
					List<Bookmark> bookmarks = userDataProvider.getBookmarks();
					if (bookmarks != null && menuInfo.position < bookmarks.size()) {
						positionListener.openPosition(bookmarks.get(menuInfo.position).position);
					}
				}
				break;

			// remove
			case 1:
				if (userDataProvider != null) {
					// Removes by row index, so the row order must still match the controller's
					// list at this point.
					userDataProvider.removeBookmark(menuInfo.position);
				}
				// The bookmark view is found again by id 2 inside the tabcontent frame and
				// refilled, so the removed row disappears while the scroll position is kept.
				View tabContent = findViewById(android.R.id.tabcontent);
				if (tabContent != null) {
					View bookmarkView = tabContent.findViewById(2);
					if (bookmarkView != null) {
						fillBookmarkList(bookmarkView);
					}
				}
				break;

			default:
				break;
			}
			// Returning true marks the menu click as handled for both actions and for unknown ids.
			return true;
		}
	}

	final class MarkerMenuListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public final boolean onMenuItemClick(MenuItem item) {
			// Mirrors BookmarkMenuListener for markers: opening uses the marker's start position,
			// and removing refills the view with id 3.
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			switch (item.getItemId()) {
				// open
				case 0:
					if (positionListener != null && userDataProvider != null) {
						List<Marker> highlights = userDataProvider.getHighlights();
						if (highlights != null && menuInfo.position < highlights.size()) {
							positionListener.openPosition(highlights.get(menuInfo.position).startPosition);
						}
					}
					break;

				// remove
				case 1:
					if (userDataProvider != null) {
						userDataProvider.removeHighlight(menuInfo.position);
					}
					View tabContent = findViewById(android.R.id.tabcontent);
					if (tabContent != null) {
						View markerView = tabContent.findViewById(3);
						if (markerView != null) {
							fillMarkerList(markerView);
						}
					}
					break;

				default:
					break;
			}
			return true;
		}
	}

	final class MemoMenuListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public final boolean onMenuItemClick(MenuItem item) {
			// Mirrors BookmarkMenuListener for memos. Opening also reports the row index through
			// selectPosition, and removing refills the view with id 4.
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			switch (item.getItemId()) {
			// open
			case 0:
				if (positionListener != null && userDataProvider != null) {
					List<Memo> links = userDataProvider.getLinks();
					if (links != null && menuInfo.position < links.size()) {
						positionListener.openPosition(links.get(menuInfo.position).startPosition);
						positionListener.selectPosition(menuInfo.position);
					}
				}
				break;

			// remove
			case 1:
				if (userDataProvider != null) {
					userDataProvider.removeMemo(menuInfo.position);
				}
				View tabContent = findViewById(android.R.id.tabcontent);
				if (tabContent != null) {
					View memoView = tabContent.findViewById(4);
					if (memoView != null) {
						fillMemoList(memoView);
					}
				}
				break;

			default:
				break;
			}
			return true;
		}
	}
}
