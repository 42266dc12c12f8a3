package com.dallator.eop.editor;

import java.util.EventListener;

/**
 This interface is implemented by components interested in
 position changes.
*/

public interface PositionListener extends EventListener {

	/*-------------------------------------------------------------------------------*/

	public void positionChanged (final PositionEvent event);

	/*-------------------------------------------------------------------------------*/
}
