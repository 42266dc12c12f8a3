/*
 * Enables the width field and its unit combo only while the width check box is selected, and
 * disables both when it is cleared. The check box text is set to black in both branches.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CellWidthCheckListener implements ItemListener {
        private final CellPropertiesEditor.CellPropertiesDialog dialog;

        CellWidthCheckListener(CellPropertiesEditor.CellPropertiesDialog paramCellPropertiesDialog)
        {
            this.dialog = paramCellPropertiesDialog;
        }

        public void itemStateChanged(ItemEvent itemevent)
        {
        if (itemevent.getStateChange() == ItemEvent.SELECTED)
        {
          this.dialog.editor.widthCheck.setForeground(Color.black);
          this.dialog.editor.widthField.setEnabled(true);
          this.dialog.editor.widthUnitCombo.setEnabled(true);
        }
        else
        {
          this.dialog.editor.widthCheck.setForeground(Color.black);
          this.dialog.editor.widthField.setEnabled(false);
          this.dialog.editor.widthUnitCombo.setEnabled(false);
        }
      }
}
