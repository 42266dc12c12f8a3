/*
 * Disposes the attribute dialog nested in the style dialog when its window receives a close
 * request; other window events are ignored.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class StyleRuleDialogCloser extends WindowAdapter {
      private final StyleEditor.StyleDialog.AttributeDialog dialog;

      StyleRuleDialogCloser(StyleEditor.StyleDialog.AttributeDialog paramAttributeDialog)
      {
        this.dialog = paramAttributeDialog;
      }

      public void windowClosing(WindowEvent e)
      {
        this.dialog.dispose();
      }
}
