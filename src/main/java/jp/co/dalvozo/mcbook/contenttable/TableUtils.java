package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * コンテンツテーブル用汎用ツールクラス(数値・ファイル変換)
 */
public final class TableUtils {

	/**
	 * String→float変換
	 * 
	 * <br><hr>
	 * <br>概要：
	 * <br>　　　ContentTableクラスで利用されるコンテンツテーブルエントリデータ(String)→float変換.
	 * <br>
	 * <br>詳細：
	 * <br>　　　float変換ができない場合defaultValueを返す.
	 * <br>
	 * 
	 * @param string string
	 * @param defaultValue 変換できない場合の初期値
	 * @return float
	 */
	static float parseFloatOr(final String string, final float defaultValue) {
		// Only NumberFormatException is caught, so string must not be null.
		try {
			return Float.parseFloat(string);
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * String→int変換
	 * 
	 * <br><hr>
	 * <br>概要：
	 * <br>　　　ContentTableクラスで利用されるコンテンツテーブルエントリデータ(String)→int変換.
	 * <br>
	 * <br>詳細：
	 * <br>　　　int変換ができない場合defaultValueを返す.
	 * <br>
	 * 
	 * @param string string
	 * @param defaultValue 変換できない場合の初期値
	 * @return int
	 */
	static int parseIntOr(final String string, final int defaultValue) {
		try {
			// Empty text, surrounding spaces, a value outside int range such as "2147483648", and
			// null all return defaultValue.
			return Integer.parseInt(string);
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * テキストポインタ列の変換. テーブルは aText.dat のバイト位置を持ち, 組版のテキスト番号(textNo)は
	 * UTF-16 の位置なので 2 で割る. 変換できない場合は 0.
	 */
	static int parseTextNo(final String string) {
		return parseIntOr(string, 0) / 2;
	}

	/**
	 * テーブルの行を列に分ける. 1行目(バージョン)と2行目(見出し)は読み飛ばす.
	 */
	static ArrayList<String[]> splitRows(final String tableText) {
		final ArrayList<String[]> rows = new ArrayList<String[]>();
		final String lines[] = tableText.split("(\r\n|\r|\n)");
		for (int i = 2; i < lines.length; i++) {
			if (lines[i].length() > 0) {
				rows.add(lines[i].split("\t", -1));
			}
		}
		return rows;
	}

	/**
	 * 列の値. 列が無い場合は null.
	 */
	static String column(final String[] columns, final int index) {
		return index < columns.length ? columns[index] : null;
	}

	/*
	 * バージョンテーブル
	 * 	"versionInfo.txt"のパース結果格納クラス
	 */
	public static final class VersionInfo {
		/**
		 * A value of -1 marks a field that was absent or unparsable.
		 */
		public int mccMajorVersion = -1;
		public int mccMinorVersion = -1;
		/** 制作バージョン */
		public int makerVersion = -1;
		public int tableVersion = -1;
		/** 拡張番号 */
		public int extended = -1;

		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder();

			sb.append("{");
			sb.append(" mccMajorVersion=");
			sb.append(mccMajorVersion);
			sb.append(", mccMinorVersion=");
			sb.append(mccMinorVersion);
			sb.append(", makerVersion=");
			sb.append(makerVersion);
			sb.append(", tableVersion=");
			sb.append(tableVersion);
			sb.append(", extended=");
			sb.append(extended);
			sb.append(" }");

			return sb.toString();
		}
	}

	
	/**
	 * VersionInfoテーブルのパーサー(versionInfo.txt)
	 * 
	 * <br><hr>
	 * <br>概要：
	 * <br>　　　バージョン情報テーブル(versionInfo.txt)のパーサー.
	 * <br>
	 * <br>詳細：
	 * <br>　　　フォルダ：/(book_path)/
	 * <br>　　　　　　　　/versionInfo.txt
	 * <br>　　をパースしVersionInfo構造体を生成する.
	 * <br>※パース失敗の場合は null を返す.
	 * <br>
	 * 
	 * @param text 渡されたテーブルテキストデータ.
	 * @return VersionInfo VersionInfo構造体.
	 */
	public static VersionInfo parseVersionInfo(final String text)
	{
		final VersionInfo item = new VersionInfo();

		final String columns[] = text.split("\t", -1);


		// バージョン番号、修正版番号、ビルド番号、テーブル番号
		if (columns.length > 0) 
		{
			
			final String version[] = columns[0].split("\\.", -1);
			// With fewer than three dot-separated parts, all version fields stay -1 and the result
			// becomes null.
			if (version.length >= 3) 
			{
				item.mccMajorVersion = TableUtils.parseIntOr(version[0], -1);
				item.mccMinorVersion = TableUtils.parseIntOr(version[1], -1);
				item.makerVersion = TableUtils.parseIntOr(version[2], -1);
			}
			if (version.length >= 4) 
			{
				item.tableVersion = TableUtils.parseIntOr(version[3], -1);
			}
		}

		// 拡張番号
		if (columns.length >= 2) 
		{
			item.extended = TableUtils.parseIntOr(columns[1], -1);
		}

		// Only major and minor decide validity. makerVersion, tableVersion and extended may still
		// be -1.
		return (item.mccMajorVersion >= 0 && item.mccMinorVersion >= 0) ? item : null;
	}


	/**
	 * ファイルデータ → String変換
	 * 
	 * <br><hr>
	 * <br>概要：
	 * <br>　　　コンテンツテーブルデータやHTMLデータ等のテキストデータ(UTF-16)をStringに変換.
	 * <br>
	 * <br>詳細：
	 * <br>　　　無い/アクセスできない場合は null を返す.
	 * <br>
	 * 
	 * @param filePath テキストファイルのパス.
	 * @return String String.
	 */
	public static String readTextFile(final String filePath) {
		byte[] bytes = readFileBytes(filePath);
		if (bytes != null) {
			try {
				// The UTF-16 charset takes byte order from a leading BOM, assumes big-endian
				// without one, and drops the BOM from the result.
				return new String(bytes, "UTF-16");
			} catch (UnsupportedEncodingException ex) {
				// 無視
			}
		}

		return null;
	}


	/**
	 * ファイルデータ → byte[]変換(byte[]配列)
	 * 
	 * <br><hr>
	 * <br>概要：
	 * <br>　　　ファイルデータをbyte[]配列に変換.
	 * <br>
	 * <br>詳細：
	 * <br>　　　無い/アクセスできない場合は null を返す.
	 * <br>　　　読み込み途中でエラーになった場合は確保済みの配列をそのまま返す.
	 * <br>
	 * 
	 * @param filePath ファイルパス.
	 * @return byte[] byte[]バイト配列.
	 */
	private static byte[] readFileBytes(final String filePath)
	{
		byte[] bytes = null;

		FileInputStream fis = null;
		try {
			File file = new File(filePath);
			fis = new FileInputStream(file);

			int offset = 0;
			// The buffer is sized once from the file length reported before reading.
			int length = (int) file.length();
			bytes = new byte[length];

			int count = 0;
			// A read may return fewer bytes than requested, so the loop continues until the buffer
			// is full or read returns no more bytes.
			while ((length - offset) > 0 && (count = fis.read(bytes, offset, length - offset)) > 0) {
				offset += count;
			}
		} catch (FileNotFoundException ex) {
			// 無視
		} catch (IOException ex) {
			// 無視
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
					// 無視
				}
			}
		}

		return bytes;
	}
}
