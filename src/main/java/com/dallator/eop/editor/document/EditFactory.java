package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;

import java.awt.Point;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Builds the undoable edits that the document records in the history (EditorSettings.getDocumentModel()).
 * An edit is made before the change with the range it will touch; the change may then report the range it
 * really covered (setStart/setLength) and closes the edit with setParentData. getFirstChild() undoes the
 * edit and getLastChild() redoes it; both return the record of the range to repaint.
 * <p>
 * Kinds (first argument): 2 text (sub 2 = insertion of the String data), 1 and 10 table changes (data: the
 * TableElement, or a List/ArrayList whose first item is the table or cell), 5 list wrap (applyList), 6 block
 * type (setBlockType), 7 indent and outdent (indentList), 11 alignment (applyAlignment), the others (3, 8, 9,
 * 12, 13, 14, 18) changes of a range of characters.
 */
public class EditFactory {

    @SuppressWarnings("unchecked")
    public static <T extends TreeNode2> T createEdit(int kind, int sub, EditorSettings settings, int start,
                                                     int length, Object data) {
        AbstractEdit edit;
        switch (kind) {
            case 2:
                edit = sub == 2 && data instanceof String ? new TextEdit() : new RangeEdit();
                break;
            case 5:
                edit = new ListWrapEdit();
                break;
            case 6:
                edit = new IndentEdit();
                break;
            case 7:
                edit = new StyleEdit();
                break;
            case 11:
                edit = new OutdentEdit();
                break;
            case 10:
                edit = sub == 2 || sub == 3 || sub == 5 || sub == 6 || sub == 12 ? new TableEdit() : new RangeEdit();
                break;
            default:
                edit = new RangeEdit();
                break;
        }
        edit.init(kind, sub, settings, start, length, data);
        return (T) edit;
    }

    /** Widens [from, to) to whole paragraphs. */
    public static Point computeBlockRange(int from, int to, DocumentModel2 doc) {
        int start = doc.spanAt(from).getStartOffset();
        // Example: from 5 to 12, with paragraphs 0 to 8 and 8 to 20, gives (0, 20). An empty range
        // gives its whole paragraph.
        int end = doc.spanAt(Math.max(from, to - 1)).getEndOffset();
        return new Point(start, Math.max(end, to));
    }

    /**
     * Widens the range (x = start, y = end) so that it holds every table it touches whole; with inner set,
     * a range inside one cell is left as it is.
     */
    public static Point expandSelection(Point range, boolean inner, DocumentModel2 doc) {
        // The caller's point is left unchanged.
        Point r = new Point(range);
        TableElement a = doc.getTableAt(r.x);
        // Uses the last character of the range, never one before r.x.
        TableElement b = doc.getTableAt(Math.max(r.x, r.y - 1));
        if (inner && a != null && a == b && a.getCellAt(r.x) != null
            && a.getCellAt(r.x) == a.getCellAt(Math.max(r.x, r.y - 1))) {
            return r;
        }
        if (a != null && a.getStartIndex() < r.x) {
            r.x = a.getStartIndex();
        }
        if (b != null && b.getEndIndex() > r.y) {
            r.y = b.getEndIndex();
        }
        return r;
    }

    /** Insertion of a text: undone by deleting it, redone by inserting it again. */
    public static class TextEdit extends AbstractEdit {
        JwDocumentSelection copy(int start, int length) {
            // No copy at creation: undo copies the text itself before deleting it.
            return null;
        }

        /** Joins a following insertion that continues this one (typing). */
        boolean append(TreeNode2 next) {
            // Joins only an insertion that starts where this one ends. Example: "ab" at 10 and
            // then "c" at 12 give "abc" with length 3 and size 13.
            if (!(next instanceof TextEdit) || ((TextEdit) next).count != count + length) {
                return false;
            }
            data = (String) data + (String) ((TextEdit) next).data;
            length += ((TextEdit) next).length;
            size = count + length;
            return true;
        }

        /** Undone, it keeps the characters it takes out to put them back, in their elements, when redone. */
        public EditRecord getFirstChild() {
            after = super.copy(count, length);
            statesAfter = states(count, length);
            return style.deleteChars(count, length);
        }

        public EditRecord getLastChild() {
            // oldLength 0 inserts without removing anything.
            EditRecord rec = replace(0, after, statesAfter);
            restore(statesAfter);
            // a paragraph split again takes back the block its end character is in, not a new copy
            ListableElement[] spans = style.getSpansInRange(count, length + 1);
            for (int i = 0; i < spans.length; i++) {
                // A paragraph whose element has no parent points at an element outside the tree.
                if (spans[i].getMarkup() != null && spans[i].getMarkup().getParent2() == null) {
                    spans[i].setMarkup(style.getCharacter(spans[i].getEndOffset() - 1).getMarkup());
                }
            }
            return rec;
        }
    }

    /**
     * Rows or columns inserted into or deleted from a table: undone by taking out the new ones and redone by
     * putting them back; a deletion is undone and redone from the copies of the table (AbstractEdit).
     */
    public static class TableEdit extends AbstractEdit {
        Vector rowsBefore;
        Hashtable cellsBefore = new Hashtable();
        Vector removal;
        boolean inserted = true;

        void init(int kind, int sub, EditorSettings settings, int start, int length, Object data) {
            super.init(kind, sub, settings, start, length, data);
            if (table != null) {
                // Cleared, so setParentData sees only removals made by this change.
                table.lastRemoval = null;
                rowsBefore = (Vector) table.rows.clone();
                for (int r = 0; r < rowsBefore.size(); r++) {
                    TableElement.RowElement row = table.getRow(r);
                    // Rows and cells are compared by identity against these clones.
                    cellsBefore.put(row, row.cells.clone());
                }
            }
        }

        public void setParentData(Object d) {
            super.setParentData(d);
            if (table != null && table.lastRemoval != null) {
                // A removal during the change makes it a deletion, undone from the copies.
                inserted = false;
            }
        }

        /** The rows and columns added since the edit was made, taken out again. */
        private Vector removeAdded() {
            Vector removals = new Vector();
            // Rows are checked from last to first, so the indexes still to be checked stay valid
            // after a removal.
            for (int r = table.getRowCount() - 1; r >= 0; r--) {
                if (!rowsBefore.contains(table.getRow(r))) {
                    table.removeRow(r);
                    removals.addElement(table.lastRemoval);
                }
            }
            // New columns are found from the first row alone.
            if (table.getRowCount() > 0) {
                TableElement.RowElement row = table.getRow(0);
                Vector old = (Vector) cellsBefore.get(row);
                for (int c = row.cells.size() - 1; old != null && c >= 0; c--) {
                    if (!old.contains(row.cells.elementAt(c))) {
                        table.removeColumn(c);
                        removals.addElement(table.lastRemoval);
                    }
                }
            }
            return removals;
        }

        public EditRecord getFirstChild() {
            // Deletions, tables already removed, and edits without a table are undone from the
            // copies.
            if (table == null || !inserted || table.isRemoved()) {
                return super.getFirstChild();
            }
            statesAfter = states(table.getStartIndex(), table.getLength());
            removal = removeAdded();
            restore(statesBefore);
            return table.wholeRecord();
        }

        public EditRecord getLastChild() {
            if (table == null || !inserted || table.isRemoved()) {
                return super.getLastChild();
            }
            // Removals are put back in reverse order, so each index is valid when it is restored.
            for (int i = removal.size() - 1; i >= 0; i--) {
                table.restore((Vector) removal.elementAt(i));
            }
            restore(statesAfter);
            return table.wholeRecord();
        }
    }

    public static class IndentEdit extends DocumentEdit {
    }

    public static class OutdentEdit extends DocumentEdit {
    }

    public static class StyleEdit extends RangeEdit {
    }

    public static class ListWrapEdit extends RangeEdit {
    }
}
