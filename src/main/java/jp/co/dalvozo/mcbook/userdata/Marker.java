/*
 * Holds one stored marker: start and end text positions, an ARGB color, a comment text, a version,
 * update and registration times in epoch milliseconds, and a UUID. The full constructor stamps
 * both times with the current time and creates a random UUID. fillUserData copies the fields into
 * an MCBookUserdata.
 */
package jp.co.dalvozo.mcbook.userdata;

import android.graphics.Color;

import java.util.Date;
import java.util.UUID;

import jp.co.dalvozo.mcbook.MCBookUserdata;

/**
 * マーカー。MarkersTable の一行。
 */
public class Marker {
	// 選べるマーカーの色（先頭が既定色）
	public static final int[] COLORS = {
		0xffffff00, 0xffff80c0, 0xff80ffff, 0xff80ff80, 0xffffb040
	};

	public int version = 0;
	public int startPosition = 0;
	public int endPosition = 0;
	public int color = COLORS[0];
	public String text = null;
	public long updateDate = 0;
	public long registrationDate = 0;
	public String uuid = null;
	// 本文と注の見開き構成の書籍か
	public boolean multiPage = false;

	public Marker() {
	}

	public Marker(int startPosition, int endPosition, int color, String text) {
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.color = color;
		this.text = text;
		// 新しく作るものには識別子と登録日時を付ける
		registrationDate = updateDate = new Date().getTime();
		uuid = UUID.randomUUID().toString();
	}

	public void setMultiPage(boolean multiPage) {
		this.multiPage = multiPage;
	}

	public void fillUserData(MCBookUserdata userdata) {
		userdata.version = version;
		userdata.uuid = uuid;
		userdata.timeStamp = new Date(updateDate);
		userdata.textPosition = startPosition;
		userdata.textPositionTail = endPosition;
		// The ARGB int is split into channels of 0 to 255 and the alpha is dropped; for example,
		// 0xffff80c0 gives red 255, green 128 and blue 192.
		userdata.colorRed = Color.red(color);
		userdata.colorGreen = Color.green(color);
		userdata.colorBlue = Color.blue(color);
		userdata.comment = text;
	}
}
