/*
 * Declares, without any implementation, the caret, selection, scrolling, line and table-cell
 * operations of an editor model. PositionEvent takes an EditorModel as its source, and ViewState
 * returns one from getEditor.
 */
package com.dallator.eop.editor;

import java.util.ArrayList;
import java.util.Map;

/**
	This interface describes editor models.
*/

public interface EditorModel {
	/**
	 * Every member is marked abstract explicitly, which interface methods already are; an
	 * implementing class must supply each one.
	 */
	public abstract boolean hasSelectedRange ();
	public abstract int getSelectionAnchor ();
	public abstract int getSize ();
	
	public abstract void setSelectionAnchor (int value);
	public abstract void setSelection (int start, int end);
	public abstract void selectRange (int start, int end, boolean hello);
	public abstract int getCursor ();
	public abstract int getAnchor ();
	public abstract void setCursor (int value);
	public abstract void setAnchor (int value);
	public abstract void setScroll (int value);
	/**
	 * moveTo and moveCaret share the parameter list (int, boolean always), just as selectRange and
	 * select both take a start, an end and a boolean flag.
	 */
	public abstract void moveTo (int value, boolean always);
	public abstract void reset ();
	public abstract void setEditable (boolean value);
	public abstract int indexOfLine (int value, boolean scroll);
	public abstract int getLineCount ();
	public abstract void normalize ();
	/**
	 * The raw ArrayList and Map return types, here and in the marks, bookmarks and selected cell,
	 * row and column methods, carry no element type, so callers must cast what they take out of
	 * them.
	 */
	public abstract ArrayList getSelectedCellPositions ();
	public abstract boolean areWholeRowsSelected ();
	public abstract Map getMarks ();
	public abstract Map getBookmarks ();

	// the same members under the names the document, image and search code use
	public abstract int getCaretOffset ();
	public abstract int getCurrentIndex ();
	public abstract int getPosition ();
	public abstract void setPosition (int value);
	public abstract int size ();
	public abstract boolean hasSelection ();
	public abstract int getSelectionStart ();
	public abstract int getSelectionEnd ();
	public abstract void moveCaret (int value, boolean always);
	public abstract void select (int start, int end, boolean scroll);
	public abstract boolean isEditable ();
	public abstract boolean isPluginActive ();
	public abstract boolean isStrictMode ();
	public abstract boolean isSpellChecking ();
	public abstract void reportBlocked (int offset);
	public abstract void notifyChanged (int offset);
	public abstract void onChange (int offset);
	public abstract void refresh ();
	public abstract ArrayList getSelectedCells ();
	public abstract int getSelectionMode ();
	public abstract Map getSelectedRows ();
	public abstract Map getSelectedColumns ();
	
}
