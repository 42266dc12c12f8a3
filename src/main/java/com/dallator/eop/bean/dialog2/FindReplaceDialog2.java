/*
 * Runs a modal find-and-replace dialog over an editor, handing every search and replacement to a
 * FindReplacer and reporting misses in a message dialog. The constructor builds the form and
 * restores the match-case, whole-word and direction choices from the editor's properties. It then
 * wires one action listener to the four buttons and one key listener to the input components.
 * Closing through the window's close box writes those choices back and saves preferences. Cancel,
 * Escape and the close box all copy the find field into findText. The three action buttons stay
 * disabled while the find field is empty, rechecked after each key release.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.colorpicker.MessageDialog;
import com.dallator.eop.editor.util.FindReplacer;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class FindReplaceDialog2 extends JDialog
{
  protected MessageDialog notFoundDialog = null;
  protected EditorSettings editor = null;
  protected JButton cancelButton = null;
  protected JTextField findField = null;
  protected JTextField replaceField = null;
  protected ButtonGroup directionGroup = null;
  protected JRadioButton upButton = null;
  protected JRadioButton downButton = null;
  protected JRadioButton allButton = null;
  protected JCheckBox matchCaseBox = null;
  protected JCheckBox wholeWordBox = null;
  protected JButton findNextButton = null;
  protected JButton replaceButton = null;
  protected JButton replaceAllButton = null;
  /**
   * Holds the prefilled search text on entry and the find field's contents after the dialog
   * closes, so the last search string outlives the dialog.
   */
  public String findText;

  protected FindReplacer searcher = null;

  public FindReplaceDialog2(EditorSettings editor, FindReplacer searcher, String findText)
  {
    super(editor.getFrame(),(editor.getLang().getString("FIND_RPL")),true);
    this.editor = editor;
    this.findText = findText;
    this.searcher = searcher;

    GridBagLayout gridbag = new GridBagLayout();
    // One constraints object is reused for every component. GridBagLayout.setConstraints keeps its
    // own copy, so later changes don't move components already placed, but each section must reset
    // any field the previous one changed.
    GridBagConstraints c = new GridBagConstraints();

    c.gridwidth = 1;
    c.gridheight = 1;
    c.fill = GridBagConstraints.NONE;
    c.ipadx = 0;
    c.ipady = 0;

    c.insets = new Insets(5, 5, 5, 5);
    c.anchor = GridBagConstraints.WEST;

    c.weightx = 0.0;
    c.weighty = 0.0;

    getContentPane().setLayout(gridbag);

    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        // Any failure while setting or saving preferences is ignored, so the dialog still records
        // findText and closes.
        try
        {
          // Choices are persisted only on this path; Cancel and Escape dispose without firing
          // windowClosing, so they don't save.
          FindReplaceDialog2.this.editor.getProperties().setProperty("finddlgmatchcase",
                          new Boolean(matchCaseBox.isSelected()).toString());
          FindReplaceDialog2.this.editor.getProperties().setProperty("finddlgwholeword",
                          new Boolean(wholeWordBox.isSelected()).toString());
          // Down is the fallback, so with neither All nor Up selected the direction is stored as
          // "down".
          String direction = "down";
          if(allButton.isSelected())
            direction = "all";
          else if(upButton.isSelected())
            direction = "up";
          FindReplaceDialog2.this.editor.getProperties().setProperty("finddlgdirection", direction);
          FindReplaceDialog2.this.editor.saveUserPreferences();
        }
        catch(Exception ex)
        {
        }
        FindReplaceDialog2.this.findText = findField.getText();
        dispose();
      }
    });

    //// first entry line ////

    JLabel label = new JLabel(this.editor.getLang().getString("FIND_WHAT"));

    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 1;
    gridbag.setConstraints(label, c);
    getContentPane().add(label);

    findField = new JTextField(40);

    c.gridx = 1;
    c.gridy = 1;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.EAST;
    gridbag.setConstraints(findField, c);
    getContentPane().add(findField);
    // The prefilled text is selected in full so that typing replaces it.
    if(this.findText != null)
    {
      findField.setText(this.findText);
      findField.select(0,this.findText.length());
    }

    //// second entry line ////

    label = new JLabel(this.editor.getLang().getString("RPL_WITH"));

    // Row 1 left weightx at 1.0 and anchor at EAST for its field, so both are put back for this
    // row's label.
    c.gridheight = 1;
    c.gridx = 0;
    c.gridy = 2;
    c.weightx = 0.0;
    c.anchor = GridBagConstraints.WEST;
    gridbag.setConstraints(label, c);
    getContentPane().add(label);

    replaceField = new JTextField(40);

    c.gridx = 1;
    c.gridy = 2;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.EAST;
    gridbag.setConstraints(replaceField, c);
    getContentPane().add(replaceField);

    //// third entry line ////

    JPanel saveButtonPanel = new JPanel();
    GridLayout saveButtonLayout = new GridLayout(4,1); // rows, cols
    saveButtonLayout.setVgap(5);
    saveButtonPanel.setLayout(saveButtonLayout);

    findNextButton = new JButton((this.editor.getLang().getString("FIND_NXT")));
    saveButtonPanel.add(findNextButton);

    replaceButton = new JButton((this.editor.getLang().getString("RPL")));
    saveButtonPanel.add(replaceButton);

    replaceAllButton = new JButton((this.editor.getLang().getString("RPL_ALL")));
    saveButtonPanel.add(replaceAllButton);

    cancelButton = new JButton((this.editor.getLang().getString("BTN_CANCEL")));
    saveButtonPanel.add(cancelButton);

    // With no search text the three actions start disabled; keyReleased keeps this in step
    // afterwards.
    if(findField.getText().length()>0)
    {
      findNextButton.setEnabled(true);
      replaceButton.setEnabled(true);
      replaceAllButton.setEnabled(true);
    }
    else
    {
      findNextButton.setEnabled(false);
      replaceButton.setEnabled(false);
      replaceAllButton.setEnabled(false);
    }

    c.gridx = 2;
    c.gridy = 1;
    // The button column sits right of both entry rows and spans three rows.
    c.gridheight = 3;
    c.weightx = 0.0;
    c.anchor = GridBagConstraints.EAST;
    gridbag.setConstraints(saveButtonPanel, c);
    getContentPane().add(saveButtonPanel);

    //// fourth entry line ////

    JPanel checkBoxPanel = new JPanel();

    GridLayout experimentLayout = new GridLayout(2,1); // rows, cols
    experimentLayout.setVgap(5);
    checkBoxPanel.setLayout(experimentLayout);


    matchCaseBox = new JCheckBox(this.editor.getLang().getString("MATCH_CASE"));
    checkBoxPanel.add(matchCaseBox);
    // Saved values are compared case-insensitively to "true"; a missing property leaves the box
    // unchecked.
    if(this.editor.getProperties().getProperty("finddlgmatchcase")!=null)
    {
      matchCaseBox.setSelected(this.editor.getProperties().getProperty("finddlgmatchcase").equalsIgnoreCase("true"));
    }
    wholeWordBox = new JCheckBox( this.editor.getLang().getString("FWW"));
    checkBoxPanel.add(wholeWordBox);
    if(this.editor.getProperties().getProperty("finddlgwholeword")!=null)
    {
      wholeWordBox.setSelected(this.editor.getProperties().getProperty("finddlgwholeword").equalsIgnoreCase("true"));
    }

    c.gridx = 0;
    c.gridy = 3;
    c.anchor = GridBagConstraints.WEST;
    gridbag.setConstraints(checkBoxPanel, c);
    getContentPane().add(checkBoxPanel);

    //// fifth entry line ////

    JPanel directionPanel = new JPanel();
    directionPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    directionGroup = new ButtonGroup();

    JLabel directionLabel = new JLabel(this.editor.getLang().getString("DIR"));
    directionPanel.add(directionLabel);

    upButton = new JRadioButton(this.editor.getLang().getString("UP"), false);
    directionGroup.add(upButton);
    directionPanel.add(upButton);

    downButton = new JRadioButton(this.editor.getLang().getString("DWN"), true);
    directionGroup.add(downButton);
    directionPanel.add(downButton);

    // All is created selected, but ButtonGroup deselects a selected button added after another
    // selection. Down therefore stays the default unless a saved direction says otherwise.
    allButton = new JRadioButton(this.editor.getLang().getString("ALL"), true);
    allButton.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent fe)
        {
            // Only a change to selected matters: choosing All copies the toolbar's limit into the
            // searcher.
            if ( fe.getStateChange() ==  ItemEvent.SELECTED )
            {
                FindReplaceDialog2.this.searcher.setLimit(FindReplaceDialog2.this.editor.getToolbar().getLimit());
            }
        }
    });
    directionGroup.add(allButton);
    directionPanel.add(allButton);

    if(this.editor.getProperties().getProperty("finddlgdirection")!=null)
    {
      String direction = this.editor.getProperties().getProperty("finddlgdirection");
      // An unrecognised saved direction leaves the default in place.
      if(direction.equalsIgnoreCase("up"))
        upButton.setSelected(true);
      else if(direction.equalsIgnoreCase("down"))
        downButton.setSelected(true);
      else if(direction.equalsIgnoreCase("all"))
        allButton.setSelected(true);
    }

    c.gridx = 1;
    c.gridy = 3;
    c.anchor = GridBagConstraints.EAST;
    gridbag.setConstraints(directionPanel, c);
    getContentPane().add(directionPanel);

    //// add action listeners and layout components ////

    FindReplaceActionListener buttonListener = new FindReplaceActionListener();

    // One listener serves all four buttons and tells them apart by event source.
    cancelButton.addActionListener(buttonListener);
    replaceButton.addActionListener(buttonListener);
    replaceAllButton.addActionListener(buttonListener);
    findNextButton.addActionListener(buttonListener);

    FindReplaceKeyListener keyListener = new FindReplaceKeyListener();

    // The text fields, the Up and Down buttons and the match-case box get Escape, Enter and the
    // enable check.
    findField.addKeyListener(keyListener);
    replaceField.addKeyListener(keyListener);
    upButton.addKeyListener(keyListener);
    downButton.addKeyListener(keyListener);
    matchCaseBox.addKeyListener(keyListener);

    pack();
    setResizable(false);
  }

  /**
   * Keeps the typed search text in findText before disposing, so cancelling still remembers it;
   * preferences are not saved on this path.
   */
  void cancel()
  {
    findText = findField.getText();
    dispose();
  }

  void findNext()
  {
    // The direction buttons share a group, so only one of these three searches runs. Down and All
    // search forward and pass the All state last, false for Down and true for All; Up searches
    // backward without it. A false result shows CNT_FIND followed by the quoted text, so searching
    // for abc ends the message with "abc".
    if (downButton.isSelected() &&
        (searcher.searchForward(findField.getText(),
            matchCaseBox.isSelected(),
            wholeWordBox.isSelected(),
            allButton.isSelected())==false))
    {
        this.notFoundDialog = new MessageDialog(
                                this.editor,
                                (this.editor.getLang().getString("FIND_RPL")),
                                (this.editor.getLang().getString("CNT_FIND")+" \""+
                                findField.getText()+"\""));
        this.notFoundDialog.show();
    }
    if (upButton.isSelected() &&
        (searcher.searchBackward(findField.getText(),
            matchCaseBox.isSelected(),
            wholeWordBox.isSelected())==false))
    {
        this.notFoundDialog = new MessageDialog(
                                this.editor,
                                (this.editor.getLang().getString("FIND_RPL")),
                                (this.editor.getLang().getString("CNT_FIND")+" \""+
                                findField.getText()+"\""));
        this.notFoundDialog.show();
    }
    if (allButton.isSelected() &&
        (searcher.searchForward(findField.getText(),
            matchCaseBox.isSelected(),
            wholeWordBox.isSelected(),
            allButton.isSelected())==false))
    {
        this.notFoundDialog = new MessageDialog(
                                this.editor,
                                (this.editor.getLang().getString("FIND_RPL")),
                                (this.editor.getLang().getString("CNT_FIND")+" \""+
                                findField.getText()+"\""));
        this.notFoundDialog.show();
    }
  }

  void replace()
  {
    // The fourth argument is downButton's state, so it is false for both Up and All; the All state
    // goes separately as the last argument.
    if(searcher.replaceNext(findField.getText(), replaceField.getText(),
        matchCaseBox.isSelected(),  downButton.isSelected(),
        wholeWordBox.isSelected(),allButton.isSelected()) ==false)
    {
        this.notFoundDialog = new MessageDialog(
                                this.editor,
                                (this.editor.getLang().getString("FIND_RPL")),
                                (this.editor.getLang().getString("CNT_FIND")+" \""+
                                findField.getText()+"\""));
        this.notFoundDialog.show();
    }
  }

  void replaceAll()
  {
    // The fourth argument is always true whatever direction is selected, and no message is shown
    // whatever the result.
    searcher.replaceAll(findField.getText(), replaceField.getText(),
                         matchCaseBox.isSelected(),
                         true, wholeWordBox.isSelected());
  }

  class FindReplaceKeyListener implements KeyListener
  {
    /** Handle the key-pressed event from the input components. */
    public void keyPressed(KeyEvent e)
    {
      // check if it is really the Escape Key that was pressed
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
      {
        findText = findField.getText();
        dispose();
      }
      else if (e.getKeyCode()== KeyEvent.VK_ENTER)
      {
        // Enter is handled according to the component that received it: Cancel closes like
        // cancel(), each action button runs its own action, and any other component does nothing.
        if (e.getComponent().equals(cancelButton))
        {
          findText = findField.getText();
          dispose();
        }
        else
        {
          // the find next button fires
          if (e.getComponent().equals(findNextButton))
          {
            findNext();
          }
          // the second button fires
          if (e.getComponent().equals(replaceButton))
          {
            replace();
          }
          // the third button fires
          if (e.getComponent().equals(replaceAllButton))
          {
            replaceAll();
          }
        }
      }
    }

    /** Key-typed events are not used. */
    public void keyTyped(KeyEvent e)
    {
    }

    public void keyReleased(KeyEvent e)
    {
      // Runs after every key release on any listened component, but only the find field's text
      // decides whether the actions are enabled.
      if(findField.getText().length()>0)
      {
        findNextButton.setEnabled(true);
        replaceButton.setEnabled(true);
        replaceAllButton.setEnabled(true);
      }
      else
      {
        findNextButton.setEnabled(false);
        replaceButton.setEnabled(false);
        replaceAllButton.setEnabled(false);
      }
    }
  }

  class FindReplaceActionListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      // Sources are compared by identity; the checks are separate ifs, but an event has one
      // source, so only one action runs.
      Object target = e.getSource();
      // the cancel button fires
      if (target == cancelButton)
      {
        cancel();
      }
      // the find next button fires
      if (target == findNextButton)
      {
        findNext();
      }
      // the second button fires
      if (target == replaceButton)
      {
        replace();
      }
      // the third button fires
      if (target == replaceAllButton)
      {
        replaceAll();
      }
    }
  }
}
