/*
 * Deletes a run of characters from an HtmlDocument and keeps four structures in step: the
 * character list, the paragraph layout, the table cells and the markup tree. editRange is the
 * entry point. It checks and widens the range, collects paired markers that straddle it, and
 * removes whole tables first. It then deletes one character per loop step: ordinary characters go
 * to adjustNode, while line breaks, rules and special markers go to editAt or buildEdit, which
 * join paragraphs through mergeCell and its helpers. Afterwards it rewrites bare divs, drops
 * orphaned partner markers, repairs lists, moves markers and joins neighbouring paragraphs that
 * now share markup. The fields are scratch state that editRange resets and the helpers read, so
 * one instance cannot run two edits at the same time.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.util.NodeList2;

import java.awt.Point;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One instance serves one document; the per-edit fields below are overwritten by every editRange
 * call, so helper methods are only meaningful while editRange is running.
 */
class ElementEditor {

    /**
     * Set by the constructor and cleared by dispose; every method dereferences it, so no method
     * can be called after dispose.
     */
    private HtmlDocument document;

    /**
     * Number of locked markers found by the last range collection
     */
    private int pendingCount;

    private boolean preserveCells;

    /**
     * The offset in the document at which the editing must commence
     */
    private int startOffset;

    /**
     * The length of the section that is to be considered for this edit
     */
    private int length;

    /**
     * Count how many characters have been removed by this edit.
     */
    private int changeCount;

    /**
     * Result of collectRanges, or null when the range holds no unpaired or locked markers; when
     * non-null, editRange hands its points to buildEditCounter and its paragraphs to finishEdit.
     */
    private EditRecord pendingEdit;

    /**
     * The paragraphs that have been affected by the modification
     */
    private ListableElement[] affectedCells;

    private int mergeCount;

    private int anchor;
    private Point[] selectionPoints;
    /**
     * Index of the first locked ToolbarItem kept by adjustNode, or -1; when set, editRange moves
     * startOffset back to it before building the result.
     */
    private int markIndex;

    /**
     * Set by adjustNode when a locked marker is kept and by editAt after it removes rule
     * characters; editRange reads it once and clears it.
     */
    private boolean skipNext = false;
    /**
     * Number of rule characters editAt removed ahead of the cursor; editRange either adds it to
     * the loop counter or drops one from the count, then zeroes it.
     */
    private int removedCount = 0;
    /**
     * When non-zero, editAt subtracts it from the index of the paragraph pair it merges and
     * editRange subtracts it from startOffset, then resets it to zero.
     */
    private int offsetAdjust = 0;
    /**
     * Set by editAt when an embedded special marker must stay; editRange then steps over that
     * character and clears the flag.
     */
    private boolean stopped = false;
    /**
     * Counts structural changes located before the edit position (markers removed or moved,
     * paragraphs joined before startOffset); a non-zero value is attached to the final record as
     * Integer data.
     */
    private int editCount = 0;

    ElementEditor(HtmlDocument document) {
        this.document = document;
    }

    /**
     * Joins the paragraph that starts at endIdx into element, the paragraph whose line break sits
     * at startIdx, by moving DOM children and re-pointing character markup. The branch is chosen
     * by element's span, by whether the next markup is block flow, and by whether each paragraph's
     * kind is 6 or 8. When both or neither kind matches, content moves directly; the mixed case
     * also handles a read-only executable ToolbarItem right after the break. Unless that case
     * already removed the next markup, node.adopt runs at the end with the markup of the paragraph
     * after the pair as reference.
     */
    private void mergeCell(int startIdx, int endIdx, ListableElement element) {
        ListableElement nextElement = document.spanAt(endIdx);
        DocumentNode node = element.getMarkup();
        DocumentNode nextMarkup = nextElement.getMarkup();
        DocumentNode followingMarkup = null;
        boolean movedIntoParent = false;
        boolean splitHandled = false;
        // Remembers the markup of the paragraph after nextElement, when one exists before the
        // document end, so the final adopt call has a reference node to place content against.
        if (document.getLength() > nextElement.getEndIndex() && document.layout.next(nextElement) != null) {
            followingMarkup = document.layout.next(nextElement).getMarkup();
        }
        // True when nextElement's kind is 6 or 8; the double negation reads as "kind is 6 or kind
        // is 8".
        boolean m2 = !(nextElement.getKind() != 6 && nextElement.getKind() != 8);
        // Same test for element; m1 and m2 together select one of the three branches below.
        boolean m1 = !(element.getKind() != 6 && element.getKind() != 8);
        // A span of 1 takes the shortcut: element may take over all of nextElement's formatting
        // and markup, and its old markup is handed to the next markup with adopt, so none of the
        // character loops below run.
        if (element.getSpan() == 1) {
            // Formatting is copied unless all four hold: element's markup is an li, nextElement's
            // span is also 1, the next markup is not inside the li, and the li has a text node;
            // only that list-item case keeps its own settings.
            if (!((HtmlElement) node).getTagName().equals("li") || nextElement.getSpan() != 1
                    || nextMarkup.isDescendantOf(node)
                    || !DocumentEditor.containsTextNode(element)) {
                element.setStyle(nextElement.getStyle());
                element.setColumn(nextElement.getColumn());
                element.setIndent(nextElement.getIndent());
                element.setSpacing(nextElement.getSpacing());
                element.setDepth(nextElement.getDepth());
                element.setOffset(nextElement.getOffset());
                element.setKind(nextElement.getKind());
                element.setStyleSpec(nextElement.getStyleSpec());
                element.setMarkup(nextMarkup);
            }
            DocumentNode prevNode = null;
            // At document start there is no previous character, so adopt receives null as
            // reference.
            if (0 < startIdx) {
                prevNode = document.spanAt(startIdx - 1).getMarkup();
            }
            nextMarkup.adopt(node, prevNode);
            return;
        }
        // Next paragraphs whose markup is block flow are handled by mergeCellInto, which then
        // reaches the final adopt unless an early return was taken there.
        if (((HtmlElement) nextMarkup).isBlockFlow()) {
            mergeCellInto(startIdx, element, nextElement);
        } else if (m1 && m2) {
            // Both paragraphs already share one markup element, so there is nothing to move and
            // only the final adopt runs.
            if (nextMarkup != node) {
                int endIndex = nextElement.getEndIndex();
                boolean f = element.isFlagged();
                // For a flagged element whose next markup is a text block, endIndex is pushed past
                // every following span that lies inside that block or still points at the next
                // markup; those spans are re-pointed to node. For example, if nextElement ends at
                // 20 and the two following spans inside the block end at 30 and 40, endIndex
                // becomes 40.
                if (f) {
                    DocumentNode item = nextElement.getMarkup();
                    ListableElement span = nextElement;
                    int lastEnd = endIndex;
                    if (((HtmlElement) item).isTextBlock()) {
                        while (true) {
                            span = document.layout.next(span);
                            if (span == null || !span.getMarkup().isDescendantOf(item) && span.getMarkup() != nextMarkup) {
                                break;
                            }
                            lastEnd = span.getEndIndex();
                            if (span.getMarkup() == nextMarkup) {
                                span.setMarkup(node);
                            }
                        }
                        endIndex = lastEnd;
                    }
                }
                // Each character still on the next markup moves to node. Others are traced up to
                // their ancestor whose parent is an HtmlElement2, and that ancestor is moved when
                // it is a direct child of the next markup. A node without a parent ends the whole
                // method, which also skips the final adopt.
                for (int i = nextElement.getStartIndex(); i < endIndex; i++) {
                    CharElement element1 = document.getCharacter(i);
                    DocumentNode element2 = element1.getMarkup();
                    if (element2 == nextMarkup) {
                        element1.setMarkup(node);
                    } else {
                        if (element2 == null || element2.getParent() == null) {
                            return;
                        }
                        // Climbs until the parent is an HtmlElement2 block, giving the top inline
                        // node under it.
                        while (!(element2.getParent() instanceof HtmlElement2)) {
                            element2 = element2.getParent();
                            if (element2 == null || element2.getParent() == null) {
                                return;
                            }
                        }
                        if (element2.getParent() == nextMarkup) {
                            // For body, td or th the insertion point comes from findListParent;
                            // for other containers it is the sibling after the element found by
                            // findMatchingElement, so moved content lands after the matching
                            // element instead of at the end.
                            if (m1 && !f) {
                                DocumentNode insert;
                                if (!((HtmlElement) node).getTagName().equals("body") && !((HtmlElement) node).getTagName().equals("td")
                                        && !((HtmlElement) node).getTagName().equals("th")) {
                                    insert = document.findMatchingElement((HtmlElement) node, element);
                                    if (insert != null) {
                                        insert = insert.getNextSibling();
                                    }
                                } else {
                                    insert = findListParent(startIdx, element);
                                }
                                node.insertBefore(nextMarkup.removeChild(element2, false), insert);
                            } else {
                                node.appendChild(nextMarkup.removeChild(element2, false));
                            }
                        } else if (!element2.isDescendantOf(node) && f) {
                            // Climbs to the ancestor that is a direct child of the next markup,
                            // then appends that ancestor to node.
                            for (; element2 != null && element2.getParent() != null && element2.getParent() != nextMarkup; element2 = element2.getParent()) {}
                            node.appendChild(nextMarkup.removeChild(element2, false));
                        }
                    }
                }
            }
        } else if (!m1 && !m2) {
            // Neither kind is 6 or 8: children move unless the next paragraph starts with a
            // HorizontalRule or node already lies within the next markup; characters on the next
            // markup are re-pointed in either case.
            if (!(document.getCharacter(nextElement.getStartIndex()) instanceof HorizontalRule) && !node.isWithin(nextMarkup)) {
                DocumentEditor.moveChildrenInto(nextMarkup, node, document);
            }
            int endIndex = nextElement.getEndIndex();
            for (int i = nextElement.getStartIndex(); i < endIndex; i++) {
                CharElement element1 = document.getCharacter(i);
                if (element1.getMarkup() == nextMarkup) {
                    element1.setMarkup(node);
                }
            }
        } else {
            // Mixed case: the character right after the break decides whether the paired-marker
            // split below applies; if it has no markup, nothing is merged and adopt is skipped.
            CharElement firstChar = document.getCharacter(startIdx + 1);
            if (firstChar.getMarkup() == null) {
                return;
            }
            DocumentNode insert1 = null;
            DocumentNode parent = node.getParent();
            int paraEnd;
            // An executable read-only ToolbarItem starts a marked region whose partner closes it;
            // paraEnd becomes the end of the partner's paragraph and insert1 the node after that
            // paragraph's markup.
            if (firstChar instanceof ToolbarItem && ((ToolbarItem) firstChar).isExecutable() && ((ToolbarItem) firstChar).isReadOnly()) {
                ToolbarItem partner = ((ToolbarItem) firstChar).getPrevious();
                int partnerIdx = document.indexOf(partner);
                paraEnd = document.spanAt(partnerIdx).getEndIndex();
                insert1 = document.spanAt(partnerIdx).getMarkup().getNextSibling();
                // movedIntoParent records whether the marker's markup holds any HtmlElement2
                // child; it later sends moved nodes into node's parent and can clear
                // followingMarkup.
                NodeList2 children = ((HtmlElement) firstChar.getMarkup()).getChildren();
                if (children != null) {
                    Enumeration enumeration = children.elements();
                    while (enumeration.hasMoreElements()) {
                        if ((DocumentNode) enumeration.nextElement() instanceof HtmlElement2) {
                            movedIntoParent = true;
                            break;
                        }
                    }
                }
                // From here the next markup is dissolved into node's parent, and the generic loop
                // and final adopt are skipped.
                splitHandled = true;
                // With no node after the region, moveChildrenInto is used; otherwise
                // transferChildrenInOrder is used, before the next markup itself is detached.
                if (insert1 == null) {
                    DocumentEditor.moveChildrenInto(nextMarkup, parent, document);
                } else {
                    DocumentEditor.transferChildrenInOrder(nextMarkup, parent, document);
                }
                parent.removeChild(nextMarkup, false);
                // Characters that still point at the detached markup are re-pointed: line breaks
                // go to node's parent, executable read-only ToolbarItems and their partners lose
                // their markup, and all others go to node.
                for (int i = startIdx + 1; i < paraEnd; i++) {
                    if (document.getCharacter(i).getMarkup() == nextMarkup) {
                        if (document.getCharacter(i).getCharacter() == '\n') {
                            document.getCharacter(i).setMarkup(parent);
                        } else if (document.getCharacter(i) instanceof ToolbarItem && ((ToolbarItem) document.getCharacter(i)).isExecutable()
                                && ((ToolbarItem) document.getCharacter(i)).isReadOnly()) {
                            document.getCharacter(i).setMarkup(null);
                            ((ToolbarItem) document.getCharacter(i)).getPrevious().setMarkup((DocumentNode) null);
                        } else {
                            document.getCharacter(i).setMarkup(node);
                        }
                    }
                }
                // A DummyCharElement closing the region also belongs to the parent.
                if (document.getCharacter(paraEnd - 1) instanceof DummyCharElement) {
                    document.getCharacter(paraEnd - 1).setMarkup(parent);
                }
            } else {
                paraEnd = nextElement.getEndIndex();
            }
            // A paragraph ending at the document length is shortened by one so the loop below
            // stops before the last character.
            if (paraEnd == document.getLength()) {
                paraEnd--;
            }
            DocumentNode insert = null;
            // Moved nodes are inserted either after the element that matches node, after the top
            // block found by findListParent for body, td or th, or at HtmlElement.insertionPoint
            // for a flagged element with text; otherwise insert stays null.
            if (m1 && !element.isFlagged() && !((HtmlElement) node).isBlockFlow()) {
                if (!((HtmlElement) node).getTagName().equals("body") && !((HtmlElement) node).getTagName().equals("td")
                        && !((HtmlElement) node).getTagName().equals("th")) {
                    insert = document.findMatchingElement((HtmlElement) node, element);
                    if (insert != null) {
                        insert = insert.getNextSibling();
                    }
                } else {
                    insert = findListParent(startIdx, element);
                }
            } else if (m1 && element.isFlagged() && DocumentEditor.containsTextNode(element)) {
                insert = HtmlElement.insertionPoint(node, nextMarkup);
            }
            // When splitHandled is true this loop visits the range but does nothing, because the
            // split branch already re-pointed it.
            for (int i = nextElement.getStartIndex(); i < paraEnd; i++) {
                if (!splitHandled) {
                    CharElement ch = document.getCharacter(i);
                    DocumentNode currentNode = ch.getMarkup();
                    // Executable ToolbarItems that still point at the next markup are left alone.
                    if (!(ch instanceof ToolbarItem) || !((ToolbarItem) ch).isExecutable() || currentNode != nextMarkup) {
                        if (currentNode == nextMarkup && !(ch instanceof HorizontalRule)) {
                            ch.setMarkup(node);
                        } else if (currentNode != null) {
                            // Characters nested deeper than the next markup are traced up to the
                            // top node under an HtmlElement2 or body; that node is moved only if
                            // it is a direct child of the next markup, and continue keeps the
                            // direct-child branch below from running for it.
                            if (currentNode.getParent() != nextMarkup) {
                                while (!(currentNode.getParent() instanceof HtmlElement2)
                                        && !((HtmlElement) currentNode).getTagName().equals("body")) {
                                    currentNode = currentNode.getParent();
                                    if (currentNode == null) {
                                        break;
                                    }
                                }
                                if (currentNode != null && currentNode.getParent() == nextMarkup) {
                                    if (m1) {
                                        node.insertBefore(nextMarkup.removeChild(currentNode, false), insert);
                                    } else {
                                        node.appendChild(nextMarkup.removeChild(currentNode, false));
                                    }
                                    // Moved subtrees are restyled with the document's font caches
                                    // so their layout reflects the new parent.
                                    DocumentEditor.applyStylesRecursively((HtmlElement) currentNode, document.domDocument.getFontCache(),
                                            document.domDocument.getFontMetricsCache(), document.editor);
                                }
                                continue;
                            }
                            // Direct children of the next markup go before insert when m1 holds,
                            // go into node's parent before insert1 when the marker held blocks, or
                            // are appended to node; for a HorizontalRule, node itself is removed
                            // from its parent.
                            if (m1) {
                                node.insertBefore(nextMarkup.removeChild(currentNode, false), insert);
                            } else if (ch instanceof HorizontalRule) {
                                node.getParent().removeChild(node, true);
                            } else if (movedIntoParent) {
                                parent.insertBefore(nextMarkup.removeChild(currentNode, false), insert1);
                            } else {
                                node.appendChild(nextMarkup.removeChild(currentNode, false));
                            }
                            DocumentEditor.applyStylesRecursively((HtmlElement) currentNode, document.domDocument.getFontCache(),
                                    document.domDocument.getFontMetricsCache(), document.editor);
                        }
                    }
                }
            }
        }
        // If the following paragraph's markup lay inside a next markup that is not td, body or th,
        // and content moved into the parent, that markup is no longer a valid reference, so adopt
        // gets null.
        String node_tagname = ((HtmlElement) nextMarkup).getTagName();
        if (!node_tagname.equals("td")
                && !node_tagname.equals("body")
                && !node_tagname.equals("th")
                && followingMarkup != null && movedIntoParent
                && followingMarkup.isWithin(nextMarkup)) {
            followingMarkup = null;
        }
        // Only reached when the split branch did not already remove the next markup from the tree.
        if (!splitHandled) {
            node.adopt(nextMarkup, followingMarkup);
        }
    }

    /**
     * Removes the line break at startIdx. When the character after it is in a table and the
     * current paragraph has span 1, the empty paragraph is merged into the next one within the
     * cell and the method returns a record, which ends editRange. Otherwise it calls editAt when
     * the break ends its paragraph or the next character starts a span, or when ch is a special
     * marker. editAt returns null on every path, so only the table branch yields a record.
     */
    private EditRecord buildEdit(CharElement ch, int cellCount, int startIdx) {
        EditRecord record = null;
        ListableElement e = document.layout.getParagraph(startIdx);
        TableElement table;
        if ((table = document.getTableAt(startIdx + 1)) != null) {
            // Only a paragraph of span 1 is merged here; other table cases skip straight to
            // returning a record.
            if (e.getSpan() == 1) {
                TableElement.CellElement cellElement = table.getCellAt(startIdx + 1);
                ListableElement[] pendingElements = document.layout.getParagraphs(startIdx, 2);
                document.layout.merge(pendingElements[0], pendingElements[1]);
                cellElement.removeParagraph(pendingElements[1]);
                document.layout.remove(pendingElements[1]);
                DocumentNode container_node1 = pendingElements[0].getMarkup();
                // The markup before the empty paragraph, or the root span's markup at index 0, is
                // the anchor used to find how far the empty markup chain may be removed.
                DocumentNode parentNode = startIdx > 0 ? document.getCharacter(startIdx - 1).getMarkup() : document.getRootSpan().getMarkup();
                DocumentNode container_node2 = pendingElements[1].getMarkup();
                // A null result means the markup tree and the character list disagree, and the
                // edit is aborted with an exception.
                DocumentNode commonAncestorNode = DocumentNode.findChildOf(parentNode, container_node1);
                if (commonAncestorNode == null) {
                    throw new IllegalArgumentException("Fatal Error in delete document");
                }
                DocumentNode parent;
                // Removes the emptied markup and each emptied ancestor, stopping at
                // commonAncestorNode or at the first node that still contains the next paragraph's
                // markup.
                for (; container_node1 != commonAncestorNode && !container_node2.isWithin(container_node1); container_node1 = parent) {
                    parent = container_node1.getParent();
                    parent.removeChild(container_node1, true);
                }
                // The surviving paragraph takes the next paragraph's markup and layout data before
                // it re-enters the cell.
                pendingElements[0].setMarkup(pendingElements[1].getMarkup());
                document.layout.transfer(pendingElements[1], pendingElements[0]);
                cellElement.addParagraph(pendingElements[0]);
                document.characters.get(startIdx);
                // Deletes the break character itself and counts it; the record length uses
                // changeCount.
                document.characters.removeAt(startIdx);
                document.layout.removeChars(startIdx, 1);
                changeCount++;
            }
            // With collected markers, their points are mapped first and that record is returned
            // instead of a plain format record.
            if (pendingEdit != null) {
                buildEditCounter(startIdx, changeCount, pendingEdit.getPoints());
                return pendingEdit;
            }
            return new EditRecord(startIdx, changeCount, affectedCells, EditRecord.FORMAT);
        }
        // A break at the paragraph end, or one whose next character starts a new span, marks a
        // real paragraph boundary that editAt must join.
        if (startIdx == e.getEndIndex() || startIdx + 1 == document.spanAt(startIdx + 1).getStartIndex()) {
            record = editAt(startIdx, false);
        }
        if (isSpecialNode(ch)) {
            record = editAt(startIdx, false);
        }
        if (record == null) {
            return null;
        }
        return record;
    }

    /**
     * Removes the paragraph boundary at startIdx and joins its paragraph with the next one. A
     * plain break is merged through mergeCell; a break followed by rules first deletes those rule
     * characters. A rule or special marker at startIdx has its markup detached, and the paragraph
     * takes either the parent element or the next paragraph's formatting. Then the two layout
     * paragraphs are merged and table cells updated, except for special markers.
     */
    private EditRecord editAt(int startIdx, boolean preserveCells) {
        CharElement index_char = document.getCharacter(startIdx);
        // hr_flag covers both rules and special markers; special_flag singles out the markers,
        // which are not merged in the layout at the end.
        boolean hr_flag = index_char instanceof HorizontalRule || isSpecialNode(index_char);
        boolean index_flag = false;
        ListableElement affectedNode = document.layout.getParagraph(startIdx);
        boolean special_flag = isSpecialNode(index_char);
        TableElement table = document.getTableAt(startIdx);
        if (!hr_flag) {
            if (!(document.getCharacter(startIdx + 1) instanceof HorizontalRule)
                    && !isSpecialNode(document.getCharacter(startIdx + 1))) {
                // Inspectable characters keep their markup; the layout merge below still runs for
                // them.
                if (!(document.getCharacter(startIdx) instanceof Inspectable)) {
                    mergeCell(startIdx, startIdx + 1, affectedNode);
                }
            } else if (startIdx != document.spanAt(startIdx).getStartIndex()) {
                while (changeCount <= length) {
                    DocumentNode markup = document.getCharacter(startIdx).getMarkup();
                    // In cell mode the rule's paragraph is first taken out of its table cell so
                    // the cell does not keep a reference to it.
                    if (preserveCells) {
                        ListableElement sibling2 = document.spanAt(startIdx + 1);
                        document.getTableAt(startIdx + 1).getCellAt(startIdx + 1).removeParagraph(sibling2);
                    }
                    CharElement removed = document.characters.get(startIdx + 1);
                    // The rule's markup is detached and the character reset before it leaves the
                    // list, so no markup keeps pointing at it.
                    removed.getMarkup().getParent().removeChild(removed.getMarkup(), false);
                    removed.reset();
                    document.characters.removeAt(startIdx + 1);
                    document.layout.removeChars(startIdx + 1, 1);
                    removedCount++;
                    changeCount++;
                    if (special_flag) {
                        document.getCharacter(startIdx + 1).setMarkup(markup);
                    }
                    // Signals editRange that characters ahead of the cursor were consumed, so it
                    // advances its counter by removedCount.
                    skipNext = true;
                    if (!(document.getCharacter(startIdx + 1) instanceof HorizontalRule)) {
                        break;
                    }
                }
                mergeCell(startIdx, startIdx + 1, affectedNode);
            } else {
                // A break at the very start of its span: after the layout merge the first
                // paragraph takes the second's markup and restyles it.
                index_flag = true;
                mergeCell(startIdx, startIdx + 1, affectedNode);
            }
        } else {
            DocumentNode markup2 = document.getCharacter(startIdx).getMarkup();
            ListableElement sibling3 = document.layout.getParagraph(startIdx + 1);
            if (preserveCells) {
                table = document.getTableAt(startIdx);
            }
            // A special marker outside cell mode unwraps its markup: embedded markup stops the
            // edit of this character; otherwise the paragraph moves to the parent element with
            // kind 8 for div, 7 for pre and 6 for anything else.
            if (special_flag && !this.preserveCells) {
                if (((HtmlElement) markup2).isEmbedded()) {
                    stopped = true;
                    return null;
                }
                HtmlElement markup4 = (HtmlElement) markup2.getParent();
                markup2.getParent().removeChild(markup2, false);
                affectedNode.setMarkup(markup4);
                if (markup4.getTagName().equals("div")) {
                    affectedNode.setKind((byte) 8);
                } else if (markup4.getTagName().equals("pre")) {
                    affectedNode.setKind((byte) 7);
                } else {
                    affectedNode.setKind((byte) 6);
                }
                // Every character in the paragraph is re-pointed because the marker's own markup
                // was just detached.
                for (int i = affectedNode.getStartIndex(); i < affectedNode.getEndIndex(); i++) {
                    document.getCharacter(i).setMarkup(markup4);
                }
            } else {
                // Rules and special markers in cell mode drop their markup and copy all formatting
                // from the next paragraph.
                if (markup2.getParent() != null) {
                    markup2.getParent().removeChild(markup2, false);
                }
                affectedNode.setMarkup(sibling3.getMarkup());
                affectedNode.setKind(sibling3.getKind());
                affectedNode.setStyleSpec(sibling3.getStyleSpec());
                affectedNode.setStyle(sibling3.getStyle());
                affectedNode.setColumn(sibling3.getColumn());
                affectedNode.setIndent(sibling3.getIndent());
                affectedNode.setSpacing(sibling3.getSpacing());
                affectedNode.setDepth(sibling3.getDepth());
                affectedNode.setOffset(sibling3.getOffset());
            }
        }
        int offsetValue = startIdx;
        if (offsetAdjust != 0) {
            offsetValue -= offsetAdjust;
        }
        ListableElement[] elementsFix = document.layout.getParagraphs(offsetValue, 2);
        // Special markers keep the two paragraphs separate in the layout.
        if (!special_flag) {
            document.layout.merge(elementsFix[0], elementsFix[1]);
            if (table != null) {
                TableElement.CellElement eRow1 = null;
                TableElement.CellElement eRow2 = null;
                // Any failure looking up the cells leaves them null, which falls back to removing
                // the second paragraph from the current cell.
                try {
                    eRow1 = document.getTableAt(elementsFix[1].getStartIndex()).getCellAt(elementsFix[1].getStartIndex());
                    eRow2 = table.getCellAt(startIdx);
                } catch (Exception ex) {
                }
                // When the second paragraph lives in a different cell, the merged first paragraph
                // moves into that cell; otherwise the second is just dropped from the shared cell.
                if (eRow1 != null && !eRow1.equals(eRow2)) {
                    eRow2.removeParagraph(elementsFix[0]);
                    eRow1.removeParagraph(elementsFix[1]);
                    eRow1.addParagraph(elementsFix[0]);
                } else {
                    table.getCellAt(startIdx).removeParagraph(elementsFix[1]);
                }
            }
            document.layout.remove(elementsFix[1]);
        }
        if (index_flag) {
            DocumentNode markup5 = elementsFix[1].getMarkup();
            elementsFix[0].setMarkup(markup5);
            ((HtmlElement) markup5).applyStyles(document.domDocument.getFontCache(), document.domDocument.getFontMetricsCache(), document.editor);
        }
        // The caller learns about merges through the shared fields, not through the return value.
        return null;
    }

    /**
     * Runs before the ordinary character at startIdx is deleted and detaches markup that would
     * become empty. It compares the character's markup with the markup of its neighbours
     * (previous_node, next_node) and removes the character's node or its topmost ancestor that no
     * neighbour shares. Marker characters take the Inspectable branch, which unwraps their markup
     * and re-points partner regions. It returns false only when index_char is a DummyCharElement
     * or startIdx is outside the list, which rebuilds the body and makes editRange stop its loop.
     */
    private boolean adjustNode(CharElement index_char, int cellCount, int startIdx) {
        DocumentNode markup1 = index_char.getMarkup();
        DocumentNode next_node = null;
        DocumentNode top_node = null;
        if (!(index_char instanceof DummyCharElement) && startIdx < document.characters.size()) {
            ListableElement sibling = document.spanAt(startIdx);
            // No next neighbour is computed when startIdx + 1 is the last index.
            if (startIdx + 1 != document.getLength() - 1) {
                int afterIdx = document.spanAt(startIdx + 1).getEndIndex();
                // Inside a paragraph, or before a marker without markup, the next neighbour is the
                // first character with markup after the run of bare markers, and only when the
                // next span ends where the current one does; otherwise it is null.
                if (startIdx != 0 && startIdx != sibling.getStartIndex()
                        || document.getCharacter(startIdx + 1) instanceof Inspectable && document.getCharacter(startIdx + 1).getMarkup() == null) {
                    if (afterIdx == sibling.getEndIndex()) {
                        int idx = startIdx + 1;
                        int end = sibling.getEndIndex();
                        for (; idx <= end; idx++) {
                            CharElement charAtBreak = document.getCharacter(idx);
                            if (!(charAtBreak instanceof Inspectable) || charAtBreak.getMarkup() != null) {
                                break;
                            }
                        }
                        next_node = document.getCharacter(idx).getMarkup();
                    } else {
                        next_node = null;
                    }
                } else {
                    next_node = document.getCharacter(startIdx + 1).getMarkup();
                }
            }
            if (markup1 != null && markup1.getParent() != null) {
                if (!(index_char instanceof Inspectable)) {
                    DocumentNode previous_node;
                    // Not at paragraph start: previous_node is the markup before startIdx, and
                    // top_node is its common ancestor with the character's markup, the highest
                    // point that removal may reach.
                    if (startIdx != 0 && startIdx != sibling.getStartIndex()) {
                        CharElement prev = document.getCharacter(startIdx - 1);
                        if (prev instanceof Inspectable) {
                            if (prev.getMarkup() != null) {
                                // A locked ToolbarItem whose markup lies inside the character's
                                // markup makes that markup count as the previous neighbour, so it
                                // is not removed.
                                if (prev instanceof ToolbarItem && ((ToolbarItem) prev).isLocked() && prev.getMarkup().isDescendantOf(markup1)) {
                                    previous_node = markup1;
                                } else {
                                    previous_node = document.getCharacter(startIdx - 1).getMarkup();
                                }
                            } else if (startIdx != document.getStart() && startIdx != sibling.getStart()) {
                                // A bare marker before startIdx is skipped by looking two
                                // characters back; an index error there falls back to the
                                // paragraph markup.
                                try {
                                    previous_node = document.getCharacter(startIdx - 2).getMarkup();
                                } catch (ArrayIndexOutOfBoundsException ex) {
                                    previous_node = sibling.getMarkup();
                                }
                            } else {
                                previous_node = sibling.getMarkup();
                            }
                        } else {
                            previous_node = document.getCharacter(startIdx - 1).getMarkup();
                        }
                        top_node = previous_node.commonAncestor(markup1);
                    } else if (!(markup1 instanceof HtmlElement2)) {
                        DocumentNode markup2 = markup1;
                        top_node = markup2;
                        while (markup2 != null && !(markup2.getParent() instanceof HtmlElement2)) {
                            top_node = markup2;
                            markup2 = markup2.getParent();
                            if (next_node != null && (next_node.isDescendantOf(top_node) || top_node.isDescendantOf(next_node))) {
                                break;
                            }
                        }
                        if (sibling.getKind() == 6 && top_node == null) {
                            top_node = markup1;
                        }
                        previous_node = sibling.getMarkup();
                        // Without a next neighbour, the climbed node counts as next unless the
                        // following character is a non-executable ToolbarItem, an ImageElement2,
                        // or a DummyCharElement on other markup.
                        if (next_node == null) {
                            CharElement after = document.getCharacter(startIdx + 1);
                            if (after != null && after instanceof Inspectable
                                    && (after instanceof ToolbarItem && !((ToolbarItem) after).isExecutable() || after instanceof ImageElement2)) {
                                next_node = null;
                            } else if (after instanceof DummyCharElement && after.getMarkup() != markup1) {
                                next_node = null;
                            } else {
                                next_node = markup2;
                            }
                        }
                        // The last character is re-pointed to its span's markup, since the
                        // removals below may detach what it pointed at.
                        document.getCharacter(document.getLength() - 1).setMarkup(document.spanAt(document.getLength() - 1).getMarkup());
                    } else {
                        previous_node = markup1;
                        next_node = markup1;
                    }
                    // Markup is removed only when neither neighbour lies within it, meaning this
                    // character is its last content.
                    if (next_node != null) {
                        if (!next_node.isWithin(markup1) && !previous_node.isWithin(markup1)) {
                            // For a lone child that is not top_node, top_node is reset to the
                            // highest ancestor below the old top_node whose parent does not
                            // contain the next neighbour, and that ancestor is removed.
                            if (markup1 != top_node && (previous_node == sibling.getMarkup() || !markup1.isDescendantOf(previous_node))
                                    && markup1.getNextSibling() == null && markup1.getPreviousSibling() == null) {
                                if (top_node != null && next_node.isWithin(top_node)) {
                                    DocumentNode limit = top_node;
                                    for (top_node = markup1; top_node != limit && !next_node.isWithin(top_node.getParent()); top_node = top_node.getParent()) {}
                                }
                                // An ImageElement3 removes its enclosing link when no neighbour is
                                // inside the link, otherwise only its own markup.
                                if (index_char instanceof ImageElement3) {
                                    DocumentNode e_imageElement = ((HtmlElement) markup1).findAncestor("a");
                                    if (!next_node.isWithin(e_imageElement) && !previous_node.isWithin(e_imageElement)) {
                                        e_imageElement.getParent().removeChild(e_imageElement, true);
                                    } else {
                                        markup1.getParent().removeChild(markup1, true);
                                    }
                                } else {
                                    top_node.getParent().removeChild(top_node, true);
                                }
                            } else if (index_char instanceof ImageElement3) {
                                DocumentNode e_imageElement = ((HtmlElement) markup1).findAncestor("a");
                                if (!next_node.isWithin(e_imageElement) && !previous_node.isWithin(e_imageElement)) {
                                    e_imageElement.getParent().removeChild(e_imageElement, true);
                                } else {
                                    markup1.getParent().removeChild(markup1, true);
                                }
                            } else {
                                markup1.getParent().removeChild(markup1, true);
                            }
                        }
                    } else if (!previous_node.isWithin(markup1)) {
                        // the element the characters before are in stays (the last element of the document emptied)
                        if (markup1 == top_node || previous_node.isWithin(top_node)) {
                            markup1.getParent().removeChild(markup1, true);
                        } else {
                            top_node.getParent().removeChild(top_node, true);
                        }
                    }
                } else if (index_char instanceof Inspectable) {
                    DocumentNode parentMarkup = null;
                    DocumentNode markup2 = index_char.getMarkup();
                    Inspectable marker = (Inspectable) index_char;
                    boolean f5 = false;
                    boolean f4 = false;
                    boolean f6 = false;
                    boolean f3 = false;
                    DocumentNode newMarkup = null;
                    // A locked ToolbarItem is kept: markIndex records the first one and skipNext
                    // tells editRange to step past it.
                    if (index_char instanceof ToolbarItem && ((ToolbarItem) index_char).isLocked() && !preserveCells) {
                        if (markIndex == -1) {
                            markIndex = startIdx;
                        }
                        skipNext = true;
                        return true;
                    }
                    // An icon image detaches its markup and each emptied ancestor while neither
                    // neighbour lies inside it, stopping at an HtmlElement2 block.
                    if (index_char instanceof ImageElement2 && ((ImageElement2) index_char).isIcon()) {
                        DocumentNode before;
                        if (startIdx == document.spanAt(startIdx).getStartIndex()) {
                            before = document.spanAt(startIdx).getMarkup();
                        } else {
                            before = document.getCharacter(startIdx - 1).getMarkup();
                        }
                        DocumentNode after;
                        if (startIdx == document.spanAt(startIdx).getEndIndex() - 1) {
                            after = document.spanAt(startIdx).getMarkup();
                        } else {
                            after = document.getCharacter(startIdx + 1).getMarkup();
                        }
                        if (markup2 != null && after != null && before != null) {
                            DocumentNode copyNode = markup2.getParent();
                            while (after != markup2 && !after.isDescendantOf(markup2)
                                    && before != markup2 && !before.isDescendantOf(markup2)) {
                                copyNode.removeChild(markup2, false);
                                if (copyNode instanceof HtmlElement2) {
                                    break;
                                }
                                markup2 = copyNode;
                                if (markup2 instanceof HtmlElement2) {
                                    break;
                                }
                                copyNode = copyNode.getParent();
                            }
                            return true;
                        }
                        return true;
                    }
                    // A marker whose markup is missing or detached has nothing to unwrap.
                    if (index_char.getMarkup() == null || index_char.getMarkup().getParent() == null) {
                        return true;
                    }
                    if (markup2 != null) {
                        parentMarkup = markup2.getParent();
                    }
                    // Editable markers strip their markup chain up to a neighbour's markup instead
                    // of unwrapping.
                    if (((Inspectable) index_char).isEditable()) {
                        return reparentSiblings(startIdx, index_char);
                    }
                    DocumentNode index_char_prev;
                    // index_char_prev is the markup before the marker; f5 marks the document and
                    // paragraph start, where the paragraph markup (or its parent for an executable
                    // ToolbarItem) is used.
                    if (startIdx == document.getStart() && startIdx == sibling.getStart()) {
                        if (document.getCharacter(startIdx) instanceof ToolbarItem && ((ToolbarItem) document.getCharacter(startIdx)).isExecutable()) {
                            index_char_prev = sibling.getMarkup().getParent();
                        } else {
                            index_char_prev = sibling.getMarkup();
                        }
                        f5 = true;
                    } else {
                        CharElement prev = document.getCharacter(startIdx - 1);
                        if (prev instanceof Inspectable) {
                            if (prev.getMarkup() != null) {
                                index_char_prev = prev.getMarkup();
                            } else if (startIdx != document.getStart() && startIdx != sibling.getStart()) {
                                if (startIdx - 2 < 0) {
                                    index_char_prev = document.getCharacter(startIdx - 1).getMarkup();
                                    if (index_char_prev == null) {
                                        return true;
                                    }
                                } else {
                                    index_char_prev = document.getCharacter(startIdx - 2).getMarkup();
                                }
                            } else {
                                index_char_prev = sibling.getMarkup();
                            }
                        } else {
                            index_char_prev = prev.getMarkup();
                        }
                    }
                    DocumentNode after_node;
                    // After the marker, the next character's markup is used unless it is the last
                    // index; f6 flags that case and uses the marker's own markup.
                    if (startIdx + 1 != document.getLength() - 1) {
                        after_node = document.getCharacter(startIdx + 1).getMarkup();
                    } else {
                        after_node = markup2;
                        f6 = true;
                    }
                    // f4 marks a read-only marker followed by a break, f3 a non-read-only marker
                    // preceded by one, and f7 an executable read-only ToolbarItem followed by a
                    // break; they select the re-pointing direction below.
                    boolean f2 = marker.isReadOnly();
                    boolean f7 = false;
                    if (!f6 && f2 && document.getCharacter(startIdx + 1).getCharacter() == '\n') {
                        f4 = true;
                    } else if (!f5 && !f2 && document.getCharacter(startIdx - 1).getCharacter() == '\n') {
                        f3 = true;
                    }
                    if (document.getCharacter(startIdx) instanceof ToolbarItem && f2 && ((ToolbarItem) marker).isExecutable()
                            && document.getCharacter(startIdx + 1).getCharacter() == '\n') {
                        f7 = true;
                    }
                    // An executable read-only ToolbarItem whose neighbours both sit on its markup
                    // only loses its partner's markup, and the document's last character is
                    // re-pointed when it is in the same paragraph.
                    if (markup2 == index_char_prev && markup2 == after_node && marker instanceof ToolbarItem
                            && ((ToolbarItem) marker).isExecutable() && ((ToolbarItem) marker).isReadOnly()) {
                        ((ToolbarItem) marker).getPrevious().setMarkup((DocumentNode) null);
                        int last = document.characters.size() - 1;
                        if (document.spanAt(last) == document.spanAt(startIdx)) {
                            document.getCharacter(last).setMarkup(markup2);
                        }
                        return true;
                    }
                    // Non-image markers are treated as ToolbarItems here. newMarkup is the markup
                    // that must survive the climb at the end: null when the partner is more than
                    // one character away outside a read-only area, the markup after the partner
                    // for read-only markers, or after_node otherwise.
                    if (!(index_char instanceof ImageElement2) && ((ToolbarItem) index_char).getPrevious() != null
                            && (((HtmlElement) markup2).isReadOnlyArea() || !(markup2 instanceof HtmlElement2))) {
                        ToolbarItem b = ((ToolbarItem) index_char).getPrevious();
                        int startIndex2 = document.indexOf(b);
                        Math.abs(startIndex2 - startIdx);
                        if (Math.abs(startIndex2 - startIdx) > 1 && !((HtmlElement) markup2).isReadOnlyArea()) {
                            newMarkup = null;
                        } else if (marker.isReadOnly()) {
                            int val = document.indexOf(b);
                            if (val + 1 != document.getLength() - 1) {
                                newMarkup = document.getCharacter(val + 1).getMarkup();
                            }
                            if (val + 1 == document.spanAt(val).getEndIndex() - 1) {
                                newMarkup = document.spanAt(val).getMarkup();
                            }
                        } else {
                            newMarkup = after_node;
                        }
                    }
                    // Walking backwards from startIdx - 1, characters on the marker's markup are
                    // moved to its parent, '\r' is skipped, and the walk stops at a marker on that
                    // markup or at index 0.
                    if ((index_char_prev.isWithin(markup2) || markup2 != null && f3) && !f7) {
                        int idx = startIdx - 1;
                        if (document.getCharacter(idx).getCharacter() == '\n') {
                            if (document.getCharacter(idx).getMarkup() == markup2) {
                                document.getCharacter(idx).setMarkup(parentMarkup);
                            }
                            idx--;
                        }
                        DocumentNode checkNode = document.getCharacter(idx).getMarkup();
                        while (checkNode == null || checkNode.isWithin(markup2)) {
                            CharElement charAt = document.getCharacter(idx);
                            if (charAt.getCharacter() == '\r') {
                                idx--;
                                continue;
                            }
                            if (charAt.getMarkup() == markup2) {
                                if (charAt instanceof Inspectable && !charAt.getMarkup().isDescendantOf(markup2)
                                        && (!(charAt instanceof ImageElement2) || !((ImageElement2) charAt).isIcon())) {
                                    charAt.setMarkup(null);
                                    break;
                                }
                                charAt.setMarkup(parentMarkup);
                            }
                            idx--;
                            checkNode = document.getCharacter(idx).getMarkup();
                            if (idx == 0) {
                                break;
                            }
                        }
                    } else if (after_node.isWithin(markup2) || markup2 != null && f4 || f7) {
                        int idx = startIdx + 1;
                        if (document.getCharacter(idx).getCharacter() == '\n') {
                            if (document.getCharacter(idx).getMarkup() == markup2) {
                                document.getCharacter(idx).setMarkup(parentMarkup);
                            }
                            idx++;
                        }
                        CharElement partner;
                        if (index_char instanceof ToolbarItem) {
                            partner = ((ToolbarItem) index_char).getPrevious();
                        } else {
                            partner = ((ImageElement2) index_char).getPreviousElement();
                        }
                        int endIndex = document.searchItem(partner, startIdx, true);
                        if (index_char instanceof ToolbarItem && ((ToolbarItem) index_char).isExecutable()) {
                            endIndex = document.spanAt(endIndex).getEndIndex();
                        }
                        while (idx <= endIndex) {
                            CharElement charAt = document.getCharacter(idx);
                            if (charAt.getCharacter() == '\r') {
                                idx++;
                                continue;
                            }
                            if (charAt.getMarkup() == markup2) {
                                if (charAt instanceof Inspectable && !charAt.getMarkup().isDescendantOf(markup2)
                                        && (!(charAt instanceof ImageElement2) || !((ImageElement2) charAt).isIcon())) {
                                    charAt.setMarkup(null);
                                    // The walk ends at the first such marker unless the deleted
                                    // marker is an executable ToolbarItem.
                                    if (!(marker instanceof ToolbarItem) || !(marker instanceof ToolbarItem) || !((ToolbarItem) marker).isExecutable()) {
                                        break;
                                    }
                                } else if (charAt.getCharacter() == '\n' && charAt.getMarkup() == markup2) {
                                    charAt.setMarkup(parentMarkup);
                                } else if (index_char instanceof ToolbarItem && ((ToolbarItem) index_char).isExecutable()
                                        && document.spanAt(idx).getMarkup() != markup2) {
                                    charAt.setMarkup(document.spanAt(idx).getMarkup());
                                } else {
                                    charAt.setMarkup(parentMarkup);
                                }
                            }
                            idx++;
                            if (idx == document.characters.size() - 1) {
                                break;
                            }
                        }
                        // The partner's markup is cleared because the region it closed no longer
                        // exists.
                        if (partner.getMarkup() != null) {
                            partner.setMarkup(null);
                        }
                    }
                    // For executable markers, every span between the marker and its partner that
                    // pointed at the removed markup is moved to the parent, and so are the last
                    // character and the break ending the marker's paragraph.
                    if (marker instanceof ToolbarItem && ((ToolbarItem) marker).isExecutable()) {
                        int last = document.characters.size() - 1;
                        int start1 = document.indexOf((ToolbarItem) marker);
                        int end1 = document.indexOf(((ToolbarItem) marker).getPrevious());
                        ListableElement[] tableCellArr;
                        if (start1 <= end1) {
                            tableCellArr = document.getSpansInRange(start1, end1 + 1);
                        } else {
                            tableCellArr = document.getSpansInRange(end1, start1 + 1);
                        }
                        for (int i = 0; i < tableCellArr.length; i++) {
                            if (tableCellArr[i].getMarkup() == markup2) {
                                tableCellArr[i].setMarkup(parentMarkup);
                            }
                        }
                        int breakIdx = document.spanAt(start1).getEndIndex() - 1;
                        if (document.getCharacter(last).getMarkup() == ((ToolbarItem) marker).getMarkup()) {
                            document.getCharacter(last).setMarkup(parentMarkup);
                        }
                        if (document.getCharacter(breakIdx).getCharacter() == '\n'
                                && document.getCharacter(breakIdx).getMarkup() == ((ToolbarItem) marker).getMarkup()) {
                            document.getCharacter(breakIdx).setMarkup(parentMarkup);
                        }
                    }
                    // The marker's children move into the parent and the markup is detached; with
                    // no newMarkup to keep, that is the end. Otherwise emptied ancestors are
                    // removed while neither newMarkup nor the previous markup lies inside them,
                    // stopping at an HtmlElement2.
                    if (markup2 != null) {
                        if (markup2.getNextSibling() == null) {
                            DocumentEditor.moveChildrenInto(markup2, parentMarkup, document);
                        } else {
                            DocumentEditor.transferChildrenInOrder(markup2, parentMarkup, document);
                        }
                        if (newMarkup == null) {
                            parentMarkup.removeChild(markup2, false);
                            return true;
                        }
                        while (newMarkup != markup2 && !newMarkup.isDescendantOf(markup2)
                                && index_char_prev != markup2 && !index_char_prev.isDescendantOf(markup2)) {
                            parentMarkup.removeChild(markup2, false);
                            markup2 = parentMarkup;
                            if (markup2 instanceof HtmlElement2) {
                                return true;
                            }
                            parentMarkup = parentMarkup.getParent();
                        }
                        return true;
                    }
                }
                return true;
            }
            return true;
        }
        // the end of the document was reached: rebuild the body around the first paragraph
        length = startIdx + length - cellCount;
        // The body is emptied and only the first paragraph's markup is put back; length is reset
        // so it covers what remains after startIdx.
        HtmlElement node = (HtmlElement) document.layout.getFirst().getMarkup();
        HtmlElement copyNode = node;
        HtmlElement body = node.findAncestor("body");
        if (body != null) {
            DocumentEditor.removeChildNodes(body, true, true);
            length = document.characters.size() - 1 - startIdx;
            body.appendChild((DocumentNode) copyNode);
        }
        return false;
    }

    /**
     * Removes an editable marker's markup, then each parent in turn, until the node reached equals
     * the markup of the neighbour before or after it. One of those neighbours must be an ancestor,
     * otherwise the climb runs past the root.
     */
    private boolean reparentSiblings(int startIdx, CharElement index_char) {
        ListableElement sibling = document.spanAt(startIdx);
        int firstIdx = sibling.getStartIndex();
        int lastIdx = sibling.getEndIndex() - 1;
        DocumentNode firstMarkup;
        // At paragraph start the paragraph's markup counts as the previous neighbour.
        if (firstIdx == startIdx) {
            firstMarkup = sibling.getMarkup();
        } else {
            firstMarkup = document.getCharacter(startIdx - 1).getMarkup();
        }
        DocumentNode nextMarkup;
        // When startIdx is the second-to-last character of the paragraph, the paragraph markup
        // counts as the next neighbour.
        if (lastIdx - 1 == startIdx) {
            nextMarkup = sibling.getMarkup();
        } else {
            nextMarkup = document.getCharacter(startIdx + 1).getMarkup();
        }
        DocumentNode oldMarkup = index_char.getMarkup();
        DocumentNode parentMarkup = oldMarkup.getParent();
        do {
            parentMarkup.removeChild(oldMarkup, true);
            oldMarkup = parentMarkup;
            parentMarkup = oldMarkup.getParent();
        } while (oldMarkup != firstMarkup && oldMarkup != nextMarkup);
        return true;
    }

    /**
     * Deletes endIdx characters starting at startIdx; despite its name, endIdx is a count (it
     * becomes length). It returns null when editing is refused and otherwise an EditRecord of the
     * change. The order is fixed: reset state, adjust the selection, pick the affected paragraphs,
     * handle cell ends, collect markers, remove tables, run the per-character loop, then finish.
     */
    public EditRecord editRange(int startIdx, int endIdx, boolean preserveCells) {
        // Cell mode skips the permission check; a refusal returns null before any state changes.
        if (!preserveCells && !document.canEdit(startIdx, endIdx, false, true)) {
            return null;
        }
        this.startOffset = startIdx;
        // A count of -1 is treated as an empty range.
        if (endIdx == -1) {
            endIdx = 0;
        }
        editCount = 0;
        // The spell-check tracker is told about the change before anything is removed.
        if (document.editor.getTracker().isSpellChecking()) {
            document.editor.getTracker().onChange(startIdx);
        }
        this.length = endIdx;
        changeCount = 0;
        this.preserveCells = preserveCells;
        pendingEdit = null;
        this.affectedCells = null;
        anchor = -1;
        mergeCount = 0;
        markIndex = -1;
        pendingEdit = null;
        ListableElement anchorElement = document.spanAt(startIdx);
        // adjustSelection may widen the range around read-only markers; a y of -1 refuses the
        // whole edit.
        Point selection = adjustSelection(startIdx, endIdx);
        if (selection != null) {
            if (selection.y == -1) {
                return null;
            }
            this.startOffset = selection.x;
            endIdx = selection.y;
        }
        boolean skipCollectRanges = false;
        CharElement terminalChar;
        // terminalChar is the last character to delete; an empty range at index 0 in cell mode
        // uses the start character to avoid index -1.
        if (this.startOffset + endIdx == 0 && preserveCells) {
            terminalChar = document.getCharacter(this.startOffset);
        } else {
            terminalChar = document.getCharacter(this.startOffset + endIdx - 1);
        }
        if (isSpecialNode(terminalChar)) {
            skipCollectRanges = true;
        }
        // When the range ends on a break, rule or special marker, one more character is included
        // so the paragraph after it is counted as affected.
        this.affectedCells = document.layout.getParagraphs(this.startOffset,
                terminalChar.getCharacter() != '\n' && !(terminalChar instanceof HorizontalRule) && !skipCollectRanges ? endIdx : endIdx + 1);
        if (!preserveCells) {
            // -1 means the range touches a locked area and is refused; 0 moves the start one
            // character forward, past a protection marker.
            int temp = hasBlockChild(this.affectedCells, endIdx);
            if (temp == -1) {
                return null;
            }
            if (temp == 0) {
                ++this.startOffset;
            }
            startIdx = this.startOffset;
        }
        // The paragraph before the start is also reported, unless it is locked, because joining
        // may change it.
        ListableElement anchorParent = document.layout.previous(anchorElement);
        if (anchorParent != null && !document.isLocked(anchorParent.getStartIndex())) {
            ListableElement[] withAnchor = new ListableElement[this.affectedCells.length + 1];
            withAnchor[0] = anchorParent;
            System.arraycopy(this.affectedCells, 0, withAnchor, 1, this.affectedCells.length);
            this.affectedCells = withAnchor;
        }
        if (!preserveCells && !isLineStart(startIdx, endIdx)) {
            return null;
        }
        TableElement table;
        TableElement.CellElement endCell;
        // the range ends with the end of a cell
        if ((table = document.getTableAt(this.startOffset)) != null && (endCell = table.getCellAt(startIdx + endIdx - 1)) != null
                && endCell.getEndIndex() == startIdx + endIdx && !preserveCells) {
            if (document.getCharacter(startIdx + endIdx - 1) instanceof HorizontalRule) {
                return insertParagraphAfterRule(startIdx, startIdx + endIdx - 1, endIdx);
            }
            EditRecord split = splitRange(startIdx, endIdx);
            if (split != null) {
                return split;
            }
            endIdx--;
        }
        // The last position is kept as an offset for repairLists after a marker edit.
        int i = document.getLastPosition(startIdx, true);
        // A single character before a rule inside a paragraph widens the affected paragraphs by
        // two and counts one extra change for the rule.
        if (startIdx != document.spanAt(startIdx).getStartIndex() && startIdx + 2 < document.getLength()
                && document.getCharacter(startIdx + 1) instanceof HorizontalRule && endIdx == 1) {
            this.affectedCells = document.layout.getParagraphs(startIdx, endIdx + 2);
            ++changeCount;
        } else {
            ListableElement last2 = this.affectedCells[this.affectedCells.length - 1];
            // If the last affected paragraph is an edge paragraph starting at or after the range
            // end, the range grows by one and the affected list reaches the ToolbarItem that pairs
            // with its first character.
            if (DocumentEditor.isEdgeParagraph(document, last2, 1) && startIdx + endIdx <= last2.getStartIndex()) {
                ListableElement next = document.layout.previous(last2);
                if (next != null && document.spanAt(startIdx).getSpan() != 1 && next.getEndIndex() == startIdx + endIdx
                        && document.spanAt(startIdx).getStartIndex() != startIdx) {
                    ToolbarItem tb = ((ToolbarItem) document.getCharacter(last2.getStartIndex())).getPrevious();
                    int c = document.characters.indexOf(tb);
                    this.affectedCells = document.layout.getParagraphs(this.startOffset, c - this.startOffset + 1);
                    ++endIdx;
                }
            } else if (document.layout.next(anchorElement) != null && ((HtmlElement) document.layout.next(anchorElement).getMarkup()).isBlockFlow()
                    && ((HtmlElement) anchorElement.getMarkup()).isBlockFlow()
                    && anchorElement.getMarkup().isDescendantOf(document.layout.next(anchorElement).getMarkup())
                    && startIdx == anchorElement.getEndIndex() - 1 && endIdx == 1) {
                if (document.getCharacter(last2.getStartIndex()) instanceof ToolbarItem) {
                    ToolbarItem tb = ((ToolbarItem) document.getCharacter(last2.getStartIndex())).getPrevious();
                    int c = document.characters.indexOf(tb);
                    this.affectedCells = document.layout.getParagraphs(this.startOffset, c - this.startOffset + 1);
                    ++endIdx;
                    --this.startOffset;
                } else {
                    --this.startOffset;
                    this.affectedCells = document.layout.getParagraphs(this.startOffset, endIdx + 1);
                    ++endIdx;
                }
            }
        }
        // Any failure while collecting marker ranges leaves pendingEdit null, and the edit
        // continues without marker handling.
        try {
            this.pendingEdit = collectRanges(this.startOffset, endIdx);
        } catch (Exception ex) {
        }
        // Tables lying wholly inside the range are removed first; a negative result means one may
        // not be deleted and the edit is refused. Their characters count as changes and reduce the
        // number of loop steps.
        int n2 = countCellsIn(preserveCells);
        if (n2 < 0) {
            return null;
        }
        changeCount += n2;
        // Each step deletes the character at startOffset, so the cursor stays put unless a
        // character is kept. For example, with 6 characters and one 3-character table removed, 3
        // steps remain.
        for (int n4 = 0; n4 < endIdx - n2; n4++) {
            String url;
            // The link target is captured before the markup changes so the editor's link entry can
            // be dropped once the LinkElement has lost its place in the tree.
            if (document.characters.get(this.startOffset) instanceof LinkElement && ((LinkElement) document.characters.get(this.startOffset)).getHref() != null) {
                url = ((LinkElement) document.characters.get(this.startOffset)).getHref();
            } else {
                url = null;
            }
            CharElement current = document.getCharacter(this.startOffset);
            // A DummyCharElement closes the document and ends the loop.
            if (current instanceof DummyCharElement) {
                break;
            }
            if (current.getCharacter() != '\n' && !(current instanceof HorizontalRule) && !isSpecialNode(current)) {
                // false from adjustNode means the end of the document was rebuilt, so the loop
                // stops.
                if (!adjustNode(current, n4, this.startOffset)) {
                    break;
                }
                if (this.skipNext) {
                    ++this.startOffset;
                    this.skipNext = false;
                    continue;
                }
            } else {
                // Breaks, rules and special markers join paragraphs: editAt in cell mode when a
                // table sits at the start, buildEdit otherwise.
                EditRecord editRec;
                if (table != null) {
                    editRec = editAt(this.startOffset, true);
                } else {
                    editRec = buildEdit(current, n4, this.startOffset);
                }
                if (this.stopped) {
                    ++this.startOffset;
                    this.stopped = false;
                    continue;
                }
                // Rules consumed ahead of the cursor advance the counter; a count with no skip
                // flag instead shortens the range by one.
                if (this.skipNext) {
                    n4 += this.removedCount;
                    this.removedCount = 0;
                    this.skipNext = false;
                } else if (!this.skipNext && this.removedCount != 0) {
                    --endIdx;
                    this.removedCount = 0;
                }
                if (this.offsetAdjust != 0) {
                    this.startOffset -= this.offsetAdjust;
                    this.offsetAdjust = 0;
                }
                // Only buildEdit's table branch returns a record, and that ends the edit at once.
                if (editRec != null) {
                    return editRec;
                }
            }
            // Once the LinkElement's markup has no parent, the link itself is gone from the tree
            // and is removed from the editor.
            if (document.characters.get(this.startOffset) instanceof LinkElement
                    && ((LinkElement) document.characters.get(this.startOffset)).getMarkup().getParent() == null && url != null) {
                document.editor.removeLink(url);
            }
            document.characters.removeAt(this.startOffset);
            document.layout.removeChars(this.startOffset, 1);
            ++changeCount;
        }
        // Bare single-line divs among the affected paragraphs become p elements before the record
        // is built.
        replaceBareDivs(this.affectedCells);
        // Nothing was deleted, so a plain record of length zero is returned without further
        // clean-up.
        if (endIdx == 0 && changeCount == 0) {
            return new EditRecord(startIdx, 0, this.affectedCells, EditRecord.PLAIN);
        }
        // The line before the edit is invalidated because joined paragraphs may change its layout.
        if (startIdx != 0) {
            document.invalidateLine(this.startOffset - 1);
        }
        // A kept locked marker becomes the record's position.
        if (this.markIndex != -1) {
            this.startOffset = this.markIndex;
        }
        // With collected markers, orphaned partners are removed first, then lists are repaired;
        // failures in repairLists are ignored.
        if (this.pendingEdit != null) {
            buildEditCounter(this.startOffset, changeCount, this.pendingEdit.getPoints(), pendingEdit);
            try {
                DocumentEditor.repairLists(this.startOffset - i, document.spanAt(this.startOffset).getStartIndex(), document);
            } catch (Exception ex) {
            }
            removeEmptyRowsAt(anchorElement);
            EditRecord record = finishEdit(this.pendingEdit);
            this.pendingEdit = null;
            this.affectedCells = null;
            this.selectionPoints = null;
            if (this.editCount != 0) {
                // editCount tells the caller how many structural changes happened before the edit
                // position.
                record.setData(new Integer(this.editCount));
            }
            return record;
        }
        // Without markers, empty rows are fixed, lists repaired and, in cell mode, a lone emptied
        // list item is turned back into a paragraph.
        removeEmptyRowsAt(anchorElement);
        DocumentEditor.repairLists(this.startOffset, document.spanAt(this.startOffset).getStartIndex(), document);
        if (this.preserveCells) {
            fixSpans(this.startOffset);
        }
        EditRecord record = finishEdit(new EditRecord(this.startOffset, changeCount, this.affectedCells, EditRecord.FORMAT));
        this.pendingEdit = null;
        this.affectedCells = null;
        this.selectionPoints = null;
        if (this.editCount != 0) {
            record.setData(new Integer(this.editCount));
        }
        return record;
    }

    /**
     * Turns a single emptied list item back into a plain paragraph.
     */
    private void fixSpans(int newOffset) {
        // The cast runs before the DummyCharElement check, so the character's markup must be an
        // HtmlElement. Only a one-character paragraph inside an li without attributes or siblings
        // qualifies.
        HtmlElement markup = (HtmlElement) document.getCharacter(newOffset).getMarkup();
        if (document.getCharacter(newOffset) instanceof DummyCharElement) {
            return;
        }
        if (null != markup.findAncestor("li")) {
            boolean foundItem = false;
            if (newOffset == document.spanAt(newOffset).getStartIndex() && newOffset + 1 == document.spanAt(newOffset).getEndIndex()) {
                ListableElement paragraph = document.spanAt(newOffset);
                HtmlElement item = (HtmlElement) paragraph.getMarkup();
                boolean multiple = false;
                // The paragraph's markup may be a child of the li, so its parent is used instead.
                if (!item.getTagName().equals("li")) {
                    item = item.getParent();
                }
                NodeList2 siblings = item.getParent().getChildren();
                if (siblings != null && siblings.size() > 1) {
                    multiple = true;
                }
                // An li with attributes, or with sibling nodes, is left in place.
                if (!item.hasAttributes() && !multiple) {
                    NodeList2 children = item.getParent().getChildren();
                    DocumentNode parent = item.getParent();
                    parent.removeChild(item, false);
                    HtmlElement list = (HtmlElement) parent;
                    Enumeration enumeration = children.elements();
                    while (enumeration.hasMoreElements()) {
                        if (((HtmlElement) enumeration.nextElement()).getTagName().equals("li")) {
                            foundItem = true;
                            break;
                        }
                    }
                    // With no li left in the list, the enclosing ol or ul is replaced by a p at
                    // the same position, which takes over the list's children and the paragraph's
                    // characters.
                    if (!foundItem) {
                        for (; !list.getTagName().equals("ol") && !list.getTagName().equals("ul"); list = list.getParent()) {}
                        HtmlElement2 replacement = new HtmlElement2("p");
                        DocumentNode next;
                        if ((next = list.getNextSibling()) != null) {
                            list.getParent().insertBefore(replacement, next);
                        } else {
                            list.getParent().appendChild(replacement);
                        }
                        DocumentEditor.moveChildrenInto(list, replacement, document);
                        for (int i = paragraph.getStartIndex(); i < paragraph.getEndIndex(); i++) {
                            document.getCharacter(i).setMarkup(replacement);
                        }
                        list.getParent().removeChild(list, false);
                        paragraph.setMarkup(replacement);
                        paragraph.setStyle(ParagraphSequence.Style.DEFAULT);
                        paragraph.setKind((byte) 15);
                        paragraph.setIndent(0);
                        ((HtmlElement) replacement).applyStyles(document.domDocument.getFontCache(), document.domDocument.getFontMetricsCache(), document.editor);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Convenience overload without a record.
     */
    private void buildEditCounter(int row, int rowSpan, Point[] points) {
        buildEditCounter(row, rowSpan, points, null);
    }

    /**
     * Removes the marker characters that were collected outside of the deleted range.
     */
    private void buildEditCounter(int row, int rowSpan, Point[] points, EditRecord record) {
        try {
            int locked = this.pendingCount;
            for (int i = points.length - 1; i >= 0; i--) {
                // A one-character deletion of a lone locked marker (y 0 from collectRanges)
                // changes nothing.
                if (rowSpan == 1 && points[i].y == 0) {
                    return;
                }
                if (points[i].x >= row + rowSpan || points[i].x < row) {
                    int shift = points[i].x >= row + rowSpan ? rowSpan : 0;
                    // Once a point before the run is seen, the locked offset is dropped for it and
                    // for every earlier point visited afterwards.
                    if (shift == 0) {
                        locked = 0;
                    }
                    int idx = points[i].x - (shift - locked);
                    if (idx >= 0 && idx < document.getLength()) {
                        CharElement ch = document.getCharacter(idx);
                        boolean isLocked;
                        try {
                            isLocked = ch instanceof ToolbarItem && ((ToolbarItem) ch).isLocked();
                        } catch (Exception e) {
                            isLocked = false;
                        }
                        // Locked ToolbarItems stay; any other Inspectable at that index is
                        // deleted.
                        if (ch instanceof Inspectable && !isLocked) {
                            document.characters.removeAt(idx);
                            document.layout.removeChars(idx, 1);
                            if (idx < row) {
                                editCount++;
                            }
                        }
                    }
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Pairs the marker characters inside the range: a pair whose two ends are both inside has its
     * partner links cleared, locked ToolbarItems are gathered unless in cell mode, and the rest
     * are unpaired. The result holds the range split around locked markers, plus a one-character
     * point at each unpaired marker's partner, sorted by start. It also holds the paragraphs
     * covering those points. It returns null when no markers are unpaired or locked.
     */
    private EditRecord collectRanges(int startIdx, int count) {
        Vector unpaired = new Vector<>();
        int found = 0;
        Vector locked = new Vector<>();
        for (int i = 0; i < count; i++) {
            CharElement ch = document.characters.get(startIdx + i);
            // CUSTOM_TAG characters are treated as ToolbarItems and UNSUPPORTED ones as
            // ImageElement2s.
            if (ch.getType() == ElementType.CUSTOM_TAG) {
                ToolbarItem partner = ((ToolbarItem) ch).getPrevious();
                if (((ToolbarItem) ch).isLocked() && !preserveCells) {
                    locked.addElement(ch);
                } else if (partner != null && (found = unpaired.indexOf(partner)) != -1) {
                    ((ToolbarItem) unpaired.elementAt(found)).setPartner((Object) null);
                    unpaired.removeElementAt(found);
                    ((ToolbarItem) ch).setPartner((Object) null);
                } else if (partner != null) {
                    unpaired.addElement(ch);
                }
            } else if (ch.getType() == ElementType.UNSUPPORTED) {
                ImageElement2 partner = ((ImageElement2) ch).getPreviousElement();
                if (partner != null && (found = unpaired.indexOf(partner)) != -1) {
                    ((ImageElement2) unpaired.elementAt(found)).setPartner((Object) null);
                    unpaired.removeElementAt(found);
                    ((ImageElement2) ch).setPartner((Object) null);
                } else if (partner != null) {
                    unpaired.addElement(ch);
                }
            }
        }
        pendingCount = locked.size();
        if (unpaired.size() == 0 && locked.size() == 0) {
            return null;
        }
        Vector ranges = new Vector<>();
        if (locked.size() == 0) {
            ranges.addElement(new Point(startIdx, count));
        } else {
            // The range is cut at each locked marker, which is left out. For example, start 10,
            // count 10 and a locked marker at 14 give (10, 4) and (15, 5).
            int rangeStart = startIdx;
            for (int i = 0; i < locked.size(); i++) {
                CharElement marker = (CharElement) locked.elementAt(i);
                int markerIdx = document.indexOf(marker);
                int rangeLength = markerIdx - rangeStart;
                Point point;
                // Deleting just one locked marker yields a zero-length point, which
                // buildEditCounter treats as no change.
                if (count == 1 && pendingCount == 1 && unpaired.size() == 0) {
                    point = new Point(rangeStart, 0);
                } else {
                    point = new Point(rangeStart, rangeLength);
                }
                ranges.addElement(point);
                rangeStart = markerIdx + 1;
            }
            // A tail segment is added only when the last locked marker is not the range's final
            // character.
            if (startIdx + count != rangeStart) {
                ranges.addElement(new Point(rangeStart, startIdx + count - rangeStart));
            }
        }
        for (int i = 0; i < unpaired.size(); i++) {
            Object element = unpaired.elementAt(i);
            if (element instanceof ToolbarItem) {
                ToolbarItem item = (ToolbarItem) element;
                try {
                    // Read-only markers search for their partner from the range end with true,
                    // others from the range start with false; a failed search leaves found
                    // unchanged.
                    found = item.isReadOnly() ? document.searchItem(item.getPrevious(), startIdx + count, true) : document.searchItem(item.getPrevious(), startIdx, false);
                    item.setPartner((Object) null);
                    ((ToolbarItem) document.characters.get(found)).setPartner((Object) null);
                } catch (Exception e) {
                }
            } else if (element instanceof ImageElement2) {
                ImageElement2 image = (ImageElement2) element;
                try {
                    found = image.isReadOnly() ? document.searchItem(image.getPreviousElement(), startIdx + count, true) : document.searchItem(image.getPreviousElement(), startIdx, false);
                    image.setPartner((Object) null);
                    ((ImageElement2) document.characters.get(found)).setPartner((Object) null);
                } catch (Exception e) {
                }
            }
            Point point = new Point(found, 1);
            int size = ranges.size();
            // The partner point goes before the first range starting later, or at the end.
            for (int j = 0; j < size; j++) {
                if (((Point) ranges.elementAt(j)).x > point.x) {
                    ranges.insertElementAt(point, j);
                    break;
                }
                if (j == size - 1) {
                    ranges.addElement(point);
                    break;
                }
            }
        }
        Point[] points = new Point[ranges.size()];
        ranges.copyInto(points);
        int size = ranges.size();
        Vector paragraphs = new Vector<>();
        for (int i = 0; i < size; i++) {
            Point point = (Point) ranges.elementAt(i);
            int y = point.y;
            // A zero-length point still needs one character to locate its paragraph; a point
            // ending on a break also takes in the next paragraph.
            if (y == 0) {
                y = 1;
            }
            ListableElement[] spans = document.layout.getParagraphs(point.x, document.charAt(point.x + y - 1) == '\n' ? y + 1 : y);
            if (spans != null) {
                for (int j = 0; j < spans.length; j++) {
                    if (!paragraphs.contains(spans[j])) {
                        paragraphs.addElement(spans[j]);
                    }
                }
            }
        }
        ListableElement[] elements = new ListableElement[paragraphs.size()];
        paragraphs.copyInto(elements);
        return new EditRecord(startIdx, points, elements);
    }

    /**
     * Removes every table that lies wholly inside the range and returns how many characters that
     * removed, or -1 when a table may not be deleted. A table wrapped in single-cell parent tables
     * that also fit inside the range is replaced by its outermost such wrapper, so the wrappers go
     * too.
     */
    public int countCellsIn(boolean preserveCells) {
        int start = this.startOffset;
        int index = start;
        int end = this.startOffset + length;
        ArrayList list = new ArrayList<>();
        while (index < end) {
            TableElement table;
            for (table = document.getTableAt(index); table != null && table.getParentTable() != null
                    && table.getParentTable().getRowCount() == 1 && table.getParentTable().getColumnCount() == 1
                    && table.getParentTable().getStartIndex() >= start && table.getParentTable().getEndIndex() <= end; table = table.getParentTable()) {}
            // Characters outside any table just advance the scan.
            if (table == null) {
                index++;
                continue;
            }
            int tableStart = table.getStartIndex();
            int tableEnd = table.getEndIndex();
            if (tableStart >= start && tableEnd <= end) {
                if (!preserveCells && !document.canDeleteRange(tableStart, tableEnd - tableStart)) {
                    return -1;
                }
                list.add(table);
                // The scan jumps past a collected table so its nested tables are not collected
                // again.
                index = tableEnd;
                continue;
            }
            index++;
        }
        int size = list.size();
        int removed = 0;
        for (int i = 0; i < size; i++) {
            removed += removeTable((TableElement) list.get(i));
        }
        return removed;
    }

    /**
     * Only nested tables have a parent cell; a top-level table makes this throw.
     */
    public void removeFromParentCell(TableElement table) {
        TableElement.CellElement cell = table.getParentCell();
        if (cell == null) {
            throw new IllegalArgumentException("cell Element is null");
        }
        cell.removeAt(cell.indexOf((Object) table));
    }

    /**
     * Detaches the table from its cell or from the document's table list, marks it removed,
     * unwraps its markup and returns the number of characters deleted by mergeTableParagraphs.
     */
    int removeTable(TableElement table) {
        TableElement.CellElement cell = table.getParentCell();
        TableElement parentTable = table.getParentTable();
        if (cell != null) {
            removeFromParentCell(table);
        } else {
            document.tables.remove(table);
        }
        table.setRemoved(true);
        unwrapTableMarkup(table);
        return mergeTableParagraphs(table, cell, parentTable);
    }

    /**
     * Climbs from the table's markup to the first ancestor that holds the markup of the character
     * just before or after the table, or that is block flow, and removes the child below it. The
     * climb stops at body, td or th. Paragraphs on either side whose markup lay inside the removed
     * node are re-pointed to the ancestor.
     */
    private void unwrapTableMarkup(TableElement table) {
        int start = table.getStartIndex();
        int end = table.getEndIndex();
        DocumentNode markup = table.getMarkup();
        boolean atStart = false;
        boolean atEnd = false;
        ListableElement before = document.layout.previous(document.spanAt(start));
        ListableElement after = document.layout.next(document.spanAt(end - 1));
        if (start == document.getStart()) {
            atStart = true;
        }
        if (end - 1 == document.getLength() - 1) {
            atEnd = true;
        }
        DocumentNode prevMarkup = null;
        if (!atStart) {
            prevMarkup = document.getCharacter(start - 1).getMarkup();
        }
        DocumentNode nextMarkup = null;
        if (!atEnd) {
            nextMarkup = document.getCharacter(end).getMarkup();
        }
        DocumentNode parent = markup;
        do {
            // Keeping this ancestor preserves the neighbours' markup; everything below it belonged
            // only to the table.
            if (!atStart && prevMarkup.isWithin(parent) || !atEnd && nextMarkup.isWithin(parent) || ((HtmlElement) parent).isBlockFlow()) {
                parent.removeChild(markup, true);
                if (before != null && before.getMarkup().isWithin(markup)) {
                    before.setMarkup(parent);
                }
                if (after != null && after.getMarkup().isWithin(markup)) {
                    after.setMarkup(parent);
                }
                return;
            }
            markup = parent;
            parent = markup.getParent();
        } while (!((HtmlElement) parent).getTagName().equals("body") && !((HtmlElement) parent).getTagName().equals("td")
                && !((HtmlElement) parent).getTagName().equals("th"));
        parent.removeChild(markup, true);
        if (before != null && before.getMarkup().isWithin(markup)) {
            before.setMarkup(parent);
        }
        if (after != null && after.getMarkup().isWithin(markup)) {
            after.setMarkup(parent);
        }
    }

    /**
     * Collapses the table's paragraphs into the first one, which takes over the formatting of the
     * paragraph after the table, then deletes the table's characters and returns how many were
     * deleted. Inside a cell whose next paragraph belongs elsewhere, a new break is inserted at
     * the table start to close the first paragraph. For example, a table at 20 of length 8 keeps
     * the break at 20 and deletes 7 characters from 21.
     */
    private int mergeTableParagraphs(TableElement table, TableElement.CellElement cell, TableElement parentTable) {
        int start = table.getStartIndex();
        int tableLength = table.getLength();
        ListableElement[] paragraphs = document.layout.getParagraphs(start, tableLength);
        ListableElement first = null;
        for (int i = 0; i < paragraphs.length; i++) {
            if (first == null) {
                first = paragraphs[0];
            } else {
                document.layout.remove(paragraphs[i]);
            }
        }
        // A top-level table absorbs the following paragraph; if that paragraph opens another
        // table, the first paragraph replaces it in that table's first cell.
        if (cell == null) {
            ListableElement next = document.layout.getParagraph(start + tableLength);
            first.setEndIndex(next.getEndIndex());
            first.setMarkup(next.getMarkup());
            first.setKind(next.getKind());
            first.setStyleSpec(next.getStyleSpec());
            first.setStyle(next.getStyle());
            first.setColumn(next.getColumn());
            first.setIndent(next.getIndent());
            first.setSpacing(next.getSpacing());
            first.setDepth(next.getDepth());
            first.setOffset(next.getOffset());
            TableElement nextTable = document.getTableAt(start + tableLength);
            if (nextTable != null) {
                TableElement.CellElement firstCell = nextTable.getRow(0).getCell(0);
                firstCell.removeParagraph(firstCell.getFirstParagraph());
                firstCell.addParagraph(first);
            }
            document.layout.remove(next);
        } else {
            ListableElement next = document.layout.getParagraph(start + tableLength);
            first.setMarkup(next.getMarkup());
            first.setKind(next.getKind());
            first.setStyleSpec(next.getStyleSpec());
            first.setStyle(next.getStyle());
            first.setColumn(next.getColumn());
            first.setIndent(next.getIndent());
            first.setSpacing(next.getSpacing());
            first.setDepth(next.getDepth());
            first.setOffset(next.getOffset());
            TableElement nextTable = document.getTableAt(start + tableLength);
            TableElement.CellElement nextCell;
            // A missing next table or cell leaves nextCell null, which selects the new-break
            // branch.
            try {
                nextCell = nextTable.getParentCell();
                if (nextCell == null) {
                    nextCell = nextTable.getCellAt(start + tableLength);
                }
            } catch (Exception e) {
                nextCell = null;
            }
            // The following paragraph is in the same cell, so it is absorbed and the first
            // paragraph takes its place in that cell or in the next table's first cell.
            if (nextCell == cell) {
                first.setEndIndex(next.getEndIndex());
                if (nextTable != parentTable) {
                    TableElement.CellElement firstCell = nextTable.getRow(0).getCell(0);
                    firstCell.removeParagraph(firstCell.getFirstParagraph());
                    firstCell.addParagraph(first);
                } else {
                    cell.removeParagraph(next);
                    cell.addParagraph(first);
                }
                document.layout.remove(next);
            } else {
                first.setEndIndex(next.getStartIndex());
                cell.addParagraph(first);
                first.setMarkup(cell.getMarkup());
                CharElement lineBreak = new CharElement('\n', first.getMarkup());
                document.insertCharacter(start, lineBreak);
                start++;
                tableLength--;
            }
        }
        int removed = 0;
        // Deleting at the same index repeatedly removes the table's remaining characters in order.
        for (int i = 0; i < tableLength; i++) {
            document.characters.removeAt(start);
            document.layout.removeChars(start, 1);
            removed++;
        }
        return removed;
    }

    /**
     * For a block-flow paragraph, finds its first ToolbarItem and moves it, or its partner for a
     * read-only one, to just before the paragraph's end. It stops early when the second-to-last
     * character is a plain executable ToolbarItem inside the paragraph's markup, or when the
     * marker is already last or would not move.
     */
    private void removeEmptyRowsAt(ListableElement paragraph) {
        if (((HtmlElement) paragraph.getMarkup()).isBlockFlow()) {
            int start = paragraph.getStartIndex();
            // last is the second-to-last character, clamped into the document.
            int last = paragraph.getEndIndex() - 2;
            if (last >= document.getLength()) {
                last--;
            }
            CharElement ch = document.getCharacter(last);
            if (ch instanceof ToolbarItem && !((ToolbarItem) ch).isReadOnly() && !((ToolbarItem) ch).isEditable()
                    && ((ToolbarItem) ch).isExecutable() && ch.getMarkup().isWithin(paragraph.getMarkup())) {
                return;
            }
            int markerIdx;
            if (!(document.getCharacter(start) instanceof ToolbarItem) || document.getCharacter(last) instanceof ToolbarItem) {
                int idx = start;
                // Scans forward until a ToolbarItem appears; running off the document prints the
                // error and ends the method.
                while (true) {
                    try {
                        if (document.getCharacter(idx) instanceof ToolbarItem) {
                            markerIdx = idx;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    idx++;
                }
            } else {
                markerIdx = start;
            }
            // A marker already at last, or one at the start of a paragraph that is not an edge
            // paragraph of kind 2, stays.
            if (last == markerIdx || markerIdx == start && !DocumentEditor.isEdgeParagraph(document, paragraph, 2)) {
                return;
            }
            if (last < markerIdx) {
                return;
            }
            if (markerIdx != -1) {
                ToolbarItem marker = (ToolbarItem) document.getCharacter(markerIdx);
                int target;
                if (((HtmlElement) paragraph.getMarkup()).isBlockFlow() && marker.isReadOnly()) {
                    target = document.indexOf(marker.getPrevious());
                } else {
                    target = document.indexOf(marker);
                }
                moveMarkerToEnd(paragraph, target);
            }
        }
    }

    /**
     * Removes the marker and reinserts it at last - 1, where last was taken before the removal.
     * For example, with the paragraph ending at 20 and the marker at 12, it is reinserted at 18,
     * right before the character that moved from 19 to 18. editCount records the move.
     */
    private void moveMarkerToEnd(ListableElement paragraph, int index) {
        editCount++;
        int last = paragraph.getEndIndex() - 1;
        ToolbarItem marker = (ToolbarItem) document.getCharacter(index);
        document.characters.removeAt(index);
        document.layout.removeChars(index, 1);
        document.characters.insertAt(last - 1, marker);
        document.layout.insertChars(last - 1, 1);
    }

    /**
     * ToolbarItems keep their markup; other characters on oldMarkup move to newMarkup.
     */
    private void replaceMarkup(CharElement ch, DocumentNode oldMarkup, DocumentNode newMarkup) {
        if (ch.getMarkup() == oldMarkup) {
            if (ch instanceof ToolbarItem) {
                return;
            }
            ch.setMarkup(newMarkup);
        }
    }

    /**
     * Joins a cell's paragraph with the previous one when that previous paragraph ends inside a
     * nested table held by the same cell. The break at startIdx is deleted and a one-character
     * format record is returned. It returns null for multi-character ranges not starting on a
     * locked position, and when there is no previous paragraph or no such nested table.
     */
    private EditRecord splitRange(int startIdx, int count) {
        if (count > 1 && !document.isLocked(startIdx)) {
            return null;
        }
        ListableElement paragraph = document.spanAt(startIdx);
        ListableElement previous = document.layout.previous(paragraph);
        if (previous == null) {
            return null;
        }
        int last = previous.getEndIndex() - 1;
        TableElement previousTable = document.getTableAt(last);
        TableElement table = document.getTableAt(startIdx);
        if (previousTable != null && !previousTable.equals(table)) {
            TableElement.CellElement cell = table.getCellAt(startIdx);
            if (!cell.equals(previousTable.getParentCell())) {
                return null;
            }
            DocumentNode markup = paragraph.getMarkup();
            previousTable.getCellAt(last);
            document.layout.merge(previous, paragraph);
            cell.removeParagraph(paragraph);
            // The joined paragraph's markup is removed unless it is the cell's own markup.
            if (!markup.equals(cell.getMarkup())) {
                cell.getMarkup().removeChild(markup, true);
            }
            document.layout.remove(paragraph);
            document.characters.removeAt(startIdx);
            document.layout.removeChars(startIdx, 1);
            return new EditRecord(startIdx, 1, new ListableElement[]{previous, paragraph}, EditRecord.FORMAT);
        }
        return null;
    }

    /**
     * True only for block-flow markup that has at least one HtmlElement2 child; markup without a
     * child list counts as false.
     */
    private boolean containsBlocks(ListableElement paragraph) {
        HtmlElement markup = (HtmlElement) paragraph.getMarkup();
        if (!markup.isBlockFlow()) {
            return false;
        }
        Enumeration enumeration;
        try {
            enumeration = markup.getChildren().elements();
        } catch (Exception e) {
            return false;
        }
        while (enumeration.hasMoreElements()) {
            if ((HtmlElement) enumeration.nextElement() instanceof HtmlElement2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 if the range touches a protected area, 0 if the start has to be moved
     * behind a protection marker, and 1 otherwise.
     */
    private int hasBlockChild(ListableElement[] paragraphs, int count) {
        int total = paragraphs.length;
        boolean locked = false;
        for (int i = 0; i < total - 1; i++) {
            HtmlElement markup = (HtmlElement) paragraphs[i].getMarkup();
            ListableElement next = paragraphs[i + 1];
            if (markup.isBlockFlow() && markup.isLockedArea()) {
                if (count != 1) {
                    return -1;
                }
                locked = true;
            }
            if (next != null) {
                HtmlElement nextMarkup = (HtmlElement) next.getMarkup();
                if (nextMarkup.isLockedArea() || nextMarkup.isEmbedded()) {
                    if (document.getCharacter(next.getStartIndex()) instanceof ToolbarItem) {
                        ToolbarItem marker = (ToolbarItem) document.getCharacter(next.getStartIndex());
                        if (marker.isProtected() || marker.isLocked()) {
                            if (count != 1) {
                                return -1;
                            }
                            if (paragraphs[i].getSpan() == 1) {
                                return 1;
                            }
                            return 0;
                        }
                    } else if (nextMarkup.isLockedArea()) {
                        return -1;
                    }
                }
            }
        }
        return locked ? -1 : 1;
    }

    /**
     * Returns false only away from span and document bounds, when the character after the range is
     * a special marker or rule, or when the character before it is a special marker; editRange
     * refuses the edit on false. An index error counts as true.
     */
    boolean isLineStart(int startIdx, int count) {
        if (startIdx == document.spanAt(startIdx).getStartIndex()) {
            return true;
        }
        if (startIdx != document.getStart() && startIdx != document.getLength() - 1) {
            CharElement before;
            CharElement after;
            try {
                before = document.getCharacter(startIdx - 1);
                after = document.getCharacter(startIdx + count);
            } catch (Exception e) {
                return true;
            }
            if (!isSpecialNode(after) && !(after instanceof HorizontalRule)) {
                if (isSpecialNode(before)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Replaces single-line divs without attributes by paragraphs.
     */
    private void replaceBareDivs(ListableElement[] paragraphs) {
        int total = paragraphs.length;
        for (int i = 0; i < total; i++) {
            ListableElement paragraph = paragraphs[i];
            int start = paragraph.getStartIndex();
            int end = paragraph.getEndIndex();
            DocumentNode previousMarkup = i == 0 ? null : paragraphs[i - 1].getMarkup();
            DocumentNode nextMarkup = i == total - 1 ? null : paragraphs[i + 1].getMarkup();
            if (i < total - 1 && paragraphs[i + 1].getMarkup().equals(paragraph.getMarkup())) {
                end = paragraphs[i + 1].getEndIndex();
                i++;
            }
            try {
                // The first test only excludes a paragraph empty at index 0.
                if ((start != end || start != 0) && (((HtmlElement) paragraph.getMarkup()).getTagName().equals("div")
                        && !paragraph.getMarkup().hasAttributes() && paragraph.getSpan() == 1
                        && !paragraph.getMarkup().equals(previousMarkup) && !paragraph.getMarkup().equals(nextMarkup))) {
                    HtmlElement2 replacement = new HtmlElement2("p");
                    paragraph.setKind((byte) 15);
                    paragraph.setStyle(ParagraphSequence.Style.DEFAULT);
                    paragraph.getMarkup().getParent().insertBefore(replacement, paragraph.getMarkup());
                    paragraph.getMarkup().getParent().removeChild(paragraph.getMarkup(), true);
                    paragraph.setMarkup(replacement);
                    for (int j = start; j < end; j++) {
                        document.getCharacter(j).setMarkup(replacement);
                    }
                    DocumentEditor.applyStylesRecursively(replacement, document.domDocument.getFontCache(), document.domDocument.getFontMetricsCache(), document.editor);
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Moves the content of the block-flow next paragraph into element. Edge paragraphs of kind 2
     * or 1 holding blocks go to mergeIntoParent or mergeChildInto. A non-edge paragraph pulls the
     * following inline siblings into element's markup. Otherwise the content between the
     * ToolbarItem at the next paragraph's start and its partner is moved.
     */
    private void mergeCellInto(int startIdx, ListableElement element, ListableElement nextElement) {
        if (containsBlocks(nextElement) && DocumentEditor.isEdgeParagraph(document, nextElement, 2)) {
            mergeIntoParent(startIdx, element, nextElement);
            return;
        }
        if (containsBlocks(nextElement) && DocumentEditor.isEdgeParagraph(document, nextElement, 1)) {
            mergeChildInto(startIdx, element, nextElement);
            return;
        }
        if (!DocumentEditor.isEdgeParagraph(document, nextElement, 0)) {
            int start = nextElement.getStartIndex();
            int last = nextElement.getEndIndex() - 1;
            DocumentNode nextMarkup = nextElement.getMarkup();
            DocumentNode markup = element.getMarkup();
            // Inline siblings are moved up to the next block, each restyled after the move.
            while (markup.getNextSibling() != null && !(markup.getNextSibling() instanceof HtmlElement2)) {
                DocumentNode sibling = markup.getNextSibling();
                sibling.getParent().removeChild(sibling, false);
                markup.appendChild(sibling);
                DocumentEditor.applyStylesRecursively((HtmlElement) sibling, document.domDocument.getFontCache(), document.domDocument.getFontMetricsCache(), document.editor);
            }
            for (int i = start; i < last; i++) {
                CharElement ch = document.getCharacter(i);
                if (ch.getMarkup() == nextMarkup) {
                    ch.setMarkup(markup);
                }
            }
            return;
        }
        // Nothing to do when the following paragraph already shares element's markup or the next
        // markup is collapsed.
        if (document.layout.next(element).getMarkup() == element.getMarkup()) {
            return;
        }
        int start = nextElement.getStartIndex();
        if (((HtmlElement) nextElement.getMarkup()).isCollapsed()) {
            return;
        }
        // The next paragraph must start with a ToolbarItem; its partner ends the region.
        ToolbarItem partner = ((ToolbarItem) document.getCharacter(start)).getPrevious();
        int end = document.indexOf(partner) + 1;
        boolean hasBlocks = containsBlocks(nextElement);
        HtmlElement markup = (HtmlElement) element.getMarkup();
        HtmlElement nextMarkup = (HtmlElement) nextElement.getMarkup();
        if (!hasBlocks) {
            DocumentEditor.moveChildrenInto(nextMarkup, markup, document);
        } else {
            // With blocks inside, leading inline children join element's markup and the blocks
            // move to its parent, or into the markup itself when it is body.
            while (!(nextMarkup.getFirstChild() instanceof HtmlElement2)) {
                markup.appendChild(nextMarkup.removeChild(nextMarkup.getFirstChild(), false));
            }
            DocumentNode target;
            if (!markup.getTagName().equals("body")) {
                target = markup.getParent();
            } else {
                target = markup;
            }
            if (nextMarkup.getNextSibling() == null) {
                DocumentEditor.moveChildrenInto(nextMarkup, target, document);
            } else {
                DocumentEditor.transferChildrenInOrder(nextMarkup, target, document);
            }
        }
        boolean pastBreak = false;
        // With blocks, characters after the first break belong to the moved blocks and go to the
        // next markup's parent; earlier ones go to element's markup.
        for (int i = start; i <= end; i++) {
            CharElement ch = document.getCharacter(i);
            if (hasBlocks && pastBreak) {
                replaceMarkup(ch, nextMarkup, nextMarkup.getParent());
            } else {
                replaceMarkup(ch, nextMarkup, markup);
            }
            if (ch.getCharacter() == '\n') {
                pastBreak = true;
            }
        }
        // Spans still pointing at the emptied markup are moved to its parent, last first.
        ListableElement[] spans = document.getSpansInRange(start, end - start);
        for (int i = spans.length - 1; i >= 0; i--) {
            if (spans[i].getMarkup() == nextMarkup) {
                spans[i].setMarkup(nextMarkup.getParent());
            }
        }
    }

    /**
     * Dissolves element's markup into the next paragraph's block markup. A paragraph tag directly
     * under it moves its children up and is removed; other non-block-flow markup is emptied and
     * its ancestors up to the previous paragraph's branch are removed. Element then takes kind 6,
     * default style and indent 0.
     */
    private void mergeIntoParent(int startIdx, ListableElement element, ListableElement nextElement) {
        DocumentNode markup = element.getMarkup();
        DocumentNode nextMarkup = nextElement.getMarkup();
        int start = element.getStartIndex();
        int end = element.getEndIndex();
        if (markup.getParent() == nextMarkup && HtmlElement2.isParagraphTag(((HtmlElement) markup).getTagName())) {
            DocumentEditor.moveChildrenInto(markup, nextMarkup, document);
            try {
                // A failed removal is ignored; the characters are re-pointed anyway.
                nextMarkup.removeChild(markup, false);
            } catch (Exception e) {
            }
        } else if (!((HtmlElement) markup).isBlockFlow()) {
            DocumentNode previousMarkup = document.layout.previous(element).getMarkup();
            DocumentNode current = markup;
            DocumentNode stop = DocumentNode.findChildOf(markup, previousMarkup);
            DocumentEditor.moveChildrenInto(markup, nextMarkup, document);
            DocumentNode parent;
            for (; current != stop; current = parent) {
                parent = current.getParent();
                parent.removeChild(current, false);
            }
        }
        for (int i = start; i < end; i++) {
            CharElement ch = document.getCharacter(i);
            if (ch.getMarkup() == markup) {
                ch.setMarkup(nextMarkup);
            }
        }
        element.setMarkup(nextMarkup);
        element.setStyle(ParagraphSequence.Style.DEFAULT);
        element.setKind((byte) 6);
        element.setIndent(0);
    }

    /**
     * Dissolves a paragraph or block-flow next markup that is a direct child of element's markup:
     * its children move into the parent, and characters and spans up to the partner of the leading
     * ToolbarItem are re-pointed, with Inspectables losing their markup. Other structures are left
     * untouched.
     */
    private void mergeChildInto(int startIdx, ListableElement element, ListableElement nextElement) {
        DocumentNode markup = element.getMarkup();
        DocumentNode nextMarkup = nextElement.getMarkup();
        if (nextMarkup.getParent() == markup && (HtmlElement2.isParagraphTag(((HtmlElement) nextMarkup).getTagName())
                || ((HtmlElement) nextMarkup).isBlockFlow())) {
            DocumentEditor.transferChildrenInOrder(nextMarkup, markup, document);
            try {
                markup.removeChild(nextMarkup, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int start = nextElement.getStartIndex();
            if (document.getCharacter(start) == null) {
                return;
            }
            int end;
            try {
                end = document.indexOf(((ToolbarItem) document.getCharacter(start)).getPrevious()) + 1;
            } catch (Exception e) {
                return;
            }
            // The end is pushed one past the partner unless the partner sits at both the
            // document's and element's last index.
            if (end != document.getLength() - 1 || end != element.getEndIndex()) {
                end++;
            }
            for (int i = start; i < end; i++) {
                CharElement ch = document.getCharacter(i);
                if (ch.getMarkup() == nextMarkup) {
                    if (ch instanceof Inspectable) {
                        ch.setMarkup(null);
                    } else {
                        ch.setMarkup(markup);
                    }
                }
            }
            ListableElement[] spans = document.getSpansInRange(start, end - start);
            for (int i = spans.length - 1; i >= 0; i--) {
                if (spans[i].getMarkup() == nextMarkup) {
                    spans[i].setMarkup(markup);
                }
            }
        }
    }

    /**
     * Special markers are ToolbarItems that are both editable and executable.
     */
    private boolean isSpecialNode(CharElement ch) {
        if (ch instanceof ToolbarItem) {
            ToolbarItem item = (ToolbarItem) ch;
            if (item.isEditable() && item.isExecutable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins paragraphs left next to each other with the same markup.
     */
    private EditRecord finishEdit(EditRecord record) {
        return mergeAdjacentParagraphs(record, null);
    }

    /**
     * For each live paragraph in the record, joins it with its next or previous paragraph when
     * they share markup, after refreshing the view, and replaces the record with a one-character
     * format record at the removed break. If the character at that boundary is not a break, the
     * current record is returned at once. mergedCount, when given, counts the joins.
     */
    public EditRecord mergeAdjacentParagraphs(EditRecord record, int[] mergedCount) {
        ListableElement[] paragraphs = record.getElements();
        for (int i = 0; i < paragraphs.length; i++) {
            ListableElement paragraph = paragraphs[i];
            if (!paragraph.isDisposed()) {
                ListableElement next = document.layout.next(paragraph);
                ListableElement previous = document.layout.previous(paragraph);
                DocumentNode markup = paragraph.getMarkup();
                DocumentNode nextMarkup = null;
                DocumentNode previousMarkup = null;
                if (next != null) {
                    // A next paragraph that is also the following entry in the record is not
                    // compared, so it is handled in its own turn.
                    if (i + 1 < paragraphs.length && next == paragraphs[i + 1]) {
                        nextMarkup = null;
                    } else {
                        nextMarkup = next.getMarkup();
                    }
                }
                if (previous != null) {
                    previousMarkup = previous.getMarkup();
                }
                if (markup == nextMarkup) {
                    try {
                        document.editor.getView().update(record, true, true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int breakIdx = paragraph.getEndIndex() - 1;
                    if (document.getCharacter(breakIdx).getCharacter() != '\n') {
                        return record;
                    }
                    // Joins located before the edit position count in editCount because they shift
                    // the caller's offsets.
                    if (startOffset > breakIdx) {
                        editCount++;
                    }
                    ListableElement[] pair = document.layout.getParagraphs(breakIdx, 2);
                    joinParagraphs(breakIdx, paragraph, next);
                    if (mergedCount != null) {
                        mergedCount[0]++;
                    }
                    record = new EditRecord(breakIdx, 1, pair, EditRecord.FORMAT);
                }
                if (previousMarkup == markup) {
                    try {
                        document.editor.getView().update(record, true, true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int breakIdx = previous.getEndIndex() - 1;
                    if (document.getCharacter(breakIdx).getCharacter() != '\n') {
                        return record;
                    }
                    if (startOffset > breakIdx) {
                        editCount++;
                    }
                    ListableElement[] pair = {previous, paragraph};
                    joinParagraphs(breakIdx, previous, paragraph);
                    if (mergedCount != null) {
                        mergedCount[0]++;
                    }
                    record = new EditRecord(breakIdx, 1, pair, EditRecord.FORMAT);
                }
            }
        }
        return record;
    }

    /**
     * Removes the break at index joining two paragraphs; in a table, the second paragraph leaves
     * its cell first.
     */
    public void joinParagraphs(int index, ListableElement first, ListableElement second) {
        if (document.getTableAt(index) != null) {
            document.getTableAt(index).getCellAt(index).removeParagraph(second);
        }
        document.layout.merge(first, second);
        document.layout.remove(second);
        document.characters.removeAt(index);
        document.layout.removeChars(index, 1);
    }

    /**
     * Walks back from startIdx to the first character whose markup contains the root span's markup
     * and is not body, td or th. It then climbs to that element's ancestor directly under body, td
     * or th and returns its next sibling as the insertion point, or null.
     */
    private DocumentNode findListParent(int startIdx, ListableElement element) {
        int first = document.getStart();
        DocumentNode found = null;
        for (int i = startIdx; i >= first; i--) {
            DocumentNode markup = document.getCharacter(i).getMarkup();
            if (document.getRootSpan().getMarkup().isWithin(markup) && !((HtmlElement) markup).getTagName().equals("body")
                    && !((HtmlElement) markup).getTagName().equals("td") && !((HtmlElement) markup).getTagName().equals("th")) {
                found = markup;
                break;
            }
        }
        if (found == null) {
            return null;
        }
        for (; !((HtmlElement) found.getParent()).getTagName().equals("body") && !((HtmlElement) found.getParent()).getTagName().equals("td")
                && !((HtmlElement) found.getParent()).getTagName().equals("th"); found = found.getParent()) {}
        return found.getNextSibling();
    }

    /**
     * Extends the range so that protection markers at its borders are removed together.
     * Returns null if nothing changes and a y of -1 if the range must not be deleted.
     */
    Point adjustSelection(int startIdx, int endIdx) {
        CharElement first = document.getCharacter(startIdx);
        int end = startIdx + endIdx - 1;
        // The last index is clamped so a range running past the document still has a last
        // character.
        if (startIdx + endIdx - 1 >= document.getLength()) {
            end = document.getLength() - 1;
        }
        CharElement last = document.getCharacter(end);
        HtmlElement firstMarkup = (HtmlElement) first.getMarkup();
        HtmlElement lastMarkup = (HtmlElement) last.getMarkup();
        boolean firstReadOnly = firstMarkup.isReadOnlyArea();
        boolean lastReadOnly = lastMarkup.isReadOnlyArea();
        if (!firstMarkup.isReadOnlyArea() && !lastMarkup.isReadOnlyArea()) {
            return null;
        }
        // Deleting one editable marker in a read-only area beeps and refuses the edit.
        if (firstReadOnly && endIdx == 1 && ((Inspectable) first).isEditable()) {
            Toolkit.getDefaultToolkit().beep();
            return new Point(startIdx, -1);
        }
        if (firstReadOnly) {
            Inspectable marker = (Inspectable) first;
            if (marker.isEditable()) {
                startIdx--;
                endIdx++;
            } else if (!marker.isReadOnly()) {
                startIdx -= 2;
                endIdx += 2;
            }
        }
        if (lastReadOnly) {
            Inspectable marker = (Inspectable) last;
            if (marker.isEditable()) {
                endIdx++;
            } else if (marker.isReadOnly()) {
                endIdx += 2;
            }
        }
        return new Point(startIdx, endIdx);
    }

    /**
     * Used when a deletion ends on a rule at a cell's end: a new p and break are inserted after
     * the hr so the cell keeps a paragraph, and the view is updated. editRange then runs again
     * with the count grown by one to cover the inserted break; non-hr markup returns null, which
     * refuses the edit.
     */
    private EditRecord insertParagraphAfterRule(int startIdx, int ruleIdx, int count) {
        DocumentNode rule = document.getCharacter(ruleIdx).getMarkup();
        if (!((HtmlElement) rule).getTagName().equals("hr")) {
            return null;
        }
        HtmlElement paragraph = new HtmlElement2("p");
        rule.getParent().insertBefore(paragraph, rule.getNextSibling());
        paragraph.applyStyles(document.domDocument.getFontCache(), document.domDocument.getFontMetricsCache(), document.editor);
        document.characters.insertAt(ruleIdx + 1, new CharElement('\n', paragraph));
        document.layout.insertChars(ruleIdx + 1, 1);
        ListableElement inserted = document.layout.insertParagraph(ruleIdx + 1, document.spanAt(ruleIdx), document, false, false);
        inserted.setMarkup(paragraph);
        // The new paragraph covers only the inserted break, and the paragraph after it starts
        // right behind.
        inserted.setEndIndex(((ParagraphSequence.ParagraphSpan) inserted).getStartIndex() + 1);
        document.layout.next(inserted).setStartIndex(((ParagraphSequence.ParagraphSpan) inserted).getEndIndex());
        document.getTableAt(ruleIdx).getCellAt(ruleIdx).addParagraph(inserted);
        ListableElement[] spans = document.getSpansInRange(ruleIdx + 1, 1);
        EditRecord record = new EditRecord(ruleIdx + 1, 1, spans, EditRecord.INSERT);
        document.editor.getView().update(record, true, true, false);
        return editRange(startIdx, count + 1, false);
    }

    /**
     * Releases the document; the editor must not be used afterwards.
     */
    public void dispose() {
        document = null;
    }
}
