/*
 * Passes the HTML body's tags, plus the html and body tags themselves, through the converter's tag
 * preprocessing and collects the returned text in a shared buffer. Two flags track nesting: inHtml
 * turns on at the opening html tag, and inBody turns on at the body tag inside it. Tags before
 * html, or inside html but outside body, are ignored. target, basePath and buffer start null and
 * must be set before parsing reaches the html tag. onOther ignores every node it receives.
 */
package jp.co.dalvozo.epub;

final class BodyTextFilter implements XmlCallback {

    jp.co.dalvozo.mccimportepub.PreProcParams target = null;
    String basePath = null;
    boolean inHtml = false;
    boolean inBody = false;
    StringBuilder buffer = null;
    private final EpubConverter extractor;
    private final EpubBook.SessionOptions settings;

    public BodyTextFilter(EpubConverter epubExtractor, EpubBook.SessionOptions sessionSettings) {
        this.extractor = epubExtractor;
        this.settings = sessionSettings;
    }

    @Override
    public final boolean onStart(XmlNode xmlNode) {
        boolean handled = false;
        boolean result = true;
        String str = xmlNode.name;
        // Inside the body every start tag is handled, nested ones included; outside it only the
        // html and body tags change state and are handled.
        if (this.inBody) {
            handled = true;
        } else if (this.inHtml) {
            if (str.equalsIgnoreCase("body")) {
                this.inBody = true;
                handled = true;
            }
        } else if (str.equalsIgnoreCase("html")) {
            this.inHtml = true;
            handled = true;
        }
        if (handled) {
            // onStart passes 1 here, where onEnd passes 0 for its tags.
            String preprocessTag = this.extractor.preprocessTag(xmlNode, this.target, 1);
            if (!(preprocessTag == null || preprocessTag.length() <= 0 || this.settings.anchorFile == null)) {
                // The anchor records the buffer offset (in bytes, as addMediaAnchor counts) before
                // the tag text is appended, and only for non-empty output when anchors are enabled.
                this.extractor.addMediaAnchor(this.basePath, xmlNode, this.buffer.length() * 2);
            }
            if (preprocessTag != null) {
                this.buffer.append(preprocessTag);
            }
            // The tag's text is appended first, so a result code other than 1 still keeps that
            // text before the callback returns false; changed is cleared after every handled tag.
            if (this.target.resultCode != 1) {
                result = false;
            }
            this.target.changed = false;
        }
        return result;
    }

    @Override
    public final boolean onEnd(XmlNode xmlNode) {
        boolean handled = false;
        boolean result = true;
        String str = xmlNode.name;
        // The closing body tag is still handled after inBody is cleared; a closing html tag is
        // handled only outside the body.
        if (this.inBody) {
            if (str.equalsIgnoreCase("body")) {
                this.inBody = false;
            }
            handled = true;
        } else if (this.inHtml && str.equalsIgnoreCase("html")) {
            this.inHtml = false;
            handled = true;
        }
        if (handled) {
            String preprocessTag = this.extractor.preprocessTag(xmlNode, this.target, 0);
            if (!(preprocessTag == null || preprocessTag.length() <= 0 || this.settings.anchorFile == null)) {
                this.extractor.addMediaAnchor(this.basePath, xmlNode, this.buffer.length() * 2);
            }
            if (preprocessTag != null) {
                this.buffer.append(preprocessTag);
            }
            if (this.target.resultCode != 1) {
                result = false;
            }
            this.target.changed = false;
        }
        return result;
    }

    @Override
    public final boolean onOther(XmlNode xmlNode) {
        return true;
    }
}
