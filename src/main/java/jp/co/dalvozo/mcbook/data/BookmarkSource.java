/*
 * Serializable holder for an old-format bookmark. serialVersionUID is fixed at 1 so that stored
 * objects keep deserializing.
 */
package jp.co.dalvozo.mcbook.data;

import java.io.Serializable;

/**
 * 旧形式でファイル "<prefix>_bkf" に直列化されていたしおり。
 */
public class BookmarkSource implements Serializable {
	private static final long serialVersionUID = 1L;
	public int textPosition;
	public String title;
}
