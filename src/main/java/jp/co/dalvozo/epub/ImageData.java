/*
 * Holds what is known about one image in the book: its path and url, format name, pixel size,
 * resolution, an index and a used flag.
 */
package jp.co.dalvozo.epub;

final class ImageData {

	public static String FORMAT_BMP = "BMP";
	public static String FORMAT_PNG = "PNG";
	public static String FORMAT_JPEG = "JPG";
	public static String FORMAT_OTHER = "UNKOWN";

	boolean used = false;
	int index = 0;
	String path = null;
	String url = null;
	String format = null;
	int width = 0;
	int height = 0;
	/**
	 * Resolution defaults to 72 on each axis.
	 */
	int dpiX = 72;
	int dpiY = 72;

	public ImageData() {
	}

	@Override
	public final String toString() {
		return "ImageData [used=" + used + ", index=" + index + ", path=" + path + ", url="
				+ url + ", format=" + format + ", width=" + width + ", height=" + height + ", dpiX=" + dpiX
				+ ", dpiY=" + dpiY + "]";
	}

}
