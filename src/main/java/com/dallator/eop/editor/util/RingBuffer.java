/*
 * Holds list elements in a gap buffer: indexes below head sit at the start of slots, the rest at
 * its end, with the free slots between them. add and remove first call moveHead to slide that gap
 * to the edit position, so repeated edits at one place copy few elements, while get, set and the
 * searches map an index past the gap with idx - size + slots.length. Every element is wrapped in a
 * Node2 that remove and clear hand to a NodePool and add takes back from it. When the array is
 * full it doubles, keeping the front part at the start and the back part at the end.
 */
package com.dallator.eop.editor.util;

import java.util.AbstractList;
import java.util.Enumeration;
import java.util.List;

/**
 * A <code>List</code> implementation based on a ring or circular queue
 * structure.  Elements before the head are kept at the start of the
 * backing array, the remaining elements at its end.
 * Note:  this implementation is <I>not</I> synchronized.
 */
public class RingBuffer
    extends AbstractList implements List
{
    private static final boolean VERBOSE = false;
    private static final boolean STRICT = false;
    private static final boolean TRACE = false;

    private transient Node2[] slots;
    
    /**
     * Invariant: slots[0..head-1] hold indexes 0..head-1 and the last size - head slots hold
     * head..size-1, leaving slots.length - size free slots between them.
     */
    private int size;
    private int head;
    /**
     * Carries over between adds: while true, an insert at the head position goes behind the gap
     * instead of in front of it, which lets runs of inserts at one index avoid copying.
     */
    private boolean wrapped = false;
    
    private transient NodePool pool;    
    
    private transient Placeholder spare;
    private transient HashIndex hashIndex;
    private transient boolean hashed;

    private class Placeholder {}

    private class Node2
    {
        Object value;
        int hash;
        Node2 next;
    }
    
    /**
     * Recycles Node2 holders: release clears the value and keeps the node while there is room, and
     * acquire reuses the last kept node or allocates a new one.
     */
    private class NodePool
    {
        Node2[] slots;
        int count;
        
        NodePool( Node2[] slots, boolean reset )
        {
            if ( reset )
            {
                // With reset, the borrowed array is emptied before use.
                for ( int i = slots.length-1; 0 <= i; i-- ) slots[i] = null;
            }
            this.slots = slots;
        }
        
        Node2 acquire()
        {
            Node2 node;
            if ( 0 < count )
            {
                node = slots[--count];
                slots[count] = null;
            }
            else
            {
                node = new Node2();
            }
            return node;
        }
        
        void release( Node2 node )
        {
            node.value = null;
            if ( slots.length > count )
            {
                slots[count++] = node;
            }
        }
        
        Node2[] drain()
        {            
            while ( 0 < count ) slots[--count] = null;
            return this.slots;
        }
        
    }
    
    /**
     ** Constructs a new <code>RingBuffer</code> with an initial capacity
     ** of 1023 elements.
     **/
    public RingBuffer()
    {
    	this( 1023 );
    }
    
    /**
     ** Constructs a <code>RingBuffer</code> with the specified initial
     ** capacity.
     **
     ** @param capacity  the initial capacity of this RingBuffer
     **/
    public RingBuffer( int capacity )
    {
        // Round the capacity up to a power of two.
        int c = capacity >> 2, b = 2;
        for ( ; 0 < ( c >>= 1); b++ );
        
        // Picks a power-of-two array size with a minimum of 4. Example 1023: c = 255 shifts down
        // to zero after seven more steps, so b = 9 and buf = 512; 1023 > 512 doubles it to 1024.
        // Capacity 5 gives c = 1, b = 2, buf = 4, then 8.
        int buf = 1 << b;
        if ( capacity > buf ) buf <<= 1;
        
        this.slots = new Node2[ buf ];
        // The pool's array is half the slot count, 512 for the default capacity.
        this.pool = new NodePool( new Node2[ buf >>= 1 ], false );
    }
    
    
    private final Node2 slotAt( int idx )
    {
        checkIndex( idx );
        idx = physicalIndex( idx );
        return slots[idx];
    }
    
    public Object get(int idx)
    {
        if (idx >= size)
            throw new IndexOutOfBoundsException("Index: "+idx+", Size: "+size);
        
        // Indexes from head on live behind the gap; with 8 slots, size 5 and head 2, index 3 maps
        // to 3 - 5 + 8 = 6.
        if (idx >= head)
            idx = idx - size + slots.length;
        
        return slots[idx].value;
    }
    
    public Object set(int idx, Object value)
    {
        if (idx >= size)
            throw new IndexOutOfBoundsException("Index: "+idx+", Size: "+size);

        if (idx >= head)
            idx = idx - size + slots.length;
        
        Node2 node = slots[idx];
        
        Object oldValue = node.value;
        
        node.value = value;
        
        return oldValue;
    }
    
    private final void checkIndex( int idx )
    {
        if ( idx >= this.size )
        {
            throw new IndexOutOfBoundsException(
                "Index: " + idx + ", Size: " + this.size );
        }
    }
    
    private final int physicalIndex( int idx ) 
    {
        return ( idx < head ) ? idx : idx - size + slots.length;        
    }
    
    /**
     ** Returns the number of elements in this list.
     */
    public int size() { return size; }
    
    /**
     ** Tests whether this list is empty.
     */
    public boolean isEmpty() { return ( 0 >= size ); }
    
    /**
     ** Removes the specified object from this list.
     */
    public boolean remove( Object obj )
    {
        // findIndex searches outward from head, so with duplicates the copy removed is the one
        // nearest head, which need not be the lowest index.
        int idx = findIndex( obj );
        boolean dec = 0 <= idx;
        if ( dec ) remove( idx );
        return dec;
    }
    
    /**
     ** Tests whether specified object occurs as an object in this
     ** list.
     */
    public final boolean contains( Object obj ) { return -1 != findIndex( obj ); }
    
    public final int indexOf( Object obj ){ return searchForward( obj, 0 ); }
    
    public final int lastIndexOf( Object obj ) { return searchBackward( obj, size-1 ); }
    
    public int searchForward( Object obj, int idx )
    {
        // check for quick fail: negative index, or starting beyond
        // the end of the list.
        if ( idx >= size ) return -1;
        if ( idx < 0 ) idx = 0;
        
        if ( idx < head )
        {
            for ( int i = idx; i < head; i++ )
            {
                Object loc = slots[i].value;
                if ( ( null == obj ) ? ( null == loc ) : obj.equals( loc ) )
                {
                    return i;
                }
            }
            idx = head;
        }
        
        // Index can be implemented as a negative adjustment into
        // the backing array.
        int adj = slots.length - size;
        try{
	        // There is no end test: the scan stops when i passes the array end and the
	        // ArrayIndexOutOfBoundsException is caught, since the back part ends at the last slot.
	        for ( int i = idx + adj; ; i++ )
	        {
	            Object slot = slots[i].value;
	            if ( ( null == obj ) ? ( null == slot ) 
	            				: obj.equals( slot ) )
	            {
	                return i - adj;
	            }
	        }
	    }catch (ArrayIndexOutOfBoundsException e)
	    {
	    }
	    
	    return -1;
    }
    
    public int searchBackward( Object obj, int idx )
    {
        // check for quick fail: negative index, or starting beyond
        // the end of the list.
        if ( 0 > idx  ) return -1;
        if ( idx >= size )
            idx = size - 1;
        
        // Elements from the head onwards sit at the end of the array.
        if ( idx >= head )
        {
            int adj = slots.length - size;
            int floor = head + adj;
            
            // The back part starts at head + adj, so the scan stops there before crossing into the
            // gap.
            for ( int i = idx + adj; i >= floor; i-- )
            {
                Object slot = slots[i].value;
                if ( ( null == obj ) ? ( null == slot ) 
                				: obj.equals( slot ) )
                {
                    return i - adj;
                }
            }
            idx = head - 1;
        }
        
	            
        for ( int i = idx; i >= 0; i-- )
        {
            Object slot = slots[i].value;
            if ( ( null == obj ) ? ( null == slot ) 
            				: obj.equals( slot ) )
            {
                return i;
            }
        }
	    
        return -1;
    }
    
    /**
     ** Searches outwards from the head in both directions at once.
     */
    public int findIndex( Object obj )
    {
        // Alternates between slots[head-1], slots[head-2], ... in front and the first, second, ...
        // slots behind the gap, so the result is a match nearest head, not necessarily the first.
        // Running off either end throws, and the catch below finishes the other side alone.
        if ( 0 < size )
        {
            int adj = slots.length - size;
            
            int idx = head;
            int dx = head + adj - 1;
            try
            {
                while (true)
                {
                    Object slot = this.slots[--idx].value;
                    if ( ( null == obj ) ? ( null == slot ) 
                    				: obj.equals( slot ) )
                    {
                        return idx;
                    }
	                slot = this.slots[++dx].value;
                    if ( ( null == obj ) ? ( null == slot ) 
                    				: obj.equals( slot ) )
                    {
                        return dx - adj;
                    }
                }
            }
            catch ( ArrayIndexOutOfBoundsException boundsError )
            {
                // One side is exhausted; continue on the other one.
                try
                {
                    // idx > 0 means the back side ran out first and front slots below idx remain;
                    // otherwise the front is done (idx is -1 or 0) and the scan continues from dx
                    // behind the gap.
                    if ( idx > 0 )
                    {
                        while (true)
                        {
	                        Object slot = this.slots[--idx].value;
	                        if ( ( null == obj ) ? ( null == slot ) 
	                        				: obj.equals( slot ) )
	                        {
	                            return idx;
	                        }
	                    }
	                }
	                else
	                {
	                    while (true)
	                    {
	                        Object slot = this.slots[++dx].value;
	                        if ( ( null == obj ) ? ( null == slot ) 
	                        				: obj.equals( slot ) )
	                        {
	                            return dx - adj;
	                        }
	                    }
	                }
	            }
	            catch ( ArrayIndexOutOfBoundsException anotherBoundsError )
	            {
	            }
	        }
	        
        }
        
        return -1;
    }
    
    
    /**
     ** Removes all elements from this list.
     */
    public void clear()
    {
        int f = head;
        // p is the first slot of the back part; releasing runs until the array end is passed.
        int p = slots.length - size + head;
        
        if ( 0 < head )
        {
            modCount++;
            for ( --f; f >= 0; f-- )
            {
                pool.release( slots[f] );
            }
        }

        if ( p < slots.length )
        {
            modCount++;
            try
            {
                while( true ) pool.release( slots[p++] );
            }
            catch ( ArrayIndexOutOfBoundsException eof )
            {
            }
        }
        
        // Slots still reference their nodes, but size 0 and head 0 put every slot in the gap.
        size = 0;
        head = 0;
    }
    
    /**
     ** Removes the element at the specified position in this list.
     */
    public Object remove( int idx )
    {
        if (idx < 0 || idx >= size)
            throw new IndexOutOfBoundsException("Index: "+idx+", Size: "+size);        

        modCount++;
        
        // Removing at head takes the first slot behind the gap, which just widens the gap.
        // Otherwise moveHead(idx + 1) brings index idx to the end of the front part at slots[idx],
        // and decrementing head returns that slot to the gap.
        if (head == idx)
        {
            idx = physicalIndex( idx );
        }
        else
        {
            moveHead( idx + 1 );
            head--;
        }

        // Slots behind the gap keep their elements: with one element fewer, old index j+1 and new
        // index j map to the same slot.
        size--;
        
        Node2 node = slots[idx];
        Object val = node.value;
        pool.release( node );
        
        return val;
    }

    
    /**
     ** Inserts the specified object into this list at the specified
     ** location.
     */
    public void add( int idx, Object obj )
    {        
        if (idx > size || idx < 0)
            throw new IndexOutOfBoundsException("Index: "+idx+", Size: "+size);

        // Grows only when every slot is in use, so the new element always finds a free slot.
        this.ensureCapacity( size );
        
        int ot = head;
        moveHead( idx );
        // The insert joins the back part when moveHead moved head down by exactly one, and stays
        // there while later inserts leave head where it was; any other move clears wrapped. From
        // empty: add(0) goes to the front and head becomes 1; the next add(0) moves head to 0,
        // sets wrapped and goes behind the gap; further add(0) calls keep wrapped and copy
        // nothing.
        if ( ot - 1 == head )
        {
            wrapped = true;
        }
        else
        {
            wrapped &= ( ot == head );
        }
        
        size++;
        if ( wrapped )
        {
            // On the back side the new node sits one slot before the previous back start, e.g. 8
            // slots, size now 5, idx 2 gives slot 5.
            idx = idx - size + slots.length;
            int below = idx - slots.length;
        }
        else
        {
            // On the front side the node takes slots[idx] and head moves past it.
            head++;
        }
        
        modCount++;
        
        Node2 node = this.pool.acquire();
        node.value = obj;
        slots[idx] = node;
    }
    
    /**
     ** Makes sure the internal array can hold at least the specified
     ** number of elements.
     */
    public void ensureCapacity( int size )
    {
        // The argument shadows the field and is the element count to fit; add passes the current
        // size, so growth happens exactly when the array is full.
        int cur = slots.length;
        if ( size >= cur )
        {
            int ins = cur;
            do
            {
                // Doubles at least once, e.g. 1024 slots holding 1024 elements become 2048.
                ins <<= 1;
            }
            while ( ins < size );
            
            Node2[] oldArray = slots;
            slots = new Node2[ins];
            
            // The parameter is reused as the length of the back part; front indexes keep their
            // slots and the back part is copied to the end of the new array, e.g. 4 slots, size 4,
            // head 1: old slots 1..3 go to new slots 5..7.
            size = this.size - head;
            System.arraycopy( oldArray, 0, slots, 0, head );
            System.arraycopy( oldArray, cur - size, slots, ins - size, size );
            
            // The old array becomes the pool's storage with count zero, so nodes pooled before are
            // dropped and the pool may now keep up to the old length.
            pool = new NodePool( oldArray, false );
        }
    }
    
    private final void moveHead( int idx ) {
        // Slides the gap so head equals idx without changing any index's slot. Example: 8 slots,
        // size 5, head 2, gap 3: moveHead(4) copies slots 5..6 to 2..3, after which index 4 still
        // sits at 4 - 5 + 8 = 7.
        int delta = idx - head;
        if ( 0 != delta ) {
            int s = idx, d = head;
            int back = slots.length - this.size;
            // A full array has no gap, so front and back positions coincide and only head changes.
            if ( 0 != back ) {
                int count = delta;
                
                if ( 0 < delta ) {
                    s = head + back;
                    d = head;
                }
                else {
                    s = idx;
                    d = idx + back;
                    count = -delta;
                }
                
                modCount++;
                
                if ( 0 != back ) {
                    System.arraycopy( slots, s, slots, d, count );
                }
            }
            head = idx;
        }
    }
    
    public void trim() {
        // definite NOOP here.
    }
    
    public java.util.Enumeration elements() { return new RingBufferCursor(); }
    
    protected class RingBufferCursor implements java.util.Enumeration 
    {
        protected int index = 0;
        public RingBufferCursor(){}
        public boolean hasMoreElements() { return index < size; }
        
        public Object nextElement() 
        {
            // modCount is not checked, so edits made during enumeration go undetected.
            return slots[physicalIndex(index++)].value;
        }
    }
    
    
    private static class HashIndex
    {
        
        private transient Node2[] buckets;

        private static final Object TOMBSTONE = new Object();

        static final int hash( Object obj )
        {
            // obj must not be null; its hashCode bits are spread with shifts, adds and xors.
            int hash = obj.hashCode();

            hash += ~( hash << 9 );
            hash ^=    hash >>> 14;
            hash +=  ( hash << 4 );
            hash ^=    hash >>> 10;
            return hash;
        }

        private HashIndex( Node2[] buckets )
        {
            this.buckets = buckets;
        }

        Node2[] getBuckets( boolean create )
        {
            return buckets;
        }

        void rehash()
        {
        }

        Node2 probe( Object obj, Node2 repl, boolean create )
        {
        	// probe returns null in every case, so lookup, find and lookupNode do too.
        	return null;
        }

        final Node2 lookup( Object obj )
        {
            return probe( obj, null, true );
        }
        
        final Node2 find( Object obj )
        {
            return probe( obj, null, false );
        }
        
        final Node2 lookupNode( Object obj, Node2 repl )
        {
            return probe( obj, repl, false );
        }
        
    }


    public static void main (String[] args) 
    {
    }

}
