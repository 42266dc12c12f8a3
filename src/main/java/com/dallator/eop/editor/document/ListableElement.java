/*
 * The contract of a paragraph-like block: its character range, layout values, block kind, list
 * kind, style and markup node. The default methods at the end offer the same properties under
 * other names and only forward to the abstract ones, so an implementation supplies each value
 * once. Some aliases map to values with different names: getBoundaryType reads getCharCount,
 * getLeftMargin reads getY, and getRightMargin reads getDepth.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.html.HtmlConstants.TextAlignment;

public interface ListableElement extends com.dallator.eop.editor.DocumentSettings {

	/**
	 * Tag names are written in lower case.
	 */
	public static final String [] LIST_TAGS = { "ol", "ul" };
	/**
	 * LIST_TAGS plus the two table cell tags.
	 */
	public static final String [] LIST_AND_CELL_TAGS = { "ol", "ul", "td", "th", };
	/** The elements whose nearest one around a paragraph tells its list kind. */
	public static final String [] BLOCK_TAGS = { "ol", "ul", "dl", "blockquote", "td", "th" };
    
    void setSpec(ParagraphSequence.ListKind kind);
    ParagraphSequence.ListKind getSpec();
    
    void setBlockKind(byte alignment);
    boolean isSelectable();
    
    byte getBlockKind();
    
    /**
     * The start offset backs getStart, getStartIndex and setStartIndex below, so it is supplied
     * only through getStartOffset and setStartOffset.
     */
    int getStartOffset();
    void setStartOffset(int cx);

    int getEndOffset();
    void setEndOffset(int cy);
    
    int getCharCount();
    
    int getY();
    
    void setDepth(int depth);
    int getDepth();
    
    void setColumn(int column);
    int getColumn();
    
    void setAlignment2(int align);
    void setLineIndex(int lineIndex);
    int getLineIndex();
    
    void setX(int x);
    
    int getLength();
    
    public TextAlignment getStyleSpec();
    public void setStyleSpec(TextAlignment align);
    
    public DocumentNode getMarkup();
    public void setMarkup(DocumentNode markup);
    
    boolean isMarked();
    
	boolean accepts(ListableElement element);

	boolean hasFlag(int flag);

    ParagraphSequence.ListKind getParagraphType();
    ParagraphSequence.Style getStyle();
    void setStyle(ParagraphSequence.Style style);
    int getIndent();
    void setIndent(int indent);
    int getSpacing();
    void setSpacing(int spacing);
    int getOffset();
    void setOffset(int offset);
    int getLevel();
    boolean isDisposed();

    // the same properties under the names other callers use
    default int getStartIndex() { return getStartOffset(); }
    /**
     * Like getStartIndex above, this reads getStartOffset, so changing the abstract method changes
     * every alias.
     */
    default int getStart() { return getStartOffset(); }
    default void setStartIndex(int start) { setStartOffset(start); }
    default int getEndIndex() { return getEndOffset(); }
    default int getEnd() { return getEndOffset(); }
    default void setEndIndex(int end) { setEndOffset(end); }
    /**
     * getSpan and getBoundaryType both return getCharCount.
     */
    default int getSpan() { return getCharCount(); }
    default int getBoundaryType() { return getCharCount(); }
    /**
     * Five byte aliases read or write the same block kind, so setKind, setBlockType and
     * setBlockKind are interchangeable.
     */
    default byte getKind() { return getBlockKind(); }
    default void setKind(byte kind) { setBlockKind(kind); }
    default byte getBlockType() { return getBlockKind(); }
    default void setBlockType(byte kind) { setBlockKind(kind); }
    default byte getParagraphStyle() { return getBlockKind(); }
    default DocumentNode getNode() { return getMarkup(); }
    default void setNode(DocumentNode node) { setMarkup(node); }
    /**
     * Reads isMarked under the name that Element2 uses for the same idea.
     */
    default boolean isFlagged() { return isMarked(); }
    /**
     * The left margin equals the y value and the right margin equals the depth, so setDepth also
     * changes getRightMargin.
     */
    default int getLeftMargin() { return getY(); }
    default int getRightMargin() { return getDepth(); }
}
