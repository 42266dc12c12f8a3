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
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Span dialog (INSERTSPAN): picks one of the style sheet's span classes ("classes", a Vector of names) or takes
 * a typed one, and returns it as "class".
 */
public class ClassPickerBean extends PropertyStore {

  public boolean isReady () {
    final Frame frame = (Frame) getValue("frame");
    LangBase lang = (LangBase) getValue("langbase");
    ClassDialog dialog = new ClassDialog(this, frame, lang.getString("INSERTSPAN"));
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(frame, dialog);
    dialog.setVisible(true);
    Object selected = dialog.classBox.getEditor().getItem();
    setValue("class", selected == null ? "" : selected.toString().trim());
    return dialog.confirmed;
  }

  protected static class ClassDialog
          extends JDialog
          implements ActionListener {

    protected JComboBox classBox;
    protected boolean confirmed;

    private final JButton btnOk;

    public ClassDialog (final ClassPickerBean picker, Frame frame, String title) {
      super(frame, title, true);
      LangBase lang = (LangBase) picker.getValue("langbase");
      Vector classes = (Vector) picker.getValue("classes");
      getContentPane().setLayout(new BorderLayout(5, 5));
      addWindowListener(new WindowAdapter() {
        public void windowClosing (WindowEvent e) {
          dispose();
        }
      });
      getContentPane().add("North", new JLabel(lang.getString("ADVANCEDSTYLESHEET")));
      classBox = new JComboBox(classes == null ? new Vector() : classes);
      classBox.setEditable(true);
      JPanel center = new JPanel(new BorderLayout());
      center.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
      center.add(classBox);
      getContentPane().add("Center", center);
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      btnOk = new JButton(lang.getString("BTN_OK"));
      btnOk.addActionListener(this);
      panel.add(btnOk);
      JButton btnCancel = new JButton(lang.getString("BTN_CANCEL"));
      btnCancel.addActionListener(this);
      panel.add(btnCancel);
      getContentPane().add("South", panel);
      getRootPane().setDefaultButton(btnOk);
      pack();
    }

    public void actionPerformed (ActionEvent e) {
      confirmed = e.getSource() == btnOk;
      dispose();
    }
  }
}
