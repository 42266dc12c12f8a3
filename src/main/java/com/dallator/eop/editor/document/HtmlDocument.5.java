package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.css.TagInfo;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.markup.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.document.markup.StyleContext;
import com.dallator.eop.editor.html.HtmlConstants;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Vector;

public class HtmlDocument implements DocumentModel2 {
    protected boolean locked = false;
    protected EditorSettings  editor;
    protected StyleContext    selection2;
    protected ElementEditor   hitTester;

    public static Integer COLOR_SELECT    = new Integer(0);
    public static Integer TYPE_BLOCK      = new Integer(1);
    public static Integer DEFAULT_LEVEL   = new Integer(2);
    boolean enabled = true;

    private boolean composing;
    private int anchor;
    private int anchorPosition;
    private PendingEdit pending            = null;


    public EditRecord applyList(int start, int count, HtmlConstants.ListStyleType tag, String type,
                                      boolean atomic) {
        if (!canEdit(start, count, false)) {
            return null;
        }

        boolean zero = (count==0);
        count = (count==0)? 1: count;
        composing = false;
        anchor = 0;
        anchorPosition = 0;
        ParagraphSequence.ListKind typeSpec = null;

        if (tag.equals(HtmlConstants.ListStyleType.NORMAL)) {
            typeSpec = ParagraphSequence.ListKind.NORMAL;
        }	else if (tag.equals(HtmlConstants.ListStyleType.UNORDERED)) {
            typeSpec = ParagraphSequence.ListKind.BULLET;
        }	else if (tag.equals(HtmlConstants.ListStyleType.ORDERED)) {
            if (type != null && type.equalsIgnoreCase("A")) {
                typeSpec = ParagraphSequence.ListKind.ALPHABET;
            } else if (type == null || type.equals("1")
                    || type.equalsIgnoreCase("i")) {
                typeSpec = ParagraphSequence.ListKind.NUMBERED;
            }
        }

        ListableElement p1 = spanAt(start);
        ListableElement p2 = ParagraphSequence.createTypedParagraph(typeSpec, (byte)15, p1.getStyleSpec(), p1.getY(), p1.getColumn(),
                p1.getDepth(), p1.getLineIndex(), p1.getLength(), p1.getWidth(),p1.getHeight());

        if (tag.equals(HtmlConstants.ListStyleType.NORMAL)) {
            DocumentNode node = ((HtmlElement)p1.getMarkup()).findSelfOrAncestor("li");
            if (node != null) {
                if (node.hasChildren()) {
                    Enumeration<DocumentNode> children = node.getChildren().elements();
                    while (children.hasMoreElements()) {
                        if (((DocumentNode)children.nextElement()) instanceof HtmlElement2) {
                            composing = true;
                            break;
                        }
                    }
                }
            }

            node = ((HtmlElement)spanAt(start + count).getMarkup()).findSelfOrAncestor("li");

            if (node != null) {
                if (node.hasChildren()) {
                    Enumeration<DocumentNode> children = node.getChildren().elements();
                    while (children.hasMoreElements()) {
                        if (((DocumentNode)children.nextElement()) instanceof HtmlElement2) {
                            composing = true;
                            break;
                        }
                    }
                }
            }
        }

	  	if (composing) {

            boolean sourceOnly = false;
            HtmlElement individualSource = ((HtmlElement)p1.getMarkup()).findSelfOrAncestor("li");
            HtmlElement individualTarget = (HtmlElement)spanAt(start + count).getMarkup();

            if (((HtmlElement)spanAt(start).getMarkup()).getTagName().equals("hr")) {
                if (zero) {
                    individualTarget = (HtmlElement)spanAt(start).getMarkup();
                }
            }

            HtmlElement node = individualTarget.findSelfOrAncestor("li");
            if (node != null && individualSource != null) {
                if (node.isDescendantOf(individualSource)) {
                    node = individualSource;
                } else {
                   if (individualSource.isDescendantOf(node)) {
                       individualSource = node;
                   }
                }
            }
			int datamin = p1.getWidth();

            ListableElement source = spanAt(datamin);
            
            if (datamin > 0) {
                while (source != null && source.getMarkup().includes(individualSource)) {
                    datamin = source.getWidth() -1;
                    if (datamin < 0) {
                        break;
                    }
                    source = spanAt(datamin);
                }
                datamin++;
            }

            int datamax = p1.getWidth();

        	if (datamax < getLength()) {

                ListableElement target = spanAt(datamax);
                while (target != null && target.getMarkup().includes(node)) {
                    datamax = target.getHeight();
                    if (datamax>getLength()) {
                        break;
                    }
                    target = previousSpan(target);
                }
            }

            ListableElement[] interiorText = getSpansInRange(datamin, datamax - datamin);

        	for (int t = 0 ; t < interiorText.length ; t++) {

                if (hasTableAt(interiorText[t].getWidth())) {
                    DocumentNode root = ((HtmlElement)interiorText[t].getMarkup()).searchUpward("table", null, true, null);
                    HtmlElement interiorNode = firstChildElement(interiorText[t].getMarkup());
                    if (root != null && interiorNode != null) {
                        if (root.isDescendantOf(interiorNode)) {
                            sourceOnly = true;
                            break;
                        }
                    }
                }
            }
            
			if (sourceOnly && individualSource != node) {
                Toolkit.getDefaultToolkit().beep();
                return null;
            } else {
                anchor = datamin;
            	anchorPosition = datamax;
            }

            if (start < anchor) {
            	anchor = start;
            }
            if (start + count > anchorPosition) {
            	anchorPosition = start + count;
            }
            
            if (tag.equals(HtmlConstants.ListStyleType.NORMAL)) {
            	if (anchor < start) {
                    start = anchor;
            	}
            	if (anchorPosition > start + count) {
                    count = anchorPosition - anchor;
            	}
            }
        }

        ListableElement[] spans = getSpansInRange(start, count);
        boolean modalCreation = !spans[0].getSpec().equals(ParagraphSequence.ListKind.NORMAL) &&
          !tag.equals(HtmlConstants.ListStyleType.NORMAL) ? true : !spans[spans.length-1].getSpec().equals(ParagraphSequence.ListKind.NORMAL) &&
          !tag.equals(HtmlConstants.ListStyleType.NORMAL) ? true : false;

        if (modalCreation) {
            int young = start;
            HtmlElement  firstItem = firstChildElement(spans[0].getMarkup());
            if (firstItem != null) {
                Vector members = collectNodes(firstItem, 0, getItemCount(), true);
                ListableElement source = (ListableElement)members.firstElement();
                young = source.getHeight() - 1;
            }
            if (young < start) {
                start = young;
            }
            int age = start + count;
            HtmlElement  lastItem = firstChildElement(spans[spans.length-1].getMarkup());
            if (lastItem != null) {
                Vector members =  collectNodes(lastItem, 0, getItemCount(), true);
                ListableElement source = (ListableElement)members.lastElement();
                int wrapEdge = source.getX();
                members = collectNodes(lastItem, 0, getItemCount(), true);
                source = (ListableElement)members.lastElement();
                age = source.getHeight();
                if (wrapEdge>1) {
                    age--;
                }
            }
            if (age > start + count) {
            	count = age - start;
            }
        }

        spans = ((count==0) ? getSpansInRange(start, 1) : getSpansInRange(start, count));

        if (spans.length == 1 && spans[0].getX() == 2) {
            CharElement item = getCharacter(spans[0].getWidth()) ;
            if (item instanceof ToolbarItem) {
                return new EditRecord(spans[0].getWidth(), 1, spans,EditRecord.INSERT);
            }
        }

        Point datamin = computeBounds(spans[0].getWidth(), spans[spans.length-1].getHeight(), spans[0], spans[spans.length-1]);
        int startDamage = datamin.x;
        int endDamage = datamin.y;

        if (composing) {
            startDamage = anchor<startDamage?anchor:startDamage;
            endDamage = anchorPosition>endDamage?anchorPosition:endDamage;
        }

        HtmlElement markupTag =  null;

        if (typeSpec.equals(ParagraphSequence.ListKind.BULLET)) {
            markupTag = new HtmlElement2("ul");
        } else if (typeSpec.equals(ParagraphSequence.ListKind.NUMBERED)) {
            markupTag = new HtmlElement2("ol");
        } else  if (typeSpec.equals(ParagraphSequence.ListKind.ALPHABET)) {
            markupTag = new HtmlElement2("ol");
            markupTag.getAttributes().put("type", "A");
        }

        HtmlElement sibling = (HtmlElement)spans[0].getMarkup().previousSibling();
        if (sibling != null && markupTag != null) {
            markupTag.getAttributes().put("type", type);
            if (markupTag.includes(sibling)) {
                anchor = ((ListableElement)collectNodes(sibling,0, getItemCount(), true).firstElement()).getWidth();
                startDamage = anchor<startDamage?anchor:startDamage;
            }
        }

        sibling = (HtmlElement)spans[spans.length-1].getMarkup().nextSibling();
        if (sibling != null && markupTag != null) {
            markupTag.getAttributes().put("type", type);
            if (markupTag.includes(sibling)) {
                anchorPosition = ((ListableElement)collectNodes(sibling,0, getItemCount(), true).lastElement()).getHeight();
                endDamage = anchorPosition>endDamage?anchorPosition:endDamage;
            }
        }
        
        Vector<Object> stuff = new Vector<Object>();
        stuff.addElement(p2.getSpec());
        stuff.addElement(type);
        TreeNode2 newEdit = null;
        if (atomic) {
            newEdit = EditFactory.createEdit(5,0, editor,startDamage, endDamage - startDamage > 0?endDamage - startDamage:1, stuff);
            editor.getDocumentModel().addEdit(newEdit);
        }

        Vector<Object> result = wrapNodes(spans, start, modalCreation);
        boolean sourceNotSpanned;
        sourceNotSpanned = (((Integer)(result.elementAt(0))).intValue()>0);
        count = count + ((Integer)(result.elementAt(0))).intValue() - (((Integer)(result.elementAt(1))).intValue()-start);
        start = ((Integer)(result.elementAt(1))).intValue();

        spans = ((count==0) ? getSpansInRange(start, 1) : getSpansInRange(start, count));
        DocumentNode commonAncestor = null;

        for (int t = 0 ; t < spans.length ; t++) {
            if (tag.equals(HtmlConstants.ListStyleType.NORMAL) && ParagraphSequence.matchesNamedType(spans[t], "list")) {
                DocumentNode node = firstChildElement(spans[t].getMarkup());
                if (commonAncestor == null) {
                    commonAncestor = node;
                } else if (commonAncestor.isDescendantOf(node)) {
                    commonAncestor = node;
                }
            }
        }

        Vector<ListableElement> list = new Vector<ListableElement>();
        for (int t = 0 ; t < spans.length ; t++) {
            list.addElement(spans[t]);
        }

        Vector<ListableElement> deletions = new Vector<ListableElement>();

        if (commonAncestor != null) {
            Enumeration<ListableElement> spanny = list.elements();
            while (spanny.hasMoreElements()) {
                ListableElement span = (ListableElement)spanny.nextElement();
                if (span.getMarkup().isDescendantOf(commonAncestor) && 
                    firstChildElement(span.getMarkup()) != commonAncestor) {
                    deletions.addElement(span);
                }
            }
            Enumeration<ListableElement> spans2 = deletions.elements();
            while (spans2.hasMoreElements()) {
                list.remove(spans2.nextElement());
            }
        }

        ListableElement[] xS = new ListableElement[list.size()];
        for (int t = 0 ; t < list.size() ; t++) {
            xS[t] = (ListableElement)list.elementAt(t);
        }

        for (int t = 0 ; t < xS.length ; t++) {
            if (!hasTableAt(xS[t].getWidth())) {
                ListableElement p3 = xS[t];
                // Group consecutive non-table spans until a block-level attribute differs
                for (; t < xS.length - 1 &&
                        !hasTableAt(xS[t+1].getWidth()) &&
                        !((HtmlElement)xS[t].getMarkup()).isReadOnlyArea() &&
                        !((HtmlElement)xS[t+1].getMarkup()).isReadOnlyArea(); t++) {
                    boolean e1 = false;
                    String tags[] = HtmlElement2.blockTags;
                    for (int i = 0 ; i < tags.length ; i++) {
                        if (TagInfo.isKnownTag(tags[i]) &&
                            !HtmlElement2.isTextBlockTag(tags[i]) &&
                            !TagInfo.isVoidTag(tags[i])) {
                            e1 = !e1&&!hasDifferentAttribute(xS[t], xS[t+1], tags[i]) ? false : true;
                        }
                        if (e1) {
                            break;
                        }
                    }

                    if (e1) {
                        break;
                    }
                }

                p1 = xS[t];

                boolean modalWrap = true;
                if (p3.accepts(p1) && p3.getX() <= 2) {
                    if (((HtmlElement)p3.getMarkup()).isReadOnlyArea()) {
                        modalWrap = false;
                    }
                }

                if (modalWrap) {
                    applyListType(p2.getSpec(), p3.getWidth(), p1.getHeight() - p3.getWidth(), false, type);
                }

            } else {
                boolean modalWrap = true;
                if (xS[t].getX() <=2) {
                    if (((HtmlElement)xS[t].getMarkup()).isReadOnlyArea()) {
                        modalWrap = false;
                    }
                }

                
                if (modalWrap) {
                    applyListType(p2.getSpec(), xS[t].getWidth(), xS[t].getHeight() - xS[t].getWidth(), false, type);
                }
            }

            ((HtmlElement)xS[t].getMarkup()).fillStyleProperties(selection2.getElements(), selection2.getNodes(), editor);
            HtmlElement node = firstChildElement(xS[t].getMarkup());
            if (node != null) {
                DocumentEditor.applyStylesRecursively(node,selection2.getElements(), selection2.getNodes(), editor);
            }
        }

        for (int t = 0 ; t < deletions.size() ; t++) {
            ListableElement span = (ListableElement)deletions.elementAt(t);
            ((HtmlElement)span.getMarkup()).fillStyleProperties(selection2.getElements(), selection2.getNodes(), editor);
            HtmlElement node = firstChildElement(span.getMarkup());
            if (node != null) {
                DocumentEditor.applyStylesRecursively(node,selection2.getElements(), selection2.getNodes(), editor);
            }            
        }
        
        DocumentNode node = spanAt(start).getMarkup();
        int p4 = 0;
        while (node != null && null != 
            (node = ((HtmlElement)node).findAncestor("blockquote"))) {
            p4++;
        }

        if (spanAt(start).getStyleSpec().equals(HtmlConstants.TextAlignment.LEFT) || spanAt(start).getStyleSpec().equals(HtmlConstants.TextAlignment.NONE)) {
            if (p4 > 0) {
                p2.setLineIndex(p2.getY() + p4*40);
            }
        }

        if (spanAt(start).getStyleSpec().equals(HtmlConstants.TextAlignment.RIGHT)) {
            p2.setDepth(p2.getDepth()+p4*40);
        }

        spans = ((count==0) ? getSpansInRange(start, 1) : getSpansInRange(start, count));
        datamin = computeBounds(
                startDamage < spans[0].getWidth() ? startDamage : spans[0].getWidth(), 
                endDamage > spans[spans.length-1].getHeight() ? endDamage : spans[spans.length-1].getHeight(), 
                spans[0], spans[spans.length-1]);
        startDamage = datamin.x;
        endDamage = datamin.y;

        if (newEdit != null) {
            ((EditFactory.ListWrapEdit)newEdit).setStart(startDamage);
            ((EditFactory.ListWrapEdit)newEdit).setLength(endDamage - startDamage > 0?endDamage - startDamage:1);
        }

        if (composing) {
            getElementRangeOpen(p2, anchor, anchorPosition - anchor, false, modalCreation);
        } else {
            getElementRangeOpen(p2, start, count, false, modalCreation);
        }

        composing = false;
        anchor = 0;
        anchorPosition = 0;

        EditRecord updateRange = new EditRecord(startDamage, endDamage - startDamage > 0?endDamage-startDamage:1,(getSpansInRange(startDamage, endDamage - startDamage > 0?endDamage-startDamage:1)),EditRecord.INSERT);

        if (sourceNotSpanned) { 
            return null;
        } else {
            return updateRange;
        }
    }


    public EditRecord setBlockType(int start, int count,  byte alignment, boolean atomic) {
      if (!canEdit(start, count, false)) {
          return null;
          }

      EditRecord result = null;
      ListableElement target = spanAt(start);
      ListableElement p2 = ParagraphSequence.createTypedParagraph(target.getSpec(), (byte)15, target.getStyleSpec(), target.getY(), target.getColumn(), 
                                                                  target.getDepth(), target.getLineIndex(), target.getLength(), 
                                                                  target.getWidth(), target.getHeight());
      p2.setAlignment(alignment);
      ListableElement source = spanAt(start);
      boolean sourceNotSpanned=false;

	  if (source.getAlignment2() != alignment) {

          ListableElement[] spans = ((count==0) ? getSpansInRange(start, 1) : getSpansInRange(start, count));

            if (spans.length == 1 && spans[0].getX() == 2) {
				CharElement item = getCharacter(spans[0].getWidth()) ;
				if (item instanceof ToolbarItem) {
					return new EditRecord(spans[0].getWidth(), 1, spans, EditRecord.INSERT);
                }
            }

          Point datamin = computeBounds(spans[0].getWidth(), spans[spans.length-1].getHeight(), spans[0], spans[spans.length-1]);
          int startDamage = datamin.x;
          int endDamage = datamin.y;
          TreeNode2 newEdit = null;

          if (atomic) {
              newEdit = EditFactory.createEdit(6,0, editor,startDamage, endDamage - startDamage > 0?endDamage - startDamage:1, null);
              editor.getDocumentModel().addEdit(newEdit);
          }

          Vector<Object> borderList = splitRange(spans, start);
          sourceNotSpanned = (((Integer)(borderList.elementAt(0))).intValue()>0);
          count = count + ((Integer)(borderList.elementAt(0))).intValue() - (((Integer)(borderList.elementAt(1))).intValue()-start);
          start = ((Integer)(borderList.elementAt(1))).intValue();
          applyBlockType(alignment, start, count);

          if (!((HtmlElement)source.getMarkup()).isReadOnlyArea()) {
              if (!(source.getX() == 1 && ((HtmlElement)getCharacter(source.getWidth()).getMarkup()).getTagName().equals("hr"))) {
                  source.setAlignment(alignment);
              }
          }

          if (source.getAlignment2() == 6)
			p2.setAlignment((byte) 6);

          spans = ((count==0) ? getSpansInRange(start, 1) : getSpansInRange(start, count));
          datamin = computeBounds(
                          startDamage < spans[0].getWidth() ? startDamage : spans[0].getWidth(),
                          endDamage > spans[spans.length-1].getHeight() ? endDamage : spans[spans.length-1].getHeight(),
                          spans[0], spans[spans.length-1]);

          startDamage = datamin.x;
          endDamage = datamin.y;

          if (newEdit != null) {
              ((EditFactory.IndentEdit)newEdit).setStart(startDamage);
              ((EditFactory.IndentEdit)newEdit).setLength(endDamage - startDamage > 0?endDamage - startDamage:1);
          }

          setElementType(start, count, alignment);

          EditRecord edits = new EditRecord(startDamage, endDamage - startDamage > 0?endDamage - startDamage : 1,(getSpansInRange(startDamage,endDamage - startDamage > 0?endDamage - startDamage:1)), EditRecord.INSERT);
          if (hitTester == null) {
              hitTester = new ElementEditor(this);
          }

          int[] range = new int[]{0,0};
          result = hitTester.normalizeEdit(edits, range);

          if (range[0] != 0) {
              if (newEdit != null) {
                  int end = endDamage - range[0];
                  ((EditFactory.IndentEdit)newEdit).setLength(end - startDamage > 0?end - startDamage:1);
              }
          }

       }

       if (sourceNotSpanned) 
           return null;
       else 
           return result;

    }

    public EditRecord[] indent(int start, int count, boolean atomic) {
        return indentList(start, count, 40, atomic);
    }

    public EditRecord[] outdent(int start, int count, boolean atomic) {
        return indentList(start, count, -40, atomic);
    }

}
