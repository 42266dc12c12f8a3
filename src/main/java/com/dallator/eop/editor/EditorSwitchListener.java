/*
 * Listener interface with one callback taking an int event type, plus two event id constants.
 */
package com.dallator.eop.editor;

import java.util.EventListener;

public interface EditorSwitchListener extends EventListener {
  public static final int EVENT_ID_SWITCHED = 102;
  public static final int EVENT_ID_SWITCHED_ALT = 103;

  public void editorSwitched(int eventType);
}
