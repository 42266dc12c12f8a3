package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Text dialog: takes a text to insert and returns it as "text" (shown first when given).
 */
public class TextInsertBean extends PropertyStore {

  public boolean isReady () {
    final Frame frame = (Frame) getValue("frame");
    TextDialog dialog = new TextDialog(this, frame);
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(frame, dialog);
    dialog.setVisible(true);
    if (dialog.confirmed) {
      setValue("text", dialog.textArea.getText());
    }
    return dialog.confirmed;
  }

  protected static class TextDialog
          extends JDialog
          implements ActionListener {

    protected JTextArea textArea;
    protected boolean confirmed;

    private final JButton btnOk;

    public TextDialog (final TextInsertBean bean, Frame frame) {
      super(frame, true);
      LangBase lang = (LangBase) bean.getValue("langbase");
      String text = (String) bean.getValue("text");
      setTitle(lang.getString("INS"));
      getContentPane().setLayout(new BorderLayout());
      addWindowListener(new WindowAdapter() {
        public void windowClosing (WindowEvent e) {
          dispose();
        }
      });
      textArea = new JTextArea(text == null ? "" : text, 5, 30);
      getContentPane().add("Center", new JScrollPane(textArea));
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      btnOk = new JButton(lang.getString("BTN_OK"));
      btnOk.addActionListener(this);
      panel.add(btnOk);
      JButton btnCancel = new JButton(lang.getString("BTN_CANCEL"));
      btnCancel.addActionListener(this);
      panel.add(btnCancel);
      getContentPane().add("South", panel);
      pack();
    }

    public void actionPerformed (ActionEvent e) {
      confirmed = e.getSource() == btnOk;
      dispose();
    }
  }
}
