/*
 * Static helpers for an editor document model that pairs a linear run of character positions, each
 * CharElement pointing at a markup node, with an HTML-like node tree. Selection expansion,
 * nodeAtOffset and hasContentBetween map offsets to nodes through common ancestors and
 * read-only-area tests. The splitting, list-nesting, moving and cloning helpers restructure the
 * tree and then call applyStylesRecursively with the document's style tables. splitNodeAtTag also
 * repoints character markup and paragraph nodes so the position model follows the changed tree.
 * Paragraph helpers use document.layout next/previous to look at neighbouring paragraphs, and the
 * dump methods print paragraph, character and table structures to standard output.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.util.NodeList2;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Helper class for document manipulation techniques.
 */
public final class DocumentEditor {

   /**
    * Expands a selection so that it covers whole objects and table cells.
    */
   public static Point expandSelection(DocumentModel2 document,
                                       Point selection,
                                       boolean wordSelect) {

      /* ensure single point selection for pre unification */
      if (selection.x > selection.y) {
         // A reversed selection collapses to a single point at its start. This writes into the
         // caller's Point, so from here on x <= y.
         selection.y = selection.x;
      }
      // The same Point object is returned unchanged in three cases: a caret without word
      // selection, a selection that ends at or before the document start, or a start beyond length
      // - 2. For example, with length 10, a start of 9 returns at once because 8 < 9.
      if (((selection.x == selection.y) && !wordSelect) ||
          (document.getStart() >= selection.y) ||
          ((document.getLength() - 2) < selection.x)) {
         return selection;
      }

      // Working copies of both ends. Only these are adjusted below, and they are returned in a new
      // Point.
      int selectCvi = selection.x;
      int selectCvii = selection.y;

      // Left side: the node of the start character, lifted out of self-closing elements so that it
      // is a container. Every node met here is cast to HtmlElement, so the tree must consist of
      // HtmlElements.
      DocumentNode ac = document.getCharacter(selectCvi).getNode();
      while (((HtmlElement)ac).isSelfClosing()) {
         ac = ac.getParent2();
      }

      // bc is the node of the character before the start, or null at the document start. In that
      // case the parent of the start node stands in, but only when the start node lies inside the
      // root span's node.
      DocumentNode bc = document.getStart() >= selectCvi ? null :
         document.getCharacter(selectCvi - 1).getNode();
      if ((null == bc) && ac.isDescendantOf(document.getRootSpan().getNode())) {
         bc = ac.getParent2();
      }
      // When the preceding node does not include the start node, the left side widens to their
      // common ancestor, so it covers the boundary between the two characters.
      if ((null != bc) && !bc.includes(ac)) {
         ac = bc.commonAncestor(ac);
      }
      /* we have the left part */

      DocumentNode rightNode = document.getCharacter(selectCvii).getNode();
      // The right side is handled the same way: the end character's node is lifted out of
      // self-closing elements and widened with the node of the character just before the end.
      DocumentNode bcm1 = document.getStart() >= selectCvii ? null :
         document.getCharacter(selectCvii - 1).getNode();
      while (((HtmlElement)rightNode).isSelfClosing()) {
         rightNode = rightNode.getParent2();
      }
      if ((null != bcm1) && (!bcm1.includes(rightNode))) {
         rightNode = bcm1.commonAncestor(rightNode);
      }

      // The smallest node holding both sides. Later steps may only raise it.
      DocumentNode container = ac.commonAncestor(rightNode);

      // nextNode is the node after the end, or null when the end is beyond length - 2. In that
      // case the parent of the right node serves if it lies inside the root span.
      DocumentNode nextNode = (document.getLength() - 2) < selectCvii ? null :
         document.getCharacter(selectCvii + 1).getNode();
      if ((null == nextNode) && rightNode.isDescendantOf(document.getRootSpan().getNode())) {
         nextNode = rightNode.getParent2();
      }
      // The container grows to include the following node only when the end sits in an
      // HtmlElement2 read only area that the following node does not include. This keeps an object
      // at the selection end from being cut off.
      if ((null != nextNode) && !nextNode.includes(rightNode) &&
          (rightNode instanceof HtmlElement2) &&
          ((HtmlElement)rightNode).isReadOnlyArea()) {
         container = nextNode.commonAncestor(container);
      }

      /*
       * at this point all textual cases are solved completely, but
       * we have to care for objects and table cell selection
       */

      /* prepare for object extraction */
      if (wordSelect) {
         // For word selection the container rises to the nearest HtmlElement2, and one level
         // further if that node is itself a read only area, so a whole object lies below it.
         while (!(container instanceof HtmlElement2)) {
            container = container.getParent2();
         }
         if (((HtmlElement2)container).isReadOnlyArea()) {
            container = container.getParent2();
         }
      }

      // A side that sits at the document start or end has no neighbour to compare with. It is set
      // to the container, which makes the object search below leave that side untouched.
      if (document.getStart() >= selectCvi) {
         ac = container;
      }
      if (document.getLength() - 2 < selectCvii) {
         rightNode = container;
      }

      // The object search runs only when at least one side lies strictly below the container.
      if ((container != ac) || (container != rightNode)) {
         /* at this point container is the container of the target object */
         Stack line = new Stack();
         DocumentNode test = null;
         // Two rounds: i = -1 handles the start side and walks left, i = 1 handles the end side
         // and walks right. The value of i is also the step added to offset.
         for (int i = -1; i < 2; i += 2) {
            if (-1 == i) {
               test = ac;
            }
            else if (1 == i) {
               test = rightNode;
            }
            // Pushes the path from the side node up to, but not including, the container, so that
            // popping yields it from the outermost node inward.
            line.removeAllElements();
            while (container != test) {
               line.push(test);
               test = test.getParent2();
            }
            test = null;
            // Popping outermost first, test stops at the first read only area. The innermost node
            // also stops the search when it is an HtmlElement2 inside the start paragraph's node
            // whose parent is a read only area. If nothing matches, test ends as null and this
            // side keeps its offset.
            while (!line.isEmpty()) {
               test = (DocumentNode)line.pop();
               /* decide for object test */
               if (((HtmlElement)test).isReadOnlyArea() ||
                   (line.isEmpty() && (test instanceof HtmlElement2) &&
                    test.isDescendantOf(document.spanAt(selectCvi).getNode()) &&
                    ((HtmlElement)test.getParent2()).isReadOnlyArea())) {
                  break;
               }
               test = null;
            }
            if (null != test) {
               // The start side walks left down to the document start, or to selectCvi if that is
               // smaller. The end side walks right up to length - 1, or to selectCvii if that is
               // larger. The walk stops when offset reaches limit.
               int offset = selectCvi;
               int limit = document.getStart();
               if (-1 == i) {
                  if (limit > offset) {
                     limit = offset;
                  }
               }
               else if (1 == i) {
                  offset = selectCvii;
                  limit = document.getLength() - 1;
                  if (limit < offset) {
                     limit = offset;
                  }
               }
               DocumentNode lastObjectNode = test;
               // Each step moves one position. Markup equal to the last object node, or markup
               // that includes the object, keeps the walk going, and any other markup ends it.
               // Example on the start side: starting at 10, with positions 7 to 9 carrying the
               // object's markup and 6 foreign, offset stops at 6.
               while ((null != lastObjectNode) && (limit != offset)) {
                  offset += i;
                  CharElement element = document.getCharacter(offset);
                  if (element.getMarkup() == lastObjectNode) {
                     /* no object node */
                     continue;
                  }
                  if (element.getMarkup().includes(test)) {
                     /* element node is an outer object */
                     lastObjectNode = element.getMarkup();
                     continue;
                  }
                  /* different inner object or inside area */
                  lastObjectNode = null;
               }
               // On the start side the walk halts on the first foreign position, so one step back
               // (6 becomes 7 in the example) restores the object's first position. The end side
               // keeps the stop offset, and a walk that ends at limit gets no correction.
               if ((null == lastObjectNode) && (-1 == i)) {
                  offset -= i;
               }
               if (-1 == i) {
                  selectCvi = offset;
               }
               else if (1 == i) {
                  selectCvii = offset;
               }
            }
         } /* end of object or txt search */
      } /* end of object handling */

      /*
       * If the selection end was moved and the selection starts inside the
       * table cell before it, but the end lies outside that cell, the
       * selection ends one position earlier.
       */
      if ((selectCvi < selectCvii) && (selection.y < selectCvii)) {
         // This runs only when the end was pushed beyond the caller's end. The table and cell are
         // looked up at the position just before the new end.
         TableElement currentTable = document.getTableAt(selectCvii - 1);
         if (null != currentTable) {
            TableElement.CellElement currentCell =
               currentTable.getCellAt(selectCvii - 1);
            if (currentCell.containsIndex(selectCvi) &&
                !currentCell.containsIndex(selectCvii)) {
               selectCvii--;
            }
         }
      }

      /* bring selection back to actual position counts */
      if (document.getItemCount() <= selectCvii) {
         selectCvii = document.getItemCount() - 1;
      }

      return new Point(selectCvi, selectCvii);
   }

   /**
    * Tests HTML elements against a CSS style rule. If the element matches the
    * rule the style hashtable will be assigned to all sub elements recursively
    * (matching or not matching the rule!).
    *
    * @param node node to test against
    * @param rule CSS selector rule, simple tag name, class or "*" so far
    * @param styles styles to apply to each matching node
    * @param anchorStyles anchor styles to apply to each matching node
    */
   public static void applyStyleRule(HtmlElement node,
                                     String rule,
                                     Hashtable styles,
                                     Hashtable anchorStyles,
                                     EditorSettings editorSettings
                                     ) {

      // classAdd is set only for rules starting with ".". test is the tag part that is compared
      // with the element's tag name.
      String classAdd = null;
      String test;
      test = rule;
      // "p.note" gives test "p" with no class, so its class part is not checked. ".note" gives the
      // empty string as test and "note" as classAdd.
      if (rule.indexOf(".") != -1) {
         /* possible multiple matching */
         if (rule.startsWith(".")) {
            classAdd = rule.substring(rule.indexOf(".") + 1,
                                      rule.length());
         }
         test = rule.substring(0, rule.indexOf("."));
      }

      // Attribute specifiers are not evaluated
      if (rule.indexOf("[") != -1) {
         // "a[href]" gives test "a".
         test = rule.substring(0, rule.indexOf("["));
      }

      // The first match ends the descent: the matched node and its whole subtree receive the
      // styles. Only a node that does not match recurses into its children. The class test
      // compares the entire string value of the class attribute with the rule's class, and "*"
      // styles everything from the starting node down.
      if (node.getTagName().equals(test)) {
         applyStylesRecursively(node, styles, anchorStyles, editorSettings);
      }
      else if (classAdd != null && node.getAttributes().getAttribute("class") != null &&
               classAdd.equals(String.valueOf(node.getAttributes().getAttribute("class")))) {
         applyStylesRecursively(node, styles, anchorStyles, editorSettings);
      }
      else if (rule.equals("*")) {
         applyStylesRecursively(node, styles, anchorStyles, editorSettings);
      }
      else if (node.hasChildren() == true) {
         // Every child is cast to HtmlElement.
         Enumeration children = node.getChildNodes().elements();
         while (children.hasMoreElements()) {
            applyStyleRule( (HtmlElement) children.nextElement(),
                           rule, styles, anchorStyles, editorSettings);
         }
      }

   }

   /**
    * Checks whether a read only area lies on the paths from the nodes at both
    * positions up to their common ancestor.
    */
   public static boolean hasContentBetween(int a, int b, DocumentModel2 document) {

      // Both offsets go through nodeAtOffset with dePathify set, so each side is the node at the
      // boundary between a position and the one before it.
      DocumentNode nodes[] = new DocumentNode[2];
      nodes[0] = nodeAtOffset(a, true, document);
      nodes[1] = nodeAtOffset(b, true, document);
      DocumentNode commonAncestor = nodes[0].commonAncestor(nodes[1]);

      // Each side climbs to the common ancestor, which itself is not checked. The first read only
      // area on either path gives true. For example, if a lies in a read-only object inside
      // paragraph p and b lies in plain text of p, the climb from a meets the object and returns
      // true.
      for (int i = 0; i < 2; i++) {
         while (nodes[i] != commonAncestor) {
            // found some content
            if (((HtmlElement)nodes[i]).isReadOnlyArea())
            {
               return true;
            }

            nodes[i] = nodes[i].getParent2();
         }
      }

      return false;
   }

   /**
    * Returns the common ancestor of the nodes at index and index - 1, or the
    * root node at the first index.
    */
   public static DocumentNode nodeAtOffset(int index, boolean dePathify, DocumentModel2 document) {
      // After the document start the result is the common ancestor of this character's node and
      // the previous one's. At the start it is the root span's node.
      DocumentNode current = document.getCharacter(index).getNode();
      DocumentNode next;
      if (document.getStart() < index) {
         next = current.commonAncestor(document.getCharacter(index - 1).getNode());
      }
      else {
         next = document.getRootSpan().getNode();
      }

      // With dePathify, an HtmlElement2 result that is not pathified is replaced by the lowest
      // HtmlElement2 found climbing from the character's own node, and the climb stops at the
      // original result at the latest.
      if (dePathify && next instanceof HtmlElement2) {
         if (!(((HtmlElement2)next).isPathified())) {
            while (current != next && !(current instanceof HtmlElement2)) {
               current = current.getParent2();
            }
            next = current;
         }
      }
      return next;
   }

   /**
    * Removes from containmentIndices all nodes that directly hold characters
    * of the document, then detaches every remaining node whose descendants are
    * all contained in containmentIndices.
    */
   public static void removeCoveredNodes(Vector containmentIndices, DocumentModel2 document) {
      // First pass, in document order: a run of characters with the same node is checked once, and
      // any node that directly holds characters leaves the vector. lastFound only skips
      // consecutive repeats, so a node met again later is simply looked up again.
      DocumentNode lastFound = null;
      for (int i = 0; i < document.getItemCount(); i++) {
         DocumentNode node = document.getCharacter(i).getNode();
         if (lastFound != node) {
            if (containmentIndices.contains(node)) {
               containmentIndices.removeElement(node);
            }
            lastFound = node;
         }
      }

      HtmlElement currentNode;
      boolean deleteIt;
      // Second pass: a node is detached with removeChild(..., true) when all its descendants from
      // getElementsByTagName("*", false) are still in the vector. A node without children always
      // qualifies. The vector itself is not changed in this pass.
      for (int i = 0; i < containmentIndices.size(); i++) {
         deleteIt = true;
         currentNode = (HtmlElement)containmentIndices.elementAt(i);
         if (currentNode.hasChildren()) {
            NodeList2 children = currentNode.getElementsByTagName(
               "*", false);
            for (int j = 0; j < children.size(); j++) {
               if (!containmentIndices.contains(children.elementAt(j))) {
                  deleteIt = false;
                  break;
               }
            }
         }
         // An exception from the removal, for example from a node without a parent, is caught, and
         // the loop goes on with the next node.
         if (deleteIt) {
            try {
               currentNode.getParent2().removeChild(
                  currentNode, true);
            }
            catch (Exception e) {
            }
         }
      }
   }

   /**
    * Applies styles to documentNode and recursively to all of its child nodes.
    */
   public static void applyStylesRecursively(HtmlElement documentNode,
      Hashtable styles,
      Hashtable anchorStyles,
      EditorSettings editorSettings
      ) {
      // Pre-order: the node's own rules are applied before its children's. Each child is cast to
      // HtmlElement.
      documentNode.applyStyleRules(styles, anchorStyles, editorSettings);
      if (documentNode.hasChildren() == true) {
         Enumeration children = documentNode.getChildNodes().elements();
         while (children.hasMoreElements()) {
            applyStylesRecursively( (HtmlElement) children.nextElement(),
                                   styles, anchorStyles, editorSettings);
         }
      }
   }

   /**
    * Walks up from toLeave towards toMove and returns the last node passed
    * before reaching toMove, or, unless breakBlock is set, before reaching an
    * ancestor of toMove.
    */
   public static DocumentNode findLastNodeBefore(DocumentNode toMove,
                                      DocumentNode toLeave, boolean breakBlock) {
      // The walk stops at toMove, or, without breakBlock, at the first ancestor of toMove. It
      // returns the node visited just before the stop. Example: toMove is a div and toLeave a span
      // in a p in that div; the walk goes span, p, div and returns p. If toLeave already meets the
      // stop condition, it is returned itself.
      DocumentNode workingNode = toLeave;
      while (workingNode != toMove &&
             !(!breakBlock && toMove.isDescendantOf(workingNode))) {
         toLeave = workingNode;
         workingNode = (HtmlElement)workingNode.getParent2();
      }
      return toLeave;
   }

   /**
    * Adjusts the list nesting for the node at cutPoint. Differences in the nested
    * structure between draggableList and draggableParentList are balanced to keep
    * the structure as flat as possible.
    */
   public static DocumentNode adjustListNesting(NodeList2 draggableList,
         NodeList2 draggableParentList,
         CharElement cutPoint,
         DocumentNode threshold, HtmlDocument document) {

      // The two lists are parallel. In splitNodeAtTag, index j holds the dragged node in
      // draggableList and, at the same index, the node that takes its content in
      // draggableParentList.
      int max = draggableList.size();
      DocumentNode listitem = cutPoint.getMarkup();
      DocumentNode listparent;

      // Levels are handled from the deepest (last index) to the outermost.
      for (int j = max - 1; j >= 0; j--) {
         listparent = (DocumentNode) draggableList.elementAt(j);
         // When the cut point's markup is the dragged node of this level, the character is
         // repointed to that level's target node. threshold becomes that markup.
         if (listitem == listparent) {
            // same list level stop rebalancing
            cutPoint.setMarkup( (DocumentNode) draggableParentList.elementAt(j));
            threshold = listitem;
            break;
         }
         // threshold carries the markup handled by the previous call, which comes from the
         // previous position. A position with that same markup is skipped, so a run of characters
         // sharing one node is moved only once.
         if (threshold != listitem) {
            // A direct child of the dragged node moves to the end of the target at the same level
            // and is restyled under its new parent. The method returns at once with the item as
            // threshold.
            if (listitem.getParent2() == listparent) {
               // item is child of the list node, move it so it becomes a nested list
               ( (DocumentNode) draggableParentList.elementAt(j)).appendChild(listparent.
                  removeChild(listitem, false));
               DocumentEditor.applyStylesRecursively( (HtmlElement)listitem,
                     document.domDocument.getFontCache(),
                     document.domDocument.getFontMetricsCache(), document.editor);
               threshold = listitem;
               return threshold;
            }
            // A deeper descendant stays in place if the first target is neither td nor body and
            // already contains it. Otherwise the ancestor directly below the dragged node moves to
            // the target and is restyled, and threshold becomes the cut point's current markup.
            if (listitem.isDescendantOf(listparent)) {
               // item belongs to some deeper nested list
               DocumentNode lastListitem = null;
               HtmlElement firstParent = (HtmlElement)draggableParentList.firstElement();
               String docNodeTagName = firstParent.getTagName();
               if (!docNodeTagName.equals("td") &&
                   !docNodeTagName.equals("body") &&
                   listitem.isDescendantOf(firstParent)) {
                  threshold = listitem;
                  return threshold;
               }
               // Climbs until listitem equals listparent. lastListitem then holds the child of
               // listparent on that path.
               while (listitem != listparent) {
                  lastListitem = listitem;
                  listitem = listitem.getParent2();
               }
               ((DocumentNode) draggableParentList.elementAt(j)).appendChild(listparent.
                  removeChild(lastListitem, false));
               DocumentEditor.applyStylesRecursively( (HtmlElement)lastListitem,
                     document.domDocument.getFontCache(),
                     document.domDocument.getFontMetricsCache(), document.editor);
               threshold = cutPoint.getMarkup();
               return threshold;
            }
            // At the outermost level, without a move, threshold keeps the item if it lies under
            // the first target, and becomes null otherwise. A null threshold makes the loop in
            // splitNodeAtTag stop.
            if (j == 0) {
               if (listitem.isDescendantOf( (DocumentNode) draggableParentList.firstElement())) {
                  threshold = listitem;
               }
               else {
                  threshold = null;
               }
            }
         }
      }
      return threshold;
   }

   /**
    * Moves toMove and all of its following siblings into toLeave.
    */
   public static void moveNodesAfter(DocumentNode toMove,
                                     DocumentNode toLeave, DocumentModel2 document) {
      // The parent is read once, because every moved sibling shares it. document must be an
      // HtmlDocument for the cast below.
      DocumentNode curParent = toMove.getParent2();
      DocumentNode nextSibling;
      HtmlDocument doc = (HtmlDocument)document;
      Hashtable styles = doc.domDocument.getFontCache();
      Hashtable anchorStyles = doc.domDocument.getFontMetricsCache();
      // The do-while moves toMove even when it has no following sibling. The next sibling is read
      // before toMove is detached, and each moved node is restyled under toLeave.
      do {
         nextSibling = toMove.nextSibling();
         toLeave.appendChild(curParent.removeChild(toMove, false));
         applyStylesRecursively((HtmlElement)toMove, styles, anchorStyles, doc.editor);
         toMove = nextSibling;
      }
      while (null != nextSibling);
   }

   /**
    * Move all of the children of oldParent to newParent. Reapplies the styles of the child nodes.
    *
    * @param oldParent the node who's children are supposed to be transfered.
    * @param newParent the new parent of the nodes currently children of oldParent.
    */
   public static void moveChildrenInto(DocumentNode oldParent,
                                       DocumentNode newParent,
                                       DocumentModel2 document) {
      HtmlDocument doc = (HtmlDocument)document;
      Hashtable styles = doc.domDocument.getFontCache();
      Hashtable anchorStyles = doc.domDocument.getFontMetricsCache();
      // Each round moves the current first child to the end of newParent, so the children keep
      // their order and the loop ends when oldParent is empty.
      while (oldParent.hasChildren()) {
         DocumentNode current = oldParent.firstChild();
         newParent.appendChild(oldParent.removeChild(
            current, false));
         applyStylesRecursively((HtmlElement)current, styles, anchorStyles, doc.editor);
      }
   }

   /**
    * Transfers the children of oldParent into newParent directly before the next
    * sibling of oldParent, if that sibling lies inside newParent, else at the end.
    * Reapplies the styles of the child nodes.
    *
    * @param oldParent the node who's children are supposed to be transfered.
    * @param newParent the new parent of the nodes currently children of oldParent.
    */
   public static void transferChildrenInOrder(DocumentNode oldParent,
         DocumentNode newParent,
         DocumentModel2 document) {
      HtmlDocument doc = (HtmlDocument)document;
      Hashtable styles = doc.domDocument.getFontCache();
      Hashtable anchorStyles = doc.domDocument.getFontMetricsCache();
      // The sibling after oldParent is read before any move and acts as the insertion point.
      DocumentNode next = oldParent.nextSibling();
      while (oldParent.hasChildren()) {
         DocumentNode current = oldParent.firstChild();
         // Once the insertion point lies outside newParent it is reset to null and stays null for
         // all later children.
         if ((null != next) && !next.isDescendantOf(newParent)) {
            next = null;
         }
         // Children are inserted in order before the same node, so A then B end up as A, B, next.
         newParent.insertBefore(oldParent.removeChild(
            current, false), next);
         applyStylesRecursively((HtmlElement)current, styles, anchorStyles, doc.editor);
      }
   }

   /**
    * Clone all the child nodes under one parent to another parent node.
    *
    * @param oldParent the node who's children are supposed to be cloned.
    * @param newParent the new parent the clones should be appended in.
    */
   public static void cloneChildren(DocumentNode oldParent,
                                    DocumentNode newParent) {
      DocumentNode newChildNode;
      Enumeration list = oldParent.getChildNodes().elements();
      // Depth first: each clone is appended to newParent, and the recursion then adds clones of
      // the original child's children to it. A child whose clone throws CloneNotSupportedException
      // is skipped together with its subtree.
      while (list.hasMoreElements()) {
         try {
            DocumentNode childNode = (DocumentNode) list.nextElement();
            newChildNode = (DocumentNode) childNode.clone();
            newParent.appendChild(newChildNode);
            cloneChildren(childNode, newChildNode);
         }
         catch (CloneNotSupportedException e) {
         }
      }
   }

   /**
    * Splits without a tag restriction and outside a cell. The second argument is passed on as
    * moveBlock.
    */
   public static NodeList2 splitNodeAt(int address, int offset, HtmlDocument document) {
      return splitNodeAtTag(address, offset, document, false, null);
   }

   public static NodeList2 splitNodeAtTag(int offset,
         int moveBlock,
         HtmlDocument document,
         boolean insideCell,
         String splitTag
         ) {
      // result collects the nodes that receive moved content, and draggableStructure collects, at
      // the same index, the node whose content moved. Both stay null when no split happens.
      NodeList2 draggableStructure = null;
      NodeList2 result = null;
      CharElement element;
      // An offset outside the document makes getCharacter throw, and the method returns null.
      try {
         element = document.getCharacter(offset);
      }
      catch (Exception e) {
         return null;
      }
      DocumentNode boundaryNode = element.getMarkup();
      // Locked markup at the offset is never split.
      if (((HtmlElement)boundaryNode).isLocked()) {
         return null;
      }
      // A split needs a position after the first one, and either an opened area (moveBlock -1) or
      // an offset beyond moveBlock. Otherwise null is returned.
      if ((offset > 0) && ((offset > moveBlock) || (moveBlock == -1))) {
         DocumentNode workingNode = document.getCharacter(offset - 1).getNode();
         // When the previous character shares the node there is no boundary to split, and null is
         // returned.
         if (boundaryNode == workingNode) {
            return result;
         }
         // Climbs from the boundary node until an ancestor of the previous character's node is
         // reached. lastFound ends as the outermost node holding the offset character but not the
         // previous one. Example: previous character in p>b, offset character in p>i: i is
         // checked, then p, so lastFound is i.
         DocumentNode upperLevel = boundaryNode;
         DocumentNode lastFound = boundaryNode;
         try {
            while (!workingNode.isDescendantOf(upperLevel)) {
               lastFound = upperLevel;
               /* when moving a block, stop at the first area node */
               if ((upperLevel instanceof HtmlElement2) &&
                   (moveBlock != -1)) {
                  break;
               }
               upperLevel = upperLevel.getParent2();
            }
         }
         catch (Exception e) {
            return null;
         }
         // With a split tag, only a boundary node of that tag name may be split, and any other
         // node gives null.
         if (null != splitTag) {
            if (!((HtmlElement)lastFound).getTagName().equals(splitTag)) {
               return null;
            }
         }

         /* If area is opened (moveBlock == -1) handle area differently
          * than normal taglist
          */
         if ((!(lastFound instanceof HtmlElement2) || (moveBlock == -1)) &&
             (null != lastFound.previousSibling())) {
            HtmlElement currentParent = (HtmlElement)lastFound.previousSibling();
            HtmlElement lastPointer = null;
            NodeList2 coverSpan = null;
            while (null != lastFound) {
               // A target qualifies only if it is not self-closing, locked or a read only area,
               // and if both lastFound and the previous character's node include it.
               if ((null != currentParent) && !currentParent.isSelfClosing() &&
                   !currentParent.isLocked() && !currentParent.isReadOnlyArea() &&
                   ((HtmlElement)lastFound).includes(currentParent) &&
                   workingNode.includes(currentParent)) {
                  // Each accepted pair is recorded at the same index in both lists, which
                  // adjustListNesting relies on.
                  if (null == result) {
                     result = new NodeList2();
                  }
                  result.addElement(currentParent);
                  if (null == draggableStructure) {
                     draggableStructure = new NodeList2();
                  }
                  draggableStructure.addElement(lastFound);
                  // Only at the first level, while lastPointer is still null, is lastFound taken
                  // out of its parent. Deeper levels work inside that detached subtree.
                  if (null == lastPointer) {
                     lastFound.getParent2().removeChild(lastFound, false);
                     /* update view with status of document model */
                     if (moveBlock == -1) {
                        for (ListableElement actualParagraph = document.spanAt(offset);
                             (null != actualParagraph) &&
                             actualParagraph.getNode().includes(lastFound);
                             actualParagraph = document.layout.next(actualParagraph)) {
                           if ((actualParagraph.getParagraphStyle() == 6) &&
                               !((HtmlElement)actualParagraph.getNode()).getTagName().equals("li") &&
                               !((HtmlElement)actualParagraph.getNode()).hasAncestor("li")) {
                              for (int i = actualParagraph.getStart(); i < actualParagraph.getEnd(); i++) {
                                 CharElement destinationCell = document.getCharacter(i);
                                 HtmlElement movingNode = (HtmlElement)destinationCell.getMarkup();
                                 if ((movingNode instanceof HtmlElement2) &&
                                     (movingNode == lastFound) &&
                                     (moveBlock == -1) &&
                                     !((HtmlElement)actualParagraph.getNode()).getTagName().equals("hr") &&
                                     !insideCell) {
                                    destinationCell.setMarkup(currentParent);
                                 }
                              }
                              if ((actualParagraph.getNode() == lastFound) &&
                                  !((HtmlElement)actualParagraph.getNode()).getTagName().equals("hr") &&
                                  (moveBlock == -1)) {
                                 actualParagraph.setNode(currentParent);
                              }
                           }
                        }
                     }
                  }
                  // Pending cover nodes move to the end of lastPointer. Each round takes element
                  // 0, and it runs as many rounds as the list had entries when the loop began.
                  if (null != coverSpan) {
                     int nodeCnt = coverSpan.size();
                     for (int n = 0; n < nodeCnt; n++) {
                        // The old parent is read before the move, so the paragraph update below
                        // can find characters and paragraphs still marked with it. Paragraphs are
                        // repointed only when their type is NORMAL.
                        DocumentNode coverParent = ((DocumentNode)coverSpan.elementAt(0)).getParent2();
                        lastPointer.appendChild(((DocumentNode)coverSpan.elementAt(0)).getParent2().
                           removeChild((DocumentNode)coverSpan.elementAt(0), false));
                        /* update view with status of document model */
                        for (ListableElement actualParagraph = document.spanAt(offset);
                             (null != actualParagraph) &&
                             actualParagraph.getNode().includes(lastFound);
                             actualParagraph = document.layout.next(actualParagraph)) {
                           if ((actualParagraph.getParagraphStyle() == 6) &&
                               (null == ((HtmlElement)actualParagraph.getNode()).findSelfOrAncestor("li"))) {
                              for (int i = actualParagraph.getStart(); i < actualParagraph.getEnd(); i++) {
                                 CharElement destinationCell = document.getCharacter(i);
                                 HtmlElement movingNode = (HtmlElement)destinationCell.getMarkup();
                                 if ((movingNode instanceof HtmlElement2) &&
                                     (movingNode == coverParent) &&
                                     (moveBlock == -1) &&
                                     !((HtmlElement)actualParagraph.getNode()).getTagName().equals("hr") &&
                                     !insideCell) {
                                    destinationCell.setMarkup(lastPointer);
                                 }
                              }
                              if ((actualParagraph.getNode() == coverParent) &&
                                  actualParagraph.getParagraphType().equals(ParagraphSequence.ParagraphType.NORMAL) &&
                                  (moveBlock == -1) &&
                                  !((HtmlElement)actualParagraph.getNode()).getTagName().equals("hr")) {
                                 actualParagraph.setNode(lastPointer);
                              }
                           }
                        }
                     }
                  }
                  // One level deeper: the accepted target becomes lastPointer, and its last child
                  // is the next candidate target.
                  lastPointer = currentParent;
                  currentParent = (HtmlElement)currentParent.lastChild();
                  // Block mode descends into lastFound's first child only while that child is, or
                  // contains, the boundary node. Otherwise the walk ends.
                  if (moveBlock != -1) {
                     lastFound = lastFound.firstChild();
                     if ((boundaryNode != lastFound) &&
                         !boundaryNode.isDescendantOf(lastFound)) {
                        lastFound = null;
                     }
                     continue;
                  }
                  // When the target carries the split tag, lastFound's children are queued as
                  // coverSpan for the next level. With no split tag this never matches.
                  if (lastPointer.getTagName().equals(splitTag)) {
                     coverSpan = lastFound.getChildNodes();
                  }
                  // lastFound's first child is read before lastFound may be unwrapped. A split-tag
                  // node is removed from its parent, and the paragraph at the offset is first
                  // moved to that parent if it pointed at the removed node.
                  DocumentNode nextNode = lastFound.firstChild();
                  if ((null != lastFound.getParent2()) && (null != splitTag) &&
                      ((HtmlElement)lastFound).getTagName().equals(splitTag)) {
                     if (document.spanAt(offset).getNode() == lastFound) {
                        document.spanAt(offset).setNode(lastFound.getParent2());
                     }
                     lastFound.getParent2().removeChild(lastFound, false);
                  }
                  lastFound = nextNode;
                  continue;
               }
               /*
                * Select structure overlaps but doesn't include any node or is not
                * included in any node.
                */
               if ((null != lastPointer) && (null != coverSpan)) {
                  // When a candidate fails but cover nodes are still queued, they still move to
                  // lastPointer with the same paragraph updates before the walk ends.
                  int nodeCnt = coverSpan.size();
                  for (int n = 0; n < nodeCnt; n++) {
                     DocumentNode coverParent = ((DocumentNode)coverSpan.elementAt(0)).getParent2();
                     lastPointer.appendChild(((DocumentNode)coverSpan.elementAt(0)).getParent2().
                        removeChild((DocumentNode)coverSpan.elementAt(0), false));
                     /* update view with status of document model */
                     for (ListableElement actualParagraph = document.spanAt(offset);
                          (null != actualParagraph) &&
                          actualParagraph.getNode().includes(lastFound);
                          actualParagraph = document.layout.next(actualParagraph)) {
                        if ((actualParagraph.getParagraphStyle() == 6) &&
                            (null == ((HtmlElement)actualParagraph.getNode()).findSelfOrAncestor("li"))) {
                           for (int i = actualParagraph.getStart(); i < actualParagraph.getEnd(); i++) {
                              CharElement destinationCell = document.getCharacter(i);
                              HtmlElement movingNode = (HtmlElement)destinationCell.getMarkup();
                              if ((movingNode instanceof HtmlElement2) &&
                                  (movingNode == coverParent) &&
                                  (moveBlock == -1) &&
                                  !((HtmlElement)actualParagraph.getNode()).getTagName().equals("hr") &&
                                  !insideCell) {
                                 destinationCell.setMarkup(lastPointer);
                              }
                           }
                           if ((actualParagraph.getNode() == coverParent) &&
                               actualParagraph.getParagraphType().equals(ParagraphSequence.ParagraphType.NORMAL) &&
                               (moveBlock == -1) &&
                               !((HtmlElement)actualParagraph.getNode()).getTagName().equals("hr")) {
                              actualParagraph.setNode(lastPointer);
                           }
                        }
                     }
                  }
               }
               // Any candidate that fails ends the merge walk.
               break;
            }
         }

         // After a block move, adjustListNesting runs for each position from the offset to length
         // - 2, with each call receiving the threshold of the previous one. A null threshold ends
         // the loop, and the emptied result list is then returned, so block-mode callers receive
         // an empty, non-null list.
         if ((moveBlock != -1) && (null != result) && (result.size() > 0)) {
            int loopIndex = document.getLength() - 1;
            DocumentNode lastNode = null;
            for (int i = offset; i < loopIndex; i++) {
               lastNode = DocumentEditor.adjustListNesting(draggableStructure,
                  result,
                  document.getCharacter(i), lastNode, document
                  );
               if (null == lastNode) {
                  break;
               }
            }
            draggableStructure.removeAllElements();
            result.removeAllElements();
            return result;
         }
         return result;
      }
      return result;
   }

   /**
    * Make sure that two spans really have the same attributes.
    */
   public static boolean hasSameSpanAttributes(HtmlElement currentParent,
                                               HtmlElement coverParent) {
      // Only two span elements can match.
      if (!coverParent.getTagName().equals("span")) {
         return false;
      }
      if (!currentParent.getTagName().equals("span")) {
         return false;
      }

      // The style tables are compared entry by entry.
      Hashtable currentAttributes = currentParent.getStyle().getTable();
      Hashtable coverAttributes = coverParent.getStyle().getTable();
      Object key;
      // Equal sizes together with equal values for every key of the first table mean that both
      // tables hold the same entries. A key missing from the second table gives null there, so
      // equals returns false.
      if (currentAttributes.size() != coverAttributes.size()) {
         return false;
      }
      for (Enumeration keys = currentAttributes.keys();
           keys.hasMoreElements(); ) {
         key = keys.nextElement();
         if (!currentAttributes.get(key).equals(coverAttributes.get(key))) {
            return false;
         }
      }

      return true;
   }

   /* test tools */

   /**
    * Outputs the current document to System.out.
    */
   public static void dumpDocument(DocumentModel2 document) {
      System.out.println(document.getRootSpan().toString());
      int nCnt = document.getItemCount();
      // Prints one line per position: the index, then tag:hashCode for each node from the markup
      // up to and including body, then the character type.
      for (int i = 0; i < nCnt; i++) {
         CharElement element = document.getCharacter(i);
         HtmlElement current;
         current = (HtmlElement)element.getMarkup();
         System.out.print(i + " = ");
         StringBuffer tagList = new StringBuffer();
         while (null != current) {
            tagList.append(current.getTagName() + ":" + current.hashCode()).append(" ");
            if (current.getTagName().equals("body")) {
               break;
            }
            current = (HtmlElement)current.getParent2();
         }
         // current is null only when the climb ran out of parents without reaching body.
         if (null == current) {
            tagList.append("-- null ");
         }
         tagList.append("type : " + element.getType());
         System.out.println(tagList.toString());
      }
   }

   /**
    * Copies a list of the current document to the system clipboard while
    * reporting is switched on.
    */
   public static void copyDocumentToClipboard(DocumentModel2 document,
                                              EditorSettings editorSettings) {
      boolean reportingOn = false;
      if (reportingOn) {
         StringBuffer report = new StringBuffer(document.getRootSpan().toString());
         report.append('\n');
         Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
            new StringSelection(report.toString()), editorSettings.getClipboardManager());
         int nCnt = document.getItemCount();
         for (int i = 0; i < nCnt; i++) {
            CharElement element = document.getCharacter(i);
            HtmlElement current;
            current = (HtmlElement)element.getMarkup();
            report.append(i + " = ");
            while (null != current) {
               report.append(current.getTagName() + ":" + current.hashCode()).append(" ");
               if (current.getTagName().equals("body")) {
                  break;
               }
               current = (HtmlElement)current.getParent2();
            }
            if (null == current) {
               report.append("-- null ");
            }
            report.append('\n');
         }
         if (reportingOn) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
               new StringSelection(report.toString()), editorSettings.getClipboardManager());
         }
      }
   }

   /**
    * Output internal representation of paragraphs to System.out
    * for debugging purposes.
    */
   public static void dumpParagraphs(DocumentModel2 document) {
      System.out.println(document.getRootSpan().toString());
      int i = 1;
      ListableElement element;
      TableElement.RowElement tableRow;
      TableElement.CellElement tableCell;

      // Paragraphs are numbered from 1.
      for (Enumeration list = document.spanElements(); list.hasMoreElements();
           i++) {
         element = (ListableElement)list.nextElement();
         System.out.print(i + " Start : " + element.getStart() + ", End : " +
                            element.getEnd());
         // For a paragraph inside a table it prints the innermost of cell, row or table found at
         // the paragraph's start.
         TableElement table = document.getTableAt(element.getStart());
         if (null != table) {
            tableRow = table.getRowAt(element.getStart());
            if (null != tableRow) {
               tableCell = tableRow.getCellAt(element.getStart());
               if (null != tableCell) {
                  System.out.print(", Cell : " + tableCell.getNode().getTagName() + ":" + tableCell.getNode().hashCode() + " ");
               }
               else {
                  System.out.print(", Row : " + tableRow.getNode().getTagName() + ":" + tableRow.getNode().hashCode() + " ");
               }
            }
            else {
               System.out.print(", Table : " + table.getNode().getTagName() + ":" + table.getNode().hashCode() + " ");
            }
         }
         HtmlElement node = (HtmlElement)element.getNode();
         if (null != node) {
            System.out.print(", Node : ");
            StringBuffer tagList = new StringBuffer();
            tagList.append(node.getTagName() + ":" + node.hashCode()).append(" ");
            // The ancestor chain is printed up to, but not including, body.
            if (!node.getTagName().equals("body")) {
               HtmlElement currentNode = node;
               currentNode = (HtmlElement)currentNode.getParent2();
               while (!currentNode.getTagName().equals("body")) {
                  tagList.append(currentNode.getTagName() + ":" + currentNode.hashCode()).append(" ");
                  currentNode = (HtmlElement)currentNode.getParent2();
               }
            }
            System.out.println(tagList.toString());
            System.out.println("  Paragraph style : " +
                               element.getParagraphStyle() +
                               ", paragraph type : " + element.getParagraphType().getLabel() +
                               ", left margin : " + element.getLeftMargin() +
                               ", right margin : " + element.getRightMargin());
         }
      }
   }

   /**
    * Create indent string of length
    */
   private static String indentString(int length) {
      // Builds a string of that many spaces. Zero or a negative length gives an empty string.
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < length; ++i) {
         buffer.append(" ");
      }
      return buffer.toString();
   }

   /*
    * Output internal representation of table to System.out
    */
   private static void dumpTable(TableElement table, int indentLevel) {
      // Each level indents by 4 more spaces: rows at +4, cells at +8, paragraphs at +12. A nested
      // table prints itself at +12, so its own rows appear at +16.
      int increment = 4;
      int start = table.getStart();
      int end = table.getEnd();
      System.out.print(indentString(indentLevel) + "TABLE: Start : " +
                         start +
                         ", End : " + end);
      StringBuffer tagList = new StringBuffer();
      HtmlElement node = table.getNode();
      HtmlElement currentNode;
      if (null != node) {
         System.out.print(", Node : ");
         tagList.append(node.getTagName() + ":" + node.hashCode()).append(" ");
         if (!node.getTagName().equals("body")) {
            currentNode = node;
            currentNode = (HtmlElement)currentNode.getParent2();
            while (!currentNode.getTagName().equals("body")) {
               tagList.append(currentNode.getTagName() + ":" + currentNode.hashCode()).append(" ");
               currentNode = (HtmlElement)currentNode.getParent2();
            }
         }
      }
      System.out.println(tagList.toString());

      // Takes the rows from the table's start over end - start positions.
      TableElement.RowElement[] rows = table.getRows(start, end - start);
      for (int row = 0; row < rows.length; ++row) {
         System.out.print(indentString(indentLevel + increment) +
                            "ROW: Start : " +
                            rows[row].getStart() + ", End : " + rows[row].getEnd());
         HtmlElement selectedRowNode = rows[row].getNode();
         tagList.setLength(0);
         if (null != selectedRowNode) {
            System.out.print(", Node : ");
            tagList.append(selectedRowNode.getTagName() + ":" + selectedRowNode.hashCode()).append(" ");
            if (!selectedRowNode.getTagName().equals("body")) {
               currentNode = selectedRowNode;
               currentNode = (HtmlElement)currentNode.getParent2();
               while (!currentNode.getTagName().equals("body")) {
                  tagList.append(currentNode.getTagName() + ":" + currentNode.hashCode()).append(" ");
                  currentNode = (HtmlElement)currentNode.getParent2();
               }
            }
         }
         System.out.println(tagList.toString());
         Vector cells = rows[row].cells;
         for (int cell = 0; cell < cells.size(); ++cell) {
            TableElement.CellElement current = (TableElement.CellElement)cells.
               elementAt(cell);
            // A cell with state 1 prints only its owner's x and y, not its range or content.
            if (current.getState() == 1) {
               System.out.println(indentString(indentLevel + increment * 2) +
                                  "INVALIDCELL: " + "Owner : [x=" + current.getOwner().x + ",y=" + current.getOwner().y + "]");
            }
            else {
               System.out.print(indentString(indentLevel + increment * 2) +
                                  "CELL: Start : " + current.getStart() +
                                  ", End : " +
                                  current.getEnd());
               HtmlElement selectedCellNode = current.getNode();
               tagList.setLength(0);
               if (null != selectedCellNode) {
                  System.out.print(", Node : ");
                  tagList.append(selectedCellNode.getTagName() + ":" + selectedCellNode.hashCode()).append(" ");
                  if (!selectedCellNode.getTagName().equals("body")) {
                     currentNode = selectedCellNode;
                     currentNode = (HtmlElement)currentNode.getParent2();
                     while (!currentNode.getTagName().equals("body")) {
                        tagList.append(currentNode.getTagName() + ":" + currentNode.hashCode()).append(" ");
                        currentNode = (HtmlElement)currentNode.getParent2();
                     }
                  }
               }
               System.out.println(tagList.toString());
               Vector items = current.items;
               for (int item = 0; item < items.size(); ++item) {
                  // Cell items are either paragraphs, printed with their node chain, or nested
                  // tables, printed by recursion.
                  if (items.elementAt(item) instanceof ListableElement) {
                     ListableElement currentItem = (ListableElement)items
                        .elementAt(item);
                     System.out.print(indentString(indentLevel +
                                                     increment * 3) +
                                        "PARA: Start : " +
                                        currentItem.getStart() + ", End : " +
                                        currentItem.getEnd());
                     HtmlElement node2 = (HtmlElement)currentItem.getNode();
                     tagList.setLength(0);
                     if (null != node2) {
                        System.out.print(", Node : ");
                        tagList.append(node2.getTagName() + ":" + node2.hashCode()
                           ).append(" ");
                        if (!node2.getTagName().equals("body")) {
                           HtmlElement currentNode2 = node2;
                           currentNode2 = (HtmlElement)currentNode2.
                              getParent2();
                           while (!currentNode2.getTagName().
                                  equals("body")) {
                              tagList.
                                 append(currentNode2.getTagName() + ":" +
                                        currentNode2.
                                        hashCode()).append(" ");
                              currentNode2 = (HtmlElement)currentNode2.getParent2();
                           }
                        }
                     }
                     System.out.println(tagList.toString());
                  }
                  else if (items.elementAt(item) instanceof TableElement) {
                     TableElement currentItem = (TableElement)items
                        .elementAt(item);
                     dumpTable(currentItem, indentLevel + increment * 3);
                  }
               }
            }
         }
      }
   }

   /**
    * Output table representation to System.out for debugging purposes.
    */
   public static void dumpTablesAt(DocumentModel2 document,
                                   int currentIndex,
                                   boolean dumpAll) {
      System.out.println(document.getRootSpan().toString());
      // With dumpAll, every element of listenerElements is cast to TableElement and printed, and n
      // counts them so that an empty document reports no table. Otherwise only the table at
      // currentIndex is printed.
      if (dumpAll) {
         Enumeration tableList = document.listenerElements();
         int n = 0;
         while (tableList.hasMoreElements()) {
            dumpTable((TableElement)tableList.nextElement(), 0);
            ++n;
         }
         if (n == 0) {
            System.err.println("No table in document");
         }
      }
      else {
         if (document.hasTableAt(currentIndex)) {
            TableElement currentTable = document.getTableAt(currentIndex);
            dumpTable(currentTable, 0);
         }
         else {
            System.err.println("No table in current position");
         }
      }
   }

   /**
    * Checks whether newChildNode may be inserted into insertionNode, either
    * directly or via an ancestor of insertionNode with the same tag name.
    */
   public static boolean isAllowedChild(HtmlElement insertionNode, HtmlElement newChildNode) {
      HtmlElement existingElement = null;
      // Evaluated as A || (B && C): true if insertionNode includes the new child, or if an
      // ancestor with the child's tag name exists and includes it. The assignment inside the
      // condition keeps that ancestor for the second test.
      if ( (insertionNode.includes(newChildNode)) ||
         (null != (existingElement = insertionNode.findAncestor(
                newChildNode.getTagName()))) &&
          existingElement.includes(newChildNode)) {
         return true;
      }
      return false;
   }

   /**
    * Removes all children of node. Unless force is set, children that are
    * both read only areas and locked are kept.
    */
   public static void removeChildNodes(DocumentNode node, boolean force,
                                       boolean reallyRemove) {
      // A null node does nothing, and so does a node whose child list is null.
      if (node == null) {
         return;
      }
      HtmlElement selectedNode;
      NodeList2 list = node.getChildNodes();
      if (null != list) {
         // i moves past a child only when that child is kept. After a removal the same index is
         // read again.
         for (int i = 0; i < list.size(); ) {
            selectedNode = (HtmlElement)list.elementAt(i);
            if ( (force || !selectedNode.isReadOnlyArea() ||
                  !selectedNode.isLocked())) {
               node.removeChild(selectedNode, reallyRemove);
            }
            else {
               i++;
            }
         }
      }
   }

   /**
    * Check whether this ToolbarItem represents a placeholder.
    */
   public static boolean isPlaceholderPosition(CharElement cvi) {
      // Only ToolbarItem instances can match, and they must be both a placeholder and empty.
      if (cvi instanceof ToolbarItem) {
         ToolbarItem element = (ToolbarItem)cvi;
         if (element.isPlaceholder() &&
             element.isEmpty()) {
            return true;
         }
      }
      return false;
   }

   /*
    * Inserts node2 into node1 at the place matching the split position of the
    * current paragraph.
    *
    * @param document the HtmlDocument where this method is used
    * @param p1 current paragraph
    * @param node1 node containing current paragraph
    * @param node2 the currently assigned parent node of the prospective new paragraph
    * @param startCHV first index to inspect
    */
   public static DocumentNode handleParagraphSplit(HtmlDocument document,
                                                ListableElement p1,
                                                DocumentNode node1,
                                                DocumentNode node2,
                                                int startCHV) {
      int endParV = p1.getEnd();
      CharElement chv = null;
      DocumentNode nodeIter;
      int i;

      // The first position whose markup is not node1 decides: if that markup is an ancestor of
      // node1, node2 is appended; if it lies inside node1, node2 goes before node1's child on that
      // path; any other markup appends node2. Positions marked with node1 itself are skipped.
      for (i = startCHV; i < endParV; i++) {
         chv = document.getCharacter(i);
         if (node1.isDescendantOf(chv.getMarkup())) {
            node1.appendChild(node2);
            return node2;
         }
         else if (chv.getMarkup().isDescendantOf(node1)) {
            nodeIter = chv.getMarkup();
            // Climbs to the direct child of node1 that holds the markup. If getParent2 throws, the
            // stack trace is printed and the markup itself becomes the insertion point.
            while (nodeIter.getParent2() != node1) {
               try {
                  nodeIter = nodeIter.getParent2();
               }
               catch (Exception e) {
                  e.printStackTrace();
                  nodeIter = chv.getMarkup();
                  break;
               }
            }
            node1.insertBefore(node2, nodeIter);
            return node2;
         }
         else if (chv.getMarkup() != node1) {
            node1.appendChild(node2);
            return node2;
         }
      }

      // Reached only when every scanned position carried node1. When the paragraph's node has an
      // HtmlElement2 child, node1 is that node and the next paragraph lies inside it, node2 goes
      // before the child of node1 holding the first position in the next paragraph not marked with
      // node1. In every other case node2 is appended.
      if (containsTextNode(p1)) {
         ListableElement nextPar = document.layout.next(p1);
         if ( (node1 == p1.getNode()) && (nextPar != null)) {
            if ( ( (HtmlElement)nextPar.getNode()).isDescendantOf(node1)) {
               nodeIter = null;
               int nextStartCHV = nextPar.getStart();
               int nextEndCHV = nextPar.getEnd();
               // nodeIter stays null when every position of the next paragraph is marked with
               // node1. Markup outside node1 is used as it is, without climbing.
               for (int k = nextStartCHV; k < nextEndCHV; k++) {
                  chv = document.getCharacter(k);
                  if (!chv.getMarkup().equals(node1)) {
                     nodeIter = chv.getMarkup();
                     if (nodeIter.isDescendantOf(node1)) {
                        while (!nodeIter.getParent2().equals(node1)) {
                           nodeIter = nodeIter.getParent2();
                        }
                     }
                     break;
                  }
               }
               node1.insertBefore(node2, nodeIter);
               return node2;
            }
            else {
               node1.appendChild(node2);
            }
         }
         else {
            node1.appendChild(node2);
         }
      }
      else {
         node1.appendChild(node2);
      }
      return node2;
   }

   /**
    * Checks whether the node of the paragraph has a direct child that is an HtmlElement2.
    */
   public static boolean containsTextNode(ListableElement p1) {
      HtmlElement docIterNode = (HtmlElement)p1.getNode();
      Enumeration children;
      // If reading the child list throws, the result is false.
      try {
         children = docIterNode.getChildNodes().elements();
      }
      catch (Exception e) {return false;}
      while (children.hasMoreElements()) {
         if ((HtmlElement)children.nextElement() instanceof HtmlElement2) {
            return true;
         }
      }
      return false;
   }

   /**
    * Gives the paragraphs between the offsets a and b the list kind of the list
    * they stand in now that a deletion has joined or split lists.
    */
   public static void repairLists(int a, int b, HtmlDocument document) {
      // The range starts at the smaller offset and spans |a - b| + 1 positions, so both ends are
      // included. For example, a = 12 and b = 5 give start 5 and length 8, which covers positions
      // 5 to 12.
      ListableElement[] spans = document.getSpansInRange(Math.min(a, b), Math.abs(a - b) + 1);
      for (int i = 0; i < spans.length; i++) {
         document.setListType(spans[i]);
      }
   }

   /**
    * Checks whether the paragraph may not be changed: its node is read only, or
    * it is at an edge of a read only area (index as in isEdgeParagraph).
    */
   public static boolean isLocked(HtmlDocument document, ListableElement p1, int index) {
      // The read-only test uses the paragraph's markup, while the edge test uses its node.
      return ((HtmlElement)p1.getMarkup()).isReadOnlyElement() || isEdgeParagraph(document, p1, index);
   }

   /**
    * Checks whether p1 is at an edge of its read only area node.
    * index 0 = start or end, 1 = start, 2 = end.
    */
   public static boolean isEdgeParagraph(HtmlDocument document,
                                         ListableElement p1,
                                         int index) {
      if (p1 == null) {
         return false;
      }
      DocumentNode node1 = p1.getNode();
      ListableElement p2 = document.layout.previous(p1);
      ListableElement p3 = document.layout.next(p1);
      boolean startP = false;
      boolean endP = false;
      // Only paragraphs whose node is a read only area can be at an edge.
      if (!((HtmlElement)node1).isReadOnlyArea()) {
         return false;
      }
      // A start edge means there is no previous paragraph, or the previous paragraph's node does
      // not include this one's node.
      if ( (p2 == null) || !(p2.getNode().includes(node1))) {
         startP = true;
      }
      // Evaluated as (no next) || (next excludes node1 && (no previous || previous includes
      // node1)). So the first paragraph of a document, followed by one outside the area, is an end
      // edge too.
      if ((p3 == null) || !(p3.getNode().includes(node1)) && ((p2 == null) || (p2.getNode().includes(node1)))) {
         endP = true;
      }
      // A paragraph whose neighbours both exist and both exclude its node is the whole area, and
      // it is both start and end.
      if ((p2 != null) &&
          !(p2.getNode().includes(node1)) &&
          (p3 != null) &&
          !(p3.getNode().includes(node1))) {
         startP = true;
         endP = true;
      }
      // index 0 accepts either flag, 1 only the start, 2 only the end. Any other index gives
      // false.
      if (((index == 0) && (startP || endP)) ||
          ((index == 1) && (startP)) ||
          ((index == 2) && (endP)) ||
          ((index == 2) && (endP) && (startP))) {
         return true;
      }
      return false;
   }

   /**
    * Counts the following (at the start of the area) or preceding paragraphs
    * that lie inside the node of the given paragraph.
    */
   public static int countSiblingParagraphs(HtmlDocument document, ListableElement selectedP) {
      DocumentNode outerNode = selectedP.getNode();
      int cnt = 0;
      // A non-block node or one without children gives 0.
      if (!((HtmlElement)outerNode).isBlockElement()) {
         return 0;
      }
      if (!outerNode.hasChildren()) {
         return 0;
      }
      // At a start edge it counts following paragraphs whose node includes the outer node, and
      // otherwise it counts preceding ones. For example, if the next two paragraphs pass the test
      // and the third does not, the result is 2.
      if (DocumentEditor.isEdgeParagraph(document, selectedP, 1)) {
         ListableElement currentP = document.layout.next(selectedP);
         while ( (null != currentP) && currentP.getNode().includes(outerNode)) {
            cnt++;
            currentP = document.layout.next(currentP);
         }
      }
      else {
         ListableElement currentP = document.layout.previous(selectedP);
         while ( (null != currentP) && currentP.getNode().includes(outerNode)) {
            cnt++;
            currentP = document.layout.previous(currentP);
         }
      }
      return cnt;
   }

   /**
    * Returns the level of table nesting that a given <code>TableElement</code>
    * is contained within.
    *
    * @param table the <code>TableElement</code> to check the nesting level of.
    * @return the number of <code>HtmlElement</code>s named "table" that are in
    * the ancestor hierarchy of the given <code>TableElement</code>'s node.
    */
   public static int countNestedTables(TableElement table) {
      int cnt = 0;
      HtmlElement docNode = table.getNode();
      // Each table found by searchUpward counts and becomes the starting point of the next search.
      // The loop ends when the search returns null.
      while (null != (docNode = docNode.searchUpward("table", null, false, null))) {
         cnt++;
      }
      return cnt;
   }

   /**
    * Finds the range of positions belonging to the anchor found at
    * <code>anchorCvi</code>.
    * @param anchorCvi position where the anchor is found
    * @param document document that will be scanned
    * @return range covered by the anchor, or null if there is no anchor at anchorCvi.
    */
   public static Point findAnchorRange(int anchorCvi, DocumentModel2 document) {
      // The anchor is the "a" element at or above the node at the given position. Without one the
      // result is null.
      HtmlElement anchorHtmlElement = ((HtmlElement)document.getCharacter(anchorCvi).getNode()).findSelfOrAncestor("a");
      if (null == anchorHtmlElement) {
         return null;
      }
      Point anchor = new Point();
      int loopCvi = anchorCvi;
      // Walks left from anchorCvi, with loopCvi always one below the checked position. Example:
      // with the anchor on positions 5 to 9 and anchorCvi 7, positions 7, 6 and 5 pass and 4
      // fails, so loopCvi 3 plus 2 gives 5.
      while (true) {
         int checkCvi = loopCvi;
         loopCvi = checkCvi - 1;
         HtmlElement anchorCheck = ((HtmlElement)document.getCharacter(checkCvi).getNode()).findSelfOrAncestor("a");
         if ((null == anchorCheck) || !anchorCheck.includes(anchorHtmlElement)) {
            // first position of the anchor is the one after checkCvi
            loopCvi += 2;
            break;
         }
         // If the checked position is the document start and still lies in the anchor, loopCvi is
         // raised back to that position.
         if (loopCvi < document.getStart()) {
            loopCvi++;
            break;
         }
      }
      anchor.x = loopCvi;
      loopCvi = anchorCvi;
      HtmlElement anchorCheck;
      // Walks right while the position lies in the anchor and loopCvi is at most the document
      // length. Example: 8 and 9 pass and 10 fails, so 10 minus 1 gives 9.
      do {
         loopCvi++;
         anchorCheck = ((HtmlElement)document.getCharacter(loopCvi).getNode()).findSelfOrAncestor("a");
      } while ((loopCvi <= document.getLength()) && (null != anchorCheck) && anchorCheck.includes(anchorHtmlElement));
      //last position of the anchor found
      loopCvi--;
      anchor.y = loopCvi;

      return anchor;
   }
}
