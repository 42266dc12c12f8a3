package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.DomDocument;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.util.NodeList2;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Stack;

public class HtmlDocument implements DocumentModel2 {

  public boolean modified = false;

  protected boolean dirty = false;
  protected EditorSettings editor;
  protected DomDocument selection2;
  protected ElementList characters;
  protected ParagraphSequence layout;

  protected Hashtable attributes2;
  protected EnterKeyHandler editHandler;

  public static Integer COLOR_SELECT = new Integer(0);
  public static Integer TYPE_BLOCK = new Integer(1);
  public static Integer DEFAULT_LEVEL = new Integer(2);
  boolean enabled = true;
  protected String buffer = new String();
  private boolean composing;
  private int anchorPosition;
  private PendingEdit pending = null;

  /**
   * Inserts a single character at the given position, handling line breaks and list items.
   */
  public EditRecord insertChar(int pos, char character, ListableElement sTag) {
    char[] singleChar = {character};
    CharElement tempChar = null;
    ListableElement line = spanAt(pos);
    CharElement character0 = getCharacter(pos);
    if (editor.isProtectionEnabled() && isBlockedCharacter(character0, pos, character)) {
      return null;
    } else if (character == '\n' && character0 instanceof ToolbarItem && ((ToolbarItem) character0).isExecutable() && ((ToolbarItem) character0).isReadOnly()) {
      dirty = true;
    } else if (!canEdit(pos, 1, false)) {
      return null;
    } else {
      dirty = true;
    }
    DocumentNode parent;
    if (character == '\n') {
      if (isSingleListItem(pos)) {
        modified = true;
        return unlistParagraph(pos);
      }
      parent = line.getMarkup();
    } else {
      if (line.getWidth() == pos) {
        if ((pos == getStart() || pos == layout.paragraphAt(pos).getWidth()) && character0 instanceof ToolbarItem && ((HtmlElement) character0.getMarkup()).isReadOnlyContent() && ((ToolbarItem) character0).isReadOnly()) {
          if (((ToolbarItem) character0).isExecutable()) {
            parent = layout.paragraphAt(pos).getMarkup().getParent2();
          } else {
            parent = layout.paragraphAt(pos).getMarkup();
          }
        } else {
          if (character0 instanceof ToolbarItem) {
            if (((ToolbarItem) character0).isExecutable()) {
              parent = line.getMarkup();
            } else {
              parent = getCharacter(pos).getMarkup().getParent2();
            }
          } else if (character0 instanceof ImageElement2 && !((ImageElement2) character0).isIcon()) {
            parent = character0.getMarkup().getParent2();
          } else {
            parent = character0.getMarkup();
          }
        }
      } else {
        if (getCharacter(pos - 1) instanceof ToolbarItem && !((ToolbarItem) getCharacter(pos - 1)).isReadOnly()) {
          if (((ToolbarItem) getCharacter(pos - 1)).isExecutable()) {
            parent = getCharacter(pos - 1).getMarkup();
          } else {
            parent = character0.getMarkup();
          }
        } else if (getCharacter(pos - 1) instanceof ImageElement2 && !((ImageElement2) getCharacter(pos - 1)).isIcon()) {
          parent = character0.getMarkup();
        } else {
          parent = getCharacter(pos - 1).getMarkup();
        }
        if (((HtmlElement) parent).isReadOnlyContent()) {
          if (((ToolbarItem) getCharacter(pos - 1)).isExecutable()) {
            parent = line.getMarkup().getParent2();
          } else {
            parent = line.getMarkup();
          }
        }
      }
      if ((((HtmlElement) parent).isSelfClosing() || (0 < pos && getCharacter(pos - 1) instanceof TextElement) || (pos == 0 && getCharacter(pos) instanceof TextElement)) && !((HtmlElement) parent).getTagName().equals("hr")) {
        parent = parent.getParent2();
      }
      DocumentNode anchor = null;
      if ((anchor = ((HtmlElement) parent).findSelfOrAncestor("a")) != null) {
        if (pos == line.getWidth()) {
          parent = line.getMarkup();
        } else {
          boolean selectedAnchor = false;
          if (pos == line.getHeight() - 1) {
            parent = anchor.getParent2();
          } else {
            DocumentNode currentNode = character0.getMarkup();
            if (currentNode != parent && currentNode != anchor && !currentNode.isDescendantOf(anchor)) {
              parent = anchor.getParent2();
            }
          }
        }
      }
      if (character == '\r' && !((HtmlElement) parent).getTagName().equals("hr")) {
        // A carriage return inserts a line break
        HtmlElement breakElement = new HtmlElement("br");
        breakElement.setSelfClosing(true);
        if (pos != line.getWidth() && ((HtmlElement) getCharacter(pos - 1).getMarkup()).getTagName().equals("br")) {
          parent.insertBefore(breakElement, getCharacter(pos - 1).getMarkup().nextSibling());
          parent = breakElement;
        } else {
          if (!parent.hasChildren()) {
            parent = parent.appendChild(breakElement);
          } else {
            parent = DocumentEditor.handleParagraphSplit(this, line, parent, breakElement, pos);
          }
        }
        breakElement.applyStyleRules(selection2.getElements(), selection2.getNodes(), editor);
      }
    }
    return insertCharsInto(pos, singleChar, parent, sTag);
  }

  /**
   * @see HtmlDocument#insertTextWithNode(int, String, DocumentNode)
   */
  public EditRecord insertText(int pos, String text) {
    return insertTextWithNode(pos, text, null);
  }

  /**
   * Inserts a text at the given position and records the insertion as an undoable edit.
   */
  public EditRecord insertTextWithNode(int pos, String text, DocumentNode parent) {
    return insertTextRecorded(pos, text, parent, true);
  }

  /**
   * Inserts a text at the given position; when record is set, the insertion is registered as an undoable edit.
   * @param record whether to register an undoable edit
   * @return EditRecord
   */
  public EditRecord insertTextRecorded(int pos, String text, DocumentNode parent, boolean record) {

    TreeNode2 undoEdit = null;
    if (record) {
      undoEdit = EditFactory.createEdit(2, 2, editor, pos, text.length(), text);
    }

    EditRecord eRecord = null;

    if (text != null && 0 < text.length()) {
      if (parent == null) {
        eRecord = insertTextPlain(pos, text);
      } else {
        eRecord = insertTextAtNode(pos, text, parent);
      }
    }

    if (null != eRecord && null != undoEdit) {
      undoEdit.setParentData((Object) null);
      editor.getDocumentModel().commit();
      editor.getDocumentModel().addEdit(undoEdit);
    }

    return eRecord;
  }

  /**
   * Inserts a text at the given position without an explicit parent node.
   */
  public EditRecord insertTextPlain(int pos, String text) {
    return insertTextAtNode(pos, text, null);
  }

  /**
   * Inserts a text at the given position using the given parent node as a parent for the new text.
   */
  public EditRecord insertTextAtNode(int pos, String text, DocumentNode parent) {
    return insertTextInto(pos, text, parent, layout.paragraphAt(pos));
  }

  public EditRecord insertChars(int pos, char[] text, DocumentNode parent) {
    return insertCharsInto(pos, text, parent, layout.paragraphAt(pos));
  }

  /**
   * Inserts the given text at the given position into the given paragraph.
   *
   * @param pos    The position to insert at
   * @param text   The text to insert
   * @param parent The parent node for the new text
   * @param line   The paragraph to insert into
   */
  public EditRecord insertTextInto(int pos, String text, DocumentNode parent, ListableElement line) {
    return insertCharsInto(pos, text.toCharArray(), parent, line);
  }

  public EditRecord insertCharsInto(int pos, char[] characters_, DocumentNode parent, ListableElement line) {

    CharElement[] segment = new CharElement[characters_.length];

    if (!dirty && !canEdit(pos, 1, false)) {
      return null;
    }

    if (pos != getStart() && typeAt(pos) == ElementType.LINK_TEXT && typeAt(pos - 1) == ElementType.LINK_TEXT) {
      // chain the new characters between the surrounding link characters
      LinkElement lastElement = (LinkElement) getCharacter(pos - 1);
      LinkElement nextElement = (LinkElement) getCharacter(pos);
      for (int i = 0; i < characters_.length; i++) {
        if (characters_[i] == '\n') {
          segment[i] = new CharElement(characters_[i], parent);
        } else {
          LinkElement newLinkElement = new LinkElement(characters_[i],
                  parent, null, null,
                  lastElement, nextElement);

          segment[i] = newLinkElement;
          lastElement = newLinkElement;
        }
      }
    } else {
      for (int i = 0; i < characters_.length; i++) {
        segment[i] = new CharElement(characters_[i], parent);
      }
    }
    ListableElement[] paragraph = new ListableElement[1];
    paragraph[0] = ParagraphSequence.copyWithRange(line, 0, characters_.length);

    return insertSegments(pos, segment, paragraph);
  }

  public EditRecord insertSegments(int pos, CharElement[] segments, ListableElement[] paragraphs) {
    if (!dirty && !canEdit(pos, 1, false)) {
      return null;
    }
    // add the segments
    char last = '\0';
    int length = segments.length;
    CharElement cch = getCharacter(pos);
    DocumentNode lParent = null;
    int paraOffset = 0;
    int isTable = 0;
    int paraStart = 0;
    try {
      if (DocumentEditor.isPlaceholderPosition(getCharacter(pos))) {
        isTable = 1;
      }
    } catch (Exception ex) {
    }
    boolean paraChanged = false;
    for (int i = 0; i < paragraphs.length; i++) {
      HtmlElement ancestor = null;
      int ancestorDepth = Integer.MIN_VALUE;
      ListableElement paragraph = paragraphs[i];
      int j = 0;
      for (int k = paragraph.getWidth(); k < paragraph.getHeight(); k++) {
        last = segments[k].getCharacter();
        ListableElement paragraph_ = layout.paragraphAt(pos + k);
        if (isSoftBreakAt(pos + k, paragraph_, last)) {
          paraChanged = true;
        }

        if (last != '\n') {
          CharElement segment = segments[k];
          if (!(getCharacter(pos) instanceof HorizontalRule) && isTable == 0) {
            characters.insert(pos + k, segments[k]);
            if (segments[k].getMarkup() == null) {
              // find the element the new character belongs to from its neighbours
              HtmlElement previous = null;
              if (pos > paragraph_.getWidth()) {
                previous = (HtmlElement) getCharacter(pos + k - 1).getMarkup();
              }
              if (null == ancestor || previous != ancestor) {
                ancestor = (HtmlElement) getCharacter(pos + k + 1).getMarkup();
                if (null != previous) {
                  if (previous != ancestor) {
                    ancestor = (HtmlElement) previous.commonAncestor(ancestor);
                    if (null == ancestor) {
                      throw new IllegalStateException("commonNode doesn't exist");
                    }
                  }
                  HtmlElement node;
                  for (node = previous; node != ancestor && node.isSelfClosing(); node = (HtmlElement) node.getParent()) {}
                  for (; node != ancestor && node.isInline(); node = (HtmlElement) node.getParent()) {}
                  previous = node;
                  ancestorDepth = Integer.MIN_VALUE;
                } else if (Integer.MIN_VALUE == ancestorDepth) {
                  for (; ancestor.isSelfClosing() && !(ancestor instanceof HtmlElement2); ancestor = (HtmlElement) ancestor.getParent()) {}
                  for (; ancestor.isInline() && !(ancestor instanceof HtmlElement2); ancestor = (HtmlElement) ancestor.getParent()) {}
                } else if (0 == ancestorDepth) {
                  ancestor = (HtmlElement) paragraph_.getMarkup();
                } else if (0 == ancestorDepth) {
                  ancestor = (HtmlElement) paragraph_.getMarkup();
                } else {
                  Stack<DocumentNode> stack = new Stack<>();
                  DocumentNode root = paragraph_.getMarkup();
                  for (DocumentNode node = ancestor; node != root; node = node.getParent2()) {
                    stack.add(node);
                  }
                  for (int level = ancestorDepth; level > 1; level--) {
                    stack.pop();
                  }
                  ancestor = (HtmlElement) stack.pop();
                }
                if (ancestorDepth == Integer.MIN_VALUE) {
                  ancestorDepth = 0;
                  DocumentNode root = paragraph_.getMarkup();
                  for (DocumentNode node = ancestor; node != root; node = node.getParent2()) {
                    ancestorDepth++;
                    if (((HtmlElement) node).isInline()) {
                      ancestorDepth = 0;
                    }
                  }
                  if (null != previous) {
                    ancestor = previous;
                  }
                }
              }
              segments[k].setMarkup(ancestor);
            }
            layout.growAt(pos + k, 1);
          } else if (isStyleBoundary(paragraph_)) {
            DocumentNode lsibling = getCharacter(pos).getMarkup();
            characters.insert(pos + k - paraStart, segments[k]);
            layout.growAt(pos + k - paraStart, 1);
            CharElement brchar = new CharElement('\n', segment.getMarkup());
            characters.insert(pos + k + 1 - paraStart, brchar);
            layout.growAt(pos + k + 1 - paraStart, 1);
            layout.convertWithFlags(pos + k + 2 - paraStart, paragraph_, this, false, false);
            HtmlElement p = new HtmlElement2("p");
            paragraph_.setMarkup(p);
            paragraph_.setAlignment((byte) 15);
            if (((HtmlElement) lsibling).hasChildTag("ul") && ((HtmlElement) lsibling).hasChildTag("ol")) {
              if (((HtmlElement) lsibling).findAncestor("ul").isDescendantOf((DocumentNode) ((HtmlElement) lsibling).findAncestor("ol"))) {
                paragraph_.setSpec(ParagraphSequence.ListKind.BULLET);
              } else {
                paragraph_.setSpec(ParagraphSequence.ListKind.NUMBERED);
              }
            } else if (((HtmlElement) lsibling).hasChildTag("ul")) {
              paragraph_.setSpec(ParagraphSequence.ListKind.BULLET);
            } else if (((HtmlElement) lsibling).hasChildTag("ol")) {
              paragraph_.setSpec(ParagraphSequence.ListKind.NUMBERED);
            } else {
              paragraph_.setSpec(ParagraphSequence.ListKind.NORMAL);
            }

            DocumentNode pParent = lsibling.getParent2();
            pParent.insertBefore(p, lsibling);
            if (!(segment instanceof ImageElement4)) {
              segment.setMarkup(p);
            }
            brchar.setMarkup(p);
            p.applyStyleRules(selection2.getElements(), selection2.getNodes(), editor);
            if (last == '\r') {
              HtmlElement breakElt = new HtmlElement("br");
              breakElt.setSelfClosing(true);
              paragraph_.getMarkup().appendChild(breakElt);
              breakElt.applyStyleRules(selection2.getElements(), selection2.getNodes(), editor);
              getCharacter(pos + k - paraStart).setMarkup(breakElt);
            }
            if (segment instanceof ImageElement4) {
              HtmlElement h = (HtmlElement) segment.getMarkup();
              if (h.getParent2() != null) {
                h.getParent2().removeChild(h, false);
              }
              paragraph_.getMarkup().appendChild(h);
              h.applyStyleRules(selection2.getElements(), selection2.getNodes(), editor);
            }

            if (findTable(pos) != null && previousSpan(paragraph_) != null) {
              findTable(pos + k + 1).getCellAt(pos + k + 1).addParagraph(previousSpan(paragraph_));
            }
            length++;
          } else {
            ListableElement p = nextSpan(paragraph_);
            if (!((HtmlElement) segment.getMarkup()).getTagName().equals("br")) {
              if (((HtmlElement) segment.getMarkup()).getTagName().equals("img")) {
                DocumentNode image = segment.getMarkup();
                if (image.getParent2() != null) {
                  image.getParent2().removeChild(image, false);
                }
                p.getMarkup().appendChild(image);
              } else {
                segment.setMarkup(p.getMarkup());
              }
            }

            int offset = p.getHeight() - 1;
            characters.insert(offset + k, segments[k]);
            layout.growAt(offset + k, 1);
            pos = offset;
            editor.getCaret().setPosition(offset);
          }
        } else {
          paraOffset = countNestedElements(pos + k);
          pos = pos + paraOffset;
          characters.insert(pos + k, segments[k]);
          layout.growAt(pos + k, 1);
          if (segments[k].getMarkup() == null) {
            segments[k].setMarkup(paragraph_.getMarkup());
          }

          ListableElement nParagraph;
          TableElement table;
          boolean tableStart = false;

          if ((table = findTable(pos + k)) != null && (tableStart = table.getStartIndex() == (pos + k))) {
            nParagraph = layout.convertWithFlags(pos + k + 1, paragraph_, this, false, false);
          } else if (pos != (getLength() - 1) && (getCharacter(pos + 1) instanceof HorizontalRule || DocumentEditor.isPlaceholderPosition(getCharacter(pos + 1)))) {
            nParagraph = layout.convertWithFlags(pos + k + 1, paragraph_, this, false, false);
            HtmlElement p = new HtmlElement2("p");
            paragraph_.setMarkup(p);
            paragraph_.setAlignment((byte) 15);
            paragraph_.setSpec(ParagraphSequence.ListKind.NORMAL);
            DocumentNode nextNode = getCharacter(pos + 1).getMarkup();
            DocumentNode pParent = nextNode.getParent2();
            pParent.insertBefore(p, nextNode);
            getCharacter(pos).setMarkup(p);
            p.applyStyleRules(selection2.getElements(), selection2.getNodes(), editor);
            HtmlElement listElement = p.findEnclosing(null, ListableElement.LIST_TAGS, false, null);
            if (null != listElement) {
              paragraph_.setSpec("ol".equals(listElement.getTagName()) ? ParagraphSequence.ListKind.NUMBERED : ParagraphSequence.ListKind.BULLET);
            } else {
              paragraph_.setSpec(ParagraphSequence.ListKind.NORMAL);
            }
            if (pos == 0) {
              editor.getCaret().setPosition(0);
              modified = true;
            } else {
              editor.getCaret().setPosition(paragraph_.getWidth() - 1);
            }
          } else {
            int start = pos;
            if (paraOffset != 0) {
              nParagraph = layout.convertWithFlags(start + paraOffset + k + 1, paragraph_, this, true, true);
            } else {
              nParagraph = layout.convertWithFlags(start + k + 1, paragraph_, this, true, false);
            }
          }

          if (table != null) {
            TableElement.CellElement cell = table.getCellAt(pos + k);
            cell.addParagraph(nParagraph);

            if (tableStart) {
              if (table.getInnerTable() != null) {
                TableElement.CellElement firstCell = table.getFirstInnerCell();
                cell.removeParagraph(paragraph_);
                firstCell.addParagraph(paragraph_);
              } else {
                cell.removeParagraph(paragraph_);
              }
              HtmlElement2 p = new HtmlElement2("p");
              paragraph_.setMarkup(p);
              paragraph_.setAlignment((byte) 15);
              paragraph_.setSpec(ParagraphSequence.ListKind.NORMAL);
              DocumentNode tNode = table.getTable();
              DocumentNode tNodeParent = tNode.getParent2();
              tNodeParent.insertBefore(p, tNode);
              p.applyStyleRules(selection2.getElements(), selection2.getNodes(), editor);
              if (!((HtmlElement) tNode).hasChildTag("ul") && !((HtmlElement) tNode).hasChildTag("ol")) {
                paragraph_.setLineIndex(0);
              }
              getCharacter(pos).setMarkup(p);
            }
          }
          if (segments[k].getMarkup() == null) {
            segments[k].setMarkup(paragraph_.getMarkup());
          }
        }
        j++;
      }
    }

    this.fixLineBreakAt(pos + segments.length - 1);

    int olength = length;

    boolean isInline = last != '\n' && !(cch instanceof HorizontalRule) && isTable == 0;
    if (paraChanged) {
      length = length + spanAt(pos + 1).getX() + 1;
    }
    ListableElement[] records = layout.getParagraphs(pos, isInline ? length : (length + 1));
    int recordLength = olength;
    if (paraOffset != 0) {
      recordLength += 2 * paraOffset;
      pos = pos - paraOffset;
    }

    if (pos == 0) {
      paraStart = 0;
    }

    if (paraChanged) {
      EditRecord oeRecord = new EditRecord(pos - paraStart, recordLength, records, EditRecord.PLAIN);
      editor.getView().update(oeRecord, true, true, false);
      int extent = spanAt(pos + 1).getX() + 3;
      ListableElement[] insertRecords = layout.getParagraphs(pos, extent + 1);
      return new EditRecord(pos, extent, insertRecords, EditRecord.INSERT);
    }
    return new EditRecord(pos - paraStart, recordLength, records, EditRecord.PLAIN);
  }

  public EditRecord splitParagraph(int index) {
    EditRecord eRecord = null;
    if (hasTableAt(index) && !editor.getCaret().hasSelection()) {
      TableElement table = findTable(index);
      TableElement inner = table.getInnerTable();
      if (inner == null) {
        return null;
      }

      int rows = table.getRowCount();
      table.getColumnCount();
      TableElement.CellElement cell = table.getRow(rows - 1).getLastCell();
      if (cell.getKind() == 1) {
        Point p = cell.getPosition();
        cell = table.getRow(p.y).getCell(p.x);
      }
      if ((cell.getEndIndex() - 1) != index) {
        return null;
      }
      TreeNode2 e = EditFactory.createEdit(2, 4, editor, index, 1, null);
      editor.getDocumentModel().addEdit(e);

      HtmlElement2 pNode = new HtmlElement2("p");
      TableElement.CellElement ncell = (inner != null) ? inner.getCellAt(index) : null;
      DocumentNode parent = (ncell != null) ? ncell.getElement() : table.getTable().getParent2();
      parent.insertBefore(pNode, table.getTable().nextSibling());
      ((HtmlElement) pNode).applyStyleRules(selection2.getElements(), selection2.getNodes(), editor);

      ListableElement paragraph = spanAt(index);
      characters.insert(index + 1, new CharElement('\n', pNode));
      layout.growAt(index, 1);

      ListableElement newParagraph = layout.convert(index + 1, paragraph, this, false);
      newParagraph.setMarkup(pNode);
      newParagraph.setAlignment((byte) 15);
      newParagraph.setSpec(ParagraphSequence.ListKind.NORMAL);

      if (ncell != null) {
        ncell.addParagraph(newParagraph);
      }

      eRecord = new EditRecord(index + 1, 1, new ListableElement[]{paragraph, newParagraph}, EditRecord.PLAIN);
    }
    return eRecord;
  }

  public boolean isSingleListItem(int pos) {
    ListableElement paragraph = spanAt(pos);
    HtmlElement currentElement = null;
    HtmlElement parentElement = null;
    if (paragraph.getX() == 1 && paragraph.isSelectable()) {
      currentElement = (HtmlElement) paragraph.getMarkup();
      parentElement = (HtmlElement) paragraph.getMarkup().getParent2();
    } else {
      return false;
    }
    boolean p = currentElement.getTagName().equals("li");
    if (parentElement == null) {
      throw new IllegalArgumentException("Node can't be null");
    } else if (p || parentElement.getTagName().equals("li")) {
      if (p || parentElement.getChildCount() <= 1) {
        DocumentNode pNode = null;
        NodeList2 children = currentElement.getChildren();
        if (children != null) {
          int c = children.size();
          for (int j = 0; j < c; j++) {
            if (children.elementAt2(j) instanceof HtmlElement2) {
              return false;
            }
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Moves a list item to another list or to the paragraph level
   */
  public EditRecord unlistParagraph(int pos) {

    if (enabled) {
      return removeListItem(pos);
    }

    ListableElement paragraph = spanAt(pos);
    HtmlElement currentElement = null;
    if (paragraph.isSelectable()) {
      currentElement = (HtmlElement) paragraph.getMarkup();
    } else {
      throw new IllegalArgumentException("Paragraph must be list");
    }

    HtmlElement parentElement = null;

    HtmlElement nextSibling = null;
    if (currentElement.getTagName().equals("li")) {
      nextSibling = (HtmlElement) currentElement.nextSibling();
    } else if (((HtmlElement) currentElement.getParent2()).getTagName().equals("li")) {
      nextSibling = (HtmlElement) (currentElement.getParent2().nextSibling());
    } else {
      throw new RuntimeException("Operation can't be performed");
    }

    // Remove the current element and all its parent n-1 parent elements. We must not remove the top
    // list which is the topmost parent to be removed.
    HtmlElement topToRemove = currentElement;
    while (!topToRemove.getTagName().equals("ol") && !topToRemove.getTagName().equals("ul")) {
      topToRemove = (HtmlElement) topToRemove.getParent2();
      topToRemove.removeChild(currentElement, true);
      currentElement = topToRemove;
    }

    HtmlElement pNode = new HtmlElement2("p");

    if (nextSibling == null) {
      topToRemove.getParent2().insertBefore(pNode, topToRemove.nextSibling());
      if (topToRemove.getChildCount() == 0) {
        topToRemove.getParent2().removeChild(topToRemove, true);
      }
    } else {
      // move the following items into a copy of the list placed after the new paragraph
      HtmlElement clonedTopToRemove = (HtmlElement) topToRemove.clone();
      HtmlElement nextToMove = null;
      while (nextSibling != null) {
        nextToMove = (HtmlElement) nextSibling.nextSibling();
        topToRemove.removeChild(nextSibling, false);
        clonedTopToRemove.appendChild((DocumentNode) nextSibling);
        nextSibling = nextToMove;
      }
      topToRemove.getParent2().insertBefore(clonedTopToRemove, topToRemove.nextSibling());
      topToRemove.getParent2().insertBefore(pNode, clonedTopToRemove);

      DocumentEditor.applyStylesRecursively(clonedTopToRemove, selection2.getElements(), selection2.getNodes(), editor);
    }
    paragraph.setMarkup(pNode);
    paragraph.setAlignment((byte) 15);
    if (!(topToRemove.getParent2() != null && ((HtmlElement) topToRemove.getParent2()).getTagName().equals("li"))) {
      paragraph.setSpec(ParagraphSequence.ListKind.NORMAL);
    }
    pNode.applyStyleRules(selection2.getElements(), selection2.getNodes(), editor);
    getCharacter(pos).setMarkup(pNode);
    int width = paragraph.getWidth();
    ListableElement[] newParagraphs = (pos == getStart()) ? new ListableElement[]{paragraph} : new ListableElement[]{nextSpan(paragraph), paragraph};
    return new EditRecord(width, 1, newParagraphs, EditRecord.INSERT);
  }

  EditRecord removeListItem(int pos) {

    ListableElement p = spanAt(pos);
    ListableElement pp = previousSpan(p);

    HtmlElement n0 = (HtmlElement) p.getMarkup();
    HtmlElement n1 = (pp == null) ? null : (HtmlElement) pp.getMarkup();
    HtmlElement mode = (n1 == null) ? null : (HtmlElement) n0.commonAncestor(n1);
    HtmlElement cell = selection2.findEnclosingCell(n0);

    HtmlElement newNode = new HtmlElement2("p");

    if (mode == null) {
      HtmlElement list;
      for (list = n0; !list.getTagName().equals("ol") && !list.getTagName().equals("ul"); list = (HtmlElement) list.getParent2()) {}
      moveOutOfList(list, newNode, mode);
    } else {
      if (canEnterList(mode, cell)) {
        return wrapRangeInList(mode, cell, n0, n1, newNode, p, pos);
      }
      unlinkRange(n0, n1, mode, cell, newNode);
    }

    HtmlElement parent = n0;
    while (!parent.isListContainer()) {
      parent = (HtmlElement) parent.getParent2();
      parent.removeChild(n0, true);
      n0 = parent;
    }

    if (!parent.hasChildren()) {
      parent.getParent2().removeChild(parent, true);
    }

    p.setMarkup(newNode);
    p.setAlignment((byte) 15);
    p.setSpec(ParagraphSequence.ListKind.NORMAL);
    newNode.applyStyleRules(selection2.getElements(), selection2.getNodes(), editor);
    int width = 1;
    getCharacter(pos).setMarkup(newNode);
    ListableElement[] newParagraphs = (pos == getStart()) ? new ListableElement[]{p} : new ListableElement[]{nextSpan(p), p};
    return new EditRecord(p.getWidth(), width, newParagraphs, EditRecord.INSERT);
  }

  void moveOutOfList(HtmlElement model, DocumentNode newNode, HtmlElement mode) {

    HtmlElement cell = selection2.findEnclosingCell(model);
    HtmlElement anchor = model;
    HtmlElement parent = model;
    // find the outermost list container below the enclosing cell
    while (!parent.getParent2().equals(cell)) {
      parent = (HtmlElement) parent.getParent2();
      if (parent.isListContainer()) {
        anchor = parent;
      }
    }
    anchor.getParent2().appendChild(newNode);
  }

}
