package com.dallator.eop.editor;

import java.awt.event.MouseEvent;

import javax.swing.Action;

/**
	This interface describes an input handler plugin which communicates with a
	viewing/editing component.
*/

public interface InputHandler {
	/**
	 * Mouse events are passed in whole; command names are resolved separately through findAction.
	 */
	public void handleMouse (MouseEvent event);
	public Action findAction (String command);
	public void dispose ();
}
