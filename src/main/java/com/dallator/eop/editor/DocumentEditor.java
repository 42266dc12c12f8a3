package com.dallator.eop.editor;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

import com.dallator.eop.editor.css.HtmlTokenizer;
import com.dallator.eop.editor.css.MarkupTag;
import com.dallator.eop.editor.document.CharElement;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.EditRecord;
import com.dallator.eop.editor.document.ElementType;
import com.dallator.eop.editor.document.ImageElement2;
import com.dallator.eop.editor.document.FontAttributes;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.JwDocumentSelection;
import com.dallator.eop.editor.document.LinkElement;
import com.dallator.eop.editor.document.TableElement;
import com.dallator.eop.editor.document.WordTokenizer;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.style.StyleSheet;
import com.dallator.eop.editor.html.HtmlConstants;
import com.dallator.eop.editor.html.TableOperation;
import com.dallator.eop.editor.layout.TableSetRenderer;
import com.dallator.eop.editor.options.BorderStyle;
import com.dallator.eop.editor.options.EditorOptions;
import com.dallator.eop.editor.options.FontRegistry;
import com.dallator.eop.editor.options.SettingsAdapter;
import com.dallator.eop.editor.util.FindReplacer;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.TextLoader;
import com.dallator.eop.editor.util.TextUtils;
import com.pritevex.suggest.SpellCheckResult;
import com.pritevex.suggest.SuggestionList;

/**
 The host and controller of one editor page. EditSession creates it over the page's
 EditorSettings, HtmlDocument and view; the bean reaches it as the host
 (EditorComponent.getCursorModel(), app.getHost()) and as the controller
 (app.getDataModel() = getEditorModel()). Commands run on the document, which records
 its own undo edits, and the resulting record is applied to the view.
*/

public class DocumentEditor {

	/*-------------------------------------------------------------------------------*/
	private final EditorSettings s;
	private final HtmlDocument d;
	private final EditorView v;

	/** -1, or 0 when the source view must take the document as changed. */
	public int dirtyLevel = -1;

	/** Document limit set by the configuration (<documentcount>). */
	public static class DocumentCounter {
		public Integer limit = null;
		public boolean enforceLimit = false;
	}

	private final DocumentCounter documentCounter = new DocumentCounter();
	private String defaultCharset = "UTF-8", imageBase, dtdBase, fontSizeUnit = "pt", rowHeight;
	private boolean exportAsNumerical, nbspFill, tableNbspFill, oldFontStyleMode, smartIndent = true;
	private boolean validationEnabled, validationMode, overrideDoctype, customTagsOnly, anchorLeafMode;
	private boolean alternateEnterKey, bodyOnly, option, autoRefresh = true, showAllChars, insertRestricted;
	private Object contextMenu;
	private Vector commands = new Vector();

	private SpellCheckThread spellThread;
	private final Vector ignoredRanges = new Vector();
	private int checkedCount;
	private SpellCheckResult checker;
	private String checkerFile;

	public DocumentEditor(EditorSettings settings, HtmlDocument document, EditorView view) {
		s = settings;
		d = document;
		v = view;
		s.setDocumentEditor(this);
	}

	/*-------------------------------------------------------------------------------*/
	/* the caret model and the edit cycle */

	private EditorModel m() {
		return s.getSelectionModel();
	}

	private DocumentModel history() {
		return s.getDocumentModel();
	}

	/** Applies the record of a command to the view and closes its history entry. */
	private EditRecord apply(EditRecord rec) {
		if (rec != null) {
			v.applyEdit(rec, true, true, false);
		}
		history().commit();
		return rec;
	}

	private void apply(EditRecord[] recs) {
		if (recs == null) v.updateLayout(); // the range was wrapped anew (indent gives no records): lay it all out
		for (int i = 0; recs != null && i < recs.length; i++) {
			apply(recs[i]);
		}
	}

	private static int lo(int a, int c) { return Math.min(a, c); }
	private static int len(int a, int c) { return Math.abs(c - a); }

	public DocumentEditor getEditorModel() { return this; }
	public ViewState getViewState() { return (ViewState) m(); }
	public DocumentEditor getDocumentInfo() { return this; }
	public boolean isModified() { return s.hasChanges(); }

	/*-------------------------------------------------------------------------------*/
	/* A. I/O, locale, encoding */

	public String fetchRemoteText(String url, String encoding) throws Exception {
		return TextLoader.loadText(s, url, encoding);
	}
	public String readContents(String url, String encoding) throws Exception { return fetchRemoteText(url, encoding); }
	public String readSource(String url, String encoding) throws Exception { return fetchRemoteText(url, encoding); }
	public String readUrl(String url, String encoding) throws Exception { return fetchRemoteText(url, encoding); }

	public LangBase loadLocale(String url) throws Exception { return new LangBase(s, url); }
	public LangBase parseLocale(String xml) throws Exception { return new LangBase(xml); }
	public void setLang(LangBase lang) { s.setLangBase(lang); }

	public String getDefaultCharset() { return defaultCharset; }

	/** Writes text for the given encoding: the characters it cannot hold (all non-ASCII when numerical
	    export is asked for by a charset of "ascii") become character references. */
	public static String encodeChars(String html, String encoding, String charset) {
		String cs = encoding != null && encoding.trim().length() > 0 ? encoding.trim() : charset;
		java.nio.charset.CharsetEncoder enc;
		try {
			enc = java.nio.charset.Charset.forName(cs).newEncoder();
		} catch (Exception e) {
			enc = java.nio.charset.StandardCharsets.UTF_8.newEncoder();
		}
		StringBuffer out = new StringBuffer(html.length());
		for (int i = 0; i < html.length(); i++) {
			int cp = html.codePointAt(i);
			String ch = new String(Character.toChars(cp));
			if (enc.canEncode(ch)) {
				out.append(ch);
			} else {
				out.append("&#").append(cp).append(';');
			}
			i += Character.charCount(cp) - 1;
		}
		return out.toString();
	}

	/** Writes the special characters of a text as entities; those the encoding (or else the charset) holds stay. */
	public static String encodeText(String html, String encoding, String charset) {
		return MarkupTag.escape(html, encoding != null && encoding.trim().length() > 0 ? encoding : charset, false);
	}

	public static String decodeText(String html) {
		return HtmlTokenizer.decodeEntities(html);
	}

	/*-------------------------------------------------------------------------------*/
	/* B. Content: HTML in and out */

	/** Replaces the document with the given HTML, read relative to base. */
	public void loadContent(String base, String html) throws Exception {
		history().setRecording(false);
		try {
			d.reset();
			EditRecord rec = d.loadHtml(base, html, true);
			if (rec != null) {
				v.setDocument(rec);
			}
		} finally {
			history().setRecording(true);
			history().clear();
		}
		s.setHasChanges(false);
		dirtyLevel = -1;
	}

	/** Loads a page as it is: UIProxy runs the load clean-up itself (cleanUpOnLoad) where cleanuponload asks for it. */
	public void setContent(String base, String html, boolean keepView, boolean clean) throws Exception {
		loadContent(base, html);
	}
	public void setDocument(String base, String html) throws Exception { loadContent(base, html); }

	/** Replaces the range between anchor and cursor with the given HTML. */
	public void insertHtml(int a, int c, String html) throws Exception {
		int p = lo(a, c);
		// one step of the history: undone, the inserted part goes and the replaced range comes back
		com.dallator.eop.editor.document.TreeNode2 undo = com.dallator.eop.editor.document.EditFactory.createEdit(2, 0, s, p, len(a, c), null);
		history().recordEdit(undo);
		if (len(a, c) > 0) {
			apply(d.deleteChars(p, len(a, c)));
		}
		apply(d.loadAt(extractBody(html), p)); // of a whole page, its body
		undo.setParentData(null);
		s.setHasChanges(true);
	}

	public void replaceSelection(String html) throws Exception {
		insertHtml(m().getAnchor(), m().getCursor(), html);
	}

	/** Puts the markup of a whole element (a plug-in's, named name) in place of the range. */
	public void insertMarkup(int a, int c, String markup, String name) {
		try {
			insertHtml(a, c, markup);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Wraps the range in the custom tag, or puts the tag in its place when empty is "true". */
	public void insertCustomTag(int a, int c, String tag, String empty, String attrs) {
		String start = "<" + tag + (attrs != null && attrs.length() > 0 ? " " + attrs : "");
		insertMarkup(a, c, "true".equals(empty) ? start + " />"
				: start + ">" + (len(a, c) > 0 ? getMarkup(a, c) : "") + "</" + tag + ">", tag);
	}

	/** Wraps the range in the element written by start tag and attributes. */
	public boolean applyInlineElement(int a, int c, String start, String end, String attrs) {
		String tag = start.replaceAll("[<>/]", "").trim();
		int sp = tag.indexOf(' ');
		HtmlElement e = new HtmlElement(sp < 0 ? tag : tag.substring(0, sp));
		setAttributes(e, (sp < 0 ? "" : tag.substring(sp + 1)) + " " + (attrs != null ? attrs : ""));
		return apply(d.wrapInElement(lo(a, c), len(a, c), e, true)) != null;
	}

	private static void setAttributes(HtmlElement e, String attrs) {
		java.util.regex.Matcher mt = java.util.regex.Pattern
				.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(attrs);
		while (mt.find()) {
			String val = mt.group(3) != null ? mt.group(3) : mt.group(4) != null ? mt.group(4) : mt.group(5);
			e.getAttributes().setAttribute(mt.group(1).toLowerCase(), HtmlTokenizer.decodeEntities(val));
		}
	}

	/** The template text; a URL (EditorBean.setTemplate) setTemplateUrl has read already. */
	public void loadTemplate(String html) {
		if (html.indexOf('<') >= 0) s.setTemplateHtmlSource(html);
		if (d.isEmpty()) {
			try { loadContent(d.getBaseUrl(), getTemplate()); } catch (Exception e) { throw failed(e); }
		}
	}
	public String getTemplate() { return s.getTemplateHtml(); }
	public String getDefaultContent() { return s.getTemplateHtml(); }
	/** The template, given as its text (EditorBean.setTemplate) or as the URL to read it from. */
	public void setTemplateUrl(String url) throws Exception { s.setTemplateHtmlSource(url.indexOf('<') >= 0 ? url : TextLoader.loadText(s, url)); }

	/** The host's setters and loaders report a failure unchecked, as their callers expect. */
	private static RuntimeException failed(Exception e) {
		return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
	}

	public void clearDocument() {
		v.setDocument(d.clearDocument());
		history().clear();
	}

	/** The document as HTML, or the body part only; a range (start, length) gives that part. */
	public String getHtmlAt(boolean bodyOnly, Point range, String encoding) {
		String html = d.extractHtml(true, range == null ? null : new Point(range), false, false, null, null, null);
		if (bodyOnly && range == null) {
			html = extractBody(html);
		}
		return encoding != null ? encodeChars(html, encoding, defaultCharset) : html;
	}

	public String getSource(boolean bodyOnly, Point range, String encoding) { return getHtmlAt(bodyOnly, range, encoding); }

	public String getSelectedHtml(String encoding) {
		return getHtmlAt(true, new Point(lo(m().getAnchor(), m().getCursor()), len(m().getAnchor(), m().getCursor())), encoding);
	}

	public String getMarkup(int a, int c) {
		return d.extractHtml(true, new Point(lo(a, c), len(a, c)), false, false, null, null, null);
	}

	/** The HTML of the element around the caret. */
	public String getTextAround(String encoding) {
		HtmlElement e = getCurrentElement();
		if (e == null) return "";
		int a = lo(m().getAnchor(), m().getCursor()), b = a;
		while (a > 0 && e.includes(d.getCharacter(a - 1).getMarkup())) a--;
		while (b < d.getItemCount() - 1 && e.includes(d.getCharacter(b).getMarkup())) b++;
		return getHtmlAt(true, new Point(a, b - a), encoding);
	}

	/** Puts the given HTML in the tags of the element around the caret. */
	public String wrapSelectionHtml(String html) {
		HtmlElement e = getCurrentElement();
		if (e == null || e == d.getDomDocument().getBody()) {
			return html;
		}
		return e.buildStartTag().append(html).append("</").append(e.getTagName()).append('>').toString();
	}

	public String getHeadContent(String encoding) {
		String html = getHtmlAt(false, null, encoding);
		int hs = indexOfTag(html, "<head", 0), he = indexOfTag(html, "</head", 0);
		return hs < 0 || he < 0 ? "" : html.substring(html.indexOf('>', hs) + 1, he);
	}

	public void setHeadContent(String html) {
		d.loadPage(html);
		s.setHasChanges(true);
	}

	public String ensureHeadTag(String head) {
		return indexOfTag(head, "<head", 0) >= 0 ? head : "<head>" + head + "</head>";
	}

	private static int indexOfTag(String html, String tag, int from) {
		return html.toLowerCase().indexOf(tag, from);
	}

	/** Puts a body into the template page. */
	public String wrapInHtml(String body) {
		String page = getTemplate();
		if (page == null || TextUtils.findBodyStart(page) < 0) {
			return "<html><head></head><body>" + body + "</body></html>";
		}
		return page.substring(0, TextUtils.findBodyStart(page)) + body + page.substring(bodyEnd(page));
	}

	public String extractBody(String html) {
		int start = TextUtils.findBodyStart(html), end = bodyEnd(html);
		return start < 0 || end < start ? html : html.substring(start, end);
	}

	private static int bodyEnd(String html) {
		int end = indexOfLastTag(html, "</body");
		return end < 0 ? html.length() : end;
	}

	private static int indexOfLastTag(String html, String tag) {
		return html.toLowerCase().lastIndexOf(tag);
	}

	public String getText() { return d.getPlainText(); }
	public String getText(int start, int length) { return d.textBetween(start, length); }
	public Hashtable getStatistics() { return d.getStatistics(); }

	public String getStyleSheet() { return s.getStyleSheet().toString(); }

	/** Replaces the document's style sheet by the rules of a style sheet file (the bean's setStyleSheet). */
	public void loadFromUrl(String cssUrl) { loadWithFormat(cssUrl, true); }
	/** Adds the rules of a style sheet file to the document's style sheet (the bean's addStyleSheet). */
	public void loadWithFormat(String cssUri) { loadWithFormat(cssUri, false); }
	private void loadWithFormat(String cssUri, boolean replace) {
		String css;
		try { css = TextLoader.loadText(s, cssUri); } catch (Exception e) { throw failed(e); }
		if (replace) s.getStyleSheet().flushAll(); // once the file is read: one that fails leaves the sheet
		s.getStyleSheet().parseStyle(css);
		restyle();
	}
	/** Removes the document's style sheet (the bean's cleanStyleSheet). */
	public void resetDocument() {
		s.getStyleSheet().flushAll();
		restyle();
	}
	private void restyle() {
		com.dallator.eop.editor.document.DocumentEditor.applyStylesRecursively((HtmlElement) d.getDomDocument().getBody(),
				d.getDomDocument().getFontCache(), d.getDomDocument().getFontMetricsCache(), s);
		styleSheetChanged(new Vector());
	}
	/** Restyles the elements the named rules apply to and writes the style sheet into the head's style element. */
	private void styleSheetChanged(Vector selectors) {
		d.updateStyleSheet(selectors);
		HtmlElement style = ((HtmlElement) d.getDomDocument().getRoot()).getChildByTag("head").getChildByTag("style");
		if (style != null) {
			style.setTextContent(s.getStyleSheet().toString());
		}
		s.setHasChanges(true);
		v.refreshContent();
	}

	public boolean isValidPosition() { return d.isLoaded(); }
	public boolean isReady() { return d.isLoaded(); }
	public boolean isContentChanged() { return s.hasChanges(); }
	public boolean hasChanges() { return s.hasChanges(); }
	public void setDocumentChanged(boolean changed) { setModified(changed); }
	public void setModified(boolean changed) {
		s.setHasChanges(changed);
		dirtyLevel = changed ? 0 : -1;
	}

	/** Checks HTML against the DTD when validation is on: every tag must be declared or configured. */
	public void checkSource(String html, boolean on) throws Exception {
		if (!on || !validationEnabled || !(getDtd() instanceof com.wutka.dtd.DTD)) {
			return;
		}
		Hashtable elements = ((com.wutka.dtd.DTD) getDtd()).elements;
		java.util.regex.Matcher mt = java.util.regex.Pattern.compile("<([a-zA-Z][\\w:.-]*)").matcher(html);
		while (mt.find()) {
			String tag = mt.group(1);
			if (!elements.containsKey(tag.toLowerCase()) && !elements.containsKey(tag.toUpperCase())
					&& (s.getTagInfo() == null || !s.getTagInfo().containsKey(tag.toLowerCase()))) {
				throw new Exception("Element \"" + tag + "\" is not declared in the DTD");
			}
		}
	}
	public void runSpellCheck(String html, boolean on) throws Exception { checkSource(html, on); }

	/** Offset of the caret in the HTML source text, or -1. */
	public int findMarkerPosition(String html) {
		String mark = "\u0001caret\u0001";
		String marked = d.extractHtml(true, new Point(m().getCursor(), 0), false, false, mark, null, null);
		return marked == null ? -1 : marked.indexOf(mark);
	}

	public String getSourceName() { return d.getBaseUrl(); }
	/** Commands the source view takes over (UNDO, REDO): they stay available in every context. */
	public void addCommand(String name) { commands.addElement(name); }

	/*-------------------------------------------------------------------------------*/
	/* C. Paths, configuration, flags */

	public String getCodeBase() { return s.getBaseUrl() == null ? null : s.getBaseUrl().toString(); }
	public void setCodeBase(String url) { try { s.setBaseUrl(new URL(url)); } catch (Exception e) { throw failed(e); } }
	public void setDocumentBase(String url) { try { s.setPageUrl(new URL(url)); } catch (Exception e) { throw failed(e); } }
	public String getBase() { return s.getBaseString(); }
	public void setBase(String base) { s.setBaseString(base); }
	public void setBaseHref(String href) { s.setResolvedUrl(href); }
	public String getImageBase() { return imageBase; }
	public void setImageBase(String url) { imageBase = url; }
	public String getDtdBase() { return dtdBase; }

	/** Reads the DTD that validation and the attribute editors use; with no url the bundled XHTML 1.0 Transitional one. */
	public void setDtdBase(String url) {
		dtdBase = url;
		try {
			String dtd = url != null ? url : String.valueOf(DocumentEditor.class.getResource("xhtml1-transitional.dtd"));
			s.setDtdObject(new com.wutka.dtd.DTDParser(new StringReader(TextLoader.loadText(s, dtd))).parse());
		} catch (Exception e) { throw failed(e); }
	}

	public Object getDtd() {
		if (s.getDtdObject() == null) {
			setDtdBase(dtdBase);
		}
		for (Enumeration e = getMap() == null ? null : getMap().keys(); e != null && e.hasMoreElements();) {
			declare((String) e.nextElement(), null);
		}
		return s.getDtdObject();
	}

	/** Declares a tag the DTD lacks (a custom tag) with the attributes of span and the given ones, for the attribute editors. */
	private void declare(String name, Hashtable attrs) {
		Hashtable elements = ((com.wutka.dtd.DTD) s.getDtdObject()).elements;
		if (name == null || elements.containsKey(name)) {
			return;
		}
		com.wutka.dtd.DTDElement e = new com.wutka.dtd.DTDElement(name);
		e.attributes.putAll(((com.wutka.dtd.DTDElement) elements.get("span")).attributes);
		for (Enumeration k = attrs == null ? null : attrs.keys(); k != null && k.hasMoreElements();) {
			com.wutka.dtd.DTDAttribute a = new com.wutka.dtd.DTDAttribute((String) k.nextElement());
			a.type = "CDATA";
			a.decl = com.wutka.dtd.DTDDecl.IMPLIED;
			e.attributes.put(a.name, a);
		}
		elements.put(name, e);
	}
	public Object getDtdObject() { return getDtd(); }
	public Object isShowToolbar() { return getDtd(); }

	public void setInlineTags(String tags) { setTagKinds(tags, false); }
	public void setBlockTags(String tags) { setTagKinds(tags, true); }

	/** Adds the configured custom tags to the tag table, as block or inline tags. */
	private void setTagKinds(String tags, boolean block) {
		Hashtable table = s.getOriginalTable() == null ? new Hashtable() : s.getOriginalTable();
		for (java.util.StringTokenizer st = new java.util.StringTokenizer(tags, " ,;"); st.hasMoreTokens();) {
			String tag = st.nextToken().toLowerCase();
			table.put(tag, new com.dallator.eop.editor.options.ResourceSpec(tag, false, block));
		}
		s.setTagInfo(table);
	}

	public Hashtable getMap() { return s.getOriginalTable(); }
	public Hashtable isEditable() { return s.getTagInfo(); }
	public void setMap(Hashtable map) { s.setTagInfo(map); }
	public Vector getList() { return s.getTagList(); }
	public void setRanges(Vector ranges) { s.setTagList(ranges); }
	public void setMaxUndoRedoSteps(int steps) { s.setMaxHistory(steps); }
	public int getMaxUndoRedoSteps() { return s.getMaxHistory(); }
	public int getUndoLimit() { return s.getMaxHistory(); }
	public String getStyleSheetURL() { return s.getStylesheetUrl() == null ? null : s.getStylesheetUrl().toString(); }
	/** Keeps the URL of a style sheet and loads its rules into the document's style sheet. */
	public void setStyleSheetURL(String url) throws Exception { s.setStylesheetUrl(new URL(url)); loadWithFormat(url); }
	public String getDragAction() { return s.getDragMode(); }
	public void setDragAction(String mode) { s.setDragMode(mode); }
	public void setDragAndDrop(boolean on) { s.setDefaultDragMode(on); }
	public void setFontRegistry(FontRegistry r) { s.setFontRegistry(r); }
	public FontRegistry getFontRegistry() { return s.getFontRegistry(); }
	public Properties getProperties() { return s.getProperties(); }
	public void setProperties(Properties p) { s.setProperties(p); }

	/** The user preferences kept in ~/.eop/editor.properties: loads them into the given set (a new
	    one when null) and saves the given set when it is not null. */
	public Properties loadProperties(Properties p) {
		java.io.File f = new java.io.File(System.getProperty("user.home"), ".eop" + java.io.File.separator + "editor.properties");
		try {
			if (p == null) {
				p = new Properties();
				if (f.exists()) {
					java.io.InputStream in = new java.io.FileInputStream(f);
					try { p.load(in); } finally { in.close(); }
				}
			} else {
				f.getParentFile().mkdirs();
				java.io.OutputStream out = new java.io.FileOutputStream(f);
				try { p.store(out, "edit-on preferences"); } finally { out.close(); }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}

	public void setSettingTable(String key, Hashtable table) { s.putNamedTable(key, table); }
	public Hashtable getSettingTable(String key) { return s.getNamedTable(key); }
	public Object getValue(String key) { return s.getActionPlugin(key); }
	public void putValue(String key, String className) { s.registerActionPlugin(key, className); }
	public ColorScheme getColorScheme() { return s.getColorScheme(); }
	public Frame getFrame() { return s.getOwnerFrame(); }
	public SettingsAdapter getDefaultStyle() { return new SettingsAdapter(s.getProgressDisplay()); }
	public void applyEditorSettings(EditorOptions cleanUp) { s.setCleanUpService(cleanUp); }
	public String id() { return s.getDocumentId(); }
	public void setFontSizeUnit(String unit) { fontSizeUnit = unit; }
	public String getFontSizeUnit() { return fontSizeUnit; }

	public void setExportAsNumerical(boolean b) { exportAsNumerical = b; defaultCharset = b ? "US-ASCII" : "UTF-8"; }
	public boolean isExportAsNumerical() { return exportAsNumerical; }
	public void setNbspFill(boolean b) { nbspFill = b; }
	public boolean isNbspFill() { return nbspFill; }
	public void setTableNbspFill(boolean b) { tableNbspFill = b; }
	public boolean isTableNbspFill() { return tableNbspFill; }
	public void setOldFontStyleMode(boolean b) { oldFontStyleMode = b; }
	public boolean getOldFontStyleMode() { return oldFontStyleMode; }
	public void setSmartIndent(boolean b) { smartIndent = b; }
	public boolean isSmartIndent() { return smartIndent; }
	public void setValidationEnabled(boolean b) { validationEnabled = b; }
	public void setValidationMode(boolean b) { validationMode = b; }
	public boolean getValidationMode() { return validationMode; }
	public void setOverrideDoctype(boolean b) { overrideDoctype = b; }
	public void setCustomTagsEditingOnly(boolean b) { customTagsOnly = b; insertRestricted = b; s.setProtectionEnabled(b); }
	public boolean isAnchorLeafMode() { return anchorLeafMode; }
	public void setAlternateEnterKey(boolean b) { alternateEnterKey = b; }
	public boolean isAlternateEnterKey() { return alternateEnterKey; }
	public void setBodyOnly(boolean b) { bodyOnly = b; }
	public boolean isBodyOnly() { return bodyOnly; }
	public void setOption(boolean b) { option = b; }
	public void setAutoRefresh(boolean b) { autoRefresh = b; }
	public void setRowHeight(String mode) { rowHeight = mode; }
	public String getConfig() { return getCookie(); }

	/** The cookies of the page the editor is on, for requests to its server. */
	public String getCookie() {
		try {
			java.net.CookieHandler h = java.net.CookieHandler.getDefault();
			java.util.List c = h == null || s.getPageUrl() == null ? null
					: (java.util.List) h.get(s.getPageUrl().toURI(), new java.util.HashMap()).get("Cookie");
			return c == null || c.isEmpty() ? null : String.join("; ", c);
		} catch (Exception e) {
			return null;
		}
	}
	public DocumentCounter getDocumentCounter() { return documentCounter; }
	public InputMap getKeyMap() { return s.keyInputMap; }
	public boolean canLoad() {
		return documentCounter.limit == null || !documentCounter.enforceLimit || documentCounter.limit.intValue() > 0;
	}

	/** With the alternate Enter key (config <alternateenterkey enabled>, the flag) Enter types a line break. */
	public boolean isBreakPosition(int pos) { return alternateEnterKey; }

	public void addActivityListener(java.awt.event.MouseListener l) { v.getComponent().addMouseListener(l); }

	public void dispose() {
		if (spellThread != null) {
			spellThread.requestStop();
		}
		s.dispose();
	}

	/** The cells (column, row) the point covers in the table at the offset. */
	public Point getCellRange(int offset, Point p) {
		TableElement t = d.getTableAt(offset);
		if (t == null) {
			return p;
		}
		int row = t.indexOfRowAt(offset);
		return new Point(t.getCellColumn(offset), row);
	}

	/*-------------------------------------------------------------------------------*/
	/* D. Caret and plain edits (FindReplacer, WordTokenizer, dialogs) */

	public void replace(int start, int length, String text) { apply(d.replaceText(start, length, text, null, null)); }
	public void replaceRange(int start, int length, String text) { replace(start, length, text); }
	public void replaceText(int start, int length, String text) { replace(start, length, text); }
	public void replaceLinkText(int start, int end, String text) { replace(start, end - start, text); }

	public void replaceWithLink(int start, int length, String text, String href, String target) {
		apply(d.replaceText(start, length, text, null, null));
		apply(d.createLink(start, text.length(), href, target));
	}

	public void deleteRange(int start, int length) { apply(d.deleteChars(start, length)); }
	public void insertText(int pos, String text, boolean select) {
		apply(d.insertText(pos, text));
		if (select) {
			m().setSelection(pos, pos + text.length());
		}
	}
	/** Types the character at the offset as a key does (SpecialCharDialog): it replaces the selection, moves the caret on and is undone alone. */
	public void insertChar(Object target, int pos, char ch) {
		if (m().getSelectionStart() != pos) {
			m().moveTo(pos, true);
		}
		((EditSession) v).type(ch);
	}
	public void setCaret(int pos, boolean select) { m().moveTo(pos, select); }
	public void setCaretPosition(int pos, boolean select) { m().moveTo(pos, select); }
	public void setCaretPosition(int pos) { m().moveTo(pos, true); }
	public void selectAll() { m().setSelection(0, d.getItemCount() - 1); }
	public void setCaretAtBoundary(boolean end) { m().moveTo(end ? d.getItemCount() - 1 : 0, true); }
	public FindReplacer getFindReplacer() { return new FindReplacer(v, s); }

	public void insertImage(int a, int c, String src, int w, int h, String alt, int border, Hashtable attrs) {
		int p = lo(a, c);
		if (len(a, c) > 0) {
			apply(d.deleteChars(p, len(a, c)));
		}
		EditRecord rec = apply(d.insertImage(p, src, w, h, alt, border));
		if (rec != null && attrs != null) {
			apply(d.updateImage(p, attrs));
		}
	}

	public void setShowAllChars(boolean b) { setShowAllCharacters(b); }
	public void setShowAllCharacters(boolean b) { showAllChars = b; v.refreshContent(); }
	public boolean isShowAllCharacters() { return showAllChars; }
	public void setShowTableGrid(boolean b) { ((TableSetRenderer) s.getRenderer()).setShowGrid(b); v.refreshContent(); }
	public boolean isShowTableGrid() { return ((TableSetRenderer) s.getRenderer()).getShowGrid(); }

	/*-------------------------------------------------------------------------------*/
	/* E. Elements, classes, styles */

	public Color getDefaultColor() { return d.getColor(); }
	public Hashtable getElementAttributesMap() { return d.getElementProperties(m().getAnchor()); }
	public void applyElementAttributes(Hashtable attrs, boolean all) { apply(d.setElementProperties(m().getAnchor(), attrs)); }
	public HtmlElement getCurrentElement() {
		DocumentNode n = d.getCharacter(lo(m().getAnchor(), m().getCursor())).getMarkup();
		return n instanceof HtmlElement ? (HtmlElement) n : null;
	}
	public HtmlElement getRootElement() { return (HtmlElement) d.getDomDocument().getRoot(); }
	public com.dallator.eop.editor.document.html.HtmlDocument getDocument() { return d.getDomDocument(); }
	public HtmlElement getReadOnlyAreas() { return (HtmlElement) d.getDomDocument().getBody(); }
	public boolean hasReadOnlyAreas() { return hasReadOnlyArea(d.getDomDocument().getBody()); }
	private static boolean hasReadOnlyArea(DocumentNode n) {
		if (n instanceof HtmlElement && ((HtmlElement) n).isReadOnlyArea()) return true;
		for (DocumentNode c = n == null ? null : n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (hasReadOnlyArea(c)) return true;
		}
		return false;
	}
	public void updateStyle(HtmlElement e, String style) { d.applyStyle(e, style); v.refreshContent(); }
	public String getCurrentClass(int pos) { return d.getClassSelector(pos); }
	public String getStyleClass(int pos) { return d.getClassSelector(pos); }
	public Vector listClasses(int pos) { return d.getSelectorsForElement(pos, false); }
	public Vector getStyleSelectors(int pos, boolean generic) { return d.getSelectorsForElement(pos, generic); }
	public Vector getStyleSheetItems(boolean withTag) { return s.getStyleSheet().getSpanClasses(withTag); }
	public Vector getStyleClasses(boolean withTag) { return s.getStyleSheet().getSpanClasses(withTag); }
	public boolean hasAdvancedStyles() { return s.getStyleSheet().getAllRules().hasMoreElements(); }
	/** The style rule applied at the offset when no class is: that of the paragraph's tag. */
	public StyleItem getStyleItem(int pos) {
		DocumentNode n = d.spanAt(pos).getMarkup();
		return new StyleItem(n instanceof HtmlElement ? ((HtmlElement) n).getTagName() : null);
	}

	public static class StyleItem {
		private final String name;
		StyleItem(String name) { this.name = name; }
		public StyleItem getStyleSheet() { return this; }
		public String getName() { return name; }
	}

	public boolean isFirstInBody(int pos) { return d.indexOfSpan(d.spanAt(pos)) == 0; }

	/** All rules of the style sheet, selector text to declarations. */
	public Hashtable getStyles() {
		Hashtable styles = new Hashtable();
		for (Enumeration e = s.getStyleSheet().getAllRules(); e.hasMoreElements();) {
			for (Enumeration c = ((com.dallator.eop.editor.util.NodeList2) e.nextElement()).elements(); c.hasMoreElements();) {
				com.dallator.eop.editor.document.style.Rule r = ((com.dallator.eop.editor.document.style.SelectorChain) c.nextElement()).getRule();
				String sel = r.getSelector() == null ? "" : r.getSelector().toString();
				if (sel.indexOf('{') > 0 && r.propertyEntries().hasNext()) { // the document's rules, not the built-in tag styles
					styles.put(sel.substring(0, sel.indexOf('{')).trim(), r.toString());
				}
			}
		}
		return styles;
	}

	/** Replaces the rules named in the table (selector text to declarations) and restyles the document. */
	public void setStyleTable(Hashtable table) {
		Vector rules = new Vector();
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			String sel = (String) e.nextElement();
			com.dallator.eop.editor.document.style.Rule old = s.getStyleSheet().parseStyle(sel + " { }");
			if (old != null) { // replaced, not merged: a removed rule comes with empty declarations
				old.clearProperties();
				com.dallator.eop.editor.document.AttributeSet.clearAll(old);
			}
			s.getStyleSheet().parseStyle(sel + " {" + table.get(sel) + "}");
			rules.addElement(sel);
		}
		styleSheetChanged(rules);
	}

	/*-------------------------------------------------------------------------------*/
	/* F. Spelling */

	public void setAutoSpellCheck(boolean on) { s.setAutoSpellCheck(on); }
	public void setTable(Hashtable t) { s.setDictionaryMap(t); }
	public Hashtable getTable() { return s.getDictionaryMap(); }
	public void setCache(Hashtable t) { s.setDictionaryLanguages(t); }
	public void setLabel(String name) { s.setDefaultDictionary(name); }
	public String getName() { return s.resolveDictionary(); }
	public void setAddWordUrl(String url) { s.setSpellTarget(url); }
	public String getAddWordUrl() { return s.getSpellTarget(); }
	public String getDictionaryName() { return s.getCurrentDictionaryFile(); }
	public WordTokenizer createTokenizer(boolean joinHyphen) { return new WordTokenizer(v, joinHyphen, s); }

	/** The checker over the word lists that the dictionary's properties file names (kept for the last file). */
	private SpellCheckResult loadChecker(String file) {
		if (checker != null && (file == null ? checkerFile == null : file.equals(checkerFile))) {
			return checker;
		}
		Properties p = new Properties();
		if (file != null) {
			try {
				URL u = SpellCheckResult.class.getResource(file); // a properties file shipped beside the checker, e.g. en_US.properties
				if (u == null) u = s.getBaseUrl() != null ? new URL(s.getBaseUrl(), file) : new URL(file);
				p.load(new StringReader(TextLoader.loadText(s, u.toString(), null)));
				p.setProperty("base", u.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		checkerFile = file;
		return checker = new SpellCheckResult(p);
	}

	private String fileOf(String name) {
		return name == null || s.getDictionaryMap() == null ? null : (String) s.getDictionaryMap().get(name);
	}

	/** Starts or stops the background check that marks misspelled words. */
	public void setSpellDictionaryWith(boolean on, String file, boolean restart) {
		if (spellThread != null && (!on || restart)) {
			spellThread.requestStop();
			v.removeSelectionListener(spellThread);
			spellThread = null;
			SpellCheckThread.clearMarks(d);
			v.refreshContent();
		}
		if (on && spellThread == null) {
			spellThread = new SpellCheckThread(s, loadChecker(file));
			v.addSelectionListener(spellThread);
			spellThread.start();
			spellThread.selectionChanged(new DocumentsEvent(v, d.getSpansInRange(0, d.getItemCount()))); // the text already there
		}
	}

	public void applySpellSettings(boolean on, String name) {
		if (name != null) {
			s.setDefaultDictionary(name);
		}
		setSpellDictionaryWith(on, s.getCurrentDictionaryFile(), true);
	}
	public void changeDictionary(boolean on, String name) { applySpellSettings(on, name); }
	public void checkSpelling(boolean on, String name, boolean restart) { setSpellDictionaryWith(on, fileOf(name), restart); }
	public SpellCheckResult checkSpelling(String name) { return loadChecker(fileOf(name)); }

	/** Characters of the document (1: empty, nothing to check). */
	public int getCheckCount() { return checkedCount > 0 ? checkedCount : d.getItemCount(); }
	public void setCheckCount(int n, boolean done) {
		checkedCount = n;
		if (done) {
			ignoredRanges.removeAllElements();
		}
	}

	/** The spelling dialog's "ignore": the range is no longer marked or reported. */
	public void ignoreRange(int start, int end) {
		ignoredRanges.addElement(new Point(start, end));
		for (int i = start; i < end; i++) {
			d.getCharacter(i).setSpellState(0);
		}
		v.refreshContent();
	}

	public boolean shouldSkip(int pos) {
		for (int i = 0; i < ignoredRanges.size(); i++) {
			Point r = (Point) ignoredRanges.elementAt(i);
			if (pos >= r.x && pos < r.y) {
				return true;
			}
		}
		return false;
	}

	/** The misspelled word (marked kind 2 by the background check) at the offset: x start, y length. */
	public Point getMisspelledWord(int pos) {
		if (pos >= d.getItemCount() || d.getCharacter(pos).getSpellState() != 2) {
			if (pos == 0 || d.getCharacter(pos - 1).getSpellState() != 2) {
				return null;
			}
			pos--;
		}
		int a = pos, b = pos;
		while (a > 0 && d.getCharacter(a - 1).getSpellState() == 2) a--;
		while (b < d.getItemCount() - 1 && d.getCharacter(b).getSpellState() == 2) b++;
		return new Point(a, b - a);
	}
	/** The argument is the view's caret model; the host reads the caret itself. */
	public Point getMisspelledWord(Object editor) { return getMisspelledWord(m().getCursor()); }
	public Point getWordRange(int pos) { return getMisspelledWord(pos); }

	/** Suggestions for the misspelled word at the offset, at most the given count. */
	public Vector getSpellSuggestions(int pos, int count) {
		Vector words = new Vector();
		Point w = getMisspelledWord(pos);
		if (w != null) {
			SpellCheckResult sc = loadChecker(s.getCurrentDictionaryFile());
			SuggestionList list = new SuggestionList(Math.max(1, count));
			sc.suggest(d.textBetween(w.x, w.y), sc.getOffsetStep(), sc.getStartOffset(), list);
			for (int i = 0; i < list.size(); i++) {
				words.addElement(list.get(i));
			}
		}
		return words;
	}
	public Vector getSuggestions(Object editor, int count) { return getSpellSuggestions(m().getCursor(), count); }

	/** The context menu's spelling actions: index 0 adds the word to the user dictionary, 1 ignores it. */
	public Action getActionAt(final Integer index) {
		return new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Point w = getMisspelledWord(m().getCursor());
				if (w == null) {
					return;
				}
				SpellCheckResult words = loadChecker(s.getCurrentDictionaryFile());
				if (index.intValue() == 0 && words.getUserDictionary() != null) {
					try {
						words.getUserDictionary().addWord(d.textBetween(w.x, w.y));
					} catch (java.io.IOException ex) {
						ex.printStackTrace();
					}
				}
				ignoreRange(w.x, w.x + w.y);
			}
		};
	}

	public Vector getEnabledActions(Object editor) {
		Vector ids = getAvailableActions(m().getCurrentIndex());
		if (getMisspelledWord(m().getCursor()) != null) {
			ids.addElement("AUTOSPELLCHECKSUGGESTION");
		}
		return ids;
	}

	/*-------------------------------------------------------------------------------*/
	/* G. Action and key registry */

	public void registerAction(String name, Action action) { s.putAction(name, action); }
	public Action getAction(String name) { return s.getActionFor(name); }
	public void bindKey(KeyStroke ks, String name, boolean removeOld, boolean isDefault) { s.bindKeyWithDefault(ks, name, removeOld, isDefault); }
	public void registerKeyStroke(KeyStroke ks, String name) { s.bindKey(ks, name, false); }
	public void bindGlobalKey(KeyStroke ks, String name, boolean removeOld) { s.bindKey(ks, name, removeOld); }
	public KeyStroke getDefaultKeyStroke(String name) { return s.getKeyStrokeFor(name); }
	public Object getContextMenu() { return contextMenu; }
	public void setContextMenu(Object menu) { contextMenu = menu; }
	/** The bean's UIProxy, through which the view runs the actions bound to keys. */
	public void setUIProxy(IUIProxy proxy) { s.setUIProxy(proxy); }
	public void registerListener(PositionListener l) { v.addPositionListener(l); }

	private static final String[] TABLE_ACTIONS = { "TABLEPROPERTIES", "ROWPROPERTIES", "COLUMNPROPERTIES", "CELLPROPERTIES",
			"INSERTROWABOVE", "INSERTROWBELOW", "INSERTCOLUMNLEFT", "INSERTCOLUMNRIGHT", "DELETEROW", "DELETECOLUMN",
			"DELETETABLE", "MERGECELL", "SPLITCELL" };
	private static final String ELEMENT_ACTIONS = " IMAGEPROPERTIES LINKPROPERTIES REMOVELINK HARDRULERPROPERTIES TAGPROPERTIES"
			+ " REMOVECUSTOMTAG BOOKMARKPROPERTIES REMOVEBOOKMARK MERGECELLLEFT MERGECELLABOVE MERGECELLRIGHT MERGECELLBELOW "
			+ String.join(" ", TABLE_ACTIONS) + " ";

	/** The actions that apply to the element at the offset: every registered action, those of an element (its
	    properties, its removal, the table commands) only where such an element is. */
	public Vector getAvailableActions(int pos) {
		Vector ids = new Vector(commands);
		Object[] all = s.getActionMap().keys();
		for (int i = 0; all != null && i < all.length; i++)
			if (!ids.contains(all[i]) && ELEMENT_ACTIONS.indexOf(" " + all[i] + " ") == -1) ids.addElement(all[i]);
		ElementType t = d.typeAt(pos);
		if (t == ElementType.IMAGE || t == ElementType.LINK_IMAGE) ids.addElement("IMAGEPROPERTIES");
		if (t == ElementType.LINK_TEXT || t == ElementType.LINK_IMAGE) { ids.addElement("LINKPROPERTIES"); ids.addElement("REMOVELINK"); }
		if (t == ElementType.HARD_RULER) ids.addElement("HARDRULERPROPERTIES");
		if (t == ElementType.CUSTOM_TAG) { ids.addElement("TAGPROPERTIES"); ids.addElement("REMOVECUSTOMTAG"); }
		if (getBookmarkName(pos) != null) { ids.addElement("BOOKMARKPROPERTIES"); ids.addElement("REMOVEBOOKMARK"); }
		if (d.hasTableAt(pos)) {
			for (int i = 0; i < TABLE_ACTIONS.length; i++) ids.addElement(TABLE_ACTIONS[i]);
			BorderStyle b = getCellInfo(pos); // the merges mergeCell makes from here
			if (b != null && b.canMergeLeft()) ids.addElement("MERGECELLLEFT");
			if (b != null && b.canMergeAbove()) ids.addElement("MERGECELLABOVE");
			if (b != null && b.canMergeRight()) ids.addElement("MERGECELLRIGHT");
			if (b != null && b.canMergeBelow()) ids.addElement("MERGECELLBELOW");
		}
		return ids;
	}
	public boolean isActionAvailable(String id) { return getAvailableActions(m().getCurrentIndex()).contains(id); }

	/** Drag and drop: moving the selection as HTML, as plain text, and as HTML through the clean-up filter, to the
	    offset that the view puts in the action's "dropoffset" value before it runs it. */
	public Action[] getDragAndDropActions() {
		return new Action[] { new DropAction(false, false), new DropAction(true, false), new DropAction(false, true) };
	}

	private class DropAction extends AbstractAction {
		private final boolean plain, filter;
		DropAction(boolean plain, boolean filter) { this.plain = plain; this.filter = filter; }
		public void actionPerformed(ActionEvent e) {
			int a = m().getAnchor(), c = m().getCursor(), p = lo(a, c), n = len(a, c);
			Object drop = getValue("dropoffset");
			int at = drop instanceof Integer ? ((Integer) drop).intValue() : p;
			if (n == 0 || (at >= p && at <= p + n)) {
				return;
			}
			try {
				String moved = plain ? d.textBetween(p, n) : filter ? filterContent(getMarkup(a, c)) : getMarkup(a, c);
				changed(d.deleteChars(p, n));
				at = at > p ? at - n : at;
				if (plain) {
					changed(d.insertText(at, moved));
				} else {
					insertHtml(at, at, moved);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public Point getCaretLocation() {
		Rectangle r = s.getRenderer().getBoundsOf(m().getCursor(), false);
		return r == null ? new Point(0, 0) : new Point(r.x, r.y + r.height);
	}

	/*-------------------------------------------------------------------------------*/
	/* H. Queries at the caret (toolbar state) */

	public ElementType getElementType(int pos) { return d.typeAt(pos); }
	public char getCharAt(int pos) { return d.charAt(pos); }
	public Boolean getForcedState(String key) { return d.getStyleFlag(key); }
	public boolean isParagraphStart(int pos) { return d.isSpanStartAt(pos); }
	public boolean isInTable(int pos) { return d.hasTableAt(pos); }
	public boolean isEditable(int a, int c) { return d.isRangeEditable(lo(a, c), len(a, c)); }
	public boolean isInsertRestricted() { return insertRestricted; }
	public boolean isInsertRestrictedAt(int pos) { return !d.canEdit(pos, 0, false); }
	public boolean isInSpan() { return d.getStyleFlag("span") != null; }
	public int[] getWordBounds(int pos, boolean word) {
		Point p = com.dallator.eop.editor.document.DocumentEditor.expandSelection(d, new Point(pos, pos), word);
		return new int[] { p.x, p.y };
	}
	public String getLinkUrl(int pos) {
		CharElement ch = d.getCharacter(pos);
		return ch instanceof LinkElement ? ((LinkElement) ch).getHref() : null;
	}
	public String getBookmarkName(int pos) {
		CharElement ch = d.getCharacter(pos);
		return ch instanceof LinkElement ? ((LinkElement) ch).getName() : null;
	}
	public Vector getBookmarks() { return s.getBookmarkNames(); }

	/** Type of the comment, CDATA (1) or processing instruction (3) icon at the offset, -1 for others. */
	public int getNodeType(int pos) {
		CharElement ch = d.getCharacter(pos);
		return ch instanceof ImageElement2 ? ((ImageElement2) ch).getIconType() : -1;
	}
	public boolean isNonElementNode(int pos) {
		CharElement ch = d.getCharacter(pos);
		return ch instanceof ImageElement2 && ((ImageElement2) ch).isIcon();
	}

	/** Offset of the custom tag enclosing the offset, or -1. */
	public int getCustomTagIndex(int pos) {
		for (int i = pos; i >= 0; i--) {
			if (d.typeAt(i) == ElementType.CUSTOM_TAG) {
				return i;
			}
			if (d.isSpanStartAt(i)) {
				break;
			}
		}
		return -1;
	}

	/** Character style at the offset, with the markup (b or strong, i or em) that gives it. */
	public CharStyle getStyleAttributes(int pos) {
		FontAttributes fa = d.formatAt(Math.max(0, Math.min(pos, d.getItemCount() - 1)));
		CharStyle cs = new CharStyle(fa);
		for (DocumentNode n = d.getCharacter(Math.max(0, Math.min(pos, d.getItemCount() - 1))).getMarkup(); n != null; n = n.getParent2()) {
			if (n instanceof HtmlElement) {
				String tag = ((HtmlElement) n).getTagName();
				cs.boldTag |= "b".equalsIgnoreCase(tag);
				cs.strongTag |= "strong".equalsIgnoreCase(tag);
				cs.italicTag |= "i".equalsIgnoreCase(tag);
				cs.emphasisTag |= "em".equalsIgnoreCase(tag);
			}
		}
		return cs;
	}

	public static class CharStyle extends StyleAttributes {
		boolean boldTag, strongTag, italicTag, emphasisTag;
		CharStyle(FontAttributes fa) {
			super(fa.getName(), fa.getSizeValue(), fa.isBold(), fa.isItalic(), fa.isUnderline(), fa.isSubscript(), fa.isSuperscript(), fa.getForeground());
			setStrike(fa.isStrikethrough());
			setHighlightColor(fa.getBackground());
		}
		public boolean isBoldTag() { return boldTag; }
		public boolean isStrongTag() { return strongTag; }
		public boolean isItalicTag() { return italicTag; }
		public boolean isEmphasisTag() { return emphasisTag; }
		public boolean isStrikethrough() { return isStrike(); }
		/** 0 baseline, 1 subscript, 2 superscript. */
		public int getVerticalAlign() { return isSubscript() ? 1 : isSuperscript() ? 2 : 0; }
		public String getFontFamily() { return getName(); }
		public int getFontSize() { return getSize(); }
		public Color getColor() { return getForeground(); }
		public Color getBackgroundColor() { return getHighlightColor(); }
	}

	/** Paragraph list kind, marker and alignment at the offset. */
	public ParagraphAttributes getParagraphAttributes(int pos) { return new ParagraphAttributes(d.getSpanAt(pos)); }

	public static class ParagraphAttributes {
		private final DocumentSettings ds;
		ParagraphAttributes(DocumentSettings ds) { this.ds = ds; }
		public HtmlConstants.ListStyleType getListType() { return ds.getListStyleType(); }
		public HtmlConstants.MarkerType getMarkerType() { return ds.getMarkerType(); }
		public HtmlConstants.TextAlignment getAlignment() { return ds.getStyleSpec(); }
		public HtmlConstants.BlockStyle getBlockStyle() { return ds.getBlockStyle(); }
	}

	/*-------------------------------------------------------------------------------*/
	/* I. Character and paragraph commands */

	private void changed(EditRecord rec) { apply(rec); s.setHasChanges(true); }

	public void applyToggleCommand(String cmd, boolean on, StyleAttributes sa) { changed(d.insertContent(cmd, on, new FontAttributes(sa))); }
	public void applyFontCommand(String cmd, String value, StyleAttributes sa) { changed(d.insertContent(cmd, value, new FontAttributes(sa))); }
	public void applyColorCommand(String cmd, String name, StyleAttributes sa, Object color) { changed(d.insertContent(cmd, name, new FontAttributes(sa), color)); }
	/** CLEAN: takes the inline formatting elements off the range, as toggling each one off does; one undo step. */
	public void removeFormatting(int a, int c) {
		String[] tags = { "b", "strong", "i", "em", "u", "s", "strike", "sub", "sup", "font", "span" };
		com.dallator.eop.editor.document.TreeNode2 undo = com.dallator.eop.editor.document.EditFactory.createEdit(2, 0, s, lo(a, c), len(a, c), null);
		history().recordEdit(undo);
		// again while the range changes: a span in a span goes one at a time
		for (String before = null, now = getMarkup(a, c); len(a, c) > 0 && !now.equals(before); before = now, now = getMarkup(a, c))
			for (int i = 0; i < tags.length; i++) changed(d.wrapInElement(lo(a, c), len(a, c), new HtmlElement(tags[i]), false));
		undo.setParentData(null);
	}
	public void applyStyleClass(int a, int c, String name) { changed(d.applyClass(name, lo(a, c), len(a, c))); }

	public void applySpan(int a, int c, String attrs, boolean merge) {
		HtmlElement span = new HtmlElement("span");
		setAttributes(span, attrs);
		changed(d.wrapInElement(lo(a, c), len(a, c), span, merge));
	}

	/** CHANGECASE: the letters change in place, links and formatting stay; one undo step. */
	public void changeCase(int a, int c, int mode) {
		com.dallator.eop.editor.document.TreeNode2 undo = com.dallator.eop.editor.document.EditFactory.createEdit(2, 0, s, lo(a, c), len(a, c), null);
		if (d.applyCapitalization(lo(a, c), len(a, c), mode)) {
			history().recordEdit(undo);
			changed(new EditRecord(lo(a, c), len(a, c), d.getSpansInRange(lo(a, c), len(a, c)), EditRecord.INSERT));
			undo.setParentData(null);
		}
	}
	public void setAlignment(int a, int c, HtmlConstants.TextAlignment al) { changed(d.applyAlignment(lo(a, c), len(a, c), al, true)); }
	public void setBlockStyle(int a, int c, HtmlConstants.BlockStyle style) { changed(d.setBlockType(lo(a, c), len(a, c), blockType(style), true)); }

	/** The block type byte of HtmlDocument.setBlockType: 0-5 h1-h6, 6 none, 7 pre, 8 div, 15 p. */
	private static byte blockType(HtmlConstants.BlockStyle b) {
		HtmlConstants.BlockStyle[] kinds = { HtmlConstants.BlockStyle.HEADING_1, HtmlConstants.BlockStyle.HEADING_2,
				HtmlConstants.BlockStyle.HEADING_3, HtmlConstants.BlockStyle.HEADING_4, HtmlConstants.BlockStyle.HEADING_5,
				HtmlConstants.BlockStyle.HEADING_6, HtmlConstants.BlockStyle.NONE, HtmlConstants.BlockStyle.PREFORMATTED,
				HtmlConstants.BlockStyle.DIV };
		for (byte i = 0; i < kinds.length; i++) {
			if (kinds[i] == b) return i;
		}
		return 15;
	}

	public void setList(int a, int c, HtmlConstants.ListStyleType type, HtmlConstants.MarkerType marker) {
		changed(d.applyList(lo(a, c), len(a, c), type, marker == null || marker == HtmlConstants.MarkerType.DEFAULT ? null : marker.getCssValue(), true));
	}
	public void increaseIndent(int a, int c) { apply(d.indent(lo(a, c), len(a, c), true)); s.setHasChanges(true); }
	public void decreaseIndent(int a, int c) { apply(d.outdent(lo(a, c), len(a, c), true)); s.setHasChanges(true); }

	/*-------------------------------------------------------------------------------*/
	/* J. Links, bookmarks, images, rules, nodes */

	public void insertLink(int a, int c, Hashtable attrs) { changed(d.insertLink(lo(a, c), len(a, c), attrs)); }
	public Hashtable getLinkAttributes(int pos) { return d.getLinkAttributes(pos); }
	public void setLinkAttributes(int pos, Hashtable attrs) { changed(d.setLinkProperties(pos, attrs)); }
	public void removeLink(int pos) { changed(d.removeLink(pos)); }
	public void insertBookmark(int a, int c, Hashtable attrs) { apply(d.updateElements(lo(a, c), len(a, c), attrs)); s.setHasChanges(true); }
	public Hashtable getBookmarkAttributes(int pos) { return d.getAnchorAttributes(pos); }
	public void setBookmarkAttributes(int pos, Hashtable attrs) { changed(d.insertAnchor(pos, attrs)); }
	public void removeBookmark(int pos) { changed(d.removeBookmark(pos)); }

	/** Moves the caret to the next (or previous) bookmark; with wrap the search goes round the document. */
	public boolean gotoBookmark(boolean wrap, boolean back) {
		int n = d.getItemCount(), from = m().getCursor();
		for (int k = 1; k < n; k++) {
			int i = back ? from - k : from + k;
			if (!wrap && (i < 0 || i >= n)) {
				return false;
			}
			i = (i + n) % n;
			String name = getBookmarkName(i);
			if (name != null && name.length() > 0 && (i == 0 || !name.equals(getBookmarkName(i - 1)))) {
				m().moveTo(i, true);
				return true;
			}
		}
		return false;
	}
	public boolean moveToBookmark(boolean wrap, boolean back) { return gotoBookmark(wrap, back); }

	public Hashtable getImageAttributes(int pos) { return d.getImageProperties(pos); }
	public void setImageAttributes(int pos, Hashtable attrs) { changed(d.updateImage(pos, attrs)); }
	public void deleteImage(int pos, int length) { changed(d.deleteChars(pos, length)); }

	/** Gives the image at the caret its natural size back. */
	public void resetImageSize() {
		Hashtable attrs = d.getImageProperties(m().getCurrentIndex());
		attrs.remove("width");
		attrs.remove("height");
		changed(d.updateImage(m().getCurrentIndex(), attrs));
	}

	public void insertHorizontalRule(int a, int c) {
		if (len(a, c) > 0) {
			apply(d.deleteChars(lo(a, c), len(a, c)));
		}
		changed(d.insertHorizontalRule(lo(a, c), new HtmlElement("hr")));
	}
	public Hashtable getHorizontalRuleAttributes(int pos) { return d.getRuleAttributes(pos); }
	public void setHorizontalRuleAttributes(int pos, Hashtable attrs) { changed(d.setRuleProperties(pos, attrs)); }

	/** Removes the custom tag at the offset, keeping its content. */
	public void removeCustomTag(int pos) {
		DocumentNode tag = d.getCharacter(pos).getMarkup(), parent = tag.getParent2();
		int lo = d.getItemCount(), hi = 0; // one undo step over the tag's characters, its start and end marks included
		for (int i = 0; i < d.getItemCount(); i++) if (d.getCharacter(i).getMarkup() == tag) { lo = Math.min(lo, i); hi = i + 1; }
		com.dallator.eop.editor.document.TreeNode2 undo = com.dallator.eop.editor.document.EditFactory.createEdit(2, 0, s, lo, hi - lo, null);
		history().recordEdit(undo);
		com.dallator.eop.editor.document.DocumentEditor.transferChildrenInOrder(tag, parent, d);
		for (int i = d.getItemCount() - 1; i >= 0; i--) {
			if (d.typeAt(i) == ElementType.CUSTOM_TAG && d.getCharacter(i).getMarkup() == tag) {
				changed(d.deleteChars(i, 1));
			} else if (d.getCharacter(i).getMarkup() == tag) {
				d.getCharacter(i).setMarkup(parent); // the content stays, in the tag's parent
			}
		}
		undo.setParentData(null);
	}

	public Hashtable getElementProperties(int pos) {
		Hashtable props = d.getElementProperties(pos);
		getDtd();
		declare((String) props.get("name"), (Hashtable) props.get("attributes"));
		return props;
	}
	public void setTagAttributes(int pos, Hashtable attrs) { changed(d.setElementProperties(pos, attrs)); }
	public Hashtable getNodeProperties(int pos) { return d.getCommentProperties(pos); }
	public void setNodeProperties(int pos, Hashtable attrs) { d.setCommentProperties(pos, attrs); s.setHasChanges(true); v.refreshContent(); }

	/*-------------------------------------------------------------------------------*/
	/* K. Tables */

	private TableElement table(int pos) { return d.getTableAt(pos); }

	public void insertTable(int a, int c, Hashtable tableAttrs, Hashtable cellAttrs, int rows, int cols, String caption,
			String captionAlign) throws Exception {
		changed(d.insertTable(lo(a, c), len(a, c), tableAttrs, cellAttrs, rows, cols, caption, captionAlign));
	}
	public void deleteRow(int pos) throws Exception { changed(d.deleteRow(pos)); }
	public void deleteColumn(int pos) throws Exception { changed(d.deleteColumn(pos)); }
	public void deleteTable(int pos) throws Exception { changed(d.deleteTable(pos)); }
	public void insertRow(int pos, boolean before) throws Exception { changed(d.insertRow(pos, !before)); }
	public void insertColumn(int pos, boolean before) throws Exception { changed(d.insertColumn(pos, !before)); }
	public void mergeCell(int pos, TableOperation op) throws Exception { changed(table(pos).mergeCell(pos, op)); }
	public void splitCell(int pos, int count, TableOperation op) { changed(table(pos).splitCell(pos, count, op)); }
	public void mergeSelectedCells() throws Exception { changed(table(m().getCursor()).mergeCells(m().getAnchor(), m().getCursor())); }
	public boolean canMergeCells() {
		TableElement t = table(m().getCursor());
		return t != null && t.canMergeCells(m().getAnchor(), m().getCursor());
	}
	public boolean canDeleteColumn() {
		TableElement t = table(m().getCursor());
		return t != null && t.getColumnCount() > 1;
	}
	/** The attributes of the cell at the caret, in the form the cell dialogs read (see pairs). */
	public Hashtable getCellAttributes() { return pairs(table(m().getCursor()).getCellAt(m().getCursor()).getElement().getAttributes().getTable()); }
	public void setCellAttributes(int pos, Vector cells, Hashtable attrs) { changed(d.applyCellProperties(table(pos), pos, cells, attrs)); }
	public Vector getHeaderCells(int pos) {
		Vector v = new Vector(); // [String "true"/"false": header cell(s), Boolean: the selected cells agree]
		String th = (String) d.getSelectedCellAttributes(table(pos)).get("th");
		if (th == null) th = String.valueOf("th".equalsIgnoreCase(table(pos).getCellAt(pos).getElement().getTagName()));
		v.addElement(th.length() == 0 ? "false" : th);
		v.addElement(Boolean.valueOf(th.length() != 0));
		return v;
	}
	public Hashtable getRowAttributes(int pos) { return pairs(d.getRowAttributesAt(table(pos), pos)); }
	public void setRowAttributes(int pos, Hashtable attrs) { changed(d.setRowAttributes(attrs)); }
	public void setColumnAttributes(int pos, Hashtable attrs) { changed(d.setColumnAttributesAt(table(pos), pos, attrs)); } // sets the column's
	public Hashtable getTableAttributes() { return d.getAttributes(table(m().getCursor())); }
	public Hashtable getTableCellAttributes() {
		Hashtable cells = (Hashtable) d.getAttributeMap(table(m().getCursor())).get("cellAttributes");
		cells.remove("th");
		return pairs(cells);
	}
	/** name -> [value, Boolean.TRUE] as the table dialogs read and write attributes; a value the cells
	    don't share (empty) becomes [null, Boolean.FALSE]. */
	private static Hashtable pairs(Hashtable attrs) {
		Hashtable pairs = new Hashtable();
		for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			String value = (String) attrs.get(key);
			Vector pair = new Vector();
			pair.addElement(value.length() == 0 ? null : value);
			pair.addElement(Boolean.valueOf(value.length() != 0));
			pairs.put(key, pair);
		}
		return pairs;
	}
	public void setTableAttributes(int pos, Hashtable attrs) { changed(d.setTableAttributes(table(pos), pos, attrs)); }

	/** Text of the table's caption, or null. */
	public String getTableCaption(int pos) {
		HtmlElement cap = caption(pos);
		Point r = cap == null ? null : d.locateNode(cap);
		return r == null ? null : d.textBetween(r.x, r.y);
	}
	public String getCaptionAlign(int pos) {
		HtmlElement cap = caption(pos);
		return cap == null ? null : cap.getAttributes().getAttribute("align");
	}
	private HtmlElement caption(int pos) {
		TableElement t = table(pos);
		if (t == null) return null;
		for (DocumentNode n = t.getTable().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof HtmlElement && "caption".equalsIgnoreCase(((HtmlElement) n).getTagName())) return (HtmlElement) n;
		}
		return null;
	}

	/** Where the cell at the offset has neighbours to merge with: (left, above, right, below), as UIProxy
	    reads them (isBottomBorder: left, isRightBorder: above, isLeftBorder: right, isTopBorder: below). */
	public BorderStyle getCellInfo(int pos) {
		TableElement t = table(pos);
		TableElement.CellElement c = t == null ? null : t.getCellAt(pos);
		if (c == null) return null;
		Point p = c.getPosition();
		return new BorderStyle(merges(t, c, p.x - 1, p.y, true), merges(t, c, p.x, p.y - 1, false),
				merges(t, c, p.x + span(c, "colspan"), p.y, true), merges(t, c, p.x, p.y + span(c, "rowspan"), false));
	}
	/** Whether mergeCell joins c with the cell covering grid point (x, y): the two fill their rectangle
	    (canMergeCells) side by side, in one row band (side) or one column band. */
	private static boolean merges(TableElement t, TableElement.CellElement c, int x, int y, boolean side) {
		TableElement.CellElement n = y >= 0 && y < t.getRowCount() ? t.getRow(y).getCell(x) : null;
		if (n == null) return false;
		Point p = c.getPosition(), q = n.getPosition();
		n = t.getRow(q.y).getCell(q.x); // the cell itself, not a position it spans
		String k = side ? "rowspan" : "colspan";
		return t.canMergeCells(c.getStartIndex(), n.getStartIndex()) && (side ? p.y == q.y : p.x == q.x) && span(c, k) == span(n, k);
	}
	private static int span(TableElement.CellElement c, String key) {
		String v = c.getElement().getAttributes().getAttribute(key);
		try { return v == null ? 1 : Math.max(1, Integer.parseInt(v.trim())); } catch (NumberFormatException e) { return 1; }
	}

	/*-------------------------------------------------------------------------------*/
	/* L. Clipboard, undo, document */

	public void copy(int a, int c) { s.getClipboardManager().copySelection(d.selectionOf(lo(a, c), len(a, c)), true); }
	public void cut(int a, int c) {
		copy(a, c);
		changed(d.deleteChars(lo(a, c), len(a, c)));
		m().moveTo(lo(a, c), true);
	}

	/** Pastes the clipboard over the range: HTML through the parser, or plain text. */
	public void paste(int a, int c, boolean plain, boolean filter) throws Exception {
		Object content = s.getClipboardManager().readClipboard(!plain, filter);
		if (content instanceof JwDocumentSelection) {
			content = plain ? ((JwDocumentSelection) content).toString() : ((JwDocumentSelection) content).getHTMLContent();
		}
		if (content == null) {
			return;
		}
		int rest = d.getItemCount() - len(a, c);
		if (plain) {
			int p = lo(a, c);
			if (len(a, c) > 0) apply(d.deleteChars(p, len(a, c)));
			changed(d.insertText(p, content.toString()));
		} else {
			insertHtml(a, c, content.toString());
		}
		m().moveTo(lo(a, c) + d.getItemCount() - rest, true); // the caret goes after the pasted part
	}

	public boolean canUndo() { return history().canUndo(); }
	public boolean canRedo() { return history().canRedo(); }
	public void undo(int steps) {
		for (int i = 0; i < steps && canUndo(); i++) {
			int n = d.getItemCount();
			caretAt(apply(history().undo()), n);
		}
		s.setHasChanges(true);
	}
	public void redo(int steps) {
		for (int i = 0; i < steps && canRedo(); i++) {
			int n = d.getItemCount();
			caretAt(apply(history().redo()), n);
		}
		s.setHasChanges(true);
	}
	/** The caret goes to the change undone or redone (the start of its record), after the characters it put back. */
	private void caretAt(EditRecord rec, int before) {
		if (rec != null) m().moveTo(rec.getStart() + Math.max(0, d.getItemCount() - before), true);
	}
	public boolean isUndoRecording() { return history().isRecording(); }
	public void setUndoRecording(boolean on) { history().setRecording(on); }

	public String filterContent(String html) {
		EditorOptions clean = s.getCleanUpService();
		try { return clean == null ? html : clean.cleanUpOnLoad(html, ""); } catch (Exception e) { throw failed(e); }
	}

	/*-------------------------------------------------------------------------------*/
	/* The document tree dialog */

	/** Applies the tree dialog's changes: old and new attribute tables of nodes and their new positions. */
	public void applyTreeChanges(Hashtable[] changes) {
		for (Enumeration e = changes[1].keys(); e.hasMoreElements();) {
			Object node = e.nextElement();
			if (node instanceof HtmlElement) {
				Point r = d.locateNode((HtmlElement) node);
				if (r != null) {
					changed(d.setElementProperties(r.x, (Hashtable) changes[1].get(node)));
				}
			}
		}
	}
	public void refreshTree() { v.refreshContent(); }
	public void selectNode(DocumentNode node) {
		Point r = node instanceof HtmlElement ? d.locateNode((HtmlElement) node) : null;
		if (r != null) m().setSelection(r.x, r.x + r.y);
	}
	public void updateView() { v.updateLayout(); }

	/*-------------------------------------------------------------------------------*/
}
