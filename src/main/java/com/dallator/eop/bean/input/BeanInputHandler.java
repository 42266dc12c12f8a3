package com.dallator.eop.bean.input;

import com.dallator.eop.bean.action.MenuBuilder.MenuNode;
import com.dallator.eop.bean.colorpicker.EditorPopupMenu;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.editor.InputHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * Receives the context menu built by MenuBuilder from the &lt;contextmenu&gt; of the actions XML,
 * installs it as the controller's context menu and runs the chosen items through UIProxy.
 */
public class BeanInputHandler implements InputHandler, ActionListener {

  protected EditorSettings app;
  protected EditorPopupMenu menu;

  public BeanInputHandler(EditorSettings app) {
    this.app = app;
  }

  public void setContextMenu(MenuNode root) {
    menu = new EditorPopupMenu(app, this);
    menu.setRootModel(root);
    app.getDataModel().setContextMenu(menu);
  }

  public void handleMouse(MouseEvent event) {
  }

  public Action findAction(String command) {
    return app.getDataModel().getAction(command);
  }

  /** the actions whose submenu items carry the value as their text (see EditorPopupMenu.buildMenu) */
  static final String VALUE_ACTIONS = " FONTSIZE FONTTYPE PARAGRAPHSTYLE STYLESHEET ADVANCEDSTYLESHEET AUTOSPELLCHECKSUGGESTION ";

  public void actionPerformed(ActionEvent e) {
    try {
      if (VALUE_ACTIONS.indexOf(" " + e.getActionCommand() + " ") != -1)
        app.getUiProxy().doAction(e.getActionCommand(), ((JMenuItem) e.getSource()).getText(), e);
      else
        app.getUiProxy().doAction(e.getActionCommand(), e);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void dispose() {
    if (menu != null) menu.clear();
    menu = null;
  }
}
