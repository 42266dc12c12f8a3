/*
 * Prompts for a URL in a modal dialog that is pre-filled from the url property. When the
 * application has a LOAD setting, the field can also be filled from a repository browser. isReady
 * creates a fresh UrlInsertDialog on every call, waits for it to be disposed, then copies the
 * field text back to url and returns whether the user confirmed. The dialog changes only its
 * accepted flag and its field, and the command reads both after the dialog closes.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UrlInsertCommand extends PropertyStore {
  /**
   * The url property is overwritten with the field text even when the user cancels; the return
   * value only tells whether OK or Enter confirmed it.
   */
  public boolean isReady() {
    Frame owner = (Frame) getValue("frame");
    UrlInsertDialog dialog = new UrlInsertDialog(this, owner, getDialogTitle(), true);
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(owner, dialog);
    // The dialog is created modal, so this call returns only after the dialog disposes itself.
    dialog.setVisible(true);
    setValue("url", dialog.urlField.getText());
    return dialog.accepted;
  }

  /**
   * Picks the title by whether an insert property is present: null gives the OPENFILE text, and
   * any other value gives the INSHACP text.
   */
  protected String getDialogTitle() {
    if (getValue("insert") == null) {
      return ((LangBase) getValue("langbase")).getString("OPENFILE");
    } else {
      return ((LangBase) getValue("langbase")).getString("INSHACP");
    }
  }

  protected static class UrlInsertDialog extends JDialog implements ActionListener, KeyListener {
    private JButton okButton;
    private JButton cancelButton;
    private JButton browseButton;
    protected JTextField urlField;
    protected boolean accepted;
    private final UrlInsertCommand command;

    public UrlInsertDialog(UrlInsertCommand command, Frame owner, String title, boolean modal) {
      super(owner, title, modal);
      this.command = command;

      okButton = null;
      cancelButton = null;
      browseButton = null;
      urlField = null;
      accepted = false;

      // Leaves a vertical gap of 10 pixels between the field panel in the centre and the button
      // row in the south.
      getContentPane().setLayout(new BorderLayout(0, 10));
      addWindowListener(
          new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
              dispose();
            }
          }
      );
      // inner body
      JPanel panel = new JPanel();
      GridBagLayout panGB = new GridBagLayout();
      GridBagConstraints panGBC = new GridBagConstraints();
      panel.setLayout(panGB);

      JLabel header = new JLabel("  " + ((LangBase) command.getValue("langbase")).getString("TTUT"));
      panGBC.anchor = GridBagConstraints.WEST;
      // REMAINDER gives the header a row of its own; the gridwidth of 1 set afterwards lines up
      // the label, the field and the optional browse button on one row.
      panGBC.gridwidth = GridBagConstraints.REMAINDER;
      panGB.setConstraints(header, panGBC);
      panel.add(header);

      JLabel intitF = new JLabel("  " + ((LangBase) command.getValue("langbase")).getString("URL") + "  ");
      panGBC.anchor = GridBagConstraints.WEST;
      panGBC.gridwidth = 1;
      panGB.setConstraints(intitF, panGBC);
      panel.add(intitF);

      // The 50 columns set the preferred width that pack uses.
      urlField = new JTextField(50);
      panGB.setConstraints(urlField, panGBC);
      panel.add(urlField);

      // The browse button exists only when the application has a LOAD tree node; otherwise
      // browseButton stays null.
      if (((EditorSettings) command.getValue("application")).getTreeNode("LOAD") != null) {
        browseButton = new JButton(((LangBase) command.getValue("langbase")).getString("BROWSE_REPOSITORY"));
        browseButton.addActionListener(this);
        panGB.setConstraints(browseButton, panGBC);
        panel.add(browseButton);
      }

      getContentPane().add("Center", panel);

      JPanel btnPan = new JPanel(new FlowLayout(FlowLayout.CENTER));
      okButton = new JButton(((LangBase) command.getValue("langbase")).getString("BTN_OK"));
      okButton.addActionListener(this);
      btnPan.add(okButton);

      cancelButton = new JButton(((LangBase) command.getValue("langbase")).getString("BTN_CANCEL"));
      cancelButton.addActionListener(this);
      btnPan.add(cancelButton);

      getContentPane().add("South", btnPan);

      pack();
      setResizable(false);

      // Pre-fills the previous URL and puts the caret after its last character; for example, a
      // 20-character URL gets caret position 20.
      String text = (String) command.getValue("url");
      if (text != null) {
        urlField.setText(text);
        urlField.setCaretPosition(text.length());  
      }

      // Enter in the URL field confirms in the same way as OK (see keyPressed).
      urlField.addKeyListener(this);
      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);
    }

    /**
     * Dispatches on the button text: the browse text opens the repository chooser and keeps the
     * dialog open, the OK text confirms, and any other action closes without confirming.
     */
    public void actionPerformed(ActionEvent e) {
      if (e.getActionCommand().equalsIgnoreCase(((LangBase) command.getValue("langbase")).getString("BROWSE_REPOSITORY"))) {
        // Without a LOAD setting table, the browse action does nothing.
        if (((EditorSettings) command.getValue("application")).getSettingTable("LOAD") == null) {
          return;
        }
        ImageRepositoryDialog imageRepositoryDialog = new ImageRepositoryDialog(
            "LOAD",
            (EditorSettings) command.getValue("application"),
            (LangBase) command.getValue("langbase"), this, ((LangBase) command.getValue("langbase")).getString("BROWSE_REPOSITORY"),
            true,
            false);
        imageRepositoryDialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(this, imageRepositoryDialog);

        imageRepositoryDialog.setVisible(true);
        // Only a non-null, non-empty selection replaces the field, so closing the chooser without
        // a choice keeps the typed URL.
        if (imageRepositoryDialog.getSelectedUrl() != null && imageRepositoryDialog.getSelectedUrl().length() > 0) {
          urlField.setText(imageRepositoryDialog.getSelectedUrl());
        }
        return;
      }
      if (e.getActionCommand().equalsIgnoreCase(((LangBase) command.getValue("langbase")).getString("BTN_OK"))) {
        accepted = true;
        dispose();
      } else {
        dispose();
      }
    }

    /**
     * Enter from the URL field or OK confirms and Enter from cancelButton does not, and both
     * dispose the dialog. Escape disposes it without changing accepted.
     */
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        // When the source is the browse button, this repeats the chooser flow of actionPerformed
        // and returns without closing the dialog.
        if (e.getSource().equals(browseButton)) {
          if (((EditorSettings) command.getValue("application")).getSettingTable("LOAD") == null) {
            return;
          }
          ImageRepositoryDialog imageRepositoryDialog = new ImageRepositoryDialog(
              "LOAD",
              (EditorSettings) command.getValue("application"),
              (LangBase) command.getValue("langbase"), this, ((LangBase) command.getValue("langbase")).getString("BROWSE_REPOSITORY"),
              true,
              false);
          imageRepositoryDialog.setVisible(false);
          CustomDialogUtil.centerOnComponent(this, imageRepositoryDialog);

          imageRepositoryDialog.setVisible(true);
          if (imageRepositoryDialog.getSelectedUrl() != null && imageRepositoryDialog.getSelectedUrl().length() > 0) {
            urlField.setText(imageRepositoryDialog.getSelectedUrl());
          }
          return;
        }
        if (e.getSource().equals(cancelButton)) {
          accepted = false;
        } else {
          accepted = true;
        }
        dispose();
      } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      }
    }

    public void keyReleased(KeyEvent e) {}

    public void keyTyped(KeyEvent e) {}
  }
}
