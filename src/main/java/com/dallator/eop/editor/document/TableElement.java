package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.html.TableOperation;


import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A table of the document: its <code>table</code> element, its rows and cells, and the paragraphs
 * (and nested tables) of each cell. The character offsets are not stored: they are those of the
 * paragraphs, which the paragraph sequence keeps right as characters are inserted and removed.
 * Spanned grid positions (colspan/rowspan) hold placeholder cells of kind 1 that point to their owner.
 */
public class TableElement {

    /** Tags on the way from a character up to its table. */
    public static final String[] CELL_PATH_TAGS = {"table", "tr", "td", "th"};
    public static final String[] CELL_TAGS = {"td", "th"};

    public static final int VALIGN_TOP = 0;
    public static final int VALIGN_MIDDLE = 1;
    public static final int VALIGN_BOTTOM = 2;

    /** Caption sides (setMode). */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_TOP = 2;
    public static final int ALIGN_BOTTOM = 3;

    HtmlDocument document;
    HtmlElement table;
    Vector rows = new Vector();
    CellElement parentCell = null;
    boolean removed = false;
    int mode = -1;
    private ImageAttributes spec = null;

    /** A table read from the markup; rows and cells are added by the builder (addRow/addCell). */
    public TableElement(HtmlDocument document, HtmlElement table) {
        this.document = document;
        this.table = table;
    }

    /**
     * A new table built from a spec: name=width, type=border, start=columns, end=rows,
     * title/label=cell width/height, alt=cellpadding, source=cellspacing, caption=valign,
     * style=bgcolor, extra=bordercolor.
     */
    public TableElement(HtmlDocument document, ImageAttributes spec) {
        this(document, new HtmlElement2("table"));
        this.spec = spec;
        put(table, "width", spec.getName());
        put(table, "border", spec.getType());
        put(table, "cellpadding", spec.getAlt());
        put(table, "cellspacing", spec.getSource());
        put(table, "bgcolor", spec.getStyle());
        put(table, "bordercolor", spec.getExtra());
        for (int r = 0; r < Math.max(1, spec.getEnd()); r++) {
            RowElement row = addRow(new HtmlElement2("tr"));
            table.appendChild(row.row);
            for (int c = 0; c < Math.max(1, spec.getStart()); c++) {
                CellElement cell = row.addCell(newCellMarkup(null));
                row.row.appendChild(cell.cell);
            }
        }
    }

    /** The leading digits of an attribute value ("3", "3px"), or dflt. */
    static int number(String value, int dflt) {
        int i = 0;
        while (value != null && i < value.trim().length() && Character.isDigit(value.trim().charAt(i))) {
            i++;
        }
        return i == 0 ? dflt : Integer.parseInt(value.trim().substring(0, i));
    }

    private static void put(HtmlElement e, String key, String value) {
        if (value != null && value.length() != 0) {
            e.getAttributes().setAttribute(key, value);
        }
    }

    private HtmlElement newCellMarkup(HtmlElement model) {
        HtmlElement td = new HtmlElement2(model == null ? "td" : model.getTagName());
        if (model != null) {
            td.getAttributes().replaceAttributes((Hashtable) model.getAttributes().getTable().clone());
            td.getAttributes().remove("colspan");
            td.getAttributes().remove("rowspan");
        } else if (spec != null) {
            put(td, "width", spec.getTitle());
            put(td, "height", spec.getLabel());
            put(td, "valign", spec.getCaption());
        }
        return td;
    }

    //=== structure

    public RowElement addRow(HtmlElement tr) {
        RowElement row = new RowElement(tr);
        rows.addElement(row);
        return row;
    }

    public HtmlElement getTable() {
        return table;
    }

    public HtmlElement getNode() {
        return table;
    }

    public HtmlElement getMarkup() {
        return table;
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        int n = 0;
        for (int i = 0; i < rows.size(); i++) {
            n = Math.max(n, getRow(i).cells.size());
        }
        return n;
    }

    public RowElement getRow(int i) {
        return (RowElement) rows.elementAt(i);
    }

    public CellElement getParentCell() {
        return parentCell;
    }

    public TableElement getParentTable() {
        return parentCell == null ? null : parentCell.getTableElement();
    }

    /** The table around this nested one (null at the top level). */
    public TableElement getInnerTable() {
        return getParentTable();
    }

    /** The cell that holds this nested table. */
    public CellElement getFirstInnerCell() {
        return parentCell;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Counts the cells of this table and of the tables nested in it (the flag goes to the nested ones). */
    public int countInnerTables(boolean onlyCount) {
        int n = 0;
        for (int r = 0; r < rows.size(); r++) {
            Vector cells = getRow(r).cells;
            for (int c = 0; c < cells.size(); c++) {
                CellElement cell = (CellElement) cells.elementAt(c);
                n += cell.getKind() == 1 ? 0 : 1;
                for (int i = 0; i < cell.items.size(); i++) {
                    if (cell.items.elementAt(i) instanceof TableElement) {
                        n += ((TableElement) cell.items.elementAt(i)).countInnerTables(onlyCount);
                    }
                }
            }
        }
        return n;
    }

    //=== offsets

    public int getStartIndex() {
        for (int r = 0; r < rows.size(); r++) {
            int s = getRow(r).getStartIndex();
            if (s >= 0) {
                return s;
            }
        }
        return -1;
    }

    public int getEndIndex() {
        for (int r = rows.size() - 1; r >= 0; r--) {
            int e = getRow(r).getEndIndex();
            if (e >= 0) {
                return e;
            }
        }
        return -1;
    }

    public int getStart() {
        return getStartIndex();
    }

    public int getEnd() {
        return getEndIndex();
    }

    public int getLength() {
        return getEndIndex() - getStartIndex();
    }

    public boolean isInside(int index) {
        return index >= getStartIndex() && index < getEndIndex();
    }

    public ListableElement[] getParagraphs() {
        return document.getSpansInRange(getStartIndex(), getLength());
    }

    public RowElement getRowAt(int index) {
        int i = indexOfRowAt(index);
        return i < 0 ? null : getRow(i);
    }

    public RowElement findRowAt(int index) {
        return getRowAt(index);
    }

    public int indexOfRowAt(int index) {
        for (int r = 0; r < rows.size(); r++) {
            if (getRow(r).containsIndex(index)) {
                return r;
            }
        }
        return -1;
    }

    public RowElement[] getRows(int start, int length) {
        Vector v = new Vector();
        for (int r = 0; r < rows.size(); r++) {
            RowElement row = getRow(r);
            if (row.getEndIndex() > start && row.getStartIndex() < start + length) {
                v.addElement(row);
            }
        }
        RowElement[] result = new RowElement[v.size()];
        v.copyInto(result);
        return result;
    }

    /** The cell of this table (not of a nested one) that holds the index. */
    public CellElement getCellAt(int index) {
        RowElement row = getRowAt(index);
        return row == null ? null : row.getCellAt(index);
    }

    public int getCellColumn(int index) {
        RowElement row = getRowAt(index);
        return row == null ? -1 : row.indexOfCellAt(index);
    }

    public RowElement findRowByElement(HtmlElement tr) {
        for (int r = 0; r < rows.size(); r++) {
            if (getRow(r).row == tr) {
                return getRow(r);
            }
        }
        return null;
    }

    //=== attributes

    public String getAttribute(String key) {
        return table.getAttributes().getAttribute(key);
    }

    public void setAttribute(String key, String value) {
        if (value == null || value.length() == 0) {
            table.getAttributes().remove(key);
        } else {
            table.getAttributes().setAttribute(key, value);
        }
        table.setStyleChanged(true);
    }

    public Enumeration getAttributeNames() {
        return table.getAttributes().attributeNames();
    }

    public String getWidth() {
        return getAttribute("width");
    }

    /** Sets the caption text (the dialogs pass it as the table's id). */
    public void setId(String id) {
        HtmlElement caption = table.getChildByTag("caption");
        if (caption == null) {
            caption = new HtmlElement2("caption");
            table.insertBefore(caption, table.firstChild());
        }
        caption.setTextContent(id);
    }

    /** Sets the caption side, one of ALIGN_*, or -1. */
    public void setMode(int mode) {
        this.mode = mode;
        HtmlElement caption = table.getChildByTag("caption");
        if (caption != null) {
            String[] sides = {"left", "right", "top", "bottom"};
            if (mode >= 0 && mode < sides.length) {
                caption.getAttributes().setAttribute("align", sides[mode]);
            } else {
                caption.getAttributes().remove("align");
            }
        }
    }

    public int getMode() {
        return mode;
    }

    /** Sets an attribute on every cell. */
    public void setAttributeOnAllRows(String key, String value) {
        for (int r = 0; r < rows.size(); r++) {
            Vector cells = getRow(r).cells;
            for (int c = 0; c < cells.size(); c++) {
                CellElement cell = (CellElement) cells.elementAt(c);
                if (cell.getKind() != 1) {
                    cell.setAttribute(key, value);
                }
            }
        }
    }

    /** Sets an attribute on the cells of a column. */
    public void setColumnAttribute(int column, String key, String value) {
        for (int r = 0; r < rows.size(); r++) {
            CellElement cell = getRow(r).getCell(column);
            if (cell != null && cell.getKind() != 1) {
                cell.setAttribute(key, value);
            }
        }
    }

    /** Sets an attribute on a row element. */
    public void setRowAttribute(int row, String key, String value) {
        RowElement r = getRow(row);
        if (value == null || value.length() == 0) {
            r.row.getAttributes().remove(key);
        } else {
            r.row.getAttributes().setAttribute(key, value);
        }
        r.row.setStyleChanged(true);
    }

    /** The attributes the cells of a column share (a missing one counts as empty). */
    public Hashtable getColumnAttributes(int column) {
        ArrayList points = new ArrayList();
        for (int r = 0; r < rows.size(); r++) {
            points.add(new Point(column, r));
        }
        return isAttributeUniformIn(points, 0);
    }

    /**
     * For the cells at the given grid points (x = column, y = row), maps each attribute name to
     * its value when all cells agree, else to the empty string. mode 1 also adds "th" = "true"
     * or "false" when all cells agree on being header cells.
     */
    public Hashtable isAttributeUniformIn(ArrayList points, int mode) {
        Hashtable result = new Hashtable();
        Hashtable seen = new Hashtable();
        int count = 0;
        Boolean header = null;
        boolean headerUniform = true;
        for (int i = 0; points != null && i < points.size(); i++) {
            Point p = (Point) points.get(i);
            if (p.y >= rows.size()) {
                continue;
            }
            CellElement cell = getRow(p.y).getCell(p.x);
            if (cell == null || cell.getKind() == 1) {
                continue;
            }
            Hashtable attrs = cell.cell.getAttributes().getTable();
            for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                if (count == 0) {
                    result.put(key, attrs.get(key));
                } else if (!attrs.get(key).equals(result.get(key))) {
                    result.put(key, "");
                }
                seen.put(key, key);
            }
            for (Enumeration e = seen.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                if (!attrs.containsKey(key)) {
                    result.put(key, "");
                }
            }
            Boolean isHeader = Boolean.valueOf("th".equals(cell.cell.getTagName()));
            headerUniform &= header == null || header.equals(isHeader);
            header = isHeader;
            count++;
        }
        if (mode == 1 && header != null) {
            result.put("th", headerUniform ? header.toString() : "");
        }
        return result;
    }

    /** All properties the table dialog shows: the table's attributes, caption and the cells' common ones. */
    public Hashtable getHelpPage() {
        Hashtable map = new Hashtable();
        map.put("tableAttributes", table.getAttributes().getTable().clone());
        ArrayList points = new ArrayList();
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < getRow(r).cells.size(); c++) {
                points.add(new Point(c, r));
            }
        }
        map.put("cellAttributes", isAttributeUniformIn(points, 1));
        map.put("rowcount", String.valueOf(getRowCount()));
        map.put("colcount", String.valueOf(getColumnCount()));
        HtmlElement caption = table.getChildByTag("caption");
        if (caption != null && caption.getTextContent() != null) {
            map.put("caption", caption.getTextContent());
        }
        return map;
    }

    /** Drops the table's attributes before a new set is applied. */
    public void detach() {
        AttributeSet.clearAll(table.getAttributes());
        table.setStyleChanged(true);
    }

    public int getBorderWidth() {
        return number(getAttribute("border"), 0);
    }

    public int getCellSpacing() {
        return number(getAttribute("cellspacing"), 2);
    }

    /** The padding between the border and the cell content. */
    public int getBorderSpacing() {
        return number(getAttribute("cellpadding"), 1);
    }

    //=== column widths

    /** Gives columns index and index+1 the two widths of sizes (x, y) and writes all widths to the cells. */
    public EditRecord resizeColumnsTo(int index, int[] widths, Point sizes) {
        int[] w = widths.clone();
        w[index] = sizes.x;
        if (index + 1 < w.length) {
            w[index + 1] = sizes.y;
        }
        return applyWidths(w);
    }

    /**
     * Resizes the last column by a drag of the table's right edge: the column gets width dragOffset, the
     * table the new width tableWidth (containerWidth is its width before the drag).
     */
    public EditRecord distributeWidth(int[] widths, int containerWidth, int tableWidth, int dragOffset) {
        int[] w = widths.clone();
        w[w.length - 1] = Math.max(10, dragOffset);
        setAttribute("width", String.valueOf(Math.max(10, tableWidth)));
        return applyWidths(w);
    }

    private EditRecord applyWidths(int[] w) {
        for (int c = 0; c < w.length; c++) {
            setColumnAttribute(c, "width", String.valueOf(w[c]));
        }
        return new TableEdit(TableEdit.y, this, getStartIndex(), getLength(), null, null);
    }

    EditRecord wholeRecord() {
        return new EditRecord(getStartIndex(), getLength(), getParagraphs(), EditRecord.DELETE);
    }

    //=== editing

    /**
     * Inserts this new table before the paragraph holding the index: the markup goes before the
     * paragraph's block (into it for text right inside a block), each cell gets one empty paragraph.
     */
    public EditRecord insertTableAt(int index) {
        ListableElement para = document.spanAt(index);
        int pos = para.getStartOffset();
        HtmlElement block = (HtmlElement) para.getMarkup();
        if (para.getBlockKind() == 6) {
            // text right inside a li, td or the body: the table goes into it, before the paragraph's content
            DocumentNode ref = null;
            for (int i = pos; i < para.getEndOffset() && ref == null; i++) {
                ref = DocumentNode.findChildOf(block, document.getCharacter(i).getMarkup());
            }
            block.insertBefore(table, ref);
        } else {
            block.getParent2().insertBefore(table, block);
        }
        applyStyles(table);
        Vector cells = new Vector();
        for (int r = 0; r < rows.size(); r++) {
            cells.addAll(getRow(r).cells);
        }
        insertCellParagraphs(pos, cells);
        return new EditRecord(pos, getLength() + 1, document.getSpansInRange(pos, getLength() + 1), EditRecord.INSERT);
    }

    /** Inserts one empty paragraph per cell at pos, in the given order. */
    private void insertCellParagraphs(int pos, Vector cells) {
        for (int i = 0; i < cells.size(); i++) {
            CellElement cell = (CellElement) cells.elementAt(i);
            ListableElement rest = document.spanAt(pos);
            CellElement holder = holderOf(rest, pos);
            DocumentNode markup = rest.getMarkup();
            byte kind = rest.getBlockKind();
            document.insertCharacter(pos, new CharElement('\n', cell.cell));
            ListableElement next = document.layout.convertWithFlags(pos + 1, rest, document, false, false);
            // rest keeps [pos, pos + 1) and becomes the cell's paragraph; next carries on the old one
            rest.setMarkup(cell.cell);
            rest.setBlockKind((byte) 6);
            rest.setSpec(ParagraphSequence.ListKind.NORMAL);
            rest.setDepth(0);
            next.setMarkup(markup);
            next.setBlockKind(kind);
            if (holder != null) {
                holder.items.setElementAt(next, holder.items.indexOf(rest));
            }
            cell.addParagraph(rest);
            pos++;
        }
    }

    /** The table cell (of any table) that lists the paragraph at pos, or null. */
    private CellElement holderOf(ListableElement span, int pos) {
        try {
            TableElement t = document.findTable(pos);
            CellElement c = t == null ? null : t.getCellAt(pos);
            return c != null && c.items.contains(span) ? c : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void applyStyles(HtmlElement e) {
        DocumentEditor.applyStylesRecursively(e, document.getDomDocument().getFontCache(),
            document.getDomDocument().getFontMetricsCache(), document.getContext());
    }

    /** Inserts a row like the row at rowIndex, before it or (after) behind it. */
    public EditRecord insertRowAt(int rowIndex, boolean after) {
        RowElement model = getRow(rowIndex);
        RowElement row = new RowElement(new HtmlElement2("tr"));
        row.row.getAttributes().replaceAttributes((Hashtable) model.row.getAttributes().getTable().clone());
        Vector own = new Vector();
        int y = after ? rowIndex + 1 : rowIndex;
        for (int c = 0; c < getColumnCount(); c++) {
            CellElement m = model.getCell(Math.min(c, model.cells.size() - 1));
            if (m.getKind() == 1) {
                m = m.owner;
            }
            if (m.getPosition().y < y && m.getPosition().y + rowspan(m) > y) {
                // a cell spanning across the new row spans it too
                if (m.getPosition().x == c) {
                    setSpan(m, "rowspan", rowspan(m) + 1);
                }
                CellElement place = new CellElement(row, null);
                place.owner = m;
                row.cells.addElement(place);
                continue;
            }
            CellElement cell = row.addCell(newCellMarkup(m.cell));
            row.row.appendChild(cell.cell);
            own.addElement(cell);
        }
        if (after) {
            model.row.getParent2().insertBefore(row.row, model.row.nextSibling());
            rows.insertElementAt(row, rowIndex + 1);
        } else {
            model.row.getParent2().insertBefore(row.row, model.row);
            rows.insertElementAt(row, rowIndex);
        }
        applyStyles(row.row);
        insertCellParagraphs(after ? model.getEndIndex() : model.getStartIndex(), own);
        return new TableEdit(TableEdit.s, this, row.getStartIndex(), row.getLength(), null, null);
    }

    /** Inserts a column like the column at index, before it or (after) behind it. */
    public EditRecord insertColumnAt(int column, boolean after) {
        Vector added = new Vector();
        insertColumn(column, after, added);
        return cellsEdit(TableEdit.t, added, null);
    }

    private void insertColumn(int column, boolean after, Vector added) {
        for (int r = 0; r < rows.size(); r++) {
            RowElement row = getRow(r);
            int c = Math.min(column, row.cells.size() - 1);
            CellElement m = row.getCell(c);
            CellElement owner = m.getKind() == 1 ? m.owner : m;
            int at = after ? c + 1 : c;
            if (owner.getPosition().x < at && owner.getPosition().x + colspan(owner) > at) {
                // a cell spanning across the new column spans it too
                if (owner.getPosition().y == r) {
                    setSpan(owner, "colspan", colspan(owner) + 1);
                }
                CellElement place = new CellElement(row, null);
                place.owner = owner;
                row.cells.insertElementAt(place, at);
                continue;
            }
            CellElement cell = new CellElement(row, newCellMarkup(owner.cell));
            row.cells.insertElementAt(cell, at);
            DocumentNode ref = null;
            for (int k = at + 1; k < row.cells.size() && ref == null; k++) {
                CellElement n = (CellElement) row.cells.elementAt(k);
                ref = n.getKind() == 1 ? null : n.cell;
            }
            row.row.insertBefore(cell.cell, ref);
            applyStyles(cell.cell);
            int pos = -1;
            for (int k = at - 1; k >= 0 && pos < 0; k--) {
                pos = ((CellElement) row.cells.elementAt(k)).getEndIndex();
            }
            for (int k = at + 1; k < row.cells.size() && pos < 0; k++) {
                pos = ((CellElement) row.cells.elementAt(k)).getStartIndex();
            }
            Vector one = new Vector();
            one.addElement(cell);
            insertCellParagraphs(pos, one);
            added.addElement(cell);
        }
    }

    /** A record of the kind over the cell around, else over the new cells, with the ranges of the new cells as points. */
    private TableEdit cellsEdit(int kind, Vector added, CellElement around) {
        Point[] points = new Point[added.size()];
        int start = Integer.MAX_VALUE;
        int end = -1;
        for (int i = 0; i < points.length; i++) {
            CellElement cell = (CellElement) added.elementAt(i);
            points[i] = new Point(cell.getStartIndex(), cell.getLength());
            start = Math.min(start, points[i].x);
            end = Math.max(end, points[i].x + points[i].y);
        }
        if (around != null) {
            start = around.getStartIndex();
            end = around.getEndIndex();
        }
        return new TableEdit(kind, this, start, end - start, points.length == 0 && around != null ? null : points, null);
    }

    /** Inserts count rows after the row of the grid point p (x = column, y = row). */
    public EditRecord insertRows(Point p, int count) {
        for (int i = 0; i < count; i++) {
            insertRowAt(p.y, true);
        }
        if (count < 1) {
            return wholeRecord();
        }
        int start = getRow(p.y + 1).getStartIndex();
        return new TableEdit(TableEdit.s, this, start, getRow(p.y + count).getEndIndex() - start, null, null);
    }

    /** Inserts count columns after the column of p, then fits the table into maxWidth. */
    public EditRecord insertColumns(Point p, int count, int maxWidth) {
        Vector added = new Vector();
        for (int i = 0; i < count; i++) {
            insertColumn(p.x, true, added);
        }
        String width = getWidth();
        if (width != null && !width.endsWith("%") && number(width, 0) > maxWidth) {
            setAttribute("width", String.valueOf(maxWidth));
        }
        return count < 1 ? wholeRecord() : cellsEdit(TableEdit.t, added, null);
    }

    /** What the last removeRow/removeColumn took out, in the order taken; restore() puts it back. */
    Vector lastRemoval = null;

    public EditRecord removeRow(int rowIndex) {
        lastRemoval = new Vector();
        RowElement row = getRow(rowIndex);
        for (int x = 0; x < row.cells.size(); x++) {
            CellElement c = row.getCell(x);
            if (c.getKind() == 1 && c.owner.getPosition().y < rowIndex && c.owner.getPosition().x == x) {
                setSpan(c.owner, "rowspan", rowspan(c.owner) - 1); // a cell from above spans one row less
            } else if (c.getKind() == 0 && rowspan(c) > 1) {
                moveDown(c, x, rowIndex); // a cell reaching below goes into the next row, one row shorter
            }
        }
        Piece piece = new Piece(rows, rowIndex, row, row.row, row.getStartIndex(), row.getEndIndex());
        lastRemoval.addElement(piece);
        return new TableEdit(TableEdit.x, this, piece.start, piece.content.chars.length, null, null);
    }

    /** Moves the cell at column x of row y, with its paragraphs, to its place in the row below. */
    private void moveDown(CellElement c, int x, int y) {
        RowElement row = getRow(y);
        RowElement next = getRow(y + 1);
        DocumentNode ref = null;
        int pos = -1;
        for (int k = x + 1; k < next.cells.size() && ref == null; k++) {
            if (next.getCell(k).getKind() == 0) {
                ref = next.getCell(k).cell;
                pos = next.getCell(k).getStartIndex();
            }
        }
        for (int k = x - 1; k >= 0 && pos < 0; k--) {
            pos = next.getCell(k).getKind() == 0 ? next.getCell(k).getEndIndex() : -1;
        }
        pos = pos < 0 ? row.getEndIndex() : pos;
        Content moved = new Content(c.getStartIndex(), c.getEndIndex());
        moved.paste(pos - moved.chars.length);
        c.cell.getParent2().removeChild(c.cell, false);
        next.row.insertBefore(c.cell, ref);
        CellElement place = new CellElement(row, null);
        place.owner = c;
        row.cells.setElementAt(place, x);
        next.cells.setElementAt(c, x);
        c.parent = next;
        setSpan(c, "rowspan", rowspan(c) - 1);
    }

    public EditRecord removeColumn(int column) {
        lastRemoval = new Vector();
        Vector removed = new Vector();
        for (int r = rows.size() - 1; r >= 0; r--) {
            RowElement row = getRow(r);
            int at = column;
            CellElement cell = row.getCell(at);
            if (cell != null && cell.getKind() == 0 && colspan(cell) > 1) {
                setSpan(cell, "colspan", colspan(cell) - 1); // a cell reaching right stays, one column narrower
                cell = row.getCell(++at);
            }
            if (cell != null && cell.getKind() == 1 && cell.owner.getPosition().x < column && cell.owner.getPosition().y == r) {
                setSpan(cell.owner, "colspan", colspan(cell.owner) - 1); // a cell from the left spans one column less
            }
            if (cell != null) {
                lastRemoval.addElement(new Piece(row.cells, at, cell, cell.getKind() == 1 ? null : cell.cell,
                    cell.getStartIndex(), cell.getEndIndex()));
                removed.addElement(cell);
            }
        }
        CellElement[] cells = new CellElement[removed.size()];
        removed.copyInto(cells);
        return new TableEdit(TableEdit.w, this, getStartIndex(), getLength(), null, cells);
    }

    /** Puts back what a removal took out (the pieces in reverse order). */
    public EditRecord restore(Vector removal) {
        Vector added = new Vector();
        for (int i = removal.size() - 1; i >= 0; i--) {
            Piece piece = (Piece) removal.elementAt(i);
            piece.restore();
            if (piece.start >= 0) {
                added.addElement(piece.item);
            }
        }
        Piece first = (Piece) removal.firstElement();
        if (first.item instanceof RowElement) {
            return new TableEdit(TableEdit.s, this, first.start, first.content.chars.length, null, null);
        }
        return cellsEdit(TableEdit.t, added, null);
    }

    /**
     * A row or cell taken out of the table: its place in the rows or cells, its element and place in
     * the tree, and its characters and paragraphs.
     */
    class Piece {
        final Vector container;
        final int index;
        final Object item;
        final DocumentNode node;
        final DocumentNode parent;
        final DocumentNode next;
        final int start;
        final Content content;

        Piece(Vector container, int index, Object item, DocumentNode node, int start, int end) {
            this.container = container;
            this.index = index;
            this.item = item;
            this.node = node;
            this.parent = node == null ? null : node.getParent2();
            this.next = node == null ? null : node.nextSibling();
            this.start = start;
            this.content = new Content(start, start < 0 ? start : end);
            container.removeElementAt(index);
            if (node != null) {
                parent.removeChild(node, false);
            }
        }

        void restore() {
            container.insertElementAt(item, index);
            if (node != null) {
                parent.insertBefore(node, next);
            }
            content.paste(start);
        }
    }

    /** Whole paragraphs [start, end) taken out of the document: their characters and paragraph objects. */
    class Content {
        final CharElement[] chars;
        final ListableElement[] spans;
        final int[] offsets;

        Content(int start, int end) {
            this(start, end, true);
        }

        /** Without take, the paragraphs and characters stay in the document (kept to be pasted back by an undo). */
        Content(int start, int end, boolean take) {
            int n = Math.max(0, end - start);
            chars = new CharElement[n];
            spans = n == 0 ? new ListableElement[0] : document.getSpansInRange(start, n);
            offsets = new int[spans.length * 2];
            for (int i = 0; i < spans.length; i++) {
                offsets[2 * i] = spans[i].getStartOffset() - start;
                offsets[2 * i + 1] = spans[i].getEndOffset() - spans[i].getStartOffset();
                if (take) {
                    document.layout.remove(spans[i]);
                }
            }
            for (int i = 0; i < n; i++) {
                chars[i] = take ? document.characters.removeAt(start) : document.getCharacter(start + i);
            }
            if (take && n > 0) {
                document.layout.removeChars(start, n);
            }
        }

        /** Puts the characters and paragraphs back in at pos. */
        void paste(int pos) {
            int n = chars.length;
            if (n == 0) {
                return;
            }
            for (int i = 0; i < n; i++) {
                document.characters.insert(pos + i, chars[i]);
            }
            for (int i = 0, count = document.layout.count(); i < count; i++) {
                ListableElement s = document.layout.get(i);
                if (s.getStartOffset() >= pos) {
                    s.setStartOffset(s.getStartOffset() + n);
                }
                if (s.getEndOffset() > pos) {
                    s.setEndOffset(s.getEndOffset() + n);
                }
            }
            for (int i = 0; i < spans.length; i++) {
                document.layout.insert(spans[i], pos + offsets[2 * i], offsets[2 * i + 1]);
            }
        }
    }

    /** The rows, their cells, the cells' items, owners and paragraph properties, and the registration; restoreGrid puts them back. */
    Object[] saveGrid() {
        Hashtable parts = new Hashtable();
        for (int r = 0; r < rows.size(); r++) {
            parts.put(getRow(r), getRow(r).cells.clone());
            for (int c = 0; c < getRow(r).cells.size(); c++) {
                CellElement cell = getRow(r).getCell(c);
                parts.put(cell, new Object[] {cell.items.clone(), cell.owner == null ? cell : cell.owner});
                for (int i = 0; i < cell.items.size(); i++) {
                    if (cell.items.elementAt(i) instanceof ListableElement) {
                        ListableElement p = (ListableElement) cell.items.elementAt(i);
                        parts.put(p, ParagraphSequence.copyWithRange(p, 0, 0));
                    }
                }
            }
        }
        return new Object[] {rows.clone(), parts, document.tables.clone(), Boolean.valueOf(removed)};
    }

    void restoreGrid(Object[] grid) {
        rows.clear();
        rows.addAll((Vector) grid[0]);
        for (Enumeration e = ((Hashtable) grid[1]).keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object value = ((Hashtable) grid[1]).get(key);
            if (key instanceof RowElement) {
                ((RowElement) key).cells.clear();
                ((RowElement) key).cells.addAll((Vector) value);
            } else if (key instanceof CellElement) {
                CellElement cell = (CellElement) key;
                cell.items.clear();
                cell.items.addAll((Vector) ((Object[]) value)[0]);
                cell.owner = ((Object[]) value)[1] == cell ? null : (CellElement) ((Object[]) value)[1];
            } else {
                ((ParagraphSequence.ParagraphSpan) key).copyProperties((ListableElement) value);
                ((ListableElement) key).setMarkup(((ListableElement) value).getMarkup());
            }
        }
        document.tables.clear();
        document.tables.addAll((Vector) grid[2]);
        removed = ((Boolean) grid[3]).booleanValue();
    }

    /** Makes the change that follows one step of the history, undone from copies of the whole table. */
    private void record() {
        document.getContext().getDocumentModel().recordEdit(EditFactory.createEdit(1, 0, document.getContext(), 0, 0, this));
    }

    //=== merging and splitting cells

    CellElement cellAtGrid(int x, int y) {
        return y >= 0 && y < rows.size() ? getRow(y).getCell(x) : null;
    }

    /** The real cell covering a grid position. */
    CellElement ownerAt(int x, int y) {
        CellElement c = cellAtGrid(x, y);
        if (c != null && c.getKind() == 1) {
            c = c.owner;
        }
        return c;
    }

    static int colspan(CellElement c) {
        return number(c.cell.getAttributes().getAttribute("colspan"), 1);
    }

    static int rowspan(CellElement c) {
        return number(c.cell.getAttributes().getAttribute("rowspan"), 1);
    }

    private static void setSpan(CellElement c, String key, int n) {
        c.setAttribute(key, n > 1 ? String.valueOf(n) : null);
    }

    /** Merges the cell at pos with its neighbour on the side the operation names; null if they don't fit. */
    public EditRecord mergeCell(int pos, TableOperation op) {
        CellElement c = getCellAt(pos);
        if (c == null) {
            return null;
        }
        Point p = c.getPosition();
        if (op == TableOperation.MERGE_LEFT) {
            c = ownerAt(p.x - 1, p.y);
        } else if (op == TableOperation.MERGE_ABOVE) {
            c = ownerAt(p.x, p.y - 1);
        }
        boolean right = op == TableOperation.MERGE_LEFT || op == TableOperation.MERGE_RIGHT;
        record();
        return c == null || merge(c, right) == null ? null : cellsEdit(right ? TableEdit.u : TableEdit.bb, new Vector(), c);
    }

    /** Moves the right (or lower) neighbour of c into c, which then spans both; returns the neighbour. */
    private CellElement merge(CellElement c, boolean right) {
        Point p = c.getPosition();
        CellElement n = right ? ownerAt(p.x + colspan(c), p.y) : ownerAt(p.x, p.y + rowspan(c));
        if (n == null || n == c) {
            return null;
        }
        Point q = n.getPosition();
        if (right ? q.y != p.y || rowspan(n) != rowspan(c) : q.x != p.x || colspan(n) != colspan(c)) {
            return null;
        }
        // the neighbour's paragraphs and tables follow c's
        int end = c.getEndIndex();
        int start = n.getStartIndex();
        Content moved = new Content(start, n.getEndIndex());
        moved.paste(start < end ? end - moved.chars.length : end);
        for (int i = 0; i < moved.chars.length; i++) {
            if (moved.chars[i].getMarkup() == n.cell) {
                moved.chars[i].setMarkup(c.cell);
            }
        }
        for (int i = 0; i < n.items.size(); i++) {
            Object item = n.items.elementAt(i);
            if (item instanceof ListableElement && ((ListableElement) item).getMarkup() == n.cell) {
                ((ListableElement) item).setMarkup(c.cell);
            } else if (item instanceof TableElement) {
                ((TableElement) item).parentCell = c;
            }
            c.items.addElement(item);
        }
        while (n.cell.hasChildren()) {
            DocumentNode child = n.cell.firstChild();
            n.cell.removeChild(child, false);
            c.cell.appendChild(child);
        }
        n.cell.getParent2().removeChild(n.cell, false);
        for (int y = q.y; y < q.y + rowspan(n); y++) {
            for (int x = q.x; x < q.x + colspan(n); x++) {
                CellElement place = new CellElement(getRow(y), null);
                place.owner = c;
                getRow(y).cells.setElementAt(place, x);
            }
        }
        if (right) {
            setSpan(c, "colspan", colspan(c) + colspan(n));
        } else {
            setSpan(c, "rowspan", rowspan(c) + rowspan(n));
            // a row left with no cell of its own goes: the cells across it span one row less
            for (int y = q.y + rowspan(n) - 1; y >= q.y; y--) {
                RowElement row = getRow(y);
                boolean empty = true;
                for (int x = 0; x < row.cells.size(); x++) {
                    empty &= row.getCell(x).getKind() == 1;
                }
                for (int x = 0; empty && x < row.cells.size(); x++) {
                    CellElement o = row.getCell(x).owner;
                    if (o.getPosition().x == x) {
                        setSpan(o, "rowspan", rowspan(o) - 1);
                    }
                }
                if (empty) {
                    row.row.getParent2().removeChild(row.row, false);
                    rows.removeElementAt(y);
                }
            }
        }
        return n;
    }

    /** True if the cells at the two indexes span a rectangle of more than one whole cell. */
    public boolean canMergeCells(int a, int b) {
        Rectangle r = gridRect(a, b);
        if (r == null || r.width * r.height < 2) {
            return false;
        }
        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                CellElement c = ownerAt(x, y);
                if (c == null) {
                    return false;
                }
                Point p = c.getPosition();
                if (p.x < r.x || p.y < r.y || p.x + colspan(c) > r.x + r.width || p.y + rowspan(c) > r.y + r.height) {
                    return false;
                }
            }
        }
        return true;
    }

    private Rectangle gridRect(int a, int b) {
        CellElement ca = getCellAt(a);
        CellElement cb = getCellAt(b);
        if (ca == null || cb == null) {
            return null;
        }
        Point pa = ca.getPosition();
        Point pb = cb.getPosition();
        int x = Math.min(pa.x, pb.x);
        int y = Math.min(pa.y, pb.y);
        int x2 = Math.max(pa.x + colspan(ca), pb.x + colspan(cb));
        int y2 = Math.max(pa.y + rowspan(ca), pb.y + rowspan(cb));
        return new Rectangle(x, y, x2 - x, y2 - y);
    }

    /** Merges all cells of the rectangle the two indexes span into its top left cell. */
    public EditRecord mergeCells(int a, int b) {
        if (!canMergeCells(a, b)) {
            return null;
        }
        record();
        Rectangle r = gridRect(a, b);
        Vector merged = new Vector();
        CellElement n;
        for (int y = r.y; y < r.y + r.height; y += rowspan(ownerAt(r.x, y))) {
            CellElement first = ownerAt(r.x, y);
            while (colspan(first) < r.width && (n = merge(first, true)) != null) {
                merged.addElement(n);
            }
        }
        CellElement top = ownerAt(r.x, r.y);
        while (rowspan(top) < r.height && (n = merge(top, false)) != null) {
            merged.addElement(n);
        }
        CellElement[] cells = new CellElement[merged.size()];
        merged.copyInto(cells);
        return new TableEdit(TableEdit.q, this, top.getStartIndex(), top.getLength(), null, cells);
    }

    /** Splits the cell at pos into count cells side by side (SPLIT_COLUMN) or one above the other. */
    public EditRecord splitCell(int pos, int count, TableOperation op) {
        CellElement c = getCellAt(pos);
        if (c == null) {
            return null;
        }
        record();
        Vector added = new Vector();
        for (int k = 1; k < count; k++) {
            added.addElement(op == TableOperation.SPLIT_COLUMN ? splitColumn(c) : splitRow(c));
        }
        return cellsEdit(op == TableOperation.SPLIT_COLUMN ? TableEdit.z : TableEdit.ab, added, c);
    }

    private CellElement splitColumn(CellElement c) {
        Point p = c.getPosition();
        int w = colspan(c);
        int h = rowspan(c);
        if (w == 1) {
            // a new grid column right of c: the other cells of the column grow over it
            for (int y = 0; y < rows.size(); y++) {
                CellElement place = new CellElement(getRow(y), null);
                CellElement owner = ownerAt(p.x, y);
                place.owner = owner == null ? c : owner;
                getRow(y).cells.insertElementAt(place, p.x + 1);
                if (owner != null && owner != c && owner.getPosition().y == y) {
                    setSpan(owner, "colspan", colspan(owner) + 1);
                }
            }
            w = 2;
        }
        setSpan(c, "colspan", w - 1);
        return newCell(c, p.x + w - 1, p.y, 1, h);
    }

    private CellElement splitRow(CellElement c) {
        Point p = c.getPosition();
        int w = colspan(c);
        int h = rowspan(c);
        if (h == 1) {
            // a new row below c: the other cells of the row grow over it
            RowElement model = getRow(p.y);
            RowElement row = new RowElement(new HtmlElement2("tr"));
            model.row.getParent2().insertBefore(row.row, model.row.nextSibling());
            rows.insertElementAt(row, p.y + 1);
            for (int x = 0; x < model.cells.size(); x++) {
                CellElement owner = ownerAt(x, p.y);
                CellElement place = new CellElement(row, null);
                place.owner = owner;
                row.cells.addElement(place);
                if (owner != c && owner.getPosition().x == x) {
                    setSpan(owner, "rowspan", rowspan(owner) + 1);
                }
            }
            h = 2;
        }
        setSpan(c, "rowspan", h - 1);
        return newCell(c, p.x, p.y + h - 1, w, 1);
    }

    /** Turns the grid rectangle (x, y, w, h), which c covered, into a new empty cell like c. */
    private CellElement newCell(CellElement c, int x, int y, int w, int h) {
        RowElement row = getRow(y);
        CellElement cell = new CellElement(row, newCellMarkup(c.cell));
        setSpan(cell, "colspan", w);
        setSpan(cell, "rowspan", h);
        row.cells.setElementAt(cell, x);
        for (int gy = y; gy < y + h; gy++) {
            for (int gx = x; gx < x + w; gx++) {
                if (gx != x || gy != y) {
                    ((CellElement) getRow(gy).cells.elementAt(gx)).owner = cell;
                }
            }
        }
        DocumentNode ref = null;
        int pos = -1;
        for (int k = x + 1; k < row.cells.size() && ref == null; k++) {
            CellElement n = (CellElement) row.cells.elementAt(k);
            if (n.getKind() == 0) {
                ref = n.cell;
                pos = n.getStartIndex();
            }
        }
        row.row.insertBefore(cell.cell, ref);
        applyStyles(cell.cell);
        for (int k = x - 1; k >= 0 && pos < 0; k--) {
            CellElement n = (CellElement) row.cells.elementAt(k);
            pos = n.getKind() == 0 ? n.getEndIndex() : -1;
        }
        for (int r = y - 1; r >= 0 && pos < 0; r--) {
            pos = getRow(r).getEndIndex();
        }
        Vector one = new Vector();
        one.addElement(cell);
        insertCellParagraphs(pos < 0 ? getStartIndex() : pos, one);
        return cell;
    }

    public String toString() {
        return "TableElement[" + getStartIndex() + "," + getEndIndex() + " rows=" + getRowCount() + "]";
    }

    //=== rows

    public class RowElement {
        HtmlElement row;
        public Vector cells = new Vector();

        public RowElement(HtmlElement row) {
            this.row = row;
        }

        /** Adds a cell for a td/th element, plus the placeholders of its colspan. */
        /** Adds a cell for a td/th element, after the positions that cells above reach into, plus the placeholders of its colspan. */
        public CellElement addCell(HtmlElement td) {
            int y = rows.indexOf(this);
            for (CellElement above = ownerAt(cells.size(), y - 1); above != null
                 && above.getPosition().y + rowspan(above) > y; above = ownerAt(cells.size(), y - 1)) {
                for (int i = above.getPosition().x + colspan(above) - cells.size(); i > 0; i--) {
                    CellElement place = new CellElement(this, null);
                    place.owner = above;
                    cells.addElement(place);
                }
            }
            CellElement cell = new CellElement(this, td);
            cells.addElement(cell);
            for (int i = 1; i < colspan(cell); i++) {
                CellElement place = new CellElement(this, null);
                place.owner = cell;
                cells.addElement(place);
            }
            return cell;
        }

        public HtmlElement getElement() {
            return row;
        }

        public HtmlElement getNode() {
            return row;
        }

        public Hashtable getAttributes() {
            return row.getAttributes().getTable();
        }

        public TableElement getTableElement() {
            return TableElement.this;
        }

        public CellElement getCell(int i) {
            return i >= 0 && i < cells.size() ? (CellElement) cells.elementAt(i) : null;
        }

        public CellElement getLastCell() {
            return (CellElement) cells.lastElement();
        }

        public CellElement getCellAt(int index) {
            return getCell(indexOfCellAt(index));
        }

        public CellElement findCellAt(int index) {
            return getCellAt(index);
        }

        public int indexOfCellAt(int index) {
            for (int c = 0; c < cells.size(); c++) {
                if (((CellElement) cells.elementAt(c)).containsIndex(index)) {
                    return c;
                }
            }
            return -1;
        }

        public CellElement findCellByElement(HtmlElement td) {
            for (int c = 0; c < cells.size(); c++) {
                if (((CellElement) cells.elementAt(c)).cell == td) {
                    return (CellElement) cells.elementAt(c);
                }
            }
            return null;
        }

        public int getStartIndex() {
            for (int c = 0; c < cells.size(); c++) {
                int s = ((CellElement) cells.elementAt(c)).getStartIndex();
                if (s >= 0) {
                    return s;
                }
            }
            return -1;
        }

        public int getEndIndex() {
            for (int c = cells.size() - 1; c >= 0; c--) {
                int e = ((CellElement) cells.elementAt(c)).getEndIndex();
                if (e >= 0) {
                    return e;
                }
            }
            return -1;
        }

        public int getStart() {
            return getStartIndex();
        }

        public int getEnd() {
            return getEndIndex();
        }

        public int getLength() {
            return getEndIndex() - getStartIndex();
        }

        public boolean containsIndex(int index) {
            return index >= getStartIndex() && index < getEndIndex();
        }

        public String toString() {
            return "RowElement[" + getStartIndex() + "," + getEndIndex() + "]";
        }
    }

    //=== cells

    public class CellElement {
        RowElement parent;
        HtmlElement cell;
        /** The paragraphs (ListableElement) and nested tables (TableElement) of the cell, in order. */
        public Vector items = new Vector();
        /** For a placeholder of a spanned position: the cell that spans it. */
        CellElement owner = null;
        int flags = 0;

        public CellElement(RowElement parent, HtmlElement cell) {
            this.parent = parent;
            this.cell = cell;
            this.flags = cell != null && "th".equals(cell.getTagName()) ? 1 : 0;
        }

        public HtmlElement getElement() {
            return cell;
        }

        public HtmlElement getNode() {
            return cell;
        }

        public HtmlElement getMarkup() {
            return cell;
        }

        public TableElement getTableElement() {
            return TableElement.this;
        }

        /** 1 for the placeholder of a spanned position, else 0. */
        public int getKind() {
            return owner == null ? 0 : 1;
        }

        public int getState() {
            return getKind();
        }

        /** The grid point (x = column, y = row) of the cell, or of the owner of a placeholder. */
        public Point getPosition() {
            if (owner != null) {
                return owner.getPosition();
            }
            return new Point(parent.cells.indexOf(this), rows.indexOf(parent));
        }

        public Point getOwner() {
            return getPosition();
        }

        /** 1 for a header cell (th), 0 for a data cell. */
        public void setFlags(int flags) {
            this.flags = flags;
        }

        public void setAttribute(String key, String value) {
            if (value == null || value.length() == 0) {
                cell.getAttributes().remove(key);
            } else {
                cell.getAttributes().setAttribute(key, value);
            }
            cell.setStyleChanged(true);
        }

        public void addParagraph(ListableElement paragraph) {
            insertItem(paragraph, paragraph.getStartOffset());
        }

        public void removeParagraph(ListableElement paragraph) {
            items.removeElement(paragraph);
        }

        /** Adds a nested table at its place among the items. */
        public int insertionIndexOfInnerTable(TableElement inner) {
            inner.parentCell = this;
            return insertItem(inner, inner.getStartIndex());
        }

        private int insertItem(Object item, int start) {
            if (items.contains(item)) {
                return items.indexOf(item);
            }
            int i = 0;
            while (i < items.size() && startOf(items.elementAt(i)) < start) {
                i++;
            }
            items.insertElementAt(item, i);
            return i;
        }

        private int startOf(Object item) {
            return item instanceof TableElement ? ((TableElement) item).getStartIndex()
                : ((ListableElement) item).getStartOffset();
        }

        private int endOf(Object item) {
            return item instanceof TableElement ? ((TableElement) item).getEndIndex()
                : ((ListableElement) item).getEndOffset();
        }

        public int indexOf(Object item) {
            return items.indexOf(item);
        }

        public Object removeAt(int i) {
            Object item = items.remove(i);
            if (item instanceof TableElement) {
                ((TableElement) item).parentCell = null;
            }
            return item;
        }

        public TableElement findInnerTableByElement(HtmlElement table) {
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i) instanceof TableElement
                    && ((TableElement) items.elementAt(i)).table == table) {
                    return (TableElement) items.elementAt(i);
                }
            }
            return null;
        }

        public ListableElement getFirstParagraph() {
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i) instanceof ListableElement) {
                    return (ListableElement) items.elementAt(i);
                }
            }
            return null;
        }

        public ListableElement getFirstSpan() {
            return getFirstParagraph();
        }

        public ListableElement getLastParagraph() {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.elementAt(i) instanceof ListableElement) {
                    return (ListableElement) items.elementAt(i);
                }
            }
            return null;
        }

        public int getStartIndex() {
            return items.isEmpty() ? -1 : startOf(items.firstElement());
        }

        public int getEndIndex() {
            return items.isEmpty() ? -1 : endOf(items.lastElement());
        }

        public int getStart() {
            return getStartIndex();
        }

        public int getEnd() {
            return getEndIndex();
        }

        public int getLength() {
            return getEndIndex() - getStartIndex();
        }

        public boolean containsIndex(int index) {
            return !items.isEmpty() && index >= getStartIndex() && index < getEndIndex();
        }

        public String toString() {
            return "CellElement[" + getStartIndex() + "," + getEndIndex() + "]";
        }
    }
}
