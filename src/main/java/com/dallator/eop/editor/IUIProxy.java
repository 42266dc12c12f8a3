/*
 * Declares one entry point that runs a UI action named by a command string.
 */
package com.dallator.eop.editor;

import java.awt.event.ActionEvent;

public interface IUIProxy {
    
    public void doAction(String actionCommand, ActionEvent e) throws Exception;
}
