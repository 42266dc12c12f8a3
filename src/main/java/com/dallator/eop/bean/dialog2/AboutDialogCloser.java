/*
 * Disposes the given about dialog when its window receives a close request, such as from the title
 * bar close button.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AboutDialogCloser extends WindowAdapter {
      private final AboutDialog dialog;

      AboutDialogCloser(AboutDialog paramAboutDialog)
      {
        this.dialog = paramAboutDialog;
      }

          public void windowClosing(WindowEvent e)
          {
          this.dialog.dispose();
        }
}
