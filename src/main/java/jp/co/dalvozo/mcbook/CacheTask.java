/*
 * Fills a per-book cache directory on a background thread, either by extracting selected entries
 * of a book archive or by converting an EPUB into table files through native converters.
 * doInBackground reads the cache status through CacheFiles.readCacheStatus and uses it with mode
 * to decide whether any work is needed. In mode 0 it first trims the sibling cache folders. It
 * then runs importBook when the content source reports a mime type, and otherwise calls unzipBook,
 * which filters entries by the include and skip pattern lists. On success both paths record a new
 * cache status. The integer result (0 success, -1 cancelled, other negatives for failures) reaches
 * the listener through onPostExecute, or as -1 through onCancelled.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.net.URI;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.dalvozo.epub.FileReader;
import jp.co.dalvozo.epub.BookRequest;
import jp.co.dalvozo.epub.ContainerAnalyzer;
import jp.co.dalvozo.epub.EpubConverter2;
import jp.co.dalvozo.epub.PageData;
import jp.co.dalvozo.epub.DisplayUtil;
import jp.co.dalvozo.epub.EpubBook;
import jp.co.dalvozo.epub.EpubConverter;
import jp.co.dalvozo.epub.ErrorMessage;
import jp.co.dalvozo.epub.FootnoteCollector;
import jp.co.dalvozo.epub.PathLookup;
import jp.co.dalvozo.epub.MimetypeReader;
import jp.co.dalvozo.epub.NavReader;
import jp.co.dalvozo.epub.ContentAnalyzer;
import jp.co.dalvozo.epub.SmilParser;
import jp.co.dalvozo.epub.ConvertOptions;
import jp.co.dalvozo.epub.HtmlParser;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.content.SourceUtils;
import jp.co.dalvozo.mccimportepub.ImportParams;
import jp.co.dalvozo.mccimportepub.MCCConvMeCLtoV2;
import jp.co.dalvozo.mccimportepub.MCCImportSMIL;
import jp.co.dalvozo.mccimportepub.SmilOpenParams;
import jp.co.dalvozo.mecl.Bookform;

final class CacheTask extends AsyncTask<Void, String, Integer> {
	private final Context context;
	private final ContentSource environment;
	private final Uri sourceUri;
	private final File outputDir;
	private final MCBookViewerOptions options;
	private final int mode;
	private final CacheFiles.ProgressListener listener;
	/**
	 * Set by importBook to the EpubBook it builds, and reset to null when the import fails or is
	 * cancelled.
	 */
	private EpubBook session = null;
	
	/**
	 * Used only in mode 0, where CacheFiles.buildAlternationPattern joins these into one pattern.
	 * An entry is extracted only when the match found equals its whole name. For example,
	 * "0001/Text/a.txt" passes through "^\d{4}/Text/.+", and "[^/]+" admits any top-level name
	 * that has no slash.
	 */
	private static final String[] includePatterns = {
		"^\\d{4}/Audio/audio.tbl",
		"^\\d{4}/Html/html_files.tbl",
		"^\\d{4}/Html/html.tbl",
		"^\\d{4}/Sound/sound.tbl",
		"^\\d{4}/Sound/tts_param.tbl",
		"^\\d{4}/Sound/vtml_param.tbl",
		"^\\d{4}/Video/video.tbl",
		"^\\d{4}/Gaiji/gaiji.tbl",
		"^\\d{4}/Image/image.tbl",
		"^\\d{4}/Image/image_g.tbl",
		"^\\d{4}/Image/.+/image.tbl",
		"^\\d{4}/Info/.+",
		"^\\d{4}/Text/.+",
		"Fonts/font.tbl",
		"Fonts/.+\\.tmv",
		"Fonts/.+\\.tmh",
		"Fonts/.+\\.pit",
		"[^/]+",
	};
	/**
	 * Applied in every mode except 3. For example, "0001/Image/a.dat" and "0001/Image/a.dat_" are
	 * left in the archive, because "[_]*" also accepts trailing underscores.
	 */
	private static final String[] skipPatterns = {
		"^\\d{4}/Image/.+\\.dat[_]*",
	};
	
	/**
	 * Only stores its arguments. All file work happens in doInBackground, and mode selects both
	 * the status test and the filtering used there.
	 */
	public CacheTask(Context context, ContentSource environment, Uri sourceUri, File outputDir, 
			MCBookViewerOptions options, int mode, CacheFiles.ProgressListener listener) {
		this.context = context;
		this.environment = environment;
		this.sourceUri = sourceUri;
		this.outputDir = outputDir;
		this.options = options;
		this.mode = mode;
		this.listener = listener;
	}
	
	/**
	 * Returns 0 when the cache is already good enough for the requested mode, -1 on cancellation,
	 * -2 when the cache folder cannot be used, and otherwise the result of importBook or
	 * unzipBook.
	 */
	@Override
	protected final Integer doInBackground(Void[] params) {
		// Checked before touching the disk, so a task cancelled before it starts leaves the cache
		// untouched.
		if (isCancelled()) {
			return -1;		// Cancelled by the user.
		}
		if (mode == 0) {
			// キャッシュフォルダ準備
			File dir = this.outputDir;
			boolean succeeded = false;
			
			// Succeeds when the folder already exists as a directory or can be created. A plain
			// file with the same path fails both tests and leads to -2.
			if ((dir.exists() && dir.isDirectory()) || (!dir.exists() && dir.mkdirs())) {
				succeeded = true;
			}
			if (succeeded) {
				// キャッシュのタイムスタンプを更新
				dir.setLastModified(System.currentTimeMillis());
				// The sibling folders in the same parent are the other book caches. This folder's
				// timestamp is refreshed before they are listed, so the sort sees its new time.
				File pdir = dir.getParentFile();
				File[] files = pdir.listFiles();
				
				if (files != null) {
					Arrays.sort(files, CacheFiles.CACHE_SORT);
					
					// Sorted positions 0 to 4 are kept whole. Positions 5 to 49 lose their cache
					// files unless their secondary status is -1 or 2. Position 50 and later are
					// deleted completely. For example, with 60 folders, those at indices 50 to 59
					// are removed.
					for (int i = 0; i < files.length; ++i) {
						// 5番目以降を削除する
						if (i < 5) {
							// do nothing
						} else if (i < 50) {
							// 状態が -1 または 2 のキャッシュは残す
							int status = CacheFiles.readSecondaryStatus(files[i]);
							if ((status == -1) || (status == 2)) {
								continue;
							}
							
							// Deleting the contents changes the folder's modification time, so the
							// old time is restored afterwards to keep the folder in the same place
							// in later sorts.
							final long modifiedAt = files[i].lastModified();
							
							// キャッシュ削除
							CacheFiles.deleteCacheFiles(files[i], false);
							
							// cachecheck2.datがあるなら削除
							File cacheStatus = new File(files[i], "cachecheck2.dat");
							if (cacheStatus.exists()) {
								cacheStatus.delete();
							}
							files[i].setLastModified(modifiedAt);
						} else{
							FileUtils.deleteRecursively(files[i]);
						}
					}
				}
				
				// cachecheck.datがなければこのキャッシュを削除
				File cacheStatus = new File(dir, "cachecheck.dat");
				// A cache without its check file is removed here, so the steps below start with no
				// leftover files in this folder.
				if (!cacheStatus.exists()) {
					FileUtils.deleteRecursively(dir);
				}
			}
			if (!succeeded) {
				return -2;		// Cannot access the cache directory.
			}
		}
		if (isCancelled()) {
			return -1;		// Cancelled by the user.
		}
		// Read after the cleanup above, because that cleanup may have deleted this folder.
		int cacheStatus = CacheFiles.readCacheStatus(this.context, this.outputDir);
		
		// In mode 0, any status other than -1 means the cache is ready. A source with a mime type
		// is converted by importBook, and any other source falls through to unzipBook.
		if (mode == 0) {
			if (cacheStatus != -1) {
				return 0;
			}
			if (this.environment.hasMimeType) {
				return importBook(this.outputDir);
			}
		}
		else if (mode == 1) {
			// Mode 1 accepts status 1 or 2 and mode 2 accepts only 2. Any other mode, such as 3,
			// always extracts, though the existing-file check in unzipBook skips entries already
			// on disk.
			if (cacheStatus == 1 || cacheStatus == 2) {
				return 0;
			}
		}
		else if (mode == 2) {
			if (cacheStatus == 2) {
				return 0;
			}
		}
		return unzipBook(this.context, this.sourceUri, this.outputDir, cacheStatus, this.mode, this);
	}
	
	
	/**
	 * Unzips the book from contentPath to outputDir.
	 * @param context	The context.
	 * @param contentPath	A path to the book file to unzip.
	 * @param outputDir		The directory to unzip the book.
	 * @return	0 if operation succeeded, or a negative integer if failed.
	 * 
	 * @see CacheFiles#readCacheStatus(Context, File)
	 */
	static int unzipBook(Context context, Uri contentPath, File outputDir, int oldCache, final int mode, CacheTask task) {
		// Only mode 0 filters by the include list, so the pattern is built only for that mode. The
		// skip pattern is always built, even though mode 3 never consults it.
		Pattern inc = null;
		if (mode == 0) {
			inc = CacheFiles.buildAlternationPattern(includePatterns);
		}
		final Pattern exc = CacheFiles.buildAlternationPattern(skipPatterns);
		// One 256 KiB buffer is reused for every entry.
		byte[] buf = new byte[262144];
		InputStream in = null;
		ZipFile zip = null;
		int status = 0;
		
		// Unzip処理
		try {
			// 親ディレクトリパス
			final String basePath = outputDir.getCanonicalPath();
			boolean hasEntries = false;
			boolean cancelled = false;
			
			// The Uri's path is used directly as a file-system path for ZipFile.
			zip = new ZipFile(contentPath.getPath());
			Enumeration<? extends ZipEntry> entries = zip.entries();
			
			while (entries.hasMoreElements()) {
				hasEntries = true;
				// 解凍ファイル名
				ZipEntry entry = entries.nextElement();
				// Entry names are resolved against outputDir, so a name such as "../x" would land
				// outside it.
				File ofile = new File(outputDir, entry.getName());
				
				final String canonicalPath = ofile.getCanonicalPath();
				// Adding the separator stops a sibling folder whose name merely extends the base
				// from passing. For example, base "/c/book" must not accept "/c/book2/a". A
				// rejected entry ends the whole extraction with -3.
				if (!canonicalPath.equals(basePath) && !canonicalPath.startsWith(basePath + File.separator)) {
					// The destination directory must contain the base path.
					// Otherwise, the security is violated.
					throw new SecurityException();
				}
				
				// For a file entry the checks run in this order: the include filter, then the
				// existing-file check, then the image skip. The existing-file check lets a later
				// run resume where an earlier one stopped.
				if (!entry.isDirectory()) {
					String entryname = entry.getName();
					
					// 対象外のファイルはスキップ
					if (mode == 0) {
						Matcher matcher = inc.matcher(entryname);
						// find() alone would accept a partial match inside the name, so the match
						// must also equal the full name.
						if (!matcher.find() || !entryname.equals(matcher.group())) {
							continue;
						}
					}
					// 既存ファイルはスキップ
					if (ofile.exists()) {
						continue;
					}
					// 画像解凍のスキップ
					if (mode != 3) {
						// Mode 3 is the only mode that extracts the image .dat files.
						Matcher matcher = exc.matcher(entryname);
						if (matcher.find() && entryname.equals(matcher.group())) {
							continue;
						}
					}
					
					// 解凍先の所属ディレクトリ生成
					File ofdir = ofile.getParentFile();
					// A file entry may come before any directory entry for its folder, so the
					// parent folders are created on demand.
					if (ofdir != null && !ofdir.exists()) {
						ofdir.mkdirs();
					}
					in = zip.getInputStream(entry);
					
					// ファイルを書き出す
					OutputStream out = new FileOutputStream(ofile);
					// close() is inside the try block, so a failure while flushing also removes
					// the partial file.
					try {
						int len;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
						out.close();
					} catch (Throwable e) {
						// A half-written file is removed, or later runs would skip it as present.
						AppUtils.closeQuietly(out);
						ofile.delete();
						throw e;
					}
					// in still refers to this stream afterwards, so the finally block may close it
					// a second time.
					in.close();
				} else if (!ofile.exists()) {
					ofile.mkdirs();
				}
				// Cancellation is checked after each entry, so the file being written is always
				// finished before the loop stops.
				if (task != null && task.isCancelled()) {
					// Exit the loop if the task is cancelled.
					cancelled = true;
					break;
				}
			}
			
			// An empty archive counts as invalid even though nothing failed. Cancellation is
			// reported only when the archive had entries.
			if (!hasEntries) {
				status = -3;		// The archive has no entries.
			} else if (cancelled) {
				status = -1;		// Cancelled by the user.
			}
		} catch ( SecurityException e) {
			// A path escaping outputDir and an undecodable entry name both map to -3, like an
			// empty archive.
			status = -3;
		} catch ( FileNotFoundException e) {
			// -4 covers an archive that cannot be opened and an output file that cannot be
			// created.
			status = -4;
		} catch ( UTFDataFormatException e) {
			status = -3;
		} catch ( IOException e) {
			// Running out of space is recognised only by this exact message text. Any other I/O
			// error falls back to -4.
			String message = e.getMessage();
			if ("No space left on device".equals(message)) {
				status = -5;		// Disk space is not enough.
			} else {
				status = -4;
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					/* do nothing */
				}
			}
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					/* do nothing */
				}
			}
		}
		
		// On failure or cancellation the status file is left as it was, so the next run repeats
		// the work.
		if (status != 0) {
			return status;		// 解凍失敗
		}
		
		// キャッシュ状態の書き込み
		if (mode == 0) {
			// Mode 0 records status 0 and the other modes record 1, in each case skipping the
			// write when that value is already stored. When called from doInBackground, mode 0
			// arrives here only with -1, so it always writes 0. Modes other than 0 always update
			// the secondary status.
			if (oldCache != 0) {
				status = CacheFiles.writeCacheStatus(context, outputDir, 0);
			}
		} else {
			if (oldCache != 1) {
				status = CacheFiles.writeCacheStatus(context, outputDir, 1);
			}
			CacheFiles.writeSecondaryStatus(outputDir);
		}
		if (status != 0) {
			return status;		// Failed to write the cache status.
		}
		
		return 0;
	}
	
	/**
	 * Converts the EPUB in stages: path checks, mimetype, container.xml, the OPF, the navigation
	 * document, SMIL setup, opening the native converters, content conversion, bookform settings
	 * and finally the table files. Each stage checks book.cancelled and leaves the labelled block
	 * early, which keeps bookRequest.completed false. Only a completed run stores status 2 and
	 * returns 0. Any Exception, or an UnsatisfiedLinkError from a native method that cannot be
	 * linked, ends with -3.
	 */
	private int importBook(File outDir) {
		// The context is set first because the converter later takes the screen density from
		// DisplayUtil.
		DisplayUtil.setContext(this.context);
		
		try {
			// オプション設定
			EpubBook.SessionOptions sessionOptions = new EpubBook.SessionOptions();
			
			sessionOptions.strict = false;
			sessionOptions.layoutMode = ConvertOptions.layoutMode;
			sessionOptions.verbose = false;
			sessionOptions.danNum = 0;
			sessionOptions.logicHyphen = ConvertOptions.logicHyphen;
			sessionOptions.convertMeCL = true;
			
			// Without viewer options, text direction, scale and navigation keep the SessionOptions
			// defaults.
			if (this.options != null) {
				sessionOptions.textDirection = this.options.direction;
				sessionOptions.textScale = this.options.textScale;
				sessionOptions.useNavigation = this.options.useNavigation;
			}
			
			// 外部環境をセットする
			this.session = new EpubBook(this.environment, sessionOptions);
			
			// workPath is left null, so it falls back to the output path below. useSubdirectory is
			// false, so the hashed subfolder branch is not taken.
			BookRequest bookRequest = new BookRequest();
			bookRequest.uri = new URI(this.sourceUri.toString());
			bookRequest.outputPath = outDir.getAbsolutePath();
			bookRequest.workPath = null;
			bookRequest.useSubdirectory = false;
			
			// ブックオブジェクトを生成して形式の変換を行う
			EpubBook book = this.session;
			try {
				// break convert jumps to the finally block with completed still false, so the
				// method falls through to returning -3.
				convert: {
					if (book.cancelled) {
						break convert;
					}
					// 入力ファイルと出力先の確認
					String path = bookRequest.uri.getPath();
					// Path checks apply only to local sources. A remote source skips them, and its
					// path may be null.
					if (!book.contentSource.isRemote()) {
						if (path == null || path.length() == 0) {
							throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.INVALID_ARGUMENT,
									ErrorMessage.ErrorDetail.FILE_READ_ERROR, path));
						}
						File sourceFile = new File(path);
						if (!sourceFile.exists()) {
							throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.INVALID_ARGUMENT,
									ErrorMessage.ErrorDetail.FILE_READ_ERROR, path));
						}
						if (!sourceFile.isFile() || !sourceFile.canRead()) {
							throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.INVALID_ARGUMENT,
									ErrorMessage.ErrorDetail.FILE_READ_ERROR, path));
						}
					}
					String outputPath = bookRequest.outputPath;
					if (outputPath == null || outputPath.length() == 0) {
						throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.INVALID_ARGUMENT,
								ErrorMessage.ErrorDetail.FILE_WRITE_ERROR, outputPath));
					}
					// A trailing slash is added, for example "/cache/x" becomes "/cache/x/", so
					// paths formed later by appending names stay inside the folder.
					if (!outputPath.endsWith("/")) {
						outputPath = outputPath + "/";
					}
					File outputFile = new File(outputPath);
					// An existing plain file at the output path is rejected. A missing folder is
					// created, and a failed mkdirs is also rejected.
					if (outputFile.exists()) {
						if (outputFile.isFile()) {
							throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.INVALID_ARGUMENT,
									ErrorMessage.ErrorDetail.FILE_WRITE_ERROR, outputPath));
						}
						if (!outputFile.canWrite()) {
							throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.INVALID_ARGUMENT,
									ErrorMessage.ErrorDetail.FILE_WRITE_ERROR, outputPath));
						}
					} else if (!outputFile.mkdirs()) {
						throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.INVALID_ARGUMENT,
								ErrorMessage.ErrorDetail.FILE_WRITE_ERROR, outputPath));
					}
					bookRequest.outputPath = outputPath;
					String workPath = outputPath;
					if (bookRequest.workPath != null && bookRequest.workPath.length() != 0) {
						workPath = bookRequest.workPath;
					}
					if (!workPath.endsWith("/")) {
						workPath = workPath + "/";
					}
					bookRequest.workPath = workPath;
					// The work folder would get a subfolder named from the input file name's hash
					// in eight zero-padded digits, for example a hash of 1234 gives "00001234/".
					if (bookRequest.useSubdirectory && path != null) {
						// 入力ファイル名のハッシュで作業フォルダを分ける
						String name = new File(path).getName();
						workPath = String.format("%s%s/", workPath,
								name != null ? String.format("%08d", Math.abs(name.hashCode())) : "tmp");
					}
					bookRequest.workPath = !workPath.endsWith("/") ? workPath + "/" : workPath;
					book.request = bookRequest;
					if (book.cancelled) {
						break convert;
					}
					
					// mimetype の確認
					book.request.uri.getPath();
					MimetypeReader mimetypeReader = new MimetypeReader(book);
					if (!mimetypeReader.book.cancelled) {
						// The mimetype entry is trimmed before the test, so surrounding whitespace
						// or a newline is tolerated. A missing entry is a separate error, raised
						// only when not cancelled.
						String mimetype = FileReader.readText(mimetypeReader.book.contentSource, "mimetype", "UTF-8");
						if (mimetype != null) {
							mimetype = mimetype.trim();
							if (!mimetype.startsWith("application/epub+zip")) {
								throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.INVALID_MIMETYPE,
										ErrorMessage.ErrorDetail.NONE, null));
							}
						}
						if (!mimetypeReader.book.cancelled && mimetype == null) {
							throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.EPUB_FILE_ERROR,
									ErrorMessage.ErrorDetail.FILE_READ_ERROR, "mimetype"));
						}
					}
					if (!book.cancelled) {
						// The converter and its SMIL parser exist before container.xml is read,
						// because later stages reach them through book.
						book.converter = new EpubConverter(book, book.sessionOptions);
						book.smilParser = new SmilParser(book.converter);
						if (!book.cancelled) {
							// container.xml の読み込み
							ContainerAnalyzer containerReader = new ContainerAnalyzer(book);
							ContainerAnalyzer.Result container;
							if (!containerReader.epubBook.cancelled) {
								String containerPath = EpubBook.resolvePath(".", "META-INF/container.xml");
								String containerXml = FileReader.readText(containerReader.epubBook.contentSource,
										containerPath, "UTF-8");
								if (containerXml == null) {
									throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.CONTAINER_FILE_ERROR,
											ErrorMessage.ErrorDetail.FILE_READ_ERROR, "META-INF/container.xml"));
								}
								if (!containerReader.epubBook.cancelled) {
									// HtmlParser fills containerReader.result. A container without
									// a usable rootfile leaves opfPath null and fails.
									new HtmlParser(containerReader).parse(containerXml, "UTF-8");
									if (!containerReader.epubBook.cancelled) {
										if (containerReader.result.opfPath == null) {
											throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.CONTAINER_FILE_ERROR,
													ErrorMessage.ErrorDetail.MISSING_VALID_ROOTFILE_ELEMENT,
													"META-INF/container.xml"));
										}
										container = containerReader.result;
									} else {
										container = null;
									}
								} else {
									container = null;
								}
							} else {
								container = null;
							}
							book.request.container = container;
							if (!book.cancelled) {
								// OPF の読み込み
								String opfPath = container.opfPath;
								// The OPF must have metadata, at least one manifest item, a
								// navigation document path and at least one spine itemref.
								// Otherwise it fails with an error naming the missing part.
								ContentAnalyzer opfReader = new ContentAnalyzer(book, book.sessionOptions);
								ContentAnalyzer.Result parsedOpf;
								if (!opfReader.epubBook.cancelled) {
									opfReader.result.opfPath = opfPath;
									String opfEntry = EpubBook.resolvePath(".", opfPath);
									String opfXml = FileReader.readText(opfReader.epubBook.contentSource, opfEntry, "UTF-8");
									if (opfXml == null) {
										throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.OPF_FILE_ERROR,
												ErrorMessage.ErrorDetail.FILE_READ_ERROR, opfPath));
									}
									if (!opfReader.epubBook.cancelled) {
										new HtmlParser(opfReader).parse(opfXml, "UTF-8");
										if (!opfReader.epubBook.cancelled) {
											if (opfReader.result.metadata == null) {
												throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.OPF_FILE_ERROR,
														ErrorMessage.ErrorDetail.MISSING_METADATA_ELEMENT, opfPath));
											}
											if (opfReader.result.manifest == null || opfReader.result.manifest.itemsById == null
													|| opfReader.result.manifest.itemsById.size() == 0) {
												throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.OPF_FILE_ERROR,
														ErrorMessage.ErrorDetail.MISSING_MANIFEST_ITEM_ELEMENT, opfPath));
											}
											if (opfReader.result.manifest.tocPath == null) {
												throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.OPF_FILE_ERROR,
														ErrorMessage.ErrorDetail.MISSING_MANIFEST_NAV_ITEM_ELEMENT, opfPath));
											}
											if (opfReader.result.spine == null || opfReader.result.spine.itemRefs == null
													|| opfReader.result.spine.itemRefs.size() == 0) {
												throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.OPF_FILE_ERROR,
														ErrorMessage.ErrorDetail.MISSING_SPINE_ITEMREF_ELEMENT, opfPath));
											}
											parsedOpf = opfReader.result;
										} else {
											parsedOpf = null;
										}
									} else {
										parsedOpf = null;
									}
								} else {
									parsedOpf = null;
								}
								// The session's EBPAJ setting overrides the OPF metadata, and this
								// value is later written to epubCompatibility.tbl.
								if (book.sessionOptions.ebpajCompatible) {
									parsedOpf.metadata.ebpajCompatible = true;
								}
								book.request.opf = parsedOpf;
							}
						}
					}
					if (book.cancelled) {
						break convert;
					}
					
					// 目次の読み込み
					ContentAnalyzer.Result opf = book.request.opf;
					// The navigation document's type and path come from the manifest parsed above.
					int navType = opf.manifest.tocState;
					String navHref = opf.manifest.tocPath;
					NavReader navReader = new NavReader(book);
					NavReader.Toc parsedToc;
					if (!navReader.book.cancelled) {
						navReader.toc.navType = navType;
						navReader.toc.navHref = navHref;
						if (!navReader.book.cancelled) {
							String navEntry = EpubBook.resolvePath(".", navHref);
							String navXml = FileReader.readText(navReader.book.contentSource, navEntry, "UTF-8");
							if (navXml == null) {
								throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.TOC_FILE_ERROR,
										ErrorMessage.ErrorDetail.FILE_READ_ERROR, navEntry));
							}
							if (!navReader.book.cancelled) {
								new HtmlParser(navReader).parse(navXml, "UTF-8");
								if (!navReader.book.cancelled) {
									parsedToc = navReader.toc;
								} else {
									parsedToc = null;
								}
							} else {
								parsedToc = null;
							}
						} else {
							parsedToc = null;
						}
					} else {
						parsedToc = null;
					}
					book.request.toc = parsedToc;
					if (book.cancelled) {
						break convert;
					}
					
					// SMIL の準備
					SmilOpenParams smilParams = new SmilOpenParams();
					smilParams.type = 2;
					smilParams.flags = 0;
					SmilParser smilImporter = book.smilParser;
					if (smilImporter.importer != null) {
						MCCImportSMIL smil = smilImporter.importer;
						if (smil.handle == 0L) {
							smil.handle = smil.nativeOpen(new int[]{smilParams.type, smilParams.flags});
						}
					}
					
					// コンテンツの変換
					Map<String, Integer> idMap = book.request.idMap;
					opf = book.request.opf;
					if (book.cancelled) {
						break convert;
					}
					EpubConverter converter = book.converter;
					if (!converter.book.cancelled) {
						ImportParams importParams = new ImportParams();
						importParams.verbose = false;
						importParams.density = DisplayUtil.getDensityDpi();
						boolean opened;
						// Opening needs both the converter handle and the MeCL converter handle.
						// If the MeCL open fails, the converter is released. A converter or MeCL
						// converter whose handle is already set is treated as not opened, so the
						// import fails with MCC_ERROR.
						if (converter.converterHandle == 0L) {
							converter.converterHandle = converter.nativeOpen(new int[]{importParams.density,
									importParams.verbose ? 1 : 0});
							if (converter.converterHandle != 0L) {
								MCCConvMeCLtoV2 meclConverter = converter.meclConverter;
								boolean meclOpened;
								if (meclConverter.handle == 0L) {
									meclConverter.handle = meclConverter.nativeOpen();
									meclOpened = meclConverter.handle != 0L;
								} else {
									meclOpened = false;
								}
								if (meclOpened) {
									opened = true;
								} else {
									converter.releaseConverter();
									opened = false;
								}
							} else {
								opened = false;
							}
						} else {
							opened = false;
						}
						if (!opened) {
							throw new Exception(ErrorMessage.buildMessage(ErrorMessage.ErrorType.MCC_ERROR,
									ErrorMessage.ErrorDetail.NONE, null));
						}
						// The bookform handle is created only after both native handles are open,
						// because the settings calls below use all three.
						converter.bookformHandle = converter.nativeNewBookform();
					}
					// The finally block releases the converter's native resources even when
					// conversion throws or is cancelled.
					try {
						if (book.cancelled) {
							break convert;
						}
						ConvertOptions processor = new ConvertOptions(book, idMap, book.sessionOptions);
						if (book.cancelled) {
							break convert;
						}
						new EpubConverter2(book, processor, book.sessionOptions).convertBook();
						if (book.cancelled) {
							break convert;
						}
						ContentAnalyzer.Result.Manifest manifest = opf.manifest;
						EpubConverter spineConverter = book.converter;
						// The processor writes into the converter's page data. Navigation is read
						// and built only when the options ask for it, and the collected anchors
						// are copied onto the page data afterwards.
						if (!processor.book.cancelled) {
							processor.converter = spineConverter;
							processor.content = spineConverter.pageData;
							if (processor.options.useNavigation) {
								processor.readNavigation(manifest);
								processor.buildNavigation();
							}
							processor.process();
							processor.content.anchors = processor.anchors;
						}
						if (book.cancelled) {
							break convert;
						}
						converter = book.converter;
						if (!converter.book.cancelled) {
							// 段組とハイフネーションの設定
							Bookform bookform = converter.getBookform();
							int layout;
							// If the bookform has one column, option danNum 1 resets it to 0 with
							// layout 0, danNum above 1 sets that count with layout 2 (for example
							// 3 gives 3 columns and layout 2), and any other value leaves it as it
							// is with layout 0. A bookform whose column count is not 1 always gets
							// layout 2.
							if (bookform.getDanNum() == 1) {
								int danNum = converter.options.danNum;
								if (danNum == 1) {
									bookform.setDanNum(0);
									layout = 0;
								} else if (danNum > 1) {
									bookform.setDanNum(danNum);
									layout = 2;
								} else {
									layout = 0;
								}
							} else {
								layout = 2;
							}
							if (converter.options.logicHyphen != null) {
								bookform.setbLogicHyphen(converter.options.logicHyphen);
							}
							converter.applyBookform(bookform);
							// The started and finished flags are passed to the native call as 1 or
							// 0.
							int vertical = converter.started ? 1 : 0;
							int spread = converter.finished ? 1 : 0;
							// Each native call returns a settings string that is stored only when
							// not null, so page data keeps its earlier value otherwise.
							String viewSetting = converter.meclConverter.nativeConvViewSetting(
									converter.meclConverter.handle, converter.bookformHandle, layout, vertical, spread);
							if (viewSetting != null) {
								converter.pageData.viewSetting = viewSetting;
							}
							if (!converter.book.cancelled) {
								String formSetting = converter.meclConverter.nativeConvFormSetting(
										converter.meclConverter.handle, converter.bookformHandle);
								if (formSetting != null) {
									converter.pageData.formSetting = formSetting;
								}
								if (!converter.book.cancelled) {
									String compSetting = converter.meclConverter.nativeConvCompSetting(
											converter.meclConverter.handle, converter.bookformHandle);
									if (compSetting != null) {
										converter.pageData.compSetting = compSetting;
									}
									if (!converter.book.cancelled) {
										String paragraphStyle = converter.meclConverter.nativeConvParagStyle(
												converter.meclConverter.handle, converter.converterHandle, converter.bookformHandle);
										if (paragraphStyle != null) {
											converter.pageData.paragStyle = paragraphStyle;
										}
										if (!converter.book.cancelled) {
											String charStyle = converter.meclConverter.nativeConvCharStyle(
													converter.meclConverter.handle, converter.converterHandle, converter.bookformHandle);
											if (charStyle != null) {
												converter.pageData.charStyle = charStyle;
											}
										}
									}
								}
							}
						}
						if (book.cancelled) {
							break convert;
						}
						// The page data is kept on the request before the finally block releases
						// the converter.
						PageData content = book.converter.pageData;
						book.request.content = content;
					} finally {
						book.converter.release();
					}
					if (book.cancelled) {
						break convert;
					}
					
					// テーブルの書き出し
					opf = book.request.opf;
					NavReader.Toc toc = book.request.toc;
					// The cover image path is resolved against the folder that holds the OPF.
					String coverImage = opf.metadata.coverImage;
					if (coverImage != null && coverImage.length() > 0) {
						String coverPath = FileReader.resolvePath(new File(opf.opfPath).getParent(),
								opf.metadata.coverImage);
						book.converter.setCoverImage(coverPath);
					}
					converter = book.converter;
					if (!converter.book.cancelled) {
						String contentName = opf.metadata.contentName;
						if (!converter.book.cancelled) {
							// Every table file starts with a format version line and a
							// tab-separated header line, followed by rows ending in CRLF. This one
							// has a single row that maps the content name to folder "0001".
							converter.writeText("contents.tbl",
									"2.0.400.200\r\n\u30b3\u30f3\u30c6\u30f3\u30c4\u540d\t\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u540d\r\n"
									+ String.format("%s\t%s\r\n", contentName, "0001"), true);
						}
						if (!converter.book.cancelled) {
							String title = opf.metadata.title;
							String creator = opf.metadata.creator;
							String publisher = opf.metadata.publisher;
							if (!converter.book.cancelled) {
								// The 13 columns are filled with title, creator and publisher,
								// each repeated in its reading column, plus two fixed category
								// values and empty fields.
								converter.writeText("bookInfo.tbl",
										"2.0.400.200\r\n\u66f8\u7c4d\u540d\t\u66f8\u7c4d\u540d\u3088\u307f\u304c\u306a\t\u8457\u8005\u540d1\t\u8457\u8005\u540d1\u3088\u307f\u304c\u306a\t\u8457\u8005\u540d2\t\u8457\u8005\u540d2\u3088\u307f\u304c\u306a\t\u51fa\u7248\u793e\u540d\t\u51fa\u7248\u793e\u540d\u3088\u307f\u304c\u306a\t\u30ad\u30fc\u30ef\u30fc\u30c9\t\u30bf\u30fc\u30b2\u30c3\u30c8\t\u30b8\u30e3\u30f3\u30eb\t\u8868\u7d19\u753b\u50cf\u30d5\u30a1\u30a4\u30eb\u540d\t\u30b5\u30e0\u30cd\u30a4\u30eb\u753b\u50cf\u30d5\u30a1\u30a4\u30eb\u540d\r\n"
										+ String.format("%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
										title, title, creator, creator, "", "", publisher, publisher, "",
										"\u4e00\u822c", "\u305d\u306e\u4ed6", "", ""), true);
							}
							if (!converter.book.cancelled) {
								// The text is finished first: finishText moves the label positions to the
								// final (optimized) text, and link_m.tbl must get those.
								converter.finishText(converter.pageData.textWritten, true);
								if (!converter.book.cancelled) {
									converter.writeLinkMTable(toc);
									if (!converter.book.cancelled) {
										if (!converter.book.cancelled) {
											// Only the header row is written here.
											converter.writeText(String.format("%s/%s", "0001", "Info/refImage.tbl"),
													"2.0.400.200\r\n\u7d44\u7248\u30c6\u30ad\u30b9\u30c8\u306e\u30d0\u30a4\u30c8\u6570\t\u30d5\u30a1\u30a4\u30eb\u540d\t\u30bf\u30a4\u30c8\u30eb\t\u30ad\u30e3\u30d7\u30b7\u30e7\u30f3\r\n",
													true);
											converter.writeImageTables();
											// The section table is written only when footnotes
											// exist. It then has two rows, for example startOffset
											// 5000 and endOffset 6200 give ranges 0 to 5000 and
											// 5000 to 6200. An invalid collector passes null as
											// the content.
											if (converter.footnoteCollector != null && converter.footnoteCollector.getFootnoteCount() > 0) {
												FootnoteCollector footnotes = converter.footnoteCollector;
												String section = !footnotes.isValid() ? null
														: "2.0.610.210\r\n\u30bb\u30af\u30b7\u30e7\u30f3\u540d\t\u958b\u59cb\u30c6\u30ad\u30b9\u30c8\u30dd\u30a4\u30f3\u30bf\t\u7d42\u4e86\u30c6\u30ad\u30b9\u30c8\u30dd\u30a4\u30f3\u30bf\r\n"
														+ String.format("%s\t%d\t%d\r\n", "\u672c\u6587", 0, footnotes.startOffset)
														+ String.format("%s\t%d\t%d\r\n", "\u6ce8\u91c8", footnotes.startOffset,
														footnotes.endOffset);
												converter.writeText(String.format("%s/%s", "0001", "Info/section.tbl"),
														section, true);
											}
											converter.writeHtmlTables();
											converter.writeAudioTable();
											converter.writeVideoTable();
											// The native importer builds the SMIL tables and
											// reports their count. Any count above zero means
											// sound resources are written instead of
											// text-to-speech settings.
											smilImporter = converter.book.smilParser;
											if (smilImporter.importer != null) {
												int[] tableCounts = new int[1];
												MCCImportSMIL smil = smilImporter.importer;
												if (smil.handle != 0L) {
													smil.nativeCreateTables(smil.handle, tableCounts);
												}
												smilImporter.tableCount = tableCounts[0];
											}
											if (smilImporter.tableCount > 0) {
												converter.writeSoundResources();
											} else if (converter.options.ttsEnabled && !converter.book.cancelled) {
												// 読み上げ設定の書き出し
												PageData.Settings speech = converter.pageData.settings;
												boolean writeDefault;
												// With no settings, default parameters are written.
												// With settings but neither parameter set,
												// options.defaultTtsParam decides. Otherwise each
												// byte array present is written as is, and no
												// default is added.
												if (speech != null) {
													if (speech.ttsParam == null && speech.vtmlParam == null) {
														writeDefault = converter.options.defaultTtsParam;
													} else {
														if (speech.ttsParam != null) {
															converter.writeBytes(String.format("%s/%s/%s", "0001", "Sound",
																	"tts_param.tbl"), speech.ttsParam, false);
														}
														if (speech.ttsUserDic != null) {
															converter.writeBytes(String.format("%s/%s/%s", "0001", "Sound",
																	"tts_userDic.dat"), speech.ttsUserDic, false);
														}
														if (speech.vtmlParam != null) {
															converter.writeBytes(String.format("%s/%s/%s", "0001", "Sound",
																	"vtml_param.tbl"), speech.vtmlParam, false);
														}
														if (speech.vtmlUserDic != null) {
															converter.writeBytes(String.format("%s/%s/%s", "0001", "Sound",
																	"vtml_userDic.dat"), speech.vtmlUserDic, false);
														}
														writeDefault = false;
													}
												} else {
													writeDefault = true;
												}
												if (writeDefault) {
													// This yields the row
													// "1.0\t1.0\t1.0\t800\t\t1\t0\r\n": speed, pitch and
													// volume of 1.0, an end pause of 800, no user
													// dictionary, speaker setting 1 and default speaker
													// 0.
													String ttsParams = String.format("%.1f\t%.1f\t%.1f\t%d\t%s\t%d\t%d\r\n",
															1.0F, 1.0F, 1.0F, 800, "", 1, 0);
													converter.writeText(String.format("%s/%s/%s", "0001", "Sound",
															"tts_param.tbl"),
															"2.0.520.210\r\nSpeed\tPitch\tVolume\tEndPause\tUserDic\tSpeakerSetting\tDefaultSpeaker\r\n"
															+ ttsParams, true);
												}
											}
											converter.writeFontTable();
											converter.writeFontAliases();
											String compatibility = String.format("%d\r\n", opf.metadata.ebpajCompatible ? 1 : 0);
											converter.writeText(String.format("%s", "epubCompatibility.tbl"),
													"2.0.400.200\r\nEBPAJ \u4e92\u63db\u7d44\u7248\r\n" + compatibility, true);
											// A fixed fallback value is used when the options give
											// no EPUBX version.
											String importInfo = String.format("%s\t%s\t%s\t%s\r\n",
													converter.options.epubxVersion != null ? converter.options.epubxVersion : "20170418",
													opf.metadata.uniqueIdentifier, opf.metadata.modified, opf.metadata.ebpajGuideVersion);
											converter.writeText(String.format("%s", "importInfo.tbl"),
													"2.0.400.200\r\nEPUBX\u30d0\u30fc\u30b8\u30e7\u30f3\t\u30d5\u30a1\u30a4\u30ebID\t\u66f4\u65b0\u65e5\tEBPAJ\u30ac\u30a4\u30c9\u30d0\u30fc\u30b8\u30e7\u30f3\r\n"
													+ importInfo, true);
											// ユーザーデータの書き出し
											if (converter.options.userData != null) {
												byte[] bytes = converter.options.userData.getBytes("UTF-8");
												FileReader.writeFile(SourceUtils.resolvePath(converter.outputDir, "user.dat"), bytes);
												PageData.Settings speech = converter.pageData.settings;
												if (speech != null && speech.userData != null) {
													converter.writeBytes("user_org.dat", speech.userData, false);
												}
											} else {
												PageData.Settings speech = converter.pageData.settings;
												if (speech != null && speech.userData != null) {
													converter.writeBytes("user.dat", speech.userData, false);
												}
											}
											// An empty shopID.dat is always written.
											converter.writeBytes("shopID.dat", new byte[0], false);
											if (!converter.book.cancelled) {
												converter.writeIdLinks();
												converter.writeSvgTables();
												converter.writeNoteTable();
												converter.writeAnchorFile();
											}
										}
									}
								}
							}
						}
					}
					// These last table writes run whenever the book is not cancelled, even if an
					// inner cancellation check skipped earlier writes.
					if (!book.cancelled) {
						book.converter.writeTables();
						if (book.sessionOptions.extraSettings != null) {
							book.converter.writeExtra();
						}
					}
					if (book.cancelled) {
						break convert;
					}
					// Set only after every stage has run without cancellation. It is the sole
					// signal that lets the method record status 2.
					bookRequest.completed = true;
				}
			} finally {
				// Errors from closing the SMIL parser are ignored, so the path cache is still
				// cleared after success, cancellation or failure.
				try {
					book.smilParser.close();
				} catch (Exception e) {
					/* do nothing */
				}
				PathLookup.clearCache();
			}
			
			if (bookRequest.completed) {
				// Status 2 marks a converted cache. A cancellation that arrives after this write
				// still returns -1, with the files and status left in place.
				int status = CacheFiles.writeCacheStatus(this.context, outDir, 2);
				if (status != 0) {
					return status;		// Failed to write the cache status.
				}
				if (isCancelled()) {
					return -1;
				}
				return 0;
			}
		} catch (Exception e) {
			// Do nothing. 
		} catch (UnsatisfiedLinkError e) {
			// Do nothing. 
		}
		
		// Reached on failure or cancellation. session is cleared here only, so after a successful
		// import it keeps the book.
		this.session = null;
		return -3;	// Cannot convert the book. 
	}
	
	@Override
	protected final void onProgressUpdate(String[] progress) {
		super.onProgressUpdate(progress);
	}
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
	
	/**
	 * The listener receives the result code from doInBackground.
	 */
	@Override
	protected final void onPostExecute(Integer resultCode) {
		super.onPostExecute(resultCode);
		if (this.listener != null) {
			this.listener.onProgress(resultCode);
		}
	}
	
	/**
	 * AsyncTask calls this instead of onPostExecute after a cancellation, so the listener is given
	 * -1 regardless of what doInBackground returned.
	 */
	@Override
	protected final void onCancelled() {
		if (this.listener != null) {
			this.listener.onProgress(-1);	// Cancelled by the user.
		}
		super.onCancelled();
	}
}
