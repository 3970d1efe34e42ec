package jp.co.dalvozo.epub;

/**
 * Mutable record for one image. Width and height stay 0 until set, and both resolutions default to
 * 72 dpi.
 */
final class ImageData {

	public static String formatBmp = "BMP";
	public static String formatPng = "PNG";
	public static String formatJpg = "JPG";
	public static String formatUnknown = "UNKOWN";

	boolean isUsed = false;
	int index = 0;
	String imageFile = null;
	String imageSrc = null;
	String format = null;
	int width = 0;
	int height = 0;
	int dpiX = 72;
	int dpiY = 72;

	public ImageData() {
	}

	@Override
	public final String toString() {
		return "ImageData [isUsed=" + isUsed + ", index=" + index + ", imageFile=" + imageFile + ", imageSrc="
				+ imageSrc + ", format=" + format + ", width=" + width + ", height=" + height + ", dpiX=" + dpiX
				+ ", dpiY=" + dpiY + "]";
	}

}
