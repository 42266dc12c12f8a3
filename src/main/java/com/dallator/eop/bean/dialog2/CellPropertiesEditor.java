/*
 * Runs a modal dialog that edits a table cell's height, width, vertical alignment, background
 * colour and header-cell flag. isReady reads each attribute from the shared attributes Hashtable
 * as a two-element Vector (encoded value at index 0, Boolean flag at index 1), sets up the
 * controls, and blocks while the dialog is shown. After the dialog closes, and only if the user
 * confirmed, it writes the controls back into those Vectors and into the "headercell" store value.
 * When the advanced layout is active, an AttributeEditorPanel shares the same Hashtable, and tab
 * changes copy values between it and the standard controls. The colour swatch opens a colour
 * chooser that is created on first use and then reused.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.bean.colorpicker.AttributeEditorPanel;
import com.dallator.eop.bean.colorpicker.ColorButton;
import com.dallator.eop.bean.colorpicker.MessageDialog;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CellPropertiesEditor extends PropertyStore {
    final int ROW_SPAN_DEFAULT = 5;
    final int COLUMN_SPAN_DEFAULT = 3;
    final int CELL_PADDING_DEFAULT = 3;

    /**
     * Built once, on the first isReady call, and reused afterwards, so whichever layout was chosen
     * then stays for later calls.
     */
    protected CellPropertiesDialog dialog = null;
    /**
     * Holds the most recent validation message dialog; validateInput replaces it on each failure.
     */
    protected MessageDialog errorDialog = null;

    /**
     * A selected check box means its attribute is written. isReady paints a check box gray when
     * the stored flag is not Boolean.TRUE, and the write-back skips every row whose check box is
     * still gray.
     */
    JCheckBox heightCheck = new JCheckBox();
    JCheckBox widthCheck = new JCheckBox();
    JCheckBox bgColorCheck = new JCheckBox();
    JCheckBox valignCheck = new JCheckBox();
    JCheckBox headerCheck = new JCheckBox();

    /**
     * Index 0 ("on") is stored as "true" and index 1 ("off") as "false".
     */
    JComboBox headerCombo = new JComboBox();
    /**
     * For both unit combos, index 0 appends a percent sign to the value and index 1 stores the
     * bare number.
     */
    JComboBox heightUnitCombo = new JComboBox();
    JComboBox widthUnitCombo = new JComboBox();
    JTextField heightField = new JTextField("", 4);
    JTextField widthField = new JTextField("", 4);
    /**
     * Created in isReady before the dialog is constructed, because the dialog constructor
     * registers listeners on it.
     */
    ColorButton colorSwatch = null;
    /**
     * Indexes 0 to 4 stand for no value, top, middle, bottom and baseline; this order must match
     * both write-back paths and both load paths.
     */
    JComboBox valignCombo = new JComboBox();

    /**
     * Created by the dialog factory on the first swatch click and reused after that; callers cast
     * it to ColorChooser.
     */
    com.dallator.eop.bean.custom.PropertyStore colorDialog = null;
    /**
     * A fresh empty table is set by the dialog constructor and passed to the dialog factory when
     * the chooser is created.
     */
    Hashtable colorDialogArgs;
    EditorSettings application;
    /**
     * Maps an attribute name to a Vector of the form [value String, Boolean flag]. isReady and the
     * write-back mutate these Vectors in place.
     */
    Hashtable attributes;
    AttributeEditorPanel advancedPanel;

    /**
     * Set only when the tabbed layout is built. Otherwise it stays null, and the OK and Enter
     * handlers test for that.
     */
    JTabbedPane tabbedPane;

    JButton okButton = null;
    JButton cancelButton = null;
    /**
     * Reset to false before each showing, and set to true only when OK or Enter passes
     * validateInput.
     */
    boolean confirmed = false;
    boolean unusedFlag = false;
    boolean advancedEnabled = false;

    /**
     * Returns true only if the user confirmed. It first moves the stored attributes into the
     * controls, then blocks on the modal dialog, then writes the controls back. The store must
     * supply "application", "langbase", "attributes", "bean" and "frame". "headercell" is
     * optional.
     */
    public boolean isReady() {
        // This must be read before the dialog is constructed, because the constructor calls
        // owner.application to choose a layout.
        application = (EditorSettings) getValue("application");
        String dialogTitle = ((LangBase) getValue("langbase")).getString("CETL");

        attributes = (Hashtable) getValue("attributes");
        Color bgColor = null;
        // Element 0 is decoded through the bean before it is parsed as a colour. When there is no
        // pair, the swatch is set to null.
        Vector color = (Vector) attributes.get("bgcolor");
        if (color != null) {
            bgColor = ColorNames.parseColor(((EditorBean) getValue("bean")).decode((String) color.elementAt(0)));
        }

        // The swatch must exist before the first dialog construction below, which attaches its
        // mouse and key adapters to it.
        if (colorSwatch == null) {
            colorSwatch = new ColorButton(application);
        }
        colorSwatch.setColor(bgColor);

        // There are three cases. A pair with flag TRUE gives a checked, black, enabled row. A pair
        // with any other flag gives an unchecked, gray, disabled row. No pair at all gives a
        // checked, black, enabled row.
        if (color != null) {
            if (((Boolean) color.elementAt(1)) == Boolean.TRUE) {
                bgColorCheck.setSelected(true);
                bgColorCheck.setForeground(Color.black);
                colorSwatch.setEnabled(true);
            } else {
                bgColorCheck.setSelected(false);
                bgColorCheck.setForeground(Color.gray);
                colorSwatch.setEnabled(false);
            }
        } else {
            bgColorCheck.setSelected(true);
            bgColorCheck.setForeground(Color.black);
            colorSwatch.setEnabled(true);
        }

        // The modal dialog is built only on the first call; later calls reuse it with its existing
        // listeners and layout.
        if (dialog == null) {
            dialog = new CellPropertiesDialog(this, (Frame) getValue("frame"), dialogTitle);
        }

        // Unlike the colour row, a missing height leaves the check box unchecked but black, so the
        // write-back still evaluates this row.
        Vector heightPair = (Vector) attributes.get("height");
        String originalHeight = null;
        if (heightPair != null) {
            originalHeight = ((EditorBean) getValue("bean")).decode((String) heightPair.elementAt(0));
            if (((Boolean) heightPair.elementAt(1)) == Boolean.TRUE) {
                heightCheck.setSelected(true);
                heightCheck.setForeground(Color.black);
                heightUnitCombo.setEnabled(true);
                heightField.setEnabled(true);
            } else {
                heightCheck.setSelected(false);
                heightCheck.setForeground(Color.gray);
                heightUnitCombo.setEnabled(false);
                heightField.setEnabled(false);
            }
        } else {
            heightCheck.setSelected(false);
            heightCheck.setForeground(Color.black);
            heightUnitCombo.setEnabled(false);
            heightField.setEnabled(false);
        }
        // A value containing "%" selects percent and drops its last character, so "50%" shows "50"
        // with unit index 0. "120" shows "120" with pixels. When there is no value, the unit combo
        // keeps its previous selection.
        if (originalHeight == null) {
            heightField.setText("");
        } else if (originalHeight.indexOf("%") == -1) {
            heightUnitCombo.setSelectedIndex(1);
            heightField.setText(originalHeight);
        } else {
            heightUnitCombo.setSelectedIndex(0);
            heightField.setText(originalHeight.substring(0, originalHeight.length() - 1));
        }

        // The width row follows the same three flag cases and the same percent/pixel split as
        // height.
        Vector widthPair = (Vector) attributes.get("width");
        String originalWidth = null;
        if (widthPair != null) {
            originalWidth = ((EditorBean) getValue("bean")).decode((String) widthPair.elementAt(0));
            if (((Boolean) widthPair.elementAt(1)) == Boolean.TRUE) {
                widthCheck.setSelected(true);
                widthCheck.setForeground(Color.black);
                widthUnitCombo.setEnabled(true);
                widthField.setEnabled(true);
            } else {
                widthCheck.setSelected(false);
                widthCheck.setForeground(Color.gray);
                widthUnitCombo.setEnabled(false);
                widthField.setEnabled(false);
            }
        } else {
            widthCheck.setSelected(false);
            widthCheck.setForeground(Color.black);
            widthUnitCombo.setEnabled(false);
            widthField.setEnabled(false);
        }
        if (originalWidth == null) {
            widthField.setText("");
        } else if (originalWidth.indexOf("%") == -1) {
            widthUnitCombo.setSelectedIndex(1);
            widthField.setText(originalWidth);
        } else {
            widthUnitCombo.setSelectedIndex(0);
            widthField.setText(originalWidth.substring(0, originalWidth.length() - 1));
        }

        // The value is decoded only when the flag is TRUE. An unknown or null string falls back to
        // index 0. When there is no pair, the row is checked and enabled with index 0.
        Vector valign = (Vector) attributes.get("valign");
        if (valign != null) {
            if (((Boolean) valign.elementAt(1)) == Boolean.TRUE) {
                valignCheck.setSelected(true);
                valignCheck.setForeground(Color.black);
                valignCombo.setEnabled(true);

                String val = ((EditorBean) getValue("bean")).decode((String) valign.elementAt(0));

                if (val == null) {
                    valignCombo.setSelectedIndex(0);
                } else if (val.equals("top")) {
                    valignCombo.setSelectedIndex(1);
                } else if (val.equals("middle")) {
                    valignCombo.setSelectedIndex(2);
                } else if (val.equals("bottom")) {
                    valignCombo.setSelectedIndex(3);
                } else if (val.equals("baseline")) {
                    valignCombo.setSelectedIndex(4);
                } else {
                    valignCombo.setSelectedIndex(0);
                }
            } else {
                valignCheck.setSelected(false);
                valignCheck.setForeground(Color.gray);
                valignCombo.setEnabled(false);
            }
        } else {
            valignCheck.setSelected(true);
            valignCheck.setForeground(Color.black);
            valignCombo.setEnabled(true);
            valignCombo.setSelectedIndex(0);
        }

        // The header flag comes from the store value "headercell", not from the attributes table.
        // Element 0 is compared as a plain string with no decoding. When it is absent, the row
        // defaults to checked with "off".
        Vector headerCell = (Vector) getValue("headercell");
        if (headerCell != null) {
            if (((Boolean) headerCell.elementAt(1)) == Boolean.TRUE) {
                headerCheck.setSelected(true);
                headerCheck.setForeground(Color.black);
                headerCombo.setEnabled(true);

                if (((String) headerCell.elementAt(0)).equals("true")) {
                    headerCombo.setSelectedIndex(0);
                } else {
                    headerCombo.setSelectedIndex(1);
                }
            } else {
                headerCheck.setSelected(false);
                headerCheck.setForeground(Color.gray);
                headerCombo.setEnabled(false);
            }
        } else {
            headerCheck.setSelected(true);
            headerCheck.setForeground(Color.black);
            headerCombo.setEnabled(true);
            headerCombo.setSelectedIndex(1);
        }

        // Clearing confirmed before showing ensures that a cancel, Escape or window close returns
        // false, even after an earlier confirmed run.
        confirmed = false;
        dialog.setVisible(false);
        // The dialog is hidden, then centred on the frame. show blocks because the dialog is
        // modal, and returns once a handler disposes it.
        CustomDialogUtil.centerOnComponent((Frame) getValue("frame"), dialog);
        dialog.show();

        // write the values of the closed dialog back into the attributes
        if (confirmed) {
            Vector pair;
            // If height is unchecked, an existing pair is cleared to [null, TRUE]. If it is
            // checked, an empty field also clears the pair; otherwise the text plus "%" for index
            // 0 is encoded, e.g. "50" in percent becomes encode("50%"). If there is no pair and
            // the text is empty, nothing is added.
            if (heightCheck.getForeground() != Color.gray) {
                if (heightCheck.isSelected() == false) {
                    if (((Vector) attributes.get("height")) != null) {
                        pair = (Vector) attributes.get("height");
                        pair.setElementAt(null, 0);
                        pair.setElementAt(Boolean.TRUE, 1);
                    }
                } else {
                    if (((Vector) attributes.get("height")) != null) {
                        pair = (Vector) attributes.get("height");
                        if (heightField.getText().equals("")) {
                            pair.setElementAt(null, 0);
                            pair.setElementAt(Boolean.TRUE, 1);
                        } else {
                            pair.setElementAt(((EditorBean) getValue("bean")).encode(new String(heightField.getText() + (heightUnitCombo.getSelectedIndex() == 0 ? "%" : ""))), 0);
                            pair.setElementAt(Boolean.TRUE, 1);
                            attributes.put("height", pair);
                        }
                    } else {
                        if (!heightField.getText().equals("")) {
                            pair = new Vector();
                            pair.addElement(((EditorBean) getValue("bean")).encode(new String(heightField.getText() + (heightUnitCombo.getSelectedIndex() == 0 ? "%" : ""))));
                            pair.addElement(Boolean.TRUE);
                            attributes.put("height", pair);
                        }
                    }
                }
            }

            // Width uses the same rules as height: unchecked or empty clears an existing pair,
            // otherwise the text with an optional "%" is encoded. A new pair is created only for
            // non-empty text.
            if (widthCheck.getForeground() != Color.gray) {
                if (widthCheck.isSelected() == false) {
                    if (((Vector) attributes.get("width")) != null) {
                        pair = (Vector) attributes.get("width");
                        pair.setElementAt(null, 0);
                        pair.setElementAt(Boolean.TRUE, 1);
                    }
                } else {
                    if (((Vector) attributes.get("width")) != null) {
                        pair = (Vector) attributes.get("width");
                        if (widthField.getText().equals("")) {
                            pair.setElementAt(null, 0);
                            pair.setElementAt(Boolean.TRUE, 1);
                        } else {
                            pair.setElementAt(((EditorBean) getValue("bean")).encode(new String(widthField.getText() + (widthUnitCombo.getSelectedIndex() == 0 ? "%" : ""))), 0);
                            pair.setElementAt(Boolean.TRUE, 1);
                            attributes.put("width", pair);
                        }
                    } else {
                        if (!widthField.getText().equals("")) {
                            pair = new Vector();
                            pair.addElement(((EditorBean) getValue("bean")).encode(new String(widthField.getText() + (widthUnitCombo.getSelectedIndex() == 0 ? "%" : ""))));
                            pair.addElement(Boolean.TRUE);
                            attributes.put("width", pair);
                        }
                    }
                }
            }

            // The pair is fetched before the branches. Unchecked or a null colour clears an
            // existing pair. A chosen colour is stored as ColorNames.toHexString, then encoded.
            // Unlike height and width, a missing pair with no colour still adds [null, TRUE].
            pair = (Vector) attributes.get("bgcolor");
            if (bgColorCheck.getForeground() != Color.gray) {
                if (bgColorCheck.isSelected() == false) {
                    if (((Vector) attributes.get("bgcolor")) != null) {
                        pair.setElementAt(null, 0);
                        pair.setElementAt(Boolean.TRUE, 1);
                        attributes.put("bgcolor", pair);
                    }
                } else {
                    if (((Vector) attributes.get("bgcolor")) != null) {
                        if (colorSwatch.getColor() == null) {
                            pair.setElementAt(null, 0);
                            pair.setElementAt(Boolean.TRUE, 1);
                            attributes.put("bgcolor", pair);
                        } else {
                            pair.setElementAt(((EditorBean) getValue("bean")).encode(ColorNames.toHexString((Color) colorSwatch.getColor())), 0);
                            pair.setElementAt(Boolean.TRUE, 1);
                            attributes.put("bgcolor", pair);
                        }
                    } else {
                        if (colorSwatch.getColor() == null) {
                            pair = new Vector();
                            pair.addElement(null);
                            pair.addElement(Boolean.TRUE);
                            attributes.put("bgcolor", pair);
                        } else {
                            pair = new Vector();
                            pair.addElement(((EditorBean) getValue("bean")).encode(ColorNames.toHexString((Color) colorSwatch.getColor())));
                            pair.addElement(Boolean.TRUE);

                            attributes.put("bgcolor", pair);
                        }
                    }
                }
            }


            // Unchecked clears an existing pair in place. Checked always replaces the entry with a
            // new pair. For index 0, align stays null and null is passed to encode.
            if (valignCheck.getForeground() != Color.gray) {
                if (valignCheck.isSelected() == false) {
                    if (valign != null) {
                        valign.setElementAt(null, 0);
                        valign.setElementAt(Boolean.TRUE, 1);
                        attributes.put("valign", valign);
                    }
                } else {
                    String align = null;
                    switch (valignCombo.getSelectedIndex()) {
                        case 0: //default
                            break;
                        case 1: //top
                            align = "top";
                            break;
                        case 2: //middle
                            align = "middle";
                            break;
                        case 3: //bottom
                            align = "bottom";
                            break;
                        case 4: //baseline
                            align = "baseline";
                            break;
                    }

                    pair = new Vector();
                    pair.addElement(((EditorBean) getValue("bean")).encode(align));
                    pair.addElement(Boolean.TRUE);
                    attributes.put("valign", pair);
                }
            }

            // The header result goes back to the "headercell" store value as a plain "true" or
            // "false" string, without encoding. Unchecked clears only a pair that already existed.
            if (headerCheck.getForeground() != Color.gray) {
                if (headerCheck.isSelected() == false) {
                    if (headerCell != null) {
                        headerCell.setElementAt(null, 0);
                        headerCell.setElementAt(Boolean.TRUE, 1);
                        setValue("headercell", headerCell);
                    }
                } else {
                    String header = null;
                    switch (headerCombo.getSelectedIndex()) {
                        case 0://on
                            header = "true";
                            break;
                        case 1://off
                            header = "false";
                            break;
                    }

                    pair = new Vector();
                    pair.addElement(header);
                    pair.addElement(Boolean.TRUE);
                    setValue("headercell", pair);
                }
            }

        }
        // The application's custom colour list is published on every return, whether or not the
        // user confirmed.
        setValue("customcolor", application.getItems());

        return confirmed;
    }

    /**
     * The modal dialog that owns the buttons and keyboard handling. owner and editor both refer to
     * the same CellPropertiesEditor, whose fields hold every control and result.
     */
    static class CellPropertiesDialog extends JDialog implements ActionListener, KeyListener {
        final CellPropertiesEditor owner, editor;

        CellPropertiesDialog(
                final CellPropertiesEditor parent,
                final Frame frame,
                final String dialogTitle) {
            // The third argument makes the dialog modal, which is what lets isReady block on show
            // until a handler disposes it.
            super(frame, dialogTitle, true);
            owner = editor = parent;

            owner.colorDialogArgs = new Hashtable();
            addWindowListener(new CellPropertiesCloser(this));
            this.addKeyListener(this);

            // Labels are padded with three spaces on each side. actionPerformed trims both the
            // action command and the label before comparing, so the padding does not break
            // matching.
            owner.okButton = new JButton("   " + ((LangBase) owner.getValue("langbase")).getString("BTN_OK") + "   ");
            owner.cancelButton = new JButton("   " + ((LangBase) owner.getValue("langbase")).getString("BTN_CANCEL") + "   ");
            owner.okButton.addActionListener(this);
            owner.cancelButton.addActionListener(this);
            owner.okButton.addKeyListener(this);
            owner.cancelButton.addKeyListener(this);

            // The dialog listens for keys on each standard control, so Escape cancels and Enter
            // confirms from any of them. The swatch is left out of this list, so Enter there opens
            // the colour chooser instead.
            owner.heightField.addKeyListener(this);
            owner.widthField.addKeyListener(this);
            owner.heightUnitCombo.addKeyListener(this);
            owner.widthUnitCombo.addKeyListener(this);
            owner.valignCombo.addKeyListener(this);
            owner.headerCombo.addKeyListener(this);
            owner.bgColorCheck.addKeyListener(this);
            owner.heightCheck.addKeyListener(this);
            owner.valignCheck.addKeyListener(this);
            owner.widthCheck.addKeyListener(this);

            owner.colorSwatch.addMouseListener(new CellColorMouseAdapter(this, owner.colorSwatch));
            owner.colorSwatch.addKeyListener(new CellColorKeyAdapter(this, owner.colorSwatch));
            owner.bgColorCheck.addItemListener(new CellBgColorCheckListener(this));
            owner.heightCheck.addItemListener(new CellHeightCheckListener(this));
            owner.widthCheck.addItemListener(new CellWidthCheckListener(this));
            owner.valignCheck.addItemListener(new CellValignCheckListener(this));
            owner.headerCheck.addItemListener(new CellHeaderCheckListener(this));
            // The tabbed layout is used only when the settings enable the advanced dialog and the
            // toolbar has not disabled it. If building it throws an exception, the dialog falls
            // back to the simple layout.
            owner.advancedEnabled = owner.application.isAdvancedDialog();

            boolean otb = owner.application.getToolbar().isAdvancedDisabled();
            if (owner.advancedEnabled && !otb) {
                try {
                    layoutTabbed();
                } catch (Exception ex) {
                    System.out.println("DTD is null, cannot create AdvanceDialog");
                    ex.printStackTrace();
                    layoutSimple();
                }
            } else {
                layoutSimple();
            }

            // The dialog is packed to its preferred size and then locked against resizing.
            pack();
            setResizable(false);
        }

        /**
         * Places the standard panel in the centre and the OK/Cancel row along the bottom.
         */
        private void layoutSimple() {
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(buildStandardPanel(), BorderLayout.CENTER);
            getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
        }

        /**
         * The standard tab is added first and must stay at index 0, because the tab listener and
         * the OK and Enter handlers treat index 0 as the standard panel. The JDialog content pane
         * uses BorderLayout by default, so the constraints below work without calling setLayout.
         */
        private void layoutTabbed() {
            JPanel standardPanel = buildStandardPanel();
            owner.tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

            // The advanced panel is told "th" or "td" from the header flag read at construction
            // time. When "headercell" is absent, it receives null.
            String headerCell = null;
            if (owner.getValue("headercell") != null) {
                if (((String) ((Vector) owner.getValue("headercell")).elementAt(0)).equals("true")) {
                    headerCell = "th";
                } else {
                    headerCell = "td";
                }
            }
            owner.advancedPanel = new AttributeEditorPanel(owner.application, owner.attributes, headerCell);
            owner.tabbedPane.addTab(((LangBase) owner.getValue("langbase")).getString("STD_PNL"), standardPanel);
            owner.tabbedPane.addTab(((LangBase) owner.getValue("langbase")).getString("ADV_PNL"), owner.advancedPanel);
            // Giving the advanced tab the standard panel's preferred size keeps the two tabs the
            // same size after pack.
            owner.advancedPanel.setPreferredSize(standardPanel.getPreferredSize());
            // The listener is attached after both tabs are added, so adding them does not trigger
            // a sync between the panels.
            owner.tabbedPane.addChangeListener(new DialogTabChangeListener(this));
            getContentPane().add(owner.tabbedPane, BorderLayout.CENTER);
            getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
            owner.tabbedPane.addKeyListener(this);
            owner.advancedPanel.addKeyListener(this);
            setFocusTraversalPolicy(new CellPropertiesFocusPolicy(this));
        }

        /**
         * Fills the combos and builds a GridBag grid of check box, field and unit combo rows. One
         * constraints object is reused for every cell, so each row resets gridwidth, weightx, fill
         * and insets before adding its components.
         */
        JPanel buildStandardPanel() {
            GridBagLayout gbl;
            GridBagConstraints gbc;
            JPanel standardPanel = new JPanel();

            // The item order sets the indexes used elsewhere: percent at 0 and pixels at 1. The
            // same order is used for width.
            owner.heightUnitCombo.addItem(((LangBase) owner.getValue("langbase")).getString("PC"));
            owner.heightUnitCombo.addItem(((LangBase) owner.getValue("langbase")).getString("PX"));
            owner.heightUnitCombo.setSelectedIndex(0);

            owner.widthUnitCombo.addItem(((LangBase) owner.getValue("langbase")).getString("PC"));
            owner.widthUnitCombo.addItem(((LangBase) owner.getValue("langbase")).getString("PX"));
            owner.widthUnitCombo.setSelectedIndex(0);

            // This five-item order matches the index-to-keyword mapping in isReady and in both
            // sync methods.
            owner.valignCombo.addItem(((LangBase) owner.getValue("langbase")).getString("DFL"));
            owner.valignCombo.addItem(((LangBase) owner.getValue("langbase")).getString("TOP"));
            owner.valignCombo.addItem(((LangBase) owner.getValue("langbase")).getString("MDL"));
            owner.valignCombo.addItem(((LangBase) owner.getValue("langbase")).getString("BTM"));
            owner.valignCombo.addItem(((LangBase) owner.getValue("langbase")).getString("BLN"));
            owner.valignCombo.setSelectedIndex(0);

            //set header cell combo box
            owner.headerCombo.addItem("on");
            // "on" at index 0 and "off" at index 1 map to the stored strings "true" and "false".
            owner.headerCombo.addItem("off");
            owner.headerCombo.setSelectedIndex(0);


            gbl = new GridBagLayout();
            gbc = new GridBagConstraints();
            standardPanel.setLayout(gbl);

            owner.heightCheck.setText(((LangBase) owner.getValue("langbase")).getString("CEH"));
            owner.widthCheck.setText(((LangBase) owner.getValue("langbase")).getString("CEW"));

            // Each label is anchored left; only the text field gets weightx 1, so extra width goes
            // to the input.
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(3, 3, 3, 0);
            gbl.setConstraints(owner.heightCheck, gbc);
            standardPanel.add(owner.heightCheck);

            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(3, 0, 3, 5);
            gbl.setConstraints(owner.heightField, gbc);
            standardPanel.add(owner.heightField);

            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            // REMAINDER ends the row after the unit combo, so the width row starts on a new line.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(3, 0, 3, 0);
            gbl.setConstraints(owner.heightUnitCombo, gbc);
            standardPanel.add(owner.heightUnitCombo);

            // These settings are reset after each row's REMAINDER; otherwise the next check box
            // would also take the rest of the row.
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.anchor = GridBagConstraints.WEST;

            gbc.insets = new Insets(3, 3, 3, 0);
            gbl.setConstraints(owner.widthCheck, gbc);
            standardPanel.add(owner.widthCheck);

            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(3, 0, 3, 5);
            gbl.setConstraints(owner.widthField, gbc);
            standardPanel.add(owner.widthField);

            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(3, 0, 3, 0);
            gbl.setConstraints(owner.widthUnitCombo, gbc);
            standardPanel.add(owner.widthUnitCombo);

            gbc.gridwidth = 1;
            gbc.weightx = 0;

            owner.valignCheck.setText(((LangBase) owner.getValue("langbase")).getString("VAL"));
            gbc.insets = new Insets(3, 3, 3, 0);
            gbl.setConstraints(owner.valignCheck, gbc);
            standardPanel.add(owner.valignCheck);

            // The alignment combo takes the rest of its row and stretches with weightx 1.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1;
            gbc.insets = new Insets(3, 0, 3, 0);
            gbl.setConstraints(owner.valignCombo, gbc);
            standardPanel.add(owner.valignCombo);

            gbc.gridwidth = 1;
            gbc.weightx = 0;

            owner.bgColorCheck.setText(((LangBase) owner.getValue("langbase")).getString("CECL"));
            gbc.insets = new Insets(3, 3, 3, 0);
            gbl.setConstraints(owner.bgColorCheck, gbc);
            standardPanel.add(owner.bgColorCheck);

            // The swatch sits in a left-aligned FlowLayout panel. The cell's weighty of 400 gives
            // this row nearly all of the extra vertical space.
            FlowLayout flow1 = new FlowLayout(FlowLayout.LEFT);
            flow1.setHgap(5);
            flow1.setVgap(0);
            JPanel colorPanel = new JPanel(flow1);

            colorPanel.add(owner.colorSwatch);
            gbc.insets = new Insets(3, 0, 0, 0);
            gbc.weightx = 1;
            gbc.weighty = 400;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbl.setConstraints(colorPanel, gbc);
            standardPanel.add(colorPanel);

            //set header check box
            owner.headerCheck.setText(((LangBase) owner.getValue("langbase")).getString("THCELL"));
            // The header row reuses the same check box and combo pattern as the alignment row
            // above it.
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.insets = new Insets(3, 3, 3, 0);
            gbl.setConstraints(owner.headerCheck, gbc);
            standardPanel.add(owner.headerCheck);

            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1;
            gbc.insets = new Insets(3, 0, 3, 0);
            gbl.setConstraints(owner.headerCombo, gbc);
            standardPanel.add(owner.headerCombo);
            return standardPanel;
        }

        /**
         * A JPanel uses FlowLayout by default, so the two buttons sit centred side by side.
         */
        JPanel buildButtonPanel() {
            JPanel jpbutton = new JPanel();

            jpbutton.add(owner.okButton);
            jpbutton.add(owner.cancelButton);

            return jpbutton;
        }

        /**
         * Checks height, then width, stopping at the first error it shows. An empty field passes.
         * A non-empty one must parse with Integer.valueOf, must be between 0 and 100 inclusive for
         * percent, and must be at least 0 for pixels; e.g. "150" fails as percent but passes as
         * pixels. Fields are checked whatever their check box state.
         */
        private boolean validateInput() {
            Integer retVal;

            if (!owner.heightField.getText().equals("")) {
                try {
                    retVal = Integer.valueOf(owner.heightField.getText());
                } catch (NumberFormatException ex) {
                    owner.errorDialog = new MessageDialog((EditorSettings) owner.getValue("application"),
                            ((LangBase) owner.getValue("langbase")).getString("WTL"),
                            ((LangBase) owner.getValue("langbase")).getString("HV"));
                    owner.errorDialog.show();
                    return false;
                }
                if (owner.heightUnitCombo.getSelectedIndex() == 0) {
                    if (retVal.intValue() > 100 || retVal.intValue() < 0) {
                        owner.errorDialog = new MessageDialog((EditorSettings) owner.getValue("application"),
                                ((LangBase) owner.getValue("langbase")).getString("WTL"),
                                ((LangBase) owner.getValue("langbase")).getString("HLIP"));
                        owner.errorDialog.show();
                        return false;
                    }
                } else {
                    if (retVal.intValue() < 0) {
                        owner.errorDialog = new MessageDialog((EditorSettings) owner.getValue("application"),
                                ((LangBase) owner.getValue("langbase")).getString("WTL"),
                                ((LangBase) owner.getValue("langbase")).getString("HP"));
                        owner.errorDialog.show();
                        return false;
                    }
                }

            }

            if (!owner.widthField.getText().equals("")) {
                try {
                    retVal = Integer.valueOf(owner.widthField.getText());
                } catch (NumberFormatException ex) {
                    owner.errorDialog = new MessageDialog((EditorSettings) owner.getValue("application"),
                            ((LangBase) owner.getValue("langbase")).getString("WTL"),
                            ((LangBase) owner.getValue("langbase")).getString("WV"));
                    owner.errorDialog.show();
                    return false;
                }
                if (owner.widthUnitCombo.getSelectedIndex() == 0) {
                    if (retVal.intValue() > 100 || retVal.intValue() < 0) {
                        owner.errorDialog = new MessageDialog((EditorSettings) owner.getValue("application"),
                                ((LangBase) owner.getValue("langbase")).getString("WTL"),
                                ((LangBase) owner.getValue("langbase")).getString("WLIP"));
                        owner.errorDialog.show();
                        return false;
                    }
                } else {
                    if (retVal.intValue() < 0) {
                        owner.errorDialog = new MessageDialog((EditorSettings) owner.getValue("application"),
                                ((LangBase) owner.getValue("langbase")).getString("WTL"),
                                ((LangBase) owner.getValue("langbase")).getString("WP"));
                        owner.errorDialog.show();
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * OK and Cancel are told apart by comparing trimmed text, ignoring case, against the
         * localized labels.
         */
        public void actionPerformed(ActionEvent evt) {
            String command = new String(evt.getActionCommand()).trim();
            String okButtonName = new String(((LangBase) owner.getValue("langbase")).getString("BTN_OK"));
            String cancelButtonName = new String(((LangBase) owner.getValue("langbase")).getString("BTN_CANCEL"));

            String okButtonTrim = okButtonName.trim();
            String cancelButtonTrim = cancelButtonName.trim();

            if (command.equalsIgnoreCase(okButtonTrim)) {
                // When OK is pressed on the advanced tab, its edit is committed and the attributes
                // are pulled into the standard controls, because the write-back in isReady reads
                // only the standard controls.
                if (owner.advancedPanel != null && owner.tabbedPane != null) {
                    if (owner.tabbedPane.getSelectedIndex() != 0) {
                        owner.advancedPanel.stopEditing();
                        loadValuesFromAttributes();
                    }
                }
                if (validateInput()) {
                    owner.confirmed = true;
                    dispose();
                }
                // This runs whether or not validation passed. If no colour chooser has been
                // opened, colorDialog is null, the call throws, and the empty catch skips saving
                // the preference.
                try {
                    owner.application.getProperties().setProperty("celldlgbgcolor", ((ColorChooser) owner.colorDialog).formatColors(((ColorChooser) owner.colorDialog).customColors));
                    owner.application.saveUserPreferences();
                } catch (Exception ex) {
                }
            } else if (command.equalsIgnoreCase(cancelButtonTrim)) {
                // Cancel closes the dialog without setting confirmed, so isReady writes nothing
                // back and returns false.
                dispose();
            }
        }

        /**
         * Escape closes the dialog as a cancel from any listened component. Enter on the Cancel
         * button also cancels. Enter anywhere else runs the same steps as the OK button.
         */
        public void keyPressed(KeyEvent keyEvent) {

            if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            } else if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                if (keyEvent.getComponent().equals(owner.cancelButton)) {
                    dispose();
                } else {
                    if (owner.advancedPanel != null && owner.tabbedPane != null) {
                        if (owner.tabbedPane.getSelectedIndex() != 0) {
                            owner.advancedPanel.stopEditing();
                            loadValuesFromAttributes();
                        }
                    }
                    if (validateInput()) {
                        owner.confirmed = true;
                        dispose();
                    }
                    try {
                        owner.application.getProperties().setProperty("celldlgbgcolor", ((ColorChooser) owner.colorDialog).formatColors(((ColorChooser) owner.colorDialog).customColors));
                        owner.application.saveUserPreferences();
                    } catch (Exception ex) {
                    }
                }
            }

        }

        /**
         * Left empty because only key presses are handled; KeyListener still requires this method.
         */
        public void keyReleased(KeyEvent keyEvent) {

        }

        /**
         * Left empty because only key presses are handled; KeyListener still requires this method.
         */
        public void keyTyped(KeyEvent keyEvent) {

        }

        /**
         * Called when the user leaves the standard tab, so the advanced panel sees the current
         * entries. Only checked, non-empty rows replace their entry, and values are stored
         * unencoded, e.g. width "40" in percent becomes ["40%", TRUE]. Alignment index 0 and a
         * null colour leave the entry as it is. The header flag is not copied.
         */
        void writeValuesToAttributes() {
            if (owner.attributes == null) {
                return;
            }
            if (owner.widthCheck.isSelected()) {
                if (!owner.widthField.getText().equalsIgnoreCase("")) {
                    Vector pair = new Vector();
                    if (owner.widthUnitCombo.getSelectedIndex() == 0) {
                        pair.add(owner.widthField.getText() + "%");
                        pair.add(Boolean.TRUE);
                        owner.attributes.put("width", pair);
                    } else {
                        pair.add(owner.widthField.getText());
                        pair.add(Boolean.TRUE);
                        owner.attributes.put("width", pair);
                    }
                }
            }
            if (owner.heightCheck.isSelected()) {
                if (!owner.heightField.getText().equalsIgnoreCase("")) {
                    Vector pair = new Vector();
                    if (owner.heightUnitCombo.getSelectedIndex() == 0) {
                        pair.add(owner.heightField.getText() + "%");
                        pair.add(Boolean.TRUE);
                        owner.attributes.put("height", pair);
                    } else {
                        pair.add(owner.heightField.getText());
                        pair.add(Boolean.TRUE);
                        owner.attributes.put("height", pair);
                    }
                }
            }
            if (owner.valignCheck.isSelected()) {
                if (owner.valignCombo.getSelectedIndex() != 0) {
                    Vector pair = new Vector();
                    // The array index matches the combo order; index 0 is excluded by the test
                    // above, so a null value is never stored here.
                    pair.add(new String[] {null, "top", "middle", "bottom", "baseline"}[owner.valignCombo.getSelectedIndex()]);
                    pair.add(Boolean.TRUE);
                    owner.attributes.put("valign", pair);
                }
            }
            if (owner.bgColorCheck.isSelected()) {
                if (owner.colorSwatch.getColor() != null) {
                    String colorValue = ColorNames.toHexString((Color) owner.colorSwatch.getColor());
                    Vector pair = new Vector();
                    pair.add(colorValue);
                    pair.add(Boolean.TRUE);
                    owner.attributes.put("bgcolor", pair);
                }
            }
        }

        /**
         * The reverse of writeValuesToAttributes, used when returning to tab 0 and before
         * confirming from the advanced tab. For each key present, it checks the row, fills and
         * enables its controls, and sets the stored flag to TRUE. Width and height require element
         * 0 to be a non-null String.
         */
        void loadValuesFromAttributes() {
            if (owner.attributes == null) {
                return;
            }
            if (owner.attributes.get("width") != null) {
                owner.widthCheck.setSelected(true);
                if (((String) ((Vector) owner.attributes.get("width")).elementAt(0)).indexOf("%") == -1) {
                    owner.widthUnitCombo.setSelectedIndex(1);
                    owner.widthField.setText((String) ((Vector) owner.attributes.get("width")).elementAt(0));
                } else {
                    owner.widthUnitCombo.setSelectedIndex(0);
                    String wd = (String) ((Vector) owner.attributes.get("width")).elementAt(0);
                    owner.widthField.setText(wd.substring(0, wd.length() - 1));
                }
                owner.widthField.setEnabled(true);
                ((Vector) owner.attributes.get("width")).setElementAt(Boolean.TRUE, 1);
            }

            if (owner.attributes.get("height") != null) {
                owner.heightCheck.setSelected(true);
                if (((String) ((Vector) owner.attributes.get("height")).elementAt(0)).indexOf("%") == -1) {
                    owner.heightUnitCombo.setSelectedIndex(1);
                    owner.heightField.setText((String) ((Vector) owner.attributes.get("height")).elementAt(0));
                } else {
                    owner.heightUnitCombo.setSelectedIndex(0);
                    String hd = (String) ((Vector) owner.attributes.get("height")).elementAt(0);
                    owner.heightField.setText(hd.substring(0, hd.length() - 1));
                }
                owner.heightField.setEnabled(true);
                ((Vector) owner.attributes.get("height")).setElementAt(Boolean.TRUE, 1);
            }

            // Alignment follows the same mapping as isReady: null or an unknown value selects
            // index 0, the default.
            if (owner.attributes.get("valign") != null) {
                owner.valignCheck.setSelected(true);
                String val = (String) ((Vector) owner.attributes.get("valign")).elementAt(0);
                if (val == null) {
                    owner.valignCombo.setSelectedIndex(0);
                } else if (val.equals("top")) {
                    owner.valignCombo.setSelectedIndex(1);
                } else if (val.equals("middle")) {
                    owner.valignCombo.setSelectedIndex(2);
                } else if (val.equals("bottom")) {
                    owner.valignCombo.setSelectedIndex(3);
                } else if (val.equals("baseline")) {
                    owner.valignCombo.setSelectedIndex(4);
                } else {
                    owner.valignCombo.setSelectedIndex(0);
                }
                owner.valignCombo.setEnabled(true);
                ((Vector) owner.attributes.get("valign")).setElementAt(Boolean.TRUE, 1);
            }

            // Unlike width and height, the colour value is decoded through the bean before it is
            // parsed, matching how isReady reads it.
            if (owner.attributes.get("bgcolor") != null) {
                owner.bgColorCheck.setSelected(true);
                owner.colorSwatch.setColor(ColorNames.parseColor(((EditorBean) owner.getValue("bean")).decode((String) ((Vector) owner.attributes.get("bgcolor")).elementAt(0))));
                owner.colorSwatch.setEnabled(true);
                ((Vector) owner.attributes.get("bgcolor")).setElementAt(Boolean.TRUE, 1);
            }
        }

        /**
         * Index 0 means the standard tab was just selected: the advanced panel's edit is committed
         * and the attributes are loaded into the controls. Selecting any other tab pushes the
         * standard controls into the attributes.
         */
        class DialogTabChangeListener implements ChangeListener {
            private CellPropertiesDialog dialog;

            DialogTabChangeListener(CellPropertiesDialog dialog) {
                this.dialog = dialog;
            }

            public void stateChanged(ChangeEvent evt) {
                JTabbedPane tabPane = (JTabbedPane) evt.getSource();
                int tabId = tabPane.getSelectedIndex();
                if (tabId == 0) {
                    dialog.owner.advancedPanel.stopEditing();
                    dialog.loadValuesFromAttributes();
                } else {
                    dialog.writeValuesToAttributes();
                }
            }
        }

        /**
         * When the mouse is released on the swatch, this opens the shared colour chooser just
         * below the swatch, seeded with the swatch colour or, if that is null, the host's default
         * colour. If the chooser returns true, the swatch takes the chosen colour, which may be
         * null.
         */
        protected static class CellColorMouseAdapter extends MouseAdapter {
            ColorButton colorSwatch;
            Color initialColor;
            String colorKey;
            Object colorValue;
            String colorName;
            Point location;
            final private CellPropertiesDialog dialog;

            public CellColorMouseAdapter(final CellPropertiesDialog dialog, ColorButton colorSwatch) {
                this.dialog = dialog;
                initialColor = new Color(0xffffff);
                colorKey = null;
                colorValue = null;
                colorName = null;
                location = new Point();
                this.colorSwatch = colorSwatch;
            }

            public void mouseReleased(MouseEvent meMouseEvent) {

                colorSwatch.mouseExited(null);
                // The chooser is placed at the swatch's screen x and at its bottom edge: screen y
                // plus the swatch height.
                location.x = colorSwatch.getLocationOnScreen().x;
                location.y = colorSwatch.getLocationOnScreen().y + colorSwatch.getSize().height;
                Object thisColor = colorSwatch.getColor();
                if (thisColor == null) {
                    thisColor = dialog.owner.application.getHost().getDefaultColor();
                }
                // The chooser is created once through the dialog factory and kept on the owner, so
                // the mouse and key adapters share the same instance.
                if (dialog.owner.colorDialog == null) {
                    dialog.owner.colorDialog = dialog.owner.application.getDialogFactory().showColorDialog(dialog.owner.colorDialogArgs);
                }
                dialog.owner.colorDialog.setValue("location", location);
                dialog.owner.colorDialog.setValue("standardcolors", dialog.owner.application.getColors());
                dialog.owner.colorDialog.setValue("customcolors", dialog.owner.application.getItems());
                dialog.owner.colorDialog.setValue("automaticcolorenabled", Boolean.TRUE);
                dialog.owner.colorDialog.setValue("customcolorsonly", dialog.owner.application.getCustomColorsOnly());
                dialog.owner.colorDialog.setValue("color", thisColor);
                ((ColorChooser) dialog.owner.colorDialog).setPropertyKey("celldlgbgcolor");

                // The chooser's isReady shows it. Only a true result updates the swatch, so
                // cancelling the chooser keeps the old colour.
                if (dialog.owner.colorDialog != null && dialog.owner.colorDialog.isReady()) {
                    Object colorValue = dialog.owner.colorDialog.getValue("color");
                    colorSwatch.setColor(colorValue == null ? null : (Color) colorValue);
                }
                // Custom colours edited in the chooser are copied back to the application, unless
                // only custom colours are offered.
                if (!dialog.owner.application.getCustomColorsOnly()) {
                    dialog.owner.application.setItems((Vector) dialog.owner.colorDialog.getValue("customcolors"));
                }
            }
        }

        /**
         * The keyboard counterpart of the mouse adapter. Enter or Space on the focused swatch runs
         * the same steps to open and read the colour chooser.
         */
        protected static class CellColorKeyAdapter extends KeyAdapter {
            ColorButton colorSwatch;
            Color initialColor;
            String colorKey;
            Object colorValue;
            String colorName;
            Point location;
            final private CellPropertiesDialog dialog;

            public CellColorKeyAdapter(final CellPropertiesDialog dialog, ColorButton colorSwatch) {
                this.dialog = dialog;
                initialColor = new Color(0xffffff);
                colorKey = null;
                colorValue = null;
                colorName = null;
                location = new Point();
                this.colorSwatch = colorSwatch;
            }

            public void keyPressed(KeyEvent keyEvent) {
                // Other keys do nothing, so Tab and arrow keys still move focus normally.
                if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER || keyEvent.getKeyCode() == KeyEvent.VK_SPACE) {

                    colorSwatch.mouseExited(null);
                    location.x = colorSwatch.getLocationOnScreen().x;
                    location.y = colorSwatch.getLocationOnScreen().y + colorSwatch.getSize().height;
                    Object thisColor = colorSwatch.getColor();
                    if (thisColor == null) {
                        thisColor = dialog.owner.application.getHost().getDefaultColor();
                    }
                    if (dialog.owner.colorDialog == null) {
                        dialog.owner.colorDialog = dialog.owner.application.getDialogFactory().showColorDialog(dialog.owner.colorDialogArgs);
                    }
                    dialog.owner.colorDialog.setValue("location", location);
                    dialog.owner.colorDialog.setValue("standardcolors", dialog.owner.application.getColors());
                    dialog.owner.colorDialog.setValue("customcolors", dialog.owner.application.getItems());
                    dialog.owner.colorDialog.setValue("automaticcolorenabled", Boolean.TRUE);
                    dialog.owner.colorDialog.setValue("customcolorsonly", dialog.owner.application.getCustomColorsOnly());
                    dialog.owner.colorDialog.setValue("color", thisColor);
                    ((ColorChooser) dialog.owner.colorDialog).setPropertyKey("celldlgbgcolor");

                    if (dialog.owner.colorDialog != null && dialog.owner.colorDialog.isReady()) {
                        Object colorValue = dialog.owner.colorDialog.getValue("color");
                        colorSwatch.setColor(colorValue == null ? null : (Color) colorValue);
                    }
                    if (!dialog.owner.application.getCustomColorsOnly()) {
                        dialog.owner.application.setItems((Vector) dialog.owner.colorDialog.getValue("customcolors"));
                    }
                }
            }
        }
    }

}
