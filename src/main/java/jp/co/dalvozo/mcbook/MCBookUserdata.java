/*
 * Serializable record for one piece of reader user data, such as the current position, a bookmark,
 * a marker or a memo, whose kind is fixed by the type code passed to the constructor. Every other
 * field is public, nullable and starts null, so callers fill in only what their kind needs;
 * toString prints the type by name and every field, nulls included.
 */
package jp.co.dalvozo.mcbook;

import java.io.Serializable;
import java.util.Date;

public class MCBookUserdata implements Serializable {

    /**
     * Type code set once at construction; toString names only 1, 2, 4 and 8, and any other value
     * prints as UNKNOWN.
     */
    private final int type;

    public Integer version = null;

    public String applicationVersion = null;

    public String viewerVersion = null;

    public String mccDataVersion = null;

    public String uuid = null;

    public Date timeStamp = null;

    public Integer textPosition = null;

    public Integer textPositionTail = null;

    public String title = null;

    public String comment = null;

    /**
     * Color is kept as three separate nullable components rather than one packed value, so a
     * record with no color leaves all three null.
     */
    public Integer colorRed = null;

    public Integer colorGreen = null;

    public Integer colorBlue = null;

    public String positionLabelString = null;

    public String hashiraString = null;

    public String honbunString = null;

    public MCBookUserdata(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("MCBookUserdata");
        buf.append(" [");
        buf.append("type=");
        // Codes are matched exactly, so a combined value such as 3 falls to the default branch.
        switch (type) {

        case 1:
            buf.append("USERDATA_TYPE_CURRENT_POSITION");
            break;

        case 2:
            buf.append("USERDATA_TYPE_BOOKMARKS");
            break;

        case 4:
            buf.append("USERDATA_TYPE_MARKERS");
            break;

        case 8:
            buf.append("USERDATA_TYPE_MEMOS");
            break;

        default:
            buf.append("UNKNOWN");
            break;

        }
        buf.append(", version=");
        buf.append(version);
        buf.append(", applicationVersion=");
        buf.append(applicationVersion);
        buf.append(", viewerVersion=");
        buf.append(viewerVersion);
        buf.append(", mccDataVersion=");
        buf.append(mccDataVersion);
        buf.append(", UUID=");
        buf.append(uuid);
        buf.append(", timeStamp=");
        buf.append(timeStamp);
        buf.append(", textPosition=");
        buf.append(textPosition);
        buf.append(", textPositionTail=");
        buf.append(textPositionTail);
        buf.append(", title=");
        buf.append(title);
        buf.append(", comment=");
        buf.append(comment);
        buf.append(", colorRed=");
        buf.append(colorRed);
        buf.append(", colorGreen=");
        buf.append(colorGreen);
        buf.append(", colorBlue=");
        buf.append(colorBlue);
        buf.append(", positionLabelString=");
        buf.append(positionLabelString);
        buf.append(", hashiraString=");
        buf.append(hashiraString);
        buf.append(", honbunString=");
        buf.append(honbunString);
        buf.append("]");
        return buf.toString();
    }

}
