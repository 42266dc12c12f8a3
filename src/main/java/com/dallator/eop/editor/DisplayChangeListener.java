package com.dallator.eop.editor;

import java.util.EventListener;

/**
 This listener interface is used by classes interested in the way one or more
 editing panes present their document(s).
*/

public interface DisplayChangeListener extends EventListener {
	
	/*-------------------------------------------------------------------------------*/
	/**
		 This method must be implemented by classes interested in display changes.
	*/
	  
	public void displayChanged ();

	/*-------------------------------------------------------------------------------*/
	
}
