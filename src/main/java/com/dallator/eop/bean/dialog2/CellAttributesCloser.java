/*
 * Disposes the cell attributes dialog when its window receives a close request; every other window
 * event keeps the empty handling inherited from WindowAdapter.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CellAttributesCloser extends WindowAdapter {
        private final CellAttributesEditor.CellAttributesDialog dialog;

        CellAttributesCloser(CellAttributesEditor.CellAttributesDialog paramCellAttributesDialog)
        {
            this.dialog = paramCellAttributesDialog;
        }

          public void windowClosing(WindowEvent e)
          {
            this.dialog.dispose();
        }
}
