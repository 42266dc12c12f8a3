package com.dallator.eop.editor.document;

import com.dallator.eop.editor.HistoryEntry;

import java.util.Vector;

/**
 * The edit history of a document (EditorSettings.getDocumentModel()): a stack of entries to undo and one of
 * entries to redo. An entry holds the edits (TreeNode2, made by EditFactory) of one user step. Consecutive
 * text insertions added by addEdit are joined into one entry until commit(); in batch mode all edits go into
 * one entry. undo()/redo() return the record of the range to repaint (null when there is nothing to do).
 */
public class DocumentModel {

    private final Vector undoStack = new Vector();
    private final Vector redoStack = new Vector();
    private int maxHistory = 20;
    private boolean batchMode = false;
    /** The entry that takes the edits added next (batch mode, or a step opened by record). */
    private HistoryEntry open = null;
    private TreeNode2 pending = null;
    private boolean recording = true;
    private boolean replaying = false;

    /** Adds an edit made after its change; a text insertion that continues the last one joins it. */
    public void addEdit(TreeNode2 edit) {
        if (null == edit || !recording || replaying) {
            return;
        }
        if (pending instanceof EditFactory.TextEdit && ((EditFactory.TextEdit) pending).append(edit)) {
            return;
        }
        addRecord(edit);
        pending = edit;
    }

    /** Records an edit made before its change (it is closed by setParentData after the change). */
    public void recordEdit(TreeNode2 edit) {
        commit();
        addRecord(edit);
    }

    /** Adds an edit as an entry of its own (or to the batch). */
    public void addRecord(TreeNode2 edit) {
        if (null == edit || !recording || replaying) {
            return;
        }
        redoStack.removeAllElements();
        if (batchMode && null == open) {
            open = new HistoryEntry();
            push(open);
        }
        if (null != open) {
            open.add(edit);
            return;
        }
        HistoryEntry entry = new HistoryEntry();
        entry.add(edit);
        push(entry);
    }

    private void push(HistoryEntry entry) {
        undoStack.addElement(entry);
        while (undoStack.size() > Math.max(1, maxHistory)) {
            undoStack.removeElementAt(0);
        }
    }

    /** Ends the joining of text insertions: the next edit starts a new entry. */
    public void commit() {
        pending = null;
    }

    /** Drops the edit and the step that following ones would be joined to. */
    public void clearPending() {
        pending = null;
        if (!batchMode) {
            open = null;
        }
    }

    /** In batch mode (find and replace all), every edit goes into one entry. */
    public void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
        this.open = null;
        this.pending = null;
    }

    /** The last edit in the history, or null. */
    public TreeNode2 getLastEdit() {
        return undoStack.isEmpty() ? null : ((HistoryEntry) undoStack.lastElement()).getLastEdit();
    }

    /** The entry that the next undo takes back, or null. */
    public HistoryEntry getCurrentEntry() {
        return undoStack.isEmpty() ? null : (HistoryEntry) undoStack.lastElement();
    }

    /**
     * Marks a step of a change: with newEntry set it opens a new entry that takes the edits added next
     * (setCombined on it joins it to the entry before); without, it closes the open entry. Repaint and caret
     * are the caller's.
     */
    public void record(EditRecord rec, boolean newEntry, boolean repaint, boolean moveCaret) {
        if (null == rec || !recording || replaying || batchMode) {
            return;
        }
        pending = null;
        open = null;
        if (newEntry) {
            open = new HistoryEntry();
            redoStack.removeAllElements();
            push(open);
        }
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /** Undoes the last entry (and the entries combined with it). */
    public EditRecord undo() {
        EditRecord rec = null;
        pending = null;
        open = null;
        replaying = true;
        try {
            HistoryEntry entry;
            do {
                if (undoStack.isEmpty()) {
                    break;
                }
                entry = (HistoryEntry) undoStack.remove(undoStack.size() - 1);
                EditRecord r = entry.undo();
                rec = r != null ? r : rec;
                redoStack.addElement(entry);
            } while (entry.isCombined());
        } finally {
            replaying = false;
        }
        return rec;
    }

    /** Redoes the entry undone last (and the combined ones after it). */
    public EditRecord redo() {
        EditRecord rec = null;
        pending = null;
        open = null;
        replaying = true;
        try {
            do {
                if (redoStack.isEmpty()) {
                    break;
                }
                HistoryEntry entry = (HistoryEntry) redoStack.remove(redoStack.size() - 1);
                EditRecord r = entry.redo();
                rec = r != null ? r : rec;
                undoStack.addElement(entry);
            } while (!redoStack.isEmpty() && ((HistoryEntry) redoStack.lastElement()).isCombined());
        } finally {
            replaying = false;
        }
        return rec;
    }

    /** Whether edits are recorded (off while a document is replaced). */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setMaxHistory(int maxHistory) {
        this.maxHistory = maxHistory;
        while (undoStack.size() > Math.max(1, maxHistory)) {
            undoStack.removeElementAt(0);
        }
    }

    /** Forgets all entries (a new document). */
    public void clear() {
        if (replaying) {
            return;
        }
        undoStack.removeAllElements();
        redoStack.removeAllElements();
        pending = null;
        open = null;
    }

    public void dispose() {
        clear();
    }
}
