/*
 * Loads CSS stylesheets through a ContentSource and lists the targets of their leading @import
 * rules. readStylesheet fetches text, caching remote reads in a static map shared by all callers
 * until clearCache empties it. collectImports strips comments and walks the @import statements,
 * handing each one to extractUrl, which cuts out the path and drops it through isMediaAllowed when
 * its media list lacks all.
 */
package jp.co.dalvozo.epub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.content.ContentSource;

public final class PathLookup {
  private static HashMap<String, String> cache = null;
  
  /**
   * Remote sources answer from the cache when possible, while local sources are read every time. A
   * leading byte order mark is stripped, only non-null text is cached, and an IOException yields
   * null.
   */
  static String readStylesheet(ContentSource contentAccess, String path) {
    String content = null;
    if (contentAccess.isRemote()) {
      content = (cache != null) ? cache.get(path) : null;
      if (content != null) return content;
    }
    try {
      content = FileReader.readText(contentAccess, path, "UTF-8");
      if (content != null) {
        if (content.startsWith("\uFEFF")) content = content.substring(1);
        if (contentAccess.isRemote()) {
          if (cache == null) cache = new HashMap<>();
          cache.put(path, content);
        }
      }
    } catch (IOException e) {
    }
    return content;
  }
  
  static ArrayList<String> collectImports(String content) {
    if ((content == null) || (content.length() == 0)) return null;
    int i = content.indexOf("/*");
    if (i >= 0) {
      // drop /* ... */ comments
      StringBuilder uncommented = new StringBuilder();
      int j = 0;
      while (i >= 0) {
        uncommented.append(content.substring(j, i));
        int end = content.indexOf("*/", i + 2);
        if (end < 0) break;
        j = end + 2;
        i = content.indexOf("/*", j);
        // The tail after the last comment is appended only once no further comment opens.
        if (i < 0) uncommented.append(content.substring(j));
      }
      content = uncommented.toString();
    }
    String css = AppUtils.removeLineBreaks(content);
    if ((css == null) || (css.length() == 0)) return null;
    int j = 0;
    i = css.indexOf("@import");
    ArrayList<String> paths = new ArrayList<>();
    while (i >= 0) {
      // @import rules are only honoured before any other rule
      String tok = AppUtils.removeSpaces(css.substring(j, i));
      // The text between the previous rule's semicolon and this @import must be empty after
      // removing spaces or begin with @, as an @charset rule does; anything else ends the scan.
      if ((tok != null) && (tok.length() > 0) && (tok.indexOf("@") != 0)) break;
      int keywordEnd = i + "@import".length();
      // The search starts one character past the keyword, skipping the separator that normally
      // follows it; the statement passed to extractUrl also begins there.
      int semicolon = css.indexOf(";", keywordEnd + 1);
      j = semicolon + 1;
      if (semicolon >= 0) {
        String path = extractUrl(css.substring(keywordEnd + 1, semicolon));
        if (path != null) paths.add(FileReader.normalizePath(path));
      }
      i = css.indexOf("@import", keywordEnd);
    }
    // An empty list is returned as null, the same as for empty input.
    return paths.size() > 0 ? paths : null;
  }
  
  public static void clearCache() {
    cache = null;
  }
  
  /**
   * No media list, or one that is empty after space removal, allows the import; otherwise a
   * comma-separated entry must equal all, ignoring case, so screen, print is refused.
   */
  private static boolean isMediaAllowed(String arg) {
    if ((arg == null) || (arg.length() == 0)) return true;
    String media = AppUtils.removeSpaces(arg);
    if ((media == null) || (media.length() == 0)) return true;
    String[] tokens = media.split(",");
    for (String token : tokens) {
      if (token.equalsIgnoreCase("all")) return true;
    }
    return false;
  }
  
  /**
   * Accepts url("..."), url('...'), url(...), "...", '...' or a bare path ending at the first
   * space. Text after the closing parenthesis, quote or space is a media list, and a refused one
   * returns null. Example: url("a.css") gives a.css, but for url("a.css") screen the trailing
   * screen is refused and null comes back.
   */
  private static String extractUrl(String statement) {
    int startPos = 0;
    int endPos = statement.length();
    // Skips leading spaces, shrinking endPos by one each time so it stays the length of the rest;
    // all-space input returns null.
    while (statement.indexOf(" ", startPos) == startPos) {
      startPos++;
      endPos--;
      if ((startPos >= statement.length()) || (endPos == 0)) return null;
    }
    String url = null;
    if (statement.indexOf("url(", startPos) == startPos) {
      startPos += "url(".length();
      endPos -= "url(".length();
      if ((startPos >= statement.length()) || (endPos == 0)) return null;
      int i2 = statement.indexOf(")", startPos);
      // Without a closing parenthesis, the quote tests compare against the last index.
      if (i2 < 0) i2 = statement.length() - 1;
      int i = statement.indexOf("\"", startPos);
      if ((i >= 0) && (i < i2)) {
        // url("...")
        i += "\"".length();
        endPos = statement.length() - i;
        if ((i >= statement.length()) || (endPos == 0)) return null;
        // The path runs from after the opening quote to the closing quote, or to the parenthesis
        // when the closing quote is missing.
        int i3 = statement.indexOf("\"", i);
        if (i3 >= 0) {
          endPos = i3 - i;
          int i4 = statement.indexOf(")", i);
          if (i4 >= 0) {
            i4 += ")".length();
            int optLen = statement.length() - i4;
            if (i4 < statement.length()) {
              String opt = statement.substring(i4, i4 + optLen);
              if (!isMediaAllowed(opt)) return null;
            }
          }
        } else {
          int i4 = statement.indexOf(")", i);
          if (i4 >= 0) {
            endPos = i4 - i;
            i4 += ")".length();
            int optLen = statement.length() - i4;
            if (i4 < statement.length()) {
              String opt = statement.substring(i4, i4 + optLen);
              if (!isMediaAllowed(opt)) return null;
            }
          }
        }
        startPos = i;
      } else {
        i = statement.indexOf("'", startPos);
        if ((i < 0) || (i >= i2)) {
          // url(...) without quotes
          int i4 = statement.indexOf(")", startPos);
          if (i4 >= 0) {
            endPos = i4 - startPos;
            i4 += ")".length();
            int optLen = statement.length() - i4;
            if (i4 < statement.length()) {
              String opt = statement.substring(i4, i4 + optLen);
              if (!isMediaAllowed(opt)) return null;
            }
          }
        } else {
          // url('...')
          i += "'".length();
          int restLen = statement.length() - i;
          if ((i >= statement.length()) || (restLen == 0)) return null;
          int i3 = statement.indexOf("'", i);
          if (i3 >= 0) {
            endPos = i3 - i;
            int i4 = statement.indexOf(")", i);
            if (i4 >= 0) {
              i4 += ")".length();
              int optLen = statement.length() - i4;
              if (i4 < statement.length()) {
                String opt = statement.substring(i4, i4 + optLen);
                if (!isMediaAllowed(opt)) return null;
              }
            }
            startPos = i;
          } else {
            int i4 = statement.indexOf(")", i);
            if (i4 < 0) {
              startPos = i;
              // An unclosed quote with no parenthesis gives an empty path.
              endPos = 0;
            } else {
              endPos = i4 - i;
              i4 += ")".length();
              int optLen = statement.length() - i4;
              if (i4 < statement.length()) {
                String opt = statement.substring(i4, i4 + optLen);
                if (!isMediaAllowed(opt)) return null;
              }
              startPos = i;
            }
          }
        }
      }
    } else if (statement.indexOf("\"", startPos) == startPos) {
      startPos += "\"".length();
      endPos -= "\"".length();
      if ((startPos >= statement.length()) || (endPos == 0)) return null;
      int i2 = statement.indexOf("\"", startPos);
      if (i2 >= 0) {
        endPos = i2 - startPos;
        i2 += "\"".length();
        int optLen = statement.length() - i2;
        if (i2 < statement.length()) {
          String opt = statement.substring(i2, i2 + optLen);
          if (!isMediaAllowed(opt)) return null;
        }
      }
    } else if (statement.indexOf("'", startPos) == startPos) {
      startPos += "'".length();
      endPos -= "'".length();
      if ((startPos >= statement.length()) || (endPos == 0)) return null;
      int i2 = statement.indexOf("'", startPos);
      if (i2 >= 0) {
        endPos = i2 - startPos;
        i2 += "'".length();
        int optLen = statement.length() - i2;
        if (i2 < statement.length()) {
          String opt = statement.substring(i2, i2 + optLen);
          if (!isMediaAllowed(opt)) return null;
        }
      }
    } else {
      // A bare path runs to the first space; with no space it takes the rest of the statement.
      int i2 = statement.indexOf(" ", startPos);
      if (i2 >= 0) {
        endPos = i2 - startPos;
        i2 += " ".length();
        int optLen = statement.length() - i2;
        if (i2 < statement.length()) {
          String opt = statement.substring(i2, i2 + optLen);
          if (!isMediaAllowed(opt)) return null;
        }
      }
    }
    // url stays null unless startPos lies inside the statement.
    if ((startPos >= 0) && (startPos < statement.length())) url = statement.substring(startPos, startPos + endPos);
    return url;
  }
}
