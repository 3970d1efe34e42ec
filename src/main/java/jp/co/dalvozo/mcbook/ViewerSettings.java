package jp.co.dalvozo.mcbook;

import android.text.TextUtils;

import jp.co.dalvozo.mcbook.annotation.SheetParams;
import jp.co.dalvozo.mcbook.data.BookInfo;
import jp.co.dalvozo.mcbook.data.CommonSetting;
import jp.co.dalvozo.mcbook.data.MemoSource;
import jp.co.dalvozo.mecl.ViewerInfo;

public final class ViewerSettings {	
	public static void readViewerSettings(final ViewerInfo viewerInfo, final SheetParams sheetParams) {
		sheetParams.direction = viewerInfo.getDirection();
		sheetParams.ruby = viewerInfo.getRuby();
		sheetParams.autoColumn = viewerInfo.getDanNum();
		sheetParams.kanjiFont = viewerInfo.getFontIdKanji();
		sheetParams.kanaFont = viewerInfo.getFontIdKana();
		sheetParams.romanFont = viewerInfo.getFontIdRoman();
		// Size and feeds go through setters rather than direct field writes, and applySettings
		// does the same.
		sheetParams.setCharactorSize(viewerInfo.getCharSize());
		sheetParams.setCharactorFeed(viewerInfo.getCharFeed());
		sheetParams.setLineFeed(viewerInfo.getLineFeed());
		sheetParams.textColor = viewerInfo.getCharColor();
		sheetParams.disableMihiraki = viewerInfo.getDisableMihiraki();
		
		// Background value 4 is stored as background 0 with nega set. Every other value passes
		// through with nega cleared.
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
	
	public static void applyRotation(final ViewerInfo viewerInfo, final CommonSetting commonSetting) {
		// Any nonzero device rotation counts as rotated.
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
		bookInfo.contentName = viewerInfo.getBIContentName();
		bookInfo.contentKana = viewerInfo.getBIContentKana();
		bookInfo.author1 = viewerInfo.getBIAuthor1();
		bookInfo.authorKana1 = viewerInfo.getBIAuthorKana1();
		bookInfo.author2 = viewerInfo.getBIAuthor2();
		bookInfo.authorKana2 = viewerInfo.getBIAuthorKana2();
		bookInfo.publisher = viewerInfo.getBIPublisher();
		bookInfo.publisherKana = viewerInfo.getBIPublisherKana();
		bookInfo.keyWord = viewerInfo.getBIKeyWord();
		bookInfo.target = viewerInfo.getBITarget();
		bookInfo.genre = viewerInfo.getBIGenre();
		// Only the presence of a cover and a thumbnail is kept, not their names.
		bookInfo.hasCover = !TextUtils.isEmpty(viewerInfo.getBICover());
		bookInfo.hasCoverThumbnail = !TextUtils.isEmpty(viewerInfo.getBICoverThumbnail());
	}
	
	/**
	 * Copies exactly the fields that applySettings writes back. Add new fields to both methods so
	 * a saved MemoSource round-trips.
	 */
	static void extractSettings(final SheetParams sheetParams, final MemoSource memoSource) {
		memoSource.charactorSize = sheetParams.charactorSize;
		memoSource.lineFeed = sheetParams.lineFeed;
		memoSource.charactorFeed = sheetParams.charactorFeed;
		memoSource.kanjiFont = sheetParams.kanjiFont;
		memoSource.kanaFont = sheetParams.kanaFont;
		memoSource.romanFont = sheetParams.romanFont;
		memoSource.textColor = sheetParams.textColor;
		memoSource.direction = sheetParams.direction;
		memoSource.ruby = sheetParams.ruby;
		memoSource.autoColumn = sheetParams.autoColumn;
		memoSource.disableMihiraki = sheetParams.disableMihiraki;
		memoSource.background = sheetParams.background;
		memoSource.nega = sheetParams.nega;
		memoSource.pageEffect = sheetParams.pageEffect;
	}
	
	static void applySettings(final MemoSource memoSource, final SheetParams sheetParams) {
		sheetParams.setCharactorSize(memoSource.charactorSize);
		sheetParams.setLineFeed(memoSource.lineFeed);
		sheetParams.setCharactorFeed(memoSource.charactorFeed);
		sheetParams.kanjiFont = memoSource.kanjiFont;
		sheetParams.kanaFont = memoSource.kanaFont;
		sheetParams.romanFont = memoSource.romanFont;
		sheetParams.textColor = memoSource.textColor;
		sheetParams.direction = memoSource.direction;
		sheetParams.ruby = memoSource.ruby;
		sheetParams.autoColumn = memoSource.autoColumn;
		sheetParams.disableMihiraki = memoSource.disableMihiraki;
		sheetParams.background = memoSource.background;
		sheetParams.nega = memoSource.nega;
		sheetParams.pageEffect = memoSource.pageEffect;
	}
	
	public static void applySearchEngine(final ViewerInfo viewerInfo, final MemoSource memoSource) {
		memoSource.searchEngine = viewerInfo.getSearchEngine();
	}
}
