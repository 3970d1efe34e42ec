/*
 * Keeps a list of page positions with a cursor index, starting as [0] at index 0. pushPage drops
 * entries after the cursor, writes the page into the cursor slot, appends it again and moves the
 * cursor to the end. For example, pushPage(5) gives [5, 5] at index 1, and then pushPage(7) gives
 * [5, 7, 7] at index 2.
 */
package jp.co.dalvozo.mcbook;

import java.util.ArrayList;

/**
 * ページ遷移の履歴を管理するクラス
 */
public final class NavigationHistory {

    HistoryListener listener = null;
    
    // 履歴の一覧
    ArrayList<Integer> history = new ArrayList<Integer>();
    
    int index = 0;

    public NavigationHistory() {
        super();
        history.add(0);
    }
    
    // 履歴に表示ページを追加する。
    final public void pushPage(int page) {
        // Removing from the end down keeps the lower indices valid while entries after the cursor
        // are removed.
        for (int i = history.size() - 1; i >= 0 ; i--) {
            if (i > index) {
                history.remove(i);
            }
        }
        if (index >= 0 && index < history.size()) {
            history.set(index, page);
        }
        history.add(page);
        index = history.size() - 1;
        // The listener, if one is set, is told after every push.
        if (listener != null) {
            listener.onHistoryChanged();
        }
    }
    
    // 履歴を戻れるか？
    final public boolean canGoBack() {
        int i = index - 1;
        return (i >= 0 && i < history.size());
    }
    
    // 履歴を進めるか？
    final public boolean canGoForward() {
        int i = index + 1;
        return (i >= 0 && i < history.size());
    }
    
    /**
     * 履歴変更リスナー
     */
    public static interface HistoryListener {
        void onPageDiscarded(int textNo);
        void onHistoryChanged();
        void onNavigate(int textNo);
    }
}
