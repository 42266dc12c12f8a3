package com.dallator.eop.bean.dialog2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CellPropertiesEditor$1 extends WindowAdapter {
        private final CellPropertiesEditor.CellPropertiesDialog dialog;

        CellPropertiesEditor$1(CellPropertiesEditor.CellPropertiesDialog paramCellPropertiesDialog)
        {
            this.dialog = paramCellPropertiesDialog;
        }

        public void windowClosing(WindowEvent e)
        {
          this.dialog.dispose();
      }
}
