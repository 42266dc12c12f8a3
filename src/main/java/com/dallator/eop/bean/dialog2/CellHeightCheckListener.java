/*
 * Enables the height field and its unit combo while the height check box is selected and disables
 * both when it is cleared. The check box text is set to black either way, so only the enabled
 * state of the two inputs follows the box.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CellHeightCheckListener implements ItemListener {
        private final CellPropertiesEditor.CellPropertiesDialog dialog;

        CellHeightCheckListener(CellPropertiesEditor.CellPropertiesDialog paramCellPropertiesDialog)
        {
            this.dialog = paramCellPropertiesDialog;
        }

        public void itemStateChanged(ItemEvent itemevent)
        {
        if (itemevent.getStateChange() == ItemEvent.SELECTED)
        {
          this.dialog.editor.heightCheck.setForeground(Color.black);
          this.dialog.editor.heightField.setEnabled(true);
          this.dialog.editor.heightUnitCombo.setEnabled(true);
        }
        else
        {
          this.dialog.editor.heightCheck.setForeground(Color.black);
          this.dialog.editor.heightField.setEnabled(false);
          this.dialog.editor.heightUnitCombo.setEnabled(false);
        }
      }
}
