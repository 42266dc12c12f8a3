/*
 * Shows a repository's content as a tree and returns the URL of the file the user picks. The tree,
 * the base URL and the saved folder all come from the EditorSettings entries for the given type.
 * When a leaf is selected, valueChanged builds the absolute URL. A background thread then loads a
 * scaled preview and asks for the file size, which is cached per URL. OK saves the selected tree
 * path under a per-type property so that buildPanel can select that folder next time. After the
 * dialog closes, getSelectedUrl returns the URL with its last segment percent-encoded, made
 * relative to "baseurl" for the supported types.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.UrlUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
* Used to display the repository content in a JTree that
* was returned by the EditorSettings.
*/
public class ImageRepositoryDialog extends JDialog implements
ActionListener, TreeSelectionListener {
  
  /**
   * Built in buildPanel from application.getTreeNode(type); its selection drives the preview, the
   * saved folder and buildUrl.
   */
  JTree tree;
  JLabel imageLabel;
  JLabel fileSizeLabel;
  JLabel imageSizeLabel;
  /**
   * Maps an absolute file URL to its size as a formatted KB string, so selecting the same file
   * again skips the network request.
   */
  Hashtable sizeCache = new Hashtable();
  
  EditorSettings application = null;
  LangBase langBase = null;
  
  /**
   * When true, the tree and the preview sit side by side in a split pane; otherwise only the tree
   * and the buttons are added to the dialog.
   */
  boolean splitLayout = false;
  
  String type = null;
  /**
   * The "url" entry of the type's setting table, put in front of the tree path of a selected leaf;
   * it stays null if the lookup throws.
   */
  String baseUrl = null;
  /**
   * Absolute URL of the selected leaf, or the empty string when a folder is selected or Cancel was
   * pressed.
   */
  String selectedUrl;

  /**
* This dialog display the repository content in a JTree that
* was returned by the EditorSettings. 
* @param application the EditorSettings.
* @param langbase the language base.
* @param dialog the dialog's parent.
* @param title the dialogs tile.
* @param modal is this dialog modal?
  */
  public ImageRepositoryDialog(String type, EditorSettings application,
    LangBase langBase, JDialog dialog, String title, boolean modal,
    boolean isSplitLayout) {

    super(dialog, title, modal);

    // Closing from the window frame only disposes, so unlike Cancel it keeps the last selection in
    // selectedUrl.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dispose();
      }
    });

    this.application = application;
    this.langBase = langBase;
    this.splitLayout = isSplitLayout;
    this.type = type;

    imageLabel = new JLabel();
    fileSizeLabel = new JLabel(langBase.getString("FILE_SIZE"));
    imageSizeLabel = new JLabel(langBase.getString("IMAGE_SIZE"));

    getContentPane().setLayout(new BorderLayout());

    try {
      //    This can throw a Exception if the 'type' is not in the configuration.
      baseUrl = (String) application.getSettingTable(type).get("url");
    } catch(Exception e) {
    }

    // Must run after the labels are created and the fields are set, because buildPanel places the
    // labels and reads type and application.
    JPanel panel = buildPanel();
    getContentPane().add(panel);
    pack();
  }

  /**
* Return the URL that the user choosed.
*/
  public String getSelectedUrl() {
    // Nothing selected, a folder selected, or Cancel pressed all give the empty string without
    // touching the settings.
    if (selectedUrl == null || selectedUrl.length() < 1)
      return "";

    try {
      // "baseurl" is a separate setting from "url"; it is used only to shorten the result into a
      // relative URL.
      String base = (String) application.getSettingTable(type).get("baseurl");
      
      /**
      **
      ** Build a relative url, if the type of the repository (type) is
      ** supported and the property 'baseurl' is set.
      **
      **/

      if (base != null && base.equals("") == false) {
        if (
          type.equals("IMAGE") ||
          type.equals("IMAGEPROPERTIES") ||
          type.equals("OBJECT") ||
          type.equals("OBJECTPROPERTIES") ||
          type.equals("LINK") ||
          type.equals("LINKPROPERTIES")
        ) {
          // Any failure here, such as an invalid base URI, is swallowed and the absolute URL is
          // kept.
          selectedUrl = UrlUtils.relativeUrl(new URI(base).normalize().toURL(), new URL(selectedUrl));
        }
      }
    } catch (Exception e) {}

    // buildUrl replaces the last segment with the encoded name of the tree's current selection.
    return buildUrl(selectedUrl);
  }

  /**
* Lazyly compute the selected URL, file size and image size and
* display the new image.
  */
  public void valueChanged(TreeSelectionEvent e) {
    selectedUrl = "";
    TreePath tPath = tree.getSelectionPath();

    if (tPath != null) {
      // Starts at index 1 so the root's name stays out of the URL, and adds a slash after each
      // component without a dot; root > images > logo.png gives "images/logo.png".
      for(int i=1;i<tPath.getPathCount();i++) {
        selectedUrl = selectedUrl + tPath.getPath()[i].toString();
        if (i < tPath.getPathCount() && tPath.getPath()[i].toString().indexOf(".") == -1)
          selectedUrl = selectedUrl + "/";
      }
    }

    // hole die letzte komponente um davon auszugehen was es ist
    if (tree.getLastSelectedPathComponent() != null
      && ((TreeNode) tree.getLastSelectedPathComponent()).isLeaf()) {
      // Falls der baseurl mit einem / endet
      // kein weiteres / hinzufuegen.
      if (baseUrl.endsWith("/"))
        selectedUrl = baseUrl + selectedUrl;
      else
        selectedUrl = baseUrl + "/" + selectedUrl;

      Thread displayImage = new Thread() {
        public void run() {
          Image image;
          DecimalFormat df = new DecimalFormat("0.0");
          String fileSize = "0";
          try {
            image = new ImageIcon(new URL(buildUrl(selectedUrl))).getImage();
            // Images taller than 150 are scaled to height 150 and wider ones to width 200, with -1
            // keeping the aspect ratio; 400x100 becomes 200x50, 300x600 becomes 75x150.
            if (image.getHeight(null) > 150)
              imageLabel.setIcon(new ImageIcon(image.getScaledInstance(-1, 150, Image.SCALE_DEFAULT)));
            else if (image.getWidth(null) > 200)
              imageLabel.setIcon(new ImageIcon(image.getScaledInstance(200, -1, Image.SCALE_DEFAULT)));
            else
              imageLabel.setIcon(new ImageIcon(image));

            try {
              if (sizeCache.get(selectedUrl) == null)
              {
                URLConnection uc = new URL(selectedUrl).openConnection();
                // A HEAD request fetches only the headers; other connection types keep their
                // default behaviour.
                if (uc instanceof HttpURLConnection)
                  ((HttpURLConnection) uc).setRequestMethod("HEAD");
                // The host's config string is sent as the Cookie header, when it is set.
                if (application.getHost().getConfig() != null)
                  uc.setRequestProperty("Cookie", application.getHost().getConfig());
                int len = uc.getContentLength();
                // The length in bytes is shown in KB with one decimal; 51200 bytes gives "50.0".
                fileSize = df.format((double) len / 1024);
                sizeCache.put(selectedUrl, fileSize);
              }
              else
                fileSize = (String) sizeCache.get(selectedUrl);
            } catch(Exception e) {
            // A size failure is only logged; fileSize stays "0" and the preview and dimensions are
            // still shown.
            e.printStackTrace();}

            fileSizeLabel.setText(langBase.getString("FILE_SIZE") + " : " + fileSize + " KB");

            // Reports the original image's dimensions, not those of the scaled preview.
            String w = Integer.toString(image.getWidth(null));
            String h = Integer.toString(image.getHeight(null));

            imageSizeLabel.setText(
              langBase.getString("IMAGE_SIZE") + " : " + w + "x" + h);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      };
      displayImage.start();
    } else {
      // A folder selection clears the URL, so getSelectedUrl returns "".
      selectedUrl = "";
    }
  }

  public void actionPerformed(ActionEvent e) {
    // Buttons are told apart by their localized text; every command other than OK counts as
    // cancel.
    if (e.getActionCommand().equalsIgnoreCase(langBase.getString("BTN_OK"))) {
      TreePath tPath = tree.getSelectionPath();
      String resUrl = "";
      // Unlike valueChanged, this starts at index 0 and includes the root, giving e.g.
      // "root/images/", which is the form findNode expects.
      for(int i=0;tPath != null && i<tPath.getPathCount();i++) {
        resUrl = resUrl + tPath.getPath()[i].toString();

        if (i < tPath.getPathCount() && tPath.getPath()[i].toString().indexOf(".") == -1)
          // add a slash, if the path hasn't a extension
          resUrl = resUrl + "/";
      }

      try {
        /**
* Save the last selected folder in the
* application properties. The key is build with
* "repositorydlg" + [type] in lower case.
        */
        if (tPath != null)
          application.getProperties().setProperty("repositorydlg"+type.toLowerCase(), resUrl);
        // Preferences are saved even when nothing is selected; any failure is ignored and the
        // dialog still closes.
        application.saveUserPreferences();
      } catch(Exception re) {}

      this.dispose();
    } else {
      selectedUrl = "";
      this.dispose();
    }
  }

  final String buildUrl( String url ) {
    // Uses the editor bean's encoding when it is non-blank, otherwise UTF-8.
    String enc = (application.getEditorBean().getEncoding() != null && application.getEditorBean().getEncoding().trim().length() > 0)?
        application.getEditorBean().getEncoding().trim():"UTF-8";
    try {
      // URLEncoder turns spaces into '+', so the loop below replaces each '+' with "%20"; "my
      // logo.png" becomes "my%20logo.png".
      String urlName = URLEncoder.encode( tree.getLastSelectedPathComponent().toString(), enc );
      StringBuffer encodedurlName = new StringBuffer();
     
      for(int i=0; i<urlName.length(); i++){
        if( urlName.charAt( i ) == '+' )
          encodedurlName.append("%20");
        else
          encodedurlName.append( urlName.charAt( i ) );
      }
     
      // Keeps everything up to and including the last slash; with no slash, lastIndexOf gives -1,
      // so the whole url is replaced by the encoded name.
      url = url.substring( 0, url.lastIndexOf( "/" ) + 1 );
      url = url.concat( encodedurlName.toString() );
    } catch( UnsupportedEncodingException err ) {err.printStackTrace();}
    return url;
  }
 
  /**
   * Walks down from startPoint along a slash-separated path and returns the node at its end, or
   * null on the first segment that doesn't match. The first segment must equal startPoint's text,
   * and each later segment is matched against the children's text. split drops the trailing empty
   * segment, so "root/images/" gives ["root", "images"].
   */
  private DefaultMutableTreeNode findNode(DefaultMutableTreeNode startPoint, String nodeNames)
  {
    String[] nodes = nodeNames.split("/");
 
    DefaultMutableTreeNode crtNode = startPoint;
 
    // check
    boolean found = nodes[0].equals(startPoint.toString());
 
    if (found == false) return null;
 
    for(int i=1; i<nodes.length; i++) {
      // suche den knoten
      Enumeration childNodes = crtNode.children();
      boolean foundChild = false;
      DefaultMutableTreeNode child = null;
      while(childNodes.hasMoreElements()) {
        child = (DefaultMutableTreeNode) childNodes.nextElement();
        if (child.toString().equals(nodes[i])) {
          foundChild = true;
          crtNode = child;
          break;
        }
      }
 
      if (foundChild == false || crtNode != child) return null;
    }
 
    return crtNode;
  }

  private JPanel buildPanel()  {

    JPanel topPanel = new JPanel(new BorderLayout(2, 2));

    JPanel rightPanel = new JPanel(new BorderLayout(2, 2));
    JPanel treePanel = new JPanel(new BorderLayout());
    JPanel buttonPanel = new JPanel();
    JPanel inlineLeftPanel = new JPanel(new BorderLayout());
    JPanel bottomPanel = new JPanel(new BorderLayout());
    JPanel fileInfoPanel = new JPanel(new BorderLayout(2, 2));

    bottomPanel.setBorder(BorderFactory.createEtchedBorder());
    fileInfoPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

    // Get the repository tree
    TreeNode root = application.getTreeNode(type);

    // Without a repository node, JTree's no-argument constructor is used.
    if(root != null){
      tree = new JTree(root);
    } else {
      tree = new JTree();
    }

    // Add listener so that we know when the user selects a node...
    tree.addTreeSelectionListener(this);

    // Make the tree visible...
    JScrollPane treeView = new JScrollPane(tree);
    treeView.setPreferredSize(new Dimension(230, 200));

    treePanel.add(treeView);

    try {
      // The listener is already attached, so these selections fire valueChanged. Any exception,
      // such as a null root, leaves the tree without a selection.
      if (application.getProperties().getProperty("repositorydlg"+type.toLowerCase()) != null)
      {
        String value = application.getProperties().getProperty("repositorydlg"+type.toLowerCase());
        DefaultMutableTreeNode nodeToSelect = findNode((DefaultMutableTreeNode) root, value);
        if (nodeToSelect != null) {
          tree.setSelectionPath(new TreePath(nodeToSelect.getPath()));
          tree.scrollPathToVisible(new TreePath(nodeToSelect.getPath()));
        } else
          tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode)root).getPath()));
      }
    } catch(Exception e) {}

    inlineLeftPanel.add(new JLabel(" " + langBase.getString("UPLOADOBJDLG_OBJECTPREVIEW")), BorderLayout.NORTH);

    imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    // The 200x150 preview matches the scaling limits used in valueChanged.
    imageLabel.setPreferredSize(new Dimension(200, 150));

    imageLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    inlineLeftPanel.add(imageLabel, BorderLayout.CENTER);

    fileInfoPanel.add(fileSizeLabel, BorderLayout.NORTH);
    fileInfoPanel.add(imageSizeLabel, BorderLayout.CENTER);

    bottomPanel.add(fileInfoPanel);

    rightPanel.add(inlineLeftPanel, BorderLayout.CENTER);
    rightPanel.add(bottomPanel, BorderLayout.SOUTH);

    JButton okButton = new JButton(langBase.getString("BTN_OK"));
    okButton.addActionListener(this);
    buttonPanel.add(okButton);

    JButton cancelButton = new JButton(langBase.getString("BTN_CANCEL"));
    cancelButton.addActionListener(this);
    buttonPanel.add(cancelButton);

    if (splitLayout) {
      /**
      **
      ** A JSplitPane displays the tree view
      ** of all content entrys in the repository.
      **
      ** The preview and the file information are displayed in the right panel
      **
      **/
      JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, rightPanel);
      splitPane.setOneTouchExpandable(true);
      // The tree side starts 150 pixels wide and can be collapsed with the one-touch arrows.
      splitPane.setDividerLocation(150);
      topPanel.add(splitPane, BorderLayout.CENTER);
      topPanel.add(buttonPanel, BorderLayout.SOUTH);
    } else {
      // Without the split layout, rightPanel is never added, so no preview or file information is
      // shown.
      topPanel.add(treePanel, BorderLayout.CENTER);
      topPanel.add(buttonPanel, BorderLayout.SOUTH);
    }

    return topPanel;
  }
}
