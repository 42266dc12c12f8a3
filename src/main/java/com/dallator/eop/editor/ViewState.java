/*
 * Declares caret, anchor, selection and table-cell state queries and setters for an editor model,
 * along with getEditor, which returns an EditorModel.
 */
package com.dallator.eop.editor;

import java.util.ArrayList;

/**
	This interface describes the state of an editor model.
*/

public interface ViewState {
	
	public boolean hasSelectedRange ();
	public int getSelectionAnchor ();
	public int getSize ();

	public void setSelectionAnchor (int value);
	public int getCursor ();
	public int getAnchor ();
	public void setCursor (int value);
	/**
	 * The boolean parameter here is named never, whereas EditorModel's moveTo names its flag
	 * always.
	 */
	public void moveCursor (int value, boolean never);

	public void clear ();
	public void setEditable (boolean value);
	public int getLineCount ();
	public ArrayList getSelectedCellPositions ();
	public boolean hasCellSelection ();
	public boolean areWholeRowsSelected ();
	public boolean areWholeColumnsSelected ();

	public Object getTarget ();
	public int getOffset ();
	public int getLimit ();
	public EditorModel getEditor ();
	public boolean isAdvancedDisabled ();
	public void refresh ();
	
}
