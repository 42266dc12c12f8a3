/*
 * Shows a modal dialog where the user picks a custom tag name from the list stored under
 * "customtags" and edits its attributes, then writes the encoded tag name and the attribute table
 * back into the property store. isReady reads the frame, the editor bean and language strings from
 * the store, builds a TagSelectDialog and blocks while it is shown. The dialog's button and key
 * handlers set its confirmed flag and dispose it, and isReady returns that flag. The bean's
 * attributes table, attribList and attribOrder are shared state that the nested add, modify and
 * remove actions update. AttributeDialog is the small name/value editor those actions open.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.colorpicker.AttributeEditorPanel;
import com.dallator.eop.bean.colorpicker.ImageButton;
import com.dallator.eop.bean.colorpicker.MessageDialog;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CustomTagBean extends PropertyStore {

  JButton addButton = null;
  JButton editButton = null;
  JButton removeButton = null;
  JLabel attribsLabel = null;
  /**
   * Created by TagSelectDialog's constructor, so it is null until a dialog has been built; its
   * selected index is used as the row position in both listModel and attribOrder.
   */
  JList attribList = null;
  protected MessageDialog selectDialog = null;
  EditorSettings application = null;
  /**
   * Incremented after each successful add; the value it holds at that moment is appended to
   * attribOrder.
   */
  int attribCounter = 0;
  Vector attribOrder = new Vector();
  /**
   * Maps a trimmed attribute name to a "name=value" string. The same table object is handed to
   * AttributeEditorPanel and is stored under "attributes" by isReady.
   */
  Hashtable attributes = new Hashtable();
  protected EditorBean bean = null;
  protected ColorScheme windowSettings = null;

  public CustomTagBean() {
    super();
  }

  /**
   * Because the dialog is modal, this method does not continue past setVisible(true) until a
   * handler disposes it. It returns true only after OK, or after Enter on a component other than
   * Cancel while a tag is selected; closing the window leaves the flag false.
   */
  public boolean isReady() {
    Frame frame = (Frame) getValue("frame");
    bean = (EditorBean) getValue("bean");
    windowSettings = (ColorScheme) getValue("windowsetting");
    //show dialog
    TagSelectDialog tagDialog = new TagSelectDialog(this, frame, getDialogTitle(), true);
    // The dialog is positioned while hidden so that it first appears already centered on the
    // frame.
    tagDialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(frame, tagDialog);
    tagDialog.setVisible(true);

    //values and attributes
    if (tagDialog.tagCombo.getSelectedItem() != null) {
      setValue("tagName", ((EditorBean) getValue("bean")).encode(((String) tagDialog.tagCombo.getSelectedItem()).trim()));
    } else {
      setValue("tagName", " ");
    }
    // attributePanel is null when the combo was empty at construction. Otherwise editing is
    // stopped before the shared table is stored.
    if (tagDialog.attributePanel != null) {
      tagDialog.attributePanel.stopEditing();
    }
    setValue("attributes", attributes);
    return tagDialog.confirmed;
  }

  /**
   * Protected so a subclass can supply another title; it looks up INSERTCUSTOMTAG in the LangBase
   * stored under "langbase".
   */
  protected String getDialogTitle() {
    return ((LangBase) getValue("langbase")).getString("INSERTCUSTOMTAG");
  }

  /**
   * Modal editor for one attribute. Callers fill nameField and valueField, call show(), and read
   * confirmed and both fields after it returns.
   */
  static class AttributeDialog extends JDialog implements ActionListener,
      KeyListener {

    final int margin = 3;
    final int innerGap = 3;
    final int maxLength = 100;
    JTextField nameField = new JTextField("", 10);
    JTextField valueField = new JTextField("", 10);
    int index = 0;
    JButton okButton = null;
    JButton cancelButton = null;
    /**
     * Starts false. Only OK or Enter set it to true; Escape and closing the window leave it false.
     */
    boolean confirmed;
    EditorSettings application = null;

    AttributeDialog(CustomTagBean customTagBean, EditorSettings appSettings, String title) {
      super(appSettings.getFrame(), title, true);
      this.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      }
      );
      this.application = appSettings;

      // The same listener is attached to the dialog, both fields and both buttons, so Enter and
      // Escape work wherever the focus is.
      this.addKeyListener(this);
      //Attribute Dialog Panel
      JLabel nameLabel = new JLabel(appSettings.getLang().getString("ATTRIB_NAME"));
      JLabel valueLabel = new JLabel(appSettings.getLang().getString("VALUE"));
      okButton = new JButton(appSettings.getLang().getString("BTN_OK"));
      cancelButton = new JButton(appSettings.getLang().getString("BTN_CANCEL"));
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);
      nameField.addKeyListener(this);
      valueField.addKeyListener(this);

      // Each label takes one cell and its field ends the row (REMAINDER). This gives two
      // label/field rows followed by the button row, which gets the spare vertical space through
      // weighty.
      GridBagLayout gbLayout = new GridBagLayout();
      GridBagConstraints cons = new GridBagConstraints();
      this.getContentPane().setLayout(gbLayout);
      //place components in grid bag
      cons.insets = new Insets(1, 3, 1, 0);
      cons.anchor = GridBagConstraints.WEST;
      cons.weightx = 0.0;
      cons.gridwidth = 1;
      gbLayout.setConstraints(nameLabel, cons);
      this.getContentPane().add(nameLabel);
      cons.gridwidth = GridBagConstraints.REMAINDER;
      cons.anchor = GridBagConstraints.WEST;
      gbLayout.setConstraints(nameField, cons);
      this.getContentPane().add(nameField);
      cons.insets = new Insets(1, 3, 1, 0);
      cons.gridwidth = 1;
      cons.weightx = 0.0;
      cons.anchor = GridBagConstraints.WEST;
      gbLayout.setConstraints(valueLabel, cons);
      this.getContentPane().add(valueLabel);
      cons.gridwidth = GridBagConstraints.REMAINDER;
      cons.anchor = GridBagConstraints.CENTER;
      gbLayout.setConstraints(valueField, cons);
      this.getContentPane().add(valueField);
      JPanel buttonPanel = new JPanel();
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      cons.weighty = 1.0;
      cons.insets = new Insets(3, 0, 1, 0);
      gbLayout.setConstraints(buttonPanel, cons);
      this.getContentPane().add(buttonPanel);
      this.pack();
      this.setResizable(false);

      // Centers on the application frame. For example, a frame at (100,100) of size 800x600 and a
      // 200x100 dialog give the location (100+300, 100+250) = (400,350).
      Point p = appSettings.getFrame().getLocation();
      Dimension s1 = appSettings.getFrame().getSize();
      Dimension s2 = this.getSize();
      this.setLocation(p.x + (s1.width - s2.width) / 2, p.y + (s1.height - s2.height) / 2);

    }

    /**
     * A JButton's action command defaults to its label, so the trimmed command is compared,
     * ignoring case, with the localized OK text. Any other command, such as Cancel, closes the
     * dialog with confirmed false.
     */
    public void actionPerformed(ActionEvent e) {
      String action = new String(e.getActionCommand()).trim();
      String oky = new String(application.getLang().getString("BTN_OK")).trim();
      confirmed = false;
      if (action.equalsIgnoreCase(oky)) {
        confirmed = true;
      }
      this.dispose();
    }

    /**
     * Enter confirms unless Cancel has the focus; both keys close the dialog, which returns
     * control to the caller of show().
     */
    public void keyPressed(java.awt.event.KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        this.dispose();
      } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        if (!e.getComponent().equals(cancelButton)) {
          confirmed = true;
        }
        this.dispose();
      }
    }

    public void keyReleased(java.awt.event.KeyEvent e) {
    }

    public void keyTyped(java.awt.event.KeyEvent e) {
    }

  }

  /**
   * Modal dialog with a tag combo, an optional attribute editor and OK/Cancel buttons. isReady
   * reads confirmed, tagCombo and attributePanel after it closes.
   */
  protected static class TagSelectDialog extends JDialog implements ActionListener, KeyListener {
    protected JButton okButton = null;
    protected DefaultListModel listModel = new DefaultListModel();
    protected JButton cancelButton = null;
    protected JComboBox tagCombo = null;
    protected ImageButton tagEditor = null;
    protected boolean confirmed = false;
    private AttributeEditorPanel attributePanel;
    private final CustomTagBean customTagBean;

    public TagSelectDialog(CustomTagBean customTagBean, Frame owner, String title, boolean modal) {
      super(owner, title, modal);
      this.customTagBean = customTagBean;
      tagCombo = new JComboBox();
      Vector tagNamens = (Vector) customTagBean.getValue("customtags");
      String name;
      // Only non-empty names become items. A DefaultComboBoxModel selects the first item added, so
      // a list with at least one name yields a selected tag.
      if (!tagNamens.isEmpty()) {
        if (tagNamens.size() > 0) {
          for (Enumeration e = tagNamens.elements(); e.hasMoreElements();) {
            name = (String) e.nextElement();
            if (name.length() > 0) {
              tagCombo.addItem(name);
            }
          }
        }
      }
      this.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      });

      JPanel panel = new JPanel();
      //attributes list

      this.customTagBean.attribsLabel = new JLabel(((LangBase) customTagBean.getValue("langbase")).getString("ATTRIBS"));
      this.customTagBean.attribList = new JList();
      this.customTagBean.attribList.setModel(listModel);
      // When the list gets focus it selects its first row, or passes focus on if it is empty. An
      // action can therefore always find a selection on a non-empty list.
      this.customTagBean.attribList.addFocusListener(new java.awt.event.FocusAdapter() {
        public void focusGained(java.awt.event.FocusEvent e) {
          if (((JList) e.getComponent()).getModel().getSize() > 0) {
            ((JList) e.getComponent()).setSelectedIndex(0);
          } else {
            ((JList) e.getComponent()).transferFocus();
          }
        }
      });
      // create panels
      this.getContentPane().setLayout(new BorderLayout());

      this.getContentPane().add(createTagPanel(), BorderLayout.NORTH);
      // The panel is built only when a tag is selected. It starts on that tag and edits the bean's
      // shared table, and later selections reach it through TagComboListener.
      if ((String) tagCombo.getSelectedItem() != null) {
        attributePanel = new AttributeEditorPanel((EditorSettings) customTagBean.getValue("application"),
            customTagBean.attributes,
            (String) tagCombo.getSelectedItem());
        attributePanel.setPreferredSize(new Dimension(260, 150));
        this.getContentPane().add(attributePanel, BorderLayout.CENTER);
      }
      // okButton is created inside createButtonPanel and stays null until this call, so the
      // disabling step at the end of the constructor must come after it.
      this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
      this.pack();
      this.setResizable(false);

      tagCombo.addKeyListener(this);
      tagCombo.addActionListener(new TagComboListener());
      this.customTagBean.attribList.addKeyListener(this);

      if (attributePanel != null) {
        attributePanel.addKeyListener(this);
      }
      // With no tag names, OK is disabled. Enter then yields false too, because the combo has no
      // selection.
      if (tagNamens.isEmpty()) {
        okButton.setEnabled(false);
      }
    }

    /**
     * A one-row, two-column grid gives the bold label and the combo equal widths.
     */
    JPanel createTagPanel() {
      JPanel tagsPanel = new JPanel();
      tagsPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));
      tagsPanel.setLayout(new GridLayout(1, 2));
      JLabel label = new JLabel();
      JPanel labelPanel = new JPanel();
      labelPanel.setLayout(new GridLayout(1, 1));
      label = new JLabel(((LangBase) customTagBean.getValue("langbase")).getString("TAG_NAME"));
      label.setFont(new Font("Dialog", Font.BOLD, 12));
      labelPanel.add(label);
      tagsPanel.add(labelPanel);
      JPanel comboPanel = new JPanel();
      comboPanel.setLayout(new GridLayout(1, 1));
      comboPanel.add(tagCombo);
      tagsPanel.add(comboPanel);
      return tagsPanel;
    }

    /**
     * Both buttons get this dialog as action and key listener, so clicks go to actionPerformed and
     * Enter or Escape go to keyPressed.
     */
    JPanel createButtonPanel() {
      JPanel buttonPanel = new JPanel();
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
      okButton = new JButton(((LangBase) customTagBean.getValue("langbase")).getString("BTN_OK"));
      okButton.addActionListener(this);
      buttonPanel.add(okButton);
      cancelButton = new JButton(((LangBase) customTagBean.getValue("langbase")).getString("BTN_CANCEL"));
      cancelButton.addActionListener(this);
      buttonPanel.add(cancelButton);
      //add key listeners
      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);
      return buttonPanel;
    }


    /**
     * The command is compared, ignoring case, with the localized OK label. Every other command
     * counts as a cancel, and disposing the dialog lets isReady resume.
     */
    public void actionPerformed(ActionEvent e) {
      if (e.getActionCommand().equalsIgnoreCase(((LangBase) customTagBean.getValue("langbase")).getString("BTN_OK"))) {
        confirmed = true;
      } else {
        tagCombo.setSelectedItem(new String(""));
        confirmed = false;
      }
      this.dispose();
    }

    /**
     * Enter confirms unless it comes from Cancel or no tag is selected; before confirming, it
     * selects the trimmed form of the current name. Escape always cancels.
     */
    public void keyPressed(java.awt.event.KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        if (e.getSource().equals(cancelButton) || tagCombo.getSelectedItem() == null) {
          confirmed = false;
        } else {
          tagCombo.setSelectedItem(new String(((String) tagCombo.getSelectedItem()).trim()));
          confirmed = true;
        }
        this.dispose();
      } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        confirmed = false;
        this.dispose();
      }
    }

    public void keyReleased(java.awt.event.KeyEvent e) {
    }

    public void keyTyped(java.awt.event.KeyEvent e) {
      if (e.getSource() == tagCombo) {
      }
    }

    // inner class: shows the matching attributes when a tag is selected
    class TagComboListener implements ActionListener {

      /**
       * attributePanel exists whenever the combo has items, because it is built right after the
       * combo is filled and a tag is selected.
       */
      public void actionPerformed(java.awt.event.ActionEvent event) {

        if (((JComboBox) event.getSource()).getSelectedItem() != null) {
          String newTag = ((JComboBox) event.getSource()).getSelectedItem().toString();
          attributePanel.setElementByName(newTag);
        }
      }
    }

    /**
     * A click and Enter both go through performAction, so either can be used as listener on a
     * button or a field.
     */
    class ModifyAttributeAction implements java.awt.event.ActionListener, java.awt.event.KeyListener {
      public void actionPerformed(ActionEvent event) {
        performAction();
      }

      public void keyPressed(java.awt.event.KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          performAction();
        }
      }

      public void keyReleased(java.awt.event.KeyEvent event) {
      }

      public void keyTyped(java.awt.event.KeyEvent event) {
      }

      /**
       * The selected row is split at its first "=". For example, "href=a=b" gives the name "href"
       * and the value "a=b". The dialog is pre-filled with both parts.
       */
      private void performAction() {
        //attribute selected?
        if (customTagBean.attribList.getSelectedIndex() != -1) {

          AttributeDialog dlg = new AttributeDialog(customTagBean, (EditorSettings) customTagBean.getValue("application"), ((LangBase) customTagBean.getValue("langbase")).getString("MODIFY_ATTRIB"));
          String oldAttrib = (String) customTagBean.attribList.getSelectedValue();
          String oldAttribName = oldAttrib.substring(0, oldAttrib.indexOf("="));
          String oldAttribValue = oldAttrib.substring(oldAttrib.indexOf("=") + 1, oldAttrib.length());
          dlg.nameField.setText(oldAttribName);
          dlg.valueField.setText(oldAttribValue);
          dlg.index = customTagBean.attribList.getSelectedIndex();
          dlg.show();
          // Both fields must be non-empty; otherwise nothing changes even though the dialog was
          // confirmed.
          if (dlg.confirmed) //attribute and value present?
          {
            if (dlg.nameField.getText().length() > 0) {
              if (dlg.valueField.getText().length() > 0) {
                //remove old attribute
                customTagBean.attributes.remove(oldAttribName);
                customTagBean.attribOrder.removeElementAt(customTagBean.attribList.getSelectedIndex());
                //add modified attribute
                listModel.setElementAt(dlg.nameField.getText().trim() + "=" + ((EditorBean) customTagBean.getValue("bean")).encode(dlg.valueField.getText().trim()), customTagBean.attribList.getSelectedIndex());
                customTagBean.attributes.put(dlg.nameField.getText().trim(), dlg.nameField.getText().trim() + "=" + dlg.valueField.getText().trim());
                customTagBean.attribOrder.addElement(customTagBean.attributes);
              }
            }
          }
        } else {
          // Without a selected row, a message dialog built from the INSEL and PSELI strings is
          // shown instead.
          customTagBean.selectDialog = new MessageDialog((EditorSettings) customTagBean.getValue("application"), ((LangBase) customTagBean.getValue("langbase")).getString("INSEL"), ((LangBase) customTagBean.getValue("langbase")).getString("PSELI"));
          customTagBean.selectDialog.show();
        }
      }
    }

    class AddAttributeAction implements java.awt.event.ActionListener, java.awt.event.KeyListener {
      public void actionPerformed(ActionEvent event) {
        performAction();
      }

      public void keyPressed(java.awt.event.KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          performAction();
        }
      }

      public void keyReleased(java.awt.event.KeyEvent event) {
      }

      public void keyTyped(java.awt.event.KeyEvent event) {
      }

      /**
       * A new row is appended at the end of listModel. The table entry is keyed by the trimmed
       * name, so adding a name that already exists replaces its table value while the list gains a
       * second row.
       */
      private void performAction() {
        //new attribute dialog
        AttributeDialog dlg = new AttributeDialog(customTagBean, (EditorSettings) customTagBean.getValue("application"), ((LangBase) customTagBean.getValue("langbase")).getString("ADD_ATTRIB"));
        dlg.index = -1;
        dlg.show();
        if (dlg.confirmed) //attribute and value present?
        {
          if (dlg.nameField.getText().length() > 0) {
            if (dlg.valueField.getText().length() > 0) {
              listModel.addElement(dlg.nameField.getText().trim() + "=" + dlg.valueField.getText().trim());
              dlg.index = dlg.index + 1;
              customTagBean.attribOrder.addElement(new Integer(customTagBean.attribCounter));
              customTagBean.attributes.put(dlg.nameField.getText().trim(), dlg.nameField.getText().trim() + "=" + ((EditorBean) customTagBean.getValue("bean")).encode(dlg.valueField.getText().trim()));
              customTagBean.attribOrder.addElement(customTagBean.attributes);
              // Counts successful adds only; a cancelled dialog or an empty field leaves it
              // unchanged.
              customTagBean.attribCounter++;
            }
          }
        }
      }

    }

    class RemoveAttributeAction implements java.awt.event.ActionListener, java.awt.event.KeyListener {
      public void actionPerformed(ActionEvent event) {
        performAction();
      }

      public void keyPressed(java.awt.event.KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          performAction();
        }
      }

      public void keyReleased(java.awt.event.KeyEvent event) {
      }

      public void keyTyped(java.awt.event.KeyEvent event) {
      }

      /**
       * The selected index is read before listModel.remove, so attribOrder and listModel lose the
       * same position. Removing the list row first would change the selection.
       */
      private void performAction() {

        //attribute selected?
        if (customTagBean.attribList.getSelectedIndex() != -1) {
          //  remove attribute
          String selectedAttrib = (String) customTagBean.attribList.getSelectedValue();
          String selectedName = selectedAttrib.substring(0, selectedAttrib.indexOf("="));
          customTagBean.attributes.remove(selectedName);
          customTagBean.attribOrder.removeElementAt(customTagBean.attribList.getSelectedIndex());
          listModel.remove(customTagBean.attribList.getSelectedIndex());
        } else {
          customTagBean.selectDialog = new MessageDialog((EditorSettings) customTagBean.getValue("application"), ((LangBase) customTagBean.getValue("langbase")).getString("INSEL"), ((LangBase) customTagBean.getValue("langbase")).getString("PSELI"));
          customTagBean.selectDialog.show();
        }
      }
    }

  }


}
