/*
 * Static helpers for the reader: display measurements, native library loading, font selection, and
 * per-book records kept in the database tables. The two restore methods migrate bookmarks and
 * markers from serialized files in the app's files directory. Each reads its file through
 * readObjectFile, converts all positions in one call to the layout wrapper, replaces the stored
 * rows for the content, then deletes the file. saveBookInfo writes the revision that
 * hasBookInfoValue later compares against.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.data.BookInfo;
import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.mcbook.data.BookmarkSource;
import jp.co.dalvozo.mcbook.userdata.Marker;
import jp.co.dalvozo.mcbook.data.MarkerSource;
import jp.co.dalvozo.mcbook.userdata.Memo;
import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.database.BookmarkStorage;
import jp.co.dalvozo.mcbook.database.BookmarksTable;
import jp.co.dalvozo.mcbook.database.ContentSettingsTable;
import jp.co.dalvozo.mcbook.database.ContentsTable;
import jp.co.dalvozo.mcbook.database.MarkersTable;
import jp.co.dalvozo.mcbook.database.MemoStore;
import jp.co.dalvozo.mecl.ViewerInfo;

public final class McBookUtils {
	/**
	 * Uses the measured horizontal dpi unless it differs from densityDpi by more than 30%, in
	 * which case it falls back to densityDpi. For example, xdpi 403.4 with densityDpi 420 gives a
	 * gap of 0.04 and returns 403, while xdpi 160 with densityDpi 320 gives 0.5 and returns 320.
	 */
	public static int getDisplayDpi(Context context) {
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		int i = Math.round(displaymetrics.xdpi);
		if (Math.abs(displaymetrics.xdpi / (float) displaymetrics.densityDpi - 1.0F) > 0.3F)
			i = displaymetrics.densityDpi;
		return i;
	}

	public static int getStatusBarHeight(ContextThemeWrapper contextthemewrapper) {
		// getIdentifier returns 0 when the platform dimension does not exist, which yields a
		// height of 0.
		int i = contextthemewrapper.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (i > 0)
			return contextthemewrapper.getResources().getDimensionPixelSize(i);
		else
			return 0;
	}

	static void deleteCacheSubdir(Context context, String name) {
		FileUtils.deleteRecursively(CacheFiles.getCacheSubdir(context, name));
	}

	static void restoreBookmarks(Context context, MeclWrapper meclwrapper, String filePrefix, String contentId, String ownerId) {
		String fileName = filePrefix + "_bkf";
		// A missing or unreadable file gives null, which fails the instanceof check, so nothing in
		// storage is touched.
		Object obj = readObjectFile(context, fileName);
		if (!(obj instanceof ArrayList))
			return;
		ArrayList list = (ArrayList) obj;
		Bookmark bookmarks[] = new Bookmark[list.size()];
		int positions[] = new int[list.size()];
		int i = 0;
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			bookmarks[i] = new Bookmark();
			// Each element is cast to BookmarkSource; an element of another type throws
			// ClassCastException before any stored row is deleted.
			BookmarkSource bookmarksource = (BookmarkSource) iterator.next();
			bookmarks[i].position = bookmarksource.textPosition;
			bookmarks[i].label = bookmarksource.title;
			positions[i] = bookmarks[i].position;
			i++;
		}
		// Converted positions come back index-aligned with the input, so v2Positions[j] belongs to
		// bookmarks[j].
		int v2Positions[] = meclwrapper.getV2TextPositions(positions);
		// Existing bookmarks for the content are removed before the restored ones are saved, so a
		// restore replaces rather than duplicates. The file is deleted afterwards, so a later call
		// finds nothing and returns early.
		BookmarkStorage.deleteByContentId(context, contentId, false);
		for (int j = 0; j < bookmarks.length; j++) {
			bookmarks[j].position = v2Positions[j];
			BookmarkStorage.saveBookmark(context, contentId, ownerId, bookmarks[j], true);
		}

		(new File(context.getFilesDir(), fileName)).delete();
	}

	static void restoreMarkers(Context context, MeclWrapper meclwrapper, String filePrefix, String contentId, String ownerId) {
		String fileName = filePrefix + "_mkr";
		Object obj = readObjectFile(context, fileName);
		if (!(obj instanceof ArrayList))
			return;
		ArrayList list = (ArrayList) obj;
		Marker markers[] = new Marker[list.size()];
		// start and end position of each marker, side by side
		int positions[] = new int[2 * list.size()];
		int i = 0;
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			markers[i] = new Marker();
			MarkerSource markersource = (MarkerSource) iterator.next();
			markers[i].startPosition = markersource.startPosition;
			markers[i].endPosition = markersource.endPosition;
			markers[i].color = markersource.color;
			markers[i].text = markersource.comment;
			// Markers spanning 10–20 and 30–45 give positions [10, 20, 30, 45]; the same 2j and
			// 2j+1 indexing reads the converted values back.
			positions[i * 2] = markers[i].startPosition;
			positions[1 + i * 2] = markers[i].endPosition;
			i++;
		}
		int v2Positions[] = meclwrapper.getV2TextPositions(positions);
		MarkersTable.deleteByContentId(context, contentId);
		for (int j = 0; j < markers.length; j++) {
			Marker marker = markers[j];
			marker.startPosition = v2Positions[j * 2];
			markers[j].endPosition = v2Positions[1 + j * 2];
			MarkersTable.insertOrUpdate(context, contentId, ownerId, markers[j], true);
		}

		(new File(context.getFilesDir(), fileName)).delete();
	}

	public static boolean isTablet(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		// Gets the diagonal in inches from the pixel size and horizontal dpi, rounds it to one
		// decimal (mode 4 is ROUND_HALF_UP) and truncates it to an int. For example, 1080×1920 at
		// xdpi 400 gives 2202.9/400 = 5.51, which rounds to 5.5 and truncates to 5, so the result
		// is not a tablet.
		float sumOfSquares = (float) Math.pow(width, 2D) + (float) Math.pow(height, 2D);
		float diagonalInches = (float) Math.sqrt(sumOfSquares) / displayMetrics.xdpi;
		return (new BigDecimal(diagonalInches)).setScale(1, 4).intValue() >= 6;
	}

	static void deleteBookData(Context context, String contentId) {
		// Removes the content's records from the contents, bookmarks, settings, marker and memo
		// storage.
		ContentsTable.delete(context, contentId);
		BookmarksTable.getInstance().delete(context, contentId);
		ContentSettingsTable.getInstance().delete(context, contentId);
		BookmarkStorage.deleteByContentId(context, contentId, true);
		MarkersTable.deleteByContentId(context, contentId);
		MemoStore.deleteByContentId(context, contentId);
	}

	/**
	 * Each read asks for up to 8192 bytes at offset 0, so buffer must be at least that long or
	 * read throws IndexOutOfBoundsException. Copying stops at the first read returning 0 or -1,
	 * and neither stream is closed.
	 */
	public static void copyStream(InputStream inputstream, OutputStream outputstream, byte buffer[]) throws IOException {
		do {
			int i = inputstream.read(buffer, 0, 8192);
			if (i > 0)
				outputstream.write(buffer, 0, i);
			else
				return;
		} while (true);
	}

	/**
	 * Every library is optional and its load failure is swallowed: the layout engine (mecl) is
	 * the Java stand-in in stubs/jp/co/dalvozo/mecl, which has no native library.
	 */
	static void loadNativeLibraries(Context context, boolean loadExtraLibraries) {
		new File(context.getFilesDir(), "mor_lib");
		// Each library loads in its own try, so an UnsatisfiedLinkError for one does not stop the
		// others; catching Throwable swallows any other load error as well.
		try {
			System.loadLibrary("mecl");
		} catch (Throwable throwable) {
		}
		try {
			System.loadLibrary("mccimportepub");
		} catch (Throwable throwable) {
		}
		if (loadExtraLibraries) {
			try {
				System.loadLibrary("vt_hikari_h16_8");
			} catch (Throwable throwable1) {
			}
			try {
				System.loadLibrary("vt_ryo_h16_8");
			} catch (Throwable throwable2) {
			}
		}
	}

	public static void findFontNumbers(ViewerInfo viewerInfo, SheetParams sheetParams) {
		int fontCount = viewerInfo.getFontCount();
		int kanjiFont = 0;
		int kanaFont = 0;
		int romanFont = 0;
		// Kanji takes the first type-0 font, replaced by a later type-0 font only if its number
		// equals the requested one; kana and roman are kept only on an exact match, otherwise 0.
		// With type-0 fonts 3 and 5, requesting kanji 5 gives 5 and requesting 9 gives 3.
		for (int index = 0; index < fontCount; index++) {
			ViewerInfo.ViewerFontInfo viewerFontInfo = viewerInfo.getFontInfo(index);
			if (viewerFontInfo.getFontType() == 0) {
				if (viewerFontInfo.getFontNo() == sheetParams.kanjiFont || kanjiFont == 0)
					kanjiFont = viewerFontInfo.getFontNo();
			} else if (viewerFontInfo.getFontType() == 1 && viewerFontInfo.getFontNo() == sheetParams.kanaFont)
				kanaFont = viewerFontInfo.getFontNo();
			if (viewerFontInfo.getFontNo() == sheetParams.romanFont)
				romanFont = viewerFontInfo.getFontNo();
		}

		// The requested numbers are overwritten with what was found, so a font the viewer lacks
		// resets that field to 0.
		sheetParams.kanjiFont = kanjiFont;
		sheetParams.kanaFont = kanaFont;
		sheetParams.romanFont = romanFont;
	}

	static boolean hasBookInfoValue(Context context, String contentId, String value) {
		// A null or empty value, or no stored book record, gives false; otherwise the value must
		// equal the stored revision exactly.
		if (TextUtils.isEmpty(value))
			return false;
		BookInfo bookinfo = ContentsTable.load(context, contentId);
		if (bookinfo == null)
			return false;
		return TextUtils.equals(value, bookinfo.revision);
	}

	static ArrayList<Bookmark> loadBookmarks(Context context, String contentId, String ownerId) {
		// A null result from storage becomes an empty list, here and in loadMarkers and loadMemos,
		// so callers can iterate without a null check.
		ArrayList list = BookmarkStorage.getBookmarks(context, contentId, ownerId);
		if (list == null)
			list = new ArrayList();
		return list;
	}

	static void saveBookInfo(Context context, ViewerInfo viewerInfo, String contentId, String value) {
		// Starts from the stored record, or a new BookInfo when none exists. The revision is set
		// after readBookInfo, so viewerInfo cannot overwrite it.
		BookInfo bookinfo = ContentsTable.load(context, contentId);
		if (bookinfo == null)
			bookinfo = new BookInfo();
		if (viewerInfo != null)
			ViewerSettings.readBookInfo(viewerInfo, bookinfo);
		bookinfo.revision = value;
		ContentsTable.save(context, contentId, bookinfo);
	}

	static Object readObjectFile(Context context, String fileName) {
		ObjectInputStream objectinputstream = null;
		FileInputStream fileinputstream = null;
		Object obj = null;
		try {
			fileinputstream = context.openFileInput(fileName);
			objectinputstream = new ObjectInputStream(fileinputstream);
			obj = objectinputstream.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// a missing or unreadable file yields null
		} finally {
			// Both streams are closed, the object stream first; close failures are ignored so the
			// read result is still returned.
			try {
				if (objectinputstream != null)
					objectinputstream.close();
				if (fileinputstream != null)
					fileinputstream.close();
			} catch (IOException e) {
			}
		}
		return obj;
	}

	static ArrayList<Marker> loadMarkers(Context context, String contentId, String ownerId) {
		ArrayList list = MarkersTable.getMarkers(context, contentId, ownerId);
		if (list == null)
			list = new ArrayList();
		return list;
	}

	static ArrayList<Memo> loadMemos(Context context, String contentId, String ownerId) {
		ArrayList list = MemoStore.loadMemos(context, contentId, ownerId);
		if (list == null)
			list = new ArrayList();
		return list;
	}
}
