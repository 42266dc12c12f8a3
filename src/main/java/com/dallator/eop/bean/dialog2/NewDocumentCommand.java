/*
 * Asks the user to confirm starting a new document in a modal OK/Cancel dialog. isReady builds the
 * dialog on its first call, resets confirmed, centres and shows it, and returns the flag once the
 * dialog is disposed. The nested dialog sets confirmed only for OK or Enter, and it stores the
 * label and buttons it builds in the outer object's fields.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NewDocumentCommand extends com.dallator.eop.bean.custom.PropertyStore
{
  final int gapSmall = 3;
  /**
   * Used as the top inset that separates the button row from the message.
   */
  final int gridSpacing = 3;
  final int defaultWidth = 100;

  JLabel messageLabel;

  protected NewDocumentDialog dialog = null;

  com.dallator.eop.bean.custom.PropertyStore dialogOwner = null;

  Hashtable table;

  JButton okButton = null;
  JButton cancelButton = null;

  /**
   * Cleared before every showing, so closing the window or pressing Escape yields false.
   */
  boolean confirmed = false;

  public boolean isReady()
  {
    // The title is looked up on every call but used only the first time, when the dialog is built;
    // the same dialog is reused afterwards.
    String title= ((LangBase)getValue("langbase")).getString("NEW_DOC");
    if (dialog == null)
    {
      dialog = new NewDocumentDialog(this, (Frame)getValue("frame"), title);
    }
    dialog.setVisible(false);
    confirmed = false;
    CustomDialogUtil.centerOnComponent((Frame)getValue("frame"),dialog);
    // Blocks until a handler disposes the modal dialog.
    dialog.show();
    return confirmed;
  }

  static class NewDocumentDialog extends JDialog implements ActionListener, KeyListener
  {
    private final NewDocumentCommand command;

    NewDocumentDialog(NewDocumentCommand command, Frame frame, String title)
    {
      super(frame, title, true);
      this.command = command;
      command.table = new Hashtable();
      addWindowListener(new WindowAdapter()
      {
        public void windowClosing(WindowEvent e)
        {
          dispose();
        }
      });

      addKeyListener(this);

      command.messageLabel = new JLabel(((LangBase)command.getValue("langbase")).getString("NEW_DOC_DLG"));
      command.okButton = new JButton("   "+((LangBase)command.getValue("langbase")).getString("BTN_OK")+"   ");
      command.cancelButton = new JButton("   "+((LangBase)command.getValue("langbase")).getString("BTN_CANCEL")+"   ");

      command.okButton.addActionListener(this);
      command.cancelButton.addActionListener(this);
      command.okButton.addKeyListener(this);
      command.cancelButton.addKeyListener(this);

      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();

      getContentPane().setLayout(gridbag);

      c.insets = new Insets(1, 3, 1, 0);

      // REMAINDER ends the row for each component, so the message and the button panel stack in
      // one column.
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.anchor = GridBagConstraints.WEST;

      c.weightx = 0.0;
      gridbag.setConstraints(command.messageLabel, c);
      getContentPane().add(command.messageLabel);

      JPanel p = new JPanel();

      p.add(command.okButton);
      p.add(command.cancelButton);

      // The button row takes all extra vertical space; setConstraints has already copied the
      // label's constraints, so changing c doesn't affect it.
      c.weighty = 1.0;
      c.insets = new Insets(command.gridSpacing, 0, 1, 0);
      gridbag.setConstraints(p, c);
      getContentPane().add(p);
      pack();
      setResizable(false);
    }
    public void actionPerformed(ActionEvent e)
    {
      // Buttons carry three spaces on each side of their label, and a JButton's action command
      // defaults to its text. Trimming makes "   OK   " match a BTN_OK of "OK". A command matching
      // neither string leaves the dialog open.
      String ctrl = new String(e.getActionCommand()).trim();
      String s = new String(((LangBase)command.getValue("langbase")).getString("BTN_OK"));
      String s2 = new String(((LangBase)command.getValue("langbase")).getString("BTN_CANCEL"));
      String l = s.trim();
      String l2 = s2.trim();
      if (ctrl.equalsIgnoreCase(l))
      {
        command.confirmed = true;
        dispose();
      }
      else if (ctrl.equalsIgnoreCase(l2))
      {
        dispose();
      }
    }

    /** Handle the key-pressed event from the dialog and its buttons. */
    public void keyPressed(KeyEvent e)
    {
      // check if it is really the Escape Key that was pressed
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
      {
        dispose();
      }
      else if (e.getKeyCode()== KeyEvent.VK_ENTER)
      {
        // Enter confirms from anywhere except the Cancel button, including the dialog itself.
        if (e.getComponent().equals(command.cancelButton))
        {
          dispose();
        }
        else
        {
          command.confirmed = true;
          dispose();
        }
      }
    }

    /** Key-released events are not used. */
    public void keyReleased(KeyEvent e)
    {
    }

    /** Key-typed events are not used. */
    public void keyTyped(KeyEvent e)
    {
    }
  }
}
