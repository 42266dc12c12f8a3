/*
 * Builds a modal dialog over the EditorSettings frame that shows a message either as a single
 * label or as a read-only 10x70 scrolling text area, with a localized OK button below. Closing the
 * window, activating OK, or pressing Escape or Enter in the button or text area disposes it. The
 * constructor packs the dialog, fixes its size and centers it on the frame; showing it is left to
 * the caller.
 */
package com.dallator.eop.bean.colorpicker;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MessageDialog extends JDialog implements ActionListener, KeyListener {
  private EditorSettings context = null;
  /**
   * Mode values for the four-argument constructor; any value other than LABEL gets the text-area
   * layout.
   */
  public static int TEXT_AREA = 0;
  public static int LABEL = 1;

  public MessageDialog(EditorSettings context, String title, String message) {
    this(context, title, message, LABEL);
  }

  public MessageDialog(EditorSettings context, String title, String message, int mode) {
    // The true argument makes the dialog modal.
    super(context.getFrame(), title, true);
    this.context = context;

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent event) {
        dispose();
      }
    });

    JPanel messagePanel = new PaddingPanel(5, 5, 5, 5);
    messagePanel.setLayout(new FlowLayout(FlowLayout.CENTER));

    if (mode == LABEL) {
      messagePanel.add(new JLabel(message));
    } else {
      JTextArea text = new JTextArea(message, 10, 70);

      text.setEditable(false);
      text.setBackground(Color.white);
      messagePanel.add(new JScrollPane(text));
      // The key listener sits on the text area too, so Escape or Enter closes the dialog while
      // focus is in the text.
      text.addKeyListener(this);
    }

    JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    // The button label comes from the language bundle under BTN_OK; actionPerformed looks up the
    // same key to match it.
    JButton mainButton = new JButton(context.getLang().getString("BTN_OK"));

    mainButton.addKeyListener(this);
    mainButton.addActionListener(this);
    southPanel.add(mainButton);
    getContentPane().add(messagePanel, BorderLayout.CENTER);
    getContentPane().add(southPanel, BorderLayout.SOUTH);

    // Packing before centering gives the dialog its size, which the centering step relies on.
    pack();
    setResizable(false);
    CustomDialogUtil.centerOnComponent(context.getFrame(), this);
  }

  public void actionPerformed(ActionEvent event) {
    // The action command defaults to the button's text, so it is compared case-insensitively with
    // the localized label.
    if (event.getActionCommand().equalsIgnoreCase(context.getLang().getString("BTN_OK")) == true) {
      dispose();
    }
  }

  public void keyPressed(KeyEvent event) {
    // Only key presses act; keyReleased and keyTyped do nothing.
    if (event.getKeyCode() == KeyEvent.VK_ESCAPE || event.getKeyCode() == KeyEvent.VK_ENTER) {
      dispose();
    }
  }

  public void keyReleased(KeyEvent event) { }

  public void keyTyped(KeyEvent event) { }
}
