package jp.co.dalvozo.mcbook;

import java.util.Locale;

/**
 * 定数の値を定義するクラス。
 */
public final class Constants {

    /**
     * 日本語のロケール
     */
    public static final Locale japaneseLocale = Locale.JAPANESE;

    /**
     * Integerのプレースホルダ
     */
    final static Integer placeholderInt1 = null;

    /**
     * Integerのプレースホルダ
     */
    final static Integer placeholderInt2 = null;

    /**
     * Timeout of the wake lock taken on resume and on each touch; null takes none.
     */
    final static Long wakeLockTimeout = null;
}
