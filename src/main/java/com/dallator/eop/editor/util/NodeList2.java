/*
 * Holds objects in a doubly linked list with Vector-like positional methods, and remembers a
 * cursor node with its index. moveCursorTo reaches an index by walking from whichever of head,
 * tail or cursor is nearest. Inserts, removals and lookups move or adjust the cursor, and
 * lastIndex is kept equal to elementCount minus one. Each structural change bumps modCount, which
 * enumerators copy at creation. syncEnumeration uses that copy to check that an enumerator still
 * matches the list before it places the cursor at the enumerator's position. Searches compare
 * elements by reference, not by equals.
 */
package com.dallator.eop.editor.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An implementation of a mutable double linked list. The class provides a
 * number of interface methods comparable to those for a standard Java vector.
 * <br><br>Positional access methods (elementAt2(), indexOfFrom(),
 * insertElementAt() etc.) update the list cursor to improve efficiency.
 * For subsequent access requesting the same or neighboring elements that
 * cursor is tested first to determine the shortest way to the target object.
 */
public class NodeList2 {

    /**
     * Starts at Long.MIN_VALUE; incrementModCount wraps it from 0 back to MIN_VALUE, so it stays
     * between MIN_VALUE and 0.
     */
    private long modCount = Long.MIN_VALUE;

    protected Node2 head;
    protected Node2 tail;
    /**
     * Index of the tail, and -1 when empty; each insert and removal sets it to elementCount minus
     * one.
     */
    protected int lastIndex;
    /**
     * The node last reached by positional access; cursorIndex is its position, and they are null
     * and -1 on an empty list.
     */
    protected Node2 cursor;
    protected int cursorIndex;
    protected int elementCount;

    /**
     * Node holding one value with its previous and next links; the getters are public and the
     * setters have package access.
     */
    class Node2 {
        private Node2 prev;
        private Node2 next;
        private Object value;


        public Node2() {
            prev = null;
            next = null;
            value = null;
        }

        public Node2(Object obj, Node2 p, Node2 n) {
            value = obj;
            prev = p;
            next = n;
        }

        public final Object getValue() {
            return value;
        }

        public final Node2 getPrev() {
            return prev;
        }

        public final Node2 getNext() {
            return next;
        }

        final void setValue(Object obj) {
            value = obj;
        }

        final void setPrev(Node2 p) {
            prev = p;
        }

        final void setNext(Node2 n) {
            next = n;
        }
    }


    public NodeList2() {
        reset();
    }

    /**
     * Puts the list into its empty state.
     */
    private void reset() {
        head = null;
        tail = null;
        lastIndex = -1;
        cursor = null;
        cursorIndex = -1;
        elementCount = 0;
    }

    /**
     * The enumerator takes the head and modCount at creation, but checks the live elementCount in
     * hasMoreElements.
     */
    public final Enumeration elements() {
        return new ElementEnumerator(this);
    }

    public final int size() {
        return elementCount;
    }

    public void insertElementAt(Object obj, int index) {
        if (index < 0 || index > elementCount) {
            throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::add(int, Object)");
        }
        Node2 node = new Node2(obj, null, null);
        if (index == 0) {
            node.setNext(head);
            if (head != null) {
                head.setPrev(node);
                // Every existing node shifts right by one, so cursorIndex grows to keep pointing
                // at the same node.
                cursorIndex++;
            } else {
                cursorIndex = 0;
                cursor = node;
                tail = node;
            }
            head = node;
        } else if (index == elementCount) {
            // This branch is reached only with a non-empty list, because on an empty list the only
            // valid index is 0, so tail is set.
            tail.setNext(node);
            node.setPrev(tail);
            tail = node;
            if (cursorIndex == elementCount) {
                cursor = node;
            }
        } else {
            // The cursor moves to the node now at index, the new node is spliced in before it, and
            // cursorIndex grows because that node moves to index+1.
            moveCursorTo(index);
            node.setPrev(cursor.getPrev());
            node.setNext(cursor);
            cursor.setPrev(node);
            cursorIndex++;
            node.getPrev().setNext(node);
        }
        // lastIndex becomes the old count while the count grows by one.
        lastIndex = elementCount++;
        incrementModCount();
    }

    public final void insertAt(int index, Object obj) {
        insertElementAt(obj, index);
    }

    public final void addElement(Object node) {
        insertElementAt(node, elementCount);
    }

    /**
     * Moves the cursor to index, so nearby later lookups take fewer steps.
     */
    public Object elementAt2(int index) {
        if (index < 0 || index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::elementAt(" + index + ")");
        }
        moveCursorTo(index);
        return cursor.getValue();
    }

    public Object firstElement() {
        if (head != null) {
            return head.getValue();
        }
        return null;
    }

    public Object lastElement() {
        if (tail != null) {
            return tail.getValue();
        }
        return null;
    }

    /**
     * Checks the cursor and the tail first, then scans from the head without moving the cursor;
     * throws for null or an object not in the list.
     */
    public int indexOf(Object object) throws IllegalArgumentException {
        if (object == null) {
            throw new IllegalArgumentException();
        }
        if (null != cursor && cursor.getValue() == object) {
            return cursorIndex;
        }
        if (lastElement() == object) {
            return lastIndex;
        }
        Node2 node = head;
        int index = 0;
        for (; null != node; node = node.getNext()) {
            if (node.getValue() == object) {
                return index;
            }
            index++;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Walks from index forward or backward, moving the cursor at each step, and throws if no
     * element is the same reference; a forward start at or beyond the size throws at once.
     */
    public int indexOfFrom(Object object, int index, boolean forward)
    throws IllegalArgumentException {
        if (forward) {
            for (; index < elementCount; index++) {
                moveCursorTo(index);
                if (cursor.getValue() == object) {
                    return index;
                }
            }
        } else {
            for (; index >= 0; index--) {
                moveCursorTo(index);
                if (cursor.getValue() == object) {
                    return index;
                }
            }
        }
        throw new IllegalArgumentException();
    }

    public final int getCursorIndex() {
        return cursorIndex;
    }

    /**
     * When the enumerator belongs to this list and nothing has changed since it was made, places
     * the cursor on the element last returned and gives true. After three nextElement calls, index
     * is 3, so the cursor ends at index 2. Index 0 or 1 selects the head, and an index past
     * lastIndex selects the tail. If the node at index is not the enumerator's node, the cursor is
     * left at index-1 and false is returned.
     */
    public boolean syncEnumeration(Enumeration enum1) {
        if (null != enum1 && enum1 instanceof ElementEnumerator) {
            ElementEnumerator elementenumerator
                    = (ElementEnumerator) enum1;
            if (this == elementenumerator.list) {
                if (modCount == elementenumerator.modCount) {
                    if (1 >= elementenumerator.index) {
                        cursor = head;
                        cursorIndex = 0;
                    } else if (lastIndex < elementenumerator.index) {
                        cursorIndex = lastIndex;
                        cursor = tail;
                    } else {
                        moveCursorTo(elementenumerator.index);
                        if (cursor != elementenumerator.node) {
                            moveCursorTo(elementenumerator.index - 1);
                            return false;
                        }
                        cursorIndex = elementenumerator.index - 1;
                        cursor = elementenumerator.node.getPrev();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Follows the node links from the head captured at creation, and throws NoSuchElementException
     * once the links run out.
     */
    protected class ElementEnumerator
            implements Enumeration {

        protected int index;
        protected Node2 node;
        private NodeList2 list;
        private long modCount;

        public ElementEnumerator(NodeList2 nodelist) {
            index = 0;
            node = head;
            list = nodelist;
            modCount = nodelist.modCount;
        }

        public boolean hasMoreElements() {
            if (index < elementCount && elementCount > 0) {
                return true;
            } else {
                return false;
            }
        }

        public Object nextElement() {
            if (node == null) {
                throw new NoSuchElementException("Out of Bound at JwList::nextElement()");
            }
            Object obj = node.getValue();
            node = node.getNext();
            index++;
            return obj;
        }
    }

    /**
     * Wraps the counter from 0 back to Long.MIN_VALUE.
     */
    private void incrementModCount() {
        if (0L == modCount++) {
            modCount = Long.MIN_VALUE;
        }
    }

    /**
     * Looks the object up by reference, so a null or absent object throws
     * IllegalArgumentException.
     */
    public void removeElement(Object object) {
        removeElementAt2(indexOf(object));
    }

    public void removeElementAt2(int index) {
        if (index < 0 || index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException("Out of Bound at JwList::removeElementAt(int)");
        }
        if (index == 0) {
            // For a single element, removeAllElements resets the list and bumps modCount; the
            // early return skips the count update at the end.
            if (head == tail) {
                removeAllElements();
                return;
            }
            Node2 n1 = head;
            head = head.getNext();
            head.setPrev(null);
            n1.setNext(null);
            // If the cursor was on the removed head it moves to the new head at index 0; otherwise
            // its node shifts left one place.
            if (cursorIndex == 0) {
                cursor = head;
            } else {
                cursorIndex--;
            }
        } else if (index == lastIndex) {
            Node2 n2 = tail;
            tail = tail.getPrev();
            tail.setNext(null);
            n2.setPrev(null);
            // If the cursor was on the removed tail it moves back to the new tail.
            if (cursor == n2) {
                cursor = tail;
                cursorIndex--;
            }
        } else {
            // The cursor moves onto the removed node, then to its successor, which takes over the
            // same index, so cursorIndex is unchanged.
            moveCursorTo(index);
            Node2 n3 = cursor;
            cursor = cursor.getNext();
            // Link the following node back to the removed node's predecessor
            cursor.setPrev(n3.getPrev());
            cursor.getPrev().setNext(cursor);
            n3.setNext(null);
            n3.setPrev(null);
        }
        // The new count is the old lastIndex, and lastIndex then drops by one.
        elementCount = lastIndex--;
        incrementModCount();
    }

    public void removeAllElements() {
        moveCursorTo(0);
        // Unlinks each node from the tail backward, clearing both links, before reset empties the
        // fields.
        while (null != tail) {
            Node2 node = tail;
            tail = node.getPrev();
            node.setPrev(null);
            node.setNext(null);
        }

        reset();
        incrementModCount();
    }

    public void replaceElementAt(Object obj, int index) {
        // Inserts the new object in front of the old one, which is then at index+1 and is removed;
        // modCount is bumped twice.
        insertElementAt(obj, index);
        removeElementAt2(index + 1);
    }

    public void copyInto(Vector vector) {
        for (int index = 0; index < elementCount; index++) {
            // Each call advances the cursor one step from the previous index, so the copy is a
            // single walk.
            vector.addElement(elementAt2(index));
        }
    }

    /**
     * Builds a new list that holds the same element references in the same order.
     */
    public Object clone() {
        NodeList2 nodelist = new NodeList2();
        for (int index = 0; index < elementCount; index++) {
            nodelist.addElement(elementAt2(index));
        }
        return nodelist;
    }

    //-----------------------------------------------
    // private stuff
    //-----------------------------------------------
    private Vector spare = null;
    private final boolean flag = false;

    /**
     * Moves the cursor to the requested position using the most efficient
     * (and shortest) path.
     */
    private void moveCursorTo(int index) {
        // flag1 marks a target at or past the tail, and flag2 a target at or before the head;
        // out-of-range indexes are clamped to the tail or the head.
        boolean flag1 = index >= lastIndex;
        boolean flag2 = 0 >= index;
        if (!flag2 && !flag1 && index == cursorIndex) {
            return;
        }
        // Restarts from the head when index*2 < cursorIndex, that is, when the target is nearer
        // the head than the cursor. It restarts from the tail when index*2 > lastIndex +
        // cursorIndex. With lastIndex 9 and the cursor at 2, target 7 gives 14 > 11, so the walk
        // goes back 2 steps from the tail. Target 4 gives 8, matching neither case, so the walk
        // goes 2 steps forward from the cursor.
        if (flag2 || !flag1 && index * 2 < cursorIndex) {
            cursorIndex = 0;
            cursor = head;
        } else if (flag1 || index * 2 > lastIndex + cursorIndex) {
            cursorIndex = lastIndex;
            cursor = tail;
        }
        if (!flag2 && !flag1) {
            if (cursorIndex < index) {
                while (cursorIndex != index) {
                    cursorIndex++;
                    cursor = cursor.getNext();
                }
            } else if (cursorIndex > index) {
                while (cursorIndex != index) {
                    cursorIndex--;
                    cursor = cursor.getPrev();
                }

            }
        }
    }

    public Object elementAt(int index) {
        return elementAt2(index);
    }

    public void removeElementAt(int index) {
        removeElementAt2(index);
    }

}
