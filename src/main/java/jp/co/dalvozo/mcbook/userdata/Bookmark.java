/*
 * Holds one stored bookmark: a text position and a label, with a version, update and registration
 * times in epoch milliseconds, and a UUID. Only the two-argument constructor stamps both times
 * with the current time and creates a random UUID. fillUserData copies these fields into an
 * MCBookUserdata.
 */
package jp.co.dalvozo.mcbook.userdata;

import java.util.Date;
import java.util.UUID;

import jp.co.dalvozo.mcbook.MCBookUserdata;

/**
 * しおり。BookmarkStorage の一行（一覧のしおり、または最後に読んだ位置）。
 */
public class Bookmark {
	public int version = 0;
	// テキスト番号
	public int position = 0;
	public String label = null;
	public long updateDate = 0;
	public long registrationDate = 0;
	public String uuid = null;

	public Bookmark() {
	}

	public Bookmark(int position, String label) {
		this.position = position;
		this.label = label;
		// 新しく作るものには識別子と登録日時を付ける
		registrationDate = updateDate = new Date().getTime();
		uuid = UUID.randomUUID().toString();
	}

	/**
	 * ホストに渡す MCBookUserdata に位置とラベルを書き込む
	 */
	public void fillUserData(MCBookUserdata userdata) {
		userdata.version = version;
		userdata.uuid = uuid;
		userdata.timeStamp = new Date(updateDate);
		userdata.textPosition = position;
		userdata.title = label;
	}
}
