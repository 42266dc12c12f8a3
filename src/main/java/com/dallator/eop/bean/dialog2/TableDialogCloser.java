/*
 * Disposes the given table editor dialog when a close is requested on its window.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class TableDialogCloser extends WindowAdapter {
  private final TableDialog.EditorDialog dialog;

  TableDialogCloser(TableDialog.EditorDialog dialog) {
    this.dialog = dialog;
  }

  public void windowClosing(WindowEvent event) {
    dialog.dispose();
  }
}
