/*
 * A view that paints two translucent strips on the left and right edges, each tapArea percent of
 * the width, and maps a tap's x position to an action code. It stays invisible until onEnter and
 * hides again on onExit; reset only schedules a redraw.
 */
package jp.co.dalvozo.mcbook.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import jp.co.dalvozo.mcbook.setting.CommonSetting;
import jp.co.dalvozo.mcbook.ui.ActionHandler;

/**
 * タップの応答範囲を表すフレームです。
 */
public class SheetTapAreaView extends View implements ActionHandler {

	private static final int TAP_COLOR = Color.argb(0x65, 0x00, 0x86, 0xcd);

	private final Rect rect;
	private final Paint paint;
	private final CommonSetting setting;

	/**
	 * インスタンスを生成します。
	 */
	public SheetTapAreaView(Context context, CommonSetting setting) {
		super(context);

		this.rect = new Rect();
		this.paint = new Paint();
		this.setting = setting;

		paint.setColor(TAP_COLOR);
		setVisibility(View.INVISIBLE);
	}

	@Override
	public void onEnter() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void onExit() {
		setVisibility(View.INVISIBLE);
	}

	@Override
	public void reset() {
		postInvalidate();
	}

	@Override
	public int onAction(SheetView sheetView, int x, int y, int screenWidth, int screenHeight) {
		// Multiplying before dividing keeps integer precision: with screenWidth 1080 and tapArea
		// 10, width is 108, so x below 108 hits the left strip and x from 972 up hits the right.
		int width = screenWidth * setting.tapArea / 100;
		int direction = (sheetView != null ? sheetView.getDirection() : 1);

		// A null sheetView counts as direction 1. Direction 1 maps the left edge to 1 and the
		// right edge to 2, any other direction swaps them, and the middle returns 3.
		if (x < width) {
			if (direction == 1)
				return 1;
			else
				return 2;
		} else if (x >= screenWidth - width) {
			if (direction == 1)
				return 2;
			else
				return 1;
		} else {
			return 3;
		}
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Uses the same percentage as onAction, so the painted strips match the tap zones.
		int areaWidth = width * setting.tapArea / 100;

		rect.set(0, 0, areaWidth, height);
		canvas.drawRect(rect, paint);

		rect.set(width - areaWidth, 0, width, height);
		canvas.drawRect(rect, paint);
	}
}
