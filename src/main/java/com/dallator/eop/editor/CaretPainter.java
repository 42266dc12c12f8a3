/*
 * Contract for a caret painter that XOR-draws a two-pixel caret on a canvas and blinks it. Both
 * blinker classes implement it by extending Thread, so start() is met by Thread.start, which
 * launches their blink loop.
 */
package com.dallator.eop.editor;

import java.awt.Point;
import java.awt.Rectangle;

/**
 This interface describes caret painter components.
 
 @see CaretBlinker
*/

public interface CaretPainter {
	
	/*-------------------------------------------------------------------------------*/

	public void setClip (int x, int y, int w, int h);
	public void setComponent (EditSession.CaretCanvas component);

	/*-------------------------------------------------------------------------------*/

	public Point getLocation ();
	public Rectangle getCaretBounds ();
	public boolean isActive ();

	/*-------------------------------------------------------------------------------*/
	  
	public void placeAt (Rectangle location);
	public void placeAndStart (Rectangle location, boolean start);
	public void placeAndSync (Rectangle location, boolean start, boolean sync);

	public boolean isDrawn ();
	/**
	 * Only overwrites the flag that records whether the XOR caret is on screen; because each draw
	 * toggles that flag, a wrong value makes the next draw erase the caret instead of painting it.
	 */
	public void setDrawn (boolean value);
	public void setEnabled (boolean value);

	/*-------------------------------------------------------------------------------*/

	public void hide ();
	public void stopBlink (boolean done);
	public void startBlink ();
	public void wake ();
	public void start ();

	/*-------------------------------------------------------------------------------*/

	public void setOffset (int value);
	public void release ();

	/*-------------------------------------------------------------------------------*/

}
