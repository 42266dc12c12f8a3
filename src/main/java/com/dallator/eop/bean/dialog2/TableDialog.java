/*
 * Edits a table's border, cell padding, cell spacing, width (percent or pixels), alignment and
 * background color, a vertical alignment entry kept in a separate cell-attribute map, and an
 * optional caption with its alignment. isReady reads the maps and caption values from the property
 * store and decodes each attribute through the bean. It fills the shared widgets, shows the modal
 * EditorDialog, and writes the encoded widget values back only when the user confirmed.
 * EditorDialog is built on the first call and reused, and it creates the spinners and lays out
 * every widget. In advanced mode a second tab edits the same attribute map directly, and switching
 * tabs copies values between that map and the widgets. The color button opens one color chooser
 * that is created once and then shared.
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
import java.awt.FlowLayout;
import java.awt.FontMetrics;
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
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TableDialog extends PropertyStore {
  /**
   * Character width given to each spinner's text field in buildStandardPanel.
   */
  final int SPINNER_COLUMNS = 2;
  final int TAB_COUNT = 3;
  final int ALIGN_OPTIONS = 3;
  final int SELECTED_TAB = 1;
  final int SPINNER_COLUMN = 1;
  /**
   * Built on the first isReady call and reused later, so widget state and combo items persist
   * between calls.
   */
  protected EditorDialog dialog = null;
  /**
   * Replaced by a new message dialog each time validateInput rejects the width.
   */
  protected MessageDialog errorDialog = null;
  JComboBox widthUnitCombo = new JComboBox();
  JCheckBox valignCheck = new JCheckBox();
  JComboBox valignCombo = new JComboBox();
  JCheckBox captionCheck = new JCheckBox();
  JComboBox captionAlignCombo = new JComboBox();
  JComboBox alignCombo = new JComboBox();
  JLabel captionAlignLabel = new JLabel();
  JTextField captionField = new JTextField("", 13);
  ColorButton colorButton = null;
  JSpinner cellPaddingSpinner = null;
  JSpinner cellSpacingSpinner = null;
  JSpinner borderSpinner = null;
  JTextField widthField = new JTextField("", 4);
  /**
   * Handed to the dialog factory when the shared color chooser is first created.
   */
  Hashtable colorDefaults;
  /**
   * Created lazily by the color-button adapters and then shared; actionPerformed casts it to
   * ColorChooser to save its custom colors.
   */
  PropertyStore colorDialog = null;
  EditorSettings application;
  Hashtable tableAttributes;
  AttributeEditorPanel advancedPanel;
  Hashtable cellAttributes;
  /**
   * Set true only by OK or Enter after validation passes; isReady resets it before showing the
   * dialog and then reads it.
   */
  boolean confirmed = false;

  /**
   * Expects the store to hold "application", "tableAttributes", "cellAttributes", "bean", "frame"
   * and "langbase", and both maps must be non-null. Returns true only when the user confirmed; on
   * Cancel, Escape or window close this method writes nothing back.
   */
  public boolean isReady() {
    // Both maps and the application are assigned before the dialog is constructed, because
    // layoutAdvanced reads tableDialog.application and tableAttributes while building.
    application = (EditorSettings) getValue("application");

    Color color = null;
    Object colorKey = null;

    tableAttributes = (Hashtable) getValue("tableAttributes");
    cellAttributes = (Hashtable) getValue("cellAttributes");
    String value = ((EditorBean) getValue("bean")).decode((String) tableAttributes.get("bgcolor"));
    // When the decoded bgcolor is null, color stays null and the button is set to no color.
    if (value != null) {
      color = ColorNames.parseColor(value);
    }
    // The button must exist before the dialog is built, since buildStandardPanel attaches its
    // mouse and key adapters and adds it to the panel.
    if (colorButton == null) {
      colorButton = new ColorButton(application);
    }
    colorButton.setColor(color);

    value = ((EditorBean) getValue("bean")).decode((String) tableAttributes.get("bordercolor"));
    if (value != null) {
      ColorNames.parseColor(value);
    }
    // The EditorDialog constructor creates the three spinners, so this has to run before the
    // spinner values are set below.
    if (dialog == null) {
      dialog = new EditorDialog(this, (Frame) getValue("frame"), ((LangBase) getValue("langbase")).getString("TPT"));
    }
    //*********** set up widgets

    Vector cellValues = (Vector) cellAttributes.get("valign");
    // Element 0 holds the encoded valign value and element 1 a Boolean flag. When the flag is set,
    // the checkbox is ticked and the combo enabled; otherwise the foreground is grayed, which
    // later tells the write-back to leave this entry alone.
    if (cellValues != null) {
      if ((Boolean) cellValues.elementAt(1) == Boolean.TRUE) {
        valignCheck.setSelected(true);
        valignCheck.setForeground(Color.black);
        valignCombo.setEnabled(true);

        // Maps the decoded value to the valignCombo order built in buildStandardPanel: null or
        // unknown 0, top 1, middle 2, bottom 3, baseline 4.
        value = ((EditorBean) getValue("bean")).decode((String) (cellValues.elementAt(0)));
        if (value == null) {
          valignCombo.setSelectedIndex(0);
        } else if (value.equals("top")) {
          valignCombo.setSelectedIndex(1);
        } else if (value.equals("middle")) {
          valignCombo.setSelectedIndex(2);
        } else if (value.equals("bottom")) {
          valignCombo.setSelectedIndex(3);
        } else if (value.equals("baseline")) {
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
      // When no valign entry exists, the option starts ticked with the default choice.
      valignCheck.setSelected(true);
      valignCheck.setForeground(Color.black);
      valignCombo.setEnabled(true);
      valignCombo.setSelectedIndex(0);
    }

    String border = ((EditorBean) getValue("bean")).decode((String) tableAttributes.get("border"));
    String cellpadding = ((EditorBean) getValue("bean")).decode((String) tableAttributes.get("cellpadding"));
    String cellspacing = ((EditorBean) getValue("bean")).decode((String) tableAttributes.get("cellspacing"));
    String width = ((EditorBean) getValue("bean")).decode((String) tableAttributes.get("width"));
    String align = ((EditorBean) getValue("bean")).decode((String) tableAttributes.get("align"));


    // The spinner model lists only "" and "0" through "100", and SpinnerListModel.setValue throws
    // for anything else. So a value such as "150" or "2px" lands in the catch and clears the
    // spinner to "". An absent attribute leaves the spinner at the value it already holds.
    if (border != null) {
      try {
        borderSpinner.setValue(border);
      } catch (Exception e) {
        borderSpinner.setValue("");
      }
    }

    if (cellpadding != null) {
      try {
        cellPaddingSpinner.setValue(cellpadding);
      } catch (Exception e) {
        cellPaddingSpinner.setValue("");
      }
    }
    if (cellspacing != null) {
      try {
        cellSpacingSpinner.setValue(cellspacing);
      } catch (Exception e) {
        cellSpacingSpinner.setValue("");
      }
    }
    // A value without "%" selects pixels, e.g. "300" gives unit 1 and text "300". A value with "%"
    // selects percent and drops the last character, e.g. "50%" gives unit 0 and text "50". A null
    // width clears the text but keeps the unit.
    if (width == null) {
      widthField.setText("");
    } else if (width.indexOf("%") == -1) {
      widthUnitCombo.setSelectedIndex(1);
      widthField.setText(width);
    } else {
      widthUnitCombo.setSelectedIndex(0);
      widthField.setText(width.substring(0, width.length() - 1)); //remove %
    }

    // Caption and its alignment are read from the store as they are, without decoding.
    value = (String) getValue("caption");
    if (value != null) {
      captionCheck.setSelected(true);
      captionField.setEnabled(true);
      captionField.setText(value);

      // Index mapping follows captionAlignCombo's item order: null or unknown 0, left 1, right 2,
      // top 3, bottom 4.
      value = (String) getValue("captionalign");
      if (value == null) {
        captionAlignCombo.setSelectedIndex(0);
      } else if (value.equals("left")) {
        captionAlignCombo.setSelectedIndex(1);
      } else if (value.equals("right")) {
        captionAlignCombo.setSelectedIndex(2);
      } else if (value.equals("top")) {
        captionAlignCombo.setSelectedIndex(3);
      } else if (value.equals("bottom")) {
        captionAlignCombo.setSelectedIndex(4);
      } else {
        captionAlignCombo.setSelectedIndex(0);
      }
      captionAlignLabel.setEnabled(true);
      captionAlignCombo.setEnabled(true);
    } else {
      captionCheck.setSelected(false);
      captionField.setEnabled(false);
      captionAlignLabel.setEnabled(false);
      captionAlignCombo.setEnabled(false);
    }


    // left 1, center 2, right 3, null 0; any other value leaves the combo at its previous
    // selection.
    if (align != null) {
      if (align.equals("left")) {
        alignCombo.setSelectedIndex(1);
      } else if (align.equals("center")) {
        alignCombo.setSelectedIndex(2);
      } else if (align.equals("right")) {
        alignCombo.setSelectedIndex(3);
      }
    } else {
      alignCombo.setSelectedIndex(0);
    }

    // The dialog is modal, so show() blocks until an action or key handler disposes it; confirmed
    // is reset just before so the previous run's answer cannot leak in.
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent((Frame) getValue("frame"), dialog);
    widthField.requestFocus();
    confirmed = false;
    dialog.show();
    // Each field is encoded through the bean before it is stored, and an empty field removes its
    // attribute instead of storing an empty value.
    if (confirmed) {
      //*********** update from widgets
      if (((String) borderSpinner.getValue()).equals("")) {
        tableAttributes.remove("border");
      } else {
        tableAttributes.put("border", ((EditorBean) getValue("bean")).encode((String) borderSpinner.getValue()));
      }

      if (widthField.getText().equals("")) {
        tableAttributes.remove("width");
      } else {
        // Example: text "50" with unit 0 stores the encoding of "50%", and with unit 1 stores the
        // encoding of "50".
        tableAttributes.put("width",
            ((EditorBean) getValue("bean")).encode(new String(widthField.getText() + (widthUnitCombo.getSelectedIndex() == 0 ? "%" : ""))));
      }

      if (((String) cellPaddingSpinner.getValue()).equals("")) {
        tableAttributes.remove("cellpadding");
      } else {
        tableAttributes.put("cellpadding",
            ((EditorBean) getValue("bean")).encode((String) cellPaddingSpinner.getValue()));
      }
      if (((String) cellSpacingSpinner.getValue()).equals("")) {
        tableAttributes.remove("cellspacing");
      } else {
        tableAttributes.put("cellspacing", ((EditorBean) getValue("bean")).encode((String) cellSpacingSpinner.getValue()));
      }

      // A null color removes bgcolor; otherwise the color is stored as its hex string.
      if (colorButton.getColor() == null) {
        tableAttributes.remove("bgcolor");
      } else {
        tableAttributes.put("bgcolor", ((EditorBean) getValue("bean")).encode(ColorNames.toHexString((Color) colorButton.getColor())));
      }
      String tempString = null;
      // Index 0 stores an empty align rather than removing it. tempString stays null only for an
      // index outside 0 to 3, and then align is left untouched.
      switch (alignCombo.getSelectedIndex()) {
        case 0:
          tempString = "";
          break;
        case 1:
          tempString = "left";
          break;
        case 2:
          tempString = "center";
          break;
        case 3:
          tempString = "right";
          break;
      }
      if (tempString != null) {
        tableAttributes.put("align", ((EditorBean) getValue("bean")).encode(tempString));
      }

      // The foreground color doubles as an enabled flag. Gray is set both when an unset entry is
      // loaded and by the item listener when the box is unticked, and in both cases cellAttributes
      // is not changed.
      if (valignCheck.getForeground() != Color.gray) /* if not disabled */ {
        if (!valignCheck.isSelected()) {
          if (cellValues != null) {
            cellValues.setElementAt(null, 0);
            cellValues.setElementAt(Boolean.TRUE, 1);
            cellAttributes.put("valign", cellValues);
          }
        } else {
          tempString = null;
          switch (valignCombo.getSelectedIndex()) {
            case 1:
              tempString = "top";
              break;
            case 2:
              tempString = "middle";
              break;
            case 3:
              tempString = "bottom";
              break;
            case 4:
              tempString = "baseline";
              break;
          }
          // The entry is replaced with a fresh two-element vector: the encoded choice (the
          // encoding of null for the default, index 0), then the TRUE flag that isReady checks on
          // the next load.
          cellValues = new Vector();
          cellValues.addElement(((EditorBean) getValue("bean")).encode(tempString));

          cellValues.addElement(Boolean.TRUE);
          cellAttributes.put("valign", cellValues);
        }
      }

      // The caption text is stored unencoded; alignment index 0 stores null. Unticking the caption
      // clears both values.
      if (captionCheck.isSelected()) {
        setValue("caption", captionField.getText());
        tempString = null;
        switch (captionAlignCombo.getSelectedIndex()) {
          case 1:
            tempString = "left";
            break;
          case 2:
            tempString = "right";
            break;
          case 3:
            tempString = "top";
            break;
          case 4:
            tempString = "bottom";
            break;
        }
        setValue("captionalign", tempString);
      } else {
        setValue("caption", null);
        setValue("captionalign", null);
      }
    }

    return confirmed;
  }

  /**
   * Modal window whose listener methods handle the buttons and keys of every widget. It reads and
   * writes the owning TableDialog's widgets and maps directly through tableDialog.
   */
  static class EditorDialog extends JDialog implements ActionListener, KeyListener {
    JButton okButton;
    JButton cancelButton;
    JTabbedPane tabbedPane;
    /**
     * Scratch reference reused while each spinner's text field is formatted.
     */
    JFormattedTextField spinnerTextField;

    /**
     * Decided once in the constructor from the application's advanced-dialog setting.
     */
    private boolean advancedMode;
    final TableDialog tableDialog;

    /**
     * An empty width passes. Otherwise the text must parse as an integer: in percent it must be 1
     * to 100, in pixels greater than 0. Example: "150" fails as percent but passes as pixels, and
     * "abc" or "-5" fails in both. On failure it shows a message and returns false, and the dialog
     * stays open.
     */
    private boolean validateInput() {
      Integer number = null;
      if (!tableDialog.widthField.getText().equals("")) {
        try {
          number = Integer.valueOf(tableDialog.widthField.getText());
        } catch (NumberFormatException e) {
          tableDialog.errorDialog = new MessageDialog((EditorSettings) tableDialog.getValue("application"),
              ((LangBase) tableDialog.getValue("langbase")).getString("WTL"),
              ((LangBase) tableDialog.getValue("langbase")).getString("WV"));
          tableDialog.errorDialog.show();
          return false;
        }
        if (tableDialog.widthUnitCombo.getSelectedIndex() == 0) {
          if (number.intValue() > 100 || number.intValue() <= 0) {
            tableDialog.errorDialog = new MessageDialog((EditorSettings) tableDialog.getValue("application"),
                ((LangBase) tableDialog.getValue("langbase")).getString("WTL"),
                ((LangBase) tableDialog.getValue("langbase")).getString("WLIP2"));
            tableDialog.errorDialog.show();
            return false;
          }
        } else if (number.intValue() <= 0) {
          tableDialog.errorDialog = new MessageDialog((EditorSettings) tableDialog.getValue("application"),
              ((LangBase) tableDialog.getValue("langbase")).getString("WTL"),
              ((LangBase) tableDialog.getValue("langbase")).getString("WGTZ"));
          tableDialog.errorDialog.show();
          return false;
        }
      }
      return true;
    }

    EditorDialog(final TableDialog tableDialog, Frame frame, String title) {
      super(frame, title, true);
      this.tableDialog = tableDialog;
      okButton = null;
      cancelButton = null;
      advancedMode = false;

      // The empty handler adds no behavior; closing the window falls to JDialog's default hiding,
      // so show() returns with confirmed still false.
      addWindowListener(new
          WindowAdapter() {
            public void windowClosing(WindowEvent event) {
            }
          });
      addKeyListener(this);

      // 102 entries: "" at index 0 (attribute absent), then "0" to "100" at indices 1 to 101. The
      // three spinners share this list.
      Vector list = new Vector();
      list.add(0, new String(""));
      for (int i = 0; i < 101; i++) {
        list.add(i + 1, (new Integer(i)).toString());
      }

      tableDialog.borderSpinner = new JSpinner(new SpinnerListModel(list));
      tableDialog.cellPaddingSpinner = new JSpinner(new SpinnerListModel(list));
      tableDialog.cellSpacingSpinner = new JSpinner(new SpinnerListModel(list));

      getContentPane().setLayout(new BorderLayout());
      advancedMode = (((EditorSettings) tableDialog.getValue("application")).isAdvancedDialog());

      // Any exception while building the advanced layout is printed, and the dialog falls back to
      // the single-panel layout.
      if (advancedMode) {
        try {
          layoutAdvanced();
        } catch (Exception e) {
          System.out.println("DTD is null, cannot create AdvanceDialog");
          e.printStackTrace();
          layoutSimple();
        }

      } else
        layoutSimple();
      pack();
      setResizable(false);
    }

    /**
     * Standard widgets in the center, OK and Cancel below.
     */
    private void layoutSimple() {
      getContentPane().add(buildStandardPanel(), BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * Tab 0 holds the standard widgets and tab 1 an attribute editor over the same tableAttributes
     * map. The editor is sized to match the standard panel so switching tabs does not resize the
     * dialog, and TabChangeListener keeps both views in step.
     */
    private void layoutAdvanced() {
      JPanel standardPanel = buildStandardPanel();
      tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
      tableDialog.advancedPanel = new AttributeEditorPanel(tableDialog.application, tableDialog.tableAttributes,
          "table");
      tabbedPane.addTab(((LangBase) tableDialog.getValue("langbase")).getString("STD_PNL"), standardPanel);
      tabbedPane.addTab(((LangBase) tableDialog.getValue("langbase")).getString("ADV_PNL"), tableDialog.advancedPanel);
      tableDialog.advancedPanel.setPreferredSize(standardPanel.getPreferredSize());
      tabbedPane.addChangeListener(new TabChangeListener(this));
      getContentPane().add(tabbedPane, BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * Registers this dialog as key listener on each form widget so Enter and Escape work from any
     * of them. The color button gets only its own adapters, so Enter there opens the chooser
     * instead of confirming. The order in which combo items are added fixes the indices used by
     * isReady, saveToAttributes and loadFromAttributes.
     */
    JPanel buildStandardPanel() {
      JPanel panel = new JPanel();
      tableDialog.widthField.addKeyListener(this);
      tableDialog.widthUnitCombo.addKeyListener(this);
      tableDialog.cellPaddingSpinner.addKeyListener(this);
      tableDialog.cellSpacingSpinner.addKeyListener(this);
      tableDialog.borderSpinner.addKeyListener(this);
      tableDialog.valignCheck.addKeyListener(this);
      tableDialog.valignCombo.addKeyListener(this);
      tableDialog.captionCheck.addKeyListener(this);
      tableDialog.captionField.addKeyListener(this);
      tableDialog.captionAlignLabel.addKeyListener(this);
      tableDialog.captionAlignCombo.addKeyListener(this);
      tableDialog.alignCombo.addKeyListener(this);
      tableDialog.colorButton.addMouseListener(new CellColorMouseAdapter(this, tableDialog.colorButton));
      tableDialog.colorButton.addKeyListener(new CellColorKeyAdapter(this, tableDialog.colorButton));

      // Keeps the combo enabled only while the box is ticked and grays the text when unticked;
      // isReady relies on that gray.
      tableDialog.valignCheck.addItemListener(new ItemListener() {
        public void itemStateChanged(final ItemEvent e) {
          final boolean checked = (e.getStateChange() == ItemEvent.SELECTED);
          tableDialog.valignCheck.setForeground(checked ? Color.black : Color.gray);
          tableDialog.valignCombo.setEnabled(checked);
        }
      });
      tableDialog.captionCheck.addItemListener(new ItemListener() {
        public void itemStateChanged(final ItemEvent e) {
          final boolean checked = (e.getStateChange() == ItemEvent.SELECTED);
          tableDialog.captionField.setEnabled(checked);
          tableDialog.captionAlignLabel.setEnabled(checked);
          tableDialog.captionAlignCombo.setEnabled(checked);
        }
      });


      // Index 0 is the unit that isReady and saveToAttributes write with a "%" suffix; index 1
      // writes the number alone.
      tableDialog.widthUnitCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("PC"));
      tableDialog.widthUnitCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("PX"));
      tableDialog.widthUnitCombo.setSelectedIndex(0);
      tableDialog.alignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("DFL"));
      tableDialog.alignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("LFT"));
      tableDialog.alignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("CTR"));
      tableDialog.alignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("RGT"));
      tableDialog.alignCombo.setSelectedIndex(0);

      tableDialog.valignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("DFL"));
      tableDialog.valignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("TOP"));
      tableDialog.valignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("MDL"));
      tableDialog.valignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("BTM"));
      tableDialog.valignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("BLN"));
      tableDialog.valignCombo.setSelectedIndex(0);

      tableDialog.captionAlignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("DFL"));
      tableDialog.captionAlignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("LFT"));
      tableDialog.captionAlignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("RGT"));
      tableDialog.captionAlignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("TOP"));
      tableDialog.captionAlignCombo.addItem(((LangBase) tableDialog.getValue("langbase")).getString("BTM"));
      tableDialog.captionAlignCombo.setSelectedIndex(0);

      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      panel.setLayout(gridbag);

      // Each row is a label with gridwidth 1 followed by a control with REMAINDER, which ends the
      // row, so the constraints are reset before every add.
      JLabel label = new JLabel(((LangBase) tableDialog.getValue("langbase")).getString("TW"));
      constraints.gridwidth = 1;
      constraints.insets = new Insets(3, 3, 1, 1);
      constraints.anchor = GridBagConstraints.NORTHWEST;
      gridbag.setConstraints(label, constraints);
      panel.add(label);

      FlowLayout flowLeft0 = new FlowLayout(FlowLayout.LEFT);
      flowLeft0.setHgap(2);
      flowLeft0.setVgap(0);

      constraints.weightx = 1.0;
      constraints.fill = constraints.HORIZONTAL;
      constraints.gridwidth = GridBagConstraints.REMAINDER;

      JPanel buttonPanel = new JPanel(flowLeft0);
      buttonPanel.add(tableDialog.widthField);
      buttonPanel.add(tableDialog.widthUnitCombo);
      gridbag.setConstraints(buttonPanel, constraints);
      panel.add(buttonPanel);


      JLabel borderLabel = new JLabel(((LangBase) tableDialog.getValue("langbase")).getString("BLW"));
      constraints.insets = new Insets(1, 3, 3, 1);
      constraints.gridwidth = 1;
      constraints.weightx = 0.0;
      gridbag.setConstraints(borderLabel, constraints);
      panel.add(borderLabel);

      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.weightx = 1.0;
      buttonPanel = new JPanel(flowLeft0);
      spinnerTextField = getSpinnerTextField(tableDialog.borderSpinner);
      if (spinnerTextField != null) {
        spinnerTextField.setColumns(tableDialog.SPINNER_COLUMNS);
        spinnerTextField.setHorizontalAlignment(SwingConstants.RIGHT);
      }
      buttonPanel.add(tableDialog.borderSpinner);

      gridbag.setConstraints(buttonPanel, constraints);
      panel.add(buttonPanel);

      JLabel alignLabel = new JLabel(((LangBase) tableDialog.getValue("langbase")).getString("TA"));
      constraints.insets = new Insets(1, 3, 3, 1);
      constraints.gridwidth = 1;
      constraints.weightx = 0.0;
      gridbag.setConstraints(alignLabel, constraints);
      panel.add(alignLabel);

      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 1.0;
      gridbag.setConstraints(tableDialog.alignCombo, constraints);
      panel.add(tableDialog.alignCombo);


      SeparatorPanel sp = new SeparatorPanel();
      FontMetrics fm = label.getFontMetrics(label.getFont());
      // Separator width comes from the width label's text width plus the first unit item's width
      // plus 160 pixels, e.g. 60 + 20 + 160 = 240.
      int w = fm.stringWidth(label.getText()) + fm.stringWidth((String) tableDialog.widthUnitCombo.getItemAt(0)) + 160;
      sp.setSize(w, 5);
      constraints.fill = constraints.HORIZONTAL;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.insets = new Insets(1, 0, 3, 0);
      constraints.weightx = 0.0;
      gridbag.setConstraints(sp, constraints);
      panel.add(sp);


      constraints.fill = GridBagConstraints.NONE;
      label = new JLabel(((LangBase) tableDialog.getValue("langbase")).getString("CP"));
      label.setSize(borderLabel.getSize());
      constraints.insets = new Insets(3, 3, 1, 1);
      constraints.gridwidth = 1;
      gridbag.setConstraints(label, constraints);
      panel.add(label);

      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.weightx = 1.0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      buttonPanel = new JPanel(flowLeft0);
      spinnerTextField = getSpinnerTextField(tableDialog.cellPaddingSpinner);
      if (spinnerTextField != null) {
        spinnerTextField.setColumns(tableDialog.SPINNER_COLUMNS);
        spinnerTextField.setHorizontalAlignment(SwingConstants.RIGHT);
      }

      buttonPanel.add(tableDialog.cellPaddingSpinner);
      gridbag.setConstraints(buttonPanel, constraints);
      panel.add(buttonPanel);


      label = new JLabel(((LangBase) tableDialog.getValue("langbase")).getString("CS"));
      label.setSize(borderLabel.getSize());
      constraints.insets = new Insets(1, 3, 3, 1);
      constraints.gridwidth = 1;
      constraints.weightx = 0.0;
      constraints.fill = GridBagConstraints.NONE;
      gridbag.setConstraints(label, constraints);
      panel.add(label);

      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.weightx = 1.0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      buttonPanel = new JPanel(flowLeft0);
      spinnerTextField = getSpinnerTextField(tableDialog.cellSpacingSpinner);
      if (spinnerTextField != null) {
        spinnerTextField.setColumns(tableDialog.SPINNER_COLUMNS);
        spinnerTextField.setHorizontalAlignment(SwingConstants.RIGHT);
      }
      buttonPanel.add(tableDialog.cellSpacingSpinner);
      gridbag.setConstraints(buttonPanel, constraints);
      panel.add(buttonPanel);


      //*****************************************
      //        vertical alignment
      constraints.gridwidth = 1;
      constraints.weightx = 0.0;
      constraints.fill = GridBagConstraints.NONE;
      tableDialog.valignCheck.setText(((LangBase) tableDialog.getValue("langbase")).getString("TVAL"));
      constraints.insets = new Insets(3, 3, 3, 0);
      gridbag.setConstraints(tableDialog.valignCheck, constraints);
      panel.add(tableDialog.valignCheck);

      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.weightx = 1.0;
      constraints.insets = new Insets(3, 4, 3, 0);
      gridbag.setConstraints(tableDialog.valignCombo, constraints);
      panel.add(tableDialog.valignCombo);

      //*****************************************
      //        caption
      sp = new SeparatorPanel();

      constraints.fill = constraints.HORIZONTAL;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      sp.setSize(w, 5);
      constraints.insets = new Insets(1, 0, 3, 0);
      gridbag.setConstraints(sp, constraints);
      panel.add(sp);

      constraints.gridwidth = 1;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0;

      tableDialog.captionCheck.setText(((LangBase) tableDialog.getValue("langbase")).getString("TCAPTION"));
      constraints.insets = new Insets(3, 3, 3, 0);
      gridbag.setConstraints(tableDialog.captionCheck, constraints);
      panel.add(tableDialog.captionCheck);

      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.weightx = 1.0;
      constraints.insets = new Insets(3, 4, 3, 0);
      gridbag.setConstraints(tableDialog.captionField, constraints);
      panel.add(tableDialog.captionField);

      tableDialog.captionAlignLabel = new JLabel(((LangBase) tableDialog.getValue("langbase")).getString("TCAPTIONALIGN"));
      constraints.insets = new Insets(7, 3, 1, 1);
      constraints.gridwidth = 1;
      constraints.weightx = 0.0;
      constraints.fill = GridBagConstraints.NONE;
      gridbag.setConstraints(tableDialog.captionAlignLabel, constraints);
      panel.add(tableDialog.captionAlignLabel);

      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.weightx = 1.0;
      constraints.insets = new Insets(3, 4, 3, 0);
      gridbag.setConstraints(tableDialog.captionAlignCombo, constraints);
      panel.add(tableDialog.captionAlignCombo);

      //*****************************************
      //        colorButton

      constraints.gridwidth = 1;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0;
      label = new JLabel(((LangBase) tableDialog.getValue("langbase")).getString("TABGCL"));

      label.setSize(borderLabel.getSize());
      constraints.insets = new Insets(3, 3, 1, 1);
      gridbag.setConstraints(label, constraints);
      panel.add(label);

      JPanel colorButtonPanel = new JPanel(flowLeft0);
      colorButtonPanel.add(tableDialog.colorButton);
      constraints.insets = new Insets(3, 0, 0, 0);
      constraints.weightx = 1.0;
      // The large weighty gives this last row nearly all the spare vertical space, which keeps the
      // rows above packed at the top.
      constraints.weighty = 400.0;
      constraints.fill = constraints.BOTH;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      gridbag.setConstraints(colorButtonPanel, constraints);
      panel.add(colorButtonPanel);
      // Resets gridwidth and weightx on the shared constraints object before returning.
      constraints.gridwidth = 1;
      constraints.weightx = 0.0;
      return panel;
    }

    /**
     * Labels are padded with three spaces on each side. A button's action command defaults to its
     * text, which is why actionPerformed trims before comparing.
     */
    JPanel buildButtonPanel() {
      okButton = new JButton("   " + ((LangBase) tableDialog.getValue("langbase")).getString("BTN_OK") + "   ");
      cancelButton = new JButton("   " + ((LangBase) tableDialog.getValue("langbase")).getString("BTN_CANCEL") + "   ");

      okButton.addActionListener(this);
      cancelButton.addActionListener(this);

      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);

      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      return buttonPanel;
    }

    /**
     * Returns null for an editor that is not a DefaultEditor, and callers then skip column and
     * alignment setup.
     */
    JFormattedTextField getSpinnerTextField(JSpinner spinner) {
      JComponent editor = spinner.getEditor();
      if (editor instanceof JSpinner.DefaultEditor) {
        return ((JSpinner.DefaultEditor) editor).getTextField();
      } else {
        System.err.println("Unexpected editor type: "
            + spinner.getEditor().getClass()
            + " isn't a descendant of DefaultEditor");
        return null;
      }
    }

    /**
     * Compares the trimmed command with the trimmed localized OK and Cancel labels, ignoring case.
     */
    public void actionPerformed(ActionEvent event) {
      String action = new String(event.getActionCommand()).trim();
      String oktext = new String(((LangBase) tableDialog.getValue("langbase")).getString("BTN_OK"));
      String cancel = new String(((LangBase) tableDialog.getValue("langbase")).getString("BTN_CANCEL"));
      oktext = oktext.trim();
      cancel = cancel.trim();
      if (action.equalsIgnoreCase(oktext)) {
        // When OK is pressed on the advanced tab, pending cell edits are committed and copied into
        // the widgets, so validation and isReady's write-back see them.
        if (tableDialog.advancedPanel != null && tabbedPane != null) {
          if (tabbedPane.getSelectedIndex() != 0) {
            tableDialog.advancedPanel.stopEditing();
            loadFromAttributes();
          }
        }
        if (validateInput()) {
          tableDialog.confirmed = true;
          dispose();
        }
        // Runs whether or not validation passed. If no color chooser has been opened yet,
        // colorDialog is null, the resulting exception is swallowed, and nothing is saved.
        try {
          tableDialog.application.getProperties().setProperty("tabledlgbgcolor",
              ((ColorChooser) tableDialog.colorDialog).formatColors(((ColorChooser) tableDialog.colorDialog).customColors));
          tableDialog.application.saveUserPreferences();
        } catch (Exception ex) {
        }
      } else if (action.equalsIgnoreCase(cancel)) {
        dispose();
      }
    }


    /**
     * Escape closes without confirming. Enter on any registered widget except Cancel validates and
     * confirms, and an invalid width keeps the dialog open. Enter on Cancel just closes.
     */
    public void keyPressed(KeyEvent e) {
      int keyCode = e.getKeyCode();

      if (keyCode == KeyEvent.VK_ESCAPE)
        dispose();
      else if (keyCode == KeyEvent.VK_ENTER) {
        if (!((e.getComponent()).equals(cancelButton))) {
          if (!validateInput()) {
            return;
          }
          tableDialog.confirmed = true;
        }
        dispose();
      }
    }

    public void keyReleased(KeyEvent e) {

    }

    public void keyTyped(KeyEvent e) {

    }

    /**
     * Copies widget values into tableAttributes unencoded, so the advanced panel sees them. As in
     * isReady, an empty value removes its key, and default alignment stores "".
     */
    void saveToAttributes() {
      if (tableDialog.colorButton.getColor() != null) {
        String color = ColorNames.toHexString((Color) tableDialog.colorButton.getColor());
        tableDialog.tableAttributes.put("bgcolor", color);
      } else {
        tableDialog.tableAttributes.remove("bgcolor");
      }
      if (!((String) tableDialog.borderSpinner.getValue()).equals(""))
        tableDialog.tableAttributes.put("border", (String) tableDialog.borderSpinner.getValue());
      else tableDialog.tableAttributes.remove("border");

      if (!((String) tableDialog.cellPaddingSpinner.getValue()).equals(""))
        tableDialog.tableAttributes.put("cellpadding", (String) tableDialog.cellPaddingSpinner.getValue());
      else tableDialog.tableAttributes.remove("cellpadding");

      if (!((String) tableDialog.cellSpacingSpinner.getValue()).equals(""))
        tableDialog.tableAttributes.put("cellspacing", (String) tableDialog.cellSpacingSpinner.getValue());
      else tableDialog.tableAttributes.remove("cellspacing");

      if (!tableDialog.widthField.getText().equals("")) {
        if (tableDialog.widthUnitCombo.getSelectedIndex() == 0) {
          tableDialog.tableAttributes.put("width", tableDialog.widthField.getText() + "%");
        } else {
          tableDialog.tableAttributes.put("width", tableDialog.widthField.getText());
        }
      } else {
        tableDialog.tableAttributes.remove("width");
      }

      String tempString = null;
      switch (tableDialog.alignCombo.getSelectedIndex()) {
        case 0:
          tempString = "";
          break;
        case 1:
          tempString = "left";
          break;
        case 2:
          tempString = "center";
          break;
        case 3:
          tempString = "right";
          break;
      }
      tableDialog.tableAttributes.put("align", tempString);
    }

    /**
     * Reverse of saveToAttributes. A missing bgcolor or align resets its widget, but a missing
     * border, spacing, padding or width leaves the current widget value. Spinner values outside
     * the list fall back to "" as in isReady.
     */
    void loadFromAttributes() {
      if (tableDialog.tableAttributes == null) return;

      if (tableDialog.tableAttributes.get("bgcolor") != null) {
        Color cellbgColor = ColorNames.parseColor((String) tableDialog.tableAttributes.get("bgcolor"));
        tableDialog.colorButton.setColor(cellbgColor);
      } else {
        tableDialog.colorButton.setColor((Color) null);
      }
      if (tableDialog.tableAttributes.get("border") != null) {
        try {
          tableDialog.borderSpinner.setValue((String) tableDialog.tableAttributes.get("border"));
        } catch (Exception e) {
          tableDialog.borderSpinner.setValue("");
        }
      }

      if (tableDialog.tableAttributes.get("cellspacing") != null) {
        try {
          tableDialog.cellSpacingSpinner.setValue((String) tableDialog.tableAttributes.get("cellspacing"));
        } catch (Exception e) {
          tableDialog.cellSpacingSpinner.setValue("");
        }
      }

      if (tableDialog.tableAttributes.get("cellpadding") != null) {
        try {
          tableDialog.cellPaddingSpinner.setValue((String) tableDialog.tableAttributes.get("cellpadding"));
        } catch (Exception e) {
          tableDialog.cellPaddingSpinner.setValue("");
        }
      }

      if (tableDialog.tableAttributes.get("width") != null) {
        String width = (String)tableDialog.tableAttributes.get("width");
        // Keeps everything before the first "%", e.g. "75%" becomes "75" with unit 0, while "400"
        // keeps its text and selects unit 1.
        if (width.indexOf("%") != -1) {
          tableDialog.widthUnitCombo.setSelectedIndex(0);
          width = width.substring(0, width.indexOf("%"));
        } else {
          tableDialog.widthUnitCombo.setSelectedIndex(1);
        }
        tableDialog.widthField.setText(width);
      }
      String align = (String) tableDialog.tableAttributes.get("align");
      if (align != null) {
        if (align.equals("left")) {
          tableDialog.alignCombo.setSelectedIndex(1);
        } else if (align.equals("center")) {
          tableDialog.alignCombo.setSelectedIndex(2);
        } else if (align.equals("right")) {
          tableDialog.alignCombo.setSelectedIndex(3);
        }
      } else {
        tableDialog.alignCombo.setSelectedIndex(0);
      }
    }

    /**
     * Index 0 means the standard tab has just been selected: pending cell edits are committed and
     * the map is loaded into the widgets. Any other index copies the widgets into the map before
     * the advanced panel shows it.
     */
    class TabChangeListener implements ChangeListener {
      private EditorDialog dialog;

      TabChangeListener(EditorDialog dialog) {
        this.dialog = dialog;
      }

      public void stateChanged(ChangeEvent ce) {
        JTabbedPane sourceTabbedPane = (JTabbedPane) (ce.getSource());
        int index = sourceTabbedPane.getSelectedIndex();

        if (index == 0) {
          // advanced to standard
          tableDialog.advancedPanel.stopEditing();
          dialog.loadFromAttributes();
        } else {
          // standard to advanced
          dialog.saveToAttributes();
        }
      }
    }


    /**
     * On mouse release, opens the shared color chooser just below the button, seeded with the
     * button's color or the host's default color when none is set. It creates the chooser through
     * the dialog factory only once. When the chooser's isReady returns true, the chosen color,
     * possibly null, goes to the button. Custom colors are copied back to the application unless
     * only custom colors are allowed.
     */
    protected static class CellColorMouseAdapter extends MouseAdapter {
      ColorButton colorButton;
      Color defaultColor = Color.WHITE;
      String key = null;
      Object currentColor = null;
      String colorName = null;
      Point location = new Point();
      private final EditorDialog dialog;

      public CellColorMouseAdapter(EditorDialog dialog, ColorButton colorButton) {
        super();
        this.dialog = dialog;
        this.colorButton = colorButton;
      }

      public void mouseReleased(MouseEvent e) {

        colorButton.mouseExited(null);
        location.x = colorButton.getLocationOnScreen().x;
        // Screen position of the button's lower-left corner, so the chooser opens directly beneath
        // it.
        location.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
        Object color = colorButton.getColor();

        if (color == null)
          color = dialog.tableDialog.application.getHost().getDefaultColor();

        if (dialog.tableDialog.colorDialog == null) {
          dialog.tableDialog.colorDialog = dialog.tableDialog.application.getDialogFactory().showColorDialog(dialog.tableDialog.colorDefaults);
        }
        dialog.tableDialog.colorDialog.setValue("location", location);
        dialog.tableDialog.colorDialog.setValue("standardcolors", dialog.tableDialog.application.getColors());
        dialog.tableDialog.colorDialog.setValue("customcolors", dialog.tableDialog.application.getItems());
        dialog.tableDialog.colorDialog.setValue("automaticcolorenabled", Boolean.TRUE);
        dialog.tableDialog.colorDialog.setValue("customcolorsonly",
            dialog.tableDialog.application.getCustomColorsOnly());
        dialog.tableDialog.colorDialog.setValue("color", color);
        ((ColorChooser) dialog.tableDialog.colorDialog).setPropertyKey("tabledlgbgcolor");

        if (dialog.tableDialog.colorDialog != null && dialog.tableDialog.colorDialog.isReady()) {
          Object chosenColor = dialog.tableDialog.colorDialog.getValue("color");
          colorButton.setColor((chosenColor == null) ? null : (Color) chosenColor);
        }

        if (!dialog.tableDialog.application.getCustomColorsOnly())
          dialog.tableDialog.application.setItems((Vector) dialog.tableDialog.colorDialog.getValue("customcolors"));
      }
    }

    /**
     * Same chooser flow as CellColorMouseAdapter, triggered by Enter or Space while the color
     * button has focus.
     */
    protected static class CellColorKeyAdapter extends KeyAdapter {
      ColorButton colorButton;
      Color defaultColor = Color.WHITE;
      String key = null;
      Object currentColor = null;
      String colorName = null;
      Point location = new Point();
      private final EditorDialog dialog;

      public CellColorKeyAdapter(EditorDialog dialog, ColorButton colorButton) {
        super();
        this.dialog = dialog;
        this.colorButton = colorButton;
      }

      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
          colorButton.mouseExited(null);
          location.x = colorButton.getLocationOnScreen().x;
          location.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
          Object color = colorButton.getColor();

          if (color == null)
            color = dialog.tableDialog.application.getHost().getDefaultColor();

          if (dialog.tableDialog.colorDialog == null) {
            dialog.tableDialog.colorDialog = dialog.tableDialog.application.getDialogFactory().showColorDialog(dialog.tableDialog.colorDefaults);
          }
          dialog.tableDialog.colorDialog.setValue("location", location);
          dialog.tableDialog.colorDialog.setValue("standardcolors", dialog.tableDialog.application.getColors());
          dialog.tableDialog.colorDialog.setValue("customcolors", dialog.tableDialog.application.getItems());
          dialog.tableDialog.colorDialog.setValue("automaticcolorenabled", Boolean.TRUE);
          dialog.tableDialog.colorDialog.setValue("customcolorsonly",
              dialog.tableDialog.application.getCustomColorsOnly());
          dialog.tableDialog.colorDialog.setValue("color", color);
          ((ColorChooser) dialog.tableDialog.colorDialog).setPropertyKey("tabledlgbgcolor");

          if (dialog.tableDialog.colorDialog != null && dialog.tableDialog.colorDialog.isReady()) {
            Object chosenColor = dialog.tableDialog.colorDialog.getValue("color");
            colorButton.setColor((chosenColor == null) ? null : (Color) chosenColor);
          }

          if (!dialog.tableDialog.application.getCustomColorsOnly())
            dialog.tableDialog.application.setItems((Vector) dialog.tableDialog.colorDialog.getValue("customcolors"));
        }
      }
    }
  }
}
