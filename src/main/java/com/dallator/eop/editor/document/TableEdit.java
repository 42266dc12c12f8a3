package com.dallator.eop.editor.document;

import java.awt.Point;

/**
 * The record of a change of a table's rows or cells that TableElement hands to the view, so that
 * TableSetRenderer lays the table out again knowing what changed. Like every record it holds the range
 * (getStart(), getCount() = length) and the table's paragraphs; d() tells the kind of change.
 */
public class TableEdit extends EditRecord {

    /** Cells merged into one (mergeCells): i() holds the cells merged away, whose paragraphs moved into it. */
    public static final int q = 1;
    /** Column widths changed; no cell moved. */
    public static final int y = 2;
    /** Rows inserted or a removed row put back: the range holds the new rows. */
    public static final int s = 3;
    /** A column inserted or put back: the points hold (start, length) of each new cell. */
    public static final int t = 4;
    /** A cell split into columns: the points hold the new cells (null if none), the range is the split cell. */
    public static final int z = 5;
    /** A cell split into rows, like z. */
    public static final int ab = 6;
    /** A cell merged with its right neighbour: the range is the merged cell. */
    public static final int u = 7;
    /** A cell merged with the cell below, like u. */
    public static final int bb = 8;
    /** A row removed: the range is where it was. */
    public static final int x = 9;
    /** A column removed: i() holds its cells. */
    public static final int w = 10;

    private final int op;
    private final TableElement table;
    private final TableElement.CellElement[] cells;

    public TableEdit(int op, TableElement table, int start, int count, Point[] points,
                     TableElement.CellElement[] cells) {
        // Every table record goes up as a DELETE record over the table's paragraphs; d() tells the
        // real kind of change.
        super(start, count, table.getParagraphs(), EditRecord.DELETE);
        this.op = op;
        this.table = table;
        // points belongs to EditRecord, and the array is kept, not copied. The table code here
        // sets it for t, z and ab records.
        this.points = points;
        this.cells = cells;
    }

    /** @return the kind of change, one of the constants */
    public int d() {
        return op;
    }

    /** @return the table */
    public TableElement h() {
        return table;
    }

    /** @return the cells merged away or removed */
    public TableElement.CellElement[] i() {
        return cells;
    }
}
