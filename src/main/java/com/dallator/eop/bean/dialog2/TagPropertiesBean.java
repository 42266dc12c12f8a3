/*
 * Lets the user edit an element's attribute table in a modal dialog and keeps the result only on
 * OK. isReady hands the dialog a copy of "attributes" and on OK stores that copy in its place;
 * Cancel leaves the stored table as it was.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.colorpicker.AttributeEditorPanel;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.PropertyDialog;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.JLabel;

/**
 * Tag properties dialog (TAGPROPERTIES): edits the "attributes" of the element named "name" in an
 * AttributeEditorPanel; on OK "attributes" holds the edited copy.
 */
public class TagPropertiesBean extends PropertyStore {

  public boolean isReady () {
    final Frame frame = (Frame) getValue("frame");
    // "attributes" must be set beforehand, because copying a null table throws a
    // NullPointerException.
    Hashtable attributes = new Hashtable((Hashtable) getValue("attributes"));
    TagDialog dialog = new TagDialog(this, frame, attributes);
    boolean confirmed = dialog.showOn(frame);
    if (confirmed) {
      setValue("attributes", attributes);
    }
    return confirmed;
  }

  protected static class TagDialog
          extends PropertyDialog {

    protected AttributeEditorPanel panel;

    public TagDialog (final TagPropertiesBean bean, Frame frame, Hashtable attributes) {
      super(frame);
      LangBase lang = (LangBase) bean.getValue("langbase");
      String name = (String) bean.getValue("name");
      // Trailing dots of the label are cut, so "Tag properties..." becomes "Tag properties".
      setTitle(lang.getString("TAGPROPERTIES").replaceAll("\\.+$", ""));
      getContentPane().add("North", new JLabel(" " + lang.getString("TAG_NAME") + " " + name));
      panel = new AttributeEditorPanel((EditorSettings) bean.getValue("application"), attributes, name);
      panel.setPanelSize(new Dimension(360, 240));
      getContentPane().add("Center", panel);
      addButtons(lang);
    }

    public void actionPerformed (ActionEvent e) {
      super.actionPerformed(e);
      // Editing in the panel is stopped only when OK closed the dialog; after Cancel its copy is
      // dropped anyway.
      if (confirmed) {
        panel.stopEditing();
      }
    }
  }
}
