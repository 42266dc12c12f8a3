package com.dallator.eop.bean;

import java.util.EventListener;

/**
 * Implemented by hosts that keep their toolbars and menus in step with the bean (EditorBean.addUIProxyStateListener).
 */
public interface UIProxyStateListener extends EventListener {

    public void uiStateChanged(UIProxyStateEvent e);
}
