package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorUtilities;
import com.dallator.eop.editor.css.HtmlParser;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.util.CssUtils;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class HtmlDocument implements DocumentModel2
{
  protected boolean dirty = false;

  /**
   * The editor this document is attached to.
   */
  protected EditorSettings editor;

  /**
   * The HTML tree of this document.
   */
  protected com.dallator.eop.editor.document.html.HtmlDocument selection2;

  /**
   * The list of elements the document consists of.
   */
  protected ElementList characters;

  /**
   * Holds the arrangement of the paragraphs.
   */
  protected ParagraphSequence layout;

  /**
   * The registered tables, ordered by their position.
   */
  protected Vector listeners;

  protected Hashtable attributes3;

  protected Hashtable attributes2;

  protected ListableElement currentParagraph;

  protected Hashtable attributes = new Hashtable();

  protected DocumentReflower caret;

  protected ElementEditor hitTester;

  protected EnterKeyHandler editHandler;


  public static Integer COLOR_SELECT = new Integer(0);
  public static Integer TYPE_BLOCK = new Integer(1);
  public static Integer DEFAULT_LEVEL = new Integer(2);
  public static Integer FONT_STRIKETHROUGH = new Integer(9);


  boolean enabled = true;

  public int lastPosition = 0;

  /**
   * The active parser; disposed on release.
   */
  protected HtmlParser activeLoader;

  /**
   * Indicates whether the document is editable or just displayable.
   * <p>The default setting is <code>true</code>, the document is editable.</p>
   */
  protected boolean editable = true;

  protected String buffer = new String();

  public HtmlElement lastElement;

  /**
   * A reusable list for paths between nodes.
   * @see #getNodePath(DocumentNode, DocumentNode, ArrayList)
   */
  private ArrayList pathCache = new ArrayList();

  private PendingState pending = null;

  public EditRecord setRowAttributes(Hashtable hash)
  {
    // applies the whole row-attribute-hashtable to the active row(s)
    Map map = editor.getPluginRegistry().getPluginMap();
    if (map == null) return null;
    TableElement te = (TableElement)map.get("tablereference");
    List selectedRows = (List)map.get("row");
    int depth = DocumentEditor.countNestedTables(te);
    List parameters = new ArrayList();
    parameters.add(te); // store the table which is under edit
    parameters.add(new Integer(depth)); // store the depth of nested table which is under edit
    editor.getDocumentModel().recordEdit(EditFactory.createEdit(10, 8, editor, te.getStartIndex(), 0, parameters));

    boolean refreshStyle = false;
    for (Enumeration keys = hash.keys(); keys.hasMoreElements();) {
      String key = (String)keys.nextElement();
      if ((key.equals("style") || key.equals("class"))) {
         refreshStyle = true;
      }
      if (hash.get(key) != null){
        try{
        Vector values = (Vector)hash.get(key);
        if ((Boolean)values.elementAt(1) == Boolean.TRUE){
          for (int i = 0; i < selectedRows.size(); i++) {
            te.setRowAttribute(((Integer)selectedRows.get(i)).intValue(), key, (String)values.elementAt(0));
          }
        }
        }catch (Exception ex){
        }
      }
    }
    if (refreshStyle) {
      DocumentEditor.refreshElement(te.getTable(), selection2.getElements(), selection2.getNodes(), editor);
    }

    EditRecord edit2 = new EditRecord(te.getStartIndex(), te.getLength(), te.getParagraphs(), EditRecord.DELETE);
    editor.setExtraList((Vector)hash.get("customcolor"));

    return edit2;
  }

  public EditRecord setActiveColumnAttributes(TableElement te, int caretPos, Hashtable hash)
  {
    // applies the attribute hashtable to the column at the caret position
    int depth = DocumentEditor.countNestedTables(te);
    int activeColumn = te.getCellColumn(caretPos);
    List parameters = new ArrayList();
    parameters.add(te); // store the table which is under edit
    parameters.add(new Integer(depth)); // store the depth of nested table which is under edit
    editor.getDocumentModel().recordEdit(EditFactory.createEdit(10, 9, editor, caretPos, 0, parameters));

    boolean refreshStyle = false;
    for (Enumeration keys = hash.keys(); keys.hasMoreElements();) {
      String key = (String)keys.nextElement();
      if ((key.equals("style") || key.equals("class")))
         refreshStyle = true;
      if (hash.get(key) != null){
        Vector values = (Vector)hash.get(key);
        if ((Boolean)values.elementAt(1) == Boolean.TRUE){
          te.setColumnAttribute(activeColumn, key, (String)values.elementAt(0));
        }
      }
    }
    if (refreshStyle)
      DocumentEditor.refreshElement(te.getTable(), selection2.getElements(), selection2.getNodes(), editor);

    EditRecord edit2 = new EditRecord(te.getStartIndex(), te.getLength(), te.getParagraphs(), EditRecord.INSERT);
    editor.setExtraList((Vector)hash.get("customcolor"));

    return edit2;
  }

  public Hashtable getCellAttributes(TableElement te, int caretPos)
  {
    TableElement.RowElement ro = te.getRow(te.indexOfRowAt(caretPos));
    return (Hashtable)ro.getAttributes().clone();
  }

  public EditRecord setColumnAttributes(TableElement te, int caretPos, Hashtable hash)
  {
    // applies the attribute hashtable to the row at the caret position
    int activeRow = te.indexOfRowAt(caretPos);
    int depth = DocumentEditor.countNestedTables(te);
    List parameters = new ArrayList();
    parameters.add(te); // store the table which is under edit
    parameters.add(new Integer(depth)); // store the depth of nested table which is under edit
    editor.getDocumentModel().recordEdit(EditFactory.createEdit(10, 8, editor, caretPos, 0, parameters));

    boolean refreshStyle = false;
    for (Enumeration keys = hash.keys(); keys.hasMoreElements();) {
      String key = (String)keys.nextElement();
      if ((key.equals("style") || key.equals("class")))
         refreshStyle = true;
      if (hash.get(key) != null){
        try{
        Vector values = (Vector)hash.get(key);
        if ((Boolean)values.elementAt(1) == Boolean.TRUE){
          te.setRowAttribute(activeRow, key, (String)values.elementAt(0));
        }
        }catch (Exception ex){
        }
      }
    }
    if (refreshStyle)
      DocumentEditor.refreshElement(te.getTable(), selection2.getElements(), selection2.getNodes(), editor);

    EditRecord edit2 = new EditRecord(te.getStartIndex(), te.getLength(), te.getParagraphs(), EditRecord.INSERT);
    editor.setExtraList((Vector)hash.get("customcolor"));

    return edit2;
  }

  public Hashtable getAttributes(TableElement te)
  {
    Hashtable hash = new Hashtable();
    for (Enumeration attrNames = te.getAttributeNames(); attrNames.hasMoreElements();) {
      String attrName = (String)attrNames.nextElement();
      hash.put(attrName, te.getAttribute(attrName));
    }
    return hash;
  }

  public Hashtable getAttributeMap(TableElement te)
  {
    return te.getHelpPage();
  }

  public EditRecord setTableAttributes(TableElement te, int caretPos, Hashtable hash)
  {
    int depth = DocumentEditor.countNestedTables(te);
    List parameters = new ArrayList();
    parameters.add(te); // store the table which is under edit
    parameters.add(new Integer(depth)); // store the depth of nested table which is under edit
    editor.getDocumentModel().recordEdit(EditFactory.createEdit(10, 7, editor, caretPos, 0, parameters));

    te.detach();
    Hashtable tableAttr = (Hashtable)hash.get("tableAttributes");
    Hashtable cellAttr = (Hashtable)hash.get("cellAttributes");

    for (Enumeration e = tableAttr.keys(); e.hasMoreElements();) {
      String nextElement = (String)e.nextElement();
      if (!getAllowedElements("table").contains(nextElement)) {
        System.out.println(nextElement + " attribute is not allowed for table element");
        continue;
      }
      if (((String)tableAttr.get(nextElement)).length() != 0) {
        te.setAttribute(nextElement, (String)tableAttr.get(nextElement));
      }
    }
    for (Enumeration e = cellAttr.keys(); e.hasMoreElements();) {
      String key = (String)e.nextElement();
      Vector nextElement = (Vector)cellAttr.get(key);
      if (nextElement.elementAt(1) == Boolean.TRUE) {
        Object obj = nextElement.firstElement();
        te.setAttributeOnAllRows(key, (obj == null) ? null : (String)obj);
      }
    }
    DocumentEditor.refreshElement(te.getTable(), selection2.getElements(), selection2.getNodes(), editor);
    return new EditRecord(te.getStartIndex(), te.getLength(), te.getParagraphs(), EditRecord.DELETE);
  }


  /**
   * Joins the paragraph <code>second</code> to <code>first</code>.
   * @param first the receiving paragraph
   * @param second the paragraph that is removed
   * @return the index at which the element list was changed
   */
  int insertBetween(ListableElement first, ListableElement second)
  {
    HtmlElement he = (HtmlElement)first.getMarkup();
    boolean isHr = he.getTagName().equals("hr");
    boolean linesEqual = first.getX() == 1 && first.getAlignment2() == 6 && !isHr;
    int idx = (linesEqual)? first.getHeight()-1:second.getHeight()-1;
    layout.extendBy(first, second);
    layout.remove(second);
    characters.insertElementAt(idx);
    layout.shrinkAt(idx, 1);
    if (linesEqual) {
      layout.copyFrom(second, first);
    }
    return idx;
  }

/*******************
 *
 *
 * Table support methods
 *
 *
 *******************/

   /**
    * Inserts rows or columns into the table at the given position.
    * Columns are limited to the available width.
    * @param caretPos the position inside the table
    * @param column the count passed to the row or column insertion
    * @param row true to insert rows, false to insert columns
    */
    public EditRecord placeCaret(int caretPos, int column, boolean row)
    {
      //add document treenode for undo.
      TableElement te = findTable(caretPos);
      int activeRow = te.indexOfRowAt(caretPos);
      int activeColumn = te.getRow(activeRow).indexOfCellAt(caretPos);
      TreeNode2 edit = EditFactory.createEdit(10, 12, editor, caretPos, 0, te);
      editor.getDocumentModel().recordEdit(edit);
      EditRecord edit2 = null;

      if (row){
        edit2 = te.insertRows(new Point(activeColumn, activeRow), column);
      }else{
        int availWidth = editor.getImageCache().getSize().width;
        int tableWidth = CssUtils.parseLength(te.getWidth(), availWidth);
        if (tableWidth > availWidth)
          tableWidth = availWidth;
        edit2 = te.insertColumns(new Point(activeColumn, activeRow), column, tableWidth);
      }
      edit.setParentData(null);
      return edit2;
    }


/*******************
 *
 *
 * Link support methods
 *
 *
 *******************/


  /**
   * Attaches an anchor to elements in a given range, recording an undo edit.
   * If rn is zero no anchor text exists and an image is inserted at offset p.
   * @param p the position of the anchor
   * @param rn the number of elements the anchor becomes attached to
   * @param hash the attributes of the anchor; "name" holds its name
   */
  public EditRecord[] insertAnchor(int p, int rn, Hashtable hash)
  {
    return insertAnchorSilently(p, rn, hash, false);
  }

  /**
   * Attaches an anchor to elements in a given range.
   * If rn is zero no anchor text exists and an image is inserted at offset p.
   * @param p the position of the anchor
   * @param rn the number of elements the anchor becomes attached to
   * @param hash the attributes of the anchor; "name" holds its name
   * @param isSilent if true no undo edit is recorded
   */
  public EditRecord[] insertAnchorSilently(int p, int rn, Hashtable hash, boolean isSilent)
  {
    Hashtable extra = null;
    if (getCharacter(p) instanceof LinkElement){
      LinkElement le = (LinkElement)getCharacter(p);
      Hashtable linkAttributes = new Hashtable();
      PropertyStore atts = le.getAttributes();
      for (Enumeration attrNames = atts.attributeNames(); attrNames.hasMoreElements();) {
        String attrName = (String)attrNames.nextElement();
        if (atts.getAttribute(attrName) != null)
          linkAttributes.put(attrName, atts.getAttribute(attrName));
      }
      extra = new Hashtable();
      extra.put("linkattribute", linkAttributes);
    }
    if (!isSilent)
      editor.getDocumentModel().recordEdit(EditFactory.createEdit(8, 2, editor, p, rn, extra));
    String altText = ((String)hash.get("name"));


    EditRecord[] results = new EditRecord[2];
    EditRecord result = null;

   if (rn == 0) {
      // create a new linked image
      result = insertLinkedImage(p, editor.getDocumentView().getEntityIcon(), "icons/eb.gif", null, 0);
      p = result.getKind();
      results[0] = result;
      // make displayable as bullet
      getCharacter(p).setCharacter('b');
      rn = 1;
    }
    // check if element is already a link text or link image
    if (getCharacter(p).getType() != ElementType.LINK_TEXT  && getCharacter(p).getType() != ElementType.LINK_IMAGE) {
      result = createLink(p, rn, (String)null, (String)null);
      results[1] = result;
    }

    editor.getPluginRegistry().notifyChanged(p);
    setAltText(p, altText);

    ElementType et = typeAt(p);

    if (et == ElementType.LINK_TEXT || et == ElementType.LINK_IMAGE) {
      LinkElement li = (LinkElement)getCharacter(p);
      for (Enumeration e = hash.keys(); e.hasMoreElements();) {
        String key = (String)e.nextElement();
        if (!getAllowedElements("a").contains(key)) {
          System.out.println(key + " attribute is not allowed for a element");
          continue;
        }
        if (((String)hash.get(key)).length() != 0) {
          li.setAttribute2(key, (String)hash.get(key));
        }
      }
      DocumentEditor.refreshElement((HtmlElement)li.getElement(), selection2.getElements(), selection2.getNodes(), editor);
    }
    if (result != null) {
      editor.addWord(altText);
    }
    return results;
  }

  /**
   * Inserts a link at the given position and records an undo edit.
   * @param p the position of the link
   * @param rn the number of elements the link becomes attached to
   * @param hash the attributes of the link, including "href" and "target"
   */
  public EditRecord insertLink(int p, int rn, Hashtable hash)
  {
    String valueHref = (String)hash.get("href");
    String valueTarget = (String)hash.get("target");
    EditRecord result = null;
    int pos = p;
    Hashtable extra = new Hashtable();
    if (!editor.getPluginRegistry().isPluginActive()     ) pos = snapPosition(p);
    editor.getDocumentModel().recordEdit(EditFactory.createEdit(8, 1, editor, pos, rn, extra));
   if (editor.getPluginRegistry().isPluginActive() || rn == 1)
      {
      result = createLink(pos, rn, valueHref, valueTarget);       // create a link, either as picture or as text
      editor.getPluginRegistry().notifyChanged(pos);
      }
      else {
       // no plugin active and rn is not 1: insert a new anchor text
      result = insertAnchorText(EditorUtilities.linkTypeOf(valueHref), valueHref, valueTarget, pos);
      }




    ElementType et = typeAt(pos);

    if (et == ElementType.LINK_TEXT || et == ElementType.LINK_IMAGE) {
      LinkElement li = (LinkElement)getCharacter(pos);
      boolean refreshStyle = false;
      for (Enumeration e = hash.keys(); e.hasMoreElements();) {
        String key = (String)e.nextElement();
        if ((key.equals("style") || key.equals("class")))
           refreshStyle = true;
        if (!getAllowedElements("a").contains(key)) {
          System.out.println(key + " attribute is not allowed for a element");
          continue;
        }
        if (((String)hash.get(key)).length() != 0) {
          li.setAttribute2(key, (String)hash.get(key));
        }
      }
      if (refreshStyle)
        DocumentEditor.refreshElement((HtmlElement)li.getElement(), selection2.getElements(), selection2.getNodes(), editor);
    }
    return result;
  }

///////////////////////////////////////////////////////////////////////////////////////////////
//  Table support



  /**
   * Registers a new <code>TableElement</code> instance at the document,
   * keeping the registered tables ordered by position.
   * @param te the <code>TableElement</code> to be added.
   */
  protected void registerTable(TableElement te)
  {
    if (!listeners.isEmpty()) {
      int insertAt = 0;
      int s = te.getStartIndex();
      int e = te.getEndIndex();
      int e2 = 0;
      boolean foundInsertIndex = false;
      for (Enumeration k = listeners.elements(); k.hasMoreElements();){
        TableElement te2 = (TableElement)k.nextElement();
        int s2 = te2.getStartIndex();
        e2 = te2.getEndIndex();
        if (e <= s2) {
          listeners.insertElementAt(te, insertAt);
          foundInsertIndex = true;
          break;
        }
        insertAt++;
      }
      if (!foundInsertIndex && e2 <= s) {
        listeners.addElement(te);
      }
      return;
    }
    listeners.addElement(te);
  }


  /**
   * Fixes the order of the registered <code>TableElement</code> instances.
   */
  public void reorderTables()
  {
    Vector clone = (Vector)listeners.clone();
    listeners.removeAllElements();
    for (Enumeration i = clone.elements(); i.hasMoreElements();)
    {
      registerTable((TableElement)i.nextElement());
    }
  }

  /**
   * Checks if the content element at the given position is part of a table.
   * @param p the content index to be checked
   * @return true if the content element is part of a table
   */
  public boolean hasTableAt(int p)
  {
    return findTable(p) != null;
  }


  /**
   * Retrieves the registered <code>TableElement</code> for the element
   * at the given position.
   * @param pos the position whose table to retrieve
   * @return the table, or null if none is registered for it
   */
  public TableElement getTableAt(int pos)
  {
    DocumentNode element = getCharacter(pos).getMarkup();
    return findTableFor(element);
  }

  public TableElement findTableFor(DocumentNode element) throws NullPointerException
  {
    boolean isTag = false;
    DocumentNode pathHead = element;

    if (null != pathHead && 0 < listeners.size())
    {
      isTag = "table".equals(((HtmlElement)pathHead).getTagName()); //$NON-NLS-1$
      if (!isTag)
      {
        for (; !(pathHead instanceof HtmlElement2); pathHead = pathHead.getParent2());
      }

      // climb to the outermost enclosing 'table'
      HtmlElement ancestor = (HtmlElement)pathHead;
      while (true)
      {
        pathHead = ancestor;
        ancestor = ancestor.searchUpward("table", null, !isTag, selection2.getBody()); //$NON-NLS-1$
        if (null == ancestor)
        {
          break;
        }
        isTag = true;
      }
    }

    return findRegisteredTable((isTag)? pathHead:element);
  }

  private TableElement findRegisteredTable(DocumentNode nodeKey)
  {
    if (0 < listeners.size())
    {
      final Vector lr = listeners;
      TableElement tb = null;

      for (int i=lr.size(); --i>=0;)
      {
        tb = (TableElement) lr.get(i);
        if (null != tb && tb.getTable() == nodeKey)
        {
          return tb;
        }
      }
    }
    return null;
  }


  public ArrayList getNodePath(final DocumentNode nodeA,
    DocumentNode nodeB, ArrayList nodeList
  ) throws NullPointerException
  {
    if (nodeA != nodeB && null != nodeA)
    {
      if (null == nodeB)
      {
        nodeB = selection2.getBody();
      }

      final boolean useCache = (null == nodeList);
      if (useCache)
      {
        nodeList = pathCache;
      } else
      {
        nodeList.clear();
      }

      ArrayList path = ((HtmlElement)nodeA).collectAncestors(
        TableElement.CELL_PATH_TAGS, true, nodeB, nodeList);
      if (null != path && useCache && pathCache != path)
      {
        pathCache = path;
      }
      return path;
    }
    return null;
  }

  public TableElement resolveTableChain(ArrayList tablePath, Object cellOrRow
  ) throws NullPointerException
  {
    TableElement table = null;
    if (null != tablePath)
    {
      if (0 >= tablePath.size()) return null;

      final int none = 0;
      final int sTable = 1;
      final int sRow = 2;
      final int sCell = 3;

      int state = none;
      TableElement.CellElement cell = null;
      TableElement.RowElement row = null;

      if (null != cellOrRow)
      {
        if (cellOrRow instanceof TableElement.CellElement)
        {
          cell = (TableElement.CellElement) cellOrRow;
          state = sCell;
        } else if (cellOrRow instanceof TableElement)
        {
          table = (TableElement) cellOrRow;
          state = sTable;
        } else if (cellOrRow instanceof TableElement.RowElement)
        {
          row = (TableElement.RowElement) cellOrRow;
          state = sRow;
        }
      }

      int i = tablePath.size() - 1;
      while (i >= 0)
      {
        HtmlElement he = (HtmlElement) tablePath.get(i);
        String tag = he.getTagName();
        boolean invalid = false;

        if (sTable == state &&  null != table && "tr".equals(tag))
        {
          cellOrRow = row = table.findRowByElement(he);
          state = sRow;
        } else if (sRow == state && null != row && ("td".equals(tag) ||
          "th".equals(tag))
        )
        {
          cellOrRow = cell = row.findCellByElement(he);
          state = sCell;
        } else if ("table".equals(tag))
        {
          if (none == state)
          {
            table = findRegisteredTable(he);
          } else if (sCell == state && null != cell)
          {
            table = cell.findInnerTableByElement(he);
          } else
          {
            invalid = true;
          }
          cellOrRow = table;
          state = sTable;
        } else
        {
          invalid = true;
        }

        if (null != cellOrRow && !invalid)
        {
          tablePath.set(i, cellOrRow);
          i--;
          continue;
        }

        StringBuffer message = new StringBuffer("Can't find " + he.toString() + " inside "); //$NON-NLS-1$ //$NON-NLS-2$
        if (null == cellOrRow)
        {
          message.append("null"); //$NON-NLS-1$
        } else
        {
          switch (state)
          {
            case sTable:
              message.append(table.toString());
              break;
            case sRow:
              message.append(row.toString());
              break;
            case sCell:
              message.append(cell.toString());
              break;
            default:
              break;
          }
        }
        throw new NullPointerException(message.toString());
      }
    }

    return table;
  }

  public Object resolveNodeTable(final DocumentNode node, Object cellOrRow,
    DocumentNode tableRoot, ArrayList pathlessCell
  ) throws NullPointerException
  {
    if (null == node) return null;
    if (null == tableRoot)
    {
      tableRoot = selection2.getBody();
      if (null != cellOrRow)
      {
        if (cellOrRow instanceof TableElement.CellElement)
        {
          tableRoot = ((TableElement.CellElement) cellOrRow).getElement();
        } else if (cellOrRow instanceof TableElement.RowElement)
        {
          tableRoot = ((TableElement.RowElement) cellOrRow).getElement();
        } else if (cellOrRow instanceof TableElement)
        {
          tableRoot = ((TableElement) cellOrRow).getTable();
        } else
        {
          cellOrRow = null;
        }
      }
    }
    ArrayList path;

    if (node != tableRoot && node.isDescendantOf(tableRoot)
      && null != (path = getNodePath(node,tableRoot, pathlessCell))
    )
    {
      resolveTableChain(path, cellOrRow);
      Object r = path.get(0);
      if (null == pathlessCell)
      {
        path.clear();
      }
      return r;
    }

    return null;
  }

  public final ArrayList getTablePath(int ix) throws Exception
  {
    ArrayList r = null;
    try
    {
      DocumentNode he = getCharacter(ix).getMarkup();
      r = getNodePath(he, null, null);
      resolveTableChain(r, null);
      return r;
    } catch(IndexOutOfBoundsException ex) {
      return null;
    } catch(Exception ex)
    {
      if (null != r)
      {
        r.clear();
      }
      throw ex;
    }
  }

  public TableElement findTable(int ix)
  {
    TableElement r = null;
    ArrayList path = null;
    try
    {
      DocumentNode he = getCharacter(ix).getMarkup();
      path = getNodePath(he, null, null);
      r = resolveTableChain(path, null);
    } catch(IndexOutOfBoundsException ex) {
      return null;
    } catch(Exception ex)
    {
      if (null != path)
      {
        path.clear();
      }
      throw new RuntimeException(ex);
    }

    if (null != path)
      path.clear();

    return r;
  }

  /**
   * Returns the start index of the first registered table starting at or
   * after the given index, or -1 if there is none.
   */
  public int nextTableStart(int ix)
  {
    for (Enumeration items = listeners.elements(); items.hasMoreElements();)
    {
      int startIx = ((TableElement) items.nextElement()).getStartIndex();
      if (startIx >= ix) return startIx;
    }

    return -1;
  }

  /**
   * Frees the resources held by this document.
   */
  public void release()
  {
    if (characters != null) {
      // flush dependent image elements and dispose custom tag elements
      for (int i = 0; i < characters.size(); i++) {
        Element2 ce2 = (Element2)characters.elementAt(i);
        ElementType elementType = ce2.getType();
        if (elementType == ElementType.IMAGE || elementType == ElementType.UNSUPPORTED) {
          ((ImageElement4)ce2).flushImage();
        } else if (elementType == ElementType.LINK_IMAGE) {
          ((ImageElement3)ce2).flushImage();
        } else if (elementType == ElementType.CUSTOM_TAG) {
          ((ToolbarItem)ce2).dispose();
        }
      }
      characters.clear();
      characters = null;
    }
    editor = null;
    if (layout != null && layout.paragraphs != null) {
      layout.paragraphs.release();
      layout.paragraphs = null;
      layout = null;
    }

    if (attributes2 != null) {
      attributes2.clear();
    }

    if (attributes3 != null) {
      attributes3.clear();
    }
    if (listeners != null) {
      listeners.removeAllElements();
      listeners = null;
    }
    if (activeLoader != null) {
      activeLoader.dispose();
      activeLoader = null;
    }
    selection2 = null;
    attributes3 = null;
    if (null != pending)
    {
      pending.clearContent();
      pending = null;
    }
    if (hitTester != null) {
      hitTester.release2();
      hitTester = null;
    }
  }

  public void refreshSelection()
  {
    if (selection2.getBody() != null && selection2.getNodes() != null)
      DocumentEditor.refreshElement((HtmlElement)selection2.getBody(), selection2.getElements(), selection2.getNodes(), editor);
  }

  public com.dallator.eop.editor.document.html.HtmlDocument getSelection()
  {
    return selection2;
  }

  public EditRecord insertContent(String type, String content, FontAttributes vbe)
  {
    return applyFormatCommand(type, content, false, vbe, null);
  }

  public EditRecord insertContent(String command, boolean argument, FontAttributes vbe)
  {
    return applyFormatCommand(command, "null", argument, vbe, null);
  }

  public EditRecord insertContent(String type, String content, FontAttributes vbe, Object object)
  {
    return applyFormatCommand(type, content, false, vbe, object);
  }

  public void dumpSelection()
  {
    System.out.println(selection2);
  }

}
