/*
 * Ties the vertical alignment combo to its check box: selecting the box enables the combo, any
 * other state change disables it, and the box text turns black each time.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CellAttributesEditor$4 implements ItemListener {
        private final CellAttributesEditor.CellAttributesDialog dialog;

        CellAttributesEditor$4(CellAttributesEditor.CellAttributesDialog paramCellAttributesDialog)
        {
            this.dialog = paramCellAttributesDialog;
        }

          public void itemStateChanged(ItemEvent itemevent)
          {
            // The value 1 equals ItemEvent.SELECTED.
            if (itemevent.getStateChange() == 1)
            {
            this.dialog.editor.valignCheckBox.setForeground(Color.black);
            this.dialog.editor.valignCombo.setEnabled(true);
            }
            else
            {
            this.dialog.editor.valignCheckBox.setForeground(Color.black);
            this.dialog.editor.valignCombo.setEnabled(false);
            }
        }
}
