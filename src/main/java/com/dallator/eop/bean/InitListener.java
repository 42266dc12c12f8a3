package com.dallator.eop.bean;

import java.util.EventListener;

/**
 * Implemented by hosts that wait for the bean to be ready (EditorBean.addInitListener).
 */
public interface InitListener extends EventListener {

    public void beanInitiated(InitEvent e);
}
