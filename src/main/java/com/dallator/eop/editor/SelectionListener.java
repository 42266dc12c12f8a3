package com.dallator.eop.editor;

import java.util.EventListener;

/**
 This utility interface denotes classes capable of reacting on changes
 in the currently active document(s) - mainly activation changes and selection changes.
*/

public interface SelectionListener extends EventListener {
	
	/*-------------------------------------------------------------------------------*/
	/**
		 Must be implemented to react on selection state changes.
		 
		 @param event The active document(s).
	*/
	
	public void selectionChanged (DocumentsEvent event);

	/*-------------------------------------------------------------------------------*/
	/**
		 Must be implemented to react on activation state changes.
		 
		 @param activated Whether the (component) is active.
	*/
	
	public void activeChanged (boolean activated);

	/*-------------------------------------------------------------------------------*/
	
}
