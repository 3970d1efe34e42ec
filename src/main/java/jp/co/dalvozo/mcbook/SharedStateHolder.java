/*
 * One process-wide instance holding the current book data and the MeclWrapper session. Both stay
 * null until code in this package assigns them.
 */
package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.contenttable.BookData;

/**
 * リソース管理用。
 * 
 */
final class SharedStateHolder {

    private static final SharedStateHolder INSTANCE = new SharedStateHolder();
    
    /**
     * 書籍データ
     */
    BookData library = null;

    /**
     * MeCLWrapperのインスタンス
     */
    MeclWrapper session = null;

    public static SharedStateHolder getInstance() {
        return INSTANCE;
    }
}
