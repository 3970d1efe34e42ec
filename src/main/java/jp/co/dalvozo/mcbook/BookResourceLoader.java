/*
 * Loads a book's image bytes. It looks up an entry by name in the image table, or by group id plus
 * an index or a preferred size in the group index, and reads the file through readBookFile. The
 * branch depends on source.hasMimeType. When it is set, the entry's own path is used, and a copy
 * already under bookPath is decoded in memory; if there is no copy, the source reads the path.
 * When it is not set, the path is built from contentDir/Image/[group]/fileName, the file and its
 * "__" companion are copied once under bookPath, and the host session's MeCL decrypts the copy.
 * Every lookup returns null when tables, the table, the entry or the session is missing.
 */
package jp.co.dalvozo.mcbook;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.SourceUtils;
import jp.co.dalvozo.mcbook.contenttable.BookIndex;
import jp.co.dalvozo.mcbook.contenttable.BookIndex.ImageGroupItem;
import jp.co.dalvozo.mcbook.contenttable.ContentTables;
import jp.co.dalvozo.mcbook.contenttable.ImageTable;
import jp.co.dalvozo.mcbook.contenttable.ImageTable.ImageEntry;
import jp.co.dalvozo.mecl.MeCL;

// 
// 画像情報をロードするクラス
// 
public final class BookResourceLoader {
	
	// 指定された名前に対応するIndexエントリを検索し、
	// 対応付けられているTableを取得します
	// 
	static ImageGroupItem findIndexEntry(ContentTables tables, String name) {
		// Null tables or a missing group table give null instead of an exception, so callers only
		// need to check the returned item.
		if (tables != null) {
			BookIndex imageGroupTable = tables.imageGroupTable;
			if (imageGroupTable != null) {
				return imageGroupTable.findImageGroup(name);
			}
		}
		return null;
	}

	/**
	 * キャッシュファイルを書き出す。
	 * ファイルが既に存在する場合は何もしない。
	 */
	public static void writeCacheFile(ContentSource source, File file, String name) {
		// ファイルが存在しない場合のみ書き出す
		if (!file.exists()) {
			// fos stays null until the file is opened. The IOException branch closes it and nulls
			// it so that finally does not close it a second time.
			FileOutputStream fos = null;
			try {
				// A null read writes nothing and creates no file, so a later call tries the copy
				// again.
				byte[] bytes = source.readBytes(name);
				if (bytes != null) {
					// ファイルの書き出し
					File parent = file.getParentFile();
					// getParentFile is null for a bare file name, in which case no directories are
					// created.
					if (parent != null) {
						parent.mkdirs();
					}
					fos = new FileOutputStream(file);
					fos.write(bytes);
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				// The partial file is deleted on a write error. Otherwise the exists() check above
				// would treat it as a finished copy on every later call.
				AppUtils.closeQuietly(fos);
				fos = null;
				file.delete();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {}
				}
			}
		}
	}

	/**
	 * 書籍内のファイルを読み込み、復号済のバイト配列を返す
	 * 
	 * @return 復号済のバイト配列を返す
	 */
	public static byte[] readBookFile(ContentSource source, String bookPath, String path) {
		byte[] bytes = null;
		// The two branches differ in where the bytes come from. One uses the source or an existing
		// local copy. The other always copies to bookPath first and reads the copy back through
		// the session's MeCL.
		if (source.hasMimeType) {
			File cacheFile = new File(bookPath, path);
			if (cacheFile.exists()) {
				// 内部キャッシュファイルが存在すればそれを復号して返す
				InputStream is = null;
				ByteArrayOutputStream baos = null;
				try {
					is = new FileInputStream(cacheFile);
					baos = new ByteArrayOutputStream();
					// The whole cached file is decoded into memory. A missing file leaves bytes
					// null.
					MeCL.decodeMcryptStreamToStream(is, baos);
					bytes = baos.toByteArray();
				} catch (FileNotFoundException e) {
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {}
					}
					if (baos != null) {
						try {
							baos.close();
						} catch (IOException e) {}
					}
				}
			} else {
				// When there is no local copy, the bytes come straight from the source, and no
				// copy is written in this branch.
				bytes = source.readBytes(path);
			}
		} else {
			// キャッシュファイルを書き出してから読み込む
			File cacheFile = new File(bookPath, path);
			// writeCacheFile skips files that already exist, so each file is copied from the
			// source at most once per bookPath.
			writeCacheFile(source, cacheFile, path);
			
			// 付随する「__」付きのキャッシュファイルも書き出す
			String cacheFilePath = path + "__";
			// The companion name is the path with "__" appended, for example "c/Image/a.jpg"
			// becomes "c/Image/a.jpg__". It is copied by the same rule as the main file.
			writeCacheFile(source, new File(bookPath, cacheFilePath), cacheFilePath);
			
			// キャッシュファイルを復号して読み込む
			MeclWrapper session = source.host != null ? source.host.getSession() : null;
			// Without a host or a session, bytes stay null even though the copies were written.
			if (session != null) {
				String absPath = cacheFile.getAbsolutePath();
				bytes = session.mecl.getDecryptedBytesFromFile(absPath);
			}
		}
		return bytes;
	}
	
	// 
	// 指定した名前に対応する画像データを返します
	// 
	public static byte[] loadImageByName(ContentSource source, ContentTables tables, String name) {
		byte[] bytes = null;
		if (tables != null) {
			ImageTable imageTable = tables.imageTable;
			if (imageTable != null) {
				// The prefix is null, so a built path has no group folder. An unknown name gives a
				// null entry, and therefore null bytes.
				bytes = loadImageEntry(source, tables, null, imageTable.itemMap.get(name));
			}
		}
		return bytes;
	}
	
	// 
	// 指定したIndexに対応する画像データを返します
	// 
	public static byte[] loadImageByIndex(ContentSource source, ContentTables tables, String baseId, int index) {
		ImageGroupItem result = findIndexEntry(tables, baseId);
		ImageEntry item = null;
		byte[] bytes = null;
		if (result != null && result.imageTable != null) {
			ImageTable table = result.imageTable;
			// An out-of-range index, including a negative one, gives a null entry, which
			// loadImageEntry turns into null bytes.
			if (index >= 0 && (index < table.items.length)) {
				item = table.items[index];
			} else {
				item = null;
			}
			bytes = loadImageEntry(source, tables, result.name, item);
		}
		return bytes;
	}

	// 
	// 指定したImageエントリに対応する画像データを返します
	// 
	static byte[] loadImageEntry(ContentSource source, ContentTables tables, String prefix, ImageEntry entry) {
		byte[] bytes = null;
		if (tables != null && entry != null) {
			String path;
			if (source.hasMimeType) {
				// エントリからパスを取得する
				path = entry.path;
			} else {
				// パスを組み立てる
				path = tables.contentDir + "/Image/";
				if (prefix != null) {
					path += prefix + "/";
				}
				path = SourceUtils.resolvePath(path, entry.fileName);
			}
			bytes = readBookFile(source, tables.bookPath, path);
		}
		return bytes;
	}

	// 
	// 指定したIndexに対応する画像データのうち、
	// サイズが326に一番近い画像を返します
	// 
	public static byte[] loadClosestImage(ContentSource source, ContentTables tables, String baseId) {
		ImageEntry item;
		ImageGroupItem result = findIndexEntry(tables, baseId);
		byte[] bytes = null;
		if (result != null && result.imageTable != null) {
			ImageTable table = result.imageTable;
			item = null;
			if (table.items != null) {
				// The entry with the smallest distance to 326 wins. For sizes 300, 350 and 330 the
				// distances are 26, 24 and 4, so 330 is chosen. Because the comparison is strict,
				// a tie keeps the earlier entry.
				int size = 326;
				int diff0 = Integer.MAX_VALUE;
				for (ImageEntry entry : table.items) {
					int diff = Math.abs(entry.size - size);
					// The first entry is always taken, so any non-empty table yields an item. A
					// null items array leaves item null, and null bytes are returned.
					if (item == null) {
						item = entry;
						diff0 = diff;
					} else if (diff0 > diff) {
						item = entry;
						diff0 = diff;
					}
				}
			}
			bytes = loadImageEntry(source, tables, result.name, item);
		}
		return bytes;
	}

}
