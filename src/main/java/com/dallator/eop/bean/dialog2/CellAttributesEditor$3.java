/*
 * Enables the background colour button while its check box is selected and disables it otherwise.
 * The check box text is set to black in both cases.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CellAttributesEditor$3 implements ItemListener {
        private final CellAttributesEditor.CellAttributesDialog dialog;

        CellAttributesEditor$3(CellAttributesEditor.CellAttributesDialog paramCellAttributesDialog)
        {
            this.dialog = paramCellAttributesDialog;
        }

          public void itemStateChanged(ItemEvent itemevent)
          {
            if (itemevent.getStateChange() == 1)
          {
            this.dialog.editor.bgColorCheckBox.setForeground(Color.black);
            this.dialog.editor.bgColorButton.setEnabled(true);
          }
            else
            {
          this.dialog.editor.bgColorCheckBox.setForeground(Color.black);
            this.dialog.editor.bgColorButton.setEnabled(false);
          }
            // Runs after both branches, so the button is redrawn once for every state change.
            this.dialog.editor.bgColorButton.repaint();
        }
}
