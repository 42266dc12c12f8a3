/*
 * Shows a modal dialog for inserting or editing a horizontal rule and keeps its fields in step
 * with a shared attribute table of width, size, align and noshade entries. isReady reads the
 * application, attributes, frame and langbase values from the store, fills the fields from the
 * table, and blocks on the modal dialog. Once the user accepts, it writes the field values back
 * into the same table. The nested RuleDialog builds either a plain form or a two-tab form with an
 * attribute editor, validates input, and sets the outer accepted flag before closing. When the
 * tabs switch, values are copied between the fields and the table.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.bean.colorpicker.AttributeEditorPanel;
import com.dallator.eop.bean.colorpicker.ColorSwatch;
import com.dallator.eop.bean.colorpicker.MessageDialog;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Insert/Edit Horizontal Rule dialog.
 *
 * Purpose: Contains panel with UI components for Insert/Edit Horizontal Rule
 */

public class HorizontalRuleDialog extends PropertyStore {

  /**
   * Visible column count of the width text field.
   */
  final int COLUMN_COUNT = 4;
  final int TAB_PLACEMENT = JTabbedPane.BOTTOM;
  /**
   * Only used as FlowLayout horizontal gap 1 + 3 = 4 pixels for the width and size rows.
   */
  final int GRID_GAP = 3;

  /**
   * Inclusive upper bound that validateInput applies to a percent width.
   */
  final int MAX_PERCENT = 100;

  /**
   * Built on the first isReady call and reused on later calls, so the field components and their
   * listeners are created once.
   */
  protected RuleDialog dialog    = null;

  /**
   * Replaced by a new message dialog for each validation error.
   */
  protected MessageDialog errorDialog = null;

  JComboBox  widthUnitBox = new JComboBox();
  JTextField widthField   = new JTextField("", COLUMN_COUNT);
  JSpinner sizeSpinner  = null;
  JComboBox  alignBox     = new JComboBox();
  JCheckBox  noShadeBox   = new JCheckBox();

  /**
   * Created on first use by ColorMenuListener and reused after that, with its settings pushed
   * again on every open.
   */
  PropertyStore colorPicker = null;
  Hashtable pickerSettings = null;

  EditorSettings application;

  /**
   * Set to true only by RuleDialog after validation passes. isReady resets it before each showing
   * and reads it after the modal dialog returns.
   */
  boolean accepted  = false;

  boolean advancedAvailable = false;

  /**
   * Shared table that isReady, the tab listener and the advanced panel all read and change in
   * place.
   */
  Hashtable attributes;

  /**
   * Both stay null unless the advanced layout was built. The OK and Enter handlers test for null
   * before syncing from the advanced tab.
   */
  JTabbedPane tabbedPane;
  AttributeEditorPanel advancedPanel;

  public HorizontalRuleDialog() {
  }

  public boolean isReady() {

    // Both must be set before the dialog is built, because buildAdvancedLayout passes them to the
    // attribute editor panel.
    application = (EditorSettings) getValue("application");

    attributes = (Hashtable) getValue("attributes");

    if (dialog == null) {
      dialog = new RuleDialog(this, (Frame) getValue("frame"), ((LangBase)getValue("langbase")).getString("HRPT"));
    }
    dialog.setVisible(false);

    // Called on every showing, so the dialog is centred on the frame each time.
    CustomDialogUtil.centerOnComponent((Frame) getValue("frame"), dialog);

    String currentWidth = (String) attributes.get("width");

    // A missing width means 100 percent. A value without "%" is read as pixels, for example "300"
    // becomes 300 with unit index 1. Otherwise the last character is removed, so "50%" becomes 50
    // with unit index 0.
    if(currentWidth == null) {
      widthField.setText("100");
      widthUnitBox.setSelectedIndex(0);
    }
    else if(currentWidth.indexOf("%") == -1) {
      widthUnitBox.setSelectedIndex(1);
      widthField.setText(currentWidth);
    }
    else {
      widthUnitBox.setSelectedIndex(0);
      widthField.setText(currentWidth.substring(0, currentWidth.length() - 1));
    }

    String currentSize = (String) attributes.get("size");

    if(currentSize == null) {
      sizeSpinner.setValue("2");
    }
    else {
      // Spinner values are the strings "" and "1" to "100". A stored size outside that list, such
      // as "7px", makes SpinnerListModel throw IllegalArgumentException, so the default of "2" is
      // used instead.
      try {
        sizeSpinner.setValue(currentSize);
      }
      catch (Exception e) {
        sizeSpinner.setValue("2");
      }
    }

    String currentAlign = (String) attributes.get("align");

    // Indices follow the order of items in alignBox: 0 for the default label, 1 left, 2 center, 3
    // right. Any other stored word falls back to index 0.
    if(currentAlign == null) {
      alignBox.setSelectedIndex(0);
    }
    else if(currentAlign.equals("left")) {
      alignBox.setSelectedIndex(1);
    }
    else if(currentAlign.equals("center")) {
      alignBox.setSelectedIndex(2);
    }
    else if(currentAlign.equals("right")) {
      alignBox.setSelectedIndex(3);
    }
    else {
      alignBox.setSelectedIndex(0);
    }

    String currentShade = (String) attributes.get("noshade");

    // Only the presence of the key matters here, so even an empty noshade value checks the box.
    if(currentShade == null) {
      noShadeBox.setSelected(false);
    }
    else {
      noShadeBox.setSelected(true);
    }

    accepted = false;

    // The dialog is modal, so show blocks until a button, key or window close disposes it.
    dialog.show();

    if(accepted == true) {

      // With an empty width field the width attribute is left unchanged.
      if(!widthField.getText().equals("")) {
        // A percent width of 100 with no earlier width adds nothing, so the default stays
        // implicit. If a width was already stored, 100 percent stores an empty string in its
        // place.
        if(widthUnitBox.getSelectedIndex() == 0 && attributes.get("width") == null) {
          if(!widthField.getText().equals("100")) {
            attributes.put("width", new String(widthField.getText() + "%"));
          }
        }
        else if(widthUnitBox.getSelectedIndex() == 0 && attributes.get("width") != null) {
          if(!widthField.getText().equals("100")) {
            attributes.put("width", new String(widthField.getText() + "%"));
          }
          else {
            attributes.put("width", "");
          }
        }
        else if(widthUnitBox.getSelectedIndex() == 1) {
          attributes.put("width", new String(widthField.getText()));
        }
        else {
          attributes.put("width", "");
        }
      }

      // Size 2 is the default, so both "" and "2" remove the key instead of storing it.
      if("".equals((String) sizeSpinner.getValue()) || "2".equals((String) sizeSpinner.getValue())) {
        attributes.remove("size");
      }
      else {
        attributes.put("size", (String) sizeSpinner.getValue());
      }


      String align = null;

      // The switch maps the selected index back to the alignment word, mirroring the mapping used
      // when the fields were loaded.
      switch (alignBox.getSelectedIndex()) {
        case 0:
          align = "default";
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
      }

      if(align.equals("default") && !attributes.contains("align")) {
        attributes.remove("align");
      }
      else {
        attributes.put("align", align);
      }

      // Unchecking removes noshade entirely, while writeFieldsToAttributes stores an empty string
      // for the same state.
      if (noShadeBox.isSelected() == true) {
        attributes.put("noshade", "noshade");
      }
      else if (attributes.containsKey("noshade")) {
        attributes.remove("noshade");
      }
    }
    return accepted;
  }

  /**
   * Modal dialog that owns the buttons and layouts and reaches the outer object's fields directly.
   * It is static, so the outer instance is passed in explicitly.
   */
  static class RuleDialog extends JDialog implements ActionListener, KeyListener {
    JButton okButton;
    JButton cancelButton;

    final HorizontalRuleDialog outer;

    RuleDialog(final HorizontalRuleDialog outer, Frame frame, String title) {
      super(frame, title, true);

      this.outer = outer;

      okButton = null;
      cancelButton = null;

      // Closing the window only disposes, so accepted keeps the false value that isReady set.
      addWindowListener(new WindowAdapter() {

        public void windowClosing(WindowEvent we) {
          dispose();
        }
      }
      );

      // The same key listener is added to the dialog and to each input so Escape and Enter work
      // whichever one has focus.
      addKeyListener(this);

      // Index 0 holds "" for an empty size, and indices 1 to 100 hold the matching number as a
      // string, so the list index equals the size.
      Vector percent = new Vector();

      percent.add(0, new String(""));
      for(int i = 1; i < 101; i++) {
        percent.add(i, new Integer(i).toString());
      }

      // The spinner is created here, before any panel uses it, and before isReady first sets its
      // value.
      outer.sizeSpinner = new JSpinner(new SpinnerListModel(percent));

      // The labels are padded with three spaces on each side. actionPerformed trims the action
      // command before it compares it to the label.
      okButton = new JButton( new StringBuffer().append("   ").append(((LangBase)outer.getValue("langbase")).getString("BTN_OK")).append("   ").toString());
      cancelButton = new JButton( new StringBuffer().append("   ").append(((LangBase)outer.getValue("langbase")).getString("BTN_CANCEL")).append("   ").toString());

      okButton.addActionListener(this);
      cancelButton.addActionListener(this);

      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);

      outer.widthField.addKeyListener(this);
      outer.widthUnitBox.addKeyListener(this);
      outer.alignBox.addKeyListener(this);
      outer.noShadeBox.addKeyListener(this);
      outer.sizeSpinner.addKeyListener(this);

      outer.advancedAvailable = ((EditorSettings) outer.getValue("application")).isAdvancedDialog();

      // If the advanced layout throws, the plain layout is built instead, so the dialog still
      // opens.
      if (outer.advancedAvailable) {
          try {
              buildAdvancedLayout();
          } catch (Exception npe) {
              System.out.println("DTD is null, cannot create AdvanceDialog");
              npe.printStackTrace();
              buildStandardLayout();
          }

      } else {
          buildStandardLayout();
      }

      pack();

      setResizable(false);
    }

    /**
     * Standard panel in the centre with the OK and Cancel row below.
     */
    private void buildStandardLayout() {
        // Standard UI
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(createStandardPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    }

    private void buildAdvancedLayout() {
        // Advanced UI
        getContentPane().setLayout(new BorderLayout());

        // Standard panel
        JPanel standardPanel = createStandardPanel();
        // The 30-pixel left inset indents the standard fields inside their tab.
        standardPanel.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));

        // Advanced Panel
        outer.tabbedPane = new JTabbedPane(outer.TAB_PLACEMENT);

        Object itemCollection = null;

        // The editor works on the same attribute table as the fields, under the "hr" element name.
        outer.advancedPanel = new AttributeEditorPanel(outer.application, outer.attributes, "hr");

        outer.tabbedPane.addTab( ((LangBase)outer.getValue("langbase")).getString("STD_PNL"), standardPanel );
        outer.tabbedPane.addTab( ((LangBase)outer.getValue("langbase")).getString("ADV_PNL"), outer.advancedPanel );
        outer.advancedPanel.setPreferredSize(standardPanel.getPreferredSize());
        // Keeps the table and the fields in step whenever the user changes tab.
        outer.tabbedPane.addChangeListener(new RuleTabListener(this));

        getContentPane().add(outer.tabbedPane, BorderLayout.CENTER);

        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

        outer.advancedPanel.setPreferredSize(new Dimension(250, 100));
        outer.advancedPanel.addKeyListener(this);
        outer.tabbedPane.addKeyListener(this);

        // Override the default policy to set the starting focus for the Rule Dialog
        this.setFocusTraversalPolicy(new DefaultFocusTraversalPolicy() {
            // Focus starts in the width field even though the tabbed pane comes first in the
            // container.
            public Component getDefaultComponent(Container container) {
                return outer.widthField;
            }

            public Component getFirstComponent(Container container) {
                return outer.widthField;
            }
        });
    }

    /**
     * Adds items to the shared combo boxes each time it runs. The item order fixes the indices
     * used everywhere else: unit 0 is percent and 1 is pixels, align 0 is the default label, then
     * left, center and right.
     */
    JPanel createStandardPanel() {

      JPanel panel = new JPanel();

      outer.widthUnitBox.addItem(((LangBase)outer.getValue("langbase")).getString("PC"));
      outer.widthUnitBox.addItem(((LangBase)outer.getValue("langbase")).getString("PX"));
      outer.widthUnitBox.setSelectedIndex(0);

      outer.alignBox.addItem(((LangBase)outer.getValue("langbase")).getString("DF"));
      outer.alignBox.addItem(new String("left"));
      outer.alignBox.addItem(new String("center"));
      outer.alignBox.addItem(new String("right"));
      outer.alignBox.setSelectedIndex(0);

      GridBagLayout gbl = new GridBagLayout();
      GridBagConstraints gbc = new GridBagConstraints();
      panel.setLayout(gbl);

      //Add widthLabel.
      JLabel widthLabel = new JLabel(((LangBase)outer.getValue("langbase")).getString("HR_WDT"));
      // One GridBagConstraints object is reused. A label with gridwidth 1 starts each row, and the
      // next component with REMAINDER ends it, giving a two-column form.
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(3, 3, 3, 0);
      gbc.weightx = 0;
      gbc.gridwidth = 1;
      gbl.setConstraints(widthLabel, gbc);
      panel.add(widthLabel);

      // This FlowLayout instance is shared by the width and size row panels, so both rows get the
      // same 4-pixel gap.
      FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
      layout.setHgap(1 + outer.GRID_GAP);
      layout.setVgap(0);
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridwidth = GridBagConstraints.REMAINDER;

      JPanel widthPanel = new JPanel(layout);
      widthPanel.add(outer.widthField);
      widthPanel.add(outer.widthUnitBox);
      gbl.setConstraints(widthPanel, gbc);
      panel.add(widthPanel);

      JLabel sizeLabel = new JLabel(((LangBase)outer.getValue("langbase")).getString("SIZE"));
      gbc.insets = new Insets(1, 3, 3, 0);
      gbc.weightx = 0;
      gbc.gridwidth = 1;

      gbl.setConstraints(sizeLabel, gbc);
      panel.add(sizeLabel);

      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1;

      JPanel tmpSizePanel = new JPanel(layout);
      // Narrows the spinner's text field to two columns, right-aligned, when the spinner uses the
      // standard editor.
      JFormattedTextField spinnerTextField = findSpinnerTextField(outer.sizeSpinner);
      if (spinnerTextField != null) {
          spinnerTextField.setColumns(2);
          spinnerTextField.setHorizontalAlignment(JTextField.RIGHT);
      }
      tmpSizePanel.add(outer.sizeSpinner);
      gbl.setConstraints(tmpSizePanel, gbc);
      panel.add(tmpSizePanel);


      //Add alignLabel.
      JLabel alignLabel = new JLabel(((LangBase)outer.getValue("langbase")).getString("HR_ALIGN"));
      gbc.insets = new Insets(1, 3, 2, 0);
      // With fill NONE and weightx 0, the align box keeps its preferred width instead of
      // stretching.
      gbc.fill  = GridBagConstraints.NONE;
      gbc.weightx = 0;
      gbc.gridwidth = 1;
      gbl.setConstraints(alignLabel, gbc);
      panel.add(alignLabel);

      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 0;
      gbc.insets = new Insets(0, 7, 0, 0);
      gbl.setConstraints(outer.alignBox, gbc);
      panel.add(outer.alignBox);

      outer.noShadeBox.setText(((LangBase)outer.getValue("langbase")).getString("HR_NOSHADE"));
      // The check box inherits REMAINDER, no fill and zero weight from the align box, so it sits
      // alone in the last row.
      gbc.insets = new Insets(3,3,3,0);

      gbl.setConstraints(outer.noShadeBox, gbc);
      panel.add(outer.noShadeBox);

      return panel;
    }

    JPanel createButtonPanel() {

      JPanel panel = new JPanel();
      panel.setLayout(new FlowLayout(FlowLayout.CENTER));

      panel.add(okButton);
      panel.add(cancelButton);

      return panel;
    }


    /**
     * Returns the spinner's text field when the editor is a JSpinner.DefaultEditor. Otherwise it
     * logs the editor class and returns null, which the caller checks.
     */
    JFormattedTextField findSpinnerTextField(JSpinner spinner)
    {
        JComponent editor = spinner.getEditor();
        if (editor instanceof JSpinner.DefaultEditor) {
            return ((JSpinner.DefaultEditor)editor).getTextField();
        } else {
            System.err.println(
                "Unexpected editor type: "
                + spinner.getEditor().getClass()
                + " isn't a descendant of DefaultEditor");
            return null;
        }
    }


    public void actionPerformed(ActionEvent ae) {

      // The command is trimmed and compared to the trimmed localized label, ignoring case, so the
      // padding added to the buttons does not matter.
      String actionCommand = new String(ae.getActionCommand()).trim();
      String okText     = new String(((LangBase)outer.getValue("langbase")).getString("BTN_OK"));
      String cancelText = new String(((LangBase)outer.getValue("langbase")).getString("BTN_CANCEL"));

      String okText_trim = okText.trim();
      String cancelText_trim = cancelText.trim();

      if(actionCommand.equalsIgnoreCase(okText_trim)) {
          // When the advanced tab is showing, edits in the attribute editor are committed and
          // copied into the fields first, because validation and isReady read only the fields.
          if (outer.advancedPanel != null && outer.tabbedPane != null && outer.tabbedPane.getSelectedIndex() != 0) {
              outer.advancedPanel.stopEditing();
              loadFieldsFromAttributes();
          }

          // On invalid input the error dialog is shown and this dialog stays open for correction.
          if (validateInput()) {
              outer.accepted = true;
              dispose();
          }

      }
      else if(actionCommand.equalsIgnoreCase(cancelText_trim)) {
          dispose();
      }
    }


    /**
     * Escape cancels. Enter on the Cancel button cancels, and Enter anywhere else acts like OK.
     */
    public void keyPressed(KeyEvent ke) {

      if(ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      }
      else if(ke.getKeyCode() == KeyEvent.VK_ENTER) {
          if (ke.getComponent().equals(cancelButton)) {
              dispose();
          } else {
              if (outer.advancedPanel != null && outer.tabbedPane != null && outer.tabbedPane.getSelectedIndex() != 0) {
                  outer.advancedPanel.stopEditing();
                  loadFieldsFromAttributes();
              }

              // Unlike the OK button, Enter closes the dialog even when validation fails, and
              // isReady then receives false.
              if (validateInput()) {
                  outer.accepted = true;
              } else {
                  outer.accepted = false;
              }
              dispose();
          }
      }
    }

    /**
     * Copies the fields into the table so the advanced editor shows the current values. It does
     * nothing when no table is set.
     */
    void writeFieldsToAttributes() {

      if(outer.attributes == null) {
        return;
      }

      // Unit index 0 stores the text with "%" added, for example 50 becomes "50%". Pixels are
      // stored as typed.
      if(outer.widthUnitBox.getSelectedIndex() == 0) {
        outer.attributes.put("width", new StringBuffer().append(outer.widthField.getText()).append("%").toString());
      }
      else {
        outer.attributes.put("width", outer.widthField.getText());
      }

      // Size is always written here, even when it is "" or the default of "2".
      outer.attributes.put("size", outer.sizeSpinner.getValue().toString());

      // The default-align label comes from the application's language table, and selecting it
      // removes align.
      if(!((String) outer.alignBox.getSelectedItem()).equals(outer.application.getLang().getString("DF"))) {
        outer.attributes.put("align", (String) outer.alignBox.getSelectedItem());
      }
      else {
        outer.attributes.remove("align");
      }

      if(outer.noShadeBox.isSelected() == true) {
        outer.attributes.put("noshade", "noshade");
      }
      else {
        // An empty string marks noshade as off. loadFieldsFromAttributes checks the box only for
        // the exact value "noshade".
        outer.attributes.put("noshade", "");
      }
    }

    /**
     * Reverse of writeFieldsToAttributes. It does nothing when no table is set.
     */
    void loadFieldsFromAttributes() {

      if(outer.attributes == null) {
        return;
      }

      String currentWidth = (String) outer.attributes.get("width");

      // A missing width leaves the width field and unit as they are.
      if (currentWidth != null) {
          if(((String) outer.attributes.get("width")).indexOf("%") == -1) {
              outer.widthUnitBox.setSelectedIndex(1);
              outer.widthField.setText((String) outer.attributes.get("width"));
          }
          else {
              outer.widthUnitBox.setSelectedIndex(0);
              outer.widthField.setText(currentWidth.substring(0, currentWidth.length() - 1));
          }
      }

      String currentSize = (String) outer.attributes.get("size");

      if(currentSize != null) {
        outer.sizeSpinner.setValue(currentSize);
      }

      String currentAlign = (String) outer.attributes.get("align");

      // An unrecognized align word leaves the current selection, while a missing key resets it to
      // the default.
      if(currentAlign != null) {
          if(currentAlign.equals("left")) {
              outer.alignBox.setSelectedIndex(1);
          }
          else if(currentAlign.equals("center")) {
              outer.alignBox.setSelectedIndex(2);
          }
          else if(currentAlign.equals("right")) {
              outer.alignBox.setSelectedIndex(3);
          }
      } else {
          outer.alignBox.setSelectedIndex(0);
      }

      String currentShade = (String) outer.attributes.get("noshade");

      if(currentShade != null && currentShade.equals("noshade")) {
          outer.noShadeBox.setSelected(true);
      } else {
          outer.noShadeBox.setSelected(false);
      }
    }

    public void keyReleased(KeyEvent ke) {}
    public void keyTyped(KeyEvent ke) {}

    /**
     * Checks the width field and shows a localized error for the first problem it finds. Returns
     * true only if the width parses and is in range for its unit.
     */
    private boolean validateInput() {
        Integer width;

        try {
            // Integer.valueOf rejects empty text, spaces and decimals, so "" or "12.5" shows the
            // invalid-width message.
            width = Integer.valueOf(outer.widthField.getText());
        } catch (NumberFormatException e) {
            outer.errorDialog = new MessageDialog((EditorSettings) outer.getValue("application"), ((LangBase)outer.getValue("langbase")).getString("WTL"), ((LangBase)outer.getValue("langbase")).getString("WV"));
            outer.errorDialog.show();
            return false;
        }

        // The parsed size is thrown away, and a non-numeric or empty size is accepted.
        try {
            new Integer((String)outer.sizeSpinner.getValue());
        } catch(NumberFormatException e) {
            // an empty size is allowed
        }


        // A percent width must lie within 0..100, a pixel width must be positive.
        if(outer.widthUnitBox.getSelectedIndex() == 0) { // %
            // Percent is checked against 0 to 100 inclusive, so 0 and 100 pass and 150 fails.
            if (width.intValue() > outer.MAX_PERCENT || width.intValue() < 0) {
                outer.errorDialog = new MessageDialog((EditorSettings) outer.getValue("application"), ((LangBase)outer.getValue("langbase")).getString("WTL"), ((LangBase)outer.getValue("langbase")).getString("WLIP"));
                outer.errorDialog.show();
                return false;
            }
        } else { // pixels
            // A pixel width must be at least 1, so 0 fails.
            if (width.intValue() <= 0) {
                outer.errorDialog = new MessageDialog((EditorSettings) outer.getValue("application"), ((LangBase)outer.getValue("langbase")).getString("WTL"), ((LangBase)outer.getValue("langbase")).getString("WP"));
                outer.errorDialog.show();
                return false;
            }
        }
        return true;
    }

    class RuleTabListener implements ChangeListener {

        private RuleDialog dialog;

        RuleTabListener( RuleDialog dialog ) {
            this.dialog = dialog;
        }

        /**
         * Index 0 means the user returned to the standard tab: pending cell edits are committed
         * and the fields are reloaded. Any other index copies the fields out to the table for the
         * editor.
         */
        public void stateChanged(ChangeEvent ce) {
            if (((JTabbedPane)ce.getSource()).getSelectedIndex() == 0) {
                // Advanced -> Standard
                outer.advancedPanel.stopEditing();
                dialog.loadFieldsFromAttributes();
            } else {
                // Standard->Advanced
                dialog.writeFieldsToAttributes();
            }
        }
    }

    /**
     * Opens the color picker below a color swatch and stores the chosen color in the swatch.
     */
    protected static class ColorMenuListener extends MouseAdapter {

        /**
         * The swatch whose colour this listener edits, and where the picker's choice is stored.
         */
        ColorSwatch source;
        Color       background;
        String      text;
        Object      value;
        String      title;
        Point       location;

        /**
         * Gives access to the outer object's application, picker and settings through the dialog's
         * outer reference.
         */
        private final RuleDialog dialog;

        public ColorMenuListener(RuleDialog dialog, ColorSwatch source) {
            this.dialog = dialog;
            background = Color.WHITE;
            text = null;
            value = null;
            title = null;
            location = new Point();
            this.source = source;
        }

        public void mouseReleased (MouseEvent me) {
            // Clears the swatch's hover state before the picker opens over it.
            source.mouseExited(null);

            // Places the picker at the swatch's left edge, just below its bottom edge on screen.
            location.x = source.getLocationOnScreen().x;
            location.y = source.getLocationOnScreen().y + source.getSize().height;

            Object color = source.getData();

            // String data, such as the "Automatic" marker stored below, is replaced by the host's
            // default colour before it is passed to the picker.
            if(color instanceof String) {
                color = dialog.outer.application.getHost().getDefaultColor();
            }

            if(dialog.outer.colorPicker == null) {
                dialog.outer.colorPicker = dialog.outer.application.getDialogFactory().showColorDialog(dialog.outer.pickerSettings);
            }

            // Settings are pushed on every open because the picker object is reused between
            // openings.
            dialog.outer.colorPicker.setValue("location",         location);
            dialog.outer.colorPicker.setValue("standardcolors",   dialog.outer.application.getColors());
            dialog.outer.colorPicker.setValue("customcolors",     dialog.outer.application.getItems());
            dialog.outer.colorPicker.setValue("automaticcolorenabled", Boolean.TRUE);
            dialog.outer.colorPicker.setValue("customcolorsonly", dialog.outer.application.getCustomColorsOnly());
            dialog.outer.colorPicker.setValue("color",            color);

            // The swatch is updated only when isReady returns true. A null colour is stored as the
            // string "Automatic".
            if (dialog.outer.colorPicker != null && dialog.outer.colorPicker.isReady()) {

                Object data = dialog.outer.colorPicker.getValue("color");
                source.setData(data == null ? "Automatic" : data);

            }

            // Custom colours chosen in the picker are saved back to the application unless the
            // picker is limited to custom colours.
            if(!dialog.outer.application.getCustomColorsOnly()) {
                dialog.outer.application.setItems((Vector)dialog.outer.colorPicker.getValue("customcolors"));
            }
        }
    }

  }

}
