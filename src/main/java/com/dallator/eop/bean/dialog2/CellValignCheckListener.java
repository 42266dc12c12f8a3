/*
 * Enables the vertical alignment combo while its check box in the cell properties editor is
 * selected and disables it otherwise. The check box text is set to black in both branches.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CellValignCheckListener implements ItemListener {
        private final CellPropertiesEditor.CellPropertiesDialog dialog;

        CellValignCheckListener(CellPropertiesEditor.CellPropertiesDialog paramCellPropertiesDialog)
        {
            this.dialog = paramCellPropertiesDialog;
        }

        public void itemStateChanged(ItemEvent itemevent)
        {
        if (itemevent.getStateChange() == ItemEvent.SELECTED)
        {
          this.dialog.editor.valignCheck.setForeground(Color.black);
          this.dialog.editor.valignCombo.setEnabled(true);
        }
        else
        {
          this.dialog.editor.valignCheck.setForeground(Color.black);
          this.dialog.editor.valignCombo.setEnabled(false);
        }
      }
}
