/*
 * Shows a modal dialog for editing the height or width, vertical alignment and background colour
 * of a row (mode 1) or a cell (other modes), and writes the accepted choices back into a shared
 * attribute table. isReady reads its inputs from the property store: application, dialog mode,
 * language strings, attribute table, encoding bean and parent frame. It fills the controls, blocks
 * on the modal CellAttributesDialog, and on acceptance copies control state back into the table.
 * The dialog lays out the controls once, validates the size field on OK or Enter, and signals
 * acceptance only through the owner's accepted flag. Two listeners on the colour button open one
 * shared colour chooser bean and put its result on the button, and a gray checkbox label marks an
 * attribute the write-back must leave alone.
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
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds every control as a field, so the nested dialog and its listeners reach them through owner.
 * The dialog is built on the first isReady call and reused, so the controls keep the listeners and
 * combo items from that first build.
 */
public class CellAttributesEditor extends PropertyStore {
  /**
   * Right inset, in pixels, after the size field. horizontalGap and verticalGap supply the other
   * insets between grid cells.
   */
  final int padding = 5;
  final int verticalGap = 3;
  final int horizontalGap = 3;
  /**
   * Created by the first isReady call and reused afterwards. Its constructor reads bgColorButton
   * and dialogMode, so its labels and title follow the mode of that first call.
   */
  protected CellAttributesDialog dialog = null;
  protected MessageDialog errorDialog = null;
  /**
   * 1 selects row mode, which edits height and uses "tr". Any other value edits width and uses
   * "td", and the validation messages test for 2.
   */
  protected int dialogMode;
  protected int dialogState;
  Vector unitList = new Vector();
  Vector alignValues = new Vector();
  Vector sizeOptions = new Vector();
  JCheckBox sizeCheckBox = new JCheckBox();
  JCheckBox bgColorCheckBox = new JCheckBox();
  JCheckBox valignCheckBox = new JCheckBox();
  JComboBox sizeUnitCombo = new JComboBox();
  JTextField sizeField = new JTextField("", 4);
  ColorButton bgColorButton = null;
  JComboBox valignCombo = new JComboBox();
  /**
   * The colour chooser bean is created by a colour-button listener on first use and shared by
   * later picks. Until then it is null, so the custom-colour save in the dialog throws inside its
   * empty catch and saves nothing.
   */
  PropertyStore colorChooserBean = null;
  /**
   * Attribute table handed to the dialog factory when the chooser bean is created. It is replaced
   * with an empty table whenever the dialog is constructed.
   */
  Hashtable chooserAttributes;
  EditorSettings application;
  /**
   * Maps attribute names such as "bgcolor", "valign", "height" and "width" to two-element Vectors.
   * Index 0 holds the encoded value or null, and index 1 holds a Boolean flag; a flag other than
   * Boolean.TRUE makes isReady show the attribute grayed.
   */
  Hashtable attributes;
  JTabbedPane tabbedPane;
  AttributeEditorPanel advancedPanel;
  JButton okButton = null;
  JButton cancelButton = null;
  /**
   * Only the dialog sets this, and only when input validates on OK or Enter. isReady resets it
   * before each show, so Cancel, Escape or closing the window leave it false.
   */
  boolean accepted = false;
  boolean modified = false;
  boolean defaultVisible = true;

  public CellAttributesEditor() {
    super();
  }

  /**
   * Fills the controls from attributes, shows the modal dialog, and after it closes writes control
   * state into the same Hashtable and Vectors, so the caller sees the changes in place. Returns
   * true only when the user accepted. Needs "application", "dialogmode", "langbase", "attributes",
   * "bean" and "frame" set beforehand; a missing dialog mode or attribute table throws.
   */
  public boolean isReady() {
    Color cellColor = null;
    String alignment = null;
    Vector attribute = null;

    this.application = (EditorSettings)getValue("application");
    dialogMode = ( (Integer) getValue("dialogmode")).intValue();
    // The title comes from language key "RTL" for rows and "CTL" otherwise. It is used only when
    // the dialog is first built, so later calls keep the first title.
    String headerString = (dialogMode == 1 ? ( (LangBase) getValue("langbase")).getString("RTL") : ( (LangBase) getValue("langbase")).getString("CTL"));

    attributes = (Hashtable)getValue("attributes");

    dialogState = 1;
    // The colour at index 0 is decoded through the bean before ColorNames parses it.
    attribute = (Vector)attributes.get("bgcolor");
    if (attribute != null)
      cellColor = ColorNames.parseColor(((EditorBean)getValue("bean")).decode((String)attribute.elementAt(0)));

    // The button must exist before the dialog is built, because createStandardPanel adds it to the
    // panel and attaches its listeners.
    if (bgColorButton == null) {
      bgColorButton = new ColorButton(application);
    }
    // A missing bgcolor entry leaves cellColor null, so the button has no colour and the chooser
    // later starts from the host default.
    bgColorButton.setColor(cellColor);

    // Entry present with Boolean.TRUE: checked, black and enabled. Entry present with any other
    // flag: unchecked, gray and disabled. Entry missing: checked and enabled, so a new colour can
    // be added. The flag is compared by identity with the Boolean.TRUE instance.
    if (attribute != null) {
      if(((Boolean)attribute.elementAt(1)) == Boolean.TRUE) {
        bgColorCheckBox.setSelected(true);
        bgColorCheckBox.setForeground(Color.black);
        bgColorButton.setEnabled(true);
      }
      else {
        bgColorCheckBox.setSelected(false);
        bgColorCheckBox.setForeground(Color.gray);
        bgColorButton.setEnabled(false);
      }
    }
    else {
      bgColorCheckBox.setSelected(true);
      bgColorCheckBox.setForeground(Color.black);
      bgColorButton.setEnabled(true);
    }

    // Built before the alignment and size controls are set, because the combo items only exist
    // after createStandardPanel runs, and setSelectedIndex on an empty combo throws.
    if(dialog == null) {
      dialog = new CellAttributesDialog(this, (Frame)getValue("frame"), headerString);
    }

    Vector valignAttribute = (Vector)attributes.get("valign");
    if (valignAttribute != null) {
      if (((Boolean)valignAttribute.elementAt(1)) == Boolean.TRUE) {
        valignCheckBox.setSelected(true);
        valignCheckBox.setForeground(Color.black);
        valignCombo.setEnabled(true);
        // convert encoded string to a decoded string
        alignment = ((EditorBean)getValue("bean")).decode((String)valignAttribute.elementAt(0));
        // The index order matches the items added in createStandardPanel: 0 default, 1 top, 2
        // middle, 3 bottom, 4 baseline. A null or unknown decoded value falls back to the default.
        if (alignment == null) {
          valignCombo.setSelectedIndex(0);
        }
        else if (alignment.equals("top")) {
          valignCombo.setSelectedIndex(1);
        }
        else if (alignment.equals("middle")) {
          valignCombo.setSelectedIndex(2);
        }
        else if (alignment.equals("bottom")) {
          valignCombo.setSelectedIndex(3);
        }
        else if (alignment.equals("baseline")) {
          valignCombo.setSelectedIndex(4);
        }
        else {
          valignCombo.setSelectedIndex(0);
        }
      }
      else {
        valignCheckBox.setSelected(false);
        valignCheckBox.setForeground(Color.gray);
        valignCombo.setEnabled(false);
      }
    }
    else {
      // A missing valign entry starts checked on the default choice. Its write-back then encodes a
      // null value.
      valignCheckBox.setSelected(true);
      valignCheckBox.setForeground(Color.black);
      valignCombo.setEnabled(true);
      valignCombo.setSelectedIndex(0);
    }

    String attributeValue = null;
    // Both Vectors are read before the dialog opens, so the write-back afterwards can update these
    // same objects.
    Vector heightAttribute = (Vector)attributes.get("height");
    Vector widthAttribute = (Vector)attributes.get("width");

    // Mode 1 edits height and every other mode edits width. Both branches apply the same rules to
    // their own attribute.
    if (dialogMode == 1) {
      // row dialog
      if (heightAttribute != null) {
        attributeValue = ((EditorBean)getValue("bean")).decode((String)heightAttribute.elementAt(0));
        if (((Boolean)heightAttribute.elementAt(1)) == Boolean.TRUE) {
          sizeCheckBox.setSelected(true);
          sizeCheckBox.setForeground(Color.black);
          sizeUnitCombo.setEnabled(true);
          sizeField.setEnabled(true);
        }
        else {
          sizeCheckBox.setSelected(false);
          sizeCheckBox.setForeground(Color.gray);
          sizeUnitCombo.setEnabled(false);
          sizeField.setEnabled(false);
        }
      }
      else {
        // With no size entry, the checkbox starts unchecked but black rather than gray. The
        // write-back can then add a new entry if the user checks the box and types a size.
        sizeCheckBox.setSelected(false);
        sizeCheckBox.setForeground(Color.black);
        sizeUnitCombo.setEnabled(false);
        sizeField.setEnabled(false);
      }

      // A value without % selects unit index 1 and is shown as it is. A value containing % selects
      // unit index 0 and drops the last character. For example, "40%" shows 40 with unit 0, and
      // "120" shows 120 with unit 1.
      if (attributeValue == null) {
        sizeField.setText("");
      }
      else if (attributeValue.indexOf("%") == -1) {
        sizeUnitCombo.setSelectedIndex(1);
        sizeField.setText(attributeValue);
      }
      else {
        sizeUnitCombo.setSelectedIndex(0);
        sizeField.setText(attributeValue.substring(0, attributeValue.length()-1));
      }
    }
    else {
      // col dialog
      if (widthAttribute != null) {
        attributeValue = ((EditorBean)getValue("bean")).decode((String)widthAttribute.elementAt(0));
        if (((Boolean)widthAttribute.elementAt(1)) == Boolean.TRUE) {
          sizeCheckBox.setSelected(true);
          sizeCheckBox.setForeground(Color.black);
          sizeUnitCombo.setEnabled(true);
          sizeField.setEnabled(true);
        }
        else {
          sizeCheckBox.setSelected(false);
          sizeCheckBox.setForeground(Color.gray);
          sizeUnitCombo.setEnabled(false);
          sizeField.setEnabled(false);
        }
      }
      else {
        sizeCheckBox.setSelected(false);
        sizeCheckBox.setForeground(Color.black);
        sizeUnitCombo.setEnabled(false);
        sizeField.setEnabled(false);
      }

      // Uses the same unit split as the row branch, applied to the width value.
      if (attributeValue == null) {
        sizeField.setText("");
      }
      else if (attributeValue.indexOf("%") == -1) {
        sizeUnitCombo.setSelectedIndex(1);
        sizeField.setText(attributeValue);
      }
      else {
        sizeUnitCombo.setSelectedIndex(0);
        sizeField.setText(attributeValue.substring(0,attributeValue.length()-1));
      }
    }

    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent((Frame)getValue("frame"), dialog);
    // Reset on every call so an acceptance from an earlier run does not carry over.
    this.accepted = false;
    // show() on a modal JDialog blocks until the dialog disposes itself, so everything below runs
    // after the user has closed it.
    dialog.show();

    // Write-back runs only on acceptance. Cancel leaves the table and its Vectors untouched.
    if(this.accepted) {
      if (dialogMode == 1) {
        // row dialog
        if (sizeCheckBox.getForeground() != Color.gray) {
          if (sizeCheckBox.isSelected() == false) {
            if ((Vector)attributes.get("height") != null) {
              heightAttribute.setElementAt(null, 0);
              heightAttribute.setElementAt(Boolean.TRUE, 1);
            }
          }
          else {
            if ((Vector)attributes.get("height") != null) {
              // An empty field stores a null value with a TRUE flag rather than removing the
              // entry.
              if (sizeField.getText().equals("")) {
                heightAttribute.setElementAt(null, 0);
                heightAttribute.setElementAt(Boolean.TRUE, 1);
              }
              else {
                // Unit index 0 appends %. For example, text 40 with unit 0 stores encode("40%"),
                // and with unit 1 stores encode("40"). The Vector is changed in place, so the put
                // re-stores the same object.
                heightAttribute.setElementAt(((EditorBean)getValue("bean")).encode(new String(sizeField.getText() + (sizeUnitCombo.getSelectedIndex() == 0 ? "%" : ""))), 0);
                heightAttribute.setElementAt(Boolean.TRUE, 1);
                attributes.put("height", heightAttribute);
              }
            }
            else {
              // A new entry is added only for non-empty text, as a fresh two-element Vector with a
              // TRUE flag.
              if (!sizeField.getText().equals("")) {
                attribute = new Vector();
                attribute.addElement(((EditorBean)getValue("bean")).encode(new String(sizeField.getText() + (sizeUnitCombo.getSelectedIndex() == 0 ? "%" : ""))));
                attribute.addElement(Boolean.TRUE);
                attributes.put("height", attribute);
              }
            }
          }
        }
      }
      else {
        // col dialog
        if (sizeCheckBox.getForeground() != Color.gray) {
          // Width follows the same rules as height above, keyed by "width".
          if (sizeCheckBox.isSelected() == false) {
            if ((Vector)attributes.get("width") != null) {
              widthAttribute.setElementAt(null, 0);
              widthAttribute.setElementAt(Boolean.TRUE, 1);
            }
          }
          else {
            if ((Vector)attributes.get("width") != null) {
              if (sizeField.getText().equals("")) {
                widthAttribute.setElementAt(null, 0);
                widthAttribute.setElementAt(Boolean.TRUE, 1);
              }
              else {
                widthAttribute.setElementAt(((EditorBean)getValue("bean")).encode(new String(sizeField.getText() + (sizeUnitCombo.getSelectedIndex() == 0 ? "%" : ""))), 0);
                widthAttribute.setElementAt(Boolean.TRUE, 1);
                attributes.put("width", widthAttribute);
              }
            }
            else {
              if (!sizeField.getText().equals("")) {
                attribute = new Vector();
                attribute.addElement(((EditorBean)getValue("bean")).encode(new String(sizeField.getText() + (sizeUnitCombo.getSelectedIndex() == 0 ? "%" : ""))));
                attribute.addElement(Boolean.TRUE);
                attributes.put("width", attribute);
              }
            }
          }
        }
      }

      // Fetched again because the variable may now point at a size Vector created above.
      attribute = (Vector)attributes.get("bgcolor");
      // The same gray rule as for size applies. A checked box with no colour on the button stores
      // null in an existing entry and adds nothing when the entry was missing. Colours are stored
      // as the encoded ColorNames.toHexString text.
      if (bgColorCheckBox.getForeground() != Color.gray) {
        if (bgColorCheckBox.isSelected() == false) {
          if ((Vector)attributes.get("bgcolor") != null) {
            attribute.setElementAt(null, 0);
            attribute.setElementAt(Boolean.TRUE, 1);
            attributes.put("bgcolor", attribute);
          }
        }
        else {
          if ((Vector)attributes.get("bgcolor") != null) {
            if (bgColorButton.getColor() != null) {
              attribute.setElementAt(((EditorBean)getValue("bean")).encode(ColorNames.toHexString((Color)bgColorButton.getColor())), 0);
              attribute.setElementAt(Boolean.TRUE, 1);
              attributes.put("bgcolor", attribute);
            }
            else {
              attribute.setElementAt(null, 0);
              attribute.setElementAt(Boolean.TRUE, 1);
              attributes.put("bgcolor", attribute);
            }
          }
          else {
            if (bgColorButton.getColor() != null) {
              attribute = new Vector();
              attribute.addElement(((EditorBean)getValue("bean")).encode(ColorNames.toHexString((Color)bgColorButton.getColor())));
              attribute.addElement(Boolean.TRUE);
              attributes.put("bgcolor", attribute);
            }
          }
        }
      }

      String valignValue = null;
      if (valignCheckBox.getForeground() != Color.gray) {
        if (valignCheckBox.isSelected() == false) {
          if (valignAttribute != null) {
            valignAttribute.setElementAt(null, 0);
            valignAttribute.setElementAt(Boolean.TRUE, 1);
            attributes.put("valign", valignAttribute);
          }
        }
        else {
          // Indexes map to the combo items from createStandardPanel; index 0 (default) leaves
          // valignValue null.
          switch (valignCombo.getSelectedIndex()) {
            case 0:
              break;
            case 1:
              valignValue = new String("top");
              break;
            case 2:
              valignValue = new String("middle");
              break;
            case 3:
              valignValue = new String("bottom");
              break;
            case 4:
              valignValue = new String("baseline");
              break;
          }

          // Always a new Vector, so an existing valign entry is replaced rather than updated in
          // place.
          attribute = new Vector();
          attribute.addElement(((EditorBean)getValue("bean")).encode(valignValue));
          attribute.addElement(Boolean.TRUE);
          attributes.put("valign", attribute);
        }
      }

    }

    // Runs whether or not the dialog was accepted. It publishes the application's current custom
    // colour list, which the colour chooser listeners may have changed.
    setValue("customcolor", application.getItems());

    return this.accepted;
  }

  /**
   * Modal dialog over the owner's controls. It reads and writes owner fields directly, reports
   * acceptance only through owner.accepted, and handles its own OK/Cancel actions and key presses
   * on every control.
   */
  static class CellAttributesDialog extends JDialog implements ActionListener, KeyListener {

    final CellAttributesEditor owner;

    CellAttributesDialog(CellAttributesEditor owner, Frame parent, String title) {
      // Modal, so the owner's show() call blocks until dispose.
      super(parent, title, true);
      this.owner = owner;
      owner.chooserAttributes = new Hashtable();
      addWindowListener(
        new WindowAdapter() {
          // Focus moves to OK each time the window activates, so pressing Enter straight away
          // validates and accepts.
          public void windowActivated(WindowEvent e) {
            owner.okButton.requestFocus();
          }
        }
      );
      addKeyListener(this);
      buildLayout();
      // Sized from the panels' preferred sizes, then fixed at that size.
      pack();
      setResizable(false);
    }

    /**
     * The button panel places the OK and Cancel buttons that createStandardPanel creates, so the
     * standard panel must be built first.
     */
    private void buildLayout() {
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(createStandardPanel(), BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * Builds a tabbed variant: the standard panel on the first tab, and an AttributeEditorPanel
     * for "tr" or "td" on the second, sized to match. A change listener keeps the two tabs in
     * step. It needs the owner's application and attributes already set, and it replaces
     * owner.tabbedPane and owner.advancedPanel.
     */
    private void buildTabs() {
      JPanel standardPanel = createStandardPanel();
      AttributeEditorPanel advancedPanel = null;
      owner.tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

      String elementName = owner.dialogMode == 1 ? "tr" : "td";
      advancedPanel = new AttributeEditorPanel(owner.application, owner.attributes, elementName);

      owner.tabbedPane.addTab( ( (LangBase) owner.getValue("langbase")).getString("STD_PNL"), standardPanel);
      owner.tabbedPane.addTab( ( (LangBase) owner.getValue("langbase")).getString("ADV_PNL"), advancedPanel);

      owner.advancedPanel = advancedPanel;

      advancedPanel.setPreferredSize(standardPanel.getPreferredSize());
      owner.tabbedPane.addChangeListener(new TabChangeListener(this));

      getContentPane().add(owner.tabbedPane, BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * Creates OK and Cancel, wires the listeners and fills the combos. It then lays out three grid
     * rows: size checkbox with field and unit; alignment checkbox with combo; colour checkbox with
     * button.
     */
    JPanel createStandardPanel() {
      JPanel basePanel = new JPanel();

      // The label is padded with three spaces on each side. actionPerformed trims the action
      // command, which defaults to this text, before comparing it.
      owner.okButton = new JButton("   " + ( (LangBase) owner.getValue("langbase")).getString("BTN_OK") + "   ");
      owner.cancelButton = new JButton("   " + ( (LangBase) owner.getValue("langbase")).getString("BTN_CANCEL") + "   ");

      owner.okButton.addActionListener(this);
      owner.cancelButton.addActionListener(this);

      // Adding the dialog's key listener to each control lets Escape and Enter act wherever focus
      // is.
      owner.okButton.addKeyListener(this);
      owner.cancelButton.addKeyListener(this);
      owner.sizeCheckBox.addKeyListener(this);
      owner.valignCheckBox.addKeyListener(this);
      owner.bgColorCheckBox.addKeyListener(this);
      owner.sizeField.addKeyListener(this);
      owner.sizeUnitCombo.addKeyListener(this);
      owner.valignCombo.addKeyListener(this);

      // The colour button gets its own mouse and key listeners rather than the dialog's key
      // listener, so Enter and Space on it open the chooser.
      owner.bgColorButton.addMouseListener(new ColorButtonMouseListener(this, owner.bgColorButton));
      owner.bgColorButton.addKeyListener(new ColorButtonKeyListener(this, owner.bgColorButton));

      // Checking the box enables the field and unit and paints the label black. Unchecking
      // disables them and paints it gray, the mark isReady's write-back uses to skip the
      // attribute.
      owner.sizeCheckBox.addItemListener(
        new ItemListener() {
          public void itemStateChanged(ItemEvent e) {
            if(e.getStateChange() == ItemEvent.SELECTED) {
              owner.sizeCheckBox.setForeground(Color.black);
              owner.sizeField.setEnabled(true);
              owner.sizeUnitCombo.setEnabled(true);
            }
            else {
              owner.sizeCheckBox.setForeground(Color.gray);
              owner.sizeField.setEnabled(false);
              owner.sizeUnitCombo.setEnabled(false);
            }
          }
        }
      );

      // Same black/gray and enable toggle, applied to the colour button.
      owner.bgColorCheckBox.addItemListener(
        new ItemListener() {
          public void itemStateChanged(ItemEvent e) {
            if(e.getStateChange() == ItemEvent.SELECTED) {
              owner.bgColorCheckBox.setForeground(Color.black);
              owner.bgColorButton.setEnabled(true);
            }
            else {
              owner.bgColorCheckBox.setForeground(Color.gray);
              owner.bgColorButton.setEnabled(false);
            }
          }
        }
      );

      // Same black/gray and enable toggle, applied to the alignment combo.
      owner.valignCheckBox.addItemListener(
        new ItemListener() {
          public void itemStateChanged(ItemEvent e) {
            if(e.getStateChange() == ItemEvent.SELECTED) {
              owner.valignCheckBox.setForeground(Color.black);
              owner.valignCombo.setEnabled(true);
            }
            else {
              owner.valignCheckBox.setForeground(Color.gray);
              owner.valignCombo.setEnabled(false);
            }
          }
        }
      );

      // Index 0 is the unit the write-back marks with %, and validateInput limits it to 0..100.
      // Index 1 is stored as a bare number.
      owner.sizeUnitCombo.addItem(((LangBase)owner.getValue("langbase")).getString("PC"));
      owner.sizeUnitCombo.addItem(((LangBase)owner.getValue("langbase")).getString("PX"));
      owner.sizeUnitCombo.setSelectedIndex(0);

      // The order fixes the indexes isReady and the write-back use: 0 default, 1 top, 2 middle, 3
      // bottom, 4 baseline.
      owner.valignCombo.addItem(((LangBase)owner.getValue("langbase")).getString("DFL"));
      owner.valignCombo.addItem(((LangBase)owner.getValue("langbase")).getString("TOP"));
      owner.valignCombo.addItem(((LangBase)owner.getValue("langbase")).getString("MDL"));
      owner.valignCombo.addItem(((LangBase)owner.getValue("langbase")).getString("BTM"));
      owner.valignCombo.addItem(((LangBase)owner.getValue("langbase")).getString("BLN"));
      owner.valignCombo.setSelectedIndex(0);

      // One GridBagConstraints object is reused for every component. Each row ends with gridwidth
      // REMAINDER, then gridwidth and weightx are reset so the next component starts a new row in
      // the first column.
      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      basePanel.setLayout(layout);

      // Mode 2 labels the size row as width; any other mode labels it as height.
      if (owner.dialogMode == 2) {
        owner.sizeCheckBox.setText(((LangBase)owner.getValue("langbase")).getString("CW"));
      }
      else {
        owner.sizeCheckBox.setText(((LangBase)owner.getValue("langbase")).getString("RH"));
      }
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = new Insets(owner.verticalGap, owner.horizontalGap, owner.verticalGap, 0);
      layout.setConstraints(owner.sizeCheckBox, constraints);
      basePanel.add(owner.sizeCheckBox);
      // Only the size field takes spare width in its row.
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.insets = new Insets(owner.verticalGap, 0, owner.verticalGap, owner.padding);
      layout.setConstraints(owner.sizeField, constraints);
      basePanel.add(owner.sizeField);
      constraints.weightx = 0;
      constraints.fill = GridBagConstraints.NONE;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.insets = new Insets(owner.verticalGap, 0, owner.verticalGap, 0);
      layout.setConstraints(owner.sizeUnitCombo, constraints);
      basePanel.add(owner.sizeUnitCombo);
      constraints.gridwidth = 1;
      constraints.weightx = 0;

      if (owner.dialogMode == 1) {
        owner.valignCheckBox.setText(((LangBase) owner.getValue("langbase")).getString("RVAL"));
      }
      else {
        owner.valignCheckBox.setText(((LangBase) owner.getValue("langbase")).getString("CVAL"));
      }
      constraints.insets = new Insets(owner.verticalGap, owner.horizontalGap, owner.verticalGap, 0);
      layout.setConstraints(owner.valignCheckBox, constraints);
      basePanel.add(owner.valignCheckBox);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.weightx = 1;
      constraints.insets = new Insets(owner.verticalGap, 0, owner.verticalGap, 0);
      layout.setConstraints(owner.valignCombo, constraints);
      basePanel.add(owner.valignCombo);
      constraints.gridwidth = 1;
      constraints.weightx = 0;

      if (owner.dialogMode == 1) {
        owner.bgColorCheckBox.setText(((LangBase) owner.getValue("langbase")).getString("RCL"));
      }
      else {
        owner.bgColorCheckBox.setText(((LangBase) owner.getValue("langbase")).getString("CCL"));
      }
      constraints.insets = new Insets(owner.verticalGap, owner.horizontalGap, owner.verticalGap, 0);
      layout.setConstraints(owner.bgColorCheckBox, constraints);
      basePanel.add(owner.bgColorCheckBox);
      // The colour button sits in a left-aligned flow panel, so it keeps its own size while the
      // cell fills the rest of the row.
      FlowLayout flow = new FlowLayout(FlowLayout.LEFT);
      flow.setHgap(5);
      flow.setVgap(0);
      JPanel cellColorButtonPanel = new JPanel(flow);
      cellColorButtonPanel.add(owner.bgColorButton);
      constraints.insets = new Insets(owner.verticalGap, 0, 0, 0);
      constraints.weightx = 1.0;
      // All spare height goes to this last row, which keeps the other rows packed at the top.
      constraints.weighty = 400;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      layout.setConstraints(cellColorButtonPanel, constraints);
      basePanel.add(cellColorButtonPanel);

      return basePanel;
    }

    /**
     * Needs okButton and cancelButton already created by createStandardPanel.
     */
    JPanel createButtonPanel() {
      JPanel panel = new JPanel();
      panel.add(owner.okButton);
      panel.add(owner.cancelButton);
      return panel;
    }

    /**
     * Checks only the size text, whether or not its checkbox is checked. Empty text passes;
     * otherwise it must parse as an int. Unit 0 accepts 0..100, and unit 1 accepts any value from
     * 0 up. For example, 150 passes with unit 1 and fails with unit 0, while -5 and 12px fail with
     * both. Each failure shows a message chosen by mode 2 versus the others and returns false.
     */
    private boolean validateInput() {
      Integer val = null;
      if(!owner.sizeField.getText().equals("")) {
        try {
          val = Integer.valueOf(owner.sizeField.getText());
        } catch (NumberFormatException nfe) {
          if(owner.dialogMode == 2)
          {
            owner.errorDialog = new MessageDialog((EditorSettings)owner.getValue("application"),
                                            ((LangBase)owner.getValue("langbase")).getString("WTL"),
                                            ((LangBase)owner.getValue("langbase")).getString("WV"));
            owner.errorDialog.show();
          }
          else
          {
            owner.errorDialog = new MessageDialog((EditorSettings)owner.getValue("application"),
                                            ((LangBase)owner.getValue("langbase")).getString("WTL"),
                                            ((LangBase)owner.getValue("langbase")).getString("HV"));
            owner.errorDialog.show();
          }
          return false;
        }

        // Reached only after a successful parse, so val is non-null here.
        if (owner.sizeUnitCombo.getSelectedIndex() == 0) {
          if (val.intValue() > 100 || val.intValue() < 0) {
            if(owner.dialogMode == 2)
            {
              owner.errorDialog = new MessageDialog((EditorSettings)owner.getValue("application"),
                                              ((LangBase)owner.getValue("langbase")).getString("WTL"),
                                              ((LangBase)owner.getValue("langbase")).getString("WLIP"));
              owner.errorDialog.show();
            }
            else
            {
              owner.errorDialog = new MessageDialog((EditorSettings)owner.getValue("application"),
                                              ((LangBase)owner.getValue("langbase")).getString("WTL"),
                                              ((LangBase)owner.getValue("langbase")).getString("HLIP"));
              owner.errorDialog.show();
            }
            return false;
          }
        }
        else {
          if (val.intValue() < 0) {
            if(owner.dialogMode == 2)
            {
              owner.errorDialog = new MessageDialog((EditorSettings)owner.getValue("application"),
                                              ((LangBase)owner.getValue("langbase")).getString("WTL"),
                                              ((LangBase)owner.getValue("langbase")).getString("WP"));
              owner.errorDialog.show();
            }
            else
            {
              owner.errorDialog = new MessageDialog((EditorSettings)owner.getValue("application"),
                                              ((LangBase)owner.getValue("langbase")).getString("WTL"),
                                              ((LangBase)owner.getValue("langbase")).getString("HP"));
              owner.errorDialog.show();
            }
            return false;
          }
        }
      }
      return true;
    }

    /**
     * Compares the trimmed action command with the trimmed OK and Cancel strings, ignoring case,
     * so the padding on the button labels does not matter.
     */
    public void actionPerformed(ActionEvent ae) {
      String ac = new String(ae.getActionCommand()).trim();
      String oss = new String( ( (LangBase) owner.getValue("langbase")).getString("BTN_OK"));
      String css = new String( ( (LangBase) owner.getValue("langbase")).getString("BTN_CANCEL"));
      String okString = oss.trim();
      String cancelString = css.trim();
      if (ac.equalsIgnoreCase(okString)) {
        // When a tab other than the first is showing, the advanced panel's pending edit is
        // committed and its values are loaded into the standard controls before validation.
        if (owner.advancedPanel != null && owner.tabbedPane != null && owner.tabbedPane.getSelectedIndex() != 0) {
          owner.advancedPanel.stopEditing();

          loadAttributes();
        }

        // Invalid input leaves the dialog open after the error message, and accepted stays false.
        if(validateInput()) {
          owner.accepted = true;
          dispose();
        }

        // The custom colour list is saved under a per-mode preference key even when validation
        // failed. Before the chooser bean exists, the access throws and the empty catch skips the
        // save. A bean that is not a ColorChooser is skipped the same way.
        try {
          String property = null;
          if (owner.dialogMode == 1) {
            property = new String("rowdlgbgcolor");
          }
          else {
            property = new String("coldlgbgcolor");
          }
          owner.application.getProperties().setProperty(property, ((ColorChooser)owner.colorChooserBean).formatColors( ((ColorChooser)owner.colorChooserBean).customColors));
          owner.application.saveUserPreferences();
        }
        catch (Exception e) { }
      }
      else if (ac.equalsIgnoreCase(cancelString)) {
        // Cancel disposes without setting accepted, so isReady returns false and writes nothing.
        dispose();
      }
    }

    /**
     * Escape cancels from any control carrying this listener. Enter on Cancel cancels; Enter
     * anywhere else validates and accepts like OK, but without syncing the advanced tab. After
     * Enter, custom colours are saved as in actionPerformed, including after cancelling.
     */
    public void keyPressed(KeyEvent e) {
      if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      }
      else if(e.getKeyCode() == KeyEvent.VK_ENTER) {
        if(e.getComponent().equals(owner.cancelButton)) {
          dispose();
        }
        else if(validateInput()) {
          owner.accepted = true;
          dispose();
        }

        try {
          String property = null;
          if (owner.dialogMode == 1) {
            property = new String("rowdlgbgcolor");
          }
          else {
            property = new String("coldlgbgcolor");
          }
          owner.application.getProperties().setProperty(property, ((ColorChooser)owner.colorChooserBean).formatColors( ((ColorChooser)owner.colorChooserBean).customColors));
          owner.application.saveUserPreferences();
        }
        catch(Exception es) {}
      }
    }

    public void keyReleased(KeyEvent e) {}

    public void keyTyped(KeyEvent e) {}

    /**
     * Keeps the standard controls and the attribute table in step when the tab changes. Switching
     * to any tab other than 0 stores the standard values; returning to tab 0 commits the advanced
     * edit and reloads them.
     */
    class TabChangeListener implements ChangeListener {
      private CellAttributesDialog dialog;

      TabChangeListener(CellAttributesDialog dialog) {
        this.dialog = dialog;
      }

      public void stateChanged(ChangeEvent evt) {
        JTabbedPane pane = (JTabbedPane)evt.getSource();

        if (pane.getSelectedIndex() == 0) {
            owner.advancedPanel.stopEditing();
            dialog.loadAttributes();
        }
        else {
          dialog.storeAttributes();
        }
      }
      // end class TabChangeListener
    }

      /**
       * Store the basics in a Hashtable.
       */
      void storeAttributes() {
        // Puts plain Strings into the table: "width" in both modes, "valign" as the displayed
        // combo label, and "bgcolor" as a hex string. Unchecked controls leave their entries
        // alone.
        if (owner.attributes == null) {
          return;
        }
        String attributeString;
        if (owner.sizeCheckBox.isSelected()) {
          if (owner.sizeUnitCombo.getSelectedIndex() == 0) {
            // For example, text 30 with unit 0 stores "30%", and with unit 1 stores "30".
            owner.attributes.put("width", owner.sizeField.getText() + "%");
          } else {
            owner.attributes.put("width", owner.sizeField.getText());
          }
        }

        if (owner.valignCheckBox.isSelected()) {
          // The stored text is the combo's displayed item, taken from the language strings.
          attributeString = (String)owner.valignCombo.getSelectedItem();
          owner.attributes.put("valign", attributeString);
        }

        if (owner.bgColorCheckBox.isSelected()) {
          // A colour the button holds as a String is not stored; a Color is converted to hex.
          if (! (owner.bgColorButton.getColor() instanceof String)) {
            attributeString = ColorNames.toHexString((Color)owner.bgColorButton.getColor());
            owner.attributes.put("bgcolor", attributeString);
          }
        }
      }

      /**
       * Load the basics from a Hashtable.
       */
      void loadAttributes() {
        if (owner.attributes == null) {
          return;
        }
        String att = null;

        // Each entry found checks and enables its control. Missing entries leave the control as it
        // is.
        att = (String)owner.attributes.get("width");
        if (att != null) {
          owner.sizeCheckBox.setSelected(true);
          // An entry containing % has its last character dropped; for example, "30%" shows 30.
          if (att.indexOf("%") == -1) {
            owner.sizeUnitCombo.setSelectedIndex(0);
            owner.sizeField.setText(att);
          } else {
            owner.sizeUnitCombo.setSelectedIndex(1);
            owner.sizeField.setText(att.substring(0, att.length()-1));
          }
          owner.sizeField.setEnabled(true);
        }

        // The text is matched against the raw values top, middle, bottom and baseline; anything
        // else selects the default.
        att = (String)owner.attributes.get("valign");
        if (att != null) {
          owner.valignCheckBox.setSelected(true);
          if (att == null) {
            owner.valignCombo.setSelectedIndex(0);
          }
          else if (att.equals("top")) {
            owner.valignCombo.setSelectedIndex(1);
          }
          else if (att.equals("middle")) {
            owner.valignCombo.setSelectedIndex(2);
          }
          else if (att.equals("bottom")) {
            owner.valignCombo.setSelectedIndex(3);
          }
          else if (att.equals("baseline")) {
            owner.valignCombo.setSelectedIndex(4);
          }
          else {
            owner.valignCombo.setSelectedIndex(0);
          }
          owner.valignCombo.setEnabled(true);
        }

        att = (String)owner.attributes.get("bgcolor");
        if (att != null) {
            owner.bgColorCheckBox.setSelected(true);
           // Unlike width and valign, the colour is decoded through the bean before parsing.
           att = ((EditorBean)owner.getValue("bean")).decode(att);
           owner.bgColorButton.setColor(ColorNames.parseColor(att));
          owner.bgColorButton.setEnabled(true);
        }
      }

      /**
       * Opens the shared colour chooser when the enabled colour button is released, and puts an
       * accepted colour back on the button. Releases on a disabled button are ignored.
       */
      protected static class ColorButtonMouseListener extends MouseAdapter {
    ColorButton colorButton;
    Color whiteColor;
    String caption;
    Object pendingValue;
    String pendingName;
    Point location;
    private final CellAttributesDialog dialog;

    public ColorButtonMouseListener(CellAttributesDialog dialog, ColorButton cb) {
            this.dialog = dialog;
            whiteColor = new Color(0xffffff);
            caption = null;
            pendingValue = null;
            pendingName = null;
            location = new Point();
            colorButton = cb;
        }

        public void mouseReleased(MouseEvent me) {
            if(colorButton.isEnabled()) {
                colorButton.mouseExited(null);

                // Places the chooser at the button's lower-left corner on screen. For example, a
                // button at (200, 150) with height 24 gives (200, 174).
                location.x = colorButton.getLocationOnScreen().x;
                location.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
                Object colorToSet = colorButton.getColor();
                // A button with no colour opens the chooser on the host's default colour.
                if(colorToSet == null) {
                    colorToSet = dialog.owner.application.getHost().getDefaultColor();
                }

                // Created once through the dialog factory and kept on the owner, so later clicks
                // and the key listener reuse the same bean.
                if(dialog.owner.colorChooserBean == null) {
                    dialog.owner.colorChooserBean = dialog.owner.application.getDialogFactory().showColorDialog(dialog.owner.chooserAttributes);
                }

                // Every input is sent again on each open, so changes to the application's colours
                // since the last pick are picked up.
                dialog.owner.colorChooserBean.setValue("location", location);
                dialog.owner.colorChooserBean.setValue("standardcolors", dialog.owner.application.getColors());
                dialog.owner.colorChooserBean.setValue("customcolors", dialog.owner.application.getItems());
                dialog.owner.colorChooserBean.setValue("automaticcolorenabled", Boolean.TRUE);
                dialog.owner.colorChooserBean.setValue("customcolorsonly", dialog.owner.application.getCustomColorsOnly());
                dialog.owner.colorChooserBean.setValue("color", colorToSet);
                String property = null;

                // Key under which the chooser is told to keep custom colours; it matches the key
                // the dialog saves on OK or Enter.
                if(dialog.owner.dialogMode == 1) {
                  property = "rowdlgbgcolor";
                }
                else {
                  property = "coldlgbgcolor";
                }
                ((ColorChooser)dialog.owner.colorChooserBean).setPropertyKey(property);

                // When isReady returns true, the chooser's colour, which may be null, replaces the
                // button's colour. Otherwise the button keeps its old colour.
                if(dialog.owner.colorChooserBean != null && dialog.owner.colorChooserBean.isReady()) {
                    Object newValue = dialog.owner.colorChooserBean.getValue("color");
                    colorButton.setColor((newValue != null) ? (Color)newValue : null);
                }

                // Custom colours from the chooser are copied back to the application unless
                // getCustomColorsOnly() is true.
                if(!dialog.owner.application.getCustomColorsOnly()) {
                    dialog.owner.application.setItems((Vector)dialog.owner.colorChooserBean.getValue("customcolors"));
                }
            }
        }
    }

      /**
       * Keyboard counterpart of the mouse listener. Enter or Space on the enabled colour button
       * runs the same chooser steps and shares the owner's single chooser bean.
       */
      protected static class ColorButtonKeyListener extends KeyAdapter {
    ColorButton colorButton;
    Color whiteColor;
    String caption;
    Object pendingValue;
    String pendingName;
    Point location;
    private final CellAttributesDialog dialog;

    public ColorButtonKeyListener(CellAttributesDialog dialog, ColorButton cb) {
            this.dialog = dialog;
            whiteColor = new Color(0xffffff);
            caption = null;
            pendingValue = null;
            pendingName = null;
            location = new Point();
            colorButton = cb;
        }

        public void keyPressed(KeyEvent ke) {
            if((ke.getKeyCode() == KeyEvent.VK_ENTER) || (ke.getKeyCode() == KeyEvent.VK_SPACE)) {
                if(colorButton.isEnabled()) {
                    colorButton.mouseExited(null);

                    location.x = colorButton.getLocationOnScreen().x;
                    // Same placement below the button as for a mouse release.
                    location.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
                    Object colorToSet = colorButton.getColor();
                    if(colorToSet == null) {
                        colorToSet = dialog.owner.application.getHost().getDefaultColor();
                    }

                    if(dialog.owner.colorChooserBean == null) {
                        dialog.owner.colorChooserBean = dialog.owner.application.getDialogFactory().showColorDialog(dialog.owner.chooserAttributes);
                    }

                    dialog.owner.colorChooserBean.setValue("location", location);
                    dialog.owner.colorChooserBean.setValue("standardcolors", dialog.owner.application.getColors());
                    dialog.owner.colorChooserBean.setValue("customcolors", dialog.owner.application.getItems());
                    dialog.owner.colorChooserBean.setValue("automaticcolorenabled", Boolean.TRUE);
                    dialog.owner.colorChooserBean.setValue("customcolorsonly", dialog.owner.application.getCustomColorsOnly());
                    dialog.owner.colorChooserBean.setValue("color", colorToSet);
                    String property = null;

                    if(dialog.owner.dialogMode == 1) {
                      property = "rowdlgbgcolor";
                    }
                    else {
                      property = "coldlgbgcolor";
                    }
                    ((ColorChooser)dialog.owner.colorChooserBean).setPropertyKey(property);

                    // An accepted colour, possibly null, replaces the button's colour, as in the
                    // mouse listener.
                    if(dialog.owner.colorChooserBean != null && dialog.owner.colorChooserBean.isReady()) {
                        Object newValue = dialog.owner.colorChooserBean.getValue("color");
                        colorButton.setColor((newValue != null) ? (Color)newValue : null);
                    }

                    if(!dialog.owner.application.getCustomColorsOnly()) {
                        dialog.owner.application.setItems((Vector)dialog.owner.colorChooserBean.getValue("customcolors"));
                    }
                }
            }
        }
    }

      // end class CellAttributesDialog
  }
}
