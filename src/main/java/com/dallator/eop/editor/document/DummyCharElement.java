/*
 * A placeholder character that behaves exactly like CharElement, except that its type reports
 * DUMMY instead of TEXT.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;

public class DummyCharElement extends CharElement {
    
    // default constructor
    public DummyCharElement() {
        this((char)0, null); 
    }

    public DummyCharElement(char c, DocumentNode markup) {
        super(c, markup);
    }
    
    public ElementType getType() {
        return ElementType.DUMMY;
    }
}
