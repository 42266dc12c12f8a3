package com.dallator.eop.bean.dialog.common.panes;

import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Font dialog: edits the font "family" (a name), "size" (an Integer, in points) and "style" (an Integer of
 * java.awt.Font's BOLD and ITALIC bits) and returns them under the same names.
 */
public class FontBean extends PropertyStore {

  public boolean isReady () {
    final Frame frame = (Frame) getValue("frame");
    FontDialog dialog = new FontDialog(this, frame);
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(frame, dialog);
    dialog.setVisible(true);
    if (dialog.confirmed) {
      setValue("family", dialog.familyBox.getEditor().getItem().toString().trim());
      setValue("size", dialog.sizeSpinner.getValue());
      setValue("style", Integer.valueOf((dialog.boldBox.isSelected() ? Font.BOLD : 0) | (dialog.italicBox.isSelected() ? Font.ITALIC : 0)));
    }
    return dialog.confirmed;
  }

  protected static class FontDialog
          extends JDialog
          implements ActionListener {

    protected JComboBox familyBox;
    protected JSpinner sizeSpinner;
    protected JCheckBox boldBox, italicBox;
    protected boolean confirmed;

    private final JButton btnOk;

    public FontDialog (final FontBean bean, Frame frame) {
      super(frame, true);
      LangBase lang = (LangBase) bean.getValue("langbase");
      Object family = bean.getValue("family"), size = bean.getValue("size"), style = bean.getValue("style");
      int bits = style == null ? 0 : ((Integer) style).intValue();
      setTitle(lang.getString("FONTTYPE"));
      getContentPane().setLayout(new BorderLayout());
      addWindowListener(new WindowAdapter() {
        public void windowClosing (WindowEvent e) {
          dispose();
        }
      });
      familyBox = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
      familyBox.setEditable(true);
      familyBox.setSelectedItem(family == null ? "" : family);
      sizeSpinner = new JSpinner(new SpinnerNumberModel(size == null ? 12 : ((Integer) size).intValue(), 1, 999, 1));
      boldBox = new JCheckBox(lang.getString("BOLD"), (bits & Font.BOLD) != 0);
      italicBox = new JCheckBox(lang.getString("ITALIC"), (bits & Font.ITALIC) != 0);
      JPanel center = new JPanel(new GridLayout(3, 2, 5, 5));
      center.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      center.add(new JLabel(lang.getString("FONT")));
      center.add(familyBox);
      center.add(new JLabel(lang.getString("SIZE")));
      center.add(sizeSpinner);
      center.add(boldBox);
      center.add(italicBox);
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
