package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Style sheet dialog (STYLESHEETPROPERTIES): lists the rules of the document's style sheet ("style", selector text
 * to declarations) and adds, edits or removes them. On OK "styleTable" holds the rules that changed (a removed
 * rule with empty declarations), for the host's setStyleTable.
 */
public class StyleEditor extends PropertyStore {

  public boolean isReady () {
    final Frame frame = (Frame) getValue("frame");
    Hashtable style = (Hashtable) getValue("style");
    // A missing style table is treated as a sheet with no rules.
    StyleDialog dialog = new StyleDialog(this, frame, style == null ? new Hashtable() : style);
    // The dialog is positioned while hidden. The modal setVisible(true) returns only after the
    // dialog is disposed.
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(frame, dialog);
    dialog.setVisible(true);
    // styleTable is set even on cancel; only the returned flag says whether it applies.
    setValue("styleTable", dialog.changes);
    return dialog.confirmed;
  }

  static String lang (PropertyStore store, String key) {
    // Trailing dots are stripped from labels, so "New..." becomes "New".
    return ((LangBase) store.getValue("langbase")).getString(key).replaceAll("\\.+$", "");
  }

  static class StyleDialog
          extends JDialog
          implements ActionListener, ListSelectionListener {

    final StyleEditor editor;
    final Hashtable rules;
    /**
     * Holds each changed selector with its declarations; a removed rule maps to "".
     */
    final Hashtable changes = new Hashtable();
    final Vector selectors = new Vector();
    final JList ruleList = new JList();
    final JTextArea preview = new JTextArea(8, 30);
    final JButton newButton, editButton, removeButton, okButton, cancelButton;
    boolean confirmed;

    StyleDialog (StyleEditor editor, Frame frame, Hashtable style) {
      super(frame, lang(editor, "STYLESHEETPROPERTIES"), true);
      this.editor = editor;
      // A copy, so the caller's table is never edited.
      rules = new Hashtable(style);
      addWindowListener(new StyleDialogCloser(this));
      getContentPane().setLayout(new BorderLayout(5, 5));
      ruleList.addListSelectionListener(this);
      JScrollPane listPane = new JScrollPane(ruleList);
      listPane.setPreferredSize(new Dimension(160, 160));
      getContentPane().add(listPane, BorderLayout.WEST);
      preview.setEditable(false);
      getContentPane().add(new JScrollPane(preview), BorderLayout.CENTER);
      JPanel side = new JPanel(new GridLayout(3, 1, 0, 5));
      side.add(newButton = button(lang(editor, "NEW")));
      side.add(editButton = button(lang(editor, "MODIFY_ATTRIB")));
      side.add(removeButton = button(lang(editor, "BTN_REMOVE")));
      JPanel east = new JPanel(new BorderLayout());
      east.add(side, BorderLayout.NORTH);
      getContentPane().add(east, BorderLayout.EAST);
      JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER));
      south.add(okButton = button(lang(editor, "BTN_OK")));
      south.add(cancelButton = button(lang(editor, "BTN_CANCEL")));
      getContentPane().add(south, BorderLayout.SOUTH);
      ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      refresh(null);
      pack();
    }

    JButton button (String text) {
      JButton b = new JButton(text);
      b.addActionListener(this);
      return b;
    }

    void refresh (String select) {
      selectors.clear();
      selectors.addAll(rules.keySet());
      Collections.sort(selectors);
      ruleList.setListData(selectors);
      // A null or unknown selector leaves nothing selected.
      ruleList.setSelectedValue(select, true);
      // Called directly so the preview and buttons match the list even when no selection event
      // fired.
      valueChanged(null);
    }

    public void valueChanged (ListSelectionEvent e) {
      String sel = (String) ruleList.getSelectedValue();
      preview.setText(sel == null ? "" : format((String) rules.get(sel)));
      // Edit and Remove need a selection, so actionPerformed can use sel for them without a null
      // check.
      editButton.setEnabled(sel != null);
      removeButton.setEnabled(sel != null);
    }

    /* One declaration per line. */
    static String format (String declarations) {
      StringBuffer out = new StringBuffer();
      // Example: "color: red; ;margin:0" becomes "color: red;\nmargin:0;\n". Blank parts are
      // dropped.
      String[] parts = declarations.split(";");
      for (int i = 0; i < parts.length; i++) {
        if (parts[i].trim().length() > 0) out.append(parts[i].trim()).append(";\n");
      }
      return out.toString();
    }

    void put (String selector, String declarations) {
      rules.put(selector, declarations);
      changes.put(selector, declarations);
    }

    public void actionPerformed (ActionEvent e) {
      String sel = (String) ruleList.getSelectedValue();
      if (e.getSource() == newButton || e.getSource() == editButton) {
        boolean isNew = e.getSource() == newButton;
        AttributeDialog dialog = new AttributeDialog(this, isNew ? "" : sel, isNew ? "" : format((String) rules.get(sel)));
        CustomDialogUtil.centerOnComponent(this, dialog);
        dialog.setVisible(true);
        if (dialog.confirmed) {
          // For a rename, the old selector is removed and reported with "" so the host drops it
          // too.
          if (!isNew && !sel.equals(dialog.selector)) {
            rules.remove(sel);
            changes.put(sel, "");
          }
          put(dialog.selector, dialog.declarations);
          refresh(dialog.selector);
        }
      } else if (e.getSource() == removeButton) {
        rules.remove(sel);
        changes.put(sel, "");
        refresh(null);
      } else {
        // Any other button ends the dialog; only OK confirms.
        confirmed = e.getSource() == okButton;
        dispose();
      }
    }

    /**
     * Edits one rule: its selector and its declarations.
     */
    static class AttributeDialog
            extends JDialog
            implements ActionListener {

      final JTextField selectorField;
      final JTextArea declarationArea;
      final JButton okButton;
      String selector, declarations;
      boolean confirmed;

      AttributeDialog (StyleDialog owner, String selector, String declarations) {
        super(owner, lang(owner.editor, selector.length() == 0 ? "ADD_ATTRIB" : "MODIFY_ATTRIB"), true);
        addWindowListener(new StyleRuleDialogCloser(this));
        getContentPane().setLayout(new BorderLayout(5, 5));
        JPanel north = new JPanel(new BorderLayout(5, 0));
        north.add(new JLabel(lang(owner.editor, "ATTRIB_NAME")), BorderLayout.WEST);
        north.add(selectorField = new JTextField(selector), BorderLayout.CENTER);
        getContentPane().add(north, BorderLayout.NORTH);
        declarationArea = new JTextArea(declarations, 8, 30);
        getContentPane().add(new JScrollPane(declarationArea), BorderLayout.CENTER);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER));
        south.add(okButton = new JButton(lang(owner.editor, "BTN_OK")));
        JButton cancelButton = new JButton(lang(owner.editor, "BTN_CANCEL"));
        south.add(cancelButton);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        getContentPane().add(south, BorderLayout.SOUTH);
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pack();
      }

      public void actionPerformed (ActionEvent e) {
        selector = selectorField.getText().trim();
        // Line breaks added by format become spaces, so "a: 1;\nb: 2;\n" is stored as "a: 1; b:
        // 2;".
        declarations = declarationArea.getText().replace('\n', ' ').trim();
        // A blank selector counts as cancel even on OK.
        confirmed = e.getSource() == okButton && selector.length() > 0;
        dispose();
      }
    }
  }
}
