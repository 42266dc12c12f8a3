/*
 * Enables the size field and its unit combo only while the size check box is selected, and
 * disables both otherwise. The check box text is set to black in either case.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CellAttributesEditor$2 implements ItemListener {
        private final CellAttributesEditor.CellAttributesDialog dialog;

        CellAttributesEditor$2(CellAttributesEditor.CellAttributesDialog paramCellAttributesDialog)
        {
            this.dialog = paramCellAttributesDialog;
        }

        public void itemStateChanged(ItemEvent itemevent)
        {
          // The value 1 is ItemEvent.SELECTED, so a deselection takes the else branch and disables
          // both controls.
          if (itemevent.getStateChange() == 1)
          {
            this.dialog.editor.sizeCheckBox.setForeground(Color.black);
            this.dialog.editor.sizeField.setEnabled(true);
            this.dialog.editor.sizeUnitCombo.setEnabled(true);
          }
          else
          {
            this.dialog.editor.sizeCheckBox.setForeground(Color.black);
            this.dialog.editor.sizeField.setEnabled(false);
            this.dialog.editor.sizeUnitCombo.setEnabled(false);
          }
      }
}
