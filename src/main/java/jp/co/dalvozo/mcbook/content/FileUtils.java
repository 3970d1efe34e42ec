/*
 * Static helpers for local files: a hex MD5 of a file's contents, recursive deletion, writing a
 * directory tree into a caller's ZipOutputStream with entry names relative to a base path,
 * copying, reading a whole file into memory, and creating parent directories. The methods that
 * read or write streams report failure through a null or false return, except addFilesToZip, which
 * throws IOException to its caller. Each method opens and closes its own file streams in finally
 * blocks; the ZipOutputStream belongs to the caller, who must close it.
 */
package jp.co.dalvozo.mcbook.content;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.regex.Pattern;

/**
 * ファイル操作に関するユーティリティクラス.
 *
 * @exclude from javadoc
 */
public final class FileUtils {

	/**
	 * MD5ハッシュを作成.
	 *
	 * @param path
	 *            変換対象のパス
	 * @return MD5ハッシュの16進文字列。失敗時はnull
	 */
	public static String computeMd5(String path) {

		// Declared outside the try so the finally block can close it on every path out of the try.
		InputStream is = null;

		try {
			is = new FileInputStream(path);
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			int size;
			byte[] b = new byte[4096];
			// read returns -1 only at end of stream, so the loop ends there; a 0-byte read is
			// passed to update, which adds nothing.
			while ((size = is.read(b, 0, b.length)) >= 0) {

				md5.update(b, 0, size);
			}

			// b is reused to hold the 16-byte digest.
			b = md5.digest();

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				// Each byte is masked to 0..255 and left-padded to two hex digits, e.g. 0x0a gives
				// "0a" and 0xff gives "ff", so the result is always 32 lowercase characters.
				sb.append((b[i] & 0xff) < 0x10 ? "0" + Integer.toHexString(b[i] & 0xff) : Integer.toHexString(b[i] & 0xff));
			}

			return sb.toString();

		} catch (FileNotFoundException e) {
			// ファイルなし
		} catch (NoSuchAlgorithmException e) {
			// 変換失敗
		} catch (IOException e) {
			// ファイルエラー
		} finally {
			// ファイルクローズ
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioexception) {
				}
			}
		}

		// Reached only after one of the caught exceptions, because the successful path returns
		// inside the try.
		return null;
	}

	/**
	 * 指定されたファイル、ディレクトリを再帰的に削除.
	 *
	 * @param file
	 *            対象ファイル
	 */
	public static final void deleteRecursively(File file) {

		// A null or nonexistent file is ignored.
		if (file != null && file.exists()) {

			if (file.isFile()) {
				file.delete();

			} else {
				// listFiles gives null when the directory cannot be listed; children are deleted
				// first because File.delete does not remove a non-empty directory.
				File[] files = file.listFiles();

				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						deleteRecursively(files[i]);
					}
				}

				// delete results are ignored, so a partial failure leaves files behind without any
				// signal.
				file.delete();
			}
		}
	}

	/**
	 * ZIPストリームにファイルとディレクトリを追加.
	 * 
	 * @param zos
	 *            ZIPストリーム
	 * @param dirs
	 *            {@link File}の配列
	 * @param basePath
	 *            基準とするディレクトリのパス
	 * @throws IOException
	 *             IOエラー
	 */
	public static void addFilesToZip(ZipOutputStream zos, File[] dirs, String basePath)
			throws IOException {

		final int bufsz = 8192;

		for (File file : dirs) {
			if (file.exists()) {
				// Directories get no entry of their own, so empty directories do not appear in the
				// archive; the same basePath is passed down so all names stay relative to one
				// root.
				if (file.isDirectory()) {
					File[] children = file.listFiles();
					if (children != null) {
						addFilesToZip(zos, children, basePath);
					}

				} else {
					FileInputStream fis = null;
					BufferedInputStream bis = null;
					ZipEntry entry = null;

					try {
						String path = file.getPath().replace('\\', '/');

						// Removes the first literal occurrence of basePath, e.g. base "/data/book"
						// and file "/data/book/img/a.png" give "/img/a.png", then "img/a.png"
						// after the leading slash is stripped.
						path = path.replaceFirst(Pattern.quote(basePath), "");

						if (path.startsWith("/")) {
							path = path.substring(1, path.length());
						}

						entry = new ZipEntry(path);

						zos.putNextEntry(entry);

						fis = new FileInputStream(file);
						bis = new BufferedInputStream(fis, bufsz);

						byte[] buffer = new byte[bufsz];

						int read;
						int size = 0;

						while ((read = bis.read(buffer)) >= 0) {
							zos.write(buffer, 0, read);
							zos.flush();

							size += read;
						}

						// Both sizes are set to the number of bytes read.
						entry.setSize(size);
						entry.setCompressedSize(size);
						entry.setTime(file.lastModified());

						zos.closeEntry();

					} finally {
						// ストリームクローズ
						if (bis != null) {
							try {
								bis.close();
							} catch (IOException ioexception) {
							}
						}
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException ioexception) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * ファイルコピー.
	 *
	 * @param src
	 *            コピー元ファイル
	 * @param dest
	 *            コピー先ファイル
	 * @return コピーに成功した場合はtrue
	 */
	public static final boolean copyFile(File src, File dest) {

		boolean result = false;

		// With a null or missing src nothing is created and false is returned; dest must be
		// non-null because its parent is read.
		if (src != null && src.exists()) {
			InputStream is = null;
			OutputStream os = null;

			File parent = dest.getParentFile();

			if (parent != null) {
				// The mkdirs result is ignored; a failure surfaces as FileNotFoundException when
				// dest is opened, giving false.
				parent.mkdirs();
			}

			try {
				is = new FileInputStream(src);
				os = new FileOutputStream(dest);

				byte[] buffer = new byte[1024 * 1024];
				int length;
				while ((length = is.read(buffer)) != -1) {

				    os.write(buffer, 0, length);
				}

				// Set only after every byte is written; errors while closing do not change it.
				result = true;

			} catch (FileNotFoundException e) {
				// ファイル無し
			} catch (IOException e) {
				// コピー失敗
			} finally {
				// ストリームクローズ
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return result;
	}

	/**
	 * ファイルの内容を取得.
	 *
	 * @param file
	 *            読み込み対象ファイル
	 * @return ファイルの内容。読み込みに失敗した場合はnull
	 */
	public static byte[] readFileBytes(File file) {

		byte[] bytes = null;
		InputStream is = null;

		try {
			is = new FileInputStream(file);

			// The array is sized from the file length read before copying starts.
			int size = (int) file.length();
			bytes = new byte[size];

			int rd = 0;
			int l = 0;

			// Stops when read returns -1 or, once the array is full, 0.
			while ((rd = is.read(bytes, l, size - l)) > 0) {
				l += rd;
			}

		} catch (IOException ioexception) {
			// Any IOException, including a missing file, gives null.
			bytes = null;

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioexception) {
				}
			}
		}

		return bytes;
	}

	/**
	 * 親ディレクトリを作成.
	 * 
	 * @param file
	 *            対象ファイル
	 */
	public static void createParentDirs(File file) {

		File parent = file.getParentFile();

		// No-op when there is no parent or it already exists.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}
}
