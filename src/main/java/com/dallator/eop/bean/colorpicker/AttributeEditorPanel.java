/*
 * Shows the DTD-declared attributes of one HTML element in a two-column table of names and values,
 * and lets the user edit or remove them, checking typed values against the attribute's DTD type.
 * Values come either from a live HtmlElement set through setElement or from a Hashtable handed to
 * the three-argument constructor; every reader checks element first and falls back to that table.
 * Row order lives in attributeNames, which a click on the name column's header re-sorts in place.
 * Edits to a live element go through AttributeTableModel.setValueAt or the remove button, which
 * record before and after copies of its attributes and then ask the host to refresh styling.
 * Selecting a row updates the two status labels and which of the remove and cancel buttons are
 * enabled.
 */
package com.dallator.eop.bean.colorpicker;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.editor.document.AttributeSet;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.util.ImageLoader;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDDecl;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDEnumeration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class AttributeEditorPanel extends JPanel {
    private EditorSettings editorContext;
    private DTD dtd;
    /**
     * Live element being edited; when null, rows are read from and written to values instead.
     */
    HtmlElement element;
    private DTDElement elementDecl;
    /**
     * Attribute names of the current declaration, kept sorted; row i of the table shows
     * attributeNames[i], and every inner class indexes it by row.
     */
    Object[] attributeNames;

    private AttributeTable table;
    private AttributeTableModel tableModel;
    private ImageIcon icon;

    private JLabel leftLabel;
    private JLabel rightLabel;
    /**
     * Text colour for both status labels, except that the left label turns red for required or
     * fixed attributes.
     */
    private Color labelColor = new Color(1, 95, 94);
    ButtonPanel buttonPanel;
    private MessageDialog messageDialog;
    /**
     * List view over attributeNames made by Arrays.asList; sorting it reorders the array itself,
     * which is how header clicks change the row order.
     */
    private List sortedNames;
    private JScrollPane scrollPane;

    /**
     * Attribute values used when no element is set, keyed by attribute name; an entry is either a
     * String or a Vector whose first element is the value string.
     */
    Hashtable values;
    /**
     * Copies of element attributes taken before their first edit, keyed by element; null until the
     * first recorded edit.
     */
    private Hashtable beforeSnapshots;
    /**
     * Copies of element attributes taken after the latest edit, keyed by element.
     */
    private Hashtable afterSnapshots;
    /**
     * Path from the root element to each edited element, keyed by element.
     */
    private Hashtable pendingLists;
    /**
     * Tag name given to the three-argument constructor; setValueAt checks it for td and th.
     */
    private String elementName;

    /**
     * Builds the table, the status labels and a south button panel, and throws
     * IllegalArgumentException when ctx is null or the host has no DTD. The table has zero rows
     * until setElement, setElementByName or the other constructor picks a declaration.
     */
    public AttributeEditorPanel(EditorSettings ctx) {
        super();

        if (ctx == null) {
            throw new IllegalArgumentException("parameter can't be null");
        }

        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        setLayout(new BorderLayout());
        table = new AttributeTable(this);
        table.setAutoCreateColumnsFromModel(true);
        editorContext = ctx;

        // The model is built only after editorContext is set, because its constructor fetches the
        // column titles through it.
        tableModel = new AttributeTableModel(this);
        table.setModel(tableModel);

        scrollPane = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setFocusable(true);
        JPanel p = new JPanel(new BorderLayout());
        p.add(scrollPane, BorderLayout.CENTER);
        p.setBorder(BorderFactory.createEtchedBorder());

        JPanel labelPanel = new JPanel(new GridLayout(1, 2, 0, 3));
        leftLabel = new JLabel(" ");
        leftLabel.setBorder(new InsetBevelBorder(this));
        rightLabel = new JLabel(" ");
        rightLabel.setBorder(new InsetBevelBorder(this));

        labelPanel.add(leftLabel);
        labelPanel.add(rightLabel);
        labelPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        p.add(labelPanel, BorderLayout.SOUTH);

        dtd = (DTD) editorContext.getHost().getDtd();
        if (dtd == null) {
            throw new IllegalArgumentException("FATAL ERROR DTD IS MISSING");
        }
        // Dropdown icon that ValueCellRenderer puts on the value cells of enumerated attributes.
        icon = new ImageIcon(ImageLoader.loadImage(this, "com/dallator/eop/bean/icons/menu_extra.gif", 0, 0, ctx.getLastPath()));

        add(p, BorderLayout.CENTER);

        // ButtonPanel reads its button captions through editorContext, so it must also come after
        // that field is set.
        buttonPanel = new ButtonPanel(this, BorderLayout.SOUTH);

        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Registers the listener on the table, the button panel and the scroll pane as well, so key
     * presses are heard whichever of them has focus.
     */
    public void addKeyListener(KeyListener keyListener) {
        super.addKeyListener(keyListener);
        table.addKeyListener(keyListener);
        buttonPanel.addKeyListener(keyListener);
        scrollPane.addKeyListener(keyListener);
    }

    /**
     * Sets up the panel for an attribute map instead of a live element: the buttons move to the
     * east side, rows come from the declaration of elementName, and reads and writes go to ht.
     * elementName must be declared in the DTD, since its declaration is dereferenced straight
     * away.
     */
    public AttributeEditorPanel(EditorSettings ctx, Hashtable ht, String elementName) {
        this(ctx);

        if (ht == null || elementName == null) {
            throw new IllegalArgumentException("Parameter can't be null");
        }

        // The south panel made by this(ctx) is replaced, so this form gets a vertical column of
        // buttons on the right.
        remove(buttonPanel);
        buttonPanel = new ButtonPanel(this, BorderLayout.EAST);
        add(buttonPanel, BorderLayout.EAST);
        elementDecl = (DTDElement) dtd.elements.get(elementName);
        attributeNames = elementDecl.attributes.keySet().toArray();
        // The list is backed by attributeNames, so sorting it reorders the rows
        sortedNames = Arrays.asList(attributeNames);
        Collections.sort(sortedNames);

        leftLabel.setText(" ");
        rightLabel.setText(" ");

        tableModel.fireTableDataChanged();

        this.elementName = elementName;
        values = ht;
    }

    public void setPanelSize(Dimension size) {
        setPreferredSize(size);
    }

    /**
     * Commits any value being typed; for the text editor this ends in
     * AttributeTableModel.setValueAt through the table, so the value is validated and stored like
     * any other edit.
     */
    public void stopEditing() {
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Null until the first recorded edit of an element the document does not exclude.
     */
    public Hashtable getBeforeSnapshots() {
        return beforeSnapshots;
    }

    public Hashtable getAfterSnapshots() {
        return afterSnapshots;
    }

    public Hashtable getPendingLists() {
        return pendingLists;
    }

    /**
     * Records undo data for element unless the host's document excludes it. With isBefore true, it
     * stores an attribute copy only when none exists yet, so after edits a to b and then b to c
     * the before entry still holds a; it also refreshes the element's path from the root whenever
     * one is found. With isBefore false, it replaces the after copy each time, so that entry holds
     * c. Callers make a true call before changing attributes and a false call after.
     */
    void recordSnapshot(HtmlElement element, boolean isBefore) {
        if (editorContext.getHost().getDocument().isExcluded((DocumentNode) element)) {
            return;
        }

        if (isBefore) {
            if (beforeSnapshots == null) {
                beforeSnapshots = new Hashtable();
            }

            if (beforeSnapshots.get(element) == null) {
                AttributeSet atr = new AttributeSet();
                AttributeSet.copyAll(atr, element.getAttributes());
                beforeSnapshots.put(element, atr);
            }

            if (pendingLists == null) {
                pendingLists = new Hashtable();
            }

            ArrayList v = element.pathFrom(editorContext.getHost().getRootElement());
            if (v != null) {
                pendingLists.put(element, v);
            }

            return;
        }

        if (!isBefore) {
            if (afterSnapshots == null) {
                afterSnapshots = new Hashtable();
            }

            AttributeSet atr = new AttributeSet();
            AttributeSet.copyAll(atr, element.getAttributes());
            afterSnapshots.put(element, atr);
        }
    }

    /**
     * Switches the table to a live element: pending typing is discarded, rows are rebuilt from the
     * declaration of the element's tag, and the status labels are blanked. Throws
     * IllegalArgumentException on null.
     */
    public void setElement(HtmlElement element) {
        if (element == null) {
            throw new IllegalArgumentException("Dom Element can't be null");
        }

        this.element = element;

        // Editing is cancelled rather than stopped, so text typed for the previous element is
        // never written to the new one.
        if (table.getCellEditor() != null) {
            table.getCellEditor().cancelCellEditing();
        }

        // The tag must have a declaration in the DTD, because it is dereferenced on the next line.
        elementDecl = (DTDElement) dtd.elements.get(element.getTagName());
        attributeNames = elementDecl.attributes.keySet().toArray();
        sortedNames = Arrays.asList(attributeNames);
        Collections.sort(sortedNames);

        leftLabel.setText(" ");
        rightLabel.setText(" ");

        // The enabled state is touched only when the host has read-only areas; otherwise it stays
        // as it was.
        if (editorContext.getHost().hasReadOnlyAreas()) {
            if (element.isWithinReadOnlyArea(editorContext.getHost().getReadOnlyAreas())) {
                table.setEnabled(false);
            } else {
                table.setEnabled(true);
            }
        }

        tableModel.fireTableDataChanged();
    }

    /**
     * Switches the rows to the declaration of elementName without changing element or values, so
     * cell contents still come from whichever of those is set.
     */
    public void setElementByName(String elementName) {
        if (elementName == null) {
            throw new IllegalArgumentException("Dom Element can't be null");
        }

        if (table.getCellEditor() != null) {
            table.getCellEditor().cancelCellEditing();
        }

        elementDecl = (DTDElement) dtd.elements.get(elementName);
        attributeNames = elementDecl.attributes.keySet().toArray();
        sortedNames = Arrays.asList(attributeNames);
        Collections.sort(sortedNames);

        leftLabel.setText(" ");
        rightLabel.setText(" ");

        tableModel.fireTableDataChanged();
    }

    /**
     * Listeners hear the cell updates fired by setValueAt and by the remove and cancel buttons.
     */
    public void addModelListener(TableModelListener tableModelListener) {
        tableModel.addTableModelListener(tableModelListener);
    }

    /**
     * Returns whether value is acceptable for the attribute in the given row; col is not used.
     * CDATA and enumerated types accept anything. NMTOKEN and NMTOKENS need name characters only,
     * ID and IDREF need a name, IDREFS needs each space-separated part to be a name, and any other
     * type passes. Example: "a-1 b.2" passes as NMTOKENS, while "1abc" fails as an ID because it
     * starts with a digit.
     */
    boolean validateValue(Object value, int row, int col) {
        Object dtdType = ((DTDAttribute) elementDecl.attributes.get(attributeNames[row])).type;

        if (dtdType.toString().equalsIgnoreCase("CDATA")) {
            return true;
        } else if (dtdType instanceof DTDEnumeration) {
            return true;
        }

        // value is non-null here, because setValueAt returns on null before calling this method.
        String valueStr = value.toString();

        if (dtdType.toString().equalsIgnoreCase("NMTOKEN")) {
            return isValidNmtoken(valueStr);
        } else if (dtdType.toString().equalsIgnoreCase("NMTOKENS")) {
            // Splitting on single spaces means an empty string yields no tokens and passes, while
            // the same empty string fails as a single NMTOKEN.
            StringTokenizer st = new StringTokenizer(valueStr, " ");
            while (st.hasMoreElements()) {
                if (!isValidNmtoken(st.nextToken())) {
                    return false;
                }
            }
        } else if (dtdType.toString().equalsIgnoreCase("ID")) {
            return isValidName(valueStr);
        } else if (dtdType.toString().equalsIgnoreCase("IDREF")) {
            return isValidName(valueStr);
        } else if (dtdType.toString().equalsIgnoreCase("IDREFS")) {
            StringTokenizer st = new StringTokenizer(valueStr, " ");
            while (st.hasMoreElements()) {
                if (!isValidName(st.nextToken())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True for a non-empty string in which every character passes isNameChar; "x:y.1" passes and
     * "a/b" fails.
     */
    private boolean isValidNmtoken(String value) {
        if (value == null || value.length() == 0 || value.indexOf(" ") != -1) {
            return false;
        }

        int valueLen = value.length();
        for (int i = 0; i < valueLen; i++) {
            if (!isNameChar(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A name is an NMTOKEN whose first character is a letter or an underscore, so "_id" passes
     * while "-id" and "9id" fail.
     */
    private boolean isValidName(String value) {
        if (value == null || value.length() == 0 || value.indexOf(" ") != -1) {
            return false;
        }

        char firstChar = value.charAt(0);
        if (!Character.isLetter(firstChar) && firstChar != '_') {
            return false;
        }
        return isValidNmtoken(value);
    }

    /**
     * Accepts letters and digits in Character's Unicode sense, plus the four punctuation marks
     * listed below.
     */
    private boolean isNameChar(char c) {
        if (Character.isLetterOrDigit(c)) {
            return true;
        }
        switch (c) {
            case '.':
            case '-':
            case '_':
            case ':':
                return true;

            default:
                break;

        }
        return false;
    }


    /**
     * Sorts the rows when the header of the name column is clicked, flipping the direction on each
     * click; clicks on the value column or outside any column do nothing.
     */
    static class HeaderSortListener extends MouseAdapter {
        private final AttributeEditorPanel owner;

        HeaderSortListener(AttributeEditorPanel owner) {
            this.owner = owner;
        }

        public void mouseClicked(MouseEvent e) {
            TableColumnModel colModel = owner.table.getColumnModel();
            int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
            // Header reordering is disabled in AttributeTable, so view and model indexes match; a
            // click beyond the last column gives -1 and is ignored.
            int modelIndex = owner.table.convertColumnIndexToModel(columnModelIndex);

            if (modelIndex == 0) {
                owner.table.sortAscending = !owner.table.sortAscending;
                // Sorting the list reorders attributeNames itself, so the model's rows follow it.
                Collections.sort(owner.sortedNames, owner.new SortComparator(owner.table.sortAscending));
                owner.table.tableChanged(new TableModelEvent(owner.tableModel));
                // Re-reads the column title so that its arrow suffix matches the new direction.
                colModel.getColumn(0).setHeaderValue(owner.table.getColumnName(0));

                owner.table.getTableHeader().repaint();
                owner.table.repaint();
            }
        }
    }

    /**
     * Uses plain String.compareTo, so the order is case-sensitive: with ascending true, "Zeta"
     * comes before "alpha", and false reverses every result.
     */
    class SortComparator
            implements Comparator {
        boolean ascending = true;

        public SortComparator(boolean b) {
            ascending = b;
        }

        public int compare(Object o1, Object o2) {
            int temp = ((String) o1).compareTo((String) o2);
            return ascending ? temp : -temp;
        }
    }

    /**
     * Refreshes the status labels and the buttons for the newly selected row; the left label shows
     * the attribute's declaration keyword, and the right label shows its type, or "ENUMERATION"
     * for enumerated types.
     */
    class SelectionHandler
            implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Waits for the final event of a drag, so the labels are computed only once.
            if (e.getValueIsAdjusting()) {
                return;
            }
            ListSelectionModel lsm = (ListSelectionModel) e.getSource();
            // getMinSelectionIndex gives -1 when nothing is selected, which the next test filters
            // out.
            int row = lsm.getMinSelectionIndex();

            if (row < 0 || row > attributeNames.length) {
                return;
            }

            if (attributeNames.length == 0) {
                return;
            }

            // Selecting a row withdraws any cancel offer made by an earlier text edit.
            buttonPanel.setCancelEnabled(false);

            String attrName = (String) attributeNames[row];
            DTDAttribute dtdAttr = (DTDAttribute) elementDecl.attributes.get(attrName);

            String cardinality = dtdAttr.getDecl().name;

            // Required and fixed attributes cannot be removed, and the left label turns red to
            // flag them.
            if (dtdAttr.getDecl().equals(DTDDecl.REQUIRED) || dtdAttr.getDecl().equals(DTDDecl.FIXED)) {
                buttonPanel.setRemoveEnabled(false);
                leftLabel.setForeground(Color.red);
            } else {
                leftLabel.setForeground(labelColor);

                String value = null;
                if (element != null) {
                    value = element.getAttributes().getAttribute(attributeNames[row].toString());
                } else {
                    Object o = values.get(attributeNames[row]);

                    if (o instanceof String) {
                        value = (String) o;
                    } else if (o instanceof Vector) {
                        Vector v = (Vector) o;
                        value = (String) v.firstElement();
                    }
                }
                // Remove is offered only when the attribute currently has a value.
                if (value == null) {
                    buttonPanel.setRemoveEnabled(false);
                } else {
                    buttonPanel.setRemoveEnabled(true);
                }
            }

            leftLabel.setText(" " + cardinality);

            Object defaultValue = dtdAttr.getType();

            String type = null;
            if (defaultValue instanceof DTDEnumeration) {
                type = "ENUMERATION";
            } else {
                type = defaultValue.toString();
            }

            rightLabel.setForeground(labelColor);
            rightLabel.setText(" " + type);
        }
    }

    /**
     * Lowered bevel drawn with only the inner colours: shadow along the left and top edges, and
     * highlight one pixel in along the bottom and right. For a 100 by 20 label, the highlight runs
     * along y = 18 from x = 2 to 98 and down x = 98 from y = 2 to 17.
     */
    static class InsetBevelBorder
            extends BevelBorder {
        private final AttributeEditorPanel owner;

        public InsetBevelBorder(AttributeEditorPanel owner) {
            super(BevelBorder.LOWERED);
            this.owner = owner;
        }

        protected void paintLoweredBevel(Component c, Graphics g, int x, int y, int width, int height) {
            Color oldColor = g.getColor();
            int h = height;
            int w = width;

            // Shifting the origin lets the lines use coordinates relative to the border; the shift
            // and the colour are undone afterwards, so later painting is unaffected.
            g.translate(x, y);

            g.setColor(getShadowInnerColor(c));
            g.drawLine(0, 0, 0, h - 1);
            g.drawLine(1, 0, w - 1, 0);

            g.setColor(getHighlightInnerColor(c));
            g.drawLine(2, h - 2, w - 2, h - 2);
            g.drawLine(w - 2, 2, w - 2, h - 3);
            g.translate(-x, -y);
            g.setColor(oldColor);
        }
    }

    /**
     * Remove and cancel buttons for the selected row; both start disabled and are enabled by
     * SelectionHandler, by the text editor and by setValueAt.
     */
    static class ButtonPanel
            extends JPanel
            implements ActionListener {
        JButton cancelButton;
        JButton removeButton;
        private final AttributeEditorPanel owner;

        public ButtonPanel(AttributeEditorPanel owner, String constraint) {
            super();
            this.owner = owner;
            JPanel p = new JPanel();

            setLayout(new BorderLayout());

            removeButton = new JButton(owner.editorContext.getLang().getString("BTN_REMOVE"));
            removeButton.setActionCommand("remove");
            removeButton.addActionListener(this);

            cancelButton = new JButton(owner.editorContext.getLang().getString("BTN_CANCEL"));
            cancelButton.setActionCommand("cancel");
            cancelButton.addActionListener(this);

            add(p, BorderLayout.CENTER);

            cancelButton.setEnabled(false);
            removeButton.setEnabled(false);

            // "South" is the value of BorderLayout.SOUTH, which the first constructor passes; any
            // other constraint gets the vertical layout.
            if (constraint.equals("South")) {
                setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
                p.setBorder(BorderFactory.createEtchedBorder());
                p.add(removeButton);
                p.add(cancelButton);
                p.setLayout(new FlowLayout(FlowLayout.CENTER));
            } else {
                setBorder(BorderFactory.createEtchedBorder());
                p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                BoxLayout box = new BoxLayout(p, BoxLayout.Y_AXIS);

                // Both buttons get the wider of the two preferred widths and the remove button's
                // height, so they stack as equal blocks in the box layout; for example, widths of
                // 70 and 64 both become 70.
                int maxW = removeButton.getPreferredSize().width;

                if (maxW < cancelButton.getPreferredSize().width) {
                    maxW = cancelButton.getPreferredSize().width;
                }

                int prefH = removeButton.getPreferredSize().height;

                Dimension d = new Dimension(maxW, prefH);
                removeButton.setMaximumSize(d);
                removeButton.setPreferredSize(d);
                removeButton.setMinimumSize(d);

                cancelButton.setMaximumSize(d);
                cancelButton.setPreferredSize(d);
                cancelButton.setMinimumSize(d);

                p.setLayout(box);
                p.add(removeButton);
                p.add(Box.createRigidArea(new Dimension(0, 5)));
                p.add(cancelButton);
            }
        }

        /**
         * Acts only on the selected cell; with no selected row or column, it does nothing.
         */
        public void actionPerformed(ActionEvent ae) {
            String cmdText = ae.getActionCommand();

            int row = owner.table.getSelectedRow();
            int col = owner.table.getSelectedColumn();

            if (row == -1 || col == -1) {
                return;
            }

            String attrName = (String) owner.attributeNames[row];

            if (cmdText.equalsIgnoreCase("remove")) {
                // For a live element, an attribute is removed only when it is present, and the
                // removal sits between before and after snapshots.
                if (owner.element != null && owner.element.getAttributes().getAttribute(attrName) != null) {
                    owner.recordSnapshot(owner.element, true);

                    owner.element.getAttributes().remove(attrName);

                    owner.recordSnapshot(owner.element, false);

                    // In case of the style attribute, the remaining style value is passed on
                    if (attrName.equalsIgnoreCase("style")) {
                        String newStyle = owner.element.getAttributes().getAttribute("style");
                        owner.editorContext.getHost().updateStyle(owner.element, newStyle);
                    } else {
                        // For any attribute other than style, the host gets a null style string.
                        owner.editorContext.getHost().updateStyle(owner.element, (String) null);
                    }
                }

                else {
                    // With no element set, the map entry is simply dropped.
                    if (owner.values != null && owner.values.get(attrName) != null) {
                        owner.values.remove(attrName);
                    }
                }

                // setValueAt with null stores nothing; it only fires a cell update, so the row
                // redraws with its placeholder.
                owner.tableModel.setValueAt(null, row, col);
                owner.tableModel.fireTableCellUpdated(row, col);
                owner.table.getCellEditor(row, col).cancelCellEditing();
                owner.table.getCellEditor(row, col).stopCellEditing();
                // removeEditor takes down whatever editor component the table has open.
                owner.table.removeEditor();

                cancelButton.setEnabled(false);
                removeButton.setEnabled(false);
            } else if (cmdText.equalsIgnoreCase("cancel")) {
                owner.tableModel.fireTableCellUpdated(row, col);
                owner.table.getCellEditor(row, col).cancelCellEditing();
                owner.table.getCellEditor(row, col).stopCellEditing();

                owner.table.removeEditor();

                cancelButton.setEnabled(false);

                String attributeValue = null;

                if (owner.element != null) {
                    attributeValue = owner.element.getAttributes().getAttribute(owner.attributeNames[row].toString());
                } else {
                    // A map entry may be a Vector holding the value first, or a plain String.
                    Object o = owner.values.get(owner.attributeNames[row]);
                    if (o instanceof Vector) {
                        attributeValue = (String) ((Vector) o).firstElement();
                    } else {
                        attributeValue = (String) o;
                    }
                }

                if (attributeValue != null) {
                    removeButton.setEnabled(true);
                } else {
                    removeButton.setEnabled(false);
                }
            }
        }

        void setRemoveEnabled(boolean value) {
            removeButton.setEnabled(value);
        }

        void setCancelEnabled(boolean value) {
            cancelButton.setEnabled(value);
        }

        public void addKeyListener(KeyListener keyListener) {
            super.addKeyListener(keyListener);
            removeButton.addKeyListener(keyListener);
            cancelButton.addKeyListener(keyListener);
        }
    }

    /**
     * Renderer for a single cell; AttributeTable builds a new one for every cell, so row and
     * column are fixed per instance, and the grey set for an empty value does not carry over to
     * other cells.
     */
    static class ValueCellRenderer
            extends DefaultTableCellRenderer {

        private int row;
        private int column;
        private final AttributeEditorPanel owner;

        public ValueCellRenderer(AttributeEditorPanel owner, int row, int column) {
            this.owner = owner;

            this.row = row;
            this.column = column;
            setHorizontalTextPosition(JLabel.LEFT);
        }

        /**
         * Names are left-aligned and values are centred.
         */
        public int getHorizontalAlignment() {
            if (column == 0) {
                return JLabel.LEFT;
            }
            return JLabel.CENTER;
        }

        /**
         * Fixed attributes always show the DTD default value. When the lookup yields null, the
         * cell is drawn in grey, with "-" in the value column and the attribute name in the name
         * column; otherwise the model's value is shown. Value cells of enumerated attributes also
         * get the dropdown icon.
         */
        protected void setValue(Object value) {
            String attrName = (String) owner.attributeNames[row];
            DTDAttribute dtdAttr = (DTDAttribute) owner.elementDecl.attributes.get(attrName);

            String attributeValue = " ";
            if (owner.element != null) {

                attributeValue = owner.element.getAttributes().getAttribute(attrName);
            } else {
                Object o = owner.values.get(attrName);
                if (o instanceof String) {
                    attributeValue = (String) o;
                } else if (o instanceof Vector) {
                    Vector v = (Vector) o;
                    attributeValue = (String) v.firstElement();
                }
            }

            if (dtdAttr.decl.equals(DTDDecl.FIXED)) {
                setText(dtdAttr.defaultValue);
            } else if (attributeValue == null) {
                setForeground(Color.gray);
                if (column >= 1) {
                    setText("-");
                } else {
                    setText((String) value);
                }
            } else {
                setText((String) value);
            }

            if (column >= 1) {
                if (dtdAttr.type instanceof DTDEnumeration) {
                    setIcon(owner.icon);
                }
            }
        }
    }

    /**
     * Table whose renderers and editors are chosen per cell from the DTD declaration of the row's
     * attribute.
     */
    static class AttributeTable
            extends JTable {
        public boolean sortAscending;
        final AttributeEditorPanel owner;

        public AttributeTable(AttributeEditorPanel owner) {
            this.owner = owner;
            // Starts ascending, matching the initial Collections.sort of attributeNames.
            sortAscending = true;
            setSelectionMode(
                    ListSelectionModel.SINGLE_SELECTION
            );

            ListSelectionModel rowSM = getSelectionModel();
            rowSM.addListSelectionListener(owner.new SelectionHandler());

            JTableHeader header = getTableHeader();

            header.addMouseListener(new HeaderSortListener(owner));
            header.setReorderingAllowed(false);
        }

        public AttributeTable(AttributeEditorPanel owner, TableModel model) {
            super(model);
            this.owner = owner;
            sortAscending = true;
            setSelectionMode(
                    ListSelectionModel.SINGLE_SELECTION
            );
        }

        public TableCellRenderer getCellRenderer(int row, int column) {
            return new ValueCellRenderer(owner, row, column);
        }

        /**
         * Enumerated attributes get a combo box of the declared items, and all others get a text
         * field; a new editor is built on every call.
         */
        public TableCellEditor getCellEditor(final int row, final int column) {
            String attrName = (String) owner.attributeNames[row];
            DTDAttribute dtdAttr = (DTDAttribute) owner.elementDecl.attributes.get(attrName);
            Object dtdValue = dtdAttr.getType();

            if (dtdValue instanceof DTDEnumeration) {

                JComboBox combo = new JComboBox(((DTDEnumeration) dtdAttr.type).getItems());

                final DefaultCellEditor dce = new DefaultCellEditor(combo);
                return dce;
            } else {
                String attributeValue = null;
                if (owner.element != null) {
                    attributeValue = owner.element.getAttributes().getAttribute(attrName);
                } else {
                    Object o = owner.values.get(attrName);
                    if (o instanceof String) {
                        attributeValue = (String) o;
                    } else if (o instanceof Vector) {
                        Vector v = (Vector) o;
                        attributeValue = (String) v.firstElement();
                    }
                }

                // The overridden method ignores the displayed cell value and reloads the stored
                // one, so editing starts from the real value rather than from "-" or a fixed
                // default; DefaultCellEditor shows a null value as an empty field.
                DefaultCellEditor textDce = new DefaultCellEditor(new JTextField(attributeValue)) {
                    public java.awt.Component getTableCellEditorComponent(JTable table, Object sValue, boolean isSelected, int row, int column) {
                        String sAttrName = (String) owner.attributeNames[row];
                        String s;

                        if (owner.element != null && owner.element.getAttributes().getAttribute(sAttrName) != null) {
                            s = owner.element.getAttributes().getAttribute(sAttrName);
                        } else if (owner.values != null && owner.values.get(sAttrName) != null) {
                            Object o = owner.values.get(sAttrName);
                            if (o instanceof String) {
                                s = (String) o;
                            } else if (o instanceof Vector) {
                                Vector v = (Vector) o;
                                s = (String) v.firstElement();
                            } else {
                                s = null;
                            }
                        } else {
                            s = null;
                        }

                        super.getTableCellEditorComponent(table, s, isSelected, row, column);

                        // Returns null for an unselected cell; for a selected one, it also enables
                        // the cancel button.
                        if (!isSelected) {
                            return null;
                        }

                        owner.buttonPanel.setCancelEnabled(true);
                        return editorComponent;
                    }
                };

                return textDce;
            }
        }
    }

    /**
     * Model behind the table: column 0 holds attribute names and column 1 their values, both
     * indexed through attributeNames.
     */
    static class AttributeTableModel
            extends AbstractTableModel {
        private String[] columnNames;
        private final AttributeEditorPanel owner;

        public AttributeTableModel(AttributeEditorPanel owner) {
            this.owner = owner;
            columnNames = new String[]{owner.editorContext.getLang().getString("ATTRIBS"), owner.editorContext.getLang().getString("VALUE")};
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            // There are no rows until a declaration has been chosen.
            if (owner.elementDecl == null || owner.elementDecl.attributes == null) {
                return 0;
            }

            return owner.elementDecl.attributes.size();
        }

        /**
         * The value column shows the stored value; failing that, a non-enumerated attribute shows
         * its fixed default or "-", and an unset enumerated attribute yields null.
         */
        public Object getValueAt(int row, int col) {
            String attrName = (String) owner.attributeNames[row];

            if (col == 0) {
                return attrName;
            }

            String attributeValue = null;
            if (owner.element != null) {
                attributeValue = owner.element.getAttributes().getAttribute(owner.attributeNames[row].toString());
            } else {
                Object o = owner.values.get(owner.attributeNames[row]);
                if (o instanceof String) {
                    attributeValue = (String) owner.values.get(owner.attributeNames[row]);
                } else if (o instanceof Vector) {
                    Vector v = (Vector) owner.values.get(owner.attributeNames[row]);
                    attributeValue = (String) v.firstElement();
                }
            }

            if (attributeValue == null) {

                DTDAttribute dtdAttr = (DTDAttribute) owner.elementDecl.attributes.get(attrName);

                if (!(dtdAttr.type instanceof DTDEnumeration)) {
                    if (dtdAttr.decl.equals(DTDDecl.FIXED)) {
                        attributeValue = dtdAttr.defaultValue;
                    } else {
                        attributeValue = "-";
                    }
                }
            }
            return attributeValue;
        }

        public String getColumnName(int col) {
            if (col == 1) {
                return columnNames[col];
            }
            // The name column's title carries » when ascending and « when descending.
            return owner.table.sortAscending ? columnNames[col] + " »" : columnNames[col] + " «";
        }

        /**
         * Names are never editable, and neither are the values of fixed attributes.
         */
        public boolean isCellEditable(int row, int col) {
            if (col == 0) {
                return false;
            } else {
                if (((DTDAttribute) owner.elementDecl.attributes.get(owner.attributeNames[row])).getDecl().equals(DTDDecl.FIXED)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Validates and stores a new value. Null only fires a cell update, which the remove button
         * relies on. An invalid value shows a warning dialog and leaves everything unchanged. A
         * live element is changed between before and after snapshots, marked as style-changed and
         * handed to the host with a null style. With no element set, td and th values are stored
         * as a Vector of the value and Boolean.TRUE, and other tags as a plain String.
         */
        public void setValueAt(Object value, int row, int col) {
            String attrName = (String) owner.attributeNames[row];

            if (value == null) {
                fireTableCellUpdated(row, col);
                return;
            }

            if (!owner.validateValue(value, row, col)) {
                owner.messageDialog = new MessageDialog(owner.editorContext, owner.editorContext.getLang().getString("WRN_TTL"), owner.editorContext.getLang().getString("INVINPUT"));
                owner.messageDialog.setVisible(true);
                return;
            }

            if (owner.element != null) {
                owner.recordSnapshot(owner.element, true);
                owner.element.getAttributes().setAttribute(attrName, (String) value);
                owner.element.setStyleChanged(true);
                owner.editorContext.getHost().updateStyle(owner.element, (String) null);

                owner.recordSnapshot(owner.element, false);
            } else if (owner.elementName != null && (owner.elementName.equals("td") || owner.elementName.equals("th"))) {
                Vector v = new Vector();
                v.add((String) value);
                v.add(Boolean.TRUE);
                owner.values.put(attrName, v);
            } else {
                owner.values.put(attrName, (String) value);
            }

            // Once a value is stored, remove becomes available and the cancel offer is withdrawn.
            fireTableCellUpdated(row, col);

            owner.buttonPanel.setRemoveEnabled(true);
            owner.buttonPanel.setCancelEnabled(false);
        }
    }
}
