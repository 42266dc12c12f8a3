/*
 * Disposes the cell properties dialog when its window receives a close request, such as from the
 * title bar close button.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CellPropertiesCloser extends WindowAdapter {
        private final CellPropertiesEditor.CellPropertiesDialog dialog;

        CellPropertiesCloser(CellPropertiesEditor.CellPropertiesDialog paramCellPropertiesDialog)
        {
            this.dialog = paramCellPropertiesDialog;
        }

        public void windowClosing(WindowEvent e)
        {
          this.dialog.dispose();
      }
}
