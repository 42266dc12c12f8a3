/*
 * Shows a modal dialog for inserting or editing a hyperlink and reports whether the user confirmed
 * it. isReady reads the frame, editor bean, color scheme, bookmarks and attribute table from the
 * property store, then opens LinkDialog. After the dialog closes, it writes the encoded href and
 * target back into that attribute table. LinkDialog builds either a plain form or, when the
 * settings ask for it, a tabbed form whose second tab edits the same Hashtable through an
 * AttributeEditorPanel; switching tabs copies values between the text fields and that table.
 * Buttons, Enter and Escape set the confirmed flag and dispose the dialog, while the href popup
 * menu rewrites the URL scheme in place.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.colorpicker.AttributeEditorPanel;
import com.dallator.eop.bean.colorpicker.ImageButton;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HyperlinkDialogs extends PropertyStore {

  /**
   * Set in the LinkDialog constructor from the application settings; true selects the tabbed
   * layout.
   */
  private boolean advancedEnabled = false;
  protected EditorBean editorBean = null;
  protected ColorScheme windowSettings = null;
  /**
   * Decoded copies of the store's "bookmarks" strings, filled by isReady and listed in the
   * bookmark combo.
   */
  protected Vector bookmarks = null;

  /**
   * Everything read here must be set before LinkDialog is constructed, because its panel-building
   * code uses editorBean, windowSettings and bookmarks. Returns true only when the dialog ended
   * with confirmed set.
   */
  public boolean isReady() {
    Frame f = (Frame) getValue("frame");
    editorBean = (EditorBean) this.getValue("bean");

    windowSettings = (ColorScheme) this.getValue("windowsetting");

    // Copy bookmarks to new Vector and decode...
    Enumeration e = ((Vector) getValue("bookmarks")).elements();
    bookmarks = new Vector();
    while (e.hasMoreElements()) {
      // Each element is cast to String; an empty bookmarks Vector leaves the combo with only its
      // "(none)" entry.
      bookmarks.addElement(((EditorBean) getValue("bean")).decode((String) e.nextElement()));
    }

    // The constructor already packs the dialog, so centerOnComponent has a real size to center on
    // the frame.
    LinkDialog ld = new LinkDialog(this, f, this.getTitle(), true);
    ld.setVisible(false);
    CustomDialogUtil.centerOnComponent(f, ld);
    // The dialog is modal, so this call blocks until one of the handlers disposes it.
    ld.setVisible(true);
    // Runs after the dialog closes whatever the outcome, storing the field texts encoded by the
    // bean; after a removal both are empty strings.
    ld.attributes.put("href", ((EditorBean) getValue("bean")).encode(ld.hrefField.getText()));
    ld.attributes.put("target", ((EditorBean) getValue("bean")).encode(ld.targetField.getText()));

    return ld.confirmed;
  }


  /**
   * Picks the edit caption when the store holds any "edit" value, otherwise the insert caption.
   */
  protected String getTitle() {
    return (getValue("edit") != null)
            ? ((LangBase) getValue("langbase")).getString("EDIT_HYP")
            : ((LangBase) getValue("langbase")).getString("INS_HYP");

  }


  /**
   * Static nested dialog; the outer store is passed in explicitly and reached through outer.
   */
  protected static class LinkDialog extends JDialog implements ActionListener, KeyListener {

    protected JButton removeButton = null;

    protected JButton okButton = null;

    protected JButton cancelButton = null;

    protected JButton browseButton = null;

    protected JTextField hrefField = null;

    protected JTextField targetField = null;

    protected ImageButton targetIconButton = null;

    protected ImageButton hrefIconButton = null;

    protected JComboBox bookmarkCombo;

    /**
     * Starts false; closing the window, Cancel and Escape leave it or set it false.
     */
    protected boolean confirmed = false;

    protected JPopupMenu targetMenu = null;

    protected JPopupMenu hrefMenu = null;
    /**
     * Decoded starting href, or an empty string when the attributes had none.
     */
    private String originalHref = null;
    /**
     * The store's "attributes" table; the tabbed layout creates it when missing and shares it with
     * advancedPanel.
     */
    Hashtable attributes = null;
    AttributeEditorPanel advancedPanel = null;
    JTabbedPane tabbedPane;
    private final HyperlinkDialogs outer;
    /**
     * Underscore-delimited scheme lists; a name is tested as "_" + name + "_" so only whole
     * entries match, for example "_http_" is not found in "_mailto_".
     */
    final String mailtoPrefix;
    final String schemePrefixes;

    /**
     * Constructs the dialog.
     */

    public LinkDialog(final HyperlinkDialogs outer, Frame owner, String title, boolean modal) {
      super(owner, title, modal);
      this.outer = outer;
      this.mailtoPrefix = "_mailto_";
      this.schemePrefixes = "_http_https_ftp_file_";
      // Closing the window only disposes and leaves confirmed unchanged, so it acts like Cancel.
      this.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      });
      this.attributes = ((Hashtable) outer.getValue("attributes"));
      getContentPane().setLayout(new BorderLayout());
      // Stores the choice in the outer store's field as well as using it here.
      outer.advancedEnabled = ((EditorSettings) outer.getValue("application")).isAdvancedDialog();
      if (outer.advancedEnabled) {
        // If building the tabbed layout throws, the error is printed and the plain layout is used
        // instead.
        try {
          initAdvancedLayout();
        } catch (Exception e) {
          System.out.println("DTD is null, cannot create AdvanceDialog");
          e.printStackTrace();
          initSimpleLayout();

        }
      } else initSimpleLayout();

      // Sizes the dialog to its components before isReady centers it.
      pack();
    }

    private void initSimpleLayout() {
      getContentPane().add(buildStandardPanel(), BorderLayout.CENTER);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

    }

    private void initAdvancedLayout() {
     // Needs a non-null table because advancedPanel edits it and TabChangeListener writes into it.
     if (attributes == null) attributes = new Hashtable();
      JPanel standardPanel = buildStandardPanel();
      tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
      advancedPanel = new
              AttributeEditorPanel((EditorSettings) outer.getValue("application"),
              attributes, "a");
      tabbedPane.addTab(((LangBase) outer.getValue("langbase")).getString("STD_PNL"), standardPanel);
      tabbedPane.addTab(((LangBase) outer.getValue("langbase")).getString("ADV_PNL"), advancedPanel);
      // In this layout the tabs go NORTH, while the plain layout puts the form in CENTER.
      getContentPane().add(tabbedPane, BorderLayout.NORTH);
      getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
      tabbedPane.addKeyListener(this);
      advancedPanel.addKeyListener(this);
      advancedPanel.setPanelSize(new Dimension(300, 120));
      tabbedPane.addChangeListener(new TabChangeListener(this));
      // Gives initial focus to the href field rather than to the first component in layout order.
      setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
        public Component getDefaultComponent(Container c) {
          return hrefField;
        }
      });
    }

    /**
     * Builds a title label and an inner grid with rows for href, target and bookmark, then loads
     * the starting field values. It needs outer.bookmarks, outer.editorBean and
     * outer.windowSettings to be set already.
     */
    private JPanel buildStandardPanel() {
      JPanel standardPanel = new JPanel();

      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.anchor = GridBagConstraints.WEST;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      standardPanel.setLayout(layout);

      JLabel tt = new JLabel(((LangBase) outer.getValue("langbase")).getString("TTUT"));

      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 2;
      gbc.gridheight = 1;
      layout.setConstraints(tt, gbc);
      standardPanel.add(tt);

      // The same image is used for both popup icon buttons.
      Image iconImage = ImageLoader.loadImageFromResourceOrUrl(outer.editorBean,"icons/target_link.gif", null);

      JPanel innerPanel = new JPanel();
      GridBagLayout layout2 = new GridBagLayout();
      GridBagConstraints innerGbc = new GridBagConstraints();
      innerPanel.setLayout(layout2);

      JLabel url = new JLabel(((LangBase) outer.getValue("langbase")).getString("HREF"));
      innerGbc.anchor = GridBagConstraints.WEST;
      innerGbc.gridwidth = 1;
      layout2.setConstraints(url, innerGbc);
      innerPanel.add(url);


      // With a LINK tree node, the href row gains a browse button that ends the row; otherwise the
      // icon button ends it. GridBagConstraints.REMAINDER on the last component is what starts the
      // next row.
      if (((EditorSettings) outer.getValue("application")).getTreeNode("LINK") != null) {
        hrefField = new JTextField(40);
        layout2.setConstraints(hrefField, innerGbc);
        innerPanel.add(hrefField);
        hrefIconButton = new ImageButton(outer.windowSettings, iconImage, "hrefdefault", false);
        hrefIconButton.addMouseListener(new PopupMouseAdapter(this));
        hrefIconButton.setSize(22, 22);
        innerGbc.gridwidth = 1;
        layout2.setConstraints(hrefIconButton, innerGbc);
        innerPanel.add(hrefIconButton);

        innerGbc.gridwidth = GridBagConstraints.REMAINDER;
        browseButton = new JButton(((LangBase) outer.getValue("langbase")).getString("BROWSE_REPOSITORY"));
        browseButton.addActionListener(this);
        browseButton.addKeyListener(this);
        browseButton.setSize(22, 22);
        layout2.setConstraints(browseButton, innerGbc);
        innerPanel.add(browseButton);
      } else {
        hrefField = new JTextField(40);
        innerGbc.gridwidth = 1;
        layout2.setConstraints(hrefField, innerGbc);
        innerPanel.add(hrefField);

        hrefIconButton = new ImageButton(outer.windowSettings, iconImage, "hrefdefault", false);
        hrefIconButton.addMouseListener(new PopupMouseAdapter(this));
        hrefIconButton.setSize(22, 22);
        innerGbc.gridwidth = GridBagConstraints.REMAINDER;
        layout2.setConstraints(hrefIconButton, innerGbc);

        innerPanel.add(hrefIconButton);
      }

      // Target

      JLabel target = new JLabel(((LangBase) outer.getValue("langbase")).getString("TARGET"));
      // Reset to 1 because the previous row ended with REMAINDER.
      innerGbc.gridwidth = 1;
      layout2.setConstraints(target, innerGbc);
      innerPanel.add(target);
      targetField = new JTextField(40);
      layout2.setConstraints(targetField, innerGbc);
      innerPanel.add(targetField);

      targetIconButton = new ImageButton(outer.windowSettings, iconImage, "link", false);
      targetIconButton.addMouseListener(new PopupMouseAdapter(this));
      targetIconButton.setSize(22, 22);
      innerGbc.gridwidth = GridBagConstraints.REMAINDER;
      layout2.setConstraints(targetIconButton, innerGbc);

      innerPanel.add(targetIconButton);

      // Create choice with destinations...
      JLabel bookmark = new JLabel(((LangBase) outer.getValue("langbase")).getString("BOOKMARK"));
      innerGbc.anchor = GridBagConstraints.WEST;
      innerGbc.gridwidth = 1;
      layout2.setConstraints(bookmark, innerGbc);
      innerPanel.add(bookmark);

      bookmarkCombo = new JComboBox();
      // Entry 0 is always the localized "(none)" text in parentheses; keyTyped relies on this
      // index and BookmarkItemListener on this text.
      bookmarkCombo.addItem(new StringBuffer().append("(").append(((LangBase) outer.getValue("langbase")).getString("NONE")).append(")").toString());
      for (int i = 0; i < outer.bookmarks.size(); i++)
        bookmarkCombo.addItem(outer.bookmarks.elementAt(i).toString());
      innerGbc.gridwidth = 1;
      // Matches the text fields' width so the bookmark row lines up with them.
      bookmarkCombo.setPreferredSize(targetField.getPreferredSize());


      layout2.setConstraints(bookmarkCombo, innerGbc);
      innerPanel.add(bookmarkCombo);


      gbc.gridx = 0;
      gbc.gridy = 1;
      gbc.gridwidth = 2;
      gbc.gridheight = 3;
      layout.setConstraints(innerPanel, gbc);
      standardPanel.add(innerPanel);
      // Added after the items are filled, so populating the combo fires no bookmark selection.
      bookmarkCombo.addItemListener(new BookmarkItemListener());


      // Set the init of the fields...sets if edit
      String target_value =
              ((EditorBean) outer.getValue("bean")).decode((String) (attributes.get("target")));
      // Values come decoded from the attribute table; when decode yields null the field stays
      // empty.
      if (target_value != null)
        targetField.setText(target_value);

      String href_value =
              ((EditorBean) outer.getValue("bean")).decode((String) (attributes.get("href")));
      if (href_value != null) {
        originalHref = new String(href_value);
        hrefField.setText(href_value);
        // Puts the caret after the existing href so typing appends to it.
        this.hrefField.setCaretPosition(href_value.length());
      } else
        originalHref = new String("");

      // These key listeners send Enter and Escape to keyPressed and typing in the href field to
      // keyTyped.
      hrefField.addKeyListener(this);
      targetField.addKeyListener(this);
      bookmarkCombo.addKeyListener(this);
      targetIconButton.addKeyListener(this);
      buildTargetMenu();
      buildHrefMenu();
      standardPanel.add(this.targetMenu);
      standardPanel.add(this.hrefMenu);

      return standardPanel;

    }

    private JPanel buildButtonPanel() {
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      // The Remove button exists only in edit mode; otherwise removeButton stays null, and the
      // equals checks in keyPressed never match it.
      if (outer.getValue("edit") != null) {
        removeButton = new JButton(((LangBase) outer.getValue("langbase")).getString("REMOVELINK"));
        removeButton.addActionListener(this);
        buttonPanel.add(removeButton);

      }

      okButton = new JButton(((LangBase) outer.getValue("langbase")).getString("BTN_OK"));
      okButton.addActionListener(this);
      buttonPanel.add(okButton);

      cancelButton = new JButton(((LangBase) outer.getValue("langbase")).getString("BTN_CANCEL"));
      cancelButton.addActionListener(this);
      buttonPanel.add(cancelButton);

      if (removeButton != null) {
        removeButton.addKeyListener(this);
      }
      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);

      return buttonPanel;
    }

    /**
     * Each item writes a fixed HTML target keyword into targetField; only the menu labels are
     * localized.
     */
    protected void buildTargetMenu() {
      this.targetMenu = new JPopupMenu("Target link");
      JMenuItem self = new JMenuItem(((LangBase) outer.getValue("langbase")).getString("_SELF"));
      self.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          targetField.setText("_self");
        }
      });
      targetMenu.add(self);
      JMenuItem top = new JMenuItem(((LangBase) outer.getValue("langbase")).getString("_TOP"));
      top.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          targetField.setText("_top");
        }
      });
      targetMenu.add(top);
      JMenuItem blank = new JMenuItem(((LangBase) outer.getValue("langbase")).getString("_BLANK"));
      blank.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          targetField.setText("_blank");
        }
      });
      targetMenu.add(blank);
      JMenuItem parent = new JMenuItem(((LangBase) outer.getValue("langbase")).getString("_PARENT"));
      parent.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          targetField.setText("_parent");
        }
      });
      targetMenu.add(parent);
    }

    protected void buildHrefMenu() {
      this.hrefMenu = new JPopupMenu("Href link");
      // One shared listener passes the clicked item's text to applyScheme, so the item labels must
      // be the scheme names themselves.
      final ActionListener l = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          applyScheme(((JMenuItem) e.getSource()).getText());
        }
      };
      JMenuItem http = new JMenuItem("http");
      http.addActionListener(l);
      hrefMenu.add(http);
      JMenuItem https = new JMenuItem("https");
      https.addActionListener(l);
      hrefMenu.add(https);
      JMenuItem ftp = new JMenuItem("ftp");
      ftp.addActionListener(l);
      hrefMenu.add(ftp);
      JMenuItem file = new JMenuItem("file");
      file.addActionListener(l);
      hrefMenu.add(file);
      JMenuItem mailto = new JMenuItem("mailto");
      mailto.addActionListener(l);
      hrefMenu.add(mailto);
    }

    private String schemeOf(String str) {
      String[] sa = schemePrefixes.split("_");
      for (int i = 0; i < sa.length; ++i) {
        if (sa[i].length() > 0 && str.indexOf(sa[i] + "://") == 0) return sa[i];
      }
      sa = mailtoPrefix.split("_");
      for (int i = 0; i < sa.length; ++i) {
        if (sa[i].length() > 0 && str.indexOf(sa[i] + ":") == 0) return sa[i];
      }
      return null;
    }

    final void applyScheme(String scheme) {

      String url = hrefField.getText();
      java.net.URL u = null;
      // A parse failure just leaves u null, and schemeOf is then used to find the protocol.
      try {
        u = new java.net.URL(url);
      } catch (MalformedURLException ex) {
      }
      String protocol = null;
      if (u == null) protocol = schemeOf(url);
      else protocol = u.getProtocol();
      if (protocol != null) {
        // replace current scheme with given one
        if (scheme.equals(protocol)) return;
        // rest is everything after the first occurrence of the protocol name in the text.
        String rest = url.substring(url.indexOf(protocol) + protocol.length());
        // A mailto target takes a single colon, so a leading "://" is cut to ":"; any other target
        // needs "://", so the first character of rest (the colon) is replaced by it.
        if (mailtoPrefix.indexOf("_" + scheme + "_") != -1) {
          if (rest.indexOf("://") == 0) rest = ":" + rest.substring(3);
        } else {
          if (rest.indexOf("://") != 0) rest = "://" + rest.substring(1);
        }
        hrefField.setText(scheme + rest);
      } else {
        // insert given one to the url
        if (mailtoPrefix.indexOf("_" + scheme + "_") != -1) {
          hrefField.setText(scheme + ":" + url);
        } else {
          hrefField.setText(scheme + "://" + url);
        }
      }
    }


    // Event handling


    public void actionPerformed(ActionEvent e) {
      // Buttons are told apart by their action command, compared case-insensitively with the
      // localized labels; Cancel matches no branch and reaches dispose with confirmed still false.
      if (e.getActionCommand().equalsIgnoreCase(((LangBase) outer.getValue("langbase")).getString("BROWSE_REPOSITORY"))) {
        // Without a LINK setting table, browsing does nothing and the dialog stays open.
        if (((EditorSettings) outer.getValue("application")).getSettingTable("LINK") == null) return;


        ImageRepositoryDialog iDialog =
                new ImageRepositoryDialog(
                        "LINK",
                        (EditorSettings) outer.getValue("application"),
                        (LangBase) outer.getValue("langbase"),
                        this,
                        ((LangBase) outer.getValue("langbase")).getString("BROWSE_REPOSITORY"),
                        true, false);
        iDialog.setVisible(false);

        CustomDialogUtil.centerOnComponent(this, iDialog);
        // Modal, so this call blocks; only a non-empty selection replaces the href, and the return
        // keeps the link dialog open.
        iDialog.setVisible(true);
        if (iDialog.getSelectedUrl() != null
                && iDialog.getSelectedUrl().length() > 0)
          hrefField.setText(iDialog.getSelectedUrl());
        return;

      } else if (e.getActionCommand().equalsIgnoreCase(((LangBase) outer.getValue("langbase")).getString("BTN_OK"))) {

        // When OK is pressed on the advanced tab, table edits are committed and copied back into
        // the fields before the fields are read.
        if (this.advancedPanel != null && tabbedPane != null && tabbedPane.getSelectedIndex() != 0) {
          advancedPanel.stopEditing();
          restoreAttributes();
        }

        hrefField.setText(hrefField.getText().trim());
        if (outer.getValue("edit") != null)
          confirmed = true;
        else {
          // If text is empty or equals default, remove...
          String text = hrefField.getText();
          if (text.length() == 0
                  || text.equals("http://")
                  || text.equals("https://")
                  || text.equals("ftp://")
                  || text.equals("file://")
                  || text.equals("mailto:"))
            confirmed = false;
          else
            confirmed = true;
        }

      } else if (e.getActionCommand().equalsIgnoreCase(((LangBase) outer.getValue("langbase")).getString("REMOVELINK"))) {
        // Clearing both fields while setting confirmed to true tells the caller to remove the
        // link.
        hrefField.setText("");
        targetField.setText("");

        confirmed = true;
      }
      dispose();
    }

    /**
     * Copies href and target from the attribute table into the fields, skipping missing entries;
     * values are used as stored, without decoding.
     */
    void restoreAttributes() {
      if (attributes.get("href") != null)
        hrefField.setText((String) attributes.get("href"));
      if (attributes.get("target") != null)
        targetField.setText((String) attributes.get("target"));
    }

    /**
     * Enter on the browse button opens the repository, on Cancel cancels, on Remove removes, and
     * on any other listened component acts like OK. Escape cancels from any of them.
     */
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        if (e.getSource().equals(browseButton)) {
          if (((EditorSettings) outer.getValue("application")).getSettingTable("LINK") == null) return;


          ImageRepositoryDialog iDialog =
                  new ImageRepositoryDialog(
                          "LINK",
                          (EditorSettings) outer.getValue("application"),
                          (LangBase) outer.getValue("langbase"),
                          this,
                          ((LangBase) outer.getValue("langbase")).getString("BROWSE_REPOSITORY"),
                          true, false);
          iDialog.setVisible(false);

          CustomDialogUtil.centerOnComponent(this, iDialog);
          iDialog.setVisible(true);
          if (iDialog.getSelectedUrl() != null
                  && iDialog.getSelectedUrl().length() > 0)
            hrefField.setText(iDialog.getSelectedUrl());
          return;
        } else if (e.getSource().equals(this.cancelButton)) {
          confirmed = false;
        } else if (e.getSource().equals(this.removeButton)) {
          hrefField.setText("");
          targetField.setText("");
          confirmed = true;

        } else {
          if (this.advancedPanel != null && tabbedPane != null && tabbedPane.getSelectedIndex() != 0) {
            advancedPanel.stopEditing();
            restoreAttributes();
          }

          hrefField.setText(hrefField.getText().trim());
          if (outer.getValue("edit") != null)
            confirmed = true;
          else {
            // If text is empty or equals default, remove...
            String text = hrefField.getText();
            if (text.length() == 0
                    || text.equals("http://")
                    || text.equals("https://")
                    || text.equals("ftp://")
                    || text.equals("file://")
                    || text.equals("mailto:"))
              confirmed = false;
            else
              confirmed = true;
          }
        }
        dispose();
      } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        confirmed = false;
        dispose();
      }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
      // Typing in the href field drops any bookmark choice; index 0 is the "(none)" entry, which
      // BookmarkItemListener ignores.
      if (e.getSource() == hrefField) bookmarkCombo.setSelectedIndex(0);
    }

    /**
     * Keeps the fields and the attribute table in step. Moving to the advanced tab copies
     * non-empty field texts into the table; returning to the standard tab (index 0) commits table
     * edits and copies them back.
     */
    class TabChangeListener implements ChangeListener {
      private LinkDialog dialog;

      TabChangeListener(LinkDialog dialog) {
        this.dialog = dialog;
      }

      public void stateChanged(ChangeEvent event) {
        JTabbedPane e = (JTabbedPane) event.getSource();
        if (e.getSelectedIndex() == 0) { // Standard
          if (advancedPanel != null) advancedPanel.stopEditing();
          restoreAttributes();
        } else {
          if (!dialog.hrefField.getText().equals("")) {
            attributes.put("href", dialog.hrefField.getText());
          }
          if (!dialog.targetField.getText().equals("")) {
            attributes.put("target", dialog.targetField.getText());
          }
        }
      }
    }

    /**
     * Selecting a bookmark named intro sets href to "#intro"; the "(none)" entry, recognized by
     * rebuilding its text, changes nothing.
     */
    class BookmarkItemListener implements ItemListener {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == e.SELECTED) {
          if (!e.getItem().toString().equals(new StringBuffer().append("(").append(((LangBase) outer.getValue("langbase")).getString("NONE")).append(")").toString()))
            hrefField.setText(new StringBuffer().append("#").append(e.getItem().toString()).toString());
        }
      }
    }

    /**
     * Opens the target menu for targetIconButton and the href menu for any other button, placed
     * just below the button. On Linux the menu opens on click, elsewhere on press; if reading
     * os.name is denied, osName stays empty and the press behaviour applies.
     */
    static class PopupMouseAdapter extends MouseAdapter {
      String osName;
      private final LinkDialog dialog;

      public PopupMouseAdapter(LinkDialog dialog) {
        this.dialog = dialog;
        osName = "";

        try {
          osName = System.getProperty("os.name");
        } catch (SecurityException te) {
        }
      }//c'tor

      public void mousePressed(MouseEvent e) {
        if (!osName.startsWith("Linux")) {
          if (e.getSource() == dialog.targetIconButton) {
            dialog.targetMenu.show(e.getComponent(), 0, e.getComponent().getSize().height);
          } else dialog.hrefMenu.show(e.getComponent(), 0, e.getComponent().getSize().height);
        }
        dialog.targetIconButton.mouseReleased(e);
      }//mousePressed

      public void mouseClicked(MouseEvent e) {
        dialog.targetIconButton.mouseExited(null);


        if (osName.startsWith("Linux")) {
          if (e.getSource() == dialog.targetIconButton) {

            dialog.targetMenu.show(e.getComponent(), 0, e.getComponent().getSize().height);
          } else dialog.hrefMenu.show(e.getComponent(), 0, e.getComponent().getSize().height);
        }
      }//mouseClicked

    }//class PopupMouseAdapter
  }
}
