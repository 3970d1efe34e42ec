/*
 * A View that keeps a text or image selection on a rendered sheet and draws it: tinted rounded
 * rectangles with the selected characters redrawn on top, teardrop handles at both ends, and a
 * magnifier strip while the user presses or drags. Touch entry points turn view touches into text
 * numbers through the SelectionRenderer callback, edit pendingSelection, and pass it through
 * onSelectionEnd or setSelectionInfo, which copies it into selection and looks up the handle
 * rectangles. onDraw reads only selection, together with the offset and scale from updateDrag and
 * the touch point from setSelectionRange. setSelectionCallback must be called before any selection
 * work; several helpers dereference the callback without a null check.
 */
package jp.co.dalvozo.mcbook.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import java.util.Arrays;

import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.ui.SelectionController;
import jp.co.dalvozo.mcbook.ui.SheetViewCallback;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.RangeColor;
import jp.co.dalvozo.mecl.SheetCharInfo;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;

public class SheetSelectionView extends View implements SelectionController {

	/**
	 * Shadow colours for the magnifier frame: the light one when the sheet colours are inverted,
	 * the dark one otherwise.
	 */
	private static final int SHADOW_LIGHT = Color.argb(0xc0, 0xff, 0xff, 0xff);
	private static final int SHADOW_DARK = Color.argb(0xc0, 0x00, 0x00, 0x00);
	
	/**
	 * Display density, used to turn the fixed dp sizes (2, 40, 45, 60) into pixels.
	 */
	private final float density;
	private final int markSize;
	
	/**
	 * Scratch objects reused on every draw so drawing allocates less; blocks that reset paint
	 * synchronize on it.
	 */
	private final Paint paint = new Paint();
	private final RectF arcRect = new RectF();
	private final android.graphics.Rect tempRect = new android.graphics.Rect(); 
	private final Path path = new Path();
	private final RangeColor rangeColor = new RangeColor();
	
	private SheetViewCallback sheetViewCallback = null;
	private SheetDrawUtils.SheetDrawCallback sheetDrawCallback = null;
	private SelectionController.SelectionRenderer selectionCallback = null;
	
	/**
	 * When pressing or dragging is true on a text selection, onDraw draws the magnifier in place
	 * of the handles.
	 */
	private boolean pressing  = false;
	private boolean dragging  = false;
    /**
     * searching switches the highlight colours, hides the handles and dims the background.
     */
    private boolean searching = false;
    /**
     * true in single-marker mode (first touch with no pending rects); extendSelectionTo then snaps
     * to whole units through selectTextAt instead of stretching from an anchor.
     */
    private boolean tracking = false;
    
	/**
	 * Rects are in sheet coordinates. startTextPosition is the anchor and endTextPosition the
	 * moving end, in either order, with -1 meaning no selection. textPositions holds the same
	 * range sorted ascending.
	 */
	static final class SelectionInfo {
		android.graphics.Rect[] rects = null;
		int[] textPositions = new int[2];
		int startTextPosition = -1;
		int endTextPosition = 0;
		boolean imageSelection = false;
		
		public final boolean hasRects() {
			return rects != null && rects.length > 0;
		}
		
		@Override
		public final String toString() {
			return
				"{ rects=" + (rects != null ? TextUtils.join(",", rects) : null) + 
				", textPositions=" + Arrays.toString(textPositions) + 
				", startTextPosition=" + startTextPosition + 
				", endTextPosition=" + endTextPosition + 
				", isImageSelection=" + imageSelection + " }";
		}
	};
    /**
     * selection is what onDraw paints; pendingSelection is the working copy the touch handlers
     * edit. setSelectionInfo copies the fields but shares the rects array by reference.
     */
    private final SelectionInfo selection = new SelectionInfo();
    private final SelectionInfo pendingSelection = new SelectionInfo();
    
	private SheetDrawUtils.SheetDrawParams drawParams = new SheetDrawUtils.SheetDrawParams();
	private int offsetX = 0;
	private int offsetY = 0;
	private float scale = 1.0f;
	/**
	 * Sheet rectangles of the first and last selected characters, rebuilt in setSelectionInfo and
	 * used to place the handles.
	 */
	private android.graphics.Rect startRect = null;
	private android.graphics.Rect endRect = null;
 
	private SheetDrawUtils.SheetDrawParams bitmapDrawParams = new SheetDrawUtils.SheetDrawParams();

	/**
	 * Last touch point in sheet coordinates; onDraw maps it to view space with toViewX/toViewY to
	 * place and centre the magnifier.
	 */
	private int touchX = 0;
	private int touchY = 0;
    /**
     * Reused across frames and reallocated only when the strip size changes.
     */
    private Bitmap magnifierBitmap = null;
	
	public SheetSelectionView(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		markSize = getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_sheet_selection_mark_size);
	}

	/**
	 * Builds a teardrop inside a markSize square that has one corner at (x,y). A 270 degree arc
	 * leaves out the quarter facing that corner, and the line back to (x,y), closed by the fill,
	 * forms the tip. The four cases differ only in which corner the square sits on.
	 */
	private void drawSelectionMark(Canvas canvas, int x, int y, boolean vertical, boolean isStart) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(0xff146fe1);
		paint.setStyle(Paint.Style.FILL);

		path.reset();
		
		if (vertical) {
			if (isStart) {
				arcRect.set(x, y - markSize, x + markSize, y);
				path.moveTo(x, y);
				path.addArc(arcRect, 90.0f, -270.0f);
				path.lineTo(x, y);
				canvas.drawPath(path, paint);
			} else {
				arcRect.set(x, y, x + markSize, y + markSize);
				path.moveTo(x, y);
				path.addArc(arcRect, 270.0f, 270.0f);
				path.lineTo(x, y);
				canvas.drawPath(path, paint);
			}
		} else {
			if (isStart) {
				arcRect.set(x - markSize, y, x, y + markSize);
				path.moveTo(x, y);
				path.addArc(arcRect, 270.0f, -270.0f);
				path.lineTo(x, y);
				canvas.drawPath(path, paint);
			} else {
				arcRect.set(x, y, x + markSize, y + markSize);
				path.moveTo(x, y);
				path.addArc(arcRect, 270.0f, 270.0f);
				path.lineTo(x, y);
				canvas.drawPath(path, paint);
			}
		}
	}
	
	/**
	 * Paints each rect as a rounded fill in selectedTextColor and collects their union in sheet
	 * coordinates. It then redraws gaiji images and characters, with textColor applied only to
	 * startTextNo..endTextNo, into a canvas cut down to that union. It returns with nothing drawn
	 * when there is no sheet, no rects or an end of -1.
	 */
	private void drawSelectionRects(final Canvas canvas, final int startTextNo, final int endTextNo, final android.graphics.Rect[] rects, final int textColor, final int selectedTextColor, SheetDrawUtils.SheetDrawParams params) {
		final SheetInfo sheetInfo;
		if (selectionCallback != null)
			sheetInfo = selectionCallback.getCurrentSheetInfo();
		else
			sheetInfo = null;
		
		if (sheetInfo == null || startTextNo == -1 || endTextNo == -1 || rects == null)
			return;
		
        // Corner radius of 2dp, scaled the same way as the sheet content.
        final float radius = params.getDrawSize(density * 2.0f);
		
		synchronized (paint) {
	        // 選択文字
	        paint.reset();
	        paint.setAntiAlias(true);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setColor(selectedTextColor);
	        
	        android.graphics.Rect boundingRect = null;
	        
            for (int i = 0; i < rects.length; i++) {
				arcRect.set(
			    	params.getDrawPositionX(rects[i].left),
			    	params.getDrawPositionY(rects[i].top),
			    	params.getDrawPositionX(rects[i].right),
			    	params.getDrawPositionY(rects[i].bottom)
		    	);
			    
	            canvas.drawRoundRect(arcRect, radius, radius, paint);
	            
		    	// The first rect seeds tempRect and later rects grow it, so the union always lives
		    	// in the shared tempRect.
		    	if (boundingRect == null) {
		    		boundingRect = tempRect;
		    		boundingRect.set(rects[i]);
		    	} else
					boundingRect.set(
						Math.min(boundingRect.left,   rects[i].left),
						Math.min(boundingRect.top,    rects[i].top),
						Math.max(boundingRect.right,  rects[i].right),
						Math.max(boundingRect.bottom, rects[i].bottom)
					);
            }
            
            if (boundingRect != null) {
		    	// Clamps the union to the visible window, which in sheet units runs from
		    	// -offset/scale to (-offset+size)/scale. Example: offsetX -200, width 1000, scale
		    	// 2 gives x 100..600.
		    	boundingRect.set(
		    		Math.max(boundingRect.left,   Math.round(-params.offsetX / params.scalingFactor)),
		    		Math.max(boundingRect.top,    Math.round(-params.offsetY / params.scalingFactor)),
		    		Math.min(boundingRect.right,  Math.round((-params.offsetX + params.width) / params.scalingFactor)),
		    		Math.min(boundingRect.bottom, Math.round((-params.offsetY + params.height) / params.scalingFactor))
				);
		    	
		    	// 縮小のための処理
		    	final int infoX = Math.round(boundingRect.left * params.scalingFactor);
		    	// infoX/infoY are the union's origin in scaled pixels, before the view offset is
		    	// applied.
		    	final int infoY = Math.round(boundingRect.top  * params.scalingFactor);
		    	canvas.save();
		    	
		    	// setMatrix replaces the canvas matrix and moves the origin to the union's screen
		    	// position. clippedParams then uses offsets of -infoX/-infoY so that the union's
		    	// origin lands at canvas (0,0). Example: left 100, scale 2, offsetX -150 gives
		    	// translation 50, and sheet x 100 maps to 200-200+50=50, which matches the
		    	// unclipped 100*2-150.
		    	final Matrix matrix = new Matrix();
		        matrix.postTranslate(params.offsetX + infoX, params.offsetY + infoY);
		        canvas.setMatrix(matrix);
		        
		    	final SheetDrawUtils.SheetDrawParams clippedParams = new SheetDrawUtils.SheetDrawParams();
		    	clippedParams.set(
		    		Math.round(boundingRect.width()  * params.scalingFactor),
		    		Math.round(boundingRect.height() * params.scalingFactor),
	    			Math.round(-infoX),
        			Math.round(-infoY),
	    			params.scalingFactor
	    		);
		    	params = clippedParams;
            }
            
            // An empty clamped union, where the selection lies fully off-screen, skips the
            // character pass.
            if (params.width > 0 && params.height > 0) {
		    	// 選択文字
		        final RangeColor[] rc = new RangeColor[]{ rangeColor };
		        rc[0].mStart = startTextNo;
		        rc[0].mEnd   = endTextNo;
		        rc[0].mColor = textColor;
		        
		        SheetDrawUtils.drawSheetInfoGaijiImages(canvas, sheetInfo, null, true, false, params, sheetDrawCallback);
		        SheetDrawUtils.drawSheetInfoCharacters(canvas, sheetInfo, rc, true, false, params);
            }
	        
	        // restore is paired with the save that ran only when a union existed.
	        if (boundingRect != null) {
				canvas.restore();
	        }
		}
	}

	/**
	 * An image selection is one rect, with start and end both set to the image's text number.
	 */
	private void selectImage(SheetImgInfo imageInfo) {
		if (selectionCallback == null)
			return;
		
        pendingSelection.startTextPosition = imageInfo.getTextNo();
        pendingSelection.endTextPosition   = imageInfo.getTextNo();
        pendingSelection.imageSelection    = true;

        pendingSelection.rects = new android.graphics.Rect[]{imageInfo.getImgRect()};
        pendingSelection.textPositions[0] = pendingSelection.startTextPosition;
        pendingSelection.textPositions[1] = pendingSelection.endTextPosition;
        setSelectionInfo(pendingSelection);
	}
	
	/**
	 * Gaiji images and normal characters can be selected; anything else, or a missing sheet,
	 * cannot. Callers must have set selectionCallback.
	 */
	private boolean isSelectable(int textNo) {
        final SheetInfo sheetInfo = selectionCallback.getCurrentSheetInfo();
        if (sheetInfo == null)
        	return false;
        
        if (sheetInfo.getGaijiInfoByTextNo(textNo) != null) {
        	// 外字イメージ
        	return true;
        }
        
        SheetCharInfo charInfo = sheetInfo.getCharInfoByTextNo(textNo);
        if (charInfo != null && charInfo.isNormal()) {
        	// 通常の文字
        	return true;
        }
        
        return false;
	}

	/**
	 * Sheet to view coordinates. Example: x 10, scale 1.5, offsetX 20 gives 35.
	 */
	private int toViewX(int x) {
		return Math.round(x * scale) + offsetX;
	}

	private int toViewY(int y) {
		return Math.round(y * scale) + offsetY;
	}
	
	private void selectSingle(int textNo) {
		if (selectionCallback == null)
			return;
		
	    pendingSelection.startTextPosition = textNo;
	    pendingSelection.endTextPosition   = textNo;
	    pendingSelection.imageSelection    = false;
	        
	    pendingSelection.rects = selectionCallback.getSelectionRects(pendingSelection.startTextPosition, pendingSelection.endTextPosition, pendingSelection.textPositions);
		setSelectionInfo(pendingSelection);
	}
	
	/**
	 * Negative numbers, meaning no character was hit, are ignored. Outside tracking mode the
	 * anchor is kept, unless the previous selection was an image or empty, in which case textNo
	 * becomes the anchor. onSelectionEnd accepts the ends in either order.
	 */
	private void extendSelectionTo(int textNo) {
		if (selectionCallback == null)
			return;
		
		if (textNo < 0)
			return;
		
		if (tracking) {
			selectTextAt(textNo);
			return;
		}

		if (pendingSelection.imageSelection || pendingSelection.startTextPosition < 0)	// イメージ選択からの復帰 or 新規選択
		    pendingSelection.startTextPosition = textNo;
		
		onSelectionEnd(pendingSelection.startTextPosition, textNo);
	}
	
	/**
	 * Does nothing if textNo is already inside the drawn selection. Otherwise it widens to the
	 * unit range the callback returns for the character, falling back to that single character.
	 */
	private void selectTextAt(int textNo) {
		final SheetInfo sheetInfo = selectionCallback.getCurrentSheetInfo();
		if (sheetInfo == null)
			return;
		
		final int topTextNo = sheetInfo.getTopTextNo();
		
        // 選択点の文字がすでに選択範囲の中にあった場合、何もしない
		if (selection.hasRects() && textNo >= getSelectedStartPosition() && textNo <= getSelectedEndPosition()) {
			return;
		}
		
        if (!isSelectable(textNo))
        	return;

        final int[] range = selectionCallback.getCharIds(textNo, topTextNo);
        if (range != null) {
            // 選択単位まで選択範囲を広げる
            onSelectionEnd(range[0], range[1]);
        } else
            selectSingle(textNo);
	}

	/**
	 * Stores the sheet offset and scale that toViewX/Y and onDraw use. postInvalidate allows calls
	 * from any thread.
	 */
	@Override
	public synchronized void updateDrag(int x, int y, float scale) {
		this.offsetX = x;
		this.offsetY = y;
		this.scale = scale;
		postInvalidate();
	}

	@Override
	public final boolean isSelecting() {
		return selection.imageSelection;
	}

	/**
	 * x and y must be in sheet coordinates, the same space as the rects.
	 */
	@Override
	public final boolean isPositionSelected(int x, int y) {
		if (selection.rects != null) {
			for (int i = 0; i < selection.rects.length; i++) {
				if (selection.rects[i].contains(x, y)) {
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public void setSelectionRange(int x, int y) {
        touchX = x;
        touchY = y;
        postInvalidate();
	}
	
	@Override
	public final boolean hasSelection() {
		return selection.hasRects();
	}

	@Override
	public final boolean isMarkerSelected() {
		return selection.imageSelection;
	}

	@Override
	public final void clearSelection() {
		if (selectionCallback == null)
			return;
		
        pendingSelection.startTextPosition = -1;
        pendingSelection.endTextPosition   = -1;
        pendingSelection.rects = null;
        
        pendingSelection.textPositions[0] = pendingSelection.startTextPosition;
        pendingSelection.textPositions[1] = pendingSelection.endTextPosition;
        setSelectionInfo(pendingSelection);
	}

	@Override
	public final void selectRange(int x, int y) {
        if (selectionCallback == null)
            return;

        if (pendingSelection.rects != null) {
        	tracking = false;	// 2箇所マーカーの処理に移行
        	
            final int pos = selectionCallback.getCharAt(x, y);
            
            // どちらのカーソールを操作するか判定する
            final android.graphics.Rect[] startRect = selectionCallback.getSelectionRects(pendingSelection.startTextPosition, pendingSelection.startTextPosition, null);
            final android.graphics.Rect[] endRect   = selectionCallback.getSelectionRects(pendingSelection.endTextPosition,   pendingSelection.endTextPosition,   null);
            if (startRect != null && startRect.length > 0 && endRect != null && endRect.length > 0) {
                final float startDistance = (float)(Math.pow(x - startRect[0].centerX(), 2) + Math.pow(y - startRect[0].centerY(), 2));
                final float endDistance   = (float)(Math.pow(x - endRect[0].centerX(),   2) + Math.pow(y - endRect[0].centerY(),   2));
                
                if (startDistance < endDistance)	// 始点側のカーソールが選ばれた場合
                {
				    int tmpWork = pendingSelection.startTextPosition;
				    pendingSelection.startTextPosition = pendingSelection.endTextPosition;
				    pendingSelection.endTextPosition   = tmpWork;
                }
            } else if (startRect != null && startRect.length > 0) {
                int tmpWork = pendingSelection.startTextPosition;
                pendingSelection.startTextPosition = pendingSelection.endTextPosition;
                pendingSelection.endTextPosition   = tmpWork;
            }

            // An unselectable character re-extends to the current moving end, which reapplies the
            // previous range.
            if (isSelectable(pos)) { // 選択不可文字をハイライトから除外する
            	extendSelectionTo(pos);
            } else { // 選択不可文字をハイライトから除外する
            	// 選択不可の場合、前回の選択範囲を維持する(pendingSelection の変更は不要)
            	extendSelectionTo(pendingSelection.endTextPosition);
            }
        } else {
            // With no pending rects this is a fresh single-marker selection; an image under the
            // touch wins over text.
            tracking = true;	// 1本マーカーの処理に移行
        	
            final SheetImgInfo imageInfo = selectionCallback.getSheetImage(x, y);
            if (imageInfo != null) {
            	selectImage(imageInfo);
            	return; 
            }
            
            final int pos = selectionCallback.getCharAt(x, y);
			selectTextAt(pos);
        }

	}
	
	@Override
	public final void onSelectionStart(int x, int y) {
		if (selectionCallback == null)
            return;

        int pos = selectionCallback.getCharAt(x, y);

        if (isSelectable(pos)) // 選択不可文字をハイライトから除外する
        	extendSelectionTo(pos);
	}
	
	@Override
	public void onSelectionEnd(int startTextNo, int endTextNo) {
		final SheetInfo sheetInfo = selectionCallback.getCurrentSheetInfo();
		if (sheetInfo == null) {
			return;
		}
		MeCL.FindAlttextResult res = selectionCallback.findAltText(startTextNo);
		if (res != null) {
			if (res.targetCommandType == MeCL.FindAlttextResult.MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_GAIJI) {
				// startTextNoが外字に含まれる場合、外字の始まりから始点とする
				startTextNo = res.targetCommandBeginTextNo;
			} else if (res.targetCommandType == MeCL.FindAlttextResult.MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_IMG) {
				// startTextNoが画像注釈の先頭に一致する場合、画像選択とする
				final int imgInfoCount = sheetInfo.getImgCount();
				// Linear scan for the image whose text number matches; with no match the range
				// falls through to a text selection.
				for (int i = 0; i < imgInfoCount; i++) {
					final SheetImgInfo imgInfo = sheetInfo.getImgInfo(i);
					if (imgInfo.getTextNo() == res.targetCommandBeginTextNo) {
			            selectImage(imgInfo);
						return;
					}
				}
			}
		}

		res = selectionCallback.findAltText(endTextNo);
		if (res != null) {
			if (res.targetCommandType == MeCL.FindAlttextResult.MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_GAIJI) {
				// endTextNoが外字に含まれる場合、外字の先頭を終端とする
				endTextNo = res.targetCommandBeginTextNo;
			}
		}

		pendingSelection.startTextPosition = startTextNo;
		pendingSelection.endTextPosition = endTextNo;
		pendingSelection.imageSelection = false;
		pendingSelection.rects = selectionCallback.getSelectionRects(endTextNo, startTextNo, pendingSelection.textPositions);

		// Sorts textPositions because the anchor may lie after the moving end. Example: start 50,
		// end 20 gives [20,50].
		if (pendingSelection.textPositions[0] > pendingSelection.textPositions[1]) {
			int textPosition = pendingSelection.textPositions[0];
			pendingSelection.textPositions[0] = pendingSelection.textPositions[1];
			pendingSelection.textPositions[1] = textPosition;
		}
		setSelectionInfo(pendingSelection);
	}

	@Override
	public int getSelectedEndPosition() {
		return selection.textPositions[1];
	}

	@Override
	public int getSelectedStartPosition() {
		return selection.textPositions[0];
	}

	public int getSelectedUserDataIndex() {
		return -1;
	}

	@Override
	public android.graphics.Rect getSelectionBaseRect() {
		if (selection.rects != null && selection.rects.length > 0) {
			final android.graphics.Rect last = selection.rects[selection.rects.length - 1];
			if (last != null) {
				return new android.graphics.Rect(
					toViewX(last.left),
					toViewY(last.top),
					toViewX(last.right),
					toViewY(last.bottom)
				);
			}
		}
		
		return null;
	}

	@Override
	public int getSelectionStartDistanceThreshould() {
		return 30;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
        // Rebuilt on every frame from the current view size and the last updateDrag values.
        drawParams.set(getWidth(), getHeight(), offsetX, offsetY, scale);
		
        // An image selection gets a translucent fill over its single rect, in a different colour
        // while searching.
        if (selection.imageSelection) {
	        final android.graphics.Rect[] imageRects = selection.rects;
	        final int imageSelectionColor = searching ? 0x80FF0000 : 0x804e93e8; 
        
	        if (imageRects != null) {
        		synchronized (paint) {
        			if (imageRects.length > 0) {
		                // Draw selection
		                paint.reset();
		                paint.setStyle(Paint.Style.FILL);
		                paint.setColor(imageSelectionColor);
		                arcRect.set(
		                	toViewX(imageRects[0].left),
		                	toViewY(imageRects[0].top),
		                	toViewX(imageRects[0].right),
		                	toViewY(imageRects[0].bottom)
		                );
		                canvas.drawRect(arcRect, paint);
        			}
        		}
	        }
        } else {
        	drawSelectionRects(
            	canvas,
            	selection.textPositions[0],
            	selection.textPositions[1],
            	selection.rects,
        		searching ? 0xff0000 : 0xffffff,
        		searching ? 0xffffffff : 0xff4e93e8,
        		drawParams
        	);
        }

        // The magnifier replaces the handles while pressing or dragging a text selection.
        if ((pressing || dragging) && !selection.imageSelection) {
	        	final SheetInfo sheetInfo;
	        	if (selectionCallback != null)
	        		sheetInfo = selectionCallback.getCurrentSheetInfo();
	        	else
	        		sheetInfo = null;
	        	
	        	if (sheetInfo != null) {
		        	int dir;
		
		        	// dir 1 is treated as vertical text, as the handle code also does, and is the
		        	// default without a sheetViewCallback. Vertical text uses a 60dp wide strip at
		        	// full height; otherwise the strip is full width and 60dp tall.
		        	if (sheetViewCallback != null)
			        	dir = sheetViewCallback.getDirection();
		            else
		            	dir = 1;
		
		        	int bitmapWidth;
		            int bitmapHeight;

		            android.graphics.Rect bitmapRect = null;
		            
		            // If the anchor lies after the moving end, the moving end is the lower
		            // position textPositions[0], so the magnifier follows that character;
		            // otherwise it follows textPositions[1].
		            if (selectionCallback != null && (selection.startTextPosition > selection.endTextPosition)) {
		            	// 始点寄りに選択カーソルがある場合
		            	SheetCharInfo startCharInfo = sheetInfo.getCharInfoByTextNo(selection.textPositions[0]);
		            			
		            	if (startCharInfo != null)
		            		dir = startCharInfo.getTextDir();
		            	
		            	final android.graphics.Rect[] loupeRects = selectionCallback.getSelectionRects(selection.textPositions[0], selection.textPositions[0], null);
		            	if (loupeRects != null && loupeRects.length > 0)
		            		bitmapRect = loupeRects[0];
		            } else {
		            	// 始点寄りに選択カーソルがない場合
		            	final SheetCharInfo endCharInfo = sheetInfo.getCharInfoByTextNo(selection.textPositions[1]);
		            			
		            	if (endCharInfo != null)
		            		dir = endCharInfo.getTextDir();
		            	
		            	final android.graphics.Rect[] loupeRects = selectionCallback.getSelectionRects(selection.textPositions[1], selection.textPositions[1], null);
		            	if (loupeRects != null && loupeRects.length > 0)
		            		bitmapRect = loupeRects[0];
		            }
		            
		            if (dir == 1) {
		                bitmapWidth  = Math.round(60.0f * density);
		                bitmapHeight = this.getHeight();
		            } else {
		                bitmapWidth  = this.getWidth();
		                bitmapHeight = Math.round(60.0f * density);
		            }
		            
		            // Reallocated only when the required size differs, for example after the view
		            // resizes.
		            if (magnifierBitmap == null || magnifierBitmap.getWidth() != bitmapWidth || magnifierBitmap.getHeight() != bitmapHeight) {
		        		magnifierBitmap = BitmapUtils.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		            }
		            
		            if (magnifierBitmap != null) {
			    		final boolean isSepiaSheet;
			    		if (sheetViewCallback != null)
			    			isSepiaSheet = sheetViewCallback.isInvertColors();
			    		else
			    			isSepiaSheet = false;
			    		
		                // Draw to Bitmap
		                final Canvas c = new Canvas(magnifierBitmap);
		                
		                final float drawMagX, drawMagY;
		                final float bitmapWidthCenter;
		                final float bitmapHeightCenter;
		                
		                // draw to Bitmap
		                float magnifierRate = 1.5f;
		                // Scales the followed character so its width (vertical) or height
		                // (horizontal) becomes 45dp, with 1.5 when no rect or a zero size is
		                // known. Example: density 2 and width 30 give 90/30 = 3.
		                if (bitmapRect != null)
		                	if (dir == 1) {
			                	if (bitmapRect.width() <= 0)
			                        magnifierRate = 1.5f;
			                    else
			                        magnifierRate = (45.0f * density) / bitmapRect.width();
			                } else {
			                	if (bitmapRect.height() <= 0)
			                        magnifierRate = 1.5f;
			                    else
			                        magnifierRate = (45.0f * density) / bitmapRect.height();
			                }
		
		                // By default the magnified touch point sits mid-strip across the strip and
		                // at its on-screen position along the strip, so the content lines up with
		                // the finger.
		                if (dir == 1) {
		                    drawMagX         = touchX * magnifierRate;
		                    drawMagY         = touchY * magnifierRate;
		                    bitmapWidthCenter  = bitmapWidth / 2;
		                    bitmapHeightCenter = (touchY * scale) + offsetY;
		                } else {
		                    drawMagX         = touchX * magnifierRate;
		                    drawMagY         = touchY * magnifierRate;
		                    bitmapWidthCenter  = (touchX * scale) + offsetX;
		                    bitmapHeightCenter = bitmapHeight / 2;
		                }
		
		                int drawX = -(int)(drawMagX - bitmapWidthCenter);
		                int drawY = -(int)(drawMagY - bitmapHeightCenter);
		                
		                // 選択文字を中心にする
		                if (bitmapRect != null) {
		                    if (dir == 1)
		                        drawX = Math.round(-bitmapRect.centerX() * magnifierRate) + (bitmapWidth / 2);
		                    else
		                        drawY = Math.round(-bitmapRect.centerY() * magnifierRate) + (bitmapHeight / 2);
		                }
		                
		                // set BitmapDrawParam
		                synchronized (bitmapDrawParams) {
		                    // The callback first paints the sheet into the bitmap, then the
		                    // selection is overlaid in the fixed non-search colours.
		                    bitmapDrawParams.set(bitmapWidth, bitmapHeight, drawX, drawY, magnifierRate);
		                    
		                    if (selectionCallback != null)
		                    	selectionCallback.drawSelection(c, sheetInfo, bitmapDrawParams);
		                    
		                    drawSelectionRects(
		                    	c,
		                    	selection.textPositions[0],
		                    	selection.textPositions[1],
		                    	selection.rects,
		                    	0xffffff,
		                    	0xff4e93e8,
		                    	bitmapDrawParams
		                    );
		                }
		                
		                int drawPointX;
		                int drawPointY;
		                
		                // draw point
		                if (dir == 1) {
		                    drawPointX = toViewX(touchX) - bitmapWidth + Math.round(-40.0f * density);
		
		                    // スクリーンの外に出ない位置とする
		                    if (drawPointX < 0)
		                        drawPointX = toViewX(touchX) - Math.round(-40.0f * density);
		
		                    drawPointY = 0;
		                } else {
		                	drawPointX = 0;
		                    drawPointY = toViewY(touchY) - bitmapHeight + Math.round(-40.0f * density);
		
		                    // スクリーンの外に出ない位置とする
		                    if (drawPointY < 0)
		                        drawPointY = toViewY(touchY) - Math.round(-40.0f * density);
		                }
		                
		                // A solid frame with a drop shadow is drawn first so the transparent parts
		                // of the bitmap have a backdrop.
		                arcRect.set(drawPointX, drawPointY, drawPointX + bitmapWidth, drawPointY + bitmapHeight);
		
		                synchronized (paint) {
		                    paint.reset();
		                    paint.setColor(isSepiaSheet ? Color.BLACK : Color.WHITE);
		                    paint.setShadowLayer(4.0f * density, 1.0f * density, 1.0f * density, isSepiaSheet ? SHADOW_LIGHT : SHADOW_DARK);
		                    canvas.drawRect(arcRect, paint);
		                }
		                canvas.drawBitmap(magnifierBitmap, drawPointX, drawPointY, null);
		            }
	            }
        } else {
        	final SheetInfo sheetInfo;
    		if (selectionCallback != null)
    			sheetInfo = selectionCallback.getCurrentSheetInfo();
    		else
    			sheetInfo = null;
        	
        	// Handles are shown only when not searching, the selection has rects and a sheet is
        	// available.
        	if (!searching && selection.hasRects() && sheetInfo != null) {
	            // 開始位置のハトノメ
	            final SheetCharInfo startCharInfo = sheetInfo.getCharInfoByTextNo(selection.textPositions[0]);
	            final android.graphics.Rect startRect = this.startRect;
	            if (startCharInfo != null && startRect != null) {
	            	final boolean vertical;
	            	final int markX;
	            	final int markY;
	            	
	            	// For vertical text the start handle hangs from the first character's
	            	// top-right corner; for horizontal text it hangs from the bottom-left. The end
	            	// handle uses the last character's bottom-right corner in both cases.
	            	if (startCharInfo.getTextDir() == 1) {
	            		markX = toViewX(startRect.right);
	            		markY = toViewY(startRect.top);
	            		vertical = true;
	            	} else {
	            		markX = toViewX(startRect.left);
	            		markY = toViewY(startRect.bottom);
	            		vertical = false;
	            	}
	            	
	                drawSelectionMark(canvas, markX, markY, vertical, true);
	            }
	
	            // 終了位置のハトノメ
	            final SheetCharInfo endCharInfo = sheetInfo.getCharInfoByTextNo(selection.textPositions[1]);
	            final android.graphics.Rect endRect = this.endRect;
	            if (endCharInfo != null && endRect != null) {
	            	final boolean vertical;
	            	final int markX;
	            	final int markY;
	            	
	            	if (endCharInfo.getTextDir() == 1) {
	            		markX = toViewX(endRect.right);
	            		markY = toViewY(endRect.bottom);
	            		vertical = true;
	            	} else {
	            		markX = toViewX(endRect.right);
	            		markY = toViewY(endRect.bottom);
	            		vertical = false;
	            	}
	            	
	    	        drawSelectionMark(canvas, markX, markY, vertical, false);
	            }
        	}
        }
		
		super.onDraw(canvas);
	}

	@Override
	public void setDragging(boolean dragging) {
		this.dragging = dragging;
		postInvalidate();
	}

	@Override
	public void setPressing(boolean pressing) {
		this.pressing  = pressing;
		postInvalidate();
	}

    @Override
    public void setSearching(boolean searching) {
        this.searching = searching;

        // Searching dims the whole view with translucent black; otherwise the background is fully
        // transparent.
        setBackgroundColor(
            this.searching
            ?  Color.argb(0x40, 0, 0, 0)
            : Color.argb(0x00, 0, 0, 0)
        );

        postInvalidate();
    }

    public void setSelectionCallback(SelectionRenderer selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

	/**
	 * Copies the given fields into selection; the rects array is shared, not cloned. It then looks
	 * up the first and last character rects for the handles. The change check compares positions
	 * and the image flag only, so a change to rects alone does not trigger the redraw. The redraw
	 * is posted to run later on the view's thread.
	 */
	public synchronized void setSelectionInfo(SelectionInfo selection) {
		CompatUtils.setLayerTypeCompat(this, View.LAYER_TYPE_SOFTWARE);
		
		// データが変更されているか否かを判定する
		final boolean isModified =
			this.selection.textPositions[0] != selection.textPositions[0] ||
			this.selection.textPositions[1] != selection.textPositions[1] ||
			this.selection.startTextPosition != selection.startTextPosition ||
			this.selection.endTextPosition != selection.endTextPosition ||
			this.selection.imageSelection != selection.imageSelection;
		
		this.selection.rects = selection.rects;
		this.selection.textPositions[0] = selection.textPositions[0];
		this.selection.textPositions[1] = selection.textPositions[1];
		this.selection.startTextPosition = selection.startTextPosition;
		this.selection.endTextPosition = selection.endTextPosition;
		this.selection.imageSelection = selection.imageSelection;
		
		if (selectionCallback != null) {
			// 矩形座標を再計算
			startRect = null;
			endRect = null;
			
			if (this.selection.textPositions[0] >= 0) {
				final android.graphics.Rect[] rects = selectionCallback.getSelectionRects(this.selection.textPositions[0], this.selection.textPositions[0], null);
				if (rects != null && rects.length > 0) {
					this.startRect = rects[0];
				}
			}
			
			if (this.selection.textPositions[1] >= 0) {
				final android.graphics.Rect[] rects = selectionCallback.getSelectionRects(this.selection.textPositions[1], this.selection.textPositions[1], null);
				if (rects != null && rects.length > 0) {
					this.endRect = rects[0];
				}
			}
		}

		final boolean isChanged = isModified;
		post(new Runnable(){
			@Override
			public final void run() {
				if (isChanged)
					postInvalidate();
			}
		});
	}

	public void setSheetDrawCallback(SheetDrawUtils.SheetDrawCallback sheetDrawCallback) {
		this.sheetDrawCallback = sheetDrawCallback;
	}

	public void setSheetViewCallback(SheetViewCallback sheetViewCallback) {
		this.sheetViewCallback = sheetViewCallback;
	}

}
