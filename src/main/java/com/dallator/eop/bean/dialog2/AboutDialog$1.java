package com.dallator.eop.bean.dialog2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AboutDialog$1 extends WindowAdapter {
      private final AboutDialog dialog;

      AboutDialog$1(AboutDialog paramAboutDialog)
      {
        this.dialog = paramAboutDialog;
      }

          public void windowClosing(WindowEvent e)
          {
          this.dialog.dispose();
        }
}
