package com.dallator.eop.bean;

import java.util.EventObject;

/**
 * Tells UIProxyStateListeners that the state of the user interface (enabled and selected actions) may have changed.
 */
public class UIProxyStateEvent extends EventObject {

    public UIProxyStateEvent(Object source) {
        super(source);
    }
}
