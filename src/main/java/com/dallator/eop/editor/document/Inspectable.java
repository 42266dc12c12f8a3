package com.dallator.eop.editor.document;

/**
 * isOpening and isStartMarker both return isReadOnly unless an implementation overrides them.
 */
public interface Inspectable {

    boolean isReadOnly();
    
    boolean isEditable();
    
	String describe();
    
	void attach(Object nd);

	/** A self-closing tag: no marker of an end tag belongs to it. */
	boolean isStandalone();

	/** The marker of a start tag (its read-only flag tells it). */
	default boolean isOpening() {
		return isReadOnly();
	}

	default boolean isStartMarker() {
		return isReadOnly();
	}
    
}
