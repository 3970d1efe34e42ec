/*
 * Manages the app-private book cache: it builds cache paths, reads and writes small status files,
 * deletes media data files, and decrypts cached files into a destination tree through MeclWrapper.
 * The primary status file holds a device-derived key followed by one status byte. readCacheStatus
 * trusts that byte only when the stored key equals a key recomputed at read time. Because the key
 * mixes in the size of one cached text file, a status written before that file changes size reads
 * back as -1. The secondary status file stores random bytes and a status byte, and its reader
 * checks only the last byte.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Comparator;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Pattern;

import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mecl.MeCL;

public final class CacheFiles {
	/** Newest first, for pruning the caches. */
	static final Comparator<File> CACHE_SORT = new NewestFirst();
	
	/**
	 * Puts the larger lastModified first. It compares the two longs explicitly instead of
	 * subtracting them, so large timestamp gaps cannot overflow an int result.
	 */
	static final class NewestFirst implements Comparator<File> {
		@Override
		public final int compare(final File f1, final File f2) {
			if (f1.lastModified() < f2.lastModified()) {
				return 1;
			} else if (f1.lastModified() > f2.lastModified()) {
				return -1;
			} else {
				return 0;
			}
		}
	}
	
	interface ProgressListener {
		public abstract void onProgress(final int progress);
	}
	
	/**
	 * Builds the key from the ANDROID_ID bytes, or from a one-byte fallback when the id is empty,
	 * then XORs it with two bytes taken from a text file's size. The same device and the same file
	 * size always give the same key, and writeCacheStatus and readCacheStatus both depend on that.
	 */
	private static byte[] getCacheKey(final Context context, final File cacheDir) {
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		byte[] key;
		if (!TextUtils.isEmpty(androidId)) {
			key = androidId.getBytes();
		} else {
			key = new byte[] {
				(byte)0x00
			};
		}
		
		long fileSize = 0;
		
		// A missing file leaves the size at 0, so the key still has a defined value before any
		// text is cached.
		final File file = new File(cacheDir, "0001/Text/aText.dat");
		if (file.exists()) {
			fileSize = file.length();
		}
		
		// Only the low 16 bits of the size are used, each one complemented. For example, size
		// 0x0203 gives {~0x03, ~0x02}, which is {0xFC, 0xFD}.
		final byte[] transform = new byte[] {
			(byte)~(fileSize & 0x00FF),
			(byte)~((fileSize & 0xFF00) >>> 8),
		};
		
		// The two-byte transform repeats along the key, so bytes 0, 2, 4 and so on are XORed with
		// transform[0], and bytes 1, 3, 5 and so on with transform[1].
		for (int i = 0; i < key.length; i++) {
			key[i] ^= transform[i % transform.length];
		}
		
		return key;
	}
	
	public static File getCacheDir(final Context context) {
		return new File(context.getFilesDir(), "mor_cache");
	}
	
	public static File getCacheSubdir(final Context context, final String bookId) {
		return new File(getCacheDir(context), bookId);
	}
	
	/**
	 * Returns 0, 1 or 2 only when the file exists, its leading bytes equal the current key, and
	 * its last byte is one of those values. A missing file, an empty file, a key mismatch, any
	 * other last byte, or an I/O error all give -1.
	 */
	static int readCacheStatus(final Context context, final File cacheDir) {
		int status = -1;
		
		final File file = new File(cacheDir, "cachecheck.dat");
		if (!file.exists()) {
			return status;
		}
		
		FileInputStream fileInputStream = null;
		
		try {
			fileInputStream = new FileInputStream(file);
			
			// The buffer is sized from the file length. If read stops returning data early, the
			// unread tail stays zero and most likely fails the key comparison.
			final int size = (int)file.length();
			final byte[] data = new byte[size];
			for (int offset = 0; offset < size;) {
				final int read = fileInputStream.read(data, offset, size - offset);
				
				if (read > 0) {
					offset += read;
				} else {
					break;
				}
			}
			
			if (size > 0) {
				// The layout is the key followed by one status byte. A 17-byte file gives a
				// 16-byte key in data[0..15] and the status in data[16].
				final int count = size - 1;
				
				final byte[] key = new byte[count];
				System.arraycopy(data, 0, key, 0, count);
				
				if (Arrays.equals(key, getCacheKey(context, cacheDir))) {
					switch (data[count]) {
					case 0:
					case 1:
					case 2:
						status = data[count];
						break;
						
					default:
						break;
					}
				}
			}
		} catch (final FileNotFoundException e) {
		} catch (final NumberFormatException e) {
		} catch (final IOException e) {
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (final IOException ignored) {
				}
			}
		}
		
		return status;
	}
	
	/**
	 * Reads the whole file through a 1 MiB buffer and looks only at its last byte, which is
	 * accepted when it is 0, 1 or 2. The bytes before it are never checked, and any failure
	 * returns -1.
	 */
	static int readSecondaryStatus(final File cacheDir) {
		int status = -1;
		
		final File file = new File(cacheDir, "cachecheck2.dat");
		if (!file.exists()) {
			return status;
		}
		
		FileInputStream fileInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		
		try {
			fileInputStream = new FileInputStream(file);
			
			byteArrayOutputStream = new ByteArrayOutputStream();
			
			final byte[] buffer = new byte[1024 * 1024];
			while (true) {
				final int read = fileInputStream.read(buffer);
				
				if (read != -1) {
					byteArrayOutputStream.write(buffer, 0, read);
				} else {
					break;
				}
			}
			
			final byte[] data = byteArrayOutputStream.toByteArray();
			
			if (data.length > 0) {
				switch (data[data.length - 1]) {
				case 0:
				case 1:
				case 2:
					status = data[data.length - 1];
					break;
					
				default:
					break;
				}
			}
		} catch (final FileNotFoundException e) {
		} catch (final NumberFormatException e) {
		} catch (final IOException e) {
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
				
				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}
			} catch (final IOException ignored) {
			}
		}
		
		return status;
	}
	
	/**
	 * Writes the current key followed by the status cast to a byte, so only the low 8 bits
	 * survive, and readCacheStatus accepts only 0, 1 or 2. Returns 0 on success, -5 when the
	 * exception message is exactly "No space left on device", and -4 for any other write error.
	 */
	static int writeCacheStatus(final Context context, final File cacheDir, final int status) {
		final File file = new File(cacheDir, "cachecheck.dat");
		// The old file is removed before writing, so a failed write leaves no status file, and the
		// next read returns -1.
		if (file.exists()) {
			file.delete();
		}
		
		final byte[] key = getCacheKey(context, cacheDir);
		
		final byte[] data = new byte[key.length + 1];
		System.arraycopy(key, 0, data, 0, key.length);
		data[data.length - 1] = (byte)status;
		
		FileOutputStream fileOutputStream = null;
		
		try {
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(data);
		} catch (final IOException e) {
			return e.getMessage().equals("No space left on device") ? -5 : -4;
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (final IOException ignored) {
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Always writes 8 bytes: 7 random bytes and then status 1. readSecondaryStatus ignores the
	 * random part and returns 1. Error codes match writeCacheStatus.
	 */
	static int writeSecondaryStatus(final File cacheDir) {
		final File file = new File(cacheDir, "cachecheck2.dat");
		if (file.exists()) {
			file.delete();
		}
		
		final byte[] key = new byte[7];
		new Random().nextBytes(key);
		
		final byte[] data = new byte[key.length + 1];
		System.arraycopy(key, 0, data, 0, key.length);
		data[data.length - 1] = 1;
		
		FileOutputStream fileOutputStream = null;
		
		try {
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(data);
		} catch (final IOException e) {
			return e.getMessage().equals("No space left on device") ? -5 : -4;
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (final IOException ignored) {
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Walks the tree recursively. A directory named Fonts or Image, and everything below it,
	 * counts as media. In media directories, files ending in .dat, .dat__, .da2 or .da2__ are
	 * deleted. Directories and all other files are kept. Called with false on baseDir,
	 * baseDir/x/Image/a.dat is deleted but baseDir/x/Text/aText.dat is kept.
	 */
	static void deleteCacheFiles(final File baseDir, final boolean isMediaDir) {
		final File files[] = baseDir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteCacheFiles(files[i], isMediaDir || files[i].getName().equals("Fonts") || files[i].getName().equals("Image"));
				} else if (isMediaDir) {
					final String name = files[i].getName();
					
					if (name.endsWith(".dat") || name.endsWith(".dat__") ||
						name.endsWith(".da2") || name.endsWith(".da2__")) {
						files[i].delete();
					}
				}
			}
		}
	}
	
	/**
	 * relativePath needs at least three '/'-separated parts, with section and date as the first
	 * two. The cached file name is mapped to its original name through MeCL.getOriginalName, and
	 * the result is decrypted to destinationDir/section/date/originalName. Returns -1 for a short
	 * path or when no name is found, 0 when the output already exists, and otherwise the result of
	 * writeDecryptedFile.
	 */
	public static int relocateFile(final MeclWrapper meclWrapper, final File sourceDir, final File destinationDir, final String relativePath) {
		int status = -1;
		
		final String[] split = relativePath.split("/");
		if (split.length > 2) {
			final String bookDir = sourceDir.getAbsolutePath();
			final String sectionDir = split[0];
			final String dateDir = split[1];
			final String fileName = new File(relativePath).getName();
			
			String resultFileName = MeCL.getOriginalName(bookDir, sectionDir, dateDir, fileName);
			// Retries the lookup with the .da2 name. For example, "p1.dat" becomes "p1.da2". The
			// regex is anchored at the end, and the replacement's escaped dot produces a plain "."
			if (resultFileName == null && fileName.endsWith(".dat")) {
				resultFileName = MeCL.getOriginalName(bookDir, sectionDir, dateDir, fileName.replaceAll("\\.dat$", "\\.da2"));
			}
			
			if (!TextUtils.isEmpty(resultFileName)) {
				final File inputFile = new File(sourceDir, relativePath);
				final File outputFile = new File(destinationDir, sectionDir + "/" + dateDir + "/" + resultFileName);
				
				// An output that already exists counts as success and is not rewritten, so
				// repeating a relocation is cheap.
				if (outputFile.exists()) {
					status = 0;
				} else {
					FileUtils.createParentDirs(outputFile);
					status = meclWrapper.writeDecryptedFile(inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
				}
			}
		}
		
		return status;
	}
	
	/**
	 * Does the same per-file work as relocateFile, but recurses into directories. status is
	 * overwritten by each child, so the method returns the result for the last file visited, and
	 * an empty directory returns -1.
	 */
	public static int relocateFiles(final MeclWrapper meclWrapper, final File sourceDir, final File destinationDir, final String relativePath) {
		int status = -1;
		
		final File target = new File(sourceDir, relativePath);
		if (target.isDirectory()) {
			final File[] files = target.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				final File f = files[i];
				status = relocateFiles(meclWrapper, sourceDir, destinationDir, relativePath + "/" + f.getName());
			}
		} else {
			final String[] split = relativePath.split("/");
			if (split.length > 2) {
				final String bookDir = sourceDir.getAbsolutePath();
				final String sectionDir = split[0];
				final String dateDir = split[1];
				final String fileName = new File(relativePath).getName();
				
				String resultFileName = MeCL.getOriginalName(bookDir, sectionDir, dateDir, fileName);
				if (resultFileName == null && fileName.endsWith(".dat")) {
					resultFileName = MeCL.getOriginalName(bookDir, sectionDir, dateDir, fileName.replaceAll("\\.dat$", "\\.da2"));
				}
				
				if (!TextUtils.isEmpty(resultFileName)) {
					final File inputFile = new File(sourceDir, relativePath);
					final File outputFile = new File(destinationDir, sectionDir + "/" + dateDir + "/" + resultFileName);
					
					if (outputFile.exists()) {
						status = 0;
					} else {
						FileUtils.createParentDirs(outputFile);
						status = meclWrapper.writeDecryptedFile(inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
					}
				}
			}
		}
		
		return status;
	}
	
	/**
	 * The value from getExternalFilesDir is discarded, although that platform call creates the
	 * app's external files directory. The returned path is built by hand under the external
	 * storage root.
	 */
	public static File getExternalDataDir(final Context context) {
		context.getExternalFilesDir(null);
		
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName());
	}
	
	public static File getTempDir(final Context context, final String bookId) {
		// Resolves to getCacheSubdir(context, bookId)/Temporary, which lies inside the book's own
		// cache directory.
		return new File(context.getFilesDir(), "mor_cache" + File.separator + bookId + File.separator + "Temporary");
	}
	
	/**
	 * Resolves to a sibling of the book directory, not a child. For example, bookId "123" gives
	 * mor_cache/123_conv_temp_.
	 */
	public static File getConvTempDir(final Context context, final String bookId) {
		return new File(context.getFilesDir(), "mor_cache" + File.separator + bookId + "_conv_temp_");
	}
	
	/**
	 * Plain string joins, so bookDir should not end with '/'.
	 */
	public static String audioPath(final String bookDir, final String fileName) {
		return bookDir + "/Audio/" + fileName;
	}
	
	public static String videoPath(final String bookDir, final String fileName) {
		return bookDir + "/Video/" + fileName;
	}
	
	/**
	 * Joins the entries as raw regex alternatives inside one capturing group. For example, {"a",
	 * "b"} gives "(a|b)". The array must have at least one element, since patterns[0] is read
	 * unconditionally.
	 */
	static Pattern buildAlternationPattern(final String[] patterns) {
		final StringBuilder builder = new StringBuilder();
		
		builder.append("(");
		builder.append(patterns[0]);
		
		for (int i = 1; i < patterns.length; i++) {
			builder.append("|");
			builder.append(patterns[i]);
		}
		
		builder.append(")");
		
		return Pattern.compile(builder.toString());
	}
}
