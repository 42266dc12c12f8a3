package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.colorpicker.AttributeEditorPanel;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tag properties dialog (TAGPROPERTIES): edits the "attributes" of the element named "name" in an
 * AttributeEditorPanel; on OK "attributes" holds the edited copy.
 */
public class TagPropertiesBean extends PropertyStore {

  public boolean isReady () {
    final Frame frame = (Frame) getValue("frame");
    Hashtable attributes = new Hashtable((Hashtable) getValue("attributes"));
    TagDialog dialog = new TagDialog(this, frame, attributes);
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(frame, dialog);
    dialog.setVisible(true);
    if (dialog.confirmed) {
      setValue("attributes", attributes);
    }
    return dialog.confirmed;
  }

  protected static class TagDialog
          extends JDialog
          implements ActionListener {

    protected AttributeEditorPanel panel;
    protected boolean confirmed;

    private final JButton btnOk;

    public TagDialog (final TagPropertiesBean bean, Frame frame, Hashtable attributes) {
      super(frame, true);
      LangBase lang = (LangBase) bean.getValue("langbase");
      String name = (String) bean.getValue("name");
      setTitle(lang.getString("TAGPROPERTIES").replaceAll("\\.+$", ""));
      getContentPane().setLayout(new BorderLayout());
      addWindowListener(new WindowAdapter() {
        public void windowClosing (WindowEvent e) {
          dispose();
        }
      });
      getContentPane().add("North", new JLabel(" " + lang.getString("TAG_NAME") + " " + name));
      panel = new AttributeEditorPanel((EditorSettings) bean.getValue("application"), attributes, name);
      panel.setPanelSize(new Dimension(360, 240));
      getContentPane().add("Center", panel);
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
      btnOk = new JButton(lang.getString("BTN_OK"));
      btnOk.addActionListener(this);
      buttons.add(btnOk);
      JButton btnCancel = new JButton(lang.getString("BTN_CANCEL"));
      btnCancel.addActionListener(this);
      buttons.add(btnCancel);
      getContentPane().add("South", buttons);
      pack();
    }

    public void actionPerformed (ActionEvent e) {
      confirmed = e.getSource() == btnOk;
      if (confirmed) {
        panel.stopEditing();
      }
      dispose();
    }
  }
}
