/*
 * Holds the settings and shared collaborators of one editor instance, created around an EditorBean
 * and then filled in by setters. Most members are plain fields with getters and setters, but a
 * large group forwards to the DocumentEditor passed to setHost, and keeps nothing locally, so
 * setHost must run before any of those are called. The table setters keep each value in its field
 * and also copy it, as a trimmed string, into the attributes map under a "table_" key. Colours,
 * font sizes, header names, the clean-up service and four file choosers are built lazily on first
 * request and reused after that. releaseResources disposes the host, view, tab pane, source pane
 * and UI proxy and drops the references, so methods that use them need new collaborators set
 * afterwards.
 */
package com.dallator.eop.bean.context;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.UIProxy;
import com.dallator.eop.bean.action.CleanUpService;
import com.dallator.eop.bean.dialog.DialogFactory;
import com.dallator.eop.bean.dialog.EditorStatusBar;
import com.dallator.eop.bean.dialog.HostComponent;
import com.dallator.eop.bean.dialog.SourcePane;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditorComponent;
import com.dallator.eop.editor.ViewState;
import com.dallator.eop.editor.options.FontRegistry;
import com.dallator.eop.editor.options.SettingsAdapter;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Color;
import java.awt.Frame;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

public class EditorSettings {

  /**
   * Number of spelling suggestions; the setter stores any int as given, with no range check.
   */
  int suggestionCount = 5;
  boolean addWordAllowed = true;
  Object apiObject;
  Vector spellCheckerNames = new Vector(); 
  int mouseWheelIncrement = 172;
  boolean bookmarkWrapForward = false;
  boolean bookmarkWrapBackward = false;
  boolean showStatus = false;
  boolean showToolbar = true;
  String lookStyle = "classic";
  public boolean internalAcceleratorsEnabled = true;
  private CleanUpService cleanUpService = null;
  boolean confirmOnExit = true;
  boolean sourceViewEnabled = false; 
  boolean sourceWordWrap = false; 
  boolean tabsAtBottom = true; 
  boolean standaloneMode; 
  boolean multipleUndoRedoEnabled = false; 
  boolean zoomed = false; 
  boolean frozen = false; 
  boolean dragAndDrop = true;
  boolean advancedDialog = true;
  UIProxy uiProxy = null;

  /**
   * tableRows and tableCols start at 2 and the setters keep them no greater than maxRows and
   * maxCols. The attributes map holds no "table_numrows" or "table_numcols" entry until one of
   * those setters has run.
   */
  int tableRows = 2, tableCols = 2, 
      maxRows = 100, maxCols = 30, 
          minWidth, minHeight, maxWidth, 
    maxHeight, tabIndex; 

  int fontSize = 12;


  String fontName = "Monospaced", tableWidth = "100%", rowHeight = "", 
      colWidth = "", caption = "",
          bgColor = "", borderWidth = "", cellPadding = "", cellSpacing = "", 
              align = "", captionAlign = "", cellVAlign = "";
  /**
   * String copies of the table dialog values, keyed "table_..." and written by the table setters;
   * setAttributes can swap in a different map, and later setters then write into that one.
   */
  Hashtable attributes = new Hashtable();
  Hashtable directHttpSettings = new Hashtable();
  String path = null; 
  private String tmpDir;
  boolean newDocumentDialog = true;

  SourcePane sourcePane = null; 

  protected EditorStatusBar statusBar; 



  private Vector fontSizes;
  String encoding = "", spareLabel = "", spareName = "", spareValue = "", spareType = "", 
      spareStyle = "", spareClass = "", spareTarget = "", spareLink = "", 
          spareHint = "", fontFamily = "", spareNote = "", spareInfo = "", 
              spareLang = "", spareCharset = "", spareMedia = "", spareScheme = "", 
                  spareSource = "", spareAlt = "", spareSummary = "";


  String footer = "", onEditorLoaded = "", subtitle = "", onDataLoaded = "", onDataPosted = "", 
      onDataPostedError = "", spareMeta = "", keywords = "", spareComment = "", 
          windowFaceColor = "";
  String configEncoding = "", customField = "", baseUrl = "", windowHighlightColor = "", tabPaneActiveColor = "", innerTextColor = "", 
      lightEdgeColor = "",
          disabledIconColor = "", iconText = "";
  String styleName = "";

  /**
   * Both paths start as empty strings rather than null, so callers can call string methods on them
   * before any setter has run.
   */
  private String currentPath = new String();
  private String lastPath = new String();
  private EditorBean bean = null;
  private ColorScheme colorScheme = null;
  private ViewState viewState = null;
  private EditorComponent view = null;
  private DocumentEditor host = null;
  private LangBase lang = null;
  private boolean spareFlag;
  private DocumentEditor dataModel = null;
  private DialogFactory dialogFactory = null;
  private String sourceName = null;
  private Vector ranges = null;
  private Vector headerNames;
  private String directory = "";
  private Vector entries = null;
  private boolean validateOnSave = false;

  Vector tabs = null;

  /**
   * readOnly is the inverse of the syntax-highlighting flag: setSyntaxHighlighting(true) stores
   * false here.
   */
  private boolean readOnly = false, sourceReadOnly = false;
  /**
   * Each chooser is paired with the look-and-feel string recorded the last time it was handed out,
   * held in the field of the same prefix declared below.
   */
  private JFileChooser openChooser = null, exportChooser = null, importChooser = null, 
      imageChooser = null;

  private String openLaf = null, exportLaf = null, importLaf = null, 
      imageLaf = null;


  private String autoSaveMethod = null;
  private String autoSaveDestination = null;
  private int autoSaveInterval;
  private boolean autoSaveEnabled = false;

  private boolean dirtyFlag = false;


  /**
   * Only the bean is stored; host, lang, uiProxy, colorScheme and tabPane stay null until their
   * setters run, and the methods that use them need them set first.
   */
  public EditorSettings(EditorBean bean) {
    this.bean = bean;
  }


  public EditorBean getEditorBean() {
    return bean;
  }
 

  public DocumentEditor getHost() {
    return host;
  }
 
  /**
   * Many methods here forward straight to this object (setting tables, plugin values, spell
   * checker, fonts, properties), so it must be set before any of them are called.
   */
  public void setHost(DocumentEditor host) {
    this.host = host;
  }

  /** A StereoIndicator registers itself with the context it is made for. */
  public void setIndicator(com.dallator.eop.bean.colorpicker.StereoIndicator indicator) {
    this.indicator = indicator;
  }

  public UIProxy getUiProxy() {
    return uiProxy;
  }
 
  public void setUiProxy(UIProxy uiProxy) {
    this.uiProxy = uiProxy;
  }
 

  public LangBase getLang() { return lang; }
 
  /**
   * Also passes the language to the host, so setHost must have been called first.
   */
  public void setLang(LangBase lang) {
    this.lang = lang;
    host.setLang(lang);
  }

  public EditorComponent getView() { return view; }
 
  public void setView(EditorComponent view) { this.view = view; }

  /**
   * Returns the same ViewState field as getViewState; setViewState sets both.
   */
  public ViewState getToolbar() { return viewState; }
  public ViewState getViewState() { return viewState; }
 

  public void setViewState(ViewState toolbar) {
    this.viewState = toolbar;
  }


  /**
   * The dispatching flag lives in the ColorScheme's locked state, not in this object, so a
   * ColorScheme must be set before either accessor is used.
   */
  public boolean isDispatching() { return colorScheme.isLocked(); }
  public boolean isSyntaxHighlighting() { return !readOnly; }


  /**
   * An argument of true clears readOnly and false sets it; isSyntaxHighlighting then returns the
   * argument back.
   */
  public void setSyntaxHighlighting(boolean editable) {
    readOnly = !editable;
  }

  /**
   * The table is kept only by the host under the given key; getSettingTable and putSettingTable go
   * through the same host store.
   */
  public void setTargetSettingTable(String key, Hashtable table) {
    host.setSettingTable(key,table);
  }

  public Hashtable getSettingTable(String key) {
    return host.getSettingTable(key);
  }

  public void setSourceReadOnly(boolean hasError) {
    this.sourceReadOnly = hasError;
  }

  public boolean isSourceReadOnly() {
    return sourceReadOnly;
  }

  public int getFontSize() {
    return fontSize;
  }

  public void setFontSize(int fontSize) {
    this.fontSize = fontSize; 
  }

  public String getFontName() {
    return fontName;
  }

  public void setFontName(String fontName) {
    this.fontName = fontName; 
  }

  public void setDispatching(boolean z) { colorScheme.setLocked(z); }

  public DocumentEditor getDataModel() { return dataModel; }

  public void setDataModel(DocumentEditor dataModel) {
    this.dataModel = dataModel;
  }

  public DialogFactory getDialogFactory() { return dialogFactory; }

  public void setDialogFactory(DialogFactory dialogFactory) { this.dialogFactory = dialogFactory; }

  /**
   * Reads from the host's key/value store; putPluginClass writes Strings into it, but the getter
   * returns Object.
   */
  public Object getPluginClass(String key) {
    return host.getValue(key);
  }

  public void putPluginClass(String key, String value) {
    host.putValue(key,value);
  }

  public Frame getFrame() { return host.getFrame(); }

  public void setColorScheme(ColorScheme colorScheme) { this.colorScheme = colorScheme; }

  public ColorScheme getColorScheme() { return colorScheme; }
  public void setAlternateEnterKey(boolean z) { host.setAlternateEnterKey(z); }

  private Vector colors = null;


  /**
   * Built once on the first call as thirteen colours, some from Color constants and some from
   * packed RGB ints, and then returned as the same Vector each time. Callers that change it change
   * it for every later caller, and setColors replaces it, including with null, which makes the
   * next call rebuild the defaults.
   */
  public Vector getColors() {
    if(colors == null) {
      colors = new Vector();
      colors.addElement(Color.black);
      colors.addElement(Color.white);
      colors.addElement(Color.red);
      colors.addElement(new Color(0x80));
      colors.addElement(Color.blue);
      colors.addElement(new Color(0xffff));
      colors.addElement(Color.yellow);
      colors.addElement(Color.gray);
      colors.addElement(Color.lightGray);
      colors.addElement(new Color(0x800000));
      colors.addElement(new Color(0x800080));
      colors.addElement(new Color(0xff00ff));
      colors.addElement(new Color(0x8000));
    }
    return colors;
  }

  public void setColors(Vector colors) { this.colors = colors; }


  private Vector items = null;
  /**
   * Created empty on first use and never null afterwards unless setItems stores null;
   * getCustomColors and setCustomColors work on this same Vector.
   */
  public Vector getItems() {     
    if(items == null) {    
        items = new Vector();
    }
    return items;
  }
  
  public void setItems(Vector items) { this.items = items; }


  private Vector colorDescriptions = null;
           
  public void setColorDescriptions(Vector colorDescriptions) { this.colorDescriptions = colorDescriptions; }

  // <presetcolors>: the custom colours, "only" kept by EditorBean.setCustomColorsOnly in customColorsOnly
  public Vector getCustomColors() { return getItems(); }
  public void setCustomColors(Vector colors) { setItems(colors); }
  /**
   * Unboxes customColorsOnly, so it depends on that Boolean being non-null; it starts as
   * Boolean.FALSE.
   */
  public boolean isCustomColorsOnly() { return customColorsOnly.booleanValue(); }
  public Vector getStandardColors() { return getColors(); }


  private Vector customSymbols = null;

  /**
   * Unlike getItems there is no lazy default here, so this returns null until setCustomSymbols is
   * called.
   */
  public Vector getCustomSymbols() { return customSymbols; }

  public void setCustomSymbols(Vector customSymbols) { this.customSymbols = customSymbols; }


  private Boolean customSymbolsOnly = Boolean.FALSE;

  public Boolean getCustomSymbolsOnly() { return customSymbolsOnly; }

  public void setCustomSymbolsOnly(Boolean loadedFlag) {
    this.customSymbolsOnly = loadedFlag;
  }


  /**
   * Returns null when no descriptions are set or the index is past the end; for example with three
   * descriptions, index 3 gives null. A negative index is not checked here and reaches elementAt,
   * which throws.
   */
  public String getColorDescriptionAt(int index) {
    String result = null;
    if((colorDescriptions != null) && (index < colorDescriptions.size()))
      result = (String)colorDescriptions.elementAt(index);
    return result;
  }

  private Boolean customColorsOnly = Boolean.FALSE;

  public Boolean getCustomColorsOnly() { return customColorsOnly; }

  public void setCustomColorsOnly(Boolean initialized) {
    this.customColorsOnly = initialized;
  }

  public void setLastPath(String lastPath) { this.lastPath = lastPath; }

  public String getLastPath() { return lastPath; }

  public void setCurrentPath(String currentPath) { this.currentPath=currentPath; }

  public String getCurrentPath() { return currentPath; }


  private HostComponent tabPane = null;
  private com.dallator.eop.bean.colorpicker.StereoIndicator indicator = null;

  public HostComponent getTabPane() { return tabPane; }

  /**
   * The tab pane is released and cleared by releaseResources.
   */
  public void setTabPane(HostComponent callback) {
    this.tabPane = callback;
  }

  /**
   * Needs a tab pane set first; true calls showTabBar and false calls hideTabBar.
   */
  public void setTabBarVisible(boolean visible) {
    if(visible) tabPane.showTabBar(); else tabPane.hideTabBar();
  }

  public boolean hasHostChanges() { return host.hasChanges(); }
                                                                                                                           
  public void setBodyOnly(boolean z) { host.setBodyOnly(z); }

  public boolean isBodyOnly() { return host.isBodyOnly(); }


  public void setApiObject(Object apiObject)  { this.apiObject = apiObject; } 
  public Object getApiObject() { return apiObject; }

  public String getEncoding() { return encoding; }
 
  public void setEncoding(String title) {
    this.encoding = title;
  }

  public SettingsAdapter getConfig() { 
    return host.getDefaultStyle(); 
  }

  public void setStatusBar(EditorStatusBar editorPane) { 
    this.statusBar = editorPane; 
  }

  public EditorStatusBar getStatusBar() { return statusBar; }

  public SourcePane getPresentation() { return sourcePane; }

  public SourcePane getSourcePane() { return sourcePane; }

  public void setSourcePane(SourcePane sourcePane) { this.sourcePane = sourcePane; }

  // real-time spelling on/off
  private boolean realTimeSpelling = false;

  /**
   * Keeps a local copy and tells the host; isRealTimeSpelling and isSpellCheckActive both read the
   * local copy, not the host.
   */
  public void setRealTimeSpelling(boolean z) { realTimeSpelling = z; host.setAutoSpellCheck(z); }

  public boolean isRealTimeSpelling() { return realTimeSpelling; }
  public boolean isSpellCheckActive() { return realTimeSpelling; }

  public boolean isAlternateEnterKey() { return host.isAlternateEnterKey(); }

  public void setSuggestionCount(int suggestionCount) { this.suggestionCount = suggestionCount; }

  public int getSuggestionCount() { return suggestionCount; }


  public Vector getSpellCheckerNames() {
    return spellCheckerNames;
  }

  public void setSpellCheckerNames(Vector recentFiles) {
    this.spellCheckerNames = recentFiles;
  }


  /**
   * These spell-checker accessors keep no state here: the properties table, settings cache and
   * labels all live in the host.
   */
  public void setSpellCheckerProperties(Hashtable table) { host.setTable(table); }

  public void setActiveSpellChecker(String label) { host.setLabel(label); }

  /**
   * Returns host.getName(), the same value getSpellChecker and getHostName return.
   */
  public String getActiveSpellChecker() { return host.getName(); }

  public String getSpellChecker() { return host.getName(); }

  // the licence check's message (null when there is none), shown by EditorBean.paint
  public Throwable getStartupInfo() { return new Throwable(host.getDefaultStyle().getOffset()); }

  public void setAddWordUrl(String setting) { host.setAddWordUrl(setting); }

  public String getAddWordUrl() { return host.getAddWordUrl(); }

  /**
   * Lowering the maximum pulls the current row count down with it and refreshes "table_numrows".
   * Example: tableRows 2, setMaxRows(1) makes tableRows 1 and stores "1"; raising the maximum
   * leaves tableRows as it was.
   */
  public void setMaxRows(int maxRows) {
    this.maxRows = maxRows; 
    tableRows = (this.maxRows > this.tableRows) ? this.tableRows : this.maxRows;
    attributes.put("table_numrows", String.valueOf(tableRows)) ;
  }

  public int getMaxRows() { return maxRows; }

  /**
   * Same clamping as setMaxRows, applied to the column count and "table_numcols".
   */
  public void setMaxCols(int maxCols) {
    this.maxCols = maxCols;
    tableCols = (this.maxCols > this.tableCols) ? this.tableCols : this.maxCols;
    attributes.put("table_numcols", String.valueOf(tableCols)) ;
  }

  public int getMaxCols() { return maxCols; }

  /**
   * Created on the first call with both load and save clean-up modes set to "auto"; a service
   * given through setTableEditor or setCleanUpService is returned as is, without those modes being
   * applied.
   */
  public CleanUpService getCleanUpService() {
    if(cleanUpService == null) {
      cleanUpService = new CleanUpService(this);
      cleanUpService.setLoadCleanUpMode("auto");
      cleanUpService.setSaveCleanUpMode("auto");
    }
    return cleanUpService;
  }

  /**
   * setCleanUpService calls this, so both store the same field.
   */
  public void setTableEditor(CleanUpService tableEditor) {
    this.cleanUpService = tableEditor;
  }

  public void setCleanUpService(CleanUpService tableEditor) { setTableEditor(tableEditor); }

  public void putSettingTable(String key, Hashtable table) { setTargetSettingTable(key, table); }

  public void setPath(String path) { this.path = path; }

  public String getPath() { return path; }

  public String getHostName() { return host.getName(); }

  public Hashtable getSpellCheckerProperties() { return host.getTable(); }

  public void setSpellCheckerSettings(Hashtable cache) { host.setCache(cache); }


  public String getTmpDir() { return tmpDir; }

  /**
   * The custom tag map is held by the host; getCustomTags reads it back and getCustomTagNames
   * copies its keys into a new Vector, or returns null when the host has no map.
   */
  public void setHostMap(Hashtable map) { host.setMap(map); }

  public Hashtable getCustomTags() { return host.getMap(); }

  /** The names of the configured custom tags (config customtagsentities). */
  public Vector getCustomTagNames() { return host.getMap() == null ? null : new Vector(host.getMap().keySet()); }

  // *: tabledit attributes
  public Hashtable getAttributes() {    
    // The live map is returned, so entries a caller adds or removes are seen by later readers and
    // can be overwritten by the table setters.
    return attributes;
  }
  
  public int getTableRows() { return tableRows; }
  /**
   * Requested rows above maxRows are capped: with maxRows 100, setTableRows(150) stores 100 and
   * "table_numrows" becomes "100". Values at or below the maximum, including zero or negatives,
   * are stored unchanged.
   */
  public void setTableRows(int tableRows) {
    this.tableRows = (this.maxRows > tableRows) ? tableRows : this.maxRows;
    attributes.put("table_numrows", String.valueOf(this.tableRows)) ;
  }


  public int getTableCols() { return tableCols; }
  /**
   * Caps the column count at maxCols the same way and writes it to "table_numcols".
   */
  public void setTableCols(int tableCols) {
    this.tableCols = (this.maxCols > tableCols) ? tableCols : this.maxCols;
    attributes.put("table_numcols", String.valueOf(this.tableCols)) ;
  }


  public String getOverallWidth() {
    return tableWidth;
  }
  
  /**
   * The field keeps the value as given, while the map gets a trimmed copy, so "100% " is kept with
   * its space and stored as "100%". A null argument fails at trim, so callers pass an empty string
   * instead; the same holds for every table string setter below.
   */
  public void setOverallWidth(String tableWidth) {
    this.tableWidth = tableWidth;
    attributes.put("table_overallwidth", tableWidth.trim());
  }
  
  public String getRowHeight() {
    return rowHeight;
  }

  public void setRowHeight(String rowHeight) {
    this.rowHeight = rowHeight;
    attributes.put("table_rowheight", this.rowHeight.trim());
  }

  public String getColWidth() {
    return colWidth;
  }

  public void setColWidth(String colWidth) {
    this.colWidth = colWidth;
    attributes.put("table_colwidth", this.colWidth.trim());
  }


  public String getBorderWidth() {
    return borderWidth;
  }

  public void setBorderWidth(String borderWidth) {
    this.borderWidth = borderWidth;
    attributes.put("table_borderwidth", this.borderWidth.trim());
  }

  /**
   * Reads the same colWidth field as getColWidth.
   */
  public String getColWidthText() {
    return colWidth;
  }

  /**
   * The map keys are case-sensitive and mixed: "table_cellPadding", "table_cellSpacing",
   * "table_captionAlign" and "table_cellVAlign" are camel case, while the other keys are all lower
   * case, so readers must use the exact strings.
   */
  public void setCellPadding(String cellPadding) {
    this.cellPadding = cellPadding;
    attributes.put("table_cellPadding", this.cellPadding.trim());
  }

  public String getCellSpacing() {
    return cellSpacing;
  }

  public void setCellSpacing(String cellSpacing) {
    this.cellSpacing = cellSpacing;
    attributes.put("table_cellSpacing", this.cellSpacing.trim());
  }

  public String getBgColor() {
    return bgColor;
  }

  public void setBgColor(String bgColor) {
    this.bgColor = bgColor;
    attributes.put("table_bgcolor", this.bgColor.trim());
  }


  public String getCaption() {
    return caption;
  }

  public void setCaption(String caption) {
    this.caption = caption;
    attributes.put("table_caption", this.caption.trim());
  }

  public String getCaptionAlign() {
    return captionAlign;
  }

  public void setCaptionAlign(String captionAlign) {
    this.captionAlign = captionAlign;
    attributes.put("table_captionAlign", this.captionAlign.trim());
  }

  public String getAlign() {
    return align;
  }

  public void setAlign(String align) {
    this.align = align;
    attributes.put("table_align", this.align.trim());
  }

  public String getCellVAlign() {
    return cellVAlign;
  }

  public void setCellVAlign(String cellVAlign) {
    this.cellVAlign = cellVAlign;
    attributes.put("table_cellVAlign", this.cellVAlign.trim());
  }

  public void setNewDocumentDialog(boolean gridVisible) {
    this.newDocumentDialog = gridVisible;
  }

  public boolean isNewDocumentDialog() {
    return newDocumentDialog;
  }

  public void setFontFamily(String fontFamily) { this.fontFamily = fontFamily; }

  public String getFontFamily() { return fontFamily; }


  public void setFontRegistry(FontRegistry model) {
    host.setFontRegistry(model);
  }

  public FontRegistry getFontRegistry() {
    return host.getFontRegistry();
  }


  public void setFontSizes(Vector fontSizes) {
    this.fontSizes = fontSizes;
  }

  /**
   * Needs lang set, since the first entry is the localized "NFZ" string. With no list set, it
   * builds that entry followed by "8" through "36". A list given by setFontSizes is used as is,
   * but is changed in place: the "NFZ" entry is inserted at index 0 when it is missing.
   */
  public Vector getFontSizeList() {
    if(fontSizes == null) {
      fontSizes = new Vector();
      fontSizes.addElement(lang.getString("NFZ"));
      fontSizes.addElement("8");
      fontSizes.addElement("10");
      fontSizes.addElement("12");
      fontSizes.addElement("14");
      fontSizes.addElement("18");
      fontSizes.addElement("24");
      fontSizes.addElement("36");
    }else {
      if(!fontSizes.contains(lang.getString("NFZ")))
        fontSizes.insertElementAt(lang.getString("NFZ"),0);
    }
    return fontSizes;
  }


  /**
   * Kept locally for getRanges and also passed to the host.
   */
  public void setRanges(Vector ranges) { 
    this.ranges = ranges; 
    host.setRanges(ranges);
  }

  public Vector getRanges() { return ranges; }

  public void setHeaderNames(Vector headerNames) { 
    this.headerNames = headerNames; 
  }

  /**
   * Same pattern as getFontSizeList: a default of ten localized entries from "PSD" to "NONE" is
   * built on the first call. A list supplied by the caller is edited in place, with "PSD" put at
   * the front and "NONE" at the end if either is missing. Needs lang set.
   */
  public Vector getHeaderNameList() {
    if(headerNames == null) {
      headerNames = new Vector();
      headerNames.addElement(lang.getString("PSD"));
      headerNames.addElement(lang.getString("PH1"));
      headerNames.addElement(lang.getString("PH2"));
      headerNames.addElement(lang.getString("PH3"));
      headerNames.addElement(lang.getString("PH4"));
      headerNames.addElement(lang.getString("PH5"));
      headerNames.addElement(lang.getString("PH6"));
      headerNames.addElement(lang.getString("PRE"));
      headerNames.addElement(lang.getString("DIV"));
      headerNames.addElement(lang.getString("NONE"));
    }else {
      if(!headerNames.contains(lang.getString("PSD")))
        headerNames.insertElementAt(lang.getString("PSD"),0);
      if(!headerNames.contains(lang.getString("NONE")))
      headerNames.addElement(lang.getString("NONE"));
    }
    return headerNames;
  }

  /**
   * Replaces the map the table setters write into; values written before are not carried over.
   */
  public void setAttributes(Hashtable attributes) { this.attributes = attributes; }

  public void setFontSizeUnit(String hostUrl) { host.setFontSizeUnit(hostUrl); }


  public void setSourceViewEnabled(boolean modified) {
    this.sourceViewEnabled = modified;
  }

  public boolean isSourceViewEnabled() {
    return sourceViewEnabled;
  }

  public void setSourceWordWrap(boolean printBackground) {
    this.sourceWordWrap = printBackground;
  }

  public boolean isSourceWordWrap() {
    return sourceWordWrap;
  }

  public boolean getSourceWordWrap() { return sourceWordWrap; }

  public boolean isConfirmOnExit() {
    return confirmOnExit;
  }

  public void setConfirmOnExit(boolean confirmOnExit) {
    this.confirmOnExit = confirmOnExit;
  }

  public void setDirectory(String directory) {
    this.directory = directory;
  }

  public String getDirectory()  {
    return directory;
  }

  /**
   * Entries are stored as one "key=value" string, and a string already present is not added again;
   * for example addEntry("a","b") twice leaves one "a=b". Because key and value are joined, the
   * pairs ("a=b","c") and ("a","b=c") give the same string and count as duplicates.
   */
  public void addEntry(String key, String value) {
    if(entries == null)
      entries = new Vector();
    if(!entries.contains(new String(key+"="+value))) 
      entries.addElement(new String(key+"="+value));
  }

  /**
   * Null until the first addEntry call.
   */
  public Vector getEntries() { return entries; }

  public Vector getTabs() { return tabs; }

  public void setTabs(Vector tabs) { this.tabs = tabs; }

  public boolean isTabsAtBottom() {
    return tabsAtBottom;
  }

  public void setTabsAtBottom(boolean antialias) {
    this.tabsAtBottom = antialias;
  }

  public boolean isInternalAcceleratorsEnabled() {
    return internalAcceleratorsEnabled;
  }

  public void setInternalAcceleratorsEnabled(boolean debugMode) {
    this.internalAcceleratorsEnabled = debugMode;
  }

  public void setAdvancedDialog(boolean showLineNumbers) {
    this.advancedDialog = showLineNumbers;
  }

  public boolean isAdvancedDialog() {
    return advancedDialog;
  }

  public void setTabIndex(int tabIndex) { this.tabIndex = tabIndex; }


  public void setFooter(String footer) { this.footer = footer; }

  public void setMinWidth(int minWidth) { this.minWidth = minWidth; }

  public void setMinHeight(int minHeight) { this.minHeight = minHeight; }

  public void setMaxWidth(int maxWidth) { this.maxWidth =maxWidth; }

  public void setMaxHeight(int maxHeight) { this.maxHeight = maxHeight; }

  public void setStandaloneMode(boolean standaloneMode) { this.standaloneMode = standaloneMode; }

  public void setOnEditorLoaded(String onEditorLoaded) { this.onEditorLoaded = onEditorLoaded; }

  public void setSubtitle(String subtitle) { this.subtitle = subtitle; }

  public void setOnDataLoaded(String onDataLoaded) { this.onDataLoaded = onDataLoaded; }

  public void setOnDataPosted(String onDataPosted) { this.onDataPosted = onDataPosted; }

  public void setOnDataPostedError(String onDataPostedError) { this.onDataPostedError = onDataPostedError; }

  public void setKeywords(String keywords) { this.keywords = keywords; }

  public void setWindowFaceColor(String windowFaceColor) { this.windowFaceColor = windowFaceColor; }

  public void setZoomed(boolean zoomed) { this.zoomed = zoomed; }

  public boolean isZoomed() { return zoomed; }

  public void setFrozen(boolean frozen) { this.frozen = frozen; }

  public boolean isFrozen() { return frozen; }


  public void setConfigEncoding(String configEncoding) { this.configEncoding = configEncoding; }

  public void setDirectHttpSettings(Hashtable directHttpSettings) { this.directHttpSettings = directHttpSettings; }

  public void setDragAndDrop(boolean dragAndDrop) { this.dragAndDrop = dragAndDrop; }

  public boolean isDragAndDrop() { return dragAndDrop; }

  public void setCustomField(String rootPath) { 
    this.customField = rootPath; 
  }

  public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

  public void setWindowHighlightColor(String windowHighlightColor) { this.windowHighlightColor = windowHighlightColor; }

  public void setTabPaneActiveColor(String tabPaneActiveColor) { this.tabPaneActiveColor = tabPaneActiveColor; }

  public void setInnerTextColor(String innerTextColor) { this.innerTextColor = innerTextColor; }

  public void setIconText(String iconText) { this.iconText = iconText; }

  public void setLightEdgeColor(String lightEdgeColor) { this.lightEdgeColor = lightEdgeColor; }

  public void setDisabledIconColor(String disabledIconColor) { this.disabledIconColor = disabledIconColor; }

  public void setStyleName(String styleName) { this.styleName = styleName; }

  public void setShowStatus(boolean showStatus) { this.showStatus = showStatus; }

  public boolean isShowStatus() { return showStatus; }

  public void setShowToolbar(boolean showToolbar) { this.showToolbar = showToolbar; }

  public boolean isShowToolbar() { return showToolbar; }

  /**
   * Stores the value read back by isBookmarkWrapForward and isHideMenus; the backward setter feeds
   * isBookmarkWrapBackward and isAutoSave in the same way.
   */
  public void setBookmarkWrapForward(boolean hideMenus) {
    this.bookmarkWrapForward = hideMenus;
  }

  public void setBookmarkWrapBackward(boolean autoSave) {
    this.bookmarkWrapBackward = autoSave;
  }

  public boolean isHideMenus() { return bookmarkWrapForward; }
  public boolean isAutoSave() { return bookmarkWrapBackward; }
  // <nextbookmark wraparound> / <previousbookmark wraparound>
  public boolean isBookmarkWrapForward() { return bookmarkWrapForward; }
  public boolean isBookmarkWrapBackward() { return bookmarkWrapBackward; }

  /**
   * Calls host.loadProperties with null and gives the result to host.setProperties, so the host's
   * properties are replaced by whatever that call returns.
   */
  public void loadUserPreferences() { host.setProperties(host.loadProperties((Properties)null)); }

  /**
   * Show-all-chars is on only when "shownallchar" is present and Boolean parsing reads it as true,
   * which ignores case, so "TRUE" counts. The table grid is hidden only when "showtablegrid" is
   * present and not "true": "no" hides it, while a missing key or "True" shows it. Needs the
   * host's properties to be non-null.
   */
  public void applyUserPreferences() {
    host.setShowAllChars(getProperties().getProperty("shownallchar")!=null&&new Boolean(getProperties().getProperty("shownallchar")).booleanValue());
    String grid = getProperties().getProperty("showtablegrid");
    if(grid != null && !new Boolean(grid).booleanValue())
      host.setShowTableGrid(false);
    else
      host.setShowTableGrid(true);
  }


  /**
   * Passes the host's current properties into host.loadProperties and discards what that call
   * returns.
   */
  public void saveUserPreferences() { host.loadProperties(host.getProperties()); }

  public Properties getProperties() { return host.getProperties(); }

  public void setProperties(Properties properties) {
    host.setProperties(properties);
  }


  public void setMouseWheelIncrement(int mouseWheelIncrement) { this.mouseWheelIncrement = mouseWheelIncrement; }

  public int getMouseWheelIncrement() { return mouseWheelIncrement; }

  public void setMultipleUndoRedoEnabled(boolean multipleUndoRedoEnabled) { this.multipleUndoRedoEnabled = multipleUndoRedoEnabled; }

  public boolean isMultipleUndoRedoEnabled() { return multipleUndoRedoEnabled; }


  public String getBaseUrl() { return baseUrl; }

  public String getWindowHighlightColor() { return windowHighlightColor; }

  public String getTabPaneActiveColor() { return tabPaneActiveColor; }

  public String getInnerTextColor() { return innerTextColor; }

  public String getOnDataLoaded() { return onDataLoaded; }

  public String getIconText() { return iconText; }

  public String getLightEdgeColor() { return lightEdgeColor; }

  public String getDisabledIconColor() { return disabledIconColor; }

  public String getCustomField() { return customField; }

  public Hashtable getDirectHttpSettings() { return directHttpSettings; }

  public String getStyleName() { return styleName; }

  public String getKeywords() { return keywords; }

  public String getWindowFaceColor() { return windowFaceColor; }

  public String getConfigEncoding() { return configEncoding; }

  public boolean isStandaloneMode() { return standaloneMode; }

  public String getFooter() { return footer; }

  public String getOnDataPosted() { return onDataPosted; }

  public String getOnEditorLoaded() { return onEditorLoaded; }

  public String getSubtitle() { return subtitle; }

  public String getOnDataPostedError() { return onDataPostedError; }

  /**
   * Hashtable rejects null keys and values, so putTreeNode needs a non-null name and node;
   * getTreeNode returns null for names that were never put.
   */
  private Hashtable treeNodes = new Hashtable();

  public void putTreeNode(String name, TreeNode treeNode) {
    treeNodes.put(name, treeNode);
  }

  public TreeNode getTreeNode(String title) {
    return (TreeNode)treeNodes.get(title);
  }

  public String getLookStyle() {
    return lookStyle;
  }

  /**
   * The match is exact and case-sensitive: "classic" gives "icons/", "modern" gives "xpicons/",
   * and any other style, including "Classic", gives null.
   */
  public String getIconPath() {
    if(lookStyle.equals("classic"))
      return "icons/";
    else if(lookStyle.equals("modern"))
      return "xpicons/";
    return null;
  }

  /**
   * Needs uiProxy set, since the new style is followed at once by uiProxy.assignDefaultAction().
   */
  public void setLookStyle(String lookStyle) {
    this.lookStyle = lookStyle;
    uiProxy.assignDefaultAction();

  }


  public String getAutoSaveMethod() {
    return autoSaveMethod;
  }

  public void setAutoSaveMethod(String helpPath) {
    this.autoSaveMethod = helpPath;
  }

  public String getAutoSaveDestination() {
    return autoSaveDestination;
  }

  public void setAutoSaveDestination(String backupPath) {
    this.autoSaveDestination = backupPath;
  }

  public int getAutoSaveInterval() {
    return autoSaveInterval;
  }

  public void setAutoSaveInterval(int indent) {
    this.autoSaveInterval = indent;
  }

  public boolean isAutoSaveEnabled() {
    return autoSaveEnabled;
  }

  public void setAutoSaveEnabled(boolean saving) {
    this.autoSaveEnabled = saving;
  }


  /**
   * Created once, with the accept-all filter removed and the UI proxy's web page filter selected,
   * so uiProxy must be set on the first call.
   */
  public JFileChooser getOpenDialog() {
    if(openChooser == null) {
      openChooser = new JFileChooser();
      openChooser.setAcceptAllFileFilterUsed(false);
      openChooser.setFileFilter(uiProxy.webPageFilter); 
    }
    // On the first call openLaf is still null, so no refresh happens. Later calls compare the
    // current look-and-feel string with the one recorded last time and, when they differ, restyle
    // the reused chooser with updateComponentTreeUI.
    if((openLaf != null) && !openLaf.equals(UIManager.getLookAndFeel().toString())) {
      SwingUtilities.updateComponentTreeUI(openChooser);
    }
    // Recorded after the check so the next call can tell whether the look and feel changed in
    // between.
    openLaf = UIManager.getLookAndFeel().toString();
    return openChooser;
  }


  /**
   * Same reuse and look-and-feel refresh as getOpenDialog; this chooser offers only the image
   * filter and adds an image preview accessory tied to itself.
   */
  public JFileChooser getExportDialog() {
    if(exportChooser == null) {
      exportChooser = new JFileChooser();
      exportChooser.setAcceptAllFileFilterUsed(false);
      exportChooser.setFileFilter(uiProxy. imageFilter); 
      exportChooser.setAccessory(new UIProxy.ImagePreview(exportChooser));
    }
    if((exportLaf != null) && !exportLaf.equals(UIManager.getLookAndFeel().toString())) {
      SwingUtilities.updateComponentTreeUI(exportChooser);
    }
    exportLaf = UIManager.getLookAndFeel().toString();
    return exportChooser;
  }



  /**
   * Offers three filters (HTML, XHTML, XML) with the accept-all filter removed, and selects HTML
   * when first created; a later selection by the user stays on the reused chooser.
   */
  public JFileChooser getImportDialog() {
    if(importChooser == null) {
      importChooser = new JFileChooser();
      importChooser.setAcceptAllFileFilterUsed(false);
      importChooser.addChoosableFileFilter(uiProxy.htmlFilter);
      importChooser.addChoosableFileFilter(uiProxy.xhtmlFilter);
      importChooser.addChoosableFileFilter(uiProxy.xmlFilter);
      importChooser.setFileFilter(uiProxy.htmlFilter);
    }
    if((importLaf != null) && !importLaf.equals(UIManager.getLookAndFeel().toString())) {
      SwingUtilities.updateComponentTreeUI(importChooser);
    }
    importLaf = UIManager.getLookAndFeel().toString();
    return importChooser;
  }


  /**
   * Unlike the other three choosers, the accept-all filter is kept, and the multimedia filter is
   * added next to it rather than selected.
   */
  public JFileChooser getImageDialog() {
    if(imageChooser == null) {
      imageChooser = new JFileChooser();
      imageChooser.addChoosableFileFilter(uiProxy.multimediaFilter);
    }
    if((imageLaf != null) && !imageLaf.equals(UIManager.getLookAndFeel().toString())) {
      SwingUtilities.updateComponentTreeUI(imageChooser);
    }
    imageLaf = UIManager.getLookAndFeel().toString();
    return imageChooser;
  }


  public void setVisualImageResize(boolean z) { host.setOption(z); }

  /**
   * Does the same as setVisualImageResize: both pass the flag to host.setOption.
   */
  public void setHostFlag2(boolean z) { setVisualImageResize(z); }

  public boolean isDocumentLoaded() { return host.isReady(); }

  /**
   * Each collaborator that has a dispose-style call gets it before its reference is cleared, and
   * each step is guarded by a null check so a second call does nothing. The bean is cleared too,
   * so hasLocaleCode and hasLocaleUrl need a bean again, and getCleanUpService builds a new
   * service on its next call.
   */
  public void releaseResources() {
    try {

      if(tabPane != null) {
        tabPane.release();
        tabPane = null;
      }

      bean = null;
      if(host != null) {
        host.dispose();
        host = null;
      }
      if(view != null) {
        view.disposeEditor(); 
        view = null; 
      }
      
      lang = null;
      if(sourcePane != null) {
        sourcePane.dispose();
        sourcePane = null;
      }
      
      if(uiProxy != null) {
        uiProxy.flush();
        uiProxy = null;
      }

      viewState = null;

      // Only the reference is dropped; no shutdown call is made on the service.
      if(cleanUpService != null)
        cleanUpService = null;

      // The Vector is emptied before it is dropped, so any other holder of the same Vector sees it
      // empty as well.
      if(tabs != null) {
        tabs.clear();
        tabs = null;
      }


    } catch (Exception e) {
        // After a failure part-way through, only tabPane and host are forced to null; fields that
        // come later in the sequence may keep their values.
        e.printStackTrace();
        tabPane = null;
        host = null;
    }


  }

  /**
   * Alias for releaseResources.
   */
  public void release() { releaseResources(); }

  public boolean isValidateOnSave() { return validateOnSave; }
  public void setValidateOnSave(boolean validateOnSave) { this.validateOnSave = validateOnSave; }

  // the new document dialog asks to save changes
  public boolean isSaveConfirmationEnabled() { return newDocumentDialog; }

  /**
   * True for any locale code other than exactly "en_US", null included; needs the bean, which
   * releaseResources clears.
   */
  public boolean hasLocaleCode() { return !"en_US".equals(bean.getLocaleCode()); }

  /**
   * True only when the URL is non-null and has characters other than whitespace; "  " gives false.
   */
  public boolean hasLocaleUrl() { return bean.getLocaleURL() != null && bean.getLocaleURL().trim().length() > 0; }

  /**
   * Stored by their setters; no getter reads these two fields.
   */
  String focusHandler = "", darkEdgeColor = "";

  public void setFocusHandler(String focusHandler) { this.focusHandler = focusHandler; }

  public void setDarkEdgeColor(String darkEdgeColor) { this.darkEdgeColor = darkEdgeColor; }

  public boolean isAddWordAllowed() {
    return addWordAllowed;
  }

  public void setAddWordAllowed(boolean visible) {
    this.addWordAllowed = visible;
  }

}
