/*
 * Runs a modal dialog for editing the settings of a table: border, width, alignment, background
 * colour, row and column counts, cell size, padding, spacing, vertical alignment and caption.
 * Input arrives as PropertyStore values such as "application", "frame", "langbase", "bean",
 * "tableattributes" and "cellattributes". isReady fills the widgets, preferring the user's saved
 * "tabledlg*" preferences over the passed-in attributes, and then blocks on the dialog. On
 * acceptance it writes the results back to the attribute hashtables, to PropertyStore values and
 * to the saved preferences. The nested TableEditDialog builds the widgets, validates on OK or
 * Enter, and keeps an optional advanced tab in step with the shared table attribute hashtable.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.bean.colorpicker.AttributeEditorPanel;
import com.dallator.eop.bean.colorpicker.ColorButton;
import com.dallator.eop.bean.colorpicker.MessageDialog;
import com.dallator.eop.bean.colorpicker.SeparatorPanel;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds every widget as a field so that isReady and the nested dialog, which reaches them through
 * its owner reference, read and write the same components. Callers must store the "application",
 * "frame", "langbase", "bean", "tableattributes" and "cellattributes" values before calling
 * isReady, because they are cast and dereferenced without null checks.
 */
public class TableDialog2 extends PropertyStore {

    /**
     * Fallback row and column count used when the stored count is missing, is not a number, or
     * lies outside the spinner's range, so a bad value such as "abc" becomes 2.
     */
    final int DEFAULT_COUNT = 2;

    final int DEFAULT_PADDING = 3;

    final int DEFAULT_SPACING = 3;

    final int MIN_ROWS = 1;

    final int MIN_COLUMNS = 1;

    /**
     * Built on the first call to isReady and reused after that, so the widget set and the listener
     * wiring are created only once per instance.
     */
    protected TableEditDialog dialog = null;

    /**
     * Holds the most recent validation message dialog; each failing check replaces it with a new
     * MessageDialog.
     */
    protected MessageDialog errorDialog = null;

    /**
     * Index 0 means percent and index 1 means pixels: on save, index 0 appends "%" to the width
     * text, and on load a value containing "%" selects index 0.
     */
    JComboBox widthUnitCombo = new JComboBox();

    JComboBox cellWidthUnitCombo = new JComboBox();

    JComboBox cellHeightUnitCombo = new JComboBox();

    JComboBox cellVAlignCombo = new JComboBox();

    JCheckBox captionCheckBox = new JCheckBox();

    JComboBox captionAlignCombo = new JComboBox();

    JLabel captionAlignLabel = new JLabel();

    JTextField captionField = new JTextField("", 13);

    /**
     * Shared choice list for the border, padding and spacing spinners: the empty string followed
     * by the strings "0" through "100", 102 entries in all. The empty entry stands for "attribute
     * not set".
     */
    ArrayList numberValues = new ArrayList();

    /**
     * Holds String values from numberValues, so setting anything outside that list, including null
     * or "150", throws IllegalArgumentException.
     */
    JSpinner borderSpinner;

    /**
     * Created in the TableEditDialog constructor, not here, so it stays null until the dialog
     * exists; isReady builds the dialog before it sets this spinner.
     */
    JSpinner rowCountSpinner;

    JSpinner colCountSpinner;

    JSpinner cellPaddingSpinner;

    JSpinner cellSpacingSpinner;

    JTextField widthField;

    JTextField cellWidthField;

    JTextField cellHeightField;

    JComboBox alignCombo;

    /**
     * Created lazily in isReady before the dialog is built, because the TableEditDialog
     * constructor attaches its key and mouse listeners to this button.
     */
    ColorButton colorPanel;

    /**
     * The colour chooser, cached after the first mouse or key activation and reused after that. It
     * stays null until the chooser has been opened once.
     */
    PropertyStore colorDialog = null;

    /**
     * Passed to the dialog factory when the colour chooser is first built; only null is assigned
     * to it in this class.
     */
    Hashtable colorProperties = null;

    EditorSettings editorApplication;

    /**
     * Reset to false just before the dialog is shown and set to true only by the OK button or
     * Enter after validation passes. isReady returns it and writes results back only when it is
     * true.
     */
    boolean accepted;

    /**
     * Copied from the application's isAdvancedDialog setting when the dialog is built; the focus
     * policy uses it to choose what follows the column spinner.
     */
    boolean advancedEnabled;

    /**
     * Same hashtable as the "tableattributes" value. The advanced tab edits it, and
     * saveToAttributes and loadFromAttributes move values between it and the standard widgets.
     */
    Hashtable tableAttributes;

    JTabbedPane tabbedPane;

    /**
     * Stays null unless the tabbed layout succeeded. The OK and Enter handlers test it before
     * pulling advanced-tab edits back into the standard widgets.
     */
    AttributeEditorPanel advancedPanel;

    /**
     * Prepares only the widgets that need no localized text or application settings; labels, combo
     * items and the row and column spinners wait for TableEditDialog, which needs the
     * PropertyStore values.
     */
    public TableDialog2() {

        // The empty string goes first, at index 0, so a spinner on this list can show "no value"
        // and the write-back code can tell it apart from an explicit "0".
        numberValues.add(0, new String(""));

        // Index i + 1 receives the text of i, so after the loop index 1 holds "0" and index 101
        // holds "100".
        for (int i = 0; i < 101; i++) {

            numberValues.add(i + 1, new Integer(i).toString());
        }

        // Each spinner gets its own SpinnerListModel over the same list, so they share the choices
        // but keep separate current values.
        borderSpinner = new JSpinner(new SpinnerListModel(numberValues));

        cellPaddingSpinner = new JSpinner(new SpinnerListModel(numberValues));

        cellSpacingSpinner = new JSpinner(new SpinnerListModel(numberValues));

        widthField = new JTextField("", 4);
        cellWidthField = new JTextField("", 4);
        cellHeightField = new JTextField("", 4);
        alignCombo = new JComboBox();

        colorPanel = null;

        colorDialog = null;
        colorProperties = null;

        accepted = false;

        advancedEnabled = false;
    }

    /**
     * Fills the dialog from preferences or attributes, shows it modally, and on OK writes the
     * edited values back; returns whether the user accepted. For every field the preference
     * "tabledlg<name>" wins whenever it is non-null, even when it holds an empty string written by
     * an earlier save, and the attribute or PropertyStore value is used only when the preference
     * is absent.
     */
    public boolean isReady() {

        // Refreshed on every call, so a later call can pass a different application object,
        // although the cached dialog keeps the one it was built with.
        editorApplication = (EditorSettings) getValue("application");

        Color color = null;

        if (color == null) {

            // color is always null at this point, so this first branch runs; the button is created
            // only on the first call and kept afterwards.
            if (colorPanel == null) colorPanel = new ColorButton(editorApplication);
        }

        else {

            if (colorPanel == null) colorPanel = new ColorButton(editorApplication);
        }

        // Gives the button no colour before the saved or attribute colour is looked up below, so a
        // colour is shown only when one is found.
        colorPanel.setColor(color);

        // The dialog is built after colorPanel exists and before the row and column spinners are
        // touched, since its constructor creates those spinners and needs the button.
        if (dialog == null) {

            dialog = new TableEditDialog(this, (Frame) getValue("frame"),
                    ((LangBase) getValue("langbase")).getString("TPT"));
        }

        // This hashtable is changed in place on acceptance and is also handed back as
        // "tableproperties".
        Hashtable attributes = (Hashtable) getValue("tableattributes");

        String border;

        // Preference values and attribute values alike pass through the bean's decode, matching
        // the encode applied when they are written back below.
        if (editorApplication.getProperties().getProperty("tabledlgborder") != null) {

            border = ((EditorBean) getValue("bean"))
                    .decode(editorApplication.getProperties().getProperty("tabledlgborder"));
        }

        else {

            // Attribute lookup is the fallback when no border preference has been saved.
            border = ((EditorBean) getValue("bean")).decode((String) attributes.get("border"));
        }

        String width;

        if (editorApplication.getProperties().getProperty("tabledlgwidth") != null) {

            width = ((EditorBean) getValue("bean"))
                    .decode(editorApplication.getProperties().getProperty("tabledlgwidth"));
        }

        else {

            width = ((EditorBean) getValue("bean")).decode((String) attributes.get("width"));
        }

        String cellPadding;

        if (editorApplication.getProperties().getProperty("tabledlgcellpadding") != null) {

            cellPadding = ((EditorBean) getValue("bean"))
                    .decode(editorApplication.getProperties().getProperty("tabledlgcellpadding"));
        }

        else {

            cellPadding = ((EditorBean) getValue("bean")).decode((String) attributes.get("cellpadding"));
        }

        String cellSpacing;

        if (editorApplication.getProperties().getProperty("tabledlgcellspacing") != null) {

            cellSpacing = ((EditorBean) getValue("bean"))
                    .decode(editorApplication.getProperties().getProperty("tabledlgcellspacing"));
        }

        else {

            cellSpacing = ((EditorBean) getValue("bean")).decode((String) attributes.get("cellspacing"));
        }

        String align;

        if (editorApplication.getProperties().getProperty("tabledlgalign") != null) {

            align = ((EditorBean) getValue("bean"))
                    .decode(editorApplication.getProperties().getProperty("tabledlgalign"));
        }

        else {

            align = ((EditorBean) getValue("bean")).decode((String) attributes.get("align"));
        }

        try {

            // A missing preference or attribute makes Color.decode fail, as does a malformed
            // colour string; the empty catch swallows either, and color stays null, so the button
            // keeps no colour.
            if (editorApplication.getProperties().getProperty("tabledlgbgcolornodlg") != null) {

                color = Color.decode(editorApplication.getProperties().getProperty("tabledlgbgcolornodlg"));
            }

            else {

                color = Color
                        .decode(((EditorBean) getValue("bean")).decode((String) attributes.get("bgcolor")));
            }
        } catch (Exception e1) {

        }

        // Only a successfully decoded colour reaches the button.
        if (null != color) {

            colorPanel.setColor(color);
        }

        String colCount;
        // The row and column counts are read raw, without decode, because they are plain numbers
        // stored with toString on save.
        if (editorApplication.getProperties().getProperty("tabledlgcolcount") != null) {

            colCount = editorApplication.getProperties().getProperty("tabledlgcolcount");
        }

        else {

            colCount = (String) getValue("colcount");
        }

        String rowCount;
        if (editorApplication.getProperties().getProperty("tabledlgrowcount") != null) {

            rowCount = editorApplication.getProperties().getProperty("tabledlgrowcount");
        }

        else {

            rowCount = (String) getValue("rowcount");
        }

        // Cell settings come from a separate hashtable, which is written back under
        // "cellproperties".
        Hashtable cellAttributes = (Hashtable) getValue("cellattributes");

        String cellWidth;
        if (editorApplication.getProperties().getProperty("tabledlgcellwidth") != null) {

            cellWidth = ((EditorBean) getValue("bean"))
                    .decode(editorApplication.getProperties().getProperty("tabledlgcellwidth"));
        }

        else {

            cellWidth = ((EditorBean) getValue("bean")).decode((String) cellAttributes.get("width"));
        }

        String cellHeight;
        if (editorApplication.getProperties().getProperty("tabledlgcellheight") != null) {

            cellHeight = ((EditorBean) getValue("bean"))
                    .decode(editorApplication.getProperties().getProperty("tabledlgcellheight"));
        }

        else {

            cellHeight = ((EditorBean) getValue("bean")).decode((String) cellAttributes.get("height"));
        }

        String cellVAlign;
        if (editorApplication.getProperties().getProperty("tabledlgcellvalign") != null) {

            cellVAlign = ((EditorBean) getValue("bean"))
                    .decode(editorApplication.getProperties().getProperty("tabledlgcellvalign"));
        }

        else {

            cellVAlign = ((EditorBean) getValue("bean")).decode((String) cellAttributes.get("valign"));
        }
        // The border text must match an entry of numberValues exactly; null or a value such as
        // "250" makes setValue throw, and the spinner falls back to the empty entry.
        try {

            borderSpinner.setValue(border);
        } catch (Exception e) {

            borderSpinner.setValue("");
        }

        // Splits a stored width into number and unit. null selects percent and leaves the text
        // field as it was. "120" selects pixels with text "120". "75%" selects percent with text
        // "75", because the last character is dropped.
        if (width == null) {

            widthUnitCombo.setSelectedIndex(0);
        }

        else if (width.indexOf("%") == -1) {

            widthUnitCombo.setSelectedIndex(1);

            widthField.setText(width);
        }

        else {

            widthUnitCombo.setSelectedIndex(0);

            widthField.setText(width.substring(0, width.length() - 1));
        }

        // new Integer throws NumberFormatException on null or non-numeric text, and
        // SpinnerNumberModel rejects values above the application's maximum with
        // IllegalArgumentException; both cases fall back to DEFAULT_COUNT.
        try {

            colCountSpinner.setValue(new Integer(colCount));
        } catch (Exception e) {

            colCountSpinner.setValue(Integer.valueOf(DEFAULT_COUNT));
        }

        try {

            rowCountSpinner.setValue(new Integer(rowCount));
        } catch (Exception e) {

            rowCountSpinner.setValue(Integer.valueOf(DEFAULT_COUNT));
        }

        // Cell width and cell height follow the same percent-or-pixel parsing as the table width.
        if (cellWidth == null) {

            cellWidthUnitCombo.setSelectedIndex(0);
        }

        else if (cellWidth.indexOf("%") == -1) {

            cellWidthUnitCombo.setSelectedIndex(1);

            cellWidthField.setText(cellWidth);
        }

        else {

            cellWidthUnitCombo.setSelectedIndex(0);

            cellWidthField.setText(cellWidth.substring(0, cellWidth.length() - 1));
        }

        if (cellHeight == null) {

            cellHeightUnitCombo.setSelectedIndex(0);
        }

        else if (cellHeight.indexOf("%") == -1) {

            cellHeightUnitCombo.setSelectedIndex(1);

            cellHeightField.setText(cellHeight);
        }

        else {

            cellHeightUnitCombo.setSelectedIndex(0);

            cellHeightField.setText(cellHeight.substring(0, cellHeight.length() - 1));
        }

        // Padding and spacing use the same list-matching rule as the border.
        try {

            cellPaddingSpinner.setValue(cellPadding);
        } catch (Exception e) {

            cellPaddingSpinner.setValue("");
        }

        try {

            cellSpacingSpinner.setValue(cellSpacing);
        } catch (Exception e) {

            cellSpacingSpinner.setValue("");
        }

        // A non-null caption, even an empty one, turns the caption controls on; null turns them
        // off.
        String caption;
        if (editorApplication.getProperties().getProperty("tabledlgcaption") != null) {

            caption = editorApplication.getProperties().getProperty("tabledlgcaption");
        }

        else {

            caption = (String) getValue("caption");
        }
        if (caption != null) {

            captionCheckBox.setSelected(true);
            captionField.setEnabled(true);
            captionField.setText(caption);

            String captionAlign;
            if (editorApplication.getProperties().getProperty("tabledlgcaptionalign") != null) {

                captionAlign = editorApplication.getProperties().getProperty("tabledlgcaptionalign");
            }

            else {

                captionAlign = (String) getValue("captionalign");
            }
            // Maps left, right, top and bottom to combo indexes 1 to 4, matching the item order
            // added in the dialog constructor. null selects the default entry, and any other text
            // leaves the previous selection.
            if (captionAlign == null) {
                captionAlignCombo.setSelectedIndex(0);
            }

            else if (captionAlign.equals("left")) {

                captionAlignCombo.setSelectedIndex(1);
            }

            else if (captionAlign.equals("right")) {

                captionAlignCombo.setSelectedIndex(2);
            }

            else if (captionAlign.equals("top")) {

                captionAlignCombo.setSelectedIndex(3);
            }

            else if (captionAlign.equals("bottom")) {

                captionAlignCombo.setSelectedIndex(4);
            }

            captionAlignLabel.setEnabled(true);
            captionAlignCombo.setEnabled(true);
        }

        else {

            captionCheckBox.setSelected(false);
            captionField.setEnabled(false);
            captionAlignLabel.setEnabled(false);
            captionAlignCombo.setEnabled(false);
        }

        // left, center and right map to indexes 1 to 3. An unrecognised value keeps whatever the
        // combo showed before, and only null resets it to the default entry.
        if (align != null) {
            if (align.equals("left")) alignCombo.setSelectedIndex(1);
            else if (align.equals("center")) alignCombo.setSelectedIndex(2);
            else if (align.equals("right")) alignCombo.setSelectedIndex(3);
        } else {
            alignCombo.setSelectedIndex(0);
        }

        // There is no branch for null here, so a missing vertical alignment leaves the combo at
        // its previous selection.
        if (cellVAlign != null) {
            if (cellVAlign.equals("top")) cellVAlignCombo.setSelectedIndex(1);
            else if (cellVAlign.equals("middle")) cellVAlignCombo.setSelectedIndex(2);
            else if (cellVAlign.equals("bottom")) cellVAlignCombo.setSelectedIndex(3);
            else if (cellVAlign.equals("baseline")) cellVAlignCombo.setSelectedIndex(4);
        }

        // The dialog is hidden and then re-centred on the frame each time it is shown, since the
        // same instance is reused across calls.
        dialog.setVisible(false);

        CustomDialogUtil.centerOnComponent((Frame) getValue("frame"), dialog);
        // Reset before showing so that a result from an earlier call cannot leak into this one.
        accepted = false;
        // The dialog is modal, so this call blocks until an OK, Cancel, Enter or Escape handler
        // disposes it.
        dialog.show();

        // Nothing below runs after Cancel or Escape, so the attributes, PropertyStore values and
        // preferences stay as they were.
        if (accepted) {

            // An empty spinner choice removes the border attribute. The border preference is left
            // unchanged in that case, so the last non-empty border is still offered next time.
            if (borderSpinner.getValue().toString().trim().length() > 0) {

                String borderValue = ((EditorBean) getValue("bean"))
                        .encode(borderSpinner.getValue().toString());

                attributes.put("border", borderValue);
                editorApplication.getProperties().setProperty("tabledlgborder", borderValue);
            } else {

                attributes.remove("border");
            }

            if (widthField.getText().trim().length() > 0) {

                // The percent unit appends "%": text "50" with index 0 is stored as "50%", while
                // with index 1 it stays "50". The combined string is encoded before storing.
                String widthValue = ((EditorBean) getValue("bean"))
                        .encode(new String(widthField.getText()
                                + ((widthUnitCombo.getSelectedIndex() == 0) ? "%" : "")));

                attributes.put("width", widthValue);
                editorApplication.getProperties().setProperty("tabledlgwidth", widthValue);
            } else {

                attributes.remove("width");
                // Writing an empty preference, rather than removing it, makes the next isReady
                // call read "" from the preference instead of falling back to the attribute.
                editorApplication.getProperties().setProperty("tabledlgwidth", "");
            }

            // The chosen colour is stored as a hex string under "tabledlgbgcolornodlg", the key
            // isReady reads back. With no colour the preference is removed, but an existing
            // bgcolor attribute is kept.
            if (colorPanel.getColor() != null) {

                String bgValue = ((EditorBean) getValue("bean"))
                        .encode(ColorNames.toHexString((Color) colorPanel.getColor()));

                attributes.put("bgcolor", bgValue);

                editorApplication.getProperties().setProperty("tabledlgbgcolornodlg", bgValue);
            } else {
                editorApplication.getProperties().remove("tabledlgbgcolornodlg");
            }

            if (cellPaddingSpinner.getValue().toString().trim().length() > 0) {

                String paddingValue = ((EditorBean) getValue("bean"))
                        .encode(cellPaddingSpinner.getValue().toString());

                attributes.put("cellpadding", paddingValue);
                editorApplication.getProperties().setProperty("tabledlgcellpadding", paddingValue);
            } else {

                attributes.remove("cellpadding");
                editorApplication.getProperties().setProperty("tabledlgcellpadding", "");
            }

            if (cellSpacingSpinner.getValue().toString().trim().length() > 0) {

                String spacingValue = ((EditorBean) getValue("bean"))
                        .encode(cellSpacingSpinner.getValue().toString());

                attributes.put("cellspacing", spacingValue);
                editorApplication.getProperties().setProperty("tabledlgcellspacing", spacingValue);
            } else {

                attributes.remove("cellspacing");
                editorApplication.getProperties().setProperty("tabledlgcellspacing", "");
            }

            // The default entry, index 0, yields an empty string rather than null, so an align
            // value is always written; alignValue stays null only for an index outside 0 to 3.
            String alignValue = null;
            switch (alignCombo.getSelectedIndex()) {
                case 1:
                    alignValue = "left";
                    break;
                case 2:
                    alignValue = "center";
                    break;
                case 3:
                    alignValue = "right";
                    break;
                case 0:
                    alignValue = "";
            }
            if (alignValue != null) {
                String alignEncoded = ((EditorBean) getValue("bean")).encode(alignValue);
                attributes.put("align", alignEncoded);
                editorApplication.getProperties().setProperty("tabledlgalign", alignEncoded);
            }

            // Hands back the same hashtable object read from "tableattributes", now updated in
            // place.
            setValue("tableproperties", attributes);

            // The cast holds because the SpinnerNumberModel was built with int arguments, so its
            // values are Integer objects.
            String colCountValue = ((Integer) colCountSpinner.getValue()).toString();
            setValue("colcount", colCountValue);
            editorApplication.getProperties().setProperty("tabledlgcolcount", colCountValue);

            String rowCountValue = ((Integer) rowCountSpinner.getValue()).toString();
            setValue("rowcount", rowCountValue);
            editorApplication.getProperties().setProperty("tabledlgrowcount", rowCountValue);

            // Cell width and height are written like the table width, but into the cell hashtable
            // and under their own preference keys.
            if (cellWidthField.getText().trim().length() > 0) {

                String cellWidthValue = ((EditorBean) getValue("bean"))
                        .encode(new String(cellWidthField.getText()
                                + ((cellWidthUnitCombo.getSelectedIndex() == 0) ? "%" : "")));

                cellAttributes.put("width", cellWidthValue);
                editorApplication.getProperties().setProperty("tabledlgcellwidth", cellWidthValue);
            } else {

                cellAttributes.remove("width");
                editorApplication.getProperties().setProperty("tabledlgcellwidth", "");
            }

            if (cellHeightField.getText().trim().length() > 0) {

                String cellHeightValue = ((EditorBean) getValue("bean"))
                        .encode(new String(cellHeightField.getText()
                                + ((cellHeightUnitCombo.getSelectedIndex() == 0) ? "%" : "")));

                cellAttributes.put("height", cellHeightValue);
                editorApplication.getProperties().setProperty("tabledlgcellheight", cellHeightValue);
            } else {

                cellAttributes.remove("height");
                editorApplication.getProperties().setProperty("tabledlgcellheight", "");
            }

            // Unlike table alignment, the default entry leaves valignValue null, so no valign is
            // put into the cell hashtable and any existing one stays.
            String valignValue = null;
            switch (cellVAlignCombo.getSelectedIndex()) {
                case 1:
                    valignValue = "top";
                    break;
                case 2:
                    valignValue = "middle";
                    break;
                case 3:
                    valignValue = "bottom";
                    break;
                case 4:
                    valignValue = "baseline";
                    break;
            }
            if (valignValue != null) {
                String valignEncoded = ((EditorBean) getValue("bean")).encode(valignValue);
                cellAttributes.put("valign", valignEncoded);
                editorApplication.getProperties().setProperty("tabledlgcellvalign",
                        valignEncoded);
            } else {
                editorApplication.getProperties().setProperty("tabledlgcellvalign", "");
            }

            // Returns the updated cell hashtable under "cellproperties".
            setValue("cellproperties", cellAttributes);

            // With the checkbox on, the caption text is stored even when empty; an alignment left
            // on the default entry becomes null in the PropertyStore value and "" in the
            // preferences.
            if (captionCheckBox.isSelected()) {

                String captionText = captionField.getText();
                setValue("caption", captionText);

                editorApplication.getProperties().setProperty("tabledlgcaption", captionText);

                String captionAlignValue = null;
                switch (captionAlignCombo.getSelectedIndex()) {
                    case 1:
                        captionAlignValue = "left";
                        break;
                    case 2:
                        captionAlignValue = "right";
                        break;
                    case 3:
                        captionAlignValue = "top";
                        break;
                    case 4:
                        captionAlignValue = "bottom";
                        break;
                }
                if (captionAlignValue != null) {
                    editorApplication.getProperties()
                            .setProperty("tabledlgcaptionalign", captionAlignValue);
                } else {
                    editorApplication.getProperties().setProperty("tabledlgcaptionalign", "");
                }

                setValue("captionalign", captionAlignValue);
            } else {

                // With the checkbox off, both caption values are cleared and their preferences
                // removed, so the next call falls back to the "caption" value.
                setValue("caption", null);

                setValue("captionalign", null);
                editorApplication.getProperties().remove("tabledlgcaption");
                editorApplication.getProperties().remove("tabledlgcaptionalign");
            }

            // Persists every preference changed above in one save, after all fields have been
            // written.
            editorApplication.saveUserPreferences();
        }

        // True only when OK or Enter passed validation during this showing.
        return accepted;
    }

    /**
     * Modal Swing dialog that lays out the owner's widgets, listens to its buttons and to key
     * presses on most fields, and decides acceptance. It reaches the shared widgets and values
     * through owner, and optionally adds an advanced tab whose edits are kept in step with the
     * table attribute hashtable.
     */
    static class TableEditDialog extends JDialog implements ActionListener, KeyListener {

        JButton okButton = null;

        JButton cancelButton = null;

        /**
         * Back-reference through which every handler reads and writes the outer widgets and the
         * accepted flag.
         */
        final TableDialog2 owner;

        /**
         * Builds the whole dialog once. The owner's colorPanel must already exist, and the owner's
         * "application" and "langbase" values must be set.
         */
        TableEditDialog(final TableDialog2 outer, Frame frame, String title) {

            // The true argument makes the dialog modal, which is what lets isReady block on show.
            super(frame, title, true);

            owner = outer;

            okButton = null;
            cancelButton = null;
            // Both count spinners start at 0 with a minimum of 0 and a step of 1, and their
            // maximum comes from the application's row and column limits; validation still insists
            // on at least 1.
            outer.rowCountSpinner = new JSpinner(new SpinnerNumberModel(0, 0,
                    ((EditorSettings) outer.getValue("application")).getMaxRows(), 1));
            outer.colCountSpinner = new JSpinner(new SpinnerNumberModel(0, 0,
                    ((EditorSettings) outer.getValue("application")).getMaxCols(), 1));
            // The column spinner takes the row spinner's width; the border, padding and spacing
            // spinners later copy the column spinner's size, so all the number fields line up.
            outer.colCountSpinner.setPreferredSize(outer.rowCountSpinner.getPreferredSize());

            addWindowListener(new WindowAdapter() {
                public void windowOpened(final WindowEvent evt) {
                }
            });

            // This dialog is the key listener for itself and most fields, so Escape closes and
            // Enter confirms from wherever focus sits.
            addKeyListener(this);

            // The labels are padded with spaces for wider buttons. actionPerformed trims both the
            // action command, which defaults to the button text, and the localized label before
            // comparing them.
            okButton =
                new JButton("   " + ((LangBase) outer.getValue("langbase")).getString("BTN_OK") + "   ");
            cancelButton = new JButton(
                    "   " + ((LangBase) outer.getValue("langbase")).getString("BTN_CANCEL") + "   ");

            okButton.addActionListener(this);

            cancelButton.addActionListener(this);

            okButton.addKeyListener(this);

            cancelButton.addKeyListener(this);

            outer.widthField.addKeyListener(this);

            outer.cellWidthUnitCombo.addKeyListener(this);

            outer.cellHeightUnitCombo.addKeyListener(this);

            outer.alignCombo.addKeyListener(this);

            outer.widthUnitCombo.addKeyListener(this);

            // The colour button gets its own key handler instead of this one, so Enter or Space
            // there opens the colour chooser rather than confirming, and Escape on it does not
            // close the dialog.
            outer.colorPanel.addKeyListener(new ColorKeyAdapter(this, outer.colorPanel));

            outer.cellWidthField.addKeyListener(this);

            outer.cellHeightField.addKeyListener(this);

            outer.rowCountSpinner.addKeyListener(this);

            outer.colCountSpinner.addKeyListener(this);

            outer.cellPaddingSpinner.addKeyListener(this);

            outer.cellSpacingSpinner.addKeyListener(this);

            outer.cellVAlignCombo.addKeyListener(this);

            outer.captionCheckBox.addKeyListener(this);

            outer.captionField.addKeyListener(this);

            outer.captionAlignLabel.addKeyListener(this);

            outer.captionAlignCombo.addKeyListener(this);

            // Keeps the caption field, its alignment label and its combo enabled exactly when the
            // checkbox is ticked.
            outer.captionCheckBox.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent event) {

                    if (outer.captionCheckBox.isSelected()) {

                        outer.captionField.setEnabled(true);

                        outer.captionAlignLabel.setEnabled(true);
                        outer.captionAlignCombo.setEnabled(true);
                    }

                    else {

                        outer.captionField.setEnabled(false);

                        outer.captionAlignLabel.setEnabled(false);

                        outer.captionAlignCombo.setEnabled(false);
                    }

                }

            });
            // Clicking the colour button opens the shared colour chooser through
            // ColorMouseAdapter.
            outer.colorPanel.addMouseListener(new ColorMouseAdapter(this, outer.colorPanel));

            // Item order sets the meaning of each index: the first item of each unit combo is the
            // one that gets "%" appended, and the second means pixels.
            outer.widthUnitCombo
                    .addItem(((LangBase) outer.getValue("langbase")).getString("PC"));

            outer.widthUnitCombo.addItem(((LangBase) outer.getValue("langbase")).getString("PX"));

            outer.widthUnitCombo.setSelectedIndex(0);

            outer.cellWidthUnitCombo
                    .addItem(((LangBase) outer.getValue("langbase")).getString("PC"));

            outer.cellWidthUnitCombo.addItem(((LangBase) outer.getValue("langbase")).getString("PX"));

            outer.cellWidthUnitCombo.setSelectedIndex(0);

            outer.cellHeightUnitCombo
                    .addItem(((LangBase) outer.getValue("langbase")).getString("PC"));

            outer.cellHeightUnitCombo.addItem(((LangBase) outer.getValue("langbase")).getString("PX"));

            outer.cellHeightUnitCombo.setSelectedIndex(0);

            // The four entries give indexes 0 to 3, matching the default, left, center and right
            // mapping used by isReady, saveToAttributes and loadFromAttributes.
            outer.alignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("DFL"));
            outer.alignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("LFT"));
            outer.alignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("CTR"));
            outer.alignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("RGT"));

            outer.alignCombo.setSelectedIndex(0);

            // Five entries give indexes 0 to 4, matching the default, top, middle, bottom and
            // baseline mapping used on load and save.
            outer.cellVAlignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("DFL"));

            outer.cellVAlignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("TOP"));

            outer.cellVAlignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("MDL"));

            outer.cellVAlignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("BTM"));

            outer.cellVAlignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("BLN"));

            outer.cellVAlignCombo.setSelectedIndex(0);

            // Indexes 1 to 4 here stand for left, right, top and bottom, a different order from
            // the table alignment combo.
            outer.captionAlignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("DFL"));

            outer.captionAlignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("LFT"));

            outer.captionAlignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("RGT"));

            outer.captionAlignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("TOP"));

            outer.captionAlignCombo.addItem(((LangBase) outer.getValue("langbase")).getString("BTM"));

            outer.captionAlignCombo.setSelectedIndex(0);

            // BorderLayout is set before either layout method runs, because both add to CENTER and
            // SOUTH.
            getContentPane().setLayout(new BorderLayout());

            // When the application asks for the advanced dialog, the tabbed layout is tried first,
            // with the standard layout as fallback.
            outer.advancedEnabled = ((EditorSettings) outer.getValue("application")).isAdvancedDialog();

            if (outer.advancedEnabled) {

                try {

                    layoutTabbed();

                } catch (Exception e) {

                    // Any exception from building the tabbed layout prints this message and a
                    // stack trace, then falls back to the plain layout.
                    System.out.println("DTD is null, cannot create AdvanceDialog");
                    e.printStackTrace();
                    layoutDialog();
                }
            }

            else layoutDialog();

            // pack sizes the dialog to its contents once; it is then made non-resizable.
            pack();

            setResizable(false);
        }

        /**
         * Plain layout: the form in the centre and the OK and Cancel buttons below.
         */
        private void layoutDialog() {

            getContentPane().add(createStandardPanel(), BorderLayout.CENTER);

            getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        }

        /**
         * Creates the attribute editor panel for tags that have DTD information available.
         */
        private void layoutTabbed() {

            // The standard form becomes the first tab, index 0, which is what the OK, Enter and
            // tab-change handlers test against.
            JPanel panel = createStandardPanel();

            // Takes the same hashtable isReady later edits, so the advanced panel and the standard
            // widgets share one set of table attributes.
            owner.tableAttributes = (Hashtable) owner.getValue("tableattributes");

            // Tabs sit at the bottom; the standard tab has index 0 and the advanced tab index 1.
            owner.tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

            Object advanceTable = null;
            owner.advancedPanel = new AttributeEditorPanel(owner.editorApplication, owner.tableAttributes, "table");

            owner.tabbedPane.addTab(((LangBase) owner.getValue("langbase")).getString("STD_PNL"), panel);

            owner.tabbedPane.addTab(((LangBase) owner.getValue("langbase")).getString("ADV_PNL"), owner.advancedPanel);

            // The later call with 250 by 100 replaces this preferred size, so the advanced panel
            // ends up with the fixed size.
            owner.advancedPanel.setPreferredSize(panel.getPreferredSize());

            // Switching tabs copies values between the standard widgets and the shared hashtable,
            // in the direction that depends on the tab now selected.
            owner.tabbedPane.addChangeListener(new TabChangeListener(this));
            getContentPane().add(owner.tabbedPane, BorderLayout.CENTER);
            getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

            owner.advancedPanel.setPreferredSize(new Dimension(250, 100));

            owner.tabbedPane.addKeyListener(this);
            owner.advancedPanel.addKeyListener(this);

            // Fixed focus order installed only in the tabbed layout. Forward: border, width, unit,
            // alignment, colour, rows, columns, then the tab strip and the first two advanced
            // children, and separately OK, Cancel and the cell and caption fields, which wrap back
            // to the border spinner.
            setFocusTraversalPolicy(new FocusTraversalPolicy() {

                public Component getComponentAfter(Container arg0, Component arg1) {

                    // Checks run in order and compare component identity; a component not named
                    // falls through to the final else.
                    if (arg1 == owner.borderSpinner) {
                        return owner.widthField;
                    } else if (arg1 == owner.widthField) {
                        return owner.widthUnitCombo;
                    } else if (arg1 == owner.widthUnitCombo) {
                        return owner.alignCombo;
                    } else if (arg1 == owner.alignCombo) {
                        return owner.colorPanel;
                    } else if (arg1 == owner.colorPanel) {
                        return owner.rowCountSpinner;
                    } else if (arg1 == owner.rowCountSpinner) {
                        return owner.colCountSpinner;
                    } else if (arg1 == owner.colCountSpinner
                            && owner.advancedEnabled == true) {
                        // advancedEnabled is true wherever this policy is installed, so this
                        // branch is the one that applies after the column spinner.
                        return owner.tabbedPane;
                    } else if (arg1 == owner.colCountSpinner
                            && owner.advancedEnabled == false) {
                        return okButton;
                    } else if (arg1 == okButton) {
                        return cancelButton;
                    } else if (arg1 == cancelButton) {
                        return owner.cellWidthField;
                    } else if (arg1 == owner.cellWidthField) {
                        return owner.cellWidthUnitCombo;
                    } else if (arg1 == owner.cellWidthUnitCombo) {
                        return owner.cellHeightField;
                    } else if (arg1 == owner.cellHeightField) {
                        return owner.cellHeightUnitCombo;
                    } else if (arg1 == owner.cellHeightUnitCombo) {
                        return owner.cellPaddingSpinner;
                    } else if (arg1 == owner.cellPaddingSpinner) {
                        return owner.cellSpacingSpinner;
                    } else if (arg1 == owner.cellSpacingSpinner) {
                        return owner.cellVAlignCombo;
                    } else if (arg1 == owner.cellVAlignCombo) {
                        return owner.captionCheckBox;
                    } else if (arg1 == owner.captionCheckBox) {
                        return owner.captionField;
                    } else if (arg1 == owner.captionField) {
                        return owner.captionAlignCombo;
                    } else if (arg1 == owner.captionAlignCombo) {
                        return owner.borderSpinner;
                    } else if (arg1 == owner.tabbedPane) {
                        // Expects the advanced panel to have at least two child components;
                        // Container.getComponent throws ArrayIndexOutOfBoundsException otherwise.
                        return owner.advancedPanel.getComponent(0);
                    } else if (arg1 == owner.advancedPanel.getComponent(0)) {
                        return owner.advancedPanel.getComponent(1);
                    } else {
                        // Any component not listed above, including later advanced children, moves
                        // focus to the caption alignment combo.
                        return owner.captionAlignCombo;
                    }

                }

                public Component getComponentBefore(Container arg0, Component arg1) {

                    // Backward order mirrors the forward chain; unlisted components, the width
                    // unit combo among them, go back to the border spinner. The okButton case
                    // needs at least two advanced children for getComponentCount() - 2.
                    if (arg1 == owner.borderSpinner)
                        return owner.captionAlignCombo;
                    else if (arg1 == owner.widthField)
                        return owner.captionAlignCombo;
                    else if (arg1 == owner.alignCombo)
                        return owner.widthField;
                    else if (arg1 == owner.colorPanel)
                        return owner.alignCombo;
                    else if (arg1 == owner.rowCountSpinner)
                        return owner.colorPanel;
                    else if (arg1 == owner.colCountSpinner)
                        return owner.rowCountSpinner;
                    else if (arg1 == owner.tabbedPane && owner.advancedEnabled == true)
                        return owner.colCountSpinner;
                    else if (arg1 == okButton)
                        return owner.advancedPanel.getComponent(
                                owner.advancedPanel.getComponentCount() - 2);
                    else if (arg1 == cancelButton)
                        return okButton;
                    else if (arg1 == owner.cellWidthField)
                        return cancelButton;
                    else if (arg1 == owner.cellWidthUnitCombo)
                        return owner.cellWidthField;
                    else if (arg1 == owner.cellHeightField)
                        return owner.cellWidthUnitCombo;
                    else if (arg1 == owner.cellHeightUnitCombo)
                        return owner.cellHeightField;
                    else if (arg1 == owner.cellPaddingSpinner)
                        return owner.cellHeightUnitCombo;
                    else if (arg1 == owner.cellSpacingSpinner)
                        return owner.cellPaddingSpinner;
                    else if (arg1 == owner.cellVAlignCombo)
                        return owner.cellSpacingSpinner;
                    else if (arg1 == owner.captionCheckBox)
                        return owner.cellVAlignCombo;
                    else if (arg1 == owner.captionField)
                        return owner.captionCheckBox;
                    else if (arg1 == owner.captionAlignCombo)
                        return owner.captionField;
                    else if (arg1 == owner.advancedPanel.getComponent(0))
                        return owner.tabbedPane;
                    else if (arg1 == owner.advancedPanel.getComponent(1))
                        return owner.advancedPanel.getComponent(0);
                    else
                        return owner.borderSpinner;

                }

                // The border spinner is the first, last and default focus target, so the cycle
                // always starts there.
                public Component getDefaultComponent(Container arg0) {
                    return owner.borderSpinner;
                }

                public Component getFirstComponent(Container arg0) {
                    return owner.borderSpinner;
                }

                public Component getLastComponent(Container arg0) {
                    return owner.borderSpinner;
                }
            });

        }

        /**
         * Creates the standard attribute editor panel
         * 
         * @return JPanel containing the attribute editor components.
         */
        JPanel createStandardPanel() {

            // Builds the standard form as label-and-control rows in a GridBagLayout; the spinners,
            // fields and combos are the owner's shared instances.
            JPanel panel = new JPanel();

            GridBagLayout layout = new GridBagLayout();

            // One constraints object is mutated and reused for every component.
            // GridBagLayout.setConstraints stores a copy, so later changes do not affect
            // components already placed.
            GridBagConstraints constraints = new GridBagConstraints();

            panel.setLayout(layout);

            JLabel label;

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("RCC"));

            // Section titles use a bold 12-point Dialog font to set them apart from field labels.
            label.setFont(new Font("Dialog", Font.BOLD, 12));

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            constraints.insets = new Insets(0, 3, 0, 0);

            constraints.weightx = 1.0;

            constraints.anchor = GridBagConstraints.NORTHWEST;

            layout.setConstraints(label, constraints);

            getContentPane().add(label);

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("RC"));

            constraints.insets = new Insets(1, 3, 1, 0);

            constraints.anchor = GridBagConstraints.WEST;

            constraints.weightx = 0;

            // A gridwidth of 1 puts the label in the first column; the control after it uses
            // REMAINDER to finish the row.
            constraints.gridwidth = 1;

            layout.setConstraints(label, constraints);

            panel.add(label);

            constraints.weightx = 0;

            constraints.weighty = 1;

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            constraints.fill = GridBagConstraints.BOTH;

            // Each spinner sits in a zero-gap left-aligned FlowLayout panel, so it keeps its
            // preferred width even though the wrapping cell is filled in both directions.
            JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));

            ((FlowLayout) panel1.getLayout()).setVgap(0);

            ((FlowLayout) panel1.getLayout()).setHgap(0);

            panel1.add(owner.rowCountSpinner);

            layout.setConstraints(panel1, constraints);

            panel.add(panel1);

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("CC"));

            constraints.weightx = 0;

            constraints.insets = new Insets(1, 3, 3, 0);

            constraints.gridwidth = 1;

            layout.setConstraints(label, constraints);

            panel.add(label);

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));

            ((FlowLayout) panel2.getLayout()).setVgap(0);

            ((FlowLayout) panel2.getLayout()).setHgap(0);

            panel2.add(owner.colCountSpinner);

            layout.setConstraints(panel2, constraints);

            panel.add(panel2);

            constraints.insets = new Insets(0, 0, 0, 0);

            // Separators take the full row because gridwidth is still REMAINDER, and fill BOTH
            // stretches them across it.
            SeparatorPanel separator = new SeparatorPanel();

            constraints.fill = GridBagConstraints.BOTH;

            layout.setConstraints(separator, constraints);

            panel.add(separator);

            constraints.fill = GridBagConstraints.NONE;

            label = new JLabel(
                    ((LangBase) owner.getValue("langbase")).getString("TPT"));

            label.setFont(new Font("Dialog", Font.BOLD, 12));

            constraints.insets = new Insets(1, 3, 0, 0);

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            constraints.weightx = 0.0;

            layout.setConstraints(label, constraints);

            panel.add(label);

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("TW"));

            constraints.insets = new Insets(0, 3, 1, 0);

            constraints.weightx = 0;

            constraints.gridwidth = 1;

            layout.setConstraints(label, constraints);

            panel.add(label);

            constraints.weightx = 1;

            constraints.fill = GridBagConstraints.HORIZONTAL;

            constraints.insets = new Insets(0, 3, 1, 2);

            constraints.anchor = GridBagConstraints.WEST;

            layout.setConstraints(owner.widthField, constraints);

            panel.add(owner.widthField);

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            constraints.anchor = GridBagConstraints.WEST;

            constraints.weightx = 0;

            layout.setConstraints(owner.widthUnitCombo, constraints);

            panel.add(owner.widthUnitCombo);

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("TB"));

            constraints.insets = new Insets(1, 3, 3, 0);

            constraints.weightx = 0;

            constraints.gridwidth = 1;

            layout.setConstraints(label, constraints);

            panel.add(label);

            constraints.weightx = 1;

            constraints.weighty = 1;

            constraints.fill = GridBagConstraints.BOTH;

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.LEFT));

            ((FlowLayout) panel3.getLayout()).setVgap(0);

            ((FlowLayout) panel3.getLayout()).setHgap(0);

            // The border spinner copies the column spinner's size, which was matched to the row
            // spinner in the constructor.
            owner.borderSpinner.setPreferredSize(owner.colCountSpinner.getPreferredSize());
            panel3.add(owner.borderSpinner);

            layout.setConstraints(panel3, constraints);

            panel.add(panel3);

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("TA"));

            constraints.insets = new Insets(0, 3, 1, 0);

            constraints.weightx = 0;

            constraints.gridwidth = 1;

            layout.setConstraints(label, constraints);

            panel.add(label);

            constraints.weightx = 1;

            constraints.fill = GridBagConstraints.BOTH;

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            constraints.insets = new Insets(0, 3, 1, 2);

            layout.setConstraints(owner.alignCombo, constraints);

            panel.add(owner.alignCombo);

            constraints.insets = new Insets(0, 0, 0, 0);

            separator = new SeparatorPanel();

            constraints.fill = GridBagConstraints.BOTH;

            layout.setConstraints(separator, constraints);

            panel.add(separator);

            constraints.fill = GridBagConstraints.NONE;

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("IRCP"));

            label.setFont(new Font("Dialog", Font.BOLD, 12));

            constraints.insets = new Insets(1, 3, 0, 0);

            constraints.weightx = 0;

            layout.setConstraints(label, constraints);

            panel.add(label);

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("CW"));

            constraints.insets = new Insets(0, 3, 1, 0);

            constraints.weightx = 0;

            constraints.gridwidth = 1;

            layout.setConstraints(label, constraints);

            panel.add(label);

            constraints.weightx = 1;

            constraints.fill = GridBagConstraints.HORIZONTAL;

            constraints.insets = new Insets(0, 3, 1, 2);

            layout.setConstraints(owner.cellWidthField, constraints);

            panel.add(owner.cellWidthField);

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            constraints.weightx = 0;

            layout.setConstraints(owner.cellWidthUnitCombo, constraints);

            panel.add(owner.cellWidthUnitCombo);

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("RH"));

            constraints.insets = new Insets(1, 3, 3, 0);

            constraints.weightx = 0;

            constraints.gridwidth = 1;

            layout.setConstraints(label, constraints);

            panel.add(label);

            constraints.weightx = 1;

            constraints.fill = GridBagConstraints.HORIZONTAL;

            constraints.insets = new Insets(2, 3, 3, 2);

            layout.setConstraints(owner.cellHeightField, constraints);

            panel.add(owner.cellHeightField);

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            constraints.weightx = 0;

            layout.setConstraints(owner.cellHeightUnitCombo, constraints);

            panel.add(owner.cellHeightUnitCombo);

            constraints.insets = new Insets(0, 0, 0, 0);

            separator = new SeparatorPanel();

            constraints.fill = GridBagConstraints.BOTH;

            layout.setConstraints(separator, constraints);

            panel.add(separator);

            constraints.fill = GridBagConstraints.NONE;

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("CETL"));

            label.setFont(new Font("Dialog", Font.BOLD, 12));

            constraints.insets = new Insets(1, 3, 0, 0);

            constraints.weightx = 0;

            layout.setConstraints(label, constraints);

            panel.add(label);

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("CP"));

            constraints.insets = new Insets(0, 3, 1, 0);

            constraints.weightx = 0;

            constraints.gridwidth = 1;

            layout.setConstraints(label, constraints);

            panel.add(label);

            constraints.weightx = 1;

            constraints.weighty = 1;

            constraints.fill = GridBagConstraints.BOTH;

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            JPanel panel4 = new JPanel(new FlowLayout(FlowLayout.LEFT));

            ((FlowLayout) panel4.getLayout()).setVgap(0);

            ((FlowLayout) panel4.getLayout()).setHgap(0);
            // The padding and spacing spinners take the same size as the others for a uniform
            // column.
            owner.cellPaddingSpinner.setPreferredSize(owner.colCountSpinner.getPreferredSize());
            panel4.add(owner.cellPaddingSpinner);

            layout.setConstraints(panel4, constraints);

            panel.add(panel4);

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("CS"));

            constraints.insets = new Insets(1, 3, 2, 0);

            constraints.weightx = 0;

            constraints.gridwidth = 1;

            layout.setConstraints(label, constraints);

            panel.add(label);

            constraints.weightx = 1;

            constraints.weighty = 1;

            constraints.fill = GridBagConstraints.BOTH;

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            JPanel panel5 = new JPanel(new FlowLayout(FlowLayout.LEFT));

            ((FlowLayout) panel5.getLayout()).setVgap(0);

            ((FlowLayout) panel5.getLayout()).setHgap(0);

            owner.cellSpacingSpinner.setPreferredSize(owner.colCountSpinner.getPreferredSize());
            panel5.add(owner.cellSpacingSpinner);

            layout.setConstraints(panel5, constraints);

            panel.add(panel5);

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("TVAL"));

            constraints.insets = new Insets(1, 3, 2, 0);

            constraints.weightx = 0;

            constraints.gridwidth = 1;

            layout.setConstraints(label, constraints);

            panel.add(label);

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            constraints.weightx = 0;

            layout.setConstraints(owner.cellVAlignCombo, constraints);

            panel.add(owner.cellVAlignCombo);

            constraints.insets = new Insets(0, 0, 0, 0);

            separator = new SeparatorPanel();

            constraints.fill = GridBagConstraints.BOTH;

            layout.setConstraints(separator, constraints);

            panel.add(separator);

            constraints.fill = GridBagConstraints.NONE;

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("COTL"));

            label.setFont(new Font("Dialog", Font.BOLD, 12));

            constraints.insets = new Insets(1, 3, 0, 0);

            constraints.weightx = 0;

            layout.setConstraints(label, constraints);

            panel.add(label);

            constraints.gridwidth = 1;

            constraints.weightx = 0;

            label = new JLabel(((LangBase) owner.getValue("langbase")).getString("TABGCL"));

            constraints.insets = new Insets(3, 3, 3, 0);

            layout.setConstraints(label, constraints);

            panel.add(label);

            constraints.weightx = 1;

            constraints.weighty = 1;

            constraints.fill = GridBagConstraints.BOTH;

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            JPanel panel6 = new JPanel(new FlowLayout(FlowLayout.LEFT));

            ((FlowLayout) panel6.getLayout()).setVgap(0);

            ((FlowLayout) panel6.getLayout()).setHgap(0);

            panel6.add(owner.colorPanel);

            layout.setConstraints(panel6, constraints);

            panel.add(panel6);

            constraints.insets = new Insets(0, 0, 0, 0);

            separator = new SeparatorPanel();

            constraints.fill = GridBagConstraints.BOTH;

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            layout.setConstraints(separator, constraints);

            panel.add(separator);

            constraints.fill = GridBagConstraints.NONE;

            // The checkbox text is set here, since only now is the language table in use for
            // layout.
            owner.captionCheckBox.setText(
                    ((LangBase) owner.getValue("langbase")).getString("TCAPTION"));

            constraints.insets = new Insets(3, 3, 3, 0);

            constraints.gridwidth = 1;

            layout.setConstraints(owner.captionCheckBox, constraints);

            panel.add(owner.captionCheckBox);

            constraints.fill = GridBagConstraints.HORIZONTAL;

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            constraints.insets = new Insets(3, 4, 3, 0);

            layout.setConstraints(owner.captionField, constraints);

            panel.add(owner.captionField);

            owner.captionAlignLabel = new JLabel(
                    ((LangBase) owner.getValue("langbase")).getString("TCAPTIONALIGN"));

            constraints.insets = new Insets(0, 3, 1, 1);

            constraints.gridwidth = 1;

            constraints.fill = GridBagConstraints.NONE;

            layout.setConstraints(owner.captionAlignLabel, constraints);

            panel.add(owner.captionAlignLabel);

            // An explicit column of 1 places the caption alignment combo under the fields of the
            // second column.
            constraints.gridx = 1;

            constraints.gridwidth = GridBagConstraints.REMAINDER;

            constraints.fill = GridBagConstraints.HORIZONTAL;

            constraints.insets = new Insets(0, 4, 3, 0);

            layout.setConstraints(owner.captionAlignCombo, constraints);

            panel.add(owner.captionAlignCombo);

            return panel;
        }

        /**
         * Creates the panel containing the OK and Cancel buttons.
         * 
         * @return JPanel containing the buttons
         */
        JPanel createButtonPanel() {

            // Uses the buttons made in the constructor, so it must run after they exist; OK comes
            // first, then Cancel.
            JPanel panel = new JPanel();

            panel.setLayout(new FlowLayout(FlowLayout.CENTER));

            panel.add(okButton);
            panel.add(cancelButton);

            return panel;
        }

        /**
         * Handles both buttons by comparing the trimmed action command with the trimmed localized
         * labels, ignoring case.
         */
        public void actionPerformed(ActionEvent evt) {

            // Trimming strips the padding spaces added to the button text in the constructor.
            String command = new String(evt.getActionCommand()).trim();

            String okLabel =
                    new String(((LangBase) owner.getValue("langbase")).getString("BTN_OK"));
            String cancelLabel = new String(
                    ((LangBase) owner.getValue("langbase")).getString("BTN_CANCEL"));

            String okText = okLabel.trim();

            String cancelText = cancelLabel.trim();

            if (command.equalsIgnoreCase(okText)) {

                // When the advanced tab is showing, stopEditing commits any in-progress edit, and
                // loadFromAttributes pulls the advanced values into the standard widgets, since
                // validation and write-back read only those widgets.
                if (owner.advancedPanel != null && owner.tabbedPane != null
                        && owner.tabbedPane.getSelectedIndex() != 0) {

                    owner.advancedPanel.stopEditing();

                    loadFromAttributes();
                }

                // On success the owner is marked accepted and the dialog disposed, which returns
                // control to the blocked show call in isReady. On failure an error is shown and
                // the dialog stays open.
                if (validateInput()) {

                    owner.accepted = true;

                    dispose();
                }

                // Runs whether validation passed or not. It stores the chooser's formatted custom
                // colours and saves the preferences; any exception, such as a null colorDialog
                // when the chooser was never opened, is ignored.
                try {

                    owner.editorApplication.getProperties().setProperty("tabledlgbgcolor",
                            ((ColorChooser) owner.colorDialog)
                                    .formatColors(((ColorChooser) owner.colorDialog).customColors));
                    owner.editorApplication.saveUserPreferences();
                } catch (Exception e) {
                }
            }

            else if (command.equalsIgnoreCase(cancelText)) {

                // Closing without setting accepted makes isReady return false and skip all
                // write-back.
                dispose();
            }

        }

        /**
         * Keyboard shortcuts for every field that registered this listener: Escape cancels and
         * Enter confirms.
         */
        public void keyPressed(KeyEvent evt) {

            if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {

                dispose();
            }

            else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {

                // Enter on the Cancel button cancels; from any other registered component, the OK
                // button included, Enter runs the same steps as OK.
                if (evt.getComponent().equals(cancelButton)) {

                    dispose();
                } else {

                    // Same advanced-tab sync, validation and custom-colour save as
                    // actionPerformed, so both confirmation paths stay consistent.
                    if (owner.advancedPanel != null && owner.tabbedPane != null
                            && owner.tabbedPane.getSelectedIndex() != 0) {

                        owner.advancedPanel.stopEditing();

                        loadFromAttributes();
                    }

                    if (validateInput()) {

                        owner.accepted = true;

                        dispose();
                    }

                    try {

                        owner.editorApplication.getProperties().setProperty(
                                "tabledlgbgcolor", ((ColorChooser) owner.colorDialog)
                                        .formatColors(
                                                ((ColorChooser) owner.colorDialog).customColors));
                        owner.editorApplication.saveUserPreferences();
                    } catch (Exception e) {
                    }
                }

            }

        }

        public void keyReleased(KeyEvent evt) {
        }

        public void keyTyped(KeyEvent evt) {

        }

        /**
         * Copies the standard widgets into the shared table hashtable when the advanced tab is
         * selected, so that tab sees the current values. Values are stored raw, without the bean's
         * encode.
         */
        void saveToAttributes() {

            // Does nothing when the tabbed layout was never built.
            if (owner.tableAttributes == null) return;

            // An empty spinner choice removes the attribute; any other choice is stored as its
            // string, for example "4".
            if (!owner.cellSpacingSpinner.getValue().toString().equals("")) {

                owner.tableAttributes.put("cellspacing",
                        owner.cellSpacingSpinner.getValue().toString());
            } else {

                owner.tableAttributes.remove("cellspacing");
            }

            if (!owner.cellPaddingSpinner.getValue().toString().equals("")) {

                owner.tableAttributes.put("cellpadding",
                        owner.cellPaddingSpinner.getValue().toString());
            } else {

                owner.tableAttributes.remove("cellpadding");
            }

            if (!owner.borderSpinner.getValue().toString().equals("")) {

                owner.tableAttributes.put("border", owner.borderSpinner.getValue().toString());
            } else {

                owner.tableAttributes.remove("border");
            }

            // An empty width leaves any existing width attribute alone. Text "80" with the first
            // unit is stored as "80%".
            if (owner.widthField.getText().equalsIgnoreCase("") == false) {

                if (owner.widthUnitCombo.getSelectedIndex() == 0) {
                    owner.tableAttributes.put("width", owner.widthField.getText() + "%");
                } else {
                    owner.tableAttributes.put("width", owner.widthField.getText());
                }

            }

            // The default entry stores an empty string under align rather than removing the key.
            String align = null;
            switch (owner.alignCombo.getSelectedIndex()) {
                case 0:
                    align = "";
                    break;
                case 1:
                    align = "left";
                    break;
                case 2:
                    align = "center";
                    break;
                case 3:
                    align = "right";
                    break;
                default:
                    break;
            }
            owner.tableAttributes.put("align", align);

        }

        /**
         * Loads the attribute table data into the interface components.
         */
        void loadFromAttributes() {

            // Holds the spinner's value before each update so it can be restored when the
            // hashtable holds a value the spinner list rejects.
            Object previousValue = null;

            if (owner.tableAttributes == null) return;

            String value;

            // Same percent-or-pixel split as isReady: "60%" selects percent with text "60", and
            // "300" selects pixels. A missing width leaves both widgets untouched.
            value = (String) owner.tableAttributes.get("width");

            if (value != null) {
                if (((String) owner.tableAttributes.get("width")).indexOf("%") == -1) {
                    owner.widthUnitCombo.setSelectedIndex(1);
                    owner.widthField.setText((String) owner.tableAttributes.get("width"));
                } else {
                    owner.widthUnitCombo.setSelectedIndex(0);
                    owner.widthField.setText(value.substring(0, value.length() - 1));
                }
            }

            value = (String) owner.tableAttributes.get("border");

            if (value != null) {

                // A value not in the list, such as "150" or "-1", throws IllegalArgumentException;
                // the old value is put back and a "WV" message is shown.
                try {
                    previousValue = owner.borderSpinner.getValue();
                    owner.borderSpinner.setValue(value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    owner.borderSpinner.setValue(previousValue);
                    showValueError();

                }
            }

            value = (String) owner.tableAttributes.get("cellspacing");

            if (value != null) {
                try {
                    previousValue = owner.cellSpacingSpinner.getValue();
                    owner.cellSpacingSpinner.setValue(value);
                } catch (IllegalArgumentException e) {
                    owner.cellSpacingSpinner.setValue(previousValue);
                    e.printStackTrace();
                    showValueError();

                }
            }

            value = (String) owner.tableAttributes.get("cellpadding");

            if (value != null) {

                try {
                    previousValue = owner.cellPaddingSpinner.getValue();
                    owner.cellPaddingSpinner.setValue(value);
                } catch (IllegalArgumentException e) {
                    owner.cellPaddingSpinner.setValue(previousValue);
                    e.printStackTrace();
                    showValueError();
                }
            }

            // The empty string written by saveToAttributes for the default entry matches none of
            // the branches, so it keeps the current selection; only a missing key resets to index
            // 0.
            value = (String) owner.tableAttributes.get("align");

            if (value != null) {
                if (value.equals("left"))
                    owner.alignCombo.setSelectedIndex(1);
                else if (value.equals("center"))
                    owner.alignCombo.setSelectedIndex(2);
                else if (value.equals("right"))
                    owner.alignCombo.setSelectedIndex(3);
            } else
                owner.alignCombo.setSelectedIndex(0);

        }

        /**
         * Checks the standard widgets in a fixed order and stops at the first problem, showing a
         * localized message under the "WTL" title and returning false. The row and column counts
         * are read first, but their range is tested last.
         */
        private boolean validateInput() {

            Integer rowCount, colCount;

            // The count spinners use a SpinnerNumberModel, so the value is cast to Integer.
            try {
                rowCount = (Integer) owner.rowCountSpinner.getValue();

            } catch (NumberFormatException e) {
                owner.errorDialog = new MessageDialog(
                        (EditorSettings) owner.getValue("application"),
                        ((LangBase) owner.getValue("langbase")).getString("WTL"),
                        ((LangBase) owner.getValue("langbase")).getString("RCV"));
                owner.errorDialog.show();

                return false;
            }

            try {
                colCount = (Integer) owner.colCountSpinner.getValue();

            } catch (NumberFormatException e) {
                owner.errorDialog = new MessageDialog(
                        (EditorSettings) owner.getValue("application"),
                        ((LangBase) owner.getValue("langbase")).getString("WTL"),
                        ((LangBase) owner.getValue("langbase")).getString("CCV"));
                owner.errorDialog.show();

                return false;
            }

            // Table width must be an integer: 1 to 100 for percent, above 0 for pixels. Text such
            // as "50%" or " 5" makes Integer.valueOf throw and gives the "WV" message; empty text
            // skips the check.
            try {

                if (owner.widthField.getText().length() > 0) {

                    Integer width = Integer.valueOf(owner.widthField.getText());
                    if (owner.widthUnitCombo.getSelectedIndex() == 0) {
                        if (width.intValue() > 100 || width.intValue() <= 0) {
                            owner.errorDialog = new MessageDialog(
                                    (EditorSettings) owner.getValue("application"),
                                    ((LangBase) owner.getValue("langbase")).getString("WTL"),
                                    ((LangBase) owner.getValue("langbase")).getString("WLIP2"));
                            owner.errorDialog.show();

                            return false;
                        }

                    }

                    else if (width.intValue() <= 0) {

                        owner.errorDialog = new MessageDialog(
                                (EditorSettings) owner.getValue("application"),
                                ((LangBase) owner.getValue("langbase")).getString("WTL"),
                                ((LangBase) owner.getValue("langbase")).getString("WGTZ"));
                        owner.errorDialog.show();

                        return false;
                    }
                }

            } catch (NumberFormatException e) {

                owner.errorDialog = new MessageDialog(
                        (EditorSettings) owner.getValue("application"),
                        ((LangBase) owner.getValue("langbase")).getString("WTL"),
                        ((LangBase) owner.getValue("langbase")).getString("WV"));
                owner.errorDialog.show();

                return false;
            }

            try {

                // An empty choice skips the check. Otherwise the list string is parsed and a
                // negative value is rejected; the list values are Strings, which is why the cast
                // holds.
                if (owner.borderSpinner.getValue().toString().length() > 0
                        && ((String) owner.borderSpinner.getValue()).equals("") == false
                        && new Integer((String) owner.borderSpinner.getValue()).intValue() < 0) {
                    owner.errorDialog = new MessageDialog(
                            (EditorSettings) owner.getValue("application"),
                            ((LangBase) owner.getValue("langbase")).getString("WTL"),
                            ((LangBase) owner.getValue("langbase")).getString("BP"));
                    owner.errorDialog.show();

                    return false;
                }

            } catch (NumberFormatException e) {

                owner.errorDialog = new MessageDialog(
                        (EditorSettings) owner.getValue("application"),
                        ((LangBase) owner.getValue("langbase")).getString("WTL"),
                        ((LangBase) owner.getValue("langbase")).getString("BV"));
                owner.errorDialog.show();

                return false;
            }

            try {

                // Cell width is looser than table width: 0 is allowed, so percent accepts 0 to 100
                // and pixels accept any value of 0 or more.
                if (owner.cellWidthField.getText().length() > 0) {

                    Integer width = Integer.valueOf(owner.cellWidthField.getText());
                    if (owner.cellWidthUnitCombo.getSelectedIndex() == 0) {
                        if (width.intValue() > 100 || width.intValue() < 0) {
                            owner.errorDialog = new MessageDialog(
                                    (EditorSettings) owner.getValue("application"),
                                    ((LangBase) owner.getValue("langbase")).getString("WTL"),
                                    ((LangBase) owner.getValue("langbase")).getString("ICWL_IP"));
                            owner.errorDialog.show();

                            return false;
                        }
                    }

                    else if (width.intValue() < 0) {
                        owner.errorDialog = new MessageDialog(
                                (EditorSettings) owner.getValue("application"),
                                ((LangBase) owner.getValue("langbase")).getString("WTL"),
                                ((LangBase) owner.getValue("langbase")).getString("ICWP"));
                        owner.errorDialog.show();

                        return false;
                    }
                }

            } catch (NumberFormatException e) {

                owner.errorDialog = new MessageDialog(
                        (EditorSettings) owner.getValue("application"),
                        ((LangBase) owner.getValue("langbase")).getString("WTL"),
                        ((LangBase) owner.getValue("langbase")).getString("ICWV"));
                owner.errorDialog.show();

                return false;
            }

            // Cell height follows the cell width rules, with its own message keys.
            try {

                if (owner.cellHeightField.getText().length() > 0) {

                    Integer height = Integer.valueOf(owner.cellHeightField.getText());
                    if (owner.cellHeightUnitCombo.getSelectedIndex() == 0) {
                        if (height.intValue() > 100 || height.intValue() < 0) {
                            owner.errorDialog = new MessageDialog(
                                    (EditorSettings) owner.getValue("application"),
                                    ((LangBase) owner.getValue("langbase")).getString("WTL"),
                                    ((LangBase) owner.getValue("langbase")).getString("IRHL_IP"));
                            owner.errorDialog.show();

                            return false;
                        }
                    }

                    else if (height.intValue() < 0) {
                        owner.errorDialog = new MessageDialog(
                                (EditorSettings) owner.getValue("application"),
                                ((LangBase) owner.getValue("langbase")).getString("WTL"),
                                ((LangBase) owner.getValue("langbase")).getString("IRHP"));
                        owner.errorDialog.show();

                        return false;
                    }
                }

            } catch (NumberFormatException e) {

                owner.errorDialog = new MessageDialog(
                        (EditorSettings) owner.getValue("application"),
                        ((LangBase) owner.getValue("langbase")).getString("WTL"),
                        ((LangBase) owner.getValue("langbase")).getString("IRHV"));
                owner.errorDialog.show();

                return false;
            }

            try {

                // Padding and spacing reuse the border's "BP" message for negatives but have their
                // own messages for unparsable text.
                if (owner.cellPaddingSpinner.getValue().toString().length() > 0
                        && ((String) owner.cellPaddingSpinner.getValue()).equals("") == false
                        && new Integer((String) owner.cellPaddingSpinner.getValue()).intValue() < 0) {
                    owner.errorDialog = new MessageDialog(
                            (EditorSettings) owner.getValue("application"),
                            ((LangBase) owner.getValue("langbase")).getString("WTL"),
                            ((LangBase) owner.getValue("langbase")).getString("BP"));
                    owner.errorDialog.show();

                    return false;
                }

            } catch (NumberFormatException e) {

                owner.errorDialog = new MessageDialog(
                        (EditorSettings) owner.getValue("application"),
                        ((LangBase) owner.getValue("langbase")).getString("WTL"),
                        ((LangBase) owner.getValue("langbase")).getString("CPV"));
                owner.errorDialog.show();

                return false;
            }

            try {

                if (owner.cellSpacingSpinner.getValue().toString().length() > 0
                        && ((String) owner.cellSpacingSpinner.getValue()).equals("") == false
                        && new Integer((String) owner.cellSpacingSpinner.getValue()).intValue() < 0) {
                    owner.errorDialog = new MessageDialog(
                            (EditorSettings) owner.getValue("application"),
                            ((LangBase) owner.getValue("langbase")).getString("WTL"),
                            ((LangBase) owner.getValue("langbase")).getString("BP"));
                    owner.errorDialog.show();

                    return false;
                }

            } catch (NumberFormatException e) {

                owner.errorDialog = new MessageDialog(
                        (EditorSettings) owner.getValue("application"),
                        ((LangBase) owner.getValue("langbase")).getString("WTL"),
                        ((LangBase) owner.getValue("langbase")).getString("CSV"));
                owner.errorDialog.show();

                return false;
            }

            // A count of 0, which the spinner minimum allows, is rejected here, so the table is at
            // least 1 by 1.
            if (rowCount.intValue() <= 0) {
                owner.errorDialog = new MessageDialog(
                        (EditorSettings) owner.getValue("application"),
                        ((LangBase) owner.getValue("langbase")).getString("WTL"),
                        ((LangBase) owner.getValue("langbase")).getString("RCGTZ"));
                owner.errorDialog.show();

                return false;
            }

            if (colCount.intValue() <= 0) {
                owner.errorDialog = new MessageDialog(
                        (EditorSettings) owner.getValue("application"),
                        ((LangBase) owner.getValue("langbase")).getString("WTL"),
                        ((LangBase) owner.getValue("langbase")).getString("CCGTZ"));
                owner.errorDialog.show();

                return false;
            }

            // The limits are read from the owner's application. The rows message appends the limit
            // directly after the text, the columns message after a space.
            if (rowCount.intValue() > owner.editorApplication.getMaxRows()) {
                owner.errorDialog = new MessageDialog(
                        (EditorSettings) owner.getValue("application"),
                        ((LangBase) owner.getValue("langbase")).getString("WTL"),
                        ((LangBase) owner.getValue("langbase"))
                                .getString("RCE") + String.valueOf(owner.editorApplication.getMaxRows()));
                owner.errorDialog.show();

                return false;
            }


            if (colCount.intValue() > owner.editorApplication.getMaxCols()) {
                owner.errorDialog = new MessageDialog(
                        (EditorSettings) owner.getValue("application"),
                        ((LangBase) owner.getValue("langbase")).getString("WTL"),
                        ((LangBase) owner.getValue("langbase")).getString("CCE") + " " + String.valueOf(owner.editorApplication.getMaxCols()));
                owner.errorDialog.show();

                return false;
            }

            return true;

        }

        /**
         * Shared "WV" error used by loadFromAttributes when the hashtable holds a value the
         * spinner list cannot show.
         */
        void showValueError() {
            owner.errorDialog = new MessageDialog(
                    (EditorSettings) owner.getValue("application"),
                    ((LangBase) owner.getValue("langbase")).getString("WTL"),
                    ((LangBase) owner.getValue("langbase")).getString("WV"));
            owner.errorDialog.show();
        }

        /**
         * Listens for changes in the selected tab between the normal and advanced modes.
         * 
         */
        class TabChangeListener implements ChangeListener {

            /**
             * The dialog whose load and save methods are called on tab switches.
             */
            private TableEditDialog dialog = null;

            TabChangeListener(TableEditDialog editDialog) {

                dialog = editDialog;
            }

            /**
             * Called after the selection changes, so the index read here is the newly selected
             * tab.
             */
            public void stateChanged(ChangeEvent evt) {

                // Back on the standard tab: stopEditing commits any advanced edit first, then the
                // hashtable values are loaded into the widgets.
                if (((JTabbedPane) evt.getSource()).getSelectedIndex() == 0) {

                    owner.advancedPanel.stopEditing();

                    dialog.loadFromAttributes();
                }

                else {
                    // Moving to the advanced tab pushes the standard widget values into the shared
                    // hashtable first.
                    dialog.saveToAttributes();
                }
            }
        }

        /**
         * Opens the shared colour chooser when the colour button is clicked and copies the chosen
         * colour back. Being static, it reaches the owner's state through dialog.owner.
         */
        protected static class ColorMouseAdapter extends MouseAdapter {

            ColorButton colorPanel;

            Color color = Color.WHITE;

            String colorKey = null;

            Object colorValue = null;

            String colorName = null;

            Point location = new Point();

            private final TableEditDialog dialog;

            public ColorMouseAdapter(TableEditDialog dialog1, ColorButton panel) {

                dialog = dialog1;

                colorPanel = panel;
            }

            /**
             * Runs on release rather than press, so a complete click on the button opens the
             * chooser.
             */
            public void mouseReleased(MouseEvent e) {

                // Calls the button's exit handler with a null event, so that handler must accept
                // null.
                colorPanel.mouseExited(null);

                // Places the chooser just below the button: a button at screen (200, 300) with
                // height 20 gives the point (200, 320).
                location.x = colorPanel.getLocationOnScreen().x;

                location.y =
                        colorPanel.getLocationOnScreen().y
                                + colorPanel.getSize().height;

                // With no colour chosen yet, the chooser starts from the host's default colour.
                Object current = colorPanel.getColor();

                if (current == null) current = dialog.owner.editorApplication.getHost().getDefaultColor();

                // The chooser is created once through the application's dialog factory and kept on
                // the owner, so later clicks reuse it.
                if (dialog.owner.colorDialog == null) {

                    dialog.owner.colorDialog =
                            dialog.owner.editorApplication.getDialogFactory().showColorDialog(
                                    dialog.owner.colorProperties);
                }

                // Every opening refreshes the position, the standard and custom colour lists, the
                // automatic-colour and custom-only flags, and the starting colour, since the
                // cached chooser keeps old values.
                dialog.owner.colorDialog.setValue("location", location);

                dialog.owner.colorDialog.setValue("standardcolors",
                        dialog.owner.editorApplication.getColors());
                dialog.owner.colorDialog.setValue("customcolors",
                        dialog.owner.editorApplication.getItems());
                dialog.owner.colorDialog.setValue("automaticcolorenabled", Boolean.TRUE);
                dialog.owner.colorDialog
                        .setValue("customcolorsonly", dialog.owner.editorApplication.getCustomColorsOnly());
                dialog.owner.colorDialog.setValue("color", current);
                ((ColorChooser) dialog.owner.colorDialog).setPropertyKey("tabledlgbgcolor");

                // The chosen colour is copied only when the chooser's isReady returns true. A null
                // result is passed through, leaving the button with no colour, which isReady then
                // saves as no background colour.
                if (dialog.owner.colorDialog != null && dialog.owner.colorDialog.isReady()) {

                    Object value = dialog.owner.colorDialog.getValue("color");

                    colorPanel.setColor(value == null ? null : (Color) value);
                }

                // Unless the application allows custom colours only, the chooser's custom colour
                // list is pushed back to the application, whether or not a colour was chosen.
                if (!dialog.owner.editorApplication.getCustomColorsOnly()) {
                    dialog.owner.editorApplication.setItems((Vector) dialog.owner.colorDialog
                            .getValue("customcolors"));
                }
            }

        }

        /**
         * Keyboard counterpart of ColorMouseAdapter, installed on the colour button instead of the
         * dialog's own key listener.
         */
        protected static class ColorKeyAdapter extends KeyAdapter {

            ColorButton colorPanel;

            Color color = Color.WHITE;

            String colorKey = null;

            Object colorValue = null;

            String colorName = null;

            Point location = new Point();

            private final TableEditDialog dialog;

            public ColorKeyAdapter(TableEditDialog dialog1, ColorButton colorPanel) {

                dialog = dialog1;

                this.colorPanel = colorPanel;
            }

            /**
             * Only Enter and Space open the chooser; any other key on the colour button is
             * ignored.
             */
            public void keyPressed(KeyEvent e) {

                if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {

                    // From here the steps match the mouse path: position below the button, start
                    // from the current or default colour, reuse or create the chooser, then copy
                    // back the result and the custom colours.
                    colorPanel.mouseExited(null);

                    location.x = colorPanel.getLocationOnScreen().x;

                    location.y =
                            colorPanel.getLocationOnScreen().y
                                    + colorPanel.getSize().height;

                    Object current = colorPanel.getColor();

                    if (current == null) current = dialog.owner.editorApplication.getHost().getDefaultColor();

                    if (dialog.owner.colorDialog == null) {

                        dialog.owner.colorDialog =
                                dialog.owner.editorApplication.getDialogFactory().showColorDialog(
                                        dialog.owner.colorProperties);
                    }

                    dialog.owner.colorDialog.setValue("location", location);

                    dialog.owner.colorDialog.setValue("standardcolors",
                            dialog.owner.editorApplication.getColors());
                    dialog.owner.colorDialog.setValue("customcolors",
                            dialog.owner.editorApplication.getItems());
                    dialog.owner.colorDialog.setValue("automaticcolorenabled", Boolean.TRUE);
                    dialog.owner.colorDialog
                            .setValue("customcolorsonly", dialog.owner.editorApplication.getCustomColorsOnly());
                    dialog.owner.colorDialog.setValue("color", current);

                    if (dialog.owner.colorDialog != null && dialog.owner.colorDialog.isReady()) {

                        Object temp = dialog.owner.colorDialog.getValue("color");

                        colorPanel.setColor(temp == null ? null : (Color) temp);
                    }

                    if (!dialog.owner.editorApplication.getCustomColorsOnly()) {
                        dialog.owner.editorApplication.setItems((Vector) dialog.owner.colorDialog
                                .getValue("customcolors"));
                    }
                }
            }
        }
    }

}
