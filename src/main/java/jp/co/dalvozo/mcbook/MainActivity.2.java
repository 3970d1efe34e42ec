package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import java.io.File;

import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.SourceUtils;
import jp.co.dalvozo.mcbook.contenttable.AudioTable;
import jp.co.dalvozo.mcbook.contenttable.BookIndex;
import jp.co.dalvozo.mcbook.contenttable.ContentIndex;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.contenttable.GaijiTable;
import jp.co.dalvozo.mcbook.contenttable.ImageTable;
import jp.co.dalvozo.mcbook.contenttable.LinkSvgFile;
import jp.co.dalvozo.mcbook.contenttable.LinkSvgTable;
import jp.co.dalvozo.mcbook.contenttable.RefImageTable;
import jp.co.dalvozo.mcbook.contenttable.SoundTable;
import jp.co.dalvozo.mcbook.contenttable.VideoTable;
import jp.co.dalvozo.mcbook.setting.CommonSetting;
import jp.co.dalvozo.mcbook.setting.MemoSource;
import jp.co.dalvozo.mcbook.ui.BookDataSource;
import jp.co.dalvozo.mcbook.ui.GestureHandler;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.GestureGuideView2;
import jp.co.dalvozo.mcbook.widget.IndexTabView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.PopupMarkerMenu;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetGaijiInfo;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.SheetVideoInfo;
import jp.co.dalvozo.mecl.ViewerInfo;

public class MainActivity extends Activity
		implements SheetView.PageUpdateListener,
		           SheetView.PreDrawListener,
		           MenuView.SliderEventListener
{
	// コンテンツ名
	String bookName = null;

	BookSession bookSession = null;

	ContentSource bookCipher = null;

	private String basePath = null;

	// インデックスデータ
	ContentTables anchorTable = null;

	ContextThemeWrapper themeContext = null;

	ContextThemeWrapper dialogContext = null;

	SheetView pageView = null;

	private ConfigView configView = null;

	PopupMarkerMenu markerMenu = null;

	private GestureGuideView2 gestureGuideView = null;

	// [[[ Dialog ]]]
	Dialog dialog = null;

	private boolean isMenuShown = false;

	// [[[ guideCallback ]]]
	final GestureHandler guideCallback = new GestureHandler() {
		@Override
		public final boolean onBackPressed() {
			// Every guide callback returns false when there is no guide view or when the common
			// setting is disabled. A null CommonSetting counts as enabled.
			if (gestureGuideView == null)
				return false;

			final CommonSetting cs = bookSession.commonSetting;
			if (cs != null && !cs.enabled)
				return false;

			// ジェスチャガイドを消す
			GestureGuideView2 guideView = gestureGuideView;
			// Fades out only if the guide is showing; back is still consumed either way.
			if (guideView.getVisibility() == View.VISIBLE) {
				guideView.setVisibility(View.INVISIBLE);

				AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(300);
				guideView.startAnimation(anim);
			}
			return true;
		}

		@Override
		public final boolean onSwipe(int x, int y, int size) {
			if (gestureGuideView == null)
				return false;

			final CommonSetting cs = bookSession.commonSetting;
			if (cs != null && !cs.enabled)
				return false;

			GestureGuideView2 guideView = gestureGuideView;
			guideView.showGuideAt(x, y, size);

			// ジェスチャガイドを表示する
			if (guideView.getVisibility() != View.VISIBLE) {
				guideView.setVisibility(View.VISIBLE);

				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(300);
				guideView.startAnimation(anim);
			}
			return true;
		}

		@Override
		public final boolean onViewTouch(View v, boolean force) {
			if (gestureGuideView == null)
				return false;

			if (v instanceof SheetView) {
				SheetView pv = (SheetView) v;
				SheetInfo si = pv.getCurrentSheetInfo();
				if (si == null) {
					// With no current sheet info the menu flag is set and no guide is shown.
					isMenuShown = true;
					return false;
				} else {
					isMenuShown = false;
				}

				// The guide is shown only on image-only pages, or on popup pages that are not the
				// last page.
				if (pv.isImageOnlyPage() || (pv.popup && !si.isLastPage())) {
					Rect anchorRect = new Rect();
					if (!v.getGlobalVisibleRect(anchorRect))
						anchorRect.set(0, 0, v.getWidth(), v.getHeight());

					final CommonSetting cs = bookSession.commonSetting;
					// force bypasses only the disabled-setting check; a missing guide view still
					// returns false above.
					if (!force && cs != null && !cs.enabled)
						return false;

					GestureGuideView2 guideView = gestureGuideView;
					int view_dir = intBinding.getValue();
					int y = anchorRect.centerY();
					int w = guideView.getWidth();
					int h = guideView.getHeight();

					// 設定値に応じてガイドを左端か右端に置く
					int x;
					int gesture_dir;
					// A direction of 1 puts the guide flush with the left edge of the touched
					// view; any other value puts it flush with the right edge. Each edge has its
					// own gesture direction.
					if (view_dir == 1) {
						x = anchorRect.left + (w / 2);
						gesture_dir = 1;
					} else {
						x = anchorRect.right - (w / 2);
						gesture_dir = 4;
					}

					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) guideView.getLayoutParams();
					// Gravity 0 makes the margins below the only thing that positions the guide.
					params.gravity = 0;

					params.setMargins(
							x - (w / 2),
							y - (h / 2),
							guideView.getWidth() - (x + (w / 2)),
							guideView.getHeight() - (y + (h / 2))
					);
					guideView.setGuide(guideView.getResources().getString(ResourceIds.StringId.mor_gesture_guide_next_page),
							gesture_dir, gesture_dir, null);
					guideView.setLayoutParams(params);
					// The guide fades in over 300 ms. The fade-out starts at 1300 ms, so the guide
					// is gone at 1600 ms.
					AlphaAnimation anim1 = new AlphaAnimation(0.0f, 1.0f);
					anim1.setDuration(300);
					AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
					anim2.setStartOffset(1300);
					anim2.setDuration(300);
					AnimationSet set = new AnimationSet(true);
					set.addAnimation(anim1);
					set.addAnimation(anim2);
					guideView.startAnimation(set);
				}
			}
			return true;
		}

		@Override
		public final boolean isGestureEnabled() {
			if (gestureGuideView == null)
				return false;

			final CommonSetting cs = bookSession.commonSetting;
			if (cs != null && !cs.enabled)
				return false;

			// ジェスチャガイドを消す
			GestureGuideView2 guideView = gestureGuideView;
			// Hides the guide and cancels any running fade at once, with no fade-out.
			guideView.setVisibility(View.INVISIBLE);
			guideView.clearAnimation();
			return true;
		}

		@Override
		public final boolean onLongPress(int x, int y, int size) {
			if (gestureGuideView == null)
				return false;

			final CommonSetting cs = bookSession.commonSetting;
			if (cs != null && !cs.enabled)
				return false;

			GestureGuideView2 guideView = gestureGuideView;
			guideView.showGuideAt(x, y, size);
			return true;
		}
	};

	// [[[ InformationProvider ]]]
	final SheetDrawUtils.SheetDrawCallback sheetDrawCallback = new SheetDrawUtils.SheetDrawCallback() {
		@Override
		public byte[] getGaijiByteArray(SheetGaijiInfo gaiji) {
			ContentSource source = bookCipher;
			ContentTables tables = anchorTable;
			String targetName = gaiji.getpImgFile();
			if (tables != null) {
				GaijiTable gaijiTable = tables.gaijiTable;
				if (gaijiTable != null) {
					GaijiTable.GaijiEntry entry = gaijiTable.entries.get(targetName);
					if (entry != null) {
						// With useStoredPath the table's stored path is used as is; otherwise the
						// file name is joined under rootPath + "/Gaiji/".
						String path = source.useStoredPath
								? entry.storedPath
								: SourceUtils.joinPath(tables.rootPath + "/Gaiji/", entry.fileName);
						return BookResourceLoader.loadFile(source, tables.archive, path);
					}
				}
			}
			return null;
		}

		@Override
		public byte[] getImageByteArray(SheetImgInfo img, int typeMode) {
			byte[] imageData;

			switch (img.getGroupmode()) {
			case 1: {
				// 表示領域に縦横比と面積が最も近い画像をグループから選ぶ
				Rect imgRect = img.getImgRect();
				ContentSource source = bookCipher;
				ContentTables tables = anchorTable;
				String fileName = img.getpImgFile();
				int width = imgRect.width();
				int height = imgRect.height();
				BookIndex.ImageGroupItem group = BookResourceLoader.findImageGroup(tables, fileName);
				ImageTable.ImageEntry best = null;
				if (group != null && group.imageTable != null) {
					ImageTable imageTable = group.imageTable;
					if (imageTable.entries != null) {
						float aspect = (float) width / height;
						int area = width * height;
						float bestAspectDiff = Float.MAX_VALUE;
						int bestAreaDiff = Integer.MAX_VALUE;
						for (int i = 0; i < imageTable.entries.length; i++) {
							ImageTable.ImageEntry entry = imageTable.entries[i];
							float aspectDiff;
							int areaDiff;
							if (entry.width > 0 && entry.height > 0) {
								float entryAspect = (float) entry.width / entry.height;
								int entryArea = entry.width * entry.height;
								// The aspect difference is the smaller ratio divided by the
								// larger, minus one, so being too wide and being too narrow count
								// the same. For a 200x100 area (aspect 2.0), a 100x100 entry and a
								// 400x100 entry both give 0.5.
								aspectDiff = Math.abs((entryAspect <= aspect ? entryAspect / aspect : aspect / entryAspect) - 1.0f);
								areaDiff = Math.abs(entryArea - area);
							} else {
								aspectDiff = Float.MAX_VALUE;
								areaDiff = Integer.MAX_VALUE;
							}
							// The first entry always becomes the initial best, even one without a
							// size. After that, a smaller aspect difference wins, an equal aspect
							// difference falls back to the smaller area difference, and on a full
							// tie the earlier entry stays.
							if (best == null) {
								best = entry;
							} else if (bestAspectDiff == aspectDiff) {
								if (bestAreaDiff <= areaDiff)
									continue;
								best = entry;
							} else {
								if (!(bestAspectDiff > aspectDiff))
									continue;
								best = entry;
							}
							bestAspectDiff = aspectDiff;
							bestAreaDiff = areaDiff;
						}
					}
					// best stays null when the table has no entries, and it is passed on as null.
					return BookResourceLoader.loadImageVariant(source, tables, group.path, best);
				}
				return null;
			}

			// Group mode 2 skips the exact-name lookup and goes straight to the closest-image
			// lookup below. The default mode falls back to it only when the exact lookup returns
			// null, and mode 3 never falls back.
			case 2:
				break;

			case 3:
				return BookResourceLoader.loadImageByIndex(bookCipher, anchorTable, img.getpImgFile(), typeMode);

			default:
				imageData = BookResourceLoader.loadImageByName(bookCipher, anchorTable, img.getpImgFile());
				if (imageData == null)
					break;
				return imageData;
			}
			imageData = BookResourceLoader.loadClosestImage(bookCipher, anchorTable, img.getpImgFile());
			return imageData;
		}

		@Override
		public byte[] getVideoPosterByteArray(SheetVideoInfo video) {
			byte[] imageData = null;

			String posterName = video.getpPosterFile();
			if (posterName != null) {
				imageData = BookResourceLoader.loadImageByName(bookCipher, anchorTable, posterName);
				if (imageData == null)
					imageData = BookResourceLoader.loadClosestImage(bookCipher, anchorTable, posterName);
			}
			return imageData;
		}

		@Override
		public void drawAlternateImage(Canvas canvas, Rect boundRect, SheetDrawUtils.SheetDrawParams params) {
		}
	};

	// [[[ ResourceProvider ]]]
	final BookDataSource resourceProvider = new BookDataSource() {
		@Override
		public final BookDataSource.PageData getPageData(int pageIndex) {
			ContentTables contentsTable = anchorTable;
			BookDataSource.PageData result = null;
			if ((contentsTable != null) && (contentsTable.refImageTable != null)){
				RefImageTable refImgTable = contentsTable.refImageTable;
				RefImageTable.RefImageEntry refImgEntry = null;
				RefImageTable.RefImageEntry[] refImgEntries = refImgTable.entries;
				if (refImgEntries != null){
					for (int i = 0; i < refImgEntries.length; ++i){
						// Keeps the last entry in array order whose pageIndex is strictly below
						// the requested one, not the first match.
						if (refImgEntries[i].pageIndex < pageIndex)
							refImgEntry = refImgEntries[i];
					}
				}
				if (refImgEntry != null){
					// check if it's an image group or simple image.
					BookIndex bookIndex = contentsTable.imageGroupTable;
					BookIndex.ImageGroupItem group = (bookIndex != null)
							? bookIndex.findImageGroup(refImgEntry.imageName)
							: null;
					if (group != null){
						// it's an image group. load all images in it.
						ImageTable imageTable = group.imageTable;
						if (imageTable == null)
							return result;

						ImageTable.ImageEntry[] imageEntries = imageTable.entries;
						if (imageEntries == null)
							return result;

						result = new BookDataSource.PageData();
						// One slot per group entry, each loaded by its position in the group
						// rather than by file name.
						result.imageData = new byte[imageEntries.length][];
						for (int i = 0; i < imageEntries.length; ++i){
							result.imageData[i] = BookResourceLoader.loadImageByIndex(bookCipher, contentsTable, group.name, i);
						}
					} else {
						// just simple image, load it.
						result = new BookDataSource.PageData();
						result.imageData = new byte[1][];
						result.imageData[0] = BookResourceLoader.loadImageByName(bookCipher, contentsTable, refImgEntry.imageName);
					}
					result.name = refImgEntry.name;
					result.path = refImgEntry.path;
				}
			}
			return result;
		}

		@Override
		public final Rect[] getPageRects(int pageIndex, Rect pointRect) {
			MeclWrapper mecl = bookSession.meclWrapper;
			if (mecl == null)
				return null;

			final AnchorInfo anchorInfo = mecl.getAnchorInfo(pageIndex, pointRect.centerX(), pointRect.centerY());
			if (anchorInfo == null || anchorInfo.getAttrText() == null)
				return null;

			// The first 8 characters of the attribute text are dropped, and the rest must equal a
			// LinkSvgTable item name. Text shorter than 8 characters makes substring throw.
			final String name = anchorInfo.getAttrText().substring(8);
			final LinkSvgTable table = anchorTable != null ? anchorTable.linkSvgTable : null;
			LinkSvgFile resource = null;
			if (table != null && table.items != null) {
				for (int i = 0; i < table.items.length; ++i) {
					LinkSvgTable.LinkSvgItem item = table.items[i];
					if (TextUtils.equals(name, item.name)) {
						resource = item.svgFile;
						break;
					}
				}
			}
			if (resource != null && resource.areas != null) {
				final LinkSvgFile.Area[] areas = resource.areas;
				final Rect[] results = new Rect[areas.length];
				for (int i = 0; i < results.length; ++i) {
					// Area coordinates are scaled by the size of pointRect and offset by its
					// corner. With left 100, width 400, x 0.25 and width 0.5, the rectangle spans
					// 200 to 300.
					results[i] = new Rect(
						pointRect.left + Math.round(areas[i].x * pointRect.width()),
						pointRect.top + Math.round(areas[i].y * pointRect.height()),
						pointRect.left + Math.round((areas[i].x +
							areas[i].width) * pointRect.width()),
						pointRect.top + Math.round((areas[i].y +
							areas[i].height) * pointRect.height())
					);
				}
				return results;
			}
			return null;
		}

		@Override
		public final String getCachedPath(String name) {
			final AudioTable table = anchorTable.audioTable;
			String assetName = null;
			String audName = null;
			if (table != null) {
				AudioTable.AudioEntry item = table.entries.get(name);
				if (item != null)
					audName = item.fileName;
			}
			if (audName != null) {
				final File cacheDir = CacheFiles.getCacheSubdir(MainActivity.this, bookName);
				final File cacheDir2 = CacheFiles.getTempDir(MainActivity.this, bookName);
				audName = CacheFiles.audioPath(basePath, audName);
				// Copies the mapped audio file from the cache subdirectory into the temp directory
				// before its temp path is returned.
				CacheFiles.relocateFile(bookSession.meclWrapper, cacheDir, cacheDir2, audName);
				assetName = cacheDir2.getAbsolutePath() + "/" + CacheFiles.audioPath(basePath, name);
			} else {
				assetName = null;
			}
			return assetName;
		}

		@Override
		public final String getAlternatePath(String name) {
			final VideoTable table = anchorTable.videoTable;
			String assetName = null;
			String mccName = null;
			if (table != null) {
				VideoTable.VideoItem item = table.itemMap.get(name);
				if (item != null)
					mccName = item.mccFileName;
			}
			if (mccName != null) {
				final File cacheDir = CacheFiles.getCacheSubdir(MainActivity.this, bookName);
				final File cacheDir2 = CacheFiles.getTempDir(MainActivity.this, bookName);
				mccName = CacheFiles.videoPath(basePath, mccName);
				// Same as the audio case, using the file name mapped in the video table.
				CacheFiles.relocateFile(bookSession.meclWrapper, cacheDir, cacheDir2, mccName);
				assetName = cacheDir2.getAbsolutePath() + "/" + CacheFiles.videoPath(basePath, name);
			} else {
				assetName = null;
			}
			return assetName;
		}

		@Override
		public final String getPageText(int What, int pageinfo_type) {
			ContentIndex hashiraTable = null;
			// Both tables stay null without an index, and formatHeadline receives them as null.
			SoundTable soundTable = null;
			if (anchorTable != null) {
				hashiraTable = anchorTable.hashiraTable;
				soundTable = anchorTable.soundTable;
			}
			return HeadlineFormatter.formatHeadline(MainActivity.this,
				hashiraTable, null, soundTable, What, pageinfo_type);
		}

		@Override
		public final String getResourcePath(String name) {
			// Only builds the temp-directory path; nothing is copied here, and nothing checks that
			// the file exists.
			final String cacheDir = CacheFiles.getTempDir(MainActivity.this, bookName).getAbsolutePath() + "/";
			final String fullName = CacheFiles.audioPath(basePath, name);
			return cacheDir + fullName;
		}
	};

	// [[[ panelListener ]]]
	private final ConfigView.ConfigViewListener panelListener = new ConfigView.ConfigViewListener() {
		@Override
		public final void onOpenRequested() { dismissDialog(); }

		@Override
		public final void onTapAreaSelected() {
			dismissDialog();
			showTapAreaGuide();
		}

		@Override
		public void onResetRequested() {
			final CommonSetting cs = bookSession.commonSetting;
			final MemoSource ms = bookSession.memoSource;
			final ViewerInfo vi = bookSession.meclWrapper.getViewerInfo();
			// The reset values are written into the viewer info first. sheetParams is read back
			// from it only afterwards, and then pushed to the page view.
			ViewerSettings.applyRotation(vi, cs);
			ViewerSettings.applySearchEngine(vi, ms);

			toggleFullScreen();

			final SheetParams sheetParams = bookSession.sheetParams;
			ViewerSettings.readViewerSettings(vi, sheetParams);
			SheetLayout.applySheetParams(vi, sheetParams);
			pageView.setDisplayParams(sheetParams);
			// The font list is refreshed last, after the page view has the new params.
			if (configView != null)
				configView.refreshFontItems();
		}
	};

	// [[[ selectionListener ]]]
	final IndexTabView.PositionListener selectionListener = new IndexTabView.PositionListener() {
		@Override
		public final void openPosition(int index) {
			jumpToPosition(index, -1, true);
			// Jumps before closing the dialog; dialog must be set while the index tab is shown.
			dialog.dismiss();
		}

		@Override
		public final void selectPosition(int index) {
			showMemoDetailDialog(index);
		}
	};

}
