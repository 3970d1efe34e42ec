/*
 * Groups all user data of one book for serialization: a single current position plus arrays of
 * bookmarks, markers and memos, any of which may stay null.
 */
package jp.co.dalvozo.mcbook;

import java.io.Serializable;
import java.util.Arrays;

public class MCBookUserdataContainer implements Serializable {

    public MCBookUserdata currentPosition = null;

    public MCBookUserdata[] bookmarks = null;

    public MCBookUserdata[] markers = null;

    public MCBookUserdata[] memos = null;

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("MCBookUserdataContainer");
        buf.append(" [");
        buf.append("currentPosition=");
        buf.append(currentPosition);
        buf.append(", bookmarks=");
        // Arrays.toString prints a null array as "null", so an unset list is shown without
        // throwing.
        buf.append(Arrays.toString(bookmarks));
        buf.append(", markers=");
        buf.append(Arrays.toString(markers));
        buf.append(", memos=");
        buf.append(Arrays.toString(memos));
        buf.append("]");
        return buf.toString();
    }

}
