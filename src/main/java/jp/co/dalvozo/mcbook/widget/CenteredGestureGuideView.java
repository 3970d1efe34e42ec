/*
 * Shows a gesture guide centred on a touch point. showGuideAt turns a fixed dp offset into pixels
 * using the display density captured at construction, and sets frame-layout margins so the view's
 * centre lands at (x, y + offset). It then picks the guide string and the numbers passed to
 * setGuide according to the mode.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import jp.co.dalvozo.mcbook.ResourceIds;

public class CenteredGestureGuideView extends GestureGuideView {
	private final float density;
	
	// vertical offset of the guide, in dp
	private static final float GUIDE_Y_OFFSET_DP = -16.0f;
	
	public CenteredGestureGuideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		density = context.getResources().getDisplayMetrics().density;
	}
	
	public final void showGuideAt(int x, int y, int mode) {
		// Example: at density 2.0 the offset is round(2.0 * -16) = -32 px, so the guide's centre
		// sits 32 px above y.
		int offsetY = Math.round(density * GUIDE_Y_OFFSET_DP);
		
		// position adjustment
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
		// Clearing gravity lets the left and top margins alone place the view, so the layout's own
		// gravity cannot move it off the point.
		layoutParams.gravity = Gravity.NO_GRAVITY;
		int halfWidth = getWidth() / 2;
		int halfHeight = getHeight() / 2;
		layoutParams.setMargins(
				x - halfWidth,
				y + offsetY - halfHeight,
				getWidth() - (x + halfWidth),
				getHeight() - (y + offsetY + halfHeight));
		setLayoutParams(layoutParams);

		// set guide text
		switch (mode) {
		// Modes 2 and 3 share the resume text and differ only in the second number; every other
		// mode gets the pause text.
		case 2:
			setGuide(getResources().getString(ResourceIds.StringId.mor_gesture_guide_fast_forward_resume),
					2, 8, null);
			break;
		case 3:
			setGuide(getResources().getString(ResourceIds.StringId.mor_gesture_guide_fast_forward_resume),
					2, 2, null);
			break;
		default:
			setGuide(getResources().getString(ResourceIds.StringId.mor_gesture_guide_fast_forward_pause),
					2, 10, null);
			break;
		}
	}
}
