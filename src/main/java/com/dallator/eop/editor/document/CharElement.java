/*
 * A single document character tied to the markup node it sits in, with an int spell state and a
 * flag. clone gives a shallow copy through Object.clone, so the copy shares the same markup node.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;

public class CharElement implements Element2, Cloneable {

	protected char character; 
	protected DocumentNode markup;
	protected boolean flagged;
    private int kind;	
    
    // default constructor
    public CharElement() {
        this((char)0, null); 
    }

    public CharElement(char c, DocumentNode markup) {
		character = c;
		this.markup = markup;
        // Every new character starts with spell state FLAG_ONE, including one made by the default
        // constructor.
        this.kind = Element2.FLAG_ONE;
	}
    
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException exc) {
            // Not reached while the class implements Cloneable, because Object.clone only throws
            // for classes that do not.
            return null;
        }
    }
    
	public ElementType getType() {
		return ElementType.TEXT;
	}

    public char getCharacter() {
        return character;
    }
    
    public void setCharacter(final char character) {
        this.character = character;
    }        

    public void setValue(Object value) {
		// do nothing ...
	}

	public Object getValue() {
		// The value is the computed font of the markup, so markup must be a non-null HtmlElement
		// here. A character made by the default constructor has null markup, and any other
		// DocumentNode type fails the cast.
		return ((HtmlElement)markup).getComputedFont();
	}

    public void reset() {
    }
	
	public void setMarkup(DocumentNode markup) {
		this.markup = markup;
	}

	public DocumentNode getMarkup() {
		return markup;
	}

    public void setSpellState(int kind) {
        this.kind = kind;
    }
    
    public int getSpellState() {
        return this.kind;
    }
    
    public boolean isFlagged() {
		return flagged;
	}

    // the names the editing code uses for the markup and the type
    public DocumentNode getNode() {
        return markup;
    }

    /**
     * setNode and setMarkup write the same field that getNode and getMarkup read.
     */
    public void setNode(DocumentNode node) {
        this.markup = node;
    }

    public ElementType getElementType() {
        return getType();
    }

}
