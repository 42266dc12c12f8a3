package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.format.TextFormat.TextAlignment;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class HtmlDocument implements DocumentModel2 {

  public boolean modified = false;

  protected boolean dirty = false;
  protected EditorSettings editor;
  protected com.dallator.eop.editor.document.html.HtmlDocument selection2;
  protected ElementList characters;
  protected ParagraphSequence layout;
  protected Hashtable attributes3, attributes2;
  protected ListableElement currentNode;
  protected DocumentReflower caret;

  public static Integer TYPE_BLOCK = new Integer(1);
  public static Integer DEFAULT_LEVEL = new Integer(2);
  public static Integer FONT_SUPERSCRIPT = new Integer(7);
  boolean enabled = true;
  public Vector entries = null;
  protected com.dallator.eop.editor.support.EditorComponent component;
  protected String text = new String();
  protected String name;
  private boolean active;
  private int count;
  private Handler handler = null;

  public EditRecord getRange(int start, int length,
                             FontAttributes attributes,
                             FontAttributes attributes2) {
    ListableElement elems[] = layout.getParagraphs(start, length);
    return new EditRecord(start, length, elems, EditRecord.INSERT);
  }

  public EditRecord getStyledRange(ListableElement pe, int start, int length) {
    EditRecord r = getElementRange(pe, start, length);
    ListableElement elems[] = r.getElements();
    for (int i = 0; i < elems.length; i++)
      elems[i].setAlignment(pe.getAlignment2());
    return new EditRecord(
      r.getElements()[0].getWidth(),
      r.getElements()[r.getElements().length-1].getHeight()-r.getElements()[0].getWidth(),
      r.getElements(),EditRecord.INSERT);
  }

  public void setElement(int offset, ListableElement e) {
    layout.setAt(offset, e);
  }

  public EditRecord getElementRange(ListableElement pe, int start, int length) {

    return extendElementRange(pe, start, length, false, false, false, false);
  }

  public EditRecord getElementRangeMerged(ListableElement pe, int start, int length, boolean unlinkTable) {

    return extendElementRange(pe, start, length, unlinkTable, false, false, false);
  }

  public EditRecord getElementRangeOpen(ListableElement pe, int start, int length, boolean unlinkTable, boolean openTag) {

    return extendElementRange(pe, start, length, unlinkTable, false, false, openTag);
  }

  public EditRecord extendElementRange(ListableElement pe, int start, int length, boolean unlinkTable, boolean keepExisting, boolean noMerging, boolean openTag) {

    int t = 0, t2 = 0;
    boolean fDiffTables = false;
    ListableElement elems[];
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);

    Vector elems2 = new Vector();
    for (int i = 0; i < elems.length; i++)
      elems2.addElement(elems[i]);
    if (!unlinkTable &&
      pe.getSpec() != ParagraphSequence.ListKind.NORMAL && !noMerging) {
      // pull in neighbouring paragraphs of the same list and level
      t = elems[0].getWidth();
      HtmlElement listTag = ((com.dallator.eop.editor.document.html.HtmlElement)(((ListableElement)elems2.elementAt(0)).getMarkup())).findAncestor("ol");
      if (listTag == null)
        listTag = ((com.dallator.eop.editor.document.html.HtmlElement)(((ListableElement)elems2.elementAt(0)).getMarkup())).findAncestor("ul");
      if (t > 0 && listTag != null)
      while (t > 0 && spanAt(t-1).getMarkup().isDescendantOf(listTag)) {
        if (spanAt(t-1).getY() == ((ListableElement)elems2.elementAt(0)).getY()) {
          fDiffTables = false;
          t2 = spanAt(t-1).getWidth();
          int t3 = ((ListableElement)elems2.elementAt(0)).getWidth();
          if (hasTableAt(t2) || hasTableAt(t3)) {
            if (findTable(t2) != null && findTable(t3) != null && !findTable(t2).getCellAt(t2).equals(findTable(t2).getCellAt(t3)))
              fDiffTables = true;
            if (hasTableAt(t2) != hasTableAt(t3)) fDiffTables = true;
          }
          if (!fDiffTables)
            elems2.insertElementAt(spanAt(t-1), 0);
        }
        t = spanAt(t-1).getWidth();
      }
      t = elems[elems.length-1].getHeight();
      if (t < getLength() && listTag != null)
      while (t < getLength() && spanAt(t+1).getMarkup().isDescendantOf(listTag)) {
        if (spanAt(t+1).getY() == ((ListableElement)elems2.elementAt(0)).getY()) {
          fDiffTables = false;
          t2 = spanAt(t+1).getWidth();
          int t3 = ((ListableElement)elems2.elementAt(0)).getWidth();
          if (hasTableAt(t2) || hasTableAt(t3)) {
            if (findTable(t2) != null && findTable(t3) != null && !findTable(t2).getCellAt(t2).equals(findTable(t2).getCellAt(t3)))
              fDiffTables = true;
            if (hasTableAt(t2) != hasTableAt(t3)) fDiffTables = true;
          }
          if (!fDiffTables)
            elems2.addElement(spanAt(t+1));
        }
        t = spanAt(t+1).getHeight();
      }
    }
    int start2 = ((ListableElement)elems2.elementAt(0)).getWidth();

    for (int i = 0; i < elems2.size(); i++) {
      if (((com.dallator.eop.editor.document.html.HtmlElement)(((ListableElement)elems2.elementAt(i)).getMarkup())).isReadOnlyArea()) {
        if (openTag && ParagraphSequence.matchesNamedType((ListableElement)elems2.elementAt(i),"list"))
          ((ListableElement)elems2.elementAt(i)).setSpec(pe.getSpec());
        continue;
      }
            byte s = ((ListableElement)elems2.elementAt(i)).getAlignment2();
            ParagraphSequence.ListKind spec = null;
            if (keepExisting)
              spec = ((ListableElement)elems2.elementAt(i)).getSpec();
      layout.setAt(((ListableElement)elems2.elementAt(i)).getWidth(), pe);
            ((ListableElement)elems2.elementAt(i)).setAlignment(s);
            if (keepExisting)
              ((ListableElement)elems2.elementAt(i)).setSpec(spec);
      setListType((ListableElement)elems2.elementAt(i));
    }

    int end2 = ((ListableElement)elems2.elementAt(elems2.size()-1)).getHeight() - start2;
    int start3 = start2-1;
    int end3 = start2+end2+1;
    if (start3 >= 0) {
      TableElement te = findTable(start3);
      if (te != null && te.getEndIndex() == start2)
        start3++;
    }else start3 = start2;
    if (end3 < getItemCount()) {
      TableElement te = findTable(end3);
      if (te != null && te.getStartIndex() == start2+end2)
        end3--;
    } else end3--;
    return new EditRecord(start3, end3-start3, getSpansInRange(start3, end3-start3), EditRecord.INSERT);

  }

  public EditRecord clearRange(int start, int length,
                               FontAttributes attributes) {
    int pos = start;
    int blockstart = 0, blockend = 0, breakpos = 0;
    Object ref = null;
    while (pos < length+start) {
      blockstart = pos;
      FontAttributes fa = formatAt(pos);
      while (pos < length+start && fa.equals(formatAt(pos)))
        pos++;
      blockend = pos;
      for (int i = blockstart; i < blockend; i++) {
          characters.get(i).setValue(ref);
      }
    }
    fixLineBreakAt(start+length-1);
    ListableElement[] elements = layout.getParagraphs(start, length);
    return new EditRecord(start, length, elements, EditRecord.INSERT);
  }

  public EditRecord setElementType(int start, int length,
                                   byte elementType) {
    int t = 0;
    boolean fDiffTables = false;
    ListableElement elems[];
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);
    start = elems[0].getWidth();
    int end = elems[elems.length-1].getHeight()-start;
    for (int i = 0; i < elems.length; i++) {
      if (!((com.dallator.eop.editor.document.html.HtmlElement)(elems[i].getMarkup())).isReadOnlyArea() &&
        !(elems[i].getX() == 1 && ((com.dallator.eop.editor.document.html.HtmlElement)(getCharacter(elems[i].getWidth()).getMarkup())).getTagName().equals("hr")))
        elems[i].setAlignment((byte)elementType);
      if (((HtmlElement)elems[i].getMarkup()).getTagName().equals("div"))
        elems[i].setAlignment((byte) 8);
    }
    return new EditRecord(start, end, elems, EditRecord.INSERT);
  }

  public EditRecord applyKindToNodes(int start, int length,
                                     Vector nodes,
                                     ParagraphSequence.ListKind kind) {
    ListableElement elems [] = new ListableElement[nodes.size()];
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);
    start = elems[0].getWidth();
    int end = elems[elems.length-1].getHeight()-start;
    for (int i = 0; i < nodes.size(); i++)
      ((ListableElement)nodes.elementAt(i)).setSpec(kind);
    fetchElements(start, end);
    return new EditRecord(start, end, elems, EditRecord.INSERT);
  }

  public void fetchElements(int start, int length) {
    ListableElement elems [] = null;
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);
  }

  public EditRecord setElementAttributes(int start, int length, Vector attributes[]) {
    int t = 0, t2 = 0;
    boolean fDiffTables = false;
    ListableElement elems[];
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);
    start = elems[0].getWidth();
    int end = elems[elems.length-1].getHeight()-start;
    for (int i = 0; i < elems.length; i++) {
            setBlockType(((Byte)attributes[i].elementAt(1)).byteValue(),elems[i].getWidth(), elems[i].getX());
            elems[i].setAlignment(((Byte)attributes[i].elementAt(1)).byteValue());
            setAlignment((TextAlignment)attributes[i].elementAt(0),elems[i].getWidth(), elems[i].getX());
    }
    return new EditRecord(start, end, elems, EditRecord.INSERT);
  }

  public EditRecord applyElementStyles(int start, int length, TextAlignment[] styles) {
    int t = 0, t2 = 0;
    boolean fDiffTables = false;
    ListableElement elems[];
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);
    int s = elems[0].getWidth();
    int end = elems[elems.length-1].getHeight()-s;
    for (int i = 0; i < elems.length; i++)
      setAlignment(styles[i],elems[i].getWidth(), elems[i].getX());
    return new EditRecord(s, end, elems, EditRecord.INSERT);
  }

  public EditRecord applyListStyles(int start, int length,
                                    ParagraphSequence.ListKind[] kinds, String toType) {
    int t = 0, t2 = 0;
    boolean fDiffTables = false;
    ListableElement elems[];
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);
    int s = elems[0].getWidth();
    int end = elems[elems.length-1].getHeight()-s;

    int LIST_ALIGN = 40;

    for (int i = 0; i < elems.length; i++) {
        if (ParagraphSequence.matchesNamedType(elems[i], "plain") && (kinds[i] == ParagraphSequence.ListKind.ALPHABET || kinds[i] == ParagraphSequence.ListKind.BULLET || kinds[i] == ParagraphSequence.ListKind.ALPHABET)) {
            elems[i].setLineIndex(elems[i].getY() + LIST_ALIGN);
            elems[i].setX(0);
        } else if ((kinds[i] == ParagraphSequence.ListKind.NORMAL || kinds[i] == ParagraphSequence.ListKind.CODE) && ParagraphSequence.matchesNamedType(elems[i], "list")) {
            elems[i].setLineIndex(elems[i].getY() - LIST_ALIGN);
            if (elems[i].getY() == 0)
                elems[i].setX(editor.getZoomLevel());
        }
      applyListType(kinds[i],elems[i].getWidth(), elems[i].getX(), false, toType);
      elems[i].setSpec(kinds[i]);
            ((HtmlElement)elems[i].getMarkup()).applyStyleRules(selection2.getStyleSheet(), selection2.getStyleContext(), editor);
    }
    return new EditRecord(s, end, elems, EditRecord.INSERT);

  }

  public EditRecord updateRangeWithUndo(int start, int length) {
    if (length == 0) return null;
    if (caret == null)
      caret = new DocumentReflower(this);
    ToolbarItem r[] = getBoundaryElements(spanAt(start), spanAt(start+length));
    int t, end;
    t = start;
    end = start+length;
    if (r != null) {
      Object ref = null;
      if (r[0] != null) {
        ToolbarItem pe = r[0];
        if (!pe.isReadOnly())
          pe = pe.getParent();
        t = indexOf(pe);
      }
      if (r[1] != null) {
        ToolbarItem pe = r[1];
        if (pe.isReadOnly())
          pe = pe.getParent();
        end = indexOf(pe)+1;
      }
    }
    editor.getDocumentModel().addEdit(EditFactory.createEdit(14, 0, editor, t, end-t, null));
    return caret.layoutRange(start, length);
  }

  protected void fixLineBreakAt(int t) {
    if (t+1 == getLength()) return;
    CharElement ce = characters.get(t), ce2 = characters.get(t+1);
    ElementType kind = ce.getType();
    if ((kind == ElementType.TEXT ||
        kind == ElementType.LINK_TEXT) &&
      (ce2.getCharacter() == '\n' || ce2.getType() == ElementType.DUMMY)) {
      ListableElement el = spanAt(t+1);
      if (ce2.getMarkup() != el.getMarkup())
        ce2.setMarkup(el.getMarkup());
    }
    ce = characters.last();
    ListableElement el = layout.last();
    if (ce.getMarkup() != el.getMarkup())
      ce.setMarkup(el.getMarkup());
  }

  public void insertText(String text, DocumentNode node, int pos) {
    int t = text.length();
    Object ref = null;
    for (int i = 0; i < t; i++) {
      LinkElement le = new LinkElement(text.charAt(i), node);
      characters.insert(pos+i, le);
    }
    layout.growAt(pos, t);
  }

  public EditRecord createLink(int start, int length, String url, String frame) {
    LinkElement ce = null;
    Object lastElem = null;
    HtmlElement newNode;
    int brk = length;
    HtmlElement linkNode = new HtmlElement("a");
    linkNode.getAttributes().setAttribute("href", url);
    if (frame != null && frame.trim().length() > 0)
      linkNode.getAttributes().setAttribute("target", frame);
    ListEditor s = new ListEditor(this, linkNode, true);
    s.removeElementAt(start);
    Object prev = null;

    for (int i = 0; i < length; i++) {
      CharElement ce2 = getCharacter(start+i);
      char type = ce2.getCharacter();
      if (type == '\n') {
        brk = i;
        break;
      }
      newNode = s.createElement(start+i, ce2);
      ElementType kind = ce2.getType();
      if (kind == ElementType.TEXT) {
        ce = new LinkElement(type, newNode, url, frame, ce, null);
        characters.remove(start+i);
        characters.insert(start+i, ce);
      } else if (kind == ElementType.IMAGE) {
        ImageElement ce5 = (ImageElement)getCharacter(start+i);
        char w = ce5.getCharacter();
        ImageElement2 ce6 = new ImageElement2(ce5.getImage(), newNode,
          ce5.getSourceUrl(), ce5.getSource(), ce5.getWidth(),
          ce5.getHeight(), ce5.getBorderWidth(), ce5.getAlt(),
          url, frame,
          ce, null, editor.getDocumentView());
        ce6.setActive(ce5.isVisible2());
        ce6.setState(w);
        characters.remove(start+i);
        characters.insert(start+i, ce6);
        ce = ce6;
      } else if (kind == ElementType.LINK_IMAGE || kind == ElementType.LINK_TEXT) {
        LinkElement ce6 = (LinkElement)getCharacter(start+i);
        ce6.setMarkup(newNode);
        ce6.setLinkAttributes(new AttributeSet());
        ce6.setHref(url);
        ce6.setTarget(frame);
        ce = ce6;
      } else
      if (kind == ElementType.UNSUPPORTED || kind == ElementType.HARD_RULER || kind == ElementType.CUSTOM_TAG) {
        brk = i;
        break;
      }
    }
    if (brk != 0)
      s.insertElementAt(start+brk);
    ListableElement[] elements = layout.getParagraphs(start, length);
    return new EditRecord(start, brk, elements, EditRecord.INSERT);
  }

  public EditRecord insertAnchorText(String text, String url, String frame, int mod) {
    int t = text.length();
    LinkElement le, le2 = null;
    DocumentNode newNode;
    Object lastElem = null;
    char type;
    if (!canEdit(mod, 1, false)) return null;
    HtmlElement linkNode = new HtmlElement("a");
    linkNode.getAttributes().setAttribute("href", url);
    if (frame != null && frame.trim().length() > 0)
      linkNode.getAttributes().setAttribute("target", frame);
    DocumentNode root = null;
    boolean fBreak = false;
    // inserting at the start of a paragraph that holds a rule or an empty element
    boolean fMod = mod == layout.paragraphAt(mod).getWidth() &&
      (getCharacter(mod) instanceof HorizontalRule || ((com.dallator.eop.editor.document.html.HtmlElement)layout.paragraphAt(mod).getMarkup()).isSelfClosing());
    if (!fMod)
      if (mod != getStart())
        root = getCharacter(mod-1).getMarkup();
      else root = null;
    else {
      ListableElement el = layout.paragraphAt(mod);
      ListableElement preElem = null;
      boolean fPreElem = false;
      CharElement ce = getCharacter(mod);
      if (el != layout.first()) {
        preElem = layout.previous(el);
        if (preElem.getAlignment2() == 6) fPreElem = true;
      }
      if (el == layout.first() || fPreElem) {
          fBreak = true;
          type = '\n';
          CharElement lineBreak = new CharElement(type, ce.getMarkup());
          characters.insert(mod, lineBreak);
          layout.growAt(mod, 1);
          layout.convertWithFlags(mod+1, el, this, false, false);
          HtmlElement element = new HtmlElement2("p");
          el.setMarkup(element);
          el.setAlignment((byte) 15);
          el.setSpec(ParagraphSequence.ListKind.NORMAL);
          DocumentNode oldNode = ce.getMarkup();
          oldNode.getParent2().insertBefore(element, oldNode);
          lineBreak.setMarkup(element);
          element.applyStyleRules(selection2.getStyleSheet(), selection2.getStyleContext(), editor);
          root = el.getMarkup();
      editor.getPluginRegistry().setPosition(mod);
      } else {
          int i = preElem.getHeight()-1;
          mod = i;
      editor.getPluginRegistry().setPosition(i);
          root = layout.paragraphAt(mod).getMarkup();
        }
      }
    newNode = getCharacter(mod).getMarkup();
    Object prev = null;
    DocumentNode child;
    if (root == newNode) {
      int i = mod+1;
      for (; i < getLength()-1; i++) {
        DocumentNode n = getCharacter(i).getMarkup();
        if (n == newNode) continue;
        if (n.isDescendantOf(newNode)) {
          newNode.insertBefore(linkNode, n);
          linkNode.applyStyleRules(selection2.getStyleSheet(), selection2.getStyleContext(), editor);
        } else {
          newNode.appendChild(linkNode);
          linkNode.applyStyleRules(selection2.getStyleSheet(), selection2.getStyleContext(), editor);
        }
        break;
      }
      if (mod == getLength()-1)
        i = mod;
      if (i == getLength()-1) {
        newNode.appendChild(linkNode);
        linkNode.applyStyleRules(selection2.getStyleSheet(), selection2.getStyleContext(), editor);
      }
    } else if (root != null && root.isDescendantOf(newNode)) {
      child = DocumentNode.findChildOf(newNode, root);
      if (child.nextSibling() != null)
        newNode.insertBefore(linkNode, child.nextSibling());
      else
        newNode.appendChild(linkNode);
      linkNode.applyStyleRules(selection2.getStyleSheet(), selection2.getStyleContext(), editor);
    } else
      if (newNode.hasChildren()) {
        newNode.insertBefore(linkNode, newNode.firstChild());
        linkNode.applyStyleRules(selection2.getStyleSheet(), selection2.getStyleContext(), editor);
      } else {
        newNode.appendChild(linkNode);
        linkNode.applyStyleRules(selection2.getStyleSheet(), selection2.getStyleContext(), editor);
      }

    Object lastElem2 = null;
    for (int i = 0; i < t; i++) {
      le = new LinkElement(text.charAt(i), linkNode, url, frame, le2, null);
      characters.insert(mod+i, le);
    }
    layout.growAt(mod, t);
    if (fBreak) {
      modified = true;
      t += 2;
    }
    ListableElement[] elements = layout.getParagraphs(mod, t);
    return new EditRecord(mod, t, elements, EditRecord.PLAIN);
  }

  public void setLabel(int pos, String href) {
    ElementType kind = typeAt(pos);
    if (kind != ElementType.LINK_TEXT &&
      kind != ElementType.LINK_IMAGE)
      return;
    CharElement pe = characters.get(pos);
    ((LinkElement)pe).setHref(href);
  }

  public String getLabel(int pos) {
    ElementType kind = typeAt(pos);
    if (kind != ElementType.LINK_TEXT &&
      kind != ElementType.LINK_IMAGE)
      return null;
    CharElement pe = characters.get(pos);
    return ((LinkElement)pe).getHref();
  }

  public void setAltText(int pos, String name) {
    ElementType kind = typeAt(pos);
    if (kind != ElementType.LINK_TEXT &&
      kind != ElementType.LINK_IMAGE)
      return;
    CharElement pe = characters.get(pos);
    ((LinkElement)pe).setName(name);
  }

  public String getAltText(int pos) {
    ElementType kind = typeAt(pos);
    if (kind != ElementType.LINK_TEXT &&
      kind != ElementType.LINK_IMAGE)
      return null;
    CharElement pe = characters.get(pos);
    return ((LinkElement)pe).getName();
  }

  public int insertString(int start, String string, DocumentNode node) {
    return insertStringWithBreaks(start, string, node, false);
  }

  public int insertStringWithBreaks(int start, String string, DocumentNode node, boolean noBreaks) {
    CharElement pe;
    // only a single trailing line break is accepted
    int brk = string.indexOf('\n');
    if (brk != -1 && brk != string.length()-1)
      return 0;
    char t[] = string.toCharArray();
    int pos = start;
    Object ref = null;

    for (int i = 0; i < t.length; i++) {
      if (t[i] == '\n') {
        ListableElement pe2 = layout.paragraphAt(pos);
        pe = new CharElement(t[i], pe2.getMarkup());
        if (noBreaks)
          pos += moveNestedElements(pos, false);
        characters.insert(pos, pe);
        layout.growAt(pos, 1);
        layout.convertWithFlags(pos+1, pe2, this, false, false);
      } else {
        pe = new CharElement(t[i], node);
        characters.insert(pos, pe);
        layout.growAt(pos, 1);
      }
      pos++;
    }
    return pos-start;
  }

  public Object getAttachedObject(int pos) {
    return null;
  }

  public Object getObjectFor(FontAttributes attributes) {
    return null;
  }

  public void insertElement(int pos, ListableElement e) {
    layout.convertWithFlags(pos, e, this, false, false);
  }

  public void insertCharacter(int pos, CharElement pe) {
    characters.insert(pos, pe);
    layout.growAt(pos, 1);
  }

  public CharElement getCharacter(int pos) {
    return characters.get(pos);
  }

  public void replaceCharacter(int pos, CharElement pe) {
    characters.set(pos, pe);
  }

  // true when the string is not an absolute URL
  private boolean isRelativeUrl(String sUrl) {
          try {
                  new URL(sUrl);
                  return false;
          } catch(Exception e) {
                  return true;
          }
  }

  public Vector getExternalImages(String table) {
	Vector ret = new Vector();
	Hashtable ht = editor.getNamedTable(table);
	String exportURL = null;
	if (ht != null && ht.get("baseurl") != null) {
		exportURL = (String) ht.get("baseurl");
	}
	for (int i = 0; i < getItemCount(); i++) {
	  CharElement pe = characters.get(i);
	    if ((pe.getType() == ElementType.IMAGE ||
	        pe.getType() == ElementType.LINK_IMAGE) &&
	      pe.getCharacter() != 'b'
	      && pe instanceof ImageStyleAccess &&
	      ((ImageStyleAccess)pe).isVisible2() &&
	      ((ImageStyleAccess)pe).getSourceUrl() != null &&
	      (exportURL == null || !((ImageStyleAccess)pe).getSourceUrl().toString().startsWith(exportURL)) &&
	      !isRelativeUrl(((com.dallator.eop.editor.document.html.HtmlElement)pe.getMarkup()).getAttributes().getAttribute("src"))) {
		if (ht != null && ht.get("maxsize") != null) {
			int maxSize = -1;
			try {
				maxSize = new Integer((String) ht.get("maxsize")).intValue();
			} catch(NumberFormatException e) {
				// default to maxsize == -1
			}
			if (maxSize == -1) {
		        	ret.addElement(pe);
			} else if (((ImageStyleAccess)pe).getFrameCount() > 0 && ((ImageStyleAccess)pe).getFrameCount() < maxSize) {
				ret.addElement(pe);
			}
		} else {
		      ret.addElement(pe);
		}
	    }
	}
	return ret;
  }

}
