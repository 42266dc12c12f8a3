package com.dallator.eop.bean;

import java.util.EventObject;

/**
 * Sent once when the bean has been painted for the first time with a valid license and no error.
 */
public class InitEvent extends EventObject {

    public InitEvent(Object source) {
        super(source);
    }
}
