/*
 * Central shared state for the editor: it holds option flags, the collaborating components
 * (document editor, view, models, renderer, style sheet, DTD), and defaults such as the color
 * list, font registry, style sheet and icons, which are built on first request. Base-location
 * handling resolves relative strings against baseUrl and caches both the resulting string and the
 * URL. Keyboard shortcuts live in an InputMap from keystroke to action name, a table from action
 * name to keystroke, and a list of active keystrokes, which bindKeyWithDefault and unbindKey keep
 * in step with an ActionMap of actions. The constructor fills the tag table from built-in block
 * and inline tag lists, and dispose drops the held references and empties the DTD's tables.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.css.LicenseManager;
import com.dallator.eop.editor.css.LoadManager;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.DocumentModel2;
import com.dallator.eop.editor.document.EditorIcons;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.style.StyleSheet;
import com.dallator.eop.editor.options.EditorOptions;
import com.dallator.eop.editor.options.FontEntry;
import com.dallator.eop.editor.options.FontRegistry;
import com.dallator.eop.editor.options.ResourceSpec;
import com.dallator.eop.editor.layout.BlockLayout;
import com.dallator.eop.editor.markup.ComponentRenderer;
import com.dallator.eop.editor.util.ClipboardManager;
import com.dallator.eop.editor.util.LangBase;
import com.wutka.dtd.DTD;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

/**
 * Holds the editor's settings and shared runtime state.
 */

public class EditorSettings {
	/**
	 * Chooses the branch in resolveBaseString: when true the base comes from baseUrl, otherwise
	 * from the process working directory.
	 */
	boolean standalone;
	
	public static final boolean FLAG_1 = false;
	public static final boolean FLAG_2 = false;
	public static final boolean FLAG_3 = true;
	public static final boolean FLAG_4 = true;
	public static final boolean FLAG_5 = true;
	public static final boolean FLAG_6 = true;
	public static final boolean FLAG_7 = true;
	/**
	 * Tables stored by name through putNamedTable; the "LOAD" table supplies the "username" and
	 * "userpassword" values read by getUserName and getPassword.
	 */
	Hashtable<String,Hashtable<?,?>> namedTables  = new Hashtable<String,Hashtable<?,?>>();

	public boolean editorNameValue = false; 
    private boolean showHints = true;
    private URL stylesheetUrl = null;
	/**
	 * keyInputMap maps keystroke to action name, shortcutByAction maps action name back to its
	 * keystroke, and activeShortcuts lists keystrokes bound through the default path;
	 * bindKeyWithDefault and unbindKey update all three together.
	 */
	InputMap keyInputMap = new InputMap();
	ActionMap actionMap = new ActionMap();
	Hashtable<Object, KeyStroke> shortcutByAction = new Hashtable<Object, KeyStroke>();
	Vector<KeyStroke> activeShortcuts = new Vector<KeyStroke>();

	private String templateHtml = null;
	private Hashtable<String, ResourceSpec> originalTable = null;

	private Vector listItems = null;

	private Object dtdObject;
	public boolean optionFlag = false;
	public DocumentNode sectionRoot = null;
	boolean pendingFlag = false;
	boolean wasModified = false;
	boolean busyFlag = false;
	boolean runningFlag = false;
	private EditorIcons viewHolder = null;
	private DocumentEditor documentEditor = null;
	private boolean allowEdit = true;
	private boolean protectionEnabled = false;
	private String documentId = null;
	private DocumentModel documentModel = null;
	private URL baseUrl = null;
	private URL pageUrl = null;
	private boolean useSpellcheck = true;
	private boolean useToolbar = true;
	private boolean useStatusBar = true;
	private String locale;
	private DocumentModel2 documentSource = null;
	private ClipboardManager clipboardManager = null;
	private LangBase langBase = null;

	private int zoomLevel = 21;
	private boolean suppressEvents = false;
	private boolean showRulers = true;
	private String dragMode = "DRAGNDROP";
	private String helpPage = null;
	private String defaultDictionary;
	private String platformName = null;
	private Frame ownerFrame = null;
	private ColorScheme colorScheme = null;
	private EditorModel selectionModel = null;
	private EditorView componentHost = null;
	private BlockLayout renderer = null;
	private LicenseManager progressDisplay = null;
	private boolean hasChanges = false;
	private boolean pendingChange = false;
	boolean inDialog = false;
	boolean enabled = true;
	boolean hasDocumentId = false;
	private boolean autoSpellCheck = false;
	/**
	 * Field initializers run in textual order before the constructor body, so this manager
	 * receives this while fields declared later, such as properties, are still unassigned.
	 */
	private LoadManager loadManager = new LoadManager(this);
	private String resolvedUrl;
	private String clipboardText;
	private String rootPath;
	private String outputFormat;
	private Properties properties = new Properties();
	EditorOptions cleanUpService = null;
	IUIProxy uiProxy = null;
	ActionTarget editorCore = null;
	String cachedBaseString;
	URL cachedUrl = null;
	String currentDictionary;
	Vector colorList;
	Vector<?> extraList;
	Vector bookmarkNames;
	Vector<?> tagList;
	Hashtable colorNames;
	/**
	 * Filled by initTagInfo from blockTags and inlineTags in the constructor, then extended by
	 * setTagInfo with entries whose keys are not already present.
	 */
	Hashtable tagInfo  = new Hashtable();
	Hashtable actionPlugins  = null;
	Hashtable dictionaryMap;
	Hashtable dictionaryLanguages;
	/**
	 * falseValue is the field behind getSpellCheckFlag and setSpellCheckFlag; it starts as
	 * Boolean.FALSE but holds whatever was last set.
	 */
	Boolean trueValue = Boolean.TRUE;
	Boolean falseValue = Boolean.FALSE;
	FontRegistry fontRegistry;
	Hashtable fontTable;
	String spellTarget;
	StyleSheet styleSheet;
	int maxHistory  = 20;
	boolean busy = false;
	boolean useTooltips  = true;
	boolean inMenu = false;
	boolean allowDrop  = true;

	InputHandler undoManager;
	boolean showMargins  = true;
	boolean readOnly  = false;
	boolean modalOpen  = false;

	String lastError = null;

	String currentLocale = null;
	/**
	 * Names are wrapped in underscores so a lookup matches whole names only: "_col_" is found,
	 * while "_colgroup_" is not, even though "col" is a prefix of it.
	 */
	private String voidTags  = "_isindex_basefont_input_col_area_img_param_br_hr_link_meta_base_frame_";
	/**
	 * Each block tag becomes a ResourceSpec whose third argument is true; inline tags get false,
	 * and setTagList also strips inline tags out of the tag list.
	 */
	private String[] blockTags  = { "address", "dir", "dl", "fieldset", "form", "isindex", "menu",
			"noframes", "noscript", "dd", "dt", "frameset", "tbody", "tfoot", "thead", "table",
			"tr", "td", "th", "link" };
	private String[] inlineTags  = { "abbr", "acronym", "basefont", "bdo", "big", "cite", "code",
			"dfn", "input", "kbd", "label", "q", "s", "samp", "select", "small", "textarea", "tt",
			"var", "area", "param", "base", "col", "colgroup", "frame", "meta", "map", "applet",
			"button", "del", "iframe", "ins", "object", "script" };

	
	/**
	 * Shared boxed Integer constants from 0 to 45, one per value.
	 */
	public static Integer ID_0  = new Integer(0);
	public static Integer ID_1  = new Integer(1);
	public static Integer ID_2  = new Integer(2);
	public static Integer ID_3  = new Integer(3);
	public static Integer ID_4  = new Integer(4);
	public static Integer ID_5  = new Integer(5);
	public static Integer ID_6  = new Integer(6);
	public static Integer ID_7  = new Integer(7);
	public static Integer ID_8  = new Integer(8);
	public static Integer ID_9  = new Integer(9);
	public static Integer ID_10  = new Integer(10);
	public static Integer ID_11  = new Integer(11);
	public static Integer ID_12  = new Integer(12);
	public static Integer ID_13  = new Integer(13);
	public static Integer ID_14  = new Integer(14);
	public static Integer ID_15  = new Integer(15);
	public static Integer ID_16  = new Integer(16);
	public static Integer ID_17  = new Integer(17);
	public static Integer ID_18  = new Integer(18);
	public static Integer ID_19  = new Integer(19);
	public static Integer ID_20  = new Integer(20);
	public static Integer ID_21  = new Integer(21);
	public static Integer ID_22  = new Integer(22);
	public static Integer ID_23  = new Integer(23);
	public static Integer ID_24  = new Integer(24);
	public static Integer ID_25  = new Integer(25);
	public static Integer ID_26  = new Integer(26);
	public static Integer ID_27  = new Integer(27);
	public static Integer ID_28  = new Integer(28);
	public static Integer ID_29  = new Integer(29);
	public static Integer ID_30  = new Integer(30);
	public static Integer ID_31  = new Integer(31);
	public static Integer ID_32  = new Integer(32);
	public static Integer ID_33  = new Integer(33);
	public static Integer ID_34  = new Integer(34);
	public static Integer ID_35  = new Integer(35);
	public static Integer ID_36  = new Integer(36);
	public static Integer ID_37  = new Integer(37);
	public static Integer ID_38  = new Integer(38);
	public static Integer ID_39  = new Integer(39);
	public static Integer ID_40  = new Integer(40);
	public static Integer ID_41  = new Integer(41);
	public static Integer ID_42  = new Integer(42);
	public static Integer ID_43  = new Integer(43);
	public static Integer ID_44  = new Integer(44);
	public static Integer ID_45  = new Integer(45);

	/**
	 * initTagInfo runs first so tagInfo already holds the built-ins before any setTagInfo call.
	 * The "object" plugin is created by reflection, and any exception leaves the plugin table
	 * without an "object" entry.
	 */
	public EditorSettings() {
		initTagInfo();
		actionPlugins = new Hashtable();
		try {
			// optional plugin; ignored when it is not available
			actionPlugins.put("object", Class.forName("com.dallator.eop.bean.custom.plugins.ObjectAction").newInstance());
		} catch (Exception ex) {
		}
	}
	
	public void putNamedTable(String tableName, Hashtable table) {
		namedTables.put(tableName, table);
	}

	public Hashtable getNamedTable(String tableName) {
		return (Hashtable)namedTables.get(tableName);
	}

	public void setUndoManager(InputHandler undoManager) {
		this.undoManager = undoManager;
	}

	public InputHandler getUndoManager() {
		return undoManager;
	}

	/**
	 * Returns null for a tag with no plugin. A registered object that is not a ComponentRenderer
	 * makes the cast throw ClassCastException.
	 */
	public ComponentRenderer getActionPlugin(String tag) {
		if (actionPlugins == null) {
			return null;
		}
		return (ComponentRenderer) actionPlugins.get(tag);
	}
	
	/**
	 * Creates the plugin through its no-argument constructor. If loading or construction fails
	 * with one of the caught exceptions, the trace is printed and any plugin already stored under
	 * that name stays in place.
	 */
	public void registerActionPlugin(String name, String className) {
		try {
			actionPlugins.put(name, Class.forName(className).newInstance());
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Stores into the useSpellcheck field; isDefaultDragMode reads the same field.
	 */
	public void setDefaultDragMode(boolean spellcheckFlag) {
		this.useSpellcheck = spellcheckFlag;
	}

	public boolean isDefaultDragMode() {
		return useSpellcheck;
	}

	/**
	 * Writes the useToolbar field, which isUseTooltips reads; setUseToolbar and isUseToolbar work
	 * on the useTooltips field instead.
	 */
	public void setUseTooltips(boolean useToolbar) {
		this.useToolbar = useToolbar;
	}

	public boolean isUseTooltips() {
		return useToolbar;
	}

	public void setUseStatusBar(boolean useStatusBar) {
		this.useStatusBar = useStatusBar;
	}

	public boolean isUseStatusBar() {
		return useStatusBar;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getLocale() {
		return locale;
	}

	public void setColorScheme(ColorScheme actionBridge) {
		this.colorScheme = actionBridge;
	}

	public ColorScheme getColorScheme() {
		return colorScheme;
	}

	public void setDocumentEditor(DocumentEditor resourceLoader) {
		this.documentEditor = resourceLoader;
	}

	public DocumentEditor getDocumentEditor() {
		return documentEditor;
	}

	public LangBase getLangBase() {
		return langBase;
	}

	public void setLangBase(LangBase langBase) {
		this.langBase = langBase;
	}

	public void setBaseUrl(URL baseUrl) {
		this.baseUrl = baseUrl;
	}

	public URL getBaseUrl() {
		return baseUrl;
	}

	public void setPageUrl(URL pageUrl) {
		this.pageUrl = pageUrl;
	}

	public URL getPageUrl() {
		return pageUrl;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}

	public ClipboardManager getClipboardManager() {
		return clipboardManager;
	}

	public void setClipboardManager(ClipboardManager optionsHolder) {
		this.clipboardManager = optionsHolder;
	}

	public DocumentModel2 getDocumentSource() {
		return documentSource;
	}

	public void setDocumentSource(DocumentModel2 documentSource) {
		this.documentSource = documentSource;
	}

	public EditorView getComponentHost() {
		return componentHost;
	}

	/**
	 * componentHost is assigned only here and cleared in dispose, so it always holds an
	 * EditSession or null, and the cast in getView holds.
	 */
	public void setEditSession(EditSession componentHost) {
		this.componentHost = componentHost;
	}

	public EditorModel getSelectionModel() {
		return selectionModel;
	}

	/** The caret and selection model (the same as getSelectionModel()). */
	public EditorModel getCaret() {
		return selectionModel;
	}

	/** The caret model, told where text is deleted while the spelling dialog checks. */
	public EditorModel getTracker() {
		return selectionModel;
	}

	/** The editing page (the same as getComponentHost()). */
	public EditSession getView() {
		return (EditSession) componentHost;
	}

	public EditSession getEditRecorder() {
		return getView();
	}

	/**
	 * Requires a view set through setEditSession; with none, getView returns null and this call
	 * throws NullPointerException.
	 */
	public void setUpdatesEnabled(boolean enabled) {
		getView().setUpdatesEnabled(enabled);
	}

	/** Whether typing is allowed only in the editable custom tags (custom tags editing only). */
	public boolean isProtectionEnabled() {
		return protectionEnabled;
	}

	public void setProtectionEnabled(boolean protectionEnabled) {
		this.protectionEnabled = protectionEnabled;
	}

	public void setSelectionModel(EditorModel pluginRegistry) {
		this.selectionModel = pluginRegistry;
	}

	public BlockLayout getRenderer() {
		return renderer;
	}

	public void setRenderer(BlockLayout imageCache) {
		this.renderer = imageCache;
	}

	/**
	 * Built on first request with an empty string when none was set; setProgressDisplay(null)
	 * makes the next call build a fresh one.
	 */
	public LicenseManager getProgressDisplay() {
		if (progressDisplay == null) {
			progressDisplay = new LicenseManager("");
		}
		return progressDisplay;
	}

	public void setProgressDisplay(LicenseManager progressDisplay) {
		this.progressDisplay = progressDisplay;
	}

	public boolean hasChanges() {
		return hasChanges;
	}

	public void setHasChanges(boolean hasChanges) {
		this.hasChanges = hasChanges;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Reads the locked state of colorScheme, so setColorScheme must have been called first; the
	 * same precondition holds for the delay, disabled and repaint-due methods further down.
	 */
	public boolean isEditSessionActive() {
		return colorScheme.isLocked();
	}

	public void setEditSessionActive(boolean editSessionActive) {
		colorScheme.setLocked(editSessionActive);
	}

	public String getBaseString() {
		return resolveBaseString();
	}

	public void setBaseString(String baseString) {
		setResolvedBase(baseString);
	}

	/**
	 * The URL is built once from baseUrl and the resolved base string. If construction fails, the
	 * trace is printed and null is returned, and because cachedUrl stays null the next call tries
	 * again. setResolvedBase clears the cache.
	 */
	public URL getCachedUrl() {
		if (cachedUrl != null) {
			return cachedUrl;
		}
		try {
			cachedUrl = new URL(baseUrl, resolveBaseString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cachedUrl;
	}

	/**
	 * Recomputes only while the cached string is null or empty. Not standalone: a working
	 * directory of /home/u/app gives "file:/home/u/app/", and the trailing slash makes relative
	 * names resolve inside that directory. Standalone with a null baseUrl leaves the cache null,
	 * so null is returned and the next call tries again.
	 */
	public String resolveBaseString() {
		if (cachedBaseString == null || cachedBaseString.length() == 0) {
			try {
				if (!isStandalone()) {
					// not standalone: use the current working directory as base
					try {
						File reference = new File("");
						String path = reference.getAbsolutePath().replace('\\', '/');
						cachedBaseString = new URL("file", "", path + "/").toString();
					} catch (Exception ex) {
					}
				} else {
					if (baseUrl != null) {
						cachedBaseString = baseUrl.toString();
					}
				}
			} catch (Exception ex) {
				if (baseUrl != null) {
					cachedBaseString = baseUrl.toString();
				}
			}
		}
		return cachedBaseString;
	}

	/**
	 * cachedUrl is cleared first so getCachedUrl rebuilds against the new base. Null or "" clears
	 * the string so resolveBaseString computes the default again. A base URL ending in
	 * ".../docs/page.html" with base "img/" gives ".../docs/img/"; a malformed value prints the
	 * trace and also clears it.
	 */
	public void setResolvedBase(String base) {
		cachedUrl = null;
		if (base == null || base.equals("")) {
			cachedBaseString = null;
			return;
		}
		try {
			cachedBaseString = new URL(baseUrl, base).toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			cachedBaseString = null;
		}
	}

	/**
	 * Filled on first request with thirteen colors, four of them built from packed RGB integers.
	 * Setting the list to null makes the next call rebuild these defaults.
	 */
	public Vector getColorList() {
		if (colorList == null) {
			colorList = new Vector();
			colorList.addElement(Color.black);
			colorList.addElement(Color.white);
			colorList.addElement(Color.red);
			colorList.addElement(new Color(128));
			colorList.addElement(Color.blue);
			colorList.addElement(Color.cyan);
			colorList.addElement(Color.yellow);
			colorList.addElement(Color.gray);
			colorList.addElement(Color.lightGray);
			colorList.addElement(new Color(8388608));
			colorList.addElement(new Color(8388736));
			colorList.addElement(Color.magenta);
			colorList.addElement(new Color(32768));
		}
		return colorList;
	}

	public void setColorList(Vector colorList) {
		this.colorList = colorList;
	}

	public Vector getExtraList() {
		if (extraList == null) {
			extraList = new Vector();
		}
		return extraList;
	}

	public void setExtraList(Vector extraList) {
		this.extraList = extraList;
	}

	public Vector getBookmarkNames() {
		if (bookmarkNames == null) {
			bookmarkNames = new Vector();
		}
		return bookmarkNames;
	}

	/**
	 * Duplicates are kept: adding "top" twice stores two entries, and removeBookmarkName removes
	 * only the first occurrence.
	 */
	public void addBookmarkName(String word) {
		if (bookmarkNames == null) {
			bookmarkNames = new Vector();
		}
		bookmarkNames.addElement(word);
	}

	public void removeBookmarkName(String word) {
		if (bookmarkNames == null || word == null) {
			return;
		}
		bookmarkNames.removeElement(word);
	}

	/** A deleted link's target leaves the list of the document's link names. */
	public void removeLink(String url) {
		removeBookmarkName(url);
	}

	public void clearBookmarkNames() {
		if (bookmarkNames != null) {
			bookmarkNames.removeAllElements();
		}
	}

	/**
	 * Requires the list to exist (add, get or clear-free creation first); the replacement is
	 * appended at the end even when search was not in the list.
	 */
	public void renameBookmark(String search, String replacement) {
		bookmarkNames.removeElement(search);
		bookmarkNames.addElement(replacement);
	}

	public void setColorNames(Hashtable colorNames) {
		this.colorNames = colorNames;
	}

	/**
	 * Returns null, not an empty enumeration, when no color names were set.
	 */
	public Enumeration getColorNameKeys() {
		if ( colorNames != null ) { 
		  return colorNames.keys();
		} 
		return null;
	}
	
  public String getColorName(Color color) {
		return (colorNames != null)? (String)colorNames.get(color): null;
	}

	/**
	 * The dictionary name from resolveDictionary is the key into dictionaryMap; null when no map
	 * is set or the name has no file.
	 */
	public String getCurrentDictionaryFile() {
		if (dictionaryMap != null) {
			return (String) dictionaryMap.get(resolveDictionary());
		}
		return null;
	}

	public void setDefaultDictionary(String dictionaryName) {
		this.defaultDictionary = dictionaryName;
	}

	/**
	 * A "spelldlgdictionary" entry in the properties overrides the default dictionary name.
	 */
	public String resolveDictionary() {
		if (getProperties().getProperty("spelldlgdictionary") != null) {
			return getProperties().getProperty("spelldlgdictionary");
		} else {
			return defaultDictionary;
		}
	}

	public Boolean getSpellCheckFlag() {
		return falseValue;
	}

	public void setSpellCheckFlag(Boolean flag) {
		this.falseValue = flag;
	}

	public void setFontRegistry(FontRegistry fontRegistry) {
		this.fontRegistry = fontRegistry;
	}

	/**
	 * Built on first request with three logical font families, each with its list of fallback face
	 * names.
	 */
	public FontRegistry getFontRegistry() {
		if (fontRegistry == null) {
			fontRegistry = new FontRegistry();
			fontRegistry.addFont(new FontEntry("SansSerif", "SansSerif",
					"Arial, Helvetica, Helv, Sans Serif"));
			fontRegistry.addFont(new FontEntry("Serif", "Serif",
					"Times New Roman, Times Roman, Times, Serif"));
			fontRegistry.addFont(new FontEntry("Monospaced", "Monospaced",
					"Courier, Courier New, Monospace"));
		}
		return fontRegistry;
	}

	/**
	 * The caller's vector becomes tagList and has inline tags removed from it in place. Iteration
	 * runs over a clone so the removals do not disturb the enumeration: ["p", "code", "div"] ends
	 * as ["p", "div"]. A null list throws NullPointerException.
	 */
	public void setTagList(Vector list) {
		this.tagList = list;
		Enumeration elements = ((Vector) list.clone()).elements();
		// remove inline if present
		while (elements.hasMoreElements()) {
			Object element = elements.nextElement();
			if (element instanceof String) {
				String tag = (String) element;
				for (int i = 0; i < inlineTags.length; i++) {
					if (tag.equals(inlineTags[i])) {
						list.removeElement(element);
					}
				}
			}
		}
	}

	public Vector getTagList() {
		return tagList;
	}

	public void setOwnerFrame(Frame ownerFrame) {
		this.ownerFrame = ownerFrame;
	}

	/**
	 * The cached frame is reused only while it is showing and contains the host component;
	 * otherwise the parents of the component are walked up to the first Frame. With no enclosing
	 * Frame a new, unshown Frame is cached, so the next call searches again. Requires a host
	 * component.
	 */
	public Frame getOwnerFrame() {
		// look up tree to find enclosing frame
		if (ownerFrame == null || !ownerFrame.isShowing()
				|| !ownerFrame.isAncestorOf(componentHost.getComponent())) {
			Frame frame = null;
			Frame f = new Frame();
			Container c = componentHost.getComponent().getParent();
			while (!f.getClass().isInstance(c) && c != null) {
				c = c.getParent();
				if (c == null) {
					break;
				}
			}
			frame = (c != null) ? (Frame) c : f;
			this.ownerFrame = frame; // cache to save search
		}
		return ownerFrame;
	}

	/**
	 * A tag is marked closing when it appears in voidTags: inline "col" and block "link" are
	 * marked, while "colgroup" is not.
	 */
	private void initTagInfo() {
		for (int i = 0; i < blockTags.length; i++) {
			boolean closing = false;
			if (voidTags.indexOf("_" + blockTags[i] + "_") != -1) {
				closing = true;
			}
			tagInfo.put(blockTags[i], new ResourceSpec(blockTags[i], closing, true));
		}
		for (int i = 0; i < inlineTags.length; i++) {
			boolean closing = false;
			if (voidTags.indexOf("_" + inlineTags[i] + "_") != -1) {
				closing = true;
			}
			tagInfo.put(inlineTags[i], new ResourceSpec(inlineTags[i], closing, false));
		}
	}

	/**
	 * A clone of the given table is kept as originalTable. Only keys not already present are
	 * added, so built-in and earlier entries win over later ones. Keys must be Strings or the cast
	 * throws.
	 */
	public void setTagInfo(Hashtable tags) {
		originalTable = (Hashtable) tags.clone();
		Enumeration keys = tags.keys();
		int cnt = 0;
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (tagInfo.containsKey(key)) {
				continue;
			}
			tagInfo.put(key, tags.get(key));
		}
	}

	public Hashtable getTagInfo() {
		return tagInfo;
	}

	/**
	 * The limit is stored as the colorScheme delay, and getHistoryCount reads that delay back.
	 */
	public void setHistoryLimit(long ms) {
		colorScheme.setDelay(ms);
	}

	public long getHistoryCount() {
		return colorScheme.getDelay();
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setSuppressEvents(boolean suppressEvents) {
		this.suppressEvents = suppressEvents;
	}

	public boolean isSuppressEvents() {
		return suppressEvents;
	}

	public void setRepaintDisabled(boolean ruler) {
		colorScheme.setDisabled(ruler);
	}

	public boolean isRepaintDisabled() {
		return colorScheme.isDisabled();
	}

	public boolean checkHistory(long time) {
		return colorScheme.isRepaintDue(time);
	}

	/**
	 * busy, busyFlag and runningFlag are read and written under this object's monitor, so a change
	 * made on one thread is seen by the others.
	 */
	public synchronized boolean isBusy() {
		return busy;
	}

	public synchronized void setBusy(boolean busy) {
		this.busy = busy;
	}

	public void setUseToolbar(boolean useToolbar) {
		this.useTooltips = useToolbar;
	}

	public boolean isUseToolbar() {
		return useTooltips;
	}

	public void setModalOpen(boolean modalOpen) {
		this.modalOpen = modalOpen;
	}

	public boolean isModalOpen() {
		return modalOpen;
	}

	/** Checks a page before the document loads it. */
	public LoadManager getLoadManager() {
		return loadManager;
	}

	/** The user name and password documents are fetched with (config webdav for documents), or null. */
	public String getUserName() {
		// Null when no "LOAD" table was stored; otherwise its "username" value, which may itself
		// be null.
		return getNamedTable("LOAD") == null ? null : (String) getNamedTable("LOAD").get("username");
	}

	public String getPassword() {
		return getNamedTable("LOAD") == null ? null : (String) getNamedTable("LOAD").get("userpassword");
	}

	/** The bottom margin of a paragraph that sets none: the layout draws no margin of its own. */
	public int getDefaultParagraphMarginBottom() {
		return 0;
	}

	// releases the references held by these settings
	public void dispose() {
		actionMap = null;
		cleanUpService = null;
		clipboardManager = null;
		dtdObject = null;
		langBase = null;
		// The undo handler and the renderer are disposed, and the document source released, before
		// their references are dropped.
		if (undoManager != null) {
			undoManager.dispose();
			undoManager = null;
		}
		documentModel = null;
		if (documentSource != null) {
			documentSource.release();
		}
		documentSource = null;
		clipboardManager = null;
		langBase = null;
		ownerFrame = null;
		colorScheme = null;
		if (componentHost != null) {
			componentHost = null;
		}
		selectionModel = null;
		if (renderer != null) {
			renderer.dispose();
			renderer = null;
		}
		if (documentModel != null) {
			documentModel.dispose();
			documentModel = null;
		}
		progressDisplay = null;
		colorList = null;
		extraList = null;
		documentEditor = null;
		componentHost = null;
		renderer = null;
		if (styleSheet != null) {
			styleSheet.clear();
			styleSheet = null;
		}
		// The DTD's tables are emptied in place, so any other holder of the same DTD object also
		// sees them empty.
		if (dtdObject != null) {
			if (((DTD) dtdObject).elements != null) {
				((DTD) dtdObject).elements.clear();
			}
			if (((DTD) dtdObject).entities != null) {
				((DTD) dtdObject).entities.clear();
			}
			if (((DTD) dtdObject).externalDTDs != null) {
				((DTD) dtdObject).externalDTDs.clear();
			}
			if (((DTD) dtdObject).items != null) {
				((DTD) dtdObject).items.clear();
			}
			if (((DTD) dtdObject).notations != null) {
				((DTD) dtdObject).notations.clear();
			}
		}
		if (uiProxy != null) {
			uiProxy = null;
		}
		colorScheme = null;
	}

	public void setDocumentModel(DocumentModel documentModel) {
		this.documentModel = documentModel;
	}

	public DocumentModel getDocumentModel() {
		return documentModel;
	}

	/** The edit history (the same as getDocumentModel()). */
	public DocumentModel getHistory() {
		return documentModel;
	}

	public StyleSheet getStyleSheet() {
		if (styleSheet == null) {
			styleSheet = new StyleSheet();
		}
		return styleSheet;
	}

	/** The style sheet of the document (the same as getStyleSheet()). */
	public StyleSheet getStyleManager() {
		return getStyleSheet();
	}

	public void setStyleSheet(StyleSheet canvasBuffer) {
		this.styleSheet = canvasBuffer;
	}

	public void setTooltipsFlag(boolean flag) {
		this.allowDrop = flag;
	}

	public boolean isAllowDrop() {
		return allowDrop;
	}

	public void setAllowEdit(boolean allowEdit) {
		this.allowEdit = allowEdit;
	}

	public boolean isAllowEdit() {
		return allowEdit;
	}

	public void setInDialog(boolean inDialog) {
		this.inDialog = inDialog;
	}

	public boolean isInDialog() {
		return this.inDialog;
	}

	public boolean isInMenu() {
		return inMenu;
	}

	public void setInMenu(boolean inMenu) {
		this.inMenu = inMenu;
	}

	public boolean isPendingFlag() {
		return pendingFlag;
	}

	public void setPendingFlag(boolean pendingFlg) {
		this.pendingFlag = pendingFlg;
	}

	public Hashtable getDictionaryMap() {
		return dictionaryMap;
	}

	public void setDictionaryMap(Hashtable dictionaryMap) {
		this.dictionaryMap = dictionaryMap;
	}

	public Hashtable getDictionaryLanguages() {
		return dictionaryLanguages;
	}

	public void setDictionaryLanguages(Hashtable dictionaryLanguages) {
		this.dictionaryLanguages = dictionaryLanguages;
	}

	public boolean isAutoSpellCheck() {
		return autoSpellCheck;
	}

	/**
	 * Looks up the language list by defaultDictionary, not by the property override used by
	 * resolveDictionary, and returns its first element.
	 */
	public String getDictionaryFirst() {
		if (dictionaryLanguages != null && dictionaryLanguages.get(defaultDictionary) != null) {
			return (String) ((Vector) dictionaryLanguages.get(defaultDictionary)).elementAt(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns the second element of the same list; a list with fewer than two entries makes
	 * elementAt throw ArrayIndexOutOfBoundsException.
	 */
	public String getDictionarySecond() {
		if (dictionaryLanguages != null && dictionaryLanguages.get(defaultDictionary) != null) {
			return (String) ((Vector) dictionaryLanguages.get(defaultDictionary)).elementAt(1);
		} else {
			return null;
		}
	}

	/**
	 * The document editor is told only when the value changes, so setting the same value twice
	 * triggers no reload; a change requires a document editor to be set.
	 */
	public void setAutoSpellCheck(boolean inSearch) {
		if (this.autoSpellCheck != inSearch) {
			documentEditor.setSpellDictionaryWith(inSearch, getCurrentDictionaryFile(), false);

		}
		this.autoSpellCheck = inSearch;
	}

	public boolean hasDocumentId() {
		return hasDocumentId;
	}

	/**
	 * The flag becomes true even when documentId is null, so hasDocumentId records that a call was
	 * made, not that an id exists.
	 */
	public void setDocumentId(String documentId) {
		this.hasDocumentId = true;
		this.documentId = documentId;
	}

	public String getDocumentId() {
		return documentId;
	}

	/**
	 * Passes the limit on to the document model, which must already be set.
	 */
	public void setMaxHistory(int maxHistory) {
		this.maxHistory = maxHistory;
		documentModel.setMaxHistory(maxHistory);
	}

	public int getMaxHistory() {
		return maxHistory;
	}

	public void setSpellTarget(String spellTarget) {
		this.spellTarget = spellTarget;
	}

	public String getSpellTarget() {
		return spellTarget;
	}

	public Hashtable getFontTable() {
		return fontTable;
	}

	public void setFontTable(Hashtable fontTable) {
		this.fontTable = fontTable;
	}

	public String getHelpPage() {
		return helpPage;
	}

	public void setHelpPage(String helpPage) {
		this.helpPage = helpPage;
	}

	public void setViewHolder(EditorIcons viewHolder) {
		this.viewHolder = viewHolder;
	}

	public EditorIcons getViewHolder() {
		return getIcons();
	}

	/** The icons of the page, loaded when first asked for. */
	public EditorIcons getIcons() {
		if (viewHolder == null && componentHost != null && componentHost.getComponent().isDisplayable()) { // its images need a shown component
			viewHolder = new EditorIcons(componentHost.getComponent(), getBaseUrl());
		}
		return viewHolder;
	}

	public synchronized boolean isBusyFlag() {
		return busyFlag;
	}

	public synchronized void setBusyFlag(boolean busyFlag) {
		this.busyFlag = busyFlag;
	}

	public synchronized boolean isRunningFlag() {
		return runningFlag;
	}

	public synchronized void setRunningFlag(boolean runningFlag) {
		this.runningFlag = runningFlag;
	}

	public boolean wasModified() {
		return wasModified;
	}

	public void setWasModified(boolean wasModified) {
		this.wasModified = wasModified;
	}

	public String getPlatformName() {
		return platformName;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}

	public void setCleanUpService(EditorOptions fontSettings) {
		this.cleanUpService = fontSettings;
	}

	public EditorOptions getCleanUpService() {
		return cleanUpService;
	}

	public void setUIProxy(IUIProxy uiProxy) {
		this.uiProxy = uiProxy;
	}

	public IUIProxy getUIProxy() {
		return uiProxy;
	}

	public void setEditorCore(ActionTarget editorCore) {
		this.editorCore = editorCore;
	}

	public ActionTarget getEditorCore() {
		return editorCore;
	}

	public void setShowRulers(boolean showRulers) {
		this.showRulers = showRulers;
	}

	public boolean isShowRulers() {
		return showRulers;
	}

	public void setDragMode(String dragMode) {
		this.dragMode = dragMode;
	}

	public String getDragMode() {
		return dragMode;
	}

	public void setClipboardText(String clipboardText) {
		this.clipboardText = clipboardText;
	}

	public String getClipboardText() {
		return clipboardText;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
	
	/**
	 * Resolved against baseUrl as in setResolvedBase; null, "" or a malformed value leaves
	 * resolvedUrl null.
	 */
	public void setResolvedUrl(String url) {
		resolvedUrl = null;
		if (url == null || url.equals("")) {
			resolvedUrl = null;
			return;
		}
		try {
			resolvedUrl = new URL(baseUrl, url).toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			resolvedUrl = null;
		}
	}

	public String getResolvedUrl() {
		return resolvedUrl;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	/**
	 * The getElementKeys call casts to DTD, so any other object type throws ClassCastException
	 * after the field has already been assigned; its result is discarded.
	 */
	public void setDtdObject(Object object) {
		this.dtdObject = object;
		getElementKeys();
	}

	public Object getDtdObject() {
		return dtdObject;
	}

	public void setListItems(Vector listItems) {
		this.listItems = listItems;
	}

	public Vector getListItems() {
		return listItems;
	}

	public Hashtable getOriginalTable() {
		return originalTable;
	}

	protected Object getKeyAction(KeyStroke ks) {
		return this.keyInputMap.get(ks);
	}

	/**
	 * Returns the recorded shortcut only while the input map still maps that keystroke back to
	 * this action. If ctrl-B was recorded for "bold" but later rebound to "italic", null is
	 * returned.
	 */
	protected KeyStroke getKeyStrokeFor(Object actionName) {
		Object object = this.shortcutByAction.get(actionName);
		if (object != null && keyInputMap.get((KeyStroke) object) != null
				&& keyInputMap.get((KeyStroke) object).equals(actionName)) {
			return this.shortcutByAction.get(actionName);
		}
		return null;
	}

	public void bindKey(KeyStroke ks, Object actionName, boolean removeOldBinding) {
		this.bindKeyWithDefault(ks, actionName, removeOldBinding, false);
	}

	/**
	 * With action true this is a default binding: it does nothing if the key is already bound,
	 * keeps an action's existing shortcut, and binds only when the Action's "defaultshortcut"
	 * value is null or TRUE. With removeOldBinding, the action that currently owns the key loses
	 * its recorded shortcut. Only default bindings that end up in the map are added to
	 * activeShortcuts; any other call removes the key from it.
	 */
	public void bindKeyWithDefault(KeyStroke ks, Object actionName,
			boolean removeOldBinding, boolean action) {
		if (action && this.keyInputMap.get(ks) != null) {
			return;
		}
		if (removeOldBinding) {
			// Hashtable.contains tests values, so this asks whether ks is already some action's
			// recorded shortcut.
			if (this.shortcutByAction.contains(ks)) {
				if (this.keyInputMap.get(ks) != null) {
					this.shortcutByAction.remove(this.keyInputMap.get(ks));
				}
			}
			if (action && this.shortcutByAction.containsKey(actionName)) {
				// the action keeps its existing shortcut
			} else {
				if (this.getActionFor(actionName) != null && action) { 
					Boolean b = (Boolean) this.getActionFor(actionName).getValue("defaultshortcut");
					if (b == null || (b != null && b.booleanValue() == true)) {
						this.shortcutByAction.put(actionName, ks);
					}
				} else {
					this.shortcutByAction.put(actionName, ks);
				}
			}
		}

		if (this.getActionFor(actionName) != null && action) {
			Boolean b = (Boolean) this.getActionFor(actionName).getValue("defaultshortcut");
			if (b == null || (b != null && b.booleanValue() == true)) {
				this.keyInputMap.put(ks, actionName);
			}
		} else {
			this.keyInputMap.put(ks, actionName);
		}

		if (action && this.keyInputMap.get(ks) != null) {
			activeShortcuts.add(ks);
		} else {
			activeShortcuts.remove(ks);
		}
	}

	public boolean isKeyActive(KeyStroke ks) {
		return activeShortcuts.contains(ks);
	}

	/**
	 * Acts only on keys in activeShortcuts, so keys bound through bindKey, which drops them from
	 * that list, are left untouched. The recorded shortcut is removed only when it is this same
	 * keystroke.
	 */
	public void unbindKey(KeyStroke ks, Object actionName) {
		// unbind the original key stroke, and remove the action binding if there is one
		if (this.isKeyActive(ks)) {
			this.keyInputMap.remove(ks);
			if (this.shortcutByAction.containsKey(actionName)
					&& this.shortcutByAction.get(actionName).equals(ks)) {
				this.shortcutByAction.remove(actionName);
			}
			activeShortcuts.remove(ks);
		}
	}

	public Action getActionFor(Object aName) {
		return this.actionMap.get(aName);
	}

	public void putAction(Object name, Action action) {
		this.actionMap.put(name, action);
	}

	protected ActionMap getActionMap() {
		return actionMap;
	}

	public void setTemplateHtmlSource(String templateHtml) {
		this.templateHtml = templateHtml;
	}

	/**
	 * Loads template.html from beside this class through the document editor on first request. On
	 * any failure, including a missing resource, the trace is printed, null is returned, and the
	 * next call tries again.
	 */
	public String getTemplateHtml() {
		if (templateHtml == null) {
			try {
				URL templateUrl = EditorSettings.class.getResource("template.html");
				templateHtml = getDocumentEditor().fetchRemoteText(templateUrl.toString(), null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return templateHtml;
	}

	/**
	 * Returns null on any failure instead of throwing.
	 */
	public String loadResource(String name) {
		try {
			return documentEditor.fetchRemoteText(name, null);
		} catch (Exception ex) {
			return null;
		}
	}

	public boolean isLeadingEnabled() {
		return showMargins;
	}

	public void setLeadingEnabled(boolean showMargins) {
		this.showMargins = showMargins;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Returns the key set of the DTD's element table, which follows later changes to that table;
	 * null when no DTD is set.
	 */
	public Collection getElementKeys() {
		return dtdObject == null ? null : ((DTD) dtdObject).elements.keySet();
	}

	public void setStylesheetUrl(URL stylesheetUrl) {
		this.stylesheetUrl = stylesheetUrl;
	}

	public URL getStylesheetUrl() {
		return stylesheetUrl;
	}

	/** The base URLs that images and style sheet URLs of the document are resolved against. */
	public List getDocumentWords() {
		return documentSource.getUrlIndex().lookup(getCachedUrl());
	}

	public void setShowHints(boolean showHints) {
		this.showHints = showHints;
	}

	public boolean isShowHints() {
		return showHints;
	}
	
	public boolean isStandalone() {
		return standalone;
	}
	
	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
	}

	/**
	 * getEditorName reads the currentLocale field and getCurrentLocale reads lastError; the two
	 * setters below write the same two fields.
	 */
	public String getEditorName() {
		return currentLocale;
	}

	public String getCurrentLocale() {
		return lastError;
	}

	public void setEditorName(String string) {
		currentLocale = string;
	}

	public void setCurrentLocale(String string) {
		lastError = string;
	}
}
