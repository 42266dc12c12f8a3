/*
 * Asks the user for a bookmark name in a modal dialog and reports whether it was accepted. isReady
 * reads the frame, the editor bean, the attributes map, the edit flag and the language base from
 * the property store. It shows a freshly built BookmarkDialog and blocks until that dialog closes.
 * The dialog's OK, remove and Enter handlers check the name against the "bookmarks" Vector and an
 * allowed character set. They then set accepted on the outer object. When the name is accepted,
 * isReady writes it back encoded into the shared attributes map; remove is signalled by an empty
 * name.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.bean.colorpicker.AttributeEditorPanel;
import com.dallator.eop.bean.colorpicker.MessageDialog;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
* The InsertBookmarkDialog provides the fields necessary to insert a new, or edit an existing, Bookmark.
* Required fields includes "Bookmark Name" and the Bookmark store, which is a Vector type.  The dataStore
* is checked for naming conflicts.
*/
public class InsertBookmarkDialog extends PropertyStore {

  /**
   * Padding of 3 pixels above and to the left of the name label in buildNamePanel.
   */
  final int insetX = 3;
  final int insetY = 3;
 
  protected BookmarkDialog bookmarkDialog = null;
  protected MessageDialog messageDialog = null;
  JButton cancelButton = null;
  JButton okButton = null;
  JButton removeButton = null;
  JTextField nameField = new JTextField(50);
  JLabel nameLabel = null;
  /**
   * Reset to false by isReady before the dialog is shown and read after the modal call returns;
   * only the dialog's accept paths set it to true.
   */
  boolean accepted = false;
  /**
   * The "edit" value; "true" in any case means editing an existing bookmark, which changes the
   * title, adds the remove button and allows an empty name.
   */
  private String editMode = null;
  private boolean advancedEnabled = false;
 
  public boolean isReady() {
    Frame frame = (Frame) getValue("frame");
   
    EditorBean eb = (EditorBean)getValue("bean");
    // The stored name is decoded by the bean before prefilling. The field is shared across calls,
    // so it keeps its old text when there is no stored name.
    String name = eb.decode((String)((Hashtable)getValue("attributes")).get("name"));
    editMode = (String)getValue("edit");

    if (name != null) {
      nameField.setText(name);
    }
   
    // The previous dialog's key listener is detached from the shared field, so only the new dialog
    // reacts to it; a new dialog is then built on every call.
    if (bookmarkDialog != null) {
      nameField.removeKeyListener(bookmarkDialog);
      bookmarkDialog = null;
    }
    if (bookmarkDialog == null) {
      if (editMode != null && editMode.equalsIgnoreCase("true")) {
        bookmarkDialog = new BookmarkDialog(this, frame, ((LangBase)getValue("langbase")).getString("BM_EDT"));
      } else {
        bookmarkDialog = new BookmarkDialog(this, frame, ((LangBase)getValue("langbase")).getString("BM_INS"));
      }
    }
   
    bookmarkDialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(frame, bookmarkDialog);
    accepted = false;
    // The dialog is modal, so this blocks until one of its handlers or the window close disposes
    // it.
    bookmarkDialog.show();

    // In insert mode a blank name rejects the result; in edit mode it is kept, because an empty
    // name is how remove is reported.
    if (accepted && (editMode == null || editMode.equalsIgnoreCase("true") == false)) {
      if (nameField.getText().trim().length() == 0) {
        accepted = false;
      }
    }
   
    if (accepted) {
      // update name by user
      bookmarkDialog.attributes.put("name", ((EditorBean)getValue("bean")).encode(nameField.getText().trim()));
    }
   
    return accepted;
  }

  /**
   * Modal dialog holding the name field and the buttons, plus a tab with the attribute editor when
   * advanced dialogs are enabled. It sets the outer accepted flag and then disposes itself.
   */
  static class BookmarkDialog extends JDialog implements ActionListener, KeyListener {
   
    Hashtable attributes;
    AttributeEditorPanel advancedPanel;
    JTabbedPane tabbedPane;
    InsertBookmarkDialog outer = null;

    BookmarkDialog(final InsertBookmarkDialog outer, Frame parent, String title) {
      super(parent, title, true);
      this.outer = outer;
      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      });
      this.addKeyListener(this);
      getContentPane().setLayout(new BorderLayout());
      // Read before the layout is built, because buildNamePanel and the advanced panel both use
      // this map.
      attributes = (Hashtable) outer.getValue("attributes");
      outer.advancedEnabled = ((EditorSettings)outer.getValue("application")).isAdvancedDialog();

      // Hier wird die Anzeige gesteuert, in Abhaengigkeit von der Einstellung
      // der Anwendung
      if (outer.advancedEnabled)
      {
        // If the advanced panel can't be built, the exception is logged and the simple layout is
        // used instead.
        try {
          buildAdvancedLayout();
        } catch(Exception e) {
          System.out.println("DTD is null, cannot create AdvanceDialog");
          e.printStackTrace();
          buildSimpleLayout();
        }
      } else
        buildSimpleLayout();

      pack();
      this.setResizable(false);
    }
    // End Constructor.
   
    private void buildSimpleLayout() {
      getContentPane().add(buildNamePanel(), BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
    }
   
    private void buildAdvancedLayout() {
      final JPanel nameP = buildNamePanel();
      // Tab 0 holds the name panel and tab 1 the attribute editor for the "a" element; the checks
      // below rely on tab 0 being the name tab.
      tabbedPane = new JTabbedPane(SwingConstants.BOTTOM);
      advancedPanel = new AttributeEditorPanel((EditorSettings)outer.getValue("application"), attributes, "a");
      tabbedPane.addTab(((LangBase)outer.getValue("langbase")).getString("STD_PNL"), nameP);
      tabbedPane.addTab(((LangBase)outer.getValue("langbase")).getString("ADV_PNL"), advancedPanel);
      getContentPane().add(tabbedPane, BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
      advancedPanel.setPreferredSize(new Dimension(300, 120));
      tabbedPane.addChangeListener(new TabChangeListener(this));
      tabbedPane.addKeyListener(this);
      advancedPanel.addKeyListener(this);
      tabbedPane.requestFocus();

      // Set focus to the name field.
      this.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
          public Component getDefaultComponent(Container c) {
            return outer.nameField;
          }
        });
    }
   
    private JPanel buildNamePanel() {
      final JPanel p = new JPanel();
      outer.nameLabel = new JLabel(((LangBase)outer.getValue("langbase")).getString("BM_NM"));

      // This listener is removed again by isReady before the next dialog is built.
      outer.nameField.addKeyListener(this);

      GridBagLayout gbl = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      p.setLayout(gbl);

      c.anchor = GridBagConstraints.NORTHWEST;
      c.weightx = 0.0D;
      c.gridwidth = 1;
      c.insets = new Insets(outer.insetX, outer.insetY, 0, 0);
      gbl.setConstraints(outer.nameLabel, c);
      p.add(outer.nameLabel);

      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weightx = 1.0D;
      c.fill = GridBagConstraints.HORIZONTAL;
      gbl.setConstraints(outer.nameField, c);
      p.add(outer.nameField);

      // Copies a prefilled name into the attributes so the advanced editor starts with it.
      if (attributes != null && !outer.nameField.getText().equals(""))
        attributes.put("name", outer.nameField.getText());
     
      return p;
    }
   
    private JPanel buildButtonPanel() {
      // The labels are padded with three spaces; the padding becomes part of the action command,
      // which actionPerformed trims.
      outer.cancelButton = new JButton("   " + ((LangBase)outer.getValue("langbase")).getString("BTN_CANCEL") + "   ");
      outer.okButton = new JButton("   " + ((LangBase)outer.getValue("langbase")).getString("BTN_OK") + "   ");
      outer.removeButton = new JButton("   " + ((LangBase)outer.getValue("langbase")).getString("BM_RMV") + "   ");
      outer.cancelButton.addActionListener(this);
      outer.cancelButton.addKeyListener(this);
      outer.okButton.addActionListener(this);
      outer.okButton.addKeyListener(this);
      outer.removeButton.addActionListener(this);
      outer.removeButton.addKeyListener(this);
      JPanel p = new JPanel();
      p.setLayout(new FlowLayout(FlowLayout.CENTER));

      // The remove button is offered only in edit mode.
      if (outer.editMode != null && outer.editMode.equalsIgnoreCase("true")) {
        p.add(outer.removeButton);
      }
      p.add(outer.okButton);
      p.add(outer.cancelButton);

      return p;
    }

    public void actionPerformed(ActionEvent arg0) {
      // Trimming undoes the button padding: "   OK   " becomes "OK".
      String actionCommand = new String(arg0.getActionCommand()).trim();
      String okCmd = new String(((LangBase)outer.getValue("langbase")).getString("BTN_OK"));
      String removeCmd = new String(((LangBase)outer.getValue("langbase")).getString("BM_RMV"));
          
      if (actionCommand.equalsIgnoreCase(okCmd.trim()) == true) {
        // The trimmed name must not equal an entry of the "bookmarks" Vector; otherwise a message
        // is shown and the dialog stays open.
        if (((Vector)outer.getValue("bookmarks")).contains(outer.nameField.getText().trim())) {
          outer.messageDialog
            = new MessageDialog(
              (EditorSettings)outer.getValue("application"),
              outer.bookmarkDialog.getTitle(),
              ((LangBase)outer.getValue("langbase")).getString("BM_EXIST")
          );
          outer.messageDialog.show();
          return;
        } else {
          // When the advanced tab is showing, the pending edit is committed and its name copied
          // into the field before validation.
          if ( advancedPanel != null && (attributes != null & tabbedPane != null) ) {
            if (tabbedPane.getSelectedIndex() != 0) {
              // stop the editing and stores the current content of editing
              advancedPanel.stopEditing();
              if (attributes.get("name") != null)
                outer.nameField.setText((String)attributes.get("name"));
            }
          }

          if (isValidName() == false)
          {
            outer.messageDialog = new MessageDialog(
              (EditorSettings)outer.getValue("application"),
              ((LangBase)outer.getValue("langbase")).getString("WRN_TTL"),
              ((LangBase)outer.getValue("langbase")).getString("INVINPUT")
            );
            outer.messageDialog.show();
            return;
          }
         
          // The dialog closes below with the result accepted.
          outer.accepted = true;
        }
      } else if (actionCommand.equalsIgnoreCase(removeCmd) == true) {
        // Remove is accepted with an empty name, which isReady passes through in edit mode.
        outer.accepted = true;
        // a trick to delete the existing node
        outer.nameField.setText("");
      }
      // Cancel and any other command reach here with accepted unchanged, so isReady returns false.
      this.dispose();
    }
   
   
    /**
     * Rejects names containing a space or any character other than a letter, a digit, '_', '.',
     * '-' or ':'. "my-mark:1" passes and "a/b" fails; an empty name passes because the loop never
     * runs.
     */
    boolean isValidName() {
      String name = outer.nameField.getText();
      if (name != null && name.indexOf(" ") != -1)
        return false;
     
      int size = name.length();
      for (int i=0; i<size; i++) {
        if (this.isValidNameChar(name.charAt(i)) == false)
        {
          return false;
        }
      }
      return true;
    }
   
    private boolean isValidNameChar(char ch)
    {
      // Character.isLetterOrDigit also accepts non-ASCII letters and digits.
      boolean notLetterOrDigit = (Character.isLetterOrDigit(ch) == false);

      if (notLetterOrDigit == true)
      {
        switch(ch)
        {
          case '_':
          case '.' :
          case '-' :
          case ':' :
            return true;
          default:
            // nothing
        }
      }
      else
        return true;
      return false;     
    }
   
    public void keyPressed(KeyEvent e) {
      // Escape closes without accepting. Enter on any listened component except Cancel acts as OK,
      // or as remove when it comes from the remove button.
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        this.dispose();
      } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {


        if (e.getComponent().equals(outer.cancelButton) == false)
        {
          // Check for name duplicates.
          if (((Vector)outer.getValue("bookmarks")).contains(outer.nameField.getText().trim()))
          {
            outer.messageDialog
              = new MessageDialog(
              (EditorSettings)outer.getValue("application"),
              "Find",
              "TEST"
            );
            outer.messageDialog.show();
            return;
          } else {
            if ( advancedPanel != null && (attributes != null & tabbedPane != null) ) {
              if (tabbedPane.getSelectedIndex() != 0) {
                // stop the editing and stores the current content of editing
                advancedPanel.stopEditing();
                if (attributes.get("name") != null)
                  outer.nameField.setText((String)attributes.get("name"));
              }
            }

            // Enter on the remove button skips the name check, since the name is cleared anyway.
            if (e.getComponent().equals(outer.removeButton) == false && isValidName() == false)
            {
              outer.messageDialog = new MessageDialog(
                (EditorSettings)outer.getValue("application"),
                ((LangBase)outer.getValue("langbase")).getString("WRN_TTL"),
                ((LangBase)outer.getValue("langbase")).getString("INVINPUT")
              );
              outer.messageDialog.show();
              return;
            }

            outer.accepted = true;
            // a trick to delete the existing node; name is empty
            if (e.getComponent().equals(outer.removeButton))
              outer.nameField.setText("");
          }
        }
        // Enter on the Cancel button reaches here with accepted unchanged.
        this.dispose();
      }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
   
    // Listener necessary for controlling the selection in the tab
    class TabChangeListener implements ChangeListener {
     
      /**
       * Keeps the name field and the "name" attribute in step when tabs change. Going to tab 0
       * commits the editor and copies the attribute into the field; going to another tab copies a
       * non-empty field into the attributes.
       */
      TabChangeListener(BookmarkDialog owner)
      {
        this.owner = owner;
      }
     
      BookmarkDialog owner = null;
      public void stateChanged(ChangeEvent evt) {
        JTabbedPane sourceTabbedPane = (JTabbedPane) evt.getSource();
       
        // std-tab has selected
        if (sourceTabbedPane.getSelectedIndex() == 0)
        {
          // stop the editing and stores the current content of editing
          owner.advancedPanel.stopEditing();
          // The attribute is read after stopEditing so that the value just typed in the editor is
          // included.
          if (owner.attributes.get("name") != null)
            owner.outer.nameField.setText((String)owner.attributes.get("name"));
        } else {
          // if  Name is not empty
          if (!owner.outer.nameField.getText().equals(""))
          {
            // update name by user
            owner.attributes.put("name", owner.outer.nameField.getText());
          }
        }
      }  // End of method stateChanged
    }
} // End of class BookmarkDialog.
}
