/*
 * Loads every content table of one book when it is constructed. It reads versionInfo.txt from the
 * book directory, then each .tbl file under the book's content directory, and keeps each parsed
 * result in its own field. Each file is read as UTF-16 text through TableUtils.readTextFile and
 * handed to the matching table class. A file that cannot be read leaves its field null, so any
 * subset of tables may be present. Two tables point to further files whose parsed results are
 * attached to their items, and the voice settings fall back to values derived from the TTS table
 * when vtml_param.tbl is missing.
 */
package jp.co.dalvozo.mcbook.contenttable;

import java.io.File;

/**
 * コンテンツテーブルまとめクラス
 * 
 * コンテンツテーブル全部("*.tbl")を読み込みパースし,保持している.
 * 
 * @see jp.co.dalvozo.mcbook.contenttable.TableUtils
 */
public final class ContentTables {

	//バージョンファイルクラス
	private TableUtils.VersionInfo 	versionInfo 		= null;
	
	//ベースディレクトリ
	public String 					bookPath 			= null;
	/**
	 * Stored as given; the content directory is resolved relative to bookPath, so every .tbl file
	 * lives under bookPath/contentDir while versionInfo.txt sits directly in bookPath.
	 */
	public String 					contentDir 			= null;
	
	//各コンテンツテーブルクラス
	public AudioTable 				audioTable 			= null;
	/**
	 * Each table field below, and audioTable above, is set only when its file could be read and is
	 * otherwise left null, so callers must check for null before use.
	 */
	public GaijiTable 				gaijiTable 			= null;
	public ImageTable 				imageTable 			= null;
	public BookIndex				imageGroupTable 	= null;	
	public LinkTable 				linkHommonTable 	= null;	
	public LinkTable 				linkMokujiTable 	= null;
	public LinkSvgTable 			linkSvgTable 		= null;
	public ContentIndex 			hashiraTable 		= null;	
	public NoteTable 				noteTable 			= null;	
	public RefImageTable 			refImageTable 		= null;
	public SectionTable 			sectionTable 		= null;	
	public SoundTable 				soundTable 			= null;	
	public TtsParamTable 			ttsParamTable 		= null;	
	public VtmlParamTable 			vtmlParamTable 		= null;	
	public VideoTable 				videoTable 			= null;	

	/**
	 * ContentTablesコンストラクタ
	 * 
	 * <br><hr>
	 * <br>概要：
	 * <br>　　　コンテンツテーブル全部をパースし保持する。
	 * <br>
	 * <br>詳細：
	 * <br>　　　フォルダ：/(book_path)/(content_dir)/
	 * <br>　　　　　　　　/Audio/audio.tbl,
	 * <br>　　　　　　　　/Gaiji/gaiji.tbl,
	 * <br>　　　　　　　　/Image/image.tbl,
	 * <br>　　　　　　　　/Image/image_g.tbl,
	 * <br>　　　　　　　　/Info/link_h.tbl,
	 * <br>　　　　　　　　/Info/link_m.tbl,
	 * <br>　　　　　　　　/Info/link_svg.tbl,
	 * <br>　　　　　　　　/Info/hashira.tbl,
	 * <br>　　　　　　　　/Info/note.tbl
	 * <br>　　　　　　　　/Info/refImage.tbl,
	 * <br>　　　　　　　　/Info/section.tbl,
	 * <br>　　　　　　　　/Sound/sound.tbl,
	 * <br>　　　　　　　　/Sound/tts_param.tbl,
	 * <br>　　　　　　　　/Sound/vtml_param.tbl,
	 * <br>　　　　　　　　/Video/video.tbl
	 * <br>　　を読み込みパースし,保持する.
	 * <br>
	 * <br>
	 * 
	 * @param bookPath  書籍のベースディレクトリ.
	 * @param contentDir 　コンテンツのディレクトリ.
	 * 
	 */
	public ContentTables(final String bookPath, final String contentDir)
	{
		// Holds the text of whichever file was read last; it is overwritten for every file,
		// including those read inside the loops.
		String str;
		
		this.bookPath = bookPath;	
		this.contentDir = contentDir;
		
		// バージョンテーブルをパース
		str = TableUtils.readTextFile(new File(bookPath, "versionInfo.txt").getPath());
		if (str != null) {
			versionInfo = TableUtils.parseVersionInfo(str);
		}
		
		/*
		 * コンテンツ/共通ベースディレクトリ
		 * コンテンツテーブルからベースファイル名を取得するのはこちら
		 */
		File contentFile = new File(bookPath, contentDir);
		
		/*
		 * audio.tbl
		 */		
		// 音声情報を取得
		str = TableUtils.readTextFile(new File(contentFile, "Audio/audio.tbl").getPath());
		if (str != null) {
			audioTable = new AudioTable(str);
		}

		/*
		 *  gaiji.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Gaiji/gaiji.tbl").getPath());
		if (str != null) {
			gaijiTable = new GaijiTable(str);
		}

		/*
		 *  image.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Image/image.tbl").getPath());
		if (str != null) {
			imageTable = new ImageTable(str);
		}

		/*
		 *  image_g.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Image/image_g.tbl").getPath());
		if (str != null) {
			imageGroupTable = new BookIndex(str);
			
			// 下層の image.tbl をパース
			final BookIndex.ImageGroupItem[] items = imageGroupTable.items;
			for (int i = 0; i < items.length; i++) {
				File file = new File(new File(new File(contentFile, "Image"), items[i].dir), "image.tbl");
				
				str = TableUtils.readTextFile(file.getPath());
				if (str != null) {
					items[i].imageTable = new ImageTable(str);
				}
			}
		}
		
		/*
		 *  link_h.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Info/link_h.tbl").getPath());
		if (str != null) {
			linkHommonTable = new LinkTable(str);
		}
		
		
		/*
		 *  link_m.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Info/link_m.tbl").getPath());
		if (str != null) {
			linkMokujiTable = new LinkTable(str);
		}
		
		
		/*
		 *  link_svg.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Info/link_svg.tbl").getPath());
		if (str != null) {
			linkSvgTable = new LinkSvgTable(str);
			
			// 下層の Info 内のファイルをパース
			final LinkSvgTable.LinkSvgItem[] items = linkSvgTable.items; 
			for (int i = 0; i < items.length; i++) {
				File file = new File(new File(contentFile, "Info"), items[i].fileName);
				
				str = TableUtils.readTextFile(file.getPath());
				if (str != null) {
					items[i].file = new LinkSvgFile(str);
				}
			}
		}
		
		
		/*
		 *  hashira.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Info/hashira.tbl").getPath());
		if (str != null) {
			hashiraTable = new ContentIndex(str);
		}
		
		
		/*
		 *  note.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Info/note.tbl").getPath());
		if (str != null) {
			noteTable = new NoteTable(str);
		}
		
		
		/*
		 *  refImage.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Info/refImage.tbl").getPath());
		if (str != null) {
			refImageTable = new RefImageTable(str);
		}
		
		
		/*
		 *  section.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Info/section.tbl").getPath());
		if (str != null) {
			sectionTable = new SectionTable(str);
		}
		
		
		/*
		 *  sound.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Sound/sound.tbl").getPath());
		if (str != null) {
			soundTable = new SoundTable(str);
		}

		
		/*
		 *  tts_param.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Sound/tts_param.tbl").getPath());
		if (str != null) {
			ttsParamTable = new TtsParamTable(str);
		}

		
		/*
		 *  vtml_param.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Sound/vtml_param.tbl").getPath());
		if (str != null) {
			vtmlParamTable = new VtmlParamTable(str);
		}
		// Must run after tts_param.tbl has been parsed: a readable vtml_param.tbl always wins,
		// otherwise the settings are derived from the TTS table, and when neither file exists
		// vtmlParamTable stays null.
		if (vtmlParamTable == null && ttsParamTable != null) {
			vtmlParamTable = new VtmlParamTable(ttsParamTable);
		}
		
		
		/*
		 *  video.tbl
		 */
		str = TableUtils.readTextFile(new File(contentFile, "Video/video.tbl").getPath());
		if (str != null) {
			videoTable = new VideoTable(str);
		}

	}
	
	
	/**
	 * toString Override(トレース)
	 * @return String
	 * 
	 */
	@Override
	public final String toString() {
		// Lists the paths and every table field, with "null" for tables that were not loaded;
		// versionInfo is not included.
		final StringBuilder sb = new StringBuilder();

		sb.append("[");
		sb.append("mBookPath="); sb.append(bookPath);
		sb.append(", mContentDir=");  sb.append(contentDir);
		sb.append(", mAudioTable=");  sb.append(audioTable);
		sb.append(", mGaijiTable=");  sb.append(gaijiTable);
		sb.append(", mImageTable=");  sb.append(imageTable);
		sb.append(", mImageGroupTable=");  sb.append(imageGroupTable);
		sb.append(", mLinkHommonTable=");  sb.append(linkHommonTable);
		sb.append(", mLinkMokujiTable=");  sb.append(linkMokujiTable);
		sb.append(", mLinkSVGTable=");  sb.append(linkSvgTable);
		sb.append(", mHashiraTable=");  sb.append(hashiraTable);
		sb.append(", mNoteTable=");  sb.append(noteTable);
		sb.append(", mRefImageTable=");  sb.append(refImageTable);
		sb.append(", mSectionTable=");  sb.append(sectionTable);
		sb.append(", mSoundTable=");  sb.append(soundTable);
		sb.append(", mTTSParamTable=");  sb.append(ttsParamTable);
		sb.append(", mVtmlParamTable=");  sb.append(vtmlParamTable);
		sb.append(", mVideoTable=");  sb.append(videoTable);
		sb.append("]");
		
		return sb.toString();
	}

}
