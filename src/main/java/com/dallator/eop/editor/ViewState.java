package com.dallator.eop.editor;

import java.util.ArrayList;

/**
	This interface describes the state of an editor model.
*/

public interface ViewState {
	
	public boolean isModified ();
	public int getCapacity ();
	public int getSize ();

	public void setCapacity (int value);
	public int getCursor ();
	public int getAnchor ();
	public void setCursor (int value);
	public void moveCursor (int value, boolean never);

	public void clear ();
	public void setEditable (boolean value);
	public int getLineCount ();
	public ArrayList getLines ();
	public boolean isDirty ();
	public boolean isReadOnly ();
	public boolean isEmpty ();

	public Object getTarget ();
	public int getOffset ();
	public int getLimit ();
	public EditorModel getEditor ();
	public boolean isAdvancedDisabled ();
	public void refresh ();
	
}
