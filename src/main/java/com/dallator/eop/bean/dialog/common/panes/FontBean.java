/*
 * Shows a modal font dialog filled in from the bean's stored values, and only on OK writes the
 * chosen family, size and style back. isReady builds the dialog, blocks in showOn until the dialog
 * closes, and returns whether OK closed it.
 */
package com.dallator.eop.bean.dialog.common.panes;

import com.dallator.eop.bean.custom.PropertyDialog;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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
    boolean confirmed = dialog.showOn(frame);
    if (confirmed) {
      // The editor text is read, so a typed family that is not in the list is kept.
      setValue("family", dialog.familyBox.getEditor().getItem().toString().trim());
      setValue("size", dialog.sizeSpinner.getValue());
      // Bold is 1 and italic is 2 in java.awt.Font, so with both checked the stored style is 3.
      setValue("style", Integer.valueOf((dialog.boldBox.isSelected() ? Font.BOLD : 0) | (dialog.italicBox.isSelected() ? Font.ITALIC : 0)));
    }
    return confirmed;
  }

  protected static class FontDialog
          extends PropertyDialog {

    protected JComboBox familyBox;
    protected JSpinner sizeSpinner;
    protected JCheckBox boldBox, italicBox;

    public FontDialog (final FontBean bean, Frame frame) {
      super(frame);
      LangBase lang = (LangBase) bean.getValue("langbase");
      Object family = bean.getValue("family"), size = bean.getValue("size"), style = bean.getValue("style");
      // A missing style means plain; size and style must be Integers, or the casts fail.
      int bits = style == null ? 0 : ((Integer) style).intValue();
      setTitle(lang.getString("FONTTYPE"));
      familyBox = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
      familyBox.setEditable(true);
      familyBox.setSelectedItem(family == null ? "" : family);
      // A missing size starts at 12. The model allows 1 to 999, and a stored size outside that
      // range makes the SpinnerNumberModel constructor throw.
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
      addButtons(lang);
      // btnOk exists only after addButtons, so the default button, which Enter presses, is set
      // afterwards.
      getRootPane().setDefaultButton(btnOk);
    }
  }
}
