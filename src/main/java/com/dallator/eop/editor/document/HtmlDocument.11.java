package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.css.HtmlParser;
import com.dallator.eop.editor.css.HtmlTags;
import com.dallator.eop.editor.css.MarkupExtractor;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.DocumentTree;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.html.HtmlConstants;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDElement;
import java.awt.Image;
import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class HtmlDocument implements DocumentModel2 {


  protected EditorSettings editor;

  /*
   * The document tree. It is replaced when the document is cleared, so it is not declared final.
   */
  protected DocumentTree selection2;

  /*
   * The editing characters of the document.
   */
  protected ElementList characters;

  /*
   * The paragraphs of the document.
   */
  protected ParagraphSequence layout;

  /*
   * The top-level tables of the document.
   */
  protected Vector listeners;

  protected Hashtable attributes2;

  protected ListableElement currentNode;

  protected DocumentReflower caret;

  protected ElementEditor hitTester;

  protected EnterKeyHandler editHandler;

  public static Integer COLOR_SELECT = new Integer(0);

  public static Integer DEFAULT_LEVEL = new Integer(2);

  public static Integer FONT_SUPERSCRIPT = new Integer(7);

  boolean enabled = true;

  /**
   * Offset reported by the last text extraction.
   * 
   * @see #extractText
   */
  public int lastPosition = 0;

  /**
   * Markup element reported by the last text extraction.
   */
  public HtmlElement currentElement = null;

  public Vector selectedNodes = null;

  /**
   * Number of enclosing elements found when extending the last text extraction.
   */
  public int pendingCount = 0;

  /**
   * The selected node reported by the last text extraction.
   */
  public DocumentNode selection = null;

  protected HtmlParser activeLoader;

  protected boolean editable = true;

  protected String caption = new String();

  protected String buffer = new String();

  protected String baseUrl;

  private int savedIndex;

  public HtmlElement lastElement;

  public boolean applying = false;

  private Accessor accessor = null;

  public Vector collectObjects(final String matcher) {
    final Vector links = new Vector();

    final Hashtable filters = editor.getNamedTable(matcher);
    String pattern = null;

    if (null != filters && null != filters.get("baseurl")) {
      pattern = (String) filters.get("baseurl");
    }

    for (int i = 0; i < getItemCount(); ++i) {
      final CharElement element = characters.getElement(i);
      if (element instanceof UrlElement && element instanceof ImageElement
          && ((HtmlElement) element.getMarkup())
              .getTagName().equals("object")
          && null != ((UrlElement) element)
              .getUrl()) {

        // We have a qualifying object. We check its matching constraints.
        if (null != pattern
            && ((UrlElement) element).getUrl().toString()
                .startsWith(pattern)) {
          continue;
        }

        if (isRelativeUrl(((UrlElement) element).getUrl().toString())) {

          continue;
        }

        if (null != filters && null != filters.get("maxsize")) {
          int maxSize = -1;

          try {
            maxSize = new Integer((String) filters.get("maxsize")).intValue();
          } catch (final NumberFormatException e) {

          }

          if (maxSize == -1) {
            links.addElement(element);
            continue;
          }

          // Wait until the content length of the object is known.
          while (((ImageElement) element).getContentLength() == -1) {
            try {
              Thread.sleep(100L);
            } catch (final InterruptedException e) {
            }
          }

          if (((ImageElement) element).getContentLength() > 0
              && ((ImageElement) element).getContentLength() < maxSize) {
            links.addElement(element);
          }

          continue;
        }

        links.addElement(element);
      }
    }

    return links;
  }

  public boolean removeAt(final int i) {
    try {
      characters.removeElementAt(i);
      layout.shrinkAt(i, 1);
    } catch (final Exception e) {

      return false;
    }
    return true;
  }

  public ImageElement4 insertImage(final int i, final Image image,
      final DocumentNode tag, final URL url, final String loader,
      final int width, final int height, final String application,
      final int scaling) {
    final ImageElement4 element = new ImageElement4(image, tag, url,
        loader, width, height, application, scaling,
        editor.getDocumentView());
    characters.insertElement(i, element);
    layout.growAt(i, 1);
    return element;
  }

  /**
   * Returns the level of the paragraph at the index.
   * 
   * @param i
   *            index
   * 
   * @return level at the index or -1 if there is no paragraph at the index
   */
  public int getLevelAt(final int i) {
    final ListableElement element = layout.paragraphAt(i);
    if (element == null) {
      return -1;
    }
    return element.getLevel();
  }

  /**
   * Returns the indent of the paragraph at the index.
   * 
   * @param i
   *            index
   * 
   * @return indent at the index or -1 if there is no paragraph at the index
   */
  public int getIndentAt(final int i) {
    final ListableElement element = layout.paragraphAt(i);
    if (element == null) {
      return -1;
    }
    return element.getIndent();
  }

  /**
   * Returns the style at the index.
   * 
   * @param i
   *            index
   * 
   * @return style at the index or <code>null</code> if there is no paragraph at the index
   */
  public HtmlConstants.TextAlignment getStyleAt(final int i) {
    final ListableElement element = layout.paragraphAt(i);
    if (element == null) {
      return null;
    }
    return element.getStyleSpec();
  }

  /**
   * Returns the block at the index.
   * 
   * @param i
   *            index
   * 
   * @return block at the index or <code>null</code> if there is no paragraph at the index
   */
  public ParagraphSequence.ListKind getBlockAt(final int i) {
    final ListableElement element = layout.paragraphAt(i);
    if (element == null) {
      return null;
    }
    return element.getSpec();
  }

  /**
   * Loads a document from the given location.
   * 
   * @return record of the loaded paragraphs, or <code>null</code> if loading failed
   */
  public EditRecord loadFromUrl(final String msg, final String msgClass,
      final boolean flag) throws Exception {
    try {
      editor.getLoadManager().getResourceLoader()
          .load(msgClass, editor.getUserName(),
              editor.getPassword(), false);
    } catch (final Exception e) {
      throw e;
    }
    try {

      return loadDocument(msg, msgClass, -1, null, flag);
    } catch (final Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public EditRecord loadAt(final String end, final int beginning)
      throws Exception {
    return loadDocument(null, end, beginning, null, false);
  }

  /**
   * Loads the HTML data of a parse result at the given index.
   * 
   * @return record of the loaded paragraphs.
   */
  public EditRecord loadWithLink(final int path, final ParseResult landmark)
      throws Exception {
    return loadDocument(baseUrl, landmark.getHtmlData(), path, landmark,
        false);
  }

  /**
   * Parses the head of the given page and applies the styles to the body.
   */
  public void loadPage(final String url) {
    activeLoader = new HtmlParser(editor, "http://",
        url, 0, this, -1);
    if (true == activeLoader.isDone()) {
      try {

        if (!activeLoader.skipToEndTag("head")) {
          activeLoader.closeReader();
          activeLoader = new HtmlParser(editor, "http://",
              url, 0, this, -1);
        }
        activeLoader.parseHead();
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
    DocumentEditor.applyStylesRecursively(
        (HtmlElement) selection2.getBody(),
        selection2.getElements(), selection2
            .getNodes(), editor);
  }

  /**
   * Loads HTML data into the document. An index of -1 replaces the whole document; otherwise the
   * data is inserted at the index.
   */
  private EditRecord loadDocument(final String m, final String u,
      final int r, final ParseResult i, final boolean x)
      throws Exception {
    editor.getLoadManager().reset();

    baseUrl = m;

    final int length1 = getItemCount();

    // Load the Document.
    int flags = 0;
    if (r == -1) {
      selection2.clear();
    } else if (null == i && editor.isModalOpen()
        && editor.getLoadManager().isAvailable(r)) {
      flags |= 2;

    }

    if (x) {
      flags |= 1;
    }

    activeLoader = new HtmlParser(editor, baseUrl, u,
        flags, this, r);

    if (true == activeLoader.isDone()) {
      if (!activeLoader.parseBody()) {
        // Start again with a new parser.
        activeLoader.closeReader();

        if (r == -1) {
          selection2.clear();
        }

        activeLoader = new HtmlParser(editor, baseUrl, u,
            flags, this, r);
      }

      activeLoader.parseInContext(i);
    }

    // Post processing.
    if (r == -1) {
      caption = activeLoader.getText();
      buffer = activeLoader.getTail();
    }

    activeLoader.closeReader();

    // Nothing was loaded.
    if (null == selection2.getRoot()) {
      return clearDocument();
    }

    if (r < 0) {
      final ListableElement[] e1 = layout.getParagraphs(0,
          getItemCount());

      if (getItemCount() == 1) {

        return new EditRecord(0, getItemCount() - 1, e1, EditRecord.FORMAT);
      } else {

        return new EditRecord(0, getItemCount() - 1, e1, EditRecord.PLAIN);
      }
    }

    final int delta = getItemCount() - length1;

    final ListableElement[] e = layout.getParagraphs(r, delta + 2);

    return new EditRecord(r, delta, e, EditRecord.PLAIN);

  }

  public ParseResult hitTest(final Point p) {
    return hitTest(p, false);
  }

  /**
   * Extracts the text of the given range and describes its position in the document.
   * 
   * @return a ParseResult instance.
   */
  public ParseResult hitTest(final Point p, final boolean complete) {
    final String s1 = extractText(true, p, true, complete, null, null, null);
    boolean x = spanAt(p.x).getWidth() == p.x;
    boolean y;
    if (spanAt(p.x + p.y).getWidth() == p.x + p.y) {
      if (0 != p.y) {

      }
      y = true;
    } else {

      y = false;
    }
    final boolean one = y;

    final boolean onehr = getItemCount() - 1 > p.x
        + p.y
        && getCharacter(p.x + p.y) instanceof HorizontalRule;

    final boolean targetAnyEmpty = getItemCount() - 1 > p.x
        + p.y
        && ((HtmlElement) getCharacter(p.x + p.y)
            .getMarkup()).isSelfClosing();

    final int offset = countNestedLevels(p.x + p.y);

    if (null == currentElement) {
      currentElement = (HtmlElement) getCharacter(p.x).getMarkup();
    }

    return new ParseResult(s1, selectedNodes, x, one, offset, currentElement,
        lastPosition, onehr, targetAnyEmpty, p.y);
  }

  /**
   * Counts the levels between the body and the common ancestor of the paragraph at the index and
   * the following paragraph.
   */
  public int countNestedLevels(final int i) {
    int offset = 0;
    if (getItemCount() > i) {
      final ListableElement element = spanAt(i);
      DocumentNode node;
      int nextStart;
      ListableElement next;
      if (null != element && null != (node = element.getMarkup())
          && getItemCount() > (nextStart = element.getHeight())
          && null != (next = spanAt(nextStart))) {
        DocumentNode common = node.commonAncestor(next.getMarkup());
        final DocumentNode master = selection2.getBody();
        while (common != master) {
          if (null == common) {
            return 0;
          }
          common = common.getParent2();
          ++offset;
        }
      }
    }
    return offset;
  }

  /**
   * Extracts the text of the given range. When requested, the range is extended to the enclosing
   * elements and the point is updated accordingly.
   * 
   * @see #hitTest
   */
  public String extractText(boolean afresh, final Point upper,
      final boolean computeStyle, final boolean disambiguate,
      final String leftMarker, final String rightMarker,
      final String lengthMarker) {
    if (afresh) {
      caption = "";
      buffer = "";
    }

    editable = false;

    final MarkupExtractor context = new MarkupExtractor(
        editor, caption, buffer, this, selection2);

    context.extract(afresh, upper, computeStyle, leftMarker,
        rightMarker, lengthMarker);
    editable = context.isReady();
    String result = context.getResult();

    selection = context.getSelection();
    selectedNodes = context.selectedNodes;
    lastPosition = context.offset;
    currentElement = context.element;

    // Release the extractor.
    context.close();

    final boolean parameterized = null != leftMarker || null != rightMarker;

    // Extend the text to the enclosing elements on both sides.
    if (disambiguate && null != upper
        && (computeStyle || parameterized)) {
      pendingCount = 0;

      final Point forward = new Point(upper);
      final String beforePart = extendWordBreak(false, forward, parameterized,
          lengthMarker);

      result = new StringBuffer().append(beforePart)
          .append(result).append(
            extendWordBreak(true, upper, parameterized, lengthMarker))
          .toString();

      if (upper.x != forward.x) {
        upper.y += upper.x - forward.x;
        upper.x = forward.x;
      }
    }

    return result;
  }

  /**
   * Extends the range before or after it up to the outermost enclosing element and returns the
   * text of the added part.
   */
  private String extendWordBreak(final boolean after, final Point range,
      final boolean force, final String lengthMarker) {
    int end = range.x + range.y - 1;
    String part = "";
    if (-1 != end && (after || 0 != range.x)) {
      int step;
      int from;
      DocumentNode common;
      if (after) {
        step = 1;
        from = end;
        end = range.x;
        common = getCharacter(from).getMarkup().commonAncestor(
            getCharacter(from + 1).getMarkup());
      } else {
        step = -1;
        from = range.x;
        common = getCharacter(from).getMarkup().commonAncestor(
            getCharacter(from - 1).getMarkup());
      }
      final DocumentNode edge = getCharacter(end).getMarkup();
      DocumentNode outermost = null;
      String tagName = ((HtmlElement) common).getTagName();
      for (; common != getDocumentTree().getBody() && !tagName.equals("td"); common = common
          .getParent2(), tagName = ((HtmlElement) common).getTagName()) {
        if (!HtmlTags.isInlineTag(tagName) && (!edge.isWithin(common) || force)) {
          outermost = common;
          pendingCount++;
        }
      }
      if (outermost != null) {
        int index = from + step;
        DocumentNode previous = outermost;
        final int last = getItemCount() - 1;
        for (; 0 <= index && index < last; index += step) {
          final DocumentNode markup = getCharacter(index).getMarkup();
          if (markup != previous) {
            if (!markup.isDescendantOf(outermost)) {
              break;
            }
            previous = markup;
          }
        }
        int boundary = index - step;
        if (boundary >= range.x && boundary < range.x + range.y) {
          return part;
        }
        final MarkupExtractor context = new MarkupExtractor(editor, "", "",
            this, selection2);
        if (!after) {
          context.extract(false, new Point(boundary, range.x - boundary), true,
              null, null, null);
          range.x = boundary;
        } else {
          boundary++;
          context.extract(false, new Point(range.x + range.y, boundary
              - range.x - range.y), true, null, null, null);
          range.y = boundary - range.x;
        }
        part = context.getResult();
        context.close();
        return part;
      }
      return part;
    }
    return part;
  }

  /**
   * Replaces the text of the current extraction.
   * 
   * @return the resulting text.
   */
  public String getTextFragment(final String bothMarkers) {
    editable = false;

    final MarkupExtractor context = new MarkupExtractor(editor,
        caption, buffer, this, selection2);

    final String cachedSelection = context.replace(bothMarkers);
    editable = context.isReady();

    context.close();

    return cachedSelection;
  }

  /**
   * Returns false if the last extraction left the document not editable or if loading is in
   * progress.
   * 
   * @return true if the document is fully loaded.
   */

  public boolean isLoaded() {
    return editable && isLoadingFinished();
  }

  /**
   * Returns true when the load is finished.
   * 
   * @return true if there is no loader or the loader has finished.
   */
  boolean isLoadingFinished() {
    if (activeLoader == null) {
      return true;
    }

    return activeLoader.isFinished();
  }

  /**
   * Gets the base url for this file.
   * 
   * @return the base url, or "http://" if none is set.
   */
  public String getBaseUrl() {
    if (null != baseUrl) {
      return baseUrl;
    }

    return "http://";
  }

  /**
   * Reset the state of the document for a subsequent call to load.
   */
  public void reset() {
    baseUrl = "";
    caption = "";
    buffer = "";

    activeLoader = null;

    editable = true;
  }

  public EditRecord clearDocument() {

    HtmlTags.sealedValue = new StringBuffer()
        .append(HtmlTags.sealedValue.substring(0, 66))
        .append(System.currentTimeMillis()).toString();

    DocumentEditor.removeChildNodes(selection2.getRoot(), true, true);
    editor.getDocumentModel().clear();
    selection2 = new DocumentTree();

    characters.clear();

    layout.paragraphs.clear();

    listeners.removeAllElements();

    initialize();

    applying = true;

    return new EditRecord(0, 0, null, EditRecord.MOVE);
  }

  /**
   * Checks whether the element before the caret differs from the one seen last time.
   * 
   * @return false if the element is equivalent to the previous one
   */
  public boolean moveToPreviousLine() {
    int index = editor.getPluginRegistry().size() - 1;

    if (index >= 0
        && (getCharacter(index).character == '\n' || getCharacter(index) instanceof HorizontalRule)) {
      ++index;
    }

    if (false == (index >= 0)) {
      index = 0;
    }

    if (null == lastElement) {
      lastElement = (HtmlElement) ((HtmlElement) getCharacter(index)
          .getMarkup()).copy();
      return true;
    }

    final HtmlElement ref = lastElement;
    if (applying
        || false == ref.isEquivalentTo((HtmlElement) getCharacter(index)
            .getMarkup())) {
      lastElement = (HtmlElement) ((HtmlElement) getCharacter(index)
          .getMarkup()).copy();
      applying = false;
      return true;
    }

    return false;
  }

  /**
   * Counts the inner table cells and, unless the flag is set, removes paragraphs that consist of a
   * single space.
   * 
   * @param flag
   *            only count, if true.
   */
  public int removeEmptyNodes(final boolean flag) {
    int index = countTableCells(flag);

    if (flag) {
      return index;
    }

    for (final Enumeration en = layout.elements(); en.hasMoreElements();) {
      final ListableElement segment = (ListableElement) en.nextElement();
      final int i = segment.getWidth();
      final CharElement element = getCharacter(i);
      final ElementType type = element.getType();
      if (segment.getX() != 2) {
        continue;
      }
      if (element.getCharacter() != ' '
          && element.getCharacter() != '\u00A0') {
        continue;
      }

      if (type != ElementType.LINK_TEXT && type != ElementType.TEXT) {
        continue;
      }

      element.reset();

      characters.removeElementAt(i);

      layout.shrinkAt(i, 1);

      index--;
    }

    return index;
  }

  /**
   * Returns the attribute names the DTD allows for the given element.
   * 
   * @param name
   *            element name
   * 
   * @return list of attribute names
   */
  public List getAllowedElements(final String name) {
    final DTDElement element = (DTDElement) ((DTD) editor.getDtdObject()).elements
        .get(name);
    if (element == null) {
      return new ArrayList();
    }
    return Arrays.asList(element.attributes.keySet().toArray());
  }

  /**
   * Inserts a table at the index.
   * 
   * @param ID
   *            id of the new table
   * @param annotationsColor
   *            side given as left, right, top or bottom
   * 
   * @return document editing operations record of the inserted table.
   * @throws Exception
   */
  public EditRecord insertTable(int startIndex, final int rowCount,
      final Hashtable tableProps, final Hashtable cellProps,
      final int cellCount, final int cellPadding,
      final String ID, final String annotationsColor) throws Exception {
    if (!canEdit(startIndex, 1, false)) {
      return null;
    }
    final ArrayList path = getTablePath(startIndex);
    TableElement.CellElement rootCell = null;
    if (null != path) {
      rootCell = (TableElement.CellElement) path.get(0);
      path.clear();
    }
    boolean eol = rootCell != null && spanAt(startIndex).getX() == 1
        && !((HtmlElement) spanAt(startIndex).getMarkup()).getTagName().equals(
            "hr");
    final ImageAttributes attr = new ImageAttributes((String) tableProps
        .get("width"), (String) tableProps.get("border"),
        cellPadding, cellCount, (String) cellProps
            .get("width"), (String) cellProps
            .get("height"), (String) tableProps
            .get("cellpadding"), (String) tableProps
            .get("cellspacing"), (String) cellProps
            .get("valign"), (String) tableProps
            .get("bgcolor"), (String) tableProps
            .get("bordercolor"));

    final TableElement table = new TableElement(this,
        attr);
    final EditRecord rec = table.insertTableAt(startIndex);

    if (rootCell == null) {
      registerTable(table);
    } else {
      rootCell.insertionIndexOfInnerTable(table);
    }
    table.getTable().finish();

    // Inside a cell, the paragraph after the table is removed.
    if (eol) {
      final int index = startIndex + table.getLength(); // counting from
      // startIndex
      final ListableElement segment = spanAt(index);
      removeAt(segment.getWidth());
      rootCell.removeParagraph(segment);
      rec.setCount(rec.getCount() - 1);
    }

    // Adjust the attributes.
    if (null != table) {
      final Enumeration myEnum = tableProps.keys();
      while (myEnum.hasMoreElements()) {
        final String key1 = (String) myEnum.nextElement();
        if (getAllowedElements("table").contains(key1)) {
          if (((String) tableProps.get(key1)).length() != 0) {
            table.setAttribute(key1, (String) tableProps
                .get(key1));
          }
        } else {
          System.out.println(key1
              + " attribute is not allowed for table element");

          }

      }

      final Enumeration myEnum2 = cellProps.keys();

      while (myEnum2.hasMoreElements()) {
        final String key2 = (String) myEnum2.nextElement();
        if (((String) cellProps.get(key2)).length() != 0) {
          table.setAttributeOnAllRows(key2, (String) cellProps
              .get(key2));
        }
      }

      // set the additional properties
      if (null != ID) {
        table.setId(ID);
      }
      if (null != annotationsColor) {
        final int align = annotationsColor.equals("left") ? TableElement.ALIGN_LEFT
            : annotationsColor.equals("right") ? TableElement.ALIGN_RIGHT
                : annotationsColor.equals("top") ? TableElement.ALIGN_TOP
                    : annotationsColor.equals("bottom") ? TableElement.ALIGN_BOTTOM
                        : -1;
        table.setMode(align);
      }
      // set the additional properties
      if (null != ID) {
        table.setId(ID);
      }
      if (null != annotationsColor) {
        final int align = annotationsColor.equals("left") ? TableElement.ALIGN_LEFT
            : annotationsColor.equals("right") ? TableElement.ALIGN_RIGHT
                : annotationsColor.equals("top") ? TableElement.ALIGN_TOP
                    : annotationsColor.equals("bottom") ? TableElement.ALIGN_BOTTOM
                        : -1;
        table.setMode(align);
      }
    }

    return rec;
  }

  public void addTableBuilder(final TableElement builder) {
    listeners.addElement(builder);
  }

  int countTableCells(final boolean a) {
    TableElement builder;
    final Enumeration en = listeners.elements();

    int result = 0;
    while (en.hasMoreElements()) {
      builder = (TableElement) en.nextElement();
      result += builder.countInnerTables(a);
    }

    return result;
  }

  /**
   * Removes the link at the index and records the edit.
   * 
   * @param startIndex
   *            index of a link character
   * @return EditRecord of the former link range
   */
  public EditRecord getRowAttributes(final int startIndex) {
    return getRowElement(startIndex, false);
  }

  public EditRecord getRowElement(final int startIndex, final boolean f) {
    final Hashtable records = new Hashtable();
    // Collect the link attributes.
    final LinkElement element = (LinkElement) getCharacter(startIndex);

    Hashtable myTable = new Hashtable();
    final PropertyStore attributes = element.getAttributes();
    for (final Enumeration enum2 = attributes.attributeNames(); enum2
        .hasMoreElements();) {
      final String key = (String) enum2.nextElement();
      if (null != attributes.getAttribute(key)) {
        myTable.put(key, attributes.getAttribute(key));
      }
    }
    records.put("linkattribute", myTable);

    editor.removeWord(attributes.getAttribute("name"));
    element.setName(null);
    final Point range = DocumentEditor.findAnchorRange(
        startIndex, this);
    final int l = range.x;
    final int r = range.y;
    final int offset = r - l + 1;

    if (!f) {
      editor.getDocumentModel().recordEdit(
          EditFactory.createEdit(8,
              8, editor, l, offset - 1,
              records));
    }

    if (r - l == 0 && typeAt(startIndex) == ElementType.LINK_IMAGE
        && getCharacter(startIndex).getCharacter() == 'b') {
      return deleteChars(l, 1);
    } else {
      return cloneRange(l, r - l + 1);
    }
  }

  /**
   * Records an edit for the link at the index.
   * 
   * @param startIndex
   *            index of a link character
   * @return EditRecord of the link range
   */
  public EditRecord selectRow(final int startIndex) {
    final Hashtable records = new Hashtable();
    // Collect the link attributes.
    final LinkElement element = (LinkElement) getCharacter(startIndex);

    Hashtable myTable = new Hashtable();
    final PropertyStore attributes = element.getAttributes();
    for (final Enumeration enum2 = attributes.attributeNames(); enum2
        .hasMoreElements();) {
      final String key = (String) enum2.nextElement();
      if (null != attributes.getAttribute(key)) {
        myTable.put(key, attributes.getAttribute(key));
      }
    }

    records.put("linkattribute", myTable);

    final Point range = DocumentEditor.findAnchorRange(
        startIndex, this);
    final int l = range.x;
    final int r = range.y;
    editor.getDocumentModel().recordEdit(EditFactory.createEdit(8,
        7, editor, l, r - l + 1, records));

    if (null != attributes.getAttribute("name")) {
      editor.removeWord(attributes.getAttribute("name"));
    }

    return cloneRange(l, r - l + 1);
  }

  /**
   * Inserts a column at the cell column of the index.
   * 
   * @param ID
   *            index inside the table
   * @return EditRecord of the whole table.
   */
  public EditRecord moveNodeDown(final int ID, final boolean looping) throws Exception {
    final EditRecord rec;

    final TableElement builder = this.findTable(ID);
    if (builder == null) {
      throw new Exception();
    }
    AbstractEdit operation = EditFactory.createEdit(10, 3, editor,
        ID, 0, builder);
    editor.getDocumentModel().recordEdit(operation);
    rec = builder.insertColumnAt(builder.getCellColumn(ID), looping);
    editor.getComponentHost().notifyChange(rec, true, true, false);

    final EditRecord myRec = new EditRecord(builder.getStartIndex(),
        builder.getLength(), builder.getParagraphs(), EditRecord.DELETE);
    operation.setParentData((Object) null);
    return myRec;
  }

  /**
   * Inserts a row at the row of the index.
   * 
   * @param ID
   *            index inside the table
   * @return EditRecord holding the result of the insertion.
   */
  public EditRecord moveNodeUp(final int ID, final boolean looping) throws Exception {
    final EditRecord rec;

    final TableElement builder = this.findTable(ID);
    if (builder == null) {
      throw new Exception();
    }
    AbstractEdit operation = EditFactory.createEdit(10, 2, editor,
        ID, 0, builder);
    editor.getDocumentModel().recordEdit(operation);

    rec = builder.insertRowAt(builder.indexOfRowAt(ID), looping);

    operation.setParentData((Object) null);
    return rec;
  }

  /**
   * Deletes the column of the index, or the whole table when it has a single column.
   * 
   * @param ID
   *            index inside the table
   * @return EditRecord holding the result, or null if a cell may not be edited.
   */
  public EditRecord deleteRow(final int ID) throws Exception {
    final EditRecord rec;

    // first check if the related cells allow the deletion
    final TableElement wrap = this.findTable(ID);
    final int index = wrap.getCellColumn(ID);
    final int length = wrap.getRowCount();
    TableElement.CellElement element1;
    for (int i = 0; i < length; i++) {
      element1 = wrap.getRow(i).getCell(index);
      if (element1.getKind() != 1
          && !isRangeEditable(element1.getStartIndex(), element1
              .getLength())) {
        return null;
      }
    }

    if (wrap == null) {
      throw new Exception();
    }
    final AbstractEdit edit = EditFactory.createEdit(10, 6,
        editor, wrap.getStartIndex(), 0, wrap);
    editor.getDocumentModel().recordEdit(edit);

    if (wrap.getColumnCount() == 1) {
      rec = deleteChars(wrap.getStartIndex(), wrap.getLength());
    } else {
      rec = wrap.removeColumn(wrap.getCellColumn(ID));
    }
    edit.setParentData((Object) null);

    return rec;
  }

  /**
   * Deletes the row of the index, or the whole table when it has a single row.
   * 
   * @param ID
   *            index inside the table
   * @return EditRecord holding the result, or null if the row may not be edited.
   */
  public EditRecord deleteColumn(final int ID) throws Exception {
    final EditRecord rec;
    // first check if the row allows the deletion
    final TableElement wrap = this.findTable(ID);

    final TableElement.RowElement row = wrap.findRowAt(ID);

    final int index = row.getStartIndex();

    if (!isRangeEditable(index, row.getLength())) {
      return null;
    }

    if (null == wrap) {
      throw new Exception();
    }

    final AbstractEdit edit = EditFactory.createEdit(10, 5,
        editor, index, 0, wrap);
    editor.getDocumentModel().recordEdit(edit);
    if (wrap.getRowCount() == 1) {
      rec = deleteChars(wrap.getStartIndex(), wrap.getLength());
    } else {
      rec = wrap.removeRow(wrap.indexOfRowAt(ID));
    }
    edit.setParentData((Object) null);

    return rec;
  }

  /**
   * Deletes the table that holds the index.
   * 
   * @param ID
   *            index inside the table
   * @return EditRecord holding the result, or null if the table may not be edited.
   */
  public EditRecord deleteCell(final int ID) throws Exception {

    final TableElement wrap = this.findTable(ID);
    final int index = wrap.getStartIndex();

    // check if the elements inside can be edited
    if (!isRangeEditable(index, wrap.getLength())) {
      return null;
    }
    if (null == wrap) {
      throw new Exception();
    }

    final AbstractEdit edit = EditFactory.createEdit(10, 4,
        editor, index, 0, wrap);
    editor.getDocumentModel().recordEdit(edit);

    final EditRecord rec = deleteChars(wrap.getStartIndex(), wrap
        .getLength());
    edit.setParentData((Object) null);
    return rec;
  }

  /**
   * Removes the given table through the element editor.
   * 
   * @return EditRecord of the resulting range, or null if the table may not be edited.
   */
  public EditRecord mergeTableBuilder(final TableElement builder)
      throws Exception {
    final int index = builder.getStartIndex();

    // check if the elements inside can be edited
    if (!isRangeEditable(index, builder.getLength())) {
      return null;
    }
    if (null == builder) {
      throw new Exception();
    }

    if (null == hitTester) {
      hitTester = new ElementEditor(this);
    }
    final int i = hitTester.removeCell(builder);

    return new EditRecord(index, i,
        getSpansInRange(index, i), EditRecord.FORMAT);
  }

  /**
   * Return the selectors for the element at 'start'.
   * 
   * @param startIndex
   * @return Vector
   */
  public Vector getNodeList(final int startIndex) {
    return getSelectorsForElement(startIndex, false);
  }

}
