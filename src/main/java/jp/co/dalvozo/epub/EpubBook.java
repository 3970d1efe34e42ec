/*
 * Holds the state of one EPUB import: the content source read by the analyzers, the session
 * options, the converter and SMIL parser in use, and a volatile cancel flag. resolvePath is the
 * shared helper that turns a manifest or setting href into a path relative to the package
 * document; ContentAnalyzer calls it for each item. SessionOptions is a plain bag of switches,
 * some of which, such as fileSizeRatio and extraSettings, are read or written by the analyzers.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.epub.FontFace;
import jp.co.dalvozo.mccimportepub.WidthTable;

public final class EpubBook {
  private FontFace[] fontFaces = null;
  private ArrayList<String> cssPaths = null;
  private WidthTable[] widthTables = null;
  private ArrayList<String> mediaPaths = null;
  public boolean converted = false;
  public final ContentSource contentSource;
  public final SessionOptions sessionOptions;
  public EpubConverter converter = null;
  public SmilParser smilParser;
  /** Set to stop the import; every step checks it. */
  public volatile boolean cancelled = false;
  public BookRequest request = null;
  
  public EpubBook(ContentSource contentSource, SessionOptions sessionOptions) {
    this.contentSource = contentSource;
    this.sessionOptions = sessionOptions;
  }
  
  // resolves a relative item path against the directory of root; paths with a scheme are returned as they are
  public static synchronized String resolvePath(String root, String item) {
    // A null root resolves the item against no directory, so text/a.xhtml is joined to an empty
    // prefix.
    if (root == null) root = "";
    // Any colon marks a scheme, so a value such as audio:clip is returned unchanged; item must not
    // be null.
    if (item.indexOf(':') >= 0) {
      if ((!item.startsWith("http:")) && (!item.startsWith("https:")) && (!item.startsWith("file:")))
        item.startsWith("audio:");
      return item;
    }
    // Keeps the root up to its last slash: root OEBPS/content.opf gives OEBPS/, and a root with no
    // slash gives an empty directory.
    int i = root.lastIndexOf('/');
    String rootDir = i >= 0 ? root.substring(0, i + 1) : "";
    return FileReader.combinePath(rootDir, item);
  }
  
  /**
   * Options for one import session; ContentAnalyzer falls back to a fresh instance with these
   * defaults when given none.
   */
  public static final class SessionOptions {
    public boolean enabled = true;
    public boolean restricted = false;
    public boolean forced = false;
    public int mode = 0;
    public boolean verbose = false;
    boolean skipped = false;
    boolean cached = false;
    private String[] extraPaths = null;
    public boolean debug = false;
    public boolean ignored = false;
    boolean active = true;
    boolean locked = false;
    boolean hidden = false;
    public boolean marked = false;
    // when set, manifest item file sizes are measured
    Float fileSizeRatio = null;
    String label = null;
    Integer limit = null;
    boolean pending = false;
    public Integer maxCount = null;
    Integer minCount = null;
    public boolean visible = true;
    public int level = 0;
    public Integer offset = null;
    public String name = null;
    public String title = null;
    public String note = null;
    // used by the import (CacheTask, EpubConverter, EpubConverter2)
    public boolean strict = false;
    public boolean convertMeCL = false;
    public boolean ebpajCompatible = false;
    public boolean ttsEnabled = false;
    public boolean defaultTtsParam = false;
    public boolean enableFootnotes = true;
    public boolean keepOriginalPaths = false;
    public boolean disableSvg = false;
    public boolean fullOptimize = false;
    public boolean optimize = false;
    public boolean resetViewSetting = false;
    public boolean headlineEnabled = false;
    public boolean audioAsLink = false;
    public boolean splitLongText = false;
    public boolean autoReplaceQuote = false;
    public boolean useNavigation = false;
    public int layoutMode = 0;
    public int danNum = 0;
    public Integer logicHyphen = null;
    public Integer vertRev = null;
    public Integer kinsoku = null;
    public Integer textDirection = null;
    public Float textScale = null;
    public String previewTrailer = null;
    public String epubxVersion = null;
    public String userData = null;
    /** Book path of the composition settings archive (writeExtra); null = none. */
    public String extraSettings = null;
    /** Position log file (MeCL text number to xhtml line/column); null = no log. */
    public String anchorFile = null;
  }
}
