/*
 * Asks the user, in a modal dialog, where a table row or column is to be inserted, and stores the
 * answer under "insertrowcol". isReady reads "frame", "application" and "dialogmode", resets the
 * result flags, reuses the cached RowColDialog unless the mode changed, and blocks while it is
 * shown. The dialog's button and key handlers set the bean's accepted and choiceMade flags and
 * dispose it. isReady then maps the selected checkbox to a number and returns accepted. The
 * checkboxes, the OK button and the flags belong to the bean and are shared by every dialog it
 * builds.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Font;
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

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InsertRowColBean extends PropertyStore {

  final int margin = 5;
  final int innerGap = 3;
  final int outerGap = 3;
  protected RowColDialog dialog = null;
  /**
   * A value of 2 builds the dialog with the IC texts; any other value uses the IR texts.
   */
  protected int dialogMode;
  protected int selectedMode;
  ButtonGroup radioGroup = new ButtonGroup();
  /**
   * beforeCheck starts selected and shares radioGroup with afterCheck, so selecting one clears the
   * other.
   */
  JCheckBox beforeCheck = new JCheckBox("", true);
  JCheckBox afterCheck = new JCheckBox("", false);
  JButton cancelButton = null;
  JButton okButton = new JButton();
  /**
   * Both flags are reset at the start of each isReady and set only by the dialog's handlers.
   */
  boolean accepted = false;
  boolean choiceMade = false;
  EditorSettings application;

  public InsertRowColBean() {
    super();
  }

  /**
   * Returns accepted. When it is false, "insertrowcol" is left unchanged.
   */
  public boolean isReady() {
    Frame frame = (Frame) getValue("frame");
    application = (EditorSettings) getValue("application");
    dialogMode = ((Integer) getValue("dialogmode")).intValue();
    selectedMode = 1;
    accepted = false;
    choiceMade = false;

    //show row/col choice
    if (dialog == null || dialog.mode != dialogMode) {
      dialog = new RowColDialog(this, frame, "");
    }
    dialog.setVisible(false);
    // place dialog
    CustomDialogUtil.centerOnComponent(frame, dialog);
    // show dialog
    dialog.show();
    // 2 means the first checkbox was selected and 3 the second; 1 is stored when the dialog was
    // accepted without choiceMade.
    if (accepted) {
      if (choiceMade) {
        if (beforeCheck.isSelected()) {
          setValue("insertrowcol", new Integer(2));
        } else {
          setValue("insertrowcol", new Integer(3));
        }
      } else {
        setValue("insertrowcol", new Integer(1));
      }
    }
    return accepted;
  }

  // inner class: implements the row/col choice dialog
  static class RowColDialog extends JDialog implements ActionListener, KeyListener {

    private final InsertRowColBean insertBean;
    private final int mode;

    RowColDialog(InsertRowColBean insertRowColBean, Frame owner, String title) {
      super(owner, title, true);
      this.insertBean = insertRowColBean;
      // Recorded so that isReady can tell whether the cached dialog matches the current mode.
      this.mode = insertRowColBean.dialogMode;
      insertRowColBean.radioGroup.add(insertRowColBean.beforeCheck);
      insertRowColBean.radioGroup.add(insertRowColBean.afterCheck);
      this.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      }
      );
      this.addKeyListener(this);

      // The labels are padded with three spaces on each side, which is why actionPerformed trims
      // the command before comparing it.
      insertRowColBean.cancelButton = new JButton("   " + ((LangBase) insertRowColBean.getValue("langbase")).getString("BTN_CANCEL") + "   ");
      insertRowColBean.cancelButton.addActionListener(this);
      insertRowColBean.okButton.addActionListener(this);
      insertRowColBean.okButton.addKeyListener(this);
      insertRowColBean.cancelButton.addKeyListener(this);
      insertRowColBean.okButton.addKeyListener(this);
      insertRowColBean.beforeCheck.addKeyListener(this);
      insertRowColBean.afterCheck.addKeyListener(this);

      GridBagLayout gbLayout = new GridBagLayout();
      GridBagConstraints cons = new GridBagConstraints();
      this.getContentPane().setLayout(gbLayout);
      JLabel label = new JLabel();
      label.setFont(new Font("Dialog", Font.BOLD, 12));
      //programmatic dialog layout
      if (insertRowColBean.dialogMode == 2) {
        setTitle(((LangBase) insertRowColBean.getValue("langbase")).getString("IC"));
        label.setText(((LangBase) insertRowColBean.getValue("langbase")).getString("IC"));
        insertRowColBean.beforeCheck.setText(((LangBase) insertRowColBean.getValue("langbase")).getString("LS"));
        insertRowColBean.afterCheck.setText(((LangBase) insertRowColBean.getValue("langbase")).getString("RS"));
        insertRowColBean.okButton.setText("   " + ((LangBase) insertRowColBean.getValue("langbase")).getString("IC") + "   ");
      } else {
        setTitle(((LangBase) insertBean.getValue("langbase")).getString("IR"));
        label.setText(((LangBase) insertBean.getValue("langbase")).getString("IR"));
        insertRowColBean.beforeCheck.setText(((LangBase) insertRowColBean.getValue("langbase")).getString("AS"));
        insertRowColBean.afterCheck.setText(((LangBase) insertRowColBean.getValue("langbase")).getString("BS"));
        insertRowColBean.okButton.setText("   " + ((LangBase) insertRowColBean.getValue("langbase")).getString("IR") + "   ");
      }
      // The label and each checkbox end their own row (REMAINDER), giving a single column above
      // the button panel.
      cons.anchor = GridBagConstraints.NORTHWEST;
      cons.weightx = 0.0;
      cons.gridwidth = GridBagConstraints.REMAINDER;
      cons.insets = new Insets(3, 3, 0, 0);
      gbLayout.setConstraints(label, cons);
      getContentPane().add(label);

      cons.gridwidth = GridBagConstraints.REMAINDER;
      cons.insets = new Insets(0, 3, 1, 0);
      gbLayout.setConstraints(insertRowColBean.beforeCheck, cons);
      getContentPane().add(insertRowColBean.beforeCheck);
      cons.insets = new Insets(0, 3, 3, 0);
      gbLayout.setConstraints(insertRowColBean.afterCheck, cons);
      getContentPane().add(insertRowColBean.afterCheck);

      JPanel buttonPanel = new JPanel();
      buttonPanel.add(insertRowColBean.okButton);
      buttonPanel.add(insertRowColBean.cancelButton);
      cons.weighty = 1.0;
      cons.insets = new Insets(3, 0, 1, 0);
      gbLayout.setConstraints(buttonPanel, cons);
      getContentPane().add(buttonPanel);
      this.pack();
      this.setResizable(false);
    }

    /**
     * A JButton's action command is its padded label, so both sides are trimmed before the
     * comparison, which ignores case. Cancel only disposes, leaving accepted false from the reset
     * in isReady. A command matching neither text leaves the dialog open.
     */
    public void actionPerformed(ActionEvent e) {
      String action = new String(e.getActionCommand()).trim();
      String cancel = new String(((LangBase) insertBean.getValue("langbase")).getString("BTN_CANCEL"));
      String oky = new String();
      if (insertBean.dialogMode == 1) {
        oky = ((LangBase) insertBean.getValue("langbase")).getString("IR");
      } else {
        oky = ((LangBase) insertBean.getValue("langbase")).getString("IC");
      }
      cancel = cancel.trim();
      oky = oky.trim();
      if (action.equalsIgnoreCase(cancel)) {
        dispose();
      } else if (action.equalsIgnoreCase(oky)) {
        insertBean.choiceMade = true;
        insertBean.accepted = true;
        dispose();
      }
    }

    /**
     * The listener sits on the dialog, both buttons and both checkboxes, so Enter on a checkbox
     * also accepts. Escape closes without accepting.
     */
    public void keyPressed(java.awt.event.KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        if (!e.getComponent().equals(insertBean.cancelButton)) {
          insertBean.accepted = true;
          insertBean.choiceMade = true;
        }
        dispose();
      }
    }

    public void keyReleased(java.awt.event.KeyEvent e) {
    }

    public void keyTyped(java.awt.event.KeyEvent e) {
    }

  }

}
