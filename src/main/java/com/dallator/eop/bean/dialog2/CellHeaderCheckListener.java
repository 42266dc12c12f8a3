/*
 * Enables the header combo only while the header check box of the cell properties editor is
 * selected. Any other state change disables the combo, and the box text is set to black in both
 * cases.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CellHeaderCheckListener implements ItemListener {
        private final CellPropertiesEditor.CellPropertiesDialog dialog;

        CellHeaderCheckListener(CellPropertiesEditor.CellPropertiesDialog paramCellPropertiesDialog)
        {
            this.dialog = paramCellPropertiesDialog;
        }

        public void itemStateChanged(ItemEvent itemevent)
        {
        if (itemevent.getStateChange() == ItemEvent.SELECTED)
        {
          this.dialog.editor.headerCheck.setForeground(Color.black);
          this.dialog.editor.headerCombo.setEnabled(true);
        }
        else
        {
          this.dialog.editor.headerCheck.setForeground(Color.black);
          this.dialog.editor.headerCombo.setEnabled(false);
        }
      }
}
