package com.dallator.eop.editor;

import com.dallator.eop.editor.html.HtmlConstants;

/**
 This interface defines read-only access to document data.
*/

public interface DocumentSettings {
	/*-------------------------------------------------------------------------------*/

	public boolean isSelectable ();
	public int getX ();
	public int getY ();
	public int getWidth ();
	public int getHeight ();
	public int getDepth ();

	public boolean isMarked ();

	public int getColumn ();
	public int getLineIndex ();
	public int getLength ();
	public HtmlConstants.MarkerType getBorderStyle ();
	public HtmlConstants.ListStyleType getFillStyle ();
	public HtmlConstants.TextAlignment getStyleSpec ();
	public HtmlConstants.BlockStyle getAlignment ();

	/*-------------------------------------------------------------------------------*/
	
}
