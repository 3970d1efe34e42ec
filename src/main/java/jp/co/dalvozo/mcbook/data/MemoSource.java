/*
 * Plain holder for one book's display settings. Every field starts at 0 or false, except
 * audiobookSpeaker, which starts at -1.
 */
package jp.co.dalvozo.mcbook.data;

/**
 * 書籍ごとの表示設定。ContentSettingsTable に内容IDごとに保存する。
 */
public class MemoSource {
	public int fontSize = 0;
	public int lineFeed = 0;
	public int charFeed = 0;
	public int kanjiFont = 0;
	public int kanaFont = 0;
	public int romanFont = 0;
	public int textColor = 0;
	public int direction = 0;
	public int ruby = 0;
	public int column = 0;
	public int disableMihiraki = 0;
	public int background = 0;
	public boolean negativeColor = false;
	public int pageEffect = 0;
	public int searchEngine = 0;
	public int audiobookSpeaker = -1;
	public int audiobookSpeed = 0;
	// 旧形式の設定の移行でのみ使う（保存しない）
	public int fontWeight = 0;
	public int downloadFontId = 0;
	public int marginLevel = 0;
}
