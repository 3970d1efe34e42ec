/*
 * Holds one stored memo: start and end text positions, the body text it is attached to, a label, a
 * comment, a version, update and registration times in epoch milliseconds, and a UUID. The full
 * constructor stamps both times with the current time and creates a random UUID.
 */
package jp.co.dalvozo.mcbook.userdata;

import java.util.Date;
import java.util.UUID;

import jp.co.dalvozo.mcbook.MCBookUserdata;

/**
 * メモ（付箋）。MemoStore の一行。
 */
public class Memo {
	public int version = 0;
	public int startPosition = 0;
	public int endPosition = 0;
	// メモを付けた本文
	public String text = null;
	public String label = null;
	public String comment = null;
	public long updateDate = 0;
	public long registrationDate = 0;
	public String uuid = null;
	// 本文と注の見開き構成の書籍か
	public boolean multiPage = false;

	public Memo() {
	}

	public Memo(int startPosition, int endPosition, String text, String label, String comment) {
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.text = text;
		this.label = label;
		this.comment = comment;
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
		// The label becomes the userdata title; text and multiPage are not copied.
		userdata.title = label;
		userdata.comment = comment;
	}
}
