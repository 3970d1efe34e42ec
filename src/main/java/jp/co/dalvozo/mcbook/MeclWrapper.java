/*
 * Holds one MeCL engine instance together with the layout size and book path passed to
 * openDocument. It serializes most engine calls on the wrapper's own monitor. isOpen means mecl is
 * non-null. While nothing is open, most methods return a fallback (0, -1, null or true) instead of
 * calling the engine. openDocument must come before initializeDocument, which reuses the stored
 * layout. releaseDocument releases the engine and clears the per-document caches: viewer info,
 * sentence ends and alt-text results. findSentenceRange builds a sorted list of sentence-end
 * positions by searching for "。", then uses a Japanese word BreakIterator to find the word at a
 * text position.
 */
package jp.co.dalvozo.mcbook;

import android.graphics.Rect;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.MeCL.FindAlttextResult;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.UnsupportedVersionException;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * MeCLのインスタンスを格納する。
 * 
 * アプリ全体で扱うセッション情報を保持し、
 * MeCLクラスへのアクセスをスレッド同期をとった形で行う。
 */
public final class MeclWrapper {
    
    /**
     * Null while no document is open. It is replaced by openDocument and cleared by
     * releaseDocument.
     */
    public MeCL mecl;

    // 文書のレイアウトサイズ
    private int layoutWidth, layoutHeight, layoutDensity;

    // 開いた書籍のパス
    private String bookPath;

    /**
     * The book's text with its commands (aText.dat), for table sources.
     */
    public final Contents contents = new Contents();

    /**
     * Reads aText.dat from disk on every call. It needs the engine only for the content directory.
     */
    public final class Contents {
        /**
         * The raw text (commands included) from start up to end (exclusive), or null when no
         * document is open or the text cannot be read.
         */
        public final String getContentSubstring(int start, int end) {
            // The engine supplies the content directory and openDocument supplies bookPath, so
            // both must be set.
            if (!isOpen() || bookPath == null) {
                return null;
            }
            // For example, bookPath "/b" with content directory "c" reads "/b/c/Text/aText.dat".
            java.io.File file = new java.io.File(bookPath, mecl.getContentDir(0) + "/Text/aText.dat");
            try {
                // Any read failure, including a missing file, returns null.
                String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-16LE");
                // Bounds are clamped first. With text length 10, start -3 and end 20 give the
                // whole text, while start 8 and end 5 give null.
                start = Math.max(0, start);
                end = Math.min(text.length(), end);
                return start <= end ? text.substring(start, end) : null;
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * 0 while a document is open, 1 when none is.
     */
    public final int getStatus() {
        return isOpen() ? 0 : 1;
    }

    /**
     * The engine opens text books only (their text is Text/aText.dat).
     */
    public final boolean isTextBook() {
        return isOpen();
    }
    
    // ビューア情報
    private ViewerInfo viewerInfo;
    
    /**
     * A separate monitor that guards only alttextResults, so alt-text lookups do not wait on
     * engine calls made under this.
     */
    private final Object lock = new Object();

    // 特定のJump先のIDからテキストNoを取得
    public final int getAnchorTextNo(String linkId) {
        if (!isOpen()) {
            return -1;
        }
        synchronized (this) {
            // Checked again inside the lock because releaseDocument may null mecl between the
            // first check and acquiring the lock.
            if (!isOpen()) {
                return -1;
            }
            int result = -1;
            try {
                // A state error is logged and -1 is kept.
                result = mecl.getLinkPosFromLabel(linkId);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    // MCDのデータ読み込み先ファイルを指定
    public final int openDataSource(String path, int offset, int length) {
        if (!isOpen()) {
            // No open document returns 0, the same as success. A missing file or a state error
            // returns 1.
            return 0;
        }
        synchronized (this) {
            try {
                mecl.setDataSource(path, offset, length);
            } catch (FileNotFoundException e) {
                return 1;
            } catch (IllegalStateException e) {
                return 1;
            }
            return 0;
        }
    }

    // MeCLのインスタンスを生成し、初期化する
    public final int openDocument(String path, int baseWidth, int baseHeight, int baseDensity, String key) {
        // The layout is stored before the engine is built because initializeDocument reads these
        // fields later.
        layoutWidth = baseWidth;
        layoutHeight = baseHeight;
        layoutDensity = baseDensity;
        bookPath = path;
        // An empty key is passed to the engine as null.
        if (key != null && key.length() == 0) {
            key = null;
        }
        try {
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (UnsupportedVersionException) null;
            }
            // Return codes: 3 for an invalid key, 2 for an I/O error, 4 for an unsupported
            // version. mecl is not reassigned when the constructor throws.
            mecl = new MeCL(path, null, baseWidth, baseHeight, baseDensity, key);
        } catch (InvalidKeyException e) {
            return 3;
        } catch (IOException e) {
            return 2;
        } catch (UnsupportedVersionException e) {
            return 4;
        }
        // Applies the base size as the display size right after construction.
        updateDisplaySize(baseWidth, baseHeight);
        if (isOpen()) {
            synchronized (this) {
                // Platform media is set to 0 once per opened document.
                mecl.setPlatformMedia(0);
            }
        }
        return 0;
    }

    // テキストの検索を行う
    // @param keyword 検索キーワード
    // @param startPos 開始文字NO
    // @param ret_posSize 一致箇所の[0]開始位置、[1]終了位置
    public final int findText(String keyword, int startPos, int[] ret_posSize,
            boolean half_match, boolean match_case, boolean match_kana) {
        // It returns 0 when no document is open and -1 on a state error.
        if (!isOpen()) {
            return 0;
        }
        synchronized (this) {
            if (!isOpen()) {
                return 0;
            }
            int result = -1;
            try {
                result = mecl.findText(keyword, startPos, ret_posSize, half_match, match_case, match_kana);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    // テキストファイルを原稿データとして利用する
    public final int openDataSourceText(String timestampPath, String key) {
        if (!isOpen()) {
            return 0;
        }
        synchronized (this) {
            try {
                mecl.setDataSourceText(timestampPath, key);
            } catch (FileNotFoundException e) {
                return 1;
            } catch (IllegalStateException e) {
                return 1;
            }
            return 0;
        }
    }

    // 分割フォントデータを読み込む
    public final void addSplitFonts(String fontPath, String fontName, int fontType,
            int minSize, int maxSize, int reprodStart, int reprodEnd) {
        synchronized (this) {
            // There is no isOpen check here, so an open document is required. The trailing four
            // arguments are fixed.
            mecl.addStorageSplitFonts(fontPath, fontName, fontType, minSize, maxSize, reprodStart, reprodEnd, 231, 100, 1, 0);
        }
    }

    // フォントデータを読み込む
    public final int addRawFont(String fontPath, int[] raw_fontData, int fontType,
            int minSize, int maxSize, int reprodStart, int reprodEnd) {
        synchronized (this) {
            return mecl.addRawFont(fontPath, raw_fontData, fontType, minSize, maxSize, 0, 1, reprodStart, reprodEnd, 1, 0);
        }
    }

    /**
     * 全文検索を行う。
     */
    public final int searchFullText(String keyword, int[] offsetTextRanges, int[] optionFlags) {
        // 全文検索を行う
        if (!isOpen()) {
            return 0;
        }
        int result = 0;
        synchronized (this) {
            if (!isOpen()) {
                return 0;
            }
            try {
                // Returns 0 when closed or on a state error, otherwise the engine's result.
                result = mecl.searchFullText(keyword, offsetTextRanges, optionFlags, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // テキスト位置から文字列の取得を行う
    // 外字コマンド内の位置の場合、その代替テキストの先頭位置を使う
    public final String getTextByPosition(int anchorTextNo, int beginTextNo, int endTextNo) {
        if (!isOpen()) {
            return null;
        }
        // The alt-text lookup runs before taking this lock. For example, a gaiji command spanning
        // 100 to 110 with alt text starting at 500 turns anchor 105 into 500.
        FindAlttextResult[] altsets = getAlttextResults();
        if (altsets != null) {
            for (FindAlttextResult alt : altsets) {
                if (alt.targetCommandType == FindAlttextResult.MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_GAIJI) {
                    // Both ends are inclusive. The first gaiji entry containing the anchor wins,
                    // and the loop stops there.
                    if (anchorTextNo >= alt.targetCommandBeginTextNo && anchorTextNo <= alt.targetCommandEndTextNo) {
                        anchorTextNo = alt.alttextBeginTextNo;
                        break;
                    }
                }
            }
        }
        String result = null;
        synchronized (this) {
            if (!isOpen()) {
                return null;
            }
            try {
                result = mecl.getTextByTextPosition(anchorTextNo, beginTextNo, endTextNo, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // 見開きの無効設定をセットする
    public final void setMihirakiDisabled(int levelId) {
        if (!isOpen()) {
            return;
        }
        synchronized (this) {
            mecl.setDisableMihiraki(levelId);
        }
    }

    // MeCLの表示サイズをセットする
    public final void updateDisplaySize(int printWidth, int printHeight) {
        if (!isOpen()) {
            return;
        }
        synchronized (this) {
            try {
                mecl.updateDisplaySize(printWidth, printHeight);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    // MeCLを開いているか
    public final boolean isOpen() {
        // The only state test used by the other methods.
        return mecl != null;
    }

    // Bookform情報をMeCLにセットする
    public final void updateBookform(Bookform bookform) {
        if (!isOpen()) {
            return;
        }
        synchronized (this) {
            try {
                mecl.updateBookform(bookform);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    // V2テキストポジションの配列を取得
    public final int[] getV2TextPositions(int[] out) {
        if (!isOpen()) {
            return null;
        }
        synchronized (this) {
            return mecl.getV2TextPositionArray(out);
        }
    }

    // テキスト範囲の領域を取得
    public final Rect[] getTextRangeAreas(int anchorTextNo, int beginTextNo, int endTextNo, int[] out) {
        if (!isOpen()) {
            return null;
        }
        synchronized (this) {
            Rect[] result = null;
            try {
                result = mecl.getTextRangeArea(anchorTextNo, beginTextNo, endTextNo, out, null);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    public final int getUserId() {
        // There is no isOpen check, so an open document is required.
        synchronized (this) {
            return mecl.getUserId();
        }
    }

    public final int getCharPos(int textNo, int mode) {
        if (!isOpen()) {
            return 0;
        }
        // Returns 0 when closed, and -1 when the engine reports a state error.
        int result = -1;
        try {
            result = mecl.getCharPos(textNo, mode);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return result;
    }

    // 復号したファイルを書き出す
    public final int writeDecryptedFile(String srcPath, String outPath) {
        return mecl.writeDecryptedFileFromFile(srcPath, outPath);
    }

    // mccのBookformを読み込む
    public final Bookform loadBookform() {
        int[] data = mecl.loadMccBookform();
        return new Bookform(data);
    }

    // アンカー情報を取得する
    public final AnchorInfo getAnchorInfo(int sheetNo, int textNo, int offset0) {
        if (!isOpen()) {
            return null;
        }
        synchronized (this) {
            AnchorInfo result = null;
            try {
                result = mecl.getAnchorInfo(sheetNo, textNo, offset0);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    // SheetNoを指定してSheetInfoを取得
    public final SheetInfo getSheetInfoBySheetNo(int sheetNo) {
        if (!isOpen()) {
            return null;
        }
        synchronized (this) {
            SheetInfo result = null;
            try {
                result = mecl.compositeBySheetNo(sheetNo);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    // テーブルのテキストNo位置指定
    public final int[] getTableTextNos(int sheetNo, int px, int py, int[] out) {
        synchronized (this) {
            return mecl.getTableTextNoFromPos(sheetNo, px, py, out);
        }
    }
    
    // ドキュメントの初期化
    public final int initializeDocument() {
        synchronized (this) {
            try {
                if (false) {
                    throw (IOException) null;
                }
                // The engine's 0 maps to 0, and any other engine result maps to 1. A state error
                // falls through to 1, and an I/O error gives 2.
                return (mecl.initializeDoc(layoutWidth, layoutHeight, layoutDensity) == 0) ? 0 : 1;
            } catch (IOException e) {
                return 2;
            } catch (IllegalStateException e) {
            }
            return 1;
        }
    }

    // コンテンツの検証
    public final int checkContent() {
        // Returns the engine's result: 0 or more when the content is valid, negative when it is
        // refused or MeCL is in the wrong state.
        synchronized (this) {
            try {
                return mecl.checkContent();
            } catch (IllegalStateException e) {
            }
            return -1;
        }
    }

    /**
     * 座標からテキストNo(テキスト位置)を取得する
     * (失敗時は-1を返す)
     */
    public final int getTextNoFromPos(int dispPageNo, int x) {
        if (!isOpen()) {
            return -1;
        }
        synchronized (this) {
            int result = -1;
            try {
                result = mecl.getTextNoFromPos(dispPageNo, x);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    // テキストNoからSheetInfoを取得
    public final SheetInfo getSheetInfoByTextNo(int textNo) {
        if (!isOpen()) {
            return null;
        }
        synchronized (this) {
            SheetInfo result = null;
            try {
                result = mecl.compositeByTextNo(textNo);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * コマンドを除いた文字列の長さを取得する
     */
    public final int getStripCommandLength(int anchorTextNo, int targetTextNo) {
        if (!isOpen()) {
            return -1;
        }
        return mecl.getStripCommandLength(anchorTextNo, targetTextNo);
    }
    
    public final FindAlttextResult findAlttextAt(int pos) {
        FindAlttextResult[] results = getAlttextResults();
        if (results != null) {
            for (FindAlttextResult alt : results) {
                // A position matches when it falls in either the command range or its alt-text
                // range, both inclusive. The first match in result order is returned.
                if ((pos >= alt.targetCommandBeginTextNo && pos <= alt.targetCommandEndTextNo) ||
                    (pos >= alt.alttextBeginTextNo && pos <= alt.alttextEndTextNo)) {
                    return alt;
                }
            }
        }
        return null;
    }
    
    public final FindAlttextResult[] getAlttextResults() {
        // MeCLが開かれていない場合はnullを返す
        if (!isOpen()) {
            return null;
        }
        // Filled once per document and cleared by releaseDocument.
        synchronized (lock) {
            // Filled once per open document, because releaseDocument resets it to null.
            if (alttextResults == null) {
                alttextResults = mecl.findAllAlttext(true);
            }
        }
        return alttextResults;
    }
    
    public final int getSheetNoFromTextNo(int textNo) {
        synchronized (this) {
            return mecl.getSheetNoFromTextNo(textNo);
        }
    }
    
    // MeCLが見開きかどうか
    public final boolean isMihiraki() {
        if (!isOpen()) {
            // No open document reports spread (mihiraki) mode as true.
            return true;
        }
        synchronized (this) {
            return mecl.isMihiraki();
        }
    }
    
    /**
     * これまでに見つかった文章の終端位置（昇順）
     */
    private ArrayList<Integer> sentenceEnds = new ArrayList<Integer>();
    
    /**
     * 代替テキスト検索結果のキャッシュ
     */
    private FindAlttextResult[] alttextResults = null;
    
    // テキストNoを含む文から、その位置の単語の範囲を取得する
    public final int[] findSentenceRange(int textNo, int from) {
        // 既知の文の終端のうち、テキストNo以前で最も後ろのものから探す
        int start = 0;
        // sentenceEnds is kept ascending, so the loop stops at the first end past textNo. With
        // ends [10, 25, 40] and textNo 30, the search starts at 25.
        for (Integer end : sentenceEnds) {
            if (end > textNo) {
                break;
            }
            start = end;
        }
        int position = start;
        // The search never starts before from.
        if (position < from) {
            position = from;
        }
        while (true) {
            int[] posSize = new int[2];
            // Searches for the next Japanese full stop. result is the position just after it, and
            // posSize[1] is the last position of the match (the full stop itself).
            int result = findText("。", position, posSize, true, true, false);
            // A negative result means no further full stop, so the loop ends and null is returned.
            if (result < 0) {
                // 文章の切れ間がない場合
                break;
            }
            int submatchEnd = posSize[1];
            // The sentence runs from the search start through the matched full stop.
            String sentence = getTextRange(position, submatchEnd);
            boolean exist = false;
            // Skips an end already known. Sorted order lets the scan stop once it passes result.
            for (Integer end : sentenceEnds) {
                if (end == result) {
                    exist = true;
                    break;
                }
                if (end > result) {
                    break;
                }
            }
            if (!exist) {
                sentenceEnds.add(result);
                // The list is re-sorted after each new end so the scans above can stop early.
                Collections.sort(sentenceEnds, new Comparator() {public final int compare(Object c1, Object c2) {return ((Integer) c1).intValue() - ((Integer) c2).intValue();}});
            }
            // A sentence that ends before textNo, or one whose text cannot be read, is skipped by
            // continuing from its end.
            if (sentence == null || posSize[1] < textNo) {
                // 文を切り出せない or まだ文章の最後に到達しない
                position = result;
                continue;
            }
            
            // The text from textNo to the end of the sentence is located inside the sentence
            // string. For a sentence "今日は晴れ。" starting at 100 and a textNo of 103, sub is "晴れ。"
            // and lastIndexOf gives 3.
            String sub = getTextRange(textNo, submatchEnd);
            if (sub == null) {
                break;
            }
            int pos = sentence.lastIndexOf(sub);
            if (pos == -1) {
                return null;
            }
            int[] subPosSize = {pos, pos};
            // Word boundaries are found in the sentence string, not in text positions.
            final java.text.BreakIterator boundary = java.text.BreakIterator.getWordInstance(Locale.JAPANESE);
            boundary.setText(sentence);
            int start0 = 0;
            while (true) {
                int end = boundary.next();
                if (end == BreakIterator.DONE) {
                    break;
                }
                // Finds the segment [start0, end) that contains the offset. If none contains it,
                // subPosSize stays {pos, pos}.
                if (subPosSize[0] >= start0 && subPosSize[0] < end) {
                    subPosSize[0] = start0;
                    subPosSize[1] = end;
                    break;
                }
                start0 = end;
            }
            // A word one character long selects only textNo itself.
            int ruby = subPosSize[1] - subPosSize[0];
            int selectPos = textNo;
            if (ruby == 1) {
                // 1文字の単語の場合、その位置のみを返す
                return new int[]{selectPos, selectPos};
            }
            // 単語を文の先頭から検索してテキスト上の位置を求める
            String selectedWord = sentence.substring(subPosSize[0], subPosSize[1]);
            // The chosen word is searched for from the start of the sentence until an occurrence
            // covers textNo. An occurrence that starts after textNo, or no occurrence at all,
            // gives null.
            int newPosition = position;
            while (true) {
                result = findText(selectedWord, newPosition, posSize, true, true, false);
                if (result >= 0) {
                    // An occurrence ending before textNo is skipped by moving the search start to
                    // getCharPos of its start with mode 2.
                    if (posSize[1] < selectPos) {
                        newPosition = getCharPos(posSize[0], 2);
                        continue;
                    } else if (posSize[0] <= selectPos) {
                        return new int[]{posSize[0], posSize[1]};
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }
        return null;
    }
    
    /**
     * Called from findSentenceRange without taking this lock. Returns null when closed or on a
     * state error.
     */
    private String getTextRange(int start, int end) {
        if (!isOpen()) {
            return null;
        }
        String result = null;
        try {
            result = mecl.getTextRangeStr(start, end, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    // 用紙サイズを拡張する
    public final int expandPaperSize() {
        synchronized (this) {
            return mecl.expandPaperSize();
        }
    }

    // MeCLの破棄
    public final void releaseDocument() {
        // Runs under the same lock as other calls. Calling it again only clears the fields again.
        synchronized (this) {
            if (mecl != null) {
                // The engine is released before the reference is dropped.
                mecl.release();
            }
            mecl = null;
            viewerInfo = null;
            sentenceEnds.clear();
            // This lock is taken while holding this. getAlttextResults takes only lock, so the two
            // are always acquired in the same order.
            synchronized (lock) {
                alttextResults = null;
            }
        }
    }
    
    // ビューア情報の取得
    public final ViewerInfo getViewerInfo() {
        if (!isOpen()) {
            return null;
        }
        // Created lazily and cleared by releaseDocument. The null check is outside the lock, so
        // two threads can each build one.
        if (viewerInfo == null) {
            // 初期化
            synchronized (this) {
                // Built from the engine open at this moment, and cleared again by releaseDocument.
                viewerInfo = new ViewerInfo(mecl);
            }
        }
        return viewerInfo;
    }
}
