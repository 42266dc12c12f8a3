/*
 * Enables the colour swatch of the cell properties editor while the background colour check box is
 * selected and disables it otherwise. The check box text is set to black either way.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CellBgColorCheckListener implements ItemListener {
        private final CellPropertiesEditor.CellPropertiesDialog dialog;

        CellBgColorCheckListener(CellPropertiesEditor.CellPropertiesDialog paramCellPropertiesDialog)
        {
            this.dialog = paramCellPropertiesDialog;
        }

        public void itemStateChanged(ItemEvent itemevent)
        {
        if (itemevent.getStateChange() == ItemEvent.SELECTED)
        {
          this.dialog.editor.bgColorCheck.setForeground(Color.black);
          this.dialog.editor.colorSwatch.setEnabled(true);
        }
        else
        {
          this.dialog.editor.bgColorCheck.setForeground(Color.black);
          this.dialog.editor.colorSwatch.setEnabled(false);
        }
        // Runs after both branches, so the swatch is redrawn on every change.
        this.dialog.editor.colorSwatch.repaint();
      }
}
