package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import java.util.Enumeration;
import java.util.Vector;

public class HtmlDocument implements DocumentModel2 {

  protected EditorSettings editor;

  protected com.dallator.eop.editor.document.html.HtmlDocument selection2;

  protected ParagraphSequence layout;

  public static Integer TYPE_BLOCK = new Integer(1);

  public static Integer DEFAULT_LEVEL = new Integer(2);

  private int anchorPosition;

  private PendingEdit pending = null;

  boolean enabled = true;

  /**
   * Makes the paragraphs of the given range list items of the given kind, gives
   * the lists they already belong to the new kind, or, for
   * {@code ListKind.NORMAL}, takes them out of their lists.
   */
  public void applyListType(ParagraphSequence.ListKind listKind,
      int selectionStart, int selectionLength, boolean indent, String current) {
    if (selectionLength == 0)
      selectionLength = 1;
    ListableElement[] spans = layout.getParagraphs(selectionStart, selectionLength);
    String HEADS = "_h1_h2_h3_h4_h5_h6_p_span_pre_";
    HtmlElement heading = (HtmlElement) spans[0].getMarkup();
    HtmlElement newList = null;

    // outermost blockquotes below the first paragraph's own blockquote
    Vector ancestors = new Vector();
    HtmlElement root = heading.findAncestor("blockquote");
    for (int i = 1; i < spans.length; i++) {
      HtmlElement oldAncestor = ((HtmlElement) spans[i].getMarkup())
          .findSelfOrAncestor("blockquote");
      if (null != oldAncestor) {
        HtmlElement parentBlockQuote = oldAncestor;
        if (oldAncestor == root)
          parentBlockQuote = null;
        while ((parentBlockQuote != null)
            && parentBlockQuote.parent() != root
            && (null != parentBlockQuote.findAncestor("blockquote")))
          parentBlockQuote = parentBlockQuote.findAncestor("blockquote");
        if ((parentBlockQuote != null)
            && !ancestors.contains(parentBlockQuote)) {
          ancestors.addElement(parentBlockQuote);
        }
      }
    }
    if (!listKind.equals(ParagraphSequence.ListKind.NORMAL)) {

      if (listKind.equals(ParagraphSequence.ListKind.BULLET))
        newList = new HtmlElement2("ul");
      else if (listKind.equals(ParagraphSequence.ListKind.NUMBERED))
        newList = new HtmlElement2("ol");
      else if (listKind.equals(ParagraphSequence.ListKind.ALPHABET)) {
        newList = new HtmlElement2("ol");
        newList.getAttributes().setAttribute("type", "A");
      }

      newList.getAttributes().setAttribute("type", current);
      if (!spans[0].getSpec().equals(ParagraphSequence.ListKind.NORMAL)
          && !indent) {
        // the paragraphs already are list items: give their lists the new kind
        boolean hasPlainParagraph = false;
        Vector replacedLists = new Vector();
        for (int i = 0; i < spans.length; i++) {
          if (spans[i].getSpec().equals(ParagraphSequence.ListKind.NORMAL)) {
            hasPlainParagraph = true;
            break;
          }
          DocumentNode replacement = (DocumentNode) newList.clone();
          heading = (HtmlElement) spans[i].getMarkup();
          DocumentNode oldList = enclosingList(heading);
          ListableElement first;
          for (first = spans[i]; nextSpan(first) != null
              && nextSpan(first).getMarkup().includes(oldList); first = nextSpan(first)) {
          }
          int start = first.getWidth();
          ListableElement last;
          for (last = spans[i]; previousSpan(last) != null
              && previousSpan(last).getMarkup().includes(oldList); last = previousSpan(last)) {
          }
          int end = last.getHeight();
          for (int k = start; k < end; k++) {
            if (getCharacter(k).getMarkup() == oldList) {
              getCharacter(k).setMarkup(replacement);
            }
            if (spanAt(k).getMarkup() == oldList) {
              spanAt(k).setMarkup(replacement);
            }
          }
          oldList.parent().exchangeChild(replacement, oldList);
          replacedLists.addElement(replacement);
          if (replacement.parent() != null) {
            DocumentEditor.reflowNode((HtmlElement) replacement.parent(),
                selection2.getElements(), selection2.getNodes(), editor);
          }
        }
        if (!hasPlainParagraph)
          return;
        newList = ((HtmlElement) spans[0].getMarkup()).findAncestor("ul");
        if (newList == null)
          newList = ((HtmlElement) spans[0].getMarkup()).findAncestor("ol");
      } else if (HEADS.indexOf("_" + heading.getTagName() + "_") == -1 && !indent) {
        HtmlElement df = findMatchingElement(heading, spans[0]);
        if (df != null) {
          if (!(newList.isDescendantOf(heading))) {
            if ((df != null) && (df.getNextSibling() != null)
                && (!df.getNextSibling().equals(heading))) {
              heading.insertBefore(newList, df.getNextSibling());
            } else {
              heading.appendChild(newList);
            }
          }
        } else if (heading.getTagName().equals("hr")) {
          heading.parent().insertBefore(newList, heading);
        } else {
          if (!(newList.isDescendantOf(heading)))
            heading.insertBefore(newList, heading.firstChild());
        }
      } else if ((spans[0].getAlignment() == 6)
          && !(heading.getTagName().equals("hr"))) {
        HtmlElement li = heading.findSelfOrAncestor("li");
        if (indent) {
          li.previousSibling().appendChild(newList);
        } else {
          li.parent().insertBefore(newList, li);
        }
      } else {
        DocumentNode reposition = enclosingList(heading);
        if ((reposition != null)
            && !hasTableAt(spans[0].getWidth())
            || indent) {
          HtmlElement match = findMatchingElement((HtmlElement) reposition, spans[0]);
          Object returnObj = null;
          DocumentNode firstMoved;
          if (match != null) {
            firstMoved = match.getNextSibling();
            if (indent)
              heading.findSelfOrAncestor("li").previousSibling().appendChild(
                  newList);
            else
              reposition.insertBefore(newList, match.getNextSibling());
          } else {
            firstMoved = reposition.firstChild();
            if (indent)
              heading.findSelfOrAncestor("li").previousSibling().appendChild(
                  newList);
            else
              reposition.insertBefore(newList, reposition.firstChild());
          }

          if (firstMoved != null) {
            newList.appendChild(reposition.removeChild(firstMoved, false));
          }
          if (indent) {
            if ((spans[0].getWidth() > 0)
                && (spans[0].getSpec().equals(
                    ParagraphSequence.ListKind.ALPHABET) || spans[0].getSpec()
                    .equals(ParagraphSequence.ListKind.NUMBERED)))
              DocumentEditor.splitNodeAtTag(spans[0].getWidth(), -1, this,
                  false, "ol");

            if (spans[0].getSpec().equals(
                ParagraphSequence.ListKind.BULLET))
              DocumentEditor.splitNodeAtTag(spans[0].getWidth(), -1, this,
                  false, "ul");

            if (spans[0]
                .getHeight() < getLength()) {
              if ((spans[0].getSpec().equals(
                  ParagraphSequence.ListKind.ALPHABET) || spans[0].getSpec()
                  .equals(ParagraphSequence.ListKind.NUMBERED)))
                DocumentEditor.splitNodeAtTag(spans[0].getWidth(), -1, this,
                    false, "ol");

              if (spans[0].getSpec().equals(
                  ParagraphSequence.ListKind.BULLET))
                DocumentEditor.splitNodeAtTag(spans[0].getWidth(), -1, this,
                    false, "ul");
            }

            DocumentEditor.reflowNode(newList, selection2.getElements(),
                selection2.getNodes(), editor);
            return;
          }
        } else {
          heading.parent().insertBefore(newList, heading);
        }
      }

      for (int i = 0; i < spans.length; i++) {
        heading = (HtmlElement) spans[i].getMarkup();
        if (spans[i].getAlignment() != 6
            && spans[i].getAlignment() != 8) {
          if (spans[i].getSpec().equals(ParagraphSequence.ListKind.NORMAL)
              || indent) {
            if (0 == (heading.getAttributes().toString().trim()
                .length()) && heading.getTagName().equals("p")) {
              heading.setTagName("li");

              spans[i].setAlignment((byte) 6);
              newList.appendChild(heading.parent()
                  .removeChild(heading, false));
            } else {

              HtmlElement wrapper = new HtmlElement2("li");
              newList.appendChild(wrapper);
              wrapper.appendChild(heading.parent().removeChild(heading, false));
            }
          }
        } else {
          boolean doNotConvert = false;
          HtmlElement parentTable = heading.findAncestor("table");
          if (null != parentTable) {
            if ((null != parentTable.searchUpward(null, ListableElement.LIST_TAGS, false,
                null))
                && !indent)
              doNotConvert = true;
            else
              doNotConvert = false;
          }

          if (!doNotConvert
              && (null != heading.findSelfOrAncestor("li") || null != heading
                  .searchUpward(null, ListableElement.LIST_TAGS, false,
                      null))) {
            DocumentNode li = heading.findSelfOrAncestor("li");
            DocumentNode toRemove = li.parent();
            newList.appendChild(li.parent().removeChild(li, false));
            if (!toRemove.hasChildren()) {
              toRemove.parent().removeChild(toRemove, false);
            }
          } else {
            DocumentNode wrapper = new HtmlElement2("li");

            Vector toSplit = new Vector();
            for (int p = spans[i]
                .getWidth(); p < spans[i].getHeight(); p++) {
              CharElement c = getCharacter(p);
              HtmlElement ce = ((HtmlElement) c
                  .getMarkup());
              if (ce instanceof HtmlElement2
                  && !ce.getTagName().equals("hr")) {
                c.setMarkup(wrapper);
              } else if (ce.isDescendantOf(heading)) {
                if (!toSplit.contains(DocumentNode.findChildOf(heading,
                    ce))) {
                  toSplit.addElement(DocumentNode.findChildOf(heading, ce));
                }
              }
            }
            for (int r = 0; r < toSplit.size(); r++) {
              heading.removeChild((DocumentNode) toSplit.elementAt(r), false);
              wrapper.appendChild((DocumentNode) toSplit.elementAt(r));
            }
            if (((HtmlElement) spans[i].getMarkup()).getTagName()
                .equals("hr")) {
              wrapper.appendChild(spans[i].getMarkup().parent()
                  .removeChild(spans[i].getMarkup(), false));
            } else {
              spans[i].setMarkup(wrapper);
            }
            spans[i].setAlignment((byte) 6);
            newList.appendChild(wrapper);
          }
        }
        if (indent) {

          if (spans[i].getWidth() > 0) {
            if (spans[i].getSpec().equals(ParagraphSequence.ListKind.ALPHABET) || spans[i]
                .getSpec().equals(ParagraphSequence.ListKind.NUMBERED)) {
              DocumentEditor.splitNodeAtTag(spans[i].getWidth(), -1, this,
                  false, "ol");
            }

            if (spans[i].getSpec()
                .equals(ParagraphSequence.ListKind.BULLET)) {
              DocumentEditor.splitNodeAtTag(spans[i].getWidth(), -1, this,
                  false, "ul");
            }
          }

          if (spans[i].getHeight() < getLength()) {
            if ((spans[i].getSpec().equals(ParagraphSequence.ListKind.ALPHABET) || spans[i]
                .getSpec().equals(ParagraphSequence.ListKind.NUMBERED))) {
              DocumentEditor.splitNodeAtTag(spanAt(spans[i].getHeight() + 1)
                  .getWidth(), -1, this, false, "ol");
            }

            if (spans[i].getSpec().equals(ParagraphSequence.ListKind.BULLET)) {
              DocumentEditor.splitNodeAtTag(spanAt(spans[i].getHeight() + 1)
                  .getWidth(), -1, this, false, "ul");
            }
          }
        }
      }

      if (spans[0].getWidth() > 0) {
        if (listKind.equals(ParagraphSequence.ListKind.ALPHABET)
            || listKind.equals(ParagraphSequence.ListKind.NUMBERED))
          DocumentEditor.splitNodeAtTag(spans[0].getWidth(), -1, this, false,
              "ol");

        if (listKind.equals(ParagraphSequence.ListKind.BULLET))
          DocumentEditor.splitNodeAtTag(spans[0].getWidth(), -1, this, false,
              "ul");
      }

      if (spans[spans.length - 1].getHeight() < getLength()) {
        if (listKind.equals(ParagraphSequence.ListKind.ALPHABET)
            || listKind.equals(ParagraphSequence.ListKind.NUMBERED))
          DocumentEditor.splitNodeAtTag(spanAt(spans[spans.length - 1]
              .getHeight() + 1).getWidth(), -1, this, false, "ol");

        if (listKind.equals(ParagraphSequence.ListKind.BULLET))
          DocumentEditor.splitNodeAtTag(spanAt(spans[spans.length - 1]
              .getHeight() + 1).getWidth(), -1, this, false, "ul");
      }

      HtmlElement addOL = null;
      if (listKind.equals(ParagraphSequence.ListKind.ALPHABET)
          || listKind.equals(ParagraphSequence.ListKind.NUMBERED)) {
        addOL = heading.findAncestor("ol");
      }
      if (listKind.equals(ParagraphSequence.ListKind.BULLET)) {
        addOL = heading.findAncestor("ul");
      }

      if (addOL != null) {
        DocumentEditor.reflowNode(addOL, selection2.getElements(),
            selection2.getNodes(), editor);
      } else {
        DocumentEditor.reflowNode(newList, selection2.getElements(),
            selection2.getNodes(), editor);
      }
      if (heading != null) {
        DocumentEditor.reflowNode(heading,
            selection2.getElements(), selection2.getNodes(), editor);
      }

    } else {
      HtmlElement firstParentLI = null;
      Object listPara = null;
      for (int i = 0; i < spans.length; i++) {
        HtmlElement p = (HtmlElement) spans[i].getMarkup();
        HtmlElement li = p.searchUpward("li", null, true, p
            .searchUpward("table", null, true, null));
        if (li != null) {
          if (firstParentLI == null) {
            firstParentLI = li;
          } else if (firstParentLI.isDescendantOf(li)) {
            firstParentLI = li;
          }
        }
      }

      for (int j = spans.length - 1; j >= 0; j--) {
        HtmlElement p = (HtmlElement) spans[j].getMarkup();

        if (firstParentLI != p.searchUpward("li", null, true,
            p.searchUpward("table", null, true, null))) {

          setListType(spans[j]);

          DocumentEditor.reflowNode((HtmlElement) spans[j].getMarkup(),
              selection2.getElements(), selection2.getNodes(), editor);
        } else if (ParagraphSequence.matchesNamedType(spans[j], "list")) {

          if (ParagraphSequence.matchesNamedType(spans[j], "list")
              && p.findSelfOrAncestor("li") != null) {
            HtmlElement reposition = enclosingList(p);
            HtmlElement item = p.findSelfOrAncestor("li");
            if (item.parent() != reposition)
              item = (HtmlElement) DocumentNode.findChildOf(reposition, item);

            DocumentNode punchUp = reposition.parent();
            HtmlElement parent2 = (HtmlElement) reposition.parent();
            boolean isTopLevel = false;
            while (parent2 != null) {
              if (parent2.getTagName().equals("ol")
                  || parent2.getTagName().equals("ul"))
                break;
              else if (!parent2.getTagName().equals("li")) {
                isTopLevel = true;
                break;
              }

              parent2 = (HtmlElement) parent2.parent();

            }

            if (isTopLevel)
              punchUp = parent2;

            DocumentNode reposition2 = DocumentNode.findChildOf(punchUp,
                reposition);

            if (!isTopLevel) {
              Vector v = collectNodes(punchUp, 0,
                  getItemCount(), false);
              int count = 0;
              for (int con = 0; con < v.size(); con++) {
                if (((ListableElement) v.elementAt(con)).getMarkup() == punchUp) {
                  count++;
                }
              }
              if (count < 2 && isTopLevel == false
                  && (enclosingList(reposition) != null)) {
                punchUp = enclosingList(reposition);
              }
              reposition2 = DocumentNode.findChildOf(punchUp, reposition);
              if (item == reposition.firstChild()) {
                reposition2 = reposition2.getNextSibling();
              }
            }

            // the rest of an outer list item that follows the nested list
            HtmlElement2 matchingElement = null;
            boolean followsInSameItem = false;
            ListableElement adjacent;
            for (adjacent = previousSpan(spans[j]); adjacent != null
                && adjacent.getMarkup().isDescendantOf(reposition); adjacent = previousSpan(adjacent)) {
            }
            if (adjacent != null && ((HtmlElement2) adjacent.getMarkup()).getTagName().equals("li")
                && reposition.searchUpward("li", null, true, p.searchUpward("table", null, true, null))
                == ((HtmlElement) adjacent.getMarkup()).searchUpward("li", null, true,
                    p.searchUpward("table", null, true, null))) {
              followsInSameItem = true;
            }
            if (followsInSameItem || reposition.getNextSibling() != null
                && ((HtmlElement) reposition.parent()).getTagName().equals("li")) {
              matchingElement = new HtmlElement2("li");
              for (DocumentNode sibling = reposition.getNextSibling(); sibling != null;
                  sibling = sibling.getNextSibling()) {
                matchingElement.appendChild(sibling.parent().removeChild(sibling, false));
              }
              if (adjacent != null && followsInSameItem) {
                for (int k = adjacent.getWidth(); k < adjacent.getHeight(); k++) {
                  CharElement c = getCharacter(k);
                  if ((HtmlElement) c.getMarkup() == adjacent.getMarkup()) {
                    c.setMarkup(matchingElement);
                  }
                }
                adjacent.setMarkup(matchingElement);
              }
            }

            if (item == reposition.firstChild()) {
              if (!isTopLevel && item.getNextSibling() != null) {
                item.appendChild(item.parent().parent()
                    .removeChild(item.parent(), false));
              }
              if (item.parent() != null)
                item.parent().removeChild(item, false);
              punchUp.insertBefore(item, reposition2);

            } else if (item == reposition.lastChild()) {
              if (item.parent() != null)
                item.parent().removeChild(item, false);

              if (reposition2 == punchUp.lastChild())
                punchUp.appendChild(item);
              else {
                punchUp.insertBefore(item, reposition2.getNextSibling());
              }
            } else if (item.parent().equals(reposition)) {
              HtmlElement2 splitList = new HtmlElement2(reposition
                  .getTagName());
              splitList.getAttributes().addAll(reposition.getAttributes().entries);
              for (DocumentNode it = item.getNextSibling(); it != null
                  && it.parent() == reposition;) {
                DocumentNode remember = it.getNextSibling();
                reposition.removeChild(it, false);
                splitList.appendChild(it);
                it = remember;
              }

              if (!isTopLevel) {
                item.appendChild(splitList);
                if (reposition == punchUp.lastChild())
                  punchUp.appendChild(reposition.removeChild(item, false));
                else
                  punchUp.insertBefore(reposition.removeChild(item, false),
                      reposition2.getNextSibling());

              } else {
                if (reposition == punchUp.lastChild())
                  punchUp.appendChild(splitList);
                else
                  punchUp.insertBefore(splitList,
                      reposition2.getNextSibling());
                punchUp.insertBefore(reposition.removeChild(item, false),
                    splitList);

              }
              DocumentEditor.reflowNode(splitList, selection2.getElements(),
                  selection2.getNodes(), editor);
            }

            if (matchingElement != null) {

              punchUp.insertBefore(matchingElement, item.getNextSibling());
              DocumentEditor.reflowNode(matchingElement, selection2
                  .getElements(), selection2.getNodes(), editor);

            }

            boolean nested = false;
            boolean alreadyEmbedded = false;
            if ((item.hasChildTag("ol") || item.hasChildTag("ul"))
                && item.hasChildTag("table")) {
              HtmlElement scan = enclosingList(item);
              if (item.findAncestor("table").isDescendantOf(scan)) {
                nested = true;
              }
            }

            if ((nested == true)
                || ((!((HtmlElement) punchUp).getTagName().equals("ol")) && !((HtmlElement) punchUp)
                    .getTagName().equals("ul"))) {
              DocumentNode itemToDissolve = p.findSelfOrAncestor("li");
              if (itemToDissolve.hasChildren()) {
                Enumeration e = itemToDissolve.getChildren().elements();
                while (e.hasMoreElements()) {
                  if ((DocumentNode) e.nextElement() instanceof HtmlElement2)
                    alreadyEmbedded = true;
                }
              }
              if (!p.getTagName().equals("li") && alreadyEmbedded == false) {
                item.parent().replaceChild(
                    item.removeChild(p, false), item, false);
              } else {
                if (alreadyEmbedded == false) {
                  p.setTagName("p");
                  if (isTopLevel == false)
                    spans[j].setSpec(ParagraphSequence.ListKind.NORMAL);
                  spans[j].setAlignment((byte) 15);
                } else {
                  HtmlElement li = p.findSelfOrAncestor("li");
                  Vector paragraphsToConvert = collectNodes(li, 0, getItemCount(), true);
                  int start = ((ListableElement) paragraphsToConvert.firstElement()).getWidth();
                  int end = ((ListableElement) paragraphsToConvert.lastElement()).getHeight();
                  DocumentNode markupToUse = li.parent();
                  boolean useTempMarkup = false;
                  if (nextSpan(spans[j]) != null
                      && nextSpan(spans[j]).getAlignment() == 6
                      && li.isDescendantOf(nextSpan(spans[j]).getMarkup())) {
                    useTempMarkup = true;
                    markupToUse = new HtmlElement2("p");
                    li.parent().insertBefore(markupToUse, li);
                  }

                  for (int k = start; k < end; k++) {
                    CharElement c = getCharacter(k);
                    ListableElement p2 = spanAt(k);
                    if (((HtmlElement) c.getMarkup()) == li) {
                      c.setMarkup(markupToUse);
                      p2.setMarkup(markupToUse);
                    }
                  }
                  Enumeration e = null;
                  if (li.hasChildren()) {
                    e = li.getChildren().elements();
                  }
                  while (e != null && li.hasChildren()) {
                    DocumentNode o = (DocumentNode) e.nextElement();

                    if (useTempMarkup) {
                      if (o instanceof HtmlElement2) {
                        li.parent().insertBefore(li.removeChild(o, false),
                            li);
                        continue;
                      }
                      markupToUse.insertBefore(li.removeChild(o, false), li);
                      continue;
                    }

                    markupToUse.insertBefore(li.removeChild(o, false), li);

                  }
                  li.parent().removeChild(li, false);

                }
              }
            }

            setListType(spans[j]);

            ListableElement start = spans[j];
            while (nextSpan(start) != null
                && nextSpan(start).getMarkup().includes(reposition)) {
              start = nextSpan(start);
            }
            int startIdxz = start.getWidth();
            ListableElement end = spans[j];
            while (previousSpan(end) != null
                && previousSpan(end).getMarkup().includes(reposition)) {
              end = previousSpan(end);
            }
            int endIdxz = end.getHeight();
            boolean stillReferenced = false;
            DocumentNode ozz = (nextSpan(spans[j]) == null ? spans[j]
                .getMarkup() : nextSpan(spans[j]).getMarkup());
            DocumentNode ozz2 = (previousSpan(spans[j]) == null ? null
                : previousSpan(spans[j]).getMarkup());
            for (int k = startIdxz; k < endIdxz; k++) {
              if (getCharacter(k).getMarkup() == reposition)
                stillReferenced = true;
            }

            if (!reposition.hasChildren() && stillReferenced == false)
              ozz.runAdoptionAgency(reposition, ozz2, spans);
          }

          DocumentEditor.reflowNode((HtmlElement) spans[j].getMarkup(),
              selection2.getElements(), selection2.getNodes(), editor);
        }
      }
    }
    for (int a = 0; a < ancestors.size(); a++) {
      if ((spans[spans.length - 1]
          .getHeight() < (getLength() - 1))) {
        if (!getCharacter(
            spans[spans.length - 1].getHeight() + 1)
            .getMarkup().isDescendantOf(
                (DocumentNode) ancestors.elementAt(a)))
          ((DocumentNode) ancestors.elementAt(a)).parent()
              .removeChild((DocumentNode) ancestors.elementAt(a), false);
      } else
        ((DocumentNode) ancestors.elementAt(a)).parent()
            .removeChild((DocumentNode) ancestors.elementAt(a), false);

    }
  }
}
