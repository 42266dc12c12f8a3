/*
 * Shows a dialog whose scrollable text area starts with the bean's "text" value, and stores the
 * edited text back under "text" when the dialog is confirmed. isReady reads the parent "frame"
 * from the store, while TextDialog reads "langbase" for its title and buttons.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.custom.PropertyDialog;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Frame;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Text dialog: takes a text to insert and returns it as "text" (shown first when given).
 */
public class TextInsertBean extends PropertyStore {

  public boolean isReady () {
    final Frame frame = (Frame) getValue("frame");
    TextDialog dialog = new TextDialog(this, frame);
    // The boolean from showOn decides the outcome: on cancel the stored "text" is left unchanged
    // and false is returned.
    boolean confirmed = dialog.showOn(frame);
    if (confirmed) {
      setValue("text", dialog.textArea.getText());
    }
    return confirmed;
  }

  protected static class TextDialog
          extends PropertyDialog {

    protected JTextArea textArea;

    public TextDialog (final TextInsertBean bean, Frame frame) {
      super(frame);
      LangBase lang = (LangBase) bean.getValue("langbase");
      String text = (String) bean.getValue("text");
      setTitle(lang.getString("INS"));
      // A missing "text" value starts the area empty; the area is sized at 5 rows by 30 columns.
      textArea = new JTextArea(text == null ? "" : text, 5, 30);
      getContentPane().add("Center", new JScrollPane(textArea));
      addButtons(lang);
    }
  }
}
