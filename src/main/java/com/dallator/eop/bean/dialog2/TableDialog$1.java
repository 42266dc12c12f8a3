package com.dallator.eop.bean.dialog2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class TableDialog$1 extends WindowAdapter {
  private final TableDialog.EditorDialog dialog;

  TableDialog$1(TableDialog.EditorDialog dialog) {
    this.dialog = dialog;
  }

  public void windowClosing(WindowEvent event) {
    dialog.dispose();
  }
}
