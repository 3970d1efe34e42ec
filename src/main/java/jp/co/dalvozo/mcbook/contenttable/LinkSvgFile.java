/*
 * Parses svgNNNN table text into an array of link areas, one per row and in row order. For each
 * row the constructor reads columns through TableUtils and derives the anchor type from the target
 * with getType. It converts the four coordinate columns with parseFloat, which turns an absent
 * column into 0. The areas array is built once, at the end of the constructor.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * svgNNNN.tbl(id, リンク先, 形状, x, y, width, height)の情報を保持するクラス.
 * 座標は画像の幅・高さに対する割合(0〜1).
 */
public final class LinkSvgFile {

	public static final class Area {
		public int		id		= 0;
		public String	target	= null;
		/** アンカー種別: 1 書籍内のリンク, 2 外部のURL, 6 音声("audio:") */
		public int		type	= 0;
		public float	x		= 0;
		public float	y		= 0;
		public float	width	= 0;
		public float	height	= 0;

		@Override
		public final String toString() {
			return "[id=" + id + ", target=" + target + ", type=" + type + ", x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "]";
		}
	}

	public Area[] areas = null;

	public LinkSvgFile(final String tableText) {
		final ArrayList<Area> list = new ArrayList<Area>();
		for (String[] columns : TableUtils.splitRows(tableText)) {
			Area area = new Area();
			area.id = TableUtils.parseIntOr(TableUtils.column(columns, 0), 0);
			area.target = TableUtils.column(columns, 1);
			// The type is worked out from the target string alone.
			area.type = getType(area.target);
			// 列 2 は形状("rect")
			area.x = parseFloat(TableUtils.column(columns, 3));
			area.y = parseFloat(TableUtils.column(columns, 4));
			area.width = parseFloat(TableUtils.column(columns, 5));
			area.height = parseFloat(TableUtils.column(columns, 6));
			list.add(area);
		}
		areas = list.toArray(new Area[list.size()]);
	}

	private static float parseFloat(final String value) {
		return value != null ? TableUtils.parseFloatOr(value, 0) : 0;
	}

	private static int getType(final String target) {
		if (target == null) {
			return 0;
		}
		if (target.startsWith("audio:")) {
			return 6;
		}
		// スキームのあるものは外部のURL
		return target.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*") ? 2 : 1;
	}

	@Override
	public final String toString() {
		return "[mAreas=" + Arrays.toString(areas) + "]";
	}
}
