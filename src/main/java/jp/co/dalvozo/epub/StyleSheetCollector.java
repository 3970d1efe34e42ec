/*
 * Gathers the CSS that an XHTML document's head refers to, both linked stylesheet paths and inline
 * style blocks, and joins it into one string. The parser drives onStart, onEnd and onOther; inside
 * head each node goes to collectToken, and onStart returns false at the body tag. toCss joins the
 * linked sheets as read and then the inline blocks. collectCss also expands each sheet's imports
 * recursively and registers every sheet with the convert options. Both stop early once the book is
 * cancelled, and stylesheetPaths and styleBlocks must be set before parsing because the
 * constructor does not create them.
 */
package jp.co.dalvozo.epub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class StyleSheetCollector implements XmlCallback {

    private ConvertOptions options;
    Set<String> stylesheetPaths;
    final EpubBook context;
    List<StringBuilder> styleBlocks;
    boolean inHead = false;
    boolean inStyle = false;
    StringBuilder currentStyle = null;

    public StyleSheetCollector(EpubBook epubBook, ConvertOptions convertOptions) {
        this.context = epubBook;
        this.options = convertOptions;
    }

    // Appends the imported sheets first, skipping any path already on the import chain.
    private void appendStylesheet(String css, StringBuilder sb, List<String> list) {
        if (css == null) {
            return;
        }
        String sourcePath = list.get(list.size() - 1);
        String parent = new File(sourcePath).getParent();
        if (parent == null) {
            parent = "";
        }
        ArrayList imports = PathLookup.collectImports(css);
        if (imports != null && imports.size() > 0) {
            int size = imports.size();
            for (int i = 0; i < size; i++) {
                String importPath = FileReader.joinPath(parent, (String) imports.get(i));
                Iterator<String> it = list.iterator();
                boolean alreadyLoaded = false;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (importPath.equalsIgnoreCase(it.next())) {
                        alreadyLoaded = true;
                        break;
                    }
                }
                try {
                    String path = EpubBook.resolvePath(".", importPath);
                    if (!alreadyLoaded) {
                        ArrayList arrayList = new ArrayList(list);
                        arrayList.add(importPath);
                        String importedCss = PathLookup.readStylesheet(this.context.contentSource, path);
                        if (importedCss != null) {
                            appendStylesheet(importedCss, sb, arrayList);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        // The sheet's own text comes after all its imports and is registered under its source
        // path, so sb is built depth-first, imports before importer.
        sb.append(css);
        this.options.addStyleSheet(css, sourcePath);
    }

    /**
     * Compares by full text, so identical inline style blocks are kept once.
     */
    private boolean hasStyleBlock(String styleText) {
        for (StringBuilder sb : this.styleBlocks) {
            if (sb.toString().contentEquals(styleText)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles one node inside head. A type 2 link node with rel stylesheet, an href, and a
     * text/css or missing type adds the href resolved against the converter's last page id. A type
     * 2 style node opens a new currentStyle. Nodes of types 4, 5, 6 and 9 append their text only
     * while inStyle. A type 3 style node stores the finished block unless it is empty or a
     * duplicate.
     */
    private void collectToken(XmlNode xmlNode) {
        EpubConverter epubConverter = this.context.converter;
        String name = xmlNode.name;
        StringBuilder builder;
        if (xmlNode.type == 2) {
            if (name.equalsIgnoreCase("link")) {
                String rel = xmlNode.getAttribute("rel");
                String href = FileReader.normalizeHref(xmlNode.getAttribute("href"));
                String type = xmlNode.getAttribute("type");
                if (rel != null && href != null && rel.equalsIgnoreCase("stylesheet")
                        && (type != null && type.equalsIgnoreCase("text/css") || type == null)) {
                    this.stylesheetPaths.add(EpubBook.resolvePath(epubConverter.lastPageId(), href));
                }
                return;
            }
            if (!name.equalsIgnoreCase("style")) {
                return;
            }
            builder = new StringBuilder();
        } else {
            if (xmlNode.type != 3) {
                if (xmlNode.type != 4 && xmlNode.type != 6 && xmlNode.type != 5
                        && xmlNode.type != 9 || !this.inStyle) {
                    return;
                }
                String value = xmlNode.text;
                if (value != null && value.length() > 0 && this.currentStyle != null) {
                    this.currentStyle.append(value);
                }
                return;
            }
            if (!name.equalsIgnoreCase("style") || this.currentStyle == null) {
                return;
            }
            String styleText = this.currentStyle.toString();
            if (styleText != null && styleText.length() > 0 && !hasStyleBlock(styleText)) {
                this.styleBlocks.add(this.currentStyle);
            }
            builder = null;
        }
        // Only a style node reaches this line: it gets a fresh builder when it opens and null when
        // it closes.
        this.currentStyle = builder;
    }

    /**
     * Reads each linked sheet without expanding imports and skips any that fail; inline blocks
     * follow all linked sheets.
     */
    public final String toCss() {
        StringBuilder stringBuilder = new StringBuilder();
        for (String sheetPath : this.stylesheetPaths) {
            if (this.context.cancelled) {
                break;
            }
            try {
                String path = EpubBook.resolvePath(".", sheetPath);
                String css = PathLookup.readStylesheet(this.context.contentSource, path);
                if (css != null) {
                    stringBuilder.append(css);
                }
            } catch (Exception e) {
            }
        }
        for (StringBuilder stringBuilder2 : this.styleBlocks) {
            if (this.context.cancelled) {
                break;
            }
            stringBuilder.append(stringBuilder2);
        }
        return stringBuilder.toString();
    }

    /**
     * Each linked sheet starts its own import chain at its path, and every inline block starts one
     * at fileId, so imports in a style block resolve against the directory of fileId. Chains are
     * not shared, so an import reached from two sheets is included twice.
     */
    public final String collectCss(String fileId) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String sheetPath : this.stylesheetPaths) {
            if (this.context.cancelled) {
                break;
            }
            try {
                String path = EpubBook.resolvePath(".", sheetPath);
                String css = PathLookup.readStylesheet(this.context.contentSource, path);
                if (css != null) {
                    List synchronizedList = Collections.synchronizedList(new ArrayList());
                    synchronizedList.add(sheetPath);
                    appendStylesheet(css, stringBuilder, synchronizedList);
                }
            } catch (Exception e) {
            }
        }
        for (StringBuilder stringBuilder2 : this.styleBlocks) {
            if (this.context.cancelled) {
                break;
            }
            List synchronizedList = Collections.synchronizedList(new ArrayList());
            synchronizedList.add(fileId);
            appendStylesheet(stringBuilder2.toString(), stringBuilder, synchronizedList);
        }
        return stringBuilder.toString();
    }

    @Override
    public final boolean onStart(XmlNode xmlNode) {
        boolean goOn;
        String name = xmlNode.name;
        // A style tag sets inStyle even outside head, but collectToken runs only while inHead.
        if (name.equalsIgnoreCase("head")) {
            this.inHead = true;
            goOn = true;
        } else if (name.equalsIgnoreCase("style")) {
            this.inStyle = true;
            goOn = true;
        } else if (name.equalsIgnoreCase("body")) {
            // The body tag is the only start tag for which this callback returns false.
            goOn = false;
        } else {
            goOn = true;
        }
        if (this.inHead) {
            collectToken(xmlNode);
        }
        return goOn;
    }

    @Override
    public final boolean onEnd(XmlNode xmlNode) {
        String name = xmlNode.name;
        if (this.inHead) {
            // collectToken runs before the flags are cleared, so the closing head and style tags
            // are still seen; the closing style is what stores an open block.
            collectToken(xmlNode);
            if (name.equalsIgnoreCase("head")) {
                this.inHead = false;
            }
            if (this.inStyle && name.equalsIgnoreCase("style")) {
                this.inStyle = false;
            }
        }
        return true;
    }

    @Override
    public final boolean onOther(XmlNode xmlNode) {
        if (this.inHead) {
            collectToken(xmlNode);
        }
        return true;
    }
}
