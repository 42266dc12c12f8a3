/*
 * Runs a modal dialog for inserting or editing an image element and writes the chosen values back
 * into an attribute table. isReady builds an ImageEditDialog, shows it until it is disposed, and
 * on confirmation encodes the edited src, alt, width, height, border and align values into that
 * table. The dialog keeps an editedValues map as the hand-off between the standard form fields
 * and, when the settings enable advanced mode, a second tab holding an attribute editor.
 * TabChangeListener moves values between the two through editedValues whenever the selected tab
 * changes. Key listeners on the width and height fields can keep the original aspect ratio, and
 * the file and repository browse buttons fill in the source field.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.bean.colorpicker.AttributeEditorPanel;
import com.dallator.eop.editor.util.LangBase;
import com.wutka.dtd.DTD;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Reads its inputs through getValue under the keys frame, langbase, bean, application, edit and
 * attributes, and writes the del value through setValue, which tells the caller whether OK or
 * Delete closed the dialog.
 */
public class ImageDialog extends PropertyStore {

  /**
   * Stores the index of current active edit tab
   */
  protected int tabIndex = TAB_STANDARD;

  /**
   * TAB_STANDARD and TAB_ADVANCED match the tab indices in layoutTabbed, where the standard panel
   * is added first (0) and the advanced panel second (1).
   */
  private static final int TAB_STANDARD = 0;
  private static final int TAB_ADVANCED = 1;
  private static final int TAB_NONE = 2;

  /**
   * Path of the last file chosen with the file browse button; isReady stores it under
   * imagedlgbrowsefs only after a confirmed close.
   */
  private String lastBrowsedPath;
  /**
   * Set by the ImageEditDialog constructor from the settings before it picks the layout.
   */
  private boolean advancedEnabled = false;

  /**
   * Returns only after the dialog is disposed, because setVisible(true) blocks for a modal dialog;
   * the result is true for OK, Delete and Enter outside Cancel, and the del value tells OK and
   * Delete apart.
   */
  @Override
  public boolean isReady() {

    Frame frame = (Frame) getValue("frame");
    ImageEditDialog dialog = new ImageEditDialog(this, frame, getDialogTitle(), true);

    // A new image gets the IMAGE title, and under that title the original sizes are never parsed,
    // so ratio locking is offered only when editing.
    if (getDialogTitle().equalsIgnoreCase(((LangBase) getValue("langbase")).getString("IMAGE"))) {
      dialog.aspectBox.setEnabled(false);
    } else {
      dialog.aspectBox.setEnabled(true);
    }

    // Hiding first lets the dialog be centred on the frame before the blocking setVisible(true)
    // call.
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(frame, dialog);
    dialog.setVisible(true);

    if (dialog.confirmed) {
      // Values are encoded by the bean before storage, undoing the decode applied when the fields
      // were filled.
      dialog.attributes.put("src", ((EditorBean) getValue("bean")).encode((String) dialog.editedValues.get("src")));
      dialog.attributes.put("alt", ((EditorBean) getValue("bean")).encode((String) dialog.editedValues.get("alt")));
      // A blank width or height removes the attribute instead of storing an empty value; for
      // example a cleared width field gives "" from readFields, so width is removed.
      if ((String) dialog.editedValues.get("width") != null && ((String) dialog.editedValues.get("width")).length() > 0) {
        dialog.attributes.put("width", ((EditorBean) getValue("bean")).encode((String) dialog.editedValues.get("width")));
      } else {
        dialog.attributes.remove("width");
      }
      if ((String) dialog.editedValues.get("height") != null && ((String) dialog.editedValues.get("height")).length() > 0) {
        dialog.attributes.put("height", ((EditorBean) getValue("bean")).encode((String) dialog.editedValues.get("height")));
      } else {
        dialog.attributes.remove("height");
      }
      dialog.attributes.put("border", ((EditorBean) getValue("bean")).encode((String) dialog.editedValues.get("border")));

      // readAttributes stores "" for a missing align, and the enumerated combo box starts with a
      // blank item, so both routes end here and drop the attribute.
      if (dialog.editedValues.get("align").toString().trim().length() == 0) {
        dialog.attributes.remove("align");
      } else {
        dialog.attributes.put("align", ((EditorBean) getValue("bean")).encode((String) dialog.editedValues.get("align")));
      }

      /* Remember the last browsed file in the application properties and refresh the host */
      try {
        ((EditorSettings) getValue("application")).getProperties().setProperty("imagedlgbrowsefs", lastBrowsedPath);
        ((EditorSettings) getValue("application")).saveUserPreferences();
      } catch (Exception ignored) {
      }
    }
    return dialog.confirmed;
  }

  /**
   * Any non-null edit value selects the editing title; the title string is later compared in
   * isReady and createStandardPanel to switch edit behaviour on.
   */
  protected String getDialogTitle() {
    return (getValue("edit") != null ? ((LangBase) getValue("langbase")).getString("EDIT_IMG") : ((LangBase) getValue("langbase")).getString("IMAGE"));
  }

  /**
   * Inner class so it can read and update the outer tabIndex, which still holds the tab being left
   * when the change event arrives.
   */
  class TabChangeListener implements ChangeListener {
    private ImageEditDialog dialog;

    TabChangeListener(ImageEditDialog dialog) {
      this.dialog = dialog;
    }

    @Override
    public void stateChanged(ChangeEvent evt) {

      int selected = ((JTabbedPane) evt.getSource()).getSelectedIndex();
      if (selected == 0) {
        // Leaving the advanced tab: stopEditing is called before reading so a value still open in
        // the attribute editor is handled first, then attributes are copied into editedValues and
        // from there into the fields.
        if (tabIndex == TAB_ADVANCED) {
          dialog.advancedPanel.stopEditing();
          dialog.readAttributes(dialog);
        }
        dialog.fillFields(dialog);
        tabIndex = TAB_STANDARD;
      }
      else if (selected == 1) {
        // Leaving the standard tab: field text goes into editedValues, then storeEdits copies it
        // into the attributes table that was handed to the advanced panel.
        if (tabIndex == TAB_STANDARD) {
          dialog.readFields(dialog);
        }
        dialog.storeEdits(dialog);
        tabIndex = TAB_ADVANCED;
      }
    }
  }

  /**
   * Owns the form and buttons; confirmed records whether the user accepted, and both value maps
   * are read by isReady after dispose returns control.
   */
  protected static class ImageEditDialog extends JDialog implements ActionListener, KeyListener {

    /**
     * The OK-Button
     */
    private JButton okButton;

    /**
     * The Cancel-Button
     */
    private JButton cancelButton;

    /**
     * The Delete-Button
     */
    private JButton deleteButton;

    /**
     * The Browse Filesystem Button
     */
    private JButton browseFileButton;

    /**
     * The Browse Image Repository Button
     */
    private JButton browseImageButton;

    protected JTextField sourceField;

    protected JTextField heightField;

    protected JTextField widthField;

    protected JTextField altField;

    protected JTextField borderField;

    protected JComboBox alignBox;

    protected JCheckBox aspectBox;

    /**
     * Set true by OK, Delete or Enter outside Cancel; stays false on Cancel, Escape or closing the
     * window.
     */
    protected boolean confirmed;

    /**
     * Follows the keep-ratio check box through KeepRatioListener; the width and height key
     * listeners act only while it is true.
     */
    protected boolean ratioLocked;

    /**
     * Parsed from the decoded width and height only in edit mode; they stay 0 for new images or
     * non-numeric values.
     */
    protected int originalWidth, originalHeight;

    /**
     * Staging map between fields and attributes, keyed by attribute name; readFields and
     * readAttributes fill it, fillFields, storeEdits and isReady read it.
     */
    protected Hashtable editedValues;
    /**
     * The table taken from the owner's attributes value; it receives decoded values during setup
     * and encoded values in isReady.
     */
    protected Hashtable attributes;

    /**
     * Created only by layoutTabbed and null in the standard layout, which the OK, Delete and Enter
     * handlers test to decide where current values come from.
     */
    protected AttributeEditorPanel advancedPanel;

    /**
     * The tabbed panes
     */
    JTabbedPane tabs;

    /**
     * Owner
     */
    private final ImageDialog owner;

    /**
     * Creates a new ImageEditDialog.
     *
     * @param owner  the owner of the dialog
     * @param frame  the parent frame
     * @param title  the title of the dialog
     * @param modal  should the dialog be modal
     */
    public ImageEditDialog(ImageDialog owner, Frame frame, String title, boolean modal) {

      super(frame, title, modal);

      this.owner = owner;

      // These resets run after the JDialog constructor; the layout methods below create the actual
      // components.
      okButton = null;
      cancelButton = null;
      deleteButton = null;
      browseFileButton = null;
      browseImageButton = null;
      sourceField = null;
      heightField = null;
      widthField = null;
      altField = null;
      borderField = null;
      alignBox = null;
      aspectBox = null;
      confirmed = false;

      ratioLocked = false;

      editedValues = new Hashtable();

      // Closing the window disposes without touching confirmed, so it acts as a cancel.
      addWindowListener(new WindowAdapter()
      {
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      });

      getContentPane().setLayout(new BorderLayout());

      attributes = (Hashtable) owner.getValue("attributes");
      // Stores the advanced flag on the owner, and the flag chooses the layout below.
      owner.advancedEnabled = ((EditorSettings) owner.getValue("application")).isAdvancedDialog();

      if (!owner.advancedEnabled) {
        layoutStandard();
      }
      else {
        // Any exception while building the tabbed layout is printed and the plain layout is used
        // instead.
        try {
          layoutTabbed();
        }
        catch (Exception e) {
          System.out.println("DTD is null, cannot create AdvanceDialog");
          e.printStackTrace();
          layoutStandard();
        }
      }
      // pack sizes the dialog to the chosen layout before setResizable(false) fixes it.
      pack();
      setResizable(false);

    }

    /**
     * Form panel in the centre and buttons at the bottom with no tabs, so tabs and advancedPanel
     * stay null.
     */
    private void layoutStandard() {

      JPanel fieldPanel = createStandardPanel();
      getContentPane().add(fieldPanel, BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * The standard panel becomes tab 0 and the attribute editor tab 1, matching TAB_STANDARD and
     * TAB_ADVANCED.
     */
    private void layoutTabbed() {

      JPanel fieldPanel = createStandardPanel();
      tabs = new JTabbedPane(JTabbedPane.BOTTOM);
      // The advanced editor is handed the attributes table and the element name img; storeEdits
      // later writes staged values into that same table.
      advancedPanel = new AttributeEditorPanel((EditorSettings) owner.getValue("application"), attributes, "img");

      tabs.addTab(((LangBase) owner.getValue("langbase")).getString("STD_PNL"), fieldPanel);
      tabs.addTab(((LangBase) owner.getValue("langbase")).getString("ADV_PNL"), advancedPanel);
      tabs.setBorder(BorderFactory.createEmptyBorder());
      // The advanced panel is given the form's preferred size so both tabs ask for the same space.
      advancedPanel.setPanelSize(fieldPanel.getPreferredSize());

      getContentPane().add(tabs, BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

      // owner.new is needed because TabChangeListener is an inner class of ImageDialog rather than
      // of this dialog.
      tabs.addChangeListener(owner.new TabChangeListener(this));
      tabs.addKeyListener(this);
      advancedPanel.addKeyListener(this);

      // remap focus traversal policy to image src field
      setFocusTraversalPolicy(new LayoutFocusTraversalPolicy()
      {
        // Makes the source field the component that gets focus first in the tabbed layout.
        public Component getDefaultComponent(Container c) {
          return sourceField;
        }
      });
      getFocusTraversalPolicy();
    }

    /**
     * Builds a GridBag form of seven rows (heading, source, alt, border, size, keep-ratio,
     * alignment) and fills it from the decoded attributes. One GridBagConstraints object is
     * reused, so each component inherits every setting not reset before it; for example the border
     * panel keeps the horizontal fill set for the alt field.
     */
    private JPanel createStandardPanel() {

      JPanel fieldPanel = new JPanel();
      GridBagLayout gbl = new GridBagLayout();
      GridBagConstraints gbs = new GridBagConstraints();
      gbs.gridwidth = 1;
      gbs.gridheight = 1;
      gbs.fill = GridBagConstraints.NONE;
      gbs.ipadx = 0;
      gbs.ipady = 0;
      gbs.insets = new Insets(0, 0, 0, 0);
      gbs.anchor = GridBagConstraints.WEST;
      gbs.weightx = 0.0;
      gbs.weighty = 0.0;

      // build property panel
      fieldPanel.setLayout(gbl);

      // Looks up the img element in the host's DTD; its align attribute decides what the alignment
      // combo box offers.
      Object elementDefinition = ((DTD) ((EditorSettings) owner.getValue("application")).getHost().getDtd()).elements.get("img");

      JLabel labelUL;
      labelUL = new JLabel(((LangBase) owner.getValue("langbase")).getString("TTUT"));
      gbs.gridx = 0;
      gbs.gridy = 0;
      // The heading spans the label and field columns; gridwidth goes back to 1 right after it.
      gbs.gridwidth = 2;
      gbs.insets = new Insets(0, 5, 0, 0);
      gbl.setConstraints(labelUL, gbs);
      fieldPanel.add(labelUL);

      gbs.gridwidth = 1;

      /***********/
      /* PATH:   */
      /***********/
      JLabel labelPATH;
      labelPATH = new JLabel(((LangBase) owner.getValue("langbase")).getString("SOURCE"));
      gbs.gridx = 0;
      gbs.gridy = 1;
      gbs.insets = new Insets(0, 5, 0, 0);
      gbl.setConstraints(labelPATH, gbs);
      fieldPanel.add(labelPATH);

      sourceField = new JTextField(40);

      gbs.gridx = 1;
      gbs.gridy = 1;
      gbs.weightx = 1;
      gbs.fill = GridBagConstraints.HORIZONTAL;
      gbs.insets = new Insets(0, 0, 0, 5);
      gbs.anchor = GridBagConstraints.EAST;
      gbl.setConstraints(sourceField, gbs);
      fieldPanel.add(sourceField);

      browseFileButton = new JButton(((LangBase) owner.getValue("langbase")).getString("BROWSE_FS"));
      browseFileButton.addActionListener(this);

      // Same row and constraints as the source field, one column to the right.
      gbs.gridx = 2;
      gbl.setConstraints(browseFileButton, gbs);
      fieldPanel.add(browseFileButton);

      // Only allows using Image Repository if enabled on the EditorSettings
      if (((EditorSettings) owner.getValue("application")).getTreeNode("IMAGE") != null) {
        // Placed in column 2 across rows 2 and 3, beside the alt and border rows; gridheight is
        // reset to 1 afterwards so later rows take one cell each.
        browseImageButton = new JButton(((LangBase) owner.getValue("langbase")).getString("BROWSE_IR"));
        browseImageButton.addActionListener(this);

        gbs.gridy = 2;
        gbs.gridheight = 2;
        gbs.anchor = GridBagConstraints.CENTER;
        gbl.setConstraints(browseImageButton, gbs);
        fieldPanel.add(browseImageButton);
        gbs.gridheight = 1;
      }
     /***************/
      /* alt   */
      /***************/
      JLabel altLabel;
      altLabel = new JLabel(((LangBase) owner.getValue("langbase")).getString("ALT_IMG"));
      gbs.gridx = 0;
      gbs.gridy = 2;
      gbs.weightx = 0;
      gbs.insets = new Insets(0, 5, 0, 0);
      gbs.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(altLabel, gbs);
      fieldPanel.add(altLabel);

      altField = new JTextField(40);


      gbs.gridx = 1;
      gbs.gridy = 2;
      gbs.weightx = 1;
      gbs.fill = GridBagConstraints.HORIZONTAL;
      gbs.insets = new Insets(0, 0, 0, 5);
      gbs.anchor = GridBagConstraints.EAST;
      gbl.setConstraints(altField, gbs);
      fieldPanel.add(altField);

     /**************/
      /* border */
      /**************/
      JLabel borderLabel;
      borderLabel = new JLabel(((LangBase) owner.getValue("langbase")).getString("BORDER_IMG"));
      gbs.gridx = 0;
      gbs.gridy = 3;
      gbs.weightx = 0;
      gbs.insets = new Insets(0, 5, 0, 0);
      gbs.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(borderLabel, gbs);
      fieldPanel.add(borderLabel);

      // One right-aligned FlowLayout with no gaps is shared by the border and size panels, pushing
      // their narrow fields to the right edge.
      FlowLayout flowLayout = new FlowLayout(FlowLayout.RIGHT);
      flowLayout.setHgap(0);
      flowLayout.setVgap(0);

      borderField = new JTextField(4);

      JPanel borderPanel = new JPanel(flowLayout);
      borderPanel.add(borderField);

      gbs.gridx = 1;
      gbs.gridy = 3;
      gbs.insets = new Insets(0, 0, 0, 5);
      gbs.anchor = GridBagConstraints.EAST;
      gbl.setConstraints(borderPanel, gbs);
      fieldPanel.add(borderPanel);

     /**************/
      /* SIZE:   */
      /**************/
      JLabel labelSIZE;
      labelSIZE = new JLabel(((LangBase) owner.getValue("langbase")).getString("SIZE"));
      gbs.gridx = 0;
      gbs.gridy = 4;
      gbs.insets = new Insets(0, 5, 0, 0);
      gbs.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(labelSIZE, gbs);
      fieldPanel.add(labelSIZE);

      JPanel sizePanel = new JPanel(flowLayout);

      widthField = new JTextField(4);
      heightField = new JTextField(4);

      /** Use a FlowLayout to have the components joined with an 'x' */
      sizePanel.add(widthField);
      sizePanel.add(new JLabel("x"));
      sizePanel.add(heightField);

      gbs.gridx = 1;
      gbs.gridy = 4;
      gbs.insets = new Insets(0, 0, 0, 5);
      gbs.anchor = GridBagConstraints.EAST;
      gbl.setConstraints(sizePanel, gbs);
      fieldPanel.add(sizePanel);

      /**************************/
      /* KEEP ASPECT RATIO:            */
      /**************************/

      JLabel aspectLabel;
      String labelText = ((LangBase) owner.getValue("langbase")).getString("RTNAR");
      aspectLabel = new JLabel(labelText);
      gbs.gridx = 0;
      gbs.gridy = 5;
      gbs.insets = new Insets(0, 5, 0, 0);
      gbs.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(aspectLabel, gbs);
      fieldPanel.add(aspectLabel);

      aspectBox = new JCheckBox(((LangBase) owner.getValue("langbase")).getString("RTN"));
      gbs.gridx = 1;
      gbs.gridy = 5;
      gbs.fill = GridBagConstraints.NONE;
      gbs.insets = new Insets(0, 0, 0, 5);
      gbs.anchor = GridBagConstraints.EAST;
      gbl.setConstraints(aspectBox, gbs);
      fieldPanel.add(aspectBox);

      /*******************/
      /* alignment:       */
      /*******************/

      JLabel alignLabel;
      alignLabel = new JLabel(((LangBase) owner.getValue("langbase")).getString("IMG_ALIGNMENT"));
      gbs.gridx = 0;
      gbs.gridy = 6;
      gbs.insets = new Insets(0, 5, 0, 0);
      gbs.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(alignLabel, gbs);
      fieldPanel.add(alignLabel);

      com.wutka.dtd.DTDAttribute attrALIGN =
              (com.wutka.dtd.DTDAttribute) ((com.wutka.dtd.DTDElement) elementDefinition).attributes.get("align");

      // For an enumerated align attribute the combo lists the DTD values, with a blank first entry
      // added unless one is already there, so no alignment can be chosen; an align attribute of
      // another type gives an empty enabled box, and no align attribute disables it.
      if (attrALIGN != null && attrALIGN.type instanceof com.wutka.dtd.DTDEnumeration) {
        alignBox = new JComboBox(((com.wutka.dtd.DTDEnumeration) attrALIGN.type).getItems());
        if (alignBox.getItemAt(0).toString().trim().length() != 0) {
          alignBox.insertItemAt("", 0);
        }
      }
      else {
        alignBox = new JComboBox();
        if (attrALIGN == null) {
          alignBox.setEnabled(false);
        }
      }

      gbs.gridx = 1;
      gbs.gridy = 6;
      gbs.insets = new Insets(0, 0, 0, 5);
      gbs.anchor = GridBagConstraints.EAST;
      gbl.setConstraints(alignBox, gbs);
      fieldPanel.add(alignBox);

      // Prepare fields

      String decoded = ((EditorBean) owner.getValue("bean")).decode((String) attributes.get("src"));
      // Each attribute is decoded by the bean, shown in its field, and written back decoded when
      // non-empty, so the advanced panel and tab switches work on decoded text; isReady encodes
      // again on confirmation.
      if (decoded != null) {
        sourceField.setText(decoded);
        // Putting the caret at the end keeps the end of a long source visible.
        sourceField.setCaretPosition(decoded.length());
        if (attributes != null && !decoded.equals("")) {
          attributes.put("src", decoded);
        }
      }

      decoded = ((EditorBean) owner.getValue("bean")).decode((String) attributes.get("alt"));
      if (decoded != null) {
        altField.setText(decoded);
        if (attributes != null && !decoded.equals("")) {
          attributes.put("alt", decoded);
        }        
      }

      decoded = ((EditorBean) owner.getValue("bean")).decode((String) attributes.get("width"));
      if (decoded != null) {
        widthField.setText(decoded);
        // Original sizes are parsed only under the edit title; a value such as 50% fails parseInt
        // and leaves the original at 0.
        if (getTitle().equalsIgnoreCase(((LangBase) owner.getValue("langbase")).getString("EDIT_IMG"))) {
          try {
            originalWidth = Integer.parseInt(decoded);
          }
          catch (NumberFormatException ignored) {
          }
        }
        if (attributes != null && !decoded.equals("")) {
          attributes.put("width", decoded);
        }
      }

      decoded = ((EditorBean) owner.getValue("bean")).decode((String) attributes.get("height"));
      if (decoded != null) {
        heightField.setText(decoded);
        if (getTitle().equalsIgnoreCase(((LangBase) owner.getValue("langbase")).getString("EDIT_IMG"))) {
          try {
            originalHeight = Integer.parseInt(decoded);
          }
          catch (NumberFormatException ignored) {
          }
        }
        if (attributes != null && !decoded.equals("")) {
          attributes.put("height", decoded);
        }
      }

      decoded = ((EditorBean) owner.getValue("bean")).decode((String) attributes.get("border"));
      if (decoded != null) {
        borderField.setText(decoded);
        if (attributes != null && !decoded.equals("")) {
          attributes.put("border", decoded);
        }        
      }

      decoded = ((EditorBean) owner.getValue("bean")).decode((String) attributes.get("align"));
      if (decoded != null) {
        // For a non-editable combo box, setSelectedItem with a value not in its list leaves the
        // selection unchanged.
        alignBox.setSelectedItem(decoded);
        if (attributes != null && !decoded.equals("")) {
          attributes.put("align", decoded);
        }
      }

      // Add remaining listeners
      sourceField.addKeyListener(this);
      altField.addKeyListener(this);
      widthField.addKeyListener(this);
      heightField.addKeyListener(this);
      // The dialog's own key listener handles Enter and Escape on every field; width and height
      // also get ratio listeners, which act on key release after the text has changed.
      widthField.addKeyListener(new WidthKeyListener(this));
      heightField.addKeyListener(new HeightKeyListener(this));
      borderField.addKeyListener(this);
      sizePanel.addKeyListener(this);
      aspectBox.addKeyListener(this);
      alignBox.addKeyListener(this);

      // Keeps ratioLocked in step with the check box.
      aspectBox.addItemListener(new KeepRatioListener());
      return fieldPanel;
    }

    /**
     * Creates the panel holding the OK, Cancel and (when editing) Delete buttons.
     *
     * @return the button panel
     */
    private JPanel createButtonPanel() {
      // The Delete button is added only when an edit value is present.
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

      // Create Buttons
      okButton = new JButton(((LangBase) owner.getValue("langbase")).getString("BTN_OK"));
      okButton.addActionListener(this);
      buttonPanel.add(okButton);
      cancelButton = new JButton(((LangBase) owner.getValue("langbase")).getString("BTN_CANCEL"));
      cancelButton.addActionListener(this);
      buttonPanel.add(cancelButton);
      if (owner.getValue("edit") != null) {
        deleteButton = new JButton(((LangBase) owner.getValue("langbase")).getString("DEL"));
        deleteButton.addActionListener(this);
        buttonPanel.add(deleteButton);
      }
      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);
      return buttonPanel;
    }

    /**
     * Recognizes the events and acts accordingly.
     *
     * @param evt evt the event
     */
    public void actionPerformed(ActionEvent evt) {

      // Buttons are told apart by action command, which for a JButton defaults to its label text,
      // so the comparison uses the same localized strings that label them; anything else, such as
      // Cancel, reaches the final else.
      if (evt.getActionCommand().equalsIgnoreCase(((LangBase) owner.getValue("langbase")).getString("BTN_OK"))) {
        owner.setValue("del", "false");
        // Values are read from whichever tab is showing; on the advanced tab stopEditing is called
        // first.
        if (advancedPanel == null || tabs == null || tabs.getSelectedIndex() == TAB_STANDARD) {
          readFields(this);
        }
        else if (advancedPanel != null && tabs != null && tabs.getSelectedIndex() == TAB_ADVANCED) {
          advancedPanel.stopEditing();
          readAttributes(this);
        }
        confirmed = true;
        dispose();
      }
      else if (evt.getActionCommand().equalsIgnoreCase(((LangBase) owner.getValue("langbase")).getString("DEL"))) {
        // Delete also confirms and reads the current values; the caller tells it apart from OK by
        // del being true.
        owner.setValue("del", "true");
        if (advancedPanel == null || tabs == null || tabs.getSelectedIndex() == TAB_STANDARD) {
          readFields(this);
        }
        else if (advancedPanel != null && tabs != null && tabs.getSelectedIndex() == TAB_ADVANCED) {
          readAttributes(this);
        }
        confirmed = true;
        dispose();
      }

      else if (evt.getActionCommand().equalsIgnoreCase(((LangBase) owner.getValue("langbase")).getString("BROWSE_FS"))) {
        JFileChooser chooser = ((EditorSettings) owner.getValue("application")).getExportDialog();

        // The remembered value is a file path; JFileChooser uses the parent directory when given a
        // file that is not a directory.
        if (((EditorSettings) owner.getValue("application")).getProperties().getProperty("imagedlgbrowsefs") != null) {
          chooser.setCurrentDirectory(new File(((EditorSettings) owner.getValue("application")).getProperties().getProperty("imagedlgbrowsefs")));
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
          try {
            // The source field gets the file's URL form, while the plain path goes to
            // lastBrowsedPath for isReady to save after confirmation.
            sourceField.setText(chooser.getSelectedFile().toURL().toString());
            owner.lastBrowsedPath = chooser.getSelectedFile().toString();
          }
          catch (MalformedURLException e) {
            e.printStackTrace();
          }
        }
      }
      else if (evt.getActionCommand().equalsIgnoreCase(((LangBase) owner.getValue("langbase")).getString("BROWSE_IR"))) {
        // The repository button exists only when getTreeNode returns a node; this check returns
        // without action if the setting table is missing.
        if (((EditorSettings) owner.getValue("application")).getSettingTable("IMAGE") == null)
          return;
        ImageRepositoryDialog repositoryDialog = new ImageRepositoryDialog("IMAGE",
                (EditorSettings) owner.getValue("application"),
                (LangBase) owner.getValue("langbase"), this,
                ((LangBase) owner.getValue("langbase")).getString("BROWSE_IR"), true, true);

        repositoryDialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(this, repositoryDialog);
        // The repository dialog is modal, so the next line runs only after it closes and then
        // replaces the source with its selected URL.
        repositoryDialog.setVisible(true);

        sourceField.setText(repositoryDialog.getSelectedUrl());
      }
      else {
        // Cancel the dialog without saving
        owner.setValue("del", "false");
        dispose();
      }
    }

    public void keyPressed(KeyEvent evt) {
      if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
        // Enter on any listened component except Cancel confirms with the visible tab's values;
        // Enter on Cancel closes unconfirmed.
        if (!evt.getSource().equals(cancelButton)) {
          // if no cancel button has focus store viewed values
          if (advancedPanel == null || tabs == null || tabs.getSelectedIndex() == TAB_STANDARD) {
            readFields(this);
          }
          else if (advancedPanel != null && tabs != null && tabs.getSelectedIndex() == TAB_ADVANCED) {
            readAttributes(this);
          }
          confirmed = true;
        }
        else {
          confirmed = false;
        }
        dispose();
      }
      else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
        // Escape disposes and leaves confirmed as it is, which is false unless set earlier.
        dispose();
      }
    }

    public void keyReleased(KeyEvent evt) {
      // do nothing
    }

    public void keyTyped(KeyEvent evt) {
      // do nothing
    }

    /**
     * Copies staged values into the fields, skipping keys absent from editedValues so those fields
     * keep their text.
     */
    private void fillFields(ImageEditDialog dialog) {
      // fill the fields from the edited values
      if (editedValues.get("alt") != null) {
        dialog.altField.setText((String) editedValues.get("alt"));
      }
      if (editedValues.get("border") != null) {
        dialog.borderField.setText((String) editedValues.get("border"));
      }
      if (editedValues.get("height") != null) {
        dialog.heightField.setText((String) editedValues.get("height"));
      }
      if (editedValues.get("src") != null) {
        dialog.sourceField.setText((String) editedValues.get("src"));
      }
      if (editedValues.get("width") != null) {
        dialog.widthField.setText((String) editedValues.get("width"));
      }
      if (editedValues.get("align") != null) {
        dialog.alignBox.setSelectedItem(editedValues.get("align"));
      }
    }

    /**
     * Copies staged values into attributes without encoding; keys absent from editedValues keep
     * their old attribute values.
     */
    private void storeEdits(ImageEditDialog dialog) {

      // fill attributes hashtable
      if (editedValues.get("alt") != null) {
        dialog.attributes.put("alt", editedValues.get("alt"));
      }
      if (editedValues.get("border") != null) {
        dialog.attributes.put("border", editedValues.get("border"));
      }
      if (editedValues.get("height") != null) {
        dialog.attributes.put("height", editedValues.get("height"));
      }
      if (editedValues.get("align") != null) {
        dialog.attributes.put("align", editedValues.get("align"));
      }
      if (editedValues.get("src") != null) {
        dialog.attributes.put("src", editedValues.get("src"));
      }
      if (editedValues.get("width") != null) {
        dialog.attributes.put("width", editedValues.get("width"));
      }
    }

    /**
     * Stores all five texts, empty strings included, so a cleared field reaches isReady as "";
     * align is stored only when the combo box has a selection.
     */
    private void readFields(ImageEditDialog dialog) {

      editedValues.put("src", dialog.sourceField.getText());
      editedValues.put("alt", dialog.altField.getText());
      editedValues.put("border", dialog.borderField.getText());
      editedValues.put("height", dialog.heightField.getText());
      editedValues.put("width", dialog.widthField.getText());

      if (dialog.alignBox.getSelectedItem() != null) {
        editedValues.put("align", (String) dialog.alignBox.getSelectedItem());
      }
    }

    /**
     * Copies present attributes into editedValues; a missing align becomes "" so removing it on
     * the advanced tab clears the alignment, while other missing keys keep their staged value.
     */
    private void readAttributes(ImageEditDialog dialog) {

      if (dialog.attributes.get("alt") != null) {
        editedValues.put("alt", dialog.attributes.get("alt"));
      }
      if (dialog.attributes.get("border") != null) {
        editedValues.put("border", dialog.attributes.get("border"));
      }
      if (dialog.attributes.get("height") != null) {
        editedValues.put("height", dialog.attributes.get("height"));
      }
      if (dialog.attributes.get("align") != null) {
        editedValues.put("align", dialog.attributes.get("align"));
      }
      else {
        editedValues.put("align", "");
      }
      if (dialog.attributes.get("src") != null) {
        editedValues.put("src", dialog.attributes.get("src"));
      }
      if (dialog.attributes.get("width") != null) {
        editedValues.put("width", dialog.attributes.get("width"));
      }
    }

    /**
     * Copies raw values from attributes into the fields, skipping absent keys; unlike the setup in
     * createStandardPanel it does no decoding and does not write back into attributes.
     */
    void loadFromAttributes() {

      if (attributes.get("alt") != null) {
        altField.setText((String) attributes.get("alt"));
      }
      if (attributes.get("border") != null) {
        borderField.setText((String) attributes.get("border"));
      }
      if (attributes.get("height") != null) {
        heightField.setText((String) attributes.get("height"));
      }
      if (attributes.get("src") != null) {
        sourceField.setText((String) attributes.get("src"));
      }
      if (attributes.get("width") != null) {
        widthField.setText((String) attributes.get("width"));
      }
      if (attributes.get("align") != null) {
        alignBox.setSelectedItem(attributes.get("align"));
      }
    }

    /**
     * Static, so it reaches the dialog only through the reference passed to its constructor.
     */
    static class HeightKeyListener extends KeyAdapter {
      /**
       * The bound dialogue.
       */
      private final ImageEditDialog dialog;
      
      int heightValue;

      HeightKeyListener(ImageEditDialog dialog) {
        this.dialog = dialog;
      }


      @Override
      public void keyReleased(KeyEvent evt) {
        if (dialog.ratioLocked) {
          try {
            if (dialog.heightField.getText().equalsIgnoreCase("")) {
              dialog.widthField.setText("");
            }
            else {
              // Example: originals of 200 by 100 and a typed height of 50 give 50 / 100 * 200 =
              // 100 for width, truncated toward zero by the int cast; non-numbers throw
              // NumberFormatException, which is swallowed so width stays unchanged.
              heightValue = Integer.parseInt(dialog.heightField.getText());
              // With originalHeight at 0 the float arithmetic yields infinity or NaN instead of
              // throwing, and the int cast turns those into Integer.MAX_VALUE or 0.
              dialog.widthField.setText(String.valueOf((int) (((float) heightValue / (float) dialog.originalHeight) * (float) dialog.originalWidth)));
            }
          }
          catch (Exception ignored) {
          }
        }
      }
    }

    static class WidthKeyListener extends KeyAdapter {
      /**
       * The bound dialogue.
       */
      private final ImageEditDialog dialog;
      
      int widthValue;

      WidthKeyListener(ImageEditDialog dialog) {
        this.dialog = dialog;
      }


      @Override
      public void keyReleased(KeyEvent evt) {
        if (dialog.ratioLocked) {
          try {
            if (dialog.widthField.getText().equalsIgnoreCase("")) {
              dialog.heightField.setText("");
            }
            else {
              widthValue = Integer.parseInt(dialog.widthField.getText());
              // Mirror of the height rule: originals of 200 by 100 and a typed width of 50 give 50
              // / 200 * 100 = 25 for height.
              dialog.heightField.setText(String.valueOf((int) (((float) widthValue / (float) dialog.originalWidth) * (float) dialog.originalHeight)));
            }
          }
          catch (Exception ignored) {
          }
        }
      }
    }

    /**
     * Inner class that sets the enclosing dialog's ratioLocked on each check box change.
     */
    class KeepRatioListener implements ItemListener {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          ratioLocked = true;
        }
        else {
          ratioLocked = false;
        }
      }
    }
  }
}
