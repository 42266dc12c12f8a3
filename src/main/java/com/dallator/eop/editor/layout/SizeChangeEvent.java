package com.dallator.eop.editor.layout;

import java.awt.Dimension;
import java.util.EventObject;

/**
* The event that happens when the size 
* of a block changes.<p>
*/
public class SizeChangeEvent extends EventObject {
    
    protected Dimension oldSize;
    
    protected Dimension newSize;
    
    public SizeChangeEvent(Object changeSource, Dimension oldSize, Dimension newSize) {
        super(changeSource);
        // Copies both sizes so later changes to the caller's Dimensions do not alter the event; a
        // null size throws NullPointerException. The getters return these copies themselves, so a
        // listener that mutates one changes what later listeners see.
        this.oldSize = new Dimension(oldSize);
        this.newSize = new Dimension(newSize);
    }
    
    /** Gets the new size */
    public Dimension getNewSize() {
        return this.newSize;
    }
    
    /** Gets the old size */
    public Dimension getOldSize() {
        return this.oldSize;
    }
}
