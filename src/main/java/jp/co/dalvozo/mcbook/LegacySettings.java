package jp.co.dalvozo.mcbook;

import java.io.Serializable;

/**
 * Settings file of the earlier viewer, stored under the book's file name. applyViewerSettings
 * moves it into the bookmark, common-setting and book-setting stores once.
 */
final class LegacySettings implements Serializable {
    private static final long serialVersionUID = 1L;

    int textNo;
    int brightness;
    int tapArea;
    int orientation;
    int keepScreenOn;
    int customTextColor;
    int customBackgroundColor;
    int charSize;
    int lineFeed;
    int charFeed;
    int fontId;
    int fontWeight;
    int marginLevel;
    int direction;
    int ruby;
    int multiColumn;
    int background;
    int reverse;
    int pageEffect;
    int searchEngine;
}
