/*
 * Serializable holder for an old-format marker range with its colour and comment. The fixed
 * serialVersionUID of 1 must stay unchanged for stored objects to deserialize.
 */
package jp.co.dalvozo.mcbook.data;

import java.io.Serializable;

/**
 * 旧形式でファイル "<prefix>_mkr" に直列化されていたマーカー。
 */
public class MarkerSource implements Serializable {
	private static final long serialVersionUID = 1L;
	public int startPosition;
	public int endPosition;
	public int color;
	public String comment;
}
