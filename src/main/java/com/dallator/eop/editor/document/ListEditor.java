/*
 * Moves a run of characters into a list element (currentList) or lifts them out of their enclosing
 * list element, reshaping the markup tree one character at a time. A caller runs beginRange at the
 * first offset, markupFor for each character and endRange at the last; listMode routes these to
 * updateAfterEdit, handleInsert and reconcileDelete, or to updateBeforeEdit, handleRemove and
 * reconcileInsert. All steps share nodeStack, a path of nested nodes from an outer node down to
 * the current character's markup, plus the parallel offsets list and extraNodes, clones of stacked
 * nodes that receive content split off the original branch. In list mode, once a character falls
 * outside every stacked node, currentList is attached, the run's characters are re-pointed to it,
 * DocumentEditor.splitNodeAt runs and a clone of currentList can start the next run.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.util.NodeList2;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends ElementBuilder and uses its container, currentTag and position; position and the
 * paragraph bounds are refreshed from container.spanAt each time updateAfterEdit runs, or
 * updateBeforeEdit finds a list.
 */
class ListEditor extends ElementBuilder {

  /**
   * The list element that gathers the run's characters; handleInsert swaps it for a clone after a
   * run closes, so each run fills its own element, and currentTag is kept pointing at the same
   * object.
   */
  HtmlElement currentList;
  /**
   * Remove mode: the node most recently lifted out next to the list root; the next lifted node is
   * inserted right after it so lifted nodes keep document order, and null means start right after
   * the root.
   */
  DocumentNode pendingNode;
  /**
   * In list mode, the parent currentList sits in, set at the end of beginRange and in
   * handleInsert; characters whose markup is exactly this node are given currentList.
   * updateBeforeEdit also writes it with the root's parent.
   */
  DocumentNode parentNode;
  /**
   * True routes the run through handleInsert to put characters into currentList, false through
   * handleRemove to take them out of list elements; fixed at construction.
   */
  boolean listMode;
  /**
   * Result of updateAfterEdit or updateBeforeEdit for the run, stored by beginRange and
   * handleRemove; true makes beginRange wrap the stack root in currentList and makes the closing
   * steps remove or collapse the root. updateBeforeEdit has a local of the same name, so the field
   * changes only when its return value is stored.
   */
  boolean needsRebuild;
  /**
   * Tag name of the original list element; any node whose tag equals it counts as a list element
   * in every check here.
   */
  String listTag;
  /**
   * Two tables read from container.domDocument and passed, in this order, to applyStyleRules after
   * a node moves.
   */
  Hashtable stylesAtStart;
  Hashtable stylesAtEnd;
  /**
   * Path of stacked nodes: index 0 is the outermost and each later entry lies inside the one
   * before. An empty stack means no run is active; handleInsert and handleRemove then start one,
   * and the reconcile methods return at once.
   */
  NodeList2 nodeStack = new NodeList2();
  /**
   * One Integer per nodeStack entry, holding the offset at which that entry was pushed;
   * collapseListItems compares neighbouring values to find where the path changed.
   */
  NodeList2 offsets;
  /**
   * Clones that receive content split away from the stacked nodes. When its size equals
   * nodeStack.size() it mirrors the stack index for index; in remove mode the clones start from
   * nodeStack[1], so size nodeStack.size()-1 marks the mirrored state.
   */
  NodeList2 extraNodes = new NodeList2();
  /**
   * Offset where the current run began; characters from here up to the closing offset are
   * re-pointed to currentList when a list-mode run ends.
   */
  int lastIndex;
  /**
   * Span bounds taken at the run's first character; an offset at or past paragraphEnd is treated
   * as the run's last character.
   */
  int paragraphStart;
  int paragraphEnd;

  ListEditor(HtmlDocument container, HtmlElement list, boolean listMode) {
    super(container);
    currentList = currentTag = list;
    this.listMode = listMode;

    stylesAtStart = container.domDocument.getFontCache();
    stylesAtEnd = container.domDocument.getFontMetricsCache();

    // Only list mode gets an offsets list; updateBeforeEdit, handleRemove and reconcileInsert
    // never touch it.
    if (listMode)
      offsets = new NodeList2();
    listTag = list.getTagName();
  }

  /**
   * Removes list elements while keeping their content: each child is moved, first to last, in
   * front of the element in its parent and passed to applyStylesRecursively, then the empty
   * element is taken out. With dirty set only that element is handled; otherwise each entry of
   * list tagged listTag is, skipping index 0 unless needsRebuild. E.g. P[a, L[x, y], b] becomes
   * P[a, x, y, b].
   */
  private void relocateItems(NodeList2 list, HtmlElement dirty) {
    Hashtable startStyles = container.domDocument.getFontCache();
    Hashtable endStyles = container.domDocument.getFontMetricsCache();

    if (dirty != null) {
      // Read before the loop, since dirty is detached only after all its children are out.
      HtmlElement parent = (HtmlElement) dirty.getParent2();
      while (dirty.hasChildren()) {
        DocumentNode node = dirty.firstChild();
        // Inserting before the element each time keeps the children's order, because it stays
        // after everything moved so far.
        parent.insertBefore(dirty.removeChild(node, false), dirty);
        DocumentEditor.applyStylesRecursively(
            (HtmlElement) node,
            startStyles,
            endStyles,
            container.editor);
      }
      parent.removeChild(dirty, false);
    } else {
      int size = list.size();
      for (int i = 0; i < size; i++) {
        // Index 0 is the run's root and is kept unless needsRebuild; non-list entries are skipped.
        if ((i == 0 && !needsRebuild) || !((HtmlElement) list.elementAt2(i)).getTagName().equals(listTag))
          continue;
        HtmlElement node = (HtmlElement) list.elementAt2(i);
        HtmlElement parent = (HtmlElement) node.getParent2();
        while (node.hasChildren()) {
          DocumentNode currentNode = node.firstChild();
          parent.insertBefore(node.removeChild(currentNode, false), node);
          DocumentEditor.applyStylesRecursively(
              (HtmlElement) currentNode,
              startStyles,
              endStyles,
              container.editor);
        }
        parent.removeChild(node, false);
      }
    }
  }

  /**
   * Builds clones for a character inside a list but below its own list element. Each stacked node
   * is cloned and nested inside the previous clone; then, climbing from node's parent to the
   * nearest listTag element, each ancestor is prepended to nodeStack with offset index-1 and a
   * wrapping clone to newNodes. The outer clone goes into currentList, which heads newNodes, so
   * newNodes mirrors nodeStack. E.g. stack [span] under ul>li gives nodeStack [ul, li, span] and
   * newNodes [currentList, li', span'].
   */
  private void rebuildListNodes(NodeList2 nodeStack, NodeList2 newNodes,
      DocumentNode node, int index) {
    DocumentNode lastClone = (DocumentNode) ((HtmlElement) nodeStack.firstElement()).clone();
    DocumentNode rootClone = lastClone;
    newNodes.addElement(lastClone);
    for (int i = 1; i < nodeStack.size(); i++) {
      DocumentNode clone = (DocumentNode) ((HtmlElement) nodeStack.elementAt2(i)).clone();
      lastClone.appendChild(clone);
      lastClone = clone;
      newNodes.addElement(lastClone);
    }
    // Callers reach this only when listFlag holds, so the climb meets a listTag element.
    HtmlElement parent = (HtmlElement) node.getParent2();
    while (!parent.getTagName().equals(listTag)) {
      nodeStack.insertElementAt(parent, 0);
      // Ancestors get index-1 so they differ from entries pushed at index; collapseListItems then
      // returns 0 for such a stack, since offsets[0] no longer equals lastIndex.
      offsets.insertElementAt(new Integer(index - 1), 0);
      DocumentNode clone = (DocumentNode) parent.clone();
      clone.appendChild(rootClone);
      rootClone = clone;
      newNodes.insertElementAt(clone, 0);
      parent = (HtmlElement) parent.getParent2();
    }
    nodeStack.insertElementAt(parent, 0);
    offsets.insertElementAt(new Integer(index - 1), 0);
    currentList.appendChild(rootClone);
    newNodes.insertElementAt(currentList, 0);
  }

  /**
   * Takes currentList from around the stack root and re-inserts it as the first child of the
   * deepest node in the leading group of entries pushed at the same offset, then moves the content
   * of characters from that group's offset up to endOffset into it. Returns the group's size, used
   * by callers as the first index to rebuild, or 0 when the collapse does not apply.
   */
  private int collapseListItems(int endIndex, int endOffset) {
    // Default when every offset from 0 to endIndex matches: the whole range 0..endIndex forms the
    // group.
    int result = endIndex+1;
    DocumentNode rootNode = (DocumentNode) nodeStack.firstElement();
    // The condition reduces to: offsets[0] equals lastIndex and the root is not a listTag element;
    // otherwise nothing moves and 0 is returned.
    if (!(lastIndex == ((Integer) offsets.elementAt2(0)).intValue()
        && (lastIndex != ((Integer) offsets.elementAt2(0)).intValue()
          || ! ((HtmlElement) rootNode).getTagName().equals(listTag))))
      return 0;
    // Finds the first break between equal offsets: offsets [5, 5, 9] with endIndex 2 give result
    // 2, so nodeStack[1] becomes limitNode.
    for (int i = 0; i <= endIndex-1; i++) {
      if (((Integer) offsets.elementAt2(i)).intValue() != ((Integer) offsets.elementAt2(i+1)).intValue()) {
        result = i + 1;
        break;
      }
    }
    DocumentNode limitNode = (DocumentNode) nodeStack.elementAt2(result-1);

    // move the first stacked node out of the list, then take the list out of the tree
    currentList.getParent2().insertBefore(currentList.removeChild(rootNode, false), currentList);
    currentList.getParent2().removeChild(currentList, false);

    for (int i = 0; i < result; i++) {
      HtmlElement current = (HtmlElement) nodeStack.elementAt2(i);
      current.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
    }
    // Placed ahead of limitNode's existing children; the loop below fills it.
    limitNode.insertBefore(currentList, limitNode.firstChild());
    currentList.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
    int counterOffset = ((Integer) offsets.elementAt2(result-1)).intValue();
    HtmlElement lastNode = null;
    // Per character: markup equal to limitNode is re-pointed to currentList; a direct child of
    // limitNode is moved into currentList; a deeper descendant has its top branch under limitNode
    // moved, skipping repeats of the same markup via lastNode.
    for (int i = counterOffset; i < endOffset; i++) {
      CharElement ce = container.getCharacter(i);
      HtmlElement ceMarkup = (HtmlElement) ce.getMarkup();
      if (ceMarkup == limitNode) {
        ce.setMarkup(currentList);
      } else if (ceMarkup.getParent2() == limitNode) {
        currentList.appendChild(limitNode.removeChild(ceMarkup, false));
        ceMarkup.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
      } else if (ceMarkup != lastNode && ceMarkup.isDescendantOf(limitNode)) {
        DocumentNode temp = ceMarkup;
        DocumentNode parent = temp.getParent2();
        Vector temps = new Vector();
        temps.addElement(temp);
        int found = 0;
        // Climbs to the child of limitNode, collecting the path; meeting currentList means this
        // branch was already moved, so it is left alone.
        while (parent != limitNode) {
          temp = temp.getParent2();
          parent = temp.getParent2();
          if (temp == currentList) {
            found = 1;
            break;
          }
          temps.insertElementAt(temp, 0);
        }
        if (found == 0) {
          // temps[0] is limitNode's child on the path; every node on the path is restyled after
          // the move.
          DocumentNode dnode = (DocumentNode) temps.firstElement();
          currentList.appendChild(limitNode.removeChild(dnode, false));
          int size = temps.size();
          for (int j = 0; j < size; j++) {
            HtmlElement e = (HtmlElement) temps.elementAt(j);
            e.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
          }
          lastNode = ceMarkup;
        }
      }
    }

    return result;
  }

  /**
   * Closes the list-mode run before the read-only character at startOffset whose markup is node.
   * It finds the deepest stacked entry holding node; if none does, currentList is attached when
   * detached, textual characters lastIndex..startOffset-1 are re-pointed, stacked lists are
   * unwrapped and a split is made at lastIndex. Otherwise the stacked entries up to that index are
   * rebuilt via collapseListItems or rebuildRange.
   */
  private void repairListAt(int startOffset, DocumentNode node) {
    int index = nodeStack.size()-1;
    while (index >= 0 && !node.isDescendantOf((DocumentNode) nodeStack.elementAt2(index))) {
      index--;
    }
    if (index < 0) {
      if (currentList.getParent2() == null) {
        HtmlElement firstNode = (HtmlElement) nodeStack.firstElement();
        if (firstNode.getTagName().equals(listTag)) {
          // A list root gets currentList as its next sibling.
          firstNode.getParent2().insertBefore(currentList, firstNode.nextSibling());
        } else {
          ListableElement paragraph2 = container.layout.blockAt(paragraphStart);
          // When the block at paragraphStart has kind 6 and is marked up by the root, collectNodes
          // handles the attachment instead of a plain append.
          if ((paragraph2.getBlockKind() == 6 && firstNode == paragraph2.getMarkup())) {
            collectNodes(firstNode, startOffset);
          } else
            firstNode.appendChild(currentList);
        }

        currentList.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);

        for (int i = lastIndex; i < startOffset; i++) {
          CharElement ce = container.getCharacter(i);
          if (isTextual(ce))
            ce.setMarkup(currentList);
        }
        relocateItems(nodeStack, null);
        DocumentEditor.splitNodeAt(lastIndex, paragraphStart, container);
      } else {
        relocateItems(nodeStack, null);
        DocumentEditor.splitNodeAt(lastIndex, paragraphStart, container);
      }
    } else if (needsRebuild) {
      int collapsed = collapseListItems(index, startOffset);
      // A result of 0 from collapseListItems means the whole range 0..index is rebuilt.
      if (collapsed <= index)
        rebuildRange(collapsed, index, startOffset, paragraphEnd);
    } else if (nodeStack.size() > 1 && index >= 1) {
      // Without needsRebuild the root at index 0 is left alone and only entries 1..index are
      // rebuilt.
      rebuildRange(1, index, startOffset, paragraphEnd);
    } else if (currentList.getParent2() == null && lastIndex != startOffset) {
      DocumentNode firstNode = (DocumentNode) nodeStack.firstElement();
      if (node.isDescendantOf(firstNode)) {
        DocumentNode tempNode = node;
        while (tempNode.getParent2() != firstNode) {
          tempNode = tempNode.getParent2();
        }
        firstNode.insertBefore(currentList, tempNode);
      } else
        firstNode.appendChild(currentList);
      currentList.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
      for (int i = lastIndex; i < startOffset; i++) {
        CharElement ce = container.getCharacter(i);
        if (isTextual(ce))
          ce.setMarkup(currentList);
      }
    }
    // Leaves an empty stack for the beginRange call that follows in handleInsert.
    nodeStack.removeAllElements();
    if (extraNodes != null)
      extraNodes.removeAllElements();
    offsets.removeAllElements();
  }

  /**
   * Starts a list-mode run at insertionIndex by filling nodeStack, and offsets all set to
   * insertionIndex, with the path from the outermost node to be split down to the character's
   * markup. The character above is found by stepping back over newlines. When the markup is inside
   * a list but no list element lies on the path, rebuildListNodes extends the stack up to that
   * list and fills extraNodes. Returns true in the splitNeeded cases, which makes beginRange wrap
   * the stack root in currentList.
   */
  public boolean updateAfterEdit(int insertionIndex) {
    boolean splitNeeded = false;
    CharElement cel = container.getCharacter(insertionIndex);
    DocumentNode markup = cel.getMarkup();
    this.position = container.spanAt(insertionIndex);
    this.paragraphStart = position.getStartOffset();
    this.paragraphEnd = position.getEndOffset();
    // Reset per run; null means no clones yet, and later checks test for null before size.
    extraNodes = null;
    // Horizontal rules and characters already in currentList need no restructuring: the stack
    // stays empty and false is returned.
    if (((HtmlElement) markup).getTagName().equals("hr") || currentList.includes(markup)) {
      nodeStack.removeAllElements();
      return false;
    }

    boolean listFlag = false;
    if (((HtmlElement) markup).hasAncestorTag(listTag) || ((HtmlElement) markup).getTagName().equals(listTag))
      listFlag = true;

    CharElement charAbove = null;
    // charAbove stays null at the paragraph's first character.
    if (insertionIndex > paragraphStart) {
      int index = insertionIndex - 1;
      charAbove = container.getCharacter(index);
      while (charAbove.getCharacter() == '\n' && index > 0)
        charAbove = container.getCharacter(--index);
    }

    // A non-editable Inspectable outside any list: a read-only one is stacked alone; any other
    // leaves nothing stacked and returns false.
    if (!listFlag && cel instanceof Inspectable
        && ! ((Inspectable) cel).isEditable()) {
    	if (((Inspectable) cel).isReadOnly()) {
    		nodeStack.addElement(markup);
    		offsets.addElement(new Integer(insertionIndex));
		} else {
	      nodeStack.removeAllElements();
	      offsets.removeAllElements();
	      if (extraNodes != null)
	        extraNodes.removeAllElements();
	      return false;
		}
    } else if (charAbove == null) {
      if (markup instanceof HtmlElement2) {
        nodeStack.addElement(markup);
        offsets.addElement(new Integer(insertionIndex));
      } else {
        splitNeeded = true;
        // Climbs to the child just under the nearest HtmlElement2 ancestor, then stacks the
        // firstChild chain from it back down to markup.
        DocumentNode tempNode = markup;
        DocumentNode parentNode = markup;
        while (! (parentNode instanceof HtmlElement2)) {
          tempNode = parentNode;
          parentNode = parentNode.getParent2();
        }
        nodeStack.addElement(tempNode);
        offsets.addElement(new Integer(insertionIndex));
        while (tempNode != markup) {
          tempNode = tempNode.firstChild();
          nodeStack.addElement(tempNode);
          offsets.addElement(new Integer(insertionIndex));
        }
      }
    } else if (markup instanceof HtmlElement2
        || markup == charAbove.getMarkup()) {
      // Same markup as the character above, or a HtmlElement2: only the markup is stacked; inside
      // a list but not a list itself it also gets clones through rebuildListNodes.
      nodeStack.addElement(markup);
      offsets.addElement(new Integer(insertionIndex));
      if (listFlag && !((HtmlElement) markup).getTagName().equals(listTag)) {
        if (extraNodes == null)
          extraNodes = new NodeList2();
        else
          extraNodes.removeAllElements();
        rebuildListNodes(nodeStack, extraNodes, markup, insertionIndex);
      }
    } else {
      // The markup differs from the character above. Either markup lies below charMarkup, or the
      // climb from markup stops at the first ancestor that includes charMarkup. oldFlag records a
      // listTag element on the stacked path; a list ancestor without one gets clones, and the
      // branch start beyondMargins is detached after cloning.
      DocumentNode charMarkup = charAbove.getMarkup();
      DocumentNode lastNode;
      DocumentNode tempNode = markup;
      if (markup.isDescendantOf(charMarkup)) {
        // findLastNodeBefore supplies the start of the branch from charMarkup toward markup; it is
        // stacked unless it is a HtmlElement2.
        lastNode = DocumentEditor.findLastNodeBefore(charMarkup, markup, true);
        boolean oldFlag = false;
        DocumentNode beyondMargins = lastNode;
        if (! (lastNode instanceof HtmlElement2)) {
          if (((HtmlElement) lastNode).getTagName().equals(listTag))
            oldFlag = true;
          nodeStack.addElement(lastNode);
          offsets.addElement(new Integer(insertionIndex));
        }
        while (lastNode != markup) {
          lastNode = lastNode.firstChild();
          if (oldFlag == false
              && ((HtmlElement) lastNode).getTagName().equals(listTag)) {
            oldFlag = true;
          }
          nodeStack.addElement(lastNode);
          offsets.addElement(new Integer(insertionIndex));
        }
        if (listFlag && oldFlag == false) {
          if (extraNodes == null)
            extraNodes = new NodeList2();
          else
            extraNodes.removeAllElements();
          rebuildListNodes(nodeStack, extraNodes, beyondMargins, insertionIndex);
          beyondMargins.getParent2().removeChild(beyondMargins, false);
        } else
          splitNeeded = true;
      } else {
        boolean oldFlag = false;
        tempNode = markup;
        DocumentNode beyondMargins = tempNode;
        // beyondMargins ends as the highest node below the common ancestor; e.g. markup b in li>b
        // with charMarkup a in li>a gives beyondMargins b and tempNode li.
        while (tempNode.includes(charMarkup) == false) {
          beyondMargins = tempNode;
          if (((HtmlElement) beyondMargins).getTagName().equals(listTag)) {
            oldFlag = true;
          }
          tempNode = tempNode.getParent2();
        }
        lastNode = beyondMargins;
        if (! (lastNode instanceof HtmlElement2)) {
          nodeStack.addElement(lastNode);
          offsets.addElement(new Integer(insertionIndex));
        }
        while (lastNode != markup) {
          lastNode = lastNode.firstChild();
          nodeStack.addElement(lastNode);
          offsets.addElement(new Integer(insertionIndex));
        }
        if (listFlag && oldFlag == false) {
          if (extraNodes == null)
            extraNodes = new NodeList2();
          else
            extraNodes.removeAllElements();
          rebuildListNodes(nodeStack, extraNodes, beyondMargins, insertionIndex);
          beyondMargins.getParent2().removeChild(beyondMargins, false);
        } else if (tempNode != markup) {
          splitNeeded = true;
        }
      }
    }
    return splitNeeded;
  }

  /**
   * Starts a remove-mode run at insertionIndex when the character lies in a list: nodeStack gets a
   * path whose entry 0 is a listTag element, and lastIndex and the paragraph bounds are recorded.
   * If entries remain below the root, either a chain of clones of entries 1.. is placed right
   * after the root, or entry 1 itself is moved there, so lifted content follows the list. Returns
   * needsRebuild; outside a list nothing is stacked and false is returned.
   */
  public boolean updateBeforeEdit(int insertionIndex) {
    boolean needsRebuild = false;
    pendingNode = null;

    // get Paragraph and reference a couple of important nodes.
    HtmlElement markup = (HtmlElement) container.getCharacter(insertionIndex).getMarkup();
    // HtmlElement2 markup is left as it is, with nothing stacked.
    if (markup instanceof HtmlElement2)
      return false;
    if (markup.hasAncestorTag(listTag) 	|| markup.getTagName().equals(listTag)) {

      position = container.spanAt(insertionIndex);
      paragraphStart = position.getStartOffset();
      paragraphEnd = position.getEndOffset();
      lastIndex = insertionIndex;

      HtmlElement charAbove = null;
      if (insertionIndex > paragraphStart) {
        int index = insertionIndex - 1;
        CharElement ce = container.getCharacter(index);
        // Unlike updateAfterEdit, this walk stops at paragraphStart.
        while (ce.getCharacter() == '\n' && index > paragraphStart) {
          ce = container.getCharacter(--index);
        }
        charAbove = (HtmlElement) ce.getMarkup();
      }
      HtmlElement rootNode = markup;
      if (charAbove == null) {
        // at head of Paragraph
        needsRebuild = true;
        HtmlElement splitNode = markup;
        HtmlElement parentNode = markup;
        // The climb stops under a HtmlElement2 ancestor or once rootNode is a list element.
        while (!(parentNode instanceof HtmlElement2) && !rootNode.getTagName().equals(listTag)) {
          splitNode = parentNode;
          parentNode = (HtmlElement) parentNode.getParent2();
          rootNode = splitNode;
        }
      } else {
        if (charAbove != markup) {
          if (!markup.getTagName().equals(listTag)) {
            HtmlElement splitNode = markup;
            HtmlElement parentNode = markup;
            // Collects nodes between markup and either the nearest list element or the first
            // ancestor holding charAbove, pushing each at the front.
            while (!parentNode.getTagName().equals(listTag) && !parentNode.includes(charAbove)) {
              splitNode = parentNode;
              nodeStack.insertElementAt(splitNode, 0);
              parentNode = (HtmlElement) parentNode.getParent2();
            }
            // The climb reached the list without meeting charAbove, so the root list is rebuilt.
            if (parentNode.includes(charAbove)== false && parentNode.getTagName().equals(listTag))
              needsRebuild = true;
            if (needsRebuild == false && parentNode != splitNode) {
              parentNode.removeChild(splitNode, false);
            }

            rootNode = parentNode;
          } else { // inner List
            // markup is a list not nested under charAbove's markup, so the rebuild starts from it.
            if (! markup.isDescendantOf(charAbove)) {
              needsRebuild = true;
              rootNode = markup;
            }
          }
        }
      }

      // Climbs to the enclosing list; any step up clears needsRebuild, so a rebuild survives only
      // when rootNode is already a list. E.g. rootNode li under ul with an empty stack gives
      // nodeStack [ul, li] and false.
      while (!rootNode.getTagName().equals(listTag)) {
        needsRebuild = false;
        nodeStack.insertElementAt(rootNode, 0);
        rootNode = (HtmlElement) rootNode.getParent2();
      }
      nodeStack.insertElementAt(rootNode, 0);

      if (nodeStack.size() > 1) {
        if (needsRebuild == false) {

          // Clones entries 1.. as a nested chain, the outermost right after the root, so
          // extraNodes[k] mirrors nodeStack[k+1] and pendingNode marks the outer clone.
          HtmlElement firstNode = (HtmlElement) nodeStack.elementAt2(1);
          parentNode = ((DocumentNode) nodeStack.firstElement()).getParent2();
          HtmlElement currentNode = (HtmlElement) firstNode.clone();
          extraNodes = new NodeList2();
          extraNodes.addElement(currentNode);
          parentNode.insertBefore(currentNode, ((DocumentNode) nodeStack
              .firstElement()).nextSibling());
          pendingNode = currentNode;
          currentNode.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
          for (int i = 2; i < nodeStack.size(); i++) {
            DocumentNode clone = (DocumentNode) ((HtmlElement) nodeStack
                .elementAt2(i)).clone();
            currentNode.appendChild(clone);
            currentNode = (HtmlElement) clone;
            extraNodes.addElement(clone);
            currentNode.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
          }
        } else {
          // With needsRebuild, entry 1 is taken out of the root and placed right after it; it
          // becomes pendingNode and the stacked nodes are restyled.
          DocumentNode firstNode = (DocumentNode) nodeStack.firstElement();
          DocumentNode newNode = firstNode.removeChild(
              (DocumentNode) nodeStack.elementAt2(1), false);
          firstNode.getParent2().insertBefore(newNode, firstNode.nextSibling());
          pendingNode = (DocumentNode) nodeStack.elementAt2(1);
          for (int i = 1; i < nodeStack.size(); i++)
            ((HtmlElement) nodeStack.elementAt2(i)).applyStyleRules(
                stylesAtStart, stylesAtEnd, container.editor);
        }
      }
    }
    return needsRebuild;
  }

  /**
   * Sets up a run at offset. In list mode, after updateAfterEdit: with needsRebuild a detached
   * currentList replaces the stack root and takes it as child; with clones currentList goes right
   * after the root; with two or more entries and no clones currentList replaces entry 1 inside the
   * root and wraps it; a single entry without clones leaves currentList detached. Remove mode only
   * stores updateBeforeEdit's result.
   */
  public void beginRange(int offset) {
    if (listMode) {
      needsRebuild = updateAfterEdit(offset);
      lastIndex = offset;
      if (needsRebuild) {
        if (currentList.getParent2() == null) {
          ((DocumentNode) nodeStack.firstElement()).getParent2().replaceChild(
              currentList, (DocumentNode) nodeStack.firstElement(), false);
          currentList.appendChild((DocumentNode) nodeStack.firstElement());
          currentList.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
          for (int i = 0; i < nodeStack.size(); i++)
            ((HtmlElement) nodeStack.elementAt2(i)).applyStyleRules(
                stylesAtStart, stylesAtEnd, container.editor);
        }
      } else if ((extraNodes != null && extraNodes.size() != 0)
          || nodeStack.size() <= 1) {
        if (extraNodes != null && extraNodes.size() > 0) {
          DocumentNode firstNode = (DocumentNode) nodeStack.firstElement();
          firstNode.getParent2()
              .insertBefore(currentList, firstNode.nextSibling());
          DocumentEditor.applyStylesRecursively(currentList, stylesAtStart,
              stylesAtEnd, container.editor);
        }
      } else {
        ((DocumentNode) nodeStack.firstElement()).replaceChild(currentList,
            (DocumentNode) nodeStack.elementAt2(1), false);
        currentList.appendChild((DocumentNode) nodeStack.elementAt2(1));
        currentList.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
        for (int i = 0; i < nodeStack.size(); i++)
          ((HtmlElement) nodeStack.elementAt2(i)).applyStyleRules(
              stylesAtStart, stylesAtEnd, container.editor);
      }
      // Read after all moves so it reflects where currentList now sits, or null if it is still
      // detached.
      parentNode = currentList.getParent2();
    } else {
      needsRebuild = updateBeforeEdit(offset);

    }
  }

  /**
   * Returns the markup that character ce at offset should carry in list mode, moving nodes as the
   * run grows. With an empty stack it begins a run. Markup deeper inside the stacked path extends
   * the stack down to it and moves the new branch into currentList or the deepest clone. Markup
   * outside pops entries; once all are gone the run is closed, currentList attached, beginRange
   * starts a new run and the call repeats for this character.
   */
  public HtmlElement handleInsert(int offset, CharElement ce) {
    HtmlElement useNode = (HtmlElement) ce.getMarkup();
    // A non-editable Inspectable while the stack root is not a list element.
    if (nodeStack.size() > 0 && ! ((HtmlElement) nodeStack.firstElement()).getTagName().equals(listTag)
        && ce instanceof Inspectable && ! ((Inspectable) ce).isEditable()) {
    	if (((Inspectable) ce).isReadOnly()) {
            // A read-only character ends the run before it, unless it is already the only stacked
            // markup, and a clone of currentList starts the next one; at the run's first offset
            // lastIndex moves past it so it is not re-pointed.
            if (nodeStack.size() != 1 || nodeStack.firstElement() != useNode) {
                repairListAt(offset, useNode);
                currentList = currentTag = (HtmlElement) currentList.clone();
                beginRange(offset);
              }
              if (offset == lastIndex)
                lastIndex++;
    	} else {
	        // Any other non-editable character at the run's start leaves nothing stacked.
	        if (offset == lastIndex) {
	            nodeStack.removeAllElements();
	            offsets.removeAllElements();
	          }
		}
        return useNode;
    }
    // Newlines keep their markup.
    if (ce.getCharacter() == '\n')
      return useNode;
    HtmlElement returnNode = useNode;
    if (nodeStack.size() == 0) {
      if (currentList.includes(useNode))
        return returnNode;
      beginRange(offset);
      // beginRange may stack nothing, e.g. for hr markup; the markup is then kept.
      if (nodeStack.size() == 0)
        return returnNode;
    }

    boolean lastCharFlag = false;
    if (offset >= paragraphEnd)
      lastCharFlag = true;

    // Markup equal to currentList's recorded parent is taken over by currentList.
    if (useNode == parentNode) {
      returnNode = currentList;
    } else if ((needsRebuild || currentList.getParent2() != null)
        && (extraNodes == null || extraNodes.size() == 0)
        && useNode.getTagName().equals(listTag)) {
      // List-element markup with no clones in use: nested in currentList it maps to the nearest
      // ancestor that is not a list or is currentList, e.g. currentList>li>ul gives li; otherwise
      // currentList.
      if (useNode.isDescendantOf(currentList)) {
        HtmlElement temp = returnNode;
        do {
          temp = (HtmlElement) temp.getParent2();
        } while (temp.getTagName().equals(listTag) && temp != currentList);
        returnNode = temp;
      } else {
        returnNode = currentList;
      }
    }
    if (useNode == nodeStack.lastElement()
        && lastCharFlag == false) {
      // Markup equal to the deepest entry uses the deepest clone when clones mirror the stack.
      if (extraNodes != null && extraNodes.size() == nodeStack.size())
        returnNode = (HtmlElement) extraNodes.lastElement();
    } else if (lastCharFlag == false
        && useNode.isDescendantOf((DocumentNode) nodeStack.lastElement())) {
      // A deeper descendant: newNode starts the branch from the deepest entry toward useNode and,
      // with mirrored clones, moves into the deepest clone.
      HtmlElement newNode = (HtmlElement) DocumentEditor.findLastNodeBefore(
          (DocumentNode) nodeStack.lastElement(), useNode, true);
      if (extraNodes != null && extraNodes.size() == nodeStack.size()) {
        DocumentNode child = newNode.getParent2().removeChild(newNode, false);
        ((DocumentNode) extraNodes.lastElement()).appendChild(child);
        newNode.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
      }
      nodeStack.addElement(newNode);
      offsets.addElement(new Integer(offset));
      boolean oldFlag = true;
      // First extension with currentList detached and no rebuild: currentList is attached after a
      // list root or before newNode inside the root, newNode moves into it, parentNode becomes the
      // root and textual characters lastIndex..offset-1 are re-pointed.
      if (! needsRebuild && currentList.getParent2() == null) {
        DocumentNode firstNode = (DocumentNode) nodeStack.firstElement();
        if (((HtmlElement) firstNode).getTagName().equals(listTag))
          firstNode.getParent2()
              .insertBefore(currentList, firstNode.nextSibling());
        else
          firstNode.insertBefore(currentList, newNode);
        currentList.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
        DocumentNode newNode2 = firstNode.removeChild(newNode, false);
        currentList.appendChild(newNode2);
        if (useNode.getTagName().equals(listTag)) {
          HtmlElement tempNode = useNode;
          do {
            tempNode = (HtmlElement) tempNode.getParent2();
          } while (tempNode.getTagName().equals(listTag)
              && tempNode != currentList);
          returnNode = tempNode;
        }
        parentNode = firstNode;
        for (int i = lastIndex; i < offset; i++) {
          CharElement ce2 = container.getCharacter(i);
          if (isTextual(ce2))
            ce2.setMarkup(currentList);
        }
      } else if (newNode.getParent2() == parentNode)
        currentList.appendChild(parentNode.removeChild(
            newNode, false));
      newNode.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
      // Stacks the firstChild chain down to useNode; from the first list element downward, nodes
      // are no longer restyled.
      while (newNode != useNode) {
        newNode = (HtmlElement) newNode.firstChild();
        if (oldFlag == false || newNode.getTagName().equals(listTag)) {
          oldFlag = false;
        } else {
          newNode.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
        }
        nodeStack.addElement(newNode);
        offsets.addElement(new Integer(offset));
      }
    } else if (nodeStack.size() > 0) {
      // The character left the deepest entries: from the end, every entry not holding useNode is
      // popped, or all of them at paragraph end; popped list elements other than a kept root are
      // unwrapped in place.
      DocumentNode firstNode = (DocumentNode) nodeStack.firstElement();
      int index = nodeStack.size() - 1;
      while (index >= 0) {
        DocumentNode tempNode = (DocumentNode) nodeStack.lastElement();
        if (lastCharFlag == true || tempNode.includes(useNode) == false) {
          if ((index == 0 && ! needsRebuild)
              || ! ((HtmlElement) tempNode).getTagName().equals(listTag)) {

          } else

            relocateItems(nodeStack, (HtmlElement) tempNode);
          nodeStack.removeElementAt2(index);
          offsets.removeElementAt2(index);
          // extraNodes loses its last clone only when that clone sits at the popped index.
          if (extraNodes != null && extraNodes.size() - 1 == index)
            extraNodes.removeElementAt2(index);
        } else
          break;
        index--;
      }
      // No stacked entry holds the character, so the run closes here.
      if (index < 0) {
        boolean moved = true;
        boolean firstIsList = ((HtmlElement) firstNode).getTagName()
            .equals(listTag);
        if (currentList.getParent2() == null) {
          moved = false;
          if (firstIsList) {
            firstNode.getParent2().insertBefore(currentList,
                firstNode.nextSibling());
            moved = true;
          } else if (lastCharFlag == true) {
            // check if there were any concrete non-list
            // characters between the beginning of the
            // paragraph and here
            for (int i = paragraphStart; i < offset; i++) {
              CharElement ce3 = container.getCharacter(i);
              if (ce3.getMarkup().isDescendantOf(currentList) == false
                  && ((ce3 instanceof Inspectable
                      && ! ((Inspectable) ce3).isEditable())
                      || ce3.getCharacter() == '\n'))
                continue;
              moved = true;
              break;
            }
            // When such a character exists, currentList is linked at the first character from
            // offset-1 whose markup is not the root; i ends one past it.
            if (moved) {
              DocumentNode tempNode = firstNode;
              int i = offset - 1;
              while (tempNode == firstNode && i < paragraphEnd - 1) {
                CharElement ce3 = container.getCharacter(i++);
                tempNode = ce3.getMarkup();
              }
              linkNode(tempNode, firstNode, i);
            }

          } else {
            firstNode.appendChild(currentList);
            moved = true;
          }

          if (moved) {
            // Textual characters lastIndex..listOffset-1 are re-pointed; listOffset drops by one
            // at paragraph end and one more after a non-editable character, e.g. lastIndex 10,
            // offset 20, both true: characters 10..17.
            int listOffset = offset;
            if (lastCharFlag == true)
              listOffset--;
            CharElement ce3 = container.getCharacter(offset - 1);
            if (ce3 instanceof Inspectable
                && ! ((Inspectable) ce3).isEditable())
              listOffset--;
            for (int i = lastIndex; i < listOffset; i++) {
              CharElement ce2 = container.getCharacter(i);
              if (isTextual(ce2))
                ce2.setMarkup(currentList);
            }
            currentList.applyStyleRules(stylesAtStart, stylesAtEnd,
                container.editor);
            DocumentEditor.splitNodeAt(lastIndex, paragraphStart, container);
          }
        } else
          moved = true;

        if (moved) {
          DocumentEditor.splitNodeAt(lastIndex, paragraphStart, container);
          // A fresh clone of currentList lets the next run fill a separate element; beginRange and
          // the recursive call then handle this character in that run.
          currentList = currentTag = (HtmlElement) currentList.clone();
        }
        beginRange(offset);
        return handleInsert(offset, ce);
      } else if (useNode != nodeStack.lastElement()) {
        // The character is inside a stacked entry but below the deepest one left, so the branch
        // down to it is stacked.
        HtmlElement newNode = (HtmlElement) DocumentEditor
            .findLastNodeBefore((DocumentNode) nodeStack.lastElement(), useNode,
                true);
        // At the root with no rebuild, newNode moves from the root into currentList; otherwise it
        // goes into the deepest clone when clones mirror the stack.
        if (needsRebuild || index != 0) {
          if (extraNodes != null && extraNodes.size() == nodeStack.size()) {
            DocumentNode lastExtra = (DocumentNode) extraNodes.lastElement();
            DocumentNode oldParent = newNode.getParent2();
            DocumentNode child = oldParent.removeChild(newNode, false);
            lastExtra.appendChild(child);
            newNode.applyStyleRules(stylesAtStart, stylesAtEnd,
                container.editor);
          }
        } else
          currentList.appendChild(((DocumentNode) nodeStack.firstElement())
              .removeChild(newNode, false));

        // list elements and everything below them keep their own styles
        boolean oldFlag = true;
        if (newNode.getTagName().equals(listTag)) {
          oldFlag = false;
        } else {
          newNode.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
        }

        nodeStack.addElement(newNode);
        offsets.addElement(new Integer(offset));
        while (newNode != useNode) {
          newNode = (HtmlElement) newNode.firstChild();
          if (oldFlag == false || newNode.getTagName().equals(listTag)) {
            oldFlag = false;
          } else {
            newNode.applyStyleRules(stylesAtStart, stylesAtEnd,
                container.editor);
          }
          nodeStack.addElement(newNode);
          offsets.addElement(new Integer(offset));
        }
        // List-element markup returns its parent.
        if (useNode.getTagName().equals(listTag))
          returnNode = (HtmlElement) useNode.getParent2();
      } else {
        // Markup equals the deepest entry: the deepest clone is used when clones mirror the stack.
        if (extraNodes != null && extraNodes.size() == nodeStack.size())
          returnNode = (HtmlElement) extraNodes.lastElement();
      }
    }
    return returnNode;
  }

  /**
   * Returns the markup for character ce at offset in remove mode, lifting nodes out of the list
   * root. Newlines and hr keep their markup. Descendants below the deepest entry are stacked, and
   * their branch moves into the deepest clone or, when directly under the root, after pendingNode.
   * Characters outside the stack pop entries; when all are gone a root marked for rebuild is
   * removed and split, and a character still in a list starts a new run.
   */
  public HtmlElement handleRemove(int offset, CharElement ce) {

    HtmlElement useNode = (HtmlElement) ce.getMarkup();

    if (ce.getCharacter() == '\n'
        || useNode.getTagName().equals("hr"))
      return useNode;

    HtmlElement returnNode = useNode;
    boolean lastCharFlag = false;
    if (offset >= paragraphEnd)
      lastCharFlag = true;

    if (nodeStack.size() == 0) {
      if (! useNode.getTagName().equals(listTag)
          && ! useNode.hasAncestorTag(listTag))
        return returnNode;
      // updateBeforeEdit stacks the path; the recursive call then handles ce against it.
      needsRebuild = updateBeforeEdit(offset);
      if (nodeStack.size() == 0) {
        return (HtmlElement) ce.getMarkup();
      }

      returnNode = handleRemove(offset, ce);
    } else if (lastCharFlag == false && useNode == nodeStack.lastElement()) {
      // The markup is the deepest entry: a list element gives its parent; otherwise the deepest
      // clone is used when clones mirror entries 1.., i.e. extraNodes.size() ==
      // nodeStack.size()-1.
      if (lastCharFlag == false && useNode.getTagName().equals(listTag))
        returnNode = (HtmlElement) returnNode.getParent2();
      else if (extraNodes != null && extraNodes.size() > 0
          && extraNodes.size() == nodeStack.size() - 1)
        returnNode = (HtmlElement) extraNodes.lastElement();
    } else if (lastCharFlag == false
        && useNode.isDescendantOf((DocumentNode) nodeStack.lastElement())) {

      HtmlElement newNode = (HtmlElement) DocumentEditor.findLastNodeBefore(
          (DocumentNode) nodeStack.lastElement(), useNode, true);
      if (extraNodes != null && extraNodes.size() > 0
          && extraNodes.size() == nodeStack.size() - 1) {
        DocumentNode lastExtra = (DocumentNode) extraNodes.lastElement();
        DocumentNode lastNode = (DocumentNode) nodeStack.lastElement();
        DocumentNode child = lastNode.removeChild(newNode, false);
        lastExtra.appendChild(child);
      } else if (newNode.getParent2() == nodeStack.firstElement()) {
        DocumentNode firstNode = (DocumentNode) nodeStack.firstElement();
        if (pendingNode == null)
          pendingNode = firstNode;
        DocumentNode child = firstNode.removeChild(newNode, false);
        firstNode.getParent2().insertBefore(child, pendingNode.nextSibling());
        pendingNode = newNode;
      }
      // This path pushes no offsets.
      nodeStack.addElement(newNode);
      newNode.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
      while (newNode != useNode) {
        newNode = (HtmlElement) newNode.firstChild();
        newNode.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
        nodeStack.addElement(newNode);
      }
    } else {
      DocumentNode firstNode = (DocumentNode) nodeStack.firstElement();
      int index = -1;
      if (nodeStack.size() > 0) {
        index = nodeStack.size() - 1;
        while (index >= 0) {
          DocumentNode tempNode = (DocumentNode) nodeStack.lastElement();
          if (lastCharFlag == true || tempNode.includes(useNode) == false) {
            // extraNodes[index-1] mirrors nodeStack[index], so it is dropped along with it.
            nodeStack.removeElementAt2(index);
            if (extraNodes != null && extraNodes.size() > 0
                && extraNodes.size() == index) {
              extraNodes.removeElementAt2(index - 1);
            }
          } else
            break;
          index--;
        }
      }
      if (index < 0) { // no stacked node contains this character any more
        // With needsRebuild the root list is removed and the paragraph split at the run start.
        if (needsRebuild) {
          firstNode.getParent2().removeChild(firstNode, false);
          DocumentEditor.splitNodeAt(lastIndex, paragraphStart, container);
        }
        if (useNode.getTagName().equals(listTag)
            || useNode.hasAncestorTag(listTag)) {
          needsRebuild = updateBeforeEdit(offset);
          if (nodeStack.size() == 0)
            return (HtmlElement) ce.getMarkup();
          returnNode = handleRemove(offset, ce);
        } else if (offset > 0 && lastCharFlag == false) {
          DocumentEditor.splitNodeAt(offset, paragraphStart, container);
          returnNode = (HtmlElement) ce.getMarkup();
        }
      } else if (useNode != nodeStack.lastElement()) {
        HtmlElement newNode = (HtmlElement) DocumentEditor.findLastNodeBefore(
            (DocumentNode) nodeStack.lastElement(), useNode, true);
        if (extraNodes != null && extraNodes.size() > 0
            && extraNodes.size() == nodeStack.size() - 1) {
          DocumentNode lastExtra = (DocumentNode) extraNodes.lastElement();
          DocumentNode lastNode = (DocumentNode) nodeStack.lastElement();
          DocumentNode child = lastNode.removeChild(newNode, false);
          lastExtra.appendChild(child);
        } else if (newNode.getParent2() == firstNode) {
          if (pendingNode == null) {
            pendingNode = firstNode;
          }
          DocumentNode child = firstNode.removeChild(newNode, false);
          firstNode.getParent2().insertBefore(child, pendingNode.nextSibling());
          pendingNode = newNode;
        }
        nodeStack.addElement(newNode);
        newNode.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
        while (newNode != useNode) {
          newNode = (HtmlElement) newNode.firstChild();
          newNode.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
          nodeStack.addElement(newNode);
        }

      } else {
        // lastCharFlag pops the whole stack, so reaching here means the character is not the
        // paragraph's last.
        if (useNode.getTagName().equals(listTag)) {
          returnNode = (HtmlElement) returnNode.getParent2();
        } else if (extraNodes != null && extraNodes.size() > 0
            && extraNodes.size() == nodeStack.size() - 1) {
          returnNode = (HtmlElement) extraNodes.lastElement();
        }
      }
    }
    return returnNode;
  }

  /**
   * Per-character step between beginRange and endRange; listMode picks the handler.
   */
  public HtmlElement markupFor(int offset, CharElement ce) {
    HtmlElement markup;
    if (listMode) {
      markup = handleInsert(offset, ce);
    } else {
      markup = handleRemove(offset, ce);
    }
    return markup;
  }

  /**
   * Ends a list-mode run at offset. At paragraph end or a dummy character, a detached currentList
   * is attached, characters re-pointed, stacked lists unwrapped unless clones hold content, and
   * the run start split. Mid-paragraph with currentList detached, it goes after a list root, the
   * rest of the root moving into a new clone via adjustListNesting, or is linked by linkNode; with
   * currentList attached, the stack up to the entry holding the next character is rebuilt, then
   * unwrapped and split at lastIndex and offset.
   */
  public void reconcileDelete(int offset) {
    CharElement ce = null;
    if (nodeStack.size() == 0)
      return;
    if (offset < paragraphEnd)
      ce = container.getCharacter(offset);
    if (ce == null || ce instanceof DummyCharElement) {
      if (needsRebuild == false && currentList.getParent2() == null) {
        // An empty run returns without attaching, unwrapping or splitting.
        if (offset == lastIndex)
          return;
        HtmlElement firstNode = (HtmlElement) nodeStack.firstElement();
        if (firstNode.getTagName().equals(listTag)) {
          firstNode.getParent2().appendChild(currentList);
        } else {
          ListableElement block = container.layout.blockAt(paragraphStart);
          if ((block.getBlockKind() == 6 && firstNode == block.getMarkup())) {
            collectNodes(firstNode, offset);
          } else
            firstNode.appendChild(currentList);
        }
        int listOffset = offset;
        // One fewer character is re-pointed when the previous one is a non-editable Inspectable.
        CharElement ce2 = container.getCharacter(offset - 1);
        if (ce2 instanceof Inspectable && ! ((Inspectable) ce2).isEditable())
          listOffset--;
        for (int i = lastIndex; i < listOffset; i++) {
          ce2 = container.getCharacter(i);
          if (isTextual(ce2))
            ce2.setMarkup(currentList);
        }
        currentList.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
      }
      if (extraNodes == null || extraNodes.size() == 0)
        relocateItems(nodeStack, null);
      DocumentEditor.splitNodeAt(lastIndex, paragraphStart, container);
    } else {
      boolean lastAdjusted = false;
      DocumentNode firstNode = (DocumentNode) nodeStack.firstElement();
      DocumentNode tempNode = ce.getMarkup();
      if (currentList.getParent2() == null) {
        if (offset == lastIndex)
          return;
        int i = offset + 1;
        // Finds the first character after offset whose markup is not the root; i ends one past it.
        while (tempNode == firstNode && i < paragraphEnd - 1) {
          CharElement ce2 = container.getCharacter(i++);
          tempNode = ce2.getMarkup();
        }
        if (((HtmlElement) firstNode).getTagName().equals(listTag)) {
          firstNode.getParent2().insertBefore(currentList,
              firstNode.nextSibling());
          if (tempNode.isDescendantOf(firstNode)) {
            DocumentEditor.findLastNodeBefore(firstNode, tempNode, true);
            // A clone of the root list after currentList receives the following characters, walked
            // from i-1 by adjustListNesting until it returns null.
            HtmlElement newNode = (HtmlElement) ((HtmlElement) firstNode)
                .clone();
            firstNode.getParent2().insertBefore(newNode,
                currentList.nextSibling());
            newNode.applyStyleRules(stylesAtStart, stylesAtEnd,
                container.editor);
            if (extraNodes == null)
              extraNodes = new NodeList2();
            else
              extraNodes.removeAllElements();
            extraNodes.addElement(newNode);
            DocumentNode tempNode2 = null;
            for (int i2 = i - 1; i2 < paragraphEnd - 1; i2++) {
              CharElement ce2 = container.getCharacter(i2);
              tempNode2 = DocumentEditor.adjustListNesting(nodeStack,
                  extraNodes, ce2, tempNode2, container);
              if (tempNode2 == null)
                break;

            }
          }
        } else {
          // linkNode's result asks for a second split at i after the one at lastIndex.
          lastAdjusted = linkNode(tempNode, firstNode, i);
        }
        currentList.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
        int newOffset = offset;
        ce = container.getCharacter(offset - 1);
        if (ce instanceof Inspectable && ! ((Inspectable) ce).isEditable())
          newOffset--;
        for (int i2 = lastIndex; i2 < newOffset; i2++) {
          CharElement ce2 = container.getCharacter(i2);
          if (isTextual(ce2))
            ce2.setMarkup(currentList);
        }
        relocateItems(nodeStack, null);
        DocumentEditor.splitNodeAt(lastIndex, paragraphStart, container);
        if (lastAdjusted)
          DocumentEditor.splitNodeAt(i, paragraphStart, container);
      } else {
        int index = nodeStack.size() - 1;
        // index becomes the deepest entry holding the next character's markup, or -1.
        while (index >= 0) {
          DocumentNode tempNode2 = ce.getMarkup();
          if (tempNode2 == nodeStack.elementAt2(index)
              || tempNode2.isDescendantOf((DocumentNode) nodeStack
                  .elementAt2(index)))
            break;
          index--;
        }
        if (index >= 0) {
          // Rebuilds from 1 by default; from 0 when a stacked entry (with needsRebuild) or the
          // root (without) is a list element, else from collapseListItems' result.
          int startIndex = 1;
          if (needsRebuild) {
            boolean listFlag = false;
            for (int i = 0; i < nodeStack.size(); i++) {
              if (((HtmlElement) nodeStack.elementAt2(i))
                  .getTagName().equals(listTag)) {
                listFlag = true;
              }
            }
            if (listFlag) {
              startIndex = 0;
            } else {
              startIndex = collapseListItems(index, offset);
            }
          } else if (((HtmlElement) nodeStack.firstElement()).getTagName().equals(listTag)) {
            startIndex = 0;
          }
          if (startIndex <= index) {
            rebuildRange(startIndex, index, offset, paragraphEnd);
          }
        }
        // Splits at both the run start and offset, cutting the run out on each side.
        relocateItems(nodeStack, null);
        DocumentEditor.splitNodeAt(lastIndex, paragraphStart, container);
        DocumentEditor.splitNodeAt(offset, paragraphStart, container);
      }
    }
  }

  /**
   * Ends a remove-mode run at offset. If the next character in the paragraph still lies in a
   * stacked entry, a clone chain of entries 0..index is placed after pendingNode or the root, and
   * adjustListNesting moves the following characters into it until it returns null, advancing
   * offset there. With needsRebuild the root is removed. If offset is still inside the paragraph
   * the stack is cleared and a split is made at offset.
   */
  public void reconcileInsert(int offset) {
    if (nodeStack.size() == 0)
      return;
    if (offset < paragraphEnd) {
      CharElement ce = container.getCharacter(offset);
      DocumentNode tempNode = null;

      // Dummy characters leave tempNode null, so index stays -1.
      if (! (ce instanceof DummyCharElement))
        tempNode = ce.getMarkup();


      int index = -1;
      if (tempNode != null) {
        index = nodeStack.size() - 1;
        while (index >= 0) {
          if (tempNode == nodeStack.elementAt2(index) || tempNode.isDescendantOf((DocumentNode) nodeStack.elementAt2(index)))
            break;
          index--;
        }
      }

      if (index >= 0) {
        DocumentNode firstNode = (DocumentNode) nodeStack.elementAt2(0);
        DocumentNode parent = firstNode.getParent2();
        // Unlike updateBeforeEdit, the chain starts with a clone of the root list itself, so
        // extraNodes mirrors nodeStack index for index.
        HtmlElement newNode = (HtmlElement) ((HtmlElement) firstNode).clone();
        if (extraNodes == null)
          extraNodes = new NodeList2();
        else
          extraNodes.removeAllElements();
        extraNodes.addElement(newNode);
        if (pendingNode == null) {
          pendingNode = firstNode;
        }
        parent.insertBefore(newNode, pendingNode.nextSibling());
        newNode.applyStyleRules(stylesAtStart, stylesAtEnd, container.editor);
        for (int i = 1; i <= index; i++) {
          DocumentNode clone = (DocumentNode) ((HtmlElement) nodeStack.elementAt2(i)).clone();
          newNode.appendChild(clone);
          newNode = (HtmlElement) clone;
          extraNodes.addElement(newNode);
          newNode.applyStyleRules(stylesAtStart,
              stylesAtEnd, container.editor);
        }
        DocumentNode tempNode2 = null;
        int i;
        for (i = offset; i < paragraphEnd; i++) {
          ce = container.getCharacter(i);
          tempNode2 = DocumentEditor.adjustListNesting(nodeStack, extraNodes, ce, tempNode2, container);
          if (tempNode2 == null)
            break;
        }
        // offset now marks where adjustListNesting stopped; reaching paragraphEnd skips the final
        // clear and split.
        offset = i;
      } else if (needsRebuild)
        DocumentEditor.splitNodeAt(lastIndex, paragraphStart, container);
    }
    if (needsRebuild) {
      // Entry 1 was already placed after the root by updateBeforeEdit when needsRebuild was set,
      // so the root itself is taken out here.
      DocumentNode firstNode = (DocumentNode) nodeStack.firstElement();
      firstNode.getParent2().removeChild(firstNode, true);
    }
    if (offset < paragraphEnd) {
      nodeStack.removeAllElements();
      if (extraNodes != null)
        extraNodes.removeAllElements();
      DocumentEditor.splitNodeAt(offset, paragraphStart, container);
    }
  }

  /**
   * Closes the run that beginRange started; with nothing stacked both handlers return at once.
   */
  public void endRange(int offset) {
    if (listMode) {
      reconcileDelete(offset);
    } else {
      reconcileInsert(offset);
    }
  }
}
