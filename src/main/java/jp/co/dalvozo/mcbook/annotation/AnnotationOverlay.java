/*
 * Draws a reader's memos, highlight markers and bookmarks over a laid-out sheet and turns taps on
 * them into listener callbacks. The host calls canHandle with each sheet first. It stores the
 * sheet's number, text range and width and drops the cached tap areas. drawPage then paints memo
 * fills and marker fills under the text, and drawOverlay adds memo labels, icons and the bookmark
 * ribbon. Each annotation's stored positions are shifted by textOffset and resolved into
 * rectangles through the layout, and onTouchEvent lazily builds Rect-to-annotation maps for hit
 * tests. All drawing shares one static Paint, locked for each use.
 */
package jp.co.dalvozo.mcbook.annotation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.MeclWrapper;
import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.mcbook.userdata.Marker;
import jp.co.dalvozo.mcbook.userdata.Memo;
import jp.co.dalvozo.mcbook.ui.AnnotationController;
import jp.co.dalvozo.mcbook.ui.PageDrawer;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.SheetCharInfo;
import jp.co.dalvozo.mecl.SheetDrawUtils.SheetDrawParams;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;

public final class AnnotationOverlay implements PageDrawer {
	/**
	 * Callbacks fired from onTouchEvent. Each index is a position in the matching list from
	 * userData, and the Rect passed to onMarkerMoved is moved into screen coordinates when the
	 * view's visible rectangle can be found.
	 */
	public interface AnnotationListener {
		void onMarkerMoved(Rect rect, int ptr);
		void onBookmarkTapped(int index);
		void onMemoTapped(int index);
	}

	/**
	 * Shared by every instance, so each use resets it inside synchronized(paint) before setting
	 * its own colour and effects.
	 */
	private static final Paint paint = new Paint();
	
	private static final int bookmarkColor = 0xcc_ff_38_40;
	private static final int bookmarkShadowColor = 0x1e_00_00_00;
	/**
	 * Decoded on the first drawMemo call that gets a non-null context and then kept for all
	 * instances; while it is null, memos get a label but no icon badge.
	 */
	private static Bitmap memoIcon = null;

	private static final int highlightColor = 0x80_80_80_80;	
	private static final int memoLabelColor = 0xb4_00_80_ff;
	private static final int memoShadowColor = 0x1e_00_00_00;	
	
	/**
	 * Subtracting this from a stored annotation position gives the layout's text number; a
	 * negative constructor argument is stored as 0.
	 */
	private final int textOffset;
	private final float density;
	private final Context context;
	private final MeclWrapper layout;
	private final Path path = new Path();
	
	/**
	 * Nothing is drawn and no taps are handled while userData is null; taps also need a listener.
	 */
	public AnnotationListener listener = null;
	public AnnotationController userData = null;
	/**
	 * Tap-area caches, null until first needed after canHandle. Rect compares by its coordinates,
	 * so two annotations that yield an identical rectangle keep only the entry put last.
	 */
	public Map<Rect, Bookmark> bookmarkRects = null;
	public Map<Rect, Marker> markerRects = null;
	public Map<Rect, Memo> memoRects = null;
	
	/**
	 * Set by canHandle and -1 until then; the two text numbers decide which bookmark belongs to
	 * this sheet.
	 */
	private int sheetNo = -1;
	private int topTextNo = -1, lastTextNo = -1;
	private int sheetWidth = 0;
	
	public AnnotationOverlay(Context context, MeclWrapper layout, int textOffset) {
		density = context.getResources().getDisplayMetrics().density;
		
		this.context = context;
		this.layout = layout;
		
		if (textOffset >= 0) {
			this.textOffset = textOffset;
		} else {
			this.textOffset = 0;
		}
	}

	/**
	 * Returns the index in getHighlights() of the marker whose area contains (x, y), or -1. When
	 * areas overlap, the largest index wins, which is the marker drawPage paints last and so on
	 * top.
	 */
	private int indexOfMarkerAt(int x, int y) {
		int newIndex = -1;
		
		// Built once per sheet: each marker's range is resolved into rects on the current sheet
		// and every rect maps back to its marker. The cache stays null when userData or its list
		// is null.
		if (markerRects == null) {
			final int sheetNo = this.sheetNo;
			
			Map<Rect, Marker> markerRects = null;
			
			if (userData != null) {
				final List<Marker> highlights = userData.getHighlights();
				
				if (highlights != null) {
					markerRects = new HashMap<Rect, Marker>();
					
					for (Marker marker : highlights) {
						final Rect[] rects = layout.getTextRangeAreas(sheetNo, marker.startPosition - textOffset, marker.endPosition - textOffset, null);
					
						if (rects != null) {
							for (int i=0; i<rects.length; i++) {
								markerRects.put(rects[i], marker);
							}
						}
					}					
				}
			}
			
			this.markerRects = markerRects;
		}
		
		if (userData != null) {
			final List<Marker> highlights = userData.getHighlights();
			
			if (highlights != null && markerRects != null) {
				for (Rect r : markerRects.keySet()) {
					if (r.contains(x, y)) {
						final int index = highlights.indexOf(markerRects.get(r));
						
						// For example, hits at indices 2 and 5 leave newIndex at 5; a marker no
						// longer in the list gives -1 and changes nothing.
						if (newIndex <= index) {
							newIndex = index;
						}
					}
				}
			}
		}
		
		return newIndex;
	}
	
	/**
	 * Square icon area in sheet coordinates, placed by the resource margins from the top-right
	 * corner. With sheetWidth 1000, size 40, right margin 10 and top margin 20 it is (950,
	 * 20)-(990, 60).
	 */
	private Rect getBookmarkRect() {
		final int size = context.getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_userdata_bookmark_icon_size);
		final int right = context.getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_userdata_bookmark_icon_right_margin);
		final int top = context.getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_userdata_bookmark_icon_top_margin);
		final Rect rect = new Rect(0, 0, size, size);
		rect.offset(sheetWidth - size - right, top);
		return rect;
	}
	
	/**
	 * Draws one memo as a rounded label holding up to ten characters of its text, plus a rounded
	 * icon badge. Both are positioned from imgRect in sheet coordinates and scaled through
	 * sheetParams. useMacro starts the layout at a corner of imgRect inset by the margin, instead
	 * of at the first character. The context parameter only decides whether the icon may be
	 * loaded.
	 */
	private void drawMemo(Canvas canvas,
			              Context context,
			              Memo memo, Rect imgRect, 
			              int charactorSize, int textDir,
			              boolean useMacro,
			              SheetDrawParams sheetParams) {
		synchronized (paint) {
			paint.reset();
			
			final int imageSize, imagePadding;
			final int labelPadding, labelMargin;
			final float labelRound;
			final Paint labelTextPaint = new Paint();
			final Paint labelPaint = new Paint();
			
			{
				final Resources res = this.context.getResources();
				
				imagePadding = sheetParams.getDrawSize(res.getDimensionPixelSize(ResourceIds.DimenId.mor_userdata_memo_icon_padding));
				labelPadding = sheetParams.getDrawSize(res.getDimensionPixelSize(ResourceIds.DimenId.mor_userdata_memo_label_padding));
				labelMargin = sheetParams.getDrawSize(res.getDimensionPixelSize(ResourceIds.DimenId.mor_userdata_memo_margin));
				labelRound = sheetParams.getDrawSize(res.getDimension(ResourceIds.DimenId.mor_userdata_memo_label_background_round));
				
				// The icon edge is 6/5 of the character size, taken before charactorSize itself
				// becomes a draw size. For a size of 20 that is 24 before scaling.
				imageSize = Math.round(sheetParams.getDrawSize(charactorSize*6f/5f));
				charactorSize = sheetParams.getDrawSize(charactorSize);
				
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				
				labelTextPaint.setColor(Color.WHITE);
				labelTextPaint.setAntiAlias(true);
				labelTextPaint.setTextSize(charactorSize);
				
				labelPaint.setColor(memoLabelColor);
				labelPaint.setAntiAlias(true);
				labelPaint.setShadowLayer(sheetParams.getDrawSize(res.getDimension(ResourceIds.DimenId.mor_userdata_memo_shadow_radius)),
						                  sheetParams.getDrawSize(res.getDimension(ResourceIds.DimenId.mor_userdata_memo_shadow_offset_x)),
						                  sheetParams.getDrawSize(res.getDimension(ResourceIds.DimenId.mor_userdata_memo_shadow_offset_y)),
						                  memoShadowColor);
			}
			
			if (context != null && memoIcon == null) {
				memoIcon = BitmapUtils.decodeResource(context.getResources(), 
						                              ResourceIds.DrawableId.mor_memo_indicator);
			}
			
			final RectF labelRect = new RectF();
			
			String label = memo.text;			
			float labelWidth = 0;
			
			if (label != null) {
				// A label longer than ten characters becomes its first ten plus an ellipsis, so at
				// most 13 characters are measured and drawn.
				if (label.length() > 10) {
					label = label.substring(0, 10) + "...";
				}
				
				// labelWidth is the sum of per-character advances and sets the label's length
				// along the text. It stays 0 for a null text, and then no label is drawn but the
				// badge position is still taken from labelRect.
				float[] charWidth = new float[label.length()];				
				labelTextPaint.getTextWidths(label, charWidth);
				
				for (int i = 0; i < charWidth.length; i++) {
					labelWidth += charWidth[i];
				}
			}
			
			// vertical text: the label is drawn rotated below the icon
			if (textDir == 1) {
				final int labelRectLastRight, labelRectLastBottom;
				
				{
					final int labelRectRight, labelRectTop;
					
					if (useMacro) {
						labelRectRight = sheetParams.getDrawPositionX(imgRect.right) - labelMargin;
						labelRectTop = sheetParams.getDrawPositionY(imgRect.top) + labelMargin;
					} else {
						// ascent() is negative, so subtracting it moves the start right by the
						// text height. The top is raised by the badge size plus margin and
						// paddings.
						labelRectRight = sheetParams.getDrawPositionX(imgRect.right) - (int) labelTextPaint.ascent() + labelPadding;
						labelRectTop = sheetParams.getDrawPositionY(imgRect.top) + charactorSize - labelPadding - (labelMargin + imageSize + imagePadding*2);
					}
					
					// Without useMacro the offsets cancel: the rotated text's origin lands at
					// imgRect.right and at imgRect.top plus one character size, both in draw
					// coordinates.
					labelRectLastRight = labelRectRight + (int) labelTextPaint.ascent() - labelPadding;
					labelRectLastBottom = labelRectTop + labelMargin + imageSize + imagePadding*2 + labelPadding;
				}
								
				// The box spans descent to ascent across the line and labelWidth along it, padded
				// on every side. Rotating 90 degrees about the origin turns the ascent side to the
				// right and runs the text downward into this box.
				labelRect.set(labelRectLastRight - (int) labelTextPaint.descent() - labelPadding, 
						      labelRectLastBottom - labelPadding, 
						      labelRectLastRight - (int) labelTextPaint.ascent() + labelPadding, 
						      labelRectLastBottom + labelWidth + labelPadding);
				
				if (label != null) {
					canvas.drawRoundRect(labelRect, labelRound, labelRound, labelPaint);
					
					canvas.save();
					canvas.rotate(90, labelRectLastRight, labelRectLastBottom);
					canvas.drawText(label, labelRectLastRight, labelRectLastBottom, labelTextPaint);
					canvas.restore();
				}
				
				// A missing icon skips only the badge, since the label has already been drawn.
				if (memoIcon == null) {
					return;
				}
				
				// The badge is right-aligned inside the label box's right edge and sits above the
				// box, separated by labelMargin; labelRect is then reused for the badge
				// background.
				final int memoIconLeft = (int) labelRect.right - (imageSize + imagePadding), 
						  memoIconTop = (int) labelRect.top - (labelMargin + imageSize + imagePadding),
						  memoIconRight = memoIconLeft + imageSize,
						  memoIconBottom = memoIconTop + imageSize;
				
				labelRect.set(memoIconLeft - imagePadding, 
						      memoIconTop - imagePadding, 
						      memoIconRight + imagePadding, 
						      memoIconBottom + imagePadding);
				canvas.drawRoundRect(labelRect, labelRound, labelRound, labelPaint);
				
				canvas.drawBitmap(memoIcon,
				                  new Rect(0, 0, memoIcon.getWidth(), memoIcon.getHeight()), 
				                  new Rect(memoIconLeft, memoIconTop, 
				                		   memoIconRight, memoIconBottom),
				                  paint);
			} else {
				final int labelRectLastLeft, labelRectLastTop;
				
				{
					final int labelRectLeft, labelRectTop;
					
					if (useMacro) {
						labelRectLeft = sheetParams.getDrawPositionX(imgRect.left) + labelMargin;
						labelRectTop = sheetParams.getDrawPositionY(imgRect.top) + labelMargin;
					} else {
						labelRectLeft = sheetParams.getDrawPositionX(imgRect.left) + charactorSize - labelPadding - (labelMargin + imageSize + imagePadding*2);
						labelRectTop = sheetParams.getDrawPositionY(imgRect.top) + (int) labelTextPaint.ascent() - labelPadding;
					}
					
					// Without useMacro the offsets cancel again: the baseline origin lands at
					// imgRect.left plus one character size and at imgRect.top.
					labelRectLastLeft = labelRectLeft + labelMargin + imageSize + imagePadding*2 + labelPadding;
					labelRectLastTop = labelRectTop - (int) labelTextPaint.ascent() + labelPadding;
				}
				
				labelRect.set(labelRectLastLeft - labelPadding, 
						      labelRectLastTop + (int) labelTextPaint.ascent() - labelPadding, 
						      labelRectLastLeft + labelWidth + labelPadding, 
						      labelRectLastTop + (int) labelTextPaint.descent() + labelPadding);

				if (label != null) {
					canvas.drawRoundRect(labelRect, labelRound, labelRound, labelPaint);
					
					canvas.drawText(label, labelRectLastLeft, labelRectLastTop, labelTextPaint);
				}
				
				if (memoIcon == null) {
					return;
				}
				
				// Here the badge sits to the left of the label, separated by labelMargin, with its
				// top one padding below the label box's top.
				final int memoIconLeft = (int) labelRect.left - (labelMargin + imageSize + imagePadding),
						  memoIconTop = (int) labelRect.top + imagePadding,
						  memoIconRight = memoIconLeft + imageSize,
						  memoIconBottom = memoIconTop + imageSize;
				
				labelRect.set(memoIconLeft - imagePadding, 
						      memoIconTop - imagePadding, 
						      memoIconRight + imagePadding, 
						      memoIconBottom + imagePadding);
				canvas.drawRoundRect(labelRect, labelRound, labelRound, labelPaint);

				canvas.drawBitmap(memoIcon,
				                  new Rect(0, 0, memoIcon.getWidth(), memoIcon.getHeight()), 
				                  new Rect(memoIconLeft, memoIconTop, 
				                		   memoIconRight, memoIconBottom),
				                  paint);
			}
		}
	}

	/**
	 * Fills each rect of one marker's range with a rounded rectangle, after mapping its corners
	 * from sheet to draw coordinates.
	 */
	private void drawMarker(Canvas canvas, Marker marker, Rect[] rects, boolean nega, SheetDrawParams sheetParams) {
		synchronized (paint) {
			paint.reset();
			
			final float radius =
					sheetParams.getDrawSize(context.getResources().getDimension(ResourceIds.DimenId.mor_userdata_marker_round));
			
			if (nega) {
				// halve each colour channel, keep alpha
				paint.setColor((marker.color & 0xff_00_00_00) | ((marker.color & 0x00_fe_fe_fe) >> 1));
			} else {
				paint.setColor(marker.color);
			}
			
			final RectF rectF = new RectF();
			
			for (int i = 0; i < rects.length; i++) {
				rectF.set(sheetParams.getDrawPositionX(rects[i].left),
						  sheetParams.getDrawPositionY(rects[i].top),
						  sheetParams.getDrawPositionX(rects[i].right),
						  sheetParams.getDrawPositionY(rects[i].bottom));
				canvas.drawRoundRect(rectF, radius, radius, paint);
			}
		}
	}
	
	/**
	 * The same lookup as indexOfMarkerAt over getLinks(): it returns the largest memo index whose
	 * area contains the point, or -1, and builds memoRects once per sheet.
	 */
	private int indexOfMemoAt(int x, int y) {
		int newIndex = -1;
		
		if (memoRects == null) {
			final int sheetNo = this.sheetNo;
			
			Map<Rect, Memo> memoRects = null;
			
			if (userData != null) {
				final List<Memo> links = userData.getLinks();
				
				if (links != null) {
					memoRects = new HashMap<Rect, Memo>();
					
					for (Memo memo : links) {
						final Rect[] rects = layout.getTextRangeAreas(sheetNo, memo.startPosition - textOffset, memo.endPosition - textOffset, null);
						
						if (rects != null) {
							for (int i=0; i<rects.length; i++) {
								memoRects.put(rects[i], memo);
							}
						}
					}
				}
			}
			
			this.memoRects = memoRects;
		}
		
		if (userData != null) {
			final List<Memo> links = userData.getLinks();
			
			if (links != null && memoRects != null) {
				for (Rect r : memoRects.keySet()) {
					if (r.contains(x, y)) {
						final int index = links.indexOf(memoRects.get(r));
						
						if (newIndex <= index) {
							newIndex = index;
						}
					}
				}
			}
		}
		
		return newIndex;
	}
	
	/**
	 * Paints the layers under the text. First comes a grey rounded fill over every memo's range on
	 * this sheet, then each marker in list order, so markers cover memo fills and later markers
	 * cover earlier ones. A range for which the layout returns null is skipped.
	 */
	@Override
	public final void drawPage(Canvas canvas, 
			                   SheetInfo sheet, 
			                   SheetParams sheetActual, 
			                   SheetDrawParams sheetParams) {
		if (userData != null) {
			final List<Memo> links = userData.getLinks();
			
			if (links != null) {
				for (Memo memo : links) {
					final Rect[] rects = layout.getTextRangeAreas(sheet.getSheetNo(), memo.startPosition - textOffset, memo.endPosition - textOffset, null);
					
					if (rects != null) {
						synchronized (paint) {
							paint.reset();							
							paint.setColor(highlightColor);
							paint.setAntiAlias(true);
							
							final float radius = sheetParams.getDrawSize(
									context.getResources().getDimension(ResourceIds.DimenId.mor_userdata_memo_background_round));
							final RectF rectF = new RectF();
							
							for (int i = 0; i < rects.length; i++) {
								rectF.set(sheetParams.getDrawPositionX(rects[i].left),
										  sheetParams.getDrawPositionY(rects[i].top),
										  sheetParams.getDrawPositionX(rects[i].right),
										  sheetParams.getDrawPositionY(rects[i].bottom));
								canvas.drawRoundRect(rectF, radius, radius, paint);
							}
						}
					}
				}
			}
		}
		
		// In negative display mode drawMarker darkens each marker colour.
		final boolean nega = sheetActual.nega;
		
		if (userData != null) {
			final List<Marker> highlights = userData.getHighlights();
			
			if (highlights != null) {
				for (Marker marker : highlights) {
					final Rect[] rects = layout.getTextRangeAreas(sheet.getSheetNo(),
							                                      marker.startPosition - textOffset,
							                                      marker.endPosition - textOffset,
							                                      null);
					
					if (rects != null) {
						drawMarker(canvas, marker, rects, nega, sheetParams);
					}
				}
			}
		}
	}

	/**
	 * Hit-tests in a fixed order: bookmark, then marker, then memo. The first hit fires its
	 * callback and consumes the event; otherwise false lets the tap through. viewX and viewY are
	 * compared directly with the layout rects.
	 */
	@Override
	public final boolean onTouchEvent(View v, MotionEvent ev, int viewX, int viewY) {
		if (listener != null && userData != null) {
			{
				final List<Bookmark> bookmarks = userData.getBookmarks();
				
				if (bookmarks != null && bookmarks.size() > 0) {
					// The cache holds at most one entry, with the icon area grown by half its size
					// on each side. A 40-pixel icon at (950, 20) gets the tap area (930, 0)-(1010,
					// 80).
					if (bookmarkRects == null) {
						Map<Rect, Bookmark> bookmarkRects = null;
						
						List<Bookmark> bookmarks_;
						
						if (userData != null && (bookmarks_ = userData.getBookmarks()) != null) {
							bookmarkRects = new HashMap<Rect, Bookmark>();
							
							// only the first bookmark on this sheet gets a touch area
							for (final Bookmark bookmark : bookmarks_) {
								if ((bookmark.position - textOffset) >= topTextNo &&
									(bookmark.position - textOffset) <= lastTextNo) {
									final Rect rect = getBookmarkRect();
									final int padW = rect.width() / 2;
									final int padH = rect.height() / 2;
									rect.left -= padW;
									rect.top -= padH;
									rect.right += padW;
									rect.bottom += padH;
									bookmarkRects.put(rect, bookmark);
									break;
								}
							}
						}
						
						this.bookmarkRects = bookmarkRects;
					}
					
					{
						int newIndex = -1;
						
						if (userData != null) {
							List<Bookmark> bookmarks_ = userData.getBookmarks();

							if (bookmarks_ != null && bookmarkRects != null) {
								for (Rect r : bookmarkRects.keySet()) {
									if (r.contains(viewX, viewY)) {
										final int index = bookmarks_.indexOf(bookmarkRects.get(r));
										
										if (newIndex <= index) {
											newIndex = index;
										}
									}
								}
							}
						}
						
						if (newIndex >= 0) {
							listener.onBookmarkTapped(newIndex);
							return true;
						}
					}
				}
			}
			
			{
				final List<Marker> highlights = userData.getHighlights();
				
				if (highlights != null && highlights.size() > 0) {
					final int index = indexOfMarkerAt(viewX, viewY);
					
					if (index >= 0) {
						final Marker marker = highlights.get(index);
						final Rect[] rects = layout.getTextRangeAreas(sheetNo, marker.startPosition - textOffset, marker.endPosition - textOffset, null);					
						
						if (rects != null && rects.length > 0) {
							// The last rect of the range is shifted by the gap between the event's
							// coordinates and viewX/viewY. It is then moved by the view's
							// on-screen origin when getGlobalVisibleRect succeeds.
							Rect rect = rects[rects.length-1];
							
							rect.offset((int) ev.getX() - viewX, (int) ev.getY() - viewY);
								
							if (rect != null) {
								final Rect viewRect = new Rect();
									
								if (v.getGlobalVisibleRect(viewRect)) {
									rect = new Rect(rect);
									rect.offset(viewRect.left, viewRect.top);
								}
							}
							
							listener.onMarkerMoved(rect, index);
							return true;
						}
					}
				}
			}
			
			{
				final List<Memo> links = userData.getLinks();
								
				if (links != null && links.size() > 0) {
					final int index = indexOfMemoAt(viewX, viewY);
					
					if (index >= 0) {
						listener.onMemoTapped(index);
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Clears all three tap caches so they are rebuilt for the new sheet, records the sheet's
	 * number, first and last text numbers and width, and always accepts.
	 */
	@Override
	public final boolean canHandle(SheetInfo sheet, int sheetWidth) {
		bookmarkRects = null;
		markerRects = null;
		memoRects = null;
		sheetNo = sheet.getSheetNo();
		topTextNo = sheet.getTopTextNo();
		lastTextNo = sheet.getLastTextNo();
		this.sheetWidth = sheetWidth;
		return true;
	}

	/**
	 * Draws above the text: a label and badge for each memo, then the ribbon for a bookmark on
	 * this sheet.
	 */
	@Override
	public final void drawOverlay(Canvas canvas, 
			              SheetInfo sheet, 
			              SheetParams sheetActual, 
			              SheetDrawParams sheetParams) {
		if (userData != null) {
			final List<Memo> links = userData.getLinks();
			
			if (links != null) {
				// Character size converted to pixels; with charactorSize 1440 and density 2 it is
				// round(1440*2*160/1440) = 320.
				final int charactorSize_ = Math.round(sheetActual.charactorSize*density*160f/1440f);
				
				for (Memo memo : links) {
					int charactorSize = charactorSize_;
					int textDir = sheetActual.direction;
					Context context = null;
					Rect rect = null;
					final Rect[] rects_ = layout.getTextRangeAreas(sheet.getSheetNo(), memo.startPosition - textOffset, memo.endPosition - textOffset, null);
					boolean useMacro = false;
					
					if (rects_ == null || rects_.length <= 0) {
						boolean found = false;
						
						// a memo without text area may be attached to an image
						if (sheet != null && memo.startPosition == memo.endPosition) {
							// Stops at the first image with a non-zero view mode whose text number
							// equals the memo position. The badge then anchors to that image's
							// rect, with horizontal layout and a character size of 12 dp.
							for (int i=0, imgCount = sheet.getImgCount(); (found == false) && (i < imgCount); i++) {
								final int currentViewMode, currentTextNo;
								final SheetImgInfo imgInfo = sheet.getImgInfo(i);
									
								if (imgInfo.getViewmode() != 0) {	
									currentViewMode = imgInfo.getViewmode();
									currentTextNo = imgInfo.getTextNo();				
									
									if (currentViewMode != 0 && 
										(memo.startPosition - textOffset) == currentTextNo) {
										found = true;
									}
									
									if (found) {
										context = this.context;
										useMacro = true;
										
										rect = imgInfo.getImgRect();
										textDir = 0;
										charactorSize = Math.round(12f*density);
									}
								}
							}
						}
												
						// A memo with no text area and no matching image is not drawn.
						if (!found) {
							continue;
						}						
					} else {
						useMacro = false;
						
						context = this.context;
						// The label anchors to the first rect of the range. Its direction comes
						// from the character at the memo's start, and the sheet's direction is
						// kept when that character is not found.
						rect = rects_[0];
						
						final SheetCharInfo charInfo = sheet.getCharInfoByTextNo(memo.startPosition - textOffset);
						
						if (charInfo != null) {
							textDir = charInfo.getTextDir();
						}
					}
					
					drawMemo(canvas,
							 context,
							 memo, rect,
							 charactorSize, textDir,
							 useMacro,
							 sheetParams);
				}
			}
		}
		
		if (userData != null) {
			final List<Bookmark> bookmarks = userData.getBookmarks();
			
			if (bookmarks != null) {
				for (final Bookmark bookmark : bookmarks) {
					// Only the first bookmark whose position falls in this sheet's inclusive text
					// range is drawn, the same one that gets a tap area in onTouchEvent.
					if ((bookmark.position - textOffset) >= sheet.getTopTextNo() &&
						(bookmark.position - textOffset) <= sheet.getLastTextNo()) {
						final Rect bookmarkRect = getBookmarkRect();
						// Converted to draw coordinates corner by corner; the shadow and corner
						// radius reuse the memo label dimensions.
						bookmarkRect.set(sheetParams.getDrawPositionX(bookmarkRect.left),
		  				                 sheetParams.getDrawPositionY(bookmarkRect.top),
		  				                 sheetParams.getDrawPositionX(bookmarkRect.right),
		  				                 sheetParams.getDrawPositionY(bookmarkRect.bottom));
						synchronized (paint) {
							paint.reset();
							
							final Resources res = this.context.getResources();
							final float radius = sheetParams.getDrawSize(
									res.getDimension(ResourceIds.DimenId.mor_userdata_memo_label_background_round));
							
							paint.reset();
							paint.setColor(bookmarkColor);
						    paint.setAntiAlias(true);
							paint.setShadowLayer(sheetParams.getDrawSize(res.getDimension(ResourceIds.DimenId.mor_userdata_memo_shadow_radius)),
					                  sheetParams.getDrawSize(res.getDimension(ResourceIds.DimenId.mor_userdata_memo_shadow_offset_x)),
					                  sheetParams.getDrawSize(res.getDimension(ResourceIds.DimenId.mor_userdata_memo_shadow_offset_y)),
					                  bookmarkShadowColor);
						    canvas.drawRoundRect(new RectF(bookmarkRect), radius, radius, paint);
						    
						    paint.setAntiAlias(true);
							paint.setStyle(Paint.Style.FILL);
							paint.setColor(Color.WHITE);
							
							// ribbon shape of the bookmark icon
							final int left = bookmarkRect.left,
		  				              top = bookmarkRect.top,
		  				              width = bookmarkRect.width(),
		  				              height = bookmarkRect.height();
							// For a 30x30 icon at (0, 0) the points are (10, 3.75), (20, 3.75),
							// (20, 26.25), (15, 22) and (10, 26.25). That makes a strip with a
							// notch cut into its bottom, and filling closes the path back to the
							// start.
							path.reset();
							path.moveTo(left + width*0.333333f, top + height*0.125f);
							path.lineTo(left + width*0.666667f, top + height*0.125f);
							path.lineTo(left + width*0.666667f, top + height*0.875f);
							path.lineTo(left + width*0.5f, top + height*0.733333f);
							path.lineTo(left + width*0.333333f, top + height*0.875f);
							canvas.drawPath(path, paint);
						}
						
						break;
					}
				}
			}
		}
	}
}
