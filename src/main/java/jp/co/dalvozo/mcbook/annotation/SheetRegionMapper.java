/*
 * Turns a tap position into an action code by finding which border cell of the view area it hits
 * and looking that cell up in a tap-area table from CommonSetting. The table is chosen by the
 * view's direction setting. The ActionHandler lifecycle methods do nothing here.
 */
package jp.co.dalvozo.mcbook.annotation;

import jp.co.dalvozo.mcbook.setting.CommonSetting;
import jp.co.dalvozo.mcbook.ui.ActionHandler;

public final class SheetRegionMapper implements ActionHandler {

	private final CommonSetting layoutTables;

	public SheetRegionMapper(CommonSetting layoutTables) {
		this.layoutTables = layoutTables;
	}

	@Override
	public final void onEnter() {
	}

	@Override
	public final void onExit() {
	}

	@Override
	public final void reset() {
	}

	@Override
	public final int getType() {
		return 0;
	}

	// Splits the area into a 4x4 grid and numbers the border cells
	// (top row 0-3, left/right 4-7, bottom row 8-11); inner cells are -1.
	@Override
	public final int onAction(SheetView sheetView, int x, int y, int w, int h) {
		int result = 0;
		int region = -1;

		// Integer division sets the cell edges; for example, w = 400 gives column edges at 100,
		// 200 and 300.
		int w_div4 = w / 4;
		int h_div4 = h / 4;

		int w_div2 = w / 2;
		int h_div2 = h / 2;

		int w_mul3_div4 = w * 3 / 4;
		int h_mul3_div4 = h * 3 / 4;

		do {
			// column
			if(x < w_div4) {
				region = 0;
			}
			else if(x < w_div2) {
				region = 1;
			}
			else if(x < w_mul3_div4) {
				region = 2;
			}
			else {
				region = 3;
			}

			if(y < h_div4) {
				break;
			}
			// In the second row only the outer columns count, the left becoming 4 and the right 5.
			// With w = 400 and h = 800, the tap x = 350, y = 300 gives column 3, then cell 5.
			if(y < h_div2) {
				// filter
				if(region != 0) {
					if(region == 3) {
						region = 5;
					}
					else {
						region = -1;
						break;
					}
				}
				else {
					region = 4;
				}
			}
			else {
				if(y < h_mul3_div4) {
					// filter
					if(region == 0) {
						region = 6;
					}
					else if(region == 3) {
						region = 7;
					}
					else {
						region = -1;
						break;
					}
				}
				else {
					// column
					switch(region) {
					case 0:region = 8;break;
					case 1:region = 9;break;
					case 2:region = 10;break;
					case 3:region = 11;break;
					default:region = 8;break;
					}
				}
			}
		} while(false);

		// Inner cells return 3 without consulting the table; with a null sheetView, border cells
		// return 0.
		if(region == -1) {
			result = 3;
		}
		else {
			if(sheetView != null) {
				int[] layout = null;
				do {
					SheetParams params = sheetView.getParams();
					if(params.direction == 1) {
						layout = layoutTables.verticalTapArea;
					}
					else {
						layout = layoutTables.horizontalTapArea;
					}
				} while(false);

				// Table values 1 and 2 pass through as the result; any other value, or a cell
				// beyond the table's length, leaves result at 0.
				if(region >= 0 && region < layout.length) {
					switch(layout[region]) {
					case 1:
						result = 1;
						break;
					case 2:
						result = 2;
						break;
					}
				}
			}
		}
		return result;
	}
}
