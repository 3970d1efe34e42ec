/*
 * Holds one set of text-to-speech voice settings in the final field item, either parsed from the
 * tab-separated vtml_param.tbl text or derived from an already parsed TtsParamTable. Numeric
 * columns that are missing or not integers keep the defaults defined in VtmlParam. A separate
 * static path turns an encoded user dictionary stream into a quoted CSV dictionary: the stream is
 * decoded into memory, read as EUC-JP, rewritten line by line, and saved as Shift_JIS.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mecl.MeCL;

/**
 * VtmlParamTableクラス(ボイス再生設定)
 * 
 * vtml_param.tbl係.
 * 
 * <p>
 * 本クラス -- VtmlParam item -- int speed 			: 再生速度(X/100)
 *                        	-- int pitch 			: 音の高さ(X/100)
 *                        	-- int volume 			: 音量(X/100)
 *                        	-- int endPause 		: 文末ポーズ
 *                        	-- int commaPause 		: 読点ポーズ
 *               			-- String userDicFileName 	: 辞書ファイル名
 *               			-- int speakerSetting	: 利用人声設定
 *               			-- int defaultSpeaker	: デフォルトスピーカー
 *               			-- String vtmlTextPtr	: 読み上げ用のVTMLテキストを格納している場合のポインタ
 * </p>
 * 
 * @see jp.co.dalvozo.mcbook.contenttable.TableUtils
 */
public final class VtmlParamTable {
	
	//VtmlParam構造体実体
	public final VtmlParam item;


	/**
	 * VtmlParamTableコンストラクタ
	 * 
	 * <br><hr>
	 * <br>概要：
	 * <br>　　　オーディオ再生情報テーブル(vtml_param.tbl)情報をパースし保持する.
	 * <br>
	 * <br>詳細：
	 * <br>　　　フォルダ：/(book_path)/(content_dir)/
	 * <br>　　　　　　　　/Sound/vtml_param.tbl
	 * <br>　　を読み込み,パースし保持する.
	 * <br>
	 * <br>
	 * 
	 * @param tableText vtml_param.tblファイルテキストデータ.
	 * 
	 */
	public VtmlParamTable(final String tableText)
	{

		// パース
		final ArrayList<VtmlParam> itemList = new ArrayList<VtmlParam>();
		final String lines[] = tableText.split("(\r\n|\r|\n)");
		
		if (lines != null) {

			// Rows start at index 2, so the first two lines are skipped; every later line,
			// including an empty one, becomes a VtmlParam.
			for (int i = 2; i < lines.length; i++) 
			{

				final String columns[] = lines[i].split("\t", -1);
				VtmlParam item = new VtmlParam();

				// Columns are read strictly in order, and a short row stops at the first missing
				// column, leaving the fields before it set and the rest at their defaults: the row
				// 120\t90\t100\t800\t300\tdic.csv\t1\t0 has eight columns, so everything but
				// vtmlTextPtr is filled and vtmlTextPtr stays null. A non-numeric value such as
				// "fast" in the speed column gives DEFAULT_SPEED, 100.
				try {
					int j = 0;

					item.speed = TableUtils.parseIntOr(columns[j++], VtmlParam.DEFAULT_SPEED);
					item.pitch = TableUtils.parseIntOr(columns[j++], VtmlParam.DEFAULT_PITCH);
					item.volume = TableUtils.parseIntOr(columns[j++], VtmlParam.DEFAULT_VOLUME);
					item.endPause = TableUtils.parseIntOr(columns[j++], VtmlParam.DEFAULT_ENDPAUSE);
					item.commaPause = TableUtils.parseIntOr(columns[j++],VtmlParam.DEFAULT_COMMAPAUSE);
					item.userDicFileName = columns[j++];
					item.speakerSetting = TableUtils.parseIntOr(columns[j++],VtmlParam.DEFAULT_ISDEFAULTSPEAKER);
					item.defaultSpeaker = TableUtils.parseIntOr(columns[j++], VtmlParam.DEFAULT_SPEAKERNAME);
					item.vtmlTextPtr = columns[j++];
				} catch (IndexOutOfBoundsException ex) {
					// 無視
				}

				itemList.add(item);
			}
		}

		// Only the first parsed row is kept and later rows are discarded; a table with no lines
		// past the first two yields all defaults.
		item = itemList.size() > 0 ? itemList.get(0) : new VtmlParam();
	}
	
	/**
	 * VtmlParamTableコンストラクタ
	 * 
	 * <br><hr>
	 * <br>概要：
	 * <br>　　　オーディオ再生情報テーブル(vtml_param.tbl)情報を保持する。
	 * <br>
	 * <br>詳細：
	 * <br>　　　　パースされているttsParamTableの情報からvtml_param用の設定を生成する。
	 * <br>
	 * 
	 * @param ttsParamTable ttsParamTable情報をパースしたもの。
	 * 
	 */
	public VtmlParamTable(final TtsParamTable ttsParamTable) {
		item = new VtmlParam();
		
		final TtsParamTable.TtsParam ttsParam = ttsParamTable.item;
		
		// TTS values are scaled to the X/100 integer form and rounded, so a speed of 1.25 becomes
		// 125.
		item.speed = Math.round(100.0f * ttsParam.speed);
		item.pitch = Math.round(100.0f * ttsParam.pitch);
		item.volume = Math.round(100.0f * ttsParam.volume);
		// Only these six values are copied; commaPause keeps its default of 300, and
		// userDicFileName and vtmlTextPtr stay null.
		item.endPause = ttsParam.endPause;
		item.speakerSetting = ttsParam.speakerSetting;
		item.defaultSpeaker = ttsParam.defaultSpeaker;

	}

	/**
	 * ユーザー辞書をつくる (コンテンツテーブルの記述からVoiceTextのユーザー辞書フォーマットに変換する)
	 * 
	 * <br><hr>
	 * <br>概要：
	 * <br>　　　ユーザー辞書をつくる。
	 * <br>
	 * <br>
	 * 
	 * @param data 「表記,読み」形式の辞書テキスト
	 * @return 変換後の辞書テキスト
	 */
	private static String toUserDicCsv(final String data)
	{
		final StringBuilder sb = new StringBuilder();

		final String csvLines[] = data.split("(\r\n|\r|\n)");
		if (csvLines != null) {
			for (int i = 0; i < csvLines.length; i++) {
				// The -1 limit keeps trailing empty fields, and only the first two fields are
				// used, so "東京,トーキョー,x" becomes "東京","トーキョー","普通名詞", followed by CRLF; lines with
				// fewer than two fields, such as empty lines, are dropped.
				String csvColumns[] = csvLines[i].split(",", -1);

				if (csvColumns.length >= 2) {
					sb.append("\"");
					sb.append(csvColumns[0]);
					sb.append("\"");

					sb.append(",");

					sb.append("\"");
					// In the reading every ’ is replaced with ＾ before quoting, while the surface
					// form is copied unchanged.
					sb.append(csvColumns[1].replace("’", "＾"));
					sb.append("\"");

					sb.append(",");

					// 品詞は普通名詞固定
					sb.append("\"普通名詞\",");

					sb.append("\r\n");
				}
			}
		}

		return sb.toString();
	}

	/**
	 * 暗号化されたユーザー辞書(EUC-JP)を復号・変換し,Shift_JISでファイルに書き出す.
	 * 
	 * @param inputStream 暗号化されたユーザー辞書のストリーム
	 * @param outFilePath 出力先ファイルパス
	 * @return 書き出しに成功した場合 true
	 */
	public static boolean convertAndWrite(final InputStream inputStream, final String outFilePath)
	{
		String element = null;

		// EUC-JP ユーザー辞書テキストを読み込む
		ByteArrayOutputStream outputStream = null;
		// The whole decoded stream is buffered in memory and read as EUC-JP; if that charset is
		// unsupported, nothing is written and the method returns false.
		try {
			outputStream = new ByteArrayOutputStream();
			MeCL.decodeMcryptStreamToStream(inputStream, outputStream);

			element = outputStream.toString("EUC-JP");
			element = toUserDicCsv(element);
		} 
		catch (UnsupportedEncodingException e) {
			element = null;
		} finally {
			AppUtils.closeQuietly(outputStream);
		}

		if (element != null) {
			final File outFile = new File(outFilePath);

			// ディレクトリを作る
			FileUtils.createParentDirs(outFile);

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(outFile);
				// The file is created or truncated and written as Shift_JIS; true is returned only
				// after the write succeeds, and any IOException while opening or writing leads to
				// false.
				fos.write(element.getBytes("Shift_JIS"));

				return true;
			} catch (IOException ex) {
				// ignore
			} finally {
				AppUtils.closeQuietly(fos);
			}
		}

		return false;
	}


	/**
	 * toString Override(トレース)
	 * 
	 * <br><hr>
	 * <br>概要：
	 * <br>　　　デバッグトレース用
	 * <br>　　　オーディオ再生情報(VtmlParamTable)構造体を全て表示.
	 * <br>
	 * <br>
	 * 
	 * @return String 構成情報文字列
	 */
	@Override
	public final String toString() {
		return "MCCContentVtmlParamTable [mItem=" + item + "]";
	}

	/**
	 * VtmlParamクラス(テキスト読み上げ向けのボイス再生設定値)
	 * 
	 * 各再生設定値(int)
	 */
	public static final class VtmlParam {
		//各初期値(コンテンツテーブルが無い・破損時利用)
		public static final int DEFAULT_SPEED = 100;
		public static final int DEFAULT_PITCH = 100;
		public static final int DEFAULT_VOLUME = 100;
		public static final int DEFAULT_ENDPAUSE = 800;
		public static final int DEFAULT_COMMAPAUSE = 300;
		public static final int DEFAULT_ISDEFAULTSPEAKER = 1;
		public static final int DEFAULT_SPEAKERNAME	= 0;
		
		/**
		 * Each field starts at its default, and the table parser falls back to the same default
		 * for any numeric column it cannot read.
		 */
		public int speed = VtmlParam.DEFAULT_SPEED;	// 再生速度(X/100)
		public int pitch = VtmlParam.DEFAULT_PITCH;	// 音の高さ(X/100)
		public int volume = VtmlParam.DEFAULT_VOLUME;	// 音量(X/100)
		public int endPause = VtmlParam.DEFAULT_ENDPAUSE;	// 文末ポーズ
		public int commaPause = VtmlParam.DEFAULT_COMMAPAUSE;	// 読点ポーズ
		public String userDicFileName = null;	// 辞書ファイル名
		public int speakerSetting = VtmlParam.DEFAULT_ISDEFAULTSPEAKER; // 利用人声設定
		public int defaultSpeaker = VtmlParam.DEFAULT_SPEAKERNAME; // デフォルトスピーカー
		public String vtmlTextPtr = null; // 読み上げ用のVTMLテキストを格納している場合のポインタ
		
		/**
		 * toString Override(トレース)
		 */
		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder();
			
			sb.append("[");
			sb.append("speed="); sb.append(speed);
			sb.append(", pitch=");sb.append(pitch);
			sb.append(", volume=");sb.append(volume);
			sb.append(", endPause=");sb.append(endPause);
			sb.append(", commaPause=");sb.append(commaPause);
			sb.append(", userDicFileName=");sb.append(userDicFileName);
			sb.append(", speakerSetting=");sb.append(speakerSetting);
			sb.append(", defaultSpeaker=");sb.append(defaultSpeaker);
			sb.append(", vtmlTextPtr=");sb.append(vtmlTextPtr);
			sb.append("]");
			
			return sb.toString();
		}
	}
}
