/*
 * Holds the display settings as public fields, with three setters that clamp size and spacing
 * values into fixed ranges. copyFrom, the copy constructor and equals each cover all fourteen
 * fields. A field added here must be added to copyFrom, equals and toString, or copies and
 * comparisons will silently miss it.
 */
package jp.co.dalvozo.mcbook.annotation;

public final class SheetParams {
	// 表示方向
	public int direction;
	// ルビ
	public int ruby;
	// 自動段区切り
	public int autoColumn;
	// 見開き無効
	public int disableMihiraki;
	// 漢字フォント
	public int kanjiFont;
	// かなフォント
	public int kanaFont;
	// 半角欧文フォント
	public int romanFont;
	// 文字サイズ
	public int charactorSize;
	// 文字送り
	public int charactorFeed;
	// 行送り
	public int lineFeed;
	// 文字色
	public int textColor;
	// 背景色
	public int background = 0;
	// 背景反転
	public boolean nega;
	// ページエフェクト
	public int pageEffect = 1;

	public SheetParams() {
	}

	/**
	 * src must not be null, because copyFrom dereferences it at once.
	 */
	public SheetParams(SheetParams src) {
		copyFrom(src);
	}

	/**
	 * Clamps to 50..160, so 200 is stored as 160 and 30 as 50; writing the public field directly
	 * skips this clamp.
	 */
	public final void setCharactorSize(int value) {
		if(value < 50) {
			value = 50;
		}
		else if(value > 160) {
			value = 160;
		}
		charactorSize = value;
	}

	/**
	 * Clamps to 10..14, so 9 becomes 10 and 20 becomes 14.
	 */
	public final void setCharactorFeed(int value) {
		if(value < 10) {
			value = 10;
		}
		else if(value > 14) {
			value = 14;
		}
		charactorFeed = value;
	}

	/**
	 * Clamps to 15..19, so 25 becomes 19 and 3 becomes 15.
	 */
	public final void setLineFeed(int value) {
		if(value < 15) {
			value = 15;
		}
		else if(value > 19) {
			value = 19;
		}
		lineFeed = value;
	}

	/**
	 * Overwrites every field of this instance with the values from src; all fields are primitives,
	 * so the two objects share no state afterwards.
	 */
	public final void copyFrom(SheetParams src) {
		direction = src.direction;
		ruby = src.ruby;
		autoColumn = src.autoColumn;
		disableMihiraki = src.disableMihiraki;
		kanjiFont = src.kanjiFont;
		kanaFont = src.kanaFont;
		romanFont = src.romanFont;
		charactorSize = src.charactorSize;
		charactorFeed = src.charactorFeed;
		lineFeed = src.lineFeed;
		textColor = src.textColor;
		background = src.background;
		nega = src.nega;
		pageEffect = src.pageEffect;
	}

	@Override
	public final boolean equals(Object o) {
		boolean result = false;
		// A null argument, or one that is not a SheetParams, is unequal.
		if(o != null && o instanceof SheetParams) {
			SheetParams value = (SheetParams)o;

			// The do-while(false) block works as an early-exit chain: the first differing field
			// breaks out with result still false, and only a full match reaches result = true.
			do {
				if(direction != value.direction) {
					break;
				}
				if(ruby != value.ruby) {
					break;
				}
				if(autoColumn != value.autoColumn) {
					break;
				}
				if(disableMihiraki != value.disableMihiraki) {
					break;
				}
				if(kanjiFont != value.kanjiFont) {
					break;
				}
				if(kanaFont != value.kanaFont) {
					break;
				}
				if(romanFont != value.romanFont) {
					break;
				}
				if(charactorSize != value.charactorSize) {
					break;
				}
				if(charactorFeed != value.charactorFeed) {
					break;
				}
				if(lineFeed != value.lineFeed) {
					break;
				}
				if(textColor != value.textColor) {
					break;
				}
				if(background != value.background) {
					break;
				}
				if(nega != value.nega) {
					break;
				}
				if(pageEffect != value.pageEffect) {
					break;
				}

				result = true;
			} while(false);
		}
		return result;
	}

	@Override
	public final String toString() {
		// Lists every field in declaration order, each labelled with an m prefix.
		StringBuilder sb = new StringBuilder();
		sb.append("SheetParams [");
			sb.append("mDirection=");sb.append(direction);
			sb.append(", mRuby=");sb.append(ruby);
			sb.append(", mAutoColumn=");sb.append(autoColumn);
			sb.append(", mDisableMihiraki=");sb.append(disableMihiraki);
			sb.append(", mKanjiFont=");sb.append(kanjiFont);
			sb.append(", mKanaFont=");sb.append(kanaFont);
			sb.append(", mRomanFont=");sb.append(romanFont);
			sb.append(", mCharactorSize=");sb.append(charactorSize);
			sb.append(", mCharactorFeed=");sb.append(charactorFeed);
			sb.append(", mLineFeed=");sb.append(lineFeed);
			sb.append(", mTextColor=");sb.append(textColor);
			sb.append(", mBackground=");sb.append(background);
			sb.append(", mNega=");sb.append(nega);
			sb.append(", mPageEffect=");sb.append(pageEffect);
		sb.append("]");
		return sb.toString();
	}
}
