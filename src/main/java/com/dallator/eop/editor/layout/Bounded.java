package com.dallator.eop.editor.layout;

import java.awt.Rectangle;

/**
 * A <code>Bounded</code> element has rectangular bounds.
 */
public interface Bounded {
    /**
     * Returns the element's bounds as a Rectangle.
     */
    Rectangle getBounds3();

}
