/*
 * Copies viewer settings between ViewerInfo, SheetParams, MemoSource, BookInfo and CommonSetting.
 * readViewerSettings fills SheetParams from ViewerInfo. extractSettings and applySettings move the
 * same fourteen fields in opposite directions between SheetParams and MemoSource, so a field added
 * to one should be added to the other, or it is lost on a round trip. The remaining methods each
 * copy single values such as bibliographic data, rotation or search engine.
 */
package jp.co.dalvozo.mcbook;

import android.text.TextUtils;

import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.data.BookInfo;
import jp.co.dalvozo.mcbook.setting.CommonSetting;
import jp.co.dalvozo.mcbook.data.MemoSource;
import jp.co.dalvozo.mecl.ViewerInfo;

public final class ViewerSettings {	
	/**
	 * Overwrites the layout, font, colour, background and page-effect fields of sheetParams with
	 * values from viewerInfo. Character size and both feeds go through setters rather than direct
	 * field writes.
	 */
	public static void readViewerSettings(final ViewerInfo viewerInfo, final SheetParams sheetParams) {
		sheetParams.direction = viewerInfo.getDirection();
		sheetParams.ruby = viewerInfo.getRuby();
		sheetParams.autoColumn = viewerInfo.getDanNum();
		sheetParams.kanjiFont = viewerInfo.getFontIdKanji();
		sheetParams.kanaFont = viewerInfo.getFontIdKana();
		sheetParams.romanFont = viewerInfo.getFontIdRoman();
		sheetParams.setCharactorSize(viewerInfo.getCharSize());
		sheetParams.setCharactorFeed(viewerInfo.getCharFeed());
		sheetParams.setLineFeed(viewerInfo.getLineFeed());
		sheetParams.textColor = viewerInfo.getCharColor();
		sheetParams.disableMihiraki = viewerInfo.getDisableMihiraki();
		
		// Background 4 is stored as background 0 with nega set to true. Any other value passes
		// through unchanged with nega false, so 4 never reaches sheetParams.background.
		final int background = viewerInfo.getBackground();
		if (background == 4) {
			sheetParams.background = 0x00;
			sheetParams.nega = true;
		} else {
			sheetParams.background = background;
			sheetParams.nega = false;
		}
		
		sheetParams.pageEffect = viewerInfo.getPageEffect();
	}
	
	/**
	 * Points the font numbers at fonts the viewer info lists, once its fonts are known.
	 */
	public static void apply(final ViewerInfo viewerInfo, final SheetParams sheetParams) {
		McBookUtils.findFontNumbers(viewerInfo, sheetParams);
	}
	
	public static void applyRotation(final ViewerInfo viewerInfo, final CommonSetting commonSetting) {
		// Any nonzero device rotation sets rotated to true. Only zero clears it.
		commonSetting.rotated = viewerInfo.getDeviceRotation() != 0;
	}
	
	/**
	 * MeCLから書誌情報を取得する
	 * 
	 * @param viewerInfo 書誌情報を含むViewerInfoのインスタンス
	 * @param bookInfo 書誌情報を取得する対象となるBookInfoのインスタンス
	 * @see ViewerInfo#getBIContentName()
	 * @see ViewerInfo#getBIContentKana()
	 * @see ViewerInfo#getBIAuthor1()
	 * @see ViewerInfo#getBIAuthorKana1()
	 * @see ViewerInfo#getBIAuthor2()
	 * @see ViewerInfo#getBIAuthorKana2()
	 * @see ViewerInfo#getBIPublisher()
	 * @see ViewerInfo#getBIPublisherKana()
	 * @see ViewerInfo#getBIKeyWord()
	 * @see ViewerInfo#getBITarget()
	 * @see ViewerInfo#getBIGenre()
	 * @see ViewerInfo#getBICover()
	 * @see ViewerInfo#getBICoverThumbnail()
	 */
	static void readBookInfo(final ViewerInfo viewerInfo, final BookInfo bookInfo) {
		bookInfo.title = viewerInfo.getBIContentName();
		bookInfo.titleRuby = viewerInfo.getBIContentKana();
		bookInfo.author1 = viewerInfo.getBIAuthor1();
		bookInfo.author1Ruby = viewerInfo.getBIAuthorKana1();
		bookInfo.author2 = viewerInfo.getBIAuthor2();
		bookInfo.author2Ruby = viewerInfo.getBIAuthorKana2();
		bookInfo.publisher = viewerInfo.getBIPublisher();
		bookInfo.publisherRuby = viewerInfo.getBIPublisherKana();
		bookInfo.keyword = viewerInfo.getBIKeyWord();
		bookInfo.target = viewerInfo.getBITarget();
		bookInfo.genre = viewerInfo.getBIGenre();
		// Only the presence of the cover and thumbnail strings is kept, as booleans. Empty or null
		// strings give false.
		bookInfo.cover = !TextUtils.isEmpty(viewerInfo.getBICover());
		bookInfo.thumbnail = !TextUtils.isEmpty(viewerInfo.getBICoverThumbnail());
	}
	
	/**
	 * Copies SheetParams into the fields MemoSource uses. Its counterpart is applySettings, which
	 * reads the same fields back.
	 */
	static void extractSettings(final SheetParams sheetParams, final MemoSource memoSource) {
		memoSource.fontSize = sheetParams.charactorSize;
		memoSource.lineFeed = sheetParams.lineFeed;
		memoSource.charFeed = sheetParams.charactorFeed;
		memoSource.kanjiFont = sheetParams.kanjiFont;
		memoSource.kanaFont = sheetParams.kanaFont;
		memoSource.romanFont = sheetParams.romanFont;
		memoSource.textColor = sheetParams.textColor;
		memoSource.direction = sheetParams.direction;
		memoSource.ruby = sheetParams.ruby;
		memoSource.column = sheetParams.autoColumn;
		memoSource.disableMihiraki = sheetParams.disableMihiraki;
		memoSource.background = sheetParams.background;
		memoSource.negativeColor = sheetParams.nega;
		memoSource.pageEffect = sheetParams.pageEffect;
	}
	
	static void applySettings(final MemoSource memoSource, final SheetParams sheetParams) {
		// Size and feeds go through setters, as in readViewerSettings, rather than being written
		// straight into the fields that extractSettings reads.
		sheetParams.setCharactorSize(memoSource.fontSize);
		sheetParams.setLineFeed(memoSource.lineFeed);
		sheetParams.setCharactorFeed(memoSource.charFeed);
		sheetParams.kanjiFont = memoSource.kanjiFont;
		sheetParams.kanaFont = memoSource.kanaFont;
		sheetParams.romanFont = memoSource.romanFont;
		sheetParams.textColor = memoSource.textColor;
		sheetParams.direction = memoSource.direction;
		sheetParams.ruby = memoSource.ruby;
		sheetParams.autoColumn = memoSource.column;
		sheetParams.disableMihiraki = memoSource.disableMihiraki;
		sheetParams.background = memoSource.background;
		sheetParams.nega = memoSource.negativeColor;
		sheetParams.pageEffect = memoSource.pageEffect;
	}
	
	public static void applySearchEngine(final ViewerInfo viewerInfo, final MemoSource memoSource) {
		// Copies the search engine value as returned, with no check or mapping.
		memoSource.searchEngine = viewerInfo.getSearchEngine();
	}
}
