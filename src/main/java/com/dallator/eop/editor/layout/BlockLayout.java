package com.dallator.eop.editor.layout;

import com.dallator.eop.editor.document.DocumentModel2;
import com.dallator.eop.editor.document.EditRecord;
import com.dallator.eop.editor.document.TableElement;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * A <code>BlockLayout</code> defines behaviour common to layouts
 * which have block layout semantics, i.e., each item is layed out
 * below the previous.
 */
public interface BlockLayout {
    
    /**
     * Flow modes as plain byte values 0 to 4 rather than an enum, so any byte can be passed and
     * modes are compared by number.
     */
    byte FLOW_INLINE = 0x00;
    byte FLOW_BLOCK = 0x01;
    byte FLOW_FLOAT = 0x02;
    byte FLOW_ABSOLUTE = 0x03;
    byte FLOW_FIXED = 0x04;
    
    /**
     * Interface fields are implicitly public static final; every implementation shares this one
     * value.
     */
    int DEFAULT_MARGIN = 10;

    void setSelected(boolean value);

    boolean isSelected();

    void setEditable(boolean value);
    
    boolean isEditable();

    Dimension getPreferredSize();
    
    void setPreferredSize(Dimension preferredSize);

    Dimension getMinimumSize();
    
    void setMinimumSize(Dimension minimumSize);
    
    Dimension getMaximumSize();

    /** Returns the laid out size: the layout width and the content height */
    Dimension getSize();
    
    void applyEdit(EditRecord edit, DocumentModel2 document);
    
    void setDocument(DocumentModel2 container);
        
    /**
     * Paints a preview of the edit into g within the allocation; applyEdit takes the same edit and
     * document.
     */
    void previewEdit(Rectangle allocation, EditRecord edit,Graphics g, DocumentModel2 document);
        
    /** Paints the document elements inside the given rectangle */
    void paint(Rectangle rect, Graphics g1, DocumentModel2 document);
    
    /**
     * Returns the bounds that encloses the element at the 
     * given offset.
     *
     * @param shift     
     *  the position to convert >= 0 
     * @param document
     *  the document
     * @return the bounds
     */
    Rectangle getBounds(int shift, DocumentModel2 document);
    
    /**
     * Returns the index of the cell at the given point.
     *
     * @param point
     *  the location in the component
     * @param document
     *  the document
     * @return the cell index
     */
    int findCellIndex(Point point, DocumentModel2 document);
    
    int findLineAt(Point location);
    
    /** 
     * Returns the row number where the y-coordinate falls.
     */
    int findRowAt(Point location);
    
    /**
     * Returns the start and end offsets for a given line.
     * @param line which line
     * @return the start and end offsets
     */
    int[] getLineOffsets(int line);
    
    /**
     * @param location A pixel location.
     * @return The cell indexes at the location.
     */
    int[] getCellIndices(Point location);

    Rectangle getCellBounds(int cellIndex);
    
    Rectangle getRowBounds(int rowIndex);
    
    /**
     * Returns the bounds of the character at the 
     * front of or after the offset.
     * @param characterOffset The offset of the character within the line
     * @param afterCharacter If <code>true</code> the bounds of the character after
     * the character position are returned, otherwise the bounds of the front character
     * @return The bounds of the character  
     */
    Rectangle getBoundsOf(int characterOffset, boolean afterCharacter);
    
    Rectangle getBoundsAt(Point location, DocumentModel2 document);

    /**
     * The row at the location
     * @param location the location
     * @param document the document
     * @return the row index
     */
    int findRow(Point location, DocumentModel2 document);

    /**
     * Gets the offset closest to the given relative position.
     * 
     * @param offset the position relative to layout bounds
     * @param document the document
     * @param trailing whether the trailing side is wanted
     * @return the offset
     */
	int findOffset(Point offset, DocumentModel2 document, boolean trailing);
    
    /**
     * Gets the bounds of the item at the given index.
     *
     * @param index the index to lookup >= 0
     * @return the bounds of the item
     */
    Rectangle getItemBounds(int index);

    int getCount();

    /** Returns the number of laid out lines */
    int getLineCount();
    
    /**
     * The path is a raw ArrayList, so its element type is not checked at compile time.
     */
    void paintSelectionRange(Graphics g1, TableElement table, Point start, Point until);
    
    void paintSelection(Graphics g1, TableElement table, ArrayList path);
    
    /**
     * Add a <code>SizeChangeListener</code>
     */
    void addSizeChangeListener(SizeChangeListener listener);

    /**
     * Remove a <code>SizeChangeListener</code>
     */
    void removeSizeChangeListener(SizeChangeListener listener);
    
    /**
     * invalidate, refresh and dispose are separate steps; per its comment only dispose drops all
     * layout state.
     */
    void invalidate();
    
    int findCaretIndex(Point location);
    
    List getChildren();
    
    /**
     * Returns a TableElement although setDocument takes a DocumentModel2, so what is set is not
     * necessarily what is returned.
     */
    TableElement getDocument();
    
    void refresh();

    /** Drops all layout state */
    void dispose();
}
