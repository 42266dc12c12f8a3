package com.dallator.eop.editor.document;

import com.dallator.eop.editor.util.RingBuffer;

/**
 * The characters of a document: one <code>CharElement</code> per position,
 * kept in a ring buffer whose gap follows the place of the last edit.
 * The other names are the ones the editing code uses for the same operations.
 */
public class ElementList extends RingBuffer {

    /** Index just before the gap: the position of the last insertion, or the one before the last removal. */
    public int caret = -1;

    public CharElement get(int index) {
        return (CharElement) super.get(index);
    }

    public CharElement getElement(int index) {
        return get(index);
    }

    public CharElement elementAt(int index) {
        return get(index);
    }

    public CharElement last() {
        return get(size() - 1);
    }

    public void clear() {
        super.clear();
        caret = -1;
    }

    public int getCount() {
        return size();
    }

    public void add(int index, Object element) {
        super.add(index, element);
        caret = index;
    }

    public void insert(int index, CharElement element) {
        add(index, element);
    }

    public void insertElement(int index, CharElement element) {
        add(index, element);
    }

    public void insertAt(int index, CharElement element) {
        add(index, element);
    }

    public Object remove(int index) {
        Object removed = super.remove(index);
        caret = index - 1;
        return removed;
    }

    public CharElement removeAt(int index) {
        return (CharElement) remove(index);
    }

    public CharElement removeElementAt(int index) {
        return (CharElement) remove(index);
    }

    /**
     * Removes the character at <code>index</code>: the break that joined two
     * paragraphs (HtmlDocument.insertBetween calls it under this name).
     */
    public CharElement insertElementAt(int index) {
        return (CharElement) remove(index);
    }

    public void replaceAt(int index, CharElement element) {
        set(index, element);
    }

    public void replaceElement(int index, CharElement element) {
        set(index, element);
    }

    public int indexOfElement(CharElement element) {
        return indexOf(element);
    }

    /**
     * Searches <code>element</code> from <code>from</code> on, towards the end
     * if <code>forward</code>, else towards the start; -1 if it is not there.
     */
    public int search(CharElement element, int from, boolean forward) {
        return forward ? searchForward(element, from) : searchBackward(element, from);
    }
}
