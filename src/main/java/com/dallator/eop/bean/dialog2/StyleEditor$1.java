package com.dallator.eop.bean.dialog2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class StyleEditor$1 extends WindowAdapter {
    private final StyleEditor.StyleDialog dialog;

    StyleEditor$1(StyleEditor.StyleDialog paramStyleDialog)
    {
      this.dialog = paramStyleDialog;
    }

    public void windowClosing(WindowEvent e)
    {
      this.dialog.dispose();
        }
}
