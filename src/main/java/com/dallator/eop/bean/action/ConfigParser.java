/*
 * Reads an XML editor configuration held in a string, validates it against config.dtd with a SAX
 * parser and copies its settings into an EditorSettings object. The constructor rewrites the
 * document type declaration and keeps the text; parse() then runs the parser with this object as
 * handler and, once parsing ends, hands the gathered lists (colors, symbols, fonts, headings, font
 * sizes, spell checker data) to the settings. startElement and endElement map element names to
 * integer ids through the static tagIds table and call processTag, which applies most attributes
 * to the settings at once; characters passes trimmed text to handleText, which dispatches on the
 * id of the last opened element. Pending font data, the upload type and the upload settings table
 * carry over from one element to the next, so element order matters: fontmapping before font, a
 * file element before its http or webdav child.
 */
package com.dallator.eop.bean.action;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.editor.css.MarkupException;
import com.dallator.eop.editor.options.FontEntry;
import com.dallator.eop.editor.options.FontRegistry;
import com.dallator.eop.editor.util.ColorNames;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that keeps parse state in instance fields, so each instance serves one configuration
 * text and one call to parse().
 */
public class ConfigParser extends DefaultHandler {

	/**
	 * Holds the rewritten configuration text built by the constructor; parse() wraps it in an
	 * InputSource and the parser reads it once.
	 */
	protected Reader configReader;

	/**
	 * Id of the most recently opened element found in tagIds. End tags and unknown elements leave
	 * it unchanged, so text that follows a child's end tag is still routed by handleText as if it
	 * belonged to that child.
	 */
	protected int currentTag = 0;

	/**
	 * Maps element names to Integer ids; lookups are exact and case-sensitive, and an element
	 * whose name is absent is ignored by both startElement and endElement.
	 */
	protected static Hashtable tagIds = new Hashtable();

	/**
	 * Spell checker names in document order; a repeated name is added again.
	 */
	Vector spellCheckerNames = new Vector();

	/**
	 * Scratch list reused for each spellingchecker element: index 0 gets the archive attribute and
	 * index 1 the version attribute, and either may be null. It is cloned into
	 * spellCheckerSettings and then cleared.
	 */
	Vector spellCheckerInfo = new Vector();

	/**
	 * Scratch list filled from a comma-separated mimetype attribute, cloned into the upload
	 * settings and cleared right after.
	 */
	Vector mimeTypes = new Vector();

	/**
	 * Chooses the keys under which http and webdav elements publish uploadSettings: "image",
	 * "document" and "object" are recognised, and any other value, including null, publishes
	 * nothing. A file element sets it from its type attribute; uploadimagesmethod sets "image".
	 */
	String uploadType = null;

	/**
	 * Upload settings shared by a file element and the http or webdav elements that follow it. The
	 * same table object can be registered under several keys, so a later put shows up under all of
	 * them.
	 */
	Hashtable uploadSettings = null;

	/**
	 * False when the constructor got null or empty text; parse() then throws before any collection
	 * is touched, since those are never created in that case.
	 */
	protected boolean valid = true;

	/**
	 * Stays null if parser setup fails in the constructor; the NullPointerException that parse()
	 * then meets is caught there and rethrown as a MarkupException.
	 */
	private SAXParser saxParser;

	/**
	 * Name attribute of the font element being read; set on the font start tag and cleared once
	 * the font has been registered.
	 */
	String fontName;

	/**
	 * Text content of the renderedfont element; the font is registered at its end tag only when
	 * both this and fontName are set.
	 */
	String renderedFontName;

	/**
	 * Text content of the exportedfont element; optional and passed to FontEntry as it is,
	 * possibly null.
	 */
	String exportedFontName;

	/**
	 * Url attribute of renderedfont, kept for the FontEntry even when loadFont gets no font from
	 * it.
	 */
	String fontUrl;

	/**
	 * Font loaded from fontUrl, or null when it could not be loaded.
	 */
	Font font;

	String sourceText;

	Integer sizeValue;

	Color colorValue;

	byte styleFlags;

	/**
	 * Registry created by the fontmapping element; every font element must come after it, or its
	 * end tag throws. parse() passes it on even when it is null.
	 */
	FontRegistry fontList;

	/**
	 * Descriptions kept at the same index as their color in colors; an entry is null when the
	 * color had no desc attribute.
	 */
	Vector colorDescriptions;

	/**
	 * Maps a spell checker name to its properties attribute; only names whose attribute was
	 * present get an entry.
	 */
	Hashtable spellCheckerProperties;

	/**
	 * Maps a spell checker name to a cloned [archive, version] list.
	 */
	Hashtable spellCheckerSettings;

	Hashtable pendingTable;

	/**
	 * Set once a localeurl element has been applied, so that a later locale element is skipped; a
	 * locale element that comes first is not affected.
	 */
	boolean localeUrlSet = false;

	/**
	 * Colors parsed from the rgb attribute of color elements, in document order.
	 */
	Vector colors;

	/**
	 * Entity attributes of symbol elements, in document order.
	 */
	Vector entityNames;

	int counter;

	static Hashtable fontSizeMap;

	/**
	 * Settings object that every handler writes into; set in the constructor only when there is
	 * text to parse.
	 */
	EditorSettings configBean;

	/**
	 * Element ids. NO_TAG and EMPTY_TAG are never put in tagIds; EMPTY_TAG equals the initial
	 * value of currentTag, so text before the first known element matches no case in handleText.
	 */
	public static final int NO_TAG = -1;

	public static final int EMPTY_TAG = 0;

	public static final int CONFIG_TAG = 1;

	public static final int PARAGRAPH_STYLES_TAG = 2;

	public static final int STYLE_TAG = 3;

	public static final int FONT_FACE_TAG = 4;

	public static final int FONT_SIZE_TAG = 5;

	public static final int FONT_COLOR_TAG = 6;

	public static final int FONT_MAPPING_TAG = 10;

	public static final int FONT_TAG = 11;

	public static final int RENDERED_FONT_TAG = 12;

	public static final int EXPORTED_FONT_TAG = 13;

	public static final int PRESET_COLORS_TAG = 14;

	public static final int COLOR_TAG = 15;

	public static final int SPELLING_CHECKER_TAG = 24;

	public static final int SPELLING_CHECKERS_TAG = 25;

	public static final int CLEANUP_PROCESS_TAG = 26;

	public static final int TABLE_NUM_ROWS_TAG = 28;

	public static final int TABLE_NUM_COLS_TAG = 29;

	public static final int TABLE_OVERALL_WIDTH_TAG = 30;

	public static final int TABLE_ROW_HEIGHT_TAG = 31;

	public static final int TABLE_COL_WIDTH_TAG = 32;

	public static final int UPLOAD_IMAGES_METHOD_TAG = 33;

	public static final int ADD_SPELL_CHECK_WORD_URL_TAG = 34;

	public static final int PARAGRAPH_STYLE_TAG = 35;

	public static final int FONT_SIZE_UNIT_TAG = 37;

	public static final int ALTERNATE_ENTER_KEY_TAG = 38;

	public static final int FONT_SIZES_TAG = 39;

	public static final int SPARE_TAG = 40;

	public static final int TABLE_MAX_ROWS_TAG = 41;

	public static final int TABLE_MAX_COLS_TAG = 42;

	public static final int DOCUMENT_COUNTER_TAG = 43;

	public static final int TAB_PANE_PLACEMENT_TAG = 44;

	public static final int DOCUMENT_VALIDATION_TAG = 45;

	public static final int SOURCE_VIEW_TAG = 46;

	public static final int EXPORT_AS_NUMERICAL_TAG = 47;

	public static final int BODY_ONLY_TAG = 48;

	public static final int NBSP_FILL_TAG = 49;

	public static final int LOCALE_TAG = 50;

	public static final int UI_COLORS_TAG = 52;

	public static final int UI_COLOR_TAG = 53;

	public static final int NEW_DOCUMENT_DIALOG_TAG = 55;

	public static final int MULTIPLE_UNDO_REDO_TAG = 57;

	public static final int OLD_FONT_STYLE_MODE_TAG = 58;

	public static final int STANDALONE_MODE_TAG = 64;

	public static final int LICENSE_KEY_TAG = 65;

	public static final int ENCODING_TAG = 66;

	public static final int DIRECT_HTTP_TAG = 67;

	public static final int READ_ONLY_TAG = 68;

	public static final int EOP_EVENT_HANDLING_TAG = 69;

	public static final int ON_EDITOR_LOADED_TAG = 70;

	public static final int ON_DATA_LOADED_TAG = 71;

	public static final int ON_DATA_POSTED_TAG = 72;

	public static final int ON_DATA_POSTED_ERROR_TAG = 73;

	public static final int TEMPLATE_URL_TAG = 74;

	public static final int CUSTOM_FIELD_TAG = 75;

	public static final int LOCALE_URL_TAG = 76;

	public static final int DRAG_N_DROP_TAG = 77;

	public static final int WEBDAV_TAG = 79;

	public static final int HTTP_TAG = 80;

	public static final int IMAGE_BASE_TAG = 81;

	public static final int CUSTOM_TAGS_ENTITIES_TAG = 82;

	public static final int DEFAULT_TABLE_SETTINGS_TAG = 83;

	public static final int TABLE_CAPTION_TAG = 84;

	public static final int TABLE_BORDER_WIDTH_TAG = 85;

	public static final int TABLE_CELL_PADDING_TAG = 86;

	public static final int TABLE_CELL_SPACING_TAG = 87;

	public static final int TABLE_BG_COLOR_TAG = 88;

	public static final int PRESET_SYMBOLS_TAG = 89;

	public static final int SYMBOL_TAG = 90;

	public static final int VISUAL_IMAGE_RESIZE_TAG = 91;

	public static final int AUTO_SAVE_TAG = 92;

	public static final int NEXT_BOOKMARK_TAG = 93;

	public static final int PREVIOUS_BOOKMARK_TAG = 94;

	public static final int MOUSE_WHEEL_SCROLL_TAG = 95;

	public static final int PLUGINS_TAG = 96;

	public static final int PLUGIN_TAG = 97;

	public static final int ADVANCED_DIALOG_TAG = 98;

	public static final int ON_EDITOR_FOCUSED_TAG = 99;

	public static final int CUSTOM_TAGS_EDITING_ONLY_TAG = 100;

	public static final int FILE_TAG = 101;

	public static final int FILE_MANAGEMENT_TAG = 102;

	public static final int BASE_TAG = 103;

	/**
	 * Message texts used for the MarkupException thrown on bad or missing attributes.
	 */
	String validationError = "validating error";

	String unknownTagError = "unknown tag";

	String emptyConfigError = "empty config file";

	/**
	 * Created by paragraphstyles and filled by paragraphstyle; parse() translates it with
	 * translateHeadings.
	 */
	Vector headingNames;

	/**
	 * Created by fontsizes and filled with the raw size attribute of each fontsize; parse() passes
	 * it on even when null.
	 */
	Vector fontSizes;

	/**
	 * Created on the first webdav element and reused for the later ones.
	 */
	StringCipher cipher = null;

	static {

		// Names are registered in lower case, so only lower-case element names in the file are
		// handled.
		tagIds.put("config", new Integer(CONFIG_TAG));

		tagIds.put("paragraphstyles", new Integer(PARAGRAPH_STYLES_TAG));

		tagIds.put("style", new Integer(STYLE_TAG));

		tagIds.put("fontface", new Integer(FONT_FACE_TAG));

		tagIds.put("fontsize", new Integer(FONT_SIZE_TAG));

		tagIds.put("fontcolor", new Integer(FONT_COLOR_TAG));

		tagIds.put("fontmapping", new Integer(FONT_MAPPING_TAG));

		tagIds.put("font", new Integer(FONT_TAG));

		tagIds.put("renderedfont", new Integer(RENDERED_FONT_TAG));

		tagIds.put("exportedfont", new Integer(EXPORTED_FONT_TAG));

		tagIds.put("presetcolors", new Integer(PRESET_COLORS_TAG));

		tagIds.put("color", new Integer(COLOR_TAG));

		// preset Symbol Element
		tagIds.put("presetsymbols", new Integer(PRESET_SYMBOLS_TAG));

		// symbol Element
		tagIds.put("symbol", new Integer(SYMBOL_TAG));

		tagIds.put("spellingchecker", new Integer(SPELLING_CHECKER_TAG));

		tagIds.put("spellingcheckers", new Integer(SPELLING_CHECKERS_TAG));

		tagIds.put("cleanupprocess", new Integer(CLEANUP_PROCESS_TAG));

		//Default Table Settings tag
		tagIds.put("defaulttablesettings", new Integer(
				DEFAULT_TABLE_SETTINGS_TAG));

		tagIds.put("table_numrows", new Integer(TABLE_NUM_ROWS_TAG));

		tagIds.put("table_numcols", new Integer(TABLE_NUM_COLS_TAG));

		tagIds.put("table_overallwidth", new Integer(TABLE_OVERALL_WIDTH_TAG));

		tagIds.put("table_rowheight", new Integer(TABLE_ROW_HEIGHT_TAG));

		tagIds.put("table_colwidth", new Integer(TABLE_COL_WIDTH_TAG));

		tagIds.put("table_maxcols", new Integer(TABLE_MAX_COLS_TAG));

		tagIds.put("table_maxrows", new Integer(TABLE_MAX_ROWS_TAG));

		tagIds.put("table_caption", new Integer(TABLE_CAPTION_TAG));

		tagIds.put("table_borderwidth", new Integer(TABLE_BORDER_WIDTH_TAG));

		tagIds.put("table_cellpadding", new Integer(TABLE_CELL_PADDING_TAG));

		tagIds.put("table_cellspacing", new Integer(TABLE_CELL_SPACING_TAG));

		tagIds.put("table_bgcolor", new Integer(TABLE_BG_COLOR_TAG));

		tagIds.put("addspellcheckwordurl", new Integer(
				ADD_SPELL_CHECK_WORD_URL_TAG));

		tagIds.put("paragraphstyle", new Integer(PARAGRAPH_STYLE_TAG));

		tagIds.put("fontsizeunit", new Integer(FONT_SIZE_UNIT_TAG));

		tagIds.put("alternateenterkeyaction", new Integer(
				ALTERNATE_ENTER_KEY_TAG));

		tagIds.put("fontsizes", new Integer(FONT_SIZES_TAG));
		tagIds.put("documentcounter", new Integer(DOCUMENT_COUNTER_TAG));

		tagIds.put("tabpaneplacement", new Integer(TAB_PANE_PLACEMENT_TAG));
		// Tag to validate documents.
		tagIds.put("documentvalidation", new Integer(DOCUMENT_VALIDATION_TAG));
		// Source view TAG.
		tagIds.put("sourceview", new Integer(SOURCE_VIEW_TAG));
		// Export as numerical TAG.
		tagIds.put("exportasnumerical", new Integer(EXPORT_AS_NUMERICAL_TAG));

		// body only TAG.
		tagIds.put("bodyonly", new Integer(BODY_ONLY_TAG));

		// nbsp fill TAG.
		tagIds.put("nbspfill", new Integer(NBSP_FILL_TAG));

		// locale TAG.
		tagIds.put("locale", new Integer(LOCALE_TAG));

		// locale url TAG.
		tagIds.put("localeurl", new Integer(LOCALE_URL_TAG));

		// ui colors TAG.
		tagIds.put("uicolors", new Integer(UI_COLORS_TAG));

		// ui color TAG.
		tagIds.put("uicolor", new Integer(UI_COLOR_TAG));

		// newdocumentdialog TAG.
		tagIds.put("newdocumentdialog", new Integer(NEW_DOCUMENT_DIALOG_TAG));

		// old font style mode TAG.
		tagIds.put("oldfontstylemode", new Integer(OLD_FONT_STYLE_MODE_TAG));

		// template url TAG.
		tagIds.put("templateurl", new Integer(TEMPLATE_URL_TAG));

		// stand alone mode TAG.
		tagIds.put("standalonemode", new Integer(STANDALONE_MODE_TAG));

		// multiple undo/redo tag
		tagIds.put("multipleundoredo", new Integer(MULTIPLE_UNDO_REDO_TAG));

		// Licence key TAG
		tagIds.put("licensekey", new Integer(LICENSE_KEY_TAG));

		// Encoding's TAG
		tagIds.put("encoding", new Integer(ENCODING_TAG));

		// eopeventhandling's TAG
		tagIds.put("eopeventhandling", new Integer(EOP_EVENT_HANDLING_TAG));

		// template TAG
		tagIds.put("templateurl", new Integer(TEMPLATE_URL_TAG));

		// custom field TAG
		tagIds.put("customfield", new Integer(CUSTOM_FIELD_TAG));

		// on editor loaded TAG
		tagIds.put("oneditorloaded", new Integer(ON_EDITOR_LOADED_TAG));

		// on data loaded TAG
		tagIds.put("ondataloaded", new Integer(ON_DATA_LOADED_TAG));

		// on data posted TAG
		tagIds.put("ondataposted", new Integer(ON_DATA_POSTED_TAG));

		// on data posted error TAG
		tagIds.put("ondatapostederror", new Integer(ON_DATA_POSTED_ERROR_TAG));

		// drag n drop TAG
		tagIds.put("dragndrop", new Integer(DRAG_N_DROP_TAG));

		// direct http TAG
		tagIds.put("directhttp", new Integer(DIRECT_HTTP_TAG));

		// read only TAG
		tagIds.put("readonly", new Integer(READ_ONLY_TAG));

		tagIds.put("uploadimagesmethod", new Integer(UPLOAD_IMAGES_METHOD_TAG));

		tagIds.put("webdav", new Integer(WEBDAV_TAG));

		tagIds.put("http", new Integer(HTTP_TAG));

		// base href TAG
		tagIds.put("base", new Integer(BASE_TAG));

		// imageBase TAG
		tagIds.put("imagebase", new Integer(IMAGE_BASE_TAG));

		// custom Tags and Entities TAG
		tagIds.put("customtagsentities", new Integer(CUSTOM_TAGS_ENTITIES_TAG));

		// visual image resize TAG
		tagIds.put("visualimageresize", new Integer(VISUAL_IMAGE_RESIZE_TAG));

		// auto save TAG
		tagIds.put("autosave", new Integer(AUTO_SAVE_TAG));

		// next bookmark TAG
		tagIds.put("nextbookmark", new Integer(NEXT_BOOKMARK_TAG));

		// previous bookmark TAG
		tagIds.put("previousbookmark", new Integer(PREVIOUS_BOOKMARK_TAG));

		// mouse wheel scroll incremet TAG
		tagIds.put("mousewheelscroll", new Integer(MOUSE_WHEEL_SCROLL_TAG));

		// plugins TAG
		tagIds.put("plugins", new Integer(PLUGINS_TAG));

		// plugin TAG
		tagIds.put("plugin", new Integer(PLUGIN_TAG));

		// advanced dialog TAG
		tagIds.put("advanceddialog", new Integer(ADVANCED_DIALOG_TAG));

		// custom tags editing only TAG
		tagIds.put("customtagseditingonly", new Integer(CUSTOM_TAGS_EDITING_ONLY_TAG));

		// on editor focused TAG
		tagIds.put("oneditorfocused", new Integer(ON_EDITOR_FOCUSED_TAG));

		// file manager TAG
		tagIds.put("file", new Integer(FILE_TAG));

		tagIds.put("filemanagement", new Integer(FILE_MANAGEMENT_TAG));

		// font size map
		fontSizeMap = new Hashtable();
		fontSizeMap.put("8", "10");
		fontSizeMap.put("10", "12");
		fontSizeMap.put("12", "14");
		fontSizeMap.put("14", "18");
		fontSizeMap.put("18", "22");
		fontSizeMap.put("24", "30");
		fontSizeMap.put("36", "46");

	}

	/**
	 * When the text is null or empty this returns early with valid false and every collection and
	 * configBean left null; parse() relies on valid to stop before using them.
	 */
	public ConfigParser(EditorSettings userData, String configFile)
			throws Exception {

		if ((configFile == null) || (configFile.length() == 0)) {
			valid = false;
			return;
		}

		// setup SAX parser
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// A validating factory reports DTD violations to error(), which throws, so an invalid
			// document stops the parse.
			factory.setValidating(true);
			factory.setNamespaceAware(true);
			saxParser = factory.newSAXParser();

		} catch (Exception e) {
			// On failure the trace is printed and saxParser stays null; construction goes on.
			e.printStackTrace();
		}
		// Drop any DOCTYPE in front of the root element and put one there
		// that refers to config.dtd, which resolveEntity supplies.
		int configTagIndex = configFile.indexOf("<config");
		// Everything before the first "<config" is kept. If the text has no "<config", indexOf
		// returns -1 and substring throws StringIndexOutOfBoundsException out of the constructor.
		String background = configFile.substring(0, configTagIndex);

		// Example: "<?xml version=\"1.0\"?><!DOCTYPE config SYSTEM \"x.dtd\"><config>" keeps
		// "<?xml version=\"1.0\"?>", then gets the new declaration, then "<config>" and the rest
		// of the text.
		int doctypeIndex = background.indexOf("<!DOCTYPE");
		if (doctypeIndex != -1) {
			background = background.substring(0, doctypeIndex);
		}
		String alteredFile = background + "<!DOCTYPE config SYSTEM "
				+ "\"config.dtd\">";
		alteredFile = alteredFile + configFile.substring(configTagIndex);

		configReader = new StringReader(alteredFile);

		configBean = userData;

		// initialize Collections
		colors = new Vector();

		colorDescriptions = new Vector();

		entityNames = new Vector();

		spellCheckerProperties = new Hashtable();

		spellCheckerSettings = new Hashtable();

	}

	/**
	 * Warnings are printed and parsing goes on.
	 */
	public void warning(SAXParseException exception) throws org.xml.sax.SAXException {

		System.out.println("warning : " + exception.getMessage());
	}

	/**
	 * Turns a recoverable parse error, such as a DTD violation, into a thrown SAXException
	 * carrying the line number, which ends the parse; parse() wraps it in a MarkupException.
	 */
	public void error(SAXParseException exception) throws org.xml.sax.SAXException {

		throw new SAXException(exception.getMessage() + " line: "
				+ exception.getLineNumber());
	}

	/**
	 * Fatal errors are rethrown the same way, with the line number added to the message.
	 */
	public void fatalError(SAXParseException exception)
			throws org.xml.sax.SAXException {

		throw new SAXException(exception.getMessage() + " line: "
				+ exception.getLineNumber());
	}

	public void startElement(String Uri, String localName, String name, Attributes atts) throws org.xml.sax.SAXException {
		// The lookup uses the qualified-name argument, not localName.
		Object tagId = tagIds.get(name);
		try {
			if (tagId != null) {
				processTag((Integer) tagId, name, atts, false);
			}
		} catch (Exception e) {
			// Only the message of the failure is kept; its type and stack trace are lost in the
			// SAXException.
			throw new SAXException(e.getMessage());
		}

	}

	public void endElement(String Uri, String localName, String name) throws org.xml.sax.SAXException {
		Object tagId = tagIds.get(name);
		try {
			if (tagId != null) {
				// End tags pass null attributes; the terminating branch of processTag reads none,
				// and only the end of font does any work there.
				processTag((Integer) tagId, name, null, true);
			}
		} catch (Exception e) {
			throw new SAXException(e.getMessage());
		}

	}

	/**
	 * SAX may deliver one text node in several calls; each call is trimmed and handled on its own.
	 */
	public void characters(char ch[], int start, int length)
			throws org.xml.sax.SAXException {
		if (length == 0)
			return;

		// Trimming strips the line breaks and spaces around element content, so whitespace-only
		// chunks come out empty and the length check below drops them.
		String text = String.valueOf(ch, start, length).trim();
		if (text.equals("\n")) {
			return;
		}
		if (text.length() == 0) {
			return;
		}
		try {
			handleText(text);
		} catch (Exception e) {
			throw new SAXException(e.getMessage());
		}

	}

	/**
	 * Parses the bean's config file and fills the buffers with
	 * data.
	 * 
	 * @exception MarkupException
	 *                Thrown if there is any validation error.
	 */
	public void parse() throws MarkupException, IOException {

		Object value = null;

		int nextTag = 1;

		// Text rejected by the constructor is reported here as an empty config.
		if (!valid)
			throw new MarkupException(emptyConfigError);

		try {
			InputSource df = new InputSource(configReader);
			// An empty system id is set on the main source; the doctype's config.dtd is then
			// supplied by resolveEntity.
			df.setSystemId("");
			saxParser.parse(df , this);

		} catch (Exception e) {
			// Any failure from the parser or from the handlers, including the SAXExceptions raised
			// in startElement, endElement and characters, reaches the caller as a MarkupException
			// with only the message.
			throw new MarkupException(e.getMessage());
		}

		// Collections are handed over only when something was collected, so the settings keep
		// their earlier values otherwise.
		if (colors.size() != 0)
			configBean.setItems(colors);
		if (!colorDescriptions.isEmpty())
			configBean.setColorDescriptions(colorDescriptions);
		if (entityNames.size() != 0)
			configBean.setCustomSymbols(entityNames);

		// The font registry and the font sizes are always passed, null when their container
		// element was absent.
		configBean.setFontRegistry(fontList);
		if (headingNames != null) {
			configBean
					.setHeaderNames(translateHeadings(headingNames));
		}
		configBean.setFontSizes(fontSizes);

		// add spell checker properties
		if (!spellCheckerProperties.isEmpty())
			configBean.setSpellCheckerProperties(spellCheckerProperties);
		if (!spellCheckerNames.isEmpty())
			configBean.setSpellCheckerNames(spellCheckerNames);
		if (!spellCheckerSettings.isEmpty())
			configBean.setSpellCheckerSettings(spellCheckerSettings);

	}

	/**
	 * Supplies config.dtd from the resource next to this class when the system id ends with that
	 * name. If the resource is missing or cannot be opened, the exception is discarded and
	 * DefaultHandler's default, which returns null, lets the parser resolve the entity itself.
	 */
	public InputSource resolveEntity(String publicID, String systemID) throws SAXException
	{
        try {
            if(systemID.endsWith("config.dtd")) {
                InputStream is = new URL(getClass().getResource("config.dtd").toString()).openStream();
                InputSource is2 = new InputSource(is);
                // The empty system id matches the one parse() sets on the main document.
                is2.setSystemId("");
                return is2;
            }
        } catch (Exception e){
        	// discard, simply go to super implementation
        }
		try {
			return super.resolveEntity(publicID, systemID);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
  
	/**
	 * Translate headings
	 */
	private Vector translateHeadings(Vector v) {
		// Each name is trimmed and compared without regard to case; H1 to H6 look up the keys PH1
		// to PH6 in configBean.getLang(), while PRE and DIV use their own names. Any other name is
		// dropped, so ["h2", " P ", "DIV"] becomes [text for PH2, text for DIV].
		Vector tmp = new Vector();
		for (int i = 0; i < v.size(); i++) {

			String s = (String) v.elementAt(i);
			if (s.trim().equalsIgnoreCase("H1"))
				tmp.addElement(configBean.getLang().getString("PH1"));
			else if (s.trim().equalsIgnoreCase("H2"))
				tmp.addElement(configBean.getLang().getString("PH2"));
			else if (s.trim().equalsIgnoreCase("H3"))
				tmp.addElement(configBean.getLang().getString("PH3"));
			else if (s.trim().equalsIgnoreCase("H4"))
				tmp.addElement(configBean.getLang().getString("PH4"));
			else if (s.trim().equalsIgnoreCase("H5"))
				tmp.addElement(configBean.getLang().getString("PH5"));
			else if (s.trim().equalsIgnoreCase("H6"))
				tmp.addElement(configBean.getLang().getString("PH6"));
			else if (s.trim().equalsIgnoreCase("PRE"))
				tmp.addElement(configBean.getLang().getString("PRE"));
			else if (s.trim().equalsIgnoreCase("DIV"))
				tmp.addElement(configBean.getLang().getString("DIV"));

		}
		return tmp;
	}

	/**
	 * Processes a single tag.
	 * 
	 * @param tagId
	 *            Integer instance holding one of the class constans describing
	 *            the current tag.
	 * @param tagName
	 *            String instance holding the name of the current tag.
	 * @param atts
	 *            Attributes instance holding the list of attributes of the
	 *            current tag.
	 * @param terminating
	 *            <code>true</code> if this is an endTag, otherwise <code>false</code>
	 * @exception MarkupException
	 *                Thrown if there is any validation error.
	 */
	void processTag(Integer tagId, String tagName, Attributes atts,
			boolean terminating) throws MarkupException, Exception {

		String value;
		// The only end tag with an effect is font; all other end tags return without changing
		// state.
		if (terminating) {
			// If we hit an end tag for font, register the font.
			if (tagId.intValue() == FONT_TAG && fontName != null
					&& renderedFontName != null) {
				// A font closed before any fontmapping element has no registry to go into, so it
				// is rejected.
				if (fontList == null) {
					throw new MarkupException(validationError + ": tag "
							+ tagName);
				}

				// exportedFontName, fontUrl and font may all be null here; only the name and the
				// rendered name are required.
				fontList.addFont(new FontEntry(fontName, renderedFontName,
						exportedFontName, fontUrl, font));

				// clean up for the next font
				fontUrl = null;
				exportedFontName = null;
				renderedFontName = null;
				fontName = null;
				font = null;
			} else if (tagId.intValue() == FONT_TAG) {

				// When the font lacks its name or rendered name, a fixed message is printed and
				// the pending fields are not cleared, so values such as fontUrl remain until a
				// later element overwrites them.
				System.out.println("ro-10006");
			}

		} else if (!terminating) {
			// Set before the attribute handling below so that handleText sees this element's id
			// for the text that follows.
			currentTag = tagId.intValue();
			if (currentTag == STYLE_TAG) {

			} else {
				if (currentTag == FONT_TAG) {
					value = null;
					// The name attribute is required and must not be empty.
					if (((value = atts.getValue("name")) == null)
							|| (value.length() == 0))
						throw new MarkupException(validationError);
					fontName = value;
				} else if (currentTag == RENDERED_FONT_TAG) {
					value = null;
					// The url attribute is optional; when it is present the font is loaded right
					// away, and a failed load only leaves font null.
					if (((value = atts.getValue("url")) == null)
							|| (value.length() == 0)) {

					} else {
						fontUrl = value;

						font = loadFont(fontUrl);

					}

				} else if (currentTag == FONT_MAPPING_TAG) {
					// Each fontmapping element starts a fresh registry, so a second one drops the
					// fonts gathered before it.
					fontList = new FontRegistry();
					addSystemFonts(atts);

				} else if (currentTag == FONT_SIZES_TAG) {
					fontSizes = new Vector();
				} else if (currentTag == PRESET_COLORS_TAG) {
					// new Boolean(String) is true only for "true" in any case, so any other value
					// turns the custom-only mode off.
					if ((atts.getValue("only") != null)
							&& (atts.getValue("only").length() != 0))
						configBean.getEditorBean().setCustomColorsOnly(
								new Boolean(atts.getValue("only")));
				} else if (currentTag == PRESET_SYMBOLS_TAG) {
					if ((atts.getValue("only") != null)
							&& (atts.getValue("only").length() != 0))
						configBean.getEditorBean().setCustomSymbolsOnly(
								new Boolean(atts.getValue("only")));
				} else if (currentTag == PARAGRAPH_STYLES_TAG) {
					headingNames = new Vector();
				} else if (currentTag == SPELLING_CHECKERS_TAG) {

					// bean attribute overrides if specified
					if (configBean.getProperties().getProperty(
							"autospellcheck") != null)
						configBean.setRealTimeSpelling(configBean.getProperties()
								.getProperty("autospellcheck")
								.equalsIgnoreCase("true"));
					else if (((value = atts.getValue("autospellcheck")) != null)
							&& (value.equals("true")))
						configBean.setRealTimeSpelling(true);

					// Only the exact value "false" disables adding words; anything else leaves the
					// setting unchanged.
					if (((value = atts.getValue("allowaddwords")) != null)
							&& (value.equals("false")))
						configBean.setAddWordAllowed(false);

					// "5" sets five suggestions and "0" is rejected; a non-numeric value throws
					// NumberFormatException, which startElement turns into a SAXException.
					if ((value = atts.getValue("autospellchecksuggestion")) != null) {
						int particularValue = new Integer(value).intValue();
						if (particularValue <= 0)
							throw new MarkupException(
									"Number of suggestions for auto spellcheck must be greater than 0");
						configBean.setSuggestionCount(particularValue);

					}

				}
			}
			// Every start tag, including those already handled by the if-chain above, also goes
			// through this switch; ids without a case do nothing here.
			switch (tagId.intValue()) {

			case FONT_SIZE_TAG: {
				value = null;
				// A fontsize must sit inside fontsizes and carry a non-empty size attribute; the
				// value is stored as the raw string.
				if ((fontSizes == null)
						|| ((value = atts.getValue("size")) == null)
						|| (value.length() == 0))
					throw new MarkupException(validationError + ": tag "
							+ tagName);

				fontSizes.addElement(value);

				break;
			}
			case COLOR_TAG: {
				value = null;
				// Requires parsing of RGB color syntax.
				if (((value = atts.getValue("rgb")) == null)
						|| (value.length() == 0)) {

					throw new MarkupException(validationError);
				}

				// desc may be missing but not empty; a missing desc is stored as null so the two
				// lists stay index-aligned.
				String name = atts.getValue("desc");
				if (name != null && name.length() == 0) {
					throw new MarkupException(validationError);
				}

				Color color = ColorNames.parseColor(value);
				colors.addElement(color);
				colorDescriptions.addElement(name);

				break;
			}

			case SPELLING_CHECKER_TAG: {
				value = null;
				String dbfile = null;
				if (((value = atts.getValue("name")) == null)
						|| (value.length() == 0)) {

					throw new MarkupException(validationError);
				}
				String name = value;

				// properties, archive and version may each be left out but not given empty;
				// archive and version go into the list as they are, nulls included.
				if (((value = atts.getValue("properties")) != null)
						&& (value.length() == 0)) {

					throw new MarkupException(validationError
							+ " properties attribute must be specified.");
				} else
					dbfile = value;

				if (((value = atts.getValue("archive")) != null)
						&& (value.length() == 0)) {

					throw new MarkupException(validationError
							+ " archive attribute must be specified.");
				} else
					spellCheckerInfo.add(0, value);

				if (((value = atts.getValue("version")) != null)
						&& (value.length() == 0)) {

					throw new MarkupException(validationError
							+ " version attribute must be specified.");
				} else
					spellCheckerInfo.add(1, value);

				// default is required and must be exactly "true" or "false"; when several checkers
				// are marked true, the last one becomes active.
				if (((value = atts.getValue("default")) == null)
						|| (value.length() == 0)) {

					throw new MarkupException(validationError);
				}
				if (!(value.equals("true") || value.equals("false"))) {

					throw new MarkupException(validationError);
				}

				if (new Boolean(value).booleanValue())
					configBean.setActiveSpellChecker(name);

				if (dbfile != null)
					spellCheckerProperties.put(name, dbfile);

				// The clone is stored because spellCheckerInfo is cleared and reused for the next
				// checker; a repeated name replaces its table entries but appears twice in
				// spellCheckerNames.
				spellCheckerSettings.put(name, spellCheckerInfo.clone());
				spellCheckerInfo.clear();
				spellCheckerNames.add(name);
				break;
			}

			case FONT_COLOR_TAG: {
				break;
			}

			case CLEANUP_PROCESS_TAG: {
				// tag parsed validated and stored in CleanUpService object
				CleanUpService cleansed = new CleanUpService(configBean);
				value = null;

				if ((value = atts.getValue("cleanuponload")) != null) {
					cleansed.setLoadCleanUpMode(value);
				}
				value = null;
				if (((value = atts.getValue("class")) != null)
						&& (!value.equals(""))) {
					cleansed.setCleanUpProcessClassName(value);
				}

				value = null;
				if (((value = atts.getValue("url")) != null)
						&& (!value.equals(""))) {

					cleansed.setServicePath(value);
				}

				value = null;
				// The two drop flags are changed only when present; then "true" in any case
				// enables them and any other value disables them.
				if ((value = atts.getValue("dropillegalattributes")) != null) {
					if (value.equalsIgnoreCase("true")) {
						cleansed.setDropIllegalAttributes(true);
					} else
						cleansed.setDropIllegalAttributes(false);
				}

				value = null;
				if ((value = atts.getValue("dropillegaltags")) != null) {
					if (value.equalsIgnoreCase("true")) {
						cleansed.setDropIllegalTags(true);
					} else
						cleansed.setDropIllegalTags(false);
				}

				value = null;

				if ((value = atts.getValue("cleanuponsave")) != null) {
					cleansed.setSaveCleanUpMode(value);
				}

				configBean.setCleanUpService(cleansed);

				break;
			}

			case TABLE_NUM_ROWS_TAG: {
				// simple content, handled in handleText
				break;
			}

			case TABLE_NUM_COLS_TAG: {
				// simple content, handled in handleText
				break;
			}

			case TABLE_OVERALL_WIDTH_TAG: {
				// simple content, handled in handleText
				break;
			}

			case TABLE_ROW_HEIGHT_TAG: {
				// simple content, handled in handleText
				break;
			}

			case TABLE_COL_WIDTH_TAG: {
				// simple content, handled in handleText
				break;
			}

			case TABLE_MAX_ROWS_TAG: {
				// simple content, handled in handleText
				break;
			}

			case TABLE_MAX_COLS_TAG: {
				// simple content, handled in handleText
				break;
			}

			case SPARE_TAG: {
				break;
			}

			case EMPTY_TAG: {
				break;
			}

			case UPLOAD_IMAGES_METHOD_TAG: {

				// Makes later http and webdav elements publish their settings under the image
				// keys, until a file element sets another type.
				uploadType = "image";

				break;
			}

			case ADD_SPELL_CHECK_WORD_URL_TAG: {

				// A missing url passes null to the bean; only an empty one is rejected.
				value = atts.getValue("url");

				if ((value != null) && (value.length() == 0)) {
					throw new MarkupException(validationError
							+ " url attribute must be specified.");
				} else {
					configBean.setAddWordUrl(value);
				}

				break;
			}

			case PARAGRAPH_STYLE_TAG: {
				value = null;
				// paragraphstyle must follow paragraphstyles, which creates the list, and must
				// have a non-empty name.
				if ((headingNames == null)
						|| (((value = atts.getValue("name")) == null) || (value
								.length() == 0)))
					throw new MarkupException(validationError);

				headingNames.addElement(value);

				break;
			}

			case FONT_SIZE_UNIT_TAG: {

				value = null;

				// A missing unit means "pt"; an empty one is rejected.
				if ((value = atts.getValue("unit")) == null) {
					configBean.setFontSizeUnit("pt");
					break;
				} else if (value.length() == 0) {
					throw new MarkupException(validationError + ": tag "
							+ tagName);
				}

				configBean.setFontSizeUnit(value);

				break;
			}

			case ALTERNATE_ENTER_KEY_TAG: {
				value = null;
				value = "";

				// enabled is required; after trimming, only "true" in any case turns the alternate
				// Enter key on.
				if (((value = atts.getValue("enabled")) == null)
						|| (value.length() == 0))
					throw new MarkupException(validationError + ": tag "
							+ tagName);

				configBean.setAlternateEnterKey((new Boolean(value.trim()))
						.booleanValue());
				break;
			}
			case DOCUMENT_COUNTER_TAG: {
				// A non-numeric limit throws inside the try and is swallowed, so then neither the
				// limit nor enforcelimit is applied; enforcelimit can only switch enforcement on.
				value = atts.getValue("limit");
				if (null != value && 0 < value.length()) {
					try {
						configBean.getHost().getDocumentCounter().limit = new Integer(value);
						value = atts.getValue("enforcelimit");
						if (null != value && value.equalsIgnoreCase("true")) {
							configBean.getHost().getDocumentCounter().enforceLimit = true;
						}
					} catch (Exception e) {

					}

				}
				break;
			}
			case TAB_PANE_PLACEMENT_TAG: {

				value = atts.getValue("isbottom");
				// Values other than "true" and "false" leave the setting as it was, but tabs are
				// still re-placed for any non-empty value.
				if (null != value && 0 < value.length()) {
					if (value.equals("true")) {
						configBean.setTabsAtBottom(true);
					} else if (value.equals("false")) {
						configBean.setTabsAtBottom(false);
					}
					configBean.getTabPane().placeTabs();
				}

				break;
			}

			case DOCUMENT_VALIDATION_TAG: {

				// All three attributes must be present, since each is trimmed without a null check
				// and a missing one throws from startElement. Validation stays on for anything but
				// "false"; the other two flags turn on only for "true".
				if (atts.getValue("enabled").trim().equals("false")) {
					configBean.getHost().setValidationEnabled(
							false);
				} else {
					configBean.getHost().setValidationEnabled(
							true);
				}

				if (atts.getValue("overridedoctype").trim().equals("true")) {
					configBean.getHost().setOverrideDoctype(
							true);
				} else {
					configBean.getHost().setOverrideDoctype(
							false);
				}

				if (atts.getValue("validateonsave").trim().equals("true")) {
					configBean.setValidateOnSave(true);
				} else {
					configBean.setValidateOnSave(false);
				}

				break;
			}

			case SOURCE_VIEW_TAG: {

				value = "";

				// fontname and fontsize are optional; fontsize must parse as an integer.
				if (((value = atts.getValue("fontname")) != null)
						&& (value.length() != 0)) {
					configBean.setFontName(value);
				}

				if (((value = atts.getValue("fontsize")) != null)
						&& (value.length() != 0)) {

					configBean.setFontSize(Integer.parseInt(value));
				}

				// syntaxhighlighting, enabled, wordwrap and smartindent are required, while
				// readonly may be left out and then means false. Settings made before a missing
				// required attribute have already been applied when the exception is thrown.
				if (((value = atts.getValue("syntaxhighlighting")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}

				configBean.setSyntaxHighlighting((new Boolean(value)).booleanValue());

				value = atts.getValue("readonly");
				configBean.setSourceReadOnly((new Boolean(value)).booleanValue());
				if (((value = atts.getValue("enabled")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}
				configBean.getEditorBean().setSourceView(
						new Boolean(value));
				if (((value = atts.getValue("wordwrap")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}
				configBean.getEditorBean().setSourceViewWordWrap(
						new Boolean(value));

				if (((value = atts.getValue("smartindent")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}
				configBean.getEditorBean().setSmartIndent(
						new Boolean(value));
				break;
			}

			case EXPORT_AS_NUMERICAL_TAG: {

				// The following on/off elements each require a non-empty enabled attribute and
				// turn on only for "true" in any case.
				if (((value = atts.getValue("enabled")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}
				configBean.getEditorBean().setExportAsNumerical(
						new Boolean(value));
				break;
			}
			case BODY_ONLY_TAG: {

				if (((value = atts.getValue("enabled")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}
				configBean.getEditorBean().setBodyOnly(
						new Boolean(value));
				break;
			}

			case NBSP_FILL_TAG: {

				value = "";
				// Both enabled and filltable are required; the first flag is applied before
				// filltable is checked.
				if (((value = atts.getValue("enabled")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}
				configBean.getEditorBean().setNbspFill(
						new Boolean(value));
				if (((value = atts.getValue("filltable")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}
				configBean.getEditorBean().setTableNbspFill(
						new Boolean(value));
				break;
			}

			case NEW_DOCUMENT_DIALOG_TAG: {

				if (((value = atts.getValue("enabled")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}
				configBean.getEditorBean().setNewDocumentDialog(
						new Boolean(value));
				break;
			}

			case OLD_FONT_STYLE_MODE_TAG: {

				if (((value = atts.getValue("enabled")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}
				configBean.getEditorBean().setOldFontStyleMode(
						new Boolean(value));
				break;
			}

			case TEMPLATE_URL_TAG: {

				value = "";
				// When the bean already has keywords, the template element is skipped entirely.
				if (configBean.getKeywords().length() != 0) {

				} else {

					if (((value = atts.getValue("url")) == null)
							|| (value.length() == 0)) {
						throw new MarkupException(validationError);
					} else {
						String _templatePath = null;
						try {
							_templatePath = new URL(new URL(configBean
									.getLastPath()), value).toString();
							value = configBean.getHost().readContents(_templatePath, null);
						} catch (Exception ioe) {
							ioe.printStackTrace();
							// A missing template gets its own message; every other read failure
							// gets the general one.
							if (ioe instanceof FileNotFoundException) {
								throw new MarkupException(
										"error loading template from config,TemplateURL not found");
							}
							throw new MarkupException(
									"error loading template from config");
						}
						// A null read result skips loading without an error.
						if (value != null) {
							try {
								configBean.getHost().loadTemplate(
										value);
							} catch (Exception exception) {
								System.out
										.println("error loading template from config");
								exception.printStackTrace();
								throw new MarkupException(
										exception.getMessage());
							} // end try
						} // end if
					}// end if

				}// end if
				break;
			}

			case CUSTOM_FIELD_TAG: {
				if (((value = atts.getValue("value")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}

				// The same value sets both the custom field and the focus handler; an
				// oneditorfocused element that comes later replaces the focus handler.
				configBean.setCustomField(value);
				configBean.setFocusHandler(value);
				break;
			}

			case LICENSE_KEY_TAG: {
				// A non-blank key already on the bean wins and this element is skipped.
				if (configBean.getEditorBean().getLicenseKey().trim()
						.length() != 0) {
					break;
				}
				if (((value = atts.getValue("value")) == null)
						|| (value.length() == 0)) {
					// Without a value the key is read from "licensekey.xml" beside the
					// configuration.
					value = "licensekey.xml";
				}

				try {
					// A malformed base only prints the trace and leaves value unresolved.
					value = new URL(new URL(configBean.getLastPath()), value)
							.toString();
				} catch (MalformedURLException m) {
					m.printStackTrace();
				}
				String licenseKey = null;
				try {
					// A failed read passes null to setLicenseKey, and whatever that call throws
					// ends the parse.
					licenseKey = configBean.getEditorBean().getFileContents(
							value, null);
				} catch (Exception e) {
					e.printStackTrace();
					licenseKey = null;
				}
				try {
					configBean.getEditorBean().setLicenseKey(licenseKey);
				} catch (Exception e) {
					throw e;
				}
				break;
			}

			case ENCODING_TAG: {
				if (((value = atts.getValue("value")) == null)
						|| (value.length() == 0))
					throw new MarkupException(validationError);
				configBean.setConfigEncoding(value);
				break;
			}

			case DIRECT_HTTP_TAG: {

				String url = null;

				String seturl = null;

				String gettarget = null;

				String puturl = null;

				String puttarget = null;

				String geturl = null;

				String gethttp = null;

				String setokurl = null;

				String setoktarget = null;

				String seterrorurl = null;

				String seterrortarget = null;

				String geterrorurl = null;

				String geterrortarget = null;

				Hashtable settings = new Hashtable();
				// Each present attribute is copied under a mixed-case key; absent ones are left
				// out, since Hashtable refuses null values.
				if ((url = atts.getValue("sethtmldataurl")) != null
						|| url != null) {
					settings.put("setHTMLDataURL", url);
				}

				if ((seturl = atts.getValue("setokurl")) != null
						|| seturl != null) {
					settings.put("setOKURL", seturl);
				}

				if ((gettarget = atts.getValue("setoktarget")) != null
						|| gettarget != null) {
					settings.put("setOKTarget", gettarget);
				}

				if ((puturl = atts.getValue("seterrorurl")) != null
						|| puturl != null) {
					settings.put("setErrorURL", puturl);
				}

				if ((puttarget = atts.getValue("seterrortarget")) != null
						|| puttarget != null) {
					settings.put("setErrorTarget", puttarget);
				}

				if ((geturl = atts.getValue("gethtmldataurl")) != null
						|| geturl != null) {
					settings.put("getHTMLDataURL", geturl);

				}

				if ((gethttp = atts.getValue("getokurl")) != null
						|| gethttp != null) {
					settings.put("getOKURL", gethttp);

				}

				if ((setokurl = atts.getValue("getoktarget")) != null
						|| setokurl != null) {
					settings.put("getOKTarget", setokurl);

				}

				if ((setoktarget = atts.getValue("geterrorurl")) != null
						|| setoktarget != null) {
					settings.put("getErrorURL", setoktarget);
				}

				if ((seterrorurl = atts.getValue("geterrortarget")) != null
						|| seterrorurl != null) {
					settings.put("getErrorTarget", seterrorurl);
				}

				// This put has no null check, so without an imageupload attribute Hashtable throws
				// NullPointerException, which startElement turns into a SAXException.
				settings.put("imageUpload", atts.getValue("imageupload"));

				configBean.setDirectHttpSettings(settings);

				break;
			}

			case READ_ONLY_TAG: {
				if (((value = atts.getValue("enabled")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}

				configBean.getEditorBean().setReadOnly(new Boolean(value));
				break;
			}

			case LOCALE_TAG: {
				// A locale code or URL already on the bean, or a localeurl element applied
				// earlier, takes precedence and skips this element.
				if ((configBean.hasLocaleCode())
						|| (configBean.hasLocaleUrl()) || (localeUrlSet)) {

					break;
				}
				value = "";

				try {
					// A missing or empty value selects "en_US"; exceptions from the setter are
					// printed and parsing goes on.
					if (((value = atts.getValue("value")) == null)
							|| (value.length() == 0)) {
						configBean.getEditorBean().setLocaleCode(
								"en_US");

					} else {
						configBean.getEditorBean().setLocaleCode(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
			case LOCALE_URL_TAG: {
				if (configBean.hasLocaleUrl()) {
					break;
				}
				value = "";

				try {
					// Only a non-empty value is applied; when the setter throws, the flag goes
					// back to false so a later locale element still applies.
					if (((value = atts.getValue("value")) != null)
							&& (value.length() != 0)) {
						configBean.getEditorBean().setLocaleURL(value);
						localeUrlSet = true;
					}

				} catch (Exception e) {
					localeUrlSet = false;
					e.printStackTrace();
				}

				break;
			}
			case UI_COLORS_TAG: {
				// container element only, no validation needed
				break;
			}

			case UI_COLOR_TAG: {
				value = "";
				String rgbColor = "";
				// name and rgb are both required; rgb is passed on as a string, and names outside
				// the seven below, compared without regard to case, are accepted and ignored.
				if (((value = atts.getValue("name")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}

				if (((rgbColor = atts.getValue("rgb")) == null)
						|| (rgbColor.length() == 0)) {
					throw new MarkupException(validationError);
				}

				if (value.equalsIgnoreCase("WINDOWFACECOLOR")) {
					configBean.setWindowFaceColor(rgbColor);
				} else if (value.equalsIgnoreCase("WINDOWHIGHLIGHTCOLOR")) {
					configBean.setWindowHighlightColor(rgbColor);
				} else if (value.equalsIgnoreCase("TABPANEACTIVECOLOR")) {
					configBean.setTabPaneActiveColor(rgbColor);
				} else if (value.equalsIgnoreCase("INNERTEXTCOLOR")) {
					configBean.setInnerTextColor(rgbColor);
				} else if (value.equalsIgnoreCase("DARKEDGECOLOR")) {
					configBean.setDarkEdgeColor(rgbColor);
				} else if (value.equalsIgnoreCase("LIGHTEDGECOLOR")) {
					configBean.setLightEdgeColor(rgbColor);
				} else if (value.equalsIgnoreCase("DISABLEDICONCOLOR")) {
					configBean.setDisabledIconColor(rgbColor);
				}
				break;
			}

			case HTTP_TAG: {
				// Normally reuses the table made by the preceding file element; a new one is
				// created only when none exists yet.
				if (uploadSettings == null)
					uploadSettings = new Hashtable();

				value = null;
				if (((value = atts.getValue("url")) != null)
						&& (value.length() != 0)) {
					uploadSettings.put("url", value);
				}
				// The same table is published under every key of its type: image uses UPLOADIMAGES
				// and IMAGE; document uses UPLOADDOCUMENT, LINK, LOAD and UPLOADALL; object uses
				// UPLOADOBJECTS, UPLOADOBJECTSANDIMAGES, OBJECT and UPLOADALL. When both document
				// and object are published, UPLOADALL holds the table put there last.
				if (uploadType != null) {
					if (uploadType.equals("image")
							&& uploadSettings != null) {
						configBean.putSettingTable("UPLOADIMAGES",
								uploadSettings);
						configBean.putSettingTable("IMAGE", uploadSettings);
					} else if (uploadType.equals("document")
							&& uploadSettings != null) {
						configBean.putSettingTable("UPLOADDOCUMENT",
								uploadSettings);
						configBean.putSettingTable("LINK", uploadSettings);
						configBean.putSettingTable("LOAD", uploadSettings);
						configBean.putSettingTable("UPLOADALL", uploadSettings);
					} else if (uploadType.equals("object")
							&& uploadSettings != null) {
						configBean.putSettingTable("UPLOADOBJECTS",
								uploadSettings);
						configBean.putSettingTable("UPLOADOBJECTSANDIMAGES",
								uploadSettings);
						configBean.putSettingTable("OBJECT", uploadSettings);
						configBean.putSettingTable("UPLOADALL", uploadSettings);
					}
				}
				break;
			}

			case WEBDAV_TAG: {
				String url = "";
				String mimeType = "";
				String userName = "";
				String encryptedPass = "";
				String passWord = "";

				if (uploadSettings == null)
					uploadSettings = new Hashtable();
				if (cipher == null)
					cipher = new StringCipher();

				if ((value = atts.getValue("username")) != null
						&& (value.length() != 0)) {
					uploadSettings.put("username", value);
				}

				// encryptedpassword is preferred over userpassword; a null result from decrypt is
				// stored as "", and with neither attribute the password is "".
				if (((value = atts.getValue("encryptedpassword")) != null)
						&& (value.length() != 0)) {
					String decryptedPass = cipher.decrypt(value);

					if (decryptedPass == null)
						decryptedPass = "";

					uploadSettings.put("userpassword", decryptedPass);
				} else if (((value = atts.getValue("userpassword")) != null)
						&& (value.length() != 0)) {
					uploadSettings.put("userpassword", value);
				} else {
					uploadSettings.put("userpassword", "");
				}

				if ((value = atts.getValue("url")) != null
						&& (value.length() != 0)) {
					uploadSettings.put("url", value);
				}

				if (((value = atts.getValue("mimetype")) != null)
						&& (value.length() != 0)) {
					// "a/b,c/d" becomes ["a/b", "c/d"]; parts are not trimmed, so "a, b" keeps the
					// space in " b".
					String[] types = value.split(",");
					for (int i = 0; i < types.length; i++) {
						mimeTypes.add(types[i]);
					}
					uploadSettings.put("mimetype", mimeTypes.clone());
					mimeTypes.clear();
				}
				if (((value = atts.getValue("debug")) != null)
						&& (value.length() != 0)) {
					// debug and putmethodexpectation are stored as Boolean, true only for "true"
					// in any case.
					uploadSettings.put("debug", new Boolean(value));
				}
				if (((value = atts.getValue("putmethodexpectation")) != null)
						&& (value.length() != 0)) {
					uploadSettings.put("putmethodexpectation", new Boolean(
							value));
				}

				// Publishes under the same keys as the http element, chosen by uploadType.
				if (uploadType != null) {
					if (uploadType.equals("image")
							&& uploadSettings != null) {
						configBean.putSettingTable("UPLOADIMAGES",
								uploadSettings);
						configBean.putSettingTable("IMAGE", uploadSettings);
					} else if (uploadType.equals("document")
							&& uploadSettings != null) {
						configBean.putSettingTable("UPLOADDOCUMENT",
								uploadSettings);
						configBean.putSettingTable("LINK", uploadSettings);
						configBean.putSettingTable("LOAD", uploadSettings);
						configBean.putSettingTable("UPLOADALL", uploadSettings);
					} else if (uploadType.equals("object")
							&& uploadSettings != null) {
						configBean.putSettingTable("UPLOADOBJECTSANDIMAGES",
								uploadSettings);
						configBean.putSettingTable("UPLOADOBJECTS",
								uploadSettings);
						configBean.putSettingTable("OBJECT", uploadSettings);
						configBean.putSettingTable("UPLOADALL", uploadSettings);
					}
				}
				break;
			}
			case IMAGE_BASE_TAG: {
				// imagebase and base are ignored when their attribute is missing or empty.
				if (((value = atts.getValue("url")) == null)
						|| (value.length() == 0)) {
					break;
				}
				configBean.getHost().setImageBase(value);
				break;
			}

			case BASE_TAG: {
				if (((value = atts.getValue("href")) == null)
						|| (value.length() == 0)) {
					break;
				}
				configBean.getHost().setBaseHref(value);
				break;
			}

			case CUSTOM_TAGS_ENTITIES_TAG: {
				value = null;
				// Both attribute values are passed on as the raw strings.
				if (((value = atts.getValue("inlinetags")) != null)
						&& (value.length() != 0)) {
					configBean.getHost().setInlineTags(value);
				}
				if (((value = atts.getValue("blocktags")) != null)
						&& (value.length() != 0)) {
					configBean.getHost().setBlockTags(value);
				}
				break;
			}

			case DEFAULT_TABLE_SETTINGS_TAG: {
				// Alignment attributes are applied only when non-empty; text directly inside this
				// element must be whitespace, which handleText enforces.
				value = atts.getValue("table_align");
				if (null != value && 0 != value.length()) {
					configBean.setAlign(value);
				}

				value = atts.getValue("cell_valign");
				if (null != value && 0 != value.length()) {
					configBean.setCellVAlign(value);
				}
				break;
			}

			case TABLE_CAPTION_TAG: {
				// Only the alignment comes from the attribute; the caption text is taken by
				// handleText.
				value = atts.getValue("alignment");
				if (null != value && 0 != value.length()) {
					configBean.setCaptionAlign(value);
				}
				break;
			}

			case TABLE_BORDER_WIDTH_TAG: {
				// simple content, handled in handleText
				break;
			}

			case TABLE_CELL_PADDING_TAG: {
				// simple content, handled in handleText
				break;
			}

			case TABLE_CELL_SPACING_TAG: {
				// simple content, handled in handleText
				break;
			}

			case TABLE_BG_COLOR_TAG: {
				// simple content, handled in handleText
				break;
			}
			// add symbols
			case SYMBOL_TAG: {
				value = null;
				// entity is required; symbols reach the bean in parse() only when at least one was
				// collected.
				if (((value = atts.getValue("entity")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}

				entityNames.addElement(value);
				break;
			}

			case CONFIG_TAG: {
				break;
			}
			case VISUAL_IMAGE_RESIZE_TAG: {
				value = null;
				value = atts.getValue("enabled");
				// Boolean.valueOf(null) is false, so a missing enabled attribute turns the flag
				// off.
				configBean.setHostFlag2((Boolean.valueOf(value))
						.booleanValue());
				break;
			}

			case AUTO_SAVE_TAG: {

				// interval is required and must be an integer; enabled, method and destination are
				// already set when a bad interval throws.
				configBean.setAutoSaveEnabled((Boolean.valueOf(atts
						.getValue("enabled"))).booleanValue());

				configBean.setAutoSaveMethod(atts.getValue("method"));

				configBean.setAutoSaveDestination(atts.getValue("destination"));

				configBean.setAutoSaveInterval(Integer
						.parseInt(atts.getValue("interval")));

				break;
			}

			case NEXT_BOOKMARK_TAG: {
				// A missing wraparound attribute gives false, because
				// "true".equalsIgnoreCase(null) is false.
				configBean.setBookmarkWrapForward("true".equalsIgnoreCase(atts
						.getValue("wraparound")));
				break;
			}

			case PREVIOUS_BOOKMARK_TAG: {

				configBean.setBookmarkWrapBackward("true".equalsIgnoreCase(atts
						.getValue("wraparound")));

				break;
			}
			case MOUSE_WHEEL_SCROLL_TAG: {

				// increment is required; a missing or non-numeric value throws
				// NumberFormatException.
				configBean.setMouseWheelIncrement(new Integer(atts
						.getValue("increment")).intValue());

				break;
			}
			case PLUGINS_TAG: {
				break;
			}

			case PLUGIN_TAG: {
				String elementName;
				String pluginClass;
				value = "";
				// Both elementname and class are required and non-empty before the plugin is
				// registered.
				if (((value = atts.getValue("elementname")) != null)
						&& (value.length() != 0)) {
					elementName = value;
				} else {
					throw new MarkupException(validationError);
				}

				if (((value = atts.getValue("class")) != null)
						&& (value.length() != 0)) {
					pluginClass = value;
				} else {
					throw new MarkupException(validationError);
				}

				configBean.putPluginClass(elementName, pluginClass);
				break;
			}

			case ADVANCED_DIALOG_TAG: {
				// A missing enabled attribute gives false, as new Boolean(null) is false.
				value = atts.getValue("enabled");
				configBean
						.setAdvancedDialog(new Boolean(value).booleanValue());
				break;
			}

			case CUSTOM_TAGS_EDITING_ONLY_TAG: {
				boolean customTagsEditingOnly = new Boolean(
						atts.getValue("enabled")).booleanValue();
				configBean.getHost().setCustomTagsEditingOnly(
						customTagsEditingOnly);
				break;
			}
			case ON_EDITOR_LOADED_TAG: {
				// Each event handler element requires a non-empty value, which is stored as given.
				if (((value = atts.getValue("value")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}

				configBean.setOnEditorLoaded(value);
				break;
			}

			case ON_EDITOR_FOCUSED_TAG: {
				if (((value = atts.getValue("value")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}

				configBean.setFocusHandler(value);
				break;
			}
			case ON_DATA_LOADED_TAG: {
				if (((value = atts.getValue("value")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}

				configBean.setOnDataLoaded(value);
				break;
			}

			case ON_DATA_POSTED_TAG: {
				if (((value = atts.getValue("value")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}

				configBean.setOnDataPosted(value);
				break;
			}

			case ON_DATA_POSTED_ERROR_TAG: {
				if (((value = atts.getValue("value")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}

				configBean.setOnDataPostedError(value);
				break;
			}

			case EOP_EVENT_HANDLING_TAG: {
				break;
			}

			case DRAG_N_DROP_TAG: {
				if (((value = atts.getValue("enabled")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}
				// The flag goes to the host, the bean and, when one exists, the presentation.
				configBean.getHost().setDragAndDrop(
						(new Boolean(value)).booleanValue());

				configBean.setDragAndDrop(new Boolean(value).booleanValue());

				if (configBean.getPresentation() != null)
					configBean.getPresentation().setDragEnabled(new Boolean(value)
							.booleanValue());

				break;
			}

			case MULTIPLE_UNDO_REDO_TAG: {

				value = "";
				// enabled and maxsteps are both checked before anything is set; maxsteps must be
				// an integer.
				if (((value = atts.getValue("enabled")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}

				String steps = atts.getValue("maxsteps");
				if ((steps == null) || (steps.length() == 0)) {
					throw new MarkupException(validationError);
				}

				configBean.setMultipleUndoRedoEnabled(new Boolean(value).booleanValue());
				configBean.getEditorBean().setMaxUndoRedoSteps(
						Integer.parseInt(steps));
				break;
			}

			case STANDALONE_MODE_TAG: {
				if (((value = atts.getValue("enabled")) == null)
						|| (value.length() == 0)) {
					throw new MarkupException(validationError);
				}

				configBean.setStandaloneMode((new Boolean(value))
						.booleanValue());
				break;
			}

			case FILE_MANAGEMENT_TAG: {

				break;
			}

			case FILE_TAG: {

				String fileServlet = "";

				String fileElementName = "";

				String linkDialogClass = "";

				String imageDialogClass = "";

				String objectDialogClass = "";

				// A missing type leaves uploadType null, so the http or webdav children publish
				// nothing.
				uploadType = atts.getValue("type");
				// A fresh table for each file element keeps earlier file settings out of this one;
				// its http or webdav children then add to it.
				uploadSettings = new Hashtable();
				if (((value = atts.getValue("baseurl")) != null)
						&& (value.length() != 0)) {
					uploadSettings.put("baseurl", value);
				}

				if (((value = atts.getValue("mimetype")) != null)
						&& (value.length() != 0)) {
					String[] types = value.split(",");
					for (int i = 0; i < types.length; i++) {
						mimeTypes.add(types[i]);
					}
					uploadSettings.put("mimetype", mimeTypes.clone());
					mimeTypes.clear();
				}

				if (((value = atts.getValue("autoupload")) != null)
						&& (value.length() != 0)) {
					// autoupload is stored as Boolean, while maxsize is kept as the raw string.
					uploadSettings.put("autoupload", new Boolean(value));
				}

				if (((value = atts.getValue("maxsize")) != null)
						&& (value.length() != 0)) {
					uploadSettings.put("maxsize", value);
				}

				if (((value = atts.getValue("onuploadfinished")) != null)
						&& (value.length() != 0)) {
					uploadSettings.put("onuploadfinished", value);
				}

				break;
			}

			}
		}
	}

	/**
	 * Receives trimmed, non-empty text and dispatches on the last opened element. Numeric elements
	 * such as table_numrows turn "3" into 3, and a non-numeric value throws NumberFormatException,
	 * which characters turns into a SAXException; the other table values are passed on as strings.
	 * Text under any id without a case is ignored.
	 */
	void handleText(String src) throws MarkupException {

		switch (currentTag) {

			case TABLE_NUM_ROWS_TAG:

				configBean.setTableRows(Integer.parseInt(src));

				break;
			case TABLE_NUM_COLS_TAG:

				configBean.setTableCols(Integer.parseInt(src));

				break;
			case TABLE_OVERALL_WIDTH_TAG:

				configBean.setOverallWidth(src);

				break;
			case TABLE_ROW_HEIGHT_TAG:

				configBean.setRowHeight(src);

				break;
			case TABLE_COL_WIDTH_TAG:

				configBean.setColWidth(src);

				break;
			case TABLE_MAX_ROWS_TAG:

				configBean.setMaxRows(Integer.parseInt(src));

				break;
			case TABLE_MAX_COLS_TAG:

				configBean.setMaxCols(Integer.parseInt(src));

				break;
			case TABLE_CAPTION_TAG:

				configBean.setCaption(src);

				break;
			case TABLE_BORDER_WIDTH_TAG:

				configBean.setBorderWidth(src);

				break;
			case TABLE_CELL_PADDING_TAG:

				configBean.setCellPadding(src);

				break;
			case TABLE_CELL_SPACING_TAG:

				configBean.setCellSpacing(src);

				break;
			case TABLE_BG_COLOR_TAG:

				configBean.setBgColor(src);

				break;

			case RENDERED_FONT_TAG: {

				// Text after the exportedfont end tag inside font would still land in
				// exportedFontName, and text after the renderedfont end tag in renderedFontName,
				// because currentTag keeps the child's id.
				renderedFontName = src;
				break;
			}

			case EXPORTED_FONT_TAG: {

				exportedFontName = src;
				break;
			}
			case FONT_TAG:

			case FONT_MAPPING_TAG: {

				// src is never empty here, so any text directly inside these containers is
				// rejected.
				if (!src.trim().equals("")) {
					throw new MarkupException(validationError);
				}
				break;
			}

			case DEFAULT_TABLE_SETTINGS_TAG: {
				if (!src.trim().equals("")) {
					throw new MarkupException(validationError);
				}
				break;
			}

		}
	}

	/**
	 * Loads a font from the class path or, failing that, relative to the
	 * base URL. Returns <code>null</code> if the font can't be loaded.
	 * 
	 * @param fontUrlStr
	 */
	private Font loadFont(String fontUrlStr) {

		InputStream stream = null;

		Font fontAft = null;

		try {

			stream = configBean.getApiObject().getClass()
					.getResourceAsStream("/" + fontUrlStr);

			if (stream == null) {
				stream = configBean.getApiObject().getClass()
						.getResourceAsStream(fontUrlStr);
			}

			if (stream != null) {
				fontAft = Font.createFont(Font.TRUETYPE_FONT, stream);
			}

		} catch (Exception exception) {

		} finally {

			try {
				// stream can be null here, and the NullPointerException from close() is caught
				// along with any other error.
				stream.close();
			} catch (Exception e) {
				// no handling needed
			}
		}
		if (fontAft == null) {
			try {
				URL base = null;
				try {
					// If the last path is not a valid URL, base stays null and only an absolute
					// font URL can still be opened.
					base = new URL(configBean.getLastPath());
				} catch (Exception e) {

				}
				URL fontUrl = new URL(base, fontUrlStr);

				stream = fontUrl.openConnection().getInputStream();

				fontAft = Font.createFont(Font.TRUETYPE_FONT, stream);

			} catch (Exception exception) {

			} finally {

				try {
					stream.close();
				} catch (Exception e) {
					// no handling needed
				}
			}
		}

		return fontAft;
	}

	/**
	 * Adds all font families available in the Java VM to the font list if
	 * the attribute usesystemfonts is "true".
	 * 
	 * @param atts
	 */
	private void addSystemFonts(Attributes atts) throws MarkupException {

		// Runs right after fontmapping creates the registry, so system fonts are added before the
		// configured ones.
		String useSystemFonts = null;

		String[] availableFonts = null;

		if ((useSystemFonts = atts.getValue("usesystemfonts")) != null) {

			// A missing attribute does nothing and an empty one is rejected; only exactly "true"
			// adds the fonts.
			if (useSystemFonts.length() == 0)
				throw new MarkupException(validationError);
			if (useSystemFonts.equals("true")) {
				availableFonts = GraphicsEnvironment
						.getLocalGraphicsEnvironment()
						.getAvailableFontFamilyNames();

				for (int i = 0; i < availableFonts.length; i++) {

					// Each family name is used as all three names of its entry.
					fontList.addFont(new FontEntry(
							availableFonts[i], availableFonts[i],
							availableFonts[i]));

				}
			}
		}

	}

}
