/*
 * Shows a modal dialog with an editable list of class names and stores the chosen or typed name as
 * "class". isReady writes "class" after the dialog closes on either outcome, so only its return
 * value tells OK from Cancel.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.custom.PropertyDialog;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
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
    boolean confirmed = dialog.showOn(frame);
    Object selected = dialog.classBox.getEditor().getItem();
    // The text is trimmed, and no entry at all gives the empty string.
    setValue("class", selected == null ? "" : selected.toString().trim());
    return confirmed;
  }

  protected static class ClassDialog
          extends PropertyDialog {

    protected JComboBox classBox;

    public ClassDialog (final ClassPickerBean picker, Frame frame, String title) {
      super(frame);
      setTitle(title);
      LangBase lang = (LangBase) picker.getValue("langbase");
      Vector classes = (Vector) picker.getValue("classes");
      getContentPane().setLayout(new BorderLayout(5, 5));
      getContentPane().add("North", new JLabel(lang.getString("ADVANCEDSTYLESHEET")));
      // Without a "classes" value the list starts empty, so only a typed name can be chosen.
      classBox = new JComboBox(classes == null ? new Vector() : classes);
      classBox.setEditable(true);
      JPanel center = new JPanel(new BorderLayout());
      center.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
      center.add(classBox);
      getContentPane().add("Center", center);
      addButtons(lang);
      // This is set after addButtons, which creates btnOk; Enter then confirms.
      getRootPane().setDefaultButton(btnOk);
    }
  }
}
