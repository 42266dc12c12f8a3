package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.bean.colorpicker.MessageDialog;
import com.dallator.eop.bean.dialog2.AboutDialog;
import com.dallator.eop.bean.dialog2.CellAttributesEditor;
import com.dallator.eop.bean.dialog2.CellPropertiesEditor;
import com.dallator.eop.bean.dialog2.ChangeCaseCommand;
import com.dallator.eop.bean.dialog2.ClassPickerBean;
import com.dallator.eop.bean.dialog2.ColorChooser;
import com.dallator.eop.bean.dialog2.CommentEditor;
import com.dallator.eop.bean.dialog2.CustomTagBean;
import com.dallator.eop.bean.dialog2.DocStatsAction;
import com.dallator.eop.bean.dialog2.DocumentTreeDialog;
import com.dallator.eop.bean.dialog2.FindReplaceDialog;
import com.dallator.eop.bean.dialog2.FindReplaceDialog2;
import com.dallator.eop.bean.dialog.common.panes.FontBean;
import com.dallator.eop.bean.dialog2.HorizontalRuleDialog;
import com.dallator.eop.bean.dialog2.HyperlinkDialogs;
import com.dallator.eop.bean.dialog2.ImageDialog;
import com.dallator.eop.bean.dialog2.InsertBookmarkDialog;
import com.dallator.eop.bean.dialog2.InsertRowColBean;
import com.dallator.eop.bean.dialog2.NewDocumentCommand;
import com.dallator.eop.bean.dialog2.SpecialCharDialog;
import com.dallator.eop.bean.dialog2.SpellCheckDialog;
import com.dallator.eop.bean.dialog2.SplitDialogCommand;
import com.dallator.eop.bean.dialog2.StyleEditor;
import com.dallator.eop.bean.dialog2.TableDialog;
import com.dallator.eop.bean.dialog2.TableDialog2;
import com.dallator.eop.bean.dialog2.TagPropertiesBean;
import com.dallator.eop.bean.dialog2.TextAreaFindDialog;
import com.dallator.eop.bean.dialog2.TextInsertBean;
import com.dallator.eop.bean.dialog2.UrlInsertCommand;
import com.dallator.eop.editor.document.WordTokenizer;
import com.dallator.eop.editor.util.FindReplacer;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Frame;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * <p>Title: DialogFactory</p>
 * <p>Description: Configurable factory that creates component panes and dialogs.</p>
 */
public class DialogFactory {
  /**
   * Properties used by factory mechanism.
   */
  private Hashtable properties = null;

  /*
   * Class names that, when set, replace the default bean of the matching create method.
   */
  private String columnPropertiesDialogClass = null;

  private String insertRowColumnDialogClass = null;

  private String insertTableDialogClass = null;

  private String saveChangesDialogClass = null;

  private String fontDialogClass = null;

  private String spanDialogClass = null;

  private String insertTextDialogClass = null;

  private String linkDialogClass = null;

  private String bookmarkDialogClass = null;

  private String documentStatisticsDialogClass = null;

  private String imageDialogClass = null;

  private String imagePropertiesDialogClass = null;

  private String linkPropertiesDialogClass = null;

  private String cellPropertiesDialogClass = null;

  private String rowPropertiesDialogClass = null;

  private String tablePropertiesDialogClass = null;

  private String nodePropertiesDialogClass = null;

  private String loadDialogClass = null;

  private String colorDialogClass = null;

  private String insertHtmlDialogClass = null;

  private String bookmarkPropertiesDialogClass = null;

  private String customTagDialogClass = null;

  private String hardRulerPropertiesDialogClass = null;

  private String stylesheetDialogClass = null;

  private String tagClass = null;

  public static final int TYPE_SINGLE = 1;

  public static final int TYPE_MULTI = 2;

  public static final int SIZE_SMALL = 1;

  public static final int SIZE_MEDIUM = 2;

  public static final int SIZE_LARGE = 3;

  /**
   * Creates a factory that passes the given objects to every bean it creates.
   *
   * @param values Objects to be used inside the dialog bean
   */
  public DialogFactory(Hashtable values) {
    // The table is kept by reference, so later changes by the caller, or by setLangBase, affect
    // every bean created afterwards.
    this.properties = values;
  }

  public void setLangBase(LangBase langBase) {
    // This writes into the caller's table. Hashtable rejects a null value, so a null langBase
    // throws NullPointerException, as does a factory built with a null table.
    properties.put("langbase", langBase);
  }

  /**
   * Creates a TableDialog2, or an instance of the configured wizard class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showInsertTableDialog(Hashtable values) {
    // The default bean is always constructed, even when a configured class replaces it in
    // buildBean.
    PropertyStore bean = new TableDialog2();
    return buildBean(bean, insertTableDialogClass, values);
  }

  /**
   * Creates a TableDialog, or an instance of the configured help class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showTablePropertiesDialog(Hashtable values) {
    PropertyStore bean = new TableDialog();
    return buildBean(bean, tablePropertiesDialogClass, values);
  }

  /**
   * Creates a CellAttributesEditor, or an instance of the configured list class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showRowPropertiesDialog(Hashtable values) {
    PropertyStore bean = new CellAttributesEditor();
    return buildBean(bean, rowPropertiesDialogClass, values);
  }

  /**
   * Creates a CellAttributesEditor, or an instance of the configured table class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showColumnPropertiesDialog(Hashtable values) {
    PropertyStore bean = new CellAttributesEditor();
    return buildBean(bean, columnPropertiesDialogClass, values);
  }

  /**
   * Creates a CellPropertiesEditor, or an instance of the configured form class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showCellPropertiesDialog(Hashtable values) {
    PropertyStore bean = new CellPropertiesEditor();
    return buildBean(bean, cellPropertiesDialogClass, values);
  }

  /**
   * Creates a InsertRowColBean, or an instance of the configured text class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showInsertRowColumnDialog(Hashtable values) {
    PropertyStore bean = new InsertRowColBean();
    return buildBean(bean, insertRowColumnDialogClass, values);
  }

  /**
   * Creates a HyperlinkDialogs, or an instance of the configured dialog class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showLinkDialog(Hashtable values) {
    PropertyStore bean = new HyperlinkDialogs();
    return buildBean(bean, linkDialogClass, values);
  }

  /**
   * Creates a HyperlinkDialogs, or an instance of the configured draw class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showLinkPropertiesDialog(Hashtable values) {
    PropertyStore bean = new HyperlinkDialogs();
    return buildBean(bean, linkPropertiesDialogClass, values);
  }

  /**
   * Creates a InsertBookmarkDialog, or an instance of the configured edit class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showBookmarkDialog(Hashtable values) {
    PropertyStore bean = new InsertBookmarkDialog();
    return buildBean(bean, bookmarkDialogClass, values);
  }

  /**
   * Creates a InsertBookmarkDialog, or an instance of the configured yes class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showBookmarkPropertiesDialog(Hashtable values) {
    PropertyStore bean = new InsertBookmarkDialog();
    return buildBean(bean, bookmarkPropertiesDialogClass, values);
  }

  /**
   * Creates a ImageDialog, or an instance of the configured print class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showImageDialog(Hashtable values) {
    PropertyStore bean = new ImageDialog();
    return buildBean(bean, imageDialogClass, values);
  }

  /**
   * Creates a ImageDialog, or an instance of the configured export class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showImagePropertiesDialog(Hashtable values) {
    PropertyStore bean = new ImageDialog();
    return buildBean(bean, imagePropertiesDialogClass, values);
  }

  /**
   * Creates a CommentEditor, or an instance of the configured image class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showNodePropertiesDialog(Hashtable values) {
    PropertyStore bean = new CommentEditor();
    return buildBean(bean, nodePropertiesDialogClass, values);
  }

  /**
   * Creates a FontBean, or an instance of the configured font class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showFontDialog(Hashtable values) {
    PropertyStore bean = new FontBean();
    return buildBean(bean, fontDialogClass, values);
  }

  /**
   * Creates a bean from the given class name.
   *
   * @param name fully qualified class name of the bean
   * @return the created bean, or null if it could not be created
   */
  public PropertyStore createBean(String name) {
    // With no default bean, this returns null when name is null, empty or cannot be instantiated.
    // The bean sees only the factory properties plus frame and dtdobject.
    return buildBean(null, name, null);
  }

  /**
   * Creates a ColorChooser, or an instance of the configured label class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showColorDialog(Hashtable values) {
    PropertyStore bean = new ColorChooser();
    return buildBean(bean, colorDialogClass, values);
  }

  /**
   * Creates a SplitDialogCommand.
   *
   * @return an instance of SplitDialogCommand
   */
  public PropertyStore showSplitCellDialog() {
    PropertyStore bean = new SplitDialogCommand();
    // No replacement class applies, so this always returns a SplitDialogCommand configured with
    // the factory properties only.
    return buildBean(bean, null, null);
  }

  /**
   * Creates a HorizontalRuleDialog, or an instance of the configured info class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showHardRulerPropertiesDialog(Hashtable values) {
    PropertyStore bean = new HorizontalRuleDialog();
    return buildBean(bean, hardRulerPropertiesDialogClass, values);
  }

  /**
   * Creates a CustomTagBean, or an instance of the configured status class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showCustomTagDialog(Hashtable values) {
    PropertyStore bean = new CustomTagBean();
    return buildBean(bean, customTagDialogClass, values);
  }

  /**
   * Creates a UrlInsertCommand, or an instance of the configured tool class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showLoadDialog(Hashtable values) {
    PropertyStore bean = new UrlInsertCommand();
    return buildBean(bean, loadDialogClass, values);
  }

  /**
   * Creates a UrlInsertCommand, or an instance of the configured option class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showInsertHtmlDialog(Hashtable values) {
    PropertyStore bean = new UrlInsertCommand();
    return buildBean(bean, insertHtmlDialogClass, values);
  }

  /**
   * Creates a ClassPickerBean, or an instance of the configured layout class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showSpanDialog(Hashtable values) {
    PropertyStore bean = new ClassPickerBean();
    return buildBean(bean, spanDialogClass, values);
  }

  /**
   * Creates a TextInsertBean, or an instance of the configured sheet class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showInsertTextDialog(Hashtable values) {
    PropertyStore bean = new TextInsertBean();
    return buildBean(bean, insertTextDialogClass, values);
  }

  /**
   * Creates a NewDocumentCommand, or an instance of the configured title class.
   *
   * @return the created bean
   */
  public PropertyStore createSaveChangesDialog() {
    PropertyStore bean = new NewDocumentCommand();
    // No per-call values exist here; the bean sees only the factory properties plus frame and
    // dtdobject.
    return buildBean(bean, saveChangesDialogClass, null);
  }

  /**
   * Creates a DocumentTreeDialog.
   *
   * @return an instance of DocumentTreeDialog
   */
  public PropertyStore showTreeViewDialog() {
    PropertyStore bean = new DocumentTreeDialog();
    // Always the default bean; there is no configurable class for the tree view.
    return buildBean(bean, null, null);
  }

  /**
   * Creates a ChangeCaseCommand.
   *
   * @return an instance of ChangeCaseCommand
   */
  public PropertyStore showChangeCaseDialog() {
    PropertyStore bean = new ChangeCaseCommand();
    // Always the default bean; there is no configurable class for the change case dialog.
    return buildBean(bean, null, null);
  }

  /**
   * Creates a TagPropertiesBean that edits the attributes of the element given by "name" and "attributes".
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showTagPropertiesDialog(Hashtable values) {
    PropertyStore bean = new TagPropertiesBean();
    return buildBean(bean, tagClass, values);
  }

  /**
   * Creates a StyleEditor, or an instance of the configured stats class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showStylesheetDialog(Hashtable values) {
    PropertyStore bean = new StyleEditor();
    return buildBean(bean, stylesheetDialogClass, values);
  }

  /**
   * Creates a DocStatsAction, or an instance of the configured spell class.
   *
   * @param values instance properties
   * @return the created bean
   */
  public PropertyStore showDocumentStatisticsDialog(Hashtable values) {
    PropertyStore bean = new DocStatsAction();
    return buildBean(bean, documentStatisticsDialogClass, values);
  }

  /**
   * Creates the find and replace dialog that fits the current editor.
   *
   * @param value text to search for initially
   * @param app callback associated with this document
   * @return the find and replace dialog
   */
  public JDialog createFindDialog(String value, EditorSettings app) {
    // In source view the value argument is ignored and the current selection of the active text
    // component seeds the search instead.
    if (app.getTabPane().getEditorType() == HostComponent.VIEW_SOURCE) {
      if (!app.isSyntaxHighlighting()) {
        return new TextAreaFindDialog(app, app.getPresentation().plainArea, app.getPresentation().plainArea.getSelectedText());
      } else {
        return new FindReplaceDialog(app, app.getPresentation().richPane, app.getPresentation().richPane.getSelectionText());
      }
    }
    // Only outside source view is value passed through, together with the host's FindReplacer.
    FindReplacer model = app.getHost().getFindReplacer();
    return new FindReplaceDialog2(app, model, value);
  }

  /**
   * Creates a AboutDialog with the specified title and label.
   *
   * @param app callback associated with this document
   * @param title dialog title
   * @param label dialog label
   * @return an instance of AboutDialog
   */
  public AboutDialog createAboutDialog(EditorSettings app, String title, String label) {
    return new AboutDialog(app, title, app.getEditorBean().getVersion(), label);
  }

  public void setTablePropertiesDialogClass(String helpClass) {
    this.tablePropertiesDialogClass = helpClass;
  }

  public void setRowPropertiesDialogClass(String listClass) {
    this.rowPropertiesDialogClass = listClass;
  }

  public void setColumnPropertiesDialogClass(String tableClass) {
    this.columnPropertiesDialogClass = tableClass;
  }

  public void setCellPropertiesDialogClass(String formClass) {
    this.cellPropertiesDialogClass = formClass;
  }

  public void setInsertRowColumnDialogClass(String textClass) {
    this.insertRowColumnDialogClass = textClass;
  }

  public void setInsertTableDialogClass(String wizardClass) {
    this.insertTableDialogClass = wizardClass;
  }

  public void setSaveChangesDialogClass(String titleClass) {
    this.saveChangesDialogClass = titleClass;
  }

  public void setBookmarkDialogClass(String editClass) {
    this.bookmarkDialogClass = editClass;
  }

  public void setBookmarkPropertiesDialogClass(String yesClass) {
    this.bookmarkPropertiesDialogClass = yesClass;
  }

  /**
   * This sets the same field as setBookmarkPropertiesDialogClass, so whichever of the two is
   * called last wins.
   */
  public void setYesClassName(String yesClass) {
    this.bookmarkPropertiesDialogClass = yesClass;
  }

  public void setCustomTagDialogClass(String statusClass) {
    this.customTagDialogClass = statusClass;
  }

  public void setImageDialogClass(String printClass) {
    this.imageDialogClass = printClass;
  }

  public void setImagePropertiesDialogClass(String exportClass) {
    this.imagePropertiesDialogClass = exportClass;
  }

  public void setInsertHtmlDialogClass(String optionClass) {
    this.insertHtmlDialogClass = optionClass;
  }

  public void setLoadDialogClass(String toolClass) {
    this.loadDialogClass = toolClass;
  }

  public void setLinkDialogClass(String dialogClass) {
    this.linkDialogClass = dialogClass;
  }

  public void setLinkPropertiesDialogClass(String drawClass) {
    this.linkPropertiesDialogClass = drawClass;
  }

  public void setNodePropertiesDialogClass(String imageClass) {
    this.nodePropertiesDialogClass = imageClass;
  }

  public void setFontDialogClass(String fontClass) {
    this.fontDialogClass = fontClass;
  }

  public void setColorDialogClass(String labelClass) {
    this.colorDialogClass = labelClass;
  }

  public void setSpanDialogClass(String layoutClass) {
    this.spanDialogClass = layoutClass;
  }

  public void setDocumentStatisticsDialogClass(String spellClass) {
    this.documentStatisticsDialogClass = spellClass;
  }

  public void setTagClass(String tagClass) {
    this.tagClass = tagClass;
  }

  /*
   * Merges the factory properties with the given values, instantiates the named class
   * if one is given (falling back to null on failure) and passes the merged values to the bean.
   */
  private PropertyStore buildBean(PropertyStore bean, String name, Hashtable values) {
    // Values passed to a call are copied after the factory properties, so a per-call key overrides
    // the factory value with the same key, and neither source table is changed.
    Hashtable table = new Hashtable();

    if (properties != null) {
      Enumeration enumeration = properties.keys();

      while (enumeration.hasMoreElements()) {
        Object object = enumeration.nextElement();

        table.put(object, properties.get(object));
      }
    }

    if (values != null) {
      Enumeration enumeration = values.keys();

      while (enumeration.hasMoreElements()) {
        Object object = enumeration.nextElement();

        table.put(object, values.get(object));
      }
    }

    // The merged table must hold an EditorSettings under "application". Without one, app is null
    // and the next line throws NullPointerException, even for createBean.
    EditorSettings app = (EditorSettings) table.get("application");
    Object frame = app.getFrame(), dtd = app.getHost().getDtdObject();

    // These come from the application and overwrite any "frame" or "dtdobject" passed by the
    // caller, but only when they are non-null.
    if (frame != null) table.put("frame", frame);
    if (dtd != null) table.put("dtdobject", dtd);

    // A null or empty class name keeps the default bean built by the caller.
    if ((name != null) && (0 != name.length())) {
      try {
        // Any failure here makes the result null rather than the default bean. That includes a
        // missing class, a class that is not a PropertyStore (ClassCastException), or one without
        // an accessible no-argument constructor. The default bean is then discarded.
        bean = (PropertyStore) Class.forName(name).newInstance();
      } catch (Exception e) {
        bean = null;
        e.printStackTrace();
      }
    }

    // Each bean gets its own new table, so keys the bean adds or removes do not reach the factory
    // properties. The objects stored in it are shared, though.
    if (bean != null) {
      bean.setValues(table);
    }

    return bean;
  }

  /**
   * <code>EditorSettings</code> to inject into popups
   */
  EditorSettings owner;

  /**
   * Message to display with this popup
   */
  String message;

  /**
   * Shows the application's MessageDialog later on the event dispatch thread.
   * @param app  
   * @param text  
   */
  public void showDelayedDialog(EditorSettings app, String text) {
    // These are stored in fields rather than captured, so the queued runnable reads them when it
    // runs on the event dispatch thread, not when it was queued.
    owner = app;
    message = text;

    Runnable runme = new Runnable() {
      public void run() {
        // The dispatching flag stays true until show() returns.
        owner.setDispatching(true);

        MessageDialog dialog = new MessageDialog(owner, owner.getLang().getString("CLNUDE"), message, MessageDialog.TEXT_AREA);

        dialog.show();
        owner.setDispatching(false);
      }
    };

    // This may be called from any thread. It returns before the dialog is created.
    SwingUtilities.invokeLater(runme);
  }

  /**
   * Errors use the same delayed message dialog; there is no separate error presentation.
   */
  public void showErrorDialog(EditorSettings app, String text) {
    showDelayedDialog(app, text);
  }

  /**
   * Shows the spell check dialog for the application, followed by a completion message.
   * @param app  
   */
  public void runSpellCheck(EditorSettings app) {
    Frame parent = app.getFrame();

    // When the application has no frame, a new unshown Frame serves only as the reference for
    // centering.
    if (parent == null) {
      parent = new Frame();
    }

    // A check count of exactly 1 skips the check entirely and shows only the completion message.
    if (app.getHost().getCheckCount() == 1) {
      MessageDialog dialog = new MessageDialog(app, app.getLang().getString("SDT"), app.getLang().getString("COMPLETE"));

      dialog.setVisible(false);
      CustomDialogUtil.centerOnComponent(parent, dialog);
      dialog.setVisible(true);

      return;
    }

    try {
      com.pritevex.suggest.SpellCheckResult result = app.getHost().checkSpelling(app.getHostName());
      WordTokenizer tokens = app.getHost().createTokenizer(result.getWords(4096));
      SpellCheckDialog dialog = new SpellCheckDialog(app, result, tokens, result.getStartOffset(), result.getEndOffset());

      // The step is copied from the result before the dialog becomes visible.
      dialog.offsetStep = result.getOffsetStep();
      // The dialog is kept hidden while it is centered so that it first appears in its final
      // position.
      dialog.setVisible(false);
      CustomDialogUtil.centerOnComponent(parent, dialog);

      dialog.setVisible(true);

      // isDismissed is read after setVisible(true) returns. The count is lowered and completion
      // shown only when the dialog was not dismissed.
      if (!dialog.isDismissed()) {
        app.getHost().setCheckCount(app.getHost().getCheckCount() - 1, true);

        MessageDialog completeMessage = new MessageDialog(app, app.getLang().getString("SDT"), app.getLang().getString("COMPLETE"));
        completeMessage.setVisible(false);
        CustomDialogUtil.centerOnComponent(parent, completeMessage);
        completeMessage.setVisible(true);
      }
    } catch (Exception ex) {
      // Any failure is only printed; no message is shown to the user and the check count is
      // unchanged.
      ex.printStackTrace();
    }
  }

  public SpecialCharDialog createSpecialCharacterDialog(EditorSettings app) {
    return new SpecialCharDialog(app);
  }
}
