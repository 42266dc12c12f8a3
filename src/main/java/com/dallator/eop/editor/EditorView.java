/*
 * Declares the operations a document view offers its host: editing and display flags, listener
 * registration for mouse, key, display, modifier, selection and position changes, sizing and
 * scrolling, image layers, and the loading and updating of EditRecord documents. Its listener and
 * sizing methods match the ones EditorComponent forwards to its page.
 */
package com.dallator.eop.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JScrollBar;

import com.dallator.eop.editor.document.EditRecord;

public interface EditorView {

/*-------------------------------------------------------------------------------*/

	public void setReadOnly (boolean value);
	public void setShowLineNumbers (boolean value);
	public boolean isDirty ();
	public boolean isEditable ();
	public boolean isLocked ();
		
/*-------------------------------------------------------------------------------*/
	
	public Component getComponent ();
	public void setBackground (Color color);
	/**
	 * Gives access to the CaretPainter contract, through which the caret is placed, hidden and
	 * blinked; hasCaretPainter is declared separately as a yes/no query.
	 */
	public CaretPainter getCaretPainter ();
	public void updateLayout ();
	public void setCaretVisible (boolean value);
	/**
	 * Three ways to install a document: setDocument takes only the record, setDocumentKeepingView
	 * adds a findSelection flag, and loadDocument takes keepView, findSelection and
	 * restorePosition flags together.
	 */
	public void setDocument (EditRecord newDocument);
	public void setDocumentKeepingView (EditRecord newDocument, boolean findSelection);
	public void loadDocument (EditRecord newDocument, boolean keepView, boolean findSelection, boolean restorePosition);
	public void removeMouseListener (MouseListener listener);
	public void addMouseListener (MouseListener listener);
	public void removeMouseMotionListener (MouseMotionListener listener);
	public void addMouseMotionListener (MouseMotionListener listener);
	public void removeKeyListener (KeyListener listener);
	public void addKeyListener (KeyListener listener);
	public void addDisplayChangeListener (DisplayChangeListener listener);
	public void removeDisplayChangeListener (DisplayChangeListener listener);
	public void removeModifierListener (ModifierListener listener);
	public void addModifierListener (ModifierListener listener);

	/**
	 * Selection listeners receive DocumentsEvent objects carrying the active documents, and they
	 * learn of activation changes through activeChanged.
	 */
	public void addSelectionListener (SelectionListener listener);
	public void removeSelectionListener (SelectionListener listener);

	public void removePositionListener (PositionListener listener);
	public void addPositionListener (PositionListener listener);

	public void setSpacing (int spacing);
	public void setEditorSize (Dimension size);
	public void setScrollBar (JScrollBar value);

	public int getRowCount ();
	public int getColumnCount ();
	
	public int getOffset ();
	public int getIndent ();
	public int getRightMargin ();
	public int getCaretLine ();
	public boolean hasSelection ();
	public void setWordWrap (boolean wWrap);
	public void removePopupMenu (PopupMenu menu);
	public void addPopupMenu (PopupMenu menu);
	public void reset ();
	public void refreshContent ();
	public Image getBackgroundImage ();
	public Image getForegroundImage ();
	public Image getOverlayImage ();
	public void setAutoScroll (boolean value);

	public boolean isTabbing ();
	public boolean isSelectable ();
	public void clearCache ();

	public DocumentEditor getDocumentEditor ();
	public void recalculate ();
	public Rectangle getRowBounds (int row);
	public boolean isVisibleLine ();

	/**
	 * applyEdit, processEdit and notifyChange share one signature: an EditRecord plus relayout,
	 * repaint and keepCaret flags.
	 */
	public void applyEdit (EditRecord record, boolean relayout, boolean repaint, boolean keepCaret);
	public void processEdit (EditRecord record, boolean relayout, boolean repaint, boolean keepCaret);
	public void notifyChange (EditRecord record, boolean relayout, boolean repaint, boolean keepCaret);
	public boolean hasCaretPainter ();
	public void setBusy (boolean value);
	public void setDirty (boolean value);
	public void setModified (boolean value);
	public void setRefreshing (boolean value);
	public void setWaitCursor (boolean value);
	public void setEditable (boolean value);
	
/*-------------------------------------------------------------------------------*/
	
}
