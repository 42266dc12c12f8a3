/*
 * Enables valignCombo when the watched item becomes selected (state 1, ItemEvent.SELECTED) and
 * disables it on any other change; valignCheck's foreground is set to black either way.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class TableDialog$2 implements ItemListener {
  private final TableDialog.EditorDialog dialog;

  TableDialog$2(TableDialog.EditorDialog dialog) {
    this.dialog = dialog;
  }

  public void itemStateChanged(ItemEvent event) {
    if (event.getStateChange() == 1) {
      dialog.outer.valignCombo.setEnabled(true);
      dialog.outer.valignCheck.setForeground(Color.black);
    } else {
      dialog.outer.valignCheck.setForeground(Color.black);
      dialog.outer.valignCombo.setEnabled(false);
    }
  }
}
