package com.dallator.eop.editor.layout;

import java.util.EventListener;

/**
 * Listener for size change events.
 */
public interface SizeChangeListener extends EventListener {

    /**
    * Invoked when a SizeChange event occurs.
    */
    public void sizeChanged(SizeChangeEvent e);
}
