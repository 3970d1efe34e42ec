/*
 * Contract for adding, labelling, colouring, removing and listing bookmarks, highlights, memos and
 * notes; some methods take a cid and others a cfi, and the getters return lists of Bookmark,
 * Marker and Memo.
 */
package jp.co.dalvozo.mcbook.ui;

import java.util.List;

import jp.co.dalvozo.mcbook.userdata.Bookmark;
import jp.co.dalvozo.mcbook.userdata.Marker;
import jp.co.dalvozo.mcbook.userdata.Memo;

/**
 * アノテーションに共通するコントローラーインターフェース.
 * 
 */
public interface AnnotationController {
	void addBookmark(int cid);

	void setLabel(int cid, String label);

	void addMemo(int cfi, String tag, String memolabel);

	void setColor(int cid, int color);

	void addNote(int cfi, int lutohp, String body, String label, String text);

	void setHighlight(int cid, int start, int length);

	String getNoteText(int cfi, int id);

	void removeBookmark(int cid);

	void removeHighlight(int cid);

	void removeMemo(int cid);

	List<Bookmark> getBookmarks();

	List<Marker> getHighlights();

	List<Memo> getLinks();

}
