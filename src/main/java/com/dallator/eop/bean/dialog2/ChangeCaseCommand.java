/*
 * Asks the user how to change letter case through a modal dialog and records the choice. isReady
 * builds the dialog once, shows it, and after it closes stores the chosen option's number under
 * "mode", but only if the user confirmed. The nested dialog reports its outcome by setting the
 * outer object's confirmed flag. "frame" and "langbase" must be set before isReady runs, because
 * the dialog takes its owner and all its labels from them.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ChangeCaseCommand extends  com.dallator.eop.bean.custom.PropertyStore
{
  /**
   * Created on first use and then reused, so the last chosen option stays selected the next time
   * the dialog opens.
   */
  protected ChangeCaseDialog dialog = null;

  JButton cancelButton = null;
  JButton okButton = null;

  /**
   * Set only by OK or by Enter; isReady clears it before each showing, so closing the window or
   * pressing Escape counts as cancel.
   */
  boolean confirmed = false;
  private boolean modified = false;

  public boolean isReady()
  {
    Frame frame = (Frame)getValue("frame");
    if (dialog == null)
    {
      dialog = new ChangeCaseDialog(this, frame, ((LangBase)getValue("langbase")).getString("CHANGECASE_TTL"));
    }
    dialog.setVisible(false);
    confirmed = false;
    CustomDialogUtil.centerOnComponent(frame,dialog);
    // The dialog is modal, so show blocks until a handler disposes it and the check below sees the
    // final answer.
    dialog.show();
    if(confirmed)
    {
        // The action command is the option's number as text, so choosing the third option stores
        // Integer 3. A selection always exists because the first option starts selected.
        setValue("mode", new Integer(dialog.caseGroup.getSelection().getActionCommand()));
    }
    return confirmed;
  }

  static class ChangeCaseDialog extends JDialog implements ActionListener, KeyListener
  {
    ButtonGroup caseGroup;

    private final ChangeCaseCommand command;

    ChangeCaseDialog(ChangeCaseCommand command, Frame frame, String title)
    {
      super(frame, title, true);
      this.command = command;
      caseGroup = new ButtonGroup();

      addWindowListener(new WindowAdapter()
      {
        public void windowClosing(WindowEvent e)
        {
          dispose();
        }
      });

      addKeyListener(this);

      getContentPane().setLayout(new BorderLayout());

      getContentPane().add(createCasePanel(), BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

      pack();
      setResizable(false);
    }

    /**
     * Adding the button to caseGroup makes the options mutually exclusive; STR is a language key
     * and num becomes the action command that isReady reads back.
     */
    void addRadioButton(final String STR, String num, JPanel p, boolean isSelected)
    {
        String label = ((LangBase)command.getValue("langbase")).getString(STR);
        JRadioButton button = new JRadioButton(label);
        button.setActionCommand(num);
        button.setToolTipText(label);
        button.setSelected(isSelected);
        p.add(button);
        caseGroup.add(button);
    }

    private JPanel createCasePanel()
    {
        JPanel casePanel= new JPanel(new GridLayout(4, 1));
        addRadioButton("LOWERCASE", "1", casePanel, true);
        addRadioButton("UPPERCASE", "2", casePanel, false);
        addRadioButton("TITLECASE", "3", casePanel, false);
        addRadioButton("TOGGLECASE", "4", casePanel, false);
        return casePanel;
    }

    private JPanel createButtonPanel()
    {
      // Labels are padded with three spaces on each side; actionPerformed trims them again before
      // comparing.
      command.cancelButton = new JButton("   "+((LangBase)command.getValue("langbase")).getString("BTN_CANCEL")+"   ");
      command.okButton = new JButton("   "+((LangBase)command.getValue("langbase")).getString("BTN_OK")+"   ");

      command.cancelButton.addActionListener(this);
      command.cancelButton.addKeyListener(this);
      command.okButton.addActionListener(this);
      command.okButton.addKeyListener(this);

      JPanel newDocumentButtonPanel = new JPanel();
      newDocumentButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

      newDocumentButtonPanel.add(command.okButton);
      newDocumentButtonPanel.add(command.cancelButton);

      return newDocumentButtonPanel;
    }

    public void actionPerformed(ActionEvent e)
    {
      // A JButton's action command defaults to its text, so trimming lets the padded OK label
      // match BTN_OK; any other button just closes without confirming.
      String ctrl = new String(e.getActionCommand()).trim();
      String l= new String(((LangBase)command.getValue("langbase")).getString("BTN_OK")).trim();
      if (ctrl.equalsIgnoreCase(l))
      {
        command.confirmed = true;
      }
      dispose();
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
        // Enter confirms from the dialog or the OK button and cancels only when the Cancel button
        // has focus.
        if (!e.getComponent().equals(command.cancelButton))
        {
          command.confirmed = true;
        }
        dispose();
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
