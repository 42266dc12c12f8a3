package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.dom.DomDocument;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.format.Formatting;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HtmlDocument implements DocumentModel2 {

	protected boolean dirty = false;
    protected EditorSettings editor;
    protected DomDocument selection2;

    protected ParagraphSequence layout;
    protected Hashtable attributes2;

    public static Integer COLOR_SELECT = new Integer(0);
    public static Integer DEFAULT_LEVEL = new Integer(2);

    public static Integer FONT_SUPERSCRIPT = new Integer(7);

    boolean enabled = true;
    
    public boolean applying = false;
    
    private PendingEdit pending = null;

	private EditRecord[] indentList(int start, int length, int dir, boolean addToUndo) {
		ListableElement org = spanAt(start);
		
		ParagraphSequence.ListKind origKind = org.getSpec();
        if (!canEdit(start, length, false)) {
            return new EditRecord[]{null};
        }
        
		ListableElement[] elist = (length == 0) ? getSpansInRange(start, 1)
				: getSpansInRange(start, length);

		for (int i = 0; i < elist.length; i++) {
			DocumentNode p = elist[i].getMarkup();
			boolean isFixedBlockquote = false;
			if (dir < 0) {
                final HtmlElement elem = (HtmlElement) elist[i].getMarkup();
                if (elem.findEnclosing("blockquote") != null
                        && elem.findEnclosing("div") != null
                        && elem.findAncestor("div") != null
                        && elem.findAncestor("div").isInside(
                                (DocumentNode) elem.findAncestor("blockquote"))) {
                    isFixedBlockquote = true;
                    p = elem.findAncestor("div");
				}
			}
            if (elist[i].getBlockType() == 8 || isFixedBlockquote){
                if ( elist[i].getBlockType() == 8 ) {
                    if ( !((HtmlElement)p).getTagName().equals("div")) {
                        p = ((HtmlElement)p).findEnclosing("div");
                    }
                }
				Vector l = collectNodes(p, elist[0].getStart(),
						elist[elist.length - 1].getEnd(), true);
				int b = (l.isEmpty()) ? start : ((ListableElement) l.firstElement())
						.getStart();
				int c = (l.isEmpty()) ? start + length
						: ((ListableElement) l.lastElement()).getEnd();

				if (b < start) {
					start = b;
				}
				if (c > start + length) {
					length = c - b - 1;
				}
			}
		}

        elist = (length == 0) ? getSpansInRange(start, 1) : getSpansInRange(
				start, length);

		if (elist.length == 1
				&& elist[0].getBoundaryType() == 2
                && getCharacter(elist[0].getStart()) instanceof ToolbarItem) {
            return new EditRecord[]{
					new EditRecord(elist[0].getStart(), 1, elist, EditRecord.INSERT)};
		}

        int begin = elist[0].getStart();
        int end = elist[elist.length - 1].getEnd();
		boolean goingOut = dir < 0;
		Point bounds = computeBoundsExpanded(begin, end, elist[0],
				elist[elist.length - 1], goingOut);
		int base = bounds.x;
		int top = bounds.y;

		// range to widen to when outdenting list items
		int startValue = start, endValue = start + length;

        Object firstList = null;
        Object lastList = null;
        boolean inList = false;
        for (int j = 0; j < elist.length; j++) {
            HtmlElement li = ((HtmlElement) elist[j].getMarkup()).findEnclosing("li");
            if (li != null && li.hasChildNodes()) {
                Enumeration c = li.getChildNodes().elements();
                while (c.hasMoreElements()) {
                    HtmlElement p = (HtmlElement) c.nextElement();
                    if (p instanceof HtmlElement2) {
                        HtmlElement elem = (HtmlElement) elist[j].getMarkup();
                        final boolean isQ = (elem.getTagName().equals("blockquote") ||
                                elem.hasAncestor("blockquote")) &&
                                elem.findEnclosing("blockquote").isInside((DocumentNode) li);
                        if ( !isQ ) {
                            // a nested element of the list item outside a quoted block ends the scan
                            inList = true;
                            break;
                        }
                    }
                }

                if (goingOut && inList) {
                    HtmlElement ls = ((HtmlElement) spanAt(start).getMarkup()).findAncestor("li");
                    HtmlElement le = ((HtmlElement) spanAt(start + length).getMarkup()).findAncestor("li");
                    boolean endsmatch = (ls != null && le != null && ls == le);
                    if (endsmatch) {
                        base = start;
                        startValue = start;
                        top = start + length;
                        endValue = start + length;
                    }

                    ListableElement span = nextSpan(elist[j]);

                    // skip through the spans inside the list item
                    while (span != null && span.getMarkup().includes(li)) {
                        span = nextSpan(span);
                    }

                    ListableElement space = (span == null) ? layout.first() : previousSpan(span);
                    if (space != null) {
                        if ( space.getStart() < base ) {
                            base = space.getStart();
                            startValue = space.getStart();
                        }
                    }

                    span = previousSpan(elist[j]);

                    // skip through the spans inside the list item
                    while (span != null && span.getMarkup().includes(li)) {
                        span = previousSpan(span);
                    }
                    space = (span == null) ? layout.last() : nextSpan(span);

                    if (space != null) {
                        if (space.getEnd() > top) {
                            top = space.getEnd();
                            endValue = space.getEnd();

                        }
                    }
                }
            }
        }

		base = Math.min(base, bounds.x);
		top = Math.max(top, bounds.y);

		RangeEdit edit = null;

		if (addToUndo) {
			edit = EditFactory.createEdit(7, 0, this.editor, base,
					(top - base) > 0 ? top - base : 1, null);
            this.editor.getDocumentModel().addEdit(edit);
		}

		// widen the range to the list item bounds found above
		if (goingOut && inList) {
			if (startValue < start) {
				start = startValue;
			}
			if (endValue > start + length) {
				length = endValue - startValue;
			}
		}

		Vector v = wrapNodes(elist, start, true);

		boolean selFlag = ((Integer) v.elementAt(0)).intValue() > 0 ? true
				: false;
		length += ((Integer) v.elementAt(0)).intValue()
				- (((Integer) v.elementAt(1)).intValue() - start);
		start = ((Integer) v.elementAt(1)).intValue();

        getSpansInRange(start, (length == 0) ? 1 : length);

        Object marginStart = null, marginEnd = null;

		if (dir < 0) {
			toggleListBlock(start, length);
		} else {
			selFlag = true;
			indent(start, length);
		}

        elist = getSpansInRange(start, (length == 0) ? 1 : length);

		for (int j = 0; j < elist.length; j++) {
             setListType(elist[j]);
		}

        ListableElement[] current = (length == 0) ? getSpansInRange(start, 1) : getSpansInRange(
				start, length);

		bounds = computeBoundsExpanded(((base < current[0].getStart()) ? base
				: current[0].getStart()), ((top > current[current.length - 1].getEnd()) ? top
				: current[current.length - 1].getEnd()), current[0], current[current.length - 1], goingOut);
		base = bounds.x;
		top = bounds.y;

		if (edit != null) {
			((EditFactory.StyleEdit) edit).setStart(base);
			((EditFactory.StyleEdit) edit).setLength((top - base) > 0 ? top - base : 1);
		}

        EditRecord records[] = new EditRecord[elist.length];

		for (int j = 0; j < elist.length; j++) {
			boolean secondCheck = true;
			if (true == ((HtmlElement) elist[j].getMarkup()).isFixedBlock()) {
                if (DocumentEditor.isLocked(this, elist[j], 0)) {
					secondCheck = false;
				}
			}
			if (secondCheck) {
                ListableElement l = ParagraphSequence.copyWithRange(elist[j], elist[j].getStart(), elist[j]
                        .getEnd());
				if (((elist[j].getStyleSpec().equals(Formatting.TextAlignment.LEFT) || elist[j]
						.getStyleSpec().equals(Formatting.TextAlignment.NONE)) && elist[j]
						.getY()
						+ dir >= 0)
						|| (elist[j].getStyleSpec().equals(Formatting.TextAlignment.RIGHT) && elist[j]
								.getDepth()
								+ dir >= 0)
                        || (ParagraphSequence.matchesNamedType(elist[j], "list") && elist[j].getY()
								+ dir >= 0)) {
					
                    if (elist[j].getSpec() == ParagraphSequence.ListKind.NORMAL) {
						l.setLineIndex(elist[j].getY() + dir);
						l.setDepth(elist[j].getDepth() + dir);
					} else {
						l.setLineIndex(elist[j].getY() + dir);
						
                        if (!ParagraphSequence.matchesNamedType(elist[j],
                                "list") && ((elist[j].getStyleSpec()
								.equals(Formatting.TextAlignment.RIGHT)))) {
							l.setDepth(elist[j].getDepth() + dir);
						}
						if (null == ((HtmlElement) elist[j].getMarkup()).findAncestorMatching(
								null, ListableElement.LIST_TAGS, false, 
								null)) {
                            if (!l.getSpec().equals(ParagraphSequence.ListKind.SPECIAL)) {
                                l.setSpec(ParagraphSequence.ListKind.NORMAL);
                            }
							l.setX(editor.getZoomLevel());
						}
					}
					
					if (null == ((HtmlElement) elist[j].getMarkup()).findEnclosing("li")) {
						l.setX(editor.getZoomLevel());
					}

                    records[j] = getElementRangeMerged(l, elist[j].getStart(), elist[j]
                            .getEnd()
                            - elist[j].getStart(), true);
				}
			}
		}
        if (!origKind.equals(spanAt(start).getSpec())) {
            applying = true;
        }
		if (selFlag) {
			return (null);
		}

		return records;
	}

    public final HtmlElement firstChildElement(DocumentNode r) {
        return ((HtmlElement) r).findAncestorMatching(null, ListableElement.LIST_TAGS, false, null);
    }

    public void setListType(ListableElement elist) {
        HtmlElement firstListElement = ((HtmlElement) elist.getMarkup())
                .findAncestorMatching(null, ListableElement.BLOCK_TAGS, true, this.selection2
                        .getBody());

        if (firstListElement == null) {
            if (ParagraphSequence.matchesNamedType(elist, "list")) {
                elist.setSpec(ParagraphSequence.ListKind.NORMAL);
            }
            return;
        }

        if (firstListElement.getTagName().equals("ul")) {
            elist.setSpec(ParagraphSequence.ListKind.BULLET);
        } else if (firstListElement.getTagName().equals("ol")) {
            if (firstListElement.getAttributes().get("type") == null) {
                elist.setSpec(ParagraphSequence.ListKind.CODE);
            } else {
                if (firstListElement.getAttributes().get("type").equals("a")) {
                    elist.setSpec(ParagraphSequence.ListKind.ALPHABET);
                } else {
                    elist.setSpec(ParagraphSequence.ListKind.CODE);
                }
            }
        } else {
            if (ParagraphSequence.matchesNamedType(elist, "list")) {
                elist.setSpec(ParagraphSequence.ListKind.NORMAL);
            }
        }
    }
}
