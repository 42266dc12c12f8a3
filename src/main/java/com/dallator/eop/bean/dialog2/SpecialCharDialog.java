/*
 * Shows a modal picker in which the user chooses a character, previews it and inserts it into the
 * editor at the toolbar's current target and offset. The constructor builds a fixed 192-cell
 * standard grid, a panel of the editor's custom symbols, or both as tabs, and always adds the
 * control panel with the font box, preview, Insert and Close. Every CharCell shares selection
 * state through the dialog's selectedCell, selectedIndex and previewLabel fields, and insertion
 * always reads the first character of the preview text. The control panel must exist before any
 * cell is selected, because select() writes to previewLabel. Choosing a font repaints every cell
 * and the preview in that font.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.dallator.eop.bean.colorpicker.SeparatorPanel;
import com.dallator.eop.bean.context.EditorSettings;

/**
 * Specialchar dialog.
 */
public class SpecialCharDialog extends JDialog implements ActionListener,
                                                          ItemListener {
    CharCell selectedCell = null;
    JLabel previewLabel = null;
    /**
     * Index of the selected cell within whichever array it belongs to (charCells or customCells);
     * arrow keys and refocusing use it.
     */
    int selectedIndex = 0;
    Font font = new Font("Serif", Font.PLAIN, 11);
    /**
     * Six rows of 32 columns: 95 printable ASCII cells plus 2 extra cells plus 95 cells from 161
     * to 255 fill exactly 192 slots.
     */
    int gridSize = 192;
    CharCell[] charCells = new CharCell[gridSize];
    /**
     * Stays null when the editor has no custom symbols; otherwise it gets one slot per symbol.
     */
    CharCell[] customCells = null;
    JTabbedPane tabs;
    JComboBox fontBox = new JComboBox();
    EditorSettings editor = null;
    /**
     * 548 px gives a usable width of 544 px inside the 2 px bevel borders, which fits 32 cells of
     * 17 px, the row length that up and down navigation assumes when not scrolling.
     */
    Dimension panelSize = new Dimension(548, 106);
    Dimension cellSize = new Dimension(17, 17);
    Vector customChars = null;

    /**
     * Create the specialChar dialog.
     * @param editor EditorSettings
     */
    public SpecialCharDialog(EditorSettings editor) {
        super(editor.getFrame(), editor.getLang().getString("SPECIALCHARACTER"),
              true);
        this.editor = editor;
        customChars = editor.getCustomSymbols();
        if (customChars != null && customChars.size() > 0)
            customCells = new CharCell[customChars.size()];
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        // Three layouts are possible: custom symbols only, both panels in bottom tabs, or the
        // standard grid alone when there are no custom symbols.
        if (customChars != null && customChars.size() > 0) {
            if (editor.getCustomSymbolsOnly()) {
                getContentPane().add(buildCustomPanel(), BorderLayout.CENTER);
                getContentPane().add(buildControlPanel(), BorderLayout.SOUTH);
            }
            else {
                tabs = new JTabbedPane(JTabbedPane.BOTTOM);
                tabs.addChangeListener(new TabChangeListener());
                tabs.addTab(editor.getLang().getString("STD_PNL"),
                            buildStandardPanel());
                tabs.addTab(editor.getLang().getString("CUSTOM_PNL"),
                            buildCustomPanel());
                tabs.setBorder(BorderFactory.createEmptyBorder());
                getContentPane().add(tabs, BorderLayout.CENTER);
                getContentPane().add(buildControlPanel(), BorderLayout.SOUTH);
            }
        }
        else {
            getContentPane().add(buildStandardPanel(), BorderLayout.CENTER);
            getContentPane().add(buildControlPanel(), BorderLayout.SOUTH);
        }
        // The control panel is built by this point, so select() can write the preview. If
        // custom-only is requested but there are no custom symbols, the standard grid was built
        // and is used instead.
        if (editor.getCustomSymbolsOnly() && customCells != null) {
            customCells[0].select();
            customCells[selectedIndex].requestFocus();
        }
        else {
            charCells[0].select();
            charCells[selectedIndex].requestFocus();
        }
        this.pack();
        this.setResizable(false);
    }

    private JPanel buildControlPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel centerP = new JPanel(new BorderLayout());
        JPanel fontPanel = new JPanel();
        fontPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        fontPanel.add(new JLabel(editor.getLang().getString("FONT")));
        // The listener is attached before the box is filled, so selections made while items are
        // added also go through itemStateChanged.
        fontBox.addItemListener(this);
        Enumeration enum0 = editor.getFontRegistry().getFontNames();
        // The localized default entry is always first, followed by the registry's font names.
        fontBox.addItem(editor.getLang().getString("DF"));
        while (enum0.hasMoreElements())
            fontBox.addItem( (String) enum0.nextElement());
        fontPanel.add(fontBox);
        centerP.add(fontPanel, BorderLayout.NORTH);
        centerP.add(new SeparatorPanel(), BorderLayout.SOUTH);
        JPanel bPanel = new JPanel();
        bPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JButton insertButton = new JButton(editor.getLang().getString("INS"));
        insertButton.addActionListener(this);
        bPanel.add(insertButton);
        // The preview text is the single source for insertion, both from the Insert button and
        // from Enter in a cell.
        previewLabel = new JLabel();
        previewLabel.setFont(new Font("Serif", Font.PLAIN, 22));
        previewLabel.setBackground(Color.white);
        previewLabel.setForeground(Color.black);
        previewLabel.setOpaque(true);
        previewLabel.setPreferredSize(new Dimension(32, 32));
        previewLabel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,
            Color.white, Color.lightGray, Color.gray, Color.darkGray));
        previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
        previewLabel.setVerticalAlignment(SwingConstants.CENTER);
        bPanel.add(previewLabel);
        JPanel bPanel2 = new JPanel();
        bPanel2.setLayout(new FlowLayout(FlowLayout.RIGHT));
        JButton closeButton = new JButton(editor.getLang().getString("CLOSE"));
        closeButton.addActionListener(this);
        bPanel2.add(closeButton);
        panel.add(centerP, BorderLayout.NORTH);
        panel.add(bPanel, BorderLayout.WEST);
        panel.add(bPanel2, BorderLayout.EAST);
        return panel;
    }

    /**
     * Fills charCells in order: indices 0-94 hold codes 32-126, 95 and 96 hold 8364 and 8482, and
     * 97-191 hold 161-255, so row r, column c of the 6 by 32 grid is index r*32+c.
     */
    private JPanel buildStandardPanel() {
        //StandardPanel
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(3, 3));
        JPanel northPanel = new JPanel();
        northPanel.setLayout(new GridLayout(6, 32));
        northPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,
                Color.white, Color.lightGray, Color.gray, Color.darkGray));
        int index = 0;
        for (int i = 32; i <= 126; i++) {
            charCells[index] = new CharCell(this, String.valueOf( (char) i),
                                            index, false);
            northPanel.add(charCells[index]);
            index++;
        }
        charCells[index] = new CharCell(this, String.valueOf( (char) 8364),
                                        index, false);
        northPanel.add(charCells[index]);
        index++;
        charCells[index] = new CharCell(this, String.valueOf( (char) 8482),
                                        index, false);
        northPanel.add(charCells[index]);
        index++;
        for (int i = 161; i <= 255; i++) {
            charCells[index] = new CharCell(this, String.valueOf( (char) i),
                                            index, false);
            northPanel.add(charCells[index]);
            index++;
        }
        if (customChars != null && customChars.size() > gridSize) {
            JScrollPane pane = new JScrollPane(northPanel);
            panel.add(BorderLayout.CENTER, pane);
        }
        else
            panel.add(BorderLayout.CENTER, northPanel);
        return panel;
    }

    /**
     * Cells flow left to right with no gaps. When there are more symbols than gridSize, the panel
     * is 31 cells wide (31*17 = 527 px) and tall enough for all rows. For example, 200 symbols
     * give ceil(200/31) = 7 rows, so 7*17 + 4 = 123 px, shown in a scroll pane of panelSize.
     * Otherwise the panel itself is panelSize and holds 32 cells per row.
     */
    private JPanel buildCustomPanel() {
        //custom panel
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(3, 3));
        JPanel northPanel = new JPanel();
        northPanel.setBackground(Color.WHITE);
        FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 0, 0);
        northPanel.setLayout(layout);
        if (customChars.size() <= gridSize)
            northPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.
                    LOWERED,
                    Color.white, Color.lightGray, Color.gray, Color.darkGray));
        int index = 0;
        for (int i = 0; i < customChars.size(); i++) {
          customCells[index] = new CharCell(this,
                                            (String) customChars.elementAt(i),
                                            index, true);
          northPanel.add(customCells[index]);
          index++;
        }
        if (customChars.size() > gridSize) {
            northPanel.setPreferredSize(new Dimension( (int) (31 *
                    cellSize.getHeight()),
                    (int) (Math.ceil( (index / 31.0)) * cellSize.getHeight()) +
                    4));
            // Lays the cells out immediately against the preferred size just set.
            layout.layoutContainer(northPanel);
            JScrollPane pane = new JScrollPane(northPanel);
            pane.setPreferredSize(panelSize);
            panel.add(BorderLayout.CENTER, pane);
        }
        else {
            northPanel.setPreferredSize(panelSize);
            layout.layoutContainer(northPanel);
            panel.add(BorderLayout.CENTER, northPanel);
        }
        return panel;
    }

    /**
     * If necessary, set the default font in the combo box.
     * @param b boolean
     */
    public void setVisible(boolean b) {
        if (b == true) {
            SwingUtilities.updateComponentTreeUI(SpecialCharDialog.this);
            String lastFont = editor.getUiProxy().getUIState("FONTTYPE");
            if (lastFont != null) {
                boolean contains = false;
                for (int i = 0; i < fontBox.getItemCount(); i++) {
                    String next = (String) fontBox.getItemAt(i);
                    if (next.equals(lastFont)) {
                        contains = true;
                        break;
                    }
                }
                if (contains)
                    fontBox.setSelectedItem(lastFont);
                else
                    fontBox.setSelectedItem(editor.getLang().getString("DF"));
            }
            else {
                fontBox.setSelectedItem(editor.getLang().getString("DF"));
            }
        }
        super.setVisible(b);
    }

    /**
     * ActionListener for Close- and InsertButton.
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        // Buttons are told apart by comparing the action command with the localized labels. Before
        // Close disposes the dialog, focus goes to the selected cell of the active panel, where
        // tab index 1 is the custom tab.
        if (e.getActionCommand().equalsIgnoreCase(editor.getLang().getString(
                "CLOSE"))) {
            if (tabs != null && tabs.getSelectedIndex() == 1)
                customCells[selectedIndex].requestFocus();
            else if (editor.getCustomSymbolsOnly() && customCells != null)
                customCells[selectedIndex].requestFocus();
            else
                charCells[selectedIndex].requestFocus();
            dispose();
        }
        else if (e.getActionCommand().equalsIgnoreCase(editor.getLang().
                getString("INS"))) {
            // With nothing selected the preview is empty, and charAt(0) would fail, so the insert
            // is skipped.
            if (previewLabel.getText().length() == 0)
                return;
            // The dialog stays open after inserting, and focus returns to the selected cell so
            // arrow keys and Enter keep working.
            editor.getHost().insertChar(editor.getToolbar().getTarget(),
                  editor.getToolbar().getOffset(),
                  previewLabel.getText().
                  charAt(0));
            if (tabs != null && tabs.getSelectedIndex() == 1)
                customCells[selectedIndex].requestFocus();
            else if (editor.getCustomSymbolsOnly() && customCells != null)
                customCells[selectedIndex].requestFocus();
            else
                charCells[selectedIndex].requestFocus();
        }
    }

    /**
     * Applies the selected font to all cells and the preview.
     * @param e ItemEvent
     */
    public void itemStateChanged(ItemEvent e) {
        // Looks up the chosen name in the font registry at 11 pt and falls back to Serif 11 when
        // nothing is selected or the registry returns null. The null checks let this run while the
        // cell arrays or the preview are not yet built.
        String fontType = (String) fontBox.getSelectedItem();
        if (fontType != null)
            font = editor.getFontRegistry().getFont(fontType, Font.PLAIN, 11);
        if (fontType == null || font == null)
            font = new Font("Serif", Font.PLAIN, 11);
        if (charCells != null)
            for (int i = 0; i < charCells.length; i++) {
                if (charCells[i] != null)
                    charCells[i].setFont(font);
            }
        if (customCells != null)
            for (int i = 0; i < customCells.length; i++) {
                if (customCells[i] != null)
                    customCells[i].setFont(font);
            }
        if (previewLabel != null && font != null)
            previewLabel.setFont(font.deriveFont(Font.PLAIN, 22.0f));
    }

    /**
     * A single char Cell with a KeyListener for Arrow Key functions.
     */
    protected static class CharCell extends JLabel implements MouseListener, KeyListener {
        /**
         * White is the resting color that restoreBackground puts back when another cell takes the
         * selection.
         */
        Color background;
        Dimension size;
        int index;
        char character;
        boolean custom;
        private final SpecialCharDialog dialog;

        public CharCell(SpecialCharDialog dialog, String aText, int index, boolean custom) {
            super(aText, CENTER);
            this.dialog = dialog;
            background = null;
            size = new Dimension(17, 17);
            // The text must be non-empty, since its first character is read here.
            character = aText.charAt(0);
            addMouseListener(this);
            this.addKeyListener(this);
            (CharCell.this).setFont(dialog.font);
            background = Color.white;
            this.index = index;
            this.custom = custom;
            // getPreferredSize is overridden to return the fixed 17 by 17 size, so layouts use
            // that size and not the 30 by 30 set here.
            setPreferredSize(new Dimension(30, 30));
            setOpaque(true);
            setBackground(Color.white);
            setForeground(Color.black);
        }

        public void restoreBackground() {
            setBackground(background);
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        /**
         * Uniform 17 px cells are what cellSize and the 31 or 32 per-row navigation math in this
         * class rely on.
         */
        public Dimension getPreferredSize() {
            return size;
        }

        public void mousePressed(MouseEvent e) {
            select();
        }

        /**
         * Highlights this cell, restores the previous cell unless it is this one, records the
         * selection in the dialog, copies the text to the preview and takes focus so later key
         * events reach this cell.
         */
        public void select() {
            setBackground(Color.yellow);
            if (dialog.selectedCell != null) {
                if (!dialog.selectedCell.equals(this))
                    dialog.selectedCell.restoreBackground();
            }
            dialog.selectedCell = this;
            dialog.previewLabel.setText(getText());
            dialog.selectedIndex = index;
            this.requestFocus();
        }

        public void keyPressed(KeyEvent e) {
          switch (e.getKeyCode()) {
          case KeyEvent.VK_ENTER:
            // Inserts at the toolbar's target and offset without closing, as the Insert button
            // does.
            dialog.editor.getHost().insertChar(dialog.editor.getToolbar().getTarget(),
                                       dialog.editor.getToolbar().getOffset(),
                                       dialog.previewLabel.getText().charAt(0));
            break;
          case KeyEvent.VK_ESCAPE:
            dialog.dispose();
            break;
          case KeyEvent.VK_RIGHT:
            // Left and right step by one. Up and down step by 32 in the standard grid, and in a
            // scrolling custom panel they step by 31 because it has 31 columns. Moves outside the
            // array are ignored; for example, standard index 170 moving down gives 202, which is
            // not below 192, so the selection stays.
            int index = dialog.selectedIndex + 1;
            if (!custom) {
              if (index < 192) {
                dialog.charCells[index].select();
              }
            } else {
              if (index < dialog.customChars.size()) {
                dialog.customCells[index].select();
              }
            }
            break;
          case KeyEvent.VK_LEFT:
            index = dialog.selectedIndex - 1;
            if (!custom) {
              if (index >= 0) {
                dialog.charCells[index].select();
              }
            } else {
              if (index >= 0) {
                dialog.customCells[index].select();
              }
            }
            break;
          case KeyEvent.VK_UP:
            if (!custom) {
              index = dialog.selectedIndex - 32;
              if (index >= 0) {
                dialog.charCells[index].select();
              }
            } else {
              // The custom step must match the row width chosen in buildCustomPanel: 31 columns
              // when there are more symbols than gridSize, 32 otherwise.
              if (dialog.customChars.size() > dialog.gridSize) {
                index = dialog.selectedIndex - 31;
              } else {
                index = dialog.selectedIndex - 32;
              }
              if (index >= 0) {
                dialog.customCells[index].select();
              }
            }
            break;
          case KeyEvent.VK_DOWN:
            if (!custom) {
              index = dialog.selectedIndex + 32;
              if (index < 192) {
                dialog.charCells[index].select();
              }
            } else {
              if (dialog.customChars.size() > dialog.gridSize) {
                index = dialog.selectedIndex + 31;
              } else {
                index = dialog.selectedIndex + 32;
              }
              if (index < dialog.customChars.size()) {
                dialog.customCells[index].select();
              }
            }
            break;
          }
        }

        public void keyTyped(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }
    }

    /**
     * Selects the first cell of a newly shown tab so the preview and arrow keys follow the visible
     * panel. Tabs are added before the control panel creates previewLabel, so change events fired
     * then are ignored.
     */
    class TabChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            int selectedTab = ((JTabbedPane) e.getSource()).getSelectedIndex();
            if (previewLabel == null)
                return;
            if (selectedTab == 0)
                charCells[0].select();
            else if (selectedTab == 1)
                customCells[0].select();
        }
    }
}
