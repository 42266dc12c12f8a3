package com.dallator.eop.editor;

import com.dallator.eop.editor.document.EditRecord;
import com.dallator.eop.editor.document.TreeNode2;

import java.util.Vector;

/** One step of the edit history (document.DocumentModel): the edits taken back and redone together. */
public class HistoryEntry {
    Vector edits = new Vector();
    boolean combined = false;

    /** A combined entry is undone and redone together with the entry before it. */
    public void setCombined(boolean combined) {
        this.combined = combined;
    }

    public boolean isCombined() {
        return combined;
    }

    public void add(TreeNode2 edit) {
        edits.addElement(edit);
    }

    public TreeNode2 getLastEdit() {
        return edits.isEmpty() ? null : (TreeNode2) edits.lastElement();
    }

    public EditRecord undo() {
        EditRecord rec = null;
        for (int i = edits.size() - 1; i >= 0; i--) {
            EditRecord r = ((TreeNode2) edits.elementAt(i)).getFirstChild();
            rec = r != null ? r : rec;
        }
        return rec;
    }

    public EditRecord redo() {
        EditRecord rec = null;
        for (int i = 0; i < edits.size(); i++) {
            EditRecord r = ((TreeNode2) edits.elementAt(i)).getLastChild();
            rec = r != null ? r : rec;
        }
        return rec;
    }
}
