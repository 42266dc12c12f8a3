package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.style.Rule;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * An edit that restores a range of the document from copies. At creation it copies the range: its
 * characters and paragraphs, and the tag, attributes and inline style of every element the characters
 * lie in. Undone, it first copies the changed range (for redo), then puts the old element states back,
 * and the old characters: in place of the changed range when the change added or removed characters,
 * else one by one where they differ, with the properties and elements of their paragraphs.
 */
public class AbstractEdit extends ChainedNode {
    /**
     * length is the range copied at creation. docLength is the document length then, used to tell
     * whether undo finds characters added or removed.
     */
    int length;
    int docLength;
    /**
     * -1 means the change did not report its range.
     */
    int afterStart = -1;
    int afterLength = -1;
    TableElement table;
    JwDocumentSelection before;
    JwDocumentSelection after;
    Hashtable statesBefore;
    Hashtable statesAfter;
    /** Whether the change added or removed characters, and the length of the changed range (set by undo). */
    boolean moved;
    int changed;
    /** For a table: its grid, paragraphs and characters before and after the change (see TableElement.saveGrid). */
    Object[] gridBefore;
    Object[] gridAfter;
    TableElement.Content contentBefore;
    TableElement.Content contentAfter;

    void init(int kind, int sub, EditorSettings settings, int start, int length, Object data) {
        this.index = kind;
        this.context = settings;
        this.style = settings.getDocumentSource();
        this.data = data;
        // List data is judged by its first item.
        Object target = data instanceof List && !((List) data).isEmpty() ? ((List) data).get(0) : data;
        if (target instanceof TableElement.CellElement) {
            target = ((TableElement.CellElement) target).getTableElement();
        }
        if (target instanceof TableElement) {
            table = (TableElement) target;
            // a new table (not in the document yet) is undone from the range it goes into; else the table
            // and the paragraph after it, which a deletion joins to the table's first paragraph
            int end = table.getEndIndex();
            // Example: a table at 10 to 30, followed by a paragraph from 30 to 42, gives start 10
            // and length 32. A table ending at the document end gives length 20.
            start = end >= 0 ? table.getStartIndex() : style.spanAt(start).getStartOffset();
            length = end < 0 ? 0 : (end < style.getLength() ? style.spanAt(end).getEndOffset() : end) - start;
            gridBefore = table.saveGrid();
            contentBefore = table.new Content(start, start + length, false);
        }
        this.count = start;
        this.length = length;
        this.size = start + length;
        this.docLength = style.getLength();
        // Copies are taken before the change runs, so they hold the old state.
        this.before = copy(start, length);
        this.statesBefore = states(start, length);
    }

    /** Copies of the characters of the range, and of its paragraphs over offsets from 0. */
    JwDocumentSelection copy(int start, int length) {
        if (length <= 0) {
            // An empty range gives null, which swap and replace take as nothing to put back.
            return null;
        }
        CharElement[] chars = new CharElement[length];
        for (int i = 0; i < length; i++) {
            // Clones keep the copy apart from the characters the change will alter.
            chars[i] = (CharElement) style.getCharacter(start + i).clone();
        }
        ListableElement[] spans = style.getSpansInRange(start, length);
        ListableElement[] copies = new ListableElement[spans.length];
        int offset = 0;
        for (int i = 0; i < spans.length; i++) {
            // Example: for start 5 and length 10, paragraph 0 to 8 gives offsets 0 to 3, and
            // paragraph 8 to 20 gives offsets 3 to 10.
            int next = Math.min(length, offset + spans[i].getEndOffset() - Math.max(start, spans[i].getStartOffset()));
            copies[i] = ParagraphSequence.copyWithRange(spans[i], offset, next);
            offset = next;
        }
        return new JwDocumentSelection(chars, copies, null, null);
    }

    /**
     * Tag, attributes, inline style and children of the elements around the characters of the paragraphs
     * the range touches (with the paragraph after it, which a deletion may join), and the element of each
     * of those characters.
     */
    Hashtable states(int start, int length) {
        Hashtable states = new Hashtable();
        int last = style.getItemCount() - 1;
        // Even with length 0, the paragraph at start + 1 is taken. So a range at a paragraph end
        // also covers the next paragraph.
        int end = Math.min(last + 1, style.spanAt(Math.min(last, Math.max(0, start) + Math.max(1, length))).getEndOffset());
        for (int i = style.spanAt(Math.min(last, Math.max(0, start))).getStartOffset(); i < end; i++) {
            if (style.getCharacter(i).getMarkup() != null) {
                // Characters and elements share one table; restore tells them apart by type.
                states.put(style.getCharacter(i), style.getCharacter(i).getMarkup());
            }
            for (DocumentNode n = style.getCharacter(i).getMarkup(); n instanceof HtmlElement && !states.containsKey(n);
                 n = n.getParent2()) {
                states.put(n, new ElementState((HtmlElement) n));
            }
        }
        return states;
    }

    /** The saved state of one element, with its children. */
    static class ElementState {
        final String tag;
        final Hashtable attributes;
        final Rule inline;
        final Object[] children;

        ElementState(HtmlElement e) {
            tag = e.getTagName();
            // Attributes are cloned. Children and the inline rule are kept as the same objects.
            attributes = (Hashtable) e.getAttributes().getTable().clone();
            inline = e.getInlineRules();
            children = new Object[e.getChildren() == null ? 0 : e.getChildren().size()];
            for (int i = 0; i < children.length; i++) {
                children[i] = e.getChildren().elementAt(i);
            }
        }

        void restore(HtmlElement e) {
            while (e.hasChildren()) {
                // a child the change moved on (appendChild keeps it listed here) is only dropped from the list
                if (e.firstChild().getParent2() == e) e.removeChild(e.firstChild(), false);
                else e.getChildren().removeElementAt(0);
            }
            for (int i = 0; i < children.length; i++) {
                DocumentNode child = (DocumentNode) children[i];
                // A child the change moved is detached first, so appendChild does not leave it
                // under two parents.
                if (child.getParent2() != null) {
                    child.getParent2().removeChild(child, false);
                }
                e.appendChild(child);
            }
            e.setTagName(tag);
            e.getAttributes().values = (Hashtable) attributes.clone(); // in the order they were written
            e.setInlineRules(inline);
            e.clearStyleCache();
            e.setStyleChanged(true);
        }
    }

    void restore(Hashtable states) {
        HtmlDocument doc = (HtmlDocument) style;
        for (Enumeration e = states.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            if (key instanceof CharElement) {
                ((CharElement) key).setMarkup((DocumentNode) states.get(key));
            } else {
                ((ElementState) states.get(key)).restore((HtmlElement) key);
            }
        }
        // Styles are applied only after every element is restored, so the rules see the old tree
        // whatever order the keys come in.
        for (Enumeration e = states.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            if (key instanceof HtmlElement) {
                ((HtmlElement) key).applyStyleRules(doc.getDomDocument().getFontCache(), doc.getDomDocument().getFontMetricsCache(), context);
            }
        }
    }

    /** The range the change really covered, when it differs from the one the edit was made with. */
    public void setStart(int start) {
        this.afterStart = start;
    }

    public void setLength(int length) {
        this.afterLength = length;
    }

    /** Length of the changed range from the edit's start: the reported end, or the old length plus the growth. */
    int changedLength() {
        if (afterLength >= 0) {
            // Example: with count 10, afterStart 10 and afterLength 8, the result is 8.
            return Math.max(0, (afterStart >= 0 ? afterStart : count) + afterLength - count);
        }
        // Example: with length 5, growing from 100 to 103 gives 8. Shrinking by 7 gives 0.
        return Math.max(0, length + style.getLength() - docLength);
    }

    /**
     * Undo: puts the old element states back, and the old characters: one by one where the change kept
     * the length, else in place of the changed range.
     */
    public EditRecord getFirstChild() {
        // Taken at undo time: the first undo fixes moved and changed for later redos.
        moved = style.getLength() != docLength;
        changed = moved ? changedLength() : length;
        // The after states are taken before anything is put back.
        statesAfter = states(count, changed);
        if (table != null) {
            gridAfter = table.saveGrid();
            contentAfter = table.new Content(count, count + changed);
            // Content is pasted first, then the grid is restored, then the element states.
            contentBefore.paste(count);
            table.restoreGrid(gridBefore);
            restore(statesBefore);
            return record(length);
        }
        // The changed range is copied before replace or swap overwrites it.
        after = copy(count, changed);
        EditRecord rec = moved ? replace(changed, before, statesBefore) : swap(before);
        restore(statesBefore);
        return rec != null ? rec : record(length);
    }

    /** Redo: puts the changed characters and element states back. */
    public EditRecord getLastChild() {
        if (table != null) {
            // The current content is copied again, so a later undo pastes what redo leaves.
            contentBefore = table.new Content(count, count + length);
            contentAfter.paste(count);
            table.restoreGrid(gridAfter);
            restore(statesAfter);
            return record(changed);
        }
        EditRecord rec = moved ? replace(length, after, statesAfter) : swap(after);
        restore(statesAfter);
        return rec != null ? rec : record(changed);
    }

    /** Puts back the copied characters that differ from the ones in place. */
    EditRecord swap(JwDocumentSelection copy) {
        if (copy == null) {
            return null;
        }
        CharElement[] chars = copy.getCharacters();
        for (int i = 0; i < chars.length; i++) {
            CharElement c = style.getCharacter(count + i);
            if (c.getClass() != chars[i].getClass() || c.getCharacter() != chars[i].getCharacter()
                || c.getMarkup() != chars[i].getMarkup()) {
                // A clone goes in, so the copy can be put back on the next undo or redo.
                style.replaceCharacter(count + i, (CharElement) chars[i].clone());
            }
        }
        // and the copied paragraphs' properties and elements (a paragraph format keeps the length)
        ListableElement[] spans = style.getSpansInRange(count, chars.length);
        // Paragraphs are copied only when their count is unchanged.
        for (int i = 0; i < spans.length && spans.length == copy.getParagraphs().length; i++) {
            ((ParagraphSequence.ParagraphSpan) spans[i]).copyProperties(copy.getParagraphs()[i]);
            spans[i].setMarkup(copy.getParagraphs()[i].getMarkup());
        }
        return record(chars.length);
    }

    EditRecord record(int length) {
        // At least 1, and no more than the items from count on. Example: count 50, 52 items and
        // length 10 give 2.
        int n = Math.max(1, Math.min(length, style.getItemCount() - count));
        return new EditRecord(count, n, style.getSpansInRange(count, n), EditRecord.INSERT);
    }

    /** Puts the copied characters in place of the range, into the tree as the states give it. */
    EditRecord replace(int oldLength, JwDocumentSelection copy, Hashtable states) {
        if (oldLength > 0) {
            style.removeRange(count, oldLength, true);
        }
        // Element states are restored before the characters go back in, so they land in the old
        // tree.
        restore(states);
        int inserted = 0;
        if (copy != null) {
            CharElement[] chars = copy.getCharacters();
            CharElement[] segments = new CharElement[chars.length];
            for (int i = 0; i < chars.length; i++) {
                segments[i] = (CharElement) chars[i].clone();
            }
            style.insertSegments(count, segments, copy.getParagraphs());
            inserted = segments.length;
        }
        return record(inserted);
    }
}
