/*
 * Turns an svg drawing placed inside a link into a clickable image map. On calls with isRead
 * false, handleElement notes whether an <a> has started since <body>; on calls with isRead true,
 * an <svg> start in that state opens an ImageMap. While a map is open, each tag goes to
 * ImageMap.processTag, which records the view box and each linked rect as fractions of the view
 * size. The svg is written through the parser wrapped in an <a href="altinfo:NNNN"> pair, and at
 * </svg> the map goes to parser.addSvgTable and is cleared.
 */
package jp.co.dalvozo.epub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

import jp.co.dalvozo.mccimportepub.Attribute;
import jp.co.dalvozo.mccimportepub.MCCImportEPUB;
import jp.co.dalvozo.mccimportepub.ConvState;

public final class SvgHandler {
    private EpubConverter parser;
    private ImageMap imageMap;
    private boolean inAnchor;

    /**
     * parser is the converter that the svg and link tags are converted and written through, and
     * that keeps the finished maps.
     */
    SvgHandler(EpubConverter parser) {
        this.parser = parser;
    }

    /**
     * Returns def when s is not a number: 12.5 gives 12.5, but 12px gives def. Callers pass the
     * current value, so a bad attribute changes nothing.
     */
    static float parseFloatOr(String s, float def) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * One clickable area: the link id from MCCImportEPUB.getLinkId, the target without a leading
     * #, and the rect text built by toRectString.
     */
    static final class ImageLink {
        int index = 0;
        String name = null;
        String rect = null;
    }

    public static final class ImageMap {
        /**
         * Shared by all maps; each new map takes the next number, so the first map created is 1.
         */
        private static int count = 0;

        /**
         * The view size comes from the svg viewBox, or else from the first image with positive
         * width and height. It is null until one is known, and while it is null no rect is
         * recorded.
         */
        private Float viewWidth = null;
        private Float viewHeight = null;
        /**
         * The viewBox origin, subtracted so that coordinates are relative to the visible area.
         */
        private float viewX = 0f;
        private float viewY = 0f;
        private final List<ImageLink> links = new ArrayList<>();
        /**
         * The anchor being read; it is set by <a xlink:href> and moved into links at </a>.
         */
        private ImageLink currentLink = null;

        final int number;

        public ImageMap() {
            count++;
            this.number = count;
        }

        /**
         * Divides each coordinate by the view size, then shifts x and y by the origin. With
         * viewBox 100 50 400 200 and a rect at x=200 y=100 width=40 height=20, x becomes 0.5 -
         * 0.25 = 0.25, y becomes 0.5 - 0.25 = 0.25, and width and height become 0.1. Joined by
         * tabs, this gives rect 0.250000 0.250000 0.100000 0.100000. Locale.ENGLISH keeps a dot as
         * the decimal separator, and a missing attribute starts from 0.
         */
        private String toRectString(Attribute[] attrs, float vW, float vH) {
            float x = 0.0f;
            float y = 0.0f;
            float width = 0.0f;
            float height = 0.0f;
            for (int i = 0; i < attrs.length; i++) {
                String key = attrs[i].name;
                String value = attrs[i].value;
                if (key == null || value == null)
                    continue;
                if (key.equalsIgnoreCase("x")) {
                    x = parseFloatOr(value, x);
                    x = x / vW;
                } else if (key.equalsIgnoreCase("y")) {
                    y = parseFloatOr(value, y);
                    y = y / vH;
                } else if (key.equalsIgnoreCase("width")) {
                    width = parseFloatOr(value, width);
                    width = width / vW;
                } else if (key.equalsIgnoreCase("height")) {
                    height = parseFloatOr(value, height);
                    height = height / vH;
                }
            }
            x -= viewX / vW;
            y -= viewY / vH;
            return String.format(Locale.ENGLISH, "%s\t%f\t%f\t%f\t%f", "rect", x, y, width, height);
        }
        
        /**
         * A zero-padded four-digit number, so 12 gives 0012; used in the altinfo link.
         */
        public final String getNumberText() {
            return String.format("%04d", number);
        }

        /**
         * Bit 1 of flags set means a start tag; otherwise the tag is treated as an end tag.
         */
        public final void processTag(String name, Attribute[] attrs, int flags) {
            if ((flags & 1) == 1) {
                if (name.equalsIgnoreCase("svg")) {
                    if (attrs != null) {
                        for (int i = 0; i < attrs.length; i++) {
                            String key = attrs[i].name;
                            String value = attrs[i].value;
                            if (key == null || value == null)
                                continue;
                            if (key.equalsIgnoreCase("viewBox")) {
                                // viewBox must hold four numbers separated by spaces or commas. A
                                // malformed box leaves the previous origin and size in place.
                                String data[] = value.trim().split("[\\s,]+");
                                if (data != null && data.length >= 4) {
                                    try {
                                        float vx = Float.parseFloat(data[0]); // x
                                        float vy = Float.parseFloat(data[1]); // y
                                        float w = Float.parseFloat(data[2]);
                                        float h = Float.parseFloat(data[3]);
                                        viewX = vx;
                                        viewY = vy;
                                        viewWidth = w;
                                        viewHeight = h;
                                    } catch (NumberFormatException e) {
                                    }
                                }
                            }
                        }
                    }
                } else if (name.equalsIgnoreCase("a")) {
                    String ref = null;
                    if (attrs != null) {
                        for (int i = 0; i < attrs.length; i++) {
                            String key = attrs[i].name;
                            String value = attrs[i].value;
                            if (key == null)
                                continue;
                            if (key.equalsIgnoreCase("xlink:href")) {
                                ref = value;
                            }
                        }
                    }
                    // A ref of #p12 is stored as p12, and an <a> without xlink:href leaves the
                    // current link as it is.
                    if (ref != null) {
                        currentLink = new ImageLink();
                        currentLink.index = MCCImportEPUB.getLinkId(ref);
                        int offset = 0;
                        if (ref.startsWith("#")) {
                            offset++;
                        }
                        currentLink.name = ref.substring(offset);
                    }
                } else if (name.equalsIgnoreCase("image")) {
                    // An image supplies the view size only when no viewBox has, and only if both
                    // sides are positive.
                    if (viewWidth == null || viewHeight == null) {
                        float w = 0.0f;
                        float h = 0.0f;
                        if (attrs != null) {
                            for (int i = 0; i < attrs.length; i++) {
                                String key = attrs[i].name;
                                String value = attrs[i].value;
                                if (key == null)
                                    continue;
                                if (key.equalsIgnoreCase("width")) {
                                    w = parseFloatOr(value, w);
                                } else if (key.equalsIgnoreCase("height")) {
                                    h = parseFloatOr(value, h);
                                }
                            }
                        }
                        if (w > 0f && h > 0f) {
                            viewWidth = w;
                            viewHeight = h;
                        }
                    }
                } else if (name.equalsIgnoreCase("rect")) {
                    // Only the first rect inside an anchor is kept.
                    if (viewWidth != null && viewHeight != null && currentLink != null && currentLink.rect == null) {
                        currentLink.rect = toRectString(attrs, viewWidth, viewHeight);
                    }
                }
            } else {
                if (name.equalsIgnoreCase("svg")) {
                } else if (name.equalsIgnoreCase("a")) {
                    // A link is recorded only once it has both a target and a rect.
                    if (currentLink != null && currentLink.name != null && currentLink.rect != null) {
                        links.add(currentLink);
                        currentLink = null;
                    }
                }
            }
        }

        /**
         * Produces the table text: a fixed version line, a column-title line, then one CRLF-ended
         * row per link. Each row holds the id, the target and the rect text, whose own tabs fill
         * the last five columns, as in 3, p12, rect, 0.250000, and so on, separated by tabs.
         */
        public final String toText() {
            StringBuilder text = new StringBuilder();
            text.append("2.0.400.200\r\n");
            text.append("id\tリンク先\t形状\tx\ty\twidth\theight\r\n");
            int count = links.size();
            for (int i = 0; i < count; i++) {
                ImageLink link = links.get(i);
                text.append(String.format("%d", link.index));
                text.append("\t");
                text.append(link.name);
                text.append("\t");
                text.append(link.rect);
                text.append("\r\n");
            }
            return text.toString();
        }
    }

    final boolean handleElement(XmlNode node, boolean isRead, boolean isTitle, ConvState pageBreakInfo) throws IOException {
        boolean result = false;
        // Starting a map is the only work done here while none is open; once one is open, the same
        // call goes on to process the svg tag itself.
        if (imageMap == null) {
            if (isRead) {
                if (inAnchor) {
                    if (node.type == XmlPullParser.START_TAG) {
                        String name = node.name;
                        if (name != null && name.equalsIgnoreCase("svg")) {
                            imageMap = new ImageMap();
                        }
                    }
                }
            } else {
                if (node.type == XmlPullParser.START_TAG) {
                    String name = node.name;
                    if (name != null) {
                        if (name.equalsIgnoreCase("body")) {
                            inAnchor = false;
                        } else if (name.equalsIgnoreCase("a")) {
                            inAnchor = true;
                        }
                    }
                }
            }
        }
        if (imageMap != null) {
            if (node.type == XmlPullParser.START_TAG) {
                String name = node.name;
                String srcKey = null;
                String srcPath = null;
                Attribute[] atts;
                // img and image tags pass their source's ImageData from parser.getImageInfo to
                // toAttributes, and other tags pass null.
                if (name.equalsIgnoreCase("img")) {
                    srcKey = "src";
                    srcPath = node.getAttribute(srcKey);
                } else if (name.equalsIgnoreCase("image")) {
                    srcKey = "xlink:href";
                    srcPath = node.getAttribute(srcKey);
                }
                if (srcPath != null) {
                    ImageData imageInfo = parser.getImageInfo(srcPath);
                    atts = EpubConverter.toAttributes(node, imageInfo);
                } else {
                    atts = EpubConverter.toAttributes(node, null);
                }
                imageMap.processTag(name, atts, 1);
                // The svg start is written here, after an opening <a href="altinfo:NNNN"> built
                // with the node's depth and position, and true is returned; other start tags
                // return false.
                if (name.equalsIgnoreCase("svg")) {
                    String number = imageMap.getNumberText();
                    // <a href="altinfo:[number]">
                    XmlNode pageinfoA = new XmlNode(XmlPullParser.START_TAG, node.depth, "a", null, null, node.line, node.column);
                    pageinfoA.setAttribute("href", "altinfo:" + number);
                    String anchorTag = parser.convertTag(pageinfoA, isTitle, pageBreakInfo);
                    if (anchorTag != null) {
                        parser.writeRaw(anchorTag);
                    }
                    String svgTag = parser.convertTag(node, isTitle, pageBreakInfo);
                    if (svgTag != null) {
                        parser.writeRaw(svgTag);
                    }
                    return true;}
            } else if (node.type == XmlPullParser.END_TAG) {
                String name = node.name;
                Attribute[] atts = EpubConverter.toAttributes(node, null);
                imageMap.processTag(name, atts, 0);
                // Closing mirrors the opening: </svg> is written, then </a>, then the map is
                // handed to the parser and cleared so that the next linked svg starts a new one.
                if (name.equalsIgnoreCase("svg")) {
                    String svgEnd = parser.convertTag(node, isTitle, pageBreakInfo);
                    if (svgEnd != null) {
                        parser.writeRaw(svgEnd);
                    }
                    // </a>
                    XmlNode aPtr = new XmlNode(XmlPullParser.END_TAG, node.depth, "a", null, null, node.line, node.column);
                    String endA = parser.convertTag(aPtr, isTitle, pageBreakInfo);
                    if (endA != null) {
                        parser.writeRaw(endA);
                    }
                    parser.addSvgTable(imageMap);
                    imageMap = null;
                    return true;
                }
            }
        }
        return result;
    }

}
