/*
 * Declares the document model that the editor works against: reads by character position
 * (characters, element types, fonts, text, URLs, images), position-based edits, table, image, link
 * and list operations, attribute get/set through Hashtables, and loading, hit-testing and HTML
 * extraction. Many edit methods hand back an EditRecord describing the change, though several
 * return nothing, an int or an array instead. The only method bodies are the default aliases near
 * the top, which forward alternative names onto a few abstract lookups, so an implementation
 * supplies the abstract methods and inherits the aliases unchanged.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditSession;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.DocumentSettings;
import com.dallator.eop.editor.html.HtmlConstants;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public interface DocumentModel2 {
    /**
     * Every method here without a default body is implicitly public and abstract, so the explicit
     * modifiers on some declarations and their absence on others change nothing for implementers
     * or callers.
     */
    public abstract ListableElement getRootSpan();
    
	public abstract int getStart();
    public abstract int getLength();
    public abstract int getItemCount();
	public abstract int indexOfItem(CharElement p_CharElement);
    public abstract int searchItem(CharElement p_CharElement, int p_i, boolean p_bBefore);
    /**
     * The unqualified HtmlDocument in this return type resolves to the class of that name in this
     * package, since the html package's HtmlDocument is not imported.
     */
    public abstract HtmlDocument.PendingEdit getWordCounter();
    public abstract void applyStyle(HtmlElement p_HtmlElement, String p_sStyle);
    boolean isEmpty();
    int indexOfElement(CharElement element);
    
	/**
	 * charAt, typeAt, getCharacter, getStart, getLength and textBetween are the abstract lookups
	 * the defaults below forward to, so getCharAt, getElementType, getCharElement, elementAt,
	 * getStartPosition, length, lastIndex, substring and getText follow whatever those
	 * implementations return, including any exception for an out-of-range position.
	 */
	char charAt(int pos);
	default char getCharAt(int pos) { return charAt(pos); }
	default ElementType getElementType(int pos) { return typeAt(pos); }
	/**
	 * getCharElement and elementAt are two names for getCharacter; they cannot diverge unless an
	 * implementation overrides one of them.
	 */
	default CharElement getCharElement(int pos) { return getCharacter(pos); }
	default CharElement elementAt(int pos) { return getCharacter(pos); }
	/**
	 * getStartPosition forwards to getStart, while getEndPosition, length and getLength all yield
	 * the same number.
	 */
	default int getStartPosition() { return getStart(); }
	default int getEndPosition() { return getLength(); }
	default int length() { return getLength(); }
	/**
	 * lastIndex is getLength minus one, so a model of length 0 gives -1 and a loop from 0 up to
	 * and including lastIndex runs zero times.
	 */
	default int lastIndex() { return getLength() - 1; }
	/**
	 * substring hands its second argument to textBetween unchanged as a count: substring(4, 3)
	 * calls textBetween(4, 3).
	 */
	default String substring(int start, int length) { return textBetween(start, length); }
	/**
	 * getText turns an end offset into a count before delegating: getText(3, 8) calls
	 * textBetween(3, 5), so both this default and substring pass textBetween a length as its
	 * second argument despite that parameter's name.
	 */
	default String getText(int start, int end) { return textBetween(start, end - start); }
	URL	urlAt(int pos);
	String labelAt(int pos);
	Image imageAt(int pos);
	ElementType typeAt(int pos);
	Vector getExternalImages(String base);
	Vector collectObjects(String base);
	
	String textBetween(int start, int end);
	String getPlainText();
	JwDocumentSelection selectionOf(int start, int end);
	
	// edit api
	boolean canJoin(int start, int end);
	boolean canEdit(int start, int end, boolean mode);
	boolean isRangeEditable(int start, int end);
    public boolean hitsRange(int pos1, int pos2);
    DocumentNode findBoundaryNode(int pos, boolean forward);
    
	/**
	 * Like deleteColumn, deleteRow, deleteTable, getTablePath, getNodePath, resolveTableChain,
	 * resolveNodeTable, insertColumn and insertRow, this declares a checked Exception, so every
	 * caller must catch or rethrow it; the plain lookups findTable, findTableFor, getTableAt,
	 * hasTableAt and nextTableStart declare none.
	 */
	EditRecord insertTable(int pos, int borderSize, Hashtable attributes,
    					   Hashtable rowAttrs, int rows, int cols,
    					   String dims, String cellAttrs) throws Exception;
	public abstract EditRecord deleteColumn(int pos) throws Exception;
	public abstract EditRecord deleteRow(int pos) throws Exception;
	public abstract EditRecord deleteTable(int pos) throws Exception;
	public abstract void addTableBuilder(TableElement table);
	public abstract int removeEmptyNodes(boolean transposing);
	public abstract void reorderTables();
	public abstract int nextTableStart(int offset);
	public abstract TableElement findTable(int offset);
	public abstract ArrayList getTablePath(int offset) throws Exception;
	public abstract ArrayList getNodePath(DocumentNode endNode, DocumentNode startNode, ArrayList path) throws Exception;
	public abstract TableElement resolveTableChain(ArrayList path, Object rootAttrs) throws Exception;
	public abstract Object resolveNodeTable(DocumentNode root, Object id, DocumentNode endNode,
								   ArrayList path) throws Exception;
	public abstract TableElement findTableFor(DocumentNode root);
	public abstract TableElement getTableAt(int offset);
	public abstract boolean hasTableAt(int offset);
    
	/**
	 * insertColumn and insertRow are the only table edits here that take a recordUndo flag.
	 */
	public abstract EditRecord insertColumn(int offset, boolean recordUndo) throws Exception;
	public abstract EditRecord insertRow(int offset, boolean recordUndo) throws Exception;
	
	/**
	 * Fully qualified because the simple name HtmlDocument in this file resolves to the
	 * same-package class; this method returns the one in the html subpackage instead.
	 */
	com.dallator.eop.editor.document.html.HtmlDocument getDomDocument();
	
	/**
	 * The four EditRecord-returning insertImage overloads differ only in whether an already loaded
	 * Image is passed and whether a style string is added.
	 */
	public abstract EditRecord insertImage(int position, String url, int width, int height, String altMsg, int border);
	public abstract EditRecord insertImage(int position, String url, int width, int height, String altMsg, int border, String style);
    public abstract EditRecord insertImage(int position, Image img, String url, int width, int height, String altMsg, int border);
    public abstract EditRecord insertImage(int position, Image img, String url, int width, int height, String altMsg, int border, String style);
	public abstract EditRecord updateImage(int position, Hashtable imageAttrs);
	public abstract EditRecord insertAnchorText(String url, String target, String title, int style);
	public abstract EditRecord createLink(int position, int id, String href, String target);
    public abstract void insertText(String text, DocumentNode node, int type);
    public abstract void setLabel(int p_i, String p_sLabel);
    public abstract String getLabel(int p_i);
    public abstract void setAltText(int p_i, String text);
    public abstract String getAltText(int p_i);
	public abstract EditRecord deleteAt(int position);
	
    public abstract EditRecord insertHorizontalRule(int p_i, DocumentNode p_DocumentNode);
    /**
     * One of two insertChar overloads: this one takes a target ListableElement, the one further
     * down takes a toggleSize flag; both return an EditRecord.
     */
    public abstract EditRecord insertChar(int p_i, char p_C, ListableElement p_TextSpan);
    public abstract EditRecord insertTextPlain(int p_i, String p_sText);
    public abstract EditRecord insertTextAtNode(int position, String s, DocumentNode node);
    public abstract EditRecord insertChars(int p_i, char p_Chars[], DocumentNode p_DocumentNode);
    public abstract EditRecord insertTextInto(int position, String s, DocumentNode node, ListableElement span);
    public abstract EditRecord insertCharsInto(int position, char chars[], DocumentNode node, ListableElement span);
    public abstract EditRecord insertSegments(int position, CharElement segs[], ListableElement spans[]);
	
	/**
	 * replaceText takes two extra strings, hint and direction, on top of the range and the new
	 * text.
	 */
	public abstract EditRecord replaceText(int start, int end, String text, String hint, String direction);
	public abstract EditRecord insertChar(int position, char ch, boolean toggleSize);
	public abstract boolean isSpanEditable(int start, int end, int pos);
	public abstract EditRecord deleteChars(int a, int b);
	public abstract EditRecord removeRange(int start, int end, boolean type);
	public abstract EditRecord removeLinks(int start, int end);
	public abstract EditRecord applyFormatToRange(String fontName, String fontSize, boolean toggleSize, int start, int end, Object elementInfo);
	
	// font settings
	Font fontAt(int position);
	public abstract FontMetrics fontMetricsAt(int i);
	public abstract Color getColor();
	public abstract FontAttributes formatAt(int i);
	
	// content control
	public abstract EditRecord getRange(int start, int end, FontAttributes fromFormat, FontAttributes toFormat);
	public abstract EditRecord wrapInElement(int start, int end, HtmlElement span, boolean bold);
	public abstract void applyInlineStyles(int pos, HtmlElement span, boolean endPos);
    public abstract void applyListType(ParagraphSequence.ListKind p_listKind, int p_i, int p_i1, boolean p_bNoChildren, String p_sType);
    public abstract void setAlignment(HtmlConstants.TextAlignment p_TextAlignment, int p_i, int p_i1);
	/**
	 * setBlockType is overloaded: this void form takes the type first, while the one further down
	 * takes the range first, adds p_bShiftDown and returns an EditRecord.
	 */
	public abstract void setBlockType(byte type, int start, int end);
	public abstract EditRecord applyClass(String className, int start, int end);
	/**
	 * This two-argument indent returns nothing, whereas the three-argument indent and outdent
	 * further down return an EditRecord array and take p_bSimulate.
	 */
	public abstract void indent(int start, int end);
	public abstract void toggleListBlock(int start, int end);
	public abstract void updateStyleSheet(Vector newStyles);
	public abstract void toggleAttribute(Integer attrName, Object attrValue);
	public abstract EditRecord getElementRange(ListableElement span, int start, int end);
	public abstract EditRecord getElementRangeMerged(ListableElement span, int start, int end,
			boolean isLoader);
	public abstract EditRecord getElementRangeOpen(ListableElement span, int start, int end, boolean textSpan,
			boolean isBlock);
	public abstract EditRecord extendElementRange(ListableElement span, int start, int end,
			boolean toBeginning, boolean toEnd, boolean isLoader, boolean isTextSpan);
	public abstract EditRecord getStyledRange(ListableElement span, int start, int end);
	public abstract EditRecord setElementType(int start, int end, byte ruler);
	public abstract EditRecord clearRange(int start, int end, FontAttributes fromFormat);
	public abstract EditRecord applyBlockStyles(int pos, int endPos, Vector attrNames, ParagraphSequence.ListKind list);
	public abstract void fetchElements(int start, int elementCount);
	public abstract EditRecord setElementAttributes(int start, int end, Vector attributes[]);
	public abstract EditRecord applyElementStyles(int start, int end, HtmlConstants.TextAlignment blocks[]);
	public abstract EditRecord applyListStyles(int start, int end, ParagraphSequence.ListKind listIds[], String attrs);
	public abstract EditRecord updateRangeWithUndo(int start, int end);
	public abstract void refreshSelection();
	
	// working with document
	public abstract void clearAttributes();
	public abstract DocumentSettings getSpanAt(int position);
	public abstract ListableElement spanAt(int p_i);
	public abstract ListableElement getLastSpan();
	public abstract ListableElement previousSpan(ListableElement p_TextSpan);
	public abstract ListableElement nextSpan(ListableElement p_TextSpan);
    public abstract int indexOfSpan(ListableElement p_textSpan);
    public abstract ListableElement getSpanByIndex(int p_i);
    public abstract int getSpanCount();
    public abstract ListableElement[] getSpansInRange(int p_i, int p_i1);
    public abstract boolean canMergeSpans(ListableElement p_TextSpan, ListableElement p_TextSpan1);
    public abstract Enumeration spanElements();
    public abstract Enumeration listenerElements();
    public abstract Color getBackgroundColor();
	public abstract Image getBackgroundImage();
	/** The URLs the page's images resolve against. */
	UrlIndex getUrlIndex();
	
	// doc load
	public abstract EditRecord loadAt(String linkString, int position) throws Exception;
	/**
	 * loadAt, loadHtml and loadWithLink all declare a checked Exception; extractHtml, hitTest and
	 * the other read methods that follow do not.
	 */
	public abstract EditRecord loadHtml(String url, String context, boolean isNew) throws Exception;
	public abstract EditRecord loadWithLink(int position, ParseResult hitInfo) throws Exception;
	public abstract String extractHtml(boolean inContext, Point pos, boolean selection,
			boolean inTable, String before, String after,
			String attr);
	/**
	 * hitTestWithOptions and hitTest both map a screen Point to a ParseResult, which loadWithLink
	 * can take back as its hitInfo argument.
	 */
	public abstract ParseResult hitTestWithOptions(Point pos, boolean type);
	public abstract ParseResult hitTest(Point pos);
	public abstract String getBaseUrl();
    public abstract void reset();
    public abstract boolean isLoaded();
    
    /**
     * insertString and insertStringWithBreaks return an int rather than an EditRecord; the second
     * differs only by its makeBreaks flag.
     */
    int insertString(int position, String s, DocumentNode inheriteDocumentNode);
    int insertStringWithBreaks(int offs, String s, DocumentNode inheriteDocumentNode, boolean makeBreaks);
    /**
     * Unlike the EditRecord-returning insertImage overloads, this one returns the created
     * ImageElement4 and takes a URL object and a base URL string separately, plus figureCode,
     * maxWidth and indent.
     */
    ImageElement4 insertImage(int position, Image image, DocumentNode inheriteDocumentNode, URL url, String baseUrl, 
    		int figureCode, int maxWidth, String alt, int indent);
	Object getAttachedObject(int p_i);
	Object getObjectFor(FontAttributes p_FontAttributes);
    /**
     * replaceCharacter and insertCharacter take a CharElement at a position, while setElement and
     * insertElement below do the same with a ListableElement.
     */
    public abstract void replaceCharacter(int p_i, CharElement p_CharElement);
    public abstract void insertCharacter(int p_i, CharElement p_CharElement);
    public abstract CharElement getCharacter(int p_i);
    public abstract void setElement(int p_i, ListableElement p_ListableElement);
    public abstract void insertElement(int p_i, ListableElement p_ListableElement);
	int getStartOffset(int pos);
	int getEndOffset(int pos);
	int getLevelAt(int pos);
	int getIndentAt(int pos);
	
	HtmlConstants.TextAlignment getStyleAt(int position);
	ParagraphSequence.ListKind getBlockAt(int offset);
	
    public abstract EditRecord clearDocument();
    public abstract EditRecord beginEdit(int p_i, int p_i1);
    /**
     * indent and outdent share one signature and both return an EditRecord array rather than a
     * single record.
     */
    public abstract EditRecord[] indent(int p_i, int p_i1, boolean p_bSimulate);
    public abstract EditRecord[] outdent(int p_i, int p_i1, boolean p_bSimulate);
    public abstract EditRecord insertTextAt(int p_i, int p_i1, String p_sData);
    public abstract EditRecord applyAlignment(int p_i, int p_i1, HtmlConstants.TextAlignment p_TextAlignment, boolean p_bBlock);
    public abstract EditRecord setBlockType(int p_i, int p_i1, byte p_b, boolean p_bShiftDown);
    public abstract EditRecord applyList(int p_i, int p_i1, HtmlConstants.ListStyleType p_listKind, String p_listType, boolean p_bToggle);
    /**
     * The three insertContent overloads all take a URL string and a FontAttributes; they differ by
     * a cache string, a silent flag, or a cache string plus an extra Object.
     */
    public abstract EditRecord insertContent(String p_sUrl, String p_sCache, FontAttributes p_listKind);
    public abstract EditRecord insertContent(String p_sUrl, boolean p_bSilent, FontAttributes p_fa);
    public abstract EditRecord insertContent(String p_sUrl, String p_sCache, FontAttributes p_FontAttributes, Object p_obj);
    /**
     * Element, comment, anchor, image, link, rule, cell, column, row and table properties are all
     * read and written as Hashtables; the setters return an EditRecord except
     * setCommentProperties, which returns nothing.
     */
    public abstract Hashtable getElementProperties(int i);
    public abstract EditRecord setElementProperties(int i, Hashtable props);
    public abstract Hashtable getCommentProperties(int p_i);
    public abstract void setCommentProperties(int p_i, Hashtable p_hashtable);
	public abstract Hashtable getAnchorAttributes(int i);
	public abstract EditRecord insertAnchor(int i, Hashtable anchorInfo);
    Hashtable getImageProperties(int p_i);
    public abstract Hashtable getLinkAttributes(int i);
    public abstract EditRecord setLinkProperties(int selectionOffset, Hashtable linkedElements);
	public abstract Hashtable getRuleAttributes(int offset);
	public abstract EditRecord setRuleProperties(int offset, Hashtable ruleAttrs);
	/**
	 * The table-attribute methods take the TableElement explicitly, unlike the earlier table edits
	 * that locate the table from a position.
	 */
	public abstract Hashtable getSelectedCellAttributes(TableElement table);
	public abstract EditRecord applyCellProperties(TableElement table, int index, Vector cells, Hashtable attributes);
	Hashtable getColumnAttributesAt(TableElement table, int index);
	public abstract EditRecord setColumnAttributesAt(TableElement table, int selectionOffset, Hashtable props);
	Hashtable getRowAttributesAt(TableElement table, int selectionOffset);
	public abstract EditRecord setRowAttributesAt(TableElement table, int selectionOffset, Hashtable cellAttrs);
	Hashtable getAttributes(TableElement table);
	Hashtable getAttributeMap(TableElement table);
	public abstract EditRecord setTableAttributes(TableElement table, int selectionOffset, Hashtable tableAttrs);
	public abstract EditRecord placeCaret(int pos, int bias, boolean toWord);
	public abstract EditRecord removeBookmark(int offset);
	public abstract EditRecord removeLink(int a);
	public abstract Vector getNodeList(int start);
	public abstract Vector getSelectorsForElement(int position, boolean extract);
	public abstract String getClassSelector(int position);
	/**
	 * updateElements returns an EditRecord array, like indent and outdent, rather than a single
	 * record.
	 */
	public abstract EditRecord[] updateElements(int start, int end, Hashtable id);
	public abstract EditRecord insertLink(int start, int end, Hashtable params);
    
    public abstract void release();
    public abstract EditRecord insertText(int position, String s);
    public abstract EditRecord insertTextWithNode(int position, String s, DocumentNode node);
    public abstract EditRecord insertTextRecorded(int position, String s, DocumentNode node, boolean direction);
    public abstract String getTextFragment(String textString);
    public abstract void loadPage(String content);
	public abstract boolean moveToPreviousLine();
    
    /**
     * getStatistics returns its figures as a Hashtable.
     */
    public abstract Hashtable getStatistics();
    public abstract EditorSettings getContext();
    public abstract ToolbarItem[] getBoundaryElements(ListableElement p_TextSpan, ListableElement p_TextSpan1);
    public abstract Boolean getStyleFlag(String elemType);
    public abstract int snapPosition(int offset);
    
    public abstract List getAllowedElements(String name);
	public abstract void setEditSession(EditSession p_Hashtable);
	public abstract boolean isSingleListItem(int pos);
	public abstract EditRecord unlistParagraph(int pos);
	public abstract EditRecord splitParagraph(int a);
	/**
	 * mergeTableBuilder declares a checked Exception and returns an EditRecord, whereas
	 * addTableBuilder earlier takes the same TableElement argument, returns nothing and declares
	 * no exception.
	 */
	public abstract EditRecord mergeTableBuilder(TableElement table) throws Exception;
	public abstract EditRecord setRowAttributes(Hashtable rowAttrs);
	public abstract EditRecord setColumnProperties(Hashtable cellAttrs);

}
