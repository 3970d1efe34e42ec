/*
 * Reads only the first row of tts_param table text into a TtsParam and ignores any later rows.
 * Each column falls back to the field's initial value, so a missing or unreadable speed stays
 * 1.0f. The float columns go through parseFloat, which turns a decimal comma into a point before
 * parsing.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;

/**
 * tts_param.tbl(Speed, Pitch, Volume, EndPause, UserDic, SpeakerSetting, DefaultSpeaker)の
 * 最初のデータ行を保持するクラス. 行が無い場合 item は null.
 */
public final class TtsParamTable {

	public static final class TtsParam {
		public float	speed			= 1.0f;
		public float	pitch			= 1.0f;
		public float	volume			= 1.0f;
		public int		endPause		= 0;
		public String	userDic			= null;
		public int		speakerSetting	= 0;
		public int		defaultSpeaker	= 0;

		@Override
		public final String toString() {
			return "[speed=" + speed + ", pitch=" + pitch + ", volume=" + volume + ", endPause=" + endPause
					+ ", userDic=" + userDic + ", speakerSetting=" + speakerSetting + ", defaultSpeaker=" + defaultSpeaker + "]";
		}
	}

	public TtsParam item = null;

	public TtsParamTable(final String tableText) {
		final ArrayList<String[]> rows = TableUtils.splitRows(tableText);
		if (rows.isEmpty()) {
			// item stays null in this case, so callers must check it before reading any parameter.
			return;
		}
		final String[] columns = rows.get(0);
		// Created before parsing so that its initial field values act as the default for each
		// column.
		item = new TtsParam();
		// 小数は書き込んだ端末のロケールの書式("1,0" など)のこともある
		item.speed = parseFloat(TableUtils.column(columns, 0), item.speed);
		item.pitch = parseFloat(TableUtils.column(columns, 1), item.pitch);
		item.volume = parseFloat(TableUtils.column(columns, 2), item.volume);
		item.endPause = TableUtils.parseIntOr(TableUtils.column(columns, 3), item.endPause);
		item.userDic = TableUtils.column(columns, 4);
		item.speakerSetting = TableUtils.parseIntOr(TableUtils.column(columns, 5), item.speakerSetting);
		item.defaultSpeaker = TableUtils.parseIntOr(TableUtils.column(columns, 6), item.defaultSpeaker);
	}

	private static float parseFloat(final String value, final float defaultValue) {
		// For example, "0,8" becomes "0.8" and parses to 0.8f. A null value returns defaultValue
		// without calling parseFloatOr.
		return value != null ? TableUtils.parseFloatOr(value.replace(',', '.'), defaultValue) : defaultValue;
	}

	@Override
	public final String toString() {
		return "[mItem=" + item + "]";
	}
}
