package com.dallator.eop.bean.dialog2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class StyleEditor$2 extends WindowAdapter {
      private final StyleEditor.StyleDialog.AttributeDialog dialog;

      StyleEditor$2(StyleEditor.StyleDialog.AttributeDialog paramAttributeDialog)
      {
        this.dialog = paramAttributeDialog;
      }

      public void windowClosing(WindowEvent e)
      {
        this.dialog.dispose();
      }
}
