package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorComponent;
import com.dallator.eop.editor.HistoryEntry;
import com.dallator.eop.editor.css.StyleParser;
import com.dallator.eop.editor.document.css.Selector;
import com.dallator.eop.editor.document.style.SimpleSelector;
import com.dallator.eop.editor.document.css.StyleRule;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.SelectionModel;
import com.dallator.eop.editor.util.RuleList;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class HtmlDocument implements DocumentModel2 {
    public boolean dirty = false;
    protected boolean loading = false;
    protected EditorComponent editor;
    protected SelectionModel selection2;
    protected Hashtable elementMap = new Hashtable();

    public static Integer DEFAULT_LEVEL = new Integer(2);

    public static Integer BACKGROUND_COLOR = new Integer(10);

    boolean valid = true;
    public int changeCount = 0;
    public HtmlElement currentElement = null;
    public DocumentNode currentNode = null;
    protected boolean editable = true;
    protected String content = new String();
    protected String title;
    private boolean initialized;
    private int position;
    private DocumentState state = null;

    public Vector getAvailableClasses(int index, boolean genericOnly) {
        DocumentNode node = getCharacter(index).getNode();
        Selector selector = null;
        if (node != null) {
            StyleRule rule = ((HtmlElement) node).getStyleRule();
            if (rule != null) {
                selector = rule.getSelector();
            }
        }
        String knownTags = "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_";
        boolean onlyUniversal = genericOnly && editor.getPluginRegistry().isStrictMode();
        Vector classes = new Vector();
        if (selector == null) {
            return classes;
        }
        Enumeration styleSheets = editor.getStyleManager().getStyleSheets();
        if (styleSheets != null) {
            while (styleSheets.hasMoreElements()) {
                Enumeration selectors = ((RuleList) styleSheets.nextElement()).getSelectors();
                while (selectors.hasMoreElements()) {
                    Selector candidate = (Selector) selectors.nextElement();
                    if (candidate.getType() == 1
                            && knownTags.indexOf("_" + candidate.getElementName() + "_") != -1
                            && !candidate.getElementName().equals("*")) {
                        continue;
                    }
                    SimpleSelector[] parts = candidate.getParts();
                    boolean matches = true;
                    DocumentNode current = node;
                    // walk from the element up through its ancestors, one selector part at a time
                    for (int i = 0; i < parts.length; i++) {
                        try {
                            if (current == null) {
                                matches = false;
                                break;
                            }
                            SimpleSelector[] currentParts = ((HtmlElement) current).getStyleRule().getSelector().getParts();
                            if (current != node && currentParts[0].getQualifier() != null
                                    && !currentParts[0].getQualifier().equals(parts[i].getQualifier())) {
                                matches = false;
                            }
                            if (!currentParts[0].getElementName().equals(parts[i].getElementName())
                                    && !parts[i].getElementName().equals("*")
                                    && !parts[i].getElementName().equals(((HtmlElement) current).getTagName())) {
                                matches = false;
                            }
                            if (i == parts.length - 1) {
                                break;
                            }
                            if (!parts[i + 1].getElementName().equals("*")) {
                                current = ((HtmlElement) current).findAncestor(parts[i + 1].getElementName());
                            } else {
                                current = current.getParent();
                            }
                        } catch (Exception e) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        String[] classNames = parts[0].getClassNames();
                        if (classNames != null) {
                            String entry = candidate.getElementName() + "." + classNames[classNames.length - 1];
                            if (!classes.contains(entry) && (candidate.getElementName().equals("*") || !onlyUniversal)) {
                                classes.addElement(entry);
                            }
                        }
                    }
                }
            }
        }
        return classes;
    }

    public String getClassName(int index) {
        DocumentNode node = getCharacter(index).getNode();
        Vector classes = getAvailableClasses(index, false);
        String className = ((HtmlElement) node).getAttributes().getAttribute("class");
        if (className != null) {
            className = ((HtmlElement) node).getTagName() + "."
                    + ((HtmlElement) node).getAttributes().getAttribute("class");
            if (!classes.contains(className)) {
                className = "*." + ((HtmlElement) node).getAttributes().getAttribute("class");
            }
        }
        return className;
    }

    public Hashtable getTagProperties(int index) {
        Hashtable properties = new Hashtable();
        if (getCharacter(index) instanceof ElementMarker) {
            ElementMarker marker = (ElementMarker) getCharacter(index);
            if (!marker.isOpening()) {
                marker = marker.getMatchingMarker();
            }
            properties.put("attributes", marker.getAttributes());
            properties.put("name", marker.getName());
        } else if (getCharacter(index) instanceof CustomTagMarker) {
            properties.put("attributes", ((CustomTagMarker) getCharacter(index)).getAttributes());
            properties.put("name", ((CustomTagMarker) getCharacter(index)).getName());
        } else {
            properties.put("attributes", ((HtmlElement) getCharacter(index).getNode()).getAttributes().getAttributeTable());
            properties.put("name", ((HtmlElement) getCharacter(index).getNode()).getTagName());
        }
        return properties;
    }

    StyleRule parseStyleAttribute(HtmlElement element) {
        StyleRule rule = null;
        StyleParser parser = new StyleParser(editor, editor.getStyleManager());
        try {
            String style;
            if ((style = element.getAttributes().getAttribute("style")) != null) {
                rule = parser.parse(style, (byte) 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rule;
    }

    public EditRecord setTagProperties(int index, Hashtable properties) {
        CharElement character = getCharacter(index);
        if (character instanceof ElementMarker) {
            ((ElementMarker) character).setAttributes((Hashtable) properties.get("attributes"));
            ((ElementMarker) character).refresh();
        } else if (character instanceof CustomTagMarker) {
            ((CustomTagMarker) character).setAttributes((Hashtable) properties.get("attributes"));
        } else {
            try {
                AttributeSet.clearAll((PropertyStore) ((HtmlElement) character.getNode()).getAttributes());
                ((HtmlElement) character.getNode()).getAttributes().setAttributes((Hashtable) properties.get("attributes"));
            } catch (Exception e) {}
        }
        StyleRule rule = parseStyleAttribute((HtmlElement) character.getNode());
        ((HtmlElement) character.getNode()).setStyleRule(rule);
        DocumentEditor.applyStylesRecursively((HtmlElement) character.getNode(),
                selection2.getElements(), selection2.getNodes(), editor);
        int start = index;
        int length = 1;
        if (!(character instanceof TagMarker) || !((TagMarker) character).isStandalone()) {
            if (character instanceof TagMarker && ((TagMarker) character).isOpening()) {
                start = index;
                if (character instanceof ElementMarker) {
                    length = getIndex(((ElementMarker) character).getMatchingMarker()) - start;
                    ((ElementMarker) character).getMatchingMarker().refresh();
                } else {
                    length = getIndex(((CustomTagMarker) character).getMatchingMarker()) - start;
                }
            } else if (character instanceof TagMarker && !((TagMarker) character).isOpening()) {
                int matchingIndex;
                if (character instanceof ElementMarker) {
                    matchingIndex = getIndex(((ElementMarker) character).getMatchingMarker());
                    length = start - matchingIndex;
                    ((ElementMarker) character).getMatchingMarker().refresh();
                } else {
                    matchingIndex = getIndex(((CustomTagMarker) character).getMatchingMarker());
                    length = start - matchingIndex;
                }
                start = matchingIndex;
            } else {
                HtmlElement element = (HtmlElement) getCharacter(index).getNode();
                if (getCharacter(index) instanceof ImageCharacter && element.isEmptyElement()
                        && element.getTagName().equals("img")) {
                    ImageCharacter image = (ImageCharacter) getCharacter(index);
                    Image img = image.getImage();
                    int currentWidth = image.getWidth();
                    int currentHeight = image.getHeight();
                    if (currentWidth <= 0) {
                        currentWidth = img.getWidth(null);
                    }
                    if (currentHeight <= 0) {
                        currentHeight = img.getHeight(null);
                    }
                    // the image is replaced by a new one built from the edited attributes
                    try {
                        String widthValue = (String) ((Hashtable) properties.get("attributes")).get("width");
                        int width = widthValue != null && widthValue.length() != 0 ? Integer.parseInt(widthValue) : -1;
                        String heightValue = (String) ((Hashtable) properties.get("attributes")).get("height");
                        int height = heightValue != null && heightValue.length() != 0 ? Integer.parseInt(heightValue) : -1;
                        if (width == currentWidth) {
                            String declared = image.getAttribute("width");
                            width = -1;
                            if (declared != null && declared.length() != 0) {
                                width = Integer.parseInt(declared);
                            }
                        }
                        if (height == currentHeight) {
                            String declared = image.getAttribute("height");
                            height = -1;
                            if (declared != null && declared.length() != 0) {
                                height = Integer.parseInt(declared);
                            }
                        }
                        String borderValue = (String) ((Hashtable) properties.get("attributes")).get("border");
                        int border = borderValue != null && borderValue.length() != 0 ? Integer.parseInt(borderValue) : -1;
                        String align = (String) ((Hashtable) properties.get("attributes")).get("align");
                        if (align != null && 0 >= align.length()) {
                            align = null;
                        }
                        EditRecord deleted = deleteChars(index, 1);
                        editor.getHistory().record(deleted, true, false, false);
                        editor.setUpdatesEnabled(false);
                        EditRecord inserted = insertImage(index,
                                (String) ((Hashtable) properties.get("attributes")).get("src"), width, height,
                                (String) ((Hashtable) properties.get("attributes")).get("alt"), border, align);
                        editor.getHistory().record(inserted, true, false, false);
                        HistoryEntry entry = editor.getHistory().getCurrentEntry();
                        if (entry != null) {
                            entry.setCombined(true);
                        }
                        editor.getHistory().record(inserted, false, true, true);
                        editor.getPluginRegistry().refresh();
                        editor.setUpdatesEnabled(true);
                    } catch (Exception e) {}
                    return null;
                }
                int first;
                for (first = index; first > 0 && (getCharacter(first).getNode() == element
                        || getCharacter(first).getNode().isDescendantOf(element)); first--) {}
                start = first;
                int last;
                for (last = index; last < getItemCount() && (getCharacter(last).getNode() == element
                        || getCharacter(last).getNode().isDescendantOf(element)); last++) {}
                length = last - start;
            }
        }
        return new EditRecord(start, length, getSpansInRange(start, length), EditRecord.INSERT);
    }

    public Hashtable getCommentProperties(int index) {
        Hashtable properties = new Hashtable();
        properties.put("comment", ((CustomTagMarker) getCharacter(index)).getComment());
        return properties;
    }

    public void setCommentProperties(int index, Hashtable properties) {
        ((CustomTagMarker) getCharacter(index)).setComment((String) properties.get("comment"));
    }

    public Hashtable getAnchorAttributes(int r) {
        Hashtable anchorAttributes = new Hashtable();
        PropertyStore anchoratts = ((LinkElement) getCharacter(r)).getAttributes();
        for (Enumeration enumeration = anchoratts.attributeNames();
                enumeration.hasMoreElements();) {
            String key = (String) enumeration.nextElement();
            anchorAttributes.put(key, anchoratts.getAttribute(key));
        }
        return anchorAttributes;
    }

    public EditRecord insertAnchor(int index, Hashtable attributes) {
        LinkElement link = (LinkElement) getCharacter(index);
        String oldName = link.getName();
        String oldHref = link.getHref();
        PropertyStore linkatts = link.getAttributes();
        String name = (String) attributes.get("name");
        EditRecord editRecord = null;
        Hashtable undoDataHashtable = new Hashtable();
        Hashtable linkAttributes = new Hashtable();
        PropertyStore oldLinkAttributes = link.getAttributes();
        String previousA = null;

        if (oldName == null) {
            previousA = oldLinkAttributes.getAttribute("name");
        } else {
            previousA = new String(oldName);
        }
        for (Enumeration enumeration = oldLinkAttributes.attributeNames();
                enumeration.hasMoreElements();) {
            String key = (String) enumeration.nextElement();
            if (oldLinkAttributes.getAttribute(key) != null) {
                linkAttributes.put(key, oldLinkAttributes.getAttribute(key));
            }
        }
        undoDataHashtable.put("linkattribute", linkAttributes);
        DocumentEditor.findAnchorRange(index, this);
        int startColumn = index;
        int endColumn = index;
        if ((oldName != null && oldName.equals(name)) || (name != null &&
                name.length() != 0) || (oldHref != null && oldHref.length() != 0)) {
            editor.getDocumentModel().addEdit(EditFactory.createEdit(8, 5, editor, index, 1, undoDataHashtable));
            AttributeSet.clearAll(linkatts);
            Enumeration enumeration = attributes.keys();
            LinkElement link2 = (LinkElement) getCharacter(index);

            boolean styleexists = false;
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();

                if (key.equals("style") || key.equals("class")) {
                    // the styles are applied again from scratch below
                    styleexists = true;
                }
                if (getAllowedElements("a").contains(key)) {
                    if ( ((String)attributes.get(key)).length() != 0)
                      link2.setAttribute2(key, (String) attributes.get(key));
                } else {
                    System.out.println(key + " attribute is not allowed for a element");
                }
            }

            editor.replaceWord(previousA, name);
            if (styleexists) {
              DocumentEditor.applyStylesRecursively
                  ((HtmlElement) link2.getNode(),
                   selection2.getElements(),
                   selection2.getNodes(),
                   this.editor);
            }
            LinkElement.applyLinkToRange(this, link2, startColumn, endColumn);
        } else {
            editor.removeWord(previousA);
            editRecord = this.getRowAttributes(startColumn);
        }
        return editRecord;
    }

    public Hashtable getImageProperties(int r) {
        int start = 0;

        int end = 0;

        Hashtable attributes = new Hashtable();
        ImageStyleAccess imageElement = (ImageStyleAccess) getCharacter(r);

        attributes.put("src", imageElement.getSource());

        Image img = imageElement.getImage();
        int finalWidth = imageElement.getWidth();
        int finalHeight = imageElement.getHeight();
        if (finalWidth <= 0) {
            finalWidth = img.getWidth(null);
        }
        if (finalHeight <= 0) {
            finalHeight = img.getHeight(null);
        }

        attributes.put("width", String.valueOf(finalWidth));
        attributes.put("height", String.valueOf(finalHeight));

        for (Enumeration enumeration = imageElement.attributeNames();
             enumeration.hasMoreElements(); ) {
            String key = (String) enumeration.nextElement();

            if (key.equals("src") == false &&
                key.equals("width") == false &&
                key.equals("height") == false) {

                attributes.put(key, imageElement.getAttribute(key));
            }
        }

        return attributes;
    }

    public Hashtable getLinkAttributes(int r) {
        LinkElement linkElement = (LinkElement) getCharacter(r);
        Hashtable linkAttributes = new Hashtable();

        PropertyStore linkatts = linkElement.getAttributes();
        for (Enumeration enumeration = linkatts.attributeNames();
                enumeration.hasMoreElements();) {
            String key = (String) enumeration.nextElement();
            linkAttributes.put(key, linkatts.getAttribute(key));
        }
        return linkAttributes;
    }

    public EditRecord setLinkProperties(int r, Hashtable linkAttributes) {
        int start = 0;
        int end = 0;
        EditRecord editRecord = null;
        Hashtable undoDataHashtable = new Hashtable();

        String hrefValue = (String) linkAttributes.get("href");
        LinkElement linkElement = (LinkElement) getCharacter(r);
        String oldHref = linkElement.getHref();

        Hashtable linkAtts = new Hashtable();
        PropertyStore linkatsosa = linkElement.getAttributes();
        for (Enumeration enumera = linkatsosa.attributeNames();
                enumera.hasMoreElements();) {
            String key = (String) enumera.nextElement();
            if (linkatsosa.getAttribute(key) != null) {
                linkAtts.put(key, linkatsosa.getAttribute(key));
            }
        }

        undoDataHashtable.put("linkattribute", linkAtts);
        Point columns = DocumentEditor.findAnchorRange(r, this);
        start = columns.x;
        end = columns.y;
        LinkElement link = (LinkElement) getCharacter(r);
        if (hrefValue != null && hrefValue.length() != 0) {
            editor.getDocumentModel().addEdit(EditFactory.createEdit(8, 4, editor, start, end -
                    start + 1, undoDataHashtable));
            AttributeSet.clearAll(linkatsosa);

            boolean styleexists = false;
            Enumeration enumera = linkAttributes.keys();
            while (enumera.hasMoreElements()) {
                String key = (String) enumera.nextElement();

                if (key.equals("style") || key.equals("class")) {
                    // the styles are applied again from scratch below
                    styleexists = true;
                }
                if (getAllowedElements("a").contains(key)) {
                    if ( ( (String) linkAttributes.get(key)).length() != 0) {
                        link.setAttribute2(key, (String) linkAttributes.get(key));
                    }
                } else {
                    System.out.println(key + " attribute is not allowed for a element");
                }
            }
            if (styleexists) {
              DocumentEditor.applyStylesRecursively
                  ((HtmlElement) link.getNode(),
                   selection2.getElements(),
                   selection2.getNodes(),
                   this.editor);
            }
            LinkElement.applyLinkToRange(this, link, start, end);
        } else {
            if (oldHref == null) {
              return null;
            }
            editor.getDocumentModel().addEdit(EditFactory.createEdit(8, 7, editor, start, end -
                                        start + 1, undoDataHashtable));
            editRecord = cloneRange(start, end - start + 1);
        }

        return editRecord;
    }

    public Hashtable getRuleAttributes(int r) {
        Hashtable ruleAttributes = new Hashtable();
        HorizontalRule rule = (HorizontalRule) getCharacter(r);

        for (Enumeration enumeration = rule.attributeNames();
                enumeration.hasMoreElements();) {
            String key = (String) enumeration.nextElement();
            ruleAttributes.put(key, rule.getAttribute(key));
        }
        return ruleAttributes;
    }

    public EditRecord setRuleProperties(int r, Hashtable newRuleAttributes) {
        if (canEdit(r, 1, false) == false) {
            return null;
        }
        HorizontalRule rule = (HorizontalRule) getCharacter(r);

        Enumeration enumeration = rule.attributeNames();
        Hashtable undoDataHashtable = new Hashtable();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            undoDataHashtable.put(key, rule.getAttribute(key));
        }
        editor.getDocumentModel().addEdit(EditFactory.createEdit(13, 2, editor, r, 1, undoDataHashtable));

        AttributeSet.clearAll(rule);
        boolean styleExists = false;
        for (Enumeration e = newRuleAttributes.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();

            if (key.equals("style") || key.equals("class")) {
                // the styles are applied again from scratch below
                styleExists = true;
            }
            if (getAllowedElements("hr").contains(key)) {
                if ( ( (String) newRuleAttributes.get(key)).length() != 0) {
                    rule.setAttribute(key, (String) newRuleAttributes.get(key));
                }
            } else {
                System.out.println(key + " attribute is not allowed for hr element");
            }
        }
        if (styleExists) {
          DocumentEditor.applyStylesRecursively
              ((HtmlElement) rule.getNode(),
               selection2.getElements(),
               selection2.getNodes(),
               this.editor);
        }
        EditRecord editRecord = new EditRecord(r, 1, getSpansInRange(r, 1), EditRecord.DELETE);
        return editRecord;
    }

    public Hashtable getSelectedCellAttributes(TableElement t) {
        return t.isAttributeUniformIn(
                editor.getPluginRegistry().getSelectedCells(),
                editor.getPluginRegistry().getSelectionMode());

    }

    public EditRecord applyCellProperties(TableElement table, int startCell,
                                          Vector headerInformation,
                                          Hashtable cellAttributes) {

        EditRecord cloneEditRecord = null;
        TableElement.CellElement cell = null;

        ArrayList selectedCells = editor.getPluginRegistry().getSelectedCells();

        if ((selectedCells != null) && (selectedCells.size() > 1)) {
            int start = -1;
            int end = -1;
            Point temp = null;
            TableElement.CellElement lastCell = null;

            editor.getDocumentModel().addEdit(EditFactory.createEdit(10, 10, editor, table.getStartIndex(), table.getLength(), null));

            for (int i = 0; i < selectedCells.size(); i++) {
                temp = (Point) selectedCells.get(i);
                cell = table.getRow(temp.y).getCell(temp.x);
                if (cell.getKind() != 1) {
                    applyCellAttributes(cell, headerInformation, cellAttributes);
                    if (start == -1) {
                        start = cell.getStartIndex();
                    }
                    lastCell = cell;
                }
            }
            end = lastCell.getEndIndex();
            editor.setExtraList( (Vector) cellAttributes.get("customcolor"));
            cloneEditRecord = new EditRecord(start, end - start,
                                             getSpansInRange(start, end - start),
                                             EditRecord.INSERT);
        } else {
            int nestedTables = DocumentEditor.countNestedTables(table);
            cell = table.getCellAt(startCell);
            ArrayList tableArrayList = new ArrayList(2);
            tableArrayList.add(cell);
            tableArrayList.add(new Integer(nestedTables));

            editor.getDocumentModel().addEdit(EditFactory.createEdit(10, 10, editor, startCell, 0, tableArrayList));

            cloneEditRecord = applyCellProperties(table, cell, headerInformation, cellAttributes);
        }

        return cloneEditRecord;
    }

    private void applyCellAttributes(TableElement.CellElement cell,
                                    Vector headerInformation, Hashtable cellAttributes) {
      boolean styleExists = false;

      for (Enumeration e = cellAttributes.keys(); e.hasMoreElements(); ) {
        String key = (String) e.nextElement();
        if (key.equals("style") || key.equals("class")) {
          styleExists = true;
        }
        if (cellAttributes.get(key) != null) {
          Vector attributes = (Vector) cellAttributes.get(key);
          Boolean isSelected = (Boolean) attributes.elementAt(1);
          if (isSelected == Boolean.TRUE) {
            String value = (String) attributes.elementAt(0);
            if (value != null && value.length() != 0) {
                cell.setAttribute(key, value);
            } else {
              cell.setAttribute(key, null);
            }
          }
        }
      }

      if (headerInformation != null) {
        Boolean isHeaderSelected = (Boolean) headerInformation.elementAt(1);
        if (isHeaderSelected) {
          if ( ((String)headerInformation.elementAt(0)).equals("true")) {
            cell.getElement().setTagName("th");
            cell.getElement().applyStyles(selection2.getElements(),
                                selection2.getNodes(), editor);
            cell.setFlags(1);
          } else {
            cell.getElement().setTagName("td");
            cell.getElement().applyStyles(selection2.getElements(),
                                selection2.getNodes(), editor);
            cell.setFlags(0);
          }
        }
      }

      if (styleExists) {
        DocumentEditor.applyStylesRecursively
            (cell.getElement(),
             selection2.getElements(),
             selection2.getNodes(), this.editor);
        }

    }

    public EditRecord applyCellProperties(TableElement table,
                                          TableElement.CellElement cell,
                                          Vector headerInformation,
                                          Hashtable cellAttributes) {
        EditRecord cloneEditRecord = null;

        applyCellAttributes(cell, headerInformation, cellAttributes);

        int start = cell.getStartIndex();
        int len = cell.getLength();

        cloneEditRecord = new EditRecord(start, len, getSpansInRange(start, len),
                                         EditRecord.INSERT);
        editor.setExtraList( (Vector) cellAttributes.get("customcolor"));
        return cloneEditRecord;
    }

    public Hashtable getRowAttributes(TableElement t, int cellAt) {
        Hashtable rowAttributes = null;

        int col = t.getCellColumn(cellAt);
        rowAttributes = t.getColumnAttributes(col);

        return rowAttributes;
    }

    public EditRecord setColumnProperties(Hashtable columnAttributes) {
        EditRecord cloneEditRecord = null;

        Map selectedcols = editor.getPluginRegistry().getSelectedColumns();
        if (selectedcols == null) {
            return null;
        }
        TableElement table = (TableElement) selectedcols.get("tablereference");
        List columns = (List) selectedcols.get("col");

        int nestedTables = DocumentEditor.countNestedTables(table);
        List tableList = new ArrayList();
        tableList.add(table);
        tableList.add(new Integer(nestedTables));

        editor.getDocumentModel().addEdit(EditFactory.createEdit(10, 9, editor, table.getStartIndex(), 0, tableList));

        boolean styleExists = false;
        for (Enumeration e = columnAttributes.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key.equals("style") || key.equals("class")) {
                styleExists = true;
            }
            if (columnAttributes.get(key) != null) {
                Vector attributes = (Vector) columnAttributes.get(key);
                Boolean isSelected = (Boolean) attributes.elementAt(1);
                if (isSelected == Boolean.TRUE) {
                    for (int i = 0; i < columns.size(); i++) {
                        table.setColumnAttribute(((Integer) columns.get(i)).intValue(), key,
                                  (String) attributes.elementAt(0));
                    }
                }
            }
        }
		if (styleExists)
        	DocumentEditor.applyStylesRecursively(table.getTable(),
               selection2.getElements(),
               selection2.getNodes(), this.editor);
        cloneEditRecord = new EditRecord(table.getStartIndex(), table.getLength(),
                                         table.getParagraphs(), EditRecord.DELETE);
        editor.setExtraList( (Vector) columnAttributes.get("customcolor"));
        return cloneEditRecord;
    }
}
