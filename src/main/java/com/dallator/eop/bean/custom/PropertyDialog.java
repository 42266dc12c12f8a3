package com.dallator.eop.bean.custom;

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

/**
 * The modal dialog of a PropertyStore bean: OK and Cancel at the bottom; OK confirms, Cancel or closing does not.
 */
public class PropertyDialog
        extends JDialog
        implements ActionListener {

  protected boolean confirmed;
  protected JButton btnOk;

  public PropertyDialog (Frame frame) {
    super(frame, true);
    getContentPane().setLayout(new BorderLayout());
    addWindowListener(new WindowAdapter() {
      public void windowClosing (WindowEvent e) {
        dispose();
      }
    });
  }

  /** Puts OK and Cancel at the bottom and sizes the dialog. */
  protected void addButtons (LangBase lang) {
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

  /** Shows the dialog centred on the frame until it closes, and answers whether OK closed it. */
  public boolean showOn (Frame frame) {
    CustomDialogUtil.centerOnComponent(frame, this);
    setVisible(true);
    return confirmed;
  }

  public void actionPerformed (ActionEvent e) {
    confirmed = e.getSource() == btnOk;
    dispose();
  }
}
