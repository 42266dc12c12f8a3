/*
 * Lets the user edit a comment string held in the property store. isReady reads the owning frame
 * and the language lookup from the store, shows a modal dialog pre-filled with the stored
 * "comment", writes the edited text back under the same key and reports whether OK was pressed.
 * The dialog reads its labels and its initial text from the same store through its editor
 * reference.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CommentEditor extends PropertyStore {

  /**
   * Returns only after the modal dialog is disposed, because setVisible(true) on a modal dialog
   * blocks until then. The edited text is written back to "comment" whether or not the user
   * confirmed, so callers must check the returned flag. The "frame" and "langbase" values must
   * already be in the store.
   */
  public boolean isReady () {
    final Frame frame = (Frame) getValue("frame");
    LangBase lang = (LangBase) getValue("langbase");
    CommentDialog dialog = new CommentDialog(this, frame, lang.getString("EDIT_TAG"), true);
    // The dialog is centered while hidden, after its constructor's pack has given it a size; the
    // following setVisible(true) then blocks.
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(frame, dialog);
    dialog.setVisible(true);
    setValue("comment", dialog.commentArea.getText());
    return dialog.confirmed;
  }

  protected static class CommentDialog
          extends JDialog
          implements ActionListener {

    protected JTextArea commentArea;
    /**
     * Set only by the OK button; Cancel and the window close box both leave it false.
     */
    protected boolean confirmed;

    private final CommentEditor editor;

    public CommentDialog (final CommentEditor editor, Frame frame, String title, boolean modal) {
      super(frame, title, modal);
      this.editor = editor;
      commentArea = null;
      confirmed = false;
      getContentPane().setLayout(new BorderLayout());
      addWindowListener(new WindowAdapter() {
        public void windowClosing (WindowEvent e) {
          dispose();
        }
      });
      getContentPane().add ("North", new JLabel(((LangBase) editor.getValue("langbase")).getString("CT")));
      commentArea = new JTextArea();
      JScrollPane scrollpane = new JScrollPane(commentArea);
      getContentPane().add("Center", scrollpane);
      commentArea.setRows(5);
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      JButton btnOk = new JButton(((LangBase) editor.getValue("langbase")).getString("BTN_OK"));
      btnOk.addActionListener(this);
      panel.add(btnOk);
      JButton btnCancel = new JButton(((LangBase) editor.getValue("langbase")).getString("BTN_CANCEL"));
      btnCancel.addActionListener(this);
      panel.add(btnCancel);
      getContentPane().add ("South", panel);
      pack();
      String comment = (String)editor.getValue("comment");
      if (comment != null) {
        commentArea.setText(comment);
        // Selecting the whole existing comment lets the first keystroke replace it.
        commentArea.setSelectionStart(0);
        commentArea.setSelectionEnd(comment.length());
      }
    }

    public void actionPerformed (ActionEvent e) {
      // The button is identified by comparing its action command, which defaults to the button
      // text, with the localized OK label, ignoring case. Any other command, including Cancel,
      // only closes the dialog.
      if (e.getActionCommand().equalsIgnoreCase(((LangBase) editor.getValue("langbase")).getString("BTN_OK"))) {
        confirmed = true;
        dispose();
      }
      else {
        dispose();
      }
    }

  }

}
