/*
 * Turns page-update callbacks from a SheetView into message 2 on a Handler. The message carries a
 * MessageData with the view and its three int arguments. Messages are sent only while enabled is
 * set and zipStream is non-null.
 */
package jp.co.dalvozo.mcbook;

import android.os.Handler;
import android.os.Message;

import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.mcbook.annotation.SheetView;
import jp.co.dalvozo.mecl.SheetInfo;

final class PageChangeHandler implements SheetView.OnPageUpdatedListener {
	final class MessageData {
		private SheetView sheetView;
		
		private int first;
		private int second;
		
		private int third;
		
		public MessageData(final SheetView sheetView, final int first, final int second, final int third) {
			this.sheetView = sheetView;
			this.first = first;
			this.second = second;
			this.third = third;
		}
	}
	
	private boolean enabled;
	private Handler handler;
	
	private ZipOutputStream zipStream;
	
	@Override
	public final void onPageUpdated(final SheetView sheetView, final int sheetIndex, final int viewId, final int splitIndex) {
		if (enabled) {
			if (zipStream != null) {
				final Message msg = handler.obtainMessage(2, new MessageData(sheetView, sheetIndex, viewId, splitIndex));
				
				long delay = 0;
				
				final SheetInfo sheetInfo = sheetView.getCurrentSheetInfo();
				// When the current sheet reports a positive WPageCount, delivery waits 500 ms.
				// Otherwise the message is sent with no delay.
				if (sheetInfo != null && sheetInfo.getWPageCount() > 0) {
					delay = 500;
				}
				
				handler.sendMessageDelayed(msg, delay);
			}
		}
	}
}
