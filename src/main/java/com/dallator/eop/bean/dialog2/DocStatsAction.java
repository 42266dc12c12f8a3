/*
 * Builds a modal dialog that lists the word, character, paragraph and image counts of the edited
 * document, and reports whether the user confirmed it. isReady reads the "frame" and "langbase"
 * values from the property store, creates the dialog, centers it and blocks while it is shown. The
 * dialog reads the statistics table from the "bean" value and lays the localized names out in grid
 * column 0 and the numbers in column 1. The OK button, Enter and Escape all close it, and only OK
 * or Enter set the confirmed flag that isReady returns.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.util.LangBase;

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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the document statistics dialog.
 */
public class DocStatsAction
        extends PropertyStore {

    /**
     * Because the dialog is created modal, setVisible(true) below blocks until it is disposed, so
     * the confirmed value read afterwards is final.
     */
    public boolean isReady() {
        Frame mainFrame = (Frame) getValue("frame");
        DocStatsDialog sd = new DocStatsDialog(this, mainFrame,
                                               ( (LangBase) getValue(
                "langbase")).getString("DOCSTAT"), true);
        sd.setVisible(false);
        // The constructor has already packed the dialog, so its size is known when it is centered
        // over the main frame.
        CustomDialogUtil.centerOnComponent(mainFrame, sd);
        sd.setResizable(false);
        sd.setVisible(true);
        return sd.confirmed;
    }

    /**
     * DocStatsDialog.
     */
    protected static class DocStatsDialog
            extends JDialog implements ActionListener, KeyListener {

        private final DocStatsAction action;
        private JButton okButton = null;
        /**
         * Set only by the OK button or the Enter key and read by isReady after the dialog closes;
         * closing the window or pressing Escape leaves it false.
         */
        protected boolean confirmed = false;

        public DocStatsDialog(final DocStatsAction action, Frame parent, String title, boolean modal) {
            super(parent, title, modal);
            this.action = action;
            // Each key read below ("words", "charNoSpaces", "charWithSpaces", "paragraphs",
            // "images") must be present, since toString is called on every lookup result.
            Hashtable stats
                    = ( (EditorBean) action.getValue("bean")).getStatistics();
            GridBagLayout gridbag = new GridBagLayout();
            JLabel label = null;
            getContentPane().setLayout(gridbag);
            // One constraints object is reused for every cell, so fields set for an earlier cell
            // (ipadx 10, anchor WEST, insets, gridx) carry over unless a later step overwrites
            // them.
            GridBagConstraints c = new GridBagConstraints();
            // adding functionality
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });
            // adding components to gridbags
            // row 1
            label = new JLabel( ( (LangBase) action.getValue("langbase")).getString(
                    "WORDS_DOCSTAT"));
            // The first row gets a 6 px top inset and later rows get 3 px, giving extra space
            // below the title bar.
            c.insets = new Insets(6, 5, 1, 0);
            c.ipadx = 10;
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.WEST;
            gridbag.setConstraints(label, c);
            getContentPane().add(label);
            // add value
            label = new JLabel(stats.get("words").toString());
            // Values sit in column 1 with no left inset, so they follow directly after the 10 px
            // internal padding of the name labels.
            c.insets = new Insets(6, 0, 1, 0);
            c.gridx = 1;
            gridbag.setConstraints(label, c);
            getContentPane().add(label);
            // row 01
            // add name
            label = new JLabel( ( (LangBase) action.getValue("langbase")).getString(
                    "CNS_DOCSTAT"));
            c.insets = new Insets(3, 5, 1, 0);
            c.gridx = 0;
            c.gridy = 1;
            gridbag.setConstraints(label, c);
            getContentPane().add(label);
            // row 02
            label = new JLabel( ( (LangBase) action.getValue("langbase")).getString(
                    "CWS_DOCSTAT"));
            // Only gridy changes here, so this label keeps column 0 and the 3,5,1,0 insets from
            // the row above.
            c.gridy = 2;
            gridbag.setConstraints(label, c);
            getContentPane().add(label);
            // row 04
            // add name
            label = new JLabel( ( (LangBase) action.getValue("langbase")).getString(
                    "PARAS_DOCSTAT"));
            // No component is placed in row 3, so the rows jump from 2 to 4.
            c.gridy = 4;
            c.gridx = 0;
            gridbag.setConstraints(label, c);
            getContentPane().add(label);
            // row 05
            // add name
            label = new JLabel( ( (LangBase) action.getValue("langbase")).getString(
                    "IMGS_DOCSTAT"));
            c.gridy = 5;
            c.gridx = 0;
            gridbag.setConstraints(label, c);
            getContentPane().add(label);
            // add value
            label = new JLabel(stats.get("charNoSpaces").toString());
            // Insertion order does not decide placement; each value lands beside its name because
            // gridx and gridy are set explicitly before the constraints are applied.
            c.insets = new Insets(3, 0, 1, 0);
            c.gridx = 1;
            c.gridy = 1;
            gridbag.setConstraints(label, c);
            getContentPane().add(label);
            // add value
            label = new JLabel(stats.get("charWithSpaces").toString());
            c.gridy = 2;
            gridbag.setConstraints(label, c);
            getContentPane().add(label);
            // add value
            label = new JLabel(stats.get("paragraphs").toString());
            c.gridy = 4;
            c.gridx = 1;
            gridbag.setConstraints(label, c);
            getContentPane().add(label);
            // add value
            label = new JLabel(stats.get("images").toString());
            c.gridy = 5;
            c.gridx = 1;
            gridbag.setConstraints(label, c);
            getContentPane().add(label);
            // row 06
            JPanel jPanel = new JPanel(new FlowLayout());
            okButton = new JButton( ( (LangBase) action.getValue("langbase")).
                                   getString(
                    "BTN_OK"));
            okButton.addActionListener(this);
            jPanel.add(okButton);
            c.gridx = 0;
            c.gridy = 6;
            c.anchor = GridBagConstraints.SOUTH;
            // REMAINDER makes the button panel span both columns, and SOUTH anchors it within that
            // last row.
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = new Insets(5, 0, 0, 0);
            gridbag.setConstraints(jPanel, c);
            getContentPane().add(jPanel);
            // Sizes the dialog from its components' preferred sizes before isReady centers and
            // shows it.
            pack();
            // adding keyListener
            okButton.addKeyListener(this);
            this.addKeyListener(this);
        }

        public void actionPerformed(ActionEvent ae) {
            // The button's action command is its label text, so it is compared with the localized
            // OK string; a match sets confirmed, and either branch closes the dialog.
            if (ae.getActionCommand().equalsIgnoreCase( ( (LangBase) action.getValue(
                    "langbase")).getString("BTN_OK"))) {
                confirmed = true;
                dispose();
            }
            else
                dispose();
        }

        /**
         * Enter confirms and closes, Escape closes without confirming; consuming the Enter event
         * marks it as handled before the dialog goes away.
         */
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                confirmed = true;
                e.consume();
                dispose();
            }
            else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            }
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }
}
