/*
 * Finds the package document path in an EPUB container document by handling XmlCallback events.
 * Elements are pushed onto nodeStack only after a container element has reset it, and onEnd pops
 * them, so the top of the stack is the parent of the next element. A rootfile directly under
 * rootfiles whose media-type is application/oebps-package+xml has its normalized full-path stored
 * in result.opfPath, and onStart returns false for it.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ContainerAnalyzer
  implements XmlCallback
{
  public final EpubBook epubBook;
  private List<XmlNode> nodeStack;
  public Result result;
  
  public ContainerAnalyzer(EpubBook convert)
  {
    this.epubBook = convert;
    this.nodeStack = Collections.synchronizedList(new ArrayList<>());
    this.result = new Result();
  }
  
  @Override
  public final boolean onStart(XmlNode node)
  {
    String nodeName = node.name;
    if (nodeName.equalsIgnoreCase("container"))
    {
      this.nodeStack.clear();
    }
    else
    {
      // Elements seen before any container element are neither checked nor pushed.
      if (this.nodeStack.size() <= 0) {
        return true;
      }
      if ((this.nodeStack.get(this.nodeStack.size() - 1).name.equalsIgnoreCase("rootfiles")) && (nodeName.equalsIgnoreCase("rootfile")))
      {
        String opfPath = FileReader.normalizePath(node.getAttribute("full-path"));
        String mediaType = node.getAttribute("media-type");
        if ((mediaType != null) && (mediaType.equalsIgnoreCase("application/oebps-package+xml")))
        {
          this.result.opfPath = opfPath;
          return false;
        }
      }
    }
    this.nodeStack.add(node);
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
    return true;
  }
  
  @Override
  public final String toString()
  {
    return "EPUBContainerAnalyzer [epubConvert=" + this.epubBook + ", chkList=" + this.nodeStack + ", result=" + this.result + "]";
  }
  
  public static final class Result
  {
    /**
     * Stays null when no matching rootfile is seen.
     */
    public String opfPath = null;
  }
}
