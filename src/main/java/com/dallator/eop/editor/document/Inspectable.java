package com.dallator.eop.editor.document;

public interface Inspectable {

    boolean isReadOnly();
    
    boolean isEditable();
    
	String describe();
    
	void attach(Object nd);
    
}
