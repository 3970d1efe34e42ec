package jp.co.dalvozo.epub;

/**
 * Byte helpers for reading image headers (PNG, JPEG, BMP), and the JPEG size/density reader.
 */
public final class ImageHeaderReader {
	public static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
	public static final byte[] JPEG_SIGNATURE = {(byte) 0xFF, (byte) 0xD8};
	public static final byte[] BMP_SIGNATURE = {0x42, 0x4D};
	public static final String CHUNK_IHDR = "IHDR";
	public static final String CHUNK_PHYS = "pHYs";

	public ImageHeaderReader() {
	}

	/** len bytes from off; shorter (or empty) at the end of data. */
	public static byte[] slice(byte[] data, long off, long len) {
		int start = (int) Math.min(Math.max(off, 0), data.length);
		int end = (int) Math.min(start + len, data.length);
		byte[] result = new byte[end - start];
		System.arraycopy(data, start, result, 0, result.length);
		return result;
	}

	/** Big-endian unsigned value of nBytes bytes at off (0 past the end). */
	public static long readInt(byte[] data, long off, long nBytes) {
		long value = 0;
		for (int i = 0; i < nBytes; i++) {
			int pos = (int) (off + i);
			value = (value << 8) | (pos < data.length ? data[pos] & 0xFF : 0);
		}
		return value;
	}

	/** Little-endian value of nBytes bytes at off (as BMP stores them). */
	public static long readIntLE(byte[] data, long off, long nBytes) {
		long value = 0;
		for (int i = (int) nBytes - 1; i >= 0; i--) {
			int pos = (int) (off + i);
			value = (value << 8) | (pos < data.length ? data[pos] & 0xFF : 0);
		}
		return value;
	}

	/** Width and height from the first SOF marker, dpi from a JFIF APP0 density. */
	public static void readJpeg(byte[] data, ImageData info) {
		int pos = 2;
		while (pos + 4 <= data.length) {
			if ((data[pos] & 0xFF) != 0xFF) {
				return;
			}
			int marker = data[pos + 1] & 0xFF;
			if (marker == 0xFF) {
				pos++;
				continue;
			}
			if (marker == 0xD9 || marker == 0xDA) {
				return;
			}
			int length = (int) readInt(data, pos + 2, 2);
			if (marker == 0xE0 && length >= 14 && pos + 16 <= data.length
					&& data[pos + 4] == 'J' && data[pos + 5] == 'F' && data[pos + 6] == 'I' && data[pos + 7] == 'F') {
				int units = data[pos + 11] & 0xFF;
				int xDensity = (int) readInt(data, pos + 12, 2);
				int yDensity = (int) readInt(data, pos + 14, 2);
				if (units == 1 && xDensity > 0 && yDensity > 0) {
					info.dpiX = xDensity;
					info.dpiY = yDensity;
				} else if (units == 2 && xDensity > 0 && yDensity > 0) {
					info.dpiX = (int) (xDensity * 2.54f);
					info.dpiY = (int) (yDensity * 2.54f);
				}
			} else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
				info.height = (int) readInt(data, pos + 5, 2);
				info.width = (int) readInt(data, pos + 7, 2);
				return;
			}
			pos += 2 + length;
		}
	}
}
