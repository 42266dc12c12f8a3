/*
 * Rebuilds the markup tree of each layout block after an edit so that it follows the order of the
 * block's characters, then reports the edited range as an insert record. For each block,
 * layoutRange chooses reflowAll, which rebuilds the block whole, or reflowRange, which adjusts
 * only the characters in the edited span. Both walk the characters in order and keep a stack of
 * open elements in openElements, with imagePending recording that a read-only or collapsed element
 * is on that stack. The per-block fields startIndex, endIndex and root, and the style caches
 * attributes and styles, are set by layoutRange before either method runs.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.util.NodeList2;

import java.util.Hashtable;
import java.util.Vector;

class DocumentReflower {

  /**
   * Owning document; it supplies the character sequence, the layout blocks and the editor passed
   * to style application.
   */
  private final HtmlDocument editor;
  /**
   * Stack of open elements, outermost at index 0 and innermost last; insertNode rebuilds it as an
   * ancestor chain, and findInsertionPoint and closeOpenUntil pop from its end.
   */
  NodeList2 openElements = null;
  /**
   * Copies of open elements made when reflowRange continues them past its range; reused between
   * calls and cleared by layoutRange.
   */
  NodeList2 spareElements = null;
  /**
   * One Boolean per entry of openElements, at the same index; true marks an element that the
   * closing code detaches from its parent.
   */
  NodeList2 openFlags = null;
  /**
   * Set while a read-only or collapsed element is open, so later characters look up their
   * insertion point among the open elements instead of using root.
   */
  boolean imagePending = false;
  /**
   * Bounds of the current block in the character sequence, end exclusive, set per block by
   * layoutRange.
   */
  int startIndex, endIndex;
  /**
   * Markup of the current block; content goes here when no open element applies.
   */
  DocumentNode root;
  /**
   * Font caches from the DOM document, passed to the style calls.
   */
  Hashtable attributes, styles;

  DocumentReflower(HtmlDocument editor) {
    this.editor = editor;
  }

  /* Moves the read-only or collapsed element at endIdx out of the open
     elements from startIdx on and continues copies of them inside and
     after it. */
  private void wrapRange(int i, int startIdx, int endIdx) {
    // e0 is the read-only or collapsed element chosen by rearrangeBlock, and h is the outermost
    // ordinary element above it; the elements from h down to just above e0 are the ones copied.
    HtmlElement e0 = (HtmlElement)openElements.elementAt2(endIdx);
    HtmlElement h = (HtmlElement)openElements.elementAt2(startIdx);
    DocumentNode nd, tnd;

    // An element with content gets a copy of that chain as its first child, so its contents keep
    // the formatting after e0 leaves the chain.
    if (!e0.isSelfClosing() && !e0.isCollapsed()) {
      NodeList2 v;
      int n;
      v = new NodeList2();
      // The copies are nested inside one another; tnd ends as the innermost copy, which receives
      // e0's former contents.
      nd = (DocumentNode)h.clone();
      tnd = nd;
      v.addElement(tnd);

      for (n = startIdx+1; n < endIdx; n++) {
        DocumentNode copy = (DocumentNode)((HtmlElement)openElements.elementAt2(n)).clone();
        tnd.appendChild(copy);
        tnd = copy;
        v.addElement(tnd);
      }

      e0.insertBefore(nd, e0.firstChild());
      // e0 becomes h's next sibling, so it is no longer inside the ordinary elements.
      h.getParent2().insertBefore(e0.getParent2().removeChild(e0, false), h.nextSibling());
      DocumentEditor.applyStylesRecursively(e0, attributes, styles, editor.editor);

      /* Go back to the character that opens e0. */
      for (;;) {
        CharElement ch = editor.getCharacter(i);
        if (ch instanceof Inspectable
          && ((Inspectable)ch).isReadOnly()
          && ch.getMarkup() == e0)
            break;
        i--;
      }

      /* Move the content of e0 into the innermost copy, up to the
         character that closes e0. */
      for (;;) {
        CharElement ch = editor.getCharacter(++i);
        DocumentNode ne = ch.getMarkup();
        boolean isImage = ((HtmlElement)ne).getTagName().equals("img");

        if (ch instanceof Inspectable
          && !((Inspectable)ch).isReadOnly()
          && ch.getMarkup() == e0)
            break;

        // Characters marked directly with e0 are re-marked with the innermost copy. Direct
        // children of e0 other than img move into that copy, and deeper descendants not already
        // under the copy are moved by their topmost ancestor below e0.
        if (ne == e0) {
          ch.setMarkup(tnd);
        }
        else
          if (ne.getParent2() == e0) {
            if (!isImage) {
              tnd.appendChild(e0.removeChild(ne, false));
              ((HtmlElement)ne).applyStyleRules(attributes, styles, editor.editor);
            }
          }
          else
            if (ne.isDescendantOf(e0)) {
              if (!ne.isDescendantOf(tnd)) {
                DocumentNode pne = null;
                // Climbs until pne is the child of e0 that contains ne; that child is moved as a
                // whole.
                while (ne != e0) {
                  pne = ne;
                  ne = ne.getParent2();
                }
                tnd.appendChild(e0.removeChild(pne, false));
                ((HtmlElement)pne).applyStyleRules(attributes, styles, editor.editor);
              }
            }
      }
    }
    else {
      // A self-closing or collapsed e0 has no content to carry along, so it is only moved to
      // follow h.
      h.getParent2().insertBefore(e0.getParent2().removeChild(e0, false), h.nextSibling());
      e0.applyStyleRules(attributes, styles, editor.editor);
    }

    // After the content branch, i is at e0's closing character; otherwise it is the caller's
    // index. nextCh is the character after it.
    CharElement nextCh = editor.getCharacter(++i);
    // When the text after e0 still lies inside h, the chain has to continue after e0.
    if (nextCh.getMarkup().includes(h)) {
      // With h's flag false, h stays in place: the first flagged element between h and e0 is
      // detached, and a fresh copy of the chain is placed right after e0.
      if (!((Boolean)openFlags.elementAt2(startIdx)).booleanValue()) {
        for (int k = startIdx+1; k < endIdx; k++)
          if (((Boolean)openFlags.elementAt2(k)).booleanValue()) {
            nd = (DocumentNode)openElements.elementAt2(k);
            nd.getParent2().removeChild(nd, false);
            break;
          }

        NodeList2 spanNodes = new NodeList2();
        NodeList2 copies = new NodeList2();

        nd = (DocumentNode)h.clone();
        tnd = nd;
        copies.addElement(tnd);
        spanNodes.addElement(h);
        for (int n = startIdx+1; n < endIdx; n++) {
          HtmlElement he = (HtmlElement)openElements.elementAt2(n);
          DocumentNode nd2 = (DocumentNode)he.clone();
          tnd.appendChild(nd2);
          tnd = nd2;
          copies.addElement(tnd);
          spanNodes.addElement(he);
        }

        e0.getParent2().insertBefore(nd, e0.nextSibling());
        DocumentEditor.applyStylesRecursively((HtmlElement)nd, attributes, styles, editor.editor);

        tnd = null;
        // For each following character of the block, adjustListNesting gets the originals and
        // their copies and returns the node to continue with; null ends the walk.
        for (int n = i; n < endIndex; n++) {
          tnd = DocumentEditor.adjustListNesting(spanNodes, copies, editor.getCharacter(n), tnd, editor);
          if (tnd == null)
            return;
        }
        return;
      }
      else {
        // When h is flagged, h itself is moved to follow e0 and nothing is copied.
        nd = h.getParent2();
        nd.insertBefore(nd.removeChild(h, false), e0.nextSibling());
      }
    }
    else {
      // Nothing after e0 belongs to h, so only the first flagged element from h down is detached.
      for (int k = startIdx; k < endIdx; k++)
        if (((Boolean)openFlags.elementAt2(k)).booleanValue()) {
          nd = (DocumentNode)openElements.elementAt2(k);
          nd.getParent2().removeChild(nd, false);
          return;
        }
    }
  }

  private boolean rearrangeBlock(int i) {
    /* Find the first read-only or collapsed open element that is nested
       inside ordinary open elements and move it out of them. */

    boolean ret = false;
    // n counts the leading run of read-only or collapsed elements. For [ordinary, read-only], k 1
    // gives wrapRange(i, 0, 1); for [read-only, ordinary, read-only], k 2 gives wrapRange(i, 1,
    // 2).
    int sz = openElements.size(), n = 0;
    for (int k = 0; k < sz; k++) {
      HtmlElement e = (HtmlElement)openElements.elementAt2(k);
      if (e.isReadOnlyArea() || e.isCollapsed()) {
        if (k == 0)
          n++;
        else
          if (n != k) {
            // At most one element is moved per call; insertNode calls again after rebuilding the
            // stack.
            wrapRange(i, n, k);
            ret = true;
            break;
          }
          else
            n++;
      }
    }
    // True when wrapRange ran, which tells insertNode to collect the open elements again.
    return ret;
  }

  /**
   * Rebuilds openElements and openFlags as the ancestor chain from the node findLastNodeBefore
   * returns under root down to nd. parent is the markup of the preceding character and decides the
   * flags.
   */
  private void insertNode(int i, DocumentNode nd, DocumentNode parent) {
    DocumentNode ne, top;
    HtmlElement e;
    openElements.removeAllElements();
    openFlags.removeAllElements();
    imagePending = false;
    int n = 0;
    boolean flag = false;
    // An img is not pushed itself; its parent starts the chain instead.
    if (((HtmlElement)nd).getTagName().equals("img"))
      nd = nd.getParent2();

    ne = nd;
    top = DocumentEditor.findLastNodeBefore(root, ne, true);
    // flag becomes top's openFlags value: true when the preceding markup does not include top and
    // top is not an HtmlElement2.
    if (!parent.includes(top)
      && !(top instanceof HtmlElement2)) {
      flag = true;
    }

    while (ne != top) {
      e = (HtmlElement)ne;
      if (!imagePending && (e.isReadOnlyArea() || e.isCollapsed()))
        imagePending = true;

      openElements.insertElementAt(ne, 0);
      // While n is 0, flags are computed from the innermost element outward. The first element
      // that parent includes, or that is an HtmlElement2, gets false and sets n to 1, and every
      // element outside it gets false. For b inside i inside span, where parent includes only
      // span: b true, i true, span false.
      if (n == 0) {
        n = parent.includes(ne) || ne instanceof HtmlElement2? 1 : 0;
        openFlags.insertElementAt(new Boolean(n == 0), 0);
      } else {
        openFlags.insertElementAt(new Boolean(false), 0);
      }
      ne = ne.getParent2();
    }
    e = (HtmlElement)top;
    if (!imagePending && (e.isReadOnlyArea() || e.isCollapsed()))
      imagePending = true;

    // The block root itself is never pushed.
    if (top != root) {
      openElements.insertElementAt(top, 0);
      openFlags.insertElementAt(new Boolean(flag), 0);
    }

    // When the chain holds a read-only or collapsed element, rearrangeBlock may move it. After a
    // move, the chain is rebuilt by recursion from the current markup of character i, repeating
    // until nothing more moves.
    if (imagePending) {
      if (rearrangeBlock(i)) {
        /* The open elements were rearranged, so collect them again. */
        e = (HtmlElement)nd;
        // Unless nd itself is read-only or collapsed, the previous character's markup (root at
        // index 0) becomes the parent for the recomputed flags.
        if (!e.isReadOnlyArea() && !e.isCollapsed()) {
          if (i > 0)
            parent = editor.characters.elementAt(i-1).getMarkup();
          else
            parent = root;
        }

        insertNode(i, editor.getCharacter(i).getMarkup(), parent);
      }
    }
  }

  /**
   * Pops from the end the open elements that nd does not include, emptying the detachable children
   * of each first, and returns the innermost remaining one; imagePending follows whether any
   * remain.
   */
  private DocumentNode findInsertionPoint(DocumentNode nd) {
    // lastElement is the entry at i on each pass, because the previous pass removed the entry
    // above it.
    for (int i = openElements.size()-1; i >= 0; i--)
      if (nd.includes((DocumentNode)openElements.lastElement()))
        break;
      else {
        detachChildren((DocumentNode)openElements.lastElement());
        openElements.removeElementAt2(i);
      }

    if (openElements.size() > 0) {
      imagePending = true;
      return (DocumentNode)openElements.lastElement();
    }

    imagePending = false;
    return null;
  }

  /**
   * Removes nd's ordinary children and keeps HtmlElement2 nodes, read-only areas, collapsed
   * elements, img and br.
   */
  private void detachChildren(DocumentNode nd) {
    DocumentNode nd2;
    for (HtmlElement child = (HtmlElement)nd.firstChild();
      child != null; child = (HtmlElement)nd2) {
        // The next sibling is read before removal so the walk continues past a removed child.
        nd2 = child.nextSibling();
        if (!(child instanceof HtmlElement2)
          && !child.isReadOnlyArea()
          && !child.isCollapsed()
          && !child.getTagName().equals("img")
          && !child.getTagName().equals("br")) {
            nd.removeChild(child, true);
        }
    }
  }

  /**
   * Pops open elements from the end until one that nd includes, removing flagged ones from their
   * parent on the way; a flagged read-only or collapsed element returns -1 at once and leaves the
   * stacks partly popped. Among the kept entries it then detaches the first flagged ordinary one,
   * scanning from index 0 when skipFirst is true and from 1 otherwise. Returns the index of the
   * innermost kept element, or -1 when none remains.
   */
  private int closeOpenUntil(DocumentNode nd, boolean skipFirst) {
    int n = openElements.size()-1;
    for (; n >= 0; n--) {
      HtmlElement e = (HtmlElement)openElements.elementAt2(n);
      if (nd.includes(e))
        break;
      else
        if (((Boolean)openFlags.elementAt2(n)).booleanValue()) {
          if (e.isReadOnlyArea() || e.isCollapsed())
            return -1;

          e.getParent2().removeChild(e, false);
        }
        openElements.removeElementAt2(n);
        openFlags.removeElementAt2(n);
    }

    for (int i = skipFirst? 0 : 1;
      i <= n; i++) {
        HtmlElement he = (HtmlElement)openElements.elementAt2(i);
        if (!he.isReadOnlyArea()
          && !he.isCollapsed()
          && ((Boolean)openFlags.elementAt2(i)).booleanValue()) {
            he.getParent2().removeChild(he, false);
            break;
        }
    }
    return n;
  }

  /**
   * Replaces an ImageElement3 with an ImageElement4 built from its image, markup, sources, size,
   * alt text, border, align attribute and the editor icons, and replaces a LinkElement with a
   * plain CharElement of the same character and markup, storing the result at chIdx. Other
   * elements come back unchanged; callers continue with the returned element.
   */
  private CharElement upgradeElement(CharElement ch, int chIdx) {
    if (ch instanceof ImageElement3) {
      ImageElement3 ieb = (ImageElement3)ch;
      ch = new ImageElement4(ieb.getImage(),
        ieb.getMarkup(), ieb.getSourceUrl(), ieb.getSrc(),
          ieb.getWidth(), ieb.getHeight(), ieb.getAlt(), ieb.getBorderWidth(),
            ieb.getAttribute("align"), editor.editor.getIcons());
      ieb = null;
      editor.characters.replaceAt(chIdx, ch);
    }
    else
      if (ch instanceof LinkElement) {
        LinkElement lb2 = (LinkElement)ch;
        ch = new CharElement(lb2.getCharacter(), lb2.getMarkup());
        lb2 = null;
        editor.characters.replaceAt(chIdx, ch);
      }
    return ch;
  }

  /* Makes the enclosing img element the markup of ch, empties it and
     attaches it to nd2, to the root or to its place in the block.
     Returns nd unchanged. */
  private DocumentNode wrapInImage(int chIdx, CharElement ch,
    DocumentNode nd2, boolean forceRightLeft, DocumentNode nd) {
    DocumentNode img = ((HtmlElement)ch.getMarkup()).findSelfOrAncestor("img");
    ch.setMarkup(img);
    while (img.hasChildren())
      img.removeChild(img.firstChild(), true);

    // When forceRightLeft is false, a missing target means root. When it is true, the img goes to
    // root only if the block ends the document; otherwise attachNode places it.
    if (nd2 == null && !forceRightLeft)
      nd2 = root;

    if (nd2 != null) {
      if (img.getParent2() != nd2)
        nd2.appendChild(img);
    }
    else
      if (endIndex == editor.getLength()) {
        if (img.getParent2() != root)
          root.appendChild(img);
      }
      else
        attachNode(chIdx, img);
    return nd;
  }

  /**
   * Detaches nd and reinserts it in root after the node findLastNodeBefore returns for the nearest
   * preceding character whose markup is not root. When no such character exists, or that markup
   * lies outside root, nd goes first in root.
   */
  private void attachNode(int chIdx, DocumentNode nd) {
    boolean mustInsertFirst = true;
    DocumentNode ne2, ne;

    if (nd.getParent2() != null)
      nd.getParent2().removeChild(nd, false);

    while (mustInsertFirst && chIdx > 0) {
      ne = editor.getCharacter(--chIdx).getMarkup();
      if (ne != root) {
        if (ne.isDescendantOf(root)) {
          ne2 = DocumentEditor.findLastNodeBefore(root, ne, true);
          root.insertBefore(nd, ne2.nextSibling());
        }
        else
          root.insertBefore(nd, root.firstChild());
        mustInsertFirst = false;
      }
    }
    if (mustInsertFirst) {
      root.insertBefore(nd, root.firstChild());
    }
  }

  /**
   * Rebuilds the whole block in character order. With forceRightLeft false, root is first stripped
   * through removeChildNodes and nodes are appended in order. With it true, top-level nodes are
   * detached as their characters are reached and reattached through attachNode.
   */
  private void reflowAll(boolean forceRightLeft) {
    CharElement ch;
    DocumentNode nd = null, ne, ne2, lastWrapped = null;
    int chIdx;

    if (!forceRightLeft) {
      DocumentEditor.removeChildNodes(root, true, false);
    }

    for (chIdx = startIndex; chIdx < endIndex; chIdx++) {
      ch = editor.characters.elementAt(chIdx);
      ne = ch.getMarkup();

      // Newline and dummy characters carry no markup to place.
      if (ch.getCharacter() == '\n'
        || ch instanceof DummyCharElement) {
          continue;
      }

      if (ch.getCharacter() == '\r') {
        /* Attach the markup of the carriage return to the current
           insertion point. */
        nd = null;
        if (imagePending) {
          nd = findInsertionPoint(ne);
        }

        if (nd != null) {
          if (ne.getParent2() != nd)
            nd.appendChild(ne.getParent2().removeChild(ne, false));
        }
        else {
          if (!forceRightLeft) {
            if (ne.getParent2() != root) {
              root.appendChild(ne);
            }
          }
          else
            if (forceRightLeft) {
              attachNode(chIdx, ne);
            }
        }
        continue;
      }

      if (forceRightLeft
        && ne.isDescendantOf(root)) {
          /* Detach the top-level node that contains this markup. */
          nd = null;
          if (imagePending) {
            nd = findInsertionPoint(ne);
          }
          if (nd == null) {
            ne2 = DocumentEditor.findLastNodeBefore(root, ne, true);
            root.removeChild(ne2, false);
          }
      }
      nd = null;

      // For plain characters and icon images, collapsed markup is placed as a void element;
      // otherwise the character is re-marked with the innermost open element or root, and other
      // image-styled characters go through wrapInImage. Editable inspectables close their element
      // as void, and read-only ones push it onto openElements so that later characters are placed
      // inside it.
      if (!(ch instanceof Inspectable)
        || (ch instanceof ImageElement2
          && ((ImageElement2)ch).isIcon())) {
            if (((HtmlElement)ne).isCollapsed()) {
              closeNode(ne, true);
            }
            else {
              if (imagePending) {
                nd = findInsertionPoint(ne);
              }

              if (!(ch instanceof ImageStyleAccess)
                || ch instanceof ImageElement2) {
                  if (nd == null)
                    ch.setMarkup(root);
                  else
                    ch.setMarkup(nd);
              }
              else {
                if (ne.getParent2() != nd)
                  ne.getParent2().removeChild(ne, false);
                lastWrapped = wrapInImage(chIdx, ch, nd, forceRightLeft, lastWrapped);
              }
            }
      }
      else
        if (((Inspectable)ch).isEditable())
          closeNode(ne, true);
        else
          if (((Inspectable)ch).isReadOnly())
            closeNode(ne, false);

      // The returned element is not used further; the call matters for its replacement in
      // editor.characters.
      ch = upgradeElement(ch, chIdx);
    }

    // Open elements left at the block end lose their detachable children.
    if (imagePending) {
      for (int n = openElements.size()-1; n >= 0; n--)
        detachChildren((DocumentNode)openElements.elementAt2(n));
    }
    imagePending = false;
    if (openElements != null)
      openElements.removeAllElements();
    if (openFlags != null)
      openFlags.removeAllElements();
  }

  /**
   * Attaches ne under the innermost open element that includes it, or else to root unless ne is
   * root, then applies style rules. With makeVoid false, ne is also pushed onto openElements, with
   * no openFlags entry, and imagePending is set.
   */
  private void closeNode(DocumentNode ne, boolean makeVoid) {
    DocumentNode nd = null;
    if (openElements == null
      || openElements.size() == 0) {
        if (root != ne) {
          root.appendChild(ne);
        }
    }
    else {
      if ((nd = findInsertionPoint(ne)) != null) {
        if (ne.getParent2() != nd)
          nd.appendChild(ne.getParent2().removeChild(ne, false));
      }
      else
        if (root != ne)
          root.appendChild(ne);
    }

    if (!makeVoid) {
      if (openElements == null)
        openElements = new NodeList2();

      openElements.addElement(ne);
      imagePending = true;
    }
    ((HtmlElement)ne).applyStyleRules(attributes, styles, editor.editor);
  }

  /**
   * Adjusts only the characters from startIdx to endIdx and leaves the rest of the tree in place.
   * The open elements follow each character's markup chain, and each character is re-marked with
   * root or with the innermost read-only or collapsed open element. Elements still open at the end
   * are detached, or continued by copies after the range.
   */
  private void reflowRange(int startIdx, int endIdx) {
    CharElement ch;
    DocumentNode nd, ne, ne2, nd2;
    ListableElement lb2;
    int i = 0, chIdx;
    DocumentNode parent;
    Vector images = null;

    if (openElements == null) {
      openElements = new NodeList2();
      openFlags = new NodeList2();
    }
    else {
      openElements.removeAllElements();
      if (openFlags != null)
        openFlags.removeAllElements();
      else
        openFlags = new NodeList2();
    }

    // Clamps the range to the block: block [10, 30) with a request of [5, 40) gives [10, 30).
    startIdx = this.startIndex < startIdx? startIdx :
      this.startIndex;
    endIdx = this.endIndex <= endIdx? this.endIndex :
      endIdx;

    // ne holds the preceding character's markup, which is passed to insertNode as parent.
    if (startIdx > 0) {
      ne = editor.characters.elementAt(startIdx-1).getMarkup();
    }
    else {
      ne = root;
    }

    for (chIdx = startIdx; chIdx < endIdx; chIdx++) {
      ch = editor.characters.elementAt(chIdx);

      if (ch.getCharacter() == '\n'
        || ch.getCharacter() == '\r'
        || ch instanceof DummyCharElement)
          continue;

      nd = ch.getMarkup();

      if (openElements.size() == 0) {
        if (nd != root) {
          insertNode(chIdx, nd, ne);
        }
      }
      else {
      /* A read-only or collapsed element: open its ancestors and close
         the previously open elements it does not belong to. */
        if (ch instanceof Inspectable && ((Inspectable)ch).isReadOnly()
          || ((HtmlElement)nd).isCollapsed()) {
            // insertNode clears openElements and openFlags in place, so the clones keep the
            // previous stack for closeOpenUntil before the new stack is restored.
            NodeList2 oldOpenElements = (NodeList2)openElements.clone();
            NodeList2 oldOpenFlags = (NodeList2)openFlags.clone();

            insertNode(chIdx, nd, ne);
            NodeList2 newOpenElements = openElements;
            NodeList2 newOpenFlags = openFlags;

            openElements = oldOpenElements;
            openFlags = oldOpenFlags;
            closeOpenUntil(nd, true);
            openElements = newOpenElements;
            openFlags = newOpenFlags;
        }
        else
        /* Is this element a child node of the last open element? */
        if (nd.isDescendantOf((DocumentNode)openElements.lastElement())) {
          if (((HtmlElement)nd).findSelfOrAncestor("img") == null) {
            ne2 = DocumentEditor.findLastNodeBefore(
              (DocumentNode)openElements.lastElement(), nd, true);
            // Inserting each ancestor at the same pos leaves the new chain ordered outer to inner
            // after the existing entries; the walk stops at an img ancestor.
            int pos = openElements.size();

            for (DocumentNode up = nd; up != ne2
              && !((HtmlElement)up).getTagName().equals("img"); up = up.getParent2()) {
                openElements.insertElementAt(up, pos);
                openFlags.insertElementAt(new Boolean(true), pos);
            }
            openElements.insertElementAt(ne2, pos);
            openFlags.insertElementAt(new Boolean(true), pos);
          }
        }
        else
          if (nd != openElements.lastElement() && ((HtmlElement)nd).findSelfOrAncestor("img") == null) {
            // Pops the elements nd does not include and detaches the flagged ordinary ones; i ends
            // at the innermost kept index, or -1.
            for (i = openElements.size()-1; i >= 0; i--) {
              HtmlElement e = (HtmlElement)openElements.elementAt2(i);
              if (nd.includes(e))
                break;
              else {
                if (((Boolean)openFlags.elementAt2(i)).booleanValue()) {
                  if (!e.isReadOnlyArea()
                    && !e.isCollapsed()) {
                      e.getParent2().removeChild(e, false);
                  }
                }
                openElements.removeElementAt2(i);
                openFlags.removeElementAt2(i);
              }
            }
            // With nothing left open, the chain is built afresh.
            if (i < 0) {
              insertNode(chIdx, nd, ne);
            }
            else {
              if (nd != openElements.lastElement()
                && ((HtmlElement)nd).findSelfOrAncestor("img") == null) {
                  // Extends the kept stack down to nd as above, but with findLastNodeBefore's last
                  // argument false and no stop at img.
                  ne2 = DocumentEditor.findLastNodeBefore(
                    (DocumentNode)openElements.lastElement(), nd, false);
                  int pos = openElements.size();
                  for (DocumentNode up = nd; up != ne2; up = up.getParent2()) {
                      openElements.insertElementAt(up, pos);
                      openFlags.insertElementAt(new Boolean(true), pos);
                  }
                  openElements.insertElementAt(ne2, pos);
                  openFlags.insertElementAt(new Boolean(true), pos);
              }
            }
          }
      }

      ne = nd;

      parent = root;

      // parent is the innermost read-only or collapsed open element, or root.
      if (imagePending)
        for (int n = openElements.size()-1; n >= 0; n--) {
          HtmlElement e = (HtmlElement)openElements.elementAt2(n);
          if (e.isReadOnlyArea()
            || e.isCollapsed()) {
              parent = e;
              break;
          }
        }

      ch = upgradeElement(ch, chIdx);

      // Image-styled characters that are not Inspectable get their img rebuilt, and the span's
      // block kind 6 or 8 selects forceRightLeft. The img is recorded so that a continuation copy
      // can be placed after it.
      if (ch instanceof ImageStyleAccess
        && !(ch instanceof Inspectable)) {
          if (ne.getParent2() != parent) {
            ne.getParent2().removeChild(ne, false);
          }
          lb2 = editor.spanAt(chIdx);
          wrapInImage(chIdx, ch, parent, lb2.getBlockKind() == 6
            || lb2.getBlockKind() == 8, null);
          if (images == null)
            images = new Vector();
          images.addElement(((HtmlElement)ch.getMarkup()).findSelfOrAncestor("img"));
      }
      else
        ch.setMarkup(parent);
    }

    /* At the end of the block remove the elements opened here, otherwise
       continue the open elements after the range. */
    if (endIndex-1 <= endIdx) {
      for (int n = openElements.size()-1; n >= 0; n--) {
        HtmlElement e = (HtmlElement)openElements.elementAt2(n);
        if (((Boolean)openFlags.elementAt2(n)).booleanValue()
          && !e.isReadOnlyArea()
          && !e.isCollapsed()) {
            e.getParent2().removeChild(e, false);
        }
      }
    }
    else {
      // The range ends before the block's last character, so open elements may need to continue
      // after it.
      if (openFlags.size() != 0) {
        // The markup of the first character after the range decides which open elements stay.
        nd = editor.characters.elementAt(endIdx).getMarkup();
        /* Close every element which is not required anymore. */
        i = closeOpenUntil(nd, false);
        ne2 = openElements.size() > 0?
          (DocumentNode)openElements.firstElement() : null;
        // i drops by one when the only kept element is an HtmlElement2, or when the element at i
        // is a read-only area.
        if ((i == 0 && ne2 instanceof HtmlElement2)
          || (i >= 0
            && ((HtmlElement)openElements.elementAt2(i)).isReadOnlyArea()))
                i--;

        if (i >= 0) {
          NodeList2 v = openElements;
          // When the outermost element is a read-only area, v skips the read-only run: for [ro,
          // ro, span, b] with i 3, n stops at 2, i becomes 1 and v is [span, b].
          if (((HtmlElement)ne2).isReadOnlyArea()) {
            v = new NodeList2();
            int n = 0;
            while (((HtmlElement)openElements.elementAt2(++n)).isReadOnlyArea())
              ;
            i -= n;
            for (int k = 0; k <= i; k++)
              v.addElement(openElements.elementAt2(n+k));
          }
          if (spareElements == null) {
              spareElements = new NodeList2();
          }
          else {
              spareElements.removeAllElements();
          }
          // A clone of v's first element goes after the last recorded image that shares its
          // parent, or else right after the original. Clones of v[1..i] nest inside it, and
          // together they form spareElements.
          DocumentNode top = (DocumentNode)v.firstElement();
          nd2 = (DocumentNode)((HtmlElement)top).clone();
          boolean beenInserted = false;
          if (images != null) {
            for (int k = images.size(); k > 0; k--) {
              ne = (DocumentNode)images.elementAt(k-1);
              if (ne.getParent2() == top.getParent2()) {
                top.getParent2().insertBefore(nd2, ne.nextSibling());
                beenInserted = true;
                break;
              }
            }
            if (!beenInserted)
              top.getParent2().insertBefore(nd2, top.nextSibling());
            images.removeAllElements();
          }
          else
            top.getParent2().insertBefore(nd2, top.nextSibling());

          ((HtmlElement)nd2).applyStyleRules(attributes, styles, editor.editor);
          spareElements.addElement((HtmlElement)nd2);

          for (int n = 1; n <= i; n++) {
            nd = (DocumentNode)((HtmlElement)v.elementAt2(n)).clone();
            ((HtmlElement)nd2).appendChild(nd);
            nd2 = (HtmlElement)nd;
            ((HtmlElement)nd2).applyStyleRules(attributes, styles, editor.editor);
            spareElements.addElement((HtmlElement)nd2);
          }

          nd2 = null;
          // The following characters up to endIndex-2 go to adjustListNesting with the originals
          // and the copies, and a null result stops the loop. If the first character is a newline,
          // nd2 is still null and the loop stops at once.
          for (int n = endIdx; n < endIndex-1; n++) {
            ch = editor.characters.elementAt(n);
            if (ch.getCharacter() != '\n'
              && ch.getCharacter() != '\r')
                nd2 = DocumentEditor.adjustListNesting(v, spareElements,
                  ch, nd2, editor);
            if (nd2 == null)
              break;
          }

          // A flagged outermost element is detached once its copy continues after the range.
          if (v == openElements
            && ((Boolean)openFlags.firstElement()).booleanValue()) {
              ne2.getParent2().removeChild(ne2, false);
          }
        }
      }
    }
    if (openElements != null)
      openElements.removeAllElements();
    if (openFlags != null)
      openFlags.removeAllElements();
  }

  /**
   * Reflows each block that getBlocks returns for the range and returns an INSERT EditRecord over
   * index and length.
   */
  public EditRecord layoutRange(int index, int length) {
    ListableElement[] blocks = editor.layout.getBlocks(index, length);
    int pos = index;
    int end = pos + length;
    imagePending = false;
    attributes = editor.domDocument.getFontCache();
    styles = editor.domDocument.getFontMetricsCache();

    for (int k = 0; k < blocks.length; k++) {
        startIndex = blocks[k].getStartOffset();
        endIndex = blocks[k].getEndOffset();
        root = blocks[k].getMarkup();
        // Block kinds 6 and 8 select reflowAll's forceRightLeft mode.
        boolean rl2r = blocks[k].getBlockKind() == 6
          || blocks[k].getBlockKind() == 8;
        // Blocks whose markup has no children are skipped.
        if (!root.hasChildren()) {
            pos = endIndex;
            continue;
        }

        // Only the first block can start mid-range, since pos becomes each block's end. For block
        // [10, 16), index 10 with length 5 gives end 15 ≥ 15, so reflowAll runs; index 12 with
        // length 3 gives reflowRange(12, 15).
        if (pos == startIndex
          && end >= endIndex-1) {
            reflowAll(rl2r);
        }
        else {
            reflowRange(pos, end);
        }
        pos = endIndex;
    }
    if (openElements != null)
      openElements.removeAllElements();
    if (openFlags != null)
      openFlags.removeAllElements();
    if (spareElements != null)
      spareElements.removeAllElements();

    return new EditRecord(index, length, blocks, EditRecord.INSERT);
  }
}
