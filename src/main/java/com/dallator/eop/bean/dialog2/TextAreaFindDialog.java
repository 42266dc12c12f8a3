/*
 * A modal find-and-replace dialog that works on a JTextArea, searching its text and selecting or
 * replacing matches. ActionHandler and KeyHandler pass button clicks and keys to findNext, replace
 * and replaceAll, and each of these ends in selectNextMatch. That method starts from the area's
 * selection, gets an offset from indexOfMatch and selects the match. The search is shaped by
 * shared state: anchorPosition bounds a wrapped search, wrapped records a restart from the far
 * end, notFound suppresses selection after a miss, and replacing disables wrapping. Each way of
 * closing stores the find field's text in searchText.
 */
package com.dallator.eop.bean.dialog2;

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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.colorpicker.MessageDialog;

/**
 * Description:  class representing the find/replace dialog
 */

public class TextAreaFindDialog extends JDialog implements ItemListener {

   //Variables
   protected MessageDialog messageDialog = null;
   protected EditorSettings context = null;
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
   protected JTextArea textArea = null;
   /**
    * Starts as the initial text; after any close path it holds what was last in the find field.
    */
   public String searchText;
   /**
    * A document Position, so it moves with edits made before it; set at the area's selection start
    * and checked against match offsets only while All is selected.
    */
   private Position anchorPosition;
   /**
    * Marks that indexOfMatch already restarted from the far end during this search; cleared by a
    * final miss or by reaching the anchor.
    */
   private boolean wrapped = false;
   /**
    * After a miss, selectNextMatch keeps returning false until keyTyped, itemStateChanged or
    * replaceAll clears this flag.
    */
   private boolean notFound = false;
   /**
    * True during replace and replaceAll, false during findNext; it stops indexOfMatch from
    * wrapping, so the replaceAll loop can end.
    */
   private boolean replacing = false;

   public TextAreaFindDialog(EditorSettings context, JTextArea textArea, String initialText) {
      // A modal dialog owned by the context's frame, with all text drawn from context.getLang().
      super(context.getFrame(), context.getLang().getString("FIND_RPL"), true);
      this.context = context;
      this.textArea = textArea;
      searchText = initialText;

      GridBagLayout gridbag = new GridBagLayout();
      // The same constraints object is edited and reused for each cell. setConstraints keeps its
      // own copy, but fields left unchanged carry into later cells.
      GridBagConstraints con =  new GridBagConstraints();
      con.gridwidth = 1;
      con.gridheight = 1;
      con.fill = GridBagConstraints.NONE;
      con.ipadx = 0;
      con.ipady = 0;
      con.insets = new Insets(5,5,5,5);
      con.anchor = GridBagConstraints.WEST;
      con.weightx = 0;
      con.weighty = 0;
      this.getContentPane().setLayout(gridbag);
      // Closing the window saves the find text just as cancel does.
      this.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            searchText = findField.getText();
            dispose();
         }});

      JLabel label;

      label = new JLabel(this.context.getLang().getString("FIND_WHAT"));
      con.gridx = 0;
      con.gridy = 1;
      con.gridwidth = 1;
      gridbag.setConstraints(label, con);
      this.getContentPane().add(label);

      findField = new JTextField(40);
      con.gridx = 1;
      con.gridy = 1;
      con.weightx = 1;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.anchor = GridBagConstraints.EAST;
      gridbag.setConstraints(findField, con);
      this.getContentPane().add(findField);
      // Initial text is selected so that typing overwrites it.
      if (searchText != null) {
         findField.setText(searchText);
         findField.select(0, searchText.length());
      }

      label = new JLabel(this.context.getLang().getString("RPL_WITH"));
      con.gridheight = 1;
      con.gridx = 0;
      con.gridy = 2;
      con.weightx = 0;
      con.anchor = GridBagConstraints.WEST;
      gridbag.setConstraints(label, con);
      this.getContentPane().add(label);

      replaceField = new JTextField(40);
      con.gridx = 1;
      con.gridy = 2;
      con.weightx = 1;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.anchor = GridBagConstraints.EAST;
      gridbag.setConstraints(replaceField, con);
      this.getContentPane().add(replaceField);

      JPanel buttonPanel = new JPanel();
      GridLayout buttonLayout = new GridLayout(4, 1);
      buttonLayout.setVgap(5);
      buttonPanel.setLayout(buttonLayout);
      findNextButton = new JButton(this.context.getLang().getString("FIND_NXT"));
      buttonPanel.add(findNextButton);
      replaceButton = new JButton(this.context.getLang().getString("RPL"));
      buttonPanel.add(replaceButton);
      replaceAllButton = new JButton(this.context.getLang().getString("RPL_ALL"));
      buttonPanel.add(replaceAllButton);
      cancelButton = new JButton(this.context.getLang().getString("BTN_CANCEL"));
      buttonPanel.add(cancelButton);

      // The action buttons stay disabled while the find field is empty; keyReleased updates them
      // afterwards.
      if (findField.getText().length() > 0) {
         findNextButton.setEnabled(true);
         replaceButton.setEnabled(true);
         replaceAllButton.setEnabled(true);
      } else {
         findNextButton.setEnabled(false);
         replaceButton.setEnabled(false);
         replaceAllButton.setEnabled(false);
      }

      con.gridx = 2;
      con.gridy = 1;
      // The button column spans rows 1 to 3. This gridheight is not reset, so the checkbox and
      // radio panels in row 3 take it too.
      con.gridheight = 3;
      con.weightx = 0;
      con.anchor = GridBagConstraints.EAST;
      gridbag.setConstraints(buttonPanel, con);
      this.getContentPane().add(buttonPanel);

      JPanel checkBoxPanel = new JPanel();
      GridLayout checkLayout = new GridLayout(2, 1);
      checkLayout.setVgap(5);
      checkBoxPanel.setLayout(checkLayout);
      matchCaseBox = new JCheckBox(this.context.getLang().getString("MATCH_CASE"));
      // Both boxes report to itemStateChanged, which clears notFound.
      matchCaseBox.addItemListener(this);
      checkBoxPanel.add(matchCaseBox);
      wholeWordBox = new JCheckBox(this.context.getLang().getString("FWW"));
      wholeWordBox.addItemListener(this);
      checkBoxPanel.add(wholeWordBox);
      con.gridx = 0;
      con.gridy = 3;
      con.anchor = GridBagConstraints.WEST;
      gridbag.setConstraints(checkBoxPanel, con);
      this.getContentPane().add(checkBoxPanel);

      JPanel radioPanel = new JPanel();
      radioPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      directionGroup = new ButtonGroup();
      label = new JLabel(this.context.getLang().getString("DIR"));
      upButton = new JRadioButton(this.context.getLang().getString("UP"), false);
      directionGroup.add(upButton);
      // Down and All both start selected, but ButtonGroup.add deselects All because Down is
      // already selected in the group, so searches begin going down.
      downButton = new JRadioButton(this.context.getLang().getString("DWN"), true);
      directionGroup.add(downButton);
      allButton = new JRadioButton(this.context.getLang().getString("ALL"), true);
      allButton.addItemListener(this);
      downButton.addItemListener(this);
      upButton.addItemListener(this);
      directionGroup.add(allButton);

      radioPanel.add(label);
      radioPanel.add(upButton);
      radioPanel.add(downButton);
      radioPanel.add(allButton);

      con.gridx = 1;
      con.gridy = 3;
      con.anchor = GridBagConstraints.EAST;
      gridbag.setConstraints(radioPanel, con);
      this.getContentPane().add(radioPanel);

      ActionHandler ah = new ActionHandler();
      cancelButton.addActionListener(ah);
      replaceButton.addActionListener(ah);
      replaceAllButton.addActionListener(ah);
      findNextButton.addActionListener(ah);

      // Only the two fields, Up, Down and Match case get the key handler.
      KeyHandler keyHandler = new KeyHandler();
      findField.addKeyListener(keyHandler);
      replaceField.addKeyListener(keyHandler);
      upButton.addKeyListener(keyHandler);
      downButton.addKeyListener(keyHandler);
      matchCaseBox.addKeyListener(keyHandler);
      // The wrap anchor is set on every construction, at the area's current selection start.
      rememberPosition();

      this.pack();
      this.setResizable(false);
   }
   
   void cancel() {
      // Keeps the find text for the caller, then disposes.
      searchText = findField.getText();
      this.dispose();
   }

   void findNext() {
      // A plain find may wrap. If no match is selected, a localized message quoting the find text
      // is shown.
      replacing = false;
      if (!selectNextMatch()) {
         messageDialog = new MessageDialog(context, context.getLang().getString("FIND_RPL"), context.getLang().getString("CNT_FIND") + " \"" + findField.getText() + "\"");
         messageDialog.show();
      }
   }

   void replace() {
      // Keeps replacing true so no wrap occurs. notFound is left as it is, so after a miss Replace
      // keeps failing until a key is typed or an option changes.
      replacing = true;
      if (!replaceCurrent()) {
         messageDialog = new MessageDialog(context, context.getLang().getString("FIND_RPL"), context.getLang().getString("CNT_FIND") + " \"" + findField.getText() + "\"");
         messageDialog.show();
      }
   }

   void replaceAll() {
      // Clears notFound so that a miss from an earlier search doesn't stop the loop before its
      // first replacement.
      notFound = false;
      replacing = true;
      replaceAllMatches();
   }

   //-- ItemListener
   public void itemStateChanged(ItemEvent e) {
      // Changing any option resets notFound, which lets the next search select again.
      if(e.getStateChange() == ItemEvent.SELECTED || e.getStateChange() == ItemEvent.DESELECTED) {
         notFound = false;
      }
   }
   //-- end ItemListener

   private boolean selectNextMatch() {
      String needle = findField.getText();
      String hay = textArea.getText();
      // Begins at the selection start, which equals the caret when nothing is selected.
      int from = textArea.getSelectionStart();
      String sel = textArea.getSelectedText();

      // Lowercasing both strings makes the following indexOf calls ignore case when Match case is
      // off.
      if (!matchCaseBox.isSelected()) {
         hay = hay.toLowerCase();
         needle = needle.toLowerCase();
      }
      // skip past the current match so the next one is found
      if (needle.equalsIgnoreCase(sel)) {
         // Steps one past the selection start going forward and one before it going backward, so
         // the selected match is skipped. Going forward this can find an overlapping match: with
         // "aa" selected at 0 in "aaa", the search from 1 finds 1. A null selection never equals
         // the needle.
         if (downButton.isSelected()) {
            from++;
         } else {
            from--;
         }
      }

      int index = indexOfMatch(needle, hay, from);

      // A miss sets notFound and re-anchors at the selection start for the next search.
      if (index == -1) {
         notFound = true;
         rememberPosition();
         return false;
      } else {
         // While a miss from earlier is still flagged, a match is reported as not found.
         if (notFound) {
            rememberPosition();
            return false;
         } else {
            // The start is set first and the end second. JTextComponent.select raises an end that
            // lies below the start, so this works in both directions. Example: old selection 2..5,
            // match of length 4 at 20: the start call leaves 20..20, then the end call gives
            // 20..24. The caret and its highlight are then shown explicitly.
            textArea.setSelectionStart(index);
            textArea.setSelectionEnd(index + needle.length());
            textArea.getCaret().setVisible(true);
            textArea.getCaret().setSelectionVisible(true);
         }
      }
      return true;
   }

   /**
    * Down uses indexOf; Up and All both use lastIndexOf. origin is the restart point of a wrapped
    * search: 0 going forward, or the text length going backward.
    */
   private int indexOfMatch(String needle, String hay, int from) {
      int origin;
      int index;
      if (downButton.isSelected()) {
         origin = 0;
         index = hay.indexOf(needle, from);
      } else {
         origin = hay.length();
         index = hay.lastIndexOf(needle, from);
      }

      if (index == -1) {
         // wrap around once when searching the whole text
         if (allButton.isSelected() && !replacing && !wrapped) {
            wrapped = true;
            // Example: All is selected, the search starts at 3, and the only match is at 40. The
            // first pass misses, wrapped is set, and the retry from the end returns 40 if the
            // anchor lies before it.
            return indexOfMatch(needle, hay, origin);
         }
         // Clearing wrapped lets a later search wrap again.
         wrapped = false;
         return index;
      } else {
         // stop after wrapping past the remembered start position
         if (allButton.isSelected() && anchorPosition.getOffset() >= index && wrapped) {
            wrapped = false;
            return -1;
         }
         // A match that is not a whole word shifts the start by one in the current direction and
         // searches again, keeping wrapped so the anchor still bounds the search.
         if (wholeWordBox.isSelected() && !isWholeWord(hay, index, needle.length())) {
            if (downButton.isSelected()) {
               return indexOfMatch(needle, hay, index + 1);
            } else {
               return indexOfMatch(needle, hay, index - 1);
            }
         } else {
            return index;
         }
      }
   }

   private void rememberPosition() {
      // Anchors at the selection start. A bad location is printed, and the earlier anchor is kept.
      try {
         anchorPosition = textArea.getDocument().createPosition(textArea.getSelectionStart());
      } catch (BadLocationException e) {
         System.out.println(e);
      }
   }

   private boolean isWholeWord(String hay, int start, int wordLength) {
      // Checks the characters on both sides of the match. Example: "at" at 1 in "cat" fails,
      // because offset 0 holds the letter c.
      if (isWordBoundary(hay, start - 1) && isWordBoundary(hay, start + wordLength)) {
         return true;
      } else {
         return false;
      }
   }

   private boolean isWordBoundary(String hay, int index) {
      // Offsets before 0 or at the text length count as boundaries, as does any character that is
      // not a letter or digit.
      if (index >= 0 && index < hay.length()) {
         return !Character.isLetterOrDigit(hay.charAt(index));
      } else {
         return true;
      }
   }

   private boolean replaceCurrent() {
      // Replaces the selection only when it equals the find text under the case setting; otherwise
      // this is just a search from the selection.
      String needle = findField.getText();
      String replacement = replaceField.getText();
      String sel = textArea.getSelectedText();
      // Read before replaceSelection changes the selection.
      int start = textArea.getSelectionStart();
      boolean replaced = false;

      if (matchCaseBox.isSelected() && needle.equals(sel)) {
         textArea.replaceSelection(replacement);
         replaced = true;
      }

      if (!matchCaseBox.isSelected() && needle.equalsIgnoreCase(sel)) {
         textArea.replaceSelection(replacement);
         replaced = true;
      }

      // when searching backward, continue before the inserted replacement
      if (replaced && !downButton.isSelected()) {
         // A replacement at offset 0 leaves no text before it, so the run stops with no further
         // match.
         if (start == 0) {
            return false;
         }
         textArea.setCaretPosition(start - 1);
      }

      // Going forward, replaceSelection leaves the caret after the inserted text, so the search
      // starts past the replacement and doesn't match inside it.
      return selectNextMatch();
   }

   private void replaceAllMatches() {
      // Puts the caret at the end where the direction starts. The first replaceCurrent then
      // usually just selects a match, and each later call replaces one match and selects the next
      // until a search misses; replacing prevents wrapping.
      if (downButton.isSelected()) {
         textArea.setCaretPosition(0);
      } else {
         textArea.setCaretPosition(textArea.getText().length());
      }
      
      while (replaceCurrent()) {}
   }
   
   /**
    * Escape closes the dialog and keeps the find text. Enter is compared with the four buttons as
    * the event's component.
    */
   class KeyHandler implements KeyListener {
      
      public void keyPressed(KeyEvent e) {
         if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            searchText = findField.getText();
            dispose();
         } else {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
               if (e.getComponent().equals(cancelButton)) {
                  searchText = findField.getText();
                  dispose();
               } else {
                  if (e.getComponent().equals(findNextButton)) {
                     findNext();
                  }
                  if (e.getComponent().equals(replaceButton)) {
                     replace();
                  }
                  if (e.getComponent().equals(replaceAllButton)) {
                     replaceAll();
                  }
               }
            }
         }
     }
      
      /**
       * Any typed key resets notFound so the edited search can select again.
       */
      public void keyTyped(KeyEvent e) {
         notFound = false;
      }

      public void keyReleased(KeyEvent e) {
         // After each key on a listened component, the buttons follow whether the find field has
         // text, and a non-empty field re-anchors at the selection start.
         if (findField.getText().length() > 0) {
            findNextButton.setEnabled(true);
            replaceButton.setEnabled(true);
            replaceAllButton.setEnabled(true);
            rememberPosition();
         } else {
            findNextButton.setEnabled(false);
            replaceButton.setEnabled(false);
            replaceAllButton.setEnabled(false);
         }
      }
   }

   /**
    * Picks the action by comparing the event source with each button reference.
    */
   class ActionHandler implements ActionListener {

      public void actionPerformed(ActionEvent e) {
         Object source = e.getSource();
         if (source == cancelButton) {
            cancel();
         }
         if (source == findNextButton) {
            findNext();
         }
         if (source == replaceButton) {
            replace();
         }
         if (source == replaceAllButton) {
            replaceAll();
         }
      }

   }

}
