package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.html.HtmlConstants.TextAlignment;

public interface ListableElement extends com.dallator.eop.editor.DocumentSettings {

	public static final String [] LIST_TAGS = { "ol", "ul" };
	public static final String [] LIST_AND_CELL_TAGS = { "ol", "ul", "td", "th", };
	/** The elements whose nearest one around a paragraph tells its list kind. */
	public static final String [] BLOCK_TAGS = { "ol", "ul", "dl", "blockquote", "td", "th" };
    
    void setSpec(ParagraphSequence.ListKind kind);
    ParagraphSequence.ListKind getSpec();
    
    void setAlignment(byte alignment);
    boolean isSelectable();
    
    byte getAlignment2();
    
    int getWidth();
    void setWidth(int cx);

    int getHeight();
    void setHeight(int cy);
    
    int getX();
    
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
    default int getStartIndex() { return getWidth(); }
    default int getStart() { return getWidth(); }
    default void setStartIndex(int start) { setWidth(start); }
    default int getEndIndex() { return getHeight(); }
    default int getEnd() { return getHeight(); }
    default void setEndIndex(int end) { setHeight(end); }
    default int getSpan() { return getX(); }
    default int getBoundaryType() { return getX(); }
    default byte getKind() { return getAlignment2(); }
    default void setKind(byte kind) { setAlignment(kind); }
    default byte getBlockType() { return getAlignment2(); }
    default void setBlockType(byte kind) { setAlignment(kind); }
    default byte getParagraphStyle() { return getAlignment2(); }
    default DocumentNode getNode() { return getMarkup(); }
    default void setNode(DocumentNode node) { setMarkup(node); }
    default boolean isFlagged() { return isMarked(); }
    default int getLeftMargin() { return getY(); }
    default int getRightMargin() { return getDepth(); }
}
