/*
 * Keeps LayoutBox objects in a doubly linked list indexed from 0, with a cursor that holds the
 * last node visited and its index, so reading positions in order walks one link per step instead
 * of starting from the head. Reads and middle inserts or removals reach a position through
 * moveCursor. Changes at either end use head or tail directly and then adjust cursorIndex so it
 * still names the node the cursor points to. head, tail, size, lastIndex and the cursor pair are
 * shared state that each mutating method updates together.
 */
package com.dallator.eop.editor.layout;

import java.util.Vector;

/**
 * A doubly linked list of <code>LayoutBox</code>es with a cursor
 * for fast sequential access.
 */
public class CharRectangleList {
    
    protected ListNode head;  // the first node of the list
    protected ListNode tail;  // the last node of the list
    
    /**
     * Equal to size - 1 after each insert or removal, and -1 when the list is empty; moveCursor
     * uses it to jump straight to the tail.
     */
    protected int lastIndex;  // size - 1
    
    protected ListNode cursor;  // node at cursorIndex
    
    protected int cursorIndex;
    
    protected int size;  // number of elements
    
    private Vector pending = null;
    
    private final boolean readOnly = false;
    
    public CharRectangleList() {
        head = null;
        tail = null;
        lastIndex = -1;
        cursor = null;
        cursorIndex = -1;
        size = 0;
    }
    
    public int getSize() {
        return size;
    }
    
    /**
     * Accepts positions 0 to size inclusive and throws ArrayIndexOutOfBoundsException otherwise; 0
     * makes a new head, size appends after the tail, and any other position links the node in
     * front of the one currently there.
     */
    public void insertAt(LayoutBox characterArea, int position) {
        if ( position >= 0 && position <= size ) {
            ListNode node = new ListNode(characterArea, null, null);
            if (position == 0) {
                node.setPrev(null);
                node.setNext(head);
                if (head != null) {
                    head.setPrev(node);
                    // All old nodes move up one place, so the cursor keeps its node but its index
                    // grows by one.
                    cursorIndex++;
                }
                head = node;
            } else if ( position == size ) {
                tail.setNext(node);
                node.setPrev(tail);
                tail = node;
                if (cursorIndex == size ) {
                    cursor = node;
                }
            } else {
                // Example: in [A, B, C], inserting X at 1 moves the cursor to B, links X between A
                // and B, and raises cursorIndex to 2 because B now sits at index 2.
                moveCursor(position);
                node.setPrev(cursor.getPrev());
                node.setNext(cursor);
                cursor.setPrev(node);
                cursorIndex++;
                node.getPrev().setNext(node);
            }
            size++;
            // tail is still null only when the list was empty before this call, so the new node
            // becomes head, tail and cursor at index 0.
            if (tail == null ) {
                tail = head;
                cursor = head;
                cursorIndex = 0;
            }
            
            lastIndex = size - 1;
        } else {
            throw new ArrayIndexOutOfBoundsException( "Out of Bound at " +
                    "JwList::add(int, CharRectangle)" );
        }
    }
    
    public void insert(int position, LayoutBox characterArea) {
        insertAt(characterArea, position);
    }
    
    public void append(LayoutBox characterArea) {
        insertAt(characterArea, size);
    }
    
    /**
     * Leaves the cursor on the returned node, so calling getAt with 0, 1, 2 and so on, as copyTo
     * and clone do, costs one link step per call.
     */
    public LayoutBox getAt(int position) {
        if ( position >= 0 && position < size ) {
            moveCursor(position);
            return cursor.getValue();
        } else {
            throw new ArrayIndexOutOfBoundsException("Out of Bound at " +
                    "JwList::elementAt(" + position + ")");
                    
        }
    }
    
    /**
     * Gets the first object in this list.
     *
     * @return the first object, <code>null</code> if the list is empty
     */
    public LayoutBox getFirst() {
        if ( head != null ) {
            return head.getValue();
        } else {
            return null;
        }
    }
    
    /**
     * Gets the last object in this list.
     *
     * @return the last object, <code>null</code> if the list is empty
     */
    public LayoutBox getLast() {
        if ( tail != null ) {
            return tail.getValue();
        } else {
            return null;
        }
    }
    
    /**
     * Compares boxes by reference with ==, not equals, scanning from position towards the end when
     * forward is true and towards index 0 otherwise; a box that is not found raises
     * IllegalArgumentException rather than returning -1, and position should lie in 0 to size - 1.
     */
    public int indexOf( LayoutBox characterArea, int position, boolean forward )
    throws IllegalArgumentException {
        if ( forward ) {
            for (int i = position; i < size; i++ ) {
                moveCursor(i);
                if (cursor.getValue() == characterArea) {
                    return i;
                }
            }
        } else {
            for (int i = position; i >= 0; i-- ) {
                moveCursor(i);
                if (cursor.getValue() == characterArea) {
                    return i;
                }
            }
        }
        throw new IllegalArgumentException();
    }
    
    public void removeAt(int position) {
        if ( position >= 0 && position < size ) {
            if ( position == 0) {
                // Removing the only node empties the list; the lastIndex set here is overwritten
                // with -1 once size drops to 0 below.
                if (head == tail) {
                    head.setPrev(null);
                    head.setNext(null);
                    head = null;
                    tail = null;
                    lastIndex = 0;
                    cursor = null;
                    cursorIndex = -1;
                } else {
                    ListNode temp = head;
                    head = head.getNext();
                    head.setPrev(null);
                    temp.setNext(null);
                    // If the cursor was on the removed head, it moves to the new head, which keeps
                    // index 0; otherwise its node moves down one place.
                    if ( cursorIndex == 0 ) {
                        cursor = head;
                    } else {
                        cursorIndex--;
                    }
                }
            } else if ( position == lastIndex ) {
                ListNode temp = tail;
                tail = tail.getPrev();
                tail.setNext(null);
                temp.setPrev(null);
                if ( cursor == temp ) {
                    cursor = tail;
                    cursorIndex--;
                }
            } else {
                // The cursor moves from the removed node to its successor, which takes over the
                // removed position, so cursorIndex stays as it is: removing index 1 from [A, B, C,
                // D] leaves the cursor on C at index 1.
                moveCursor(position);
                ListNode temp = cursor;
                cursor = cursor.getNext();
                cursor.setPrev(temp.getPrev());
                cursor.getPrev().setNext(cursor);
                temp.setNext(null);
                temp.setPrev(null);
            }
            size--;
            lastIndex = size - 1;
        } else {
            throw new ArrayIndexOutOfBoundsException("Out of Bound at " +
                    "JwList::removeElementAt(int)");
        }
    }
    
    /**
     * Removes from the end each time; when one node is left lastIndex is 0, so that call takes the
     * position-0 branch and sets head to null, ending the loop.
     */
    public void clear() {
        while ( head != null ) {
            removeAt(lastIndex);
        }
    }
    
    /**
     * Inserts the new box in front of the old one, which then sits at position + 1 and is removed;
     * position has to be below size for that second step to find a node.
     */
    public void replace(LayoutBox characterArea, int position) {
        insertAt(characterArea, position);
        removeAt(position + 1);
    }
    
    public void copyTo(Vector destination) {
        for (int i = 0; i < size; i++) {
            destination.addElement(getAt(i));
        }
    }
    
    /**
     * Builds a new list by appending each box in order, so both lists share the same LayoutBox
     * objects.
     */
    public Object clone() {
        CharRectangleList cl = new CharRectangleList();
        for (int i = 0; i < size; i++) {
            cl.append(getAt(i));
        }
        return cl;
    }
    
    /**
     * Positions 0 and lastIndex are reached directly through head and tail, and any other position
     * by walking link by link from the current cursor, even when an end is closer; the list must
     * not be empty and position must be in range. Example: with the cursor at 2, reaching 5 takes
     * three next steps.
     */
    protected void moveCursor( int position ) {
        if ( position == 0 ) {
            cursorIndex = 0;
            cursor = head;
        } else if ( position == lastIndex ) {
            cursorIndex = lastIndex;
            cursor = tail;
        } else if ( cursorIndex < position ) {
            while ( cursorIndex != position ) {
                cursorIndex++;
                cursor = cursor.getNext();
                if ( cursor == null ) {
                    cursorIndex = size - 1;
                    cursor = tail;
                    moveCursor(position);
                }
            }
        } else if ( cursorIndex > position ) {
            while ( cursorIndex != position ) {
                cursorIndex--;
                cursor = cursor.getPrev();
                if ( cursor == null ) {
                    cursorIndex = 0;
                    cursor = head;
                    moveCursor(position);
                }
            }
        }
    }
    
    /**
     * As a non-static inner class, each node also holds a reference to its enclosing list, and its
     * package-private setters let only code in this package relink nodes.
     */
    class ListNode {
        private ListNode prev;
        private ListNode next;
        private LayoutBox value;
        
        public ListNode() {
            prev = null;
            next = null;
            value = null;
        }
        
        public ListNode(LayoutBox aValue, ListNode aPrev, ListNode aNext) {
            value = aValue;
            prev = aPrev;
            next = aNext;
        }
        
        public LayoutBox getValue() {
            return value;
        }
        public ListNode getPrev() {
            return prev;
        }
        public ListNode getNext() {
            return next;
        }
        
        void setValue(LayoutBox aValue) {
            value = aValue;
        }
        void setPrev(ListNode aPrev) {
            prev = aPrev;
        }
        void setNext(ListNode aNext) {
            next = aNext;
        }
    }
}
