package com.dallator.eop.editor;

import javax.swing.Action;

/**
 This interface must be implemented by classes intending to
 receive actions.
*/

public interface ActionTarget {
	/*-------------------------------------------------------------------------------*/
	/**
		 The action to process.
		 
		 @param action The action to perform.
	*/
	  
	public void setAction (Action action);

	/*-------------------------------------------------------------------------------*/
	/**
		 Releases references to other objects.
	*/

	public void dispose ();

	/*-------------------------------------------------------------------------------*/
	
}
