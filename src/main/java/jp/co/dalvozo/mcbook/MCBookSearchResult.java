/*
 * Plain holder for one search hit: the text position it points at, plus display strings for the
 * matched text, the position label and the hashira. toString lists all four for logging.
 */
package jp.co.dalvozo.mcbook;

public class MCBookSearchResult {

    public int textPosition = 0;

    public String resultString = null;

    public String positionLabelString = null;

    public String hashiraString = null;

    MCBookSearchResult() {
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("MCBookSearchResult");
        buf.append(" [textPosition=");
        buf.append(textPosition);
        buf.append(", resultString=");
        buf.append(resultString);
        buf.append(", positionLabelString=");
        buf.append(positionLabelString);
        buf.append(", hashiraString=");
        buf.append(hashiraString);
        buf.append("]");
        return buf.toString();
    }
}
