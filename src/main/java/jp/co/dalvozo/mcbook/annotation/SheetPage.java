/*
 * Wraps one page entry backed either by a SheetImgInfo, whose images come from a
 * SheetDrawCallback, or by a fixed byte array with captions. A page cursor, pageIndex, stays
 * within 0 to pageCount - 1 and is moved by nextPage and prevPage. getImageBytes reads the image
 * at that cursor, while getImageBytesAt takes an explicit page instead.
 */
package jp.co.dalvozo.mcbook.annotation;

import android.graphics.Rect;

import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetImgInfo;

public final class SheetPage {
	SheetImgInfo sheetImgInfo;
	String caption;
	private String fallbackCaption;
	private byte[] imageBytes;

	int pageIndex;
	int pageCount;

	public SheetPage(SheetImgInfo imgInfo) {
		pageCount = 0;
		pageIndex = 0;

		sheetImgInfo = imgInfo;
		// Group mode 3 takes its page count from the transition count; any other mode is a single
		// page.
		pageCount = (sheetImgInfo.getGroupmode() == 3)?
				sheetImgInfo.getTransitionNum() : 1;
	}

	public SheetPage(byte[] imageBytes, String caption, String fallbackCaption) {
		pageCount = 0;
		pageIndex = 0;

		sheetImgInfo = null;
		this.imageBytes = imageBytes;
		this.caption = caption;
		this.fallbackCaption = fallbackCaption;
		pageCount = 1;
	}

	public final Rect getRect() {
		if (sheetImgInfo == null) {
			return null;
		}
		return sheetImgInfo.getImgRect();
	}

	public final byte[] getImageBytes(SheetDrawUtils.SheetDrawCallback draw) {
		if (sheetImgInfo != null) {
			if (draw != null) {
				return draw.getImageByteArray(sheetImgInfo, pageIndex);
			}
		}
		else if (imageBytes != null) {
			return imageBytes;
		}
		return null;
	}

	public final byte[] getImageBytesAt(SheetDrawUtils.SheetDrawCallback draw, int page) {
		if (sheetImgInfo != null) {
			if (draw != null) {
				return draw.getImageByteArray(sheetImgInfo, page);
			}
		}
		else if (imageBytes != null) {
			// A byte-array page has exactly one page, so any index other than 0 yields null.
			if (page == 0) {
				return imageBytes;
			}
		}
		return null;
	}

	public final String getCaption() {
		if (sheetImgInfo != null) {
			return sheetImgInfo.getCapString();
		}
		return fallbackCaption;
	}

	public final void nextPage() {
		// Stops at the last page; with pageCount 0 or 1 the cursor stays at 0.
		if (pageIndex < (pageCount - 1)) {
			pageIndex++;
		}
	}

	public final void prevPage() {
		if (pageIndex > 0) {
			pageIndex--;
		}
	}
}
