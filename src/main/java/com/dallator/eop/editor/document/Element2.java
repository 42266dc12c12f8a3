/*
 * The contract of one document element: its type, a value, a copy, the markup node it belongs to,
 * an int spell state and a flag. The FLAG constants are spell-state values; CharElement starts at
 * FLAG_ONE.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;

public interface Element2 {

    public static final int FLAG_ONE = 1;
	public static final int FLAG_TWO = 2;
	public static final int FLAG_THREE = 3;
	public static final int FLAG_FOUR = 4;
    
    ElementType getType();
    
    Object getValue();

    void setValue(Object value);
    
    Object clone();
    
    DocumentNode getMarkup();
    
    int getSpellState();
    
    void setSpellState(int kind);
    
    boolean isFlagged();
   
}
