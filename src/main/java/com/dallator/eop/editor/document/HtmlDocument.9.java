package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.document.style.Rule;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class HtmlDocument implements DocumentModel2 {

    protected EditorSettings editor;

    protected com.dallator.eop.editor.document.html.HtmlDocument selection2;

    protected ParagraphSequence layout;

    protected Hashtable attributes = new Hashtable();

    public static Integer DEFAULT_LEVEL = new Integer(2);

    public static Integer BOLD = new Integer(3);

    public static Integer FONT_UNDERLINE = new Integer(4);

    public static Integer FONT_ITALIC = new Integer(5);

    public static Integer FONT_SUBSCRIPT = new Integer(6);

    public static Integer FONT_SUPERSCRIPT = new Integer(7);

    public static Integer SPAN = new Integer(8);

    public static Integer FONT_STRIKETHROUGH = new Integer(9);

    boolean enabled = true;

    public Vector items = null;

    private int anchorPosition;
    private PendingEdit pending = null;

    public void toggleListBlock(int offset, int length) {
        if (length == 0)
            length = 1;
        ListableElement[] spans = layout.getParagraphs(offset, length);
        HtmlElement lastBlockquote = null;
        HtmlElement firstItem = null;
        // acquire the first list item
        if (ParagraphSequence.matchesNamedType(spans[0], "list")) {
            firstItem = ((HtmlElement) spans[0].getMarkup())
                    .findSelfOrAncestor("li");
        }
        // acquire the last list item
        HtmlElement lastItemOfRange = null;
        if (ParagraphSequence
                .matchesNamedType(spans[spans.length - 1], "list")) {
            lastItemOfRange = ((HtmlElement) spans[spans.length - 1]
                    .getMarkup()).findSelfOrAncestor("li");
        }
        // is the list completely selected?
        boolean allSameList = false;
        if ((firstItem != null)
                && (lastItemOfRange != null)
                && (firstItem.getParent2() == lastItemOfRange.getParent2())
                && (firstItem == firstItem.getParent2().firstChild())
                && (lastItemOfRange == lastItemOfRange.getParent2().lastChild()))
            allSameList = true;
        if (allSameList
                && (((HtmlElement) firstItem.getParent2()).hasChildTag("ol") || ((HtmlElement) firstItem
                .getParent2()).hasChildTag("ul")))
            allSameList = false;
        boolean keepList = true;
        boolean inQuote = false;

        Vector itemFlags = new Vector();

        HtmlElement prevItem = null;
        for (int i = 0; i < spans.length; i++) {
            if (ParagraphSequence.matchesNamedType(spans[i], "list")) {
                if (prevItem != null) {
                    if (!spans[i].getMarkup().isDescendantOf(prevItem)) {
                        itemFlags.addElement(new Boolean(true));
                        prevItem = ((HtmlElement) spans[i].getMarkup())
                                .searchUpward(
                                        "li",
                                        null,
                                        true,
                                        ((HtmlElement) spans[i].getMarkup())
                                                .searchUpward("table", null,
                                                        true, null));
                    } else
                        itemFlags.addElement(new Boolean(false));
                } else {
                    itemFlags.addElement(new Boolean(true));
                    prevItem = ((HtmlElement) spans[i].getMarkup())
                            .searchUpward(
                                    "li",
                                    null,
                                    true,
                                    ((HtmlElement) spans[i].getMarkup())
                                            .searchUpward("table", null, true,
                                                    null));
                }
            } else {
                itemFlags.addElement(new Boolean(true));
                prevItem = ((HtmlElement) spans[i].getMarkup()).searchUpward(
                        "li", null, true,
                        ((HtmlElement) spans[i].getMarkup()).searchUpward(
                                "table", null, true, null));
            }
        }
        HtmlElement prevQuote = null;
        for (int i = 0; i < spans.length; i++) {
            HtmlElement list = ((HtmlElement) spans[i].getMarkup())
                    .findAncestor("ol");
            if (list == null)
                list = ((HtmlElement) spans[i].getMarkup()).findAncestor("ul");
            HtmlElement parent = (HtmlElement) spans[i].getMarkup();
            if (list != null && parent.hasChildTag("blockquote")
                    && list.isDescendantOf((DocumentNode) parent.findAncestor("blockquote"))) {
                if (prevQuote != null) {
                    if (!spans[i].getMarkup().isDescendantOf(prevQuote)) {
                        prevQuote = ((HtmlElement) spans[i].getMarkup())
                                .searchUpward("blockquote", null, true,
                                        ((HtmlElement) spans[i].getMarkup()).searchUpward("table", null, true, null));
                    } else
                        itemFlags.setElementAt(new Boolean(false), i);
                } else {
                    prevQuote = ((HtmlElement) spans[i].getMarkup())
                            .searchUpward("blockquote", null, true,
                                    ((HtmlElement) spans[i].getMarkup()).searchUpward("table", null, true, null));
                }
            } else {
                prevQuote = ((HtmlElement) spans[i].getMarkup()).searchUpward(
                        "blockquote", null, true, ((HtmlElement) spans[i].getMarkup()).searchUpward("table", null, true, null));
            }
        }
        HtmlElement quoteParent = null;
        for (int i = 0; i < spans.length; i++) {
            if (((Boolean) itemFlags.elementAt(i)).booleanValue()) {
                HtmlElement markup = (HtmlElement) spans[i].getMarkup();
                HtmlElement tempList = ((HtmlElement) spans[i].getMarkup())
                        .findAncestor("ol");
                if (tempList == null)
                    tempList = ((HtmlElement) spans[i].getMarkup())
                            .findAncestor("ul");
                if (!inQuote) {
                    inQuote = markup.hasChildTag("blockquote");
                    if (inQuote)
                        quoteParent = markup.findAncestor("blockquote");
                } else if ((quoteParent != null)
                        && (!markup.isDescendantOf((DocumentNode) quoteParent)))
                    inQuote = markup.hasChildTag("blockquote");
                if (ParagraphSequence.matchesNamedType(spans[i], "list")
                        && (firstItem != null) && (lastItemOfRange != null)
                        && (!allSameList)
                        && tempList == firstItem.getParent2()
                        && !markup.hasChildTag("blockquote")
                        && tempList != null
                        && !tempList.isDescendantOf((DocumentNode) markup.findAncestor("blockquote"))) {
                    keepList = false;
                }
                if (!keepList) {
                    applyListType(ParagraphSequence.ListKind.NORMAL, spans[i].getWidth(),
                            spans[i].getHeight() - spans[i].getWidth(), true,
                            null);
                } else if (ParagraphSequence.matchesNamedType(spans[i], "list") && !inQuote) {
                    applyListType(ParagraphSequence.ListKind.NORMAL, spans[i].getWidth(),
                            spans[i].getHeight() - spans[i].getWidth(),
                            true, null);
                } else if (markup.getTagName().equals("blockquote")) {
                    Vector dontDelete = new Vector();
                    for (int j1 = spans[i].getWidth(); j1 < spans[i]
                            .getHeight(); j1++) {
                        CharElement chara = getCharacter(j1);
                        HtmlElement temp = (HtmlElement) chara
                                .getMarkup();
                        if (temp instanceof HtmlElement2) {
                            chara.setMarkup(markup.getParent2());
                        } else if (temp.isDescendantOf((DocumentNode) markup)
                                && !dontDelete.contains(DocumentNode.findChildOf(markup, temp))) {
                            dontDelete.addElement(DocumentNode.findChildOf(markup, temp));
                        }
                    }
                    for (int j1 = 0; j1 < dontDelete.size(); j1++) {
                        boolean isFirstChild = false;
                        if ((DocumentNode) dontDelete
                                .elementAt(j1) == markup
                                .firstChild()) {
                            isFirstChild = true;
                        }
                        markup.removeChild(
                                (DocumentNode) dontDelete.elementAt(j1),
                                false);
                        if (isFirstChild) {
                            markup.getParent2().insertBefore(
                                    (DocumentNode) dontDelete.elementAt(j1),
                                    markup);
                        } else {
                            markup.getParent2().appendChild(
                                    (DocumentNode) dontDelete.elementAt(j1));
                        }
                    }
                    spans[i].setMarkup(markup.getParent2());
                    if (!markup.hasChildren()) {
                        markup.getParent2()
                                .removeChild(markup, false);
                    }
                    ListableElement prevSibling = previousSpan(spans[i]);
                    if ((prevSibling != null)
                            && (prevSibling.getMarkup() != markup)
                            && (prevSibling.getMarkup()
                            .isDescendantOf(markup))) {
                        DocumentNode newQuote = new HtmlElement2(
                                markup.getTagName());
                        ((HtmlElement) newQuote)
                                .getAttributes()
                                .replaceAttributes(
                                        markup.getAttributes().values);
                        DocumentNode tempParent = prevSibling.getMarkup();
                        // walk backwards over the paragraphs that still belong to the quote
                        for (ListableElement lastListSpan = prevSibling; lastListSpan != null
                                && tempParent != null
                                && (tempParent.isDescendantOf(markup) || tempParent == markup);
                                lastListSpan = previousSpan(lastListSpan), tempParent = lastListSpan.getMarkup()) {
                            DocumentNode innerQuote = ((HtmlElement) tempParent)
                                    .findAncestor("blockquote");
                            if (innerQuote != markup
                                    && innerQuote.isDescendantOf(markup)) {
                                tempParent = HtmlElement.findChildOf(markup, tempParent);
                            }
                            if (tempParent == markup) {
                                Vector moved = new Vector();
                                for (int j1 = lastListSpan
                                        .getWidth(); j1 < lastListSpan
                                        .getHeight(); j1++) {
                                    CharElement chara = getCharacter(j1);
                                    HtmlElement temp = (HtmlElement) chara
                                            .getMarkup();
                                    if (temp instanceof HtmlElement2
                                            && !temp.getTagName()
                                            .equals("hr")) {
                                        chara.setMarkup(newQuote);
                                    } else if (temp.isDescendantOf((DocumentNode) markup)
                                            && !moved.contains(DocumentNode
                                            .findChildOf(tempParent, temp))) {
                                        moved.addElement(DocumentNode
                                                .findChildOf(tempParent, temp));
                                    }
                                }
                                for (int j1 = 0; j1 < moved
                                        .size(); j1++) {
                                    tempParent.removeChild(
                                            (DocumentNode) (moved
                                                    .elementAt(j1)),
                                            false);
                                    newQuote
                                            .appendChild((DocumentNode) (moved
                                                    .elementAt(j1)));
                                }
                                lastListSpan.setMarkup(newQuote);
                            } else {
                                markup.removeChild(tempParent,
                                        false);
                                newQuote.appendChild(tempParent);
                            }
                            if (previousSpan(lastListSpan) == null) {
                                break;
                            }
                        }
                        markup.getParent2().insertBefore(
                                newQuote, markup.nextSibling());
                        Vector quotes = new Vector();
                        quotes.addElement(markup);
                        DocumentEditor.removeCoveredNodes(quotes, this);
                    }
                } else if (markup.hasChildTag("blockquote")) {
                    HtmlElement quote = markup.findAncestor("blockquote");
                    if (!((HtmlElement) markup.getParent2()).getTagName().equals("blockquote")) {
                        markup = (HtmlElement) DocumentNode.findChildOf(quote, markup);
                    }
                    if (((HtmlElement) markup.getParent2()).getTagName().equals("blockquote")
                            && lastBlockquote != markup) {
                        lastBlockquote = markup;
                        int oldHeight = spans[i].getHeight();
                        Vector quotes = collectNodes(quote, 0,
                                getItemCount(), true);
                        boolean isFirstTag = false;
                        boolean isLastTag = false;
                        if (quotes != null
                                && quotes.size() > 0) {
                            if (((ListableElement) quotes
                                    .firstElement())
                                    .getMarkup() == quote) {
                                isFirstTag = true;
                            }
                            if (((ListableElement) quotes
                                    .lastElement())
                                    .getMarkup() == quote) {
                                isLastTag = true;
                            }
                        }
                        if (oldHeight < getLength()) {
                            if (markup == quote.firstChild()
                                    && !isFirstTag) {
                                quote.removeChild(markup, false);
                                quote.getParent2()
                                        .insertBefore(markup,
                                                quote);
                            } else if (markup == quote
                                    .lastChild()
                                    && !isLastTag) {
                                quote.removeChild(markup, false);
                                quote
                                        .getParent2()
                                        .insertBefore(markup,
                                                quote
                                                        .nextSibling());
                            } else {
                                DocumentNode newQuote = new HtmlElement2(
                                        quote.getTagName());
                                ((HtmlElement) newQuote)
                                        .getAttributes()
                                        .replaceAttributes(
                                                quote.getAttributes().values);
                                for (int j1 = 0; j1 < quotes
                                        .size(); j1++) {
                                    ListableElement t2 = (ListableElement) quotes
                                            .elementAt(j1);
                                    DocumentNode parent2 = t2
                                            .getMarkup();
                                    DocumentNode innerQuote = ((HtmlElement) parent2)
                                            .findAncestor("blockquote");
                                    if (innerQuote != null && innerQuote != quote
                                            && innerQuote.isDescendantOf(quote)) {
                                        parent2 = HtmlElement
                                                .findChildOf(quote,
                                                        parent2);
                                    }
                                    if (t2.getWidth() > spans[i]
                                            .getWidth()) {
                                        if (parent2 == quote) {
                                            Vector dontDelete = new Vector();
                                            for (int j2 = t2
                                                    .getWidth(); j2 < t2
                                                    .getHeight(); j2++) {
                                                CharElement chara = getCharacter(j2);
                                                HtmlElement temp = (HtmlElement) chara
                                                        .getMarkup();
                                                if (temp instanceof HtmlElement2
                                                        && !temp
                                                        .getTagName()
                                                        .equals(
                                                                "hr")) {
                                                    chara
                                                            .setMarkup(newQuote);
                                                } else if (temp
                                                        .isDescendantOf((DocumentNode) markup)
                                                        && !dontDelete
                                                        .contains(DocumentNode
                                                                .findChildOf(
                                                                        parent2,
                                                                        temp))) {
                                                    dontDelete
                                                            .addElement(DocumentNode
                                                                    .findChildOf(
                                                                            parent2,
                                                                            temp));
                                                }
                                            }
                                            for (int j2 = 0; j2 < dontDelete
                                                    .size(); j2++) {
                                                parent2
                                                        .removeChild(
                                                                (DocumentNode) (dontDelete
                                                                        .elementAt(j2)),
                                                                false);
                                                newQuote
                                                        .appendChild((DocumentNode) (dontDelete
                                                                .elementAt(j2)));
                                            }
                                            t2
                                                    .setMarkup(newQuote);
                                        } else {
                                            if (parent2
                                                    .getParent2() != quote) {
                                                parent2 = HtmlElement
                                                        .findChildOf(quote,
                                                                parent2);
                                            }
                                            quote
                                                    .removeChild(
                                                            parent2,
                                                            false);
                                            newQuote
                                                    .appendChild(parent2);
                                        }
                                    }
                                }
                                if (quote == quote
                                        .getParent2()
                                        .lastChild()) {
                                    quote.getParent2()
                                            .appendChild(
                                                    newQuote);
                                } else {
                                    quote
                                            .getParent2()
                                            .insertBefore(
                                                    newQuote,
                                                    quote
                                                            .nextSibling());
                                }
                                quote
                                        .removeChild(markup, false);
                                quote
                                        .getParent2()
                                        .insertBefore(
                                                markup,
                                                newQuote);
                            }
                        } else {
                            quote.removeChild(markup, false);
                            quote.getParent2().appendChild(
                                    markup);
                        }
                        if (spanAt(spans[i].getWidth() - 1) == null
                                && spanAt(spans[i].getHeight() + 1) == null) {
                            quote.getParent2().removeChild(
                                    quote, false);
                        } else {
                            boolean hasLeadingSpans = false;
                            if (spanAt(spans[i].getWidth() - 1) != null
                                    && spanAt(spans[i].getWidth() - 1).getMarkup().includes(quote))
                                hasLeadingSpans = true;
                            boolean hasTrailingSpans = false;
                            if (spanAt(spans[i].getHeight() + 1) != null
                                    && spanAt(spans[i].getHeight() + 1).getMarkup().includes(quote))
                                hasTrailingSpans = true;
                            if (!quote.hasChildren()
                                    && !hasLeadingSpans
                                    && !hasTrailingSpans) {
                                quote.getParent2()
                                        .removeChild(quote,
                                                false);
                            }
                        }
                    }
                }
            }
        }
        DocumentEditor.applyStylesRecursively(
                (HtmlElement) selection2.getBody(), selection2.getElements(),
                selection2.getNodes(), editor);
    }

    public EditRecord applyClass(String name, int offset, int count) {
        ((HtmlElement) getCharacter(offset).getMarkup()).getAttributes()
                .setAttribute("class", name);
        DocumentEditor.applyStylesRecursively(
                (HtmlElement) getCharacter(offset).getMarkup(),
                selection2.getElements(),
                selection2.getNodes(),
                editor);
        int i = offset;
        // skip to the beginning of the span's contents
        CharElement chara = getCharacter(offset);
        DocumentNode detestablePointer = chara.getMarkup();
        while ((chara.getMarkup().includes(detestablePointer)) && (i > 0)
                && getCharacter(i - 1).getMarkup().includes(detestablePointer)) {
            i--;
            chara = getCharacter(i);
        }
        int j = offset;
        chara = getCharacter(offset);
        detestablePointer = chara.getMarkup();
        while (((chara.getMarkup() == detestablePointer) || (chara.getMarkup()
                .isDescendantOf(detestablePointer)))
                && ((j < getLength() - 1) && getCharacter(j + 1).getMarkup()
                .includes(detestablePointer))) {
            j++;
            chara = getCharacter(j);
        }
        ListableElement[] affectedSpans = {spanAt(i)};
        return new EditRecord(i, j - i, affectedSpans, EditRecord.INSERT);
    }

    public void setBlockType(byte blockLevel, int offset, int length) {
        String tempBlockType = null;
        switch (blockLevel) {
            case 0:
                tempBlockType = "h1";
                break;
            case 1:
                tempBlockType = "h2";
                break;
            case 2:
                tempBlockType = "h3";
                break;
            case 3:
                tempBlockType = "h4";
                break;
            case 4:
                tempBlockType = "h5";
                break;
            case 5:
                tempBlockType = "h6";
                break;
            case 15:
                tempBlockType = "p";
                break;
            case 7:
                tempBlockType = "pre";
                break;
            case 8:
                tempBlockType = "div";
                break;
            case 6:
                tempBlockType = "none";
                break;
        }
        if (length == 0)
            length = 1;
        ListableElement[] spans = layout.getParagraphs(offset, length);
        DocumentNode replacement = null;
        String legalBlocks = "_h1_h2_h3_h4_h5_h6_p_pre_div_span_hr_";
        for (int i = 0; i < spans.length; i++) {
            HtmlElement markup = (HtmlElement) spans[i].getMarkup();
            if (!markup.isReadOnlyArea()) {
                if (tempBlockType.equals("none")) {
                    Vector dontDelete = new Vector();
                    for (int j = spans[i].getWidth(); j < spans[i].getHeight(); j++) {
                        CharElement chara = getCharacter(j);
                        HtmlElement temp = (HtmlElement) chara.getMarkup();
                        if (temp == markup) {
                            if (legalBlocks.indexOf("_"
                                    + temp.getTagName() + "_") != -1) {
                                chara.setMarkup(markup.getParent2());
                            }
                        } else if (temp.isDescendantOf((DocumentNode) markup)) {
                            temp = (HtmlElement) HtmlElement.findChildOf(markup, temp);
                            markup.getParent2().insertBefore(temp, markup);
                            dontDelete.addElement(temp);
                        }
                    }
                    if (legalBlocks.indexOf("_" + markup.getTagName() + "_") != -1)
                        spans[i].setMarkup(markup.getParent2());
                    for (int j = 0; j < dontDelete.size(); j++) {
                        DocumentEditor.applyStylesRecursively(
                                (HtmlElement) (dontDelete.elementAt(j)),
                                selection2.getElements(),
                                selection2.getNodes(), editor);
                    }
                    if (legalBlocks.indexOf("_" + markup.getTagName() + "_") != -1)
                        markup.getParent2().removeChild(markup, false);
                } else if (spans[i].getAlignment2() != 6) {
                    markup.setTagName(tempBlockType);
                    replacement = markup;
                } else {
                    boolean okToChange = true;
                    if (markup.isReadOnlyArea()
                            && DocumentEditor.isEdgeParagraph(this, spans[i], 0)) {
                        okToChange = false;
                    }
                    if (okToChange
                            && (spans[i].getX() != 1 || !((HtmlElement) getCharacter(spans[i]
                            .getWidth()).getMarkup()).getTagName()
                            .equals("hr"))) {
                        int oldHeight = spans[i].getHeight();
                        replacement = new HtmlElement2(tempBlockType);

                        Vector dontDelete = new Vector();
                        for (int j = spans[i].getWidth(); j < spans[i]
                                .getHeight(); j++) {
                            CharElement chara = getCharacter(j);
                            HtmlElement temp = (HtmlElement) chara
                                    .getMarkup();
                            if (temp instanceof HtmlElement2) {
                                chara.setMarkup(replacement);
                            } else if (temp.isDescendantOf((DocumentNode) markup)
                                    && !dontDelete.contains(DocumentNode
                                    .findChildOf(markup, temp))) {
                                dontDelete.addElement(DocumentNode
                                        .findChildOf(markup, temp));
                            }
                        }
                        for (int j = 0; j < dontDelete.size(); j++) {
                            markup.removeChild(
                                    (DocumentNode) (dontDelete.elementAt(j)),
                                    false);
                            replacement
                                    .appendChild((DocumentNode) (dontDelete.elementAt(j)));
                        }
                        if (oldHeight + 1 > getLength()) {
                            markup.appendChild(replacement);
                            spans[i].setMarkup(replacement);
                        } else {
                            while ((oldHeight < getLength())
                                    && (legalBlocks.indexOf("_"
                                    + ((HtmlElement) getCharacter(oldHeight)
                                    .getMarkup())
                                    .getTagName()
                                    + "_") != -1)) {
                                oldHeight = spanAt(oldHeight + 1).getHeight();
                            }
                            HtmlElement hmmm = findMatchingElement(
                                    markup, spans[i]);
                            if (oldHeight < getLength()) {
                                if (hmmm != null) {
                                    markup.insertBefore(
                                            replacement,
                                            hmmm.nextSibling());
                                } else {
                                    markup.insertBefore(
                                            replacement,
                                            markup.firstChild());
                                }
                            } else {
                                markup.appendChild(replacement);
                            }
                            spans[i].setMarkup(replacement);
                        }
                    }
                }
                if (!tempBlockType.equals("none")) {
                    if (replacement != null) {
                        DocumentEditor.applyStylesRecursively(
                                (HtmlElement) replacement,
                                selection2.getElements(),
                                selection2.getNodes(), editor);
                    } else {
                        DocumentEditor.applyStylesRecursively(markup,
                                selection2.getElements(),
                                selection2.getNodes(), editor);
                    }
                }
            }
        }
    }

    public EditRecord wrapInElement(int offset, int length, HtmlElement wrapper,
                                    boolean merge) {
        if (!canEdit(offset, length, false))
            return null;
        ElementBuilder builder;
        if (wrapper.getTagName().equals("span")) {
            builder = new TextDecorationFormatter(this, wrapper, merge);
        } else {
            builder = new ListEditor(this, wrapper, merge);
        }

        builder.removeElementAt(offset);
        for (int i = 0; i < length; i++) {
            CharElement chara = getCharacter(offset + i);
            chara.setMarkup(builder.createElement(offset + i, chara));
        }
        builder.insertElementAt(offset + length);
        ListableElement[] affectedSpans = layout
                .getParagraphs(offset, length);

        return new EditRecord(offset, length, affectedSpans, EditRecord.INSERT);
    }

    public void clearAttributes() {
        attributes.clear();
    }

    public void toggleAttribute(Integer key, Object value) {
        if (attributes.size() == 0) {
            attributes.put(key, value);
            return;
        }
        if (attributes.containsKey(key)) {
            attributes.remove(key);
            if (key.intValue() >= 3) {
                if (key.intValue() != 8)
                    return;
            }
            attributes.put(key, value);
        } else {
            attributes.put(key, value);
        }
    }

    public Boolean getStyleFlag(String tagName) {
        Integer key = null;
        if (tagName.equalsIgnoreCase("bold")) {
            key = BOLD;
        } else if (tagName.equalsIgnoreCase("underline")) {
            key = FONT_UNDERLINE;
        } else if (tagName.equalsIgnoreCase("italic")) {
            key = FONT_ITALIC;
        } else if (tagName.equalsIgnoreCase("sub")) {
            key = FONT_SUBSCRIPT;
        } else if (tagName.equalsIgnoreCase("sup")) {
            key = FONT_SUPERSCRIPT;
        } else if (tagName.equalsIgnoreCase("span")) {
            if (attributes.containsKey(SPAN)) {
                return (Boolean) ((Stack) attributes.get(SPAN)).firstElement();
            }
        } else if (tagName.equalsIgnoreCase("strikethrough")) {
            key = FONT_STRIKETHROUGH;
        }
        if (key != null) {
            if (attributes.containsKey(key)) {
                return (Boolean) attributes.get(key);
            }
        }
        return null;
    }

    public void applyInlineStyles(int offset, HtmlElement parent,
                                  boolean addFlag) {
        if (attributes.size() == 0)
            return;
        HtmlElement htt = null;
        String temp = null;
        String buttSuffix = null;
        Enumeration e = attributes.keys();
        boolean preserve = false;
        while (e.hasMoreElements()) {
            temp = null;
            buttSuffix = null;
            Integer theKey = (Integer) e.nextElement();
            switch (theKey.intValue()) {
                case (2):
                    htt = new HtmlElement("span");
                    temp = (String) attributes.get(theKey);
                    temp = editor.getFontTable().resolve(temp);
                    htt.getAttributes().setAttribute("style", "font-family:" + temp);
                    Rule acy = editor.getCanvasBuffer().createRule();
                    acy.setAttribute("font-family", temp);
                    htt.setStyleRule(acy);
                    if (temp.equalsIgnoreCase(editor.getLangBase().getString("DF"))) {
                        wrapInElement(offset, 1, htt, false);
                    } else {
                        wrapInElement(offset, 1, htt, true);
                    }
                    break;
                case (1):
                    htt = new HtmlElement("span");
                    buttSuffix = editor.getResourceLoader().id();
                    temp = (String) attributes.get(theKey);
                    if (!temp.equals("Normal"))
                        temp += buttSuffix;
                    htt.getAttributes().setAttribute("style", "font-size:" + temp);
                    acy = editor.getCanvasBuffer().createRule();
                    acy.setAttribute("font-size", temp);
                    htt.setStyleRule(acy);
                    if (temp.equalsIgnoreCase(editor.getLangBase().getString("NFZ"))) {
                        wrapInElement(offset, 1, htt, false);
                    } else {
                        wrapInElement(offset, 1, htt, true);
                    }
                    break;
                case (0):
                    htt = new HtmlElement("span");
                    temp = (String) attributes.get(theKey);
                    htt.getAttributes().setAttribute("style", "color:" + temp);
                    acy = editor.getCanvasBuffer().createRule();
                    acy.setAttribute("color", temp);
                    htt.setStyleRule(acy);
                    wrapInElement(offset, 1, htt, true);
                    break;
                case (3):
                    HtmlElement bold;
                    if (editor.isInMenu()) {
                        bold = new HtmlElement("b");
                    } else {
                        bold = new HtmlElement("strong");
                    }
                    wrapInElement(offset, 1, bold,
                            ((Boolean) attributes.get(theKey)).booleanValue());
                    break;
                case (9):
                    if (editor.isInMenu()) {
                        bold = new HtmlElement("strike");
                    } else {
                        bold = new HtmlElement("span");
                        bold.getAttributes()
                                .setAttribute("style", "text-decoration:line-through");
                        acy = editor.getCanvasBuffer().createRule();
                        acy.setAttribute("text-decoration", "line-through");
                        bold.setStyleRule(acy);
                    }
                    wrapInElement(offset, 1, bold,
                            ((Boolean) attributes.get(theKey)).booleanValue());
                    break;
                case (4):
                    if (editor.isInMenu()) {
                        bold = new HtmlElement("u");
                    } else {
                        bold = new HtmlElement("span");
                        bold.getAttributes()
                                .setAttribute("style", "text-decoration:underline");
                        acy = editor.getCanvasBuffer().createRule();
                        acy.setAttribute("text-decoration", "underline");
                        bold.setStyleRule(acy);
                    }
                    wrapInElement(offset, 1, bold,
                            ((Boolean) attributes.get(theKey)).booleanValue());
                    break;
                case (5):
                    wrapInElement(offset, 1, new HtmlElement("em"),
                            ((Boolean) attributes.get(theKey)).booleanValue());
                    break;
                case (6):
                    wrapInElement(offset, 1, new HtmlElement("sub"),
                            ((Boolean) attributes.get(theKey)).booleanValue());
                    break;
                case (7):
                    wrapInElement(offset, 1, new HtmlElement("sup"),
                            ((Boolean) attributes.get(theKey)).booleanValue());
                    break;
                case (10):
                    htt = new HtmlElement("span");
                    temp = (String) attributes.get(theKey);
                    htt.getAttributes().setAttribute("style", "background-color:" + temp);
                    Rule css = editor.getCanvasBuffer().createRule();
                    css.setAttribute("background-color", temp);
                    htt.setStyleRule(css);
                    wrapInElement(offset, 1, htt, true);
                    break;
            }
        }
        if (!preserve)
            attributes.clear();
    }

}
