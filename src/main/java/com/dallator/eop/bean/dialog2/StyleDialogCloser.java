/*
 * Disposes the style dialog when its window receives a close request, such as from the title bar
 * close button.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class StyleDialogCloser extends WindowAdapter {
    private final StyleEditor.StyleDialog dialog;

    StyleDialogCloser(StyleEditor.StyleDialog paramStyleDialog)
    {
      this.dialog = paramStyleDialog;
    }

    public void windowClosing(WindowEvent e)
    {
      this.dialog.dispose();
        }
}
