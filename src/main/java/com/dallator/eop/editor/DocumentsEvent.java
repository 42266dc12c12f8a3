package com.dallator.eop.editor;

import com.dallator.eop.editor.document.ListableElement;

import java.util.EventObject;

/**
 This event carries the currently active documents to
 {@link SelectionListener} components.
 
 @see SelectionListener
 @see EditorView#addSelectionListener(SelectionListener)
*/

public class DocumentsEvent extends EventObject {

	/*-------------------------------------------------------------------------------*/
	private ListableElement[] documents;

	/*-------------------------------------------------------------------------------*/
	/**
		 Creates a new instance with the specified documents.
		 
		 @param source The object originating this event.
		 @param documents The currently active document(s).
	*/

	public DocumentsEvent (Object source, ListableElement[] documents) {
		super (source);
		// The array is kept as passed, not copied; later changes by the caller show through
		// getDocuments.
		this.documents = documents;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Returns the active documents set by this event.
		 
		 @return The currently active document(s).
	*/
	  
	public ListableElement[] getDocuments () {
		// Hands out the stored array itself, so every listener shares it with the event.
		return documents;
	}	

	/*-------------------------------------------------------------------------------*/
}
