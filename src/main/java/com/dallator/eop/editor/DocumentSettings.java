/*
 * Read-only access to one document element's layout and style data: character count, vertical
 * position, offsets, depth, line and column, mark state, and the HTML marker, list, alignment and
 * block types from HtmlConstants; no setters are declared.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.html.HtmlConstants;

/**
 This interface defines read-only access to document data.
*/

public interface DocumentSettings {
	/*-------------------------------------------------------------------------------*/

	public boolean isSelectable ();
	public int getCharCount ();
	public int getY ();
	public int getStartOffset ();
	public int getEndOffset ();
	public int getDepth ();

	public boolean isMarked ();

	public int getColumn ();
	public int getLineIndex ();
	public int getLength ();
	public HtmlConstants.MarkerType getMarkerType ();
	public HtmlConstants.ListStyleType getListStyleType ();
	/**
	 * Returns a TextAlignment value, not a general style object.
	 */
	public HtmlConstants.TextAlignment getStyleSpec ();
	public HtmlConstants.BlockStyle getBlockStyle ();

	/*-------------------------------------------------------------------------------*/
	
}
