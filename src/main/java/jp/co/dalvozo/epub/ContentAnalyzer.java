/*
 * Reads an EPUB package document through XmlCallback events into result: metadata text and flags,
 * manifest items indexed by id and by href, spine itemrefs, the reading direction and the
 * table-of-contents path. onStart keeps nodeStack rooted at the package element and hands each
 * element to handleMetadata, handleManifest or handleSpine according to its parent, while onOther
 * passes text nodes to handleMetadata. Hrefs are resolved against result.opfPath, which this class
 * reads but never sets. Document order matters: handleSpine reads result.manifest, and a cover
 * named by meta name=cover is found only for items read after that meta.
 */
package jp.co.dalvozo.epub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.content.ContentSource;

public final class ContentAnalyzer
  implements XmlCallback
{
  public final EpubBook epubBook;
  /**
   * Never null: a default SessionOptions is made when none is passed. Its fileSizeRatio turns on
   * size measurement, and its extraSettings receives the composition setting path.
   */
  private final EpubBook.SessionOptions options;
  public Result result;
  private List<XmlNode> nodeStack;
  /**
   * Manifest id named by an EPUB 2 meta name=cover element; handleManifest compares each item id
   * with it.
   */
  private String coverId = null;
  
  public ContentAnalyzer(EpubBook convert, EpubBook.SessionOptions sessionOptions)
  {
    this.epubBook = convert;
    if (sessionOptions != null) {
      this.options = sessionOptions;
    } else {
      this.options = new EpubBook.SessionOptions();
    }
    this.result = new Result();
    this.nodeStack = Collections.synchronizedList(new ArrayList<>());
    this.result.metadata = null;
    this.result.manifest = null;
    this.result.spine = null;
  }
  
  /**
   * Handles both the elements of metadata (type 2 nodes) and their text (types 4, 5 and 6).
   * Element starts set flags or capture attributes; text is appended to the Metadata field that
   * matches the enclosing element, so split text chunks join up. Every branch except the one for
   * the metadata element itself expects result.metadata to exist already.
   */
  private void handleMetadata(XmlNode node)
  {
    String nodeName = node.name;
    if (node.type == 2)
    {
      if (nodeName.equalsIgnoreCase("metadata"))
      {
        // A second metadata element replaces the values collected so far with a fresh Metadata.
        this.result.metadata = new Result.Metadata();
        return;
      }
      if ((nodeName.equalsIgnoreCase("title")) || (nodeName.equalsIgnoreCase("creator")) || (nodeName.equalsIgnoreCase("publisher"))) {}
      if (nodeName.equalsIgnoreCase("description"))
      {
        String attrId = node.getAttribute("id");
        if ((attrId != null) && (attrId.equalsIgnoreCase("ebpaj-guide")))
        {
          // Resetting ebpajGuideVersion to empty lets the text of this description be appended to
          // it further down.
          this.result.metadata.ebpajCompatible = true;
          this.result.metadata.ebpajGuideVersion = "";
        }
        return;
      }
      if (nodeName.equalsIgnoreCase("meta"))
      {
        String attrProperty = node.getAttribute("property");
        if ((attrProperty != null) && (attrProperty.equalsIgnoreCase("ebpaj:guide-version")))
        {
          this.result.metadata.ebpajCompatible = true;
          this.result.metadata.ebpajGuideVersion = "";
        }
        String attrName = node.getAttribute("name");
        if ((attrName != null) && (attrName.equalsIgnoreCase("MCBookMaker"))) {
          this.result.metadata.mcbookCompatible = true;
          this.result.metadata.toolVersion = node.getAttribute("content");
        }
        // EPUB 2 cover: the manifest item id, turned into its href when the item is read
        if ((attrName != null) && (attrName.equalsIgnoreCase("cover"))) {
          this.coverId = node.getAttribute("content");
        }
        return;
      }
      if (nodeName.equalsIgnoreCase("link"))
      {
        String attrRel = node.getAttribute("rel");
        if ((attrRel != null) && (attrRel.equalsIgnoreCase("mcbook:compositionsetting"))) {
          this.result.metadata.mcbookCompositionSetting = node.getAttribute("href");
          if (this.result.metadata.mcbookCompositionSetting != null) {
            // The href is resolved against the package path: with opfPath OEBPS/content.opf, the
            // directory OEBPS/ is joined to the href by FileReader.combinePath.
            this.options.extraSettings = EpubBook.resolvePath(this.result.opfPath, this.result.metadata.mcbookCompositionSetting);
          }
        }
        return;
      }
    }
    else if (((node.type == 4) || (node.type == 6) || (node.type == 5)) && (node.text != null))
    {
      // Text arrives from onOther only while the second stack entry is metadata; line breaks are
      // removed before appending.
      String value = AppUtils.removeLineBreaks(node.text);
      // only text directly inside package/metadata/<element>
      if (this.nodeStack.size() != 3) {
        return;
      }
      // Index 0 is always the package element, so index 1 is metadata and index 2 is the element
      // holding the text.
      XmlNode parent = this.nodeStack.get(1);
      XmlNode target = this.nodeStack.get(2);
      if (parent.name.equalsIgnoreCase("metadata"))
      {
        if (target.name.equalsIgnoreCase("title"))
        {
          Result.Metadata metadata = this.result.metadata;
          // Title text goes to both contentName and title; two title elements are concatenated
          // with no separator.
          metadata.contentName += value;
          metadata = this.result.metadata;
          metadata.title += value;
          return;
        }
        if (target.name.equalsIgnoreCase("creator"))
        {
          Result.Metadata metadata = this.result.metadata;
          metadata.creator += value;
          return;
        }
        if (target.name.equalsIgnoreCase("publisher"))
        {
          Result.Metadata metadata = this.result.metadata;
          metadata.publisher += value;
          return;
        }
        if (target.name.equalsIgnoreCase("description"))
        {
          String attrId = target.getAttribute("id");
          if ((attrId != null) && (attrId.equalsIgnoreCase("ebpaj-guide"))) {
            this.result.metadata.ebpajGuideVersion += value;
          }
          return;
        }
        if (target.name.equalsIgnoreCase("language"))
        {
          // Only the first non-empty language is kept, whether it comes from a language element or
          // a dcterms:language meta.
          if ((this.result.metadata.language == null) || (this.result.metadata.language.length() == 0)) {
            this.result.metadata.language = value;
          }
        }
        else
        {
          Result.Metadata metadata;
          if (target.name.equalsIgnoreCase("identifier"))
          {
            String attrId = target.getAttribute("id");
            // Only the identifier whose id matches the package unique-identifier, ignoring case,
            // is taken; other identifiers are skipped.
            if ((attrId != null) && (this.result.uniqueIdentifier != null) && (attrId.equalsIgnoreCase(this.result.uniqueIdentifier))) {
              this.result.metadata.uniqueIdentifier += value;
            }
          }
          else if (target.name.equalsIgnoreCase("meta"))
          {
            String attrProperty = target.getAttribute("property");
            if (attrProperty != null)
            {
              if (attrProperty.equalsIgnoreCase("dcterms:language"))
              {
                if ((this.result.metadata.language == null) || (this.result.metadata.language.length() == 0)) {
                  this.result.metadata.language = value;
                }
              }
              else if (attrProperty.equalsIgnoreCase("dcterms:modified"))
              {
                metadata = this.result.metadata;
                metadata.modified += value;
              }
              else if (attrProperty.equalsIgnoreCase("ebpaj:guide-version"))
              {
                metadata = this.result.metadata;
                metadata.ebpajGuideVersion += value;
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Creates the Manifest on the manifest element and turns each item element into a ManifestItem.
   * The href is resolved against result.opfPath, and the item is indexed by id and by href. It is
   * recorded as the nav document when its properties hold nav, and it is measured when
   * options.fileSizeRatio is set.
   */
  private void handleManifest(XmlNode node)
  {
    String nodeName = node.name;
    if (node.type == 2)
    {
      if (nodeName.equalsIgnoreCase("manifest")) {
        this.result.manifest = new Result.Manifest();
      } else if (nodeName.equalsIgnoreCase("item")) {
        Result.ManifestItem item = new Result.ManifestItem();
        item.id = node.getAttribute("id");
        item.href = node.getAttribute("href");
        // The cover is kept relative to the package document, as written.
        String itemProperties = node.getAttribute("properties");
        // Either test marks the cover: the id equals coverId from an earlier meta name=cover, or
        // properties holds cover-image as a whole, case-sensitive token; padding with spaces
        // keeps, for example, cover-images from matching.
        if ((this.result.metadata != null) && (item.href != null) && (((item.id != null) && (item.id.equals(this.coverId)))
            || ((itemProperties != null) && (" " + itemProperties + " ").contains(" cover-image ")))) {
          this.result.metadata.coverImage = item.href;
        }
        item.href = FileReader.normalizePath(item.href);
        // Items whose href is missing or empty after normalizing are dropped: they are not indexed
        // and cannot become the nav document.
        if ((item.href != null) && (item.href.length() > 0))
        {
          item.href = EpubBook.resolvePath(this.result.opfPath, item.href);
          item.mediaType = node.getAttribute("media-type");
          item.fallback = node.getAttribute("fallback");
          item.properties = node.getAttribute("properties");
          item.mediaOverlay = node.getAttribute("media-overlay");
          ContentSource access;
          // Size measurement opens the item through the book's content source; rsize is an
          // out-parameter, and only a positive size is stored, so fileSize otherwise stays 0. The
          // stream is closed and the source disconnected in the finally block, even when open
          // throws.
          if (this.options.fileSizeRatio != null)
          {
            access = this.epubBook.contentSource;
            InputStream reader = null;
            try
            {
              int[] rsize = { -1 };
              reader = access.open(item.href, rsize);
              if (rsize[0] > 0) {
                item.fileSize = rsize[0];
              }
            }
            finally
            {
              if (reader != null) {
                try
                {
                  reader.close();
                }
                catch (IOException ignored) {}
              }
              access.disconnect();
            }
          }
          // Items without an id are left out of both maps. A repeated id or href replaces the
          // earlier item, while the LinkedHashMap keeps that key at its first position.
          if ((item.id != null) && (item.id.length() > 0))
          {
            this.result.manifest.itemsById.put(item.id, item);
            if ((item.href != null) && (item.href.length() > 0)) {
              this.result.manifest.itemsByHref.put(item.href, item);
            }
          }
          // properties must hold the token "nav" (case-insensitive); tocState 1 marks a nav
          // document.
          if ((item.properties != null) && ((" " + item.properties.toLowerCase() + " ").contains(" nav ")))
          {
            this.result.manifest.tocState = 1;
            this.result.manifest.tocPath = item.href;
          }
        }
      }
    }
  }
  
  /**
   * Creates the Spine on the spine element, taking the toc id and the reading direction, and adds
   * one SpineItem for each itemref that has an idref. It reads result.manifest, so the manifest
   * element must come before spine.
   */
  private void handleSpine(XmlNode node)
  {
    String nodeName = node.name;
    if (node.type == 2) {
      if (nodeName.equalsIgnoreCase("spine"))
      {
        this.result.spine = new Result.Spine();
        // A nav document found in the manifest (tocState 1) wins; otherwise the spine toc
        // attribute names the manifest item used as the toc, which is marked with tocState 0 and
        // its href.
        if (this.result.manifest.tocState != 1)
        {
          String attrToc = node.getAttribute("toc");
          if ((attrToc != null) && (attrToc.length() > 0))
          {
            this.result.spine.tocId = attrToc;
            Result.ManifestItem tocItem = this.result.manifest.itemsById.get(attrToc);
            if ((tocItem != null) && (tocItem.href != null) && (tocItem.href.length() > 0))
            {
              this.result.manifest.tocState = 0;
              this.result.manifest.tocPath = tocItem.href;
            }
          }
        }
        // pageDirection is 1 for ltr, 2 for rtl, and 0 when the attribute is absent or has any
        // other value.
        String attrProgression = node.getAttribute("page-progression-direction");
        if ((attrProgression != null) && (attrProgression.length() > 0)) {
          if (attrProgression.equalsIgnoreCase("ltr")) {
            this.result.spine.pageDirection = 1;
          } else if (attrProgression.equalsIgnoreCase("rtl")) {
            this.result.spine.pageDirection = 2;
          }
        }
      }
      else
      {
        if (nodeName.equalsIgnoreCase("itemref"))
        {
          Result.Spine.SpineItem item = new Result.Spine.SpineItem();
          String attrIdRef = node.getAttribute("idref");
          if (attrIdRef != null) {
            item.idRef = attrIdRef;
          }
          // linear is 1 for yes, 2 for no, and 0 when absent or any other value.
          String attrLinear = node.getAttribute("linear");
          if (attrLinear != null) {
            if (attrLinear.equalsIgnoreCase("yes")) {
              item.linear = 1;
            } else if (attrLinear.equalsIgnoreCase("no")) {
              item.linear = 2;
            }
          }
          String attrProperty = node.getAttribute("properties");
          if (attrProperty != null)
          {
            // Splitting on tab, CR, LF and space leaves empty tokens between runs of separators,
            // which match nothing. When several spread tokens appear the last one wins, so
            // page-spread-left page-spread-right gives 2; the center value needs the rendition:
            // prefix, while left and right do not.
            String[] tokens = attrProperty.split("\\t|\\r|\\n| ");
            for (int n = 0; n < tokens.length; n++) {
              if (tokens[n].equalsIgnoreCase("page-spread-left")) {
                item.pageSpread = 1;
              } else if (tokens[n].equalsIgnoreCase("page-spread-right")) {
                item.pageSpread = 2;
              } else if (tokens[n].equalsIgnoreCase("rendition:page-spread-center")) {
                item.pageSpread = 3;
              }
            }
          }
          // Itemrefs without an idref are dropped.
          if (item.idRef != null) {
            this.result.spine.itemRefs.add(item);
          }
        }
      }
    }
  }
  
  /**
   * A package element restarts the stack and records unique-identifier for the identifier check in
   * handleMetadata. Any other element is looked at only inside a package, and only against its
   * direct parent: package children are dispatched by name, every child of metadata goes to
   * handleMetadata, and item under manifest and itemref under spine go to their handlers.
   */
  @Override
  public final boolean onStart(XmlNode node)
  {
    String nodeName = node.name;
    if (nodeName.equalsIgnoreCase("package"))
    {
      this.nodeStack.clear();
      this.nodeStack.add(node);
      String attrUniqueId = node.getAttribute("unique-identifier");
      if (attrUniqueId != null) {
        this.result.uniqueIdentifier = attrUniqueId;
      }
    }
    else if (this.nodeStack.size() > 0)
    {
      XmlNode parent = this.nodeStack.get(this.nodeStack.size() - 1);
      if (parent.name.equalsIgnoreCase("package")) {
        if (nodeName.equalsIgnoreCase("metadata")) {
          handleMetadata(node);
        } else if (nodeName.equalsIgnoreCase("manifest")) {
          handleManifest(node);
        } else if (nodeName.equalsIgnoreCase("spine")) {
          handleSpine(node);
        }
      } else if (parent.name.equalsIgnoreCase("metadata")) {
        handleMetadata(node);
      } else if (parent.name.equalsIgnoreCase("manifest")) {
        if (nodeName.equalsIgnoreCase("item")) {
          handleManifest(node);
        }
      } else if ((parent.name.equalsIgnoreCase("spine")) && (nodeName.equalsIgnoreCase("itemref"))) {
        handleSpine(node);
      }
      // Every element inside package is pushed, whether handled or not, so each onEnd pop matches
      // a push and the top stays the current parent.
      this.nodeStack.add(node);
    }
    return true;
  }
  
  @Override
  public final boolean onEnd(XmlNode node)
  {
    if (this.nodeStack.size() > 0) {
      this.nodeStack.remove(this.nodeStack.size() - 1);
    }
    return true;
  }
  
  @Override
  public final boolean onOther(XmlNode node)
  {
    // Only text below a metadata element reaches handleMetadata, which further keeps only text at
    // stack depth 3, directly inside a child of metadata.
    if ((this.nodeStack.size() >= 2) && (this.nodeStack.get(1).name.equalsIgnoreCase("metadata"))) {
      handleMetadata(node);
    }
    return true;
  }
  
  @Override
  public final String toString()
  {
    return "EPUBContentAnalyzer [epubConvert=" + this.epubBook + ", options=" + this.options + ", chkList=" + this.nodeStack + ", result=" + this.result + "]";
  }
  
  /**
   * Parse output. opfPath is an input read when resolving hrefs; metadata, manifest and spine stay
   * null until their elements are seen.
   */
  public static final class Result
  {
    public String opfPath = null;
    public String uniqueIdentifier = null;
    public Metadata metadata = null;
    public Manifest manifest = null;
    public Spine spine = null;
    
    public static final class Spine
    {
      public String tocId = null;
      public int pageDirection = 0;
      public List<SpineItem> itemRefs = Collections.synchronizedList(new ArrayList<>());
      
      public static final class SpineItem
      {
        public String idRef = null;
        public int linear = 0;
        public int pageSpread = 0;
      }
    }
    
    public static final class ManifestItem
    {
      public String id = null;
      public String href = null;
      public String mediaType = null;
      public String fallback = null;
      public String properties = null;
      public String mediaOverlay = null;
      /**
       * Size reported by ContentSource.open when measuring is on; 0 when not measured or when the
       * reported size is not positive.
       */
      public long fileSize = 0L;
      
      @Override
      public final String toString()
      {
        return "ManifestItem [id=" + this.id + ", href=" + this.href + ", media_type=" + this.mediaType + ", fallback=" + this.fallback + ", properties=" + this.properties + ", media_overlay=" + this.mediaOverlay + ", fileSize=" + this.fileSize + "]";
      }
    }
    
    public static final class Manifest
    {
      public Map<String, ContentAnalyzer.Result.ManifestItem> itemsById = Collections.synchronizedMap(new LinkedHashMap<>());
      public Map<String, ContentAnalyzer.Result.ManifestItem> itemsByHref = Collections.synchronizedMap(new LinkedHashMap<>());
      /**
       * 1 when tocPath is a nav document, 0 otherwise; tocPath stays null when neither a nav item
       * nor a usable spine toc was found.
       */
      public int tocState = 0;
      public String tocPath = null;
      
      // follows the fallback chain to an XHTML item; returns the given item if none is found
      public final ContentAnalyzer.Result.ManifestItem resolveXhtml(ContentAnalyzer.Result.ManifestItem itemTarget)
      {
        // found stays the start item until an XHTML item is met, so the start item comes back when
        // the chain ends without one. Example: A is image/svg+xml with fallback B, and B is
        // application/xhtml+xml, so A resolves to B.
        ContentAnalyzer.Result.ManifestItem found = itemTarget;
        ContentAnalyzer.Result.ManifestItem item = itemTarget;
        // seen holds each item reached by fallback. The start item is not in it, but a return to
        // it is caught by the item == found test, because found is still the start item then. An
        // unknown fallback id gives null, which ends the loop at the top.
        Set<ContentAnalyzer.Result.ManifestItem> seen = new HashSet<>();
        for (;;)
        {
          if (item == null) {
            break;
          }
          if ((item.mediaType != null) && (item.mediaType.equalsIgnoreCase("application/xhtml+xml")))
          {
            found = item;
            break;
          }
          if ((item.fallback == null) || (item.fallback.length() <= 0)) {
            break;
          }
          item = this.itemsById.get(item.fallback);
          // Stops when the chain leads back to an item already visited or to an unknown id.
          if ((item == found) || (!seen.add(item))) {
            break;
          }
        }
        return found;
      }
      
      // follows the fallback chain to a non-SVG item; returns the given item if none is found
      public final ContentAnalyzer.Result.ManifestItem resolveNonSvg(ContentAnalyzer.Result.ManifestItem itemTarget)
      {
        // An item with no media type counts as non-SVG, so it is returned at once; a chain made
        // only of SVG items returns the start item.
        ContentAnalyzer.Result.ManifestItem found = itemTarget;
        ContentAnalyzer.Result.ManifestItem item = itemTarget;
        Set<ContentAnalyzer.Result.ManifestItem> seen = new HashSet<>();
        for (;;)
        {
          if (item == null) {
            break;
          }
          if ((item.mediaType == null) || (!item.mediaType.equalsIgnoreCase("image/svg+xml")))
          {
            found = item;
            break;
          }
          if ((item.fallback == null) || (item.fallback.length() <= 0)) {
            break;
          }
          item = this.itemsById.get(item.fallback);
          if ((item == found) || (!seen.add(item))) {
            break;
          }
        }
        return found;
      }
    }
    
    public static final class Metadata
    {
      /**
       * Text fields start empty rather than null so handleMetadata can append with +=;
       * mcbookCompositionSetting can still become null when a link lacks href.
       */
      public String contentName = "";
      public String title = "";
      public String creator = "";
      public String publisher = "";
      public String language = "";
      public boolean ebpajCompatible = false;
      public boolean mcbookCompatible = false;
      public String mcbookCompositionSetting = "";
      /**
       * Text of the identifier that matches the package unique-identifier, not the id value
       * itself.
       */
      public String uniqueIdentifier = "";
      public String modified = "";
      public String ebpajGuideVersion = "";
      /** Cover image path relative to the package document; null when none is named. */
      public String coverImage = null;
      /** Version of the making tool (meta name="MCBookMaker" content); null when not given. */
      public String toolVersion = null;
      
      @Override
      public final String toString()
      {
        return "Metadata [contentName=" + this.contentName + ", title=" + this.title + ", creator=" + this.creator + ", publisher=" + this.publisher + ", language=" + this.language + ", ebpajCompatible=" + this.ebpajCompatible + ", mcbookCompatible=" + this.mcbookCompatible + ", mcbookCompositionSetting=" + this.mcbookCompositionSetting + ", uniqueIdentifier=" + this.uniqueIdentifier + ", modified=" + this.modified + ", ebpajGuideVersion=" + this.ebpajGuideVersion + "]";
      }
    }
  }
}
