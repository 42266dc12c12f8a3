package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.html.BlockElement;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.StyleSheet;
import com.dallator.eop.editor.html.HtmlConstants;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

public class HtmlDocument implements DocumentModel{

    protected boolean dirty=false;
    protected EditorSettings editor;
    protected StyleSheet styleSheet;
    protected ElementList characters;
    protected ParagraphSequence layout;
    protected Hashtable attributes;

    public static Integer COLOR_SELECT  = new Integer(0);
    public static Integer TYPE_BLOCK        = new Integer(1);
    public static Integer DEFAULT_LEVEL = new Integer(2);

    boolean enabled = true;
    private int position;
    private PendingEdit pendingEdit = null;
    
    
    private Vector wrapNodes(ListableElement[] es, int ix, boolean ignoreFirst) {
        int adjust = ix;
        int offset = characters.size();
        
        for (int i = 0; i < es.length; i++) {
            if (((HtmlElement) es[i].getMarkup()).isSelfClosing()) continue;
    
            // handle read-only areas
            if (((HtmlElement) es[i].getMarkup()).isReadOnlyArea()) {
                
                editor.getView().refreshLine(ix);
                
                // an empty line is inserted if the area is at an edge
                boolean leading = DocumentEditor.isEdgeParagraph(this, es[i], 1);
                boolean trailing = DocumentEditor.isEdgeParagraph(this, es[i], 2);
                int newix;
                
                // leading edge - insert after the first character
                if (leading && (es[i].getX() > 2)) {
                    newix = es[i].getWidth() + 1;
                    characters.insert(newix, new CharElement('\n', es[i].getMarkup()));
                    layout.growAt(newix, 1);
                    
                    if (newix <= adjust) {adjust++;}
                    
                    layout.convertWithFlags(newix + 1, es[i], this, true, false);
                    fixLineBreakAt(newix);
                    editor.getEditRecorder().recordEdit(new EditRecord(newix, 1, 
                            new ListableElement[]{es[i], previousSpan(es[i])}, EditRecord.PLAIN),
                            true, false, false);
                
                // trailing edge - insert before the last characters
                } else if (trailing && (es[i].getX() > 2)) {
                    newix = es[i].getHeight() - 2;
                    characters.insert(newix, new CharElement('\n', es[i].getMarkup()));
                    layout.growAt(newix, 1);

                    if (newix <= adjust) {adjust++;}
                    
                    layout.convertWithFlags(newix + 1, es[i], this, true, false);
                    fixLineBreakAt(newix);
                    editor.getEditRecorder().recordEdit(new EditRecord(newix, 1, 
                            new ListableElement[]{es[i], previousSpan(es[i])}, EditRecord.PLAIN),
                            true, false, false);
                    
                // same form tag at both ends - insert after the first character
                } else {
                    CharElement c1 = getCharacter(es[i].getWidth());
                    CharElement c2 = getCharacter(es[i].getHeight() - 2);

                    if ((c1 instanceof ToolbarItem) && (c2 instanceof ToolbarItem) 
                            && (((ToolbarItem) c1).getParent().equals(c2))) {
                        newix = es[i].getWidth() + 1;
                        characters.insert(newix, new CharElement('\n', es[i].getMarkup()));
                        layout.growAt(newix, 1);

                        if (newix <= adjust) {adjust++;}
                        
                        layout.convertWithFlags(newix + 1, es[i], this, true, false);
                        fixLineBreakAt(newix);
                        editor.getEditRecorder().recordEdit(new EditRecord(newix, 1, 
                                new ListableElement[]{es[i], previousSpan(es[i])}, EditRecord.PLAIN),
                                true, false, false);
                    }
                }
                
            // handle block tagged elements
            } else if (((es[i].getBlockType() == 6) || 
                    (es[i].getBlockType() == 8)) && 
                    !com.dallator.eop.editor.css.HtmlTags.isVoidTag(
                        ((HtmlElement) es[i].getMarkup()).getTagName()) && !ignoreFirst) {
                HtmlElement block = (HtmlElement) es[i].getMarkup();
                Vector idx = new Vector();
                HtmlElement p = new BlockElement("p");
                if (previousSpan(es[i]) != null) {
                    DocumentNode m = previousSpan(es[i]).getMarkup();
                    if (m != null && m.isDescendantOf(block)) {
                        if (m.getParentNode() ==block) {
                            block.insertBefore(p, m);
                        } else {
                            block.insertBefore(p, 
                                DocumentNode.findChildOf(block, m));
                        }
                    } else {
                        block.appendChild(p);
                    }
                } else {
                    block.appendChild(p);
                }

                // insert paragraph around children in range
                for (int j = es[i].getWidth(); j < es[i].getHeight(); j++) {
                    CharElement c = getCharacter(j);
                    HtmlElement n = (HtmlElement) c.getMarkup();
                    
                    // horizontal rules stay out of the paragraph
                    if (n instanceof BlockElement) {
                        if (!(((HtmlElement) c.getMarkup()).getTagName().equals("hr"))) {
                            c.setMarkup(p);
                        }
                    // add child to be moved
                    } else if (n.isDescendantOf(block) && 
                            !idx.contains(DocumentNode.findChildOf(block, n))) {
                        
                        idx.addElement(DocumentNode.findChildOf(block, n));
                    }
                }
                
                // move the collected children into the paragraph
                for (int k = 0; k < idx.size(); k++) {
                    block.removeChild((DocumentNode) idx.elementAt(k), false);
                    p.appendChild((DocumentNode) idx.elementAt(k));
                }
                
                // update the element
                es[i].setMarkup(p);
                es[i].setBlockType((byte) 15);

                // apply style
                p.applyStyleRules(styleSheet.getElements(), 
                        styleSheet.getNodes(), editor);

                // generate an insert edit
                editor.getEditRecorder().recordEdit(new EditRecord(es[i].getWidth(), es[i].getX(), 
                        new ListableElement[]{es[i]}, EditRecord.INSERT),
                        true, false, false);
            }
        }
        
        Vector v = new Vector();
        v.addElement(new Integer(characters.size() - offset));
        v.addElement(new Integer(adjust));
        
        return v;
    }
    
    private ToolbarItem findElement(DocumentNode n) {
        ToolbarItem ret = null;

        int startIdx;
        int endIdx;

        if ((n == null) || !((HtmlElement) n).isReadOnlyArea()) {
            return null;
        }

        ListableElement element = 
                (ListableElement) collectNodes(n, 0, getItemCount(), true).firstElement();
        String name = ((HtmlElement) n).getTagName();

        if (element != null) {
            startIdx = element.getWidth();
            endIdx = element.getHeight();

            for (int i = startIdx; i < endIdx; i++) {
                if (getCharacter(i) instanceof ToolbarItem && 
                        ((ToolbarItem) getCharacter(i)).getName().equals(name)) {
                    ret = (ToolbarItem) getCharacter(i);

                    break;
                }
            }
        }

        return ret;
    }

    private DocumentNode topmostElement(DocumentNode n) {
        DocumentNode ret = n;

        // the root node itself is not checked
        for (DocumentNode node = n; node.getParentNode() != null; node = node.getParentNode()) {
            if (((HtmlElement) node).isReadOnlyArea()) {
                ret = node;
            }
        }

        return ret;
    }

    public ToolbarItem[] getBoundaryElements(ListableElement e1, ListableElement e2) {
        DocumentNode n1 = e1.getMarkup();
        DocumentNode n2 = e2.getMarkup();
        DocumentNode top1;
        DocumentNode top2;
        ToolbarItem[] ret = new ToolbarItem[2];

        top1 = topmostElement(n1);

        if (top1 != null) {
            if (n2.isDescendantOf(top1)) {
                top2 = top1;
            } else {
                top2 = topmostElement(n2);
            }
        } else {
            top2 = topmostElement(n2);
        }

        if ((top1 != null) && ((HtmlElement) top1).isReadOnlyArea()) {
            ToolbarItem item = findElement(top1);

            if (!(item.isReadOnly())) {
                item = item.getParent();
            }

            ret[0] = item;
        }

        if ((top2 != null) && ((HtmlElement) top2).isReadOnlyArea()) {
            ToolbarItem item = findElement(top2);

            if (item.isReadOnly()) {
                item = item.getParent();
            }

            ret[1] = item;
        }

        return ret;
    }

    public Vector collectNodes(DocumentNode node, int start, int end, boolean recurse) {
        ListableElement[] list = getSpansInRange(start, end);
        Vector ret = new Vector();
        DocumentNode n;
        boolean began = false;

        for (int i = 0; i < list.length; i++) {
            // get the markup for comparison
            n = list[i].getMarkup();

            if ((recurse && n.includes(node)) || (n == node)) {
                ret.addElement(list[i]);
                began = true;
            } else if (began && !n.includes(node)) {
                break;
            }
        }

        return ret;
    }
    
    private Point computeBounds(int from, int to, ListableElement e1, ListableElement e2) {
        return computeBoundsExpanded(from, to, e1, e2, false);
    }
    
    private Point computeBoundsExpanded(int from, int to, ListableElement e1, 
            ListableElement e2, boolean force) {
        DocumentNode n1 = e1.getMarkup();
        DocumentNode n2 = e2.getMarkup();
        DocumentNode p1;
        Vector r1;

        ToolbarItem[] selections = getBoundaryElements(e1, e2);
        ToolbarItem start = selections[0];
        ToolbarItem end = selections[1];

        if (start != null) {
            if (!start.isReadOnly()) {
                start = start.getParent();
            }

            int startIdx = spanAt(findTableFor(start)).getWidth();

            if (startIdx < from) {
                from = startIdx;
            }
        }

        if (end != null) {
            if (end.isReadOnly()) {
                end = end.getParent();
            }

            int endIdx = spanAt(findTableFor(end)).getHeight();

            if (endIdx > to) {
                to = endIdx;
            }
        }

        if (n1 != n2) {
            DocumentNode cr;

            // node2 within node1
            if (n2.isDescendantOf(n1)) {
                if (!force ||
                        (!((HtmlElement) n1).getTagName().equals("ol") &&
                            !((HtmlElement) n1).getTagName().equals("ul") &&
                            !((HtmlElement) n1).getTagName().equals("body"))) {
                    r1 = collectNodes(n1, 0, getItemCount(), true);

                    if (((ListableElement) r1.firstElement()).getWidth() < from) {
                        from = ((ListableElement) r1.firstElement()).getWidth();
                    }

                    if (((ListableElement) r1.lastElement()).getHeight() > to) {
                        to = ((ListableElement) r1.lastElement()).getHeight();
                    }
                }

            // node1 within node2
            } else if (n1.isDescendantOf(n2)) {
                if (!force ||
                        (!((HtmlElement) n2).getTagName().equals("ol") &&
                            !((HtmlElement) n2).getTagName().equals("ul") &&
                            !((HtmlElement) n2).getTagName().equals("body"))) {
                    r1 = collectNodes(n2, 0, getItemCount(), true);

                    if (((ListableElement) r1.firstElement()).getWidth() < from) {
                        from = ((ListableElement) r1.firstElement()).getWidth();
                    }

                    if (((ListableElement) r1.lastElement()).getHeight() > to) {
                        to = ((ListableElement) r1.lastElement()).getHeight();
                    }
                }

            // neither contains the other
            } else {
                DocumentNode ans = n1.commonAncestor(n2);

                cr = DocumentNode.findChildOf(ans, n1);

                if (!force ||
                        (!((HtmlElement) ans).getTagName().equals("ol") &&
                            !((HtmlElement) ans).getTagName().equals("ul") &&
                            !((HtmlElement) ans).getTagName().equals("body"))) {
                    r1 = collectNodes(cr, 0, getItemCount(), true);

                    if (((ListableElement) r1.firstElement()).getWidth() < from) {
                        from = ((ListableElement) r1.elementAt(0)).getWidth();
                    }
                }

                cr = DocumentNode.findChildOf(ans, n2);

                if (!force ||
                        (!((HtmlElement) ans).getTagName().equals("ol") &&
                            !((HtmlElement) ans).getTagName().equals("ul") &&
                            !((HtmlElement) ans).getTagName().equals("body"))) {
                    r1 = collectNodes(cr, 0, getItemCount(), true);

                    if (((ListableElement) r1.lastElement()).getHeight() > to) {
                        to = ((ListableElement) r1.lastElement()).getHeight();
                    }
                }
            }
        }

        // extend to the enclosing ancestor of node1
        p1 = ((HtmlElement) n1).findAncestorUntil(
                null, ListableElement.LIST_TAGS,
                true, ((HtmlElement) n2).searchUpward("table", null, true, null));

        if (p1 != null) {
            r1 = collectNodes(p1, 0, getItemCount(), true);

            if ((r1.size() > 0) &&
                    (((ListableElement) r1.firstElement()).getWidth() < from)) {
                from = ((ListableElement) r1.firstElement()).getWidth();
            }
        }

        // do the same for node2
        p1 = ((HtmlElement) n2).findAncestorUntil(
                null, ListableElement.LIST_TAGS,
                true, ((HtmlElement) n2).searchUpward("table", null, true, null));

        if (p1 != null) {
            r1 = collectNodes(p1, 0, getItemCount(), true);

            if ((r1.size() > 0) &&
                    (((ListableElement) r1.lastElement()).getHeight() > to)) {
                to = ((ListableElement) r1.lastElement()).getHeight();
            }
        }

        Point retval = new Point(from, to);
        Point pt = null;

        try {
            pt = EditFactory.computeBlockRange(from, to, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (pt != null) {
            retval = pt;
        }

        try {
            pt = EditFactory.expandSelection(retval, false, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (pt != null) {
            retval = pt;
        }

        ListableElement[] spans =
                getSpansInRange(retval.x, retval.y - retval.x);

        if (spans.length > 0) {
            if (hasTableAt(spans[0].getWidth())) {
                int tmpX = findTable(spans[0].getWidth()).getStartIndex();
                tmpX = (tmpX < retval.x) ? tmpX : retval.x;
                retval.x = tmpX;
            }

            if (hasTableAt(spans[spans.length - 1].getWidth())) {
                int tmpY = findTable(spans[spans.length - 1].getWidth()).getEndIndex();
                tmpY = (tmpY > retval.y) ? tmpY : retval.y;
                retval.y = tmpY;
            }
        }

        return retval;
    }

    public EditRecord applyAlignment(int from, int to, HtmlConstants.TextAlignment alignment, boolean block) {
        // can't edit in a forbidden area
        if (!canEdit(from, to, false)) {
            return null;
        }

        ListableElement[] elements;
        EditRecord replace = null;

        if (to == 0) {
            elements = getSpansInRange(from, 1);
        } else {
            elements = getSpansInRange(from, to);
        }

        if ((elements.length == 1) && (elements[0].getX() == 2) &&
                (getCharacter(elements[0].getWidth()) instanceof ToolbarItem)) {
            // no-op on form elements
            replace = new EditRecord(elements[0].getWidth(), 1, elements,
                    EditRecord.INSERT);

            return replace;
        }

        // expand selection to cover entire block
        Point bounds =
                computeBounds(elements[0].getWidth(),
                    elements[elements.length - 1].getHeight(),
                    elements[0], elements[elements.length - 1]);

        int bfrom = bounds.x;
        int bto = bounds.y;
        DocumentEdit edit = null;

        if (block) {
            if (alignment.equals(HtmlConstants.TextAlignment.NONE)) {
                edit = EditFactory.createEdit(11, 4, editor, bfrom,
                        ((bto - bfrom > (0)) ? (bto - bfrom) :
                                1), null);
            }

            if (alignment.equals(HtmlConstants.TextAlignment.LEFT)) {
                edit = EditFactory.createEdit(11, 1, editor, bfrom,
                        ((bto - bfrom > (0)) ? (bto - bfrom) :
                                1), null);
            }

            if (alignment.equals(HtmlConstants.TextAlignment.CENTER)) {
                edit = EditFactory.createEdit(11, 2, editor, bfrom,
                        ((bto - bfrom > (0)) ? (bto - bfrom) :
                                1), null);
            }

            if (alignment.equals(HtmlConstants.TextAlignment.RIGHT)) {
                edit = EditFactory.createEdit(11, 3, editor, bfrom,
                        ((bto - bfrom > (0)) ? (bto - bfrom) :
                                1), null);
            }

            if (alignment.equals(HtmlConstants.TextAlignment.JUSTIFY)) {
                edit = EditFactory.createEdit(11, 5, editor, bfrom,
                        ((bto - bfrom > (0)) ? (bto - bfrom) :
                                1), null);
            }

            editor.getUndoManager().addEdit(edit);
        }

        // paragraph template with the new alignment
        ListableElement start = spanAt(from);
        ListableElement cur = ParagraphSequence.createTypedParagraph(
                start.getSpec(), (byte) 15, alignment, 
                start.getY(), start.getColumn(), start.getDepth(), 
                start.getLineIndex(), start.getLength(), 
                start.getWidth(), start.getHeight());

        Vector v = wrapNodes(elements, from);

        boolean added = false;

        // characters were inserted while wrapping
        if (((Integer) v.elementAt(0)).intValue() > 0) {
            added = true;
        }

        to = to + (((Integer) v.elementAt(0)).intValue()) -
             ((((Integer) v.elementAt(1)).intValue()) - from);
        from = ((Integer) v.elementAt(1)).intValue();
        setAlignment(alignment, from, to);

        ListableElement curr = spanAt(from);
        cur.setBlockType(curr.getBlockType());

        if (cur.getBlockType() == 6) {
            cur.setBlockType((byte) 15);
        }

        elements = (to == 0) ? getSpansInRange(from, 1) : getSpansInRange(from, to);
        bounds =
                computeBounds((bfrom < elements[0].getWidth()) ?
                    bfrom :
                        elements[0].getWidth(),
                    (bto > elements[elements.length - 1].getHeight()) ?
                    bto :
                        elements[elements.length - 1].getHeight(),
                    elements[0], elements[elements.length - 1]);

        bfrom = bounds.x;
        bto = bounds.y;

        // update the range of the recorded edit
        if (edit != null) {
            ((EditFactory.OutdentEdit) edit).setStart(bfrom);
            ((EditFactory.OutdentEdit) edit).setLength((bto - bfrom > (0)) ?
                (bto - bfrom) : 1);
        }

        extendElementRange(cur, from, to, false, true,
                false, false);

        return (added) ? null
                            : new EditRecord(bfrom,
                (bto - bfrom > (0)) ?
                (bto - bfrom) : 1,
                getSpansInRange(bfrom,
                    (bto - bfrom > (0)) ?
                    (bto - bfrom) : 1),
                EditRecord.INSERT);
    }
    private boolean hasDifferentAttribute(ListableElement a1, ListableElement a2, String attrib) {
        HtmlElement e1 = ((HtmlElement) a1.getMarkup()).findSelfOrAncestor(attrib);
        HtmlElement e2 = ((HtmlElement) a2.getMarkup()).findSelfOrAncestor(attrib);

        if ((e1 == null) && (e2 == null)) {
            return false;
        }

        if ((e1 != null) && (e2 != null) && (e1 == e2)) {
            return false;
        }

        return true;
    }

    
}
