package com.dallator.eop.bean.listener;

import com.dallator.eop.bean.context.EditorSettings;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse activity on the WYSIWYG view: a press gives the view the focus, the popup trigger
 * (right button) runs the CONTEXTMENU action.
 */
public class EditorActivityListener extends MouseAdapter {

  protected EditorSettings app;

  public EditorActivityListener(EditorSettings app) {
    this.app = app;
  }

  public void mousePressed(MouseEvent e) {
    app.getView().requestFocus();
    popup(e);
  }

  public void mouseReleased(MouseEvent e) {
    popup(e);
  }

  private void popup(MouseEvent e) {
    if (!e.isPopupTrigger() || e.isConsumed() || app.getUiProxy() == null) return;
    e.consume();
    try {
      app.getUiProxy().doAction("CONTEXTMENU", new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "CONTEXTMENU"));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
