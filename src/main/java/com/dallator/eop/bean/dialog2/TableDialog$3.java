/*
 * Enables captionField, captionAlignLabel and captionAlignCombo together when the watched item
 * becomes selected (state 1, ItemEvent.SELECTED), and disables all three on any other state
 * change.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class TableDialog$3 implements ItemListener {
  private final TableDialog.EditorDialog dialog;

  TableDialog$3(TableDialog.EditorDialog dialog) {
    this.dialog = dialog;
  }

  public void itemStateChanged(ItemEvent event) {
    if (event.getStateChange() == 1) {
      dialog.outer.captionField.setEnabled(true);
      dialog.outer.captionAlignLabel.setEnabled(true);
      dialog.outer.captionAlignCombo.setEnabled(true);
    } else {
      dialog.outer.captionAlignLabel.setEnabled(false);
      dialog.outer.captionField.setEnabled(false);
      dialog.outer.captionAlignCombo.setEnabled(false);
    }
  }
}
