package com.dallator.eop.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.SwingUtilities;

/**
 This implementation of the caret painter interface runs in its own thread
 and manages the blinking and placing of the caret.
*/

public class SwingCaretBlinker extends Thread implements CaretPainter {
	/*-------------------------------------------------------------------------------*/
	protected Toolkit           toolkit = 		Toolkit.getDefaultToolkit (); 	
	/*-------------------------------------------------------------------------------*/
	protected boolean						drawn = 			false, 
															enabled = 		false;
	/*-------------------------------------------------------------------------------*/
	protected Point							location = 		new Point ();
	protected int								height;
	/*-------------------------------------------------------------------------------*/
	protected EditSession.CaretCanvas	component;
	/*-------------------------------------------------------------------------------*/
	protected int								clipX = 			0, 
															clipY = 			0,
															clipWidth = 	0, 
															clipHeight = 	0;
	/*-------------------------------------------------------------------------------*/
	protected boolean						active = 			false;
	/*-------------------------------------------------------------------------------*/
	protected Object            lock = 				new Object (); 
	/*-------------------------------------------------------------------------------*/
	protected int                offset;
	/**
	 * Re-armed by each blink cycle and cleared by stopBlink.
	 */
	protected boolean 					tick;

	/*-------------------------------------------------------------------------------*/
	
	public SwingCaretBlinker () {
		super ();
	}

	/*-------------------------------------------------------------------------------*/

	public SwingCaretBlinker (EditSession.CaretCanvas component) {
		super ();
		setComponent (component);
	}

	/*-------------------------------------------------------------------------------*/

	public void setComponent (EditSession.CaretCanvas component) {
		this.component = component;
	}
	
	/*-------------------------------------------------------------------------------*/
	/**
		 Determines the target drawing area.
		 
		 @param x The upper left corner x coordinate.
		 @param y The upper left corner y coordinate.
		 @param width The width of the target area.
		 @param height The height of the target area.
	*/
	
	public void setClip (int x, int y, int width, int height) {
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
	}

	/*-------------------------------------------------------------------------------*/

	public Point getLocation () {
		return location;
	}

	/*-------------------------------------------------------------------------------*/

	public Rectangle getCaretBounds () {
		return new Rectangle (location.x, location.y, 0, height);
	}

	/*-------------------------------------------------------------------------------*/

	public boolean isActive () {
		return active;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Paints the caret at the given physical location, turns blinking off.
		 
		 @param location The location to place the caret at.
	*/
		
	public synchronized void placeAt (Rectangle location) {
		hide ();
		// hide erases only while blinking; this erases a caret left drawn while blinking was off,
		// so no stray line stays at the old spot.
		if (drawn) draw (true);
		this.location.setLocation (location.x, location.y);
		this.height = location.height;
		// Paints at the new spot; the caret ends up visible and not blinking.
		draw (true);
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Paints the caret at the given location.
		 When the start parameter is set to true, blinking is started.
		 
		 @param location The location to place the caret at.
		 @param start Whether to start blinking after drawing the caret.
	*/
		  
	public synchronized void placeAndStart (Rectangle location, boolean start) {
		hide ();
		// Same erase as in placeAt before the move.
		if (drawn) draw (true);
		this.location.setLocation (location.x, location.y);
		this.height = location.height;
		draw (true);
		if (start && !active) startBlink ();
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Stops blinking, paints or removes the caret based on the sync flag
		 and then moves it to the given location.
		 When the start parameter is set to true, blinking is started.
		 
		 @param location The location to place the caret at.
		 @param start Whether to start blinking afterwards.
		 @param sync Indicates, if the caret should be painted (true) or be removed (false). 
	*/
	  
	public synchronized void placeAndSync (Rectangle location, boolean start, boolean sync) {
		stopBlink (sync);
		if (!sync) {
			if (drawn) draw (true);
		}
		else {
			if (!drawn) draw (true);
		}
		// Stored after the sync paint, which therefore acts on the caret at its old place.
		this.location.setLocation (location.x, location.y);
		this.height = location.height;
		if (start && !active) startBlink ();
	}

	/*-------------------------------------------------------------------------------*/

	public boolean isDrawn () {
		return drawn;
	}

	/*-------------------------------------------------------------------------------*/

	public void setDrawn (boolean drawn) {
		this.drawn = drawn;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Sets whether the caret painter is enabled.
		 
		 @param enabled Whether the painter is enabled or not.
	*/
	  
	public synchronized void setEnabled (boolean enabled) {
		this.enabled = enabled;
	}

	/*-------------------------------------------------------------------------------*/

	public void run () {
		try {
			while (!this.isInterrupted ()) {
				// Re-armed each cycle; stopBlink clears it, so a stop during the sleep cancels the
				// pending toggle.
				tick = true;
				try {
					// 500 ms per toggle, giving one full blink each second.
					sleep (500);
				}
				catch (java.lang.InterruptedException ie) {
					// Restores the interrupt flag that the catch cleared, so the loop condition
					// ends the thread.
					this.interrupt (); 
				}   
				if (active) {
					// Called from the blink thread, so drawSafely paints directly here.
					if (tick) drawSafely ();
				}
				else {
					synchronized (lock) {
						// Waits until startBlink or wake; an interrupt here exits run through the
						// outer catch.
						lock.wait ();
					}
				}
			}
		}
		catch (InterruptedException ex) {
		}
		}						

	/*-------------------------------------------------------------------------------*/

	public void hide () {
		stopBlink (false);
	}
	
	/*-------------------------------------------------------------------------------*/
	/**
		 Stops blinking and leaves the caret painted, if the flag is set to true,
		 or removed otherwise.
		 
		 @param done Indicates, whether the caret should be painted or not.
	*/
	  
	public void stopBlink (boolean done) {
		// No-op when not blinking; placeAt and placeAndStart therefore erase a drawn caret
		// themselves.
		if (!active) return;
		active = false;
		tick = false;
		if (done) {
			if (!drawn) draw (true);
		}
		else {
			if (drawn) draw (true);
		}
	}

	/*-------------------------------------------------------------------------------*/

	public synchronized void startBlink () {
		active = true;
		// Shown first so the first tick hides it.
		if (!drawn) draw (true);
		synchronized (lock) {
			lock.notify ();
		}
	}

	/*-------------------------------------------------------------------------------*/

	public synchronized void wake () {
		active = true;
		synchronized (lock) {
			lock.notify ();
		}
	}

	/*-------------------------------------------------------------------------------*/

	void drawSafely () {
		// On the event dispatch thread the paint is queued to run after the current event; from
		// any other thread it happens at once.
		if (SwingUtilities.isEventDispatchThread ()) {
			SwingUtilities.invokeLater (new Runnable () {
				public void run () {
  				draw (true);
				}
			});
		}
		else {
			draw (true);
		}
	}

	/*-------------------------------------------------------------------------------*/

	Graphics graphics = null;

	void draw (boolean initialCaret) {
		// Nothing is painted off screen, so the caret counts as hidden. Unlike CaretBlinker, the
		// canvas's caret suppression is not consulted.
		if (component == null || !component.isShowing ()) {
			drawn = false;
			return;
		}

		graphics = component.getGraphics ();
		if (graphics != null) {
			try {
				graphics.setClip (clipX, clipY, clipWidth, clipHeight);
				// XOR mode makes a repeated draw erase the line, so each call toggles the caret
				// and drawn flips with it.
				graphics.setXORMode (Color.white);
				graphics.setColor (Color.black);
				// Two adjacent lines give a two-pixel caret. Example: location (4, 30), height 12
				// and offset 1 cover x 4 and 5, from y 31 to y 43.
				graphics.drawLine (location.x, location.y + offset, location.x, location.y + height + offset);
				graphics.drawLine (location.x + 1, location.y + offset, location.x + 1, location.y + height + offset);
			}
			catch (Exception e) {
				// painting errors are ignored
			}
			finally {
				// Each getGraphics call yields a fresh context, released even when painting fails.
				graphics.dispose ();
			}
		}
		
		// Pushes the change to the screen right away.
		toolkit.sync ();
		drawn = ! drawn;
	}

	/*-------------------------------------------------------------------------------*/
	/**
	 * Sets the vertical offset added when painting the caret.
	 * 
	 * @param value
	 */
	public void setOffset (int value) {
		this.offset = value;
	}

	/*-------------------------------------------------------------------------------*/

	public void release () {
		try {
			// Interrupts the sleep or the wait so that run returns.
			this.interrupt ();
		}
		catch (Exception ex) {
		}

		// Once component is null, draw returns early and never touches the nulled toolkit.
		this.component = null;
		this.toolkit = null;
	}
	
	/*-------------------------------------------------------------------------------*/
}
