/*
 * Value object describing an HTML fragment produced by a parse: the HTML string, its length and
 * offset, the tables found, and flags for where it starts and ends. Every field is set in the
 * constructor except the action type and subtype, which stay -1 until setAction is called. The
 * constructor also counts the table elements above the given tag.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;

import java.util.Vector;

public class ParseResult{

  private String strHTMLData = null;
  private boolean m_bStartAtStart = false;
  private boolean m_bEndAtStart = false;
  private boolean m_bEndBeforeHR = false;
  private boolean m_bEndEmptyTag = false;
  private int m_nLength = 0;
  private int m_nActionType = -1;
  private int m_nActionSubType = -1;
  private boolean m_bInsideTable = false;
  private int m_nNumberOfTables = -1;
  private int m_nNestedTables = 0;
  private Vector m_vTables = null;
  private int m_nOffset = 0;

  public ParseResult(String strHTMLData, Vector vTables, boolean bStartAtStart,
                     boolean bEndAtStart, int nOffset, HtmlElement  currentTag,
                     int nNumberOfTables, boolean bEndBeforeHR, boolean bEndEmptyTag,
                     int nLength)
    throws NullPointerException {

    this.strHTMLData = strHTMLData;
    m_bStartAtStart = bStartAtStart;
    m_bEndAtStart = bEndAtStart;
    m_nNumberOfTables = nNumberOfTables;
    // A table count of 0 is stored as -1, the same value as the field's default.
    if (0 == m_nNumberOfTables)
      m_nNumberOfTables = -1;
    m_bEndBeforeHR = bEndBeforeHR;
    m_bEndEmptyTag = bEndEmptyTag;
    m_nLength = nLength;
    m_vTables = vTables;
    m_nOffset = nOffset;
    countNestedTables(currentTag);
  }

  /**
   * Climbs from currentTag to the first HtmlElement2, then counts successful searchUpward("table")
   * calls, each starting from the previous hit, until one returns null. Two hits give 2 and set
   * m_bInsideTable. A parent chain with no HtmlElement2 ends in a NullPointerException on the null
   * parent.
   */
  private final void countNestedTables(HtmlElement  currentTag)
    throws NullPointerException {
    while (!(currentTag instanceof HtmlElement2))
      currentTag = currentTag.getParent();

    m_nNestedTables = 0;
    currentTag = currentTag.searchUpward("table", null, false, null);

    while (null != currentTag) {
      ++m_nNestedTables;

      currentTag = currentTag.searchUpward("table", null, false, null);
    }
    m_bInsideTable = (0 < m_nNestedTables);

  }

  public int getNestedTableCount() {  return m_nNestedTables; }

  public int getLength(){ return m_nLength; }

  public boolean startsAtStart(){ return m_bStartAtStart; }

  public boolean endsAtStart(){ return m_bEndAtStart; }

  public boolean endsBeforeHr(){ return m_bEndBeforeHR; }

  public boolean endsEmptyTag(){ return m_bEndEmptyTag; }

  public String getHtmlData(){ return strHTMLData; }

  public void setAction(int nActionType, int nActionSubType){
    m_nActionType = nActionType;
    m_nActionSubType = nActionSubType;
  }

  public int getActionType(){  return m_nActionType; }

  public int getActionSubType(){ return m_nActionSubType; }

  public boolean isInsideTable(){  return m_bInsideTable; }

  public int getNumberOfTables(){ return m_nNumberOfTables; }

  public Vector getTables(){ return m_vTables; }

  public int getOffset(){ return m_nOffset; }

  /**
   * Lists the fields one per line but leaves out m_nOffset, m_vTables and m_nNestedTables.
   */
  public String toString(){

    StringBuffer sb = new StringBuffer();
    sb.append("strHTMLData : ").append(strHTMLData).append("\n")
      .append("m_bStartAtStart : ").append(m_bStartAtStart).append("\n")
      .append("m_bEndAtStart : ").append(m_bEndAtStart).append("\n")
      .append("m_nLength : ").append(m_nLength).append("\n")
      .append("m_nActionType : ").append(m_nActionType).append("\n")
      .append("m_nActionSubType : ").append(m_nActionSubType).append("\n")
      .append("m_bInsideTable : ").append(m_bInsideTable).append("\n")
      .append("m_nNumberOfTables : ").append(m_nNumberOfTables).append("\n")
      .append("m_bEndBeforeHR : ").append(m_bEndBeforeHR).append("\n")
      .append("m_bEndEmptyTag : ").append(m_bEndEmptyTag).append("\n");
    return sb.toString();
  }

}
