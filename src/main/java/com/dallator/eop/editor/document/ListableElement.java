package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.html.HtmlConstants.TextAlignment;

public interface ListableElement {

	public static final String [] LIST_TAGS = { "ol", "ul" };
	public static final String [] LIST_AND_CELL_TAGS = { "ol", "ul", "td", "th", };
    
    void setSpec(ListBlock.ListKind kind);
    ListBlock.ListKind getSpec();
    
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
}
