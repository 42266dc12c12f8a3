/*
 * Asks through a modal dialog whether to split into columns or rows and how many parts to make,
 * then writes the answer into this property store. isReady builds SplitDialog on first use and
 * keeps it in the dialog field, so the radio button and spinner choices persist between calls.
 * isReady shows the dialog, which blocks until it is disposed, then reads the accepted flag and
 * the controls. SplitDialog creates the radio buttons, label and buttons and stores them straight
 * into this command's fields, so those fields stay null until the first dialog has been built.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.bean.colorpicker.MessageDialog;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class SplitDialogCommand extends PropertyStore {
  /**
   * Insets are in pixels; spacingY / 3 gives 1 in integer division. maxSplitNr is the upper bound
   * of the spinner.
   */
  final int spacingX = 3, spacingY = 3, maxSplitNr = 100;
  protected SplitDialog dialog = null;

  protected MessageDialog errorDialog = null;
  ButtonGroup splitGroup = new ButtonGroup();
  JRadioButton colRadio = null;
  JRadioButton rowRadio = null;
  JLabel countLabel = null;
  /**
   * The model starts at 2, with a range of 2 to maxSplitNr (100) and a step of 1.
   */
  JSpinner splitSpinner = new JSpinner(new SpinnerNumberModel(2, 2, maxSplitNr, 1));
  PropertyStore owner = null;
  Hashtable settings;
  EditorSettings application;

  JButton okButton = null;
  JButton cancelButton = null;

  /**
   * Set to true only by SplitDialog after validation passes; isReady resets it on every call.
   */
  boolean accepted = false;

  /**
   * Returns true only when the user confirmed with a valid count. Reads the frame, langbase and
   * application properties.
   */
  public boolean isReady() {
    String title;

    application = (EditorSettings) getValue("application");
    title = ((LangBase) getValue("langbase")).getString("SPLT");

    // The title is used only when the dialog is first built; later calls reuse the same dialog
    // along with its control state.
    if (dialog == null) dialog = new SplitDialog(this, (Frame) getValue("frame"), title);
    // Reset before showing, so a confirmation from an earlier call cannot carry into this one.
    accepted = false;
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent((Frame) getValue("frame"), dialog);
    // The dialog is modal, so show blocks here until OK, Cancel, Escape or a window close disposes
    // it.
    dialog.show();

    if (accepted) {
      if (colRadio.isSelected()) {
        setValue("splitType", "Col");
      } else {
        setValue("splitType", "Row");
      }
      // Stored as a decimal string; for example, a spinner value of 5 becomes "5".
      setValue("splitNr", ((Integer) splitSpinner.getValue()).toString());
    }
    // Written whether or not the user confirmed.
    setValue("customcolor", application.getItems());
    return accepted;
  }


  /**
   * Builds the controls into the command's fields and handles OK, Cancel and the keyboard
   * shortcuts.
   */
  static class SplitDialog extends JDialog implements ActionListener, KeyListener {
    final SplitDialogCommand command;

    SplitDialog(final SplitDialogCommand command, Frame owner, String title) {
      super(owner, title, true);

      this.command = command;

      command.settings = new Hashtable();

      addWindowListener(
          new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
              dispose();
            }
          }
      );

      // Columns starts selected, which matches the column prompt that the count label is created
      // with.
      command.colRadio = new JRadioButton(((LangBase) command.getValue("langbase")).getString("SPLT_COL"), true);
      command.rowRadio = new JRadioButton(((LangBase) command.getValue("langbase")).getString("SPLT_ROW"), false);
      command.splitGroup.add(command.colRadio);
      command.splitGroup.add(command.rowRadio);

      command.okButton = new JButton("   " + ((LangBase) command.getValue("langbase")).getString("BTN_OK") + "   ");
      command.cancelButton = new JButton("   " + ((LangBase) command.getValue("langbase")).getString("BTN_CANCEL") + "   ");
      command.okButton.addActionListener(this);
      command.cancelButton.addActionListener(this);

      // Each of these listeners runs on both selection and deselection and ignores which one
      // occurred. Because the button group deselects the old button before selecting the new one,
      // the label ends up with the prompt of the newly selected button.
      command.colRadio.addItemListener(
          new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
              command.countLabel.setText(((LangBase) command.getValue("langbase")).getString("SPLT_NR_COL"));
            }
          }
      );
      command.rowRadio.addItemListener(
          new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
              command.countLabel.setText(((LangBase) command.getValue("langbase")).getString("SPLT_NR_ROW"));
            }
          }
      );
      // Enter and Escape on each of these components are handled by keyPressed.
      command.okButton.addKeyListener(this);
      command.cancelButton.addKeyListener(this);
      command.colRadio.addKeyListener(this);
      command.rowRadio.addKeyListener(this);
      command.splitSpinner.addKeyListener(this);

      GridBagLayout gb = new GridBagLayout();
      GridBagConstraints gc = new GridBagConstraints();
      getContentPane().setLayout(gb);


      // insert radiobox
      gc.anchor = GridBagConstraints.WEST;
      // REMAINDER ends the row, so each radio button sits on its own line.
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.weightx = 1.0;
      // Insets are top, left, bottom, right, which here gives 3, 3, 3 and 0 pixels.
      gc.insets = new Insets(command.spacingX, command.spacingY, command.spacingX, 0);
      gb.setConstraints(command.colRadio, gc);
      getContentPane().add(command.colRadio);

      gc.gridwidth = 1;
      gc.weightx = 0.0;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.weightx = 1.0;
      gc.insets = new Insets(command.spacingX, command.spacingY, command.spacingX, 0);
      gb.setConstraints(command.rowRadio, gc);
      getContentPane().add(command.rowRadio);

      gc.gridwidth = 1;
      gc.weightx = 0.0;
      command.countLabel = new JLabel(((LangBase) command.getValue("langbase")).getString("SPLT_NR_COL"));
      // spacingY / 3 is 1, so the label row gets a 1-pixel gap above and below.
      gc.insets = new Insets(command.spacingY / 3, command.spacingX, command.spacingY / 3, 0);
      gc.anchor = GridBagConstraints.WEST;
      gc.weightx = 0.0;
      // A gridwidth of 1 keeps the label and the spinner on the same row.
      gc.gridwidth = 1;
      gb.setConstraints(command.countLabel, gc);
      getContentPane().add(command.countLabel);

      gc.weightx = 0.4;
      gc.weighty = 1.0;
      gc.fill = GridBagConstraints.BOTH;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gb.setConstraints(command.splitSpinner, gc);
      getContentPane().add(command.splitSpinner);

      JPanel p = new JPanel();
      p.add(command.okButton);
      p.add(command.cancelButton);

      // Constraints carry over from the spinner: gridwidth REMAINDER and anchor WEST remain, so
      // the button panel takes a row of its own, aligned left and not stretched.
      gc.fill = GridBagConstraints.NONE;
      gc.weightx = 0.0;
      gc.insets = new Insets(command.spacingY, 0, command.spacingY / 3, 0);
      gb.setConstraints(p, gc);
      getContentPane().add(p);

      // Packs the dialog to its preferred sizes, then fixes that size.
      pack();
      setResizable(false);
    }

    /**
     * Returns false after showing an error message when reading the spinner value throws
     * NumberFormatException or when the value is zero or below; otherwise returns true.
     */
    private boolean isValidSplitNr() {
      Integer value = null;
      try {
        value = (Integer) command.splitSpinner.getValue();
      } catch (NumberFormatException nfe) {
        String otxt;

        // Compares the label text with the column prompt by reference (==). A match picks the
        // column message key, and anything else picks the row key.
        if (command.countLabel.getText() == ((LangBase) command.getValue("langbase")).getString("SPLT_NR_COL")) {
          otxt = ((LangBase) command.getValue("langbase")).getString("CCV");
        } else {
          otxt = ((LangBase) command.getValue("langbase")).getString("RCV");
        }

        // The message dialog uses the WTL title and is shown before returning false, so the split
        // dialog stays open.
        command.errorDialog = new MessageDialog((EditorSettings) command.getValue("application"),
            ((LangBase) command.getValue("langbase")).getString("WTL"), otxt);
        command.errorDialog.show();
        return false;
      }

      if (value.intValue() <= 0) {
        String otxt;

        if (command.countLabel.getText() == ((LangBase) command.getValue("langbase")).getString("SPLT_NR_COL")) {
          otxt = ((LangBase) command.getValue("langbase")).getString("CCGTZ");
        } else {
          otxt = ((LangBase) command.getValue("langbase")).getString("RCGTZ");
        }
        command.errorDialog = new MessageDialog((EditorSettings) command.getValue("application"),
            ((LangBase) command.getValue("langbase")).getString("WTL"), otxt);
        command.errorDialog.show();
        return false;
      }
      return true;
    }

    /**
     * The button texts are padded with three spaces on each side, and their action command
     * defaults to that text. Both sides are therefore trimmed before the case-insensitive match;
     * for example, a label L shown as "   L   " trims back to L.
     */
    public void actionPerformed(ActionEvent e) {
      String caption = new String(e.getActionCommand()).trim();
      String ok = new String(((LangBase) command.getValue("langbase")).getString("BTN_OK"));
      String can = new String(((LangBase) command.getValue("langbase")).getString("BTN_CANCEL"));

      ok = ok.trim();
      can = can.trim();

      if (caption.equalsIgnoreCase(ok)) {
        if (isValidSplitNr()) {
          // accepted is set only after validation passes, so an invalid count leaves the dialog
          // open and unconfirmed.
          command.accepted = true;
          dispose();
        }
      } else if (caption.equalsIgnoreCase(can)) {
        dispose();
      }
    }

    /**
     * Escape always closes without confirming. Enter on the Cancel button also closes without
     * confirming, while Enter on any other listened component (OK, either radio button or the
     * spinner) validates and confirms just as OK does.
     */
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        if (e.getComponent().equals(command.cancelButton)) {
          dispose();
        } else {
          if (isValidSplitNr()) {
            command.accepted = true;
            dispose();
          }
        }
      }
    }

    public void keyReleased(KeyEvent e) {}

    public void keyTyped(KeyEvent e) {}
  }

}
