package com.dallator.eop.editor;

import java.util.EventListener;

/**
 * A single callback; onUpdate carries no details of what changed.
 */
public interface UpdateListener extends EventListener {

	/**
	 * Called when an update occurs.
	 */
	public abstract void onUpdate ();
}
